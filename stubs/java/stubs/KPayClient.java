/*
 * Stand-in for the KPay client app com.osa.ktouchpay (billing, not rebuilt): install() registers
 * its entry activity com.osa.ktouchpay/.PaymentSelect (started with action MAIN) with Robolectric's
 * package manager, and answerUnpaid() answers the request that the code started with the client
 * as the client does when the player cancels. Only a test's own call answers RESULT_OK.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class KPayClient {
    public static final ComponentName ENTRY = new ComponentName("com.osa.ktouchpay", "com.osa.ktouchpay.PaymentSelect");

    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(ENTRY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(ENTRY, new IntentFilter(Intent.ACTION_MAIN));
    }

    /** Answers the newest request that the activity started with the client: the player cancelled. */
    public static ShadowActivity.IntentForResult answerUnpaid(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null && ENTRY.equals(request.intent.getComponent())) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        }
        return request;
    }
}
