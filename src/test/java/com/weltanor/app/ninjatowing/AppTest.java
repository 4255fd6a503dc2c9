package com.weltanor.app.ninjatowing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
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

	static JSONObject specs(String skill, String price) throws Exception
	{
		return new JSONObject().put("offerID", "offer-" + skill).put("sp0", skill).put("details", "Car stuck on the hill")
				.put("price", price).put("priceType", "Per/Job").put("period", "2 Hr").put("perMileType", "Standard")
				.put("perMile", "0.0").put("baseRate", "0.0").put("MinMileType", "No Minimum").put("MinTimeType", "No Minimum")
				.put("MinMile", "").put("MinTime", "").put("CURRENCY", "USD - United States dollar United States");
	}

	// a hired job between the app's user and the peer; the app's user is the boss when appIsBoss
	String hire(Peer peer, boolean appIsBoss) throws Exception
	{
		JSONObject hired = new JSONObject().put("cmd", "Hired").put("specs", specs("TowTruck", "120"));
		if (appIsBoss) { globals.ServiceSendToSocket(hired.put("from", globals.userID).put("to", peer.userID).toString()); }
		else { peer.send(hired.put("from", peer.userID).put("to", globals.userID)); }
		AppHost.until(() -> (appIsBoss ? globals.myWorkers : globals.myClients).size() == 1);
		return (appIsBoss ? globals.myWorkers : globals.myClients).keySet().iterator().next();
	}

	AlertDialog postJob(String skill, String price)
	{
		host.main.get().findViewById(R.id.buttonHire).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner skills = (Spinner) dialog.findViewById(R.id.spinnerSkill);
		for (int i = 0; i < skills.getCount(); i++) { if (skills.getItemAtPosition(i).equals(skill)) { skills.setSelection(i); } }
		((EditText) dialog.findViewById(R.id.editTextPay)).setText(price);
		dialog.findViewById(R.id.buttonSubmit).performClick();
		return dialog;
	}

	// the next screen of that class started from the app, waiting for it
	Intent started(Class<?> screen)
	{
		Intent[] found = new Intent[1];
		AppHost.until(() -> {
			Intent next;
			while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			{
				if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) { found[0] = next; }
			}
			return found[0] != null;
		});
		return found[0];
	}
}
