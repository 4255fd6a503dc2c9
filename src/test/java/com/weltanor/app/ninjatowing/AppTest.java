/*
 * Shared base for the app's Robolectric tests. Each test gets a fresh host with its own Globals,
 * which is stopped afterwards. The helpers drive the screens into common starting states: a posted
 * job, an employer with one applicant, or two users with a hired job between them. Because replies
 * arrive over the socket, the helpers wait either on a condition through AppHost.until or by
 * advancing the main looper a little past a second.
 */
package com.weltanor.app.ninjatowing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;

// Each test: a fresh server stand-in and app, as the start example runs them.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	AppHost host;
	Globals globals;

	@Before
	public void start() throws Exception
	{
		host = new AppHost().start();
		globals = host.globals;
	}

	@After
	public void stop() throws Exception
	{
		host.stop();
	}

	ApplyForJob offers;
	Peer peer;
	JSONObject offer;

	static void oneSecond()
	{
		// 1100 ms is just past one second, so work posted on the main looper with a delay of up to
		// that long has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	View row(int position)
	{
		ListView list = (ListView) offers.jList.getView().findViewById(R.id.listViewApplicants);
		// Asks the adapter for a freshly built view of that position, not the one on screen, so
		// clicks act on the data behind the row.
		return list.getAdapter().getView(position, null, list);
	}

	JobOfferDetail detail()
	{
		// Opens the first row's detail and idles two seconds for it to load, then hands back the
		// screen's detail fragment.
		row(0).findViewById(R.id.buttonDetail).performClick();
		oneSecond();
		oneSecond();
		return offers.jDetails;
	}

	// the app's employer has posted a job and the peer worker has applied
	void employerGetsApplicant(String username, String password) throws Exception
	{
		peer = new Peer(username, password);
		host.login("employer", "employer1");
		postJob("TowTruck", "80");
		// The ApplyForJob screen is built from the intent the app itself started after posting;
		// started waits for that intent.
		offers = Robolectric.buildActivity(ApplyForJob.class, started(ApplyForJob.class)).setup().get();
		oneSecond();
		offer = peer.await("Employ").getJSONObject("specs");
		// The application carries back the specs the peer received, so its offerID matches the
		// posted job, and it is addressed to user "101".
		peer.send(new JSONObject().put("cmd", "ApplyForJob").put("from", peer.userID).put("to", "101").put("specs", offer));
		// Waits until the app lists exactly one applicant.
		AppHost.until(() -> globals.rootList.size() == 1);
	}

	static JSONObject specs(String skill, String price) throws Exception
	{
		// All values are strings. offerID is derived from the skill, so specs("TowTruck", ...)
		// always yields "offer-TowTruck", which tests use as a key.
		return new JSONObject().put("offerID", "offer-" + skill).put("sp0", skill).put("details", "Car stuck on the hill")
				.put("price", price).put("priceType", "Per/Job").put("period", "2 Hr").put("perMileType", "Standard")
				.put("perMile", "0.0").put("baseRate", "0.0").put("MinMileType", "No Minimum").put("MinTimeType", "No Minimum")
				.put("MinMile", "").put("MinTime", "").put("CURRENCY", "USD - United States dollar United States");
	}

	// the app's user and the peer logged in, with a job hired between them; the app's user is the
	// boss when appIsBoss
	String hire(String app, String appPassword, String other, String otherPassword, boolean appIsBoss) throws Exception
	{
		peer = new Peer(other, otherPassword);
		host.login(app, appPassword);
		JSONObject hired = new JSONObject().put("cmd", "Hired").put("specs", specs("TowTruck", "120"));
		// put returns the same object, so "from" and "to" are set on hired itself before it goes
		// out either way.
		if (appIsBoss) { globals.ServiceSendToSocket(hired.put("from", globals.userID).put("to", peer.userID).toString()); }
		else { peer.send(hired.put("from", peer.userID).put("to", globals.userID)); }
		AppHost.until(() -> (appIsBoss ? globals.myWorkers : globals.myClients).size() == 1);
		// With one entry in the map, its only key is the job ID.
		return (appIsBoss ? globals.myWorkers : globals.myClients).keySet().iterator().next();
	}

	AlertDialog postJob(String skill, String price)
	{
		host.main.get().findViewById(R.id.buttonHire).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner skills = (Spinner) dialog.findViewById(R.id.spinnerSkill);
		// Every matching item is selected in turn, so the last match wins; with no match the
		// spinner keeps its default.
		for (int i = 0; i < skills.getCount(); i++) { if (skills.getItemAtPosition(i).equals(skill)) { skills.setSelection(i); } }
		((EditText) dialog.findViewById(R.id.editTextPay)).setText(price);
		dialog.findViewById(R.id.buttonSubmit).performClick();
		return dialog;
	}

	// an event the app has kept for its notifications
	boolean heard(String text)
	{
		return (globals.eventsNew.toString() + globals.eventsExisting).contains(text);
	}

	// the next screen of that class started from the app, waiting for it
	Intent started(Class<?> screen)
	{
		// A one-element array, because the lambda may only capture effectively final locals.
		Intent[] found = new Intent[1];
		AppHost.until(() -> {
			Intent next;
			// Drains the started-activity queue until a match is found; intents for other screens
			// are consumed and discarded, so later calls will not see them.
			while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			{
				if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) { found[0] = next; }
			}
			return found[0] != null;
		});
		return found[0];
	}
}
