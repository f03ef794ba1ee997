/*
 * Gates a preview screen on a runtime permission before handing the intent's data URI to a
 * subclass. onCreate sets the subclass layout and finishes when there is no URI. Otherwise it
 * calls loadPreview at once, or first requests permissions and lets onRequestPermissionsResult
 * resume with the same URI or finish.
 */
package com.torrorio.httpcanary.ui.content;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.PermissionUtils;

abstract class BasePreviewActivity extends BaseActivity {

    private static short[] encodedChars = {21954, 21965, 21959, 21969, 21964, 21962, 21959, 21901, 21971, 21958, 21969, 21966,
            21962, 21968, 21968, 21962, 21964, 21965, 21901, 22001, 21990, 21986, 21991, 22012, 21990, 22011, 22007,
            21990, 22001, 21997, 21986, 21999, 22012, 22000, 22007, 21996, 22001, 21986, 21988, 21990, 27105, 27118,
            27108, 27122, 27119, 27113, 27108, 27054, 27120, 27109, 27122, 27117, 27113, 27123, 27123, 27113, 27119,
            27118, 27054, 27090, 27077, 27073, 27076, 27103, 27077, 27096, 27092, 27077, 27090, 27086, 27073, 27084,
            27103, 27091, 27092, 27087, 27090, 27073, 27079, 27077, 31177, 31174, 31180, 31194, 31175, 31169, 31180,
            31110, 31192, 31181, 31194, 31173, 31169, 31195, 31195, 31169, 31175, 31174, 31110, 31231, 31226, 31201,
            31228, 31213, 31223, 31213, 31216, 31228, 31213, 31226, 31206, 31209, 31204, 31223, 31227, 31228, 31207,
            31226, 31209, 31215, 31213};

    /**
     * Returns the chars from fromIndex up to but not including endIndex, each XORed with key, so
     * the slice 0 to 40 yields a 40-char string.
     */
    private static String decodeString(int fromIndex, int endIndex, int key) {
        char[] decodedChar = new char[endIndex - fromIndex];
        for (int i = 0; i < endIndex - fromIndex; ++i) {
            decodedChar[i] = (char) (encodedChars[fromIndex + i] ^ key);
        }
        return new String(decodedChar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }

        // The check uses one permission name while the request below asks for two; loadPreview
        // runs here only when the checked one is already held.
        if (!PermissionUtils.hasPermission(getApplicationContext(), decodeString(0, 40, 21923))) {
            // Uses request code 1; the result arrives in onRequestPermissionsResult, which acts
            // the same for any code.
            ActivityCompat.requestPermissions(this, new String[]{decodeString(40, 80, 27008), decodeString(80, 121, 31144)}, 1);
            return;
        }
        loadPreview(uri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, leaves the activity open with
        // nothing loaded.
        if (grantResults.length == 0) {
            return;
        }
        boolean granted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            // Rereads the URI from the intent; it was non-null when onCreate made the request.
            loadPreview(getIntent().getData());
        } else {
            finish();
        }
    }

    abstract protected void loadPreview(Uri uri);

    abstract protected int getLayoutResId();
}
