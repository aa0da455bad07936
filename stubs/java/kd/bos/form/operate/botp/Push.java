// Stand-in for the form platform: the push operation (key "push").
package kd.bos.form.operate.botp;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Push extends FormOperate {
    public Push(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
