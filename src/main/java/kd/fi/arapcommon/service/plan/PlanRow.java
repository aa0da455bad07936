package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One payment plan row: its due date, its amount in bill and local currency, and the values of
 * the split dimensions it carries (plan entry field key to value).
 */
public class PlanRow {
    private final Date dueDate;
    private final BigDecimal amount;
    private final BigDecimal localAmount;
    private final Map<String, Object> dimensions = new LinkedHashMap<>();

    public PlanRow(Date dueDate, BigDecimal amount, BigDecimal localAmount) {
        this.dueDate = dueDate;
        this.amount = amount;
        this.localAmount = localAmount;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    /** Plan entry field key to the dimension value written to it. */
    public Map<String, Object> getDimensions() {
        return dimensions;
    }
}
