/*
 * Lets the user pick skills from a category tree, record years of experience for each, edit a bio
 * and send the result to the server. On create it sends a GetSkills command through Globals. The
 * broadcast receiver waits for the GetSkills reply, stores its skills object and bio, and builds
 * the tree from the semicolon-separated Globals.categories string. Selections are held twice, as
 * the tree's selected nodes and as the selectedSkills map of name to years, and getSel brings the
 * map back in line with the tree after each change. Pressing OK checks the choice, sends a
 * SetSkills command with the flattened names, the bio and the years map, then finishes.
 */
package com.weltanor.app.ninjatowing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Globals.NodeClicked so the shared Globals instance can hand tree-node clicks to
 * OnClickedNode.
 */
public class UpdateSkills extends AppCompatActivity implements Globals.NodeClicked {


    Globals globals = Globals.getInstance();
    boolean done = false;
    /**
     * Skills object from the server's GetSkills reply; while it is null, isSkill, findSkill and
     * getSkill report no match.
     */
    JSONObject skills = null;
    /**
     * Cleared in onStop so the 100 ms tick loop stops rescheduling itself.
     */
    boolean keepTicking = true;

    /**
     * Skill name to years of experience as text. Keys are the full leaf text, with any
     * parenthesised suffix, when filled by createMenu or getSel(true), and the part before " ("
     * when getSel(false) runs. Sent as the dict field of SetSkills.
     */
    public HashMap<String,Object> selectedSkills = new HashMap<> ();

    /**
     * Handles broadcasts from the service; it is registered in onStart and unregistered in onPause
     * and onStop.
     */
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The payload is a JSON string with event and data fields; a payload that does not
            // parse gives a null object and is ignored.
            String result = intent.getStringExtra ("datafromSvc");
            JSONObject obj = globals.GetJsonObject (result);
            if (obj != null) {
                String data = globals.GetJSONString (obj,"data");
                String event = globals.GetJSONString (obj,"event");
                globals.Log("applog","SHOW APPLICANTS event=" + event);
                if (event.equals ("NewJob")) {
                    globals.ServiceSendMissedMessages();
                }

                if (event.equals ("Employ")) {
                    globals.Log("applog","MAIN: JOB BROADCAST RECEIVED - STARTING APPLY FOR JOB");
                    // The whole message, not only its data field, is passed on to ApplyForJob.
                    Intent intent1 = new Intent(getApplicationContext(), ApplyForJob.class);
                    intent1.putExtra("data", obj.toString());
                    startActivity(intent1);
                }



                if (event.equals ("GetSkills")) {
                    data = globals.GetJSONString (obj,"data");
                    // data is itself a JSON string that may hold skills and bio; if it fails to
                    // parse, the exception is caught and the tree is still built from whatever
                    // skills already holds.
                    JSONObject so =globals.GetJsonObject (data);
                    try {
                        if (so.has("skills")) {
                            skills = so.getJSONObject("skills");
                        }
                        if (so.has("bio")) {
                            textBio.setText (so.getString("bio"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The tree is built only after skills is set, because createMenu preselects
                    // each leaf whose name matches a stored skill.
                    TreeNode root = createMenu();
                    tView = new AndroidTreeView(thisActivity, root);
                    tView.setDefaultAnimation(true);
                    containerView.addView(tView.getView());
                    tView.setDefaultNodeClickListener (nodeClickListener);

                    // With selection mode on, getSelected reports the preselected leaves, so the
                    // summary starts with the server's skills.
                    tView.setSelectionModeEnabled (true);

                    // getSel(true) keys on the full leaf text, the same keys createMenu used, so
                    // the years from the server are kept.
                    textViewSkills.setText (getSel(true));

                }

            }
        }

    };



    EditText textBio;
    ViewGroup containerView;
    Button buttonClear;
    Button buttonOK;
    TextView textViewSkills;
    /**
     * Kept for the receiver, where this refers to the anonymous BroadcastReceiver.
     */
    Activity thisActivity;
    Handler handler,UIhandler;
    /**
     * Null until the GetSkills reply arrives; the button handlers and tick check for this before
     * using it.
     */
    private AndroidTreeView tView;
    String category;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globals.Log("applog","CATEGORY CREATE");
        setContentView(R.layout.activity_update_skills);

        // Routes node clicks from Globals to OnClickedNode; tick sets this again every 100 ms.
        globals.TreeNodeClickedCallBack = this;


        containerView = findViewById(R.id.container);
        textBio = findViewById(R.id.editTextBio);
        buttonOK = findViewById(R.id.buttonOK);
        buttonClear = findViewById(R.id.buttonClear);
        textViewSkills = findViewById (R.id.textViewSkills);
        UIhandler = new Handler(getApplication().getMainLooper());
        thisActivity = this;
        textBio.setText ("");

        category = null;


        if (savedInstanceState != null) {
            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state)) {
                tView.restoreState(state);
            }
        }



        // skills cannot be edited if this user or any of the bosses is in regulated mode
        boolean allowEditSkills = true;
        if (globals.GetJSONString (globals.profile,"REGULATED_MODE","NO").equals ("YES")) {
            allowEditSkills = false;
        }
        // A boss entry without a profile object throws and is skipped, so the remaining bosses are
        // still checked.
        for (String key : globals.myBoss.keySet ()) {
            try {
                JSONObject bossobj = (JSONObject) globals.myBoss.get (key);
                JSONObject p = bossobj.getJSONObject("profile");
                if (globals.GetJSONString (p,"REGULATED_MODE","NO").equals ("YES")) {
                    allowEditSkills = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace ();
            }
        }


        // Regulated mode only hides Clear and disables OK; the tree is built the same way either
        // way.
        if (allowEditSkills) {
            buttonClear.setVisibility(View.VISIBLE);
            buttonOK.setEnabled(true);
        } else {
            buttonClear.setVisibility(View.GONE);
            buttonOK.setEnabled(false);
        }



        buttonClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // the tree is built when the server's skills arrive
                if (tView == null) return;
                // Deselecting everything makes getSel drop every entry from selectedSkills, so
                // recorded years are lost too.
                tView.deselectAll ();
                textViewSkills.setText (getSel(true));
                Toast toast = Toast.makeText(getApplicationContext(), "Cleared", Toast.LENGTH_SHORT);
                // Reaches into the toast's default layout to enlarge its text to
                // globals.toastFontSize; each toast on this screen repeats this.
                ViewGroup group = (ViewGroup) toast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setTextSize(globals.toastFontSize);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tView == null) return;
                // Counts only tree selections; the regulated skills that flatten appends do not
                // count toward the limit of 20.
                int selected = tView.getSelected ().size ();
                // flatten(false) quotes each selectedSkills key in HashMap order and appends
                // regulated skills, giving a string such as "Welding" "Rigging" followed by any
                // regulated entries.
                String skills = flatten(false);
                String bio = textBio.getText().toString();
                bio = globals.cleanString(bio);


                // Empty here means there is neither a selected skill nor a regulated one.
                if (skills.trim().length() == 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Please select at least 1 skill", Toast.LENGTH_SHORT);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(globals.toastFontSize);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }


                if (selected > 20) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Please select up to 20 skills only", Toast.LENGTH_SHORT);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(globals.toastFontSize);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // With no connection nothing is sent and the screen stays open.
                if (globals.connected == 0)   {
                    ShowErrorDialog();
                    return;
                }


                try {
                    JSONObject obj = new JSONObject ();
                    // Built after flatten, so it also holds any regulated skills that getRegulated
                    // put in with 0 years.
                    JSONObject dic = new JSONObject (selectedSkills);

                    obj.put("cmd", "SetSkills");
                    obj.put("from", globals.userID);
                    obj.put("skills", skills);
                    obj.put("bio",bio);
                    obj.put("dict",dic);

                    String jsonString = obj.toString();
                    globals.ServiceSendToSocket(jsonString);

                } catch (Exception ex) {
                    ex.printStackTrace ();
                }

                // Finishes even when building or sending the command threw.
                finish ();
            }
        });

        // Requests the stored skills; the tree appears only when the receiver gets the GetSkills
        // reply.
        try {
            JSONObject obj = new JSONObject ();
            obj.put("cmd", "GetSkills");
            obj.put("from", globals.userID);
            String jsonString = obj.toString();
            globals.ServiceSendToSocket(jsonString);
        } catch (Exception ex) {
            ex.printStackTrace ();
        }




        // Polls every 100 ms until onStop clears keepTicking.
        handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tick ();
                if (keepTicking)
                    handler.postDelayed(this, 100);
            }
        }, 100);

    }

    /**
     * Each pass handles one pending change: if globals.treeSelectionChanged is 3, three ticks each
     * decrement it and refresh the summary. Changes stay pending until the tree exists.
     */
    public void tick () {
        globals.TreeNodeClickedCallBack = this;

        if (globals.treeSelectionChanged != 0 && tView != null) {
            globals.treeSelectionChanged--;
            textViewSkills.setText(getSel(true));
        }

    }




    /**
     * Makes selectedSkills match the tree's selected leaves, then returns flatten(newLine). New
     * selections get years "0" and existing entries keep theirs. With newLine true the key is the
     * leaf's full text, such as Welding (MIG); with false it is the part before " (", here
     * Welding. Folder nodes hold icon items, not strings, so they are skipped.
     */
    public String getSel (boolean newLine) {
        HashMap<String, Object> curSkill = new HashMap<>();
        List<TreeNode> select = tView.getSelected ();
        String total = "";
        // collect the currently selected nodes, then sync selectedSkills with them
        for (int i = 0; i<select.size(); i++) {
            TreeNode t  = select.get(i);
            Object obj = t.getValue ();
            try {
                if (obj instanceof  String) {
                    String str = (String) obj;
                    if (newLine) {
                        curSkill.put (str,"0");
                        str += "\n";
                    } else {
                        String [] split = str.split (" [(]");
                        str = split [0];
                        str = "\"" + str + "\"";
                        curSkill.put (split [0].toString (),"0");
                    }

                    total += str + " ";
                }
            } catch (Exception ex) {

            }
        }

        for (String t : curSkill.keySet ()) {
            if (!selectedSkills.containsKey (t)) {
                selectedSkills.put(t,"0");
            }
        }
        boolean gotone = false;
        // Removing during a for-each over the key set would throw ConcurrentModificationException,
        // so each removal breaks out and the scan restarts until a full pass removes nothing.
        do {
            gotone = false;
            for (String t: selectedSkills.keySet()) {
                if (!curSkill.containsKey (t)) {
                    gotone = true;
                    selectedSkills.remove (t);
                    break;
                }
            }
        } while (gotone);

        // now selectedSkills are just good ones.

        return (flatten (newLine));
    }

    /**
     * Builds the text from selectedSkills in HashMap order. With newLine true each entry becomes a
     * line, so Welding with "3" gives "Welding 3 Years Experience" and a newline. With false each
     * key is quoted and regulated skills are appended, which also puts them into selectedSkills.
     */
    public String flatten (boolean newLine) {
        String total = "";
        for (String t : selectedSkills.keySet ()) {
            String name = "";
            String val = selectedSkills.get(t).toString ().trim ();
            if (newLine)
                name = t + " " + val + " Years Experience\n";
            else
                name = "\"" + t + "\"";
            total += name + " ";
        }

        if (newLine == false) {
            total += getRegulated();
        }
        return (total);
    }

    /**
     * Walks every key of skills, not only s0, s1 and so on, and compares sk with the first word of
     * each value, so a value "Welding 3" matches Welding.
     */
    public boolean isSkill (String sk) {
        if (skills == null) return (false);
        Iterator<?> keys = skills.keys();
        boolean yes = false;
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                String skill = (String) skills.get(key);
                String[] split = skill.split(" ");
                String s = split[0];
                if (sk.equals(s)) {
                    yes = true;
                    break;
                }
            } catch (JSONException ex) {
                ex.printStackTrace ();
            }
        }
        return (yes);
    }

    // regulated categories are marked with '!' and are always included when the user has that skill
    public String getRegulated () {
        String regs = "";
        String categories = globals.categories;
        // Each entry marked with '!' is reduced to the first word of its last ':' segment before
        // any " (": Vehicles:Heavy Tow (rated)! gives Heavy. That word is quoted into the result
        // and put into selectedSkills with years 0 when isSkill finds it.
        String [] split = categories.split (";");
        for (int h=0; h<split.length; h++) {
            if (split [h].contains("!")==true) {
                String [] split1 = split [h].split (":");
                if( split1.length > 0) {
                    split1 = split1 [split1.length-1].split (" [(]");
                    split1 = split1 [0].split (" ");
                    String item = split1 [0];
                    if (isSkill (item)==true) {
                        regs += "\"" + item + "\" ";
                        selectedSkills.put (item,"0");
                    }
                }
            }
        }
        return (regs);
    }

    /**
     * Called through Globals for a clicked node. lastSkill records which skill the dialog's answer
     * belongs to, and the dialog opens only for a skill not yet in selectedSkills, so clicking a
     * recorded skill again keeps its years.
     */
    @Override
    public void OnClickedNode(TreeNode node) {
        if (node != null) {
            lastSkill = node.getValue().toString ();
            if (selectedSkills.containsKey (lastSkill)==false) {
                getExperience (node);
            }
        }

    }
    public String lastSkill;

    /**
     * Closes the soft keyboard if a view has focus; SetYears calls this once the years are stored.
     */
    public void HideKeyboard () {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Stores the years under lastSkill, not under node, then getSel refreshes the summary. The
     * entry survives only if that skill's node is still selected, since getSel drops keys that are
     * not selected in the tree.
     */
    public void SetYears (TreeNode node, String yrs) {
        years = yrs;
        selectedSkills.put (lastSkill,yrs);
        textViewSkills.setText(getSel(true));
        HideKeyboard();
    }

    public String years;

    /**
     * Asks for years in a dialog. An empty entry keeps the dialog open and shows a toast; anything
     * else closes it and passes the trimmed text to SetYears. The text is not checked to be a
     * number.
     */
    public void getExperience (TreeNode node) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        final View mView = getLayoutInflater().inflate(R.layout.dialog_experience, null);
        final Button OK = mView.findViewById(R.id.buttonOK);
        final EditText editExperience = mView.findViewById (R.id.editTextYears);


        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        OK.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                years = editExperience.getText().toString ().trim();

                if (years.length() == 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Please enter number of years experience you have for this skill", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                dialog.cancel();
                SetYears (node, years);
            }
        });
        dialog.show();
    }



    /**
     * Shown when OK is pressed while globals.connected is 0; its button only dismisses it.
     */
    public void ShowErrorDialog() {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("WARNING - OPERATION NOT PERFORMED!")
                .setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * The receiver gets only broadcasts with action to.activity.
     */
    public void register () {
        globals.Log("applog","\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        IntentFilter it = new IntentFilter();
        it.addAction("to.activity");
        registerReceiver(myStartedServiceReceiver, it);
    }


    public void OnResume (){
        globals.Log("applog","SHOW APPLICANTS -------------->>>>>>>>>>On RESUME ");
        super.onResume();
        register ();
    }

    @Override
    protected void onStart () {
        super.onStart();
        globals.Log("applog","SHOW APPLICANTS ----------->>>>>>OnStart....");
        register ();
    }
    /**
     * Stops the tick loop and clears the Globals callback so node clicks no longer reach this
     * finishing activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        keepTicking = false;
        globals.Log("applog","SHOW APPLICANTS ----------------->>OnStop - disconnecting google api....");
        unregister ();
        globals.TreeNodeClickedCallBack = null;

        finish ();

    }
    /**
     * onPause and onStop both call this, so the second call finds the receiver already
     * unregistered; the exception that call throws is caught and logged here.
     */
    public void unregister () {
        globals.Log("applog","\n\nSHOW APPLICANTS ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");
        try {
            unregisterReceiver(myStartedServiceReceiver);
        } catch (Exception ex) {
            globals.Log("applog","REGISTERING EXCEPTION " + ex.getMessage ());
        }
    }

    /**
     * Leaving the foreground closes the screen, so selections that were not sent with OK are
     * dropped.
     */
    @Override
    public void onPause() {
        globals.Log("applog","SHOW APPLICANTS  ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        unregister ();
        finish ();
    }




    /**
     * Runs on any node click, folders included, to refresh the summary.
     */
    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            textViewSkills.setText (getSel(true));
        }
    };

    /**
     * Scans keys s0, s1 and so on in order and stops at the first missing index, so with only s0
     * and s2 present just s0 is checked. Matches sk against the first word of each value.
     */
    boolean findSkill (String sk)
    {
        boolean ret = false;

        if (skills != null) {
            int i = 0;
            do {
                String key = "s" + i++;
                if (skills.has(key) == false)
                    break;
                try {
                    String skill = skills.getString(key);
                    String[] split = skill.split(" ");
                    String s = split[0];
                    if (sk.equals(s))
                        return (true);
                } catch (Exception ex) {
                    ex.printStackTrace ();
                    continue;
                }
            } while (true);
        }


        return (ret);
    }

    /**
     * Same scan as findSkill, but returns the whole stored value, such as "Welding 3", or null
     * when nothing matches.
     */
    String getSkill (String sk)
    {
        if (skills != null) {
            int i = 0;
            do {
                String key = "s" + i++;
                if (skills.has(key) == false)
                    break;
                try {
                    String skill = skills.getString(key);
                    String[] split = skill.split(" ");
                    String s = split[0];
                    if (sk.equals(s))
                        return (skills.getString (key));
                } catch (Exception ex) {
                    ex.printStackTrace ();
                    continue;
                }
            } while (true);
        }


        return (null);
    }

    /**
     * Builds the category tree. Each ';' entry is split on ':' into a path, and each segment is
     * named by its text before " (". Entries containing '!' are left to getRegulated. Segments
     * before the last become folders that cannot be selected, and the last becomes a selectable
     * leaf whose value keeps the full segment text.
     */
    public TreeNode createMenu() {
        HashMap<String, Object> menuMap = new HashMap<>();


        TreeNode root = new TreeNode (new IconTreeItemHolder.IconTreeItem(R.string.ic_sd_storage, "Root"))
                .setViewHolder(new ProfileHolder(this));

        HashMap<String, Object> r = new HashMap<>();
        menuMap.put("Root", r);
        menuMap.put("node", root);


        String categories = globals.categories;
        String [] split = categories.split (";");
        for (int h=0; h<split.length; h++) {
            if (split [h].contains("!")==true)
                continue;


            String [] split1 = split [h].split (":");
            // menuMap nests one map per level, keyed by segment name; each map's "node" entry
            // holds the node most recently created at that level, starting with root in menuMap.
            HashMap<String, Object> itemMap = menuMap;
            TreeNode t = root;
            int a = 0;
            do {
                if( a == split1.length)
                    break;

                String temp = split1[a];
                String [] a1 = temp.split (" [(]");
                String item = a1 [0];

                // For a segment already seen, t becomes the current map's "node" entry and the
                // walk descends into that segment's map.
                if (itemMap.containsKey (item)) {
                    t = (TreeNode) itemMap.get ("node");
                    itemMap = (HashMap<String, Object>) itemMap.get (item);


                } else {
                    HashMap<String, Object> m = new HashMap<>();
                    itemMap.put(item, m);
                    TreeNode t1;
                    // Any segment before the last becomes a folder: A:B:C gives folders A and B
                    // and a leaf C.
                    if ((a+1) < split1.length) {

                        t1 = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, item))
                                .setViewHolder(new HeaderHolder(this));
                        t1.setSelectable(false);
                    } else {
                        // next can only be the final item in the array
                        t1 = new TreeNode(temp)
                                .setViewHolder(new SelectableItemHolder (this));

                        t1.setViewHolder(new SelectableItemHolder (this));
                        t1.setSelectable (true);
                        // A leaf whose name matches a stored skill starts out selected, and its
                        // years come from the second word of the stored value: "Welding 3" puts 3
                        // under the full leaf text, and a value with no second word gives an empty
                        // string.
                        if (findSkill (item) == true) {
                            String sk = getSkill (item);
                            if (sk != null) {
                                String a2 [] = sk.split (" ");
                                String v = "";
                                if (a2.length > 1)
                                    v = a2 [1];
                                selectedSkills.put(temp, v);
                            }

                            t1.setSelected (true);
                        }
                    }
                    // Updates this level's "node" entry; later entries that reach this level
                    // through a segment already seen attach their new children to it.
                    itemMap.put ("node",t1);
                    if( t != null)
                        t.addChildren(t1);
                    t = t1;
                    itemMap = m;
                }

                a++;
            } while (true);
        }
        return root;
    }



}
