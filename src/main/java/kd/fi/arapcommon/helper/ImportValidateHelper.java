package kd.fi.arapcommon.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Checks an AR/AP bill about to be imported, before its values are set.
 */
public class ImportValidateHelper {

    /**
     * A bill may only be imported into an org that has its AR/AP init row (ar_init for an ar_
     * entity, ap_init otherwise), as on the edit page; the bill is rejected with a business error
     * otherwise. The org in the source data is its id, or a map with its id or number.
     */
    public static void validate(BeforeImportDataEventArgs e, IDataModel model) {
        Object org = e.getSourceData().get("org");
        if (EmptyUtils.isEmpty(org)) {
            return;
        }
        QFilter orgFilter;
        if (org instanceof Map) {
            Map<?, ?> orgMap = (Map<?, ?>) org;
            orgFilter = orgMap.get("id") != null ? new QFilter("id", "=", orgMap.get("id"))
                    : new QFilter("number", "=", orgMap.get("number"));
        } else {
            orgFilter = new QFilter("id", "=", org);
        }
        DynamicObject orgRow = QueryServiceHelper.queryOne("bos_org", "id,name", new QFilter[]{orgFilter});
        if (orgRow == null) {
            return;
        }
        String initEntity = model.getDataEntityType().getName().startsWith("ar_") ? "ar_init" : "ap_init";
        if (new InitHelper(orgRow.getLong("id"), initEntity).getInitId() == null) {
            throw new KDBizException(ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "ImportValidateHelper_0",
                    "fi-arapcommon", orgRow.getString("name")));
        }
    }
}
