/*
 * Turns the voice recognition panel into a compact form: the constructor hides the button row and
 * every action button, and edit mode is overridden so the panel always shows only the title and a
 * read-only text view.
 */
package app.ai;

import android.view.View;

import com.galnono.android.galnono.FVMainUIService;

public class CompactVoicePanel extends VoiceRecognizePanel {

    public CompactVoicePanel(FVMainUIService fvMainService) {
        super(fvMainService);
        buttonLayout.setVisibility(View.GONE);
        ttsButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        wordSelectButton.setVisibility(View.GONE);
        removeSpaceButton.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
    }

    @Override
    protected void setEditMode(boolean isEdit) {
        editButton.setVisibility(View.GONE);
        normalSelectView.setVisibility(View.VISIBLE);
        wordSelectView.setVisibility(View.GONE);
        currentSelectView = normalSelectView;
        titleTextView.setVisibility(View.VISIBLE);
        normalSelectView.setEditable(false);
        normalSelectView.clearSelection();
        wordSelectButton.setVisibility(View.GONE);
    }
}
