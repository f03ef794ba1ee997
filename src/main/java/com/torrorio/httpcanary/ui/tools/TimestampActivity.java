package com.torrorio.httpcanary.ui.tools;

import android.os.Bundle;
import android.widget.EditText;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.common.util.DateUtils;
import com.httpcanary.pro.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between Unix timestamps and dates in the device's time zone. Up to ten digits are
 * read as seconds, eleven to thirteen as milliseconds; a date written in the app's default date
 * pattern gives its timestamp in milliseconds.
 */
public class TimestampActivity extends TextInputActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout002b);
        EditText input = findViewById(R.id.id008a);
        input.setHint(R.string.editor_timestamp);
        bindInput(input);
    }

    @Override
    protected final boolean validateInput(String input) {
        return convert(input, TimeZone.getDefault()) != null;
    }

    @Override
    protected final void submit(String argument) {
        ToastUtils.showLong(input, convert(argument, TimeZone.getDefault()));
    }

    /**
     * The other form of input, or null when it is neither a timestamp nor a date.
     */
    static String convert(String input, TimeZone timeZone) {
        String text = input.trim();
        SimpleDateFormat format = new SimpleDateFormat(DateUtils.DEFAULT_PATTERN, Locale.US);
        format.setTimeZone(timeZone);
        format.setLenient(false);
        if (!text.isEmpty() && text.length() <= 13 && text.chars().allMatch(Character::isDigit)) {
            long value = Long.parseLong(text);
            return format.format(new Date(text.length() <= 10 ? value * 1000L : value));
        }
        try {
            return String.valueOf(format.parse(text).getTime());
        } catch (ParseException e) {
            return null;
        }
    }
}
