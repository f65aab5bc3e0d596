/*
 * Reuses VoiceRecorderActivity unchanged under a class in this package.
 */
package com.obdera.oruxmaps.actividades;

import net.ixdelin.voicerecorderapp.VoiceRecorderActivity;

public class MiVoiceRecorderActivity extends VoiceRecorderActivity {
}
