/*
 * Checks SmsRetrieverHelper from start to stop by sending the SMS Retriever broadcast to the app's
 * own package and running the main looper. start takes a prefix, a code length and a listener.
 * Each delivered message gives one onCodeReceived, and a wait with no message ends in onTimeout.
 */
package com.evdelia.webaxn.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsRetrieverReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<>();

    private final SmsRetrieverHelper.Listener listener = new SmsRetrieverHelper.Listener() {
        @Override public void onCodeReceived(String code) { seen.add("code " + code); }
        @Override public void onTimeout() { seen.add("timeout"); }
    };

    private void smsArrives(String message) {
        // setPackage limits the broadcast to this app, and it carries a SUCCESS status and the
        // message text as extras.
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.getPackageName());
        intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        app.sendBroadcast(intent);
        // The receiver runs on the main looper, and idling it delivers the broadcast before the
        // caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCodeIsCutByPrefixAndLengthThenAWaitEndsInATimeout() {
        SmsRetrieverHelper helper = SmsRetrieverHelper.getInstance(app);
        helper.start("OTP:", 6, listener);
        // Traced: the text after "OTP:" is "123456 is valid for 5 minutes", which is cut to 6
        // characters, giving 123456.
        smsArrives("Your OTP:123456 is valid for 5 minutes");
        // A message without the prefix still reaches the listener once, with a null code. One
        // start serves all three messages.
        smsArrives("No code in this one");
        // Only 3 characters follow the prefix, and "123" is passed on as it is rather than
        // refused.
        smsArrives("Short OTP:123");
        assertEquals(Arrays.asList("code 123456", "code null", "code 123"), seen);

        seen.clear();
        helper.start("OTP:", 6, listener);
        // Five minutes of main-looper time is enough for the wait to end in exactly one timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(Arrays.asList("timeout"), seen);

        // After stop, a late message reaches no listener, so seen keeps only the single timeout.
        helper.stop();
        smsArrives("Late OTP:654321");
        assertEquals(Arrays.asList("timeout"), seen);
    }
}
