/*
 * Declares an empty subclass that adds nothing to FileChooserActivity.
 */
package com.obdera.oruxmaps.actividades;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

public class MiFileChooserActivity extends FileChooserActivity {
}
