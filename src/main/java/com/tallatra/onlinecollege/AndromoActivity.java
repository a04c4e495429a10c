/*
 * Abstract base for the app's screens, built on FragmentActivity. onCreate runs the platform setup
 * and then the subclass's setContentView hook. onPostCreate then gives the subclass the theme's
 * primary colour through onToolbarSwatchReady. The other abstract methods answer questions about
 * parent navigation, toolbar use, window colour and analytics labels. setToolbarTitle writes to
 * the action bar when there is one, and otherwise to the window title.
 */
package com.tallatra.onlinecollege;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. The platform action bar is the toolbar. Subclasses set their layout
 * in the setContentView() hook, which runs inside onCreate, and get the toolbar colour through
 * onToolbarSwatchReady after onCreate.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Tells whether the platform offers a theme family, e.g. "material". */
    public static class StyleChecker {
        boolean hasStyle(Context context, String name) {
            // The theme name is built by capitalising the first letter, so "material" gives
            // "Theme.Material". An empty name throws StringIndexOutOfBoundsException at charAt(0).
            String style = "Theme." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // getIdentifier returns 0 when the android package has no such style, which gives
            // false.
            return context.getResources().getIdentifier(style, "style", "android") != 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the window is set up before the subclass inflates its
        // layout.
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar colour is known once the subclass has built its views. -1: no contrasting
        // colour is known, so the subclass takes it from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int stringResId) {
        // getActionBar is null when the theme has no action bar, so the title then goes to the
        // activity's own title.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        } else {
            setTitle(stringResId);
        }
    }

    /**
     * Does nothing here, and subclasses may override it.
     */
    public void onDelayedAdLoad() {
    }

    /** The subclass's menu is shown as it is; showDefaultItems adds nothing of its own here. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        // Returning true makes the menu show.
        return true;
    }

    protected abstract void onToolbarSwatchReady(int toolbarColor, int contrastingColor);

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();
}
