package kd.fi.arapcommon.service.manualsettle;

/**
 * Providers of the bills a manual settlement works on.
 */
public class ManualSettleServletBillProviderFactory {

    /** The provider of the counterpart bills. */
    public static ManualSettleServletBillProvider getAsstBillProvider(ManualProviderParam param) {
        return new ManualSettleServletBillProvider(param);
    }
}
