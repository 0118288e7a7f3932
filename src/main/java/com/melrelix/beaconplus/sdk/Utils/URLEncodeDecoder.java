/*
 * Converts URLs to and from the compressed Eddystone-URL byte form. encodeUri takes the scheme
 * code from encodeUriScheme, then walks the body greedily, replacing each table expansion with its
 * index. decodeUrlFromUrlBytes reverses both steps with the same two tables, using hasExpansion to
 * tell codes from characters.
 */
package com.melrelix.beaconplus.sdk.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Eddystone-URL compression: one scheme-prefix byte followed by the URL body, where the bytes
 * 0x00-0x0D stand for the common top-level-domain expansions of the public Eddystone-URL format.
 */
public class URLEncodeDecoder {

    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};

    // Each "/" form comes before its bare form, so the first match is the longest one.
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /** The scheme-prefix code of url, or null when no prefix of the table matches. */
    public static Byte encodeUriScheme(String url) {
        for (int i = 0; i < SCHEMES.length; i++) {
            if (url.startsWith(SCHEMES[i])) {
                return (byte) i;
            }
        }
        return null;
    }

    /** Scheme code plus the compressed body, or null when the scheme is not in the table. */
    public static byte[] encodeUri(String url) {
        Byte scheme = encodeUriScheme(url);
        if (scheme == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(scheme);
        int i = SCHEMES[scheme].length();
        while (i < url.length()) {
            int code = -1;
            for (int e = 0; e < EXPANSIONS.length; e++) {
                if (url.startsWith(EXPANSIONS[e], i)) {
                    code = e;
                    break;
                }
            }
            if (code >= 0) {
                out.write(code);
                i += EXPANSIONS[code].length();
            } else {
                out.write(url.charAt(i));
                i++;
            }
        }
        return out.toByteArray();
    }

    public static boolean hasExpansion(byte b) {
        // Valid codes are 0 to 13; negative bytes, meaning 0x80 and above, are never expansions.
        return b >= 0 && b < EXPANSIONS.length;
    }

    /** Inverse of encodeUri: bytes[0] is the scheme code. An unknown scheme code adds no prefix. */
    public static String decodeUrlFromUrlBytes(byte[] bytes) {
        if (bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (bytes[0] >= 0 && bytes[0] < SCHEMES.length) {
            sb.append(SCHEMES[bytes[0]]);
        }
        for (int i = 1; i < bytes.length; i++) {
            if (hasExpansion(bytes[i])) {
                sb.append(EXPANSIONS[bytes[i]]);
            } else {
                // Any other byte becomes the character with that unsigned value.
                sb.append((char) (bytes[i] & 0xFF));
            }
        }
        return sb.toString();
    }
}
