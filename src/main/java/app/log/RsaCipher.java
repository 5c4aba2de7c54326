/*
 * Encrypts and decrypts text with an RSA public key in PKCS#1 mode. Input longer than one RSA
 * block is split into several blocks, and the results are joined. parsePublicKey turns an encoded
 * key string into the key object that both encrypt and decrypt take, and ByteCodec converts
 * between bytes and the text form. Both encrypt and decrypt return an empty string on any failure.
 */
package app.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipher {

    /**
     * encrypt clearText with publicKey
     */
    public static String encrypt(String clearText, RSAPublicKey publicKey) {
        String encryptedString = "";
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The modulus bit length sets the block size, e.g. 2048 for a 2048-bit key.
            byte[] cipherText = doCipherBlocks(cipher, Cipher.ENCRYPT_MODE, clearText.getBytes("UTF-8"), publicKey.getModulus().bitLength());
            encryptedString = ByteCodec.encode(cipherText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedString;
    }

    /**
     * do cipher by composited block
     */
    public static byte[] doCipherBlocks(Cipher cipher, int opMode, byte[] cleartext, int keylengthBit) throws IOException {
        // PKCS#1 v1.5 padding uses 11 bytes of each block. With a 2048-bit key, a plain block
        // holds at most 245 bytes, while a cipher block is 256.
        int blockSize = 0;
        if(opMode == Cipher.DECRYPT_MODE){
            blockSize = keylengthBit / 8;
        } else {
            blockSize = keylengthBit / 8 - 11;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        int blockCount = 0;
        try {
            // Each block is a separate doFinal call. Example with 245-byte blocks and 300 input
            // bytes: the first pass takes 245 bytes and sets pos to 245, and the second pass takes
            // the remaining 55. Encryption then yields two 256-byte blocks, 512 bytes in all.
            // Empty input skips the loop and returns an empty array.
            while (cleartext.length > pos) {
                byte[] encobj;
                if (cleartext.length - pos > blockSize) {
                    encobj = cipher.doFinal(cleartext, pos, blockSize);
                } else {
                    encobj = cipher.doFinal(cleartext, pos, cleartext.length - pos);
                }
                out.write(encobj, 0, encobj.length);
                blockCount++ ;
                pos = blockCount * blockSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed block fails the whole call, so no partial output is returned
            throw new IOException(e);
        }
        byte[] result =  out.toByteArray();
        out.close();
        return result;
    }

    public static RSAPublicKey parsePublicKey(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The decoded bytes must form an X.509 SubjectPublicKeyInfo structure, or generatePublic
        // throws InvalidKeySpecException.
        return (RSAPublicKey)keyFactory.generatePublic(new X509EncodedKeySpec(ByteCodec.decode(publicKey)));
    }

    public static String decrypt(String cipherText, RSAPublicKey publicKey) {
        String decryptedString = "";
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] cipherByte = ByteCodec.decode(cipherText);
            // Each modulus-sized slice is decrypted on its own and its padding is removed, so the
            // recovered pieces can differ in length before they are joined.
            byte[] cleartext = doCipherBlocks(cipher, Cipher.DECRYPT_MODE, cipherByte, publicKey.getModulus().bitLength());
            decryptedString = new String(cleartext,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedString;
    }
}
