/*
 * Offers an auto-complete text field whose drop-down suggests entries from the fixed name list
 * HEADER_NAMES. That list is built once, at class load, by decode, which XORs consecutive slices
 * of ENCODED with a per-slice key. After inflation the view attaches a HeaderNameAdapter. Its
 * Filter matches the typed text against the list on a worker thread and builds a highlighted
 * CharSequence for each match. publishResults then swaps those into the adapter's items on the UI
 * thread, and the adapter renders them as popup rows.
 */
package com.torrorio.httpcanary.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.SpannableBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Only the two-argument constructor exists, and the adapter is attached in onFinishInflate, which
 * the framework calls only for views inflated from XML; a view built in code through this
 * constructor therefore never gets an adapter or suggestions.
 */
public class HttpHeaderNameInputView extends AppCompatAutoCompleteTextView {

    /**
     * Holds the masked characters of every HEADER_NAMES entry, laid end to end. Each entry reads
     * one contiguous half-open index range, and the ranges used below run from 0 to 1180 with no
     * gaps or overlaps. The array must stay declared above HEADER_NAMES, because static
     * initialisers run in textual order and decode would otherwise read a null array.
     */
    private static short[] ENCODED = {5921, 5891, 5891, 5893, 5904, 5908, 6936, 6970, 6970, 6972, 6953, 6957, 7028, 6938,
            6961, 6968, 6955, 6954, 6972, 6957, 12267, 12233, 12233, 12239, 12250, 12254, 12167, 12271, 12228, 12233,
            12229, 12238, 12227, 12228, 12237, 3095, 3125, 3125, 3123, 3110, 3106, 3195, 3098, 3127, 3128, 3121, 3107,
            3127, 3121, 3123, 3049, 3019, 3019, 3021, 3032, 3036, 2949, 3066, 3017, 3014, 3023, 3021, 3035, 4421, 4455,
            4455, 4449, 4471, 4471, 4393, 4423, 4459, 4458, 4464, 4470, 4459, 4456, 4393, 4421, 4456, 4456, 4459, 4467,
            4393, 4423, 4470, 4449, 4448, 4449, 4458, 4464, 4461, 4453, 4456, 4471, 6666, 6696, 6696, 6702, 6712, 6712,
            6758, 6664, 6692, 6693, 6719, 6713, 6692, 6695, 6758, 6666, 6695, 6695, 6692, 6716, 6758, 6659, 6702, 6698,
            6703, 6702, 6713, 6712, 1173, 1207, 1207, 1201, 1191, 1191, 1273, 1175, 1211, 1210, 1184, 1190, 1211, 1208,
            1273, 1173, 1208, 1208, 1211, 1187, 1273, 1177, 1201, 1184, 1212, 1211, 1200, 1191, 2661, 2631, 2631, 2625,
            2647, 2647, 2569, 2663, 2635, 2634, 2640, 2646, 2635, 2632, 2569, 2661, 2632, 2632, 2635, 2643, 2569, 2667,
            2646, 2637, 2627, 2637, 2634, 897, 931, 931, 933, 947, 947, 1005, 899, 943, 942, 948, 946, 943, 940, 1005,
            901, 952, 944, 943, 947, 933, 1005, 904, 933, 929, 932, 933, 946, 947, 6618, 6648, 6648, 6654, 6632, 6632,
            6582, 6616, 6644, 6645, 6639, 6633, 6644, 6647, 6582, 6614, 6650, 6627, 6582, 6618, 6652, 6654, 895, 861,
            861, 859, 845, 845, 787, 893, 849, 848, 842, 844, 849, 850, 787, 876, 859, 847, 843, 859, 845, 842, 787,
            886, 859, 863, 858, 859, 844, 845, 7594, 7560, 7560, 7566, 7576, 7576, 7622, 7592, 7556, 7557, 7583, 7577,
            7556, 7559, 7622, 7609, 7566, 7578, 7582, 7566, 7576, 7583, 7622, 7590, 7566, 7583, 7555, 7556, 7567, 4287,
            4249, 4251, 939, 902, 902, 901, 925, 2414, 2371, 2395, 2306, 2428, 2393, 2380, 10310, 10354, 10355, 10351,
            10344, 10357, 10350, 10365, 10342, 10355, 10350, 10344, 10345, 2100, 2070, 2068, 2079, 2066, 2138, 2100,
            2072, 2073, 2051, 2053, 2072, 2075, 10773, 10810, 10803, 10807, 10788, 10875, 10757, 10815, 10786, 10803,
            10875, 10770, 10807, 10786, 10807, 2231, 2203, 2202, 2202, 2193, 2199, 2176, 2205, 2203, 2202, 11419, 11447,
            11446, 11436, 11453, 11446, 11436, 11509, 11420, 11441, 11435, 11432, 11447, 11435, 11441, 11436, 11441,
            11447, 11446, 11603, 11647, 11646, 11620, 11637, 11646, 11620, 11581, 11605, 11646, 11635, 11647, 11636,
            11641, 11646, 11639, 3396, 3432, 3433, 3443, 3426, 3433, 3443, 3370, 3403, 3430, 3433, 3424, 3442, 3430,
            3424, 3426, 11936, 11916, 11917, 11927, 11910, 11917, 11927, 11982, 11951, 11910, 11917, 11908, 11927,
            11915, 895, 851, 850, 840, 857, 850, 840, 785, 880, 851, 863, 861, 840, 853, 851, 850, 1937, 1981, 1980,
            1958, 1975, 1980, 1958, 2047, 1920, 1971, 1980, 1973, 1975, 5950, 5906, 5907, 5897, 5912, 5907, 5897, 5968,
            5934, 5912, 5918, 5896, 5903, 5908, 5897, 5892, 5968, 5933, 5906, 5905, 5908, 5918, 5892, 5737, 5701, 5700,
            5726, 5711, 5700, 5726, 5639, 5753, 5711, 5705, 5727, 5720, 5699, 5726, 5715, 5639, 5754, 5701, 5702, 5699,
            5705, 5715, 5639, 5752, 5711, 5722, 5701, 5720, 5726, 5639, 5733, 5700, 5702, 5715, 2954, 2982, 2983, 3005,
            2988, 2983, 3005, 3044, 2973, 2992, 3001, 2988, 7055, 7075, 7075, 7079, 7077, 7081, 805, 777, 777, 781, 783,
            771, 852, 2219, 2209, 2235, 11980, 12009, 12028, 12013, 797, 780, 825, 831, 11605, 11633, 11618, 11644,
            11625, 11581, 11604, 11633, 11620, 11633, 330, 375, 383, 362, 364, 379, 5816, 5765, 5773, 5784, 5790, 5769,
            5840, 5822, 5801, 2583, 2602, 2594, 2619, 2592, 2615, 2593, 3431, 3396, 3392, 3413, 3412, 3411, 3396, 3340,
            3441, 3406, 3405, 3400, 3394, 3416, 7434, 7459, 7486, 7483, 7469, 7486, 7464, 7465, 7464, 5252, 5296, 5293,
            5295, 4070, 4033, 4061, 4058, 7323, 7348, 7423, 7327, 7347, 7334, 7345, 7354, 2799, 2752, 2699, 2795, 2761,
            2754, 2767, 2752, 2767, 2755, 2754, 2699, 2805, 2767, 2760, 2757, 2755, 11103, 11120, 11067, 11096, 11129,
            11128, 11123, 11067, 11099, 11127, 11106, 11125, 11134, 11741, 11762, 11705, 11718, 11765, 11770, 11763,
            11761, 11670, 11705, 11762, 11658, 11697, 11698, 11696, 11707, 11702, 11705, 11702, 11706, 11707, 11762,
            11660, 11702, 11697, 11708, 11706, 6138, 6109, 6103, 6102, 6091, 3053, 3011, 3011, 3030, 2955, 3047, 3018,
            3023, 3024, 3011, 2910, 2931, 2912, 2933, 2935, 2879, 2899, 2942, 2942, 2941, 2929, 2931, 2918, 2939, 2941,
            2940, 1459, 1438, 1420, 1419, 1490, 1458, 1424, 1435, 1430, 1433, 1430, 1434, 1435, 7819, 7848, 7844, 7846,
            7859, 7854, 7848, 7849, 4798, 4739, 4760, 4758, 4760, 4767, 1616, 1650, 1633, 1639, 1645, 1633, 4549, 4583,
            4602, 4589, 4588, 4536, 4564, 4576, 4577, 4605, 4592, 4603, 4577, 4604, 4598, 4596, 4577, 4592, 99, 65, 92,
            75, 74, 30, 114, 70, 71, 91, 92, 65, 90, 73, 82, 71, 90, 92, 93, 11827, 11798, 11777, 11791, 11786, 11776,
            11854, 11816, 11782, 11802, 11854, 11827, 11786, 11789, 11792, 706, 743, 752, 766, 763, 753, 703, 729, 759,
            747, 703, 706, 763, 764, 737, 703, 704, 759, 738, 765, 736, 742, 703, 733, 764, 766, 747, 3071, 3020, 3011,
            3018, 3016, 5078, 5089, 5090, 5089, 5110, 5089, 5110, 11818, 11805, 11806, 11805, 11786, 11786, 11805,
            11786, 11861, 11816, 11799, 11796, 11793, 11803, 11777, 11439, 11416, 11401, 11407, 11396, 11472, 11452,
            11419, 11401, 11416, 11407, 11023, 11065, 11071, 11121, 11019, 11065, 11070, 11023, 11059, 11071, 11063,
            11065, 11048, 11121, 11037, 11071, 11071, 11065, 11052, 11048, 11110, 11088, 11079, 11075, 11088, 11079,
            916, 930, 949, 945, 930, 949, 1002, 915, 942, 938, 942, 937, 928, 2230, 2176, 2193, 2248, 2214, 2186, 2186,
            2190, 2188, 2176, 157, 171, 186, 227, 141, 161, 161, 165, 167, 171, 252, 7439, 7475, 7465, 7470, 7487, 7481,
            7441, 7485, 7468, 12265, 12238, 12232, 12243, 12249, 12238, 12183, 12270, 12232, 12251, 12244, 12233, 12234,
            12245, 12232, 12238, 12183, 12265, 12255, 12249, 12239, 12232, 12243, 12238, 12227, 4823, 4806, 3368, 3349,
            3345, 3349, 3346, 3355, 3409, 3389, 3344, 3344, 3347, 3339, 3409, 3379, 3342, 3349, 3355, 3349, 3346, 11761,
            11726, 74, 108, 127, 119, 114, 123, 108, 10859, 10829, 10846, 10833, 10828, 10841, 10842, 10829, 10770,
            10874, 10833, 10844, 10832, 10843, 10838, 10833, 10840, 4024, 3997, 3978, 3999, 3980, 3977, 3976, 4032,
            4004, 3971, 3998, 3976, 3982, 3992, 3999, 3976, 4032, 4031, 3976, 3996, 3992, 3976, 3998, 3993, 3998, 11836,
            11802, 11788, 11803, 11844, 11816, 11790, 11788, 11783, 11805, 2055, 2096, 2083, 2088, 3774, 3713, 3721,
            1620, 1620, 1620, 1582, 1602, 1654, 1655, 1643, 1638, 1645, 1655, 1642, 1632, 1634, 1655, 1638, 8030, 8040,
            8059, 8039, 8032, 8039, 8046, 148, 225, 143, 163, 162, 184, 169, 162, 184, 225, 152, 181, 188, 169, 225,
            131, 188, 184, 165, 163, 162, 191, 4033, 4020, 4061, 4055, 4042, 4020, 4041, 4075, 4092, 4095, 4092, 4077,
            4090, 4081, 4020, 4058, 4086, 4087, 4077, 4075, 4086, 4085, 2878, 2891, 2848, 2825, 2836, 2833, 2823, 2836,
            2818, 2819, 2818, 2891, 2848, 2825, 2836, 1832, 1885, 1846, 1823, 1794, 1799, 1809, 1794, 1812, 1813, 1812,
            1885, 1848, 1823, 1795, 1796, 3994, 4079, 3972, 4013, 4016, 4021, 4003, 4016, 4006, 4007, 4006, 4079, 3986,
            4016, 4013, 4022, 4013, 4888, 4973, 4870, 4914, 4897, 4909, 4901, 4973, 4879, 4912, 4916, 4905, 4911, 4910,
            4915, 4749, 4856, 4749, 4742, 4742, 4856, 4741, 4775, 4794, 4769, 4784, 4790, 4769, 4796, 4794, 4795};
    /**
     * This order is the suggestion order, since the filter scans the array front to back and keeps
     * matches in sequence. Each entry is decode(start, end, key) over its own slice; for example,
     * the first reads ENCODED[0] through ENCODED[5] and yields a 6-character string. A slice
     * ending past the array's length would throw during class initialisation, leaving the whole
     * class unusable.
     */
    private static final String[] HEADER_NAMES = new String[]{
            decode(0, 6, 5984),
            decode(6, 20, 7001),
            decode(20, 35, 12202),
            decode(35, 50, 3158),
            decode(50, 63, 2984),
            decode(63, 95, 4356),
            decode(95, 123, 6731),
            decode(123, 151, 1236),
            decode(151, 178, 2596),
            decode(178, 207, 960),
            decode(207, 229, 6555),
            decode(229, 259, 830),
            decode(259, 288, 7659),
            decode(288, 291, 4350),
            decode(291, 296, 1002),
            decode(296, 303, 2351),
            decode(303, 316, 10247),
            decode(316, 329, 2167),
            decode(329, 344, 10838),
            decode(344, 354, 2292),
            decode(354, 373, 11480),
            decode(373, 389, 11536),
            decode(389, 405, 3335),
            decode(405, 419, 12003),
            decode(419, 435, 828),
            decode(435, 448, 2002),
            decode(448, 471, 6013),
            decode(471, 506, 5674),
            decode(506, 518, 3017),
            decode(518, 524, 7116),
            decode(524, 531, 870),
            decode(531, 534, 2287),
            decode(534, 538, 11912),
            decode(538, 542, 856),
            decode(542, 552, 11536),
            decode(552, 558, 271),
            decode(558, 567, 5885),
            decode(567, 574, 2642),
            decode(574, 588, 3361),
            decode(588, 597, 7500),
            decode(597, 601, 5314),
            decode(601, 605, 4014),
            decode(605, 613, 7378),
            decode(613, 630, 2726),
            decode(630, 643, 11030),
            decode(643, 651, 11668),
            decode(651, 670, 11743),
            decode(670, 675, 6067),
            decode(675, 685, 2982),
            decode(685, 701, 2834),
            decode(701, 714, 1535),
            decode(714, 722, 7879),
            decode(722, 728, 4849),
            decode(728, 734, 1536),
            decode(734, 752, 4501),
            decode(752, 771, 51),
            decode(771, 786, 11875),
            decode(786, 813, 658),
            decode(813, 818, 2989),
            decode(818, 825, 4996),
            decode(825, 840, 11896),
            decode(840, 851, 11517),
            decode(851, 871, 11100),
            decode(871, 877, 11061),
            decode(877, 890, 967),
            decode(890, 900, 2277),
            decode(900, 911, 206),
            decode(911, 920, 7516),
            decode(920, 945, 12218),
            decode(945, 947, 4739),
            decode(947, 966, 3452),
            decode(966, 968, 11685),
            decode(968, 975, 30),
            decode(975, 992, 10815),
            decode(992, 1017, 4077),
            decode(1017, 1027, 11881),
            decode(1027, 1031, 2129),
            decode(1031, 1034, 3816),
            decode(1034, 1050, 1539),
            decode(1050, 1057, 7945),
            decode(1057, 1079, 204),
            decode(1079, 1101, 3993),
            decode(1101, 1116, 2918),
            decode(1116, 1132, 1904),
            decode(1132, 1149, 4034),
            decode(1149, 1164, 4928),
            decode(1164, 1180, 4821)
    };

    public HttpHeaderNameInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setAdapter(new HeaderNameAdapter(getContext()));
        // With a threshold of 1, filtering starts from the very first typed character instead of
        // the framework default of two.
        setThreshold(1);
    }

    /**
     * Holds the current suggestions as its items, and those are replaced only through setItems in
     * publishResults. Each item is the CharSequence built in performFiltering, which bindView sets
     * directly as the row text.
     */
    private final class HeaderNameAdapter extends BaseItemAdapter implements Filterable {
        private HeaderNameAdapter(Context context) {
            super(context);
        }

        @Override
        public final Filter getFilter() {
            // A new Filter is built on every call, so nothing carries over between filters. The
            // Filter framework runs performFiltering off the UI thread and publishResults on it,
            // so performFiltering only reads the static list and must not touch the adapter.
            return new Filter() {
                @Override
                protected final FilterResults performFiltering(CharSequence constraint) {
                    if (TextUtils.isEmpty(constraint)) return null;
                    FilterResults results = new FilterResults();
                    List<CharSequence> matches = new ArrayList<>();

                    // Collect the names that start with the typed text (case-insensitive),
                    // highlighting the typed part; an exact match counts too.

                    for (String name : HEADER_NAMES) {
                        // Case-insensitive prefix test using the root locale. The constraint is
                        // lowercased again for every name.
                        if (name.toLowerCase(Locale.ROOT).startsWith(constraint.toString().toLowerCase(Locale.ROOT))) {
                            // The highlighted part is cut from the name, not from the typed text,
                            // so it keeps the name's own case. For example, typing "xy" against a
                            // made-up name "Xy-Zz" highlights "Xy".
                            SpannableBuilder spb = new SpannableBuilder(name.substring(0, constraint.length())).highlight();
                            // Only a name longer than the input gets an unhighlighted tail. For
                            // "Xy-Zz" and input "xy", the tail is "-Zz"; input as long as the name
                            // leaves just the highlighted part.
                            if (name.length() > constraint.length()) {
                                spb.append(new SpannableBuilder(name.substring(constraint.length())).spannable);
                            }
                            // The styled text, not the plain String, is stored so that bindView
                            // shows the highlight; this is why the exact-match test below has to
                            // call toString before comparing.
                            matches.add(spb.spannable);
                        }
                    }

                    // The comparison is case-sensitive and applies only when exactly one name
                    // matched. Typing "Xy-Zz" in full empties the list, while typing "xy-zz" keeps
                    // the single suggestion. Exact input that also prefixes a second name keeps
                    // both suggestions.
                    if (matches.size() == 1 && matches.get(0).toString().equals(constraint.toString())) {
                        matches.clear();// Do not show the only match if it equals the input exactly.
                    }

                    results.values = matches;
                    // The count mirrors the list size, so it is 0 both when nothing matched and
                    // when the single exact match was cleared above.
                    results.count = matches.size();
                    return results;
                }

                // The suppression covers the cast from FilterResults.values, which the Filter API
                // types as Object, to the adapter's List<Object>.
                @SuppressWarnings("unchecked")
                @Override
                protected final void publishResults(CharSequence charSequence, FilterResults filterResult) {
                    // values is always the list built in performFiltering; null results for empty
                    // input clear the items (setItems refuses null).
                    setItems(filterResult == null ? new ArrayList<>() : (List<Object>) filterResult.values);
                    // Redraws the popup rows from the list just swapped in.
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        protected final int getLayoutId(int position) {
            // The root of the platform one-line layout is a TextView, which is what bindView casts
            // every row to.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected final void bindView(View view, Object item, int position) {
            ((TextView) view).setText((CharSequence) item);
        }
    }
    /**
     * Rebuilds one string from ENCODED[n] up to, but not including, ENCODED[n2]. Each element is
     * XORed with n3, and the char cast keeps the low 16 bits; decode(288, 291, k), for instance,
     * returns 3 characters. It runs during static initialisation, so it must not read
     * HEADER_NAMES. If n2 is below n, the array allocation throws.
     */
    private static String decode(final int n, final int n2, final int n3) {
        final char[] array = new char[n2 - n];
        for (int i = 0; i < n2 - n; ++i) {
            array[i] = (char)(HttpHeaderNameInputView.ENCODED[n + i] ^ n3);
        }
        return new String(array);
    }

}
