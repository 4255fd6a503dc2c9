/*
 * Main-screen tests: a hired worker's map marker, updates that arrive while the screen is stopped,
 * picking a user from the options menu, reaching workers with a posted job, and refusing a zero
 * price.
 */
package com.weltanor.app.ninjatowing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

public class MainScreenTest extends AppTest
{
	@Test
	public void workersMarkerFollowsTheirPings() throws Exception
	{
		hire("employer", "employer1", "worker", "worker1", true);
		// The hired worker's marker is keyed by the user ID "102".
		Marker marker = (Marker) globals.markers.get("102");
		assertEquals(-34.01, marker.getPosition().latitude, 1e-9);
		// The ping carries its coordinates as strings; the same Marker object must move, so it is
		// checked without fetching it again.
		peer.send(new JSONObject().put("cmd", "pingOther2").put("from", "102").put("to", "101").put("lt", "-33.5").put("ln", "150.5"));
		AppHost.until(() -> marker.getPosition().latitude == -33.5);
		assertEquals(150.5, marker.getPosition().longitude, 1e-9);
	}

	@Test
	public void jobsUpdateWhileAnotherScreenIsInFrontShowsOnReturn() throws Exception
	{
		// Main is stopped before the hire, so the update arrives with the screen in the
		// background; the marker must still exist after it comes back.
		host.main.pause().stop();
		hire("employer", "employer1", "worker", "worker1", true);
		host.main.restart().resume();
		assertTrue(globals.markers.containsKey("102"));
	}

	@Test
	public void userChosenFromTheMenuIsSelected() throws Exception
	{
		String job = hire("employer", "employer1", "worker", "worker1", true);
		MainActivity main = host.main.get();
		// Preparing the menu fills the worker and client submenus; an employer with one hired
		// worker has no clients, hence 0.
		main.onPrepareOptionsMenu(new RoboMenu(main));
		assertEquals(0, globals.menuClients.size());
		main.onOptionsItemSelected(globals.menuWorkers.getItem(0));
		assertEquals("Walt Worker", globals.selectedUserName);
		assertEquals(job, globals.selectedJobID);
		// The selection label reads the user's name, a colon, then the job state.
		assertEquals("Walt Worker: Hired", ((TextView) main.findViewById(R.id.textViewSelected)).getText().toString());
	}

	@Test
	public void postedJobReachesOnlyWorkersWithTheSkill() throws Exception
	{
		Peer worker = new Peer("worker", "worker1");
		Peer member = new Peer("member", "member1");
		host.login("employer", "employer1");
		postJob("TowTruck", "80");
		JSONObject offer = worker.await("Employ");
		assertEquals("TowTruck", offer.getJSONObject("specs").getString("sp0"));
		assertEquals(globals.offerID, offer.getJSONObject("specs").getString("offerID"));
		assertEquals("Ellen Employer", offer.getJSONObject("profile").getString("display_name"));
		// Posting a job opens ApplyForJob without a "data" extra.
		assertNull(started(ApplyForJob.class).getStringExtra("data"));
		// Waits 200 ms so that any delivery to the second peer would have landed before the check
		// that it got no "Employ".
		Thread.sleep(200);
		assertFalse(member.events.toString().contains("Employ"));
	}

	@Test
	public void offerOpensApplyForJobOnTheWorkersApp() throws Exception
	{
		Peer employer = new Peer("employer", "employer1");
		host.login("worker", "worker1");
		employer.send(new JSONObject().put("cmd", "Employ").put("from", "101").put("specs", specs("TowTruck", "80")));
		Intent offer = started(ApplyForJob.class);
		assertTrue(offer.getStringExtra("data").contains("offer-TowTruck"));
	}

	@Test
	public void zeroPriceIsRefused() throws Exception
	{
		host.login("employer", "employer1");
		// "0" and "." both count as no price; each must raise the toast and leave the dialog open.
		for (String price : new String[] {"0", "."})
		{
			ShadowToast.reset();
			AlertDialog dialog = postJob("TowTruck", price);
			assertEquals("Please enter a price", ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		// offerID stays null because nothing was posted.
		assertNull(globals.offerID);
	}
}
