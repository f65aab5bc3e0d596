/*
 * Wraps a Context to answer display questions: the action bar height, half the screen width in
 * pixels, a screen category from the configuration's dp sizes, whether action bar tabs are
 * embedded, and the stacked tab width limit.
 */
package unnamed;
import androidx.appcompat.R;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;

public class DisplayHelper {
    
    public Context context;
    
    public DisplayHelper(Context context) {
        this.context = context;
    }
    
    public static DisplayHelper from(Context context) {
        return new DisplayHelper(context);
    }
    
    // Useful checks on API capabilities
    
    public boolean isLegacyTarget() {
        // Targets below API 14 count as legacy.
        return context.getApplicationInfo().targetSdkVersion < 14;
    }

    public boolean shouldShowActionBar() {
        return true;
    }
    
    // Pixel helpers
    
    public int getActionBarHeight() {
        int size = 0;
        // Reads the height from the theme's actionBarStyle; a missing value yields 0.
        final TypedArray a = context.obtainStyledAttributes(null, R.styleable.ActionBar, R.attr.actionBarStyle, 0);
        size = a.getLayoutDimension(R.styleable.ActionBar_height, 0);
        final Resources r = context.getResources();
        // When tabs are not embedded, the height is capped at the stacked maximum height.
        if (!shouldEmbedTabs()) {
            size = Math.min(size, r.getDimensionPixelSize(R.dimen.abc_action_bar_stacked_max_height));
        }
        // The TypedArray is recycled here, so every attribute read must come before this line.
        a.recycle();
        return size;
    }
    
    public int getHalfScreenWidth() {
        DisplayMetrics res = context.getResources().getDisplayMetrics();
        // Integer division: a width of 1081 pixels gives 540.
        return res.widthPixels / 2;
    }
    
    /** 
     * Phone/tablet detection 
     * 
     * @return 2 to 5, growing with the screen size
     */
    public int getScreenCategory() {
        Configuration conf = context.getResources().getConfiguration();
        final int width = conf.screenWidthDp;
        final int height = conf.screenHeightDp;
        final int smallestWidth = conf.smallestScreenWidthDp;
        
        // Example: 360×640 dp with smallest width 360 passes this test and, since 360 is at most
        // 480, returns 3; 320×480 returns 2; 411×731 fails the inner test (411 > 480 and 731 >
        // 640) and returns 4; a smallest width over 600 returns 5.
        if (smallestWidth <= 600 && width <= 600 && (width <= 960 || height <= 720) && 
                (width <= 720 || height <= 960)) {
            return (width < 500 && (width <= 640 || height <= 480) && 
                    (width <= 480 || height <= 640)) ?        
                    ( width >= 360 ? 3 : 2 ) : 4;
        } else {
            return 5;
        }
        
    }
    
     // Compatibility checks
    public boolean shouldEmbedTabs() {
        return context.getResources().getBoolean(AppCompatResourceIds.abc_action_bar_embed_tabs);
    }

    public int getTabMaxWidth() {
        return context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_stacked_tab_max_width);
    }
    
}
