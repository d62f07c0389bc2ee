package smtb.owa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Hasher {
    // An account compares trimmed and in lower case
    public String encode(String account) {
        return account.trim().toLowerCase(Locale.ENGLISH);
    }

    // Hex SHA-256 of the UTF-8 bytes
    public static String hash(String value) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    // Hex of the UTF-8 bytes
    public static String toHex(String value) {
        return hex(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
