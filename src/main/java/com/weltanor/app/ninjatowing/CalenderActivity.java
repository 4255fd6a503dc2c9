/*
 * Lets the user pick a date and time and sends a Book command with them and the intent's title
 * over the service's socket, then closes.
 */
package com.weltanor.app.ninjatowing;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Books a date and time with another user (extras "userid", "targetid", "title").
 */
public class CalenderActivity extends AppCompatActivity
{
	Globals globals = Globals.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calender);
		final DatePicker date = findViewById(R.id.datePicker);
		final TimePicker time = findViewById(R.id.timePicker);
		findViewById(R.id.buttonBook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				try
				{
					JSONObject jo = new JSONObject();
					jo.put("cmd", "Book");
					// The sender and target come from the extras, not from globals.userID.
					jo.put("from", getIntent().getStringExtra("userid"));
					jo.put("to", getIntent().getStringExtra("targetid"));
					// DatePicker months count from 0, hence the +1. Locale.ENGLISH keeps ASCII
					// digits in a fixed "yyyy-MM-dd HH:mm" shape, so month index 0 is written as
					// "01" and hour 9, minute 5 as "09:05".
					jo.put("time", String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d", date.getYear(), date.getMonth() + 1,
							date.getDayOfMonth(), time.getCurrentHour(), time.getCurrentMinute()));
					jo.put("title", getIntent().getStringExtra("title"));
					globals.ServiceSendToSocket(jo.toString());
				}
				catch (Exception e) { e.printStackTrace(); }
				finish();
			}
		});
	}
}
