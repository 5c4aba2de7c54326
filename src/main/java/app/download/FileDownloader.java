/*
 * Runs one HTTP request at a time through a shared OkHttp client: either a GET that streams into a
 * file, or a POST whose body is handed back as a string. Both kinds share mCall, so starting
 * either one cancels whatever call is pending, and cancel() aborts it on demand. mGetUrl and
 * mPostUrl hold the URL in flight, so a repeat request for that URL is ignored, and the callbacks
 * clear them when the call ends. Listeners are called from OkHttp's callback thread, with failure
 * type 0 for general errors, 1 for cancellation and 2 for a dropped connection.
 */
package app.download;

import app.log.SdkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileDownloader {

    /**
     * Created lazily by getInstance; all callers share one client, one pending call and one
     * listener of each kind.
     */
    private static FileDownloader instance;

    private final OkHttpClient client = new OkHttpClient();

    /**
     * The single pending call for both GET and POST. cancel() and the failure callbacks set it to
     * null, but a download or post that completes leaves it set.
     */
    private Call mCall;

    private String mGetUrl;

    private String mPostUrl;

    private DownloadListener mGetListener;

    private PostListener mPostListener;

    /**
     * The lock is taken only while no instance exists, and the second null check stops two threads
     * that both passed the first check from each creating one.
     */
    public static FileDownloader getInstance() {
        if (instance == null) {
            synchronized (FileDownloader.class) {
                if (instance == null) {
                    instance = new FileDownloader();
                }
            }
        }
        return instance;
    }

    // 取消当前请求
    public void cancel() {
        // Setting mCall to null also lets the next download or post of the same URL start, because
        // the duplicate checks need a non-null mCall.
        if (mCall != null) {
            SdkLog.info("mCall cancel: " + mCall);
            mCall.cancel();
            mCall = null;
        }
    }

    public interface PostListener {
        void onResponse(String result);

        void onFailure(int type);
    }

    public interface DownloadListener {
        void onProgress(int progress);

        void onSuccess();

        void onFailure(int type);
    }

    /**
     * The callbacks read this field when they fire, so replacing the listener also redirects
     * results of a call already in flight.
     */
    public void setDownloadListener(DownloadListener listener) {
        this.mGetListener = listener;
    }

    public void setPostListener(PostListener postListener) {
        this.mPostListener = postListener;
    }

    public void download(String url, String filePath) {
        SdkLog.info("get enter url: " + url + ", mGetUrl: " + mGetUrl + ", mCall: " + mCall);
        if (url == null) {
            return;
        }
        // Example: a second download("u") while the first "u" is still pending returns here, while
        // download("v") goes on and cancels the "u" call.
        if (mCall != null && url.equals(mGetUrl)) {
            SdkLog.warn("get url: " + url + ", mGetUrl: " + mGetUrl);
            return;
        }
        mGetUrl = url;
        Request request = new Request.Builder().get().url(url).build();
        if (mCall != null) {
            mCall.cancel();
        }
        // Stored before enqueue so the failure callback can tell whether its call is still the
        // current one.
        mCall = client.newCall(request);
        SdkLog.info("mCall start: " + mCall);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String exception = e.toString();
                SdkLog.error(mCall + " get onFailure exception: " + exception);
                // A call that a newer one replaced leaves the newer call and its URL in place.
                if (call == mCall) {
                    mCall = null;
                }
                if (url.equals(mGetUrl)) {
                    mGetUrl = null;
                }
                // A message containing "Canceled" counts as a cancellation (type 1); every other
                // failure is type 0.
                int type = exception.contains("Canceled") ? 1 : 0;
                if (mGetListener != null) {
                    mGetListener.onFailure(type);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                SdkLog.info("get onResponse,"+ mCall);
                InputStream is = null;
                byte[] buff = new byte[128];
                FileOutputStream fos = null;
                try {
                    ResponseBody body = response.body();
                    // A non-2xx status or a missing body is failure type 0. The finally block
                    // still runs and clears mGetUrl.
                    if (body == null || !response.isSuccessful()) {
                        SdkLog.error("onResponse body is null or code: " + response.code());
                        response.close();
                        if (mGetListener != null) {
                            mGetListener.onFailure(0);
                        }
                        return;
                    }
                    // 文件总大小
                    long total = body.contentLength();
                    is = body.byteStream();
                    // The GET has no Range header, so the whole body arrives again. Below, the
                    // first file.length() bytes of the stream are skipped and only the rest is
                    // appended.
                    File file = new File(filePath);
                    //文件读取到的进度
                    long bytesRead = file.length();
                    //文件已经存在, 说明之前已经下载结束
                    if (bytesRead == total) {
                        if (mGetListener != null) {
                            mGetListener.onSuccess();
                        }
                        return;
                    }

                    // 支持. 接着传入已经下载的字节数, 拼接新的字节到文件尾部
                    is.skip(bytesRead);
                    // Append mode keeps the earlier bytes. Progress is bytesRead*100/total, e.g.
                    // 512 of 2048 bytes gives 25. A body with unknown length reports -1 as total,
                    // and then no progress is reported.
                    fos = new FileOutputStream(file, true);
                    int len;
                    // Reads up to 128 bytes per pass and reports progress after every chunk.
                    // Example: resuming from 1024 of 4096 bytes, a first full chunk gives
                    // 1152*100/4096 = 28.
                    while ((len = is.read(buff)) != -1) {
                        bytesRead += len;
                        fos.write(buff, 0, len);
                        if (mGetListener != null && total > 0) {
                            mGetListener.onProgress((int) (bytesRead * 100 / total));
                        }
                    }
                    if (mGetListener != null) {
                        mGetListener.onSuccess();
                        SdkLog.error("downloadSuccess mCall: " + mCall);
                    }
                } catch (IOException e) {
                    String exception = e.toString();
                    int type = 0;
                    // Streaming errors are classified by their text. Any unmatched text gives type
                    // 0, and the partial file stays on disk for the length check of a later
                    // download.
                    if (exception.contains("Socket closed") || exception.contains("CANCEL")) {
                        type = 1;// 手动取消
                    } else if (exception.contains("Software caused connection abort")) {
                        type = 2;// 断开WiFi或4G
                    }
                    if (mGetListener != null) {
                        mGetListener.onFailure(type);
                    }
                    SdkLog.error("onResponse exception: " + exception + ", type: " + type);
                    e.printStackTrace();
                } finally {
                    // The output and input are closed in separate try blocks, so a failure closing
                    // one still closes the other.
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException ex) {
                        SdkLog.error("onResponse fos exception: " + ex.toString());
                        ex.printStackTrace();
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        SdkLog.error("onResponse is exception: " + e.toString());
                        e.printStackTrace();
                    }
                    // Cleared only if it still names this URL, so a newer download of another URL
                    // stays marked as in flight. mCall is not touched here.
                    if (url.equals(mGetUrl)) {
                        mGetUrl = null;
                    }
                }
            }
        });
    }

    public void post(String url, RequestBody body) {
        SdkLog.info("post enter url: " + url + ", mPostUrl: " + mPostUrl + ", mCall: " + mCall);
        // Unlike download, a null url is not rejected up front; it only skips this check. The same
        // URL with a different body still counts as a duplicate while a call is pending.
        if (mCall != null && url != null && url.equals(mPostUrl)) {
            SdkLog.warn("post url: " + url + ", mPostUrl: " + mPostUrl);
            return;
        }
        mPostUrl = url;
        Request request = new Request.Builder().post(body).url(url).build();
        if (mCall != null) {
            mCall.cancel();
        }
        mCall = client.newCall(request);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call == mCall) {
                    mCall = null;
                }
                if (url.equals(mPostUrl)) {
                    mPostUrl = null;
                }
                String exception = e.toString();
                SdkLog.error("post onFailure exception: " + exception);
                int type = exception.contains("Canceled") ? 1 : 0;
                if (mPostListener != null) {
                    mPostListener.onFailure(type);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                SdkLog.info("post onResponse");
                try {
                    // The whole body is read into one string; an error status or a missing body
                    // throws here and ends in onFailure with type 0.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("post code: " + response.code());
                    }
                    // string() reads the whole body into memory and closes it.
                    String result = response.body().string();
                    if (mPostListener != null) {
                        mPostListener.onResponse(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String exception = e.toString();
                    SdkLog.error("post onResponse exception: " + exception);
                    int type = 0;
                    // Only "Socket closed" counts as a cancellation here, whereas download also
                    // matches "CANCEL".
                    if (exception.contains("Socket closed")) {
                        type = 1;// 手动取消
                    } else if (exception.contains("Software caused connection abort")) {
                        type = 2;// 断开WiFi或4G
                    }
                    if (mPostListener != null) {
                        mPostListener.onFailure(type);
                    }
                } finally {
                    // As in download, the URL is cleared only if no newer post has replaced it.
                    if (url.equals(mPostUrl)) {
                        mPostUrl = null;
                    }
                }
            }
        });
    }
}
