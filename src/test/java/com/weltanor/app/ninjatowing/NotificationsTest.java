/*
 * Notification tests. A helper sets up a hired job that the peer then completes with a 10 expense,
 * and opens the notifications screen. The tests cover the listed events and their info, clearing,
 * rating, asking for payment and marking it paid, declined and zero payments, tips for regulated
 * workers, and the payment that a commission hire needs before the hire goes through.
 */
package com.weltanor.app.ninjatowing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

public class NotificationsTest extends AppTest
{
	String job;
	ShowNotifications screen;

	// a job between the app's user and the peer that the peer has completed, and the notifications open
	void completedJob(String app, String appPassword, String other, String otherPassword, boolean appIsBoss) throws Exception
	{
		job = hire(app, appPassword, other, otherPassword, appIsBoss);
		peer.send(new JSONObject().put("cmd", "JobCompleted").put("from", peer.userID).put("to", globals.userID)
				.put("job_id", job).put("expense", "10").put("purpose", "Tolls"));
		// The boss waits for a payment-to-pay event; the worker waits for a payment-to-collect
		// event.
		AppHost.until(() -> globals.eventsNew.toString().contains(appIsBoss ? "JobPaymentToPay" : "JobPaymentToCollect"));
		host.main.get().findViewById(R.id.buttonNotifications).performClick();
		screen = Robolectric.buildActivity(ShowNotifications.class, started(ShowNotifications.class)).setup().get();
	}

	ListView list()
	{
		return (ListView) screen.findViewById(R.id.listViewApplicants);
	}

	// the row of the event with that command
	View row(String cmd)
	{
		// Builds a fresh view for each row and compares its state text with cmd; returns null when
		// no row matches.
		for (int i = 0; i < list().getAdapter().getCount(); i++)
		{
			View row = list().getAdapter().getView(i, null, list());
			if (((TextView) row.findViewById(R.id.textViewJobState)).getText().toString().equals(cmd)) { return row; }
		}
		return null;
	}

	@Test
	public void listsTheEventsWithTheirInfo() throws Exception
	{
		completedJob("employer", "employer1", "worker", "worker1", true);
		String info = shadowOf((WebView) row("JobPaymentToPay").findViewById(R.id.ivIcon)).getLastLoadDataWithBaseURL().data;
		// Balance 130.00 is the hire price of 120 from specs plus the completion's expense of 10.
		assertTrue(info.contains("<b>Balance</b></td><td><mark>130.00</mark> (USD)"));
		assertTrue(info.contains("Tolls"));
		assertEquals(View.VISIBLE, row("JobGiveRating").findViewById(R.id.buttonSubmit).getVisibility());
	}

	@Test
	public void clearKeepsOnlyPendingRatings() throws Exception
	{
		completedJob("employer", "employer1", "worker", "worker1", true);
		screen.findViewById(R.id.buttonClear).performClick();
		// After Clear only the pending rating is left, one row.
		assertEquals(1, list().getAdapter().getCount());
		assertTrue(row("JobGiveRating") != null);
	}

	@Test
	public void ratingShowsInTheWorkersReviews() throws Exception
	{
		completedJob("employer", "employer1", "worker", "worker1", true);
		View rating = row("JobGiveRating");
		((EditText) rating.findViewById(R.id.editTextComment)).setText("Quick and careful");
		rating.findViewById(R.id.buttonSubmit).performClick();
		// Once the rating is submitted, the app no longer holds the job.
		assertNull(globals.getJobObject(job));
		// The peer is closed so the same worker can log in again as the new peer that
		// employerGetsApplicant creates; the employer's detail then shows that rating and review.
		peer.close();
		employerGetsApplicant("worker", "worker1");
		detail();
		String html = shadowOf((WebView) offers.jDetails.getView().findViewById(R.id.ivIcon)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Rating:<mark></b></td><td>90% </mark>(1 Jobs)"));
		assertTrue(html.contains("<b>Reviews:</b>"));
		assertTrue(html.contains("<td border='0' width='60%'>Quick and careful</td>"));
	}

	@Test
	public void askPayReachesTheBoss() throws Exception
	{
		completedJob("worker", "worker1", "employer", "employer1", false);
		// The completion itself already sends the boss a JobPaymentToPay; taking it first makes
		// the next await return the one the button sends.
		peer.await("JobPaymentToPay");    // the completion's own
		row("JobPaymentToCollect").findViewById(R.id.buttonAskPay).performClick();
		JSONObject toPay = peer.await("JobPaymentToPay");
		assertEquals("JobPaymentToPay", toPay.getString("cmd"));
		assertEquals("130.00", toPay.getString("Balance"));
		assertEquals("Walt Worker", toPay.getJSONObject("profile").getString("display_name"));
	}

	@Test
	public void markPaidTellsTheBoss() throws Exception
	{
		completedJob("worker", "worker1", "employer", "employer1", false);
		row("JobPaymentToCollect").findViewById(R.id.buttonMarkPaid).performClick();
		JSONObject paid = peer.await("JobPaymentNotification");
		assertEquals("130.00", paid.getString("amount"));
		// Marking paid reports the whole 130.00 as the amount and leaves a balance of 0.00.
		assertEquals("0.00", paid.getString("Balance"));
	}

	@Test
	public void payIsDeclinedAndZeroRefused() throws Exception
	{
		completedJob("employer", "employer1", "worker", "worker1", true);
		row("JobPaymentToPay").findViewById(R.id.buttonPay).performClick();
		Intent intent = started(AskPaymentMethod.class);
		assertEquals("130.00", intent.getStringExtra("amount"));
		AskPaymentMethod pay = Robolectric.buildActivity(AskPaymentMethod.class, intent).setup().get();
		EditText amount = (EditText) pay.findViewById(R.id.editTextAmount);
		// "0" and "." are both refused before anything is sent.
		for (String zero : new String[] {"0", "."})
		{
			ShadowToast.reset();
			amount.setText(zero);
			pay.findViewById(R.id.buttonSend).performClick();
			assertEquals("Please enter an amount", ShadowToast.getTextOfLatestToast());
		}
		amount.setText("130.00");
		pay.findViewById(R.id.buttonSend).performClick();
		AppHost.until(() -> heard("Payment declined by the billing service"));
		// Gives the peer 200 ms in which no payment notice may arrive after the decline.
		Thread.sleep(200);
		assertFalse(peer.events.toString().contains("JobPaymentNotification"));
	}

	@Test
	public void regulatedJobPaysATip() throws Exception
	{
		completedJob("employer", "employer1", "regulated", "regulated1", true);
		Button pay = (Button) row("JobPaymentToPay").findViewById(R.id.buttonPay);
		// For a regulated worker the pay button turns into a tip, which opens with tip "YES" and
		// an amount of 5.00 instead of the balance.
		assertEquals("Give A Tip", pay.getText().toString());
		pay.performClick();
		Intent intent = started(AskPaymentMethod.class);
		assertEquals("YES", intent.getStringExtra("tip"));
		assertEquals("5.00", intent.getStringExtra("amount"));
	}

	@Test
	public void commissionHireNeedsAPayment() throws Exception
	{
		employerGetsApplicant("commission", "commission1");
		detail();
		offers.jDetails.getView().findViewById(R.id.buttonHire).performClick();
		oneSecond();
		PaymentStripeFragment payment = (PaymentStripeFragment) offers.getSupportFragmentManager().findFragmentByTag("PaymentStripeFragment");
		// Hiring a commission worker first opens the payment fragment, with a locked amount of
		// 0.50.
		assertEquals("0.50", ((EditText) payment.getView().findViewById(R.id.editTextAmount)).getText().toString());
		payment.getView().findViewById(R.id.buttonSend).performClick();
		AppHost.until(() -> heard("Payment declined"));
		// A declined payment leaves no hired worker.
		assertTrue(globals.myWorkers.isEmpty());
		// After the billing is set to accept, a second Hire click and Pay go through, and the peer
		// receives "Hired".
		host.server.billing.setPaid(true);
		oneSecond();
		offers.jDetails.getView().findViewById(R.id.buttonHire).performClick();
		oneSecond();
		((PaymentStripeFragment) offers.getSupportFragmentManager().findFragmentByTag("PaymentStripeFragment")).getView()
				.findViewById(R.id.buttonSend).performClick();
		assertEquals("Ellen Employer", peer.await("Hired").getJSONObject("profile").getString("display_name"));
		AppHost.until(() -> globals.myWorkers.size() == 1);
	}
}
