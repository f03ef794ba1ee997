/*
 * Shows an HTTP protocol and method in two text views and lets the user change each one when it is
 * enabled. The protocol is chosen in a single-choice dialog and applied at once. The method is
 * chosen in StringItemSelectListActivity, started for a result with request code 256, and the
 * hosting activity must pass that result to handleMethodResult. setProtocol and setMethod store a
 * value and an editable flag and then refresh the views that onFinishInflate finds.
 */
package com.torrorio.httpcanary.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.torrorio.httpcanary.base.StringItemSelectListActivity;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

public class HttpEditorProtocolMethodView extends LinearLayout {

    private boolean protocolEnabled;
    private boolean methodEnabled;
    private TextView protocolView;
    private TextView methodView;
    private HttpProtocol protocol;
    private HttpMethod method;

    public HttpEditorProtocolMethodView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateProtocolView() {
        // Returns early before inflation; onFinishInflate calls this again once the view is found.
        if (protocolView == null) return;
        protocolView.setText(protocol == null ? null : protocol.toString());
        protocolView.setOnClickListener(protocolEnabled ? this::onPickProtocol : null);
        // setOnClickListener(null) does not clear clickability, so it is set explicitly to turn
        // taps off when the view is disabled.
        protocolView.setClickable(protocolEnabled);
    }

    /**
     * Offers every HttpMethod except UNKNOWN, in enum order, and passes the current method name,
     * when one is set, so that the list can show it.
     */
    private void onPickMethod(View view) {
        List<String> methodStrings = new ArrayList<>();
        for (HttpMethod method : HttpMethod.values()) {
            if (method == HttpMethod.UNKNOWN) continue;
            methodStrings.add(method.name());
        }

        Intent intent = new Intent(getContext(), StringItemSelectListActivity.class);
        if (method != null) {
            intent.putExtra(decodeString(0, 13, -8491), method.name());
        }
        intent.putExtra(decodeString(13, 18, -2003), methodStrings.toArray(new String[0]));
        intent.putExtra(decodeString(18, 23, -9099), getResources().getString(R.string.str00fe));

        Context context = getContext();
        // With a non-Activity context nothing is started and no result arrives.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 256);
        }
    }

    private void onProtocolSelected(String[] protocolStrings, DialogInterface dialog, int which) {
        dialog.dismiss();
        // which indexes the same array the dialog showed, and the current editable flag is kept.
        setProtocol(HttpProtocol.parse(protocolStrings[which]), protocolEnabled);
    }

    private void updateMethodView() {
        if (methodView == null) return;
        methodView.setText(method == null ? null : method.name());
        methodView.setOnClickListener(methodEnabled ? this::onPickMethod : null);
        methodView.setClickable(methodEnabled);
    }

    private void onPickProtocol(View view) {
        String[] protocolStrings = new String[]{
                HttpProtocol.HTTP_1_0.toString(),
                HttpProtocol.HTTP_1_1.toString(),
                HttpProtocol.HTTP_2.toString(),
        };

        // -1 tells setSingleChoiceItems to check nothing; this happens when protocol is null or
        // parses to none of the three listed strings.
        int selectedProtocolIdx = -1;
        if (protocol != null) {
            for (int i = 0; i < protocolStrings.length; i++) {
                if (protocol == HttpProtocol.parse(protocolStrings[i])) {
                    selectedProtocolIdx = i;
                    break;
                }
            }
        }

        new ListeningDialogBuilder(getContext())
                .setTitle(getResources().getString(R.string.str00fe))
                .setSingleChoiceItems(protocolStrings, selectedProtocolIdx, (dialog, which) -> onProtocolSelected(protocolStrings, dialog, which))
                .show();
    }

    public HttpMethod getMethod() {
        return method;
    }

    public HttpProtocol getProtocol() {
        return protocol;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        protocolView = findViewById(R.id.id00b6);
        methodView = findViewById(R.id.id00b5);
        updateProtocolView();
        updateMethodView();
    }

    /**
     * Cancelled results and other request codes are ignored; on success, data is expected to be
     * non-null and its string is turned back into an HttpMethod by HttpMethod.parse.
     */
    public final void handleMethodResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == 256) {
            method = HttpMethod.parse(data.getStringExtra(decodeString(23, 36, -3709)));
            updateMethodView();
        }
    }

    public final void setMethod(HttpMethod method, boolean editable) {
        this.method = method;
        methodEnabled = editable;
        updateMethodView();
    }

    public final void setProtocol(HttpProtocol protocol, boolean editable) {
        this.protocol = protocol;
        protocolEnabled = editable;
        updateProtocolView();
    }

    /**
     * XORs each short from index start up to, but not including, end with key, so start 13 and end
     * 18 give 5 chars.
     */
    private static String decodeString(int start, int end, int key) {
        final short[] encodedChars = new short[]{-8538, -8528, -8519, -8528, -8522, -8543, -8528, -8527, -8566, -8516, -8543, -8528, -8520, -1980, -1959, -1976, -1984, -1954, -9215, -9188, -9215, -9191, -9200, -3600, -3610, -3601, -3610, -3616, -3593, -3610, -3609, -3620, -3606, -3593, -3610, -3602};
        char[] chars = new char[end - start];
        for (int idx = 0; idx < end - start; idx++) {
            chars[idx] = (char) (encodedChars[start + idx] ^ key);
        }
        return new String(chars);
    }
}
