/*
 * Adapts an ActionBarContextView to the ActionMode API. Title, subtitle and custom view calls go
 * to the bar view. A MenuBuilder created in the constructor reports item clicks and mode changes
 * back here, and they are forwarded to the client's ActionMode.Callback. The destroy callback
 * fires once, guarded by the finished flag.
 */
package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ActionModeWrapper extends ActionMode implements MenuBuilder.Callback
{
    public Context context;
    public ActionBarContextView actionBarView;
    public ActionMode.Callback callback;
    public MenuBuilder menu;
    /**
     * Held weakly, so getCustomView returns null once the view has been garbage collected or was
     * never set.
     */
    public WeakReference customViewRef;
    public boolean finished;
    public boolean titleOptional;
    
    @Override
    public void finish() {
    	// Repeated calls return here, so onDestroyActionMode runs at most once per wrapper.
    	if (finished)
    		return;
    	finished = true;
    	callback.onDestroyActionMode(this);
    }
    
    @Override
    public View getCustomView() { return customViewRef != null ? (View)customViewRef.get() : null; }
    @Override
    public Menu getMenu() { return menu; }
    /**
     * A new inflater is made on each call, using the bar view's context.
     */
    @Override
    public MenuInflater getMenuInflater() { return new SupportMenuInflater(actionBarView.getContext()); }
    @Override
    public CharSequence getSubtitle() { return actionBarView.getSubtitle(); }
    @Override
    public CharSequence getTitle() { return actionBarView.getTitle(); }
    /**
     * Asks the client to prepare again, passing this wrapper's own menu.
     */
    @Override
    public void invalidate() { callback.onPrepareActionMode(this, menu); }
    @Override
    public boolean isTitleOptional() { return actionBarView.isTitleOptional(); }
    @Override
    public void setCustomView(View customView) { actionBarView.setCustomView(customView); customViewRef = customView != null ? new WeakReference(customView) : null; }
    @Override
    public void setSubtitle(int resId) { setSubtitle(context.getString(resId)); }
    @Override
    public void setSubtitle(CharSequence subtitle) { actionBarView.setSubtitle(subtitle); }
    @Override
    public void setTitle(int resId) { setTitle(context.getString(resId)); }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
    	return callback.onActionItemClicked(this, item);
    }

    /**
     * The menu is re-prepared before the overflow opens, so the overflow shows the menu after the
     * client has updated it.
     */
    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        invalidate();
        actionBarView.showOverflowMenu();
    }

    @Override
    public void setTitle(CharSequence title) {
        actionBarView.setTitle(title);
    }
    
    @Override
    public void setTitleOptionalHint(boolean titleOptional) {
        super.setTitleOptionalHint(titleOptional);
        actionBarView.setTitleOptional(titleOptional);
    }
    
    public ActionModeWrapper(Context context, ActionBarContextView actionBarView, ActionMode.Callback callback, boolean isFloating) {
        finished = false; 
        this.context = context;
        this.actionBarView = actionBarView;
        this.callback = callback;
        menu = (new MenuBuilder(actionBarView.getContext())).setDefaultShowAsAction(1);
        // Registers this wrapper with the menu, so item selections reach onMenuItemSelected and
        // mode changes reach onMenuModeChange.
        menu.setCallback(this);
        titleOptional = isFloating;
    }



}
