package kd.fi.arapcommon.excecontrol;

import java.util.Map;

/**
 * A customised execution control, plugged in through java.util.ServiceLoader: it checks the
 * arguments of the control point it serves and throws to stop the operation,
 * or returns what it found.
 */
public interface ICustomizeCtrlService {
    String getCtrlCode();

    Object exec(Map<String, Object> param, Object[] args);
}
