package kd.fi.arapcommon.excecontrol;

/**
 * A customised execution control, plugged in through java.util.ServiceLoader: it checks the
 * arguments of the control point it serves and throws to stop the operation.
 */
public interface ICustomizeCtrlService {
    String getCtrlCode();

    void exec(String billEntity, Object[] args);
}
