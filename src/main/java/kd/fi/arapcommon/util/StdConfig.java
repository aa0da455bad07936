package kd.fi.arapcommon.util;

/** The server's standard configuration: its system properties (e.g. -DignoreInvoiceType=ap). */
public class StdConfig {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
