package app.log;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileDigest {

    /**
     * Returns a Base64 (not hex) MD5 of the file, or null for null or non-regular files.
     */
    public static String computeMd5(File file) {
        if (file == null) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            // On a read error the stream is left unclosed and the digest of bytes read so far is
            // still returned.
            e.printStackTrace();
        }
        if (digest != null) {
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } else {
            return null;
        }
    }
}
