/*
 * Launches the command console with a string-resource title and a decoded command, then finishes
 * so it leaves nothing behind in the back stack.
 */
package com.torrorio.httpcanary.ui.tools;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.httpcanary.pro.R;

public class NetworkConfigActivity extends AppCompatActivity {
    /**
     * Slices [0,5) and [5,8) are extra keys; [8,16) is the command value.
     */
    private static short[] encoded = {31548, 31521, 31548, 31524, 31533, 28463, 28449, 28456, 30353, 30366, 30363,
            30359, 30358, 30366, 30353, 30367};

    // Decodes a string stored in the encoded table.
    private static String decodeString(int start, int end, int flag) {
        char[] output = new char[end - start];
        for (int i = 0; i < (end - start); i++) output[i] = (char) (encoded[start + i] ^ flag);
        return new String(output);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, CmdConsoleActivity.class);
        intent.putExtra(decodeString(0, 5, 31560), getString(R.string.str03be));
        // No auto-scroll extra is put, so the console keeps its default of false.
        intent.putExtra(decodeString(5, 8, 28492), decodeString(8, 16, 30456));
        startActivity(intent);
        finish();
    }
}
