package com.obdera.oruxmaps;

import android.os.Environment;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device Robolectric plays before the Application starts: it has mounted primary external storage, as a
 * phone has (Robolectric's default device has none, and Environment.isExternalStorageManager() fails on it).
 */
public class HostDevice implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.addExternalDir("emulated/0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test's app has its own data folder: the profiles folder found for an earlier test is forgotten.
        unnamed.ProfileUtils2.prefsDir = null;
    }
}
