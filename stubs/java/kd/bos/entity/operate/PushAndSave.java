// Stand-in for the form platform: the push-and-save operation (key "pushandsave").
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class PushAndSave extends FormOperate {
    public PushAndSave(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
