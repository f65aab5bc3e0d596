package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;
import com.github.appintro.AppIntroPageTransformerType;
import com.obdera.oruxmaps.Aplicacion;

import unnamed.FeaturesSlide;
import unnamed.LocaleContextWrapper;
import unnamed.MapsSlide;
import unnamed.MiscTutorialFragment;
import unnamed.ThemeFragment;
import unnamed.TosSlideFragment;

/**
 * First-run and simple-settings wizard: the terms slide (which holds the wizard until they are
 * accepted), then the UI, map, feature and theme slides. With "reset_end" the app restarts when it
 * ends (the settings screen hands its sections here in the simple UI); without it, the caller gets
 * RESULT_OK.
 */
public class ActivityConfigurator extends AppIntro2 implements ThemeFragment.ThemeFragmentListener {

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(new TosSlideFragment());
        addSlide(MiscTutorialFragment.newInstance());
        addSlide(MapsSlide.newInstance());
        addSlide(FeaturesSlide.newInstance());
        addSlide(ThemeFragment.newInstance());
        setTransformer(AppIntroPageTransformerType.Depth.INSTANCE);
        showStatusBar(false);
        setSystemBackButtonLocked(true);
        setWizardMode(true);
        setSkipButtonEnabled(false);
        setIndicatorEnabled(true);
        setButtonsEnabled(true);
    }

    /** Lets the user move between slides (buttons and swipes) or holds the current one. */
    public void setNavigationEnabled(boolean enabled) {
        setButtonsEnabled(enabled);
        setSwipeLock(!enabled);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        if (getIntent().getBooleanExtra("reset_end", false)) {
            Aplicacion.instance.reloadSession(true);
            Intent start = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (start != null) {
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(start);
            }
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }
}
