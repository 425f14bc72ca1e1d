/*
 * Reloads all contacts into Realm on each observed content change, with its own RealmController
 * per change.
 */
package com.obterix.imesenger.custom;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.obterix.imesenger.store.realm.RealmController;

public class MyContentObserver extends ContentObserver {
	private Context mContext;

	public MyContentObserver(Context mContext) {
		// No Handler is given, so onChange runs on the notifying thread, not the main thread.
		super(null);
		this.mContext = mContext;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange, uri);
		RealmController realmController = new RealmController();
		realmController.updateAllContact(mContext);
		realmController.closeRealm();
	}
}
