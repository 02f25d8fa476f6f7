/*
 * Checks DownloadHelper's KPay client download. A good answer writes the client to the cache and
 * opens the installer on it. No network or too little space fail through the listener without
 * downloading. setUp gives the phone mounted storage with free space and runs AsyncTask work
 * inline, and awaitHelper polls the main looper until the helper answers.
 */
package com.velbeza.unitykpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    /**
     * Records every listener call as text, onSuccess included.
     */
    private final List<String> failures = new ArrayList<String>();
    private Activity activity;
    private DownloadHelper helper;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // AsyncTask work then runs on the thread that submits it instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 50000 available blocks pass the space check; the second test lowers them to 100 to fail
        // it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new DownloadHelper(activity, new DownloadHelper.IDownloadListener() {
            public void onSuccess() { failures.add("onSuccess"); }
            public void onFailed(int errno, String errMsg) { failures.add(errno + " " + errMsg); }
        });
    }

    private void download() throws InterruptedException {
        helper.startDownloadAndInstallKpay();
        awaitHelper();
    }

    /** Runs the main thread until the helper's background work has reached the listener or started an activity. */
    private void awaitHelper() throws InterruptedException {
        // Runs up to 200 rounds of 50 ms, about ten seconds; peek leaves the started intent in
        // place for the test to read.
        for (int i = 0, before = failures.size(); i < 200 && failures.size() == before
                && shadowOf(activity.getApplication()).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void goodAnswerInstallsTheDownloadedClient() throws Exception {
        helper.startDownloadAndInstallKpay();
        // Checked before any idle: right after the call returns, no dialog may be showing yet.
        assertTrue("the request ran on the main thread", ShadowDialog.getShownDialogs().isEmpty());
        awaitHelper();
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        File apk = new File(activity.getCacheDir(), "tmp_kpay.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer is pointed at cacheDir/tmp_kpay.apk, which must hold exactly the bytes
        // StandInServer serves.
        assertEquals(apk.getPath(), installer.getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stubs.dir"), "www/client/KPAY.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        // The saved file must be readable by all, rw-r--r--.
        assertEquals(PosixFilePermissions.fromString("rw-r--r--"), Files.getPosixFilePermissions(apk.toPath()));
        assertTrue(failures.isEmpty());
    }

    @Test
    public void noNetworkOrNoSpaceFailsWithoutDownloading() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network gives STATE_NO_NETWORK, and the saved info is restored before the
        // space case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        download();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // 100 free and available blocks give STATE_NO_ENOUGH_SPACE.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
        download();
        assertEquals(Arrays.asList(DownloadHelper.STATE_NO_NETWORK + " no network",
                DownloadHelper.STATE_NO_ENOUGH_SPACE + " no enough space"), failures);
        // Neither failure shows a dialog or starts the installer.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
