/*
 * Runs a four-page setup wizard on AppIntro2: misc, maps, features and theme slides, in that
 * order, with a depth page transition, skipping disabled and the system back button locked.
 * Finishing calls exit. exit just closes when the intent carries a true noexit extra. Otherwise it
 * reloads the session and restarts the app's launch activity in a fresh task.
 */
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

public class ActivityUIConfigurator extends AppIntro2 implements ThemeFragment.ThemeFragmentListener {
    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context with LocaleContextWrapper before any slide is created, so the
        // wizard's resources resolve against that context.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(base));
    }

    public final void exit(){
        if(!getIntent().getBooleanExtra("noexit",false)) {
            Aplicacion.instance.reloadSession(true);
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (mStartActivity != null) {
                // CLEAR_TASK together with NEW_TASK drops the existing activity stack, so the
                // launch activity starts alone. If the package has no launch intent, nothing is
                // started.
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mStartActivity);
            }
        }else{
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(MiscTutorialFragment.newInstance());
        addSlide(MapsSlide.newInstance());
        addSlide(FeaturesSlide.newInstance());
        addSlide(ThemeFragment.newInstance());
        setTransformer(AppIntroPageTransformerType.Depth.INSTANCE);
        this.showStatusBar(false);
        this.setSystemBackButtonLocked(true);
        this.setWizardMode(true);
        this.setSkipButtonEnabled(false);
        this.setImmersiveMode();
        this.setIndicatorEnabled(true);
        this.setButtonsEnabled(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        exit();
    }


    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Skip is disabled in onCreate, but if it does fire it ends the same way as Done.
        super.onSkipPressed(currentFragment);
        exit();
    }


}
