package app.log;

import android.os.Handler;
import android.os.Looper;

//需要主线程回调的handler控制类
public class MainHandler {

    public Handler handler;
    /**
     * Lazily created by getInstance; public and volatile, so it can also be assigned directly.
     */
    public static volatile MainHandler instance;

    public MainHandler() {
        if (handler == null) {
            // Always posts to the main thread, whichever thread constructs this.
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public static MainHandler getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (MainHandler.class) {
            if (instance == null) {
                instance = new MainHandler();
            }
            return instance;
        }
    }

    public Handler getHandler() {
        return handler;
    }
}
