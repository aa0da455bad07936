// Stand-in for the form platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal, InCurrentForm, Floating, InContainer, NewWindow
}
