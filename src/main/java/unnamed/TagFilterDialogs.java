/*
 * Shows a dialog for building a tag/value filter expression and hands the result to a
 * caller-supplied callback. showTagCreatorDialog inflates the layout, finds two parallel control
 * sets (tag and value) and wires their checkboxes to the toggle and negate handlers, which enable
 * or disable the match-mode radio buttons. When OK is pressed, buildFilterExpression reads every
 * control and assembles the expression. Either an empty string or the finished expression goes to
 * the callback.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public abstract class TagFilterDialogs {

    /**
     * Receives the finished expression, or an empty string when a negated tag was left blank.
     */
    public interface FilterCallback {
        void accept(String value);
    }

    public static void showTagCreatorDialog(Context context, String initialTag, String initialValue, final FilterCallback callback) {
        View dialogView = View.inflate(context, R.layout.tag_creator, null);
        final EditText editTag = dialogView.findViewById(R.id.et_tag);
        final EditText editValue = dialogView.findViewById(R.id.et_val);
        
        // Both sub-layouts reuse the same child ids (cb_free, cb_negate, rg), so each lookup below
        // is scoped to its own layout to reach the right copy.
        View tagLayout = ((ViewGroup) dialogView.findViewById(R.id.bts_tag));
        View valueLayout = ((ViewGroup) dialogView.findViewById(R.id.bts_val));

        final CheckBox cbTagFree = tagLayout.findViewById(R.id.cb_free);
        final CheckBox cbTagMinus = tagLayout.findViewById(R.id.cb_negate);
        final CheckBox cbCase = dialogView.findViewById(R.id.cb_case_i);
        
        final RadioGroup rgTag = tagLayout.findViewById(R.id.rg);
        final RadioButton rbTagExact = rgTag.findViewById(R.id.rb_exact);
        final RadioButton rbTagStarts = rgTag.findViewById(R.id.rb_starts);
        final RadioButton rbTagEnds = rgTag.findViewById(R.id.rb_ends);
        final RadioButton rbTagContains = rgTag.findViewById(R.id.rb_contains);

        // Listeners are attached after all views are found, so each lambda captures the final
        // references it needs.
        cbTagFree.setOnCheckedChangeListener((buttonView, isChecked) -> toggleTagGroup(rgTag, buttonView, isChecked));
        cbTagMinus.setOnCheckedChangeListener((buttonView, isChecked) -> onTagNegateChanged(cbTagFree, rbTagExact, rgTag, buttonView, isChecked));

        final CheckBox cbValueFree = valueLayout.findViewById(R.id.cb_free);
        final CheckBox cbValueMinus = valueLayout.findViewById(R.id.cb_negate);

        final RadioGroup rgValue = valueLayout.findViewById(R.id.rg);
        final RadioButton rbValueExact = rgValue.findViewById(R.id.rb_exact);
        final RadioButton rbValueStarts = rgValue.findViewById(R.id.rb_starts);
        final RadioButton rbValueEnds = rgValue.findViewById(R.id.rb_ends);
        final RadioButton rbValueContains = rgValue.findViewById(R.id.rb_contains);
        cbValueMinus.setOnCheckedChangeListener((buttonView, isChecked) -> onValueNegateChanged(cbValueFree, rbValueExact, rgValue, buttonView, isChecked));

        cbValueFree.setOnCheckedChangeListener((buttonView, isChecked) -> toggleValueGroup(rgValue, buttonView, isChecked));

        DialogFactory.Builder builder = new DialogFactory.Builder(context);
        // The confirm lambda passes every control, so the expression is built from their state at
        // the moment OK is pressed.
        builder.setConfirmButtonRes(R.string.ok, (dialog, which) -> buildFilterExpression(editTag, cbTagMinus, callback, rbTagExact, cbTagFree, rbTagStarts, rbTagEnds, rbTagContains, cbValueMinus, editValue, cbValueFree, rbValueExact, rbValueStarts, rbValueEnds, rbValueContains, cbCase, dialog, which));
        builder.setCancelButtonRes(R.string.cancel, null);
        builder.setCustomView(dialogView);
        
        builder.create().show();
    }

    /**
     * Checking "free" disables every child of the radio group, because free text bypasses the
     * match modes; unchecking re-enables them.
     */
    public static void toggleTagGroup(RadioGroup rgTag, CompoundButton buttonView, boolean isChecked) {
        for (int i = 0; i < rgTag.getChildCount(); i++)
            rgTag.getChildAt(i).setEnabled(!isChecked);
    }

    /**
     * Negating forces plain exact matching: free is unchecked and exact selected before free and
     * the radios are locked, and unchecking negate unlocks them again.
     */
    public static void onTagNegateChanged(CheckBox cbTagFree, RadioButton rbTagExact, RadioGroup rgTag, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            cbTagFree.setChecked(false);
            rbTagExact.setChecked(true);
        }
        cbTagFree.setEnabled(!isChecked);
        for (int i = 0; i < rgTag.getChildCount(); i++)
            rgTag.getChildAt(i).setEnabled(!isChecked);
    }

    /**
     * Same locking as the tag negate handler, applied to the value controls passed in.
     */
    public static void onValueNegateChanged(CheckBox cbTagFree, RadioButton rbTagExact, RadioGroup rgTag, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            cbTagFree.setChecked(false);
            rbTagExact.setChecked(true);
        }
        cbTagFree.setEnabled(!isChecked);
        for (int i = 0; i < rgTag.getChildCount(); i++)
            rgTag.getChildAt(i).setEnabled(!isChecked);
    }

    public static void toggleValueGroup(RadioGroup rgValue, CompoundButton buttonView, boolean isChecked) {
        for (int i = 0; i < rgValue.getChildCount(); i++)
            rgValue.getChildAt(i).setEnabled(!isChecked);
    }

    // Builds an expression of the form "tag"~"value" (optionally negated, with ", i" for case-insensitive)
    public static void buildFilterExpression(EditText editTag, CheckBox cbTagMinus, FilterCallback callback, RadioButton rbTagExact, CheckBox cbTagFree, RadioButton rbTagStarts, RadioButton rbTagEnds, RadioButton rbTagContains, CheckBox cbValueMinus, EditText editValue, CheckBox cbValueFree, RadioButton rbValueExact, RadioButton rbValueStarts, RadioButton rbValueEnds, RadioButton rbValueContains, CheckBox cbCase, DialogInterface dialog, int which) {
        String tag = editTag.getText().toString().trim();
        String result = "";
        
        // A negated tag needs text, so a blank one shows a message and yields an empty expression
        // instead.
        if (cbTagMinus.isChecked()) {
            if (tag.isEmpty()) {
                Aplicacion.instance.showToastResourceOnMain(R.string.no_neg_empty, 0, 3);
                callback.accept("");
                return;
            }
            result += "!\"";
        } else {
            // A non-empty exact tag is written as a plain quoted key; the other cases get a leading
            // "~" to mark a regex key.
            result += rbTagExact.isChecked() && !tag.isEmpty() ? "\"" : "~\"";
        }

        // A blank tag becomes the match-all pattern, which the prefix choice above has already
        // marked with "~"; for example, blank and not negated gives ~".*".
        if (tag.isEmpty()) tag = ".*";
        // Free text and "contains" both append the text unchanged; only starts and ends add an
        // anchor.
        if (cbTagFree.isChecked()) result += tag;
        else if (rbTagExact.isChecked()) result += tag;
        else if (rbTagStarts.isChecked()) result += "^" + tag;
        else if (rbTagEnds.isChecked()) result += tag + "$";
        else if (rbTagContains.isChecked()) result += tag;
        result += "\"";

        // The value part is always written in regex form with a leading "~", optionally preceded
        // by "!".
        String valuePart = "";
        if (cbValueMinus.isChecked()) valuePart += "!";
        valuePart += "~\"";

        String value = editValue.getText().toString().trim();
        if (value.isEmpty()) value = ".*";
        // Example: tag "highway" exact, value "primary" with starts, case box checked gives
        // "highway"~"^primary", i.
        if (cbValueFree.isChecked()) valuePart += value;
        else if (rbValueExact.isChecked()) valuePart += (value.equals(".*") ? value : "^" + value + "$");
        else if (rbValueStarts.isChecked()) valuePart += "^" + value;
        else if (rbValueEnds.isChecked()) valuePart += value + "$";
        else if (rbValueContains.isChecked()) valuePart += value;
        result += valuePart + "\"";

        // The case-insensitive flag is appended after the closing quote of the value.
        if (cbCase.isChecked()) result += ", i";
        callback.accept(result);
    }
}
