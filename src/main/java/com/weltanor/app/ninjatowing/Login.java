/*
 * Runs the login screen. On start it prefills the username and password fields from the
 * "WeltaNorPref" shared preferences. A valid button press copies the trimmed credentials into the
 * shared Globals singleton, asks it to connect the service, and shows a progress bar, a toast and
 * a modal dialog. The activity registers itself with Globals as its CallToMyClient, so
 * ClientConnected ends the screen with RESULT_OK and ClientDisconnected unlocks the form to allow
 * a retry. The back key always shuts the app down, and so do onStop or onPause while
 * globals.connected is 0: each stops the service and kills the process.
 */
package com.weltanor.app.ninjatowing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class Login extends AppCompatActivity implements Globals.CallToMyClient {

    /**
     * Shared singleton holding credentials, preferences, connection flags and service controls;
     * this activity reads and writes it rather than keeping that state itself.
     */
    Globals globals = Globals.getInstance();
    EditText Editusername, Editpassword;
    Button ButtonLogin, ButtonWeb;
    /**
     * UIhandler is bound to the main looper, so view changes posted through it run on the UI
     * thread whichever thread calls TurnOn or the client callbacks.
     */
    Handler UIhandler, handler;
    ProgressBar progress;
    public TextView textAppName;
    /**
     * Created lazily by showLoadingDialog and set back to null by hideLoadingDialog, so null means
     * no dialog has been built since the last hide.
     */
    ProgressDialog  mProgressDialog;

    Activity  thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags a login attempt as started in the shared state; onStop, onPause and onBackPressed
        // reset it to 0.
        globals.loginStarted = 1;
        globals.Log("appdev", "LOGIN CREATE");
        setContentView(R.layout.login);
        thisActivity = this;

        // Registers this activity as the callback target, which is how ClientConnected,
        // ClientDisconnected and ClientEvent below come to be called.
        globals.ClientInterface(this);
        UIhandler = new Handler(getApplication().getMainLooper());

        Editusername = findViewById(R.id.editTextUserName);
        Editpassword = findViewById(R.id.editTextPassword);
        ButtonLogin = findViewById(R.id.buttonLogin);
        ButtonWeb = findViewById(R.id.buttonWeb);
        progress = findViewById(R.id.progressBar);

        textAppName = findViewById(R.id.textViewAppName);

        // The preferences and their editor are opened here and kept on globals, so the credentials
        // read below come from the same file other code uses.
        globals.pref = getApplicationContext().getSharedPreferences("WeltaNorPref", MODE_PRIVATE);
        globals.editor = globals.pref.edit();
        String un = globals.pref.getString("un", null);
        String pw = globals.pref.getString("pw", null);

        // Saved values of three or fewer characters are not prefilled, while the login button
        // accepts exactly three. For example, a stored "abc" can log in but leaves the field empty
        // here.
        if (un != null && un.length() > 3) Editusername.setText(un);
        if (pw != null && pw.length() > 3) Editpassword.setText(pw);

        // Starts with the form unlocked and the progress bar hidden; with globals.autoLogin set,
        // the modal dialog covers the form until a callback or lifecycle method hides it.
        TurnOn(2);
        if(globals.autoLogin) showLoadingDialog();

        ButtonLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimming happens before the length check, so "  ab " counts as 2 characters and
                // goes to the rejection branch.
                globals.username = Editusername.getText().toString().trim();
                globals.password = Editpassword.getText().toString().trim();
                if (globals.username.length() >= 3 && globals.password.length() >= 3) {
                    // Locks the fields and button so a second tap cannot start another connect
                    // while this one is pending.
                    TurnOn(1);
                    globals.Log("appdev", "un="+globals.username+" pw=***");
                    // The press does not wait for a result; the screen only leaves this waiting
                    // state through ClientConnected, ClientDisconnected or a lifecycle method.
                    globals.ServiceConnect();
                    progress.setVisibility(ProgressBar.VISIBLE);

                    Toast toast = Toast.makeText(getApplicationContext(), "connecting please wait...", Toast.LENGTH_SHORT);
                    // The text size is changed by taking the first child of the toast's default
                    // view as its TextView, which depends on that default toast layout.
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(globals.toastFontSize);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    showLoadingDialog();

                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "invalid username/password", Toast.LENGTH_SHORT);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(globals.toastFontSize);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    hideLoadingDialog();

                }

            }
        });

        ButtonWeb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the registration page in whatever app handles ACTION_VIEW for the URL,
                // typically a browser.
                String url = "https://www.portal.example/wp-login.php?action=register";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });

        // Shows the application label from the package manager.
        String appLabel = getApplicationInfo().loadLabel(getPackageManager()).toString().trim();
        textAppName.setText(appLabel);



    }

    /**
     * Keeps at most one dialog: it builds one on first call, re-shows an existing hidden one and
     * does nothing if one is already showing. Calls from autoLogin and the button therefore never
     * stack dialogs, and any exception is only logged.
     */
    public synchronized void showLoadingDialog() {
        try {

            if ( mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Please Wait...");
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }
            else if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } catch (Exception e) {
            globals.getInstance().Log("Base showLoadingDialog", "error is " + e.toString());
        }
    }

    /**
     * Acts only when a dialog is showing: it hides and cancels it, then drops the reference so the
     * next show builds a fresh one. A dialog that exists but is not showing keeps its reference.
     */
    public synchronized void hideLoadingDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.hide();
                mProgressDialog.cancel();
                mProgressDialog = null;

            }
        } catch (Exception e) {
            globals.getInstance().Log("Base hideLoadingDialog", "error is " + e.toString());

        }
    }




    @Override
    public void onBackPressed() {
        globals.Log("appdev", "LOGIN ------ BACK PRESSED  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ BACK PRESSED  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ BACK PRESSED  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ BACK PRESSED  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        // Back exits the app whether or not a connection exists. It resets the shared counters,
        // disconnects and stops the service through Globals and through stopService, then ends the
        // process with both killProcess and System.exit.
        globals.loginStarted = 0;
        globals.justACounter = 0;
        globals.Log("appdev", "LOGIN ----------------->>OnStop exiting app because no connection");
        globals.Log("appdev", "LOGIN ----------------->>OnStop exiting app because no connection");
        globals.Log("appdev", "LOGIN ----------------->>OnStop exiting app because no connection");

        globals.ServiceDisConnect();
        globals.ServiceStop();
        hideLoadingDialog();
        stopService(new Intent(thisActivity, MyService.class));
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }



    @Override
    protected void onStop() {
        super.onStop();
        globals.Log("appdev", "LOGIN ------ OnStop  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ OnStop  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ OnStop  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ OnStop  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ OnStop  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        // Resetting loginStarted here means a later return to this screen goes through onCreate
        // again, which sets it back to 1.
        globals.loginStarted = 0;
        globals.justACounter = 0;

        // without a connection the app is shut down entirely
        if (globals.connected == 0) {
            globals.Log("appdev", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("appdev", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("appdev", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("appdev", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.ServiceDisConnect();
            globals.ServiceStop();
            stopService(new Intent(thisActivity, MyService.class));
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        hideLoadingDialog();


    }


    @Override
    protected void onPause() {
        super.onPause();
        globals.Log("appdev", "LOGIN ------ OnPause  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ OnPause  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ OnPause  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ OnPause  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ OnPause  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ OnPause  --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        // Same shutdown check as onStop, but loginStarted is reset only after the check, so the
        // exit path leaves it unchanged before killing the process.
        globals.justACounter = 0;
        if (globals.connected == 0) {
            globals.Log("appdev", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("appdev", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("appdev", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.Log("appdev", "LOGIN ----------------->>OnStop exiting app because no connection");
            globals.ServiceDisConnect();
            globals.ServiceStop();
            stopService(new Intent(thisActivity, MyService.class));
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        globals.loginStarted = 0;
        hideLoadingDialog();
    }



    // 0: inputs locked, no progress; 1: inputs locked, progress shown; otherwise: inputs enabled
    public void TurnOn(int en) {
        // Each state is posted to UIhandler rather than applied directly, so callers on any thread
        // can use it, and the change takes effect on a later main-loop pass. Any value other than
        // 0 or 1, such as the 2 passed from onCreate, unlocks the form.
        if (en == 0) {
            UIhandler.post(new Runnable() {
                @Override
                public void run() {
                    Editusername.setEnabled(false);
                    Editpassword.setEnabled(false);
                    ButtonLogin.setEnabled(false);
                    progress.setVisibility(ProgressBar.GONE);
                }
            });
        } else if (en == 1) {
            UIhandler.post(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(ProgressBar.VISIBLE);
                    Editusername.setEnabled(false);
                    Editpassword.setEnabled(false);
                    ButtonLogin.setEnabled(false);
                }
            });
        } else {
            UIhandler.post(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(ProgressBar.GONE);
                    Editusername.setEnabled(true);
                    Editpassword.setEnabled(true);
                    ButtonLogin.setEnabled(true);
                }
            });
        }

    }


    @Override
    public boolean CheckGPSPermission(){
        // Always reports the permission as granted to Globals for this screen.
        return true;
    }

    @Override
    public void ClientConnected() {
        globals.Log("appdev", "LOGIN ------ ClientConnected --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ ClientConnected --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ ClientConnected --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ ClientConnected --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ ClientConnected --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);
        globals.Log("appdev", "LOGIN ------ ClientConnected --------- s="+globals.loginStarted+" c="+globals.connected+" L="+globals.loggedin);

        // On success the form stays locked because the screen is about to close. The toast, dialog
        // removal, setResult and finish are posted together so they run in that order on the main
        // thread.
        TurnOn(0);
        UIhandler.post(new Runnable() {
            @Override
            public void run() {

                globals.Log("appdev", "LOGIN ------ ClientConnected ----- FINAL 0 ---- s=" + globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
                Toast toast = Toast.makeText(getApplicationContext(), "Logged in SUCCESFULLY", Toast.LENGTH_SHORT);
                ViewGroup group = (ViewGroup) toast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setTextSize(globals.toastFontSize);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                hideLoadingDialog();

                Intent goBack = new Intent();
                // An empty Intent with RESULT_OK tells the activity that started this one for a
                // result that login succeeded; setResult has to run before finish to be delivered.
                setResult(RESULT_OK, goBack);

                globals.Log("appdev", "LOGIN ------ ClientConnected ----- FINAL 1 ---- s=" + globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
                finish();
                globals.Log("appdev", "LOGIN ------ ClientConnected ----- FINAL 2 ---- s=" + globals.loginStarted + " c=" + globals.connected + " L=" + globals.loggedin);
            }
        });
    }

    @Override
    public void ClientDisconnected(final String message) {
        globals.Log("appdev", "LOGIN ----------------->>ClientDisconnected "+globals.connected);
        globals.Log("appdev", "LOGIN ----------------->>ClientDisconnected "+globals.connected);
        globals.Log("appdev", "LOGIN ----------------->>ClientDisconnected "+globals.connected);
        globals.Log("appdev", "LOGIN ----------------->>ClientDisconnected "+globals.connected);
        globals.Log("appdev", "LOGIN ----------------->>ClientDisconnected "+globals.connected);
        globals.Log("appdev", "LOGIN ----------------->>ClientDisconnected "+globals.connected);
        // A failed or dropped connection unlocks the form, shows the given message as a toast and
        // removes the dialog, so the user can correct the credentials and press login again.
        TurnOn(2);
        UIhandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                ViewGroup group = (ViewGroup) toast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setTextSize(globals.toastFontSize);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                hideLoadingDialog();
            }
        });
    }


    @Override
    public void ClientEvent(final String event) {

    }
}
