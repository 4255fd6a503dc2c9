/*
 * Shows the job events held in globals.eventsExisting as a scrolling list, one card per event,
 * each with the action buttons that fit the event's cmd or status. A broadcast receiver on the
 * "to.activity" action handles service messages: NewJob asks globals to resend missed messages,
 * Employ opens ApplyForJob, and a fixed set of job-state events refreshes the list through
 * copyEvents and GetEventDetails. RowAdapter binds each JSON string in listItems. Its buttons
 * either send a socket message or open Expense or AskPaymentMethod, and then remove the matching
 * entry from globals.eventsExisting by row position. The activity finishes itself on pause and on
 * stop, and globals.notifications_running is true from onCreate until onStop.
 */
package com.weltanor.app.ninjatowing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShowNotifications extends AppCompatActivity {


    /**
     * Shared singleton that holds the event lists, the user's profile and id, the boss map and the
     * connection flag that this screen reads and changes.
     */
    Globals globals = Globals.getInstance();

    ArrayList<String> selectedItems = new ArrayList<String>();
    Button buttonClear;

    ListView listViewCategory;
    ListView lvMovies;

    TextView textViewDetails;

    /**
     * Receives broadcasts that carry a JSON string in the "datafromSvc" extra. It is registered in
     * register() and removed in unregister(), so it only runs while the activity is between those
     * calls. A payload that GetJsonObject cannot turn into an object is ignored.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("datafromSvc");
            JSONObject jsonObject = globals.GetJsonObject(result);
            if (jsonObject != null) {
                String event = globals.GetJSONString(jsonObject, "event");
                // The three checks are separate ifs, not else-ifs, but an event string can match
                // at most one of them, so their order does not change the result.
                if (event.equals("NewJob")) {
                    globals.ServiceSendMissedMessages();
                }
                if (event.equals("Employ")) {
                    globals.Log("applog", "MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");
                    // The whole event JSON is passed on as the "data" extra, so ApplyForJob gets
                    // the same fields that arrived in the broadcast.
                    Intent i = new Intent(
                            getApplicationContext(),
                            ApplyForJob.class
                    );
                    i.putExtra("data", jsonObject.toString());
                    startActivity(i);
                }
                // Each of these job-state changes leads to the same refresh: new events are merged
                // into the existing ones and every row is rebuilt. Events not listed here leave
                // the list as it is.
                if
                        (
                        event.equals("JobCancelled") ||
                                event.equals("JobCompleted") ||
                                event.equals("JobStarted") ||
                                event.equals("OnBreak") ||
                                event.equals("JobCancelRequest") ||
                                event.equals("JobCompleteRequest") ||
                                event.equals("JobResumed") ||
                                event.equals("JobGiveRating") ||
                                event.equals("JobPaymentNotification") ||
                                event.equals("JobPaymentToCollect") ||
                                event.equals("JobPaymentToPay") ||
                                event.equals("JobPartialPaymentRequested")
                        ) {
                    copyEvents();
                }

            }
        }
    };
    /**
     * Holds one serialized JSON event per row, in the same order as globals.eventsExisting when
     * GetEventDetails builds it. The button handlers depend on this order when they remove entries
     * by row position.
     */
    List<String> listItems;
    /**
     * Used as the Intent context inside the row click listeners, where a bare "this" would refer
     * to the listener.
     */
    Activity thisActivity;
    ListView listViewApplicants;
    AppCompatActivity myActivity;
    Handler UIhandler;
    Map<String, Bitmap> images;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals.Log("applog","NOTIFICATIONS CREATE");
        // Set before anything else so other code can tell this screen is open; it is set back to
        // false only in onStop.
        globals.notifications_running=true;
        myActivity = this;
        setContentView(R.layout.activity_show_notifications);

        // Bound to the application's main looper, so work posted to it runs on the UI thread.
        UIhandler = new Handler(getApplication().getMainLooper());

        // Calls the custom OnResume, which calls super.onResume() and registers the receiver.
        // onStart registers again later, and register() unregisters first, so only one
        // registration stays active.
        OnResume();


        thisActivity = this;

        // Must exist before attachAdapter, because the adapter is built over this same list
        // object.
        listItems = new ArrayList<String>();

        listViewApplicants = findViewById(R.id.listViewApplicants);

        buttonClear = findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearNotifications();
                    }
                }
        );

        images = new HashMap<>();

        // Binds the adapter while the list is still empty; copyEvents at the end of onCreate fills
        // it.
        attachAdapter();

    /* On touch, keep the parent from scrolling so the list view scrolls itself */
        listViewApplicants.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the ListView handle the touch as usual after the parent has
                // been told not to intercept it.
                return false;
            }
        });
        // Fills the rows from the events globals already holds, so the list is not empty until the
        // next broadcast arrives.
        copyEvents();

    }

    /**
     * Replaced on every attachAdapter call, so it always refers to the adapter that is currently
     * on the list view.
     */
    RowAdapter adapter = null;

    /**
     * Builds a new RowAdapter over listItems and sets it on the list each time it is called.
     * Setting the adapter makes the ListView rebuild every row. Row taps only reach the per-row
     * buttons.
     */
    public void attachAdapter() {
        adapter = new RowAdapter(
                getApplicationContext(),
                R.layout.row_layout_show_notification,
                listItems
        );
        listViewApplicants.setAdapter(adapter);

        listViewApplicants.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    }
                }
        );

    }

    /**
     * Registers the receiver for the "to.activity" action only. Because onCreate and onStart both
     * call this method, it unregisters first so that a second registration does not pile up.
     */
    public void register() {
        globals.Log("applog", "\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        IntentFilter it = new IntentFilter();
        it.addAction("to.activity");
        // onCreate and onStart both register, so a registration left from before is dropped first
        unregister();
        registerReceiver(myStartedServiceReceiver, it);

    }

    /**
     * Capital O, so it is not the lifecycle override and runs only when onCreate calls it
     * directly.
     */
    public void OnResume() {
        globals.Log("applog", "APPLY FOR JOB-------------->>>>>>>>>>On RESUME ");
        super.onResume();
        register();
    }

    @Override
    protected void onStart() {
        super.onStart();
        globals.Log("applog", "APPLY FOR JOB ----------->>>>>>OnStart....");
        // Registers again each time the activity becomes visible; the unregister inside register()
        // stops a double registration.
        register();
    }

    @Override
    protected void onStop() {
        super.onStop();
        globals.Log("applog", "APPLY FOR JOB ----------------->>OnStop - disconnecting google api....");
        // Unregisters before finish() so no broadcast reaches an activity that is finishing.
        // finish() means that coming back to notifications builds a fresh instance through
        // onCreate.
        unregister();
        finish();
        globals.notifications_running=false;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered. That
     * exception is caught and logged, so calling this from onPause, onStop, onBackPressed and
     * register() in any order does not crash.
     */
    public void unregister() {
        globals.Log("applog", "\n\nAPPLY FOR JOB ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");
        try {
            unregisterReceiver(myStartedServiceReceiver);
        } catch (Exception e) {
            globals.Log("applog", "REGISTERING EXCEPTION " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        globals.Log("applog", "APPLY FOR JOB ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        // Unregisters and finishes as soon as the screen loses focus. The later onStop unregister
        // then goes down the caught-exception path.
        unregister();
        finish();
    }

    /**
     * Empties the local rows, asks globals to clear its notifications, and then rebuilds from
     * globals.eventsExisting. The screen therefore shows whatever that list still holds after
     * globals.clearNotifications returns.
     */
    public void clearNotifications() {
        listItems.clear();
        globals.clearNotifications();
        GetEventDetails(globals.eventsExisting);
    }

    /**
     * Asks globals to merge its new events into eventsExisting, then rebuilds every row from the
     * merged list.
     */
    public void copyEvents() {
        globals.copyNewEventsToExisting();
        GetEventDetails(globals.eventsExisting);
    }

    @Override
    public void onBackPressed() {
        globals.Log("applog", "SHOW NOTIFICATION BACK PRESSED");
        // Unregisters before super.onBackPressed(), which finishes the activity; onPause later
        // tries again and hits the caught exception.
        unregister();
        super.onBackPressed();
    }

    /**
     * Shown by each row button when globals.connected is 0. Nothing is sent in that case, and the
     * Ok button only dismisses the dialog.
     */
    public void ShowErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("WARNING - OPERATION NOT PERFORMED!")
                .setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
                .setPositiveButton("Ok", null).show();
    }

    /**
     * Each element of ev is cast to a JSONObject whose "data" field holds JSON text. That text is
     * trimmed and parsed, given a "parsedInfo" string from formatStatus, and stored back as a
     * string in listItems. Row i therefore comes from ev index i.
     */
    public void GetEventDetails(ArrayList<Object> ev) {
        globals.Log("applog", "GET EVENT");
        // Cleared first so that repeated refreshes replace the rows instead of adding duplicates.
        listItems.clear();
        for (int ii = 0; ii < ev.size(); ii++) {
            JSONObject jsonObjectEvent = (JSONObject) ev.get(ii);
            globals.Log("applog", "jsonObjectEvent=" + jsonObjectEvent);
            globals.Log("applog", "jsonObjectEvent=" + jsonObjectEvent.toString());
            String data = globals.GetJSONString(jsonObjectEvent, "data").trim();
            // The inner object parsed from "data" takes the place of the outer wrapper, so rows
            // see the event fields directly, not the wrapper.
            jsonObjectEvent = globals.GetJsonObject(data);
            String jobInfo = globals.formatStatus(this, jsonObjectEvent, null);
            try {
                // JSONObject.put declares a checked JSONException. It is caught here so that one
                // bad event does not stop the loop.
                jsonObjectEvent.put("parsedInfo", jobInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            listItems.add(jsonObjectEvent.toString());
        }
        // A new adapter over the refilled list; the notify call then tells it the data has
        // changed.
        attachAdapter();
        adapter.notifyDataSetChanged();


    }

    /**
     * Turns each JSON string in listItems into a card: a WebView with pictures and status text, a
     * name and state line, and controls chosen by the event command. The widgets of each row live
     * in a ViewHolder stored as the row view's tag.
     */
    public class RowAdapter extends ArrayAdapter {

        private List<String> rowList;
        private int resource;
        private LayoutInflater inflater;
        public EditText comment;
        Button buttonRating;
        WebView webViewInfo;
        public TextView name;
        public TextView state;
        public SeekBar seekBar;
        public TextView rating;
        Button buttonPay;
        Button buttonAskPay;
        Button buttonMarkPaid;
        TextView addCommentStatic;
        TextView ratingsStatic;

        public RowAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            rowList = objects;
            this.resource = resource;
            // Uses the enclosing activity's getSystemService to get the inflater that builds each
            // row from the given layout.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object getItem(int position) {
            // Reads from the outer listItems. This is the same list object passed to the
            // constructor as objects, because attachAdapter hands over listItems.
            String pos = listItems.get(position);
            globals.Log("applog", "ASK POSITION=" + position + ":" + pos);
            globals.Log("applog", "");
            globals.Log("applog", "");
            globals.Log("applog", "");
            globals.Log("applog", "");
            return pos;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A recycled view is reused only if it was built for this same position. For example,
            // a view built for row 2 and offered for row 5 is dropped and a new one is inflated,
            // so each holder's id always matches the row it shows.
            if (convertView != null && ((ViewHolder) convertView.getTag()).id == position) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                holder.id = position;
                convertView = inflater.inflate(resource, parent, false);

                holder.state = convertView.findViewById(R.id.textViewJobState);
                holder.time = convertView.findViewById(R.id.textViewJobTime);
                holder.name = convertView.findViewById(R.id.textViewName);
                holder.comment = convertView.findViewById(R.id.editTextComment);
                holder.addCommentStatic = convertView.findViewById(R.id.textViewAddCommentStatic);
                holder.ratingsStatic = convertView.findViewById(R.id.textViewRatingStatic);
                holder.rating = convertView.findViewById(R.id.textViewRating);
                holder.seekBar = convertView.findViewById(R.id.seekBar);

                holder.ratingsSafetyStatic = convertView.findViewById(R.id.textViewSafetyStatic);
                holder.ratingSafety = convertView.findViewById(R.id.textViewSafety);
                holder.seekBarSafety = convertView.findViewById(R.id.seekBarSafety);
                holder.buttonRating = convertView.findViewById(R.id.buttonSubmit);
                holder.buttonPay = convertView.findViewById(R.id.buttonPay);
                holder.buttonAskPay = convertView.findViewById(R.id.buttonAskPay);
                holder.buttonMarkPaid = convertView.findViewById(R.id.buttonMarkPaid);
                holder.buttonCancel = convertView.findViewById(R.id.buttonCancel);
                holder.buttonComplete = convertView.findViewById(R.id.buttonComplete);
                holder.webViewInfo = convertView.findViewById(R.id.ivIcon);

                // Stores the holder so the position check above can find it when this view is
                // offered back for reuse.
                convertView.setTag(holder);
            }

            // The rest of binding sits in one try block. Bad JSON, a missing "profile" object or
            // an encoding error jumps to the final catch, and the row is returned with whatever
            // had been set before the failure.
            String json = listItems.get(position);
            globals.Log("applog", "");
            globals.Log("applog", "");
            globals.Log("applog", "");

            globals.Log("applog", "ASK POSITION=" + position);
            globals.Log("applog", "holder pos=" + holder.id);
            try {
                JSONObject jsonObject = new JSONObject(json);
                // getJSONObject throws when "profile" is absent, so events without a profile show
                // an inflated row with nothing bound.
                JSONObject jsonObjectProfile = jsonObject.getJSONObject("profile");
                JSONObject jsonObjectSpecs = globals.getSpecs(jsonObject);
                final String job_id = globals.GetJSONString(jsonObject, "job_id");
                final String user_id = globals.GetJSONString(jsonObjectProfile, "user_id");

                // taxi_mode is the REGULATED_MODE of the row's profile, and "NO" when it is
                // missing.
                String taxi_mode=globals.GetJSONString(jsonObjectProfile, "REGULATED_MODE", "NO");//Candidate's mode
                // imT starts as the current user's own REGULATED_MODE and is raised to "YES" below
                // if any boss requires it.
                String imT=globals.GetJSONString(globals.profile, "REGULATED_MODE", "NO");//me

                // Any boss entry in globals.myBoss with REGULATED_MODE "YES" sets imT to "YES".
                // For example, own "NO" with bosses "NO" and "YES" gives "YES". An entry that is
                // not a JSONObject, or has no profile, is skipped by the inner catch.
                for (String bossKey : globals.myBoss.keySet()) {
                    try {
                        JSONObject bossObject = (JSONObject) globals.myBoss.get(bossKey);
                        JSONObject bossProfile = bossObject.getJSONObject("profile");
                        String bossMode = globals.GetJSONString(bossProfile, "REGULATED_MODE", "NO");
                        if (bossMode.equals("YES")) imT = "YES";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Final copy so the click listeners created below can capture it.
                final String imTaxi = imT;

                // Both sliders are reset to 90 out of 100 with matching "90%" labels each time a
                // row is bound, so the rating starts at 90 unless the user moves it.
                holder.seekBar.setMax(100);
                holder.seekBar.setProgress(90);
                holder.rating.setText("90%");
                holder.seekBarSafety.setMax(100);
                holder.seekBarSafety.setProgress(90);
                holder.ratingSafety.setText("90%");

                // Every control is first disabled and hidden. The command branch further down then
                // enables and shows only the controls for that state, so nothing left over from an
                // earlier binding stays visible.
                holder.buttonRating.setEnabled(false);
                holder.buttonPay.setEnabled(false);
                holder.buttonAskPay.setEnabled(false);
                holder.buttonMarkPaid.setEnabled(false);
                holder.rating.setEnabled(false);
                holder.comment.setEnabled(false);
                holder.buttonCancel.setEnabled(false);
                holder.buttonComplete.setEnabled(false);
                holder.seekBar.setEnabled(false);
                holder.seekBarSafety.setEnabled(false);
                holder.ratingSafety.setEnabled(false);
                holder.buttonRating.setVisibility(View.GONE);
                holder.buttonPay.setVisibility(View.GONE);
                holder.buttonCancel.setVisibility(View.GONE);
                holder.buttonComplete.setVisibility(View.GONE);
                holder.buttonAskPay.setVisibility(View.GONE);
                holder.buttonMarkPaid.setVisibility(View.GONE);
                holder.rating.setVisibility(View.GONE);
                holder.comment.setVisibility(View.GONE);
                holder.addCommentStatic.setVisibility(View.GONE);
                holder.ratingsStatic.setVisibility(View.GONE);
                holder.seekBar.setVisibility(View.GONE);
                holder.seekBarSafety.setVisibility(View.GONE);
                holder.ratingSafety.setVisibility(View.GONE);
                holder.ratingsSafetyStatic.setVisibility(View.GONE);

                // The status is the "cmd" field when present, otherwise "status". The same rule
                // picks cmd further down.
                final String status;
                if (jsonObject.has("cmd"))
                    status = globals.GetJSONString(jsonObject, "cmd");
                else
                    status = globals.GetJSONString(jsonObject, "status");

                // The time is only set when the event has an "eventstamp"; otherwise the text view
                // keeps its layout default.
                if (jsonObject.has("eventstamp"))
                    holder.time.setText(globals.GetJSONString(jsonObject, "eventstamp", ""));
                holder.state.setText(status);
                // Shows the display name followed by the user id in parentheses. For example,
                // display_name "Jo" and user_id "42" gives "Jo(42)".
                holder.name.setText(globals.GetJSONString(jsonObjectProfile, "display_name") + "(" + user_id + ")");


                String info = "";

                // For an "Idle" status the {INFO} slot is filled with an empty string instead of
                // formatStatus text.
                if (!status.equals("Idle"))
                        info += globals.formatStatus(getContext(), jsonObject, null);



                String from;

                // The sender is taken from the event's own "user_id", then its "from", and falls
                // back to the profile's user_id. Its picture becomes userPic.
                if (jsonObject.has("user_id"))
                    from = globals.GetJSONString(jsonObject, "user_id");
                else if (jsonObject.has("from"))
                    from = globals.GetJSONString(jsonObject, "from");
                else
                    from = globals.GetJSONString(jsonObjectProfile, "user_id");
                String bossPic=null,fleetPic=null;
                String fleetid="";

                // Loads the card template from info.html and puts the contents of style.html into
                // its {style} placeholder. The other placeholders are filled below.
                String html = globals.readStringFile(ShowNotifications.this.getApplicationContext(), "info.html");
                String style = globals.readStringFile(getContext(), "style.html");
                html = html.replace("{style}", style);
                // URLEncoder.encode with "UTF-8" declares UnsupportedEncodingException, which the
                // outer catch handles.
                String url = "https://www.jobs-host.example/gPicFromID.php?id=" + URLEncoder.encode(from, "UTF-8");

                String userPic = "<img src='" + url + "' width='auto' height='100px'" + "/>";

                // A boss id of "0" is treated as no boss, so bossPic stays null and boss_id ends
                // up empty.
                String bid=globals.GetJSONString(jsonObject,"boss_id","");
                if (bid.length()>0) {
                    if (bid.equals("0")) bid = "";
                    if (bid.length()>0) {
                        url = "https://www.jobs-host.example/gPicFromID.php?id=" + URLEncoder.encode(bid, "UTF-8");
                        bossPic = "<img src='" + url + "' width='auto' height='100px'" + "/>";
                    }
                }

                // The profile's fleet_owner_id is read first. The event's fleet_id then overrides
                // it when both are present. For example, owner "7" with fleet_id "9" gives "9",
                // while fleet_id "0" or blank keeps "7". Blank values and "0" never become
                // fleetid.
                if(jsonObjectProfile.has("fleet_owner_id") || jsonObject.has("fleet_id"))
                {
                    if(jsonObjectProfile.has("fleet_owner_id"))
                    {
                        String fid=jsonObjectProfile.getString("fleet_owner_id");
                        if(fid!=null) {
                            fid = fid.trim();
                            if (fid.length() > 0 && !fid.equals("0"))
                                fleetid = fid;
                        }
                    }
                    if(jsonObject.has("fleet_id"))
                    {
                        String fid=jsonObject.getString("fleet_id");
                        if(fid!=null) {
                            fid = fid.trim();
                            if (fid.length() > 0 && !fid.equals("0"))
                                fleetid = fid;
                        }
                    }

                    // fleetPic is built only when the trimmed fleetid is non-empty and not "0";
                    // otherwise it stays null and no fleet picture is placed.
                    if(fleetid!=null) {
                        fleetid=fleetid.trim();
                        if(fleetid.equals("0")) fleetid="";
                        if (fleetid.length() > 0) {
                            url = "https://www.jobs-host.example/gPicFromID.php?id=" + URLEncoder.encode(fleetid, "UTF-8");
                            fleetPic = "<img src='" + url + "' width='auto' height='100px'" + "/>";
                        }
                    }
                }
            String boss_id=bid;
                final String skill;
                // skill is sent with a rating only when the specs have "sp0" and the current user
                // is this event's boss; otherwise it stays null.
                if(jsonObjectSpecs==null || !jsonObjectSpecs.has("sp0") ||  !boss_id.equals(globals.userID)  )
                    skill=null;
                else{
                    skill=globals.GetJSONString(jsonObjectSpecs,"sp0","").trim();
                }
                // The first picture that is not of the current user goes into {IMAGE1}, and the
                // next one goes into {IMAGE2}. If the sender is someone else and the boss is me,
                // userPic takes slot 1, bossPic is skipped, and fleetPic takes slot 2. The fleet
                // branch does not move the slot forward.
                String replace = "{IMAGE1}";
                if (!from.equals(globals.userID))
                    if (userPic != null) {
                        html = html.replace(replace, userPic);
                        replace = "{IMAGE2}";
                    }
                if (!boss_id.equals(globals.userID))
                    if (bossPic != null) {
                        html = html.replace(replace, bossPic);
                        replace = "{IMAGE2}";
                    }
                if (!fleetid.equals(globals.userID))
                    if (fleetPic != null) {
                        html = html.replace(replace, fleetPic);
                    }

                // Any placeholder still unfilled is blanked, so missing pictures or unused slots
                // leave no literal tags in the card.
                html = html.replace("{IMAGE1}", "");
                html = html.replace("{IMAGE2}", "");
                html = html.replace("{TREVIEWS}", "");
                html = html.replace("{REVIEWS}", "");
                html = html.replace("{LINK}", "");
                html = html.replace(replace, userPic);
                // The status text is inserted last, after all the picture and link slots have been
                // settled.
                html = html.replace("{INFO}", info);
                globals.Log("applog", "HTML=" + html);

                // With a null base URL the pictures load from the absolute URLs in their img tags.
                holder.webViewInfo.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);


                String cmd;
                if (jsonObject.has("cmd"))
                    cmd = globals.GetJSONString(jsonObject, "cmd");
                else
                    cmd = globals.GetJSONString(jsonObject, "status");

                String profileID = globals.GetJSONString(jsonObjectProfile, "user_id");
                globals.amIBoss(job_id, profileID);


                // Each slider change writes "N%" into its label. The rating button later reads the
                // number back by splitting on "%", so 75 becomes "75%" and then "75".
                holder.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                globals.Log("applog", "progress=" + i);
                                holder.rating.setText(i + "%");
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        }
                );
                holder.seekBarSafety.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                globals.Log("applog", "progress=" + i);
                                holder.ratingSafety.setText(i + "%");
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        }
                );
                // JobGiveRating shows both sliders, their labels, the comment box and the submit
                // button, and enables all of them.
                if (cmd.equals("JobGiveRating")) {
                    holder.buttonRating.setEnabled(true);
                    holder.rating.setEnabled(true);
                    holder.comment.setEnabled(true);
                    holder.seekBar.setEnabled(true);
                    holder.buttonPay.setEnabled(false);
                    holder.buttonAskPay.setEnabled(false);
                    holder.buttonMarkPaid.setEnabled(false);
                    holder.buttonCancel.setEnabled(false);
                    holder.buttonComplete.setEnabled(false);
                    holder.seekBarSafety.setEnabled(true);
                    holder.ratingSafety.setEnabled(true);

                    holder.buttonRating.setVisibility(View.VISIBLE);
                    holder.buttonPay.setVisibility(View.GONE);
                    holder.buttonAskPay.setVisibility(View.GONE);
                    holder.buttonMarkPaid.setVisibility(View.GONE);
                    holder.rating.setVisibility(View.VISIBLE);
                    holder.buttonCancel.setVisibility(View.GONE);
                    holder.buttonComplete.setVisibility(View.GONE);

                    holder.comment.setVisibility(View.VISIBLE);
                    holder.addCommentStatic.setVisibility(View.VISIBLE);
                    holder.ratingsStatic.setVisibility(View.VISIBLE);

                    holder.seekBar.setVisibility(View.VISIBLE);
                    holder.seekBarSafety.setVisibility(View.VISIBLE);
                    holder.ratingSafety.setVisibility(View.VISIBLE);
                    holder.ratingsSafetyStatic.setVisibility(View.VISIBLE);
                }else if (cmd.equals("JobPaymentToPay") || cmd.equals("JobPartialPaymentRequested")) {
                    holder.buttonRating.setEnabled(false);
                    holder.buttonPay.setEnabled(true);
                    holder.buttonAskPay.setEnabled(false);
                    holder.buttonMarkPaid.setEnabled(false);
                    holder.buttonCancel.setEnabled(false);
                    holder.buttonComplete.setEnabled(false);
                    holder.rating.setEnabled(false);
                    holder.comment.setEnabled(false);
                    holder.seekBar.setEnabled(false);
                    holder.seekBarSafety.setEnabled(false);
                    holder.ratingSafety.setEnabled(false);

                    holder.buttonRating.setVisibility(View.GONE);
                    holder.buttonPay.setVisibility(View.VISIBLE);
                    holder.buttonCancel.setVisibility(View.GONE);
                    holder.buttonComplete.setVisibility(View.GONE);
                    holder.buttonAskPay.setVisibility(View.GONE);
                    holder.buttonMarkPaid.setVisibility(View.GONE);
                    holder.rating.setVisibility(View.GONE);
                    holder.comment.setVisibility(View.GONE);
                    holder.addCommentStatic.setVisibility(View.GONE);
                    holder.ratingsStatic.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.seekBarSafety.setVisibility(View.GONE);
                    holder.ratingSafety.setVisibility(View.GONE);
                    holder.ratingsSafetyStatic.setVisibility(View.GONE);

                } else if (cmd.equals("JobPaymentToCollect")){
                    holder.buttonRating.setEnabled(false);
                    holder.buttonPay.setEnabled(false);
                    holder.buttonAskPay.setEnabled(true);
                    holder.buttonMarkPaid.setEnabled(true);
                    holder.buttonCancel.setEnabled(false);
                    holder.buttonComplete.setEnabled(false);
                    holder.rating.setEnabled(false);
                    holder.comment.setEnabled(false);
                    holder.seekBar.setEnabled(false);
                    holder.seekBarSafety.setEnabled(false);
                    holder.ratingSafety.setEnabled(false);

                    holder.buttonRating.setVisibility(View.GONE);
                    holder.buttonPay.setVisibility(View.GONE);
                    holder.buttonAskPay.setVisibility(View.VISIBLE);
                    holder.buttonMarkPaid.setVisibility(View.VISIBLE);
                    holder.buttonCancel.setVisibility(View.GONE);
                    holder.buttonComplete.setVisibility(View.GONE);
                    holder.rating.setVisibility(View.GONE);
                    holder.comment.setVisibility(View.GONE);
                    holder.addCommentStatic.setVisibility(View.GONE);
                    holder.ratingsStatic.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.seekBarSafety.setVisibility(View.GONE);
                    holder.ratingSafety.setVisibility(View.GONE);
                    holder.ratingsSafetyStatic.setVisibility(View.GONE);
                }else if (cmd.equals("JobCancelRequest")){
                    holder.buttonRating.setEnabled(false);
                    holder.buttonPay.setEnabled(false);
                    holder.buttonAskPay.setEnabled(false);
                    holder.buttonMarkPaid.setEnabled(false);
                    holder.buttonCancel.setEnabled(true);
                    holder.buttonComplete.setEnabled(false);
                    holder.rating.setEnabled(false);
                    holder.comment.setEnabled(false);
                    holder.seekBar.setEnabled(false);
                    holder.seekBarSafety.setEnabled(false);
                    holder.ratingSafety.setEnabled(false);

                    holder.buttonRating.setVisibility(View.GONE);
                    holder.buttonPay.setVisibility(View.GONE);
                    holder.buttonAskPay.setVisibility(View.GONE);
                    holder.buttonMarkPaid.setVisibility(View.GONE);
                    holder.buttonCancel.setVisibility(View.VISIBLE);
                    holder.buttonComplete.setVisibility(View.GONE);
                    holder.rating.setVisibility(View.GONE);
                    holder.comment.setVisibility(View.GONE);
                    holder.addCommentStatic.setVisibility(View.GONE);
                    holder.ratingsStatic.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.seekBarSafety.setVisibility(View.GONE);
                    holder.ratingSafety.setVisibility(View.GONE);
                    holder.ratingsSafetyStatic.setVisibility(View.GONE);
                }else if (cmd.equals("JobCompleteRequest")){
                    holder.buttonRating.setEnabled(false);
                    holder.buttonPay.setEnabled(false);
                    holder.buttonAskPay.setEnabled(false);
                    holder.buttonMarkPaid.setEnabled(false);
                    holder.buttonCancel.setEnabled(false);
                    holder.buttonComplete.setEnabled(true);
                    holder.rating.setEnabled(false);
                    holder.comment.setEnabled(false);
                    holder.seekBar.setEnabled(false);
                    holder.seekBarSafety.setEnabled(false);
                    holder.ratingSafety.setEnabled(false);

                    holder.buttonRating.setVisibility(View.GONE);
                    holder.buttonPay.setVisibility(View.GONE);
                    holder.buttonAskPay.setVisibility(View.GONE);
                    holder.buttonMarkPaid.setVisibility(View.GONE);
                    holder.buttonCancel.setVisibility(View.GONE);
                    holder.buttonComplete.setVisibility(View.VISIBLE);
                    holder.rating.setVisibility(View.GONE);
                    holder.comment.setVisibility(View.GONE);
                    holder.addCommentStatic.setVisibility(View.GONE);
                    holder.ratingsStatic.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.seekBarSafety.setVisibility(View.GONE);
                    holder.ratingSafety.setVisibility(View.GONE);
                    holder.ratingsSafetyStatic.setVisibility(View.GONE);
                } else {
                    holder.buttonRating.setEnabled(false);
                    holder.buttonPay.setEnabled(false);
                    holder.buttonAskPay.setEnabled(false);
                    holder.buttonMarkPaid.setEnabled(false);
                    holder.rating.setEnabled(false);
                    holder.comment.setEnabled(false);
                    holder.buttonCancel.setEnabled(false);
                    holder.buttonComplete.setEnabled(false);
                    holder.seekBar.setEnabled(false);
                    holder.seekBarSafety.setEnabled(false);
                    holder.ratingSafety.setEnabled(false);

                    holder.buttonRating.setVisibility(View.GONE);
                    holder.buttonPay.setVisibility(View.GONE);
                    holder.buttonCancel.setVisibility(View.GONE);
                    holder.buttonComplete.setVisibility(View.GONE);
                    holder.buttonAskPay.setVisibility(View.GONE);
                    holder.buttonMarkPaid.setVisibility(View.GONE);
                    holder.rating.setVisibility(View.GONE);
                    holder.comment.setVisibility(View.GONE);
                    holder.addCommentStatic.setVisibility(View.GONE);
                    holder.ratingsStatic.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.seekBarSafety.setVisibility(View.GONE);
                    holder.ratingSafety.setVisibility(View.GONE);
                    holder.ratingsSafetyStatic.setVisibility(View.GONE);
                }
                boolean t=false;
                // Tip mode applies when either the current user's side or the row's profile has
                // REGULATED_MODE "YES". Pay is relabelled "Give A Tip", and the collect buttons
                // are hidden even under JobPaymentToCollect.
                if(imTaxi.equals("YES") || taxi_mode.equals("YES"))
                {
                    holder.buttonPay.setText("Give A Tip");
                    holder.buttonAskPay.setVisibility(View.GONE);
                    holder.buttonMarkPaid.setVisibility(View.GONE);
                    t=true;
                }
                // Final copy so the Pay listener can capture it and choose the fixed tip amount.
                final boolean tip=t;
                // Shows the error dialog when offline. Otherwise it finishes the activity and then
                // either sends JobCancelled straight away in tip mode or opens Expense with the
                // job key and command. It then removes the eventsExisting entry at this row's
                // position, which is the index the row had when GetEventDetails built the list.
                holder.buttonCancel.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (globals.connected == 0) {
                                    ShowErrorDialog();
                                } else {


                                    finish();
                                    if(imTaxi.equals("YES") || taxi_mode.equals("YES")){
                                         // The trimmed job_id is used as the key to look up both
                                         // the job object and the user profile in globals; their
                                         // user_id and job_id address the message.
                                         String key=globals.GetJSONString( jsonObject,"job_id", " ").trim();//key is job_id
                                         JSONObject jo=globals.getJobObject(key);
                                        JSONObject jp=globals.getUserProfileObject(key);
                                        String uid=globals.GetJSONString( jp,"user_id",null);
                                        String jid=globals.GetJSONString( jo,"job_id",null);
                                        SendMessage(uid,jid,"JobCancelled");
                                    }else {
                                        Intent r = new Intent(thisActivity, Expense.class);
                                        r.putExtra("key", globals.GetJSONString(jsonObject, "job_id", " ").trim());
                                        r.putExtra("cmd", "JobCancelled");
                                        startActivity(r);
                                    }

                                    globals.eventsExisting.remove(position);
                                }
                            }
                        }
                );
                // Works like Cancel but with JobCompleted: a direct SendMessage in tip mode,
                // Expense otherwise, then removal of this row's entry.
                holder.buttonComplete.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (globals.connected == 0) {
                                    ShowErrorDialog();
                                } else {
                                    finish();

                                    if(imTaxi.equals("YES") || taxi_mode.equals("YES")){
                                        String key=globals.GetJSONString( jsonObject,"job_id", " ").trim();//key is job_id
                                        JSONObject jo=globals.getJobObject(key);
                                        JSONObject jp=globals.getUserProfileObject(key);
                                        String uid=globals.GetJSONString( jp,"user_id",null);
                                        String jid=globals.GetJSONString( jo,"job_id",null);
                                        SendMessage(uid,jid,"JobCompleted");
                                    }else {
                                        Intent r = new Intent(thisActivity, Expense.class);
                                        r.putExtra("key", globals.GetJSONString(jsonObject, "job_id", " ").trim());
                                        r.putExtra("cmd", "JobCompleted");
                                        startActivity(r);
                                    }
                                    globals.eventsExisting.remove(position);
                                }
                            }
                        }
                );
                // Sends MarkJobAsPaid to the event's boss_id for the trimmed job_id, removes this
                // row's entry from eventsExisting and finishes the activity.
                holder.buttonMarkPaid.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (globals.connected == 0) {
                                    ShowErrorDialog();
                                } else {
                                    String key=globals.GetJSONString( jsonObject,"job_id", " ").trim();//key is job_id
                                    String uid=globals.GetJSONString( jsonObject,"boss_id",null);
                                    SendMessage(uid,key,"MarkJobAsPaid");
                                        globals.eventsExisting.remove(position);
                                        finish();
                                }
                            }
                        }
                );
                // Sends a RequestPayment message from the current user to the row profile's user
                // for this job and shows a centered "Sent" toast. The removal from eventsExisting
                // sits inside the try block, so it is skipped if building the message throws.
                holder.buttonAskPay.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (globals.connected == 0) {
                                    ShowErrorDialog();
                                } else {
                                    finish();

                                    try {
                                        JSONObject ary = new JSONObject();
                                        ary.put("cmd", "RequestPayment");
                                        ary.put("from", globals.userID);
                                        ary.put("to", globals.GetJSONString(jsonObjectProfile,"user_id"," "));
                                        ary.put("job_id", globals.GetJSONString( jsonObject,"job_id"," ").trim());
                                        String res = ary.toString();
                                        globals.ServiceSendToSocket(res);
                                        Toast toast = Toast.makeText(getApplicationContext(), "Sent", Toast.LENGTH_SHORT);
                                        // Resizes the toast text through the first child of the
                                        // toast's view, using the font size that globals supplies.
                                        ViewGroup group = (ViewGroup) toast.getView();
                                        TextView messageTextView = (TextView) group.getChildAt(0);
                                        messageTextView.setTextSize(globals.toastFontSize);
                                        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                                        toast.show();

                                        globals.eventsExisting.remove(position);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    finish();
                                }
                            }
                        }
                );
                // In tip mode the amount is a fixed "5.00". Otherwise it is "0.0" unless the event
                // has "amount" or, failing that, "Balance", each trimmed. For example, amount "
                // 12.50 " becomes "12.50", and an event with neither key sends "0.0".
                // AskPaymentMethod then receives the amount, the payee, the job, the currency and
                // the purpose.
                holder.buttonPay.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (globals.connected == 0) {
                                    ShowErrorDialog();
                                } else {
                                    finish();
                                    String amount ="5.00";
                                    String currency = "USD - United States dollar United States";

                                    if(!tip) {
                                        amount ="0.0";
                                        if (jsonObject.has("amount"))
                                            amount = globals.GetJSONString(jsonObject, "amount", "5.00").trim();
                                        else if (jsonObject.has("Balance"))
                                            amount = globals.GetJSONString(jsonObject, "Balance", "5.00").trim();
                                    }

                                    // The currency comes from the specs' CURRENCY entry when there
                                    // is one; otherwise the default string above is passed through
                                    // unchanged.
                                    if( jsonObjectSpecs != null && jsonObjectSpecs.has("CURRENCY") )
                                        currency = globals.GetJSONString(jsonObjectSpecs, "CURRENCY", "USD - United States dollar United States");

                                    amount = amount.trim();
                                    String customer_id=null;
                                    if( globals.profile.has("STRIPE_CUSTOMER_ID") )
                                    {customer_id=globals.GetJSONString(globals.profile,"STRIPE_CUSTOMER_ID",null);
                                        // A customer id shorter than 2 characters after trimming
                                        // counts as absent, so the extra is left out of the
                                        // intent.
                                        if(customer_id!=null){ customer_id=customer_id.trim();if(customer_id.length()<2)customer_id=null;}
                                    }

                                    Intent intent = new Intent(thisActivity, AskPaymentMethod.class);
                                    if(customer_id!=null) {
                                        intent.putExtra("STRIPE_CUSTOMER_ID", customer_id);
                                    }
                                    intent.putExtra("amount", amount);
                                    intent.putExtra("display_name", globals.GetJSONString(jsonObjectProfile, "display_name", " "));
                                    intent.putExtra("user_id", globals.GetJSONString(jsonObjectProfile, "user_id", " "));
                                    intent.putExtra("job_id", globals.GetJSONString(jsonObject, "job_id", " ").trim());
                                    intent.putExtra("CURRENCY", currency);

                                    // payment_reason wins when it is non-blank. Otherwise
                                    // "purpose" is used, defaulting to "Tip" in tip mode and
                                    // "Payment towards balance" otherwise.
                                    String reason = globals.GetJSONString( jsonObject,"payment_reason","").trim();
                                    if(reason.length()==0)
                                        if(tip)
                                            reason = globals.GetJSONString(jsonObject, "purpose", "Tip").trim();
                                        else
                                            reason = globals.GetJSONString(jsonObject, "purpose", "Payment towards balance").trim();
                                    // The "tip" extra is added only in tip mode; in normal mode it
                                    // is absent rather than set to "NO".
                                    if(tip) intent.putExtra("tip","YES");
                                    intent.putExtra("purpose", reason);
                                    startActivity(intent);
                                    globals.eventsExisting.remove(position);
                                }
                            }
                        }
                );

                // Final copy of the sender id so the rating listener can choose who receives the
                // rating.
                final String s = from;
                holder.buttonRating.setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                if (globals.connected == 0) {
                                    ShowErrorDialog();
                                } else {

                                    // The rating values come from the label text, not from the
                                    // sliders, so they carry the "%" suffix that is stripped
                                    // below.
                                    String rating = holder.rating.getText().toString().trim();
                                    String comment = holder.comment.getText().toString().trim();
                                    String rating2 = holder.ratingSafety.getText().toString().trim();

                                    if (rating.length() > 0) {
                                        // Turns the button green (opaque ARGB) and disables it so
                                        // a second tap cannot send a duplicate rating.
                                        holder.buttonRating.setBackgroundColor(0xff00f000);

                                        holder.buttonRating.setEnabled(false);
                                        // Parses the row's JSON again to get job_id; this local
                                        // jsonObject hides the outer one inside the listener.
                                        String j = listItems.get(position).toString();
                                        globals.Log("applog", "rating =" + j);
                                        JSONObject jsonObject = globals.GetJsonObject(j);
                                        String job_id = globals.GetJSONString(jsonObject, "job_id");

                                        try {
                                            // The rating goes to the event's sender unless that
                                            // sender is the current user, in which case it goes to
                                            // boss_id. For example, with from "42" and me "7" it
                                            // goes to "42"; with from "7" it goes to the boss.
                                            String tto = s;
                                            if (globals.userID.equals(s))
                                                tto = boss_id;
                                            comment = globals.cleanString(comment);
                                            JSONObject ary = new JSONObject();
                                            ary.put("cmd", "Rating");
                                            ary.put("from", globals.userID);
                                            ary.put("job_id", job_id);
                                            ary.put("to", tto);
                                            // For example, "80%".split("%")[0] gives "80". A label
                                            // without "%" is sent whole.
                                            String raw = rating.split("%")[0];
                                            String raw2 = rating2.split("%")[0];
                                            ary.put("rating", raw);
                                            ary.put("safety", raw2);
                                            ary.put("comment", comment);
                                            if (skill != null)
                                                ary.put("skill", skill);
                                            // The message is passed to globals.fillInGPS before it
                                            // is serialized, so anything that call adds goes out
                                            // with the rating.
                                            globals.fillInGPS(ary);

                                            String res = ary.toString();
                                            globals.ServiceSendToSocket(res);

                                            // Tells globals to drop the job and removes this row's
                                            // event entry before the toast is shown and the
                                            // activity finishes.
                                            globals.removeJob(job_id);
                                            globals.eventsExisting.remove(position);

                                            Toast toast = Toast.makeText(getApplicationContext(), "Sent", Toast.LENGTH_SHORT);
                                            ViewGroup group = (ViewGroup) toast.getView();
                                            TextView messageTextView = (TextView) group.getChildAt(0);
                                            messageTextView.setTextSize(globals.toastFontSize);
                                            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                                            toast.show();
                                            finish();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {

                                        // Reached only when the rating label is blank; nothing is
                                        // sent and the button stays enabled.
                                        Toast toast = Toast.makeText(getApplicationContext(), "Please give a rating!!", Toast.LENGTH_SHORT);
                                        ViewGroup group = (ViewGroup) toast.getView();
                                        TextView messageTextView = (TextView) group.getChildAt(0);
                                        messageTextView.setTextSize(globals.toastFontSize);
                                        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                                        toast.show();
                                    }
                                }
                            }
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
            }


            return convertView;
        }


        /**
         * Caches a row's widgets. id is the position the row was built for, which getView compares
         * before it reuses a view.
         */
        private class ViewHolder {
            public int id;

            public TextView state;
            public TextView time;
            public EditText comment;
            public Button buttonRating;
            public WebView webViewInfo;
            public TextView name;
            public SeekBar seekBar;
            public SeekBar seekBarSafety;
            public TextView rating;
            public TextView ratingSafety;
            public Button buttonPay;
            public Button buttonAskPay;
            public Button buttonMarkPaid;
            public Button buttonCancel;
            public Button buttonComplete;
            public TextView addCommentStatic;
            public TextView ratingsStatic;
            public TextView ratingsSafetyStatic;
        }
    }
    /**
     * Builds a message with cmd, job_id, the current user as from, and to. It passes the message
     * through fillInGPS, sends the serialized text through the service socket, records cmd as the
     * job's status and shows a centered "Sent!" toast. Cancel, Complete and Mark Paid all use it.
     */
    public void SendMessage(String to, String job_id, String cmd) {
        JSONObject info=new JSONObject();

        try {
            info.put("cmd", cmd);
            info.put("job_id", job_id);
            info.put("from", globals.userID);
            info.put("to", to);
            globals.fillInGPS(info);

            String res = info.toString();
            globals.ServiceSendToSocket(res);

            // The job status is recorded only after the send call returns without an exception;
            // any exception above skips both this step and the toast.
            globals.SetJobStatus(job_id, cmd);

            Toast toast = Toast.makeText(getApplicationContext(), "Sent!", Toast.LENGTH_SHORT);
            TextView messageTextView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
            messageTextView.setTextSize(globals.toastFontSize);
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
