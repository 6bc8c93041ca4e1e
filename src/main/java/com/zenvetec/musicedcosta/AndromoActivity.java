package com.zenvetec.musicedcosta;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate has the subclass set its layout through setContentView(),
 * then makes the layout's toolbar the action bar, with Up when a parent activity is reachable.
 * Once the subclass has built its views, onToolbarSwatchReady gets the theme's toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds the first of an activity's parent classes that this app declares. */
    static class ParentChecker {

        /** key names the navigation style; this app has only one. */
        boolean isReachable(Activity activity, String key) {
            return parentIntent(activity) != null;
        }

        Intent parentIntent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) return null;
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (int i = 0; names != null && i < names.length; i++) {
                ComponentName component = new ComponentName(activity, names[i]);
                try {
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return new Intent().setComponent(component);
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared here; try the next one
                }
            }
            return null;
        }
    }

    /** Sets the layout; it holds a Toolbar with the id toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                themeId != 0 ? ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, themeId)) : -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = new ParentChecker().parentIntent(this);
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the subclass's onCreateOptionsMenu(Menu) after it has inflated its own items. The flag
     * asks for the base's common items; this app has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean commonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Colours for the screen's own views: background and foreground, -1 for none. */
    protected void onToolbarSwatchReady(int color, int foregroundColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, null);
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    // Hooks that the screens override; this app has no analytics, custom window colour or
    // detail layout.

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Called when ads may load. AdManager is a stand-in that loads none, so nothing calls it. */
    public void onDelayedAdLoad() {
    }
}
