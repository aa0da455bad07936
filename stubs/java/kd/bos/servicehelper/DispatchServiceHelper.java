// Stand-in for the form platform: calls a service of another app. The answer is the host setting
// "services" -> "<app>.<module>.<service>.<method>" (null when not set).
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.DataStore;

public class DispatchServiceHelper {
    public static Object invokeBizService(String app, String module, String service, String method, Object... args) {
        JSONObject services = DataStore.get().getSettings().getJSONObject("services");
        return services == null ? null : services.get(app + "." + module + "." + service + "." + method);
    }
}
