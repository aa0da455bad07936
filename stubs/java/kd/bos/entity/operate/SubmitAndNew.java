// Stand-in for the form platform: the submit-and-new operation (key "submitandnew").
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class SubmitAndNew extends FormOperate {
    public SubmitAndNew(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
