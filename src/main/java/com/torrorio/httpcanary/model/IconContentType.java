/*
 * Groups MIME type strings into named content-type groups and turns a group into an icon drawable:
 * a bundled drawable resource for some groups, a white bold text badge for the others. Two static
 * maps hold the shared state, MIME type to group name and group name to display alias. initMap
 * fills both lazily from a preference store, falling back to built-in defaults, and the public
 * static entry points are synchronized on the class. createTypes inverts the maps into one
 * Parcelable IconContentType per group for editing, and update writes an edited list back into the
 * maps and the store.
 */
package com.torrorio.httpcanary.model;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;

import com.google.gson.reflect.TypeToken;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.widget.TextDrawable;
import com.torrorio.httpcanary.widget.TextDrawableBase;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.PrefStore;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parcelable holder for one group: the group name, its display alias and the MIME type strings
 * assigned to it. Instances come from createType (through createTypes) or from a Parcel.
 */
public class IconContentType implements Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them (name, alias, types), so changing
     * one side means changing the other.
     */
    public static final Creator<IconContentType> CREATOR = new Creator<IconContentType>() {
        @Override
        public IconContentType createFromParcel(Parcel in) {
            return new IconContentType(in);
        }

        @Override
        public IconContentType[] newArray(int size) {
            return new IconContentType[size];
        }
    };
    /**
     * Group key; it is compared with the TYPE_ constants by getIcon and used as the value side of
     * the MIME map.
     */
    public String name;
    /**
     * Display alias from the alias map; null when the map has no entry for this group.
     */
    public String alias;
    /**
     * MIME type strings that map to this group; null rather than empty when none do, because
     * createType allocates the list only on the first match.
     */
    public List<String> types;

    /**
     * Used only by createType, which fills the fields afterwards; until then all three are null.
     */
    private IconContentType() {

    }

    private IconContentType(Parcel in) {
        name = in.readString();
        alias = in.readString();
        // A list written as null by writeStringList comes back as null here, matching the
        // null-when-empty convention of createType.
        types = in.createStringArrayList();
    }

    /**
     * Builds a text badge. A null label becomes the empty string before build() runs, and color,
     * size and typeface are applied after build().
     */
    private static Drawable createTextDrawable(Context context, String text) {
        TextDrawableBase textDrawable = new TextDrawable(context);
        textDrawable.text = text == null ? "" : text;
        textDrawable.build();
        textDrawable.setTextColor(ColorStateList.valueOf(Color.WHITE));
        // getDimensionPixelSize already returns pixels, and COMPLEX_UNIT_PX returns its value
        // unchanged, so a 24 px dimension gives a text size of 24.
        textDrawable.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dimen009a), textDrawable.resources.getDisplayMetrics()));
        textDrawable.setTypeface(Typeface.DEFAULT_BOLD);

        return textDrawable;
    }

    /**
     * Returns null when the maps are not loaded. Otherwise the alias is a direct lookup, and the
     * types list is gathered by scanning every MIME map entry whose value equals name. For
     * example, two MIME entries that both map to TYPE_IMAGE both land in its list, in HashMap
     * iteration order, which is not fixed.
     */
    private static IconContentType createType(String name) {
        if (sContentTypeMap == null || sContentTypeAliasMap == null) {
            return null;
        }

        IconContentType type = new IconContentType();
        type.name = name;
        type.alias = sContentTypeAliasMap.get(name);

        for (Map.Entry<String, String> entry : sContentTypeMap.entrySet()) {
            if (TextUtils.equals(name, entry.getValue())) {
                if (type.types == null) {
                    type.types = new ArrayList<>();
                }
                type.types.add(entry.getKey());
            }
        }

        return type;
    }

    /**
     * Loads the maps on first use. The second check covers initMap returning early when no store
     * is available, in which case the caller gets null instead of a list. The result always holds
     * 30 entries in a fixed order, one per TYPE_ constant, including groups with no MIME types
     * (types null). Group names that exist only in stored maps and match no constant are left out.
     */
    public static synchronized List<IconContentType> createTypes() {
        if (sContentTypeMap == null || sContentTypeAliasMap == null) {
            initMap();
        }

        if (sContentTypeMap == null || sContentTypeAliasMap == null) {
            return null;
        }

        List<IconContentType> list = new ArrayList<>();
        list.add(createType(TYPE_IMAGE));
        list.add(createType(TYPE_AUDIO));
        list.add(createType(TYPE_VIDEO));
        list.add(createType(TYPE_JSON));
        list.add(createType(TYPE_ARCHIVE));

        // Remaining groups follow in the alphabetical order of their constant names.
        list.add(createType(TYPE_BINARY));
        list.add(createType(TYPE_CSS));
        list.add(createType(TYPE_D));
        list.add(createType(TYPE_E));
        list.add(createType(TYPE_FORM));
        list.add(createType(TYPE_GRPC));
        list.add(createType(TYPE_HTML));
        list.add(createType(TYPE_I));
        list.add(createType(TYPE_JAVASCRIPT));
        list.add(createType(TYPE_K));
        list.add(createType(TYPE_L));
        list.add(createType(TYPE_M));
        list.add(createType(TYPE_N));
        list.add(createType(TYPE_O));
        list.add(createType(TYPE_PDF));
        list.add(createType(TYPE_Q));
        list.add(createType(TYPE_R));
        list.add(createType(TYPE_S));
        list.add(createType(TYPE_TEXT));
        list.add(createType(TYPE_U));
        list.add(createType(TYPE_V));
        list.add(createType(TYPE_W));
        list.add(createType(TYPE_XML));
        list.add(createType(TYPE_Y));
        list.add(createType(TYPE_Z));

        return list;
    }

    /**
     * Returns null for a null mime, for maps that could not be loaded, or for a MIME string with
     * no entry in the map. Otherwise it resolves the group name and delegates to the private
     * getIcon.
     */
    public static synchronized Drawable getIcon(Context context, MimeType mime) {
        if (mime == null) {
            return null;
        }

        if (sContentTypeMap == null || sContentTypeAliasMap == null) {
            initMap();
        }

        if (sContentTypeMap == null || sContentTypeAliasMap == null) {
            return null;
        }

        // The key is the exact string from mimeType(), so only a MIME string stored in the map
        // character for character finds a group.
        String type = sContentTypeMap.get(mime.mimeType());
        if (type != null) {
            return getIcon(type, context);
        }

        return null;
    }

    /**
     * Dispatches by group name through a chain of equals checks against the constants. Four groups
     * get bundled drawables, and every other constant gets a text badge whose label is a 4-entry
     * slice of the table passed through FormatUtils.format. A name matching no constant, such as a
     * group added only through update, yields null.
     */
    private static Drawable getIcon(String type, Context context) {
        if (type == null) {
            return null;
        }
        if (type.equals(TYPE_IMAGE)) {
            // The four resource-backed groups are checked first; the remaining checks differ only
            // in the table slice used for the label.
            return context.getResources().getDrawable(R.drawable.draw0141);
        }
        if (type.equals(TYPE_AUDIO)) {
            return context.getResources().getDrawable(R.drawable.draw013e);
        }
        if (type.equals(TYPE_VIDEO)) {
            return context.getResources().getDrawable(R.drawable.draw0145);
        }
        if (type.equals(TYPE_JSON)) {
            return context.getResources().getDrawable(R.drawable.draw0142);
        }
        if (type.equals(TYPE_ARCHIVE)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(145, 149, -17493)));
        }
        if (type.equals(TYPE_PDF)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(117, 121, -19458)));
        }
        if (type.equals(TYPE_CSS)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(137, 141, -30826)));
        }
        if (type.equals(TYPE_FORM)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(133, 137, -23353)));
        }
        if (type.equals(TYPE_GRPC)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(129, 133, -23065)));
        }
        if (type.equals(TYPE_HTML)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(125, 129, -21307)));
        }
        if (type.equals(TYPE_JAVASCRIPT)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(121, 125, -22804)));
        }
        if (type.equals(TYPE_TEXT)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(113, 117, -22890)));
        }
        if (type.equals(TYPE_XML)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(109, 113, -22892)));
        }
        if (type.equals(TYPE_BINARY)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(141, 145, -17408)));
        }
        if (type.equals(TYPE_D)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(105, 109, -18317)));
        }
        if (type.equals(TYPE_E)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(101, 105, -16910)));
        }
        if (type.equals(TYPE_I)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(97, 101, -17020)));
        }
        if (type.equals(TYPE_K)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(93, 97, -17913)));
        }
        if (type.equals(TYPE_L)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(89, 93, -19762)));
        }
        if (type.equals(TYPE_M)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(85, 89, -32660)));
        }
        if (type.equals(TYPE_N)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(81, 85, -20701)));
        }
        if (type.equals(TYPE_O)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(77, 81, -31340)));
        }
        if (type.equals(TYPE_Q)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(73, 77, -18077)));
        }
        if (type.equals(TYPE_R)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(69, 73, -22736)));
        }
        if (type.equals(TYPE_S)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(65, 69, -20260)));
        }
        if (type.equals(TYPE_U)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(61, 65, -22564)));
        }
        if (type.equals(TYPE_V)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(57, 61, -21367)));
        }
        if (type.equals(TYPE_W)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(53, 57, -32058)));
        }
        if (type.equals(TYPE_Y)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(49, 53, -31667)));
        }
        if (type.equals(TYPE_Z)) {
            return createTextDrawable(context, FormatUtils.format(decryptString(45, 49, -16999)));
        }

        return null;
    }

    /**
     * Loads both maps; a missing store leaves them null, and callers then return null or do
     * nothing. Each map is taken from its stored JSON when present, otherwise from built-in
     * defaults. The defaults are not written back here; only update persists the maps.
     */
    private static void initMap() {
        PrefStore store = StoragePaths.openStore();
        if (store == null) {
            return;
        }

        // Runs once per store: it removes two entries, sets the flag and uses commit(), so the
        // flag is on disk before the stored maps are read below.
        if (!store.getBoolean(decryptString(149, 176, -1417), false)) {
            store
                    .remove(decryptString(176, 194, -7915))
                    .remove(decryptString(194, 218, -2421))
                    .putBoolean(decryptString(218, 245, -13632), true)
                    .commit()
            ;
        }

        // A missing or empty stored value selects the defaults below.
        String content = store.getString(decryptString(245, 263, -3071));
        Map<String, String> map;
        if (TextUtils.isEmpty(content)) {
            map = new HashMap<>();
            // Several MIME strings can share one group; the map is keyed by MIME string, so each
            // MIME string belongs to at most one group.
            map.put(MimeType.PNG.mimeType(), TYPE_IMAGE);
            map.put(MimeType.JPEG.mimeType(), TYPE_IMAGE);
            map.put(MimeType.JPG.mimeType(), TYPE_IMAGE);
            map.put(MimeType.WEBP.mimeType(), TYPE_IMAGE);
            map.put(MimeType.GIF.mimeType(), TYPE_IMAGE);
            map.put(MimeType.BMP.mimeType(), TYPE_IMAGE);
            map.put(MimeType.SVG.mimeType(), TYPE_IMAGE);

            map.put(MimeType.AAC.mimeType(), TYPE_AUDIO);
            map.put(MimeType.X_AAC.mimeType(), TYPE_AUDIO);
            map.put(MimeType.MP3.mimeType(), TYPE_AUDIO);
            map.put(MimeType.MP4A.mimeType(), TYPE_AUDIO);
            map.put(MimeType.MPEG_AUDIO.mimeType(), TYPE_AUDIO);
            map.put(MimeType.OGA.mimeType(), TYPE_AUDIO);
            map.put(MimeType.WAV.mimeType(), TYPE_AUDIO);
            map.put(MimeType.WAVE.mimeType(), TYPE_AUDIO);
            map.put(MimeType.X_WAV.mimeType(), TYPE_AUDIO);
            map.put(MimeType.FLAC.mimeType(), TYPE_AUDIO);
            map.put(MimeType.APE.mimeType(), TYPE_AUDIO);
            map.put(MimeType.WEBM_AUDIO.mimeType(), TYPE_AUDIO);
            map.put(MimeType.OPUS.mimeType(), TYPE_AUDIO);
            map.put(MimeType.M3U8.mimeType(), TYPE_AUDIO);

            map.put(MimeType.MKV.mimeType(), TYPE_VIDEO);
            map.put(MimeType.RMVB.mimeType(), TYPE_VIDEO);
            map.put(MimeType.AVI.mimeType(), TYPE_VIDEO);
            map.put(MimeType.MPEG_VIDEO.mimeType(), TYPE_VIDEO);
            map.put(MimeType.MP4.mimeType(), TYPE_VIDEO);
            map.put(MimeType.WMV.mimeType(), TYPE_VIDEO);
            map.put(MimeType.MOV.mimeType(), TYPE_VIDEO);
            map.put(MimeType.FLV.mimeType(), TYPE_VIDEO);
            map.put(MimeType.WEBM_VIDEO.mimeType(), TYPE_VIDEO);

            map.put(MimeType.ZIP.mimeType(), TYPE_ARCHIVE);
            map.put(MimeType.RAR.mimeType(), TYPE_ARCHIVE);
            map.put(MimeType.GZIP.mimeType(), TYPE_ARCHIVE);
            map.put(MimeType.SEVEN_Z.mimeType(), TYPE_ARCHIVE);

            map.put(MimeType.BINARY.mimeType(), TYPE_BINARY);
            map.put(MimeType.CSS.mimeType(), TYPE_CSS);
            map.put(MimeType.FORM.mimeType(), TYPE_FORM);
            map.put(MimeType.GRPC.mimeType(), TYPE_GRPC);
            map.put(MimeType.HTML.mimeType(), TYPE_HTML);

            map.put(MimeType.JSON.mimeType(), TYPE_JSON);
            map.put(MimeType.JSON2.mimeType(), TYPE_JSON);
            map.put(MimeType.PDF.mimeType(), TYPE_PDF);
            map.put(MimeType.JAVASCRIPT.mimeType(), TYPE_JAVASCRIPT);
            map.put(MimeType.JAVASCRIPT2.mimeType(), TYPE_JAVASCRIPT);

            map.put(MimeType.TEXT.mimeType(), TYPE_TEXT);
            map.put(MimeType.XML.mimeType(), TYPE_XML);
        } else {
            // A stored map replaces the defaults entirely, so a group missing from the stored JSON
            // has no MIME types.
            map = App.getLogger().fromJson(content, new TypeToken<Map<String, String>>(){}.getType());
        }
        sContentTypeMap = map;

        Map<String, String> alias;
        // The alias map follows the same stored-or-default rule as the MIME map.
        content = store.getString(decryptString(263, 287, -2400));
        if (TextUtils.isEmpty(content)) {
            // Default aliases are localized strings resolved from the application context at load
            // time; stored aliases stay as saved.
            Context context = App.getInstance();
            // Only 14 groups get default aliases; the other constants have no alias entry, so
            // createType leaves alias null for them.
            alias = new HashMap<>();
            alias.put(TYPE_IMAGE, context.getString(R.string.str0207));
            alias.put(TYPE_AUDIO, context.getString(R.string.str0201));
            alias.put(TYPE_VIDEO, context.getString(R.string.str020c));
            alias.put(TYPE_JSON, context.getString(R.string.str0209));
            alias.put(TYPE_ARCHIVE, context.getString(R.string.str0200));
            alias.put(TYPE_BINARY, context.getString(R.string.str0202));
            alias.put(TYPE_CSS, context.getString(R.string.str0203));
            alias.put(TYPE_FORM, context.getString(R.string.str0204));
            alias.put(TYPE_GRPC, context.getString(R.string.str0205));
            alias.put(TYPE_HTML, context.getString(R.string.str0206));
            alias.put(TYPE_PDF, context.getString(R.string.str020a));
            alias.put(TYPE_JAVASCRIPT, context.getString(R.string.str0208));
            alias.put(TYPE_TEXT, context.getString(R.string.str020b));
            alias.put(TYPE_XML, context.getString(R.string.str020d));
        } else {
            alias = App.getLogger().fromJson(content, new TypeToken<Map<String, String>>(){}.getType());
        }
        sContentTypeAliasMap = alias;
    }

    /**
     * Does nothing unless the maps are already loaded, for example by createTypes or getIcon. It
     * clears both maps and rebuilds them from the list, so groups missing from the list lose all
     * their MIME types and aliases. Elements with an empty name are skipped, and an empty alias is
     * not stored. A MIME string listed under two elements ends up with the later one: if A and B
     * both list x, x maps to B.
     */
    public static synchronized void update(List<IconContentType> list) {
        if (sContentTypeMap == null || sContentTypeAliasMap == null) {
            return;
        }

        sContentTypeMap.clear();
        sContentTypeAliasMap.clear();
        for (IconContentType element : list) {
            if (TextUtils.isEmpty(element.name)) {
                continue;
            }

            // The alias is recorded before the types check, so a group with an alias but no MIME
            // types keeps its alias.
            if (!TextUtils.isEmpty(element.alias)) {
                sContentTypeAliasMap.put(element.name, element.alias);
            }

            if (CollectionUtils.isEmpty(element.types)) {
                continue;
            }

            for (String type : element.types) {
                sContentTypeMap.put(type, element.name);
            }
        }

        // apply() writes in the background, but the in-memory maps are already updated, so lookups
        // in this process see the new mapping at once.
        StoragePaths.openStore()
                .putString(decryptString(287, 305, 7469), App.getLogger().toJson(sContentTypeMap))
                .putString(decryptString(305, 329, 9924), App.getLogger().toJson(sContentTypeAliasMap))
                .apply()
        ;
    }

    /**
     * Both maps stay null until initMap succeeds, are mutated in place by update, and are read by
     * createType. The synchronized public methods serialize access to them.
     */
    private static Map<String, String> sContentTypeAliasMap;
    private static Map<String, String> sContentTypeMap;

    /**
     * Read only through decryptString. Each group name, label and preference key uses a contiguous
     * slice, so inserting or removing an entry shifts every later slice.
     */
    private static short[] encryptedData = new short[]{12163,12167,12171,12173,12175,2552,2540,2557,2544,2550,3118,3121,3132,3133,3127,3452,3429,3449,3448,6201,3615,3659,7018,3594,112,329,12124,11030,6751,11612,5673,1583,2697,960,6951,11970,1556,1511,6947,11773,897,3399,11586,4162,4769,-16981,-16914,-16988,-16988,-31617,-31732,-31632,-31632,-32009,-32095,-32005,-32005,-21320,-21250,-21324,-21324,-22547,-22627,-22559,-22559,-20244,-20293,-20255,-20255,-22784,-22713,-22771,-22771,-18093,-18142,-18082,-18082,-31250,-31245,-31319,-31319,-20647,-20652,-20706,-20706,-32746,-32723,-32687,-32687,-19788,-19809,-19725,-19725,-17794,-17824,-17862,-17862,-16899,-16955,-16967,-16967,-17014,-16973,-16945,-16945,-18421,-18398,-18354,-18354,-22874,-22843,-22871,-22871,-22873,-22841,-22869,-22869,-19506,-19537,-19517,-19517,-22891,-22885,-22831,-22831,-21316,-21356,-21256,-21256,-23137,-23168,-23078,-23078,-23361,-23376,-23302,-23302,-30751,-30735,-30805,-30805,-17289,-17289,-17347,-17347,-17444,-17430,-17514,-17514,-1506,-1516,-1512,-1511,-1496,-1516,-1512,-1511,-1533,-1518,-1511,-1533,-1496,-1533,-1522,-1529,-1518,-1532,-1496,-1534,-1529,-1520,-1531,-1514,-1517,-1518,-1517,-7812,-7818,-7814,-7813,-7862,-7818,-7814,-7813,-7839,-7824,-7813,-7839,-7862,-7839,-7828,-7835,-7824,-7834,-2334,-2328,-2332,-2331,-2348,-2328,-2332,-2331,-2305,-2322,-2331,-2305,-2348,-2305,-2318,-2309,-2322,-2312,-2348,-2326,-2329,-2334,-2326,-2312,-13655,-13661,-13649,-13650,-13665,-13661,-13649,-13650,-13644,-13659,-13650,-13644,-13665,-13644,-13639,-13648,-13659,-13645,-13665,-13643,-13648,-13657,-13646,-13663,-13660,-13659,-13660,-2968,-2974,-2962,-2961,-2978,-2974,-2962,-2961,-2955,-2972,-2961,-2955,-2978,-2955,-2952,-2959,-2972,-2958,-2359,-2365,-2353,-2354,-2305,-2365,-2353,-2354,-2348,-2363,-2354,-2348,-2305,-2348,-2343,-2352,-2363,-2349,-2305,-2367,-2356,-2359,-2367,-2349,7492,7502,7490,7491,7538,7502,7490,7491,7513,7496,7491,7513,7538,7513,7508,7517,7496,7518,9901,9895,9899,9898,9883,9895,9899,9898,9904,9889,9898,9904,9883,9904,9917,9908,9889,9911,9883,9893,9896,9901,9893,9911};

    /**
     * These constants are declared after the table, so class initialization fills encryptedData
     * first. Moving them above it would make decryptString read a null array during static
     * initialization.
     */
    private static final String TYPE_IMAGE = decryptString(0,5,12266);
    private static final String TYPE_AUDIO = decryptString(5,10,2457);
    private static final String TYPE_VIDEO = decryptString(10,15,3160);
    private static final String TYPE_JSON = decryptString(15,19,3350);
    /**
     * From here on each group name comes from a one-entry slice, so it is a single character; the
     * four names above use slices of 5, 5, 5 and 4 entries.
     */
    private static final String TYPE_ARCHIVE = decryptString(19,20,6232);
    private static final String TYPE_BINARY = decryptString(20,21,3709);
    private static final String TYPE_CSS = decryptString(21,22,3624);
    private static final String TYPE_FORM = decryptString(22,23,6924);
    private static final String TYPE_GRPC = decryptString(23,24,3693);
    private static final String TYPE_HTML = decryptString(24,25,24);
    private static final String TYPE_JAVASCRIPT = decryptString(25,26,291);
    private static final String TYPE_PDF = decryptString(26,27,12076);
    private static final String TYPE_TEXT = decryptString(27,28,11106);
    private static final String TYPE_XML = decryptString(28,29,6695);
    private static final String TYPE_D = decryptString(29,30,11576);
    private static final String TYPE_E = decryptString(30,31,5708);
    private static final String TYPE_I = decryptString(31,32,1606);
    private static final String TYPE_K = decryptString(32,33,2786);
    private static final String TYPE_L = decryptString(33,34,940);
    private static final String TYPE_M = decryptString(34,35,6986);
    private static final String TYPE_N = decryptString(35,36,11948);
    private static final String TYPE_O = decryptString(36,37,1659);
    private static final String TYPE_Q = decryptString(37,38,1430);
    private static final String TYPE_R = decryptString(38,39,6993);
    private static final String TYPE_S = decryptString(39,40,11662);
    private static final String TYPE_U = decryptString(40,41,1012);
    private static final String TYPE_V = decryptString(41,42,3377);
    private static final String TYPE_W = decryptString(42,43,11573);
    private static final String TYPE_Y = decryptString(43,44,4155);
    private static final String TYPE_Z = decryptString(44,45,4827);

    // Decodes the slice [start, end) of the table above, XOR-ing each entry with the key.
    private static String decryptString(int start, int end, int key) {
        // The result length is end - start: equal bounds give an empty string, and end below start
        // throws NegativeArraySizeException. A call with 15 and 19 yields 4 characters.
        char[] c = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            // The short entry widens to int for the XOR with the int key. The short cast keeps the
            // low 16 bits, and the char cast reads them as an unsigned UTF-16 code unit.
            c[i] = (char)(int)(short)(encryptedData[start + i] ^ key);
        }

        return new String(c);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries only strings, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: name, then alias, then the list.
        dest.writeString(name);
        dest.writeString(alias);
        dest.writeStringList(types);
    }

    /**
     * Resolves the icon from this group's name alone, without consulting or loading the maps. It
     * returns null when name matches no constant.
     */
    public Drawable getIcon(Context context) {
        return getIcon(name, context);
    }
}
