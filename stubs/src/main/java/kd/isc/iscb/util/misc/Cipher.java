// Stand-in for the platform utility library's cipher: AES with a key derived from the given text.
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

public class Cipher {
    public static String encrypt(String text, String key) {
        return Base64.getEncoder().encodeToString(run(javax.crypto.Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key));
    }

    public static String decrypt(String text, String key) {
        return new String(run(javax.crypto.Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text), key), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] data, String key) {
        try {
            byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(k, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
