package callback;

/**
 * Told when the chosen item of a choice input or menu changes.
 */
public interface ChoicesChangeListener {
    void onChoiceChanged(int index, Object choice);
}
