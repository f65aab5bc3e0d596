/*
 * Builds Google Fit options requesting write access to heart rate, activity segments and location
 * samples, and checks whether the last signed-in Google account has granted all of them.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;

public abstract class FitPermissions {

    public static FitnessOptions buildFitnessOptions() {
        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
                .build();
    }

    /**
     * Builds the same options the request uses, so the check covers exactly the requested data
     * types.
     */
    public static boolean hasPermissions(Context context) {
        FitnessOptions fitnessOptions = buildFitnessOptions();
        return GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(context),
                fitnessOptions);
    }

}
