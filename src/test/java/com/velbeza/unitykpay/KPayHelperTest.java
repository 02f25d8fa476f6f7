/*
 * Checks how KPayHelper answers token requests and opens the account entry. askToken plays the
 * app's activity. It asks for a token, takes the client activity the helper started for a result,
 * if any, and hands the given result back to the helper, so each answer lands in the list in
 * order.
 */
package com.velbeza.unitykpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.KPayClient;

@RunWith(RobolectricTestRunner.class)
public class KPayHelperTest {
    private final List<String> answers = new ArrayList<String>();
    private Activity activity;
    private KPayHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new KPayHelper(activity);
    }

    /** Asks for a token and answers the started client with this result, as the app's activity hands it on. */
    private void askToken(int resultCode, Intent data) {
        helper.getKpayToken(new KPayHelper.ITokenListener() {
            public void onSuccess(String token) { answers.add("token " + token); }
            public void onFailed(int failCode, String failMsg) { answers.add("failed " + failCode); }
        });
        // Null when the helper started nothing, as happens without the client; the listener has
        // then already answered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null) {
            // Token requests use entry type 3, while the account entry uses 1.
            assertEquals(3, request.intent.getIntExtra(KPayHelper.KACCOUNT_ENTRY_TYPE, 0));
            helper.onActivityResult(request.requestCode, resultCode, data);
        }
    }

    @Test
    public void tokenAnswersReachTheListener() {
        // Before the client is installed, the request fails with RESULT_UNINSTALL_KPAY.
        askToken(Activity.RESULT_OK, null);
        KPayClient.install();
        askToken(Activity.RESULT_OK, new Intent().putExtra("token", "8f2c41"));
        // An OK result without a token extra is a token error, and a cancel gives RESULT_CANCELED.
        askToken(Activity.RESULT_OK, new Intent().putExtra("userId", "42"));
        askToken(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("failed " + KPayHelper.RESULT_UNINSTALL_KPAY, "token 8f2c41",
                "failed " + KPayHelper.RESULT_TOKEN_ERROR, "failed " + KPayHelper.RESULT_CANCELED), answers);
    }

    @Test
    public void startAcountOpensTheAccountEntry() {
        KPayClient.install();
        helper.startAcount();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(KPayClient.ENTRY, started.getComponent());
        assertEquals(1, started.getIntExtra(KPayHelper.KACCOUNT_ENTRY_TYPE, 0));
    }
}
