/*
 * Reuses the Drive LoginActivity unchanged under a class in this package.
 */
package com.obdera.oruxmaps.actividades;

import com.obdera.oruxmaps.drive.LoginActivity;

public class MiDriveLoginActivity extends LoginActivity {
}
