/*
 * Opens the system package installer for an APK file by sending a view intent whose content URI
 * comes from a FileProvider. A null or missing file makes install return without doing anything.
 */
package app.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkInstaller {

    public static void installFromPath(String path, Context context) {
        File file = new File(path);
        install(file, context);
    }

    public static void install(File file, Context context) {
        if (!isFileValid(file)) {
            return;
        }

        Intent intent = buildInstallIntent(file, true, context);
        context.startActivity(intent);
    }

    public static boolean isFileValid(File file) {
        return null != file &&  file.exists();
    }

    public static Intent buildInstallIntent(File file, boolean isNeedNewTask, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;

        // The authority must match a FileProvider declared in the app's manifest, or getUriForFile
        // throws IllegalArgumentException.
        String authority = context.getPackageName() + ".scorpio.sdk.fileprovider";
        // setFlags replaces all existing flags, so it must come before addFlags for the new-task
        // flag to stay set.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        apkUri = FileProvider.getUriForFile(context, authority, file);
        context.grantUriPermission(context.getPackageName(), apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        if (isNeedNewTask) {
            // A non-Activity context can start an activity only with this flag, and install always
            // asks for it.
            intent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
}
