/*
 * List plugin for payment applications that refreshes the list after closepay or unclosepay and
 * hides list buttons for the ap_payapply app after binding.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.arapcommon.util.OperationUtils;

public class ApplyPayListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Any other operation key does nothing here.
        switch (e.getOperateKey()){
            case "closepay" :
            case "unclosepay":
                //强制关闭、反强制关闭后刷新列表
                this.getView().invokeOperation("refresh");
                break;
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationUtils.setListButtonUnvisibleByAppId("ap_payapply",this.getView());
    }
}
