/*
 * Drives the app's ManageJobs screen through the life of one hired job, with Peer acting as the
 * other party. Each test sets up the job with jobWith, then clicks buttons on the list's first row
 * and checks which buttons are shown and which events the peer receives. Worker tests move the job
 * forward from the app. Boss tests have the peer send job states itself. Completing or cancelling
 * a started job as a worker goes through the Expense screen. Other tests cover a transfer by a
 * fleet owner, a partial payment request and a click while disconnected.
 */
package com.weltanor.app.ninjatowing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

public class RunningJobsTest extends AppTest
{
	/**
	 * The id of the job the current test works on, and the ManageJobs activity that shows it.
	 */
	String job;
	ManageJobs screen;

	// a hired job between the app's user and the peer, and the app's ManageJobs open
	void jobWith(String app, String appPassword, String other, String otherPassword, boolean appIsBoss) throws Exception
	{
		job = hire(app, appPassword, other, otherPassword, appIsBoss);
		// The Jobs button is clicked before the activity is built from started(ManageJobs.class),
		// the order every test here keeps for each screen it opens.
		host.main.get().findViewById(R.id.buttonJobs).performClick();
		screen = Robolectric.buildActivity(ManageJobs.class, started(ManageJobs.class)).setup().get();
	}

	View row()
	{
		ListView list = (ListView) screen.findViewById(R.id.listViewManageJobs);
		// Builds a fresh view for item 0 on every call, with no view to reuse, so each call shows
		// the job's current state. Every test has only one job, so item 0 is that job.
		return list.getAdapter().getView(0, null, list);
	}

	void click(int button)
	{
		row().findViewById(button).performClick();
	}

	boolean shown(int button)
	{
		return row().findViewById(button).getVisibility() == View.VISIBLE;
	}

	/**
	 * Waits for both ends: the peer must get JobStarted, and the app's own globals must show the
	 * job as JobStarted, before later clicks can rely on the started row.
	 */
	void started() throws Exception
	{
		click(R.id.buttonStart);
		peer.await("JobStarted");
		AppHost.until(() -> globals.GetJSONString(globals.getJobObject(job), "status").equals("JobStarted"));
	}

	@Test
	public void workerStartsTheJob() throws Exception
	{
		jobWith("worker", "worker1", "employer", "employer1", false);
		assertTrue(shown(R.id.buttonStart));
		// A plain worker gets no Transfer button; compare fleetOwnerTransfersTheJob.
		assertTrue(!shown(R.id.buttonTransfer));
		click(R.id.buttonStart);
		JSONObject start = peer.await("JobStarted");
		assertEquals(job, start.getString("job_id"));
		// The server first relays JobStarted to the other party, then sends each party a
		// JobsUpdate. The peer is the boss here, so the job sits under its "workers".
		assertEquals("JobStarted", peer.await("JobsUpdate").getJSONObject("workers").getJSONObject(job).getString("status"));
	}

	@Test
	public void bossSeesTheNewStatus() throws Exception
	{
		jobWith("employer", "employer1", "worker", "worker1", true);
		// The peer starts the job itself, so the app, as boss, learns of it only from the server's
		// relay.
		peer.send(new JSONObject().put("cmd", "JobStarted").put("from", "102").put("to", "101").put("job_id", job));
		// The relay arrives on another thread, so the test waits for the row text rather than
		// asserting at once.
		AppHost.until(() -> ((TextView) row().findViewById(R.id.textViewJobState)).getText().toString().startsWith("JobStarted"));
		assertTrue(shown(R.id.buttonComplete));
		// The boss's row offers Complete but not the break button.
		assertTrue(!shown(R.id.buttonOnBreak));
	}

	@Test
	public void breakThenResume() throws Exception
	{
		jobWith("worker", "worker1", "employer", "employer1", false);
		started();
		click(R.id.buttonOnBreak);
		peer.await("OnBreak");
		// After OnBreak the row swaps the break button for Resume. After JobResumed the break
		// button returns.
		assertTrue(shown(R.id.buttonResume));
		click(R.id.buttonResume);
		peer.await("JobResumed");
		assertTrue(shown(R.id.buttonOnBreak));
	}

	@Test
	public void bossAsksToComplete() throws Exception
	{
		jobWith("employer", "employer1", "worker", "worker1", true);
		peer.send(new JSONObject().put("cmd", "JobStarted").put("from", "102").put("to", "101").put("job_id", job));
		AppHost.until(() -> shown(R.id.buttonComplete));
		click(R.id.buttonComplete);
		// For the boss, Complete only asks the worker to finish; it sends JobCompleteRequest and
		// does not end the job.
		assertEquals(job, peer.await("JobCompleteRequest").getString("job_id"));
	}

	@Test
	public void workerCompletesThroughExpenseAndTheJobStaysCompleted() throws Exception
	{
		jobWith("worker", "worker1", "employer", "employer1", false);
		started();
		click(R.id.buttonComplete);
		// For a worker, Complete opens Expense, and only its Send ends the job, carrying the
		// amount and reason typed in.
		Expense expense = Robolectric.buildActivity(Expense.class, started(Expense.class)).setup().get();
		((EditText) expense.findViewById(R.id.editTextAmount)).setText("15");
		((EditText) expense.findViewById(R.id.editTextReason)).setText("Fuel");
		expense.findViewById(R.id.buttonSend).performClick();
		JSONObject completed = peer.await("JobCompleted");
		assertEquals("15", completed.getString("expense"));
		assertEquals("Fuel", completed.getString("purpose"));
		peer.await("JobGiveRating");
		// The server sets Balance when the job ends: total minus amount paid, where total includes
		// the 15 expense.
		assertEquals("135.00", peer.await("JobPaymentToPay").getString("Balance"));
		// The server sends the worker JobGiveRating before JobPaymentToCollect on the same
		// connection. Once the latter is heard, the former is expected too.
		AppHost.until(() -> heard("JobPaymentToCollect"));
		assertTrue(heard("JobGiveRating"));
		// Cancel on the completed job's row changes nothing
		host.main.get().findViewById(R.id.buttonJobs).performClick();
		screen = Robolectric.buildActivity(ManageJobs.class, started(ManageJobs.class)).setup().get();
		click(R.id.buttonCancel);
		// Cancel on an ended job is followed through Expense anyway, to prove that no message
		// leaves the app.
		Robolectric.buildActivity(Expense.class, started(Expense.class)).setup().get().findViewById(R.id.buttonSend).performClick();
		Thread.sleep(200);
		AppHost.idle();
		// The sleep and idle give any stray message time to arrive. JobPaymentToPay was already
		// taken by the await above, so finding one now would mean a second one arrived.
		assertFalse(peer.events.toString().contains("JobCancelled"));
		assertFalse(peer.events.toString().contains("JobPaymentToPay"));
	}

	@Test
	public void regulatedWorkerCompletesWithoutExpense() throws Exception
	{
		jobWith("regulated", "regulated1", "employer", "employer1", false);
		started();
		click(R.id.buttonComplete);
		assertEquals("JobCompleted", peer.await("JobCompleted").getString("cmd"));
		// A regulated worker skips Expense: Complete sends JobCompleted at once and closes
		// ManageJobs.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void hiredJobIsCancelledAtOnce() throws Exception
	{
		jobWith("worker", "worker1", "employer", "employer1", false);
		// A job still in the Hired state is cancelled without a warning or Expense. The server
		// then ends it and asks both sides for a rating.
		click(R.id.buttonCancel);
		assertEquals(job, peer.await("JobCancelled").getString("job_id"));
		peer.await("JobGiveRating");
	}

	@Test
	public void bossCancelsAStartedJobOnlyAfterTheWarning() throws Exception
	{
		jobWith("employer", "employer1", "worker", "worker1", true);
		peer.send(new JSONObject().put("cmd", "JobStarted").put("from", "102").put("to", "101").put("job_id", job));
		AppHost.until(() -> ((TextView) row().findViewById(R.id.textViewJobState)).getText().toString().startsWith("JobStarted"));
		click(R.id.buttonCancel);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel Job?", shadowOf(warning).getTitle().toString());
		// Gives any early message time to reach the peer, so the next check shows that opening the
		// warning alone sent nothing.
		Thread.sleep(200);
		assertTrue(!peer.events.toString().contains("JobCancelled"));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(job, peer.await("JobCancelled").getString("job_id"));
	}

	@Test
	public void workerCancelsAStartedJobThroughExpense() throws Exception
	{
		jobWith("worker", "worker1", "employer", "employer1", false);
		started();
		click(R.id.buttonCancel);
		Expense expense = Robolectric.buildActivity(Expense.class, started(Expense.class)).setup().get();
		expense.findViewById(R.id.buttonSend).performClick();
		JSONObject cancelled = peer.await("JobCancelled");
		// Send with the amount left empty reports the expense as "0".
		assertEquals("0", cancelled.getString("expense"));
	}

	@Test
	public void fleetOwnerTransfersTheJob() throws Exception
	{
		jobWith("fleetowner", "fleetowner1", "employer", "employer1", false);
		assertTrue(shown(R.id.buttonTransfer));
		click(R.id.buttonTransfer);
		TransferJob transfer = Robolectric.buildActivity(TransferJob.class, started(TransferJob.class)).setup().get();
		// Takes the members list to be the first child of the content view.
		ListView members = (ListView) ((ViewGroup) transfer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Max Member", members.getAdapter().getItem(0));
		members.performItemClick(null, 0, 0);
		JSONObject workers;
		// The peer may hold older JobsUpdate events from login and hire. The loop skips them until
		// the job's entry carries fleet_id, which only the transfer adds.
		do { workers = peer.await("JobsUpdate").getJSONObject("workers"); } while (!workers.optString(job).contains("fleet_id"));
		assertEquals("Max Member", workers.getJSONObject(job).getJSONObject("profile").getString("display_name"));
		// The server records the sender of TransferJob, the fleet owner, as fleet_id, and gives
		// the job to the chosen member.
		assertEquals("103", workers.getJSONObject(job).getString("fleet_id"));
	}

	@Test
	public void workerAsksForAPartialPayment() throws Exception
	{
		jobWith("worker", "worker1", "employer", "employer1", false);
		started();
		click(R.id.buttonPartialPayment);
		AskPartialPayment ask = Robolectric.buildActivity(AskPartialPayment.class, started(AskPartialPayment.class)).setup().get();
		ask.findViewById(R.id.buttonSend).performClick();
		// An empty amount is refused with a toast before anything is sent.
		assertEquals("Please enter an amount", ShadowToast.getTextOfLatestToast());
		((EditText) ask.findViewById(R.id.editTextAmount)).setText("30");
		((EditText) ask.findViewById(R.id.editTextReason)).setText("Parts");
		ask.findViewById(R.id.buttonSend).performClick();
		JSONObject request = peer.await("JobPartialPaymentRequested");
		assertEquals("Parts", request.getString("payment_reason"));
		// The request is rendered through formatStatus, and the typed 30 must appear as the
		// highlighted amount requested.
		assertTrue(globals.formatStatus(ask, request, null).contains("<b>Amount Requested</b></td><td><mark>30</mark>"));
	}

	@Test
	public void actionWhileDisconnectedShowsTheError() throws Exception
	{
		jobWith("worker", "worker1", "employer", "employer1", false);
		// With connected set to 0, a job button shows the disconnected error dialog instead of
		// sending.
		globals.connected = 0;
		click(R.id.buttonStart);
		assertEquals(globals.errorDisconnected, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}
}
