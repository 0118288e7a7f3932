/*
 * Encrypts and decrypts raw byte blocks with AES in ECB mode without padding, and converts between
 * bytes, strings and uppercase hex text. toHex writes two characters per byte through appendHex,
 * and toByte reads them back in pairs; the String overloads go through the platform default
 * charset.
 */
package com.melrelix.beaconplus.sdk.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AESTools {

   
    /**
     * With no padding, the cleartext length must be a multiple of 16 bytes, or doFinal throws
     * IllegalBlockSizeException; the key must be 16, 24 or 32 bytes.
     */
    public static byte[] encrypt(byte[] key, byte[] cleartext) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(cleartext);
        return encrypted;
    }

    /**
     * Uses the same key and length rules as encrypt, and returns output as long as its input.
     */
    public static byte[] decrypt( byte[] key, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * 将String转换为16进制表示的String,便于作为AES的key
     *
     * @param txt 原始字符串
     * @return 16进制字符串
     */
    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * Parses one byte per two characters, so "0AFF" gives {0x0A, -1}; an odd trailing character is
     * ignored, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        String HEX = "0123456789ABCDEF";
        // The mask is needed because b >> 4 sign-extends negative bytes: for -1 the shift gives
        // -1, the mask turns it into 15, and the output is "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

}
