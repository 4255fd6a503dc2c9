/*
 * Runs the home screen: it starts MyService, launches Login and auto-connects when credentials
 * were stored. It then keeps a Google map and the options menu in step with the user and job data
 * that MyService writes into Globals. Its receiver works only while visible: it opens ApplyForJob
 * for an Employ offer and refreshes markers and menu on position and job updates. Menu items carry
 * an index in their title so a tap can be resolved through globals.menuInfoList, and the hire
 * dialog posts a new job offer.
 */
package com.weltanor.app.ninjatowing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: starts MyService, logs in (by itself with stored credentials), then shows the map
 * of my workers, clients, bosses and fleet, the user menus and the buttons to the other screens.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener
{
	Globals globals = Globals.getInstance();
	/**
	 * Request code for the Login screen, matched in onActivityResult.
	 */
	final int LOGIN = 1;
	/**
	 * Created on the main thread, so the login poll below runs there too.
	 */
	Handler handler = new Handler();
	TextView textViewSelected;

	private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			JSONObject jo = globals.GetJsonObject(intent.getStringExtra("datafromSvc"));
			if (jo == null) { return; }
			String event = globals.GetJSONString(jo, "event", "");
			String data = globals.GetJSONString(jo, "data", "{}");
			if (event.equals("NewJob")) { globals.ServiceSendMissedMessages(); }
			if (event.equals("Employ"))
			{
				// The whole event is passed, which opens ApplyForJob in offer mode rather than
				// applicant mode.
				Intent r = new Intent(getApplicationContext(), ApplyForJob.class);
				r.putExtra("data", jo.toString());
				startActivity(r);
			}
			if (event.equals("pingOther2"))
			{
				// The position in the message is stored in the sender's profile, then markers move
				// to it.
				globals.addGPSToProfile(globals.GetJSONString(globals.GetJsonObject(data), "from"), data);
				UpdateMarkers();
			}
			if (event.equals("JobsUpdate"))
			{
				globals.removeUnusedMarkers();
				UpdateMarkers();
				invalidateOptionsMenu();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Other classes reach this activity through Globals.
		globals.MainContext = this;
		startService(new Intent(this, MyService.class));
		textViewSelected = findViewById(R.id.textViewSelected);

		// The map fragment is added in code; getMapAsync calls onMapReady once the map can be
		// used.
		SupportMapFragment mapFragment = new SupportMapFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
		mapFragment.getMapAsync(this);

		Button buttonHire = findViewById(R.id.buttonHire);
		buttonHire.setText(globals.hireButtonName);
		buttonHire.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { ShowHireDialog(); }
		});
		OpenOnClick(R.id.buttonSkills, UpdateSkills.class);
		OpenOnClick(R.id.buttonJobs, ManageJobs.class);
		OpenOnClick(R.id.buttonNotifications, ShowNotifications.class);

		globals.lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GPS updates come at most every 5000 ms and 10 m. A failure, such as missing permission,
		// is only printed, and the map then centres on the defaults.
		try { globals.lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this); }
		catch (Exception e) { e.printStackTrace(); }

		globals.pref = getApplicationContext().getSharedPreferences("WeltaNorPref", MODE_PRIVATE);
		globals.editor = globals.pref.edit();
		// These credentials are saved by MyService after a successful login.
		String un = globals.pref.getString("un", null);
		String pw = globals.pref.getString("pw", null);
		if (un != null && pw != null)
		{
			globals.autoLogin = true;
			globals.username = un;
			globals.password = pw;
			// the service and Login are created after this screen, so the login waits for both
			handler.post(new Runnable() {
				public void run()
				{
					// Polls every 100 ms with no limit until both flags are 1, then connects once.
					if (globals.serviceReady == 1 && globals.loginStarted == 1) { globals.ServiceConnect(); }
					else { handler.postDelayed(this, 100); }
				}
			});
		}
		// Login is shown even when auto-login started; only a RESULT_OK return refreshes this
		// screen.
		startActivityForResult(new Intent(this, Login.class), LOGIN);
	}

	/**
	 * Opens the given activity when the view with this ID is tapped.
	 */
	void OpenOnClick(int id, final Class<?> screen)
	{
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { startActivity(new Intent(MainActivity.this, screen)); }
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LOGIN && resultCode == RESULT_OK)
		{
			// Cleared once Login returns successfully.
			globals.autoLogin = false;
			UpdateMarkers();
			invalidateOptionsMenu();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		IntentFilter it = new IntentFilter();
		it.addAction("to.activity");
		registerReceiver(myStartedServiceReceiver, it);
		// as on JobsUpdate, for those that came while another screen was in front
		globals.removeUnusedMarkers();
		UpdateMarkers();
		invalidateOptionsMenu();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver(myStartedServiceReceiver);
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		globals.map = googleMap;
		LatLng centre = new LatLng(globals.defLat, globals.defLon);
		// Centres on the last known fix if there is one, otherwise on the default coordinates.
		if (globals.lastLocation != null) { centre = new LatLng(globals.lastLocation.getLatitude(), globals.lastLocation.getLongitude()); }
		globals.map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, globals.defZoom));
		UpdateMarkers();
	}

	// one marker per known user with a position, kept in globals.markers by user ID
	public void UpdateMarkers()
	{
		if (globals.map == null) { return; }
		globals.users = globals.GetAllUsers();
		for (String id : globals.users.keySet())
		{
			JSONObject profile = globals.getUserProfileObjectFromID(id);
			LatLng point = globals.GetPointFromJsonObject(profile);
			if (point == null) { continue; }
			if (globals.markers.containsKey(id)) { ((Marker) globals.markers.get(id)).setPosition(point); }
			else
			{
				String name = globals.GetJSONString(profile, "display_name", id);
				globals.markers.put(id, globals.map.addMarker(new MarkerOptions().position(point).title(name)));
			}
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Only stored for the next map centring; the camera is not moved here.
		globals.lastLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }

	// Each item's title starts with its index into menuInfoList: "index userID bossID jobID".
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Rebuilt from scratch on every invalidateOptionsMenu. menuInfoList is cleared at the same
		// time so its indexes match the new item titles.
		menu.clear();
		globals.menuInfoList.clear();
		globals.menuWorkers = menu.addSubMenu("Workers");
		globals.menuClients = menu.addSubMenu("Clients");
		globals.menuBoss = menu.addSubMenu("Boss");
		globals.menuFleet = menu.addSubMenu("Fleet");
		// Workers name me as boss, while clients pass null so each client counts as the boss on
		// its job.
		AddJobItems(globals.menuWorkers, new ArrayList<Object>(globals.myWorkers.values()), globals.userID);
		AddJobItems(globals.menuClients, new ArrayList<Object>(globals.myClients.values()), null);
		// A boss entry has no job, and its user is also its boss ID.
		for (String id : globals.myBoss.keySet()) { AddItem(globals.menuBoss, (JSONObject) globals.myBoss.get(id), id, id, null); }
		for (int i = 0; i < globals.myFleet.length(); i++)
		{
			try
			{
				JSONObject member = globals.myFleet.getJSONObject(i);
				String id = member.getJSONObject("profile").getString("user_id");
				JSONArray jobs = member.optJSONArray("jobs");
				// A fleet member with no jobs gets one item without a job; otherwise it gets one
				// item per job, each with me as boss.
				if (jobs == null || jobs.length() == 0) { AddItem(globals.menuFleet, member, id, globals.userID, null); }
				for (int j = 0; jobs != null && j < jobs.length(); j++)
				{
					AddItem(globals.menuFleet, member, id, globals.userID, jobs.getJSONObject(j).getString("job_id"));
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		return true;
	}

	// bossID null: the job's profile is my boss on that job
	void AddJobItems(SubMenu menu, ArrayList<Object> jobs, String bossID)
	{
		for (Object obj : jobs)
		{
			JSONObject job = (JSONObject) obj;
			try
			{
				String id = job.getJSONObject("profile").getString("user_id");
				AddItem(menu, job, id, bossID == null ? id : bossID, job.getString("job_id"));
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	}

	void AddItem(SubMenu menu, JSONObject entry, String userID, String bossID, String jobID)
	{
		int index = globals.menuInfoList.size();
		// Example: the third item for user u7, boss u1 and job j9 is stored as "2 u7 u1 j9" and
		// titled "2 <display name> (<status>)".
		globals.menuInfoList.add(index + " " + userID + " " + bossID + (jobID == null ? "" : " " + jobID));
		JSONObject profile = entry.optJSONObject("profile");
		String title = index + " " + globals.GetJSONString(profile, "display_name", userID);
		if (jobID != null) { title += " (" + globals.GetJSONString(entry, "status", "") + ")"; }
		menu.add(title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// A submenu header returns false so the system opens the submenu.
		if (item.hasSubMenu()) { return false; }
		// The title carries the item's index into menuInfoList (see AddItem).
		globals.setUserObjects(item.getTitle().toString());
		String text = globals.selectedUserName;
		// Job status is added only when the chosen item belongs to a job.
		if (globals.selectedJobID != null) { text += ": " + globals.GetJSONString(globals.selectedUserObject, "status", ""); }
		textViewSelected.setText(text);
		LatLng point = globals.GetPointFromJsonObject(globals.selectedUserProfile);
		if (globals.map != null && point != null)
		{
			globals.map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, globals.defZoom));
		}
		return true;
	}

	// Posting a job: the workers with the chosen skill get it as an "Employ" offer.
	public void ShowHireDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = getLayoutInflater().inflate(R.layout.dialog_hire, null);
		final Spinner spinnerSkill = view.findViewById(R.id.spinnerSkill);
		final Spinner spinnerPay = view.findViewById(R.id.spinnerPay);
		final Spinner spinnerDuration = view.findViewById(R.id.spinnerDuration);
		final EditText editDetails = view.findViewById(R.id.editTextDetails);
		final EditText editPrice = view.findViewById(R.id.editTextPay);
		Button submit = view.findViewById(R.id.buttonSubmit);
		submit.setText(globals.submitDialogHireButtonName);

		ArrayList<String> skills = new ArrayList<>();
		for (String category : globals.categories.split(";"))
		{
			String[] split = category.split(":");
			// Skills come from the ";"-separated categories: the last ":" part, cut before " (".
			// So "Towing:Flatbed (heavy)" gives "Flatbed", and repeated skills are listed once.
			String skill = split[split.length - 1].split(" [(]")[0];
			if (!skills.contains(skill)) { skills.add(skill); }
		}
		spinnerSkill.setAdapter(new ArrayAdapter<String>(this, R.layout.my_spinner, skills));
		// An unknown default category gives indexOf -1, which max turns into the first skill.
		spinnerSkill.setSelection(Math.max(0, skills.indexOf(globals.defaultCategory)));
		spinnerPay.setAdapter(new ArrayAdapter<String>(this, R.layout.my_spinner, getResources().getStringArray(R.array.pay)));
		spinnerDuration.setAdapter(new ArrayAdapter<String>(this, R.layout.my_spinner, getResources().getStringArray(R.array.duration)));

		builder.setView(view);
		final AlertDialog dialog = builder.create();
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				String price = editPrice.getText().toString().trim();
				String priceType = (String) spinnerPay.getSelectedItem();
				double dprice = price.length() > 0 ? globals.parseDouble(price) : 0;
				// A price above zero is required unless the pay type is "Best Offer". Blank or "0"
				// is refused, and the dialog stays open.
				if (!(dprice > 0) && !priceType.equals("Best Offer"))
				{
					Toast toast = Toast.makeText(getApplicationContext(), "Please enter a price", Toast.LENGTH_SHORT);
					ViewGroup group = (ViewGroup) toast.getView();
					TextView messageTextView = (TextView) group.getChildAt(0);
					messageTextView.setTextSize(globals.toastFontSize);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				if (globals.connected == 0)
				{
					new AlertDialog.Builder(MainActivity.this).setTitle(globals.errorTitle)
							.setMessage(globals.errorDisconnected).setPositiveButton("Ok", null).show();
					return;
				}
				try
				{
					JSONObject specs = new JSONObject();
					// A fresh offerID names this posting. It is kept in globals.offerID after
					// sending so the applicant screen can match replies through checkOfferID.
					String offerID = UUID.randomUUID().toString();
					specs.put("offerID", offerID);
					specs.put("sp0", spinnerSkill.getSelectedItem());
					specs.put("details", globals.cleanString(editDetails.getText().toString()));
					specs.put("price", price);
					specs.put("priceType", priceType);
					specs.put("period", spinnerDuration.getSelectedItem());
					// Rate, minimum and currency fields get fixed values, since this dialog does
					// not ask for them.
					specs.put("perMileType", "Standard");
					specs.put("perMile", "0.0");
					specs.put("baseRate", "0.0");
					specs.put("MinMileType", "No Minimum");
					specs.put("MinTimeType", "No Minimum");
					specs.put("MinMile", "");
					specs.put("MinTime", "");
					specs.put("CURRENCY", "USD - United States dollar United States");
					JSONObject jo = new JSONObject();
					jo.put("cmd", "Employ");
					jo.put("from", globals.userID);
					jo.put("specs", specs);
					globals.fillInGPS(jo);
					globals.ServiceSendToSocket(jo.toString());
					globals.offerID = offerID;
					dialog.dismiss();
					// Started without "data", so ApplyForJob shows applicants for this offer.
					startActivity(new Intent(MainActivity.this, ApplyForJob.class));
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		});
		dialog.show();
	}
}
