/*
 * Stand-in for the assessment server (see AssessmentServer): the hashes that the app computes in
 * AssessmentFunctions, written again here on the JDK alone, so that the stand-in checks each
 * request's "hk" and signs its answers the way the app checks them.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Signing {

    private static final SecureRandom random = new SecureRandom();
    private static final String saltCharacters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private Signing() {
    }

    /**
     * SHA-1 of the UTF-8 bytes, Base64 with '+', '/' and '=' written as '-', '_' and ','.
     */
    static String sha1Base64(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest).replace('+', '-').replace('/', '_').replace('=', ',');
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each value preceded by the key, then the key once more: key v1 key v2 ... key.
     */
    static String listHash(List<String> values, String key) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            builder.append(key).append(value);
        }
        builder.append(key);
        return sha1Base64(builder.toString());
    }

    /**
     * The values ordered by their keys.
     */
    static List<String> sortedValues(Map<String, String> params) {
        return new ArrayList<>(new TreeMap<>(params).values());
    }

    /**
     * True when the request's "hk" is the hash of its other values, sorted by key, under key. The
     * keys in leaveOut are sent next to "hk" but are not part of it.
     */
    static boolean isSigned(Map<String, String> params, String key, String... leaveOut) {
        String hk = params.get("hk");
        if (hk == null || key == null || key.isEmpty()) {
            return false;
        }
        Map<String, String> signed = new TreeMap<>(params);
        signed.remove("hk");
        for (String name : leaveOut) {
            signed.remove(name);
        }
        return hk.equals(listHash(sortedValues(signed), key));
    }

    static String randomSalt() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 15; i++) {
            builder.append(saltCharacters.charAt(random.nextInt(saltCharacters.length())));
        }
        return builder.toString();
    }

    /**
     * A six-digit number, 100000 to 999999.
     */
    static int randomPin() {
        return 100000 + random.nextInt(900000);
    }

    /**
     * The current time in .NET ticks (100 ns since 0001-01-01), the unit the app sends and reads.
     */
    static long ticks() {
        return System.currentTimeMillis() * 10000 + 621355968000000000L;
    }
}
