/*
 * Shows a horizontal download bar with 0–100 progress whose caption and colors follow a
 * DownloadState. Taps go through the click handler to a DownloadActionListener (start, stop,
 * install), or to a GetUrlListener when no action listener is set. The owner pushes progress
 * through setDownloadProgress or setIdleProgress, and these pick RUNNING, IDLE or COMPLETED. Each
 * onDraw first runs updateStateStyle, which sets the paint color and may force the progress, then
 * draws the text from getStateText. In IDLE, RUNNING and NULL_URL the text over the filled part is
 * redrawn in a second color through an offscreen bitmap.
 */
package com.gardevex.securitycomsdk.ui;

import app.sdk.common.util.DensityUtils;
import app.log.FileSizeFormatter;
import app.log.SdkLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.bean.DownloadState;

import java.util.Locale;

public class PyDownloadProgressBar extends ProgressBar {
    /**
     * NO_TEXT draws an empty caption, and updateStateStyle resets progress to 0 until another
     * state is set.
     */
    public DownloadState downloadState = DownloadState.NO_TEXT;
    public Context context;
    public Paint textPaint;
    public Bitmap cacheBitmap;
    /**
     * Float copy of the progress that sets the width of the recolored text area in
     * drawProgressText.
     */
    public float progress;
    public PorterDuffXfermode xfermode;
    public GetUrlListener getUrlListener;

    /**
     * Byte count shown after the download caption; 0 leaves the size out.
     */
    public long downloadSize;

    /**
     * Receives tap actions once the click handler has already switched the state.
     */
    public interface DownloadActionListener {
        void onStart();

        void onStop();

        void onInstall();
    }

    /**
     * Fallback called on tap only while no DownloadActionListener is set.
     */
    public interface GetUrlListener {
        void onGetUrl();
    }

    public PyDownloadProgressBar(Context context) {
        // Uses the platform horizontal style so the bar is drawn as a determinate strip rather
        // than a spinner.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        this.context = context;
        initView();
    }

    public PyDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        this.context = context;
        initView();
    }

    public final void initView() {
        setIndeterminate(false);
        setIndeterminateDrawable(ContextCompat.getDrawable(context, android.R.drawable.progress_indeterminate_horizontal));
        setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.scorpio_shape_progress_blue));
        // drawProgressText divides by 100 for the fill width, so the maximum must stay 100.
        this.setMax(100);

        textPaint = new Paint();
        textPaint.setDither(true);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(DensityUtils.spToPx(context, 14));
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setFakeBoldText(true);
        // SRC_IN keeps the fill only where text pixels already exist in the offscreen bitmap.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                // Without an action listener the tap only asks for a URL and logs it, and the
                // state stays unchanged.
                if (actionListener == null) {
                    if (getUrlListener != null) {
                        getUrlListener.onGetUrl();
                    }
                    SdkLog.warn("mDownStateListener is null");
                    return;
                }

                // The state changes before the callback, so the listener already sees RUNNING in
                // onStart and IDLE in onStop; other states only redraw.
                if (downloadState == DownloadState.COMPLETED) {
                    actionListener.onInstall();
                } else if (downloadState == DownloadState.IDLE) {
                    setDownloadState(DownloadState.RUNNING);
                    actionListener.onStart();
                } else if (downloadState == DownloadState.RUNNING) {
                    setDownloadState(DownloadState.IDLE);
                    actionListener.onStop();
                }

                setDownloadState(downloadState);
            }
        });

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // States with no two-color fill are centered exactly; the rest use the offset layout.
        switch (downloadState) {
            case COMPLETED:
            case INITIAL:
            case INSTALLING:
            case INSTALLED:
                drawProgressText(canvas, downloadState, true);
                break;
            case IDLE:
            case RUNNING:
            case NULL_URL:
            case NO_TEXT:
                drawProgressText(canvas, downloadState, false);
                break;
            default:
                break;
        }
    }

    public DownloadActionListener actionListener = null;

    public void setActionListener(DownloadActionListener listener) {
        this.actionListener = listener;
    }

    public void setGetUrlListener(GetUrlListener l) {
        getUrlListener = l;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    /**
     * Every state change goes through here so the view is redrawn. Calls are synchronized on this
     * view.
     */
    public synchronized void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
        this.invalidate();
    }

    /**
     * Reaching the maximum (100) gives COMPLETED; any other value, for example 40, gives IDLE.
     */
    public synchronized void setIdleProgress(int progress) {
        super.setProgress(progress);
        this.progress = progress;
        if (progress == getMax()) {
            setDownloadState(DownloadState.COMPLETED);
        } else {
            setDownloadState(DownloadState.IDLE);
        }
    }

    /**
     * Same rule as setIdleProgress, but values below the maximum give RUNNING.
     */
    public synchronized void setDownloadProgress(int progress) {
        super.setProgress(progress);
        this.progress = progress;
        if (progress == getMax()) {
            setDownloadState(DownloadState.COMPLETED);
        } else {
            setDownloadState(DownloadState.RUNNING);
        }
    }

    public final void drawProgressText(Canvas canvas, DownloadState downloadState, boolean isCentered) {
        try {
            // Resets the paint color that the previous frame left as the fill color.
            updateStateStyle(downloadState);
            String text = getStateText(downloadState);
            Rect textRect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textRect);
            if (isCentered) {
                // Centers the text bounds. For example, width 300 and bounds centerX 40 give x =
                // 110.
                canvas.drawText(text, this.getWidth() / 2 - textRect.centerX(), this.getHeight() / 2 - textRect.centerY(), textPaint); // 绘制初始、完成及安装状态的文字
            } else {
                // Shifts the text left by roughly half its width plus the margin from
                // computeTextOffset.
                float textOffset = computeTextOffset(0, textRect.centerX(), 5.0f, true);
                float x = this.getWidth() / 2 - textOffset;
                float y = this.getHeight() / 2 - textRect.centerY();

                canvas.drawText(text,
                        x,
                        y,
                        textPaint); // 绘制其他状态的文字
                if (downloadState == DownloadState.INITIAL) {
                    return;
                }
                // The bitmap is made once, at the first non-zero width. While the width is 0 only
                // the plain text is drawn.
                if (cacheBitmap == null) {
                    if (this.getWidth() == 0) {
                        return;
                    }
                    cacheBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // Clears last frame's text so the fill covers only the current caption.
                cacheBitmap.eraseColor(Color.TRANSPARENT);
                Canvas c = new Canvas(cacheBitmap);
                c.drawText(text, x, y, textPaint);

                // The rectangle paints the fill color only over the text copy just drawn, leaving
                // other pixels clear.
                textPaint.setXfermode(xfermode);
                textPaint.setColor(ContextCompat.getColor(context, R.color.scorpio_progress_text));
                RectF rectF = null;
                // In right-to-left locales the fill grows from the right. With width 400 and
                // progress 25 it spans 300–400, or 0–100 otherwise.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) &&
                        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                    rectF = new RectF(this.getWidth() * (1 - (float) progress / 100), 0, this.getWidth(), this.getHeight());
                } else {
                    rectF = new RectF(0, 0, this.getWidth() * (float) progress / 100, this.getHeight());
                }
                c.drawRect(rectF, textPaint);
                canvas.drawBitmap(cacheBitmap, 0, 0, null);
                // Removes the transfer mode so later text draws normally. The color is reset at
                // the next updateStateStyle.
                textPaint.setXfermode(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs during drawing. INSTALLING, INSTALLED and COMPLETED force full progress. IDLE and
     * RUNNING keep the current progress. Every other state, NULL_URL included, zeroes both
     * progress values.
     */
    public final void updateStateStyle(DownloadState downloadState) {

        switch (downloadState) {
            // 当完成状态或安装状态时,绘制进度100%
            case INSTALLING:
            case INSTALLED:
            case COMPLETED:
                this.setProgress(100);
                textPaint.setColor(ContextCompat.getColor(context, R.color.scorpio_progress_text));
                break;
            // 闲置或下载状态时,不改变进度
            case IDLE:
            case RUNNING:
                textPaint.setColor(ContextCompat.getColor(context, R.color.scorpio_btn_color_blue));
                break;
            // 其他状态时,进度归零
            case INITIAL:
            case NO_TEXT:
            default:
                this.setProgress(0);
                this.progress = 0;
                textPaint.setColor(ContextCompat.getColor(context, R.color.scorpio_btn_color_blue));
                break;
        }
    }

    /**
     * Returns an empty string for NO_TEXT and any unlisted state, so nothing is drawn.
     */
    public final String getStateText(DownloadState downloadState) {
        String text = "";

        switch (downloadState) {
            //初始状态、闲置状态
            case INITIAL:
            case IDLE:

                text = context.getString(R.string.scorpio_download_state_download);

                // Appends the formatted size between the start and end strings, after a space.
                if (downloadSize != 0) {
                    String apkSize = FileSizeFormatter.formatSize(downloadSize);
                    text = text + " " + context.getString(R.string.scorpio_apk_size_start) + apkSize + context.getString(R.string.scorpio_apk_size_end);
                }
                break;
            //下载状态
            case RUNNING:
                text = context.getString(R.string.scorpio_download_state_stop);
                break;
            //完成状态
            case COMPLETED:
                text = context.getString(R.string.scorpio_download_state_install);
                break;
            //安装状态
            case INSTALLING:
                text = context.getString(R.string.scorpio_download_state_installing);
                break;
            case INSTALLED:
                text = context.getString(R.string.scorpio_download_state_completed);
                break;
            case NULL_URL:
                text = context.getString(R.string.scorpio_download_state_null_url);
                break;
            case NO_TEXT:
            default:
                break;
        }

        return text;
    }

    /**
     * Returns half the sum of barX, the dpToPx margin and twice textMaxWidth, minus barX. With 0,
     * 40, 5 and a dpToPx result of 10, that is 45; a full bar then subtracts offsetInDp as given,
     * giving 40.
     */
    public final float computeTextOffset(float barX, float textMaxWidth, float offsetInDp, boolean isFullBar) {
        final float total_space = barX + DensityUtils.dpToPx(context, offsetInDp) + textMaxWidth * 2;
        if (isFullBar) {
            return total_space / 2 - barX - offsetInDp;
        }
        return total_space / 2 - barX;
    }


}
