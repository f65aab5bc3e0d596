/*
 * Returns a new InspectionCompanion.UninitializedPropertyMapException on each call; nothing is
 * thrown here.
 */
package unnamed;

import android.view.inspector.InspectionCompanion;

public abstract class ExceptionFactory {
    public static InspectionCompanion.UninitializedPropertyMapException newUninitializedPropertyMapException() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }
}
