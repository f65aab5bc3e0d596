/*
 * Strava login screen subclass that adds no behaviour of its own.
 */
package com.obdera.oruxmaps.actividades;

import com.teldarix.stravazpot.authenticaton.ui.StravaLoginActivity;

public class MiStravaLoginActivity extends StravaLoginActivity {
}
