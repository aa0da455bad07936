/*
 * Maps a settle relation name to a new ManualSettleService built from a main bill type and a
 * counterpart bill type. Each call creates a fresh service.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.manualsettle.ManualSettleService;

/**
 * AP settlement services by settle relation.
 */
public class SettleServiceFactory {

    /** The manual settlement of the relation: its main and counterpart bill types. */
    public static IManualSettleService getManualService(String settleRelation) {
        // A null relation throws NullPointerException here, because a switch on a String
        // dereferences it.
        switch (settleRelation) {
            case "appaysettle":
                return new ManualSettleService("ap_finapbill", "cas_paybill");
            case "aparsettle":
                return new ManualSettleService("ap_finapbill", "ar_finarbill");
            case "payrecsettle":
                return new ManualSettleService("cas_paybill", "cas_recbill");
            case "aprecsettle":
                return new ManualSettleService("cas_recbill", "cas_paybill");
            case "apself":
                // Self relations settle bills of one type against each other.
                return new ManualSettleService("ap_finapbill", "ap_finapbill");
            case "payself":
                return new ManualSettleService("cas_paybill", "cas_paybill");
            default:
                // Any other name is rejected rather than given a default service.
                throw new IllegalArgumentException("Unknown settle relation " + settleRelation);
        }
    }
}
