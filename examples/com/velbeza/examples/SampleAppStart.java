/*
 * Starts the sample app's MainActivity with its launcher intent, taps the Alipay button and
 * cancels on the payment page, printing each step and the screen's changes through Screen.
 */
package com.velbeza.examples;

import android.app.AlertDialog;
import android.content.Intent;

import com.velbeza.asiapay.MainActivity;
import com.velbeza.asiapay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PaymentPage;
import stubs.StandInServer;

/** The sample app's start: launched as a phone's launcher would, its Alipay button tapped. */
@RunWith(RobolectricTestRunner.class)
public class SampleAppStart {
    @Test
    public void run() throws Exception {
        StandInServer.start();
        // The intent is resolved from the manifest, as a launcher would resolve it, and it is null
        // if the app declares no launcher activity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.velbeza.asiapay");
        Screen.say("launch " + launcher);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Screen.report();
        Screen.say("tap " + ((android.widget.Button) activity.findViewById(R.id.alipay)).getText());
        activity.findViewById(R.id.alipay).performClick();
        Screen.report();
        Screen.say("the payment page answers unpaid: the player cancels");
        // PaymentPage.showing() returns the payment dialog that the tap opened, and the unpaid
        // answer makes the page ask before leaving.
        PaymentPage.answerUnpaid(PaymentPage.showing());
        Screen.report();
        // Confirms leaving, which closes the payment page.
        Screen.tap(AlertDialog.BUTTON_POSITIVE);
    }
}
