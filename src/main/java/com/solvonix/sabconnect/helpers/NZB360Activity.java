/*
 * Base activity for service screens: it sets up the navigation drawer, routes back presses and
 * switches the host address on resume. Subclasses call SetUpNavBar after setContentView, since it
 * looks up views. It finds or adds the NavigationFragment by the container's tag and builds the
 * drawer toggle, and the drawer methods do nothing until it has run. A back press first closes an
 * open drawer, and shows the service menu only when both BackButtonMenuEnabled and the global
 * setting are on.
 */
package com.solvonix.sabconnect.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.solvonix.sabconnect.GlobalListAdapters.BackButtonMenuListAdapter;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.PlayStoreTransition;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.fragments.NavigationFragment;

import java.util.ArrayList;
import java.util.Arrays;

/*
    Base of every service screen: the navigation drawer (R.id.drawer_layout, with the drawer's
    container R.id.navigation_drawer tagged with the service's name, holding a NavigationFragment
    with that tag), its hamburger toggle, the back-button service menu, the refresh bar under the
    toolbar and the local/remote address switch on resume.
 */
public class NZB360Activity extends ActionBarActivity {

    /**
     * Off by default; subclasses turn it on so that back shows the service menu instead of leaving
     * the screen.
     */
    public Boolean BackButtonMenuEnabled = false;
    /**
     * Subclasses can set this to false to keep the host address unchanged on resume.
     */
    public Boolean NetworkSwitcherEnabled = true;

    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected NavigationFragment mNavigationFragment;

    /* Service names in the order of PlayStoreTransition.GetStartupServiceView's numbers. */
    private static final String[] SERVICE_VIEWS = {GlobalSettings.NAME_SABNZBD, GlobalSettings.NAME_SEARCH, GlobalSettings.NAME_SICKBEARD,
            GlobalSettings.NAME_COUCHPOTATO, GlobalSettings.NAME_HEADPHONES, GlobalSettings.NAME_NZBGET, GlobalSettings.NAME_NZBDRONE};

    @Override
    protected void onResume() {
        super.onResume();
        if (NetworkSwitcherEnabled) {
            NetworkSwitcher.SmartSetHostAddress(this);
        }
    }

    public void SetUpNavBar() {
        SetUpNavBar((Toolbar) findViewById(R.id.toolbar));
    }

    public void SetUpNavBar(Toolbar toolbar) {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Layouts without a drawer leave mDrawerLayout null and skip the whole setup, so the later
        // drawer calls do nothing.
        if (mDrawerLayout == null) {
            return;
        }
        View container = findViewById(R.id.navigation_drawer);
        if (container != null) {
            String tag = (String) container.getTag();
            FragmentManager fm = getSupportFragmentManager();
            // Looking up by tag first reuses a fragment the FragmentManager restored after the
            // activity was recreated, instead of adding a second one.
            mNavigationFragment = (NavigationFragment) fm.findFragmentByTag(tag);
            if (mNavigationFragment == null) {
                mNavigationFragment = new NavigationFragment();
                // commitNow runs the add at once instead of queueing it, so the fragment is
                // attached when this method returns.
                fm.beginTransaction().add(R.id.navigation_drawer, mNavigationFragment, tag).commitNow();
            }
        }
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navdrawer_open, R.string.navdrawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Server stats update only while the drawer is open: updates start here and stop
                // in onDrawerClosed.
                if (mNavigationFragment != null)
                    mNavigationFragment.StartServerStatsUpdates();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The stop and scroll calls are skipped when the fragment has no view.
                if (mNavigationFragment != null && mNavigationFragment.getView() != null) {
                    mNavigationFragment.StopServerStatsUpdates();
                    mNavigationFragment.ScrollToTop();
                }
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Matches the hamburger icon to the drawer's current open or closed state, for example
        // when the activity is recreated with the drawer open.
        mDrawerToggle.syncState();
    }

    public void ReloadNavBar() {
        // Clears the shared reload flag first, even when the fragment has no view and nothing is
        // rebuilt.
        ActivitiesBridge.reloadNavBar = false;
        if (mNavigationFragment != null && mNavigationFragment.getView() != null) {
            mNavigationFragment.SetUpLists();
            mNavigationFragment.UpdateProBadge();
        }
    }

    public void CloseNavBar() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public void HideHamburgerMenu() {
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            // mDrawerLayout is non-null here because the toggle is only built after the layout was
            // found. Locking the drawer closed also blocks the edge swipe while the indicator is
            // hidden.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void ShowHamburgerMenu() {
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void updateBackButtonServices() {
        ServerManager.refreshBackButtonServices = true;
        ServerManager.GetBackButtonServices(this);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is handled first, so back closes it without leaving the screen or showing
        // the menu.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            CloseNavBar();
        } else if (BackButtonMenuEnabled && GlobalSettings.GENERAL_BACKBUTTONMENU) {
            ShowBackButtonMenu();
        } else {
            super.onBackPressed();
        }
    }

    /* Lists the enabled services and "Exit": a service opens its main screen, "Exit" leaves. */
    public void ShowBackButtonMenu() {
        final ArrayList<String> items = new ArrayList<>(ServerManager.GetBackButtonServices(this));
        new AlertDialog.Builder(this).setAdapter(new BackButtonMenuListAdapter(this, items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A name not in SERVICE_VIEWS, such as "Exit", gives -1 and finishes. Otherwise
                // the index goes straight to GetStartupServiceView, so the array's order must
                // match its numbering.
                int service = Arrays.asList(SERVICE_VIEWS).indexOf(items.get(which));
                if (service < 0) {
                    finish();
                    return;
                }
                // NEW_TASK together with CLEAR_TASK drops the current task's activities, so the
                // chosen service starts fresh and back from it does not return here.
                startActivity(new Intent(NZB360Activity.this, PlayStoreTransition.GetStartupServiceView(service))
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
            }
        }).show();
    }

    public void ShowRefreshBar() {
        SetVisibility(R.id.refresh_bar, View.VISIBLE);
    }

    public void HideRefreshBar() {
        SetVisibility(R.id.refresh_bar, View.GONE);
    }

    /* Detail screens draw their toolbar over their header picture: the offset keeps the content below it. */
    public void ShowActionBarOffset() {
        SetVisibility(R.id.actionbar_offset, View.VISIBLE);
    }

    /**
     * Missing views are ignored, so layouts without a refresh bar or offset can call these methods
     * without a crash.
     */
    private void SetVisibility(int id, int visibility) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles home only while the hamburger shows; when it is hidden, home falls
        // through and acts as back.
        if (mDrawerToggle != null && mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
