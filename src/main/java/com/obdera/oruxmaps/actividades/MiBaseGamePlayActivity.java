/*
 * Declares an empty subclass that adds nothing to BaseGamePlayActivity.
 */
package com.obdera.oruxmaps.actividades;

import com.obdera.billingmodule.BaseGamePlayActivity;

public class MiBaseGamePlayActivity extends BaseGamePlayActivity {
}
