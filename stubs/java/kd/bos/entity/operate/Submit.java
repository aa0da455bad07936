// Stand-in for the form platform: the submit operation (key "submit").
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
    public Submit(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
