// Stand-in for the form platform: a field whose basedata entity is chosen by a type field.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
