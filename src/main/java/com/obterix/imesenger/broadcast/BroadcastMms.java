package com.obterix.imesenger.broadcast;

import android.content.Context;
import android.content.Intent;

import com.android.mms.transaction.PushReceiver;
import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.service.ServiceMessenger;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.until.GetAllMessage;
import com.obterix.imesenger.until.OtherUntil;
import com.obterix.imesenger.until.UntilSaI;

/**
 * Lets the parent push handling run first, then mirrors a newly received MMS into Realm and alerts
 * the user.
 */
public class BroadcastMms extends PushReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent != null) {
			// The action must not be null here, or equals throws.
			if (intent.getAction().equals(context.getPackageName() + ".MMS_RECEIVER")) {
				newMessage(context, GetAllMessage.getNewMms(context, "inbox"));
			}
		}
	}

	/**
	 * Mirrors a new inbox message into Realm, then alerts the user and starts the popup service;
	 * BroadcastSms does the same for an SMS.
	 */
	static void newMessage(Context context, ItemMessage itemMessage) {
		if (itemMessage != null) {
			RealmController realmController = new RealmController();
			realmController.putMessage(itemMessage);
			// The conversation the new message landed in: the newest one may be another's, as an
			// MMS date keeps only whole seconds.
			ItemThreadMessage threadMessage = null;
			for (ItemThreadMessage item : GetAllMessage.threadMessage(context, false)) {
				if (item.realmGet$threadId() == itemMessage.realmGet$threadId()) threadMessage = item;
			}
			realmController.updateThreadMessage(threadMessage);
			// The cache is closed before the alert and service start, so those steps do
			// not depend on it.
			realmController.closeRealm();
			//play sound
			UntilSaI.playSoundAndVirate(context, threadMessage.realmGet$number());
			//turn on screen
			OtherUntil.turnOnScreen(context);
			//start service
			Intent intentService = new Intent(context, ServiceMessenger.class);
			// Passes the new message id so the service knows which message arrived, and its
			// typeMMS, since an SMS and an MMS can have the same id.
			intentService.putExtra(Constant.KEY_SMS_ID, itemMessage.realmGet$id());
			intentService.putExtra("type_mms", itemMessage.realmGet$typeMMS());
			context.startService(intentService);
		}
	}
}
