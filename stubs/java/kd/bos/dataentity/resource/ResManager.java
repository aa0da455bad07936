// Stand-in for the form platform: resource texts; the text given is the text shown, formatted
// with the arguments when there are some.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
