// Small working replacement for MaterialShowcaseView (not served): MaterialShowcaseView, an overlay over the
// activity that darkens the screen except around a target (circle, rectangle or oval), with a text and dismiss /
// skip buttons. Single-use showcases remember in preferences that they were shown.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.PositionBounded;

public class MaterialShowcaseView extends FrameLayout {
    static final String PREFS_NAME = "material_showcaseview_prefs";
    static final String SINGLE_USE_PREFIX = "status_";

    private enum Shape {CIRCLE, RECTANGLE, OVAL, NONE}

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout contentBox;
    private final TextView titleView;
    private final TextView contentView;
    private final Button dismissButton;
    private final Button skipButton;
    private final List<IShowcaseListener> listeners = new ArrayList<>();
    private IDetachedListener detachedListener;
    private View targetView;
    private PositionBounded target;
    private Shape shape = Shape.CIRCLE;
    private int shapePadding = 10;
    private int maskColour = Color.parseColor(ShowcaseConfig.DEFAULT_MASK_COLOUR);
    private long delay = 0;
    private long fadeDuration = 300;
    private boolean fadeAnimation = false;
    /**
     * This stub stores the flag but never reads it, so the overlay and its text are placed the
     * same way either way. The library uses it to decide whether its content keeps clear of the
     * navigation bar.
     */
    private boolean renderOverNav = false;
    private boolean dismissOnTouch = false;
    private String singleUseId;
    private boolean wasDismissed;
    private boolean wasSkipped;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        contentBox = new LinearLayout(context);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        contentBox.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        titleView.setVisibility(GONE);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(16);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        skipButton = new Button(context);
        skipButton.setVisibility(GONE);
        skipButton.setOnClickListener(v -> skip());
        dismissButton = new Button(context);
        dismissButton.setVisibility(GONE);
        dismissButton.setOnClickListener(v -> hide());
        buttons.addView(skipButton);
        buttons.addView(dismissButton);
        contentBox.addView(titleView);
        contentBox.addView(contentView);
        contentBox.addView(buttons);
        addView(contentBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // ---- settings ----

    public void setTarget(View view) {
        targetView = view;
        target = null;
    }

    public void setTarget(PositionBounded target) {
        this.target = target;
        targetView = null;
    }

    public boolean hasTarget() {
        return targetView != null || target != null;
    }

    public void setConfig(ShowcaseConfig config) {
        delay = config.getDelay();
        fadeDuration = config.getFadeDuration();
        maskColour = config.getMaskColor();
        contentView.setTextColor(config.getContentTextColor());
        titleView.setTextColor(config.getTitleTextColor());
        dismissButton.setTextColor(config.getDismissTextColor());
        skipButton.setTextColor(config.getDismissTextColor());
        dismissButton.setTypeface(config.getDismissTextStyle());
        renderOverNav = config.getRenderOverNavigationBar();
    }

    public void setTitleText(CharSequence text) {
        titleView.setText(text);
        titleView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setContentText(CharSequence text) {
        contentView.setText(text);
    }

    public CharSequence getContentText() {
        return contentView.getText();
    }

    public void setDismissText(CharSequence text) {
        dismissButton.setText(text);
        dismissButton.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setSkipText(CharSequence text) {
        skipButton.setText(text);
        skipButton.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setDismissStyle(Typeface typeface) {
        dismissButton.setTypeface(typeface);
    }

    public void setSkipStyle(Typeface typeface) {
        skipButton.setTypeface(typeface);
    }

    public void setMaskColour(int color) {
        maskColour = color;
    }

    public void setDismissTextColor(int color) {
        dismissButton.setTextColor(color);
        skipButton.setTextColor(color);
    }

    public void setContentTextColor(int color) {
        contentView.setTextColor(color);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setFadeDuration(long duration) {
        fadeDuration = duration;
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    public void setShapePadding(int padding) {
        shapePadding = padding;
    }

    public void singleUse(String showcaseId) {
        singleUseId = showcaseId;
    }

    public void addShowcaseListener(IShowcaseListener listener) {
        listeners.add(listener);
    }

    public void removeShowcaseListener(IShowcaseListener listener) {
        listeners.remove(listener);
    }

    void setDetachedListener(IDetachedListener listener) {
        detachedListener = listener;
    }

    // ---- showing ----

    public boolean hasFired() {
        return singleUseId != null && getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(SINGLE_USE_PREFIX + singleUseId, 0) != 0;
    }

    /** Adds the overlay to the activity after the delay; false when a single-use showcase was already shown. */
    public boolean show(final Activity activity) {
        if (hasFired()) {
            if (detachedListener != null) detachedListener.onShowcaseDetached(this, false, false);
            return false;
        }
        handler.postDelayed(() -> {
            if (activity.isFinishing()) return;
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            if (getParent() == null) decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (fadeAnimation) {
                setAlpha(0f);
                animate().alpha(1f).setDuration(fadeDuration).start();
            }
            // The shown mark is written only once the delayed task runs and the activity is not
            // finishing, so a showcase whose activity ends during the delay stays unmarked. The
            // library marks a single-use showcase as soon as show is called, before the delay.
            if (singleUseId != null) {
                getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putInt(SINGLE_USE_PREFIX + singleUseId, 1).apply();
            }
            for (IShowcaseListener l : new ArrayList<>(listeners)) l.onShowcaseDisplayed(this);
        }, delay);
        return true;
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    /** Dismissed: the next item of a sequence follows. */
    public void hide() {
        wasDismissed = true;
        removeFromWindow();
    }

    /** Skipped: the rest of a sequence is dropped. */
    public void skip() {
        wasSkipped = true;
        removeFromWindow();
    }

    private void removeFromWindow() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        for (IShowcaseListener l : new ArrayList<>(listeners)) l.onShowcaseDismissed(this);
        if (detachedListener != null) detachedListener.onShowcaseDetached(this, wasDismissed, wasSkipped);
    }

    /** The target's bounds in this view's coordinates, or null without a target. */
    private Rect targetBounds() {
        Rect r;
        if (targetView != null) {
            int[] loc = new int[2];
            targetView.getLocationInWindow(loc);
            r = new Rect(loc[0], loc[1], loc[0] + targetView.getWidth(), loc[1] + targetView.getHeight());
        } else if (target != null) {
            r = new Rect(target.getBounds());
        } else {
            return null;
        }
        int[] own = new int[2];
        getLocationInWindow(own);
        r.offset(-own[0], -own[1]);
        return r;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Rect t = targetBounds();
        int h = contentBox.getMeasuredHeight();
        int y = t == null || t.centerY() > (bottom - top) / 2 ? Math.max(0, (t == null ? (bottom - top) / 2 : t.top) - h)
                : t.bottom;
        contentBox.layout(0, y, right - left, y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        Rect t = targetBounds();
        if (t != null && shape != Shape.NONE) {
            RectF r = new RectF(t);
            r.inset(-shapePadding, -shapePadding);
            if (shape == Shape.CIRCLE) {
                Point c = target != null ? target.getPosition() : new Point(t.centerX(), t.centerY());
                if (target != null) {
                    int[] own = new int[2];
                    getLocationInWindow(own);
                    c.offset(-own[0], -own[1]);
                }
                float radius = Math.max(r.width(), r.height()) / 2f;
                path.addCircle(c.x, c.y, radius, Path.Direction.CW);
            } else if (shape == Shape.OVAL) {
                path.addOval(r, Path.Direction.CW);
            } else {
                path.addRect(r, Path.Direction.CW);
            }
        }
        maskPaint.setColor(maskColour);
        canvas.drawPath(path, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) hide();
        return true;
    }

    /** Builds a showcase step by step. */
    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            this.activity = activity;
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.setTarget(target);
            return this;
        }

        public Builder setTarget(PositionBounded target) {
            showcaseView.setTarget(target);
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            showcaseView.setTitleText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.setContentText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            showcaseView.setDismissText(text);
            return this;
        }

        public Builder setSkipText(CharSequence text) {
            showcaseView.setSkipText(text);
            return this;
        }

        public Builder setDismissStyle(Typeface typeface) {
            showcaseView.setDismissStyle(typeface);
            return this;
        }

        public Builder setSkipStyle(Typeface typeface) {
            showcaseView.setSkipStyle(typeface);
            return this;
        }

        public Builder setMaskColour(int color) {
            showcaseView.setMaskColour(color);
            return this;
        }

        public Builder setDismissTextColor(int color) {
            showcaseView.setDismissTextColor(color);
            return this;
        }

        public Builder setContentTextColor(int color) {
            showcaseView.setContentTextColor(color);
            return this;
        }

        public Builder setTitleTextColor(int color) {
            showcaseView.setTitleTextColor(color);
            return this;
        }

        public Builder setDelay(int delay) {
            showcaseView.setDelay(delay);
            return this;
        }

        public Builder setFadeDuration(int duration) {
            showcaseView.setFadeDuration(duration);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.setDismissOnTouch(dismissOnTouch);
            return this;
        }

        public Builder setShapePadding(int padding) {
            showcaseView.setShapePadding(padding);
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            showcaseView.addShowcaseListener(listener);
            return this;
        }

        public Builder singleUse(String showcaseId) {
            showcaseView.singleUse(showcaseId);
            return this;
        }

        public Builder withCircleShape() {
            showcaseView.shape = Shape.CIRCLE;
            return this;
        }

        public Builder withRectangleShape() {
            showcaseView.shape = Shape.RECTANGLE;
            return this;
        }

        public Builder withOvalShape() {
            showcaseView.shape = Shape.OVAL;
            return this;
        }

        public Builder withoutShape() {
            showcaseView.shape = Shape.NONE;
            return this;
        }

        public Builder renderOverNavigationBar() {
            showcaseView.renderOverNav = true;
            return this;
        }

        public Builder useFadeAnimation() {
            showcaseView.fadeAnimation = true;
            return this;
        }

        public MaterialShowcaseView build() {
            return showcaseView;
        }

        public MaterialShowcaseView show() {
            showcaseView.show(activity);
            return showcaseView;
        }
    }
}
