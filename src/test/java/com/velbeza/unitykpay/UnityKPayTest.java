/*
 * Checks UnityKPay's messages to Unity. init and isKPayExist report whether the KPay client is
 * installed, a missing client brings a download question, and each client answer becomes a payment
 * failure with its reason. setUp resets the bridge singleton and gives Unity a new activity.
 * payAndAnswer pays, catches the client started for a result and hands the chosen result back to
 * the bridge.
 */
package com.velbeza.unitykpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.KPayClient;

@RunWith(RobolectricTestRunner.class)
public class UnityKPayTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // a new game process: a new bridge on a new Unity activity
        Field instance = UnityKPay.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // messages is static too, so it is cleared as well.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /** Pays for the product and answers the started client with this result, as Unity's activity hands it on. */
    private ShadowActivity.IntentForResult payAndAnswer(String product, int resultCode, Intent data) {
        UnityKPay.instance().pay(product);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null) {
            // onActivityResult returns true for a request the bridge started; idling then runs the
            // work it posted to the main thread.
            assertTrue(UnityKPay.instance().onActivityResult(request.requestCode, resultCode, data));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return request;
    }

    @Test
    public void withoutClientAsksToDownloadAndWithItPays() {
        UnityKPay.instance().init("PayManager");
        // Without the client, init asks whether to download it.
        assertEquals("是否下载天语通客户端支付系统", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        KPayClient.install();
        UnityKPay.instance().isKPayExist();
        Intent started = payAndAnswer("com.velbeza.armorslays.equip15", Activity.RESULT_CANCELED, null).intent;
        assertEquals(KPayClient.ENTRY, started.getComponent());
        // Payment requests use entry type 2 and carry the product's name and price as text.
        assertEquals(2, started.getIntExtra("entry_type", 0));
        assertEquals("装甲信条", started.getStringExtra("productname"));
        assertEquals("12.00", started.getStringExtra("price"));
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
        // init reported 0 before the client was installed and isKPayExist reported 1 after, and
        // the cancel became RESULT_CANCELED.
        assertEquals(Arrays.asList("PayManager.OnCheckKPayExist(0)", "PayManager.OnCheckKPayExist(1)",
                "PayManager.OnPayFailed(RESULT_CANCELED)"), UnityPlayer.messages);
    }

    @Test
    public void clientAnswersGiveTheirReasonsAndUnknownProductsStartNothing() {
        KPayClient.install();
        UnityKPay.instance().init("PayManager");
        // An unknown product starts no client activity, so the helper returns null and nothing
        // reaches Unity.
        assertNull(payAndAnswer("com.velbeza.armorslays.equip99", 0, null));
        // Client result codes -1004, -1002 and -1003 become RESULT_PAYMENT_UPDATING,
        // RESULT_PAYMENT_ERROR and RESULT_PAYMENT_NOMONEY, and RESULT_OK without data becomes
        // RESULT_PAYMENT_ERROR.
        payAndAnswer("com.velbeza.armorslays.equip1", -1004, null);
        payAndAnswer("com.velbeza.armorslays.equip1", -1002, null);
        payAndAnswer("com.velbeza.armorslays.equip1", -1003, null);
        payAndAnswer("com.velbeza.armorslays.equip1", Activity.RESULT_OK, null);
        // An OK answer whose signature does not verify is reported as SIGN_FAIL, not as a
        // purchase.
        Intent unverified = new Intent().putExtra("resultCode", "0").putExtra("orderId", "20260101")
                .putExtra("sig", "c2lnbmVkIGJ5IG5vYm9keQ==");
        payAndAnswer("com.velbeza.armorslays.equip1", Activity.RESULT_OK, unverified);
        assertEquals(Arrays.asList("PayManager.OnCheckKPayExist(1)", "PayManager.OnPayFailed(RESULT_PAYMENT_UPDATING)",
                "PayManager.OnPayFailed(RESULT_PAYMENT_ERROR)", "PayManager.OnPayFailed(RESULT_PAYMENT_NOMONEY)",
                "PayManager.OnPayFailed(RESULT_PAYMENT_ERROR)", "PayManager.OnPayFailed(SIGN_FAIL)"), UnityPlayer.messages);
    }
}
