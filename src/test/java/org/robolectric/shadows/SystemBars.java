/*
 * Lives in Robolectric's own package so tests elsewhere can give the default display a standard
 * status bar and ask whether it is shown.
 */
package org.robolectric.shadows;

/** Reaches Robolectric's model of the system bars, which is not public. */
public final class SystemBars {
    private SystemBars() {}

    public static void addStandardStatusBar() {
        SystemUi.systemUiForDefaultDisplay().setStatusBarBehavior(SystemUi.STANDARD_STATUS_BAR);
    }

    public static boolean isStatusBarVisible() {
        return SystemUi.systemUiForDefaultDisplay().getStatusBar().isVisible();
    }
}
