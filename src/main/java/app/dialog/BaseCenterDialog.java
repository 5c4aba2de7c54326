/*
 * A centered dialog base: subclasses give only a layout id and view setup. onCreate makes the
 * window background transparent, hides any system title, installs the layout, lets outside taps
 * dismiss the dialog, runs initViews, and then centers the window.
 */
package app.dialog;

import app.log.SdkLog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

public abstract class BaseCenterDialog extends Dialog {

    public BaseCenterDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // Without a window the method stops before setContentView, so no layout is installed and
        // initViews never runs.
        if (window == null) {
            SdkLog.error("onCreate fail, window is null");
            return;
        }
        // 设置window背景,隐藏掉背景色灰色部分
        window.setBackgroundDrawableResource(android.R.color.transparent);

        try {
            View titleView = this.findViewById(android.R.id.title);
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            SdkLog.error("onCreate exception: " + e.toString());
        }
        this.setContentView(this.getLayoutId());
        this.setCanceledOnTouchOutside(true);
        // Must follow setContentView so that findViewById calls in initViews find the subclass
        // views.
        this.initialize();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }

    public abstract int getLayoutId();

    public final void initialize() {
        this.initViews();
    }

    public abstract void initViews();

    @Override
    public void show() {
        // Errors from adding the window are logged here instead of reaching the caller.
        try {
            super.show();
        } catch (Throwable e) {
            SdkLog.error("show exception: " + e.toString());
        }
    }
}
