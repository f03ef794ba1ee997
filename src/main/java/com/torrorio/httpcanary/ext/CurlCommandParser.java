/*
 * Turns a curl-style command line into a CapturedRequest and, through toCurlCommand, turns a
 * stored HttpCaptureRecord back into command text. parseCurl normalizes the text, splits it with
 * tokenPattern (memoizing the token list in cache), strips quotes, and hands the tokens to a
 * commons-cli DefaultParser built on the shared optionRegistry. From the parsed options it derives
 * the URL, protocol, method, headers with defaults, an optional body copied to a cache file, a
 * length header, a timeout and a TLS protocol, in that order. All options and most text come from
 * the static initializer and decodeString, so stringTable must be set before anything else in the
 * class runs.
 */
package com.torrorio.httpcanary.ext;

import android.text.TextUtils;

import com.github.valrelia.netbare.http.packet.HttpHeader;
import com.github.valrelia.netbare.http.HttpMethod;
import com.github.valrelia.netbare.http.HttpProtocol;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.FormatUtils;
import com.torrorio.httpcanary.db.HttpCaptureRecord;
import com.torrorio.httpcanary.model.MediaType;
import com.torrorio.httpcanary.model.MimeType;
import com.torrorio.httpcanary.model.TransferEncoding;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.common.util.IntParser;
import com.torrorio.common.util.IoUtils;
import com.torrorio.common.util.PackageUtils;
import com.torrorio.common.util.StringCodec;
import com.httpcanary.pro.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * All members are static, and failures reach callers as CurlParseException carrying a string
 * resource id, often with a detail message. The only shared state is the token cache and the
 * option set, which the static block fills once.
 */
public final class CurlCommandParser {

  /**
   * Input to decodeString: each string is a contiguous range of these values with its own key, so
   * the ranges passed by callers must stay within the array and keep their meaning if the array
   * changes. tokenPattern and the static block read it during class initialization, which works
   * because this field is declared before them.
   */
  private static short[] stringTable = {5490, 5490, 5477, 5472, 5490, 5477, 5472, 5490, 5377, 5380, 5501, 5496, 5382, 5417,
      5383, 5489, 5491, 5490, 5477, 5479, 5377, 5382, 5417, 5496, 5501, 5383, 5491, 5491, 5414, 5490, 5477, 5472,
      5496, 5490, 5490, 5477, 5472, 5377, 5380, 5496, 5383, 5414, 5490, 5477, 5478, 5479, 5382, 5382, 5491, 5496,
      5491, 5488, 5491, 5496, 5414, 5490, 5477, 5472, 5501, 5490, 5490, 5477, 5472, 5377, 5380, 5501, 5383, 5414,
      5501, 5490, 5477, 5499, 5498, 5491, 5377, 5380, 5501, 5383, 5488, 5501, 5491, 5488, 5491, 5501, 5491, 5414,
      5380, 5377, 5380, 5382, 5417, 5383, 5489, 5502, 5414, 5380, 5377, 5380, 5382, 5417, 5383, 5489, 5490, 5477,
      5479, 5498, 5491, 5414, 5490, 5477, 5478, 5479, 5498, 5491, 5377, 5380, 5498, 5383, 5489, 5502, 5491, 5377,
      5380, 5382, 5417, 5496, 5501, 5383, 5488, 5491, 5491, 6162, 702, 696, 686, 697, 677, 682, 678, 686, 10435,
      10450, 10437, 10436, 10437, 10446, 10452, 10441, 10433, 10444, 10451, 6702, 6696, 6718, 6697, 6753, 6699,
      6714, 6696, 6696, 6700, 6708, 6697, 6719, 4211, 4209, 4211, 4213, 4194, 4196, 8187, 8185, 8187, 8189, 8170,
      8172, 6089, 6091, 6058, 6121, 6127, 6136, 6142, 6115, 6124, 6115, 6121, 6123, 6142, 6127, 2548, 2550, 2536,
      2548, 2546, 2533, 2531, 7152, 5617, 5623, 5600, 5606, 11257, 11254, 11251, 11263, 11252, 11246, 11194,
      11257, 11263, 11240, 11246, 11251, 11260, 11251, 11257, 11259, 11246, 11263, 1756, 1754, 1741, 1739, 1732,
      1701, 1775, 1790, 1772, 1772, 1768, 1776, 1773, 1787, 1730, 448, 471, 10328, 10334, 10313, 10319, 10262,
      10319, 10306, 10315, 10334, 5165, 5163, 5180, 5178, 5159, 5160, 5159, 5165, 5167, 5178, 5163, 5230, 5178,
      5175, 5182, 5163, 1416, 1437, 1429, 1444, 1416, 1513, 1514, 1444, 1426, 1427, 1419, 1444, 1436, 1437, 1418,
      1444, 1437, 1430, 1439, 6657, 6669, 6671, 6674, 6672, 6663, 6673, 6673, 6663, 6662, 3276, 3264, 3266, 3295,
      3293, 3274, 3292, 3292, 3274, 3275, 2780, 2795, 2815, 2811, 2795, 2813, 2810, 2734, 2797, 2785, 2787, 2814,
      2812, 2795, 2813, 2813, 2795, 2794, 2734, 2812, 2795, 2813, 2814, 2785, 2784, 2813, 2795, 4678, 4689, 4684,
      4886, 4890, 4891, 4891, 4880, 4886, 4865, 4952, 4865, 4892, 4888, 4880, 4890, 4864, 4865, 11094, 11130,
      11107, 11122, 11126, 11118, 11126, 11067, 11119, 11122, 11126, 11134, 11067, 11130, 11127, 11127, 11124,
      11116, 11134, 11135, 11067, 11133, 11124, 11113, 11067, 11128, 11124, 11125, 11125, 11134, 11128, 11119,
      11122, 11124, 11125, 11797, 11779, 11781, 11785, 11784, 11778, 11797, 10281, 256, 261, 272, 261, 6452, 6417,
      6404, 6417, 11425, 11440, 11432, 11453, 11454, 11440, 11445, 7899, 7902, 7883, 7902, 7901, 7894, 7889, 7902,
      7885, 7878, 7217, 7220, 7201, 7220, 7288, 7223, 7228, 7227, 7220, 7207, 7212, 3063, 3051, 3051, 3055, 3007,
      3055, 3056, 3052, 3051, 3007, 3069, 3062, 3057, 3070, 3053, 3046, 3007, 3067, 3070, 3051, 3070, 6609, 6592,
      6616, 6605, 6606, 6592, 6597, 11402, 11407, 11418, 11407, 11419, 11420, 11394, 11403, 11392, 11405, 11393,
      11402, 11403, 1475, 1478, 1491, 1478, 1418, 1490, 1493, 1483, 1474, 1481, 1476, 1480, 1475, 1474, 11295,
      11322, 11311, 11322, 11387, 11311, 11316, 11387, 11278, 11273, 11287, 11294, 11317, 11320, 11316, 11327,
      11326, 7347, 7330, 7354, 7343, 7340, 7330, 7335, 4887, 7106, 7105, 7117, 7119, 7130, 7111, 7105, 7104, 1427,
      1434, 1433, 1433, 1434, 1410, 1493, 1415, 1424, 1425, 1436, 1415, 1424, 1430, 1409, 1414, 139, 7060, 7069,
      7040, 7071, 12253, 12225, 12225, 12229, 12181, 12248, 12224, 12249, 12225, 12252, 12229, 12244, 12231,
      12225, 12181, 12229, 12250, 12230, 12225, 12181, 12241, 12244, 12225, 12244, 1228, 1548, 1537, 1541, 1536,
      1537, 1558, 6349, 6368, 6372, 6369, 6368, 6391, 4609, 4620, 4616, 4621, 4620, 4635, 4671, 4616, 4613, 4636,
      4620, 554, 4659, 4644, 4656, 4660, 4644, 4658, 4661, 4399, 4371, 4371, 4375, 4423, 4394, 4354, 4371, 4367,
      4360, 4355, 315, 307, 290, 318, 313, 306, 12251, 689, 694, 699, 692, 685, 700, 701, 3044, 3011, 3022, 3009,
      3032, 3017, 3016, 2957, 3037, 3039, 3010, 3033, 3010, 3022, 3010, 3009, 2957, 3013, 3016, 3020, 3017, 3016,
      3039, 3038, 2957, 3012, 3011, 2957, 3033, 3013, 3016, 2957, 3010, 3032, 3033, 3037, 3032, 3033, 2957, 2949,
      3045, 2946, 3051, 2948, 6542, 6528, 6556, 11202, 11212, 11216, 5261, 5251, 5279, 546, 556, 560, 7280, 7279,
      3235, 3245, 3249, 3301, 3260, 3249, 3256, 3245, 6172, 6162, 6158, 6231, 6147, 6158, 6151, 6162, 1233, 1220,
      1228, 1277, 1233, 1200, 1203, 1277, 1227, 1226, 1234, 1277, 1221, 1220, 1235, 1277, 1220, 1231, 1222, 3959,
      6473, 6469, 6492, 6409, 6480, 6477, 6473, 6465, 1032, 1060, 1085, 1068, 1064, 1072, 1064, 1125, 1073, 1068,
      1064, 1056, 1125, 1060, 1065, 1065, 1066, 1074, 1056, 1057, 1125, 1059, 1066, 1079, 1125, 1073, 1069, 1056,
      1125, 1073, 1079, 1060, 1067, 1078, 1059, 1056, 1079, 1122, 1140, 1138, 1150, 1151, 1141, 1122, 11905,
      11904, 11908, 11914, 11914, 11935, 11918, 11907, 11910, 11929, 11914, 6620, 6621, 6559, 6617, 6615, 6615,
      6594, 6611, 6622, 6619, 6596, 6615, 5098, 5063, 5085, 5071, 5068, 5058, 5067, 5006, 5114, 5101, 5118, 5006,
      5061, 5067, 5067, 5086, 5071, 5058, 5063, 5080, 5067, 5006, 5057, 5056, 5006, 5082, 5062, 5067, 5006, 5069,
      5057, 5056, 5056, 5067, 5069, 5082, 5063, 5057, 5056, 2105, 2083, 2107, 2106, 4405, 4399, 4407, 4406, 8121,
      8099, 8123, 8122, 8151, 8086, 8066, 8067, 8095, 7851, 7307, 7313, 7312, 7316, 7313, 7312, 1833, 1836, 1847,
      1834, 1851, 1918, 1834, 1841, 1918, 1848, 1847, 1842, 1851, 351, 336, 341, 348, 3443, 10388, 10390, 10379,
      10396, 10397, 11689, 11695, 11705, 11772, 11688, 11700, 11705, 11772, 11695, 11692, 11705, 11711, 11701,
      11706, 11701, 11705, 11704, 11772, 11668, 11656, 11656, 11660, 11772, 11692, 11694, 11699, 11684, 11685, 4,
      99, 72, 74, 87, 76, 87, 91, 87, 84, 2, 23, 23, 101, 99, 77, 75, 93, 74, 2, 72, 89, 75, 75, 79, 87, 74, 92,
      120, 101, 72, 74, 87, 64, 65, 80, 87, 75, 76, 99, 2, 72, 87, 74, 76, 101, 6, 3070, 1286, 1284, 1305, 1294,
      1295, 1371, 1283, 1285, 1299, 1284, 3195, 3183, 3182, 3186, 3199, 3188, 3182, 3187, 3193, 3195, 3182, 3187,
      3189, 3188, 3130, 3196, 3189, 3176, 3130, 3178, 3176, 3189, 3170, 3171, 6489, 6495, 6473, 6494, 6519, 6422,
      6492, 6477, 6495, 6495, 6491, 6467, 6494, 6472, 6513, 1444, 1463, 1441, 7942, 7957, 7939, 4128, 4134, 4144,
      4213, 4129, 4157, 4144, 4213, 4134, 4133, 4144, 4150, 4156, 4147, 4156, 4144, 4145, 4213, 4125, 4097, 4097,
      4101, 4213, 4133, 4135, 4154, 4141, 4140, 7957, 12187, 12163, 12188, 12185, 12254, 7236, 7234, 7252, 7185,
      7183, 7180, 7185, 7269, 7293, 7266, 7239, 7168, 7185, 7193, 7266, 7266, 7293, 7192, 6347, 6355, 6348, 6345,
      6286, 6287, 3980, 3988, 3979, 3982, 4041, 4054, 4040, 5054, 5048, 5038, 5099, 5023, 4999, 5016, 5053, 5114,
      5093, 5115, 5099, 5091, 5016, 5016, 4999, 5090, 7185, 7177, 7190, 7187, 7252, 7252, 693, 685, 690, 695, 752,
      751, 752, 1003, 1005, 1019, 958, 970, 978, 973, 1000, 943, 944, 943, 958, 950, 973, 973, 978, 951, 1898,
      1906, 1901, 1896, 1839, 1836, 12026, 12002, 12029, 12024, 11967, 11936, 11964, 11322, 11324, 11306, 11375,
      11291, 11267, 11292, 11321, 11390, 11361, 11389, 11375, 11367, 11292, 11292, 11267, 11366, 1739, 5227, 5227,
      5236, 5230, 5162, 7528, 7534, 7544, 7485, 7502, 7502, 7505, 7531, 7471, 7485, 7477, 7502, 7502, 7505, 7476,
      12122, 12091, 12091, 12068, 12094, 12155, 5529, 5535, 5513, 5580, 5567, 5567, 5536, 5530, 5599, 5580, 5572,
      5567, 5567, 5536, 5573, 3627, 10324, 10323, 10318, 10328, 10334, 10312, 10319, 10328, 7410, 7412, 7411,
      7413, 7410, 7334, 7407, 7400, 7413, 7395, 7397, 7411, 7412, 7395, 4079, 1190, 1184, 1206, 1185, 1278, 1202,
      1204, 1206, 1213, 1191, 3316, 3314, 3300, 3315, 3233, 3296, 3302, 3300, 3311, 3317, 4834, 11853, 11870,
      11849, 11848, 11858, 11860, 11861, 1021, 1023, 1006, 954, 1006, 1010, 1023, 954, 1004, 1023, 1000, 1001,
      1011, 1013, 1012, 954, 1013, 1020, 954, 1006, 1010, 1011, 1001, 954, 1014, 1011, 1016, 1000, 1019, 1000,
      995, 3055, 3875, 3888, 3879, 3895, 3898, 3878, 3888, 11709, 11665, 11675, 11669, 11728, 11652, 11672, 11669,
      11728, 11679, 11648, 11669, 11650, 11665, 11652, 11673, 11679, 11678, 11728, 11677, 11679, 11650, 11669,
      11728, 11652, 11665, 11676, 11675, 11665, 11652, 11673, 11654, 11669, 2546, 3752, 3764, 3764, 3760, 3825,
      3822, 3824, 688, 684, 684, 680, 745, 758, 744, 760, 680, 682, 695, 684, 695, 699, 695, 692, 4383, 4355,
      4355, 4359, 4422, 4422, 3146, 3158, 3158, 3154, 3091, 3084, 3091, 2911, 2883, 2883, 2887, 2822, 2841, 2822,
      2839, 2887, 2885, 2904, 2883, 2904, 2900, 2904, 2907, 5244, 5216, 5216, 5220, 5158, 5885, 5857, 5857, 5861,
      5799, 667, 647, 647, 643, 705, 723, 643, 641, 668, 647, 668, 656, 668, 671, -6729, -6687, -4533, -4530,
      -4555, -4536, -4545, -4490, -4512, -4505, -4487, -4530, -4555, -4536, -4545, -9774, -1017, -2347, -2310,
      -2398, -2396, -2399, -2350, -2328, -2396, -2317, -2360, -2396, -2349, -2375, -2396, -2384, -2348, -2400,
      -2347, -2310, -2398, -6329, -6326, -6333, -6314, -6329, -8047, -7953, -8730, -8706, -8780, -8780, -2747,
      -2754, -7938, -7959, -8013, -8013, -5667, -5705, -5717, -5697, -5689, -5717, -5668, -5657, -5717, -5636,
      -5669, -2821, -2841, -2841, -2845, -2903, -2884, -2884, -8168, -8188, -8188, -8192, -8189, -8118, -8097,
      -8097, -6766, -6770, -6770, -6774, -6720, -6699, -6699, -3195, -3175, -3175, -3171, -3113, -3134, -3134,
      -3199, -3198, -3186, -3188, -3199, -3195, -3198, -3170, -3175, -6637, -6641, -6641, -6645, -6591, -6572,
      -6572, -6633, -6636, -6632, -6630, -6633, -6637, -6636, -6648, -6641, -3007, -2979, -2979, -2983, -3053,
      -3066, -3066, -3048, -3045, -3042, -3065, -3047, -3065, -3047, -3065, -3048, -8337, -8333, -8333, -8329,
      -8332, -8387, -8408, -8408, -8341, -8344, -8348, -8346, -8341, -8337, -8344, -8332, -8333, -6893, -6897,
      -6897, -6901, -6904, -6847, -6828, -6828, -6889, -6892, -6888, -6886, -6889, -6893, -6892, -6904, -6897,
      -3436, -3448, -3448, -3444, -3441, -3386, -3373, -3373, -3379, -3378, -3381, -3374, -3380, -3374, -3380,
      -3374, -3379, -3832, -3820, -3820, -3824, -3750, -3761, -3761, -4052, -4086, -4068, -4085, -4012, -4040,
      -4066, -4068, -4073, -4083, -5247, -5187, -5187, -5191, -5238, -5208, -5209, -5208, -5189, -5200, -5146,
      -8647, -8673, -8695, -8674, -8639, -8659, -8693, -8695, -8702, -8680, -9423, -9450, -9462, -9459, -3119,
      -3082, -3094, -3091, -4039, -4069, -4069, -4067, -4088, -4084, -4011, -4035, -4074, -4069, -4073, -4068,
      -4079, -4074, -4065, -4852, -4818, -4818, -4824, -4803, -4807, -4768, -4856, -4829, -4818, -4830, -4823,
      -4828, -4829, -4822, -1643, -1644, -1641, -1635, -1648, -1659, -1644, -1571, -1583, -1642, -1653, -1640,
      -1663, -5263, -5293, -5293, -5291, -5312, -5308, -2714, -2748, -2748, -2750, -2729, -2733, -10073, -10078,
      -10073, -3120, -3076, -3075, -3097, -3082, -3075, -3097, -3138, -3129, -3094, -3101, -3082, -4462, -4418,
      -4417, -4417, -4428, -4430, -4443, -4424, -4418, -4417, -5875, -5854, -5855, -5827, -5845, -8194, -8227,
      -8239, -8237, -8250, -8229, -8227, -8228, -6363, -6393, -6374, -6387, -6388, -6312, -6348, -6400, -6399,
      -6371, -6374, -6393, -6372, -6385, -6380, -6399, -6372, -6374, -6373, -3998, -4031, -4013, -4023, -4029,
      -4096, -646, -7309, -7343, -7348, -7333, -7334, -7410, -7326, -7338, -7337, -7349, -7348, -7343, -7350,
      -7335, -7358, -7337, -7350, -7348, -7347, -3306, -3275, -3289, -3267, -3273, -3212, -1679, -1676, -1679,
      -1792, -1678, -1788, -1792, -1788, -5209, -5870, -5884, -5885, -5859, -8874, -8879, -8886, -8873, -8892,
      -8894, -8896, -8955, -8884, -8874, -8955, -8889, -8873, -8886, -8882, -8896, -8885, -7636, -7670, -7655,
      -7658, -7669, -7650, -7651, -7670, -7595, -7619, -7658, -7653, -7657, -7652, -7663, -7658, -7649, -8250,
      -8214, -8213, -8207, -8224, -8213, -8207, -8280, -8247, -8224, -8213, -8222, -8207, -8211, -5318, -5354,
      -5353, -5363, -5348, -5353, -5363, -5292, -5323, -5348, -5353, -5346, -5363, -5359, -1298, -1294, -1371,
      -1326, -1373, -1308, -1372, -1283, -1307, -1311, -1365, -1365, -1761, -1789, -1708, -1757, -1710, -1771,
      -1707, -1780, -1772, -1754, -1702, -1702, -8612, -8685, -8581, -8598, -8700, -8601, -8602, -8682, -6043,
      -6102, -6078, -6061, -6083, -6050, -6053, -6097, -2330, -2310, -2387, -2342, -2389, -2324, -2388, -2315,
      -2323, -2353, -2397, -2397, -1717, -1667, -1670, -1692, -1784, -1723, -1715, -1700, -1728, -1721, -1716,
      -1784, -1727, -1701, -1784, -1727, -1722, -1698, -1719, -1724, -1727, -1716, -1783, -8886, -8888, -8875,
      -8894, -8893, -5045, -5017, -5018, -4996, -5011, -5018, -4996, -5083, -5028, -5007, -5000, -5011, -4728,
      -7387, -9815, -4794, -4797, -4778, -4797, -4777, -4784, -4786, -4793, -4788, -4799, -4787, -4794, -4793,
      -6395, -6395, -6336, -6308, -6308, -6312, -6374, -824, -8146, -8110, -1125, -1051, -1053, -8979, -8977,
      -9068, -1266, -1163, -1162, -5255, -8439, -3105, -3904, -10101};

  /** Token lists of previously split commands. */
  private static final Map<String, List<String>> cache = new HashMap<>();

  /** Splits a command line into tokens. */
  private static final Pattern tokenPattern = Pattern.compile(decodeString(0, 131, 5466));

  /** Shared option set used for parsing commands. */
  private static final Options optionRegistry = new Options();

  /**
   * Builds a string of end - start chars, where char i is stringTable[start + i] XOR key cut to 16
   * bits. For example, decodeString(1386, 1388, -6677) reads two table entries and yields a
   * two-char string. A negative key flips the high bits of the int, but the char cast keeps only
   * the low 16. An end below start raises NegativeArraySizeException, and a range past the table
   * raises ArrayIndexOutOfBoundsException.
   */
  private static String decodeString(int start, int end, int key) {
    char[] chars = new char[end - start];
    for (int i = 0; i < end - start; i++) {
      chars[i] = (char) (stringTable[start + i] ^ key);
    }
    return new String(chars);
  }

  /**
   * Steps run in this order because later ones read earlier results: the method decides whether a
   * body is built, and the header list decides the body charset and whether a length header is
   * added.
   */
  public static CapturedRequest parseCurl(String cmd) throws CurlParseException {
    // Normalize the command before splitting it into tokens
    cmd = cmd.replace(decodeString(1386, 1388, -6677), "");
    // The four rewrites run in fixed order, and their result is both the tokenizer input and the
    // cache key, so changing any of them changes which cached entries are reused.
    cmd = cmd.replaceAll(decodeString(1388, 1401, -4587), decodeString(1401, 1402, -9742));
    // The appended char is in place before the final regex runs, so that regex can match at the
    // very end of the command.
    cmd += decodeString(1402, 1403, -985);
    cmd = cmd.replaceAll(decodeString(1403, 1423, -2423), decodeString(1423, 1428, -6297));

    final List<String> tokens;
    // A cache hit returns the very list stored earlier; the loop below only reads it, so the
    // stored list is never changed. The map has no size limit, so each distinct normalized command
    // stays for the life of the process.
    if (cache.containsKey(cmd)) {
      tokens = cache.get(cmd);
    } else {
      tokens = extractTokens(cmd);
      cache.put(cmd, tokens);
    }
    if (tokens == null) {
      throw new CurlParseException(R.string.str00c9);
    }

    // A token whose first char is a double or single quote loses its first and last char and has
    // one escape pattern replaced; only the first char is checked, so the last char is removed
    // whatever it is. Tokens that end up empty, such as a pair of quotes with nothing inside, are
    // dropped.
    List<String> cleanTokens = new ArrayList<>();
    for (String token : tokens) {
      if (token.length() != 0) {
        if (token.charAt(0) == '"') {
          // The pattern is a regex, and the replacement passes through FormatUtils.unescape first
          // and then through replaceAll's own replacement rules.
          token = token.substring(1, token.length() - 1).replaceAll(decodeString(1428, 1430, -7987), FormatUtils.unescape(decodeString(1430, 1434, -8823)));
        } else if (token.charAt(0) == '\'') {
          token = token.substring(1, token.length() - 1).replaceAll(decodeString(1434, 1436, -2791), FormatUtils.unescape(decodeString(1436, 1440, -8050)));
        }
      }
      if (!TextUtils.isEmpty(token)) {
        cleanTokens.add(token);
      }
    }

    final org.apache.commons.cli.CommandLine commandLine;
    try {
      org.apache.commons.cli.DefaultParser parser = new org.apache.commons.cli.DefaultParser();
      // DefaultParser rejects options not in optionRegistry, so an option must be registered in
      // the static block before commands can use it. Tokens that are not options end up in
      // getArgList, in their original order.
      commandLine = parser.parse(optionRegistry, cleanTokens.toArray(new String[0]));
    } catch (ParseException e) {
      Logger.logError(e);
      // The parser's message is passed on so the error can show which token failed.
      throw new CurlParseException(R.string.str00ca, e.getMessage());
    }

    // hasOption is checked by short name, which also matches when the command used the long form.
    // Presence of curlOption21 rejects the command before any request field is set.
    if (commandLine.hasOption(curlOption21.getOpt())) {
      throw new CurlParseException(R.string.str00c3, decodeString(1912, 1917, -8902));
    }

    final CapturedRequest capturedRequest = new CapturedRequest();

    // Parse URL
    final String url;
    {
      // Only the first positional argument is used as the URL; any further ones are ignored.
      String[] args = new String[commandLine.getArgList().size()];
      commandLine.getArgList().toArray(args);

      // No positional argument means no URL, for example when the command holds only options or is
      // empty.
      if (args.length == 0) {
        throw new CurlParseException(R.string.str00c9);
      }
      String urlStr = args[0];
      if (urlStr != null && !TextUtils.isEmpty(urlStr.trim())) {
        urlStr = urlStr.trim();
        // The first char must match a one-char regex; the check runs after trim, so leading spaces
        // do not cause rejection.
        if (!urlStr.substring(0, 1).matches(decodeString(1440, 1451, -5754))) {
          throw new CurlParseException(R.string.str00c9);
        }
        // A URL starting with neither of the two prefixes gets a default prefix prepended, and the
        // two rewrites below then act on the prefixed text.
        if (!urlStr.startsWith(decodeString(1451, 1458, -2925)) && !urlStr.startsWith(decodeString(1458, 1466, -8080))) {
          urlStr = decodeString(1466, 1473, -6662) + urlStr;
        }
        // String.replace changes every occurrence of its target in the URL, not only one at the
        // start.
        if (urlStr.startsWith(decodeString(1473, 1489, -3091))) {
          urlStr = urlStr.replace(decodeString(1489, 1505, -6533), decodeString(1505, 1521, -3031));
        }
        if (urlStr.startsWith(decodeString(1521, 1538, -8441))) {
          urlStr = urlStr.replace(decodeString(1538, 1555, -6789), decodeString(1555, 1572, -3332));
        }
        url = urlStr;
      } else {
        throw new CurlParseException(R.string.str00c9);
      }
    }
    capturedRequest.url = url;

    // Parse request protocol
    if (commandLine.hasOption(curlOption36.getOpt())) {
      // Options are checked from curlOption36 down to curlOption34, so the first one present wins.
      // With none of them, a URL with one decoded prefix gets HTTP_1_1, and any other URL leaves
      // reqProtocol as CapturedRequest sets it.
      capturedRequest.reqProtocol = HttpProtocol.HTTP_2;
    } else if (commandLine.hasOption(curlOption35.getOpt())) {
      capturedRequest.reqProtocol = HttpProtocol.HTTP_1_1;
    } else if (commandLine.hasOption(curlOption34.getOpt())) {
      capturedRequest.reqProtocol = HttpProtocol.HTTP_1_0;
    } else if (url.startsWith(decodeString(1572, 1579, -3744))) {
      capturedRequest.reqProtocol = HttpProtocol.HTTP_1_1;
    }

    // Parse request method, GET, POST, etc
    final HttpMethod method;
    {
      // An explicit curlOption13 value wins over the body options; otherwise any of curlOption7,
      // curlOption9 or curlOption11 implies POST. For example, a command with only curlOption9 and
      // no curlOption13 yields POST, and a command with neither yields GET.
      final String requestStr = commandLine.getOptionValue(curlOption13.getOpt());
      if (requestStr != null) {
        method = HttpMethod.parse(requestStr);
      } else if (commandLine.hasOption(curlOption7.getOpt())
          || commandLine.hasOption(curlOption9.getOpt())
          || commandLine.hasOption(curlOption11.getOpt())) {
        method = HttpMethod.POST;
      } else {
        method = HttpMethod.GET;
      }
    }
    // A method string that HttpMethod.parse cannot map is rejected rather than sent.
    if (method == HttpMethod.UNKNOWN) {
      // Logs a fixed message before rejecting with str00cb.
      Logger.info(decodeString(1889, 1912, -1752));
      throw new CurlParseException(R.string.str00cb);
    }
    // A null from HttpMethod.parse is mapped to GET here instead of being rejected.
    capturedRequest.method = method != null ? method : HttpMethod.GET;

    // Parse headers
    final List<HttpHeader> headers = parseHeaders(commandLine);

    // Each default below is added only when findHeaderValue, which compares names
    // case-insensitively, finds no header of that name among those parsed from the command.
    if (findHeaderValue(headers, decodeString(1579, 1589, -3975)) == null) {
      final String optionValue = commandLine.getOptionValue(curlOption31.getOpt());
      // The value is the curlOption31 value if given and non-empty; otherwise a fixed prefix
      // followed by the app's version name from PackageUtils.
      headers.add(new HttpHeader(decodeString(1600, 1610, -8596), TextUtils.isEmpty(optionValue) ? (decodeString(1589, 1600, -5175) + PackageUtils.getVersionName(App.getInstance())) : optionValue));
    }

    if (findHeaderValue(headers, decodeString(1610, 1614, -9351)) == null) {
      try {
        // The value is the host part of the URL. A URL that java.net.URL cannot parse leaves this
        // header out without failing the command.
        headers.add(new HttpHeader(decodeString(1614, 1618, -3175), new URL(url).getHost()));
      } catch (MalformedURLException e) {
        // Go on without this header.
      }
    }

    if (findHeaderValue(headers, decodeString(1618, 1633, -3976)) == null) {
      // Added only when the curlOption5 flag is present.
      if (commandLine.hasOption(curlOption5.getOpt())) {
        headers.add(new HttpHeader(decodeString(1633, 1648, -4787), decodeString(1648, 1661, -1551)));
      }
    }

    if (findHeaderValue(headers, decodeString(1661, 1667, -5328)) == null) {
      // Added with a fixed value whenever the command supplies no header of that name.
      headers.add(new HttpHeader(decodeString(1667, 1673, -2777), decodeString(1673, 1676, -10099)));
    }

    // The headers from here to the end of this block are appended without a lookup, so they can
    // sit next to a same-named header from parseHeaders.
    if (commandLine.hasOption(curlOption9.getOpt())) {
      // Set to the form MIME type because buildRequestBody URL-encodes curlOption9 values.
      headers.add(new HttpHeader(decodeString(1676, 1688, -3181), MimeType.FORM.mimeType()));
    }
    if (commandLine.hasOption(curlOption18.getOpt())) {
      headers.add(new HttpHeader(decodeString(1688, 1698, -4399), decodeString(1698, 1703, -5810)));
    }
    if (commandLine.hasOption(curlOption10.getOpt())) {
      // An empty value adds nothing.
      String value = commandLine.getOptionValue(curlOption10.getOpt());
      if (!TextUtils.isEmpty(value)) {
        headers.add(new HttpHeader(decodeString(1703, 1711, -8270), value));
      }
    }
    if (commandLine.hasOption(curlOption22.getOpt())) {
      String arg = commandLine.getOptionValue(curlOption22.getOpt());
      // The value is a fixed prefix followed by the Base64 form of the option value, computed by
      // StringCodec.
      headers.add(new HttpHeader(decodeString(1711, 1730, -6283), decodeString(1730, 1736, -4064) + StringCodec.encodeBase64(arg)));
    } else if (commandLine.hasOption(curlOption21.getOpt())) {
      String arg = commandLine.getOptionValue(curlOption21.getOpt());
      if (arg.contains(decodeString(1736, 1737, -710))) {
        headers.add(new HttpHeader(decodeString(1737, 1756, -7389), decodeString(1756, 1762, -3244) + StringCodec.encodeBase64(arg.replaceFirst(decodeString(1762, 1770, -1745), "").split(decodeString(1770, 1771, -5145))[0])));
      }
    }
    // The list is stored by reference, so the length header added further down also lands in
    // capturedRequest.reqHeaders.
    capturedRequest.reqHeaders = headers;

    // A body is built only for methods that HttpMethod.permitsRequestBody allows. For other methods the
    // body options are accepted but ignored.
    if (HttpMethod.permitsRequestBody(capturedRequest.method)) {
      // Null means no body option was given, or curlOption7 gave no value; then no file is written
      // and no length header is added.
      final InputStream in = buildRequestBody(commandLine, headers);
      if (in != null) {
        // Bodies are copied into a subdirectory of the app's external cache dir; mkdirs runs only
        // when that directory does not exist yet.
        final File bodyDir = new File(App.getInstance().getExternalCacheDir(), decodeString(1771, 1775, -5775));
        if (bodyDir.exists() || bodyDir.mkdirs()) {
          // The file name is the current time in milliseconds.
          File target = new File(bodyDir, String.valueOf(System.currentTimeMillis()));
          FileOutputStream out = null;
          try {
            out = new FileOutputStream(target);
            // Any IOException from the copy becomes str00cd with its message. The finally block
            // closes both streams whether or not the copy worked, including a FileInputStream
            // opened for a file body.
            IoUtils.copy(in, out);
          } catch (IOException e) {
            throw new CurlParseException(R.string.str00cd, e.getMessage());
          } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
          }
          capturedRequest.reqBodyPath = target.getPath();
          // The offset is 0 because the file holds only the body.
          capturedRequest.reqBodyOffset = 0;
        } else {
          // The input is closed here too, because the finally above is not reached on this path.
          IoUtils.closeQuietly(in);
          throw new CurlParseException(R.string.str00cd, decodeString(1775, 1792, -8923));
        }
      }
    }

    if (capturedRequest.reqBodyPath != null) {
      String declaredLength = null;
      String transferEncoding = null;
      // The loop does not stop at a match, so if a name appears twice, the last value is used.
      for (HttpHeader header : capturedRequest.reqHeaders) {
        if (decodeString(1792, 1809, -7560).equalsIgnoreCase(header.name)) {
          transferEncoding = header.value;
        } else if (decodeString(1809, 1823, -8315).equalsIgnoreCase(header.name)) {
          declaredLength = header.value;
        }
      }
      // Declare the body length when no header gives it.
      if (declaredLength == null && (transferEncoding == null || !TransferEncoding.implicitLength(transferEncoding))) {
        // For example, a 3-byte body with neither header gets a length header of 3, while a
        // transfer encoding for which TransferEncoding.implicitLength returns true suppresses the
        // header.
        long reqBodyLength = 0;
        File file = new File(capturedRequest.reqBodyPath);
        if (file.exists()) {
          // A missing file yields a length of 0 rather than an error.
          reqBodyLength = file.length();
        }
        capturedRequest.reqHeaders.add(new HttpHeader(decodeString(1823, 1837, -5255), String.valueOf(reqBodyLength)));
      }
    }

    // Seconds given as an option value, stored in milliseconds
    if (commandLine.hasOption(curlOption6.getOpt())) {
      // For example, 2.5 becomes 2500 ms, while 0.0004 becomes 0 after the int cast and is
      // ignored, as is any negative value, so the CapturedRequest timeout stays as it was. Very
      // large values saturate at Integer.MAX_VALUE through the float-to-int cast.
      String s = commandLine.getOptionValue(curlOption6.getOpt());
      if (!TextUtils.isEmpty(s)) {
        float sec = IntParser.parseFloat(s);
        int ms = (int) (sec * 1000.0f);
        if (ms > 0) {
          capturedRequest.timeoutMillis = ms;
        }
      }
    }

    // Parse the TLS protocol
    {
      // If several of these options are present, the first match in this order sets the TLS protocol.
      // curlOption25 and curlOption24 share one TLS protocol.
      String tlsProtocol = null;
      if (commandLine.hasOption(curlOption27.getOpt())) {
        tlsProtocol = decodeString(1837, 1849, -1386);
      } else if (commandLine.hasOption(curlOption26.getOpt())) {
        tlsProtocol = decodeString(1849, 1861, -1689);
      } else if (commandLine.hasOption(curlOption25.getOpt()) || commandLine.hasOption(curlOption24.getOpt())) {
        tlsProtocol = decodeString(1877, 1889, -2402);
      } else if (commandLine.hasOption(curlOption28.getOpt())) {
        tlsProtocol = decodeString(1861, 1869, -8661);
      } else if (commandLine.hasOption(curlOption29.getOpt())) {
        tlsProtocol = decodeString(1869, 1877, -6126);
      }
      if (tlsProtocol != null) {
        // The chosen string goes through FormatUtils.unescape before it is stored.
        capturedRequest.tlsProtocol = FormatUtils.unescape(tlsProtocol);
      }
    }

    return capturedRequest;
  }

  /**
   * Builds the body stream from at most one source, checked in the order curlOption7, curlOption8,
   * curlOption9, curlOption11; a later option present next to an earlier one is ignored. Returns
   * null when none is present. The caller owns the stream and closes it.
   */
  private static InputStream buildRequestBody(org.apache.commons.cli.CommandLine commandLine, List<HttpHeader> headers) throws CurlParseException {
    // Parse request body
    InputStream body = null;
    if (commandLine.hasOption(curlOption7.getOpt())) {
      // The charset comes from the media type of the header found under one name, if that header
      // names a charset, and falls back to UTF-8. The lookup reads the list after parseCurl has
      // added its default headers.
      MediaType type = MediaType.parse(findHeaderValue(headers, decodeString(1917, 1929, -5112)));
      Charset charset = type != null ? type.charset() : null;
      if (charset == null) {
        charset = StandardCharsets.UTF_8;
      }
      String postBody = commandLine.getOptionValue(curlOption7.getOpt());
      if (postBody != null) {
        // A null option value leaves body null, which means no body.
        body = new ByteArrayInputStream(postBody.getBytes(charset));
      }
    } else if (commandLine.hasOption(curlOption8.getOpt())) {
      body = readBodyFromFileOrText(commandLine);
    } else if (commandLine.hasOption(curlOption9.getOpt())) {
      // Every occurrence of the option is collected, one value per occurrence, and they are joined
      // below in command order.
      String[] dataSegment = commandLine.getOptionValues(curlOption9.getOpt());

      StringBuilder postData = new StringBuilder();
      for (String item : dataSegment) {
        String encoded;
        // A leading prefix char is stripped once before the item is encoded.
        if (item.startsWith(decodeString(1929, 1930, -4683))) {
          item = item.substring(1);
        }
        if (item.indexOf('=') != -1) {
          // Encode value only
          String value = item.substring(item.indexOf('=') + 1);
          // Only the text after the first '=' is URL-encoded; the name part, including the '=', is
          // kept as given. For example, the item a=b c becomes a=b+c, since URLEncoder writes a
          // space as '+'.
          encoded = item.substring(0, item.indexOf('=') + 1) + urlEncode(value, Charset.defaultCharset());
        } else if (item.contains(decodeString(1930, 1931, -7323))) {
          // An item without '=' that contains a certain char is rejected with str00c3.
          throw new CurlParseException(R.string.str00c3, decodeString(1932, 1945, -4830));
        } else {
          encoded = urlEncode(item, Charset.defaultCharset());
        }
        if (encoded != null) {
          // Each item is followed by a separator, and the separator after the last item is removed
          // once the loop ends.
          postData.append(encoded).append(decodeString(1931, 1932, -9841));
        }
      }
      postData.deleteCharAt(postData.length() - 1);

      // getBytes without a charset uses the platform default.
      body = new ByteArrayInputStream(postData.toString().getBytes());
    } else if (commandLine.hasOption(curlOption11.getOpt())) {
      body = readRawBody(commandLine);
    }
    return body;
  }

  /**
   * Builds command text from a stored capture by filling a RequestDumper. The header list is
   * copied, so the dumper's list is separate from the record's list. The body file and its offset
   * are passed only when the record has a body path.
   */
  public static String toCurlCommand(HttpCaptureRecord record) {
    RequestDumper dumper = new RequestDumper(record.getUrl());
    dumper.method = record.getMethod();
    List<? extends HttpHeader> reqHeaders = record.getReqHeaders();
    dumper.headers = reqHeaders == null ? new ArrayList<>() : new ArrayList<>(reqHeaders);
    if (record.getReqFilePath() != null) {
      String path = record.getReqFilePath();
      long bodyOffset = record.getReqBodyOffset();
      dumper.bodyFile = new File(path);
      dumper.bodyOffset = bodyOffset;
    }

    List<String> lines = new ArrayList<>();
    if (record.getReqProtocol() == HttpProtocol.HTTP_2) {
      // HTTP/2 captures add one extra fixed line to the dump.
      lines.add(decodeString(1945, 1952, -6360));
    }
    dumper.extraLines = lines;

    return dumper.dump();
  }

  /**
   * Uses the Charset's name with URLEncoder; an UnsupportedEncodingException becomes str00cd.
   */
  private static String urlEncode(String str, Charset charset) throws CurlParseException {
    try {
      return URLEncoder.encode(str, charset.name());
    } catch (UnsupportedEncodingException e) {
      throw new CurlParseException(R.string.str00cd, e.getMessage());
    }
  }

  /**
   * Returns the value of the first header whose name matches case-insensitively, or null when none
   * does; a header with a null name would throw.
   */
  private static String findHeaderValue(List<HttpHeader> headers, String name) {
    for (HttpHeader header : headers) {
      if (header.name.equalsIgnoreCase(name)) {
        return header.value;
      }
    }
    return null;
  }

  /**
   * Turns each curlOption12 value into a header. Values without ':' are skipped without an error.
   * An absent option gives a new empty list, which the caller then fills with defaults.
   */
  private static List<HttpHeader> parseHeaders(org.apache.commons.cli.CommandLine commandLine) {
    String[] headers = commandLine.getOptionValues(curlOption12.getOpt());
    if (headers == null || headers.length == 0) {
      return new ArrayList<>();
    }
    List<HttpHeader> headerList = new ArrayList<>();
    for (String str : headers) {
      if (str.indexOf(':') != -1) {
        // String.split drops trailing empty parts, so text with nothing after the last split char
        // yields an empty value.
        String[] elements = str.split(decodeString(1952, 1953, -782));

        // The name is the first part, trimmed and with four patterns removed; a name left empty
        // drops the whole header.
        final String name = elements[0].trim()
            .replaceAll(decodeString(1953, 1955, -8080), "")
            .replaceAll(decodeString(1955, 1958, -1081), "")
            .replaceAll(decodeString(1958, 1961, -9037), "")
            .replaceAll(decodeString(1961, 1964, -1198), "");

        if (!TextUtils.isEmpty(name)) {
          StringBuilder sb = new StringBuilder();
          // All parts after the first are joined with a one-char separator, so a value made of
          // several parts is kept whole rather than cut at its first part.
          for (int i = 1; i < elements.length; i++) {
            sb.append(elements[i]);
            if (i != elements.length - 1) {
              sb.append(decodeString(1964, 1965, -5309));
            }
          }
          String value = sb.toString();
          // One trailing char of either of two kinds is removed, once only.
          if (value.endsWith(decodeString(1965, 1966, -8402)) || value.endsWith(decodeString(1966, 1967, -3075))) {
            sb.deleteCharAt(sb.length() - 1);
            value = sb.toString();
          }
          headerList.add(new HttpHeader(name, value));
        }
      }
    }
    return headerList;
  }

  /**
   * Joins all curlOption11 values with a separator; each value must contain a certain char, or the
   * command fails with str00c8 naming that value. Returns null when the option has no values.
   */
  private static InputStream readRawBody(org.apache.commons.cli.CommandLine commandLine) throws CurlParseException {
    String[] values = commandLine.getOptionValues(curlOption11.getOpt());
    if (values == null || values.length == 0) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (String str : values) {
      if (str.contains(decodeString(1967, 1968, -3843))) {
        sb.append(str).append(decodeString(1968, 1969, -10067));
      } else {
        throw new CurlParseException(R.string.str00c8, str);
      }
    }
    // Removes the separator appended after the last value.
    sb.deleteCharAt(sb.length() - 1);
    return new ByteArrayInputStream(sb.toString().getBytes());
  }

  /** Registers the option in the shared option set. */
  private static org.apache.commons.cli.Option registerOption(org.apache.commons.cli.Option option) {
    // A required option's key is removed from the required list before being added again, so the
    // list holds each key once, at the position of its latest registration. The last option
    // registered under a key wins.
    optionRegistry.addOption(option);
    // Returning the argument lets each static assignment register and store the option in one
    // expression.
    return option;
  }

  /**
   * A value starting with '@' names a file: the rest, trimmed, is opened as a FileInputStream, and
   * a missing file becomes str00cd. Any other value is the body itself, encoded with the platform
   * default charset.
   */
  private static InputStream readBodyFromFileOrText(org.apache.commons.cli.CommandLine commandLine) throws CurlParseException {
    final String postData = commandLine.getOptionValue(curlOption8.getOpt());
    if (postData.indexOf('@') == 0) {
      try {
        return new FileInputStream(postData.substring(1).trim());
      } catch (FileNotFoundException e) {
        throw new CurlParseException(R.string.str00cd, e.getMessage());
      }
    }
    return new ByteArrayInputStream(postData.getBytes());
  }

  /**
   * Collects group 1 of each successive match. Empty text gives an empty list, which later fails
   * at the URL step with str00c9.
   */
  private static List<String> extractTokens(String text) {
    Matcher matcher = tokenPattern.matcher(text);

    List<String> tokens = new ArrayList<>();
    while (matcher.find()) {
      tokens.add(matcher.group(1));
    }

    return tokens;
  }

  /**
   * Options built in the static block, in numeric order. parseCurl and its helpers read
   * curlOption5 to 13, 18, 21, 22, 24 to 29, 31 and 34 to 36; the others are registered so
   * DefaultParser accepts them, and this class reads nothing from them.
   */
  private static final org.apache.commons.cli.Option curlOption1;
  private static final org.apache.commons.cli.Option curlOption2;
  private static final org.apache.commons.cli.Option curlOption3;
  private static final org.apache.commons.cli.Option curlOption4;
  private static final org.apache.commons.cli.Option curlOption5;
  private static final org.apache.commons.cli.Option curlOption6;
  private static final org.apache.commons.cli.Option curlOption7;
  private static final org.apache.commons.cli.Option curlOption8;
  private static final org.apache.commons.cli.Option curlOption9;
  private static final org.apache.commons.cli.Option curlOption10;
  private static final org.apache.commons.cli.Option curlOption11;
  private static final org.apache.commons.cli.Option curlOption12;
  private static final org.apache.commons.cli.Option curlOption13;
  private static final org.apache.commons.cli.Option curlOption14;
  private static final org.apache.commons.cli.Option curlOption15;
  private static final org.apache.commons.cli.Option curlOption16;
  private static final org.apache.commons.cli.Option curlOption17;
  private static final org.apache.commons.cli.Option curlOption18;
  private static final org.apache.commons.cli.Option curlOption19;
  private static final org.apache.commons.cli.Option curlOption20;
  private static final org.apache.commons.cli.Option curlOption21;
  private static final org.apache.commons.cli.Option curlOption22;
  private static final org.apache.commons.cli.Option curlOption23;
  private static final org.apache.commons.cli.Option curlOption24;
  private static final org.apache.commons.cli.Option curlOption25;
  private static final org.apache.commons.cli.Option curlOption26;
  private static final org.apache.commons.cli.Option curlOption27;
  private static final org.apache.commons.cli.Option curlOption28;
  private static final org.apache.commons.cli.Option curlOption29;
  private static final org.apache.commons.cli.Option curlOption30;
  private static final org.apache.commons.cli.Option curlOption31;
  private static final org.apache.commons.cli.Option curlOption32;
  private static final org.apache.commons.cli.Option curlOption33;
  private static final org.apache.commons.cli.Option curlOption34;
  private static final org.apache.commons.cli.Option curlOption35;
  private static final org.apache.commons.cli.Option curlOption36;

  static {
    // optionRegistry is declared above this block, so it already exists when registerOption runs.
    // Options are registered in field order. A later option with the same key replaces the earlier
    // one in the option set, so the order matters if keys repeat.
    org.apache.commons.cli.Option.Builder builder;

    // Each option follows the same pattern: short name, long name, description, not required, then
    // whether it takes an argument; an argument name, where set, only affects help text.
    builder = org.apache.commons.cli.Option.builder(decodeString(131, 132, 6247));
    builder.longOpt(decodeString(132, 140, 715));
    builder.desc(decodeString(140, 151, 10400));
    builder.required(false);
    builder = builder.hasArg(true);
    // Options 1 to 4, 15 and 16 call desc a second time; Option.Builder keeps only the last value.
    builder.desc(decodeString(151, 164, 6747));
    // required(false) on every option means DefaultParser never raises a missing-option error.
    curlOption1 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(164, 170, 4112));
    builder.longOpt(decodeString(170, 176, 8088));
    builder.desc(decodeString(176, 190, 6026));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.desc(decodeString(190, 197, 2487));
    curlOption2 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(197, 198, 7093));
    builder.longOpt(decodeString(198, 202, 5522));
    builder.desc(decodeString(202, 220, 11162));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.desc(decodeString(220, 235, 1695));
    curlOption3 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(235, 237, 419));
    builder.longOpt(decodeString(237, 246, 10299));
    builder.desc(decodeString(246, 262, 5198));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.desc(decodeString(262, 281, 1496));
    curlOption4 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(281, 291, 6754));
    builder.longOpt(decodeString(291, 301, 3247));
    builder.desc(decodeString(301, 328, 2702));
    builder.required(false);
    // hasArg(false) makes this a flag, so hasOption is all that parseCurl checks for it.
    curlOption5 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(328, 331, 4645));
    builder.longOpt(decodeString(331, 346, 4981));
    builder.desc(decodeString(346, 381, 11035));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.argName(decodeString(381, 388, 11878));
    // One argument per occurrence; parseCurl reads it with getOptionValue, which returns the
    // first.
    curlOption6 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(388, 389, 10317));
    builder.longOpt(decodeString(389, 393, 356));
    builder.desc(decodeString(393, 397, 6512));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.argName(decodeString(397, 404, 11473));
    curlOption7 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(404, 414, 7871));
    builder.longOpt(decodeString(414, 425, 7253));
    builder.desc(decodeString(425, 446, 2975));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.argName(decodeString(446, 453, 6561));
    curlOption8 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(453, 466, 11502));
    builder.longOpt(decodeString(466, 480, 1447));
    builder.desc(decodeString(480, 497, 11355));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.argName(decodeString(497, 504, 7363));
    // Repeating this option adds values, read together through getOptionValues in
    // buildRequestBody.
    curlOption9 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(504, 505, 4955));
    builder.longOpt(decodeString(505, 513, 7086));
    builder.desc(decodeString(513, 529, 1525));
    builder.required(false);
    curlOption10 = registerOption(builder.hasArg(true).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(529, 530, 205));
    builder.longOpt(decodeString(530, 534, 7154));
    builder.desc(decodeString(534, 558, 12213));
    builder.required(false);
    curlOption11 = registerOption(builder.hasArg(true).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(558, 559, 1156));
    builder.longOpt(decodeString(559, 565, 1636));
    builder.desc(decodeString(565, 571, 6277));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.argName(decodeString(571, 582, 4713));
    // Each occurrence of this option contributes one value to parseHeaders.
    curlOption12 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(582, 583, 626));
    builder.longOpt(decodeString(583, 590, 4673));
    builder.desc(decodeString(590, 601, 4455));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.argName(decodeString(601, 607, 342));
    // Its value goes to HttpMethod.parse and overrides the method implied by body options.
    curlOption13 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(607, 608, 12210));
    builder.longOpt(decodeString(608, 615, 728));
    builder.desc(decodeString(615, 659, 2989));
    builder.required(false);
    curlOption14 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(659, 662, 6629));
    builder.longOpt(decodeString(662, 665, 11177));
    builder.desc(decodeString(665, 668, 5350));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.desc(decodeString(668, 671, 617));
    curlOption15 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(671, 673, 7195));
    builder.longOpt(decodeString(673, 681, 3272));
    builder.desc(decodeString(681, 689, 6263));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.desc(decodeString(689, 708, 1153));
    curlOption16 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(708, 709, 3866));
    builder.longOpt(decodeString(709, 717, 6436));
    builder.desc(decodeString(717, 754, 1093));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.argName(decodeString(754, 761, 1041));
    curlOption17 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(761, 772, 12015));
    builder.longOpt(decodeString(772, 784, 6578));
    builder.desc(decodeString(784, 823, 5038));
    builder.required(false);
    curlOption18 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(823, 827, 2135));
    builder.longOpt(decodeString(827, 831, 4443));
    builder.desc(decodeString(831, 840, 8183));
    builder.required(false);
    curlOption19 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(840, 841, 7876));
    builder.longOpt(decodeString(841, 847, 7396));
    builder.desc(decodeString(847, 860, 1886));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.argName(decodeString(860, 864, 281));
    curlOption20 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(864, 865, 3339));
    builder.longOpt(decodeString(865, 870, 10468));
    builder.desc(decodeString(870, 898, 11740));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.argName(decodeString(898, 945, 56));
    // Its presence makes parseCurl reject the command right after parsing.
    curlOption21 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(945, 946, 2987));
    builder.longOpt(decodeString(946, 956, 1398));
    builder.desc(decodeString(956, 980, 3098));
    builder.required(false);
    builder = builder.hasArg(true);
    builder.argName(decodeString(980, 995, 6444));
    // Its value is Base64-encoded into a header by parseCurl.
    curlOption22 = registerOption(builder.build());

    builder = org.apache.commons.cli.Option.builder(decodeString(995, 998, 1494));
    builder.longOpt(decodeString(998, 1001, 8052));
    builder.desc(decodeString(1001, 1029, 4181));
    builder.required(false);
    curlOption23 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1029, 1030, 7972));
    builder.longOpt(decodeString(1030, 1035, 12271));
    builder.desc(decodeString(1035, 1053, 7217));
    builder.required(false);
    // TLS flags 24 to 29 are read by parseCurl in a fixed priority order, where 24 and 25 map to
    // the same string.
    curlOption24 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1053, 1059, 6335));
    builder.longOpt(decodeString(1059, 1066, 4088));
    builder.desc(decodeString(1066, 1083, 5067));
    builder.required(false);
    curlOption25 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1083, 1089, 7269));
    builder.longOpt(decodeString(1089, 1096, 705));
    builder.desc(decodeString(1096, 1113, 926));
    builder.required(false);
    curlOption26 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1113, 1119, 1822));
    builder.longOpt(decodeString(1119, 1126, 11918));
    builder.desc(decodeString(1126, 1143, 11343));
    builder.required(false);
    curlOption27 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1143, 1144, 1785));
    builder.longOpt(decodeString(1144, 1149, 5144));
    builder.desc(decodeString(1149, 1164, 7453));
    builder.required(false);
    curlOption28 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1164, 1165, 12137));
    builder.longOpt(decodeString(1165, 1170, 12104));
    builder.desc(decodeString(1170, 1185, 5612));
    builder.required(false);
    curlOption29 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1185, 1186, 3648));
    builder.longOpt(decodeString(1186, 1194, 10301));
    builder.desc(decodeString(1194, 1208, 7302));
    builder.required(false);
    curlOption30 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1208, 1209, 4014));
    builder.longOpt(decodeString(1209, 1219, 1235));
    builder.desc(decodeString(1219, 1229, 3201));
    builder.required(false);
    // Its value replaces the default header value built from the app version.
    curlOption31 = registerOption(builder.hasArg(true).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1229, 1230, 4788));
    builder.longOpt(decodeString(1230, 1237, 11835));
    builder.desc(decodeString(1237, 1268, 922));
    builder.required(false);
    curlOption32 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1268, 1269, 2969));
    builder.longOpt(decodeString(1269, 1276, 3925));
    builder.desc(decodeString(1276, 1309, 11760));
    builder.required(false);
    curlOption33 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1309, 1310, 2498));
    builder.longOpt(decodeString(1310, 1317, 3776));
    builder.desc(decodeString(1317, 1333, 728));
    builder.required(false);
    // Protocol flags 34 to 36; when several are present, 36 wins over 35, and 35 over 34.
    curlOption34 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1333, 1339, 4471));
    builder.longOpt(decodeString(1339, 1346, 3106));
    builder.desc(decodeString(1346, 1362, 2871));
    builder.required(false);
    curlOption35 = registerOption(builder.hasArg(false).build());

    builder = org.apache.commons.cli.Option.builder(decodeString(1362, 1367, 5140));
    builder.longOpt(decodeString(1367, 1372, 5781));
    builder.desc(decodeString(1372, 1386, 755));
    builder.required(false);
    // Registered last; adding an option anywhere in this block leaves the others unchanged unless
    // its key repeats one already registered.
    curlOption36 = registerOption(builder.hasArg(false).build());
  }
}
