/*
 * Keeps the phone's message provider and the Realm mirror in step while messages are sent. The
 * receiver handles four package-prefixed actions. A start-sent action stores the newest outbox SMS
 * or MMS in Realm and refreshes its conversation. The sent actions turn the result code into a
 * sent or failed state, write it to the provider and then to Realm. One RealmController is opened
 * per broadcast and closed after whichever branch ran, even when no action matched.
 */
package com.obterix.imesenger.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.until.GetAllMessage;

import java.util.ArrayList;

public class BroadcastMessageSent extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			RealmController realmController = new RealmController();
			if (action.equals(context.getPackageName() + ".SMS_START_SENT")) {
				//sms on start sent
				ItemMessage itemMessage = GetAllMessage.getNewSms(context, "outbox");
				if (itemMessage != null) {
					realmController.putMessage(itemMessage);
					ArrayList<ItemThreadMessage> itemThreadMessages = GetAllMessage.threadMessage(context, true);
					// The first entry of the list is taken as the conversation to refresh, so the
					// list must not be empty.
					ItemThreadMessage threadMessage = itemThreadMessages.get(0);
					realmController.updateThreadMessage(threadMessage);
				}
			} else if (action.equals(context.getPackageName() + ".SMS_SENT")) {
				//sms on sent: the outbox SMS of this send, whose date is the "data" extra
				ItemMessage itemMessage = GetAllMessage.getNewSms(context, "outbox", "date=?",
						new String[]{"" + intent.getLongExtra("data", 0)});
				if (itemMessage != null) {
					ContentValues values = new ContentValues();
					// getResultCode carries the result the platform gave the sent PendingIntent:
					// RESULT_OK marks the SMS sent, and any other code marks it failed.
					if (getResultCode() == Activity.RESULT_OK) {
						values.put(Telephony.Sms.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT);
						itemMessage.realmSet$type(Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT);
					} else {
						values.put(Telephony.Sms.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED);
						itemMessage.realmSet$type(Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED);
					}
					ContentResolver contentResolver = context.getContentResolver();
					// The provider row is found by the message's _id, e.g. _id=17 for id 17, and
					// Realm then gets the same type.
					contentResolver.update(Uri.parse("content://sms/sent"), values, "_id=" + itemMessage.realmGet$id(), null);
					realmController.updateContentMessage(itemMessage.realmGet$id(), itemMessage.realmGet$type());
				}
			} else if (action.equals(context.getPackageName() + ".MMS_START_SENT")) {
				//mms on start sent
				ItemMessage itemMessage = GetAllMessage.getNewMms(context, "outbox");
				if (itemMessage != null) {
					realmController.putMessage(itemMessage);
					ArrayList<ItemThreadMessage> itemThreadMessages = GetAllMessage.threadMessage(context, true);
					ItemThreadMessage threadMessage = itemThreadMessages.get(0);
					realmController.updateThreadMessage(threadMessage);
				}
			} else if (action.equals(context.getPackageName() + ".MMS_SENT")) {
				//mms on update sent: android-smsmms names the MMS it stored in content_uri
				Uri uri = Uri.parse(intent.getStringExtra("content_uri"));
				ContentValues values = new ContentValues();
				values.put(Telephony.Mms.MESSAGE_BOX, getResultCode() == Activity.RESULT_OK
						? Telephony.Mms.MESSAGE_BOX_SENT : Telephony.Mms.MESSAGE_BOX_FAILED);
				context.getContentResolver().update(uri, values, null, null);
				ItemMessage itemMessage = GetAllMessage.getNewMms(context, uri.getLastPathSegment());
				if (itemMessage != null) {
					realmController.updateContentMessage(itemMessage);
				}
			}
			realmController.closeRealm();
		}
	}
}
