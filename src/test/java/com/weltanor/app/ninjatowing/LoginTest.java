/*
 * Login tests: a correct login reaching the main screen, refusals by the server and by the app,
 * automatic login from saved credentials on a second start and after a dropped connection, and
 * delivery of a message queued while the user was offline.
 */
package com.weltanor.app.ninjatowing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

public class LoginTest extends AppTest
{
	@Test
	public void logsInAndShowsTheMainScreen() throws Exception
	{
		host.login("worker", "worker1");
		// The login screen reports RESULT_OK once the login is accepted.
		assertEquals(Activity.RESULT_OK, shadowOf(host.login.get()).getResultCode());
		assertEquals("102", host.globals.userID);
		assertEquals("Walt Worker", host.globals.profile.getString("display_name"));
		assertTrue(host.globals.categories.contains("TowTruck"));
		assertTrue(AppHost.screen(host.main.get().findViewById(android.R.id.content)).contains("Start Here!"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage()
	{
		Activity login = host.login.get();
		((EditText) login.findViewById(R.id.editTextUserName)).setText("worker");
		((EditText) login.findViewById(R.id.editTextPassword)).setText("nope-nope");
		login.findViewById(R.id.buttonLogin).performClick();
		AppHost.until(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
		// A refused login leaves no connection counted.
		assertEquals(0, host.globals.connected);
		assertFalse(login.isFinishing());
	}

	@Test
	public void shortNameIsRefusedWithoutSending()
	{
		Activity login = host.login.get();
		((EditText) login.findViewById(R.id.editTextUserName)).setText("ab");
		((EditText) login.findViewById(R.id.editTextPassword)).setText("worker1");
		login.findViewById(R.id.buttonLogin).performClick();
		AppHost.idle();
		assertEquals("invalid username/password", ShadowToast.getTextOfLatestToast());
		// A two-letter name is turned down before any client is created, so nothing reaches the
		// server.
		assertNull(host.globals.client);
	}

	@Test
	public void secondStartLogsInByItself() throws Exception
	{
		host.login("worker", "worker1");
		host.login.pause().stop().destroy();
		host.main.pause().stop().destroy();
		// Both screens are destroyed and the service disconnected, so the next launch starts cold
		// with only the saved credentials.
		host.globals.ServiceDisConnect();
		host.launch();
		Activity login = host.login.get();
		assertEquals("worker", ((EditText) login.findViewById(R.id.editTextUserName)).getText().toString());
		assertEquals("worker1", ((EditText) login.findViewById(R.id.editTextPassword)).getText().toString());
		// The login screen finishes by itself without a click on Login.
		AppHost.until(() -> login.isFinishing());
		assertEquals(1, host.globals.loggedin);
	}

	@Test
	public void droppedConnectionLogsInAgain() throws Exception
	{
		host.login("worker", "worker1");
		host.server.close();
		AppHost.until(() -> host.globals.connected == 0);
		// A new server on the same port 8888 lets the app reconnect and log in again without any
		// user action.
		host.server = new standin.StandInServer("stubs/server/users.json", 8888);
		AppHost.until(() -> host.globals.connected == 1);
		assertEquals(1, host.globals.loggedin);
	}

	@Test
	public void registerOpensTheWebPage()
	{
		host.login.get().findViewById(R.id.buttonWeb).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(host.login.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void messageForAnOfflineUserArrivesAfterLogin() throws Exception
	{
		Peer employer = new Peer("employer", "employer1");
		// Sent while the worker is offline; it must arrive after the login, inside a "datafromSvc"
		// broadcast extra.
		employer.send(new JSONObject().put("cmd", "Book").put("from", employer.userID).put("to", "102").put("title", "Tow at 9"));
		host.login("worker", "worker1");
		AppHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> i.getStringExtra("datafromSvc").contains("Tow at 9")));
		employer.close();
	}
}
