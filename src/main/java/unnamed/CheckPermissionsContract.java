/*
 * Runs a permission request through the activity-result contract. The untyped createIntent and
 * getSynchronousResult overrides cast their input to a String array and forward to the typed
 * methods. Those methods either build the request intent through the companion or check current
 * grants. When every permission is already held, checkPermissions returns each name mapped to
 * true, so the caller can skip launching; otherwise it returns null, and parseResult later turns
 * the reply intent into a name-to-granted map.
 */
package unnamed;

import androidx.core.content.ContextCompat;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contract requesting an array of permissions. The result maps each permission to whether it
 * was granted; when all permissions are already granted the result is available synchronously.
 */
public final class CheckPermissionsContract extends ActivityResultContract {
    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, Object input) {
        return createIntent(context, (String[]) input);
    }

    @Override
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        return checkPermissions(context, (String[]) input);
    }

    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");

        // The companion builds the intent, so code holding only the companion can create the same
        // request.
        return Companion.buildIntent(input);
    }

    public SynchronousResult checkPermissions(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");

        // An empty request yields an empty map at once, so nothing needs launching for zero
        // permissions.
        if (input.length == 0) {
            return new SynchronousResult(MapsKt.emptyMap());
        }
        // One permission that is not granted is enough to return null and force the intent path,
        // even when all the others are held.
        for (String value : input) {
            if (ContextCompat.checkSelfPermission(context, value) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }

        // The capacity is the map-sizing value for the input count but never below 16. A repeated
        // name collapses to one key, and iteration follows input order.
        Map output = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16));
        for (String value : input) {
            Pair obj = TuplesKt.to(value, true);
            Pair pair = obj;
            output.put(pair.getFirst(), pair.getSecond());
        }
        return new SynchronousResult(output);
    }

    @Override
    public Map parseResult(int resultCode, Intent intent) {
        // A cancelled or failed result, or a missing intent, reports an empty map rather than a
        // map of false values.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults != null && permissions != null) {
            Collection arrayList = new ArrayList(grantResults.length);
            for (int grantResult : grantResults) {
                arrayList.add(grantResult == PackageManager.PERMISSION_GRANTED);
            }
            // zip pairs names and results by position and stops at the shorter list, so unmatched
            // entries are dropped; a repeated name keeps its last result.
            return MapsKt.toMap(CollectionsKt.zip(ArraysKt.toList(permissions), arrayList));
        }
        return MapsKt.emptyMap();
    }

    public static final class Companion {

        public Companion() {
        }

        public final Intent buildIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            // parseResult reads the permission names back from the reply under this same extra
            // key.
            Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
            return intent;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
