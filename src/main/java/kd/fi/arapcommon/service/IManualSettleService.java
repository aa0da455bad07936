package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Manual settlement of one settle relation: the bill type of the main side and of the counterpart,
 * and the settlement of chosen bills by amount.
 */
public interface IManualSettleService {

    String getMainEntity();

    String getAsstEntity();

    /** The field of a bill type holding what is left to settle. */
    String getUnsettleField(String entity);

    /** Settles the bills (id -> amount to settle) of both sides; each bill's unsettled amount drops by its amount. */
    void settle(Map<Long, BigDecimal> mainAmounts, Map<Long, BigDecimal> asstAmounts);
}
