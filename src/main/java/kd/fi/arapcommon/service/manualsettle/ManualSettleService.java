/*
 * Settles the chosen bills of a main and a counterpart bill type. The public settle runs the main
 * side first, then the counterpart side. Each side loads its bills by id, lowers each bill's
 * unsettled amount by its own amount, sets the status from what is left, and saves that side's
 * bills in one call.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.IManualSettleService;

/**
 * Manual settlement between two bill types. AR/AP bills keep what is left to settle in "unlockamt",
 * cash bills (cas_*) in "unsettleamount"; a bill left with nothing is "settled", else "partsettled".
 */
public class ManualSettleService implements IManualSettleService {
    private final String mainEntity;
    private final String asstEntity;

    public ManualSettleService(String mainEntity, String asstEntity) {
        this.mainEntity = mainEntity;
        this.asstEntity = asstEntity;
    }

    @Override
    public String getMainEntity() {
        return mainEntity;
    }

    @Override
    public String getAsstEntity() {
        return asstEntity;
    }

    @Override
    public String getUnsettleField(String entity) {
        return entity.startsWith("cas_") ? "unsettleamount" : "unlockamt";
    }

    @Override
    public void settle(Map<Long, BigDecimal> mainAmounts, Map<Long, BigDecimal> asstAmounts) {
        settle(mainEntity, mainAmounts);
        settle(asstEntity, asstAmounts);
    }

    private void settle(String entity, Map<Long, BigDecimal> amounts) {
        String field = getUnsettleField(entity);
        // Only id, the unsettled field and settlestatus are loaded, the fields this method sets.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id," + field + ",settlestatus",
                new QFilter[]{new QFilter("id", "in", amounts.keySet())});
        for (DynamicObject bill : bills) {
            // For example, unlockamt 100 settled by 30 leaves 70 and the bill is "partsettled";
            // settled by 100 it leaves 0 and becomes "settled".
            BigDecimal left = bill.getBigDecimal(field).subtract(amounts.get(bill.getLong("id")));
            bill.set(field, left);
            bill.set("settlestatus", left.signum() == 0 ? "settled" : "partsettled");
        }
        SaveServiceHelper.save(bills);
    }
}
