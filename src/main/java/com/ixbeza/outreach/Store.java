/*
 * Keeps app state in a private preferences file: an admin key, and a single pending-send record
 * that MainActivity writes before opening WhatsApp and reads on resume. It also writes a labelled
 * phone contact into the system contacts provider, renaming an existing match or inserting a new
 * raw contact, and posts JSON to the dashboard API on a background thread with the stored key as
 * bearer token. All members are static and take a Context only to reach preferences or the content
 * resolver.
 */
package com.ixbeza.outreach;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.webkit.ValueCallback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Shared state: optional admin key, pending-send record, and contact labelling. */
public final class Store {

    /**
     * Used for the web start page, the offline retry button and API posts; MainActivity also
     * compares link hosts against this host. The ixbeza.base system property points it elsewhere.
     */
    public static final String BASE = System.getProperty("ixbeza.base", "https://dashboard.example");

    /**
     * Name of the preferences file holding every key below.
     */
    private static final String PREFS = "kb";
    private Store() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- admin key ----
    public static void setAdminKey(Context c, String k) { sp(c).edit().putString("admin", k == null ? "" : k).apply(); }
    /**
     * Empty string when never set or set to null; post treats empty as having no key.
     */
    public static String adminKey(Context c) { return sp(c).getString("admin", ""); }

    // ---- pending send: set when WhatsApp opens, cleared on confirm ----
    public static void setPending(Context c, String id, String phone, String biz) {
        // Only one record exists at a time: a second call overwrites all four fields and restarts
        // the expiry timer.
        sp(c).edit().putString("p_id", id).putString("p_phone", phone).putString("p_brand", biz)
             .putLong("p_at", System.currentTimeMillis()).apply();
    }
    public static void clearPending(Context c) {
        // Removes all four keys in one apply, so pending then sees no id and returns null.
        sp(c).edit().remove("p_id").remove("p_phone").remove("p_brand").remove("p_at").apply();
    }
    /** Returns [msgId, phone, biz] or null if none. Expires after 3 min so stale ones never fire. */
    public static String[] pending(Context c) {
        SharedPreferences s = sp(c);
        String id = s.getString("p_id", null);
        // The id alone decides whether a record exists.
        if (id == null) return null;
        long at = s.getLong("p_at", 0);
        // Records older than 180000 ms are deleted and reported as none; written at t and read at
        // t+200000 means expired. A missing timestamp reads as 0 and so always counts as expired.
        if (System.currentTimeMillis() - at > 3 * 60 * 1000L) { clearPending(c); return null; }
        // Missing phone or brand come back as empty strings.
        return new String[]{id, s.getString("p_phone", ""), s.getString("p_brand", "")};
    }

    // ---- save a lead's number INTO the phone's contact book, labelled ----
    public static boolean saveContact(Context c, String phone, String label) {
        try {
            ContentResolver cr = c.getContentResolver();
            // Adds a leading plus when absent, so "123" becomes "+123"; the same form is used for
            // lookup and storage.
            String e164 = phone.startsWith("+") ? phone : "+" + phone;

            // find an existing contact by number
            Long existing = null;
            Uri lookup = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(e164));
            // Only the first contact matching the number is used.
            try (Cursor cur = cr.query(lookup, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
                if (cur != null && cur.moveToFirst()) existing = cur.getLong(0);
            }

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            if (existing != null) {
                // Rename the existing contact to the label.
                Long rawId = null;
                // Takes the first raw contact of that contact; if there is none, the method
                // returns false with nothing written.
                try (Cursor rc = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{ContactsContract.RawContacts._ID},
                        ContactsContract.RawContacts.CONTACT_ID + "=?",
                        new String[]{String.valueOf(existing)}, null)) {
                    if (rc != null && rc.moveToFirst()) rawId = rc.getLong(0);
                }
                if (rawId == null) return false;
                // Rewrites the raw contact's structured-name row: display and given name become
                // the label and the family name is cleared.
                ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                            + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{String.valueOf(rawId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, label)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, label)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, null)
                    .build());
            } else {
                // New raw contact with no account, followed by its name row and phone row.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
                // Back reference 0 fills in the ID of the raw contact inserted by the first
                // operation, so the three rows are written in one batch.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, label)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, label).build());
                // Stores the plus-prefixed number typed as a work phone.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, e164)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                    .build());
            }
            // Any exception, such as a denied contacts permission, a failed batch or a null phone,
            // ends in the catch block and returns false.
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            Log.w("Ixbeza", "contact save failed", e);
            return false;
        }
    }

    /** POST to the admin API on a background thread; done hears whether the server took it. */
    public static void post(Context c, String path, String json, ValueCallback<Boolean> done) {
        // Read on the calling thread; with no key stored, no thread is started, no request is
        // made and done hears false at once.
        String key = adminKey(c);
        if (key.isEmpty()) { done.onReceiveValue(false); return; }
        // Each call starts its own thread and reports its result to done on that thread.
        new Thread(() -> {
            boolean ok = false;
            try {
                HttpURLConnection cn = (HttpURLConnection) new URL(BASE + path).openConnection();
                cn.setRequestMethod("POST");
                cn.setConnectTimeout(10000); cn.setReadTimeout(10000);
                cn.setRequestProperty("Authorization", "Bearer " + key);
                cn.setRequestProperty("Content-Type", "application/json");
                cn.setDoOutput(true);
                try (OutputStream os = cn.getOutputStream()) {
                    os.write((json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code sends the request and waits for the reply; only a 2xx
                // status counts as taken.
                ok = cn.getResponseCode() / 100 == 2;
                cn.disconnect();
            } catch (Exception e) { Log.w("Ixbeza", "api post failed", e); }
            done.onReceiveValue(ok);
        }).start();
    }
}
