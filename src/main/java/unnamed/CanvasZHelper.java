package unnamed;

import android.graphics.Canvas;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** 
 * Helper for manipulating Z ordering in {@link Canvas}.
 */
public abstract class CanvasZHelper {
    
    /**
     * The {@code insertReorderBarrier} method from Canvas, or null if it could not be found.
     */
    public static Method reorderBarrierMethod;
    
    /**
     * The {@code insertInorderBarrier} method from Canvas, or null if it could not be found.
     */
    public static Method inorderBarrierMethod;
    
    /**
     * True once the barrier methods have been looked up.
     */
    public static boolean barriersResolved = false;
    
    /**
     * Enables or disables Z ordering on a canvas.
     * <p>
     * On API 29 and above this uses {@code enableZ}/{@code disableZ}; below API 28
     * it calls the hidden barrier methods through reflection.
     * <p>
     * WARNING: On Pie (API 28), this will throw an {@link IllegalStateException}.
     * 
     * @param canvas Canvas to insert into
     * @param z Whether to enable or disable Z order
     */
    public static void setZOrder(Canvas canvas, boolean z) {
        if (Build.VERSION.SDK_INT >= 29) {
            if (z) {
                canvas.enableZ();
            } else {
                canvas.disableZ();
            }
        } else if (Build.VERSION.SDK_INT == 28) {
            // API 28 supports neither path, so this level always throws.
            throw new IllegalStateException("This method doesn't work on Pie!");
        } else { // lower
            // The lookup runs only once. A method that was not found stays null for all later
            // calls.
            if (!barriersResolved) {
                try {
                    reorderBarrierMethod = Canvas.class.getDeclaredMethod("insertReorderBarrier");
                    // These Canvas methods are not public, so access has to be forced.
                    reorderBarrierMethod.setAccessible(true);
                    inorderBarrierMethod = Canvas.class.getDeclaredMethod("insertInorderBarrier");
                    inorderBarrierMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    // Missing methods are left null and skipped below
                }
                // Set even when the lookup failed, so a failed lookup is not repeated.
                barriersResolved = true;
            }
            try {
                // If the method is missing, the call silently does nothing.
                if (z && reorderBarrierMethod != null) {
                    reorderBarrierMethod.invoke(canvas);
                }
                if (!z && inorderBarrierMethod != null) {
                    inorderBarrierMethod.invoke(canvas);
                }
            } catch (IllegalAccessException e) {
                // Ignored
            } catch (InvocationTargetException e) {
                // Rethrow underlying exception from the call
                throw new RuntimeException(e.getCause());
            }
        }
    }

}
