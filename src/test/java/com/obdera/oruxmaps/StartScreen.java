package com.obdera.oruxmaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.Aplicacion;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start under Robolectric (the host here); run by ./start.sh, not by the test suite.
 * Runs the Application of the manifest, opens the launcher screen or (once the app has started) -Dscreen=Class with
 * -Daction, -Ddata and -Dextras=k=v;k2=v2, presses -Dclicks=id1,id2 (view ids, else menu/action ids, else the view
 * showing that text) in order, each in the screen shown (a screen a press starts opens and is shown; one that finishes
 * hands its result back), prints the view tree with ids and texts, the
 * dialog and the toast shown, and saves target/screens/NAME.png (with the map's current frame).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartScreen {

    private ActivityController<? extends Activity> current;
    /** The screens in the background, each with the intent that started the one above it. */
    private final Deque<Object[]> back = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent intent = new Intent();
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent.setComponent(new ComponentName(app, screen.contains(".") ? screen : "com.obdera.oruxmaps.actividades." + screen));
            // a user opens another screen once the app has started (else finishIfAppNotStarted closes it)
            for (int i = 0; i < 300 && !app.isStarted(); i++) idle(100);
        }
        String action = System.getProperty("action", "");
        if (!action.isEmpty()) intent.setAction(action);
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        for (String kv : System.getProperty("extras", "").split(";")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        Activity a = open(intent);
        for (String click : System.getProperty("clicks", "").split(",")) {
            if (click.trim().isEmpty()) continue;
            int id = click.matches("\\d+") ? Integer.parseInt(click)
                    : a.getResources().getIdentifier(click.trim(), "id", a.getPackageName());
            View v = id != 0 ? a.findViewById(id) : clickableWithText(a.getWindow().getDecorView(), click.trim());
            System.out.println("press " + click + (v != null ? " (view)" : " (menu/action)"));
            if (v != null) v.performClick(); else a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
            idle(1000);
            a = follow(a);
        }
        Activity shown = a;
        System.out.println("screen: " + shown.getClass().getName() + "  title: " + shown.getTitle());
        View root = shown.getWindow().getDecorView();
        dump(root, "");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) { System.out.println("dialog:"); dump(d.getWindow().getDecorView(), "  "); }
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b)); // the map's first frame asks for its tiles, as on the device
        idle(2000);
        root.draw(new Canvas(b));
        new File("target/screens").mkdirs();
        File out = new File("target/screens/" + shown.getClass().getSimpleName() + ".png");
        try (FileOutputStream o = new FileOutputStream(out)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("picture: " + out.getPath());
    }

    /** Opens the screen of the intent as the system does; the one shown before goes to the background. */
    private Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (current != null) back.push(new Object[]{current.pause().stop(), intent});
        current = Robolectric.buildActivity(cls, intent).setup().visible();
        idle(1000);
        return current.get();
    }

    /** The screen a press started (if any) opens and is the one shown; a screen that finished hands its result back. */
    private Activity follow(Activity a) throws Exception {
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next == null && a.isFinishing() && !back.isEmpty()) {
            Object[] under = back.pop();
            current.pause().stop().destroy();
            current = (ActivityController<? extends Activity>) under[0];
            System.out.println("back to " + current.get().getClass().getName());
            shadowOf(current.get()).receiveResult((Intent) under[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            current.restart().start().resume().visible();
            idle(1000);
            return follow(current.get());
        }
        if (next == null) return a;
        System.out.println("starts " + next);
        return next.getComponent() == null ? a : follow(open(next));
    }

    /** Runs the main looper while the app's background work goes on. */
    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The map view is a SurfaceView that its render thread draws: its current frame is drawn at its place the same way. */
    private static void showFrame(MosaicView m) {
        ColorDrawable frame = new ColorDrawable() {
            @Override
            public void draw(Canvas c) {
                if (m.paused || m.tileProvider == null) return;
                c.save();
                c.clipRect(getBounds());
                c.drawColor(m.tileProvider.getBackgroundColor());
                synchronized (m.lock) { m.zoomScale = m.imageZoom; m.viewport.set(m.viewPortZoom); m.drawMosaic(c); }
                c.restore();
            }
        };
        frame.setBounds(0, 0, m.getWidth(), m.getHeight());
        m.getOverlay().add(frame);
    }

    /** A --click that is no id name presses the view showing that text (or the row holding it), as a user taps it. */
    private static View clickableWithText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clickableWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() == View.GONE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { id = " #" + v.getId(); }
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof MosaicView) showFrame((MosaicView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
