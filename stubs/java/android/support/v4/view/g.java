// Stand-in for an obfuscated outside name: menu item helpers that expand and collapse an item's
// action view (the refresh item's spinner).
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
