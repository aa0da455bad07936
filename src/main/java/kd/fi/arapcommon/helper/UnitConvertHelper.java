package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Conversion between measure units of a material. */
public class UnitConvertHelper {

    /**
     * How many target units one source unit makes for the material (base quantity = rate x
     * quantity): 1 for the same unit, else the material's bd_measureunitconv row from source to
     * target unit (convrate), or the inverse of a row from target to source; null when neither is
     * found.
     */
    public static BigDecimal getUnitRateConv(long materialId, long srcUnitId, long desUnitId) {
        if (srcUnitId == desUnitId) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = queryRate(materialId, srcUnitId, desUnitId);
        if (rate != null) {
            return rate;
        }
        rate = queryRate(materialId, desUnitId, srcUnitId);
        return rate == null || rate.signum() == 0 ? null : BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal queryRate(long materialId, long srcUnitId, long desUnitId) {
        QFilter filter = new QFilter("material", "=", materialId);
        filter.and(new QFilter("srcunit", "=", srcUnitId));
        filter.and(new QFilter("desunit", "=", desUnitId));
        DynamicObject row = QueryServiceHelper.queryOne("bd_measureunitconv", "convrate", new QFilter[]{filter});
        return row == null ? null : row.getBigDecimal("convrate");
    }
}
