package com.talrifen.deviceAPI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives the system's SMS_RECEIVED and hands each message on inside the app as the broadcast
 * "SMS_RECEIVED" with the extras "phonenumber" and "mmsg", which SmsHandler.recvStart listens for.
 */
public class SmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0 || messages[0] == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			body.append(message.getMessageBody());
		}
		context.sendBroadcast(new Intent("SMS_RECEIVED")
				.putExtra("phonenumber", messages[0].getOriginatingAddress()).putExtra("mmsg", body.toString()));
	}
}
