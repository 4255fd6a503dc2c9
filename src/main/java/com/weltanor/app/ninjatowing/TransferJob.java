/*
 * Lists the display names of the user's fleet members, and on a tap sends a single "TransferJob"
 * command that names the chosen member and the job, then closes the screen.
 */
package com.weltanor.app.ninjatowing;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Hands a hired job (extra "data" = job_id) to one of my fleet members.
 */
public class TransferJob extends AppCompatActivity
{
	Globals globals = Globals.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String job_id = getIntent().getStringExtra("data");
		final ArrayList<String> ids = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();
		// ids and names are filled in step, so a list position picks the matching user_id; a
		// missing field falls back to the empty default passed here.
		for (int i = 0; i < globals.myFleet.length(); i++)
		{
			JSONObject profile = globals.myFleet.optJSONObject(i).optJSONObject("profile");
			ids.add(globals.GetJSONString(profile, "user_id", ""));
			names.add(globals.GetJSONString(profile, "display_name", ""));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					JSONObject jo = new JSONObject();
					jo.put("cmd", "TransferJob");
					jo.put("from", globals.userID);
					jo.put("to", ids.get(position));
					jo.put("job_id", job_id);
					globals.ServiceSendToSocket(jo.toString());
				}
				catch (Exception e) { e.printStackTrace(); }
				// The screen closes whether or not the send succeeded.
				finish();
			}
		});
		setContentView(list);
	}
}
