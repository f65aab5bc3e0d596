/*
 * Sends deletions first to EmojiCompat, which may remove a whole emoji span from the TextView's
 * text. The wrapped connection handles them only when EmojiCompat declines. EmojiHelper makes both
 * the delete call and the EditorInfo update done at construction.
 */
package unnamed;

import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/** Input connection that lets EmojiCompat delete whole emoji when surrounding text is removed. */
public final class EmojiInputConnection extends InputConnectionWrapper{
    public final EmojiHelper helper;
    public final TextView view;

    public EmojiInputConnection(TextView textview, InputConnection ic, EditorInfo ei, EmojiHelper helper) {
        // false marks the wrapper as not mutable, so setTarget cannot later replace the wrapped
        // connection.
        super(ic, false);
        this.view = textview;
        this.helper = helper;
        // Runs during construction, so the EditorInfo passed in is updated before this connection
        // is used.
        helper.setEditorInfo(ei);
    }

    public EmojiInputConnection(TextView textview, InputConnection ic, EditorInfo ei) {
        this(textview, ic, ei, new EmojiHelper());
    }

    public final Editable getEditable() {
        return view.getEditableText();
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // The || short-circuits: once EmojiCompat has deleted the text, the wrapped connection is
        // not asked to delete it a second time.
        return helper.deleteText(this, getEditable(), beforeLength, afterLength, false)
                || super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        return helper.deleteText(this, getEditable(), beforeLength, afterLength, true)
                || super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    public static class EmojiHelper {

        public boolean deleteText(InputConnection inputConnection,
                           Editable editable, int beforeLength, int afterLength, boolean inCodePoints) {
            return EmojiCompat.handleDeleteSurroundingText(inputConnection, editable,
                    beforeLength, afterLength, inCodePoints);
        }

        public void setEditorInfo(EditorInfo outAttrs) {
            // EmojiCompat.get() throws when EmojiCompat is not set up, so this guard leaves the
            // EditorInfo untouched in that case.
            if (EmojiCompat.isConfigured()) {
                EmojiCompat.get().updateEditorInfo(outAttrs);
            }
        }
    }
}
