package com.ixbeza.outreach;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ContactsStub;
import stubs.DashboardStub;

/** Each job of ../shared/JOBS.md as the page drives it through KB, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the activity must load at launch, and the target the offline page's retry link must
     * reload.
     */
    private static final String START = Store.BASE + "/?app=1";
    /**
     * The script the activity evaluates on resume when a record is pending; the && guard means a
     * page without onAppResume evaluates to nothing instead of throwing.
     */
    private static final String HOOK = "window.onAppResume && window.onAppResume()";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause and resume the same activity, which simulates coming back from
     * WhatsApp.
     */
    private ActivityController<MainActivity> run;
    private HttpServer dashboard;

    @Before public void setUp() throws Exception {
        Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
        dashboard = DashboardStub.start(URI.create(Store.BASE).getPort(), "k");
    }

    /**
     * stop(0) closes the server at once, freeing the port for the next test's setUp.
     */
    @After public void tearDown() { dashboard.stop(0); }

    private MainActivity launch(String... granted) {
        // Grants must come before create, since the permission request is decided during the
        // launch itself.
        shadowOf(app).grantPermissions(granted);
        run = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        return run.get();
    }

    private static WebView web(MainActivity a) {
        // Relies on the activity placing its WebView as the first child of the content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MainActivity.Bridge kb(MainActivity a) {
        // "KB" is the name under which the activity registers its bridge for the page's script.
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("KB");
    }

    /**
     * A main-frame GET with a user gesture, so only the URL differs between calls to
     * shouldOverrideUrlLoading.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Rows of the contacts stand-in as "mimetype data1 data2", in insertion order. */
    private List<String> contactRows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.MIMETYPE, "data1", "data2"}, null, null, null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        }
        return rows;
    }

    /** The text of toast number n, once the main thread has shown it after the post's answer. */
    private static String awaitToast(int n) throws InterruptedException {
        // Waits up to 100 rounds of 50 ms (about 5 s); each idle runs the main-thread tasks the
        // post's answer queued. On timeout it still returns the latest toast, so a hang shows up
        // as a wrong-text failure.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < n; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- one test a job ----

    @Test public void startOpensDashboardAndAsksForContacts() {
        MainActivity a = launch();
        WebView w = web(a);
        assertEquals(START, shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertTrue(w.getSettings().getDomStorageEnabled());
        assertTrue(w.getSettings().getUserAgentString().endsWith(" IxbezaApp/1.0"));
        // Launched with nothing granted, so the activity asks for both contacts permissions at
        // start.
        assertArrayEquals(new String[]{READ_CONTACTS, WRITE_CONTACTS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void linksToOtherHostsGoToExternalApps() {
        MainActivity a = launch(READ_CONTACTS, WRITE_CONTACTS);
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // A link on the dashboard's own host returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web(a), link(Store.BASE + "/leads")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web(a), link("https://example.org/p")));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/p", view.getDataString());
        // With checkActivities on, starting an intent no app resolves fails; the link is still
        // consumed and the WebView stays on START.
        shadowOf(app).checkActivities(true); // no app takes the link
        assertTrue(client.shouldOverrideUrlLoading(web(a), link("https://example.org/q")));
        assertEquals(START, shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test public void failedLoadShowsOfflinePageWithRetry() {
        MainActivity a = launch();
        // Any load error for START should swap in the offline page through loadData.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "down", START);
        String html = shadowOf(web(a)).getLastLoadData().data;
        assertTrue(html.contains("No connection"));
        assertTrue(html.contains("location.href='" + START + "'"));
    }

    @Test public void backStepsThroughHistoryThenLeaves() {
        MainActivity a = launch();
        // Two history entries let the first back press step back inside the WebView; the second
        // press finishes the activity.
        shadowOf(web(a)).pushEntryToHistory(START);
        shadowOf(web(a)).pushEntryToHistory(Store.BASE + "/leads");
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void openWhatsAppRecordsPendingThenOpensChat() {
        MainActivity a = launch();
        kb(a).openWhatsApp("42", "27820000001", "Hi there", "Acme");
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The space in the message is encoded as %20 in the chat link.
        assertEquals("https://api.whatsapp.com/send?phone=27820000001&text=Hi%20there", chat.getDataString());
        // The record of id, phone and business name is stored as the chat opens; the message text
        // is not kept.
        assertArrayEquals(new String[]{"42", "27820000001", "Acme"}, Store.pending(a));
    }

    @Test public void yesSentMarksSentSavesContactAndCallsHookAgain() throws Exception {
        MainActivity a = launch(READ_CONTACTS, WRITE_CONTACTS);
        kb(a).setAdminKey("k");
        kb(a).openWhatsApp("6", "27820000006", "Hi", "Acme");
        // Returning from WhatsApp: the resume evaluates HOOK and shows the "Sent to …?" dialog for
        // the pending record.
        run.pause().resume();
        assertEquals(HOOK, shadowOf(web(a)).getLastEvaluatedJavascript());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sent to Acme?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work, which clears the record before the post's answer arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Store.pending(a));
        assertEquals("Marked sent · contact saved", awaitToast(1));
        assertTrue(DashboardStub.sent.contains("6"));
        // The saved name carries the "(Outreached no reply)" suffix in both data1 and data2, the
        // display and given name columns.
        assertTrue(contactRows().contains(StructuredName.CONTENT_ITEM_TYPE + " Acme (Outreached no reply) Acme (Outreached no reply)"));
        web(a).evaluateJavascript("other()", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the mark the hook is not re-evaluated; only later script has run.
        assertEquals("other()", shadowOf(web(a)).getLastEvaluatedJavascript()); // not at once
        // Advancing the main looper by 1200 ms releases the delayed second HOOK call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(HOOK, shadowOf(web(a)).getLastEvaluatedJavascript());

        kb(a).setAdminKey("wrong"); // refused: the record comes back for the next resume
        kb(a).openWhatsApp("7", "27820000007", "Hi", "Acme");
        run.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This is the second toast of the test, so awaitToast waits for a count of 2.
        assertEquals("Not marked sent · I'll ask again when you return", awaitToast(2));
        assertTrue(DashboardStub.refused.contains("7"));
        assertEquals("7", Store.pending(a)[0]);
    }

    @Test public void setAdminKeyIsCarriedByPostsAndNoKeyPostsNothing() throws Exception {
        MainActivity a = launch();
        // The callbacks run on a background thread, hence a list that is safe across threads.
        List<Boolean> taken = new CopyOnWriteArrayList<>();
        // Posted before any key is set: the callback gets false and no request reaches the server.
        Store.post(a, "/api/messages/70/sent", "{}", taken::add);
        kb(a).setAdminKey("k");
        Store.post(a, "/api/messages/71/sent", "{}", taken::add);
        for (int i = 0; i < 100 && taken.size() < 2; i++) Thread.sleep(50);
        // The keyless post answers false and the keyed one true; the server logs only the keyed
        // id, 71.
        assertEquals(List.of(false, true), taken);
        assertTrue(DashboardStub.sent.contains("71"));
        assertFalse(DashboardStub.sent.contains("70") || DashboardStub.refused.contains("70"));
    }

    @Test public void labelContactAddsThenRenames() {
        MainActivity a = launch(READ_CONTACTS, WRITE_CONTACTS);
        // A new number inserts a name row and a work phone row, with the number stored with a
        // leading "+".
        assertTrue(kb(a).labelContact("27820000001", "Acme"));
        assertEquals(List.of(StructuredName.CONTENT_ITEM_TYPE + " Acme Acme",
                Phone.CONTENT_ITEM_TYPE + " +27820000001 " + Phone.TYPE_WORK), contactRows());
        // The same number again renames the existing name row rather than adding a contact, so
        // there are still two rows.
        assertTrue(kb(a).labelContact("27820000001", "Acme (Outreached no reply)"));
        assertEquals(List.of(StructuredName.CONTENT_ITEM_TYPE + " Acme (Outreached no reply) Acme (Outreached no reply)",
                Phone.CONTENT_ITEM_TYPE + " +27820000001 " + Phone.TYPE_WORK), contactRows());
    }

    @Test public void copyPutsTextOnClipboard() {
        MainActivity a = launch();
        kb(a).copy("hello");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test public void settingsPagesOpen() {
        MainActivity a = launch();
        kb(a).openAppInfo();
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The settings page opens for this app's own package.
        assertEquals("package:com.ixbeza.outreach", info.getDataString());
        kb(a).openAssistSettings();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void pageAsksForPermissionsAndReportsWrite() {
        MainActivity a = launch(READ_CONTACTS, WRITE_CONTACTS);
        // Both permissions granted at launch, so no request is made at start.
        assertNull(shadowOf(a).getLastRequestedPermission()); // both granted: nothing asked at start
        assertTrue(kb(a).hasPermissions());
        shadowOf(app).denyPermissions(WRITE_CONTACTS);
        // Losing WRITE_CONTACTS alone makes hasPermissions false, so it needs both.
        assertFalse(kb(a).hasPermissions());
        kb(a).askPermissions();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CONTACTS, WRITE_CONTACTS}, asked.requestedPermissions);
    }

    @Test public void versionAndAssistState() {
        MainActivity a = launch();
        assertEquals("1.0.0", kb(a).version());
        assertFalse(kb(a).assistOn());
        // The setting is a colon-separated list of component names; this package's Assist service
        // in it turns assistOn true.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.A:com.ixbeza.outreach/.Assist");
        assertTrue(kb(a).assistOn());
        // assistAvailable stays false here even with the service enabled.
        assertFalse(kb(a).assistAvailable());
    }

    // ---- the rules the jobs rest on ----

    @Test public void staleRecordShowsNoDialogAndNotYetClears() {
        MainActivity a = launch();
        Store.setPending(a, "1", "27820000001", "Acme");
        // Backdates the record's timestamp by 181 s, which is past the point where a record counts
        // as stale.
        a.getSharedPreferences("kb", Context.MODE_PRIVATE).edit()
                .putLong("p_at", System.currentTimeMillis() - 181000).apply();
        run.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A stale record shows no dialog and is removed, p_id included.
        assertFalse(a.getSharedPreferences("kb", Context.MODE_PRIVATE).contains("p_id"));

        // A fresh record does show the dialog; its negative button clears the record too.
        Store.setPending(a, "2", "27820000002", "Beta");
        run.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Store.pending(a));
    }

    @Test public void saveContactFailsWhenRefusedOrRawContactMissing() {
        MainActivity a = launch(READ_CONTACTS);
        assertFalse(Store.saveContact(a, "27820000001", "Acme")); // WRITE_CONTACTS denied
        assertEquals(List.of(), contactRows());
        shadowOf(app).grantPermissions(WRITE_CONTACTS);
        // Registers a new provider instance with its own empty database, which is why Acme is
        // later the first row.
        Robolectric.setupContentProvider(NoRawContacts.class, ContactsContract.AUTHORITY);
        assertTrue(Store.saveContact(a, "27820000001", "Acme"));
        // The phone lookup finds the number, but the empty raw-contact query leaves nothing to
        // update, so the call fails and the name stays Acme.
        assertFalse(Store.saveContact(a, "27820000001", "Beta")); // matched, but no raw contact
        assertEquals(StructuredName.CONTENT_ITEM_TYPE + " Acme Acme", contactRows().get(0));
    }

    /** The contacts stand-in with every raw contact query coming back empty. */
    public static class NoRawContacts extends ContactsStub {
        /**
         * Only the RawContacts URI comes back empty, with the requested columns; lookups and data
         * queries still reach the parent, so saving a new number still works.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return uri.equals(ContactsContract.RawContacts.CONTENT_URI)
                    ? new MatrixCursor(projection) : super.query(uri, projection, selection, args, order);
        }
    }

    @Test public void linkHostMustEqualDashboardHost() {
        MainActivity a = launch();
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // Same host on another port stays in the WebView, so only the host is compared.
        assertFalse(client.shouldOverrideUrlLoading(web(a), link("http://" + Uri.parse(Store.BASE).getHost() + ":1/x")));
        // A host that merely starts with the dashboard's host goes out to other apps, so the match
        // is exact equality.
        assertTrue(client.shouldOverrideUrlLoading(web(a), link("http://" + Uri.parse(Store.BASE).getHost() + ".example.org/")));
    }

    @Test public void missingWhatsAppClearsRecordAndSaysSo() {
        MainActivity a = launch();
        // With no app resolving the intent, openWhatsApp cannot start the chat.
        shadowOf(app).checkActivities(true);
        kb(a).openWhatsApp("42", "27820000001", "Hi", "Acme");
        assertNull(Store.pending(a));
        assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test public void assistOnOnlyForThisPackage() {
        MainActivity a = launch();
        // A package that only starts with this one's name does not count, nor does any other
        // package.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.ixbeza.outreach.other/.A:com.other/.B");
        assertFalse(MainActivity.serviceOn(a));
    }
}
