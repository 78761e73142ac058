/*
 * Prints the package, the launched activity's class and the first loaded URL; it asserts nothing,
 * so it passes whenever launch succeeds.
 */
package ru.drabevex.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command of the README: launches the app and prints what it opened. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        System.out.println("package:  " + activity.getPackageName());
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("loaded:   " + AppHarness.loadedUrl(activity));
    }
}
