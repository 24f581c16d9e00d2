/*
 * Handles incoming SMS broadcasts and checks each message for a login code. Each PDU is decoded
 * into a message and offered to every taxi service API that supports SMS authentication. Any
 * service that finds a code in the sender and body submits it for verification, and the outcome is
 * discarded through a stub.
 */
package com.dravetec.android.riders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResultStub;

public class TextMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		// Each PDU in the broadcast becomes its own SmsMessage and is searched on its own.
		Object[] pdus = (Object[]) intent.getExtras().get("pdus");
		SmsMessage[] msgs = new SmsMessage[pdus.length];
		for(int n = 0; n < pdus.length; n++) {
			msgs[n] = SmsMessage.createFromPdu((byte[]) pdus[n]);
		}

        for (SmsMessage msg : msgs) {
            // Several services can match the same message; each one that returns a code sends its
            // own verification.
            for (int apiType : TaxiServiceAPI.getAllAPITypes()) {
                TaxiServiceAPI api = TaxiServiceAPI.getInstance(apiType, context);
                if (api.isFeatureSupported(TaxiServiceAPI.FEATURE_SMS_AUTH)) {
                    String code = api.searchCodeInSms(msg.getOriginatingAddress(), msg.getMessageBody());
                    if (code != null) {
                        api.verifyAuthCode(code, new RequestResultStub<>());
                    }
                }
            }
        }
	}
}
