/*
 * Rebuilds the Realm mirror of the phone's messages off the main thread, then tells the caller it
 * is done. doInBackground empties the Realm store, writes every conversation from
 * GetAllMessage.threadMessage and then every message from GetAllMessage.contentMessage, and closes
 * Realm. onPostExecute then fires the callback on the main thread.
 */
package com.obterix.imesenger.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.store.realm.RealmController;
import com.obterix.imesenger.until.GetAllMessage;

public class AsyncTaskGetMessage extends AsyncTask<Void, Void, Void> {
	private ITFGetThreadMessageCallBack itfGetThreadMessageCallBack;
	private Context mContext;

	public AsyncTaskGetMessage(Context mContext,ITFGetThreadMessageCallBack itfGetThreadMessageCallBack) {
		this.itfGetThreadMessageCallBack = itfGetThreadMessageCallBack;
		this.mContext = mContext;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		RealmController realmController = new RealmController();
		realmController.clearRealm();
		//put all thread message
		for(ItemThreadMessage itemThreadMessage : GetAllMessage.threadMessage(mContext,false)){
			realmController.putThreadMessage(itemThreadMessage);
		}
		//put all content_message
		for (ItemMessage itemMessage : GetAllMessage.contentMessage(mContext)) {
			realmController.putMessage(itemMessage);
		}
		realmController.closeRealm();
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		// Runs only after doInBackground returns, so the listener sees the store fully refilled.
		itfGetThreadMessageCallBack.callBack();
	}

	public interface ITFGetThreadMessageCallBack {
		void callBack();
	}
}
