package app.model;

/**
 * A view that owns the TaskContext for the views inside it (a float window, or a page in embedded
 * modes). FloatWindowManager.findUICreator looks it up among a view's ancestors.
 */
public interface UiCreatorHolder {
    TaskContext getUICreator();
}
