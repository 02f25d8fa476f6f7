/*
 * Checks SMKHelper.detectSmkExist against StandInServer. A missing plugin returns false, is
 * downloaded, and brings an install question whose confirm opens the installer on the saved file.
 * An installed plugin returns true with no dialog, and a version file that is not served ends in a
 * failure message. AsyncTask work runs inline.
 */
package com.zaltedex.smk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SMKHelperTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idling after the call lets dialogs posted to the main thread show before the test looks.
     */
    private boolean detect() {
        boolean exists = SMKHelper.getInstance(activity).detectSmkExist();
        shadowOf(Looper.getMainLooper()).idle();
        return exists;
    }

    @Test
    public void withoutThePluginDownloadsAndOffersToInstallIt() throws Exception {
        assertFalse(detect());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("安装提示", shadowOf(question).getTitle());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The plugin is saved as cacheDir/temp.apk, with the same length as the served file and
        // readable by all.
        File apk = new File(activity.getCacheDir(), "temp.apk");
        assertEquals(apk.getPath(), installer.getData().getPath());
        assertEquals(new File(System.getProperty("stubs.dir"), "www/android/smk-release.apk").length(), apk.length());
        assertEquals(PosixFilePermissions.fromString("rw-r--r--"), Files.getPosixFilePermissions(apk.toPath()));
    }

    @Test
    public void installedPluginFetchesNothingAndAnUnreadableVersionFileFails() {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.zaltedex.smk.plugin";
        // Version code 3 counts as installed here, so nothing is fetched.
        plugin.versionCode = 3;
        shadowOf(activity.getPackageManager()).installPackage(plugin);
        assertTrue(detect());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        shadowOf(activity.getPackageManager()).deletePackage("com.zaltedex.smk.plugin");
        // A static switch, restored in finally so later tests still get the version file.
        StandInServer.smkVersionServed = false;
        try {
            assertFalse(detect());
        } finally {
            StandInServer.smkVersionServed = true;
        }
        // Without a version file, the helper shows this install-failure message.
        assertEquals("安装盛付通安全支付服务失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
