/*
 * Plays a Unity game's part under Robolectric, on a phone given mounted storage with free space.
 * It pays through UnityAsiaPay and cancels, then starts UnityKPay with no KPay client, accepts the
 * download offer, installs the client and pays again. The Unity activity forwards activity results
 * to the UnityKPay singleton, and Screen prints each step.
 */
package com.velbeza.examples;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;
import com.velbeza.unityasiapay.UnityAsiaPay;
import com.velbeza.unitykpay.UnityKPay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.KPayClient;
import stubs.PaymentPage;
import stubs.StandInServer;

/** The Unity example: does Unity's part, calling the bridges as a game's scripts would. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /** Unity's activity: hands activity results on to the plug-in, as a Unity activity would. */
    public static class UnityPlayerActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // KPay payments start the client for a result from this activity, so its answer must
            // be handed on here to reach the bridge, as UnityKPayTest does by hand.
            UnityKPay.instance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void run() throws Exception {
        StandInServer.start();
        // the phone: external storage mounted, with free space
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers total, free and available block counts of 100000, 50000 and 50000, so the KPay
        // download's space check passes; DownloadHelperTest sees 100 available blocks fail with no
        // enough space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The bridge calls take no activity, so the one they run on is set before init.
        UnityPlayer.currentActivity = activity;

        Screen.say("UnityAsiaPay.instance().init(\"PayManager\", \"com.velbeza.armorslays\"); pay(\"com.velbeza.armorslays.equip1\")");
        UnityAsiaPay.instance().init("PayManager", "com.velbeza.armorslays");
        UnityAsiaPay.instance().pay("com.velbeza.armorslays.equip1");
        Screen.report();
        Screen.say("the payment page answers unpaid: the player cancels");
        PaymentPage.answerUnpaid(PaymentPage.showing());
        Screen.report();
        Screen.tap(AlertDialog.BUTTON_POSITIVE);

        Screen.say("UnityKPay.instance().init(\"PayManager\") with no KPay client on the phone");
        UnityKPay.instance().init("PayManager");
        Screen.report();
        // Accepts the download offer that init shows; the client is then fetched in the
        // background, and the installer start is awaited below.
        Screen.tap(AlertDialog.BUTTON_POSITIVE);
        Screen.waitFor("activity started");

        Screen.say("the KPay client is installed; UnityKPay.instance().isKPayExist(); pay(\"com.velbeza.armorslays.equip15\")");
        KPayClient.install();
        // Reports OnCheckKPayExist(1) to Unity now that the client is present, as UnityKPayTest
        // expects.
        UnityKPay.instance().isKPayExist();
        UnityKPay.instance().pay("com.velbeza.armorslays.equip15");
        Screen.report();
        Screen.say("the KPay client answers unpaid: the player cancels");
        KPayClient.answerUnpaid(activity);
        Screen.report();
    }
}
