// Stand-in for the form platform: a text field control.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
