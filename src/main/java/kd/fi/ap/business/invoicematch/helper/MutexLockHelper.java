package kd.fi.ap.business.invoicematch.helper;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Locks bills for an operation, one user at a time: a bill that another user holds for the same
 * operation refuses the lock; the holder may take it again.
 */
public class MutexLockHelper {

    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    public static void requireMutex(String entity, Collection<Long> ids, String operation) {
        long userId = RequestContext.get().getCurrUserId();
        for (Long id : ids) {
            Long holder = LOCKS.putIfAbsent(entity + "|" + id + "|" + operation, userId);
            if (holder != null && holder != userId) {
                throw new KDBizException(ResManager.loadKDString("数据正在被其他用户操作，请稍后再试。",
                        "MutexLockHelper_0", "fi-ap-business"));
            }
        }
    }
}
