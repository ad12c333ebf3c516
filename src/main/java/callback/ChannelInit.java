package callback;

/**
 * Told about changes to a database table: a row inserted, updated or deleted by id, and changes
 * to many rows at once (onUpdate and onDelete get null, the rows not being known).
 */
public interface ChannelInit {
    void onInsert(Object entity);

    void onUpdateById(Object entity);

    void onDeleteById(Object entity);

    void onUpdate(Object entity);

    void onDelete(Object entity);
}
