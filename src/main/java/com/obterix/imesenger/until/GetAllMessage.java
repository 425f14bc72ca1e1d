/*
 * Reads SMS and MMS from the Android telephony providers and turns them into ItemThreadMessage and
 * ItemMessage objects. It also deletes messages and marks threads as read. threadMessage walks the
 * conversation list and, for each row, gets the recipient's number through getContactNumber and
 * the contact's name and photo through getNamePhoto. contentMessage, getNewSms and getNewMms read
 * message rows. For MMS they call getMmsText, getMmsImg and LoadRaw, and each of these queries the
 * message's parts by its id. delContentMessage and readAllThreadMessage change both the provider
 * and the Realm store. All methods are static and keep no state between calls.
 */
package com.obterix.imesenger.until;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.obterix.imesenger.item.ItemMessage;
import com.obterix.imesenger.item.ItemThreadMessage;
import com.obterix.imesenger.store.realm.RealmController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GetAllMessage {
    /**
     * Builds one thread item per conversation, newest first through "date DESC". With getOne the
     * loop stops after the first row, so the list then holds at most the most recent thread. Each
     * row costs two more queries: one for the canonical address and one for the contact lookup.
     */
    public static ArrayList<ItemThreadMessage> threadMessage(Context mContext, boolean getOne) {
        ArrayList<ItemThreadMessage> arr = new ArrayList<>();
        Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
        // Columns are read by position below, so this order must stay in step with indexes 0 to 5.
        String[] reqCols = new String[]{"_id", "recipient_ids", "snippet", "date", "read", "has_attachment"};
        Cursor cursor = mContext.getApplicationContext().getContentResolver().query(uri, reqCols, null, null,
                "date DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ItemThreadMessage messageItem = new ItemThreadMessage();
                // The recipient_ids column is read as a long and serves both as the item's id and
                // as the key into canonical-address.
                long id = cursor.getLong(1);
                messageItem.realmSet$id(id);
                String number = getContactNumber(mContext, id);
                messageItem.realmSet$threadId(cursor.getLong(0));
                String snippet = cursor.getString(2);
                // A null snippet becomes an empty string, so body is never null.
                if (snippet == null) snippet = "";
                messageItem.realmSet$body(snippet);
                messageItem.realmSet$date(cursor.getLong(3));
                messageItem.realmSet$read(cursor.getInt(4));
                messageItem.realmSet$hasAttach(cursor.getInt(5));
                messageItem.realmSet$number(number);
                String[] namePhoto = getNamePhoto(mContext, number);
                messageItem.realmSet$name(namePhoto[0]);
                messageItem.realmSet$uriPhoto(namePhoto[1]);
                arr.add(messageItem);
                if (getOne) {
                    break;
                }
            }
            cursor.close();
        }
        return arr;
    }

    /**
     * Collects every SMS, then every MMS, into one list and sorts it by date. SMS rows always get
     * IS_SMS. Each MMS gets IS_MMS_IMG or IS_MMS_AUDIO, depending on whether one of its image
     * parts decodes.
     */
    public static ArrayList<ItemMessage> contentMessage(Context mContext) {
        ArrayList<ItemMessage> arr = new ArrayList<>();
        Uri uri = Uri.parse("content://sms");
        String[] reqCols = new String[]{"body", "_id", "date", "type", "thread_id"};
        Cursor cursor = mContext.getContentResolver().query(uri, reqCols, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are looked up by name here, so the order of reqCols does not matter.
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                ItemMessage itemMessage = new ItemMessage();
                itemMessage.realmSet$body(body);
                // IS_SMS marks plain SMS. IS_MMS_IMG and IS_MMS_AUDIO are set below for MMS with
                // an image and MMS without one.
                itemMessage.realmSet$typeMMS(ItemMessage.IS_SMS);
                itemMessage.realmSet$date(date);
                itemMessage.realmSet$id(id);
                itemMessage.realmSet$threadId(threadId);
                itemMessage.realmSet$type(type);
                arr.add(itemMessage);
            }
            cursor.close();
        }


        String[] reqColsMms = new String[]{"msg_box", "_id", "date", "st", "thread_id"};
        Cursor cursorMMS = mContext.getContentResolver().query(Uri.parse("content://mms"), reqColsMms, null, null, null);
        if (cursorMMS != null) {
            while (cursorMMS.moveToNext()) {
                long id = cursorMMS.getLong(cursorMMS.getColumnIndex("_id"));
                long threadId = cursorMMS.getLong(cursorMMS.getColumnIndex("thread_id"));
                int type = cursorMMS.getInt(cursorMMS.getColumnIndex("msg_box"));
                // The MMS provider stores dates in seconds and the SMS provider in milliseconds.
                // Multiplying by 1000 puts both on one scale before the sort, e.g. 1700000000 s
                // becomes 1700000000000 ms.
                long date = cursorMMS.getLong(cursorMMS.getColumnIndex("date")) * 1000L;
                ItemMessage itemMessage = new ItemMessage();
                itemMessage.realmSet$body(getMmsText(mContext, id));
                itemMessage.realmSet$date(date);
                itemMessage.realmSet$id(id);
                itemMessage.realmSet$threadId(threadId);
                itemMessage.realmSet$type(type);
                // The image check comes first. If no image decodes, the audio path is taken, and
                // dataMMS stays null when there is no audio part either.
                Bitmap bitmap = getMmsImg(mContext, id);
                if (bitmap != null) {
                    itemMessage.realmSet$typeMMS(ItemMessage.IS_MMS_IMG);
                    itemMessage.realmSet$dataMMS(UntilSaI.bitmapToByte(bitmap));
                } else {
                    itemMessage.realmSet$typeMMS(ItemMessage.IS_MMS_AUDIO);
                    itemMessage.realmSet$dataMMS(LoadRaw(mContext, id));
                }
                arr.add(itemMessage);
            }
            cursorMMS.close();
        }
        Collections.sort(arr, new Comparator<ItemMessage>() {
            @Override
            public int compare(ItemMessage o1, ItemMessage o2) {
                // Dates are compared as decimal strings, which orders values of equal length
                // oldest first: "1600000000000" sorts before "1700000000000".
                return ("" + o1.realmGet$date()).compareTo("" + o2.realmGet$date());
            }
        });
        return arr;
    }


    /**
     * Returns the address from the first row of the canonical-address entry, or "" when there is
     * no row or the cursor is null. The empty result makes getNamePhoto skip its lookup.
     */
    private static String getContactNumber(Context mContext, long recipientId) {
        String number = "";
        Cursor c = mContext.getContentResolver().query(
                ContentUris.withAppendedId(Uri.parse("content://mms-sms/canonical-address"), recipientId),
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                number = c.getString(0);
            }
            c.close();
        }
        return number;
    }

    /**
     * Returns {display name, photo URI}, and neither entry is ever null. The number must be
     * non-null. An empty number skips the contacts query and yields two empty strings.
     */
    public static String[] getNamePhoto(Context mContext, String number) {
        String[] data = new String[2];
        if (!number.isEmpty()) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] PHONE = {"display_name", "photo_uri"};
            Cursor cursor = mContext.getContentResolver().query(uri, PHONE, null, null, null);
            if (cursor != null) {
                // Each matching row overwrites both entries, so the last contact row wins.
                while (cursor.moveToNext()) {
                    data[0] = cursor.getString(0);
                    data[1] = cursor.getString(1);
                }
                cursor.close();
            }
        }
        if (data[0] == null) data[0] = "";
        if (data[1] == null) data[1] = "";
        return data;
    }


    /**
     * Returns the text of the first text/plain part whose text is non-null, otherwise "". The
     * cursor is closed before the early return as well.
     */
    private static String getMmsText(Context context, long id) {
        String selectionPart = "mid=" + id;
        Uri uri = Uri.parse("content://mms/part");
        Cursor cursor = context.getContentResolver().query(uri, null,
                selectionPart, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String type = cursor.getString(cursor.getColumnIndex("ct"));
                if ("text/plain".equals(type)) {
                    String string = cursor.getString(cursor.getColumnIndex("text"));
                    if (string != null) {
                        cursor.close();
                        return string;
                    }
                }
            }
            cursor.close();
        }
        return "";
    }

    private static Bitmap getMmsImg(Context mContext, long id) {
        Uri uri = Uri.parse("content://mms/part/");
        Uri uriImage = null;
        // The selection mid=id keeps only the parts that belong to this MMS.
        Cursor cPart = mContext.getContentResolver().query(uri, null, "mid=" + id, null, null);
        if (cPart != null) {
            if (cPart.moveToFirst()) {
                do {
                    String partId = cPart.getString(cPart.getColumnIndex("_id"));
                    String type = cPart.getString(cPart.getColumnIndex("ct"));
                    // Each image part of a listed type overwrites uriImage, so the last such part
                    // in cursor order is the one decoded.
                    if ("image/jpeg".equals(type) || "image/bmp".equals(type) ||
                            "image/gif".equals(type) || "image/jpg".equals(type) ||
                            "image/png".equals(type)) {
                        uriImage = Uri.parse("content://mms/part/" + partId);
                    }
                }
                while (cPart.moveToNext());

            }
            cPart.close();
        }

        Bitmap bitmap = null;
        if (uriImage != null) {
            try {
                InputStream in = mContext.getContentResolver().openInputStream(uriImage);
                BitmapFactory.Options option = new BitmapFactory.Options();
                // inSampleSize 2 halves each dimension: a 1600x1200 image decodes as 800x600, a
                // quarter of the pixels.
                option.inSampleSize = 2;
                bitmap = BitmapFactory.decodeStream(in, null, option);
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Scans the parts the same way as getMmsImg, but for audio. Returns the bytes of the last
     * audio part, or null when there is none or its stream can't be opened.
     */
    private static byte[] LoadRaw(Context mContext, long id) {
        byte[] ret = null;
        Uri uri = Uri.parse("content://mms/part/");
        Uri uriAudio = null;
        Cursor cPart = mContext.getContentResolver().query(uri, null, "mid=" + id, null, null);
        if (cPart != null) {
            if (cPart.moveToFirst()) {
                do {
                    String partId = cPart.getString(cPart.getColumnIndex("_id"));
                    String type = cPart.getString(cPart.getColumnIndex("ct"));
                    // Compares the first five characters of the content type with "audio", so
                    // "audio/amr" matches.
                    if (type.substring(0, 5).equals("audio")) {
                        uriAudio = Uri.parse("content://mms/part/" + partId);
                    }
                }
                while (cPart.moveToNext());

            }
            cPart.close();
        }

        if (uriAudio != null) {
            InputStream inputStream = null;
            try {
                inputStream = mContext.getContentResolver().openInputStream(uriAudio);
                if (inputStream != null) {
                    ret = inputStreamToByteArray(inputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Reads 16384-byte chunks until read returns -1 and appends each to the buffer, so the whole
     * part is held in memory.
     */
    private static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];

        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }


    /**
     * Deletes a message from the system provider first, then from the local Realm copy, so both
     * stores drop the same message. SMS and MMS ids are counted apart, so typeMMS (IS_SMS for SMS)
     * names the table.
     */
    public static void delContentMessage(Context mContext, long id, int typeMMS) {
        String uri = (typeMMS == ItemMessage.IS_SMS ? "content://sms/" : "content://mms/") + id;
        mContext.getContentResolver().delete(Uri.parse(uri), null, null);
        // The controller is closed right after its delete.
        RealmController realmController = new RealmController();
        realmController.delContentMessage(id, typeMMS);
        realmController.closeRealm();
    }

    public static ItemMessage getNewSms(Context mContext, String uriType) {
        // A null selection and null arguments match the whole box, giving its newest message.
        return getNewSms(mContext, uriType, null, null);
    }

    /**
     * The newest SMS of the box that matches the selection (null matches all).
     */
    public static ItemMessage getNewSms(Context mContext, String uriType, String selection, String[] selectionArgs) {
        Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://sms/" + uriType), null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                // The cursor is closed once the values are copied. Null is returned when the box
                // is empty or the query yields no cursor.
                cursor.close();
                ItemMessage message = new ItemMessage();
                message.realmSet$typeMMS(ItemMessage.IS_SMS);
                message.realmSet$type(type);
                message.realmSet$body(body);
                message.realmSet$date(date);
                message.realmSet$id(id);
                message.realmSet$threadId(threadId);
                return message;
            }
            cursor.close();
        }
        return null;
    }


    public static ItemMessage getNewMms(Context mContext, String uriType) {
        Cursor cursorMMS = mContext.getContentResolver().query(Uri.parse("content://mms/" + uriType), null, null, null, null);
        if (cursorMMS != null) {
            if (cursorMMS.moveToFirst()) {
                long id = cursorMMS.getLong(cursorMMS.getColumnIndex("_id"));
                long threadId = cursorMMS.getLong(cursorMMS.getColumnIndex("thread_id"));
                long date = cursorMMS.getLong(cursorMMS.getColumnIndex("date")) * 1000L;
                String body = getMmsText(mContext, id);
                int messageBox = cursorMMS.getInt(cursorMMS.getColumnIndex("msg_box"));
                cursorMMS.close();
                ItemMessage itemMessage = new ItemMessage();
                itemMessage.realmSet$type(messageBox);
                itemMessage.realmSet$body(body);
                itemMessage.realmSet$date(date);
                itemMessage.realmSet$id(id);
                itemMessage.realmSet$threadId(threadId);
                Bitmap bitmap = getMmsImg(mContext, id);
                if (bitmap != null) {
                    itemMessage.realmSet$typeMMS(ItemMessage.IS_MMS_IMG);
                    itemMessage.realmSet$dataMMS(UntilSaI.bitmapToByte(bitmap));
                } else {
                    itemMessage.realmSet$typeMMS(ItemMessage.IS_MMS_AUDIO);
                    itemMessage.realmSet$dataMMS(LoadRaw(mContext, id));
                }
                return itemMessage;
            }
            cursorMMS.close();
        }
        return null;
    }


    /**
     * Marks a thread read on a new background thread and returns at once, and the caller gets no
     * signal when it is done. Realm is updated first, then unread SMS inbox rows, then unread MMS
     * inbox rows, each row by its own update on _id. Rows outside the inbox are left unchanged.
     */
    public static void readAllThreadMessage(final Context mContext, final long threadId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RealmController realmController = new RealmController();
                realmController.readAllMessage(threadId);
                realmController.closeRealm();
                // xu ly sms
                {
                    Uri uri = Uri.parse("content://sms/inbox");
                    Cursor cursor = mContext.getContentResolver().query(uri, null, "thread_id=" + threadId, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            int read = cursor.getInt(cursor.getColumnIndex("read"));
                            // Only rows with read 0 get an update, so rows that are already read
                            // cost no writes.
                            if (read == 0) {
                                String SmsMessageId = cursor.getString(cursor.getColumnIndex("_id"));
                                ContentValues values = new ContentValues();
                                values.put("read", 1);
                                mContext.getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=" + SmsMessageId, null);
                            }
                        }
                        cursor.close();
                    }
                }

                // xu ly mms
                {
                    Uri uriMMS = Uri.parse("content://mms/inbox");
                    Cursor cursorMMS = mContext.getContentResolver().query(uriMMS, null, "thread_id=" + threadId, null, null);
                    if (cursorMMS != null) {
                        while (cursorMMS.moveToNext()) {
                            int read = cursorMMS.getInt(cursorMMS.getColumnIndex("read"));
                            if (read == 0) {
                                String SmsMessageId = cursorMMS.getString(cursorMMS.getColumnIndex("_id"));
                                ContentValues values = new ContentValues();
                                values.put("read", 1);
                                mContext.getContentResolver().update(Uri.parse("content://mms/inbox"), values, "_id=" + SmsMessageId, null);
                            }
                        }
                        cursorMMS.close();
                    }
                }
            }
        }).start();


    }
}
