/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. It also creates random 128-bit keys and returns them as uppercase hex
 * through toHex. The key and IV are passed as strings and used as their default-charset bytes, so
 * decrypt needs the same pair that encrypt was given.
 */
package app.log;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * The key's bytes must be 16, 24 or 32 long and the IV's exactly 16, or init throws. Any
     * failure is printed and gives a null return.
     */
    public static String encrypt(String key, String iv, String clear) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] raw = key.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
            byte[] encrypted = cipher.doFinal(clear.getBytes());
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an empty string, not null, on any failure. A wrong key usually shows up as a padding
     * error from doFinal.
     */
    public static String decrypt(String key, String iv, String encrypted) throws Exception {
        try {
            byte[] enc = Base64.decode(encrypted.getBytes(), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));

            byte[] result = cipher.doFinal(enc);

            return new String(result,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String generateKey() throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        // The 16 generated bytes become 32 hex characters.
        return toHex(raw);
    }

    public static String toHex(byte[] buf) {
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255: -1 becomes 255 and gives "ff". A
            // value below 16, such as 10, gives "a" and is padded to "0a", so every byte yields
            // exactly two characters.
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result.append(hex.toUpperCase());
        }
        return result.toString();
    }

}
