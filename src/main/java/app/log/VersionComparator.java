/*
 * Compares two dot-separated numeric version strings and returns 1, -1 or 0.
 */
package app.log;

import android.text.TextUtils;

public class VersionComparator {

    /**
     * Segments are compared as integers, so "1.10" is greater than "1.9" because 10 > 9.
     */
    public static int compareVersions(String verLeft, String verRight) {
        try {
            String[] versionArr1 = null;
            if (!TextUtils.isEmpty(verLeft)) {
                versionArr1 = verLeft.split("\\.");
            }

            String[] versionArr2 = null;
            if (!TextUtils.isEmpty(verRight)) {
                versionArr2 = verRight.split("\\.");
            }

            // A null or empty string on either side gives -1, so two empty strings also compare as
            // -1.
            if (versionArr1 == null || versionArr2 == null) {
                return -1;
            }

            int minLength = Math.min(versionArr1.length, versionArr2.length);
            for (int i=0; i<minLength; i++) {
                if (Integer.parseInt(versionArr1[i]) > Integer.parseInt(versionArr2[i])) {
                    return 1;
                } else if (Integer.parseInt(versionArr1[i]) < Integer.parseInt(versionArr2[i])) {
                    return -1;
                }
            }

            // Extra trailing segments count only when they are non-zero: "1.2.0" equals "1.2",
            // while "1.2.1" is greater.
            if (versionArr1.length > minLength) {
                for (int i=minLength; i<versionArr1.length; i++) {
                    if (Integer.parseInt(versionArr1[i]) > 0) {
                        return 1;
                    }
                }
                return 0;
            } else if (versionArr2.length > minLength) {
                for (int i=minLength; i<versionArr2.length; i++) {
                    if (Integer.parseInt(versionArr2[i]) > 0) {
                        return -1;
                    }
                }
                return 0;
            }

            return 0;

        } catch (Exception e) {
            // A non-numeric segment, such as the empty one split from "1..2", makes parseInt
            // throw, which gives -1.
            e.printStackTrace();
            return -1;
        }
    }

}
