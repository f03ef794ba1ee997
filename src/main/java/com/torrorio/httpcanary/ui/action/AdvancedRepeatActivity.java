/*
 * Lets the user send a captured HTTP record again, a chosen number of times. The record arrives as
 * a parcelable extra, and three fields hold the count, interval and delay. A menu action parses
 * those fields and hands a request built from the record to the EngineClient singleton. The
 * activity watches each field so that the action is enabled only while the count is positive and
 * the interval and delay are not negative.
 */
package com.torrorio.httpcanary.ui.action;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.ext.AppInfoResolver;
import com.torrorio.httpcanary.ext.CapturedRequest;
import com.torrorio.httpcanary.ext.EngineClient;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.IntParser;
import com.httpcanary.pro.R;

public class AdvancedRepeatActivity extends BaseActivity implements TextWatcher {
    /**
     * Short table that $ turns into the extra key and the three fields' starting texts.
     */
    private static short[] $ = {2510,2521,2527,2515,2510,2520,21786,21787,21445,25405,};
    /**
     * Intent extra key under which a caller puts the HttpCaptureRecord that onCreate reads back.
     */
    public static final String EXTRA_RECORD = $(0, 6, 2492);
    private HttpCaptureRecord record;
    private EditText countEdit;
    private EditText intervalEdit;
    private EditText delayEdit;
    private MenuItem menuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        record = intent.getParcelableExtra(EXTRA_RECORD);
        // Without a record there is nothing to repeat, so the activity closes before inflating its
        // layout; the return keeps the findViewById calls below from running.
        if (record == null) {
            finish();
            return;
        }

        setContentView(R.layout.layout001d);
        countEdit = findViewById(R.id.id0215);
        countEdit.setText($(6, 8, 21803));
        // The listener is added after setText, so the starting text does not fire
        // afterTextChanged; menuItem would still be null at that point anyway.
        countEdit.addTextChangedListener(this);
        intervalEdit = findViewById(R.id.id0213);
        intervalEdit.setText($(8, 9, 21493));
        intervalEdit.addTextChangedListener(this);
        delayEdit = findViewById(R.id.id0214);
        delayEdit.setText($(9, 10, 25357));
        delayEdit.addTextChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0003, menu);
        // Kept in a field so afterTextChanged can enable or disable this action as the fields
        // change.
        menuItem = menu.findItem(R.id.id0196);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id0196) {
            // The second argument is the fallback given to IntParser: 10 for count and 0 for
            // interval and delay, the same fallbacks afterTextChanged uses, so the enabled check
            // and the send read the fields alike.
            int count = IntParser.parseInt(countEdit.getText().toString(), 10);
            int interval = IntParser.parseInt(intervalEdit.getText().toString(), 0);
            int delay = IntParser.parseInt(delayEdit.getText().toString(), 0);
            CapturedRequest request = CapturedRequest.fromRecord(record);
            EngineClient.getInstance().send(request,
                    count, interval, delay, AppInfoResolver.REPEAT);
            // RESULT_OK tells the launching screen that the repeat was handed to the engine before
            // this screen closes.
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Text can change before onCreateOptionsMenu has run, and until then there is no item to
        // toggle.
        if (menuItem == null) return;
        int count = IntParser.parseInt(countEdit.getText().toString(), 10);
        int interval = IntParser.parseInt(intervalEdit.getText().toString(), 0);
        int delay = IntParser.parseInt(delayEdit.getText().toString(), 0);
        // For example, count "3", interval "0" and delay "500" enable the action, while count "0"
        // or a negative interval disables it.
        boolean enabled = count > 0 && interval >= 0 && delay >= 0;
        menuItem.setEnabled(enabled);
    }

    /**
     * Builds a string of end - start chars, each being table entry start + i XORed with key and
     * cut to a char.
     */
    private static String $(int start, int end, int key) { char[] arr = new char[end - start]; for (int i = 0; i < end - start; i++) arr[i] = (char) ($[start + i] ^ key); return new String(arr); }

}
