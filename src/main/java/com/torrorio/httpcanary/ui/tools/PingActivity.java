/*
 * Accepts a domain and opens the command console, passing a decoded title prefix and a decoded
 * command prefix, each followed directly by the domain. Auto-scroll is set to true so new output
 * stays in view.
 */
package com.torrorio.httpcanary.ui.tools;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.torrorio.httpcanary.utils.PatternUtils;
import com.httpcanary.pro.R;

public class PingActivity extends TextInputActivity {
    /**
     * Slices [0,5), [10,13) and [18,29) are extra keys; [5,10) and [13,18) are the title and
     * command prefixes.
     */
    private static short[] encoded = {-2968, -2955, -2968, -2960, -2951, -2153, -2130, -2135, -2144, -2073, -7305,
            -7303, -7312, -4961, -4986, -4991, -4984, -4913, -5550, -5562, -5561, -5540, -5524, -5568, -5552, -5567,
            -5540, -5537, -5537};

    // Decodes a string stored in the encoded table.
    private static String decodeString(int start, int end, int flag) {
        char[] output = new char[end - start];
        for (int i = 0; i < (end - start); i++) output[i] = (char) (encoded[start + i] ^ flag);
        return new String(output);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout002b);

        EditText input = findViewById(R.id.id008a);
        input.setHint(R.string.str0148);
        bindInput(input);
    }

    @Override
    protected final boolean validateInput(String content) {
        // Only text accepted as a domain is appended to the command string.
        return PatternUtils.matchesDomain(content);
    }

    @Override
    protected final void submit(String content) {
        Intent intent = new Intent(this, CmdConsoleActivity.class);
        intent.putExtra(decodeString(0, 5, -3044), decodeString(5, 10, -2105) + content);
        // The domain is concatenated with no added separator, so any spacing must come from the
        // prefix.
        intent.putExtra(decodeString(10, 13, -7404), decodeString(13, 18, -4881) + content);
        intent.putExtra(decodeString(18, 29, -5581), true);
        startActivity(intent);
    }
}
