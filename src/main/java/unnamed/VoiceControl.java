/*
 * Lets the user press a control on the current screen by speaking its label. startVoiceRecognition
 * asks for the microphone permission when it is missing, or else launches the system speech
 * recognizer. The activity must hand the recognizer's phrases to processResults, which searches
 * the window's views and clicks the first one that matches.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.List;
import java.util.Locale;

/**
 * Voice control of a screen: the speech recognizer answers with request 8781 (the microphone
 * permission is asked with 8788), and a recognized phrase presses the clickable view of the
 * screen whose text or description is that phrase.
 */
public abstract class VoiceControl {

    public static final int REQUEST_RECOGNIZE = 8781;
    public static final int REQUEST_PERMISSION = 8788;

    public static void startVoiceRecognition(Activity activity, boolean prompt) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The recognizer is not started here; the activity must pass its permission result to
            // onPermissionResult, which starts it again without the prompt.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (prompt) intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getTitle());
        try {
            activity.startActivityForResult(intent, REQUEST_RECOGNIZE);
        } catch (Exception e) {
            // Any failure to launch, such as no activity handling the recognize action, shows a
            // toast instead of throwing.
            Aplicacion.instance.showToastResourceOnMain(R.string.no_app, 0, 3);
        }
    }

    public static void onPermissionResult(Activity activity, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startVoiceRecognition(activity, false);
        }
    }

    /**
     * The recognizer's phrases, best first; the first one that names a view is used.
     */
    public static boolean processResults(Activity activity, List<String> results) {
        if (results == null) return false;
        View root = activity.getWindow().getDecorView();
        for (String phrase : results) {
            // Both sides are trimmed and lowercased in the default locale, so the phrase "  OK "
            // matches a button labelled "ok"; otherwise the match must be exact.
            View v = findByText(root, phrase.trim().toLowerCase(Locale.getDefault()));
            if (v != null) {
                v.performClick();
                return true;
            }
        }
        return false;
    }

    public static View findByText(View v, String phrase) {
        // A hidden or gone view excludes its whole subtree, so controls inside an invisible layout
        // are never pressed.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.isClickable()) {
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
            if (text != null && text.toString().trim().toLowerCase(Locale.getDefault()).equals(phrase)) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // The search is depth-first in child order, and the first match wins.
                View found = findByText(g.getChildAt(i), phrase);
                if (found != null) return found;
            }
        }
        return null;
    }
}
