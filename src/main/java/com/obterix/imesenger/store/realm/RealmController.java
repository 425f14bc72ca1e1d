/*
 * Stores messages and message threads in one local Realm database and gives the rest of the app
 * reads, inserts, updates and deletes over them, with rows of the two kinds linked by the same
 * threadId value. One Realm instance is opened in the constructor and held for the controller's
 * lifetime. Each write opens a transaction on that instance and commits it. Some queries return
 * asynchronous results that fill in later, others block until loaded. Lookups by phone number scan
 * every thread in turn, and closeRealm ends the use of this controller.
 */
package com.obterix.imesenger.store.realm;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.until.GetAllMessage;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

public class RealmController {

    /**
     * Every method works through this one instance, and Realm instances belong to the thread that
     * opened them, so the controller is meant to be used on the thread that constructed it.
     */
    private Realm realm;

    public RealmController() {
        // The schema version has to match the stored model classes, so a change to ItemMessage or
        // ItemThreadMessage fields needs a new number here.
        RealmConfiguration config = new RealmConfiguration.Builder().name("imessage.realm").schemaVersion(11).build();
        realm = Realm.getInstance(config);
    }

    /* ***** ITEM MESSAGE ***** */

    public void clearRealm() {
        // executeTransaction runs the block as one transaction and cancels it if the block throws,
        // so threads and messages are cleared together or not at all.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<ItemThreadMessage> threadMessages = realm.where(ItemThreadMessage.class).findAll();
                threadMessages.deleteAllFromRealm();

                RealmResults<ItemMessage> messages = realm.where(ItemMessage.class).findAll();
                messages.deleteAllFromRealm();
            }
        });
    }

    public void putMessage(ItemMessage itemMessage) {
        realm.beginTransaction();

        // copyToRealm stores a managed copy and the argument stays unmanaged, so later edits to
        // the passed object are not saved.
        realm.copyToRealm(itemMessage);

        realm.commitTransaction();
    }

    public RealmResults<ItemMessage> getAllMessageWithThreadId(long threadId) {
        // findAllAsync returns at once with results that stay empty until loading finishes;
        // readers should check isLoaded or attach a change listener.
        return realm.where(ItemMessage.class).equalTo("threadId", threadId).findAllAsync();
    }

    public RealmResults<ItemMessage> getAllMessageWithThreadId(String number) {

        // Stays null when no thread number matches, so callers get null rather than empty results.
        RealmResults<ItemMessage> messages = null;

        // Synchronous query, because the loop needs the rows at once; PhoneNumberUtils.compare
        // treats differently formatted forms of one number as equal, and the first match wins.
        RealmResults<ItemThreadMessage> results = getAllThreadMessageNotSync();
        for (ItemThreadMessage thread : results) {

            if(PhoneNumberUtils.compare(thread.realmGet$number(), number)) {

                messages = getAllMessageWithThreadId(thread.realmGet$threadId());
                break;
            }
        }

        return messages;
    }

    public ItemMessage getItemContentMessage(long idMessage, int typeMMS) {

        ItemMessage itemMessage;
        // A typeMMS of -1 matches on id alone; any other value must also equal the row's typeMMS,
        // e.g. id 42 with typeMMS 1 skips a row with id 42 and typeMMS 0.
        if(typeMMS == -1) {
            itemMessage = realm.where(ItemMessage.class).equalTo("id", idMessage).findFirst();
        }
        else {
            itemMessage = realm.where(ItemMessage.class).equalTo("id", idMessage).equalTo("typeMMS", typeMMS).findFirst();
        }

        return itemMessage;
    }

    public void updateContentMessage(ItemMessage itemMessage) {

        // Finds the stored row by the same id and typeMMS pair; a matching row must already exist,
        // and only dataMMS, body and type are copied onto it.
        ItemMessage result = realm.where(ItemMessage.class).equalTo("id", itemMessage.realmGet$id()).equalTo("typeMMS", itemMessage.realmGet$typeMMS()).findFirst();

        // Setters on a managed object are only allowed inside a write transaction, hence the begin
        // before them.
        realm.beginTransaction();

        result.realmSet$dataMMS(itemMessage.realmGet$dataMMS());
        result.realmSet$body(itemMessage.realmGet$body());
        result.realmSet$type(itemMessage.realmGet$type());

        realm.commitTransaction();
    }

    public void updateContentMessage(long idMessage, int newType) {

        // Matches on id only, so if several rows share the id, the first one found is changed.
        ItemMessage result = realm.where(ItemMessage.class).equalTo("id", idMessage).findFirst();

        realm.beginTransaction();

        result.realmSet$type(newType);

        realm.commitTransaction();
    }

    public void updateDataMmsMessage(long idMessage, byte[] dataByte) {

        ItemMessage result = realm.where(ItemMessage.class).equalTo("id", idMessage).findFirst();

        realm.beginTransaction();

        result.realmSet$dataMMS(dataByte);

        realm.commitTransaction();
    }

    public void delContentMessage(long idMessage, int typeMMS) {

        // Uses the same -1 rule as getItemContentMessage; a matching row must exist.
        ItemMessage result = getItemContentMessage(idMessage, typeMMS);

        realm.beginTransaction();

        result.deleteFromRealm();

        realm.commitTransaction();

    }

    /* ***** ITEM THREAD MESSAGE ***** */

    public void putThreadMessage(ItemThreadMessage itemThreadMessage) {
        realm.beginTransaction();

        realm.copyToRealm(itemThreadMessage);

        realm.commitTransaction();
    }

    public RealmResults<ItemThreadMessage> getAllThreadMessage() {
        return realm.where(ItemThreadMessage.class).findAllAsync();
    }

    public RealmResults<ItemThreadMessage> getAllThreadMessageNotSync() {
        // Blocking twin of getAllThreadMessage, for callers that iterate the rows right away.
        return realm.where(ItemThreadMessage.class).findAll();
    }

    public void readAllMessage(long threadId) {
        ItemThreadMessage result = realm.where(ItemThreadMessage.class).equalTo("threadId", threadId).findFirst();

        realm.beginTransaction();

        // A value of 1 marks the thread as read; a thread with this id must exist.
        result.realmSet$read(1);

        realm.commitTransaction();
    }

    public void updateThreadMessage(ItemThreadMessage itemThreadMessage) {

        // Acts as an upsert: an existing thread gets four fields overwritten and keeps the rest,
        // otherwise the whole object is inserted.
        ItemThreadMessage result = realm.where(ItemThreadMessage.class).equalTo("threadId", itemThreadMessage.realmGet$threadId()).findFirst();

        if (result != null) {

            realm.beginTransaction();

            result.realmSet$body(itemThreadMessage.realmGet$body());
            result.realmSet$date(itemThreadMessage.realmGet$date());
            result.realmSet$read(itemThreadMessage.realmGet$read());
            result.realmSet$hasAttach(itemThreadMessage.realmGet$hasAttach());

            realm.commitTransaction();
        }
        else {
            putThreadMessage(itemThreadMessage);
        }

    }

    /**
     * Updates only, never inserts; returns true when a thread with the id existed and was changed.
     */
    public boolean updateThreadMessage(long threadId, String body, long date, int read) {

        boolean isExist = false;

        ItemThreadMessage result = realm.where(ItemThreadMessage.class).equalTo("threadId", threadId).findFirst();
        if (result != null) {

            realm.beginTransaction();

            result.realmSet$body(body);
            result.realmSet$date(date);
            result.realmSet$read(read);

            realm.commitTransaction();

            isExist = true;
        }

        return isExist;
    }

    public void removeThreadMessage(long threadId) {

        RealmResults<ItemThreadMessage> resultThread = realm.where(ItemThreadMessage.class).equalTo("threadId", threadId).findAll();
        RealmResults<ItemMessage> resultMessage = realm.where(ItemMessage.class).equalTo("threadId", threadId).findAll();

        // The thread and all its messages are deleted in one transaction, so neither is left
        // without the other.
        realm.beginTransaction();

        resultThread.deleteAllFromRealm();
        resultMessage.deleteAllFromRealm();

        realm.commitTransaction();
    }

    public ItemThreadMessage itemThreadMessage(long threadId) {
        return realm.where(ItemThreadMessage.class).equalTo("threadId", threadId).findFirst();
    }

    public long getThreadIdWithNumber(String number) {

        // -1 is returned when no thread's number matches.
        long threadId = -1;

        RealmResults<ItemThreadMessage> resultThread = realm.where(ItemThreadMessage.class).findAll();

        for (ItemThreadMessage itemThreadMessage : resultThread) {

            if (PhoneNumberUtils.compare(number, itemThreadMessage.realmGet$number())) {
                threadId = itemThreadMessage.realmGet$threadId();
                break;
            }
        }

        return threadId;
    }

    public void updateAllContact(Context mContext) {

        RealmResults<ItemThreadMessage> resultThread = realm.where(ItemThreadMessage.class).findAll();
        // The transaction stays open across every contact lookup; getNamePhoto's array gives the
        // name at index 0 and the photo URI at index 1.
        realm.beginTransaction();

        for (ItemThreadMessage itemThreadMessage : resultThread) {
            String[] nameAvatar = GetAllMessage.getNamePhoto(mContext, itemThreadMessage.realmGet$number());
            itemThreadMessage.realmSet$name(nameAvatar[0]);
            itemThreadMessage.realmSet$uriPhoto(nameAvatar[1]);
        }

        realm.commitTransaction();
    }

    public void changeIsDel(long threadId, boolean del) {

        ItemThreadMessage itemThreadMessage = realm.where(ItemThreadMessage.class).equalTo("threadId", threadId).findFirst();
        realm.beginTransaction();

        // A thread with this id must exist.
        itemThreadMessage.realmSet$isDel(del);

        realm.commitTransaction();
    }

    /* ***** BARE METAL ***** */

    public Realm getRealm() {
        // Hands out the held instance itself, so closing it also ends use of this controller.
        return realm;
    }

    public void closeRealm() {
        // After closing, every result and object obtained from this controller is no longer
        // usable; a new controller must be created.
        realm.close();
    }
}
