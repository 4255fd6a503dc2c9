/*
 * Routes the service's broadcast events to a job-offer list fragment and an offer-detail fragment
 * that this activity swaps inside R.id.group, and sends acknowledgements back over the socket. The
 * intent's "data" extra fixes the mode once, in onCreate, and the fragments read that mode and the
 * shared states map through the Globals.JobOfferInterface methods. Each fragment calls
 * FragmentReady once it exists; only then are the opening Employ event, the position and a chosen
 * offer's details handed to it. Events reach this screen only between onStart and onStop.
 */
package com.weltanor.app.ninjatowing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Hosts JobOfferList and JobOfferDetail. With extra "data" (an Employ event) it lists the offers
 * a worker got; without it, the applicants for the employer's globals.offerID.
 */
public class ApplyForJob extends AppCompatActivity implements Globals.JobOfferInterface
{
	Globals globals = Globals.getInstance();
	/**
	 * The opening Employ event as JSON text; null selects applicant mode, and it is cleared once
	 * it has been listed.
	 */
	String data;
	/**
	 * JSON of the offer last picked in the list, held until the detail fragment is ready to load
	 * it.
	 */
	String selected;
	JobOfferList jList;
	JobOfferDetail jDetails;
	/**
	 * Handed to both fragments through GetStates; this class never reads or writes it.
	 */
	HashMap<String, Object> states = new HashMap<>();

	private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String result = intent.getStringExtra("datafromSvc");
			JSONObject jo = globals.GetJsonObject(result);
			if (jo == null) { return; }
			String event = globals.GetJSONString(jo, "event", "");
			// handlers that unwrap "data" themselves get the event, the others the message
			String message = globals.GetJSONString(jo, "data", "{}");
			// mo is used only by the acknowledging branches and Chat, which need fields of the
			// inner message.
			JSONObject mo = globals.GetJsonObject(message);
			if (event.equals("NewJob")) { globals.ServiceSendMissedMessages(); }
			if (event.equals("Employ")) { ListOffers(result); }
			if (event.equals("ApplyForJob")) { ProcessApplyForJob(message); }
			if (event.equals("NewOffer"))
			{
				// In applicant mode a NewOffer is handled like a new application, in offer mode
				// the whole event is relisted. ChangeAck goes back only when the list accepted it,
				// echoing the specs offerID and the message's changeID.
				boolean taken = jList.modeShowApplicants ? ProcessApplyForJob(message) : ListOffers(result);
				if (taken) { Answer("ChangeAck", mo, "offerID", globals.GetJSONString(globals.getSpecs(mo), "offerID"), "changeID", globals.GetJSONString(mo, "changeID")); }
			}
			if (event.equals("Hired"))
			{
				GetHiredDetails(result);
				// The sender is acknowledged with the same specs and job_id it sent.
				Answer("HiredAck", mo, "specs", globals.getSpecs(mo), "job_id", globals.GetJSONString(mo, "job_id"));
			}
			if (event.equals("HiredAck")) { ProcessHiredAck(message); }
			if (event.equals("HiredNoAck")) { ProcessHiredNoAck(message); }
			if (event.equals("ChangeAck")) { ProcessChangeAck(message); }
			if (event.equals("pingOther2")) { PingOther2(result); }
			if (event.equals("Chat"))
			{
				String from = globals.GetJSONString(mo, "from");
				// Chat lines are kept in globals.chat per sender, newest first because each one is
				// inserted at index 0. Text and name are HTML-escaped before they fill the
				// template, and the name falls back to the sender ID.
				ArrayList<Object> aList = (ArrayList<Object>) globals.chat.get(from);
				if (aList == null) { aList = new ArrayList<Object>(); }
				String item = globals.readStringFile(context, "chatItemME.html");
				item = item.replace("{CHATCONTENT}", TextUtils.htmlEncode(globals.GetJSONString(mo, "text", "")));
				item = item.replace("{NAME}", TextUtils.htmlEncode(globals.GetJSONString(mo.optJSONObject("profile"), "display_name", from)));
				aList.add(0, item);
				globals.chat.put(from, aList);
				Chat(result);
			}
		}
	};

	// answers the sender of message with cmd and the given key/value pairs
	void Answer(String cmd, JSONObject message, Object... pairs)
	{
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("cmd", cmd);
			// to is the incoming message's from, so the reply goes back to its sender.
			jo.put("to", globals.GetJSONString(message, "from"));
			jo.put("from", globals.userID);
			// pairs must alternate a String key and its value, e.g. ("offerID", id, "changeID", c)
			// adds two fields. A key without a value throws inside the try, so nothing is sent.
			for (int i = 0; i < pairs.length; i += 2) { jo.put((String) pairs[i], pairs[i + 1]); }
			globals.ServiceSendToSocket(jo.toString());
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_for_job);
		data = getIntent().getStringExtra("data");
		// rootList is emptied before the new list fragment is attached.
		globals.rootList.clear();
		jList = new JobOfferList();
		// No "data" extra means the employer is watching applicants for the job it just posted.
		jList.modeShowApplicants = (data == null);
		jList.title = (data == null) ? "Applicants" : "Job Offers";
		getSupportFragmentManager().beginTransaction().replace(R.id.group, jList).commit();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		IntentFilter it = new IntentFilter();
		it.addAction("to.activity");
		// Registered only while visible, so events that arrive while another activity covers this
		// one are not delivered here.
		registerReceiver(myStartedServiceReceiver, it);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver(myStartedServiceReceiver);
	}

	@Override
	public void FragmentReady(Object fragment)
	{
		if (fragment == jList)
		{
			// the Employ that opened this screen is listed once; later ones come through the receiver
			if (data != null) { jList.ListOffers(data); data = null; }
			MyPosition();
		}
		// The detail fragment loads the offer chosen in OfferSelected.
		if (fragment == jDetails) { GetOfferDetails(selected); }
	}

	@Override
	public void OfferSelected(String json)
	{
		// The offer is stored rather than passed because the new fragment asks for it only in
		// FragmentReady.
		selected = json;
		jDetails = new JobOfferDetail();
		jDetails.modeShowApplicants = jList.modeShowApplicants;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_out_right, R.anim.anim_slide_in_right);
		ft.replace(R.id.group, jDetails, "JobOfferDetail");
		// The back-stack entry lets Back return to the list, playing the last two animations.
		ft.addToBackStack("JobOfferDetail");
		ft.commit();
	}

	@Override
	public boolean checkOfferID(JSONObject offer)
	{
		// True only when the offer's specs carry the offerID of the job this user posted last; an
		// offer without one gives false.
		String oid = globals.GetJSONString(globals.getSpecs(offer), "offerID");
		return oid != null && oid.equals(globals.offerID);
	}

	@Override
	public HashMap<String, Object> GetStates() { return states; }

	@Override
	public Object GetJList() { return jList; }

	@Override
	public Object GetJDetails() { return jDetails; }

	@Override
	public boolean ListOffers(String id) { return jList.ListOffers(id); }

	@Override
	public void MyPosition() { jList.MyPosition(); }

	/**
	 * jDetails exists only after an offer was picked, so pings are dropped before then.
	 */
	@Override
	public void PingOther2(String otheruser) { if (jDetails != null) { jDetails.pingOther2(otheruser); } }

	/**
	 * Called only from FragmentReady, after jDetails was created.
	 */
	@Override
	public void GetOfferDetails(String id) { jDetails.GetOfferDetails(id); }

	@Override
	public boolean ProcessApplyForJob(String otheruser) { return jList.ProcessApplyForJob(otheruser); }

	@Override
	public void ProcessHiredAck(String ack) { jList.ProcessHiredAck(ack); }

	@Override
	public void ProcessHiredNoAck(String ack) { jList.ProcessHiredNoAck(ack); }

	@Override
	public void GetHiredDetails(String id) { jList.GetHiredDetails(id); }

	/**
	 * As with pings, chat is shown only once an offer is open.
	 */
	@Override
	public void Chat(String id) { if (jDetails != null) { jDetails.chat(id); } }

	@Override
	public void ProcessChangeAck(String id) { jList.ProcessChangeAck(id); }

	@Override
	public CountDownTimer StartATimer(String id, String message, String timeStamp) { return jList.StartATimer(id, message, timeStamp); }
}
