package com.github.valrelia.netbare.http.packet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One header field of an HTTP message: its name as written and its value.
 */
public class HttpHeader implements Parcelable {

	public final String name;
	public String value;

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	protected HttpHeader(Parcel in) {
		this.name = in.readString();
		this.value = in.readString();
	}

	/**
	 * Parses a raw header block, lines separated by CRLF or LF.
	 */
	public static List<HttpHeader> parse(String headers) {
		return parse(headers.split("\r?\n"), 0);
	}

	/**
	 * Parses the lines from index start on. A line is "name: value"; the value is trimmed. Lines
	 * without a colon or with an empty name are skipped.
	 */
	public static List<HttpHeader> parse(String[] lines, int start) {
		List<HttpHeader> headers = new ArrayList<>();
		for (int i = start; i < lines.length; i++) {
			String line = lines[i];
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String name = line.substring(0, colon).trim();
			if (name.isEmpty()) {
				continue;
			}
			headers.add(new HttpHeader(name, line.substring(colon + 1).trim()));
		}
		return headers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.value);
	}

	public static final Creator<HttpHeader> CREATOR = new Creator<HttpHeader>() {
		@Override
		public HttpHeader createFromParcel(Parcel source) {
			return new HttpHeader(source);
		}

		@Override
		public HttpHeader[] newArray(int size) {
			return new HttpHeader[size];
		}
	};
}
