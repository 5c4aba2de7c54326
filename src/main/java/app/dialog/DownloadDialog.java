/*
 * Runs an in-app update flow for one APK inside a single shared dialog. initViews calls
 * requestLatestApk, which posts an AES-encrypted device description, together with the
 * RSA-encrypted AES key and IV, to the selected server. It then decrypts and checks the reply.
 * When the reply names a version above localVersionCode, downloadApk prepares the file in the
 * cache directory and either installs an already complete file or starts FileDownloader, whose
 * DownloadCallback verifies and installs the result. The reply fields and the handler built in
 * initViews are shared with those callbacks.
 */
package app.dialog;

import app.download.FileDownloader;
import app.log.AesCipher;
import app.log.ApkInstaller;
import app.log.FileDigest;
import app.log.RsaCipher;
import app.log.SdkLog;
import app.log.SystemProps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.bean.RequestApkUrl;
import com.gardevex.securitycomsdk.ui.PyDownloadProgressBar;
import com.transsion.core.deviceinfo.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class DownloadDialog extends BaseCenterDialog {

    /**
     * Set only by getInstance and cleared to null on dismiss and on detach, so a later getInstance
     * call builds a fresh dialog with the new context.
     */
    public static @SuppressLint("StaticFieldLeak")
    DownloadDialog instance;

    /**
     * Creates the dialog under a class lock with a second null check, so two callers cannot both
     * construct one. An existing instance is returned unchanged, ignoring the context and
     * localVersionCode passed in.
     */
    public static DownloadDialog getInstance(@NonNull Context context, long localVersionCode) {

        if (DownloadDialog.instance == null) {
            synchronized (DownloadDialog.class) {
                if (DownloadDialog.instance == null) {
                    DownloadDialog.instance = new DownloadDialog(context, localVersionCode);
                }
            }
        }

        return DownloadDialog.instance;
    }

    public Context context;
    public PyDownloadProgressBar progressBar;
    public ProgressBar loadingBar;
    public Handler handler;
    public long localVersionCode;
    /**
     * aesKey and aesIv form the symmetric pair used both to encrypt the request and to decrypt the
     * reply; they stay null if generation failed in the constructor.
     */
    public String aesKey;
    public String aesIv;
    /**
     * These hold the last server reply; apkSize keeps the raw string, and the parsed byte count is
     * passed to downloadApk separately.
     */
    public String apkUrl;
    public String apkMd5;
    public String apkSize;

    public DownloadDialog(@NonNull Context context, long localVersionCode) {
        super(context);
        this.context = context;
        this.localVersionCode = localVersionCode;

        // 生成对称加密密钥和初始向量
        try {
            // Key and IV are each cut to their first 16 characters; a failure is only logged,
            // leaving both fields null.
            this.aesKey = AesCipher.generateKey().substring(0, 16);
            this.aesIv = AesCipher.generateKey().substring(0, 16);
        } catch (Exception e) {
            SdkLog.error("DownloadDialog exception: " + e.toString());
        }
    }

    public static String getDownloadDir(@NonNull Context context) {

        // 优先使用外部缓存目录
        File externalCacheDir = context.getExternalCacheDir();

        // Falls back to the internal cache when there is no external cache directory; either way
        // the APK goes into a scorpio subfolder of that cache path.
        return externalCacheDir == null ? (context.getCacheDir() + "/scorpio") : (externalCacheDir + "/scorpio");
    }

    @Override
    public int getLayoutId() {
        return R.layout.scorpio_dialog_download;
    }

    @Override
    public void initViews() {

        // 屏蔽点击外部消失
        setCanceledOnTouchOutside(false);
        // Clearing instance here lets getInstance create a new dialog next time instead of
        // returning one that is closed.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                SdkLog.info("onDismiss");
                instance = null;
            }
        });

        progressBar = findViewById(R.id.download_progressbar);
        loadingBar = findViewById(R.id.loading);
        // The no-argument Handler binds to the looper of the thread running initViews; the network
        // callbacks post their toast and loading-bar work through it.
        handler = new Handler();
        // A retry from the progress bar repeats the whole server request rather than reusing the
        // last reply.
        progressBar.setGetUrlListener(new PyDownloadProgressBar.GetUrlListener() {

            @Override
            public void onGetUrl() {
                requestLatestApk();
            }
        });

        requestLatestApk();
    }

    /// 对话框被销毁被回调
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SdkLog.info("onDetachedFromWindow");
        // Cleared here as well as in the dismiss listener, so either path drops the static
        // reference.
        instance = null;
    }

    /**
     * 下载apk包，放到缓存目录
     *
     * @param apkUrl  apk下载地址
     * @param apkMd5  apk文件md5
     * @param apkSize apk文件大小，单位byte
     */
    public final void downloadApk(final String apkUrl, final String apkMd5, final long apkSize) {

        // 创建apk文件下载目录
        String dir = getDownloadDir(context);

        File f = new File(dir);
        // A missing directory that cannot be created aborts the download with only a log entry.
        if (!f.exists() && !f.mkdirs()) {
            SdkLog.error("mkdirs fail, dir: " + dir);
            return;
        }

        // 从url中读取文件名
        String fileName = "security.apk";
        // Takes the text after the last slash, so a URL ending in files/app.apk gives app.apk. An
        // empty URL, or a last segment of . or .., keeps the default name, so the file is created
        // directly in the download directory.
        String[] split = apkUrl.split("/");
        if (split.length > 0) {
            String lastSegment = split[split.length - 1];
            if (!lastSegment.isEmpty() && !".".equals(lastSegment) && !"..".equals(lastSegment)) {
                fileName = lastSegment;
            }
        }

        // 创建apk文件
        final File apkFile = new File(f, fileName);
        // An existing file is kept so that its length can be compared with apkSize below.
        if (!apkFile.exists()) {

            try {
                if (!apkFile.createNewFile()) {
                    SdkLog.error("createNewFile fail, file: " + apkFile.getAbsolutePath());
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                SdkLog.error("createNewFile exception, file: " + apkFile.getAbsolutePath());
                return;
            }
        }

        // apk下载文件监听器
        final FileDownloader downloader = FileDownloader.getInstance();
        // Each call registers a new callback carrying this call's URL, MD5, file and size.
        downloader.setDownloadListener(new DownloadCallback(this, apkMd5, apkFile, apkUrl, apkSize));

        // 继续上次未完成的下载任务，或者开始一个新的下载任务
        long fileLength = apkFile.length();
        int compareResult = Long.compare(fileLength, apkSize);
        // A file larger than the expected size cannot be a partial copy of it, so it is deleted
        // and the method restarts with an empty file. If deletion fails, nothing is downloaded.
        if (compareResult > 0) {
            if (!apkFile.delete()) {
                SdkLog.warn("delete bad file fail, file: " + apkFile.getAbsolutePath());
            } else {
                downloadApk(apkUrl, apkMd5, apkSize);
            }

            return;
        }

        // 如果已经下载完成，做md5校验，校验通过后直接安装
        if (compareResult == 0) {
            // A zero apkSize with an empty file also lands in this branch, which keeps the
            // division further down from ever seeing a zero size.
            if (!apkMd5.equals(FileDigest.computeMd5(apkFile))) {

                // 删除下载的apk再尝试下载一次
                if (apkFile.delete()) {
                    SdkLog.error("delete bad file");
                    downloadApk(apkUrl, apkMd5, apkSize);
                } else {
                    SdkLog.error("delete bad file fail, do nothing");
                }

                return;
            }

            // 校验通过，直接安装
            progressBar.setDownloadState(DownloadState.COMPLETED);
            ApkInstaller.installFromPath(apkFile.getAbsolutePath(), context);
            dismiss();
            return;
        }

        // 初始化progress显示
        int progress = (int) (fileLength * 100 / apkSize);
        // Here fileLength is below apkSize, so apkSize is positive and the percentage lies in
        // 0..99; for example, 3,000,000 of 12,000,000 bytes gives 25.
        progressBar.setIdleProgress(progress);

        // 点击按钮监听器
        progressBar.setActionListener(new PyDownloadProgressBar.DownloadActionListener() {

            // The button handlers restart, cancel or install using the same file and URL captured
            // in this call.
            @Override
            public void onStart() {
                downloader.download(apkUrl, apkFile.getAbsolutePath());
            }

            @Override
            public void onStop() {
                downloader.cancel();
            }

            @Override
            public void onInstall() {

                ApkInstaller.installFromPath(apkFile.getAbsolutePath(), context);
                dismiss();
            }
        });
        // The bar enters its running state and the download starts at once, without waiting for a
        // button press.
        progressBar.setDownloadState(DownloadState.RUNNING);

        // 开始下载
        downloader.download(apkUrl, apkFile.getAbsolutePath());
    }

    /**
     * 请求服务器，获取最新apk信息，如果新apk版本高于本地版本，开始下载
     * 最后一致MD5校验，校验成功直接安装
     */
    public final void requestLatestApk() {

        // 显示loading动画
        loadingBar.setVisibility(View.VISIBLE);
        // Hides the bar text while the request is in flight; the reply handlers later switch it to
        // NULL_URL or hand over to downloadApk.
        progressBar.setDownloadState(DownloadState.NO_TEXT);

        final String host;
        final String rsaPublicKey;
        final FileDownloader downloader = FileDownloader.getInstance();
        // The system property chooses the server: pre and test select their own hosts, and any
        // other value selects the formal one. The pre setting reuses the formal key parts.
        String curEnv = SystemProps.get("debug.securitycomsdk.env");
        if (curEnv.equals("pre")) {
            host = context.getString(R.string.scorpio_pre_host);
            rsaPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ" + context.getString(R.string.scorpio_formal_rsa_public) + "vT2AKG8IzFbFSG1BvLRYY4AUQKlIuHq53U1+jtj0wghroPxEXqFAquoZ7H7LjN/xyO+F7qLBLsTXzSTZSHYTHL9SIt1LMg8wVn+NT9pjptAtw" + "IDAQAB";
        } else if (curEnv.equals("test")) {
            host = context.getString(R.string.scorpio_test_host);
            rsaPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ" + context.getString(R.string.scorpio_test_rsa_public) + "wtesTAJFbcjyiu5BUg+xt3uavFvy0cZ7xPwKdn6oVDN4BPglH/yCq1Ppm+Tv0YEZo/Y3iLgNUo34JL7RIXMmJ18QJUUvg8fmJMl3u3Pj59Q" + "IDAQAB";
        } else {
            host = context.getString(R.string.scorpio_formal_host);
            rsaPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ" + context.getString(R.string.scorpio_formal_rsa_public) + "vT2AKG8IzFbFSG1BvLRYY4AUQKlIuHq53U1+jtj0wghroPxEXqFAquoZ7H7LjN/xyO+F7qLBLsTXzSTZSHYTHL9SIt1LMg8wVn+NT9pjptAtw" + "IDAQAB";
        }

        Resources resources = context.getResources();
        JSONObject json = new JSONObject();
        String imsi = DeviceInfo.getIMSI();
        // The country code is the first three IMSI characters, the mobile country code; without an
        // IMSI it is sent empty.
        String countryCode = TextUtils.isEmpty(imsi) ? "" : imsi.substring(0, 3);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Key and IV are each RSA-encrypted with the chosen public key, so the receiver can
            // recover them and answer under the same AES pair.
            String rsaAesKey = RsaCipher.encrypt(aesKey, RsaCipher.parsePublicKey(rsaPublicKey));
            String rsaAesIv = RsaCipher.encrypt(aesIv, RsaCipher.parsePublicKey(rsaPublicKey));

            json.put("frameworkVersion", "unknown");
            json.put("localCountry", Locale.getDefault().getCountry());
            json.put("apkVersion", "1.0.0.20");
            json.put("country", countryCode);
            json.put("model", Build.MODEL);
            json.put("oldVersion", "unknown");

            String jsonParams = String.valueOf(json);

            // aes加密
            String aesEncryptedParams = AesCipher.encrypt(aesKey, aesIv, jsonParams);
            // A null ciphertext ends the request here, so nothing is posted.
            if (aesEncryptedParams == null) {
                SdkLog.error("getLatestApk fail, encrypt fail");
                return;
            }

            // The body layout is the ciphertext, then @#, the RSA-encrypted key, @#, and the
            // RSA-encrypted IV; the reply is split on the same @# separator.
            baos.write(aesEncryptedParams.getBytes());
            baos.write("@#".getBytes());
            baos.write(rsaAesKey.getBytes());
            baos.write("@#".getBytes());
            baos.write(rsaAesIv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error("getLatestApk exception: " + e.toString());
        }

        String url = host + resources.getString(R.string.scorpio_api_get_latest_apk);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), baos.toByteArray());
        downloader.setPostListener(new FileDownloader.PostListener() {

            @Override
            public void onFailure(final int type) {

                SdkLog.error("getLatestApk fail type: " + type);
                // Type 1 failures only hide the loading animation; other types also show the
                // network-error toast.
                progressBar.setDownloadState(DownloadState.NULL_URL);

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.GONE);
                            if (type != 1) {
                                Toast.makeText(context, R.string.scorpio_net_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(String result) {

                SdkLog.info("getLatestApk success");

                try {

                    // In the expected reply, results[0] is AES data under aesKey and aesIv, and
                    // results[2] must RSA-decrypt with the public key to exactly results[1]. A
                    // reply with fewer than three parts throws and is caught below.
                    String[] results = result.split("@#");

                    String aesDecryptedParams = AesCipher.decrypt(aesKey, aesIv, results[0]);
                    String rsaDecryptedParams = RsaCipher.decrypt(results[2], RsaCipher.parsePublicKey(rsaPublicKey));
                    // Only a passed RSA check and a non-empty decrypted body go on to JSON
                    // parsing; otherwise the reply is logged and treated as failed.
                    if (rsaDecryptedParams.equals(results[1]) && !TextUtils.isEmpty(aesDecryptedParams)) {

                        Gson gson = new Gson();
                        RequestApkUrl requestApkUrl = gson.fromJson(aesDecryptedParams, RequestApkUrl.class);

                        int errorCode = requestApkUrl.getCode();
                        if (errorCode != 200) {
                            SdkLog.error("getLatestApk errorCode: " + errorCode);
                        } else {

                            RequestApkUrl.DataBean responseData = requestApkUrl.getData();
                            if (responseData == null) {
                                SdkLog.error("getLatestApk data is null");
                            } else {

                                apkUrl = responseData.getApkUrl();
                                apkMd5 = responseData.getApkMd5();
                                apkSize = responseData.getApkSize();

                                String versionCode = responseData.getVersionCode();
                                long apkBytes = 0;
                                long latestVersionCode = 0;

                                // isDigitsOnly rejects signs and blanks, so "-5" leaves apkBytes
                                // at 0; a digit string too long for a long still throws and is
                                // caught, also leaving 0.
                                if (!TextUtils.isEmpty(apkSize) && TextUtils.isDigitsOnly(apkSize)) {
                                    try {
                                        apkBytes = Long.parseLong(apkSize);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SdkLog.error("getLatestApk bad apkSize: " + apkSize);
                                    }
                                }

                                if (!TextUtils.isEmpty(versionCode) && TextUtils.isDigitsOnly(versionCode)) {
                                    try {
                                        latestVersionCode = Long.parseLong(versionCode);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SdkLog.error("getLatestApk bad versionCode: " + versionCode);
                                    }
                                }

                                // Data counts as usable only with a URL, an MD5, and a positive
                                // size and version; for example, a size of "0" makes it unusable.
                                boolean isDataOk = !(TextUtils.isEmpty(apkUrl) || TextUtils.isEmpty(apkMd5) || apkBytes <= 0 || latestVersionCode <= 0);
                                // For example, local 20 against latest 21 starts a download, while
                                // latest 20 or lower shows the no-newer toast and closes the
                                // dialog.
                                boolean isComponentNewer = localVersionCode < latestVersionCode;

                                progressBar.setDownloadSize(apkBytes);

                                // Hides the loading animation in every case and shows the
                                // server-data toast only when the data is unusable.
                                showResult(!isDataOk, R.string.scorpio_server_data_error, true);
                                if (!isDataOk) {

                                    SdkLog.warn("getLatestApk bad data");
                                } else {

                                    if (!isComponentNewer) {
                                        showResult(true, R.string.scorpio_no_newer_component, false);
                                        dismiss();
                                        return;
                                    }

                                    // 开始下载apk文件
                                    downloadApk(apkUrl, apkMd5, apkBytes);
                                    // Only this download start and the no-newer branch return
                                    // early; every other outcome falls through to the reset below.
                                    return;
                                }
                            }
                        }
                    } else {
                        SdkLog.error("cerfication error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SdkLog.error("getLatestApk exception: " + e.toString());
                }

                // Shared end for a failed reply: a bad code, null data, unusable fields, a failed
                // RSA check or an exception. It hides the loading animation with no further toast.
                progressBar.setDownloadState(DownloadState.NULL_URL);
                showResult(false, 0, true);
            }
        });
        downloader.post(url, body);
    }

    /**
     * Does nothing before initViews has built handler; otherwise the work is posted to it, and a
     * messageResId of 0 suppresses the toast even when showToast is true.
     */
    public final void showResult(final boolean showToast, final int messageResId, final boolean hideLoading) {

        // 显示提示
        if (handler != null && context != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (hideLoading) {
                        loadingBar.setVisibility(View.GONE);
                    }

                    if (showToast && messageResId != 0) {
                        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
