/*
 * Settings screen with four switches backed by a PrefStore, plus a row that opens
 * IconManagementActivity. onCreate gives each switch its starting state, then attaches a click
 * listener to a separate row view beside each switch. Each handler toggles its switch, writes the
 * new state under a decoded key with apply(), and logs an analytics event chosen by that new
 * state. The main switch is gated: while AppOpsUtils.isAppOpAllowed is false, clicking shows a
 * dialog that leads to openAppSettings instead of toggling. Every preference key, event name and
 * intent action comes from decodeString over the one static table.
 */
package com.torrorio.httpcanary.ui.interaction;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.analytics.AnalyticsHelper;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.utils.AppOpsUtils;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.PrefStore;
import com.httpcanary.pro.R;

public class UISettingsActivity extends BaseActivity {

    /**
     * Starts from AppOpsUtils.isAllowedByUser rather than from the stored preference, though
     * clicks do store it. It also serves as the anchor view for the toast in openAppSettings.
     */
    private Switch mainSwitch;
    /**
     * Assigned in onCreate; every click handler dereferences it, so they rely on onCreate having
     * run first.
     */
    private PrefStore preferences;

    /**
     * Tries two intent actions in order and starts the first one that resolves. If neither
     * resolves, it shows a toast instead. The dialog and which parameters are unused; they exist
     * only so the method fits the dialog button lambda.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(decodeString(0, 44, -2078));
        // Checking resolveActivity first keeps startActivity from throwing
        // ActivityNotFoundException when no app handles the action.
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivity(intent);
            return;
        }

        intent = new Intent(decodeString(44, 78, -6568));
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivity(intent);
            return;
        }

        // This point is reached only when both actions failed to resolve.
        ToastUtils.show(mainSwitch, R.string.str03d9);
    }

    private void openIconManagement(View view) {
        startActivity(new Intent(this, IconManagementActivity.class));
    }

    /**
     * Wired to thirdSwitch in onCreate. The switch is toggled before anything else, so isChecked()
     * already reports the new state when it is stored and when the event text is chosen.
     */
    private void toggleSettingOne(Switch aSwitch, View view) {
        aSwitch.toggle();
        preferences.setBoolean(decodeString(78, 104, -8258), aSwitch.isChecked()).apply();
        // The chosen event text goes through FormatUtils.format before logging, as in
        // toggleSettingTwo and toggleSettingThree.
        AnalyticsHelper.logEvent(FormatUtils.format(aSwitch.isChecked() ? decodeString(104, 144, -4675) : decodeString(144, 184, -2617)));
    }

    private void onMainSwitchClicked(View view) {
        // When the op is not allowed, the switch stays unchanged and nothing is stored. The
        // dialog's negative button is the only path forward, and it leads to openAppSettings.
        if (!AppOpsUtils.isAppOpAllowed(this)) {
            ListeningDialogBuilder builder = new ListeningDialogBuilder(this);
            builder.setMessage(R.string.str03db).setNegativeButton(R.string.str00de, (d, w) -> openAppSettings(d, w)).show();
            return;
        }
        // The toggle happens before the write, so the stored value and the logged event both
        // reflect the state after the click.
        mainSwitch.toggle();
        preferences.setBoolean(decodeString(184, 204, -6036), mainSwitch.isChecked()).apply();
        // Unlike the other three handlers, these event names are logged directly, without
        // FormatUtils.format.
        if (mainSwitch.isChecked()) {
            AnalyticsHelper.logEvent(decodeString(204, 227, -4929));
        } else {
            AnalyticsHelper.logEvent(decodeString(227, 251, -4734));
        }
    }

    /**
     * Wired to secondSwitch, the only switch whose stored value defaults to true.
     */
    private void toggleSettingTwo(Switch aSwitch, View view) {
        aSwitch.toggle();
        preferences.setBoolean(decodeString(251, 272, -2798), aSwitch.isChecked()).apply();
        AnalyticsHelper.logEvent(FormatUtils.format(aSwitch.isChecked() ? decodeString(272, 304, -4175) : decodeString(304, 340, -7491)));
    }

    /**
     * Wired to firstSwitch in onCreate.
     */
    private void toggleSettingThree(Switch aSwitch, View view) {
        aSwitch.toggle();
        preferences.setBoolean(decodeString(340, 361, -6106), aSwitch.isChecked()).apply();
        AnalyticsHelper.logEvent(FormatUtils.format(aSwitch.isChecked() ? decodeString(361, 389, -269) : decodeString(389, 421, -7776)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.layout0063);

        // Initialization
        preferences = StoragePaths.openStore();
        // The main switch is looked up before its row so the row's listener and the initial
        // setChecked can use it.
        mainSwitch = findViewById(R.id.id02e2);

        View view = findViewById(R.id.id02e1);
        // When hasSystemFeature2 is false, the row is GONE, so onMainSwitchClicked can never be
        // reached from this screen.
        view.setVisibility(AppOpsUtils.hasSystemFeature2(this) ? View.VISIBLE : View.GONE);
        view.setOnClickListener(v -> onMainSwitchClicked(v));
        // The initial state reflects the current permission state, not the preference written on
        // click.
        mainSwitch.setChecked(AppOpsUtils.isAllowedByUser(this));

        Switch firstSwitch = findViewById(R.id.id02e0);
        // Defaults to false when the key has never been written.
        firstSwitch.setChecked(preferences.getBoolean(decodeString(421, 442, 22178), false));
        // The listener sits on the row view, not the switch itself; the lambda captures
        // firstSwitch so the handler toggles it directly.
        findViewById(R.id.id02df).setOnClickListener(v -> toggleSettingThree(firstSwitch, v));

        Switch secondSwitch = findViewById(R.id.id02de);
        // Defaults to true, so on first launch this switch shows as checked.
        secondSwitch.setChecked(preferences.getBoolean(decodeString(442, 463, 32515), true));
        findViewById(R.id.id02dd).setOnClickListener(v -> toggleSettingTwo(secondSwitch, v));

        Switch thirdSwitch = findViewById(R.id.id02dc);
        thirdSwitch.setChecked(preferences.getBoolean(decodeString(463, 489, 30002), false));
        findViewById(R.id.id02db).setOnClickListener(v -> toggleSettingOne(thirdSwitch, v));

        // This row has no switch and only navigates.
        findViewById(R.id.id02da).setOnClickListener(v -> openIconManagement(v));
    }

    /**
     * Holds one table for every decodeString call in this class. Each call reads its own half-open
     * slice [begin, end) with its own key; the slices used run back to back from 0 to 489.
     */
    private static short[] encodedChars = {
            -2173, -2164, -2170, -2160, -2163, -2165, -2170, -2100,
            -2159, -2169, -2154, -2154, -2165, -2164, -2171, -2159,
            -2100, -2126, -2133, -2143, -2122, -2121, -2128, -2137,
            -2115, -2133, -2132, -2115, -2126, -2133, -2143, -2122,
            -2121, -2128, -2137, -2115, -2127, -2137, -2122, -2122,
            -2133, -2132, -2139, -2127, -6599, -6602, -6596, -6614,
            -6601, -6607, -6596, -6538, -6613, -6595, -6612, -6612,
            -6607, -6602, -6593, -6613, -6538, -6645, -6627, -6629,
            -6643, -6646, -6639, -6644, -6655, -6649, -6645, -6627,
            -6644, -6644, -6639, -6634, -6625, -6645, -8243, -8229,
            -8246, -8246, -8233, -8240, -8231, -8243, -8223, -8237,
            -8239, -8240, -8233, -8246, -8239, -8244, -8223, -8227,
            -8238, -8233, -8242, -8228, -8239, -8225, -8244, -8230,
            -4665, -4627, -4657, -4659, -4725, -4645, -4635, -4668,
            -4714, -4714, -4718, -4616, -4724, -4718, -4635, -4728,
            -4718, -4664, -4627, -4727, -4728, -4624, -4661, -4635,
            -4714, -4627, -4722, -4649, -4731, -4645, -4726, -4662,
            -4727, -4661, -4631, -4631, -4667, -4648, -4731, -4736,
            -2687, -2570, -2659, -2672, -2659, -2667, -2658, -2666,
            -2688, -2640, -2644, -2647, -2680, -2682, -2682, -2683,
            -2683, -2641, -2656, -2677, -2686, -2656, -2686, -2653,
            -2678, -2643, -2652, -2633, -2679, -2669, -2644, -2626,
            -2674, -2685, -2670, -2667, -2683, -2642, -2687, -2669,
            -6113, -6135, -6120, -6120, -6139, -6142, -6133, -6113,
            -6093, -6117, -6139, -6142, -6136, -6141, -6117, -6093,
            -6143, -6141, -6136, -6135, -4884, -4902, -4917, -4917,
            -4906, -4911, -4904, -4916, -4896, -4888, -4906, -4911,
            -4901, -4912, -4920, -4896, -4878, -4912, -4901, -4902,
            -4896, -4880, -4911, -4655, -4633, -4618, -4618, -4629,
            -4628, -4635, -4623, -4643, -4651, -4629, -4628, -4634,
            -4627, -4619, -4643, -4657, -4627, -4634, -4633, -4643,
            -4659, -4636, -4636, -2719, -2697, -2714, -2714, -2693,
            -2692, -2699, -2719, -2739, -2719, -2715, -2693, -2718,
            -2697, -2739, -2698, -2697, -2690, -2697, -2714, -2697,
            -4105, -4224, -4117, -4122, -4117, -4125, -4120, -4128,
            -4106, -4154, -4134, -4129, -4101, -4135, -4138, -4106,
            -4103, -4154, -4134, -4218, -4101, -4107, -4158, -4152,
            -4098, -4152, -4130, -4215, -4110, -4109, -4134, -4216,
            -7481, -7534, -7469, -7470, -7541, -7443, -7439, -7539,
            -7534, -7464, -7447, -7436, -7483, -7438, -7431, -7534,
            -7544, -7443, -7435, -7439, -7539, -7443, -7457, -7534,
            -7548, -7438, -7451, -7540, -7481, -7547, -7443, -7474,
            -7544, -7478, -7552, -7552, -6059, -6077, -6062, -6062,
            -6065, -6072, -6079, -6059, -6023, -6061, -6060, -6070,
            -6023, -6062, -6063, -6071, -6023, -6070, -6065, -6072,
            -6077, -374, -349, -292, -378, -313, -292, -316,
            -314, -309, -324, -341, -321, -380, -324, -367,
            -310, -292, -384, -375, -343, -292, -378, -349,
            -360, -317, -309, -341, -379, -7706, -7791, -7686,
            -7689, -7686, -7694, -7687, -7695, -7705, -7721, -7733,
            -7730, -7703, -7694, -7792, -7705, -7711, -7734, -7699,
            -7725, -7708, -7719, -7792, -7727, -7711, -7694, -7707,
            -7793, -7699, -7695, -7779, -7779, 22225, 22215, 22230,
            22230, 22219, 22220, 22213, 22225, 22269, 22231, 22224,
            22222, 22269, 22230, 22229, 22221, 22269, 22222, 22219,
            22220, 22215, 32624, 32614, 32631, 32631, 32618, 32621,
            32612, 32624, 32604, 32624, 32628, 32618, 32627, 32614,
            32604, 32615, 32614, 32623, 32614, 32631, 32614, 30017,
            30039, 30022, 30022, 30043, 30044, 30037, 30017, 30061,
            30047, 30045, 30044, 30043, 30022, 30045, 30016, 30061,
            30033, 30046, 30043, 30018, 30032, 30045, 30035, 30016,
            30038};

    /**
     * XORs each short in the slice with key and keeps the low 16 bits as a char. The result length
     * is end - begin; for example, (78, 104) yields 26 chars. If end is less than begin, new
     * char[] throws NegativeArraySizeException; if end is past the table, the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String decodeString(int begin, int end, int key) {
        char[] buffer = new char[end - begin];
        for (int index = 0; index < end - begin; index++) {
            buffer[index] = (char) (encodedChars[begin + index] ^ key);
        }
        return new String(buffer);
    }
}
