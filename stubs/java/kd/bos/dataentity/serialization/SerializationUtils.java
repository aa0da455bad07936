// Stand-in for the form platform: serialisation of values to JSON (fastjson does the work).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect); // a repeated value is written out, not as $ref
    }
}
