/*
 * A Runnable that DownloadCallback posts after a failed download, showing the network-error toast
 * with the context of the callback's dialog.
 */
package app.dialog;

import android.widget.Toast;

import com.gardevex.securitycomsdk.R;

public class ShowNetErrorTask implements Runnable {

    public final DownloadCallback callback;

    public ShowNetErrorTask(DownloadCallback downloadCallback) {
        this.callback = downloadCallback;
    }

    @Override
    public void run() {
        // 网络错误提示
        Toast.makeText(callback.dialog.context, R.string.scorpio_net_error, Toast.LENGTH_SHORT).show();
    }
}
