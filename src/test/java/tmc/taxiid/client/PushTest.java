/*
 * Robolectric tests of C2DM registration and of push messages. Host.c2dm delivers a registration
 * or receive broadcast to the app. The tests then check what the fake server stores for the
 * customer, the alert shown while the main screen is open, and the notifications posted and
 * cleared while the app is closed. A notification is then opened through its saved intent.
 */
package tmc.taxiid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import tmc.taxiid.client.data.Ride;

/** C2DM registration, and push messages with the app open or closed. */
public class PushTest extends AppTest {

	@Test
	public void theRegistrationTokenReachesTheServerAndIsRemovedOnUnregistration() throws Exception {
		host.startAt(52.3702, 4.8952);
		String id = Host.app().getClientID();
		// A REGISTRATION broadcast with a registration_id should bring the token to the server,
		// where field 4 of the customer record holds it.
		Host.c2dm("REGISTRATION", "registration_id", "c2dm-token-7");
		assertTrue(host.runUntil(() -> "c2dm-token-7".equals(customer(id)[4]), 20));
		assertEquals("c2dm-token-7", Host.app().getToestelCode());
		// An "unregistered" broadcast should set that field back to "0".
		Host.c2dm("REGISTRATION", "unregistered", "tmc.taxiid.client");
		assertTrue(host.runUntil(() -> "0".equals(customer(id)[4]), 20));
	}

	private static String[] customer(String id) {
		return Host.server().getCustomer(Long.parseLong(id));
	}

	@Test
	public void aMessageWithTheAppOpenIsShownInADialog() throws Exception {
		host.startAt(52.3702, 4.8952);
		Host.storedRide(4711, "accepted", "Damrak 1", "Amsterdam");
		// The message_id 32 and rit_id 4711 refer to the ride stored just before.
		Host.c2dm("RECEIVE", "body", "Uw taxi komt eraan", "data", "accepted", "message_id", "32", "rit_id", "4711", "title", "ritstatus_accepted");
		assertTrue(host.runUntil(() -> OrderTest.latestAlert() != null && OrderTest.latestAlert().isShowing()
				&& "Uw taxi komt eraan".equals(shadowOf(OrderTest.latestAlert()).getMessage().toString()), 10));
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// While the screen is open, the message goes into a dialog only, and no notification is
		// posted.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void aCompletedRideHandedToANewMainScreenOpensTheOverview() throws Exception {
		Host.registered();
		Host.locate(52.3702, 4.8952);
		Ride ride = new Ride();
		ride.id = 4711;
		ride.status = "client_pickup";
		// A new main screen that gets a ride with status "completed" through these extras should
		// go on to RitOverzichtActivity.
		host.open(new Intent(Host.app(), ClientMainActivity.class).putExtra("tmc.taxiid.client.processRideChange", true)
				.putExtra("processRideChangeRide", ride).putExtra("processRideChangeStatus", "completed"));
		assertTrue(host.runUntil(() -> host.activity instanceof RitOverzichtActivity, 10));
	}

	@Test
	public void aMessageWithTheAppClosedIsANotificationThatOpensTheRide() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		Host.storedRide(4711, "accepted", "Damrak 1", "Amsterdam");
		host.close();
		Host.c2dm("RECEIVE", "body", "Uw taxi komt eraan", "data", "accepted", "message_id", "31", "rit_id", "4711", "title", "ritstatus_accepted");
		host.step();
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's id is the message_id, 31.
		Notification notification = shadowOf(nm).getNotification(31);
		assertEquals("Uw taxi komt eraan", shadowOf(notification).getContentText().toString());
		// The title should end with the text for the "accepted" status.
		assertTrue(shadowOf(notification).getContentTitle().toString().endsWith(Host.app().getString("notification_accepted")));
		Host.c2dm("RECEIVE", "body", "Uw taxi is er", "data", "arrived", "message_id", "32", "rit_id", "4712", "title", "ritstatus_arrived");
		host.step();
		// A second message, for another ride and with message_id 32, gets a notification of its
		// own.
		assertNotNull(shadowOf(nm).getNotification(32));
		assertFalse(shadowOf(notification.contentIntent).isCanceled());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The tap is imitated by opening the notification's saved intent.
		host.open(tap);
		host.runUntil(() -> false, 5);
		assertTrue(host.activity instanceof ClientMainActivity);
		// Opening the ride should clear notification 31 and show a new main screen instance, not
		// the one closed before.
		assertEquals(null, shadowOf(nm).getNotification(31));
		assertTrue(main != host.activity);
	}
}
