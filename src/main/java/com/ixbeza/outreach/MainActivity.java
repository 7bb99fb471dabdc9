/*
 * Hosts a web dashboard in a full-screen WebView and gives its script a bridge object named KB for
 * opening WhatsApp chats, copying text, opening system settings, checking and requesting contact
 * permissions, storing a key and labelling contacts. Opening WhatsApp first writes a pending-send
 * record through Store. When the activity later resumes within Store's expiry window, a dialog
 * asks whether the message went out. A yes posts a sent mark to the server and saves the number as
 * a labelled contact. Links to other hosts are handed to external apps, and a load error swaps in
 * an inline page whose button reloads the dashboard.
 */
package com.ixbeza.outreach;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/** Wraps the live dashboard in a WebView. */
public class MainActivity extends Activity {

    /**
     * Created in onCreate; onResume and onBackPressed test it for null before calling the page.
     */
    private WebView web;

    /** The open send confirmation, so a resume while it shows does not stack a second one. */
    private AlertDialog ask;

    // JS bridge exposed to the page as window.KB.
    final class Bridge {
        /**
         * Bridge methods are called on a WebView background thread, so the ones below that touch
         * the UI or start activities move their work to the main thread with runOnUiThread.
         */
        @JavascriptInterface public String version() { return "1.0.0"; }

        /**
         * The pending record is written before WhatsApp is launched, so onResume finds it when the
         * user comes back. The message is URL-encoded but the phone is appended as given; phone
         * 123 with message "Hi there" gives ...send?phone=123&text=Hi%20there.
         */
        @JavascriptInterface public void openWhatsApp(final String id, final String phone,
                                                      final String message, final String biz) {
            runOnUiThread(() -> {
                Store.setPending(MainActivity.this, id, phone, biz);
                Uri u = Uri.parse("https://api.whatsapp.com/send?phone=" + phone
                        + "&text=" + Uri.encode(message));
                Intent wa = new Intent(Intent.ACTION_VIEW, u);
                // Pinning the package makes startActivity throw ActivityNotFoundException when
                // that app is absent, instead of letting another app such as a browser take the
                // link.
                wa.setPackage("com.whatsapp");
                try {
                    startActivity(wa);   // pending is kept until confirmed on resume
                } catch (ActivityNotFoundException e) {
                    Store.clearPending(MainActivity.this); // nothing was opened, so nothing to confirm
                    Toast.makeText(MainActivity.this, "WhatsApp is not installed", Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface public void copy(final String text) {
            runOnUiThread(() -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("Ixbeza", text));
                Toast.makeText(MainActivity.this, "Copied", Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * Opens this app's own system details page, where permissions refused earlier can be
         * granted by hand.
         */
        @JavascriptInterface public void openAppInfo() {
            runOnUiThread(() -> startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()))));
        }

        @JavascriptInterface public void openAssistSettings() {
            runOnUiThread(() -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        }

        @JavascriptInterface public void askPermissions() {
            runOnUiThread(() -> MainActivity.this.askPermissions());
        }

        /**
         * Checks only WRITE_CONTACTS, while askPermissions requests both read and write together.
         */
        @JavascriptInterface public boolean hasPermissions() {
            return checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * True when the system's enabled accessibility list names this package; see serviceOn.
         */
        @JavascriptInterface public boolean assistOn() { return serviceOn(MainActivity.this); }

        /**
         * Constant false, independent of what assistOn reports.
         */
        @JavascriptInterface public boolean assistAvailable() { return false; }

        @JavascriptInterface public void setAdminKey(String key) { Store.setAdminKey(MainActivity.this, key); }

        /**
         * Runs synchronously on the bridge thread and hands Store.saveContact's result straight to
         * the page, false on any failure.
         */
        @JavascriptInterface public boolean labelContact(String phone, String label) {
            return Store.saveContact(MainActivity.this, phone, label);
        }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0B1430"));
        setContentView(web);

        WebSettings s = web.getSettings();
        // Script must be enabled for the page to reach the KB bridge or the onAppResume hook.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Appends " IxbezaApp/1.0" to the default agent, letting requests from this WebView be
        // told apart from a normal browser.
        s.setUserAgentString(s.getUserAgentString() + " IxbezaApp/1.0");

        // Registered before the first loadUrl, so window.KB exists when the dashboard first loads.
        web.addJavascriptInterface(new Bridge(), "KB");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Returning false keeps dashboard-host URLs inside the WebView; any other URL goes to
            // an external app and returns true, so the WebView stays put even when no app can open
            // it.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                if (Uri.parse(Store.BASE).getHost().equals(u.getHost())) return false; // keep in app
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException ignored) {}
                return true;
            }
            // Replaces the failed page with inline HTML whose Retry button navigates to the same
            // start URL that onCreate loads.
            @Override public void onReceivedError(WebView v, int code, String desc, String failing) {
                // Friendly offline screen with a retry back into the live app.
                String html = "<html><body style='background:#0B1430;color:#e9ecf2;"
                        + "font-family:sans-serif;padding:40px;text-align:center'>"
                        + "<h3>No connection</h3><p>Check your internet, then pull down or reopen the app."
                        + "</p><button onclick=\"location.href='" + Store.BASE + "/?app=1'\" "
                        + "style='padding:12px 20px;border-radius:10px;border:0;background:#3B82FF;"
                        + "color:#fff'>Retry</button></body></html>";
                v.loadData(html, "text/html", "utf-8");
            }
        });
        web.loadUrl(Store.BASE + "/?app=1");

        // Contact permissions are requested at launch, before any contact is saved.
        askPermissions();
    }

    /**
     * Requests both contact permissions together as soon as either one is missing, and requests
     * nothing when both are granted.
     */
    private void askPermissions() {
        String[] need = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        for (String p : need) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(need, 7);
                return;
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The page hook is called only if the page defined it, so pages without onAppResume do not
        // throw.
        if (web != null) web.evaluateJavascript("window.onAppResume && window.onAppResume()", null);

        // When opened after tapping Send in WhatsApp, confirm.
        final String[] pend = Store.pending(this);
        // Store.pending returns null when there is no record or it is older than three minutes, so
        // the dialog only appears shortly after a WhatsApp hand-off.
        if (pend != null && (ask == null || !ask.isShowing())) {
            // Not cancelable, so the record is cleared only through one of the two buttons.
            ask = new AlertDialog.Builder(this)
                .setTitle("Sent to " + pend[2] + "?")
                .setMessage("If you sent it, I'll mark it Sent and save the number as "
                        + "\"" + pend[2] + " (Outreached no reply)\".")
                .setCancelable(false)
                .setPositiveButton("Yes, sent", (d, w) -> {
                    // Cleared first so a later resume does not ask again while the mark is posted.
                    Store.clearPending(this);
                    // False when the Contacts permission is missing or the write fails, which
                    // selects the second toast text.
                    boolean saved = Store.saveContact(this, pend[1],
                            pend[2] + " (Outreached no reply)");
                    // One tap → marked sent, and (if Contacts is allowed) the number is saved. When
                    // the server does not take the mark, the record comes back so a resume asks again.
                    Store.post(this, "/api/messages/" + pend[0] + "/sent", "{}", ok -> runOnUiThread(() -> {
                        if (!ok) Store.setPending(this, pend[0], pend[1], pend[2]);
                        Toast.makeText(this, !ok ? "Not marked sent · I'll ask again when you return"
                                        : saved ? "Marked sent · contact saved"
                                                : "Marked sent · allow Contacts to save numbers",
                                Toast.LENGTH_LONG).show();
                    }));
                    // A second hook call 1200 ms later, after the background post has had time to
                    // reach the server, lets the page reload updated data.
                    web.postDelayed(() ->
                        web.evaluateJavascript("window.onAppResume && window.onAppResume()", null), 1200);
                })
                .setNegativeButton("Not yet", (d, w) -> Store.clearPending(this))
                .show();
        }
    }

    @Override public void onBackPressed() {
        // Back steps through the WebView history first and only leaves the activity when there is
        // none.
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    /**
     * The secure setting lists enabled services as colon-separated component names; both sides are
     * lowercased and "package/" is searched as a substring, so "com.ixbeza.outreach/.X" matches.
     * A null or empty setting gives false.
     */
    static boolean serviceOn(Context ctx) {
        String enabled = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) return false;
        String pkg = ctx.getPackageName() + "/";
        return enabled.toLowerCase().contains(pkg.toLowerCase());
    }
}
