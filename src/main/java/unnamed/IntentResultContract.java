/*
 * Activity-result contract that launches the supplied Intent as it is and wraps the returned
 * result code and data in an ActivityResult.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public final class IntentResultContract extends androidx.activity.result.contract.ActivityResultContract<Intent, ActivityResult> {
    /**
     * Holds no state or members beyond its constructors.
     */
    public static final Companion COMPANION = new Companion(null);

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    @Override
    public Intent createIntent(Context context, Intent intent) {
        // A null context or intent throws NullPointerException before anything is launched.
        kotlin.jvm.internal.Intrinsics.checkNotNull(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNull(intent, "input");
        return intent;
    }

    @Override
    public ActivityResult parseResult(int i, Intent intent) {
        // The intent may be null when the launched activity returns no data.
        return new ActivityResult(i, intent);
    }
}
