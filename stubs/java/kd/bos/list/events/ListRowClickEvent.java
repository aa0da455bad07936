// Stand-in for the form platform: a click on a list row; cancelling it stops the default handling.
package kd.bos.list.events;

public class ListRowClickEvent {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
