/*
 * Receives the Play services SMS Retriever broadcast and passes either a code cut from the message
 * or a timeout to the listener held by SmsRetrieverHelper. Both paths act only while the helper
 * reports itself active. Status codes other than success and timeout are ignored.
 */
package com.evdelia.webaxn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SmsRetrieverReceiver extends BroadcastReceiver {

    private static final String TAG = "com.evdelia.webaxn.utils.bq";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(SmsRetriever.SMS_RETRIEVED_ACTION)) {
            Bundle extras = intent.getExtras();
            // For this action the extras and status are used without null checks.
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            String message = null;
            switch(status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get SMS message contents
                     message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    if (!TextUtils.isEmpty(message)) {
                        SmsRetrieverHelper smsHelper = SmsRetrieverHelper.getInstance(context);
                        if (smsHelper.isActive()) {
                            String code = null;
                            // Without a prefix or a positive code length the listener is not
                            // called at all.
                            if (smsHelper.getPrefix() != null && smsHelper.getCodeLength() > 0) {
                                int idx = message.indexOf(smsHelper.getPrefix());
                                if (idx != -1) {
                                    // The code is the getCodeLength() characters after the first
                                    // match of the prefix (fewer when the message ends first), trimmed.
                                    // For example, prefix "OTP:" and
                                    // length 6 in "OTP:123456 sent" gives substring(4, 10), which
                                    // is "123456".
                                    code = message.substring(idx + smsHelper.getPrefix().length(), Math.min(message.length(), idx + smsHelper.getPrefix().length() + smsHelper.getCodeLength())).trim();
                                }
                                // Also called when the prefix is absent from the message, in which
                                // case the code is null, so the listener must accept null.
                                smsHelper.getListener().onCodeReceived(code);
                            }
                        }
                    }
                    break;
                case CommonStatusCodes.TIMEOUT:
                    // Waiting for SMS timed out
                    SmsRetrieverHelper smsHelper = SmsRetrieverHelper.getInstance(context);
                    if (smsHelper.isActive())
                        smsHelper.getListener().onTimeout();
                    break;
            }
        }
    }
}
