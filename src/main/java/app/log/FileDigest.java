package app.log;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileDigest {

    /**
     * Returns a Base64 (not hex) MD5 of the file, or null for null or non-regular files and on a
     * read error.
     */
    public static String computeMd5(File file) {
        if (file == null) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        byte buffer[] = new byte[1024];
        int len;
        try (FileInputStream in = new FileInputStream(file)) {
            digest = MessageDigest.getInstance("MD5");
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            // The stream is closed, and no digest of a part of the file is returned.
            e.printStackTrace();
            digest = null;
        }
        if (digest != null) {
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } else {
            return null;
        }
    }
}
