package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Material types (bd_material.materialtype) a bill type offers.
 */
public class MaterialFilterHelper {

    /**
     * The types of goods materials ("1"), for purchase, product and outsourcing bills; expense
     * ("7"), asset ("8") and service ("9") materials have bill types of their own.
     */
    public static List<String> getMaterialTypes() {
        List<String> types = new ArrayList<>(1);
        types.add("1");
        return types;
    }
}
