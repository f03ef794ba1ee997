/*
 * Decrypts an encoded value with a symmetric cipher and checks that the plaintext equals an
 * expected string, reporting failures to analytics. Every string the class uses (the algorithm
 * name, the transformation, the key bytes, the IV bytes and the analytics keys) is rebuilt by
 * XOR-ing a slice of charCodes with a per-slice key. verifyCipher returns true only when
 * decryption succeeds and the plaintext matches. Any of the listed crypto exceptions gives false
 * after one event is logged with the inputs and the exception message.
 */
package com.torrorio.httpcanary.license;

import android.os.Bundle;

import com.torrorio.httpcanary.analytics.AnalyticsHelper;
import com.torrorio.common.util.StringCodec;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CipherVerifier {
    /**
     * Name passed to SecretKeySpec. The static block fills it from charCodes[0..3).
     */
    private static final String algorithm;
    /**
     * Encoded characters for every string in this class. Each string is a contiguous slice with
     * its own XOR key, so the start and end in each call must match that slice exactly.
     */
    private static short[] charCodes = {6083, 6087, 6097, 12229, 12225, 12247, 12203, 12231, 12230, 12231, 12203, 12244, 12239,
            12231, 12247, 12209, 12244, 12261, 12256, 12256, 12269, 12266, 12259, -3026, -3061, -3026, -3061, -3027,
            -3041, -3067, -3047, -3070, -3069, -2980, -2980, -2980, -2980, -2980, -2980, -7952, -7949, -7950, -7947,
            -8064, -8061, -8062, -8059, -7948, -7945, -7946, -7943, -8060, -8057, -8058, -8055, -2409, -2388, -2392,
            -2394, -2387, -5613, -5573, -5577, -5569, -5574, -348, -369, -382, -365, -360, -367, -363, -331, -370, -374,
            -380, -369, -6431, -6455, -6433, -6433, -6451, -6453, -6455, -999, -982, -963, -986, -983, -970, -1008,
            -1020, -982, -970, -1008, -1015, -978, -989, -964, -986, -983, -970};
    /**
     * Produces end - start chars, each being charCodes[i2] XOR key cut to 16 bits. For example,
     * (0, 3, 6018) yields a three-char string. An end below start throws
     * NegativeArraySizeException, and an end past the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String decryptString(int start,int end,int key){
        char[] charArray = new char[(end - start)];
        int i = 0;
        for (int i2 = start; i2 < end; i2++) {
            charArray[i] = (char) (charCodes[i2] ^ key);
            i++;
        }
        return new String(charArray);
    }
    private static final String transformation;

    static {
            // Both algorithm and transformation are set when the class initialises, so they are
            // ready before the first verifyCipher call.
            algorithm = decryptString(0, 3, 6018);
        transformation = decryptString(3,23,12164);
    }

    /**
     * cipher is the expected plaintext and encrypted is the text form of the ciphertext. code is
     * used only in the failure report.
     */
    static boolean verifyCipher(final String cipher, final String encrypted, final String code) {
        try {
            final SecretKeySpec secretKey = new SecretKeySpec(decryptString(23,39,-2966).getBytes(StandardCharsets.UTF_8), algorithm);
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(decryptString((39),(55),(-7999)).getBytes(StandardCharsets.UTF_8));
            final Cipher cipherInstance = Cipher.getInstance(transformation);
            cipherInstance.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // The encoded text is turned back into bytes by StringCodec. doFinal then decrypts
            // them, and the result is read with the platform default charset.
            final byte[] encData = StringCodec.decode(encrypted);
            final String unEncData = new String(cipherInstance.doFinal(encData));

            // cipher must not be null. A null receiver throws NullPointerException, which the
            // catch below does not handle.
            return cipher.equals(unEncData);
        } catch (final NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
            // Failure path: the bundle holds cipher, code, encrypted and the exception message
            // under decoded keys. A single event is logged, then false is returned.
            final Bundle bundle = new Bundle();
            bundle.putString(decryptString((55),(60),(-2365)), cipher);
            bundle.putString(decryptString((60),(65),(-5546)), code);
            bundle.putString(decryptString((65),(77),(-287)), encrypted);
            bundle.putString(decryptString((77),(84),(-6484)), e.getMessage());
            AnalyticsHelper.logEventWithParams(decryptString((84),(102),(-945)), bundle);
            return false;
        }
    }
}
