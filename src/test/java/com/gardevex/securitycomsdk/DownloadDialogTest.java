/*
 * Drives the component download flow under Robolectric: SecurityComManager.launchDownloadComp
 * opens a DownloadDialog, which asks UpdateServerStandIn for the latest component and fetches it
 * through FileDownloader into security.apk. setUp clears static state so no test sees another's
 * manager, dialog or FileProvider roots, and it installs the security component at versionCode
 * 1052, which each server's reported version is set against. Network work runs off the main
 * thread, so checks poll with waitFor, which also idles the main looper so posted UI updates land.
 * Cases cover install, up to date, unreadable answers, pause and resume, md5 reuse, HTTP errors,
 * cancellation and the test environment.
 */
package com.gardevex.securitycomsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import app.dialog.DownloadDialog;
import app.download.FileDownloader;

import com.gardevex.securitycom.SecurityComStandIn;
import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.ui.PyDownloadProgressBar;
import com.gardevex.updateserver.UpdateServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {
    /**
     * 64 KiB that the server serves and assertInstalled compares byte for byte with the file on
     * disk.
     */
    final byte[] component = new byte[64 * 1024];
    Activity activity;
    /**
     * Stays null in tests that start no server; tearDown stops it only when set.
     */
    UpdateServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has its own dirs
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection is the only way to empty it between
        // tests.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // A fixed seed gives the same component bytes in every run.
        new Random(7).nextBytes(component);
        // Clearing both singletons makes each test build a fresh manager and dialog instead of
        // reusing one bound to an earlier activity.
        SecurityComManager.impl = null;
        DownloadDialog.instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Tests serve 1060 to expect a newer component and 1052 to expect none.
        SecurityComStandIn.install(1052);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The host string picks the environment the server answers for; the private key decides
     * whether it can open requests, as noUsableAnswerShowsNullUrl shows with TEST_KEY on the
     * formal host.
     */
    void startServer(int hostRes, long versionCode, String privateKey) throws Exception {
        server = new UpdateServerStandIn(activity.getString(hostRes),
                activity.getString(R.string.scorpio_api_get_latest_apk), component, versionCode, privateKey);
    }

    File apkFile() {
        // Tests write this file beforehand to seed a partial or a whole download.
        return new File(DownloadDialog.getDownloadDir(activity), "security.apk");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 20 s deadline; a hang fails the assertion below instead of blocking the run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs main-looper work such as toasts and view state changes, which the background
            // threads only post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    void assertInstalled(DownloadDialog dialog) throws Exception {
        // Success is an ACTION_VIEW intent for an APK, served through the SDK's own FileProvider
        // authority, a file equal to the component, and a dismissed dialog.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(activity.getPackageName() + ".scorpio.sdk.fileprovider", intent.getData().getAuthority());
        assertArrayEquals(component, Files.readAllBytes(apkFile().toPath()));
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void aNewerComponentIsDownloadedAndInstalled() throws Exception {
        // 1060 is above the installed 1052, so a download is expected.
        startServer(R.string.scorpio_formal_host, 1060, UpdateServerStandIn.FORMAL_KEY);
        SecurityComManager.getInstance().launchDownloadComp(activity);
        DownloadDialog dialog = DownloadDialog.instance;
        assertTrue(dialog.isShowing());
        assertInstalled(dialog);
        // Exactly one request for the file, so nothing was fetched twice.
        assertEquals(1, server.downloads.get());
    }

    @Test
    public void anUpToDateComponentIsToastedAfterInit() throws Exception {
        startServer(R.string.scorpio_formal_host, 1052, UpdateServerStandIn.FORMAL_KEY);
        // install returns a fresh object; registering host-app in its apps map lets init succeed.
        SecurityComStandIn.install(1052).apps.put("host-app", "host-secret");
        SecurityComManager.getInstance().init(activity, "host-app", "host-secret", null);
        // Lets init's callbacks run before the no-argument launch, which is expected to use the
        // context given to init.
        shadowOf(Looper.getMainLooper()).idle();
        SecurityComManager.getInstance().launchDownloadComp();
        DownloadDialog dialog = DownloadDialog.instance;
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.scorpio_no_newer_component), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !dialog.isShowing());
        // No file request at all when the versions match.
        assertEquals(0, server.downloads.get());
    }

    @Test
    public void noUsableAnswerShowsNullUrl() throws Exception {
        // No server is running yet, so the latest-component request can only fail.
        SecurityComManager.getInstance().launchDownloadComp(activity);
        DownloadDialog dialog = DownloadDialog.instance;
        waitFor(() -> dialog.loadingBar.getVisibility() == View.GONE);
        assertEquals(DownloadState.NULL_URL, dialog.progressBar.downloadState);

        // A server with the other environment's key can't open the request; a tap asks again
        startServer(R.string.scorpio_formal_host, 1060, UpdateServerStandIn.TEST_KEY);
        // A tap in NULL_URL asks again, and the loading bar is expected to show at once, before
        // any answer.
        dialog.progressBar.performClick();
        assertEquals(View.VISIBLE, dialog.loadingBar.getVisibility());
        waitFor(() -> dialog.loadingBar.getVisibility() == View.GONE);
        assertEquals(DownloadState.NULL_URL, dialog.progressBar.downloadState);
        // Zero requests counted means the server refused them before they counted, not that they
        // were never sent.
        assertEquals(0, server.requests.get());
        // The dialog stays open so the user can tap again.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aPartDownloadIsResumedAndATapPausesAndResumes() throws Exception {
        startServer(R.string.scorpio_formal_host, 1060, UpdateServerStandIn.FORMAL_KEY);
        apkFile().getParentFile().mkdirs();
        // The first 1000 bytes stand on disk as an earlier partial download.
        Files.write(apkFile().toPath(), Arrays.copyOf(component, 1000));
        CountDownLatch hold = new CountDownLatch(1);
        // With the latch set, the server is expected to stop after half the file until it is
        // released.
        server.hold = hold;

        SecurityComManager.getInstance().launchDownloadComp(activity);
        DownloadDialog dialog = DownloadDialog.instance;
        // 65536 / 2 = 32768 bytes: the resumed request has written up to the server's hold point.
        waitFor(() -> apkFile().length() == component.length / 2);
        assertEquals(DownloadState.RUNNING, dialog.progressBar.downloadState);
        // A tap while RUNNING pauses, leaving IDLE.
        dialog.progressBar.performClick();
        assertEquals(DownloadState.IDLE, dialog.progressBar.downloadState);

        // Clearing hold before releasing the latch makes the next request serve the whole rest
        // without waiting.
        server.hold = null;
        hold.countDown();
        // A second tap resumes from the bytes already on disk.
        dialog.progressBar.performClick();
        assertInstalled(dialog);
        // One cancelled request and one that completed the bytes on disk, with no restart
        assertEquals(2, server.downloads.get());
    }

    @Test
    public void aWholeFileOnDiskIsInstalledIfItsMd5MatchesAndFetchedAgainIfNot() throws Exception {
        startServer(R.string.scorpio_formal_host, 1060, UpdateServerStandIn.FORMAL_KEY);
        apkFile().getParentFile().mkdirs();
        // A complete, correct file is already present, so no request for it is expected.
        Files.write(apkFile().toPath(), component);
        SecurityComManager.getInstance().launchDownloadComp(activity);
        assertInstalled(DownloadDialog.instance);
        assertEquals(0, server.downloads.get());

        byte[] damaged = component.clone();
        // Changing one byte makes the md5 differ, so the second launch is expected to fetch the
        // file again, giving one download.
        damaged[0]++;
        Files.write(apkFile().toPath(), damaged);
        SecurityComManager.getInstance().launchDownloadComp(activity);
        assertInstalled(DownloadDialog.instance);
        assertEquals(1, server.downloads.get());
    }

    @Test
    public void anErrorStatusForTheFileIsAFailureNotAFile() throws Exception {
        // This first launch fails with no server; it only supplies a dialog to call downloadApk
        // on.
        SecurityComManager.getInstance().launchDownloadComp(activity);
        DownloadDialog dialog = DownloadDialog.instance;
        waitFor(() -> dialog.loadingBar.getVisibility() == View.GONE);
        startServer(R.string.scorpio_formal_host, 1060, UpdateServerStandIn.FORMAL_KEY);
        // The stand-in answers 404 outside its paths
        dialog.downloadApk(activity.getString(R.string.scorpio_formal_host) + "/missing/security.apk", "md5", component.length);
        // IDLE with a zero length (File.length also gives 0 for a missing file) shows the error
        // body was not saved as the APK.
        waitFor(() -> dialog.progressBar.downloadState == DownloadState.IDLE);
        assertEquals(0, apkFile().length());
    }

    @Test
    public void aBarFromALayoutWithNoStyleShowsProgress() {
        // An attribute set with no style must still give a determinate bar that can show progress.
        PyDownloadProgressBar bar = new PyDownloadProgressBar(activity, Robolectric.buildAttributeSet().build());
        assertFalse(bar.isIndeterminate());
    }

    @Test
    public void aReplacedCallsFailureLeavesTheNewCallCancellable() throws Exception {
        // A server that takes connections and never answers, so each call stays in flight
        try (ServerSocket silent = new ServerSocket(0)) {
            String base = "http://localhost:" + silent.getLocalPort();
            String file = new File(activity.getCacheDir(), "part.apk").getPath();
            // Both listeners count into one counter, so a failure of either kind of call is seen.
            AtomicInteger failures = new AtomicInteger();
            FileDownloader downloader = FileDownloader.getInstance();
            downloader.setDownloadListener(new FileDownloader.DownloadListener() {
                public void onProgress(int progress) {}
                public void onSuccess() {}
                public void onFailure(int type) { failures.incrementAndGet(); }
            });
            downloader.setPostListener(new FileDownloader.PostListener() {
                public void onResponse(String result) {}
                public void onFailure(int type) { failures.incrementAndGet(); }
            });
            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "x");

            downloader.download(base + "/a.apk", file);
            // Posting while the download is in flight replaces it; the replaced download's failure
            // makes the count 1.
            downloader.post(base + "/b", body);
            waitFor(() -> failures.get() == 1);
            // The replaced call's failure must not have dropped the new post, so cancel still ends
            // it: count 2.
            assertCancelEndsTheCall(downloader, failures);

            downloader.post(base + "/c", body);
            // Reverse order: the replaced post fails (count 3), then cancel ends the download
            // (count 4).
            downloader.download(base + "/d.apk", file);
            waitFor(() -> failures.get() == 3);
            assertCancelEndsTheCall(downloader, failures);
        }
    }

    static void assertCancelEndsTheCall(FileDownloader downloader, AtomicInteger failures) throws InterruptedException {
        // Cancel must add one more failure than were seen before it.
        int before = failures.get();
        long start = System.currentTimeMillis();
        downloader.cancel();
        waitFor(() -> failures.get() > before);
        // At once, not by OkHttp's 10 s read timeout
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void theTestEnvironmentUsesTheTestHostAndKey() throws Exception {
        // Under Robolectric this override is what android.os.SystemProperties returns for the key,
        // selecting the test environment.
        ShadowSystemProperties.override("debug.securitycomsdk.env", "test");
        // The server answers only on the test host and opens requests only with the test key, so
        // an install proves both were used.
        startServer(R.string.scorpio_test_host, 1060, UpdateServerStandIn.TEST_KEY);
        SecurityComManager.getInstance().launchDownloadComp(activity);
        assertInstalled(DownloadDialog.instance);
    }
}
