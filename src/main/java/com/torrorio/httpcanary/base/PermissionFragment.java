/*
 * Obtains two runtime permissions for a FragmentActivity and reports the outcome through
 * PermissionCallback. request calls onGranted directly if both checked permissions are already
 * held. Otherwise it attaches a view-less fragment whose onCreate requests two permissions with
 * code 1. That fragment's onRequestPermissionsResult calls the callback and then removes the
 * fragment. The callback is held only in that fragment instance.
 */
package com.torrorio.httpcanary.base;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torrorio.common.util.PermissionUtils;

public final class PermissionFragment extends Fragment {

    /**
     * commit only schedules the transaction, so the request starts later, when the fragment is
     * created, not before request returns.
     */
    public static void request(FragmentActivity activity, PermissionCallback callback) {
        if (PermissionUtils.hasPermission(activity, decode(0, 40, -690)) && PermissionUtils.hasPermission(activity, decode(40, 81, -539))) {
            callback.onGranted();
            return;
        }

        PermissionFragment permissionFragment = new PermissionFragment();
        // Set before the transaction so it is in place when the result arrives. A fragment the
        // system recreates through its no-arg constructor has a null callback, and its result is
        // dropped.
        permissionFragment.callback = callback;
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, permissionFragment)
                .commit();
    }

    /**
     * A request that reaches code 1 calls exactly one of onGranted or onDenied.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    private static short[] encoded = {-721, -736, -726, -708, -735, -729, -726, -672, -706, -725, -708, -733, -729,
            -707, -707, -729, -735, -736, -672, -740, -757, -753, -758, -751, -757, -746, -742, -757, -740, -768, -753,
            -766, -751, -739, -742, -767, -740, -753, -759, -757, -636, -629, -639, -617, -630, -628, -639, -565, -619,
            -640, -617, -632, -628, -618, -618, -628, -630, -629, -565, -590, -585, -596, -591, -608, -582, -608, -579,
            -591, -608, -585, -597, -604, -599, -582, -586, -591, -598, -585, -604, -606, -608, -6951, -6954, -6948,
            -6966, -6953, -6959, -6948, -7018, -6968, -6947, -6966, -6955, -6959, -6965, -6965, -6959, -6953, -6954,
            -7018, -6934, -6915, -6919, -6916, -6937, -6915, -6944, -6932, -6915, -6934, -6922, -6919, -6924, -6937,
            -6933, -6932, -6921, -6934, -6919, -6913, -6915, -4409, -4408, -4414, -4396, -4407, -4401, -4414, -4472,
            -4394, -4413, -4396, -4405, -4401, -4395, -4395, -4401, -4407, -4408, -4472, -4367, -4364, -4369, -4366,
            -4381, -4359, -4381, -4354, -4366, -4381, -4364, -4376, -4377, -4374, -4359, -4363, -4366, -4375, -4364,
            -4377, -4383, -4381, -7892, -7912, -7925, -7923, -7929, -7921, -7932, -7906, -7862, -4637, -4691, -4692,
            -4681, -4637, -4702, -4681, -4681, -4702, -4704, -4693, -4698, -4697, -4637, -4681, -4692, -4637, -4734,
            -4704, -4681, -4694, -4683, -4694, -4681, -4678};

    // XOR-decodes a slice of the encoded table.
    private static String decode(int fromIndex, int endIndex, int key) {
        // The keys here are negative, and the cast to char keeps only the low 16 bits of each XOR.
        char[] result = new char[endIndex - fromIndex];
        for (int i = 0; i < endIndex - fromIndex; i++) {
            result[i] = (char) (encoded[fromIndex + i] ^ key);
        }
        return new String(result);
    }

    private PermissionCallback callback;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without a callback the result is discarded before any other handling.
        if (callback == null) return;
        // Only code 1, the code used in onCreate, is handled; any other code is ignored.
        switch (requestCode) {
            case 1:
                boolean allGranted = grantResults.length > 0;
                // An empty grantResults array leaves allGranted false, so it reaches onDenied,
                // unlike AppBaseActivity, which ignores empty results.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) callback.onGranted();
                else callback.onDenied();
                // The fragment removes itself after the callback; getActivity is null once it is
                // detached, and then removal is skipped.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .remove(this)
                            .commit();
                }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = new String[]{
                decode(81, 121, -6984),
                decode(121, 162, -4442)
        };
        if (getHost() == null) {
            // Throws when the fragment has no host, with a message that includes this fragment's
            // toString.
            throw new IllegalStateException(decode(162, 171, -7830) + this + decode(171, 196, -4669));
        }
        // Fragment.requestPermissions delivers the result to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(permissions, 1);
    }
}
