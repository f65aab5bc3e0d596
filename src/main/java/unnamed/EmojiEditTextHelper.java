/*
 * Delegates every call to one emoji2 views-integration helper created for the given EditText.
 * loadAttributes reads emojiCompatEnabled from the view's styled attributes and passes the result
 * to setEnabled, so once it has been called the helper's state follows the XML. wrapKeyListener
 * leaves numeric key listeners untouched.
 */
package unnamed;
import androidx.appcompat.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Connects the emoji2 EmojiEditTextHelper to an EditText for the key listener, the input connection and the
 * enabled flag from XML.
 */
public class EmojiEditTextHelper {
   public final EditText mEditText;
   public final androidx.emoji2.viewsintegration.EmojiEditTextHelper mInputHelper;

   public EmojiEditTextHelper(EditText view) {
      this.mEditText = view;
      this.mInputHelper = new androidx.emoji2.viewsintegration.EmojiEditTextHelper(this.mEditText, false);
   }

   public KeyListener wrapKeyListener(KeyListener keyListener) {
      return this.shouldWrapKeyListener(keyListener) ? this.mInputHelper.getKeyListener(keyListener) : keyListener;
   }

   /**
    * A NumberKeyListener is returned as is by wrapKeyListener; every other listener gets the
    * emoji-aware wrapper from the helper.
    */
   public boolean shouldWrapKeyListener(KeyListener keyListener) {
      return !(keyListener instanceof NumberKeyListener);
   }

   public boolean isEnabled() {
      return this.mInputHelper.isEnabled();
   }

   public void loadAttributes(AttributeSet attrs, int defStyleAttr) {
      Context context = this.mEditText.getContext();
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AppCompatTextView, defStyleAttr, 0);

      boolean enabled;
      try {
         int attrEmojiCompatEnabled = R.styleable.AppCompatTextView_emojiCompatEnabled;
         // An absent attribute means enabled, and a present one is read with true as its fallback,
         // so emoji support stays on unless XML turns it off.
         if (array.hasValue(attrEmojiCompatEnabled)) {
            enabled = array.getBoolean(attrEmojiCompatEnabled, true);
         } else {
            enabled = true;
         }
      } finally {
         // The TypedArray is recycled in finally, so it is released even if reading throws, and
         // before setEnabled runs.
         array.recycle();
      }

      this.setEnabled(enabled);
   }

   public InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
      return this.mInputHelper.onCreateInputConnection(inputConnection, editorInfo);
   }

   public void setEnabled(boolean enabled) {
      this.mInputHelper.setEnabled(enabled);
   }
}
