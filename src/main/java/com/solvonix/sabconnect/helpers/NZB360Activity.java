package com.solvonix.sabconnect.helpers;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.solvonix.sabconnect.R;

/*
    Base of every service screen: the navigation drawer (R.id.drawer_layout, with the drawer's
    container R.id.navigation_drawer tagged with the service's name), its hamburger toggle, the
    refresh bar under the toolbar and the local/remote address switch on resume.
 */
public class NZB360Activity extends ActionBarActivity {

    public Boolean BackButtonMenuEnabled = false;
    public Boolean NetworkSwitcherEnabled = true;

    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;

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
        if (mDrawerLayout == null) {
            return;
        }
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navdrawer_open, R.string.navdrawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mDrawerToggle.syncState();
    }

    public void ReloadNavBar() {
        ActivitiesBridge.reloadNavBar = false;
    }

    public void CloseNavBar() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public void HideHamburgerMenu() {
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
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

    private void SetVisibility(int id, int visibility) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
