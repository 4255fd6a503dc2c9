/*
 * Builds a read-only payment form from the fragment's arguments, and on the Pay click sends a
 * single "Pay" command through the service socket, then pops itself off the back stack. The same
 * arguments supply both the shown text and the forwarded fields, so they must be set before the
 * view is created.
 */
package com.weltanor.app.ninjatowing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Asks the employer to pay the service charge before a hire; the server carries out the "hire"
 * message it carries once the payment goes through.
 */
public class PaymentStripeFragment extends Fragment
{
	Globals globals = Globals.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.form_payment, container, false);
		final Bundle args = getArguments();
		TextView info = view.findViewById(R.id.textViewInfo);
		EditText amount = view.findViewById(R.id.editTextAmount);
		Button pay = view.findViewById(R.id.buttonSend);
		// The layout's reason box has no part in this payment, so it is hidden.
		view.findViewById(R.id.editTextReason).setVisibility(View.GONE);
		info.setText(args.getString("purpose") + "\n" + globals.getCurrencyCode(args.getString("CURRENCY")) + "\nPay to: " + args.getString("display_name"));
		amount.setText(args.getString("amount"));
		// The amount that is sent comes from the arguments, not from this box, so the box is
		// locked to keep what is shown equal to what is sent.
		amount.setEnabled(false);
		pay.setText("Pay");
		pay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				try
				{
					JSONObject jo = new JSONObject();
					jo.put("cmd", "Pay");
					jo.put("from", globals.userID);
					jo.put("to", args.getString("user_id"));
					for (String key : new String[] {"job_id", "amount", "CURRENCY", "purpose", "hire", "STRIPE_CUSTOMER_ID"})
					{
						// Only keys present in the arguments are copied, so a missing key is left
						// out of the message instead of being sent empty. For example, an amount
						// of "0.50" goes over as that text.
						if (args.containsKey(key)) { jo.put(key, args.getString(key)); }
					}
					globals.ServiceSendToSocket(jo.toString());
				}
				catch (Exception e) { e.printStackTrace(); }
				// Runs whether or not building or sending the message threw.
				getFragmentManager().popBackStack();
			}
		});
		return view;
	}
}
