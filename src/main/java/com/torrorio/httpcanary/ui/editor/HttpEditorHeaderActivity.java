/*
 * Edits one HTTP header name and value, then returns them to the caller together with the position
 * it was given. A shared watcher runs after every change to either field: it shows a warning for
 * characters outside plain ASCII and enables save only for a non-empty, changed, valid header. A
 * second watcher on the name clears the value when the name is emptied and passes the current name
 * to the value input.
 */
package com.torrorio.httpcanary.ui.editor;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.torrorio.httpcanary.widget.HttpHeaderNameInputView;
import com.torrorio.httpcanary.widget.HttpHeaderValueInputView;
import com.torrorio.httpcanary.base.BaseActivity;
import com.httpcanary.pro.R;

public class HttpEditorHeaderActivity extends BaseActivity {
     private static short[] encodedChars = new short[]{2657, 2686, 2658, 2680, 2661, 2680, 2686, 2687, 12120, 12119, 12123, 12115, 1862, 1873, 1884, 1861, 1877};
     public static final String EXTRA_POSITION = decodeString(0, 8, 2577);
     public static final String EXTRA_NAME = decodeString(8, 12, 12086);
     public static final String EXTRA_VALUE = decodeString(12, 17, 1840);
     private String originalName;
     private String originalValue;
     private HttpHeaderNameInputView nameInput;
     private HttpHeaderValueInputView valueInput;
     private View warningView;
     private MenuItem saveItem;
     /**
      * Attached to both inputs, so any edit rechecks the whole header pair.
      */
     private TextWatcher valueWatcher = new TextWatcher() {
          @Override
          public final void afterTextChanged(Editable editable) {
               String name = HttpEditorHeaderActivity.this.nameInput.getText().toString();
               String value = HttpEditorHeaderActivity.this.valueInput.getText().toString();
               boolean plainText = isPlainHeaderText(name) && isPlainHeaderText(value);
               HttpEditorHeaderActivity.this.warningView.setVisibility(plainText ? View.INVISIBLE : View.VISIBLE);
               // saveItem is null until onCreateOptionsMenu runs, so edits made before then only
               // update the warning.
               if (HttpEditorHeaderActivity.this.saveItem != null) {
                    // Saving needs a non-empty, changed and valid header
                    HttpEditorHeaderActivity.this.saveItem.setEnabled(!(name.isEmpty() || (name.equals(HttpEditorHeaderActivity.this.originalName) && value.equals(HttpEditorHeaderActivity.this.originalValue)) || !plainText));
               }
          }

          @Override
          public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
          }

          @Override
          public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
          }
     };

     // XOR-decodes the characters of encodedChars in [i, i2) with key i3.
     private static String decodeString(int i, int i2, int i3) {
          char[] cArr = new char[(i2 - i)];
          for (int i4 = 0; i4 < i2 - i; i4++) {
               cArr[i4] = (char) (encodedChars[i + i4] ^ i3);
          }
          return new String(cArr);
     }

     // True if the text has no control characters other than tab and no non-ASCII characters.
     static boolean isPlainHeaderText(String str) {
          for (int i = 0; i < str.length(); i++) {
               char charAt = str.charAt(i);
               // Tab (9) and codes 32 to 126 pass; for example, "é" (233) or DEL (127) makes this
               // return false.
               if ((charAt <= 31 && charAt != 9) || charAt >= 127) {
                    return false;
               }
          }
          return true;
     }

     @Override
     protected void onCreate(Bundle bundle) {
          super.onCreate(bundle);
          setContentView(R.layout.layout0032);
          this.originalName = getIntent().getStringExtra(EXTRA_NAME);
          this.originalValue = getIntent().getStringExtra(EXTRA_VALUE);
          this.warningView = findViewById(R.id.id00a9);
          this.nameInput = findViewById(R.id.id00aa);
          // The text is set before any watcher is attached, so no callback fires here; this
          // matters because valueInput is not assigned until later and a callback would find it
          // null.
          this.nameInput.setText(this.originalName);
          this.nameInput.dismissDropDown();
          this.nameInput.addTextChangedListener(this.valueWatcher);
          this.nameInput.addTextChangedListener(new TextWatcher() {
               @Override
               public final void afterTextChanged(Editable editable) {
                    // Emptying the name also clears the value, which in turn runs the shared
                    // watcher and disables save.
                    if (editable.length() == 0) {
                         HttpEditorHeaderActivity.this.valueInput.setText(null);
                    }
                    HttpEditorHeaderActivity.this.valueInput.setHeaderName(editable.toString());
               }

               @Override
               public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
               }

               @Override
               public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
               }
          });
          this.valueInput = findViewById(R.id.id00ab);
          // Filled before valueWatcher is attached, so the warning keeps its layout state until
          // the first edit.
          this.valueInput.setText(this.originalValue);
          this.valueInput.setHeaderName(this.originalName);
          this.valueInput.addTextChangedListener(this.valueWatcher);
     }

     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
          getMenuInflater().inflate(R.menu.menu0007, menu);
          this.saveItem = menu.findItem(R.id.id017f);
          // Save starts disabled because the fields still hold the original header, which the
          // watcher would reject as unchanged.
          this.saveItem.setEnabled(false);
          return super.onCreateOptionsMenu(menu);
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem menuItem) {
          if (menuItem == this.saveItem) {
               Intent intent = new Intent();
               // The incoming position is echoed back unchanged (0 if it was absent), so the
               // caller knows which header was edited.
               intent.putExtra(EXTRA_POSITION, getIntent().getIntExtra(EXTRA_POSITION, 0));
               intent.putExtra(EXTRA_NAME, this.nameInput.getText().toString());
               intent.putExtra(EXTRA_VALUE, this.valueInput.getText().toString());
               setResult(RESULT_OK, intent);
               finish();
          }
          return super.onOptionsItemSelected(menuItem);
     }
}
