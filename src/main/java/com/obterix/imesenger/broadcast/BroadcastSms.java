package com.obterix.imesenger.broadcast;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.service.ServiceMessenger;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.until.GetAllMessage;
import com.obterix.imesenger.until.OtherUntil;
import com.obterix.imesenger.until.UntilSaI;

import java.util.ArrayList;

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
		values.put(Telephony.Sms.ADDRESS, messages[0].getOriginatingAddress());
		values.put(Telephony.Sms.BODY, body.toString());
		values.put(Telephony.Sms.DATE, System.currentTimeMillis());
		values.put(Telephony.Sms.READ, 0);
		values.put(Telephony.Sms.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
		context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);

		ItemMessage itemMessage = GetAllMessage.getNewSms(context, "inbox");
		if (itemMessage != null) {
			RealmController realmController = new RealmController();
			realmController.putMessage(itemMessage);
			ArrayList<ItemThreadMessage> itemThreadMessages = GetAllMessage.threadMessage(context, true);
			// The first thread is the one the new message landed in.
			ItemThreadMessage threadMessage = itemThreadMessages.get(0);
			realmController.updateThreadMessage(threadMessage);
			realmController.closeRealm();
			//play sound
			UntilSaI.playSoundAndVirate(context, threadMessage.realmGet$number());
			//turn on screen
			OtherUntil.turnOnScreen(context);
			//start service
			Intent intentService = new Intent(context, ServiceMessenger.class);
			intentService.putExtra(Constant.KEY_SMS_ID, itemMessage.realmGet$id());
			intentService.putExtra("type_mms", itemMessage.realmGet$typeMMS());
			context.startService(intentService);
		}
	}
}
