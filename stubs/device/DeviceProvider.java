/*
 * Stand-in for the phone's own content providers, which Robolectric does not have: the Telephony
 * SMS, MMS and MMS-SMS providers (content://sms, content://mms, content://mms-sms), the contacts
 * provider (content://com.android.contacts) and the media store (content://media). It is a part of
 * the device, not of the app: the app never registers it. A test or the start registers one
 * instance under all authorities at once:
 *     Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES);
 * and fills it with addContact, addSms, addMms and addImage.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * One SQLite database behind every authority of AUTHORITIES. Threads come from the addresses of the
 * messages (canonical addresses matched with PhoneNumberUtils.compare), conversations are computed
 * from the messages, and MMS part bytes live in files that openFile opens.
 */
public class DeviceProvider extends ContentProvider {
    /**
     * The authorities answered, joined by ';' as ProviderInfo.authority takes them.
     */
    public static final String AUTHORITIES = "sms;mms;mms-sms;com.android.contacts;media";

    /**
     * Box names by their number: Sms.type and Mms.msg_box (1 inbox, 2 sent, 3 draft, 4 outbox).
     */
    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
    /**
     * Part types whose content is kept in the text column; any other part gets a file.
     */
    private static final List<String> TEXT_TYPES = Arrays.asList("text/plain", "text/html", "application/smil");

    private static final String[] SCHEMA = {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                    + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                    + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                    + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                    + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                    + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                    + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                    + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
                    + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                    + " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
                    + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
                    + " _data TEXT, text TEXT)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                    + " address TEXT, type INTEGER, charset INTEGER)",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)",
            "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, number TEXT,"
                    + " photo_uri TEXT)",
            "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)",
            "CREATE TRIGGER pdu_cleanup AFTER DELETE ON pdu BEGIN"
                    + " DELETE FROM part WHERE mid = old._id; DELETE FROM addr WHERE msg_id = old._id; END",
            // PhoneLookup reads number, CommonDataKinds.Phone reads data1; both read display_name,
            // photo_uri, _id and lookup.
            "CREATE VIEW contact_view AS SELECT _id, display_name, number, number AS data1, photo_uri,"
                    + " CAST(_id AS TEXT) AS lookup FROM contacts",
            // Every message of both kinds, with the MMS date turned from seconds into ms.
            "CREATE VIEW messages AS SELECT thread_id, date, body AS snippet, read, 0 AS attachment FROM sms"
                    + " UNION ALL SELECT thread_id, date * 1000,"
                    + " (SELECT text FROM part WHERE mid = pdu._id AND ct = 'text/plain'), read,"
                    + " EXISTS (SELECT 1 FROM part WHERE mid = pdu._id"
                    + " AND ct NOT IN ('text/plain', 'text/html', 'application/smil')) FROM pdu",
            "CREATE VIEW conversations AS SELECT _id, recipient_ids,"
                    + " (SELECT snippet FROM messages WHERE thread_id = threads._id ORDER BY date DESC LIMIT 1) AS snippet,"
                    + " (SELECT MAX(date) FROM messages WHERE thread_id = threads._id) AS date,"
                    + " (SELECT MIN(read) FROM messages WHERE thread_id = threads._id) AS read,"
                    + " (SELECT MAX(attachment) FROM messages WHERE thread_id = threads._id) AS has_attachment,"
                    + " (SELECT COUNT(*) FROM messages WHERE thread_id = threads._id) AS message_count"
                    + " FROM threads WHERE message_count > 0"
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "device_providers.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table that a uri names, the view that is read for it, the row condition its path gives
     * (column = arg) and the values an insert takes from the path.
     */
    private static class Target {
        String table;
        String view;
        String sort;
        String column;
        String arg;
        ContentValues fixed = new ContentValues();

        Target(String table, String view, String sort) {
            this.table = table;
            this.view = view;
            this.sort = sort;
        }

        Target where(String column, String arg) {
            this.column = column;
            this.arg = arg;
            return this;
        }

        String selection(String selection) {
            return column == null ? selection : DatabaseUtils.concatenateWhere(column + "=?", selection);
        }

        String[] args(String[] selectionArgs) {
            if (column == null) {
                return selectionArgs;
            }
            return selectionArgs == null ? new String[]{arg} : DatabaseUtils.appendSelectionArgs(new String[]{arg}, selectionArgs);
        }
    }

    /**
     * sms[/box][/id]; mms[/box][/id], mms/part[/id], mms/id/part, mms/id/addr; the contacts and
     * media paths with an optional trailing id.
     */
    private static Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        Target t;
        if ("sms".equals(uri.getAuthority()) || ("mms".equals(uri.getAuthority())
                && !first.equals("part") && !(seg.size() == 2 && (last.equals("part") || last.equals("addr"))))) {
            boolean sms = "sms".equals(uri.getAuthority());
            t = sms ? new Target("sms", "sms", "date DESC, _id DESC") : new Target("pdu", "pdu", "date DESC, _id DESC");
            String boxColumn = sms ? "type" : "msg_box";
            int box = (sms ? SMS_BOXES : MMS_BOXES).indexOf(first);
            if (box > 0) {
                t.fixed.put(boxColumn, box);
                t.where(boxColumn, "" + box);
            }
        } else if ("mms".equals(uri.getAuthority())) {
            if (first.equals("part")) {
                t = new Target("part", "part", null);
            } else {
                String column = last.equals("part") ? "mid" : "msg_id";
                t = new Target(last, last, null).where(column, first);
                t.fixed.put(column, first);
            }
        } else if ("media".equals(uri.getAuthority())) {
            t = new Target("images", "images", null);
        } else {
            t = new Target("contacts", "contact_view", "display_name COLLATE NOCASE");
        }
        // a trailing number names one row
        if (!last.isEmpty() && TextUtils.isDigitsOnly(last)) {
            t.where("_id", last);
        }
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        // Only threadID and canonical-address are told apart. Any other mms-sms path,
        // conversations/<thread id> included, gives the conversation list, where the platform
        // provider gives that thread's messages for conversations/<id>.
        if ("mms-sms".equals(uri.getAuthority())) {
            if (first.equals("threadID")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
                cursor.addRow(new Object[]{threadId(db, uri.getQueryParameters("recipient"))});
                return cursor;
            }
            if (first.equals("canonical-address")) {
                return db.query("canonical_addresses", new String[]{"address"}, "_id=?", new String[]{seg.get(1)},
                        null, null, null);
            }
            // conversations, with or without ?simple=true
            return db.query("conversations", projection, selection, selectionArgs, null, null,
                    sortOrder == null ? "date DESC" : sortOrder);
        }
        if ("com.android.contacts".equals(uri.getAuthority()) && first.equals("phone_lookup")) {
            String number = uri.getLastPathSegment();
            List<String> ids = new ArrayList<>();
            Cursor cursor = db.query("contacts", new String[]{"_id", "number"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                if (sameAddress(cursor.getString(1), number)) {
                    ids.add(cursor.getString(0));
                }
            }
            cursor.close();
            String marks = TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
            return db.query("contact_view", projection, "_id IN (" + marks + ")", ids.toArray(new String[0]),
                    null, null, null);
        }
        Target t = target(uri);
        return db.query(t.view, projection, t.selection(selection), t.args(selectionArgs), null, null,
                sortOrder == null ? t.sort : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Target t = target(uri);
        ContentValues v = new ContentValues(values);
        v.putAll(t.fixed);
        if (t.table.equals("sms") || t.table.equals("pdu")) {
            boolean sms = t.table.equals("sms");
            Integer box = v.getAsInteger(sms ? "type" : "msg_box");
            if (!v.containsKey("date")) {
                v.put("date", sms ? System.currentTimeMillis() : System.currentTimeMillis() / 1000L);
            }
            // as the platform providers do, every message outside the inbox is read
            if (box != null && box != 1) {
                v.put("read", 1);
            }
            if (v.get("thread_id") == null && v.getAsString("address") != null) {
                v.put("thread_id", threadId(db, Collections.singletonList(v.getAsString("address"))));
            }
        }
        long id = db.insert(t.table, null, v);
        if (t.table.equals("part") && !v.containsKey("_data") && !TEXT_TYPES.contains(v.getAsString("ct"))) {
            ContentValues data = new ContentValues();
            data.put("_data", new File(getContext().getDir("parts", Context.MODE_PRIVATE), "PART_" + id).getPath());
            db.update("part", data, "_id=?", new String[]{"" + id});
        }
        notifyChange(uri);
        String base = t.table.equals("sms") ? "content://sms" : t.table.equals("pdu") ? "content://mms"
                : t.table.equals("part") ? "content://mms/part" : uri.toString();
        return Uri.parse(base + "/" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        // as the platform SMS provider does, an update through a box (content://sms/sent) is not
        // limited to the messages of that box
        if ("type".equals(t.column)) {
            t.column = null;
        }
        int count = helper.getWritableDatabase().update(t.table, values, t.selection(selection), t.args(selectionArgs));
        notifyChange(uri);
        return count;
    }

    /**
     * mms-sms/conversations/threadId deletes that thread's messages; a thread left without
     * messages is dropped, so its address starts a new thread next time.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        if ("mms-sms".equals(uri.getAuthority())) {
            String[] thread = {uri.getLastPathSegment()};
            count = db.delete("sms", "thread_id=?", thread) + db.delete("pdu", "thread_id=?", thread);
        } else {
            Target t = target(uri);
            count = db.delete(t.table, t.selection(selection), t.args(selectionArgs));
        }
        db.delete("threads", "NOT EXISTS (SELECT 1 FROM sms WHERE thread_id = threads._id)"
                + " AND NOT EXISTS (SELECT 1 FROM pdu WHERE thread_id = threads._id)", null);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, unlike the platform SMS, MMS, contacts and media providers, which give
        // a MIME type for the uris they serve.
        return null;
    }

    /**
     * Opens the file named by the _data column of the row: an MMS part or a media image.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * MediaStore.scanFile (method "scan_file", arg the file's path): the file joins the gallery
     * images, as the media scanner adds it, and its uri comes back under Intent.EXTRA_STREAM.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            out.putParcelable(Intent.EXTRA_STREAM, addImage(getContext(), arg));
        }
        return out;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * The thread of these recipients (the ids of their canonical addresses, sorted and joined by a
     * space), created when new.
     */
    private synchronized long threadId(SQLiteDatabase db, List<String> recipients) {
        TreeSet<Long> addressIds = new TreeSet<>();
        for (String recipient : recipients) {
            addressIds.add(addressId(db, recipient));
        }
        String[] key = {TextUtils.join(" ", addressIds)};
        Cursor cursor = db.query("threads", new String[]{"_id"}, "recipient_ids=?", key, null, null, null);
        long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        if (id < 0) {
            ContentValues v = new ContentValues();
            v.put("recipient_ids", key[0]);
            id = db.insert("threads", null, v);
        }
        return id;
    }

    private long addressId(SQLiteDatabase db, String address) {
        Cursor cursor = db.query("canonical_addresses", new String[]{"_id", "address"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (sameAddress(cursor.getString(1), address)) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            cursor.close();
        }
        ContentValues v = new ContentValues();
        v.put("address", address);
        return db.insert("canonical_addresses", null, v);
    }

    /**
     * Phone numbers match as PhoneNumberUtils.compare says ("+1 555-0100" is "5550100"); e-mail
     * addresses match ignoring case.
     */
    private static boolean sameAddress(String a, String b) {
        return a.contains("@") ? a.equalsIgnoreCase(b) : PhoneNumberUtils.compare(a, b);
    }

    /* ***** SEEDING (through the ContentResolver, as any client would write) ***** */

    /**
     * A contact with one number; photoUri may be null.
     */
    public static Uri addContact(Context context, String name, String number, String photoUri) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("number", number);
        v.put("photo_uri", photoUri);
        return context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
    }

    /**
     * An SMS; date in ms, type as Telephony.Sms.type (1 inbox, 2 sent, 4 outbox, 5 failed).
     */
    public static Uri addSms(Context context, String address, String body, long date, int type, int read) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("type", type);
        v.put("read", read);
        return context.getContentResolver().insert(Uri.parse("content://sms"), v);
    }

    /**
     * An MMS with an optional text part and an optional media part (mime, bytes); date in ms
     * (stored in seconds, as the MMS provider keeps it), type as Telephony.Mms.msg_box
     * (1 inbox, 2 sent, 4 outbox). The address is the sender of an inbox message, else the
     * recipient (PduHeaders FROM 137 / TO 151).
     */
    public static Uri addMms(Context context, String address, String text, long date, int type, int read,
                             String mime, byte[] data) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        ContentValues v = new ContentValues();
        v.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, address));
        v.put("date", date / 1000L);
        v.put("msg_box", type);
        v.put("read", read);
        Uri uri = resolver.insert(Uri.parse("content://mms"), v);
        String base = "content://mms/" + uri.getLastPathSegment();
        ContentValues addr = new ContentValues();
        addr.put("address", address);
        addr.put("type", type == 1 ? 137 : 151);
        addr.put("charset", 106);
        resolver.insert(Uri.parse(base + "/addr"), addr);
        if (text != null) {
            ContentValues part = new ContentValues();
            part.put("ct", "text/plain");
            part.put("text", text);
            resolver.insert(Uri.parse(base + "/part"), part);
        }
        if (data != null) {
            ContentValues part = new ContentValues();
            part.put("ct", mime);
            OutputStream out = resolver.openOutputStream(resolver.insert(Uri.parse(base + "/part"), part));
            out.write(data);
            out.close();
        }
        return uri;
    }

    /**
     * An image file of the gallery (MediaStore.Images column _data).
     */
    public static Uri addImage(Context context, String path) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }
}
