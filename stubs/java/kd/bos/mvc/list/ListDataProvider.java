// Stand-in for the form platform: what reads a list's rows; the stand-in list reads the store itself.
package kd.bos.mvc.list;

public class ListDataProvider {
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }
}
