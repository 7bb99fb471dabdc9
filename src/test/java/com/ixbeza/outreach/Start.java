/*
 * The app's start here: Robolectric, its host, launches MainActivity as the launcher does (create,
 * start, resume) with the contacts stand-in registered, and this prints what the app did. Its name
 * keeps surefire's patterns from picking it up; run it with
 *   mvn -q test -Dtest=Start [-Dixbeza.base=http://localhost:8099]
 */
package com.ixbeza.outreach;

import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import stubs.ContactsStub;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView web = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        System.out.println("asked for " + (asked == null ? "nothing"
                : Arrays.toString(asked.requestedPermissions)));
    }
}
