package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The orgs a user may use for an entity under a permission item, as kept in perm_userorg
 * (user, org, entity, permitem), given as rows of bos_org.
 */
public class OrgHelper {

    public static DynamicObjectCollection getAuthorizedBankOrg(String entityId, String permItemId) {
        return getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), entityId, permItemId, null);
    }

    /** With an org function (e.g. fisaccounting), only the orgs that have it. */
    public static DynamicObjectCollection getAuthorizedBankOrg(long userId, String entityId, String permItemId, String orgFunc) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and(new QFilter("entity", "=", entityId));
        filter.and(new QFilter("permitem", "=", permItemId));
        if (orgFunc != null) {
            filter.and(new QFilter("org." + orgFunc, "=", Boolean.TRUE));
        }
        List<Long> orgIds = getIdList(QueryServiceHelper.query("perm_userorg", "org.id as id", new QFilter[]{filter}));
        return QueryServiceHelper.query("bos_org", "id,number,name,fisaccounting", new QFilter[]{new QFilter("id", "in", orgIds)});
    }

    public static List<Long> getIdList(DynamicObjectCollection objs) {
        List<Long> ids = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            ids.add(obj.getLong("id"));
        }
        return ids;
    }
}
