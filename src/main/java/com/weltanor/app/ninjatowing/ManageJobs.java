/*
 * Shows the current user's active jobs as a list and lets them move each job from one state to the
 * next. On creation it gathers job keys from the shared Globals client, worker and fleet data into
 * listItems, which RowAdapter reads. For each row, the adapter looks the key up again in Globals,
 * builds an HTML info block and shows only the buttons the job's status allows. Button presses
 * send commands through SendMessage to the service socket or open other screens. While the screen
 * is started, a broadcast receiver listens for service events and rebuilds the list. The screen
 * finishes itself whenever it is paused or stopped, so each visit starts fresh from Globals.
 */
package com.weltanor.app.ninjatowing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageJobs extends AppCompatActivity {

    /**
     * Singleton shared with the rest of the app; the job, profile, fleet, boss and connection
     * state read by this screen all live there, and rows look it up at bind time.
     */
    Globals globals = Globals.getInstance();

    Handler UIhandler;
    FragmentActivity myActivity;

    ArrayList<String> selectedItems = new ArrayList<String>();
    /**
     * Keys of the jobs on screen, in the order populateJobList appends them. The adapter is built
     * on this same list object, so clearing or appending to it and then calling
     * notifyDataSetChanged is how the rows are refreshed.
     */
    List<String> listItems;

    ListView listViewCategory;
    ListView listViewApplicants;
    ListView lvMovies;
    Button buttonClose;
    TextView textViewDetails;
    Activity thisActivity;
    private GoogleMap mMap;

    RowAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_jobs);
        // Kept so the anonymous click listeners inside the adapter can use this activity as the
        // context when they build intents.
        thisActivity = this;

        listItems = new ArrayList();

        listViewApplicants = findViewById(R.id.listViewManageJobs);
        images = new HashMap<>();
        // Must exist before populateJobList runs, because that method ends with
        // adapter.notifyDataSetChanged().
        adapter = new RowAdapter(getApplicationContext(), R.layout.row_layout_manage_job, listItems);
        listViewApplicants.setAdapter(adapter);

        listViewApplicants.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Disallow the parent to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event unconsumed, so the ListView still scrolls and
                // handles clicks itself; only the parent's interception is blocked.
                return false;
            }
        });

        // Fills the list once from whatever Globals already holds; later changes arrive through
        // the broadcast receiver, which is registered from onStart.
        populateJobList();
    }

    public void register()
    {
        globals.Log("yogig", "\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        // Listens only for the "to.activity" action, which the receiver below expects to carry a
        // JSON string in the "datafromSvc" extra.
        IntentFilter  it = new IntentFilter();
        it.addAction("to.activity");
        registerReceiver(myStartedServiceReceiver, it);
    }

    public void OnResume()
    {
        globals.Log("yogig", "APPLY FOR JOB-------------->>>>>>>>>>On RESUME ");
        super.onResume();
        register();
    }
    @Override
    protected void onStart() {
        // Registering here pairs with the unregister calls in onPause and onStop, so broadcasts
        // are handled only between start and pause.
        super.onStart();
        globals.Log("yogig", "APPLY FOR JOB ----------->>>>>>OnStart....");
        register();
    }
    @Override
    protected void onStop() {
        super.onStop();
        globals.Log("yogig", "APPLY FOR JOB ----------------->>OnStop - disconnecting google api....");
        // The receiver is removed before finishing, so a late event can no longer open ApplyForJob
        // or repopulate the list once the screen is going away.
        unregister();
        finish();
    }


    public void unregister()
    {
        globals.Log("yogig", "\n\nAPPLY FOR JOB ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");
        // onPause and onStop both call this, so the second call normally finds the receiver
        // already removed; Context.unregisterReceiver then throws IllegalArgumentException, which
        // is caught here and only logged.
        try
        {
            unregisterReceiver(myStartedServiceReceiver);
        }
        catch (Exception e)
        {
            globals.Log("yogig", "REGISTERING EXCEPTION "+e.getMessage());
        }
    }
    @Override
    public void onPause()
    {
        globals.Log("yogig", "APPLY FOR JOB ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        unregister();
        // Finishing on pause means that opening any other activity from here, such as Expense,
        // TransferJob or ApplyForJob, also ends this one.
        finish();
    }
    /**
     * Each message carries a JSON text in "datafromSvc"; nothing happens when GetJsonObject
     * returns null for it.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String result = intent.getStringExtra("datafromSvc");
            JSONObject jo = globals.GetJsonObject(result);
            if(jo != null)
            {
                String event = globals.GetJSONString(jo, "event");
                // NewJob only asks the service to resend missed messages and leaves the list as it
                // is.
                if(event.equals("NewJob"))
                {
                    globals.ServiceSendMissedMessages();
                }
                // Opens ApplyForJob with the whole event JSON as the "data" extra; starting it
                // pauses this screen, and the pause finishes it.
                if (event.equals("Employ"))
                {
                    globals.Log("yogig","MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");
                    Intent r = new Intent(getApplicationContext(), ApplyForJob.class);
                    r.putExtra("data", jo.toString());
                    startActivity(r);
                }
                if(event.equals("JobCancelled")
                        || event.equals("JobCompleted")
                        || event.equals("JobStarted")
                        || event.equals("JobCancelRequest")
                        || event.equals("JobCompleteRequest")
                        || event.equals("OnBreak")
                        || event.equals("Hired")
                        || event.equals("HiredAck")
                        || event.equals("HiredNoAck")
                        || event.equals("JobResumed")
                        || event.equals("JobGiveRating")
                        || event.equals("JobsUpdate")
                        || event.equals("JobPaymentToPay")
                        || event.equals("JobPaymentToCollect")
                        || event.equals("JobPaymentNotification")
                        || event.equals("JobPartialPaymentRequested")
                        )
                {
                    // populateJobList only appends, so the list is cleared first; otherwise every
                    // update would add each key again. copyNewEventsToExisting runs between the
                    // clear and the rebuild, so the new keys and the rows bound afterwards see
                    // Globals as that call leaves it.
                    listItems.clear();
                    globals.copyNewEventsToExisting();
                    populateJobList();
                }
            }
        }
    };
    /**
     * Appends the key of every client and worker entry whose JSON has "specs", then the job_id of
     * every job in each fleet member's "jobs" array. For example, two clients with specs, one
     * worker without specs and one fleet member with two jobs give four keys, with the clients
     * first. It never clears listItems, so a caller that rebuilds the list must clear it first.
     */
    public void populateJobList()
    {
        if (globals.myClients!= null)
        {
            for (String key : globals.myClients.keySet())
            {
                JSONObject jo = (JSONObject) globals.myClients.get(key);
                if(jo != null && jo.has("specs")) {
                    listItems.add(key);
                }
            }
        }
        if (globals.myWorkers != null)
        {
            for (String key : globals.myWorkers.keySet())
            {
                JSONObject jo = (JSONObject) globals.myWorkers.get(key);
                if(jo != null && jo.has("specs")) {
                    listItems.add(key);
                }
            }
        }

        if (globals.myFleet != null)
        {
            for(int i = 0;i < globals.myFleet.length(); i ++)
            {
                // The try covers one fleet member at a time. A bad entry, or a job without job_id
                // (getString throws for it), drops the rest of that member's jobs, but the loop
                // goes on to the next member.
                try
                {
                    JSONObject jo = globals.myFleet.getJSONObject(i);
                    if(jo != null && jo.has("jobs"))
                    {
                        JSONArray ja = jo.getJSONArray("jobs");
                        for(int j=0;j<ja.length();j++)
                        {
                            JSONObject jj = ja.getJSONObject(j);
                            String job_id = jj.getString("job_id");
                            listItems.add(job_id);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    public void close()
    {
        finish();
    }

    /**
     * Builds a command message for one job and hands it to the service socket. The job and the
     * profile are both looked up with the same key. "to" is the profile's user_id, and "job_id"
     * comes from the stored job object rather than from the key itself.
     */
    public void SendMessage(String job_id, String cmd)
    {
        JSONObject jo = null;
        JSONObject jp = null;

        jo = globals.getJobObject(job_id);
        jp = globals.getUserProfileObject(job_id);

        JSONObject info = new JSONObject();
        String user_id = globals.GetJSONString(jp, "user_id");
        String id = globals.GetJSONString(jo, "job_id");
        try
        {
            info.put("cmd", cmd);
            info.put("job_id", id);
            info.put("from", globals.userID);
            info.put("to", user_id);
            // Location fields are added by Globals into the same object before it is serialised.
            globals.fillInGPS(info);

            String res = info.toString();
            globals.ServiceSendToSocket(res);
            // The local job status becomes cmd right after sending, without waiting for any reply.
            globals.SetJobStatus(id, cmd);
            Toast toast = Toast.makeText(getApplicationContext(), "Sent!", Toast.LENGTH_SHORT);
            ((TextView)((ViewGroup) toast.getView()).getChildAt(0)).setTextSize(globals.toastFontSize);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // This check runs even when building or sending threw. Only the exact strings
        // "JobCancelled" and "JobComplete" close the screen here, so other callers that want to
        // leave call close themselves.
        if(cmd.equals("JobCancelled") || cmd.equals("JobComplete"))
            close();
    }

    public void ShowErrorDialog()
    {
        // Shown by the row buttons that send commands whenever globals.connected is 0. The Ok
        // button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("WARNING - OPERATION NOT PERFORMED!")
                .setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
                .setPositiveButton("Ok", null).show();
    }

    /**
     * Confirmation used by the cancel button only when the user is the job's boss and the status
     * is not Hired. The framework dialog uses the Material alert theme from Lollipop on and the
     * default theme below that.
     */
    private void showWarning(final String key, final String command)
    {
        android.app.AlertDialog.Builder dialog = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            dialog = new android.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else
        {
            dialog = new android.app.AlertDialog.Builder(this);
        }
        // Confirming sends the command and closes the screen; declining leaves the job as it is.
        dialog.setTitle("Cancel Job?")
                .setMessage("You MAY be charged a cancellation fee if you cancel more than 5 minutes AFTER the job has started (or you dont show up).\n\nStill want to cancel?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SendMessage(key, command);
                        close();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // rebinding the rows enables their buttons again
                        adapter.notifyDataSetChanged();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    Map<String, Bitmap> images;

    /**
     * Binds one job key to a row. It looks up the job, its profile and its specs in Globals, fills
     * an HTML info view, picks the visible buttons from the status and attaches click listeners
     * that capture that row's data.
     */
    public class RowAdapter extends ArrayAdapter
    {
        private List<String> rowList;
        private int resource;
        private LayoutInflater inflater;

        public RowAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            rowList = objects;
            this.resource = resource;
            inflater = ( LayoutInflater )ManageJobs.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RowAdapter.ViewHolder holder;


            // A recycled view is reused only when it was built for this very position; otherwise a
            // fresh row is inflated. For example, a view built for position 1 and offered again
            // for position 3 is dropped, and a new one is inflated with id 3. The same view
            // offered again for position 1 keeps its holder.
            if (convertView == null || ((ViewHolder)convertView.getTag()).id != position)
            {
                holder = new RowAdapter.ViewHolder();
                holder.id = position;

                convertView = inflater.inflate(R.layout.row_layout_manage_job, parent, false);
                holder.webViewInfo = convertView.findViewById(R.id.ivIcon);
                holder.name = convertView.findViewById(R.id.textViewName);
                holder.state = convertView.findViewById(R.id.textViewJobState);
                holder.buttonStart = convertView.findViewById(R.id.buttonStart);
                holder.buttonCancel = convertView.findViewById(R.id.buttonCancel);
                holder.buttonCompleted = convertView.findViewById(R.id.buttonComplete);
                holder.buttonOnBreak = convertView.findViewById(R.id.buttonOnBreak);
                holder.buttonResume = convertView.findViewById(R.id.buttonResume);
                holder.buttonTransfer = convertView.findViewById(R.id.buttonTransfer);
                holder.buttonAskPartialPayment= convertView.findViewById(R.id.buttonPartialPayment);
                convertView.setTag(holder);
            } else
            {
                holder = (RowAdapter.ViewHolder) convertView.getTag();
            }

            // Reads listItems directly; rowList was given the same list object in the constructor.
            String s = listItems.get(position).toString();

            try
            {
                String key = s;
                JSONObject jo = globals.getJobObject(key);
                JSONObject jp = globals.getUserProfileObject(key);
                JSONObject specs = globals.getSpecsObject(key);
                // All three lookups must succeed. Otherwise the row keeps its inflated or earlier
                // content and gets no new listeners.
                if (jo != null && jp != null && specs != null)
                {
                    String user_name = globals.GetJSONString(jp, "display_name");
                    String job_id = globals.GetJSONString(jo, "job_id");
                    String status = globals.GetJSONString(jo, "status", null);
                    String user_id = globals.GetJSONString(jp, "user_id");
                    globals.GetJSONString(specs, "sp0", "").trim();
                    String taxi_mode = globals.GetJSONString(jp, "REGULATED_MODE", "NO");
                    // imT starts from the user's own REGULATED_MODE and becomes "YES" if any boss
                    // profile in myBoss has it set. A boss entry without a "profile" object is
                    // skipped by its own catch, and the loop goes on.
                    String imT = globals.GetJSONString(globals.profile, "REGULATED_MODE", "NO");
                    for (String bossKey : globals.myBoss.keySet()) {
                        try {
                            JSONObject bossObject = (JSONObject) globals.myBoss.get(bossKey);
                            JSONObject bossProfile = bossObject.getJSONObject("profile");
                            String bossMode = globals.GetJSONString(bossProfile, "REGULATED_MODE", "NO");
                            if(bossMode.equals("YES"))
                            {
                                imT = "YES";
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // imT is reassigned in the loop, so it cannot be captured by the anonymous
                    // listeners below; this unchanged copy can.
                    String imTaxi = imT;

                    String m = status;
                    // When the job has an event stamp, it goes on a second line under the status.
                    if (jo.has("eventstamp")) {
                        m = status + "\n" + globals.GetJSONString(jo, "eventstamp", "");
                    }
                    holder.state.setText(m);

                    String info = "";
                    // Idle jobs get an empty info block; every other status is formatted by
                    // Globals.
                    if (!status.equals("Idle")) {
                        info = globals.formatStatus(getContext(), jo, null);
                    }

                    // The first picture's owner is taken from the job's user_id, then from its
                    // "from" field, and only then from the profile's user_id.
                    String from_id = "";
                    if (jo.has("user_id")) {
                        from_id = globals.GetJSONString(jo, "user_id");
                    } else if (jo.has("from")) {
                        from_id = globals.GetJSONString(jo, "from");
                    }
                    else
                    {
                        from_id = globals.GetJSONString(jp, "user_id");
                    }

                    String fleet_pic = null;
                    String boss_pic = null;
                    String user_pic =  null;
                    String boss_id = "";
                    String fleet_id = "";

                    // The info.html template gets the style.html text in place of {style}; the
                    // other placeholders are filled below.
                    String html = globals.readStringFile(getApplicationContext(),"info.html");
                    String style = globals.readStringFile(getContext(),"style.html");
                    html = html.replace("{style}",style);

                    String best_uri = "https://www.picserver.example/gPicFromID.php?id=" + from_id;
                    user_pic = "<img src='" + best_uri + "' width='auto' height='100px'/>";
                    boss_id = globals.GetJSONString(jo,"boss_id","");
                    if (boss_id.length() > 0)
                    {
                        // A boss_id of "0" counts as no boss, so boss_id becomes empty and no boss
                        // picture is built.
                        if(boss_id.equals("0")) boss_id = "";
                        if(boss_id.length() > 0)
                        {
                            best_uri = "https://www.picserver.example/gPicFromID.php?id=" + boss_id;
                            boss_pic = "<img src='" + best_uri + "' width='auto' height='100px'/>";
                        }
                    }
                    // A fleet id from the job wins over one from the profile, because the job is
                    // checked second. Blank or "0" values from either side are ignored. For
                    // example, profile fleet_owner_id "12" with job fleet_id "0" gives fleet_id
                    // "12".
                    if (jp.has("fleet_owner_id") || jo.has("fleet_id"))
                    {
                        if (jp.has("fleet_owner_id"))
                        {
                            String fid = jp.getString("fleet_owner_id");
                            if(fid != null)
                            {
                                fid = fid.trim();
                                if (fid.length() > 0 && !fid.equals("0"))
                                {
                                    fleet_id = fid;
                                }
                            }
                        }
                        if (jo.has("fleet_id"))
                        {
                            String fid = jo.getString("fleet_id");
                            if(fid != null)
                            {
                                fid = fid.trim();
                                if (fid.length() > 0 && !fid.equals("0"))
                                {
                                    fleet_id = fid;
                                }
                            }
                        }

                        if (fleet_id != null) {
                            fleet_id = fleet_id.trim();
                            if (fleet_id.equals("0")) fleet_id = "";
                            if (fleet_id.length() > 0)
                            {
                                best_uri = "https://www.picserver.example/gPicFromID.php?id=" + fleet_id;
                                fleet_pic = "<img src='" + best_uri + "' width='auto' height='100px'/>";
                            }
                        }
                    }

                    // Pictures fill the template in the order user, boss, fleet, skipping any
                    // whose id is the current user's. The first picture used goes into {IMAGE1}
                    // and later ones target {IMAGE2}. For example, when the user is the sender and
                    // both boss and fleet pictures exist, the boss picture takes {IMAGE1} and the
                    // fleet picture takes {IMAGE2}. When all three qualify, user and boss fill
                    // both slots, and the fleet replace finds nothing left to replace.
                    String replace = "{IMAGE1}";
                    if (!from_id.equals(globals.userID))
                    {
                        if (user_pic != null)
                        {
                            html = html.replace(replace, user_pic);
                            replace = "{IMAGE2}";
                        }
                    }
                    if (!boss_id.equals(globals.userID))
                    {
                        if(boss_pic != null)
                        {
                            html = html.replace(replace, boss_pic);
                            replace = "{IMAGE2}";
                        }
                    }

                    if (!fleet_id.equals(globals.userID))
                    {
                        if(fleet_pic != null)
                        {
                            html = html.replace(replace, fleet_pic);
                        }
                    }
                    // Unused picture slots and the review and link placeholders are blanked, so no
                    // braces show in the page.
                    html = html.replace("{IMAGE1}", "");
                    html = html.replace("{IMAGE2}", "");
                    html = html.replace("{INFO}", info);
                    html = html.replace("{TREVIEWS}", "");
                    html = html.replace("{REVIEWS}", "");
                    html = html.replace("{LINK}", "");

                    holder.webViewInfo.loadDataWithBaseURL("fake-url", "<html></html>", "text/html", "UTF-8", null);
                    holder.webViewInfo.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                    holder.webViewInfo.reload();
                    holder.name.setText(user_name + "(" + user_id + ")");

                    // Every button starts hidden and disabled except Cancel, and the status checks
                    // below switch on only what each state allows. INVISIBLE keeps a button's
                    // space, while GONE, used for some states, removes it.
                    holder.buttonCompleted.setEnabled(false);
                    holder.buttonCompleted.setVisibility(View.INVISIBLE);

                    holder.buttonStart.setEnabled(false);
                    holder.buttonStart.setVisibility(View.INVISIBLE);

                    holder.buttonOnBreak.setEnabled(false);
                    holder.buttonOnBreak.setVisibility(View.INVISIBLE);

                    holder.buttonResume.setEnabled(false);
                    holder.buttonResume.setVisibility(View.INVISIBLE);

                    holder.buttonCancel.setEnabled(true);
                    holder.buttonCancel.setVisibility(View.VISIBLE);

                    holder.buttonTransfer.setEnabled(false);
                    holder.buttonTransfer.setVisibility(View.INVISIBLE);

                    holder.buttonAskPartialPayment.setEnabled(false);
                    holder.buttonAskPartialPayment.setVisibility(View.INVISIBLE);

                    String profileID = globals.GetJSONString(jp,"user_id");
                    // amIBoss sets which side of the job the user is on. A boss never gets
                    // OnBreak, Resume, Transfer or partial payment, because each of those checks
                    // !boss.
                    boolean boss = globals.amIBoss(job_id,profileID);

                    // Hired offers Start. Transfer also needs a non-boss user with at least one
                    // fleet entry.
                    if (status.equals("Hired")) {
                        holder.buttonStart.setEnabled(true);
                        holder.buttonStart.setVisibility(View.VISIBLE);
                        if (!boss && (globals.myFleet.length() > 0))
                        {
                            holder.buttonTransfer.setEnabled(true);
                            holder.buttonTransfer.setVisibility(View.VISIBLE);
                        }
                    }
                    // A running job offers Complete to both sides. OnBreak goes only to a non-boss
                    // user, and partial payment goes only to a non-boss user whose myBoss map is
                    // empty.
                    if (status.equals("JobStarted") || status.equals("JobResumed")) {
                        holder.buttonCompleted.setEnabled(true);
                        holder.buttonCompleted.setVisibility(View.VISIBLE);
                        if (!boss)
                        {
                            holder.buttonOnBreak.setEnabled(true);
                            holder.buttonOnBreak.setVisibility(View.VISIBLE);
                            if(globals.myBoss.size() == 0)
                            {
                                holder.buttonAskPartialPayment.setEnabled(true);
                                holder.buttonAskPartialPayment.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    if (status.equals("OnBreak")) {

                        if (!boss) {
                            holder.buttonResume.setEnabled(true);
                            holder.buttonResume.setVisibility(View.VISIBLE);
                            if (globals.myBoss.size() == 0) {
                                holder.buttonAskPartialPayment.setEnabled(true);
                                holder.buttonAskPartialPayment.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Complete is removed entirely, so Cancel is the action left for answering a
                    // cancel request.
                    if (status.equals("JobCancelRequest"))
                    {
                        holder.buttonCancel.setEnabled(true);
                        holder.buttonCancel.setVisibility(View.VISIBLE);
                        holder.buttonCompleted.setEnabled(false);
                        holder.buttonCompleted.setVisibility(View.GONE);
                        if (!boss)
                        {
                            if (globals.myBoss.size() == 0)
                            {
                                holder.buttonAskPartialPayment.setEnabled(true);
                                holder.buttonAskPartialPayment.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // The reverse of the cancel request: Cancel is removed and Complete stays.
                    if (status.equals("JobCompleteRequest"))
                    {
                        holder.buttonCompleted.setEnabled(true);
                        holder.buttonCompleted.setVisibility(View.VISIBLE);
                        holder.buttonCancel.setEnabled(false);
                        holder.buttonCancel.setVisibility(View.GONE);
                        if (!boss)
                        {
                            if (globals.myBoss.size() == 0)
                            {
                                holder.buttonAskPartialPayment.setEnabled(true);
                                holder.buttonAskPartialPayment.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // This check runs after every status branch, so it hides the partial payment
                    // button even where a branch above showed it.
                    if(imTaxi.equals("YES") || taxi_mode.equals("YES"))
                    {   // turn off ability to ask for partial payment if im a taxi (or job is a taxi job)
                        holder.buttonAskPartialPayment.setVisibility(View.GONE);
                        holder.buttonAskPartialPayment.setEnabled(false);
                    }

                    // Finishes this screen first, then opens TransferJob with the captured job
                    // object's job_id as the "data" extra.
                    holder.buttonTransfer.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view) {
                            finish();
                            Intent r = new Intent(thisActivity, TransferJob.class);
                            try {
                                String job_id = jo.getString("job_id");
                                r.putExtra("data", job_id);
                                startActivity(r);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    // Collects what AskPartialPayment needs: the profile's display name, and the
                    // payer id, which is the job's boss_id or else the profile's user_id. It also
                    // adds the job's purpose and the specs' CURRENCY, or the default text when
                    // specs has none. The user's customer id is added only when at least two
                    // characters remain after trimming; otherwise that extra is left out.
                    holder.buttonAskPartialPayment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                            try {
                                Intent intent = new Intent(thisActivity, AskPartialPayment.class);

                                String display_name = globals.GetJSONString(jp, "display_name", " ");
                                intent.putExtra("display_name", display_name);

                                String boss_id = "";
                                String purpose = "";

                                String currency = "USD - United States dollar United States"; // default

                                if (jo.has("boss_id"))
                                {
                                    boss_id = globals.GetJSONString(jo, "boss_id");
                                }
                                else
                                if (jp.has("user_id"))
                                {
                                    boss_id = globals.GetJSONString(jp, "user_id");
                                }

                                if(jo.has("purpose"))
                                {
                                    purpose = globals.GetJSONString(jo,"purpose" ," ");
                                }

                                if(specs.has("CURRENCY"))
                                {
                                    currency = globals.GetJSONString(specs,"CURRENCY", "USD - United States dollar United States");
                                }

                                String customer_ID = null;
                                if(globals.profile.has("STRIPE_CUSTOMER_ID"))
                                {
                                    customer_ID = globals.GetJSONString(globals.profile,"STRIPE_CUSTOMER_ID",null);
                                    if(customer_ID != null)
                                    {
                                        customer_ID = customer_ID.trim();
                                        if(customer_ID.length() < 2)
                                        {
                                            customer_ID = null;
                                        }
                                    }
                                }

                                intent.putExtra("user_id", boss_id);
                                intent.putExtra("job_id", job_id);
                                intent.putExtra("purpose", purpose);
                                intent.putExtra("CURRENCY", currency);
                                if(customer_ID != null)
                                {
                                    intent.putExtra("STRIPE_CUSTOMER_ID",customer_ID);
                                }

                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    holder.buttonStart.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(globals.connected == 0)
                            {
                                ShowErrorDialog();
                            }
                            else
                            {
                                SendMessage(key, "JobStarted");
                                // Only Start is disabled after sending, so it cannot be pressed
                                // twice while the row still shows the old status.
                                holder.buttonStart.setEnabled(false);
                            }
                        }
                    });

                    holder.buttonCancel.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(globals.connected == 0)
                            {
                                ShowErrorDialog();
                            }
                            else
                            {
                                // Every row button is disabled before a path is chosen, so a
                                // second tap cannot send twice; declining the boss confirmation
                                // rebinds the rows. A Hired job is cancelled at once, a later job
                                // asks a boss to confirm, and a non-boss user is sent to Expense
                                // with the key and the JobCancelled command.
                                holder.buttonCompleted.setEnabled(false);
                                holder.buttonCancel.setEnabled(false);
                                holder.buttonStart.setEnabled(false);
                                holder.buttonOnBreak.setEnabled(false);
                                holder.buttonResume.setEnabled(false);

                                if (status.equals("Hired"))
                                {
                                    SendMessage(key, "JobCancelled");
                                    close();
                                } else if (boss)
                                {
                                    showWarning(key, "JobCancelled");
                                } else
                                {
                                    // not boss - go to expense screen
                                    Intent r = new Intent(thisActivity, Expense.class);
                                    r.putExtra("key", key);
                                    r.putExtra("cmd", "JobCancelled");
                                    startActivity(r);
                                    close();
                                }
                            }
                        }
                    });

                    holder.buttonCompleted.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(globals.connected == 0)
                            {
                                ShowErrorDialog();
                            }
                            else
                            {
                                // A boss only asks for completion with JobCompleteRequest. A
                                // non-boss user completes directly when either side is in
                                // regulated mode, and otherwise goes to Expense carrying the
                                // JobCompleted command. The screen closes in every case.
                                if (boss)
                                {
                                    SendMessage(key, "JobCompleteRequest");
                                } else
                                {
                                    if(imTaxi.equals("YES") || taxi_mode.equals("YES"))
                                    {
                                        // NOT A BOSS AND I AM A TAXI OR JOB IS REGULATED - GO STRAIGHT TO JOB COMPLETE
                                        SendMessage(key, "JobCompleted");
                                    }
                                    else
                                    {
                                        // bring up expense screen
                                        Intent r = new Intent(thisActivity, Expense.class);
                                        r.putExtra("key", key);
                                        r.putExtra("cmd", "JobCompleted");
                                        startActivity(r);
                                    }
                                }
                                holder.buttonCompleted.setEnabled(false);
                                holder.buttonCancel.setEnabled(false);
                                holder.buttonStart.setEnabled(false);
                                holder.buttonOnBreak.setEnabled(false);
                                holder.buttonResume.setEnabled(false);
                                close();
                            }
                        }
                    });
                    holder.buttonOnBreak.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(globals.connected == 0)
                            {
                                ShowErrorDialog();
                            }
                            else
                            {
                                SendMessage(key, "OnBreak");
                                // Only OnBreak is disabled after sending, as with Start above.
                                holder.buttonOnBreak.setEnabled(false);
                            }
                        }
                    });
                    holder.buttonResume.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if(globals.connected == 0)
                            {
                                ShowErrorDialog();
                            }
                            else
                            {
                                SendMessage(key, "JobResumed");
                                holder.buttonResume.setEnabled(false);
                            }
                        }
                    });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return convertView;
        }
        /**
         * Caches a row's views. id records the list position the row was inflated for, and getView
         * compares it before reusing the row.
         */
        class ViewHolder
        {
            private int id;
            private WebView webViewInfo;
            private TextView name;
            private TextView state;
            private Button buttonStart;
            private Button buttonCancel;
            private Button buttonCompleted;
            private Button buttonOnBreak;
            private Button buttonResume;
            private Button buttonTransfer;
            private Button buttonAskPartialPayment;
        }
    }
}
