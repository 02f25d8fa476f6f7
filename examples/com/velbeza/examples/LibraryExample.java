/*
 * Walks an app through KPayHelper and SMKHelper under Robolectric, printing each step and what the
 * screen then shows through Screen. One activity owns the KPayHelper and forwards activity results
 * to it. The steps first run with neither the KPay client nor the SMK plugin on the phone, then
 * with each of them installed or removed.
 */
package com.velbeza.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.velbeza.unitykpay.KPayHelper;
import com.zaltedex.smk.SMKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.KPayClient;
import stubs.StandInServer;

/** The library example: an app calling KPayHelper's token and account calls and SMKHelper. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /** The app's activity: hands activity results on to its KPayHelper. */
    public static class AppActivity extends Activity {
        /**
         * The helper is built with this activity, so the client activities it starts for a result
         * answer to this activity, which is why onActivityResult below forwards to it.
         */
        final KPayHelper kpay = new KPayHelper(this);

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The KPay client's answer reaches the helper through this call, the same way
            // KPayHelperTest hands results on.
            kpay.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Prints each answer, so the run's output shows which callback fired and with which code and
     * message.
     */
    private static final KPayHelper.ITokenListener tokenListener = new KPayHelper.ITokenListener() {
        public void onSuccess(String token) {
            Screen.say("token listener onSuccess: " + token);
        }

        public void onFailed(int failCode, String failMsg) {
            Screen.say("token listener onFailed: " + failCode + " " + failMsg);
        }
    };

    @Test
    public void run() throws Exception {
        StandInServer.start();
        // setup() takes the activity through create, start and resume, so it is showing before any
        // helper call.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // a phone refuses to start an activity that no app has
        shadowOf(activity.getApplication()).checkActivities(true);

        Screen.say("no KPay client on the phone: getKpayToken(listener), startAcount()");
        // KPayHelperTest expects the listener to fail with RESULT_UNINSTALL_KPAY when no client is
        // installed.
        activity.kpay.getKpayToken(tokenListener);
        activity.kpay.startAcount();
        Screen.report();

        Screen.say("the KPay client is installed: getKpayToken(listener)");
        // From here the client's entry activity resolves, so the token request starts it for a
        // result instead of failing.
        KPayClient.install();
        activity.kpay.getKpayToken(tokenListener);
        Screen.report();
        Screen.say("the KPay client answers unpaid: the player cancels");
        // Answers the started client as a cancelling user, and the result comes back through
        // AppActivity.onActivityResult to the token listener.
        KPayClient.answerUnpaid(activity);
        Screen.say("startAcount()");
        activity.kpay.startAcount();
        Screen.report();
        // From here on, an activity start that no app declares is recorded rather than refused, so
        // report can show the installer view that the SMK steps start.
        shadowOf(activity.getApplication()).checkActivities(false);

        Screen.say("the SMK plugin is installed: detectSmkExist()");
        // Registers a package under the plugin's name with version code 3, which SMKHelperTest
        // shows makes detectSmkExist return true without a dialog.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.zaltedex.smk.plugin";
        plugin.versionCode = 3;
        shadowOf(activity.getPackageManager()).installPackage(plugin);
        Screen.say("detectSmkExist: " + SMKHelper.getInstance(activity).detectSmkExist());
        Screen.report();

        Screen.say("without the SMK plugin: detectSmkExist()");
        // Without the package, detectSmkExist returns false and fetches the plugin in background
        // work, so the install question only appears later.
        shadowOf(activity.getPackageManager()).deletePackage("com.zaltedex.smk.plugin");
        Screen.say("detectSmkExist: " + SMKHelper.getInstance(activity).detectSmkExist());
        Screen.report();
        // Polls for up to about ten seconds until report has printed the install question, whose
        // title Screen puts in square brackets.
        Screen.waitFor("dialog shown: [安装提示]");
        // The positive button starts the package installer on the downloaded file, as
        // SMKHelperTest checks.
        Screen.tap(AlertDialog.BUTTON_POSITIVE);
    }
}
