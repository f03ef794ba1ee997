package app.lexer;

import app.SourceContext;
import java.io.IOException;
import java.io.Reader;

final class Lexer
{
    private static short[] data = {339, 347, 344, 334, 334, 347, 346, 334, 346, 335, 346, 330, 346, 333, 346, 339, 345,
            347, 346, 329, 346, 350, 346, 349, 346, 378, 346, 324, 346, 351, 346, 379, 346, 348, 346, 320, 346, 327,
            338, 345, 346, 344, 346, 347, 346, 383, 346, 376, 346, 377, 346, 325, 346, 347, 346, 341, 345, 346, 346,
            323, 346, 343, 346, 342, 345, 346, 346, 322, 345, 346, 346, 340, 346, 326, 346, 332, 344, 346, 346, 337,
            346, 331, 346, 338, 346, 336, 346, 321, 351, 346, 351, 347, 346, 328, 346, 347, 321, 346, -290, 347, 3549,
            3548, 3549, 3549, 3549, 3550, 3549, 3551, 3549, 3544, 3549, 3545, 3549, 3546, 3549, 3547, 3549, 3548, 3550,
            3550, 3549, 3540, 3549, 3548, 3549, 3541, 3549, 3548, 3549, 3542, 3549, 3543, 3549, 3536, 3549, 3537, 3549,
            3538, 3549, 3539, 3549, 3532, 3549, 3549, 3549, 3533, 3549, 3550, 3549, 3534, 3549, 3548, 3549, 3535, 3549,
            3548, 3549, 3550, 3551, 3548, 3550, 3550, 3545, 3548, 3549, 3528, 3549, 3529, 3549, 3530, 3549, 3550, 3549,
            3548, 3549, 3531, 3549, 3548, 3549, 3534, 3550, 3548, 3549, 3524, 3549, 3548, 3550, 3550, 3540, 3548, 3549,
            3531, 3549, 3548, 3549, 3525, 3549, 3548, 3549, 3526, 3540, 3548, 3549, 3527, 3550, 3548, 3549, 3525, 3550,
            3548, 3549, 3520, 3544, 3548, 3549, 3521, 3551, 3548, 3549, 3521, 3549, 3548, 3549, 3522, 3549, 3548, 2725,
            2725, 2725, 2688, 2725, 2799, 2725, 2762, 2725, 2609, 2725, 2609, 2725, 2609, 2725, 2609, 2725, 2588, 2725,
            2683, 2725, 2982, 2725, 2609, 2725, 2957, 2725, 2609, 2725, 3048, 2725, 2609, 2725, 2609, 2725, 2609, 2725,
            2609, 2725, 3031, 2725, 2609, 2725, 2866, 2725, 2841, 2725, 2609, 2725, 2884, 2725, 2211, 2725, 2190, 2725,
            2609, 2725, 2293, 2725, 2256, 2725, 2111, 2725, 2074, 2725, 2113, 2725, 2476, 2725, 2443, 2725, 2550, 2725,
            2525, 2725, 2360, 2725, 2407, 2725, 2370, 2725, 2609, 2725, 2609, 2725, 2609, 2725, 3753, 2725, 3732, 2725,
            3827, 2725, 3806, 2725, 3589, 2725, 3680, 2725, 3663, 2725, 2074, 2725, 4010, 2725, 3985, 2725, 4092, 2725,
            4059, 2725, 3846, 2725, 3949, 2725, 3912, 2725, 3255, 2725, 3218, 2725, 3321, 2725, 3108, 2725, 2609, 2725,
            3075, 2725, 3182, 2725, 3182, 2725, 3753, 2725, 3157, 2725, 3504, 2725, 3487, 2725, 3578, 2725, 3361, 2725,
            3340, 2725, 3435, 2725, 3414, 2725, 701, 2725, 701, 2725, 664, 2725, 711, 2725, 546, 2725, 521, 2725, 2609,
            2725, 628, 2725, 595, 2725, 958, 2725, 997, 2725, 960, 2725, 815, 2725, 778, 2725, 881, 2725, 2609, 2725,
            860, 2725, 187, 2725, 187, 5458, 5459, 5458, 5456, 5458, 5463, 5458, 5462, 5458, 5461, 5458, 5460, 5458,
            5467, 5458, 5459, 5458, 5466, 5458, 5465, 5456, 5456, 5458, 5464, 5456, 5456, 5458, 5471, 5458, 5470, 5457,
            5459, 5458, 5469, 5458, 5468, 5463, 5456, 5458, 5443, 5458, 5463, 5458, 5456, 5458, 5459, 5458, 5442, 5458,
            5441, 5458, 5440, 5458, 5447, 5458, 5446, 5458, 5445, 5442, 5444, 5458, 5451, 5440, 5444, 5458, 5459, 5458,
            5450, 5458, 5449, 5458, 5448, 5458, 5459, 5458, 5455, 5457, 5459, 5458, 5454, 5467, 5450, 5457, 5459, 5458,
            5453, 5458, 5452, 5457, 5459, 5463, 5450, 5458, 5459, 5458, 5449, 5458, 5450, 5466, 5459, 5458, 5463, 5463,
            5459, 5458, 5491, 5447, 5459, 5458, 5463, 5501, 5459, 5458, 5490, 5460, 5459, 5467, 5490, 5461, 5459, 5463,
            5490, 5457, 5459, 5458, 5490, 5467, 5459, 5458, 5450, 5458, 5449, 5458, 5448, 5458, 5459, 5458, 5455, 5457,
            5459, 5458, 5454, 5458, 5450, 5458, 5489, 5461, 5450, 5457, 5459, 5458, 5453, 5458, 5452, 5457, 5459, 5463,
            5450, 5458, 5459, 5458, 5449, 5458, 5450, 5467, 5459, 5458, 5450, 5458, 5449, 5458, 5448, 5458, 5459, 5458,
            5455, 5457, 5459, 5458, 5454, 5462, 5450, 5458, 5488, 5457, 5450, 5457, 5459, 5458, 5453, 5458, 5452, 5457,
            5459, 5463, 5450, 5458, 5459, 5458, 5449, 5458, 5450, 5460, 5459, 5441, 5470, 5458, 5495, 5441, 5470, 5465,
            5459, 5458, 5494, 5471, 5459, 5458, 5493, 5458, 5492, 5458, 5459, 5458, 5499, 5502, 5459, 5458, 5498, 5488,
            5459, 5458, 5497, 5458, 5496, 5458, 5459, 5442, 5444, 5458, 5459, 5440, 5444, 5458, 5459, 5458, 5503, 5458,
            5449, 5458, 5448, 5458, 5459, 5458, 5455, 5457, 5459, 5458, 5454, 5467, 5503, 5457, 5459, 5458, 5453, 5458,
            5452, 5457, 5459, 5463, 5503, 5458, 5459, 5458, 5449, 5458, 5503, 5467, 5459, 5458, 5453, 5458, 5449, 5458,
            5502, 5462, 5459, 5467, 5453, 5457, 5459, 5458, 5453, 5456, 5459, 5463, 5453, 5458, 5459, 5458, 5449, 5458,
            5453, 5467, 5459, 5458, 5501, 5461, 5459, 5458, 5500, 5467, 5501, 5461, 5459, 5463, 5501, 5457, 5459, 5458,
            5501, 5466, 5459, 5458, 5475, 5450, 5459, 5458, 5475, 5466, 5459, 5457, 5453, 5461, 5459, 5467, 5453, 5457,
            5459, 5458, 5453, 5456, 5459, 5463, 5453, 5458, 5459, 5457, 5453, 5467, 5459, 5458, 5474, 5461, 5459, 5458,
            5473, 5467, 5474, 5461, 5459, 5463, 5474, 5457, 5459, 5458, 5474, 5466, 5459, 5458, 5472, 5450, 5459, 5458,
            5472, 5466, 5459, 5458, 5479, 5458, 5475, 5458, 5448, 5463, 5459, 5458, 5454, 5467, 5479, 5461, 5459, 5463,
            5479, 5458, 5459, 5458, 5475, 5458, 5479, 5467, 5459, 5458, 5503, 5458, 5449, 5458, 5448, 5458, 5459, 5458,
            5455, 5457, 5459, 5458, 5454, 5457, 5503, 5458, 5478, 5462, 5503, 5457, 5459, 5458, 5453, 5458, 5452, 5457,
            5459, 5463, 5503, 5458, 5459, 5458, 5449, 5458, 5503, 5467, 5459, 5458, 5503, 5458, 5449, 5458, 5448, 5458,
            5459, 5458, 5455, 5457, 5459, 5458, 5454, 5461, 5503, 5458, 5477, 5458, 5503, 5457, 5459, 5458, 5453, 5458,
            5452, 5457, 5459, 5463, 5503, 5458, 5459, 5458, 5449, 5458, 5503, 5448, 5459, 5458, 5476, 5455, 5459, 5458,
            5483, 5488, 5459, 5458, 5482, 5457, 5459, 5458, 5481, 5500, 5459, 5458, 5480, 5450, 5459, 5458, 5487, 5444,
            5459, 5458, 5503, 5458, 5453, 5457, 5459, 5458, 5455, 5456, 5459, 5467, 5503, 5457, 5459, 5458, 5453, 5458,
            5452, 5457, 5459, 5463, 5503, 5458, 5459, 5458, 5453, 5458, 5503, 5467, 5459, 5458, 5486, 5461, 5459, 5458,
            5485, 5467, 5486, 5461, 5459, 5463, 5486, 5457, 5459, 5458, 5486, 5467, 5459, 5458, 5484, 5460, 5459, 5467,
            5484, 5461, 5459, 5463, 5484, 5457, 5459, 5458, 5484, 5467, 5459, 5458, 5501, 5460, 5459, 5467, 5501, 5461,
            5459, 5463, 5501, 5457, 5459, 5458, 5501, 5466, 5459, 5458, 5475, 5458, 5502, 5451, 5459, 5458, 5475, 5466,
            5459, 5458, 5395, 5458, 5394, 5462, 5459, 5458, 5393, 5467, 5395, 5461, 5459, 5463, 5395, 5458, 5459, 5458,
            5394, 5458, 5395, 5467, 5459, 5458, 5474, 5460, 5459, 5467, 5474, 5461, 5459, 5463, 5474, 5457, 5459, 5458,
            5474, 5466, 5459, 5458, 5475, 5458, 5448, 5463, 5459, 5458, 5454, 5440, 5459, 5458, 5475, 5466, 5459, 5458,
            5503, 5458, 5453, 5457, 5459, 5458, 5455, 5456, 5459, 5456, 5503, 5458, 5392, 5463, 5503, 5457, 5459, 5458,
            5453, 5458, 5452, 5457, 5459, 5463, 5503, 5458, 5459, 5458, 5453, 5458, 5503, 5467, 5459, 5458, 5503, 5458,
            5453, 5457, 5459, 5458, 5455, 5456, 5459, 5460, 5503, 5458, 5478, 5457, 5459, 5458, 5453, 5458, 5452, 5457,
            5459, 5463, 5503, 5458, 5459, 5458, 5453, 5458, 5503, 5467, 5459, 5458, 5399, 5461, 5459, 5458, 5398, 5467,
            5399, 5461, 5459, 5463, 5399, 5457, 5459, 5458, 5399, 5447, 5459, 5458, 5397, 5493, 5459, 5458, 5396, 5470,
            5459, 5458, 5397, 5495, 5459, 5458, 5403, 5490, 5459, 5458, 5402, 5450, 5459, 5458, 5401, 5445, 5459, 5458,
            5400, 5458, 5407, 5462, 5459, 5458, 5406, 5467, 5400, 5461, 5459, 5463, 5400, 5458, 5459, 5458, 5407, 5458,
            5400, 5467, 5459, 5458, 5486, 5460, 5459, 5467, 5486, 5461, 5459, 5463, 5486, 5457, 5459, 5458, 5486, 5466,
            5459, 5458, 5394, 5462, 5459, 5458, 5393, 5440, 5459, 5458, 5394, 5465, 5459, 5458, 5394, 5450, 5459, 5458,
            5394, 5466, 5459, 5458, 5405, 5458, 5404, 5458, 5379, 5463, 5459, 5458, 5378, 5467, 5405, 5461, 5459, 5463,
            5405, 5458, 5459, 5458, 5404, 5458, 5405, 5467, 5459, 5458, 5399, 5460, 5459, 5467, 5399, 5461, 5459, 5463,
            5399, 5457, 5459, 5458, 5399, 5448, 5459, 5458, 5377, 5452, 5459, 5458, 5397, 5490, 5459, 5458, 5376, 5472,
            5459, 5458, 5383, 5447, 5459, 5458, 5382, 5448, 5459, 5458, 5407, 5462, 5459, 5458, 5406, 5440, 5459, 5458,
            5407, 5465, 5459, 5458, 5407, 5450, 5459, 5458, 5407, 5465, 5459, 5458, 5404, 5458, 5379, 5463, 5459, 5458,
            5378, 5440, 5459, 5458, 5404, 5465, 5459, 5458, 5404, 5458, 5381, 5451, 5459, 5458, 5404, 5466, 5459, 5458,
            5380, 5461, 5459, 5458, 5387, 5467, 5380, 5461, 5459, 5463, 5380, 5457, 5459, 5458, 5380, 5466, 5459, 5458,
            5404, 5450, 5459, 5458, 5404, 5493, 5459, 5458, 5377, 5489, 5459, 5458, 5397, 5447, 5459, 5458, 5397, 5450,
            5459, 5458, 5386, 5461, 5459, 5458, 5385, 5467, 5386, 5461, 5459, 5463, 5386, 5457, 5459, 5458, 5386, 5467,
            5459, 5458, 5384, 5460, 5459, 5467, 5384, 5461, 5459, 5463, 5384, 5457, 5459, 5458, 5384, 5467, 5459, 5458,
            5380, 5460, 5459, 5467, 5380, 5461, 5459, 5463, 5380, 5457, 5459, 5458, 5380, 5467, 5459, 5458, 5391, 5458,
            5390, 5462, 5459, 5458, 5389, 5467, 5391, 5461, 5459, 5463, 5391, 5458, 5459, 5458, 5390, 5458, 5391, 5467,
            5459, 5458, 5386, 5460, 5459, 5467, 5386, 5461, 5459, 5463, 5386, 5457, 5459, 5458, 5386, 5466, 5459, 5458,
            5390, 5462, 5459, 5458, 5389, 5440, 5459, 5458, 5390, 5465, 5459, 5458, 5390, 5450, 5459, 5458, 5390, 5467,
            5459, 2305, 2362, 2367, 2363, 2339, 2362, 2420, 2365, 2362, 2336, 2353, 2342, 2362, 2357, 2360, 2420, 2343,
            2359, 2357, 2362, 2362, 2353, 2342, 2420, 2353, 2342, 2342, 2363, 2342, 11716, 11763, 11763, 11758, 11763,
            11707, 11681, 11746, 11758, 11764, 11757, 11749, 11681, 11759, 11758, 11765, 11681, 11756, 11744, 11765,
            11746, 11753, 11681, 11752, 11759, 11761, 11764, 11765, 7044, 7091, 7091, 7086, 7091, 7163, 7137, 7089,
            7092, 7090, 7081, 7075, 7072, 7074, 7082, 7137, 7095, 7072, 7085, 7092, 7076, 7137, 7094, 7072, 7090, 7137,
            7093, 7086, 7086, 7137, 7085, 7072, 7091, 7078, 7076, 1479, 1478, 1477, 1479, 1474, 1487, 1479, 1478, 1476,
            1479, 1479, 1487, 1479, 1478, 1479, 1487, 1479, 1478, 1474, 1487, 1479, 1479, 1479, 1487, 1476, 1479, 1479,
            1487, 1476, 1479, 1479, 1478, 1479, 1487, 1479, 1478, 1479, 1479, 1477, 1478, 1476, 1479, 1475, 1478, 1477,
            1487, 1479, 1479, 1479, 1478, 1479, 1479, 1479, 1478, 1479, 1479, 1476, 1478, 1479, 1479, 1479, 1478, 1476,
            1479, 1486, 1478, 1479, 1487, 1479, 1478, 1479, 1479, 1479, 1478, 1479, 1479, 1486, 1478, 1479, 1479, 1476,
            1478, 1479, 1479, 1476, 1478, 1479, 1487, 1474, 1478, 1479, 1479, 1477, 1478, 1479, 1487, 1479, 1478, 1479,
            1479, 1479, 1478};

    private static String decode(int s, int e, int k) {
        var chars = new char[e - s];
        for (int i = 0; i < e - s; i++) {
            chars[i] = (char) (data[s+i] ^ k);
        }
        return new String(chars);
    }

    private static final char[] charClasses;

    static {
        // Character classes are stored as runs of (count, value) char pairs.
        var s = decode(0, 100, 347);
        charClasses = new char[65536];
        for (int i = 0, p = 0; p < s.length(); ) {
            int runLength = s.charAt(p++);
            char value = s.charAt(p++);

            do {
                charClasses[i++] = value;
            } while (--runLength > 0);
        }
    }

    private static final int[] actionCodes;

    static {
        // Action codes are stored as runs of (count, value) char pairs.
        var s = decode(100, 226, 3548);
        actionCodes = new int[94];
        for (int i = 0, p = 0; p < s.length(); ) {
            int runLength = s.charAt(p++);
            int value = s.charAt(p++);

            do {
                actionCodes[i++] = value;
            } while (--runLength > 0);
        }
    }

    private static final int[] rowBase;

    static {
        // Each base value is stored as two chars: the high and the low 16 bits.
        var s = decode(226, 414, 2725);
        rowBase = new int[(414 - 226) / 2];
        for (int i = 0, p = 0; i < rowBase.length; i++) {
            rowBase[i] = s.charAt(p++) << 16 | s.charAt(p++);
        }
    }

    private static final int[] transitions;

    static {
        // Transitions are saved as runs of (count, value + 1) char pairs.
        // A stored value of 0 therefore becomes -1, which marks a missing transition.
        var s = decode(414, 1472, 5459);
        transitions = new int[2627];
        for (int i = 0, p = 0; p < s.length(); ) {
            int runLength = s.charAt(p++);
            int value = s.charAt(p++) - 1;

            do {
                transitions[i++] = value;
            } while (--runLength > 0);
        }
    }

    private static final String[] errorMessages = new String[] {
            decode(1472, 1501, 2388), decode(1501, 1529, 11649), decode(1529, 1564, 7105)
    };

    private static final int[] stateFlags;

    static {
        // State flags are stored as runs of (count, value) char pairs.
        var s = decode(1564, 1666, 1478);
        stateFlags = new int[94];
        for (int i = 0, p = 0; p < s.length(); ) {
            int runLength = s.charAt(p++);
            int value = s.charAt(p++);

            do {
                stateFlags[i++] = value;
            } while (--runLength > 0);
        }
    }

    private boolean eof;

    private int currentState;

    private int bufferLength;

    private int tokenStart;

    private int tokenEnd;

    private int scanPos;

    int offset;
    private int lineNumber;

    private boolean inIndentBlock;

    private int markPos;

    private int indentLevel = 0;

    private Reader input;
    SourceContext sourceContext;

    private char[] buffer = new char[1024 * 16];
    SymbolTable symbols;

    private boolean compacting = true;

    Lexer(Reader input) {
        this.input = input;
    }

    private boolean fillBuffer() throws IOException {

        if (tokenStart > 0) {
            System.arraycopy(buffer, tokenStart, buffer, 0, bufferLength -
                    tokenStart);
            bufferLength -= tokenStart;
            scanPos -= tokenStart;
            tokenEnd -= tokenStart;
            markPos -= tokenStart;
            tokenStart = 0;
        }

        if (scanPos >= buffer.length) {
            var tempBuffer = new char[scanPos * 2];
            System.arraycopy(buffer, 0, tempBuffer, 0, buffer.length);
            buffer = tempBuffer;
        }

        int len = input.read(buffer, bufferLength, buffer.length - bufferLength);
        if (len < 0) {
            return true;
        }
        bufferLength += len;
        return false;
    }

    private String tokenText() {
        return new String(buffer, tokenStart, tokenEnd - tokenStart);
    }

    public final Token nextToken() throws IOException, LexerException
    {
        int endPos = bufferLength;
        char[] b = buffer;
        char [] map = charClasses;
        int[] trans = transitions;
        int[] rowMap = rowBase;
        int[] flags = stateFlags;


        while (true) {
            int sPos = tokenStart;

            offset += tokenEnd - sPos;

            var lastWasCR = false;
            while (sPos < tokenEnd) {
                switch (b[sPos]) {
                    case '\n':

                        if (!lastWasCR) {
                            lineNumber++;
                        }
                        lastWasCR = false;
                    break;
                    case '\r':
                        lineNumber++;
                        lastWasCR = true;
                        break;
                    case '\u000b':
                    case '\f':
                    case '\u2028':
                    case '\u2029':
                    case '\u0085':
                        lineNumber++;
                        lastWasCR = false;
                        break;
                    default:
                        lastWasCR = false;
                }
                sPos++;
            }

            if (lastWasCR) {
                var realCR = false;
                if (tokenEnd < endPos) realCR = b[tokenEnd] == '\n';
                else if (!eof) {
                    var atEnd = fillBuffer(); sPos = tokenEnd; b = buffer; endPos = bufferLength; //assign again, since fillBuffer may change values
                    realCR = !atEnd && b[sPos] == '\n';
                }

                if (realCR) { // Deduplicate CR+LF
                    lineNumber--;
                }
            }

            tokenStart = tokenEnd;
            scanPos = tokenEnd;
            currentState = indentLevel;
            var lastAcceptState = -1;
            int c = -1;

            var lastAcceptPos = tokenEnd;
            while (true) {
                if (scanPos >= endPos) {
                    if (eof) { c = -1; break; }
                    else {
                        tokenEnd = lastAcceptPos;
                        var atEnd = fillBuffer();

                        lastAcceptPos = tokenEnd;
                        b = buffer;
                        endPos = bufferLength;
                        if (atEnd) { c = -1; break; }
                    }
                }

                c = b[scanPos++];

                int nextState = trans[rowMap[currentState] + map[c]];

                if (nextState == -1) break;
                currentState = nextState;
                // check for accept state
                if ((flags[currentState] & 1) == 1) {
                    // check for accept state with tail context
                    if ((flags[currentState] & 8) == 8) {
                        lastAcceptPos = scanPos;
                        lastAcceptState = currentState;
                        break;
                    }
                    lastAcceptPos = scanPos;
                    lastAcceptState = currentState;
                }

            }

            tokenEnd = lastAcceptPos;
            int action = lastAcceptState < 0 ? -1 : actionCodes[lastAcceptState];

            switch (action)
            {
                case 2 :
                    {  return new NameToken(tokenText(), sourceContext); }
                case 26 :
                    {  return new AnnotationToken(tokenText()); }
                case 4 :
                    {  return new OpenBraceToken(); }
                case 23 :
                    {  return new CommentToken(tokenText()); }
                case 19 :
                    {  return new CharLiteralToken(tokenText()); }
                case 5 :
                    {  return new CloseBraceToken(); }
                case 17 :
                    {  indentLevel=0; if(inIndentBlock){return new TextToken("");} }
                    break;
                case 3 :
                    {  return new NumberToken(tokenText()); }
                case 11 :
                    {  return new ColonToken(); }
                case 18 :
                    {  return new StringLiteralToken(tokenText()); }
                case 8 :
                    {  indentLevel = 1; inIndentBlock = true; }
                    break;
                case 6 :
                    {  return new SemicolonToken(); }
                case 28 :
                    {  return new LabelToken(tokenText()); }
                case 1 :
                    {  inIndentBlock=false; return new TextToken(tokenText()); }
                case 30 :
                    {  return new ImportToken(tokenText(), symbols); }
                case 25 :
                    {  return new TypeToken(tokenText(), symbols); }
                case 22 :
                    {  return new LeftBracketToken(); }
                case 20 :
                    {  return new LeftParenToken(); }
                case 13 :
                    {  return new PlusToken(); }
                case 27 :
                    {  return new IdentifierToken(tokenText()); }
                case 29 :
                    {  return new ModifierToken(tokenText(), symbols); }
                case 24 :
                    {  return new KeywordToken(tokenText()); }
                case 15 :
                    {  return new StarToken(); }
                case 16 :
                    {  return new SlashToken(); }
                case 7 :
                    {  return new CommaToken(); }
                case 21 :
                    {  return new RightParenToken(); }
                case 14 :
                    {  return new MinusToken(); }
                case 12 :
                    {  return new EqualsToken(); }
                case 10 :
                    {  return new DotToken(); }
                // matched input without a token: skip it
                case 9 :
                case 31 :
                case 32 :
                case 33 :
                case 34 :
                case 35 :
                case 36 :
                case 37 :
                case 38 :
                case 39 :
                case 40 :
                case 41 :
                case 42 :
                case 43 :
                case 44 :
                case 45 :
                case 46 :
                case 47 :
                case 48 :
                case 49 :
                case 50 :
                case 51 :
                case 52 :
                case 53 :
                case 54 :
                case 55 :
                case 56 :
                case 57 :
                case 58 :
                case 59 :
                case 60 :
                    break;
                default :
                    {
                        if (c == -1 && tokenStart == scanPos) { eof = true; return null; }

                        String message;
                        try {
                            message = errorMessages[1];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            message = errorMessages[0];
                        }
                        throw new Error(message);
                    }
            }
        }
    }
}
