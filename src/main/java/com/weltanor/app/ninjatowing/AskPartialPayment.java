/*
 * Shows who is asked and in which currency, with the reason prefilled from the "purpose" extra,
 * and on Send posts a JobPartialPaymentRequested command to the user in the "user_id" extra over
 * the service's socket.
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
 * A worker asks the job's boss for part of the pay: an amount and its reason.
 */
public class AskPartialPayment extends AppCompatActivity
{
	Globals globals = Globals.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_payment);
		final Bundle extras = getIntent().getExtras();
		TextView info = findViewById(R.id.textViewInfo);
		final EditText editAmount = findViewById(R.id.editTextAmount);
		final EditText editReason = findViewById(R.id.editTextReason);
		Button send = findViewById(R.id.buttonSend);
		info.setText("Ask " + extras.getString("display_name") + " for a payment (" + globals.getCurrencyCode(extras.getString("CURRENCY")) + ")");
		editReason.setText(extras.getString("purpose"));
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				String amount = editAmount.getText().toString().trim();
				// Uses the same check as AskPaymentMethod: an empty or non-positive amount shows a
				// toast and keeps the form open.
				if (AskPaymentMethod.Refused(getApplicationContext(), amount)) { return; }
				try
				{
					JSONObject jo = new JSONObject();
					jo.put("cmd", "JobPartialPaymentRequested");
					jo.put("from", globals.userID);
					jo.put("to", extras.getString("user_id"));
					jo.put("job_id", extras.getString("job_id"));
					// The amount goes out as the trimmed text, not as the parsed number.
					jo.put("amount", amount);
					jo.put("payment_reason", globals.cleanString(editReason.getText().toString()));
					jo.put("CURRENCY", extras.getString("CURRENCY"));
					globals.ServiceSendToSocket(jo.toString());
				}
				catch (Exception e) { e.printStackTrace(); }
				// The screen closes after any send attempt, even if building the message failed.
				finish();
			}
		});
	}
}
