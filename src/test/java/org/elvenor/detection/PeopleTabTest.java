/*
 * Robolectric tests of the People page of HomeActivity: registration, emergency contacts,
 * following another account by number and pairing code, approving and removing subscribers, the
 * incident inbox, and notifications for contacts' incidents. Setup points RoadApi at
 * AppDriver.server(), and other accounts appear as Peer objects whose calls reach the same server.
 * The follow and profile helpers arrange or inspect relations directly through the API, so the
 * page is used only for the step under test. Results are checked in toasts, screen text, RoadApi
 * preferences and server profiles.
 */
package org.elvenor.detection;

import static org.elvenor.detection.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeopleTabTest {
    /**
     * Stores the server address in RoadApi's preferences after fresh(), so the app's calls from
     * here on go to AppDriver's server.
     */
    @Before public void server() throws Exception {
        fresh();
        RoadApi.prefs(app()).edit().putString("server", AppDriver.server()).commit();
    }

    /**
     * Opens HomeActivity with the "People" page extra and drains, so the page's first server loads
     * have finished before the test reads or taps it.
     */
    static HomeActivity people() throws Exception {
        HomeActivity home = open(HomeActivity.class, new Intent().putExtra("page", "People"));
        drain();
        return home;
    }

    /**
     * Returns a peer's profile, whose subscribers and subscriptions arrays the tests read.
     */
    static JSONObject profile(Peer peer) throws Exception { return peer.call("GET", "/v1/profile", null); }

    /** The owner of the phone approves the peer that asked to follow. */
    static void follow(Peer owner) throws Exception {
        // The app's own account asks to follow the owner using the owner's invitation code. The
        // owner then approves its first subscriber entry, which is the right one only while the
        // app is the owner's sole request.
        RoadApi.call(app(), "POST", "/v1/subscribe", RoadApi.obj("phone", owner.phone, "invitation", owner.invitation));
        owner.call("POST", "/v1/subscription", RoadApi.obj("id",
                profile(owner).getJSONArray("subscribers").getJSONObject(0).getString("id"), "action", "approve"));
    }

    @Test public void registeringGivesATokenAndAPairingCode() throws Exception {
        HomeActivity home = people();
        // A spaced local number is stored as +919800000021.
        type(home, "Your number (+91…)", "98000 00021");
        tap(home, "Save number / register this phone");
        drain();
        String token = RoadApi.prefs(app()).getString("token", ""), code = RoadApi.prefs(app()).getString("invitation", "");
        assertFalse(token.isEmpty());
        assertEquals("+919800000021", RoadApi.prefs(app()).getString("phone", ""));
        assertTrue(screen(home).contains("Your pairing code: " + code));
        // Registering again keeps the pairing code but issues a new token.
        tap(home, "Save number / register this phone");
        drain();
        assertEquals(code, RoadApi.prefs(app()).getString("invitation", ""));
        assertNotEquals(token, RoadApi.prefs(app()).getString("token", ""));
    }

    /**
     * Stub contacts provider for the picker. Every query answers one row holding "+91 98000
     * 00033", whatever the URI or selection, so the caller must ask for exactly one column for
     * MatrixCursor to accept the row. Writes do nothing.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{"+91 98000 00033"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test public void emergencyContactsAreTypedOrPickedUpToFiveAndNotYourself() throws Exception {
        register("+919800000031");
        HomeActivity home = people();
        // Your own number is refused, and six numbers exceed the limit of five.
        type(home, "Emergency numbers, one per line", "+91 98000 00031");
        tap(home, "Save emergency contacts");
        assertEquals("Choose someone other than yourself", toast());
        type(home, "Emergency numbers, one per line", "9800000041\n9800000042\n9800000043\n9800000044\n9800000045\n9800000046");
        tap(home, "Save emergency contacts");
        assertEquals("Choose up to five contacts", toast());
        // The typed number is kept and the picked one is appended, so the saved list is …32 then
        // …33, both in +91 form.
        type(home, "Emergency numbers, one per line", "98000 00032");
        tap(home, "Choose a contact");
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The stub is registered under the contacts authority before the pick result arrives,
        // since the …33 number can only come from it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        tap(home, "Save emergency contacts");
        drain();
        assertEquals("Emergency contacts saved", toast());
        assertEquals(new JSONArray().put("+919800000032").put("+919800000033").toString(),
                RoadApi.call(app(), "GET", "/v1/profile", null).getJSONArray("contacts").toString());
    }

    @Test public void followSomeoneWithTheirNumberAndPairingCode() throws Exception {
        register("+919800000041");
        Peer friend = new Peer("+919800000042");
        HomeActivity home = people();
        type(home, "Their phone number", "98000 00042");
        // A wrong pairing code gets the no-match toast.
        type(home, "Their pairing code", "wrong");
        tap(home, "Request subscription");
        drain();
        assertEquals("No account matches that number and pairing code", toast());
        type(home, "Their pairing code", friend.invitation);
        tap(home, "Request subscription");
        drain();
        assertEquals("Request sent; waiting for the owner's approval", toast());
        // The request appears in the friend's subscribers with this phone's number and approved 0
        // until the owner acts.
        JSONObject request = profile(friend).getJSONArray("subscribers").getJSONObject(0);
        assertEquals("+919800000041", request.getString("phone"));
        assertEquals(0, request.getInt("approved"));
    }

    @Test public void approveAndRemoveSubscribersAndUnsubscribe() throws Exception {
        JSONObject me = register("+919800000051");
        Peer follower = new Peer("+919800000052"), followed = new Peer("+919800000053");
        // One incoming request (follower to this phone) and one outgoing request (this phone to
        // followed) are made through the API before the page opens. The page shows them as
        // "awaiting approval" and "pending" respectively.
        follower.call("POST", "/v1/subscribe", RoadApi.obj("phone", "+919800000051", "invitation", me.getString("invitation")));
        RoadApi.call(app(), "POST", "/v1/subscribe", RoadApi.obj("phone", followed.phone, "invitation", followed.invitation));
        HomeActivity home = people();
        assertTrue(screen(home).contains("+919800000052 · awaiting approval"));
        assertTrue(screen(home).contains("+919800000053 · pending"));
        // A request made after the page has loaded shows up only after Refresh.
        new Peer("+919800000054").call("POST", "/v1/subscribe", RoadApi.obj("phone", "+919800000051", "invitation", me.getString("invitation")));
        tap(home, "Refresh subscribers and incidents");
        drain();
        String page = screen(home);
        assertTrue(page.contains("+919800000054 · awaiting approval"));
        // Each section heading must occur exactly once after refresh, so refreshing replaces the
        // lists rather than appending copies.
        for (String list : new String[]{"Subscriber requests", "Your subscriptions", "Incident inbox"})
            assertEquals(list, page.indexOf(list), page.lastIndexOf(list));
        // Row buttons are labelled with the other number. Approval shows both on screen and in the
        // follower's subscriptions.
        tap(home, "Approve +919800000052");
        drain();
        assertTrue(screen(home).contains("+919800000052 · approved"));
        assertEquals(1, profile(follower).getJSONArray("subscriptions").getJSONObject(0).getInt("approved"));
        // Remove and Unsubscribe are tapped before a single drain, and both relations end up empty
        // on the server.
        tap(home, "Remove +919800000052");
        tap(home, "Unsubscribe +919800000053");
        drain();
        assertEquals(0, profile(follower).getJSONArray("subscriptions").length());
        assertEquals(0, profile(followed).getJSONArray("subscribers").length());
    }

    @Test public void inboxRespondCloseAndOpenLocation() throws Exception {
        register("+919800000061");
        // Contacts and live let this phone's own crash become an incident that can later be
        // closed.
        RoadApi.prefs(app()).edit().putString("contacts", "+919800000069").putBoolean("live", true).commit();
        Peer friend = new Peer("+919800000062");
        follow(friend);
        String theirs = UUID.randomUUID().toString();
        // The friend's incident carries a location, which Open incident location turns into the
        // geo URI checked below.
        friend.call("POST", "/v1/incidents", RoadApi.obj("id", theirs, "occurred", 1.7e9, "test", false,
                "location", RoadApi.obj("latitude", 12.5, "longitude", 77.25, "accuracy_m", 9, "age_s", 3)));
        // This class's setup does not apply sensors or permissions, so they are set here before
        // protection starts.
        sensors();
        grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        MonitorService service = service(start(true));
        crash();
        // Idling past the 60-second warning lets the crash become this phone's incident.
        idle(61_000);
        drain();
        HomeActivity home = people();
        tap(home, "Open incident location");
        assertEquals(Uri.parse("geo:12.5,77.25?q=12.5,77.25"), shadowOf(home).getNextStartedActivity().getData());
        // Responding marks the friend's incident, and closing resolves this phone's own one.
        tap(home, "I'm responding");
        tap(home, "I'm safe — close sent incident");
        drain();
        JSONArray mine = RoadApi.call(app(), "GET", "/v1/incidents", null).getJSONArray("incidents");
        // The list holds the friend's incident and this phone's own. Each row is checked by id,
        // and there must be exactly two.
        for (int i = 0; i < mine.length(); i++) {
            JSONObject row = mine.getJSONObject(i);
            if (row.getString("id").equals(theirs)) assertTrue(row.getBoolean("responded"));
            else assertEquals(service.incidentId + " resolved", row.getString("id") + " " + row.getString("state"));
        }
        assertEquals(2, mine.length());
    }

    @Test public void contactIncidentsNotifyFromSyncAndFromPush() throws Exception {
        register("+919800000071");
        Peer friend = new Peer("+919800000072");
        follow(friend);
        String first = UUID.randomUUID().toString(), second = UUID.randomUUID().toString();
        friend.call("POST", "/v1/incidents", RoadApi.obj("id", first, "occurred", 1.7e9, "test", false));
        RoadApi.sync(app());
        drain();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Contact-incident notifications are tagged with the incident id and use id 80.
        Notification synced = shadowOf(notifications).getNotification(first, 80);
        assertEquals("Contact may need help", shadowOf(synced).getContentTitle().toString());
        friend.call("POST", "/v1/incidents", RoadApi.obj("id", second, "occurred", 1.7e9, "test", false));
        // Parks a task on RoadApi.IO until the latch is released, so the pushed notification is
        // asserted while that task is still waiting.
        CountDownLatch hold = new CountDownLatch(1);
        RoadApi.IO.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        Bundle data = new Bundle();
        data.putString("incident", second);
        // The push carries only the incident id in its data.
        Robolectric.buildService(RoadPushService.class).create().get().onMessageReceived(new RemoteMessage(data));
        Notification pushed = shadowOf(notifications).getNotification(second, 80);
        assertEquals("Road Safety · contact incident update", shadowOf(pushed).getContentTitle().toString());
        hold.countDown();
        drain();
        // seen_<id> is checked only after the latch is released and pending work is drained.
        assertTrue(RoadApi.prefs(app()).getBoolean("seen_" + second, false));
    }
}
