/*
 * Formats a byte count as a one-decimal string in B, KB, MB or GB, using powers of 1024.
 */
package app.log;

import android.annotation.SuppressLint;

public class FileSizeFormatter {

    /**
     * 格式化文件大小
     */
    @SuppressLint("DefaultLocale")
    public static String formatSize(long size) {
        // Negative sizes give an empty string. For example, 1536 bytes falls in the KB branch:
        // 1536 / 1024 = 1.5, printed as "1.5KB". The default locale may print the decimal point as
        // a comma.
        if (size < 0) {
            return "";
        }
        if (size < 1024) {
            return String.format("%.1fB", (double) size);
        } else if (size < 1024 * 1024) {
            final double kbyte = size / 1024.00;
            return String.format("%.1fKB", kbyte);
        } else if (size < 1024 * 1024 * 1024) {
            final double mbyte = size / (1024.00 * 1024.00);
            return String.format("%.1fMB", mbyte);
        } else {
            final double gbyte = size / (1024.00 * 1024.00 * 1024.00);
            return String.format("%.1fGB", gbyte);
        }
    }

}
