/*
 * Receives one APK download's outcome and drives the owning DownloadDialog from it. Progress
 * updates move its bar, failures reset the bar to IDLE, and success checks the file's MD5 before
 * installing and closing the dialog.
 */
package app.dialog;

import app.download.FileDownloader;
import app.log.ApkInstaller;
import app.log.FileDigest;
import app.log.SdkLog;

import com.gardevex.securitycomsdk.bean.DownloadState;

import java.io.File;

public class DownloadCallback implements FileDownloader.DownloadListener {

    public final DownloadDialog dialog;
    public final String apkUrl;
    public final long apkSize;
    public final File apkFile;
    public final String apkMd5;

    public DownloadCallback(DownloadDialog dialog, String apkMd5, File apkFile, String apkUrl, long apkSize) {
        this.dialog = dialog;
        this.apkMd5 = apkMd5;
        this.apkFile = apkFile;
        this.apkUrl = apkUrl;
        this.apkSize = apkSize;
    }

    @Override
    public void onFailure(int type) {

        SdkLog.info("downloadFail type: " + type);
        dialog.progressBar.setDownloadState(DownloadState.IDLE);

        // Failure type 1 only resets the bar; other types post the network-error toast, and no
        // toast is shown before the dialog has built its handler.
        if (type != 1 && dialog.handler != null) {
            dialog.handler.post(new ShowNetErrorTask(this));
        }
    }

    @Override
    public void onSuccess() {

        SdkLog.info("downloadSuccess");
        // A mismatch deletes the file and lets dialog.downloadApk fetch it again from an empty
        // file; if deletion fails, the bad file stays and nothing more happens.
        if (!apkMd5.equals(FileDigest.computeMd5(apkFile))) {

            // 删除下载的apk再尝试下载一次
            if (apkFile.delete()) {
                dialog.downloadApk(apkUrl, apkMd5, apkSize);
            } else {
                SdkLog.error("delete bad download file fail, do nothing");
            }
        } else {

            // 校验通过，直接安装
            dialog.progressBar.setDownloadProgress(100);
            ApkInstaller.installFromPath(apkFile.getAbsolutePath(), dialog.context);
            dialog.dismiss();
        }
    }

    @Override
    public void onProgress(int progress) {

        SdkLog.info("downloadProgress progress: " + progress + "%");
        dialog.progressBar.setDownloadProgress(progress);
    }
}
