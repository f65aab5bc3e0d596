// Small working replacement for MaterialShowcaseView (not served): MaterialShowcaseSequence, shows showcases one
// after another; dismissing one shows the next, skipping one ends the sequence.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;

public class MaterialShowcaseSequence implements IDetachedListener {

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    /** Told once the sequence has ended, by the last dismissal or a skip. */
    public interface OnSequenceCompleteListener {
        void onComplete();
    }

    private final Activity activity;
    private final Queue<MaterialShowcaseView> showcaseQueue = new LinkedList<>();
    private MaterialShowcaseView lastItem;
    private ShowcaseConfig config;
    private String sequenceId;
    private int sequencePosition = 0;
    private OnSequenceItemShownListener onItemShownListener;
    private OnSequenceItemDismissedListener onItemDismissedListener;
    private OnSequenceCompleteListener onCompleteListener;

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this(activity);
        singleUse(sequenceId);
    }

    public MaterialShowcaseSequence singleUse(String sequenceId) {
        this.sequenceId = sequenceId;
        return this;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    private MaterialShowcaseSequence add(View targetView, String title, String content, String dismissText, String skipText) {
        MaterialShowcaseView v = new MaterialShowcaseView.Builder(activity)
                .setTarget(targetView)
                .setTitleText(title)
                .setContentText(content)
                .setDismissText(dismissText)
                .setSkipText(skipText)
                .build();
        if (config != null) v.setConfig(config);
        return addSequenceItem(v);
    }

    public MaterialShowcaseSequence addSequenceItem(View targetView, String content, String dismissText) {
        return add(targetView, null, content, dismissText, null);
    }

    public MaterialShowcaseSequence addSequenceItem(View targetView, String content, String dismissText, String skipText) {
        return add(targetView, null, content, dismissText, skipText);
    }

    public MaterialShowcaseSequence addSequenceItem(View targetView, String title, String content, String dismissText,
                                                    String skipText) {
        return add(targetView, title, content, dismissText, skipText);
    }

    /** A null item (no target found) is left out. */
    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView sequenceItem) {
        // A null item is dropped here, and a view added through this overload does not get the
        // config set by setConfig; only the overloads that build a view apply it. In the library,
        // this overload applies that config itself.
        if (sequenceItem == null) return this;
        showcaseQueue.add(sequenceItem);
        lastItem = sequenceItem;
        return this;
    }

    /** The item added last. */
    public MaterialShowcaseView getLastItem() {
        return lastItem;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        onItemShownListener = listener;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        onItemDismissedListener = listener;
    }

    public void setOnCompleteListener(OnSequenceCompleteListener listener) {
        onCompleteListener = listener;
    }

    public boolean hasFired() {
        return sequenceId != null && activity.getSharedPreferences(MaterialShowcaseView.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(MaterialShowcaseView.SINGLE_USE_PREFIX + sequenceId, 0) == -1;
    }

    public void start() {
        // Only a sequence that has been finished and marked is skipped. No position is saved
        // between items, so a single-use sequence left halfway starts again at its first item. The
        // library instead resumes at the saved position.
        if (hasFired()) return;
        showNextItem();
    }

    private void showNextItem() {
        MaterialShowcaseView next = showcaseQueue.poll();
        if (next == null || activity.isFinishing()) {
            finish();
            return;
        }
        next.setDetachedListener(this);
        next.show(activity);
        if (onItemShownListener != null) onItemShownListener.onShow(next, sequencePosition);
    }

    private void finish() {
        showcaseQueue.clear();
        if (sequenceId != null) {
            activity.getSharedPreferences(MaterialShowcaseView.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putInt(MaterialShowcaseView.SINGLE_USE_PREFIX + sequenceId, -1).apply();
        }
        if (onCompleteListener != null) onCompleteListener.onComplete();
    }

    @Override
    public void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean wasDismissed, boolean wasSkipped) {
        showcaseView.setDetachedListener(null);
        if (wasDismissed && onItemDismissedListener != null) onItemDismissedListener.onDismiss(showcaseView, sequencePosition);
        sequencePosition++;
        if (wasSkipped) finish();
        else showNextItem();
    }
}
