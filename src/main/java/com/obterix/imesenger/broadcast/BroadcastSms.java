package com.obterix.imesenger.broadcast;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.obterix.imesenger.until.GetAllMessage;

/**
 * SMS_DELIVER receiver of the default SMS app: stores the incoming SMS in the phone's inbox, then,
 * as BroadcastMms does for an MMS, mirrors it into Realm and alerts the user.
 */
public class BroadcastSms extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		// The parts of a long message arrive together and are joined into one body.
		StringBuilder body = new StringBuilder();
		for (SmsMessage sms : messages) {
			body.append(sms.getMessageBody());
		}
		ContentValues values = new ContentValues();
		// All parts come from one sender, so the first part's address stands for the whole
		// message.
		values.put(Telephony.Sms.ADDRESS, messages[0].getOriginatingAddress());
		values.put(Telephony.Sms.BODY, body.toString());
		// The time of receipt, not the sender's timestamp.
		values.put(Telephony.Sms.DATE, System.currentTimeMillis());
		// 0 stores the message as unread.
		values.put(Telephony.Sms.READ, 0);
		values.put(Telephony.Sms.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
		// Inserted before getNewSms reads the inbox, so that read finds this message.
		context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);

		BroadcastMms.newMessage(context, GetAllMessage.getNewSms(context, "inbox"));
	}
}
