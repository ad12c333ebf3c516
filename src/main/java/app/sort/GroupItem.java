package app.sort;

/**
 * Group entry with a numeric id and a label chosen by an int flag.
 */
public interface GroupItem {
    String getLabel(int flag);
    long getGroupId();
}
