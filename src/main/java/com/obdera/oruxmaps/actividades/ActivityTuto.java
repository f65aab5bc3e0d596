/*
 * Runs a fixed five-step tutorial by replacing the single fragment tagged "tag" in the content
 * area: theme, maps, features, a fourth step and a misc step. avanza and retrocede read whichever
 * fragment is tagged now and show its neighbour, and every swap rebuilds the menu so Previous is
 * missing on the first step and Next on the last. Done, Up and Back all call exit, which may
 * reload the session and relaunch the app.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.ThemeFragment;
import unnamed.TutoFourthFragment;
import unnamed.FeaturesSlide;
import unnamed.MapsSlide;
import unnamed.MiscTutorialFragment;
import unnamed.IconUtil;

public class ActivityTuto extends MiSherlockFragmentActivity
        implements ThemeFragment.ThemeFragmentListener {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (finishIfAppNotStarted())
            return;
        setActionBarNoBack();
        // On recreation the fragment manager restores the tagged fragment, so only a fresh start
        // adds the first step.
        if (bundle == null)
            showFragment(ThemeFragment.newInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the first commit runs no fragment carries the tag; then neither check matches and
        // both Previous and Next appear.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag");
        if (!(fragment instanceof ThemeFragment))
            menu.add(Menu.NONE, 101, 101, getString(R.string.previous)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (!(fragment instanceof MiscTutorialFragment))
            menu.add(Menu.NONE, 102, 102, getString(R.string.next_)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 103, 103, getString(R.string.done)).setIcon(IconUtil.tint(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 101:
                retrocede();
                break;
            case 102:
                avanza();
                break;
            case 103:
            case android.R.id.home:
                exit();
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back calls exit and then still goes through the default key handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
            exit();
        return super.onKeyUp(keyCode, event);
    }

    public final void avanza() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag");
        if (fragment instanceof ThemeFragment) {
            showFragment(MapsSlide.newInstance());
        } else if (fragment instanceof MapsSlide) {
            showFragment(FeaturesSlide.newInstance());
        } else if (fragment instanceof FeaturesSlide) {
            showFragment(TutoFourthFragment.newInstance());
        } else if (fragment instanceof TutoFourthFragment) {
            // On the last step, or with no tagged fragment, this does nothing.
            showFragment(MiscTutorialFragment.newInstance());
        }
    }

    public final void retrocede() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag");
        if (fragment instanceof TutoFourthFragment) {
            showFragment(FeaturesSlide.newInstance());
        } else if (fragment instanceof FeaturesSlide) {
            showFragment(MapsSlide.newInstance());
        } else if (fragment instanceof MapsSlide) {
            showFragment(ThemeFragment.newInstance());
        } else if (fragment instanceof MiscTutorialFragment) {
            // On the first step, or with no tagged fragment, this does nothing.
            showFragment(TutoFourthFragment.newInstance());
        }
    }

    public final void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replacing under the same tag keeps exactly one step present; nothing goes on the back
        // stack, so Back does not step through the tutorial.
        ft.replace(android.R.id.content, fragment, "tag");
        ft.commit();
        // The menu is rebuilt so its buttons match the new step.
        supportInvalidateOptionsMenu();
    }

    public final void exit() {
        Intent i;
        // Unless "noexit" is set, the session is reloaded and the launch activity is opened
        // at the top of a new task.
        if (!getIntent().getBooleanExtra("noexit", false)) {
            Aplicacion.instance.reloadSession(true);
            // Launch intent of this same package.
            i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }
}
