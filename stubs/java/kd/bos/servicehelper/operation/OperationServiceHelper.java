// Stand-in for the form platform: runs an operation of another part on stored bills; it
// succeeds, changes nothing and is logged with its ids.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.LogFactory;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        LogFactory.getLog(OperationServiceHelper.class).info(operateKey + " " + entity + ": " + Arrays.toString(ids) + option);
        OperationResult result = new OperationResult();
        result.getSuccessPkIds().addAll(Arrays.asList(ids));
        return result;
    }
}
