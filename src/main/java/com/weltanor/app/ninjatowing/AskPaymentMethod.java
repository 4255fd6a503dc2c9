/*
 * Reuses the payment form without its reason field, prefilled from the intent's extras, and on Pay
 * sends a Pay command to the user in "user_id" over the service's socket. The static Refused check
 * is shared with AskPartialPayment, so both screens accept the same amounts.
 */
package com.weltanor.app.ninjatowing;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Pays (or tips) the other party of a job the amount entered, prefilled with what is owed.
 */
public class AskPaymentMethod extends AppCompatActivity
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
		Button pay = findViewById(R.id.buttonSend);
		// form_payment is shared with the other forms; a plain payment has no reason field.
		findViewById(R.id.editTextReason).setVisibility(View.GONE);
		info.setText(extras.getString("purpose") + "\n" + globals.getCurrencyCode(extras.getString("CURRENCY")) + "\nPay to: " + extras.getString("display_name"));
		// The amount owed is only a suggestion; the user may change it before paying.
		editAmount.setText(extras.getString("amount"));
		pay.setText("Pay");
		pay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				String amount = editAmount.getText().toString().trim();
				if (Refused(getApplicationContext(), amount)) { return; }
				try
				{
					JSONObject jo = new JSONObject();
					jo.put("cmd", "Pay");
					jo.put("from", globals.userID);
					jo.put("to", extras.getString("user_id"));
					jo.put("amount", amount);
					// Optional extras are copied only when present, so a payment without a job or
					// tip simply lacks those fields.
					for (String key : new String[] {"job_id", "CURRENCY", "purpose", "tip", "STRIPE_CUSTOMER_ID"})
					{
						if (extras.containsKey(key)) { jo.put(key, extras.getString(key)); }
					}
					globals.ServiceSendToSocket(jo.toString());
				}
				catch (Exception e) { e.printStackTrace(); }
				finish();
			}
		});
	}

	// an amount that is empty, no number, 0 or less is refused with a toast
	static boolean Refused(Context context, String amount)
	{
		// An empty amount counts as 0 without being parsed, and only a value above zero passes:
		// "12.5" returns false, while "0" or "-3" return true.
		if ((amount.length() > 0 ? Globals.getInstance().parseDouble(amount) : 0) > 0) { return false; }
		Toast toast = Toast.makeText(context, "Please enter an amount", Toast.LENGTH_SHORT);
		// The toast's text is enlarged through its first child view, and the toast is centred.
		ViewGroup group = (ViewGroup) toast.getView();
		TextView messageTextView = (TextView) group.getChildAt(0);
		messageTextView.setTextSize(Globals.getInstance().toastFontSize);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return true;
	}
}
