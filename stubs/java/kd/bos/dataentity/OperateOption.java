// Stand-in for the form platform: the named variables an operation runs with.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The variables as an operation's log shows them: " {name=value}", or nothing. */
    @Override
    public String toString() {
        return variables.isEmpty() ? "" : " " + variables;
    }
}
