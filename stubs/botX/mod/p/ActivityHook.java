/*
 * Stand-in for botX.mod.p.ActivityHook: outside code that no package registry serves. AboutActivity attaches
 * itself before its own setup; this stand-in takes the activity and does nothing with it.
 */
package botX.mod.p;

import android.app.Activity;

public final class ActivityHook {

    private ActivityHook() {
    }

    public static void attach(Activity activity) {
    }
}
