// Stand-in for the form platform: the answer to a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
