/*
 * Label is a fixed set of eleven instances, each wrapping a string that is rebuilt at class
 * initialisation by decodeString from a slice of stringData and a per-constant key. The
 * constructor is private, so these constants are the only instances, and toString returns the
 * wrapped text unchanged.
 */
package app.settings;

public final class Label {

    private static short[] stringData = {6326,6302,6275,6279,6282,8030,8051,8048,8055,8062,390,445,421,426,429,442,6848,6893,6893,6894,6887,6883,6892,1634,1621,1621,1608,1621,11403,11440,11432,11424,11447,11436,11430,11428,11433,11493,11395,11434,11447,11432,11440,11433,11428,6355,6390,6371,6386,6327,6353,6392,6373,6394,6370,6395,6390,8155,8188,8186,8161,8166,8175,8104,8142,8167,8186,8165,8189,8164,8169,5813,5784,5784,5787,5778,5782,5785,5847,5809,5784,5765,5786,5762,5787,5782,11194,11155,11150,11153,11145,11152,11165,11228,11193,11150,11150,11155,11150,2043,2014,1995,2010};

    /**
     * stringData is declared above the constants, so Java's textual order of static initialisers
     * fills it before any decodeString call runs; moving it below would make these calls read a
     * null array.
     */
    public static final Label VALUE_1= new Label(decodeString(0,5,6387));
    public static final Label VALUE_2= new Label(decodeString(5,10,7954));
    public static final Label VALUE_3= new Label(decodeString(10,16,456));
    public static final Label VALUE_4= new Label(decodeString(16,23,6786));
    public static final Label VALUE_5= new Label(decodeString(23,28,1575));
    public static final Label VALUE_6= new Label(decodeString(28,45,11461));
    public static final Label VALUE_7= new Label(decodeString(45,57,6295));
    public static final Label VALUE_8= new Label(decodeString(57,71,8072));
    public static final Label VALUE_9= new Label(decodeString(71,86,5879));
    public static final Label VALUE_10= new Label(decodeString(86,99,11260));
    public static final Label VALUE_11= new Label(decodeString(99,103,1983));

    private String text;

    /**
     * Builds a string of length aY - aX, where aX is inclusive and aY exclusive, by XOR-ing each
     * stored short with aKey and keeping the low 16 bits as a char; for example, the range 0 to 5
     * yields five characters from elements 0 through 4.
     */
    private static String decodeString(int aX, int aY, int aKey) {
        char[] aChars = new char[aY - aX];
        for (int i = 0; i < aY - aX; i++) {
            aChars[i] = (char) (stringData[aX + i] ^ aKey);
        }
        return new String(aChars);
    }

    private Label(String text) {
        this.text= text;
    }

    @Override
    public final String toString() {
        return text;
    }

}
