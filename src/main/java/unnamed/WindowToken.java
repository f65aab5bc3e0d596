/*
 * Wraps a view's WindowId so that tokens compare by window. Two tokens are equal when their ids
 * are equal, and hashCode follows the id, which keeps hashed collections consistent.
 */
package unnamed;

import android.view.View;
import android.view.WindowId;

public class WindowToken implements WindowTokenProvider
{
    public final WindowId windowId;

    public WindowToken(final View view)
    {
        this.windowId = view.getWindowId();
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof WindowToken && ((WindowToken) o).windowId.equals(this.windowId);
    }

    @Override
    public int hashCode()
    {
        return this.windowId.hashCode();
    }
}
