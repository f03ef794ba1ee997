/*
 * Runs a premium activation screen: the user enters an email and a 27-character code, which are
 * posted as JSON to a remote endpoint. Local checks on the code length, the email format and a
 * recent-failure counter run before any request. The response callback branches on the returned
 * status. A limit status offers a forced retry; status 0 counts a failure in the preference store;
 * any other status has its token pair checked by verifyToken. On success the email and code are
 * stored, the tokens are handed to Bridge.duangduang, and the activity finishes with RESULT_OK.
 */
package com.torrorio.httpcanary.ui.premium;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.analytics.AnalyticsHelper;
import com.torrorio.httpcanary.base.ProgressDialog;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.jni.Bridge;
import com.torrorio.httpcanary.model.CodeActivateReqBody;
import com.torrorio.httpcanary.model.CodeActivateResBody;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.KeyboardUtils;
import com.torrorio.common.util.PrefStore;
import com.torrorio.common.util.RegexUtils;
import com.torrorio.common.util.StringCodec;
import com.torrorio.common.net.ResponseCallback;
import com.torrorio.common.net.ResponseWrapper;
import com.httpcanary.pro.R;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PremiumActivateActivity extends BaseActivity {
    /**
     * Built once from the shared string table by decryptString: the first name is passed as the
     * key algorithm to SecretKeySpec, the second as the Cipher transformation.
     */
    private static final String 密语 = decryptString(0, 3, 6056);
    private static final String 先静后声 = decryptString(3, 23, 12071);

    /**
     * Base64-style decodes encryptToken with StringCodec, then decrypts it with a fixed
     * 16-character key and IV taken from table slices. Returns true only when the plaintext equals
     * token; any listed crypto exception is logged and gives false. Callers must pass a non-null
     * token, which onSuccess ensures with its isEmpty check.
     */
    private static boolean verifyToken(String token, String encryptToken) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(decryptString(98, 114, -6268).getBytes(StandardCharsets.UTF_8), 密语);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(decryptString(114, 130, -4753).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(先静后声);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] bytes = StringCodec.decode(encryptToken);
            // new String without a charset decodes the plaintext with the platform default
            // charset.
            return token.equals(new String(cipher.doFinal(bytes)));
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException |
                 InvalidAlgorithmParameterException | BadPaddingException |
                 IllegalBlockSizeException e) {
            Logger.logError(e);
            return false;
        }
    }

    private EditText emailInput;
    private EditText codeInput;
    private android.view.MenuItem submitItem;
    /**
     * Count of invalid-code responses inside the current one-day window; submissions stop being
     * sent once it reaches 8.
     */
    private int failCount;
    private PrefStore prefs;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout0047);

        // init view
        emailInput = findViewById(R.id.id0040);
        codeInput = findViewById(R.id.id003f);
        // Prefills the email from the store before the watcher is attached, so this setText does
        // not fire afterTextChanged.
        emailInput.setText(StoragePaths.openStore().getString(decryptString(130, 143, 25145)));
        TextWatcher textWatcher = new TextWatcher() {
            // EditText 文本改变时调用
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // EditText 文本改变后调用
            @Override
            public void afterTextChanged(Editable s) {
                // Text can change before onCreateOptionsMenu has run, when there is no menu item
                // yet to toggle.
                if (submitItem == null) {
                    return;
                }
                submitItem.setEnabled(!TextUtils.isEmpty(emailInput.getText()) && !TextUtils.isEmpty(codeInput.getText()));
            }
        };
        emailInput.addTextChangedListener(textWatcher);
        codeInput.addTextChangedListener(textWatcher);

        // The same store is kept in prefs and is written by the callback to persist failures and
        // the activated email and code.
        prefs = StoragePaths.openStore();
        int count = prefs.getInt(decryptString(143, 169, 31322));
        long time = prefs.getLong(decryptString(169, 190, 29748));
        // failures older than one day are no longer counted
        failCount = System.currentTimeMillis() - time > 86400000L ? 0 : count;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0007, menu);
        submitItem = menu.findItem(R.id.id017f);
        // Starts disabled; only the text watcher enables it.
        submitItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks run in a fixed order: code length, then email format, then the failure limit.
        // Each failing check shows a toast and returns true, consuming the click without a
        // request.
        if (item == submitItem) {
            KeyboardUtils.hideKeyboard(emailInput);
            if (codeInput.getText().length() != 27) {
                ToastUtils.showToast(codeInput, R.string.str02a2);
                return true;
            }

            String email = emailInput.getText().toString();
            if (!RegexUtils.matchesDefault(email)) {
                ToastUtils.showToast(emailInput, R.string.str02a3);
                return true;
            }

            // Within one activity instance failCount never goes back down; only a new onCreate
            // more than a day after the last failure resets it.
            if (failCount >= 8) {
                AnalyticsHelper.logEvent(decryptString(190, 214, 18839));
                ToastUtils.showToast(emailInput, R.string.str02a5);
                return true;
            }

            // A normal submit sends force 0; only the limit dialog's button sends force 1.
            startActivation(false);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a string of end - start chars by XOR-ing each short in table[start, end) with key and
     * keeping the low 16 bits. For example, start 0 and end 3 give a 3-char string.
     */
    private static String decryptString(int start, int end, int key) {
        short[] table = {6121, 6125, 6139, 12134, 12130, 12148, 12040, 12132, 12133, 12132, 12040, 12151, 12140,
                12132, 12148, 12050, 12151, 12102, 12099, 12099, 12110, 12105, 12096, -6516, -6514, -6503, -6511, -6507,
                -6519, -6511, -6493, -6503, -6511, -6499, -6507, -6512, -1246, -1248, -1225, -1217, -1221, -1241, -1217,
                -1267, -1231, -1219, -1226, -1225, -6164, -6160, -6160, -6156, -6153, -6210, -6229, -6229, -6167, -6165,
                -6170, -6163, -6168, -6175, -6230, -6164, -6160, -6160, -6156, -6169, -6171, -6166, -6171, -6154, -6147,
                -6230, -6169, -6165, -6167, -6229, -6171, -6156, -6156, -6229, -6170, -6171, -6153, -6163, -6169, -6229,
                -6176, -6159, -6171, -6166, -6173, -6176, -6159, -6171, -6166, -6173, -6208, -6171, -6208, -6171, -6205,
                -6159, -6165, -6153, -6164, -6163, -6222, -6222, -6222, -6222, -6222, -6222, -4770, -4771, -4772, -4773,
                -4818, -4819, -4820, -4821, -4774, -4775, -4776, -4777, -4822, -4823, -4824, -4825, 25161, 25163, 25180,
                25172, 25168, 25164, 25172, 25190, 25180, 25172, 25176, 25168, 25173, 31274, 31272, 31295, 31287, 31283,
                31279, 31287, 31237, 31291, 31289, 31278, 31283, 31276, 31291, 31278, 31295, 31237, 31278, 31272, 31267,
                31237, 31289, 31285, 31279, 31284, 31278, 29764, 29766, 29777, 29785, 29789, 29761, 29785, 29803, 29781,
                29783, 29760, 29789, 29762, 29781, 29760, 29777, 29803, 29760, 29789, 29785, 29777, 18887, 18914, 18917,
                18932, 18943, 18934, 18916, 18930, 18888, 18902, 18932, 18915, 18942, 18913, 18934, 18915, 18930, 18888,
                18907, 18936, 18932, 18940, 18930, 18931};
        char[] res = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            res[i] = (char) (table[start + i] ^ key);
        }
        return new String(res);
    }

    /**
     * Dialog click listener for the limit dialog's negative button; it ignores both arguments and
     * resends the current fields with force set.
     */
    private void onConfirmForce(DialogInterface dialog, int witch) {
        startActivation(true);
    }

    /**
     * The progress dialog is created on first use and reused, and every result path dismisses it.
     * Email and code are read once here, so the values sent and later stored are the ones from
     * submit time, even if the fields change while the request is pending.
     */
    private void startActivation(boolean force) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.show();

        String email = emailInput.getText().toString();
        String code = codeInput.getText().toString();
        // The endpoint URL comes from table slice 48..98; the body is CodeActivateReqBody
        // serialized with the app logger's toJson.
        App.getInstance().replayRecorder.post(
                decryptString(48, 98, -6268),
                App.getLogger().toJson(new CodeActivateReqBody(email, code, force ? 1 : 0)),
                new ResponseCallback() {
                    // Has its own table and shadows the outer decryptString inside the callback.
                    // This is why the stored preference keys further down call the outer one by
                    // class name.
                    private String decryptString(int start, int end, int key) {
                        short[] table = {-4752, -4749, -4756, -4761, -4779, -4770, -4779, -4784, -4750, -4786, -4850,
                                -4776, -4744, -4745, -4799, -4780, -4748, -4770, -4775, -4752, -4752, -4750, -4795, -4748, -4750,
                                -4766, -4795, -4796, -4737, -4766, -4741, -4770, -4750, -4764, -4761, -4850, -4743, -4785, -4770,
                                -4738, -330, -360, -380, -8576, -8536, -8540, -8532, -8535, -981, -984, -969, -964, -1010, -1019,
                                -1010, -1013, -983, -1003, -939, -1021, -989, -980, -998, -1009, -977, -1019, -1022, -981, -981,
                                -983, -994, -977, -978, -1001, -980, -934, -963, -1017, -1014, -930, -1689, -1691, -1678, -1670,
                                -1666, -1694, -1670, -1720, -1674, -1676, -1693, -1666, -1695, -1674, -1693, -1678, -1720, -1693,
                                -1691, -1682, -1720, -1676, -1672, -1694, -1671, -1693, -2508, -2506, -2527, -2519, -2515, -2511,
                                -2519, -2533, -2523, -2521, -2512, -2515, -2510, -2523, -2512, -2527, -2533, -2512, -2515, -2519,
                                -2527, -5694, -5652, -5648, -3692, -3652, -3664, -3656, -3651, -6193, -6150, -6181, -6208, -6246,
                                -6246, -6171, -6270, -6269, -6189, -6151, -6148, -6268, -6205, -6175, -6180, -6246, -6192, -6151,
                                -6268, -6271, -6171, -6185, -6152, -6265, -6171, -6246, -6184, -6259, -6192, -6159, -6177, -6272,
                                -6172, -6264, -6264, -5623, -5506, -5546, -5564, -5601, -5536, -5528, -5624, -5625, -5601, -5538,
                                -5516, -5629, -5546, -5542, -5563, -5624, -5605, -5512, -5630, -5628, -5601, -5508, -5510, -5561,
                                -5562, -5512, -5539, -5601, -5546, -5528, -5567, -5558, -5564, -5546, -5560, -5605, -5547, -5516,
                                -5562, -5627, -5535, -5619, -5619, -4511, -4524, -4491, -4498, -4556, -4556, -4533, -4564, -4563,
                                -4483, -4521, -4526, -4566, -4499, -4529, -4494, -4556, -4482, -4521, -4566, -4561, -4533, -4487,
                                -4522, -4500, -4498, -4529, -4511, -4573, -4560, -4491, -4562, -4573, -4484, -4570, -4570, -1359,
                                -1388, -1389, -1406, -1399, -1408, -1390, -1404, -1346, -1376, -1406, -1387, -1400, -1385, -1408,
                                -1387, -1404, -1346, -1372, -1389, -1389, -1394, -1389};
                        char[] res = new char[end - start];
                        for (int i = 0; i < end - start; i++) {
                            res[i] = (char) (table[start + i] ^ key);
                        }
                        return new String(res);
                    }

                    @Override
                    public final void onSuccess(ResponseWrapper resWrapper) {
                        String event;
                        CodeActivateResBody c = resWrapper.getBody(CodeActivateResBody.class);
                        // A body that cannot be parsed is reported to the user like an invalid
                        // code, and logs the same event as an incomplete token pair.
                        if (c == null) {
                            runOnUiThread(PremiumActivateActivity.this::showCodeError);
                            event = decryptString(0, 40, -4810);
                        } else {
                            // Status -1 shows the dialog that lets the user resend with force 1.
                            if (c.status == -1) {
                                runOnUiThread(PremiumActivateActivity.this::showLimitDialog);
                                Bundle bundle = new Bundle();
                                bundle.putString(decryptString(40, 43, -259), codeInput.getText().toString());
                                bundle.putString(decryptString(43, 48, -8507), emailInput.getText().toString());
                                event = decryptString(48, 80, -915);
                            } else if (c.status == 0) {
                                // invalid code
                                runOnUiThread(PremiumActivateActivity.this::showCodeError);
                                // The timestamp written with the count is the latest failure, so
                                // each new failure restarts the one-day window checked in
                                // onCreate.
                                failCount += 1;
                                prefs.putInt(decryptString(80, 106, -1769), failCount)
                                        .putLong(decryptString(106, 127, -2492), System.currentTimeMillis())
                                        .apply();
                                Bundle bundle = new Bundle();
                                bundle.putString(decryptString(127, 130, -5751), codeInput.getText().toString());
                                bundle.putString(decryptString(130, 135, -3631), emailInput.getText().toString());
                                event = decryptString(135, 171, -6219);
                            } else {
                                // Any status other than -1 or 0 counts as success only if both
                                // token and encryptToken are present and verifyToken accepts them.
                                if (TextUtils.isEmpty(c.encryptToken) || TextUtils.isEmpty(c.token)) {
                                    runOnUiThread(PremiumActivateActivity.this::showCodeError);
                                    event = decryptString(0, 40, -4810);
                                } else {
                                    boolean verified = verifyToken(c.token, c.encryptToken);
                                    if (!verified) {
                                        runOnUiThread(PremiumActivateActivity.this::showCodeError);
                                        event = decryptString(171, 215, -5584);
                                    } else {
                                        // Persists the email and code sent with this request, not
                                        // the current field text.
                                        prefs.putString(PremiumActivateActivity.decryptString(23, 36, -6404), email)
                                                .putString(PremiumActivateActivity.decryptString(36, 48, -1198), code)
                                                .apply();
                                        // Receives both tokens and the activity before the screen
                                        // finishes.
                                        Bridge.duangduang(PremiumActivateActivity.this, c.token, c.encryptToken);
                                        runOnUiThread(PremiumActivateActivity.this::finishWithResult);
                                        event = decryptString(215, 251, -4581);
                                    }
                                }
                            }
                        }
                        AnalyticsHelper.logEvent(FormatUtils.format(event));
                    }

                    @Override
                    public final void onError(Throwable error) {
                        // Calls the base handler first, then shows the same code error as a
                        // rejected code and logs a separate event.
                        super.onError(error);
                        runOnUiThread(PremiumActivateActivity.this::showCodeError);
                        AnalyticsHelper.logEvent(decryptString(251, 274, -1311));
                    }
                }
        );
    }

    /**
     * Dismisses the spinner first, then skips the dialog when the activity is already finished,
     * because a dialog needs a live activity window. The positive button only closes the dialog.
     */
    private void showLimitDialog() {
        progressDialog.dismiss();
        if (com.torrorio.common.util.ToastUtils.isActivityFinished(this)) {
            return;
        }
        ListeningDialogBuilder builder = new ListeningDialogBuilder(this);
        builder.setMessage(R.string.str02a6)
                .setNegativeButton(R.string.str00de, this::onConfirmForce)
                .setPositiveButton(R.string.str00d1, null)
                .show();
    }

    /**
     * Shows the same toast for a null body, a missing or unverified token, status 0 and network
     * errors.
     */
    private void showCodeError() {
        progressDialog.dismiss();
        ToastUtils.showToast(codeInput, R.string.str02a7);
    }

    /**
     * Toasts through the application context because the activity finishes right after. RESULT_OK
     * is returned with an empty intent, so the caller gets no extra data.
     */
    private void finishWithResult() {
        com.torrorio.common.util.ToastUtils.showLongToast(getApplicationContext());
        progressDialog.dismiss();
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
