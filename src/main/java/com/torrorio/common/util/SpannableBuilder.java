package com.torrorio.common.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/**
 * Builds a SpannableStringBuilder. Each span covers the text from the last endSpan (or the start)
 * to the current end; text appended later is not covered by it.
 */
public final class SpannableBuilder {

	public final SpannableStringBuilder spannable;

	private int spanStart;

	public SpannableBuilder() {
		spannable = new SpannableStringBuilder();
	}

	public SpannableBuilder(CharSequence text) {
		spannable = new SpannableStringBuilder(text);
	}

	public SpannableBuilder append(CharSequence text) {
		spannable.append(text);
		return this;
	}

	public SpannableBuilder setTextColor(int color) {
		return span(new ForegroundColorSpan(color));
	}

	public SpannableBuilder setRelativeSize(float proportion) {
		return span(new RelativeSizeSpan(proportion));
	}

	public SpannableBuilder highlight() {
		return span(new BackgroundColorSpan(Color.YELLOW));
	}

	public SpannableBuilder style() {
		return span(new StyleSpan(Typeface.BOLD));
	}

	public SpannableBuilder endSpan() {
		spanStart = spannable.length();
		return this;
	}

	private SpannableBuilder span(Object what) {
		spannable.setSpan(what, spanStart, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}
}
