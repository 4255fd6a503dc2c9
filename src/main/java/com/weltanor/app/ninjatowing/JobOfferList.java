/*
 * Shows the JSON records held in globals.rootList as a list of rows, and keeps those rows and a
 * nested state map in step with incoming JSON messages. Each row is a JSON string that carries a
 * "from" sender and, inside its specs, an offerID; each handler finds the row whose pair matches
 * the message, replaces or re-serializes it, edits flags such as "pending", "sending" and "hired",
 * and refreshes the adapter. The flags live in the map returned by the hosting activity's
 * GetStates, nested as offerID, then sender, then flag. The activity is only captured by
 * sendReady, posted one second after the view is created, and the handlers depend on it. Change
 * requests are guarded by a 30-second timer from StartATimer, which ProcessChangeAck cancels; if
 * the timer runs out, the row is dropped.
 */
package com.weltanor.app.ninjatowing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as a list fragment and also implements the job-offer interface. Most interface methods here
 * are empty or return null/false, because the real state and offer checks are delegated to the
 * activity held in jobInterface.
 */
public class JobOfferList extends Fragment implements Globals.JobOfferInterface{
	Globals globals = Globals.getInstance();
	/**
	 * When true, rows show the business name, bio and distance of applicants; when false, they
	 * show the offer's sp0 and details text.
	 */
	public boolean modeShowApplicants = false;
	/**
	 * Bound to the main looper, so toasts posted from handlers that may run off the UI thread are
	 * shown on the UI thread.
	 */
	Handler UIhandler;
	RowAdapter adapter;
	Context context;
    ListView listViewApplicants;
	/**
	 * Must be set before onCreateView runs, which copies it into titleView once.
	 */
	public String title;
	public TextView titleView;
	/**
	 * The hosting activity cast to the interface; it stays null until sendReady runs, and every
	 * GetStates/checkOfferID lookup goes through it.
	 */
	Globals.JobOfferInterface jobInterface;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();

        globals.Log("devlog", "APPLY FOR JOB LIST ---- CREATE VIEW ---- IN ------->>>>>>>>>>>>>>>ON PAUSE");

        View view = inflater.inflate(R.layout.fragment_job_offer_list, container, false);

        globals.windowShowing = 0;
        UIhandler = new Handler(getActivity().getApplication().getMainLooper());
        titleView = view.findViewById(R.id.jobListTitle);
        titleView.setText(title);

        listViewApplicants = view.findViewById(R.id.listViewApplicants);
        // The adapter wraps globals.rootList itself, so handlers change that list in place and
        // then call notifyDataSetChanged to redraw.
        adapter = new RowAdapter(getActivity().getApplicationContext(), R.layout.row_layout_job_offer_list, globals.rootList);
        listViewApplicants.setAdapter(adapter);
        // Selection only logs; row actions are wired to each row's detail button in
        // RowAdapter.getView.
        listViewApplicants.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                globals.Log("devlog", "CLICKED");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Created on the thread running onCreateView, so sendReady runs on that looper about 1000
        // ms after the view is built.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendReady();
            }
        }, 1000);

        globals.Log("devlog", "APPLY FOR JOB LIST ---- CREATE VIEW ---- UT ------->>>>>>>>>>>>>>>ON PAUSE");

        return view;
    }

    /**
     * Pops every back-stack entry synchronously, removes every remaining fragment in its own
     * transaction, then finishes the activity.
     */
    public void clearStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The count is read once, so exactly that many immediate pops are made.
        int backStackEntry = fm.getBackStackEntryCount();

        if (backStackEntry > 0) {
            for (int i = 0; i < backStackEntry; i++)
            {
                fm.popBackStackImmediate();
            }
        }

        // Each remove is committed separately; commit is asynchronous, so the list being indexed
        // does not shrink during the loop.
        if (fm.getFragments() != null && fm.getFragments().size() > 0)
        {
            for (int i = 0; i < fm.getFragments().size(); i++)
            {
                Fragment mFragment = fm.getFragments().get(i);
                if (mFragment != null)
                {
                    fm.beginTransaction().remove(mFragment).commit();
                }
            }
        }

        getActivity().finish();
    }

    Handler handler;
    /**
     * Hands this fragment to the activity through FragmentReady so the activity can route messages
     * here; also captures the activity as jobInterface for later state lookups.
     */
    public void sendReady() {
        globals.Log("devlog", "APPLY FOR JOB LIST ---- CREATE VIEW ---- READY ------->>>>>>>>>>>>>>>ON PAUSE");

        // A hosting activity that does not implement the interface makes this cast throw; a
        // detached fragment yields null and nothing is reported.
        jobInterface = (Globals.JobOfferInterface) getActivity();
        if (jobInterface != null) jobInterface.FragmentReady(this);
    }

    /**
     * Merges one offer message into rootList: it returns false when the payload lacks specs or
     * profile, when a row fails to parse or a state lookup throws, or when a "NewOffer" matches no
     * existing row; otherwise it returns true after replacing or appending the row.
     */
    public boolean ListOffers(String json) {
        JSONObject jsonObject = globals.GetJsonObject(json);

        // Some messages wrap the real payload as a JSON string under "data", so it is unwrapped
        // and parsed again before any field is read.
        if (jsonObject.has("data")) {
            String data = globals.GetJSONString(jsonObject, "data").trim();
            jsonObject = globals.GetJsonObject(data);
        }

        JSONObject jsonObjectSpecs = null;
        JSONObject jsonObjectProfile = null;

        try {
            jsonObjectSpecs = globals.getSpecs(jsonObject);
            jsonObjectProfile = jsonObject.getJSONObject("profile");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getSpecs or the "profile" lookup may fail, and the exception is swallowed above, so this
        // null check is what rejects incomplete payloads.
        if (jsonObjectSpecs == null || jsonObjectProfile == null) return false;

        String offerID = globals.GetJSONString(jsonObjectSpecs, "offerID");
        String from = globals.GetJSONString(jsonObject, "from");
        String cmd = globals.GetJSONString(jsonObject, "cmd");
        String s = jsonObject.toString();

        boolean updated = false;

        // Every row is checked, not just the first match, so duplicate rows for the same offerID
        // and sender are all overwritten with the new message.
        for (int ii = 0; ii < globals.rootList.size(); ii++) {
            String js = globals.rootList.get(ii);
            try {
                JSONObject jso = new JSONObject(js);
                if (jso == null) continue;
                JSONObject jsos = globals.getSpecs(jso);
                if (jsos.has("offerID")) {
                    String oid = jsos.getString("offerID");
                    if (jso.has("from")) {
                        String fr = globals.GetJSONString(jso, "from");
                        // A row matches only when both the offerID and the sender agree; for
                        // example, an existing row with offerID "A" from "u1" is replaced by a
                        // message with "A" from "u1", but not by one from "u2".
                        if (oid.equals(offerID) && fr.equals(from)) {
                            globals.rootList.set(ii, s);
                            // Missing levels are created as fresh maps and stored back below, so a
                            // first message for an offer or sender leaves behind empty state
                            // entries.
                            HashMap<String, Object> states = jobInterface.GetStates();
                            HashMap<String, Object> myState = new HashMap<String, Object>();
                            HashMap<String, Object> gState = new HashMap<String, Object>();
                            if (states.containsKey(offerID)) {
                                gState = (HashMap<String, Object>) states.get(offerID);
                                if (gState.containsKey(from)) {
                                    myState = (HashMap<String, Object>) gState.get(from);
                                }
                            }
                            // An updated offer clears the "pending" and "justapplied" flags for
                            // that sender; all other flags are kept.
                            myState.remove("pending");
                            myState.remove("justapplied");
                            gState.put(from, myState);
                            states.put(offerID, gState);
                            updated = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // One unparsable row aborts the whole merge; rows already replaced earlier in the
                // loop stay replaced.
                return false;
            }
        }

        // A "NewOffer" may only refresh an existing row; if no row matched, nothing is appended
        // and false is returned.
        if (cmd.equals("NewOffer") && !updated) return false;
        // Any other command with no match adds the message as a new row at the end of the list.
        if (!updated)  globals.rootList.add(s);

        adapter.notifyDataSetChanged();

        return true;
    }

    public void OfferSelected(String json) {

    }

    public void GetOfferDetails(String jObject) {

    }

    /**
     * Handles a hire notice: it finds the first row whose offerID and sender match, marks that
     * sender as hired in the state map, records the job in globals.myClients under job_id, sets
     * the job's status to "Hired" and shows an alert; if nothing matches, nothing changes.
     */
    public void GetHiredDetails(String json) {
        JSONObject jsonObject = globals.GetJsonObject(json);

        if (jsonObject.has("data")) {
            String data = globals.GetJSONString(jsonObject, "data").trim();
            jsonObject = globals.GetJsonObject(data);
        }

        try {

            // job_id is read from the unwrapped top-level object, while offerID comes from its
            // specs and the display name from its profile.
            String job_id = globals.GetJSONString(jsonObject, "job_id").trim();
            JSONObject jsonObjectSpecs = globals.getSpecs(jsonObject);
            JSONObject profile = jsonObject.getJSONObject("profile");
            String from = globals.GetJSONString(jsonObject, "from");
            String ofid = globals.GetJSONString(jsonObjectSpecs, "offerID");
            String user_name  = globals.GetJSONString(profile, "display_name").trim();
            globals.Log("devlog", "HIRED DETAILS ------------->>>>>>>>>>>>>>>from id="+from);

            String id;

            for (int i=0; i < globals.rootList.size(); i++) {
                String item = globals.rootList.get(i);
                JSONObject jo = globals.GetJsonObject(item);
                JSONObject jos = globals.getSpecs(jo);
                id = globals.GetJSONString(jos, "offerID").trim();
                String fr = globals.GetJSONString(jo, "from").trim();
                globals.Log("devlog", "HIRED DETAILS ------------->>>>>>>>>>>>>>>list id="+id);

                if (id.equals(ofid) && fr.equals(from)) {
                    globals.Log("devlog", "HIRED DETAILS ------------->>>>>>>>>>>>>>> MATCHED!!");
                    HashMap<String, Object> states = jobInterface.GetStates();
                    HashMap<String, Object> myState = new HashMap<String, Object>();
                    HashMap<String, Object> gState = new HashMap<String, Object>();
                    if (states.containsKey(ofid)) {
                        gState = (HashMap<String, Object>) states.get(ofid);
                        if (gState.containsKey(from)) {
                            myState = (HashMap<String, Object>) gState.get(from);
                        }
                    }
                    // When the flag map holds a " " key, nothing is updated, but the method still
                    // returns, because the return below is outside this block.
                    if (!myState.containsKey(" ")) {
                        myState.put("hired", "true");
                        myState.remove("pending");
                        gState.put(from, myState);
                        states.put(ofid, gState);
                        String s = jo.toString();
                        // The row is re-serialized from its own parsed content, not from the
                        // message, so its text is unchanged and only the adapter refresh picks up
                        // the new state.
                        globals.rootList.set(i, s);
                        adapter.notifyDataSetChanged();
                        // The whole unwrapped message is stored against job_id so that later job
                        // lookups can find the client.
                        globals.myClients.put(job_id, jsonObject);
                        globals.SetJobStatus(job_id, "Hired");
                        String msg = "Hired by "+user_name+"!!\n\nYou agree that "+user_name+" is an "+
                                "INDEPENDENT ENTITY that does NOT work for, and is NOT affiliated with this app platform";

                        HiredAlert(msg);
                    }
                    // Only the first matching row is handled.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Sends a command about a job to one user over the socket, stamping our userID as "from" and
     * adding GPS data, and then uses the command name itself as the job's new status.
     */
    public void SendMessage(String cmd, String job_id, String user_id) {
        JSONObject info = new JSONObject();

        try {
            info.put("cmd", cmd);
            info.put("job_id", job_id);
            info.put("from", globals.userID);
            info.put("to", user_id);

            globals.fillInGPS(info);

            String res = info.toString();
            globals.ServiceSendToSocket(res);
            globals.SetJobStatus(job_id, cmd);
            Toast toast = Toast.makeText(getContext(), "Sent!", Toast.LENGTH_SHORT);
            // Enlarges the toast text by taking the first child of the toast's default view as a
            // TextView; this relies on that default layout and is caught by the surrounding try
            // like any other failure.
            ViewGroup group = (ViewGroup) toast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            messageTextView.setTextSize(globals.toastFontSize);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a modal alert titled "Hired" with one button that only closes it; from API 21 on it
     * uses the Material alert dialog theme.
     */
    private void HiredAlert(String message) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        }
        else {
            builder = new AlertDialog.Builder(getContext());
        }
        builder.setTitle("Hired")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Handles a hire acknowledgement: after the activity's checkOfferID accepts the message, it
     * marks the first matching row's sender as hired, shows the hire alert, and may tear down the
     * whole activity if regulated mode applies.
     */
    public void ProcessHiredAck(String json) {
        JSONObject jsonObject = globals.GetJsonObject(json);

        try {
            // The activity decides whether the message's offer is relevant; a rejected message
            // changes nothing.
            if (!jobInterface.checkOfferID(jsonObject)) return;

            JSONObject profile = jsonObject.getJSONObject("profile");
            JSONObject specs = globals.getSpecs(jsonObject);
            String user_name = globals.GetJSONString(profile, "display_name").trim();
            String oid = globals.GetJSONString(specs, "offerID").trim();
            String from = globals.GetJSONString(jsonObject, "from").trim();
            globals.Log("devlog", "HIRED HiredAck ------------->>>>>>>>>>>>>>>from id="+from);
            String id, fr;

            for (int i=0; i < globals.rootList.size(); i++) {
                String item = globals.rootList.get(i);
                JSONObject jo = globals.GetJsonObject(item);
                JSONObject sp = globals.getSpecs(jo);

                id = globals.GetJSONString(sp, "offerID").trim();
                fr = globals.GetJSONString(jo, "from").trim();
                globals.Log("devlog", "HIRED HiredAck ------------->>>>>>>>>>>>>>>list id="+id);

                if (id.equals(oid) && fr.equals(from)) {
                    try {
                        globals.Log("devlog", "HIRED HiredAck ------------->>>>>>>>>>>>>>> MATCHED!!");
                        HashMap<String, Object> states = jobInterface.GetStates();
                        HashMap<String, Object> myState = new HashMap<String, Object>();
                        HashMap<String, Object> gState = new HashMap<String, Object>();
                        if (states.containsKey(oid)) {
                            gState = (HashMap<String, Object>) states.get(oid);
                            if (gState.containsKey(from)) {
                                myState = (HashMap<String, Object>) gState.get(from);
                            }
                        }
                        // Removing "pending" and setting "hired" to "true" here is the same
                        // transition as in GetHiredDetails, but with no " " key check.
                        myState.remove("pending");
                        myState.put("hired", "true");
                        gState.put(from, myState);
                        states.put(oid, gState);
                        String s = jo.toString();
                        globals.rootList.set(i, s);
                        adapter.notifyDataSetChanged();
                        String msg = "Hired " + user_name + "!!\n\nYou agree that " + user_name +
                                " is an "+
                        "INDEPENDENT CONTRACTOR who does NOT work for, and is NOT affiliated with this app platform.\n\nYou may be subject to a " +
                                "cancellation fee if you cancel more than 5 minutes after the job has started.";
                        HiredAlert(msg);

                        // Both lookups default to "NO" when the key is absent; only the exact
                        // string "YES" turns the mode on.
                        String taxi_mode = globals.GetJSONString(profile, "REGULATED_MODE", "NO");
                        String imT = globals.GetJSONString(globals.profile, "REGULATED_MODE", "NO");

                        // Regulated mode also applies if any of our bosses has it set
                        JSONObject bossObject = null;
                        JSONObject bossProfile = null;
                        String bossMode;
                        // Each boss profile is checked on its own, so a bad entry is skipped
                        // without stopping the others; any boss with "YES" is enough.
                        for (String bossKey : globals.myBoss.keySet()) {
                            try {
                                bossObject = (JSONObject) globals.myBoss.get(bossKey);
                                bossProfile = bossObject.getJSONObject("profile");
                                bossMode = globals.GetJSONString(bossProfile, "REGULATED_MODE", "NO");
                                if (bossMode.equals("YES")) {
                                    imT = "YES";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // If the sender, we ourselves or any boss is in regulated mode, clearStack
                        // empties the back stack and finishes the activity right after the alert
                        // is shown.
                        if (imT.equals("YES") || taxi_mode.equals("YES")) {
                            clearStack();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a refused or unacknowledged hire: it clears "pending" for the first matching row's
     * sender without setting "hired", and shows the message's optional "message" text as a toast.
     */
    public void ProcessHiredNoAck(String json) {
        JSONObject jsonObject = globals.GetJsonObject(json);

        try {
            if (!jobInterface.checkOfferID(jsonObject)) return;

            JSONObject profile = jsonObject.getJSONObject("profile");
            JSONObject specs = globals.getSpecs(jsonObject);
            globals.GetJSONString(profile, "display_name").trim();
            String oid = globals.GetJSONString(specs, "offerID").trim();
            String from = globals.GetJSONString(jsonObject, "from").trim();
            globals.Log("devlog", "HIRED HiredNoAck ------------->>>>>>>>>>>>>>>from id="+from);
            String id, fr;

            for (int i=0; i < globals.rootList.size(); i++) {
                String item = globals.rootList.get(i);
                JSONObject jo = globals.GetJsonObject(item);
                JSONObject sp = globals.getSpecs(jo);

                id = globals.GetJSONString(sp, "offerID").trim();
                fr = globals.GetJSONString(jo, "from").trim();
                globals.Log("devlog", "HIRED HiredNoAck ------------->>>>>>>>>>>>>>>list id="+id);

                if (id.equals(oid) && fr.equals(from)) {
                    try {
                        globals.Log("devlog", "HIRED HiredNoAck ------------->>>>>>>>>>>>>>> MATCHED!!");
                        HashMap<String, Object> states = jobInterface.GetStates();
                        HashMap<String, Object> myState = new HashMap<String, Object>();
                        HashMap<String, Object> gState = new HashMap<String, Object>();
                        if (states.containsKey(oid)) {
                            gState = (HashMap<String, Object>) states.get(oid);
                            if (gState.containsKey(from)) {
                                myState = (HashMap<String, Object>) gState.get(from);
                            }
                        }
                        myState.remove("pending");
                        gState.put(from, myState);
                        states.put(oid, gState);
                        String s = jo.toString();
                        globals.rootList.set(i, s);
                        adapter.notifyDataSetChanged();
                        // The text defaults to empty, so the toast appears only when the sender
                        // supplied non-blank text.
                        String msg = globals.GetJSONString(jsonObject, "message", "").trim();
                        if (msg != null && msg.length() > 0) {
                            UIhandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                                    ViewGroup group = (ViewGroup) toast.getView();
                                    TextView messageTextView = (TextView) group.getChildAt(0);
                                    messageTextView.setTextSize(globals.toastFontSize);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a worker's application: it returns false if the activity rejects the offerID, if
     * parsing fails, or if a "NewOffer" matches no row; otherwise it updates or appends the row,
     * clears "pending" and "sending" for that sender, and toasts the applicant's name.
     */
    public boolean ProcessApplyForJob(String json) {
        String cmd, from, user_name, offer;
        JSONObject specs;

        try {
            JSONObject jsonObject = globals.GetJsonObject(json);
            if (!jobInterface.checkOfferID(jsonObject)) return false;
            cmd = globals.GetJSONString(jsonObject, "cmd");
            from = globals.GetJSONString(jsonObject, "from");
            JSONObject profile = jsonObject.getJSONObject("profile");
            specs = globals.getSpecs(jsonObject);
            user_name = globals.GetJSONString(profile, "display_name");
            offer = globals.GetJSONString(specs, "offerID");
            globals.Log("devlog", "list="+globals.rootList);

            boolean updated = false;
            String s = jsonObject.toString();

            // Like ListOffers, every matching row is overwritten, not only the first.
            for (int i = 0; i < globals.rootList.size(); i++) {
                String item = globals.rootList.get(i);
                JSONObject jo = globals.GetJsonObject(item);
                String fr = globals.GetJSONString(jo, "from").trim();
                JSONObject sp = globals.getSpecs(jo);
                String oid = globals.GetJSONString(sp, "offerID");
                // Only the row's sender is trimmed before comparing; the incoming sender and both
                // offerIDs are compared as read.
                if (fr.equals(from) && oid.equals(offer)) {
                    updated = true;
                    globals.rootList.set(i, s);
                    HashMap<String, Object> states = jobInterface.GetStates();
                    HashMap<String, Object> myState = new HashMap<String, Object>();
                    HashMap<String, Object> gState = new HashMap<String, Object>();
                    if (states.containsKey(offer)) {
                        gState = (HashMap<String, Object>) states.get(offer);
                        if (gState.containsKey(from)) {
                            myState = (HashMap<String, Object>) gState.get(from);
                        }
                    }
                    // Clearing "sending" here, unlike ListOffers, ends any outstanding send for
                    // this sender; any "changeID" and "timer" entries are left in place.
                    myState.remove("pending");
                    myState.remove("sending");
                    gState.put(from, myState);
                    states.put(offer, gState);
                }
            }

            if (cmd.equals("NewOffer") && !updated) return false;
            if (!updated) globals.rootList.add(s);

            adapter.notifyDataSetChanged();

            globals.Log("devlog", "toast");
            // The toast is posted to the main-looper handler, so it is shown even when this
            // handler runs off the UI thread.
            UIhandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Worker Applied: " + user_name, Toast.LENGTH_SHORT);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(globals.toastFontSize);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }

        return true;
    }

    /**
     * Confirms a change request: if the sender's state holds a changeID equal to the one in the
     * message, the pending timer is cancelled, the send bookkeeping is removed and the sender is
     * marked "pending"; a stale or unknown changeID is ignored.
     */
    @Override
    public void ProcessChangeAck(String json) {
        JSONObject jsonObject = globals.GetJsonObject(json);

        // Unlike the other handlers, offerID is read from the message's top level rather than from
        // its specs.
        String changeID = globals.GetJSONString(jsonObject, "changeID");
        String oid = globals.GetJSONString(jsonObject, "offerID");
        String from = globals.GetJSONString(jsonObject, "from");

        HashMap<String, Object> states = jobInterface.GetStates();
        HashMap<String, Object> myState = new HashMap<String, Object>();
        HashMap<String, Object> gState = new HashMap<String, Object>();
        if (states.containsKey(oid)) {
            gState = (HashMap<String, Object>) states.get(oid);
            if (gState.containsKey(from)) {
                myState = (HashMap<String, Object>) gState.get(from);
            }
        }

        if (myState.containsKey("changeID")) {
            String cid = (String) myState.get("changeID");
            if (cid.equals(changeID)) {
                // Assumes a "timer" entry was stored together with every "changeID", such as the
                // one StartATimer returns; otherwise the cancel call throws.
                CountDownTimer timer = (CountDownTimer) myState.get("timer");
                timer.cancel();
                myState.remove("sending");
                myState.remove("changeID");
                myState.remove("timer");
                myState.remove(json);
                // "pending" is stored as a Boolean here, while "hired" elsewhere is stored as the
                // string "true".
                myState.put("pending", true);

                gState.put(from, myState);
                states.put(oid, gState);
            }
        }
    }

    @Override
    public Object GetJList() {
        return null;
    }

    @Override
    public Object GetJDetails() {
        return null;
    }

    /**
     * Starts a 30-second, one-tick-per-second countdown that only acts when it finishes; the
     * returned timer is what ProcessChangeAck expects to find under "timer" so it can cancel it.
     */
    @Override
    public CountDownTimer StartATimer(final String offerID, final String from, final String changeID) {
        final CountDownTimer timer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                HashMap<String, Object> states = jobInterface.GetStates();
                HashMap<String, Object> myState = new HashMap<String, Object>();
                HashMap<String, Object> gState = new HashMap<String, Object>();
                if (states.containsKey(offerID)) {
                    gState = (HashMap<String, Object>) states.get(offerID);
                    if (gState.containsKey(from)) {
                        myState = (HashMap<String, Object>) gState.get(from);
                    }
                }
                // The timer only acts when the stored changeID still equals its own; for example,
                // a timer started with "c7" does nothing after ProcessChangeAck has removed "c7"
                // or another change has replaced it.
                if (myState.containsKey("changeID")) {
                    String cid = (String) myState.get("changeID");
                    if (cid.equals(changeID)) {
                        try {
                            int i;
                            // Only the first row matching offerID and sender is removed; unlike
                            // the parsing in the handlers, getString here throws on missing keys,
                            // and the catch below then skips the rest of the clean-up.
                            for (i = 0; i < globals.rootList.size(); i++) {
                                String jsn = globals.rootList.get(i);
                                JSONObject jo = new JSONObject(jsn);
                                JSONObject specs = globals.getSpecs(jo);
                                String oid = specs.getString("offerID");
                                String fr = jo.getString("from");
                                if (oid.equals(offerID) && fr.equals(from)) {
                                    globals.rootList.remove(i);
                                    break;
                                }
                            }
                            // The sender's whole flag map is dropped, and the offer's entry too
                            // once no senders remain, so a later message starts with fresh state.
                            gState.remove(from);
                            if (gState.isEmpty()) states.remove(offerID);
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Communication failed!! - cancelling job application", Toast.LENGTH_SHORT);
                            ViewGroup group = (ViewGroup) toast.getView();
                            TextView messageTextView = (TextView) group.getChildAt(0);
                            messageTextView.setTextSize(globals.toastFontSize);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();

                            // Pops the top back-stack entry after the failure toast.
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            fm.popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }.start();

        return timer;
    }

    @Override
    public void FragmentReady(Object obj) {

    }

    @Override
    public void Chat(String json) {

    }

    /**
     * Renders each rootList entry as a row with a profile picture in a WebView, a name, rating
     * lines, a description and a distance, plus a detail button.
     */
    public class RowAdapter extends ArrayAdapter {
        private List<String> rowList;

        private int resource;
        private LayoutInflater inflater;
        public RowAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            rowList = objects;
            this.resource = resource;
            // The inflater comes from the enclosing fragment's activity, so the adapter must be
            // built while the fragment is attached.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A recycled view is reused only when it was built for this same position; any other
            // recycled view is replaced by a freshly inflated one, so no stale text carries over
            // between positions.
            if (convertView != null && ((ViewHolder) convertView.getTag()).id == position) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                holder.id = position;
                convertView = inflater.inflate(R.layout.row_layout_job_offer_list, parent, false);
                holder.webViewInfo = convertView.findViewById(R.id.ivIcon);
                holder.name = convertView.findViewById(R.id.txt_lan);
                holder.info = convertView.findViewById(R.id.txt_info);
                holder.info2 = convertView.findViewById(R.id.txt_info2);
                holder.info3 = convertView.findViewById(R.id.txt_info3);
                holder.detail = convertView.findViewById(R.id.buttonDetail);
                convertView.setTag(holder);
            }

            // Reads globals.rootList directly; this is the same list the adapter was built on, so
            // position indexes agree with getCount.
            final String json = globals.rootList.get(position).toString();
            JSONObject jsonObject = globals.GetJsonObject(json);

            try {
                JSONObject jsonObjectSpecs = globals.getSpecs(jsonObject);
                JSONObject jsonObjectProfile = jsonObject.getJSONObject("profile");

                String boss = globals.GetJSONString(jsonObjectProfile, "display_name");
                String bid = globals.GetJSONString(jsonObjectProfile, "user_id");
                // The picture URL carries the profile's user_id, URL-encoded as UTF-8, as its id
                // query parameter.
                String url = "https://www.app-host.example" + "/gPicFromID.php?id=" + URLEncoder.encode(bid, "UTF-8");

                // The single_image.html template has its {IMAGE} placeholder replaced with the URL
                // and is loaded as inline HTML with no base URL.
                String html = globals.readStringFile(context, "single_image.html");
                html = html.replace("{IMAGE}", url);
                holder.webViewInfo.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                holder.name.setText(boss);
                // Builds for example "User Rating: 87% ( 12 Jobs)" and then, on a new line,
                // "Safety Rating: 95% "; each count is appended only when its own key exists.
                String rating = "";
                if (jsonObjectProfile.has("rating")) {
                    rating += "User Rating: " + globals.GetJSONString(jsonObjectProfile, "rating") + "% ";
                    if (jsonObjectProfile.has("nrating")) {
                        rating += "( " + globals.GetJSONString(jsonObjectProfile, "nrating") + " Jobs)";
                    }
                }

                if (jsonObjectProfile.has("safety")) {
                    if (rating.length() > 0) rating += "\n";
                    rating += "Safety Rating: " + globals.GetJSONString(jsonObjectProfile, "safety") + "% ";
                    if (jsonObjectProfile.has("nsafety")) {
                        rating += "( " + globals.GetJSONString(jsonObjectProfile, "nsafety") + " Jobs)";
                    }
                }
                holder.info2.setText(rating);

                if (modeShowApplicants) {
                    // A non-empty business name is prefixed as "Name: ", and the bio falls back to
                    // "??" when it is missing.
                    String bn = "" + globals.GetJSONString(jsonObjectProfile, "BUSINESS_NAME", "").trim();
                    if (bn.length() > 0) bn += ": ";
                    String bio = bn + globals.GetJSONString(jsonObjectProfile, "bio", "??");
                    holder.info.setText(bio);
                    LatLng pnt = globals.GetPointFromJsonObject(jsonObjectProfile);
                    if (globals.lastLocation != null && pnt != null) {
                        double dist = globals.calcDistance(pnt);
                        dist = globals.roundOneDecimal(dist);
                        holder.info3.setText(dist + " miles away");
                    }
                }
                else {
                    // Shows, for example, "Towing: stuck in ditch", or just "Towing" when the
                    // details text is blank.
                    String sk = globals.GetJSONString(jsonObjectSpecs, "sp0").trim();
                    String details = globals.GetJSONString(jsonObjectSpecs, "details").trim();
                    if (details.length() > 0) details = ": " + details;
                    holder.info.setText(sk + details);

                    // Distance is shown only when both our last location and the profile's point
                    // are known, rounded to one decimal, e.g. "3.4 miles away".
                    LatLng pnt = globals.GetPointFromJsonObject(jsonObjectProfile);
                    if (globals.lastLocation != null && pnt != null) {
                        double dist = globals.calcDistance(pnt);
                        dist = globals.roundOneDecimal(dist);
                        holder.info3.setText(dist + " miles away");
                    }

                }

                // Records the clicked position in globals.rootIndex before passing the row's JSON
                // to the activity's OfferSelected; before sendReady has run, the click does
                // nothing.
                holder.detail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        globals.Log("devlog", "CLICKED");
                        if (jobInterface != null) {
                            globals.rootIndex = position;
                            jobInterface.OfferSelected(json);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Caches a row's child views; id holds the position the view was inflated for, which
         * getView compares to decide on reuse.
         */
        class ViewHolder {
            private int id;
            private WebView webViewInfo;
            private TextView name;
            private TextView info, info2, info3;
            private Button detail;
        }
    }

    /**
     * Sends a "pingOther2" message carrying our GPS and display name to the user in each row's
     * profile; a row that fails is skipped without stopping the rest.
     */
    @Override
    public void MyPosition() {
        for (int i = 0; i < globals.rootList.size(); i++) {
            String json = globals.rootList.get(i).toString();
            JSONObject object = globals.GetJsonObject(json);

            try {
                JSONObject jsonObjectProfile = object.getJSONObject("profile");
                String from = globals.GetJSONString(jsonObjectProfile, "user_id");
                JSONObject njo = new JSONObject();
                njo.put("cmd", "pingOther2");
                njo.put("to", from);
                njo.put("from", globals.userID);
                njo.put("display_name", globals.profile.getString("display_name"));
                globals.fillInGPS(njo);
                String res = njo.toString();

                globals.ServiceSendToSocket(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void PingOther2(String json) {

    }

    /**
     * Returns null here; state lookups in this class go through jobInterface.GetStates instead.
     */
    @Override
    public HashMap<String, Object> GetStates() {
        return null;
    }

    /**
     * Always returns false here; offer checks in this class go through jobInterface.checkOfferID
     * instead.
     */
    @Override
    public boolean checkOfferID(JSONObject jsonObject) {
        return false;
    }

    /**
     * Because of the capital O, this is a plain method, not the lifecycle override; when called,
     * it logs and then forwards to Fragment.onResume.
     */
    public void OnResume() {
        globals.Log("devlog", "APPLY FOR JOB LIST-------------->>>>>>>>>>On RESUME ");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        globals.Log("devlog", "APPLY FOR JOB LIST ----------->>>>>>OnStart....");
    }

    @Override
    public void onStop() {
        super.onStop();
        globals.Log("devlog", "APPLY FOR JOB LIST ----------------->>OnStop ....");
    }

    @Override
    public void onPause() {
        globals.Log("devlog", "APPLY FOR JOB LIST ------------->>>>>>>>>>>>>>>ON PAUSE");

        super.onPause();
    }

    /**
     * Only logs; the adapter's data lives in globals.rootList, which outlives this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        globals.Log("devlog", "APPLY JOB LIST DESTROY");
        globals.Log("devlog", "APPLY JOB LIST DESTROY");
        globals.Log("devlog", "APPLY JOB LIST DESTROY");

        globals.Log("devlog", "APPLY JOB LIST DESTROY");
        globals.Log("devlog", "APPLY JOB LIST DESTROY");
    }
}
