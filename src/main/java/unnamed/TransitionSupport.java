/*
 * Provides shared helpers for a fragment transition backend whose transition objects are opaque
 * Objects handled by subclass methods. The concrete helpers collect named views from a hierarchy,
 * compute a view's on-screen bounds through its ancestors' transforms, and temporarily swap
 * transition names between source and target views so matching shared elements line up. The
 * swapped names are restored on the next pre-draw pass.
 */
package unnamed;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class TransitionSupport {
    /**
     * Only views for which ViewCompat.getTransitionName returns non-null are added. Entries from index size onward are
     * walked while the list grows, so all descendants get visited. Duplicates are checked only
     * against entries that were present before the call.
     */
    public static void addTransitioningViews(List list, View view) {
        // Entries before size are the caller's existing contents; they are the only ones checked
        // for duplicates and are never descended into.
        int size = list.size();
        if (containsView(list, view, size)) {
            return;
        }
        if (ViewCompat.getTransitionName(view) != null) {
            list.add(view);
        }
        // Appending while iterating turns the list tail into a breadth-first queue. Only views
        // already added get expanded, so a view without a transition name, including the starting
        // view, keeps its whole subtree out of the list.
        for (int i = size; i < list.size(); i++) {
            View view2 = (View) list.get(i);
            if (view2 instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view2;
                int childCount = viewGroup.getChildCount();
                for (int i2 = 0; i2 < childCount; i2++) {
                    View childAt = viewGroup.getChildAt(i2);
                    if (!containsView(list, childAt, size) && ViewCompat.getTransitionName(childAt) != null) {
                        list.add(childAt);
                    }
                }
            }
        }
    }

    /**
     * Compares by identity, not equals, and looks only at the first i entries.
     */
    public static boolean containsView(List list, View view, int i) {
        for (int i2 = 0; i2 < i; i2++) {
            if (list.get(i2) == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats null the same as an empty list.
     */
    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public abstract void addTarget(Object obj, View view);

    public abstract void addTargets(Object obj, ArrayList arrayList);

    public abstract void beginDelayedTransition(ViewGroup viewGroup, Object obj);

    public abstract boolean canHandle(Object obj);

    public abstract Object cloneTransition(Object obj);

    /**
     * When ViewCompat.isLaidOut(view) is false, rect is left untouched. Otherwise each ancestor's scroll, matrix
     * and position are applied in turn, then the root's screen location is added.
     */
    public void getBoundsOnScreen(View view, Rect rect) {
        if (!ViewCompat.isLaidOut(view)) {
            return;
        }
        RectF rectF = new RectF();
        rectF.set(0.0f, 0.0f, view.getWidth(), view.getHeight());
        // mapRect yields the axis-aligned bounds of the transformed rectangle, so a rotated or
        // scaled view gets an enclosing box.
        view.getMatrix().mapRect(rectF);
        rectF.offset(view.getLeft(), view.getTop());
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View view2 = (View) parent;
            rectF.offset(-view2.getScrollX(), -view2.getScrollY());
            view2.getMatrix().mapRect(rectF);
            rectF.offset(view2.getLeft(), view2.getTop());
            parent = view2.getParent();
        }
        int[] iArr = new int[2];
        // Adding the root view's screen location turns window-relative coordinates into screen
        // ones; rounding to ints happens only here, so no error builds up across ancestors.
        view.getRootView().getLocationOnScreen(iArr);
        rectF.offset(iArr[0], iArr[1]);
        rect.set(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    public abstract Object mergeTransitionsInSequence(Object obj, Object obj2, Object obj3);

    public abstract Object mergeTransitionsTogether(Object obj, Object obj2, Object obj3);

    public abstract void removeTarget(Object obj, View view);

    public abstract void replaceTargets(Object obj, View view, ArrayList arrayList);

    public abstract void scheduleDelayedTransition(Fragment fragment, Object obj, CancelSignalHelper signalHelper, Runnable runnable);

    public abstract void setEpicenterRect(Object obj, Rect rect);

    public abstract void setEpicenterViewTargets(Object obj, View view, ArrayList arrayList);

    public abstract void setSharedElementTargets(Object obj, Object obj2, ArrayList arrayList, Object obj3, ArrayList arrayList2, Object obj4, ArrayList arrayList3);

    public abstract void swapSharedElementTargets(Object obj, ArrayList arrayList, ArrayList arrayList2);

    public abstract Object wrapTransition(Object obj);

    /**
     * The result lines up with the input by index, holding each view's ViewCompat.getTransitionName value before ViewCompat.setTransitionName
     * is called with null.
     */
    public ArrayList captureTransitionNames(ArrayList arrayList) {
        ArrayList arrayList2 = new ArrayList();
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            View view = (View) arrayList.get(i);
            arrayList2.add(ViewCompat.getTransitionName(view));
            ViewCompat.setTransitionName(view, null);
        }
        return arrayList2;
    }

    /**
     * sourceViews must have at least targetViews.size() entries, because index i walks both lists,
     * and targetNames lines up with targetViews. For each named source view, map gives the name
     * its counterpart is listed under. The first target with that entry in targetNames takes the
     * source's original name, and the source's name is cleared so one view holds it at a time. For
     * example, with map a to b, the source named a is cleared and the target listed as b is
     * renamed a.
     */
    public void setNameOverrides(View view, final ArrayList sourceViews, final ArrayList targetViews, final ArrayList targetNames, Map map) {
        final int arraySize = targetViews.size();
        final ArrayList arrayList = new ArrayList();
        for (int i = 0; i < arraySize; i = i + 1) {
            View view2 = (View) sourceViews.get(i);
            String transitionName = ViewCompat.getTransitionName(view2);
            arrayList.add(transitionName);
            if (transitionName != null) {
                ViewCompat.setTransitionName(view2, null);
                String str = (String) map.get(transitionName);
                for (int j = 0; j < arraySize; j = j + 1) {
                    if (str.equals(targetNames.get(j))) {
                        ViewCompat.setTransitionName((View) targetViews.get(j), transitionName);
                        break;
                    }
                }
            }
        }
        // Puts the original transition names back afterwards.
        OneShotPreDrawListener.add(view, new Runnable() {
            @Override 
            public void run() {
                // Runs once before the next draw of view. Targets get their names back from
                // targetNames, and sources get the names captured above, which is null for sources
                // that had none.
                for (int i = 0; i < arraySize; i++) {
                    ViewCompat.setTransitionName((View) targetViews.get(i), (String) targetNames.get(i));
                    ViewCompat.setTransitionName((View) sourceViews.get(i), (String) arrayList.get(i));
                }
            }
        });
    }
}
