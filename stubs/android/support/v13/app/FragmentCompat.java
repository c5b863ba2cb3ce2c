/*
 * Stand-in for FragmentCompat of com.android.support:support-v13, which no registry serves at the
 * app's version: the one member this app calls, asking through the platform fragment.
 */
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
