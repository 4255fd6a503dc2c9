/*
 * Asks a worker for an optional extra expense before sending the job command from the "cmd" extra
 * for job "key". It then records that command as the job's local status and closes.
 */
package com.weltanor.app.ninjatowing;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Before a worker completes or cancels a job: any extra expense and its reason go with the
 * command ("cmd") to the job's other party.
 */
public class Expense extends AppCompatActivity
{
	Globals globals = Globals.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_payment);
		final String key = getIntent().getStringExtra("key");
		final String cmd = getIntent().getStringExtra("cmd");
		final EditText editAmount = findViewById(R.id.editTextAmount);
		final EditText editReason = findViewById(R.id.editTextReason);
		Button submit = findViewById(R.id.buttonSend);
		((TextView) findViewById(R.id.textViewInfo)).setText("Job " + key + ": any expense to add?");
		editAmount.setHint("Expense");
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// While disconnected nothing is sent and the form stays open.
				if (globals.connected == 0)
				{
					new android.support.v7.app.AlertDialog.Builder(Expense.this).setTitle(globals.errorTitle)
							.setMessage(globals.errorDisconnected).setPositiveButton("Ok", null).show();
					return;
				}
				String expense = editAmount.getText().toString().trim();
				// A blank field is sent as "0"; any other text goes as typed, with no number
				// check.
				if (expense.length() == 0) { expense = "0"; }
				try
				{
					JSONObject jo = new JSONObject();
					jo.put("cmd", cmd);
					jo.put("job_id", key);
					jo.put("from", globals.userID);
					// The receiver is the user in the stored profile for this job key.
					jo.put("to", globals.GetJSONString(globals.getUserProfileObject(key), "user_id"));
					jo.put("expense", expense);
					jo.put("purpose", globals.cleanString(editReason.getText().toString()));
					globals.fillInGPS(jo);
					globals.ServiceSendToSocket(jo.toString());
					// The local status changes only after the send call, and only when the message
					// was built without error.
					globals.SetJobStatus(key, cmd);
				}
				catch (Exception e) { e.printStackTrace(); }
				finish();
			}
		});
	}
}
