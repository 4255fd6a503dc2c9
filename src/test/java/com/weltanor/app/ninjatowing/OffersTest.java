/*
 * Offer tests from both sides. The worker side covers seeing an offer and its detail, applying,
 * counteroffers, change acks and their timeout, offers that arrive behind other screens, and
 * distance text. The employer side covers seeing an applicant, hiring, refused hires and hires of
 * offline or regulated workers. Most tests start from workerGetsOffer or employerGetsApplicant,
 * then open the first row's detail.
 */
package com.weltanor.app.ninjatowing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

public class OffersTest extends AppTest
{
	Button button(int id)
	{
		return (Button) offers.jDetails.getView().findViewById(id);
	}

	// the app's worker has the employer's offer listed
	void workerGetsOffer(String username, String password) throws Exception
	{
		peer = new Peer("employer", "employer1");
		host.login(username, password);
		offer = specs("TowTruck", "80");
		// The offer carries a location of -34.0, 151.0, which is used for the distance and map
		// markers.
		peer.send(new JSONObject().put("cmd", "Employ").put("from", "101").put("specs", offer).put("lt", "-34.0").put("ln", "151.0"));
		offers = Robolectric.buildActivity(ApplyForJob.class, started(ApplyForJob.class)).setup().get();
		oneSecond();
	}

	@Test
	public void workerSeesTheOfferAndItsDetail() throws Exception
	{
		workerGetsOffer("fleetowner", "fleetowner1");
		assertEquals("TowTruck: Car stuck on the hill", ((TextView) row(0).findViewById(R.id.txt_info)).getText().toString());
		JobOfferDetail detail = detail();
		assertEquals("Ellen Employer", ((TextView) detail.getView().findViewById(R.id.textViewName)).getText().toString());
		// Besides the employer "101", the detail holds a marker keyed "104".
		assertTrue(detail.markers.containsKey("101"));
		assertTrue(detail.markers.containsKey("104"));
		assertEquals(View.VISIBLE, button(R.id.buttonApply).getVisibility());
	}

	@Test
	public void applyWithAPriceIsSent() throws Exception
	{
		workerGetsOffer("worker", "worker1");
		detail();
		button(R.id.buttonApply).performClick();
		JSONObject applied = peer.await("ApplyForJob");
		// The application carries the offer's price of 80 unchanged.
		assertEquals("80", applied.getJSONObject("specs").getString("price"));
		assertEquals("Walt Worker", applied.getJSONObject("profile").getString("display_name"));
		assertEquals("Waiting Response...", button(R.id.buttonApply).getText().toString());
	}

	@Test
	public void backFromTheDetailKeepsTheCounterOffer() throws Exception
	{
		workerGetsOffer("worker", "worker1");
		detail();
		button(R.id.buttonApply).performClick();
		peer.await("ApplyForJob");
		// A counteroffer at 48 with changeID "change-1"; the app must answer with ChangeAck before
		// the test goes back.
		peer.send(new JSONObject().put("cmd", "NewOffer").put("from", "101").put("to", "102").put("specs", specs("TowTruck", "48")).put("changeID", "change-1"));
		peer.await("ChangeAck");
		offers.onBackPressed();
		oneSecond();
		oneSecond();
		// After going back, the stored offer holds the counteroffer's price of 48, not the
		// original 80.
		assertEquals("48", globals.getSpecs(new JSONObject(globals.rootList.get(0))).getString("price"));
	}

	// an offer that arrives while the screen of that button is in front, MainActivity stopped as Android would
	void offerWithInFront(int button, Class<? extends Activity> screen) throws Exception
	{
		peer = new Peer("employer", "employer1");
		host.login("worker", "worker1");
		// Opens that screen through its button, then stops main, so the offer arrives with the
		// other screen in front.
		host.main.get().findViewById(button).performClick();
		host.main.pause().stop();
		Robolectric.buildActivity(screen, started(screen)).setup();
		peer.send(new JSONObject().put("cmd", "Employ").put("from", "101").put("specs", specs("TowTruck", "80")));
		started(ApplyForJob.class);
		oneSecond();
		// Exactly one ApplyForJob start, and nothing else is started a second later.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void offerWithAnotherScreenInFrontOpensOneOfferScreen() throws Exception
	{
		offerWithInFront(R.id.buttonJobs, ManageJobs.class);
	}

	@Test
	public void offerWithTheNotificationsInFrontOpensOneOfferScreen() throws Exception
	{
		offerWithInFront(R.id.buttonNotifications, ShowNotifications.class);
	}

	@Test
	public void distanceShowsInALocaleWithADecimalComma() throws Exception
	{
		// A German default locale would format with a decimal comma, yet the text must read "0.9".
		Locale.setDefault(Locale.GERMANY);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-34.01);
		here.setLongitude(151.01);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// The point is 0.01° south and east of the offer: about 1.11 km north-south and 0.92 km
		// east-west, about 1.44 km, which is 0.9 miles.
		workerGetsOffer("worker", "worker1");
		assertEquals("0.9 miles away", ((TextView) row(0).findViewById(R.id.txt_info3)).getText().toString());
	}

	@Test
	public void applyWithoutAPriceIsRefused() throws Exception
	{
		workerGetsOffer("worker", "worker1");
		detail();
		// Both an empty price and a lone "." are refused.
		for (String price : new String[] {"", "."})
		{
			ShadowToast.reset();
			((EditText) offers.jDetails.getView().findViewById(R.id.editTextPay)).setText(price);
			button(R.id.buttonApply).performClick();
			assertEquals("Invalid price!", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void applyDefaultsFillsTheFields() throws Exception
	{
		workerGetsOffer("worker", "worker1");
		detail();
		button(R.id.buttonApplyDefault).performClick();
		View view = offers.jDetails.getView();
		// Apply Defaults fills pay 45 and 1.5 per mile, and shows the minimum-time field.
		assertEquals("45", ((EditText) view.findViewById(R.id.editTextPay)).getText().toString());
		assertEquals("1.5", ((EditText) view.findViewById(R.id.editTextPerMile)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.editTextMinTime).getVisibility());
	}

	@Test
	public void changedOfferWaitsForItsAck() throws Exception
	{
		workerGetsOffer("worker", "worker1");
		detail();
		button(R.id.buttonApply).performClick();
		peer.await("ApplyForJob");
		// states maps offerID to sender ID to that application's state. Removing "pending" lets
		// the detail take an edited price as a change, so Apply sends NewOffer.
		HashMap<String, Object> state = (HashMap<String, Object>) ((HashMap<String, Object>) offers.states.get("offer-TowTruck")).get("101");
		state.remove("pending");
		offers.jDetails.UpdateDetails();
		((EditText) offers.jDetails.getView().findViewById(R.id.editTextPay)).setText("95");
		button(R.id.buttonApply).performClick();
		JSONObject change = peer.await("NewOffer");
		// The button reads "Sending..." until a ChangeAck with the same changeID brings back
		// "pending".
		assertEquals("Sending...", button(R.id.buttonApply).getText().toString());
		peer.send(new JSONObject().put("cmd", "ChangeAck").put("from", "101").put("to", "102")
				.put("offerID", "offer-TowTruck").put("changeID", change.getString("changeID")));
		AppHost.until(() -> state.containsKey("pending"));
		offers.jDetails.UpdateDetails();
		assertEquals("Waiting Response...", button(R.id.buttonApply).getText().toString());
	}

	@Test
	public void changeWithoutAckIsDropped() throws Exception
	{
		workerGetsOffer("worker", "worker1");
		// Starts the change timer for "change-1", with a hand-built state holding that changeID
		// and no ack.
		offers.jList.StartATimer("offer-TowTruck", "101", "change-1");
		HashMap<String, Object> state = new HashMap<>();
		state.put("changeID", "change-1");
		HashMap<String, Object> sender = new HashMap<>();
		sender.put("101", state);
		offers.states.put("offer-TowTruck", sender);
		// Idling 31 s lets the timer fire; the application is then cancelled, the offer list
		// emptied and the sender's state removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("Communication failed!! - cancelling job application", ShadowToast.getTextOfLatestToast());
		assertEquals(0, globals.rootList.size());
		assertFalse(sender.containsKey("101"));
	}

	@Test
	public void employerSeesTheApplicantAndHires() throws Exception
	{
		employerGetsApplicant("worker", "worker1");
		assertEquals("Worker Applied: Walt Worker", ShadowToast.getTextOfLatestToast());
		detail();
		button(R.id.buttonHire).performClick();
		JSONObject hired = peer.await("Hired");
		assertEquals("Ellen Employer", hired.getJSONObject("profile").getString("display_name"));
		peer.send(new JSONObject().put("cmd", "HiredAck").put("from", "102").put("to", "101").put("specs", offer));
		AppHost.until(() -> globals.myWorkers.size() == 1);
		// Until the ack, the latest dialog is still the one shown while waiting.
		AppHost.until(() -> offers.states.toString().contains("hired=true"));    // the ack, not the wait dialog before it
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Hired Walt Worker!!"));
	}

	@Test
	public void hireWithChangedTermsOrNewOfferWithoutChangeIsRefused() throws Exception
	{
		employerGetsApplicant("worker", "worker1");
		detail();
		// New Offer with nothing changed is refused, and Hire after changing the pay to 60 is
		// refused too.
		button(R.id.buttonNewOffer).performClick();
		assertEquals("Nothing changed, please select HIRE button instead", ShadowToast.getTextOfLatestToast());
		((EditText) offers.jDetails.getView().findViewById(R.id.editTextPay)).setText("60");
		button(R.id.buttonHire).performClick();
		assertEquals("Information changed, please select NEW OFFER button instead", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hiringAnOfflineWorkerBringsTheServersMessage() throws Exception
	{
		employerGetsApplicant("worker", "worker1");
		detail();
		peer.close();
		// Gives the server 200 ms to see the peer gone, so the Hire gets its not-connected reply.
		Thread.sleep(200);
		button(R.id.buttonHire).performClick();
		AppHost.until(() -> "Walt Worker is not connected - please try again later".equals(ShadowToast.getTextOfLatestToast()));
		HashMap<String, Object> state = (HashMap<String, Object>) ((HashMap<String, Object>) offers.states.get(globals.offerID)).get("102");
		// After that reply the application is no longer marked pending.
		assertFalse(state.containsKey("pending"));
	}

	@Test
	public void regulatedHireClearsTheScreens() throws Exception
	{
		employerGetsApplicant("regulated", "regulated1");
		detail();
		button(R.id.buttonHire).performClick();
		peer.await("Hired");
		// The HiredAck from regulated user "105" makes the offers screen finish.
		peer.send(new JSONObject().put("cmd", "HiredAck").put("from", "105").put("to", "101").put("specs", offer));
		AppHost.until(() -> offers.isFinishing());
	}

	@Test
	public void workerIsHiredAndBooks() throws Exception
	{
		workerGetsOffer("worker", "worker1");
		detail();
		button(R.id.buttonApply).performClick();
		peer.await("ApplyForJob");
		peer.send(new JSONObject().put("cmd", "Hired").put("from", "101").put("to", "102").put("specs", offer));
		AppHost.until(() -> globals.myClients.size() == 1);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Hired by Ellen Employer!!"));
		// The app acks the hire with the offer's own offerID.
		assertEquals("offer-TowTruck", peer.await("HiredAck").getJSONObject("specs").getString("offerID"));
		// Refreshes the detail so it shows the Book button now that the worker is hired.
		offers.jDetails.UpdateDetails();
		button(R.id.buttonBook).performClick();
		CalenderActivity calendar = Robolectric.buildActivity(CalenderActivity.class, started(CalenderActivity.class)).setup().get();
		calendar.findViewById(R.id.buttonBook).performClick();
		JSONObject book = peer.await("Book");
		// The booking sent from the calendar is titled with the employer's name and carries a
		// time.
		assertEquals("Ellen Employer", book.getString("title"));
		assertNotNull(book.getString("time"));
	}
}
