/*
 * Runs a shell command taken from the launching intent and streams its standard output into a text
 * view. With the auto-scroll extra set, the view is kept scrolled to the bottom. startCommand runs
 * the process on a background executor. After each line it re-posts the whole accumulated text to
 * the UI thread, and when the output ends or fails it swaps the menu back to start. The stop and
 * start items toggle between destroying the current process and launching the same command again.
 * Back and destroy also destroy it. The process field is written on the background thread and read
 * by stopProcess on the UI thread.
 */
package com.torrorio.httpcanary.ui.tools;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.IoUtils;
import com.httpcanary.pro.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CmdConsoleActivity extends BaseActivity {
    /**
     * Slices [0,5), [5,8) and [8,19) are the three extra keys below. Entries 19 and 20 are
     * single-character separators appended after each output line and after an error message.
     */
    private static short[] encoded = {1048, 1029, 1048, 1024, 1033, 6580, 6586, 6579, 11105, 11125, 11124, 11119,
            11103, 11123, 11107, 11122, 11119, 11116, 11116, -2888, -5352};

    // Decodes a string stored in the encoded table.
    private static String decodeString(int start, int end, int flag) {
        char[] output = new char[end - start];
        for (int i = 0; i < (end - start); i++) output[i] = (char) (encoded[start + i] ^ flag);
        return new String(output);
    }

    /**
     * Launching activities must put their extras under these same strings for onCreate to find
     * them.
     */
    public static final String EXTRA_TITLE = decodeString(0, 5, 1132);
    public static final String EXTRA_COMMAND = decodeString(5, 8, 6615);
    public static final String EXTRA_AUTO_SCROLL = decodeString(8, 19, 11008);
    private TextView outputView;
    private MenuItem stopItem;
    private MenuItem startItem;
    /**
     * Most recently started process, kept so the menu, back press and onDestroy can destroy it.
     */
    private Process process;
    private String command;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout002a);

        command = getIntent().getStringExtra(EXTRA_COMMAND);
        // A missing or empty command closes the screen at once, before any view is wired or
        // process started.
        if (TextUtils.isEmpty(command)) {
            finish();
            return;
        }
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        // Auto-scroll is off unless the launcher sets this extra to true.
        final boolean autoScroll = getIntent().getBooleanExtra(EXTRA_AUTO_SCROLL, false);
        final ScrollView scrollView = findViewById(R.id.id0088);
        outputView = findViewById(R.id.id0087);
        outputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NO-OP
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // NO-OP
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (autoScroll) {
                    // Posting defers fullScroll until after the text view lays out the new text;
                    // scrolling immediately would use the old content height.
                    outputView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
                }
            }
        });

        startCommand();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu0006, menu);
        stopItem = menu.findItem(R.id.id019d);
        // The command is already started in onCreate, so the menu starts with stop shown and start
        // hidden.
        stopItem.setVisible(true);
        startItem = menu.findItem(R.id.id0192);
        startItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id019d) {
            // The visibility swap happens before destroy. Ending the process also ends the read
            // loop, and onCommandFinished then sets the same state again.
            stopItem.setVisible(false);
            startItem.setVisible(true);
            stopProcess();
        } else if (item.getItemId() == R.id.id0192) {
            // Restarting reruns the same command string, clearing the previous output first.
            stopItem.setVisible(true);
            startItem.setVisible(false);
            startCommand();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Destroying here stops a running command from outliving the screen.
        stopProcess();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        stopProcess();
        super.onDestroy();
    }

    private void startCommand() {
        outputView.setText(null);
        // A fresh builder per run keeps a restart from showing the previous run's output.
        final StringBuilder stringBuilder = new StringBuilder();

        BackgroundExecutor.execute(() -> {
            InputStream inputStream = null;
            BufferedReader reader = null;
            Process localProcess = null;
            try {
                // Runtime.exec(String) splits the command on whitespace and runs it directly, with
                // no shell, so quoting and pipes are not interpreted.
                localProcess = Runtime.getRuntime().exec(command);
                process = localProcess;
                // Only standard output is read; nothing reads the error stream.
                inputStream = localProcess.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String temp;
                while ((temp = reader.readLine()) != null) {
                    // Each line is appended with a separator, and the full text so far is
                    // re-posted. After three lines, the view shows all three.
                    stringBuilder.append(temp).append(decodeString(19, 20, -2894));
                    runOnUiThread(() -> showPartialOutput(stringBuilder));
                }
            } catch (Exception e) {
                // On failure, including a failed exec, the exception message is appended after any
                // output already read.
                stringBuilder.append(e.getMessage()).append(decodeString(20, 21, -5358));
                runOnUiThread(() -> showFinalOutput(stringBuilder));
            } finally {
                IoUtils.closeQuietly(inputStream);
                IoUtils.closeQuietly(reader);
                // exec() may have failed before a process was started
                if (localProcess != null) {
                    localProcess.destroy();
                }
            }
            // Runs after both normal completion and an exception, since the catch does not return.
            runOnUiThread(this::onCommandFinished);
        });
    }

    private void showPartialOutput(StringBuilder stringBuilder) {
        outputView.setText(stringBuilder.toString());
    }

    private void showFinalOutput(StringBuilder stringBuilder) {
        outputView.setText(stringBuilder.toString());
    }

    private void stopProcess() {
        if (process != null) {
            process.destroy();
        }
    }

    private void onCommandFinished() {
        // The menu may not be created yet when a very short command finishes, so the items can
        // still be null.
        if (stopItem != null) {
            stopItem.setVisible(false);
        }
        if (startItem != null) {
            startItem.setVisible(true);
        }
    }
}
