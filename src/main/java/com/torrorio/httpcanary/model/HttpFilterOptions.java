/*
 * Describes a traffic filter over protocol, method, HTTP/HTTPS type, status codes, request and
 * response MIME types, cookies and a keyword. It passes between components as a Parcelable. Each
 * static factory builds a preset that fills a single list and leaves the other lists null.
 * errorOptions and cookieOptions read string arrays through App.getInstance, so the application
 * instance must exist before they are called. isDefault reports whether no criterion is set.
 */
package com.torrorio.httpcanary.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.torrorio.httpcanary.App;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.IntParser;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.Arrays;

public class HttpFilterOptions implements Parcelable {

    /**
     * Values for httpType; HTTP_TYPE_ALL (0) is also the field's initial value, and isDefault
     * requires it.
     */
    public static final int HTTP_TYPE_ALL = 0;
    public static final int HTTP_TYPE_HTTP_ONLY = 1;
    public static final int HTTP_TYPE_HTTPS_ONLY = 2;

    public static final Parcelable.Creator<HttpFilterOptions> CREATOR = new Parcelable.Creator() {
        @Override
        public HttpFilterOptions createFromParcel(Parcel source) {
            return new HttpFilterOptions(source);
        }
        @Override
        public HttpFilterOptions[] newArray(int size) {
            return new HttpFilterOptions[size];
        }
    };

    /**
     * A list is null until a factory or caller sets it; isDefault checks each list through
     * CollectionUtils.isEmpty.
     */
    public ArrayList<HttpProtocol> protocols;
    public ArrayList<HttpMethod> methods;
    public int httpType;
    public ArrayList<Integer> statusCodes;
    public ArrayList<MimeType> reqMimeTypes;
    public ArrayList<MimeType> resMimeTypes;
    public ArrayList<String> cookies;
    /**
     * Must be null, not an empty string, for isDefault to return true.
     */
    public String keyword;

    /**
     * Reads protocols, methods, httpType, status codes, request types, response types, cookies and
     * keyword in the order that writeToParcel writes them.
     */
    private HttpFilterOptions(Parcel source) {
        protocols = new ArrayList<>();
        source.readList(protocols, HttpProtocol.class.getClassLoader());
        methods = new ArrayList<>();
        source.readList(methods, HttpMethod.class.getClassLoader());
        httpType = source.readInt();
        statusCodes = new ArrayList<>();
        source.readList(statusCodes, Integer.class.getClassLoader());
        reqMimeTypes = new ArrayList<>();
        source.readList(reqMimeTypes, MimeType.class.getClassLoader());
        resMimeTypes = new ArrayList<>();
        source.readList(resMimeTypes, MimeType.class.getClassLoader());
        // cookies is written with writeStringList, so it is read back with the matching
        // string-list call, not readList.
        cookies = source.createStringArrayList();
        keyword = source.readString();
    }

    /**
     * Leaves every list and keyword null and httpType at HTTP_TYPE_ALL.
     */
    public HttpFilterOptions() {}

    /**
     * Filters on response MIME types only; the capacity of 14 equals the number of types added
     * below.
     */
    static public HttpFilterOptions audioOptions() {
        HttpFilterOptions options = new HttpFilterOptions();
        options.resMimeTypes = new ArrayList<>(14);
        options.resMimeTypes.add(MimeType.APE);
        options.resMimeTypes.add(MimeType.FLAC);
        options.resMimeTypes.add(MimeType.MPEG_AUDIO);
        options.resMimeTypes.add(MimeType.MP3);
        options.resMimeTypes.add(MimeType.MP4A);
        options.resMimeTypes.add(MimeType.AAC);
        options.resMimeTypes.add(MimeType.X_AAC);
        options.resMimeTypes.add(MimeType.M3U8);
        options.resMimeTypes.add(MimeType.OGA);
        options.resMimeTypes.add(MimeType.WAV);
        options.resMimeTypes.add(MimeType.WAVE);
        options.resMimeTypes.add(MimeType.X_WAV);
        options.resMimeTypes.add(MimeType.WEBM_AUDIO);
        options.resMimeTypes.add(MimeType.OPUS);
        return options;
    }

    static public HttpFilterOptions cookieOptions() {
        HttpFilterOptions options = new HttpFilterOptions();
        // Copies the filter_cookies resource array as is, with no parsing or deduplication.
        String[] items = App.getInstance().getResources().getStringArray(R.array.filter_cookies);
        options.cookies = new ArrayList<>(items.length);
        options.cookies.addAll(Arrays.asList(items));
        return options;
    }

    /**
     * Returns a fresh instance with no criteria set, identical to calling the public constructor.
     */
    static public HttpFilterOptions defaultOptions() {
        return new HttpFilterOptions();
    }

    /**
     * Keeps only those codes from the filter_status_codes resource that fall outside the 2xx
     * range.
     */
    static public HttpFilterOptions errorOptions() {
        HttpFilterOptions options = new HttpFilterOptions();
        options.statusCodes = new ArrayList<>();
        String[] temp = App.getInstance().getResources().getStringArray(R.array.filter_status_codes);
        for (String s : temp) {
            // -1 is the fallback given to IntParser, so any entry that comes back as -1, including
            // a literal "-1", is skipped.
            int code = IntParser.parseInt(s, -1);
            // Example: "404", "301" and "300" are kept, while "200" and "299" are dropped, because
            // the upper bound 300 is exclusive.
            if (code != -1 && (code < 200 || code >= 300)) {
                options.statusCodes.add(code);
            }
        }
        return options;
    }

    /**
     * Capacity 7 matches the seven image types added below.
     */
    static public HttpFilterOptions imageOptions() {
        HttpFilterOptions options = new HttpFilterOptions();
        options.resMimeTypes = new ArrayList<>(7);
        options.resMimeTypes.add(MimeType.PNG);
        options.resMimeTypes.add(MimeType.JPEG);
        options.resMimeTypes.add(MimeType.JPG);
        options.resMimeTypes.add(MimeType.BMP);
        options.resMimeTypes.add(MimeType.WEBP);
        options.resMimeTypes.add(MimeType.SVG);
        options.resMimeTypes.add(MimeType.GIF);
        return options;
    }

    /**
     * Adds both JSON entries of MimeType as response types.
     */
    static public HttpFilterOptions jsonOptions() {
        HttpFilterOptions options = new HttpFilterOptions();
        options.resMimeTypes = new ArrayList<>(2);
        options.resMimeTypes.add(MimeType.JSON);
        options.resMimeTypes.add(MimeType.JSON2);
        return options;
    }

    /**
     * Capacity 9 matches the nine video types added below.
     */
    static public HttpFilterOptions videoOptions() {
        HttpFilterOptions options = new HttpFilterOptions();
        options.resMimeTypes = new ArrayList<>(9);
        options.resMimeTypes.add(MimeType.AVI);
        options.resMimeTypes.add(MimeType.MP4);
        options.resMimeTypes.add(MimeType.MPEG_VIDEO);
        options.resMimeTypes.add(MimeType.MKV);
        options.resMimeTypes.add(MimeType.RMVB);
        options.resMimeTypes.add(MimeType.MOV);
        options.resMimeTypes.add(MimeType.FLV);
        options.resMimeTypes.add(MimeType.WMV);
        options.resMimeTypes.add(MimeType.WEBM_VIDEO);
        return options;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True only when every list is empty or unset, httpType is HTTP_TYPE_ALL and keyword is null;
     * an empty keyword string still counts as a criterion.
     */
    public boolean isDefault() {
        return CollectionUtils.isEmpty(protocols)
                && CollectionUtils.isEmpty(methods) && httpType == HTTP_TYPE_ALL
                && CollectionUtils.isEmpty(statusCodes)
                && CollectionUtils.isEmpty(reqMimeTypes) && CollectionUtils.isEmpty(resMimeTypes)
                && CollectionUtils.isEmpty(cookies) && keyword == null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be made in the parcel constructor too, or the fields are
        // read back into the wrong slots.
        dest.writeList(protocols);
        dest.writeList(methods);
        dest.writeInt(httpType);
        dest.writeList(statusCodes);
        dest.writeList(reqMimeTypes);
        dest.writeList(resMimeTypes);
        dest.writeStringList(cookies);
        dest.writeString(keyword);
    }
}
