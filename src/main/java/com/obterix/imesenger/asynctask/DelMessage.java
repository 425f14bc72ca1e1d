/*
 * Deletes whole conversations, given by thread id, from the phone's message provider in the
 * background and drops them from the Realm mirror.
 */
package com.obterix.imesenger.asynctask;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.obterix.imesenger.store.realm.RealmController;

import java.util.ArrayList;

public class DelMessage extends AsyncTask<Void, Void, Void> {
	private Context mContext;
	private ArrayList<Long> arrThreadId;

	public DelMessage(Context mContext, ArrayList<Long> arrThreadId) {
		this.mContext = mContext;
		this.arrThreadId = arrThreadId;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		RealmController realmController = new RealmController();
		for (long threadId : arrThreadId) {
			String url = "content://mms-sms/conversations/" + threadId;
			mContext.getContentResolver().delete(Uri.parse(url), null, null);
			String myPackageName = mContext.getPackageName();
			// The provider accepts writes only from the default SMS app, so Realm is trimmed only
			// when this app holds that role and the two stay in step.
			if (myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(mContext))) {
				//remove in realm
				realmController.removeThreadMessage(threadId);
			}
		}
		realmController.closeRealm();
		return null;
	}
}
