// Stand-in for the form platform: the bill type field control.
package kd.bos.form.field;

public class BillTypeEdit extends BasedataEdit {
}
