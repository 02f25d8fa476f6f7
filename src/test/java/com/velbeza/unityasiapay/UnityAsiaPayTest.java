/*
 * Checks that UnityAsiaPay reports a cancelled payment, a refused product and a success, in that
 * order, to the Unity object named in init.
 */
package com.velbeza.unityasiapay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PaymentPage;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UnityAsiaPayTest {
    @Test
    public void cancelRefusalAndPurchaseReachUnity() throws Exception {
        StandInServer.start();
        // messages is static, so entries from earlier tests are cleared first.
        UnityPlayer.messages.clear();
        // Set before init, since the bridge calls take no activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityAsiaPay.instance().init("PayManager", "com.velbeza.armorslays");

        UnityAsiaPay.instance().pay("com.velbeza.armorslays.equip1");
        PaymentPage.answerUnpaid(PaymentPage.showing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the leave question and idling delivers the cancel message before the next
        // pay.
        shadowOf(Looper.getMainLooper()).idle();
        UnityAsiaPay.instance().pay("com.velbeza.armorslays.unknown");
        UnityAsiaPay.instance().pay("com.velbeza.armorslays.equip3");
        // The answer carries this device's fallback id, which AlipayTest shows a success needs.
        PaymentPage.answer(PaymentPage.showing(), "status=success&statusDesc=VALIDATE_ORDERINFO_OK&deviceId=000000000000000"
                + "&gameIdentifier=com.velbeza.armorslays&productIdentifier=com.velbeza.armorslays.equip3");

        // Each message reads object.method(argument), with the product for cancel and success and
        // the server's reason for a failure.
        assertEquals(Arrays.asList("PayManager.OnPurchaseCancelled(com.velbeza.armorslays.equip1)",
                "PayManager.OnPurchaseFailed(PRODUCT_NOT_FOUND)",
                "PayManager.OnPurchaseSuccessful(com.velbeza.armorslays.equip3)"), UnityPlayer.messages);
    }
}
