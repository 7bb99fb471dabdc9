/*
 * The app's start here: Robolectric, its host, launches MainActivity as the launcher does (create,
 * start, resume) with the contacts stand-in registered, and this prints what the app did. Its name
 * keeps surefire's patterns from picking it up; run it with
 *   mvn -q test -Dtest=Start [-Dixbeza.base=http://localhost:8099]
 * Adding -Dpage.key=<admin key> -Dpage.send=<id>,<phone>,<message>,<biz> plays the page for one
 * hand-off: KB.setAdminKey, KB.openWhatsApp, then "Yes, sent" when the app resumes.
 */
package com.ixbeza.outreach;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.ContactsStub;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws InterruptedException {
        Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible();
        MainActivity app = run.get();
        WebView web = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        System.out.println("asked for " + (asked == null ? "nothing"
                : Arrays.toString(asked.requestedPermissions)));

        String send = System.getProperty("page.send");
        if (send == null) return;
        if (asked != null) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions); // the user allows
        String[] s = send.split(",", 4);
        MainActivity.Bridge kb = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("KB");
        kb.setAdminKey(System.getProperty("page.key"));
        kb.openWhatsApp(s[0], s[1], s[2], s[3]);
        System.out.println("opened " + shadowOf(app).getNextStartedActivity().getDataString());
        run.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50); // the sent mark posts on a background thread; its answer picks the toast
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(ShadowToast.getTextOfLatestToast());
    }
}
