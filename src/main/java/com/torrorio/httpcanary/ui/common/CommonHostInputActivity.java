/*
 * Lets the user edit one host value and returns it to the caller as an activity result. onCreate
 * fills the field from the EXTRA_HOST extra, using an empty string when it is absent, and attaches
 * a watcher. onCreateOptionsMenu supplies the save item. The watcher enables that item only for
 * changed text that PatternUtils accepts as an IP or a domain. Choosing save returns the text
 * under the same EXTRA_HOST key and finishes.
 */
package com.torrorio.httpcanary.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrorio.httpcanary.utils.PatternUtils;
import com.torrorio.httpcanary.base.BaseActivity;
import com.httpcanary.pro.R;

public class CommonHostInputActivity extends BaseActivity {

    /**
     * Must stay declared above EXTRA_HOST: static initializers run in textual order, so moving it
     * below would leave it null when 解码 runs.
     */
    private static short[] 密文 = {2858,2877,2864,2857,2873};

    public static final String EXTRA_HOST = 解码(0,5,2908);

    private EditText 输入数据; //content
    private String 对比数据; //comparecontent
    private MenuItem 保存数据; //write

    /**
     * XORs each entry of 密文 from 起始 up to but not including 结束 with 密钥 and collects the results as
     * chars, so 解码(0,5,…) yields five characters.
     */
    private static String 解码(int 起始,int 结束,int 密钥){
        char[] 字符 = new char[结束-起始];
        for (int i=0;i<(结束-起始);i++)
        {
            字符[i] = (char)(密钥 ^ 密文[起始 + i]);
        }
        return new String(字符);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout002b);
        对比数据 = getIntent().getStringExtra(EXTRA_HOST);
        if (对比数据 == null) {
            对比数据 = "";
        }

        输入数据 = findViewById(R.id.id008a);
        输入数据.setHint(R.string.str0148);
        // The text is set before the watcher is attached, so this starting value never runs the
        // check.
        输入数据.setText(对比数据);
        输入数据.setSelection(对比数据.length());
        输入数据.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher can fire before the menu exists; those edits are skipped.
                if (保存数据 == null) {
                    return;
                }
                String newHost = s.toString();
                保存数据.setEnabled(!newHost.equals(对比数据) && (PatternUtils.matchesIp(newHost) || PatternUtils.matchesDomain(newHost)));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0007, menu);
        保存数据 = menu.findItem(R.id.id017f);
        保存数据.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == 保存数据) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_HOST, 输入数据.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
