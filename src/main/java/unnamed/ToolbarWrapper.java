/*
 * Operations that a toolbar-like bar offers its host window. It can query, show and hide its
 * overflow menu, and install a menu together with an appcompat MenuPresenter callback. It also
 * takes an icon, a window callback and a window title.
 */
package unnamed;

import android.view.Menu;
import android.view.Window;

import androidx.appcompat.view.menu.MenuPresenter;

public interface ToolbarWrapper {
    boolean canShowOverflowMenu();

    boolean isOverflowMenuShowing();

    boolean hideOverflowMenu();

    boolean showOverflowMenu();

    boolean hasExpandedActionView();

    void setIcon(int resId);

    void dismissPopupMenus();

    void setMenu(Menu menu, MenuPresenter.Callback menuPresenter);

    void setMenuPrepared();

    void setWindowCallback(Window.Callback callback);

    void setWindowTitle(CharSequence title);

}
