/*
 * Gives every subclass an options menu and a permission flow behind one of its items. Choosing
 * item id0193 checks two permissions whose names come from decode. If both are held,
 * onPermissionGranted runs at once. Otherwise two permissions are requested under code 1, and
 * onRequestPermissionsResult sends the outcome to onPermissionGranted or onPermissionDenied.
 * Subclasses override onPermissionGranted to do the actual work, and the default denial path shows
 * a toast.
 */
package com.torrorio.httpcanary.base;

import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.PermissionUtils;
import com.httpcanary.pro.R;

public abstract class AppBaseActivity extends BaseActivity {

    /**
     * Each decode call reads its own contiguous index range with its own key, so the ranges in the
     * calls below must stay inside this table.
     */
    private static short[] encoded = {17158, 17161, 17155, 17173, 17160, 17166, 17155, 17225, 17175, 17154, 17173,
            17162, 17166, 17172, 17172, 17166, 17160, 17161, 17225, 17205, 17186, 17190, 17187, 17208, 17186, 17215,
            17203, 17186, 17205, 17193, 17190, 17195, 17208, 17204, 17203, 17192, 17205, 17190, 17184, 17186, 22977,
            22990, 22980, 22994, 22991, 22985, 22980, 22926, 22992, 22981, 22994, 22989, 22985, 22995, 22995, 22985,
            22991, 22990, 22926, 23031, 23026, 23017, 23028, 23013, 23039, 23013, 23032, 23028, 23013, 23026, 23022,
            23009, 23020, 23039, 23027, 23028, 23023, 23026, 23009, 23015, 23013, 26599, 26600, 26594, 26612, 26601,
            26607, 26594, 26536, 26614, 26595, 26612, 26603, 26607, 26613, 26613, 26607, 26601, 26600, 26536, 26580,
            26563, 26567, 26562, 26585, 26563, 26590, 26578, 26563, 26580, 26568, 26567, 26570, 26585, 26581, 26578,
            26569, 26580, 26567, 26561, 26563, 22135, 22136, 22130, 22116, 22137, 22143, 22130, 22072, 22118, 22131,
            22116, 22139, 22143, 22117, 22117, 22143, 22137, 22136, 22072, 22081, 22084, 22111, 22082, 22099, 22089,
            22099, 22094, 22082, 22099, 22084, 22104, 22103, 22106, 22089, 22085, 22082, 22105, 22084, 22103, 22097,
            22099};

    // XOR-decodes a slice of the encoded table.
    private static String decode(int fromIndex, int endIndex, int key) {
        // The result length is endIndex - fromIndex, so decode(0, 40, key) yields 40 chars. Each
        // char keeps the low 16 bits of entry ^ key, and an endIndex past the table throws
        // ArrayIndexOutOfBoundsException.
        char[] result = new char[endIndex - fromIndex];
        for (int i = 0; i < endIndex - fromIndex; i++) {
            result[i] = (char) (encoded[fromIndex + i] ^ key);
        }
        return new String(result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu001a, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.id0193) {
            // Both checks must pass to skip the request; if either permission is missing, both are
            // requested again.
            if (PermissionUtils.hasPermission(getApplicationContext(), decode(0, 40, 17255)) && PermissionUtils.hasPermission(getApplicationContext(), decode(40, 81, 22944))) {
                onPermissionGranted();
            } else {
                // The result arrives in onRequestPermissionsResult, which does not look at the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{
                        decode(81, 121, 26502),
                        decode(121, 162, 22038)}, 1);
            }
        }
        // The superclass still sees every selection, including the handled permission item.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android reports an empty array when the request is cancelled, and here neither the
        // granted nor the denied path runs.
        if (grantResults.length == 0) {
            return;
        }
        // One entry other than PERMISSION_GRANTED is enough to take the denied path, so the loop
        // stops at the first such entry.
        boolean allGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) onPermissionGranted();
        else onPermissionDenied();
    }

    protected final void showMessage(String message) {
        // The message is inserted into the str02e3 format string, and the toast is anchored on the
        // window's content view.
        ToastUtils.show(getWindow().findViewById(android.R.id.content), getString(R.string.str02e3, message));
    }

    /**
     * Empty hook for subclasses, called both when the permissions are already held and when they
     * are newly granted.
     */
    public void onPermissionGranted() {
    }

    protected void onPermissionDenied() {
        ToastUtils.show(getWindow().findViewById(android.R.id.content), getString(R.string.str02e4));
    }
}
