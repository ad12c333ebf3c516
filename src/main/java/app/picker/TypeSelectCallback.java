/*
 * Receives UserAgentDialog results for a TypeChoiceListener. A selection replaces the shared
 * choices list with the single chosen name; a removal is forwarded to the ZipCompressDialog's
 * listener when one is set; additions are ignored.
 */
package app.picker;

import app.config.UserAgentDialog;

class TypeSelectCallback implements UserAgentDialog.UserAgentListener {
    final TypeChoiceListener typeChoiceListener;

    TypeSelectCallback(TypeChoiceListener typeChoiceListener) {
        this.typeChoiceListener = typeChoiceListener;
    }

    @Override
    public void onAdded(String name, String uaString, int mode) {

    }

    @Override
    public void onSelected(String name, String uaString, int mode) {
        // Clearing and refilling the shared list keeps exactly one entry, which interceptClick
        // reads back as the preset and setChoices shows at index 0.
        typeChoiceListener.choices.clear();
        typeChoiceListener.choices.add(name);
        typeChoiceListener.zipDialog.typeInput.setChoices(typeChoiceListener.choices, 0);
    }

    @Override
    public void onRemoved(String name, String uaString, int mode) {
        if (typeChoiceListener.zipDialog.typeListener != null) {
            typeChoiceListener.zipDialog.typeListener.onRemoved(name, uaString, mode);
        }
    }
}
