/*
 * Base activity for the screens: onCreate has the subclass set its layout, which the overridden
 * setContentView(int) nests inside the shared drawer layout, then sets up the toolbar and either a
 * drawer of sibling screens or a locked drawer. onPostCreate syncs the drawer icon and reports
 * toolbar colours to subclasses, and a main-thread Handler calls onDelayedAdLoad a second after
 * creation unless the activity is destroyed first. Drawer items open screens through
 * EmailSender.openLink as mivorio: links.
 */
package com.mivorio.dev665279.app946753;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Base of the app's screens: the subclass's layout under a toolbar, in a "material" navigation drawer that lists
 * the screens of getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    /**
     * Stays null when the drawer is locked, which onPostCreate checks.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Created on the activity's thread, so the delayed call runs on the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether the drawer of a navigation style lists the activity's screen. Each screen class holds one, so the
     * answer is looked up once.
     */
    public static class ParentChecker {
        /**
         * Null until the first call; after that the first answer is kept even if a later call
         * passes a different style.
         */
        private Boolean reachable;

        public boolean isReachable(Activity activity, String navigationStyle) {
            if (reachable == null) {
                // The activity must be a MivorioActivity, and only a full class name in its own
                // list counts.
                reachable = "material".equals(navigationStyle) && Arrays.asList(
                        ((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
            }
            return reachable;
        }
    }

    /** Sets the subclass's layout with setContentView(int). */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: it inflates drawer_main, which holds the toolbar and drawer_layout
        // looked up below.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        } else {
            // The hidden toolbar is still handed to the drawer toggle below.
            toolbar.setVisibility(View.GONE);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Detail screens and screens outside the list get no toggle, and the lock also stops
        // swiping the drawer open.
        if (!isDetailActivity() && isParentReachable()) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            fillDrawer();
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // One second after creation; onDestroy cancels it if the screen goes sooner.
        handler.postDelayed(delayedAdLoad, 1000);
    }

    /** Lists the screens by their titles; choosing one opens it as a mivorio: link. */
    private void fillDrawer() {
        String[] classNames = getParentClassNamesArray();
        final String[] simpleNames = new String[classNames.length];
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // "com.example.NewsActivity" gives "NewsActivity", whose title is the string resource
            // "NewsActivity_activity_title".
            simpleNames[i] = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(simpleNames[i] + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
        // Marks the current screen's row as chosen.
        list.setItemChecked(Arrays.asList(classNames).indexOf(getClass().getName()), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // The simple name resolves back in EmailSender's package, so listed classes must
                // live in that package.
                EmailSender.openLink(MivorioActivity.this, Uri.parse("mivorio:" + simpleNames[position]));
            }
        });
    }

    /** Puts the layout into the content area below the toolbar, beside the drawer. */
    @Override
    public void setContentView(int layoutResID) {
        // Every subclass layout ends up inside content_frame of the shared drawer_main layout.
        super.setContentView(R.layout.drawer_main);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame));
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toggle icon match the drawer's restored open or closed
        // state.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        if (isToolbarEnabled()) {
            // The toolbar has no image to take a swatch from; its own colours stand for one.
            TypedValue primary = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
            // A zero id means no toolbar theme, and the text colour is then reported as -1.
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(primary.data,
                    toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.createThemeContext(this, toolbarTheme)) : -1);
        }
    }

    /** The toolbar's colour and the colour of text on it are known; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
    }

    /** Called once, a second after onCreate; the screens load their ads again here. */
    public void onDelayedAdLoad() {
    }

    /** The flag is false at every caller. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The inflater and flag are not used; only the menu goes to the framework.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when it is closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending call keeps onDelayedAdLoad from running on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
