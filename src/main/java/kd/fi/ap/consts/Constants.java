package kd.fi.ap.consts;

import java.math.BigDecimal;

/**
 * Constants of the AP module.
 */
public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
