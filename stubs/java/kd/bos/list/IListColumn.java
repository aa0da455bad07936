// Stand-in for the form platform: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
}
