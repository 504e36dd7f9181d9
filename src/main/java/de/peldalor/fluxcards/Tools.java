/*
 * Static helpers: a short text label for each streak level, the MD5 of a string as lowercase hex,
 * and joining strings with a separator.
 */
package de.peldalor.fluxcards;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public class Tools {

    /**
     * Levels -1 and 0 share "12h", and each later level roughly doubles the interval. Any level
     * above 13, or below -1, returns ":)".
     */
    public static String getStreakText(int streak) {
        // Get streak text
        String streakText;
        switch (streak) {
            case -1:
            case 0:
                streakText = "12h";
                break;
            case 1:
                streakText = "1d";
                break;
            case 2:
                streakText = "2d";
                break;
            case 3:
                streakText = "4d";
                break;
            case 4:
                streakText = "1w";
                break;
            case 5:
                streakText = "2w";
                break;
            case 6:
                streakText = "1M";
                break;
            case 7:
                streakText = "2M";
                break;
            case 8:
                streakText = "4M";
                break;
            case 9:
                streakText = "8M";
                break;
            case 10:
                streakText = "1.4a";
                break;
            case 11:
                streakText = "2.8a";
                break;
            case 12:
                streakText = "5.7a";
                break;
            case 13:
                streakText = "11a";
                break;
            default:
                streakText = ":)";
                break;
        }
        return streakText;
    }

    /**
     * Hashes the string's bytes in the platform default charset. Each digest byte is masked with
     * 0xFF so a negative byte such as -1 prints as "ff", not a sign-extended value, which gives 32
     * hex digits.
     */
    public static String md5(final String s) throws NoSuchAlgorithmException {
        // Create MD5 Hash
        MessageDigest digest = MessageDigest
                .getInstance("MD5");
        digest.update(s.getBytes());
        byte messageDigest[] = digest.digest();

        // Create Hex String
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++) {
            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
        }
        return hexString.toString();
    }

    /**
     * Hashes the text of a random number below 100000000, giving a hex string that differs from
     * call to call.
     */
    public static String md5() throws NoSuchAlgorithmException {
        return md5("" + Math.random() * 100000000);
    }

    /**
     * Puts the separator before every part and then strips the first one: ["a","b"] with "/" gives
     * "/a/b" and then "a/b". An empty collection returns "".
     */
    public static String join(Collection<String> parts, String separator) {
        String path = "";
        for (String part : parts) {
            path += separator + part;
        }
        return path.isEmpty() ? path : path.substring(separator.length());
    }
}
