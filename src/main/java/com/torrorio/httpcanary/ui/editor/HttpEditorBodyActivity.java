/*
 * Shows one text editor filled from the EXTRA_BODY string extra. When the save menu item is
 * chosen, it returns the edited text to the caller as an OK result and closes. The body travels
 * only through intent extras: it is read in onCreate and written back in onOptionsItemSelected.
 */
package com.torrorio.httpcanary.ui.editor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.torrorio.httpcanary.base.BaseActivity;
import com.httpcanary.pro.R;

public class HttpEditorBodyActivity extends BaseActivity {
     private static short[] encodedChars = new short[]{1269, 1273, 1272, 1250, 1267, 1272, 1250};
     public static final String EXTRA_BODY = decodeString(0, 7, 1174);
     private EditText bodyEditor;

     // XOR-decodes the characters of encodedChars in [i, i2) with key i3.
     private static String decodeString(int i, int i2, int i3) {
          char[] cArr = new char[(i2 - i)];
          for (int i4 = 0; i4 < i2 - i; i4++) {
               cArr[i4] = (char) (encodedChars[i + i4] ^ i3);
          }
          return new String(cArr);
     }

     @Override
     protected void onCreate(Bundle bundle) {
          super.onCreate(bundle);
          setContentView(R.layout.layout0031);
          // A missing extra yields null, and setText(null) leaves the editor empty.
          String stringExtra = getIntent().getStringExtra(EXTRA_BODY);
          this.bodyEditor = findViewById(R.id.id00a7);
          this.bodyEditor.setText(stringExtra);
     }

     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          getMenuInflater().inflate(R.menu.menu0007, menu);
          // The save item is enabled unconditionally, so an unchanged body can also be saved.
          menu.findItem(R.id.id017f).setEnabled(true);
          return super.onCreateOptionsMenu(menu);
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem menuItem) {
          if (menuItem.getItemId() == R.id.id017f) {
               String body = this.bodyEditor.getText().toString();
               Intent intent = new Intent();
               // Empty text still produces RESULT_OK, but without the extra, so the caller reads
               // null rather than an empty string.
               if (!body.isEmpty()) {
                    intent.putExtra(EXTRA_BODY, body);
               }
               setResult(RESULT_OK, intent);
               finish();
          }
          return super.onOptionsItemSelected(menuItem);
     }
}
