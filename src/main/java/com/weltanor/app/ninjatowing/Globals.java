/*
 * Holds one process-wide object that serves as the app's shared state: login and server settings,
 * the current location, map markers, the worker, client, boss and fleet lists, the current menu
 * selection and pending notification events. Components register a service callback and a client
 * callback here, and the Service* and Client* methods forward to them, doing nothing until one is
 * registered. Job records are JSONObjects kept in three maps keyed by job id, plus a fleet array
 * whose members carry "jobs" arrays, and the lookup, remove and replace methods search these in
 * the order workers, clients, boss, fleet. GetAllUsers flattens the same records into the users
 * cache keyed by profile user_id, and marker cleanup, GPS updates and menu selection rebuild that
 * cache before they read it. formatStatus and the table helpers turn one record into escaped HTML
 * table rows.
 */
package com.weltanor.app.ninjatowing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.SubMenu;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.unnamed.b.atv.model.TreeNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Globals
{

	public static Globals getInstance()
	{
		return ourInstance;
	}


	/**
	 * The private constructor keeps other classes from making further instances, so all callers
	 * share the object returned by getInstance.
	 */
	private          Globals()
	{
	}
	/**
	 * Built eagerly when the class is loaded, so getInstance hands it back with no
	 * lazy-initialisation check.
	 */
	public static Globals ourInstance = new Globals();

	public boolean      autoCenterMapOnMe = true;
	public NodeClicked  TreeNodeClickedCallBack;
	public AudioGroup   audioGroup;
	public AudioStream  audioStream;
	public final String packageName = "com.weltanor.app.ninjatowing";
	public final String version = "2.2";
	public String       serverPaymentToken = null;
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	public Activity  MainContext;
	public String    userID = "0";
	/**
	 * Read by fillInGPS and calcDistance; while it is null the first adds nothing and the second
	 * returns 0.
	 */
	public Location  lastLocation = null;
	public boolean   notifications_running = false;

	public int       windowShowing = 0;
	public Vibrator  vibe;
	public String    appName;
	public final String alertAppName = "Ninja Towing";
	public String    categories;
	public Uri       fileCapture;
	public MyService myService;

	public LocationManager    lm;
	public LocationListener   locationListener;
	public GoogleApiClient    googleApiClient = null;
	public LocationRequest    locationRequest;
	/**
	 * Map markers keyed by user id; removeUnusedMarkers casts each value to Marker and drops those
	 * whose id is missing from users.
	 */
	public HashMap<String, Object> markers = new HashMap<>();
	public List<String>         rootList = new ArrayList<>();
	public int                  rootIndex;
	public CallToMyService      serviceCallback = null;
	public CallToMyClient       clientCallback = null;
	public int                  permissionsGranted = 0;
	public SubMenu              menuFleet;
	public SubMenu              menuWorkers;
	public SubMenu              menuBoss;
	public SubMenu              menuClients;
	public GoogleMap            map;
	public PendingIntent        geoFencePendingIntent;
	/**
	 * The signed-in user's profile; formatStatus reads its REGULATED_MODE, and a null profile
	 * reads as "NO" because the three-argument GetJSONString falls back to its default.
	 */
	public JSONObject           profile;
	public String               password;
	public int                  serviceReady = 0;
	public JSONObject           userDefaults = new JSONObject();
	public String               username;
	public JSONObject           selectedSpecs;
	public String               selectedUserID;
	public String               selectedJobID;
	public JSONObject           selectedJobObject;
	public String               selectedBossID;
	public JSONObject           selectedUserObject;
	public JSONObject           selectedUserProfile;
	public String               selectedUserName;
	public String               selectedUserMenu;
	public boolean              centeredMap = false;
	public String               mode;
	public int                  loginStarted = 0;
	public int                  activeJobs;
	public String               hireMode;
	public String               offerID;
	public final String         hireButtonName = "Start Here!";
	public final String         submitDialogHireButtonName = "Submit";
	public final String         defaultCategory = "TowTruck";
	public boolean              disableTimeouts = false;
	public final int            serverPort = 8888;
	public final int            MODE_WORK = 1;
	public final int            MODE_EMPLOY = 2;
	public final int                defZoom = 15;
	public final String             fixedHireID = null;
	public       boolean            paymentDebug = false;
	public final String             fixedHireFleetID = null;
	public final boolean            enableJobType = true;


	/**
	 * Gates for the Log and Log2 wrappers below; both start false, so those wrappers print nothing
	 * until switched on.
	 */
	public boolean      log1 = false;
	public boolean      log2 = false;
	public int          fakeJobID = -1;
	public int          disclaimer = 0;

	public int                  justACounter = 0;
	public int                  connectionLostTime = 0;
	public int                  treeSelectionChanged = 0;
	public long                 lastPingTime = 0L;
	public boolean              skipNotificationsOneTime = false;
	public boolean              autoLogin = false;
	public final String         errorTitle = "WARNING - OPERATION NOT PERFORMED!";
	public final String         errorDisconnected = "WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again";
	public String               prevSelectedUser = null;

	public SmartSocket          client = null;
	public final int            toastFontSize = 30;
	/**
	 * Worker, client and boss records keyed by job id, since getJobHashTable and removeJob look
	 * them up by that key; each value is a JSONObject that may hold profile, specs and job_id.
	 */
	public HashMap<String, Object>  myClients = new HashMap<>();
	public HashMap<String, Object>  myWorkers = new HashMap<>();
	public HashMap<String, Object>  myBoss = new HashMap<>();
	/**
	 * Fleet members in array order; each may hold a profile and a "jobs" array that the job
	 * lookups search by each entry's job_id field.
	 */
	public JSONArray                myFleet = new JSONArray();
	/**
	 * Cache keyed by profile user_id, replaced as a whole each time GetAllUsers is assigned to it.
	 */
	public HashMap<String, Object>  users = new HashMap<>();
	/**
	 * Notification events as JSONObjects whose "data" string holds a JSON command;
	 * copyNewEventsToExisting moves eventsNew onto the front of eventsExisting.
	 */
	public ArrayList<Object>        eventsNew = new ArrayList<>();
	public ArrayList<Object>        eventsExisting = new ArrayList<>();
	public HashMap<String, Object>  recImages = new HashMap<>();
	/**
	 * Space-separated menu strings whose first token is the index setUserObjects matches against.
	 */
	public ArrayList<Object>        menuInfoList = new ArrayList<>();
	public HashMap<String, Object>  chat = new HashMap<>();
	public JSONObject               system_info = new JSONObject();
	public ArrayList<Object>        missedJobs = new ArrayList<>();

	/**
	 * Stores the single client callback; a later call replaces the earlier one, and passing null
	 * turns the three forwards below into no-ops.
	 */
	public void ClientInterface(CallToMyClient callback)
	{
		clientCallback = callback;
	}
	public void ClientConnected()
	{
		if (clientCallback != null) { clientCallback.ClientConnected(); }
	}

	public void ClientDisconnected(String message)
	{
		if (clientCallback != null) { clientCallback.ClientDisconnected(message);}
	}

	public void ClientEvent(String event)
	{
		if (clientCallback != null) { clientCallback.ClientEvent(event); }
	}

	/**
	 * Stores the single service callback; until it is set, every Service* forward below returns
	 * without doing anything.
	 */
	public void ServiceInterface(CallToMyService callback)
	{
		serviceCallback = callback;
	}
	public void ServiceConnect()
	{
		if (serviceCallback != null) { serviceCallback.ServiceConnect();}
	}

	public void ServiceDisConnect()
	{
		if (serviceCallback != null) { serviceCallback.ServiceDisconnect();}
	}

	public void ServiceSendToSocket(String send)
	{
		if (serviceCallback != null) { serviceCallback.ServiceSendToSocket(send);}
	}

	public void ServiceSendMissedMessages()
	{
		if (serviceCallback != null) { serviceCallback.ServiceSendMissedMessages(); }
	}

	public void ServiceStop()
	{
		if (serviceCallback != null) { serviceCallback.ServiceStop(); }
	}


	/**
	 * Gives year, month, day, hour, minute and second joined by hyphens, on a 24-hour clock in the
	 * device's default time zone.
	 */
	public String getCurrentDateAndTime()
	{
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String fd = df.format(c.getTime());
		return fd;
	}

	public int                      state = 0;
	public int                      connected = 0;
	public int                      loggedin = 0;

	/**
	 * Forwards a tree node click to the registered listener, if there is one.
	 */
	public void NodeClicked(TreeNode node)
	{
		if (TreeNodeClickedCallBack != null) { TreeNodeClickedCallBack.OnClickedNode(node); }
	}
	/**
	 * Adds the last known fix to an outgoing message under short keys: latitude and longitude as
	 * doubles, altitude and speed cut to int (12.9 m/s becomes 12), and the fix time in
	 * milliseconds. With no fix yet the object is left unchanged, and a failing put skips the keys
	 * after it.
	 */
	public void fillInGPS(JSONObject jo)
	{
		if (lastLocation != null)
		{
			try
			{
				jo.put("lt", lastLocation.getLatitude());
				jo.put("ln", lastLocation.getLongitude());
				jo.put("al", (int) lastLocation.getAltitude());
				jo.put("sp", (int) lastLocation.getSpeed());
				jo.put("tm", lastLocation.getTime());
			}
			catch (Exception e) { e.printStackTrace();}
		}
	}
	/**
	 * Returns a timestamped file path inside a fixed folder under the public Pictures directory,
	 * creating the folder first if needed.
	 */
	public File getOutputMediaFile(String ext)
	{
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "YoGiG");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()){
			// If the folder can't be made, callers get null instead of a path.
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		// Only a path is built; nothing is created on disk. The extension must carry its own dot,
		// such as ".jpg", and two calls in the same second give the same path.
		mediaFile = new File(mediaStorageDir.getPath() + File.separator +
		                     "yogig_" + timeStamp + ext);
		return mediaFile;
	}
	/**
	 * The name comes from the current second alone, so two calls within one second return the same
	 * name.
	 */
	public String   getRandomFileName(String ext)
	{
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return timeStamp + ext;
	}

	// removes all existing events except pending ratings, cancel and complete requests
	public void    clearNotifications()
	{
		// Each pass removes at most one event and then starts over; the loop ends on the first
		// pass that removes nothing.
		boolean loop;
		do
		{
			loop = false;
			for (int ii = 0; ii < eventsExisting.size(); ii++)
			{
				JSONObject jsonObjectEvent = (JSONObject) eventsExisting.get(ii);
				String data = GetJSONString(jsonObjectEvent, "data").trim();
				jsonObjectEvent = GetJsonObject(data);
				String cmd = GetJSONString(jsonObjectEvent, "cmd", "");

				if ((cmd.equals("JobGiveRating")) ||
				    (cmd.equals("JobCancelRequest")) ||
				    (cmd.equals("JobCompleteRequest"))) { continue; }
				// Removing shifts later elements left, so the scan restarts at index 0 instead of
				// going on with a stale index; kept events are stepped over on every pass.
				eventsExisting.remove(ii);
				loop = true;
				break;
			}
		}
		while (loop);
		// After pruning, pending new events are moved to the front of the remaining ones.
		copyNewEventsToExisting();
	}
	public void    copyNewEventsToExisting()
	{
		// Walking backwards while inserting at 0 keeps eventsNew's order: new [A, B] with existing
		// [C] gives [B, C] and then [A, B, C].
		for (int ii = eventsNew.size() - 1; ii>=0; ii--)
		{
			eventsExisting.add(0, eventsNew.get(ii));
		}
		eventsNew.clear();
	}

	// converts the data string into a json object
	public JSONObject  GetJsonObject(String json)
	{
		// Returns null when the text isn't valid JSON, so callers must accept a null result; the
		// three-argument GetJSONString does.
		JSONObject          jsonObject = null;
		try
		{
			jsonObject = new JSONObject(json);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log("yogig", " Json Object EXCEPTION" + e);
		}
		return jsonObject;
	}
	/**
	 * Removes slashes, backslashes, both quote kinds and backticks, then trims; for example `
	 * a/"b" ` becomes "ab".
	 */
	public String       cleanString(String details)
	{
		String  det = details.replace("//", "");
		det = det.replace("/", "");
		det = det.replace("\\", "");
		det = det.replace("\"", "");
		det = det.replace("\'", "");
		det = det.replace("`", "");
		return det.trim();
	}

	/**
	 * Verbose log only when log1 is on.
	 */
	public void Log(String tag, String message)
	{
		if (log1)
		{
			Log.v(tag, message);
		}
	}
	/**
	 * Like Log but gated by log2, with a marker prefix and blank lines so the message stands out.
	 */
	public void Log2(String tag, String message)
	{
		if (log2)
		{
			Log.v(tag, "\n\n\nLOG2--->" + message + "\n\n");
		}
	}
	/**
	 * Applies cleanString and then also strips spaces and the listed punctuation, keeping letters,
	 * digits, dots, dashes and underscores; "my file (1).jpg" becomes "myfile1.jpg".
	 */
	public String   cleanStringFile(String details)
	{
		String  det = cleanString(details);
		det = det.replace(" ", "");
		det = det.replace("?", "");
		det = det.replace("$", "");
		det = det.replace("%", "");
		det = det.replace(",", "");
		det = det.replace("=", "");
		det = det.replace("[", "");
		det = det.replace("]", "");
		det = det.replace("(", "");
		det = det.replace(")", "");
		det = det.replace("*", "");
		det = det.replace("~", "");
		det = det.replace("^", "");
		det = det.replace("&", "");
		det = det.replace("+", "");
		det = det.replace(";", "");
		det = det.replace(":", "");
		det = det.replace("^", "");
		det = det.replace("#", "");
		det = det.replace("@", "");
		det = det.replace("!", "");
		det = det.replace(">", "");
		det = det.replace("<", "");

		return det;
	}

	// return a json string from a json object
	public String       GetJSONString(JSONObject json, String key)
	{
		// Gives null when the key is absent; a null object raises an exception that is caught
		// here, so that also gives null.
		String              res = null;
		try
		{
			if (json.has(key)) { res = json.getString(key);	}
		}
		catch (Exception e) { e.printStackTrace(); }
		return res;
	}

	public String       GetJSONString(JSONObject json, String key, String defStr)
	{
		try
		{
			// Falls back to defStr when the object is null, the key is missing or the read fails.
			if (json != null) { if (json.has(key)) { return json.getString(key);	}}
		}
		catch (Exception e) { e.printStackTrace(); }
		return defStr;
	}

	/**
	 * Formats with at most one decimal and parses the text back; English symbols keep the dot
	 * separator so Double.valueOf can read it in any locale. For example 2.46 gives "2.5", and 3.0
	 * gives "3", returned as 3.0; ties follow DecimalFormat's default half-even rounding.
	 */
	public double roundOneDecimal(double d)
	{
		DecimalFormat twoDForm = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		return Double.valueOf(twoDForm.format(d));
	}
	/**
	 * A number the user typed. Text that is no number, such as a lone ".", gives NaN, which every
	 * "> 0" or ">= 0" check refuses.
	 */
	public double parseDouble(String s)
	{
		// Only NumberFormatException is caught, so a null argument still throws
		// NullPointerException from Double.parseDouble.
		try { return Double.parseDouble(s); }
		catch (NumberFormatException e) { return Double.NaN; }
	}
	/**
	 * Reads "lt" and "ln" as strings, which getString also yields for numeric values, and returns
	 * null if either is missing or empty; text that is not numeric throws NumberFormatException to
	 * the caller.
	 */
	public LatLng      GetPointFromJsonObject(JSONObject jo)
	{
		LatLng gp = null;
		String lat = GetJSONString(jo, "lt");
		String lon = GetJSONString(jo, "ln");
		if ((lat != null) && ( lon != null))
		{
			if ((lat.length() > 0) && (lon.length() > 0))
			{
				double dlat = Double.parseDouble(lat);
				double dlon = Double.parseDouble(lon);
				gp = new LatLng(dlat, dlon);
			}
		}
		return gp;
	}

	/**
	 * Joins the chat items in list order with no separator; each item must be a String or the cast
	 * throws.
	 */
	public String expandChat(ArrayList<Object> clist)
	{
		String html = "";
		for (int i = 0; i < clist.size();  i++)
		{
			String item = (String) clist.get(i);
			html += item;
		}
		return html;
	}

	/**
	 * Builds a fresh map from profile user_id to the full record, taking workers, clients, boss
	 * and fleet in that order, so when the same user appears in more than one list the last one
	 * read wins, and a fleet entry beats all. Records without a profile or user_id are skipped.
	 */
	public HashMap<String, Object> GetAllUsers()
	{
		HashMap<String, Object> users = new HashMap<>();
		if (myWorkers != null)
		{
			for (String key : myWorkers.keySet())
			{
				// The map key here is a job id, while the result is keyed by user id, so one user
				// holding several jobs collapses to a single entry.
				JSONObject jo = (JSONObject) myWorkers.get(key);
				if (jo.has("profile"))
				{
					try
					{
						String id = jo.getJSONObject("profile").getString("user_id");
						users.put(id, jo);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		if (myClients != null)
		{
			for (String key : myClients.keySet())
			{
				JSONObject jo = (JSONObject) myClients.get(key);
				if (jo.has("profile"))
				{
					try
					{
						String id = jo.getJSONObject("profile").getString("user_id");
						users.put(id, jo);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		if (myBoss != null)
		{
			for (String key : myBoss.keySet())
			{
				JSONObject jo = (JSONObject) myBoss.get(key);
				if (jo.has("profile"))
				{
					try
					{
						String id = jo.getJSONObject("profile").getString("user_id");
						users.put(id, jo);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}


		if (myFleet != null)
		{
			// Each fleet member has its own try, so one malformed member is skipped and the others
			// are still read.
			for (int i = 0; i < myFleet.length(); i++)
			{
				try
				{
					JSONObject jo = myFleet.getJSONObject(i);
					if (jo.has("profile"))
					{
						String id = jo.getJSONObject("profile").getString("user_id");
						users.put(id, jo);
					}
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}

		return users;
	}

	/**
	 * Copies the position in a GPS message onto the sender's profile, where the sender is looked
	 * up by user id; unknown senders, missing or empty coordinates and unparsable messages change
	 * nothing.
	 */
	public void    addGPSToProfile(String from, String message)
	{
		if (from == null) { return; }

		// Rebuilt first so users added to the lists since the last refresh can be found.
		users = GetAllUsers();           // refresh it first
		if (users.containsKey(from))
		{
			JSONObject jo = (JSONObject) users.get(from);
			if (jo.has("profile"))
			{
				try
				{
					jo = jo.getJSONObject("profile");
					JSONObject  jsonObject = GetJsonObject(message);
					String lat = GetJSONString(jsonObject, "lt");
					String lon = GetJSONString(jsonObject, "ln");
					if ((from != null) && (lat != null) && ( lon != null))
					{
						if ((from.length() > 0) && (lat.length() > 0) && (lon.length() > 0))
						{
							// users holds the same JSONObjects as the source lists, so this write
							// updates the record in myWorkers, myClients, myBoss or myFleet
							// directly; the values are stored as the strings received.
							jo.put("lt", lat);
							jo.put("ln", lon);
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Reads a whole asset as UTF-8 text and returns "" when it can't be opened or read.
	 */
	public String  readStringFile(Context context, String fileName)
	{
		String res = "";
		try
		{
			StringBuilder buf = new StringBuilder();

			InputStream json = context.getAssets().open(fileName);
			BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
			String str;

			while ((str = in.readLine()) != null)
			{
				// readLine drops line breaks and nothing adds them back, so a multi-line asset
				// comes back as one line; JSON survives this, but plain text lines run together.
				buf.append(str);
			}

			in.close();
			res = buf.toString();
		}
		catch (Exception e) { e.printStackTrace(); }
		return res;
	}
	// great-circle distance in miles from my last location
	public double  calcDistance(LatLng pnt)
	{
		// Returns 0 until a location fix exists.
		double dist = 0.0;
		if (lastLocation == null) { return dist; }
		double  pnt_lat = lastLocation.getLatitude();
		double  pnt_lng = lastLocation.getLongitude();
		double lat = pnt.latitude;
		double lng = pnt.longitude;
		// Spherical law of cosines with an Earth radius of 3959 miles; Math.min clamps rounding
		// error above 1 that would make acos return NaN. The same point gives acos(1) = 0, and two
		// points one degree of latitude apart on one meridian give 3959 × 0.01745 ≈ 69.1 miles.
		dist = 3959.0 * Math.acos(Math.min(1.0, Math.cos(Math.toRadians(pnt_lat)) *
		                           Math.cos(Math.toRadians(lat)) *
		                           Math.cos(Math.toRadians(lng) -
		                                    Math.toRadians(pnt_lng)) +
		                           Math.sin(Math.toRadians(pnt_lat)) *
		                           Math.sin(Math.toRadians(lat))));
		return dist;
	}

	/**
	 * Builds the HTML rows shown for one job or user record; it returns "" when the record has no
	 * profile, and the specs string is parsed into its own object, an empty one if absent.
	 */
	public String formatStatus(Context context,  JSONObject ev, String showRatings)
	{
		String              jobInfo = "";
		JSONObject          jsonObjectUser = ev;
		JSONObject          jsonObjectUserProfile = null;
		JSONObject          jsonObjectSpecs = null;

		if (ev.has("profile"))
		{
			try
			{
				jsonObjectUserProfile = ev.getJSONObject("profile");
				String specs = GetJSONString(ev, "specs");
				if ((specs != null) && (specs.length() > 0)) { jsonObjectSpecs = new JSONObject(specs); }
				else  { jsonObjectSpecs = new JSONObject();  }
			}
			catch (Exception e) { e.printStackTrace(); }
		}

		if ((jsonObjectUserProfile != null) && (jsonObjectSpecs != null))
		{
			// balances are hidden when either side is in regulated mode
			String imTaxi = GetJSONString(profile, "REGULATED_MODE", "NO");
			String taxi_mode = GetJSONString(jsonObjectUserProfile, "REGULATED_MODE", "NO");

			// see if any of my bosses are in regulated mode
			for (String key : myBoss.keySet())
			{
				try
				{
					JSONObject jsonObject = (JSONObject) myBoss.get(key);
					JSONObject jsonObjectProfile = jsonObject.getJSONObject("profile");// get the profile
					String bossMode = GetJSONString(jsonObjectProfile, "REGULATED_MODE", "NO");
					if (bossMode.equals("YES")) { imTaxi = "YES"; }
				}
				catch (Exception e) { e.printStackTrace(); }
			}



			// MAKE FIELDS FROM JOB REQUEST
			String job_id = htmlText(GetJSONString(jsonObjectUser, "job_id", "").trim());
			String details = htmlText(GetJSONString(jsonObjectSpecs, "details", "").trim());
			String price = htmlText(GetJSONString(jsonObjectSpecs, "price", "").trim());
			String priceType = htmlText(GetJSONString(jsonObjectSpecs, "priceType", "").trim());
			String perMileType = htmlText(GetJSONString(jsonObjectSpecs, "perMileType", "").trim());
			String perMile = htmlText(GetJSONString(jsonObjectSpecs, "perMile", "").trim());
			String baseRate = htmlText(GetJSONString(jsonObjectSpecs, "baseRate", "0.0").trim());
			String cmd = GetJSONString(jsonObjectUser, "cmd");
			// Records without a "cmd" fall back to their "status", and then to "", so the equals
			// checks below never meet null.
			if (cmd == null) { cmd = GetJSONString(jsonObjectUser, "status", ""); }

			// Job ID 0 or an empty id gives no row.
			if ((job_id != null) && (job_id.length() > 0) && (!job_id.equals("0")))
			{
				jobInfo += tableEntry("Job ID", job_id);
			}

			// Used as is unless specs carries a non-empty CURRENCY; getCurrencyCode then cuts it
			// to the short code shown after each amount.
			String currency = "USD - United States dollar United States";
			if (jsonObjectSpecs.has("CURRENCY"))
			{
				String c = htmlText(GetJSONString(jsonObjectSpecs, "CURRENCY", "USD - United States dollar United States").trim());
				if (c.length() > 0) { currency = c; }
			}

			// FLEET DETAILS
			String tmiles = htmlText(GetJSONString(jsonObjectUser, "total_distance", "").trim());
			String ttime =  htmlText(GetJSONString(jsonObjectUser, "total_time", "").trim());
			String miles =  htmlText(GetJSONString(jsonObjectUser, "mileage_charged", "").trim());
			String milesCharge =  htmlText(GetJSONString(jsonObjectUser, "mileage_charges", "").trim());
			String time =  htmlText(GetJSONString(jsonObjectUser, "time_charged", "").trim());
			String timeCharge =  htmlText(GetJSONString(jsonObjectUser, "time_charges", "").trim());
			String expense =  htmlText(GetJSONString(jsonObjectUser, "expense", "").trim());
			String purpose =  htmlText(GetJSONString(jsonObjectUser, "purpose", "").trim());


			String  pickUpLocation = htmlText(GetJSONString(jsonObjectSpecs, "pickUpLocation", "").trim());
			String  dropOffLocation = htmlText(GetJSONString(jsonObjectSpecs, "dropOffLocation", "").trim());

			// insert fields
			if (jsonObjectSpecs.has("sp0")) { String spc = htmlText(GetJSONString(jsonObjectSpecs, "sp0", "").trim());
				if (spc.length() > 0) { jobInfo += tableEntry("Type of Work", "<mark>" + spc + "</mark>"); } }
			if (details.length() > 0) { jobInfo +=  tableEntry("Details", details); }

			if ((pickUpLocation != null) && (pickUpLocation.length() > 0))
			{
				jobInfo += tableEntry("Pick Up/Start Location", pickUpLocation);
			}
			if ((dropOffLocation != null) && (dropOffLocation.length() > 0))
			{
				jobInfo += tableEntry("Drop off Location", dropOffLocation);
			}

			jobInfo += tableEntry("Currency", "<mark>" + currency + "</mark>");
			String currCode = getCurrencyCode(currency);

			// An Employ request shows only the entity type (default "Individual"); every other
			// command gets the transaction and payment rows in the else branch.
			if (cmd.equals("Employ"))
			{
				String  entity= htmlText(GetJSONString(jsonObjectUserProfile, "ENTITY", "Individual").trim());
				jobInfo +=  tableEntry("Entity", entity );
			}
			else
			{
				if (jsonObjectUser.has("result"))
				{
					String result = htmlText(GetJSONString(jsonObjectUser, "result", "").trim());
					if (result.length() > 0) { jobInfo += tableEntry("Transaction Result", "<mark> " + result + " </mark>");}
				}

				String bn =  htmlText(GetJSONString(jsonObjectUserProfile, "BUSINESS_NAME", "").trim());
				if (bn.length() > 0)  { jobInfo += tableEntry("Business Name", "<mark> " + bn + " </mark>"); }
				else
				{
					// fall back to the fleet owner's business name
					if (jsonObjectUserProfile.has("fleet_owner_profile"))
					{
						JSONObject jp = null;
						try { jp = (JSONObject) jsonObjectUserProfile.get("fleet_owner_profile");	}
						catch (Exception e) { e.printStackTrace(); }
						if (jp != null)
						{
							bn = htmlText(GetJSONString(jp, "BUSINESS_NAME", "").trim());
							if (bn.length() > 0) { jobInfo += tableEntry("Business Name", "<mark> " + bn + " </mark>"); }
						}
					}
				}


				if ((!imTaxi.equals("YES")) && (!taxi_mode.equals("YES")))
				{
					if (jsonObjectUser.has("Balance"))
					{
						String balance =  htmlText(GetJSONString(jsonObjectUser, "Balance", "").trim());
						if (balance.length() > 0) { jobInfo += tableEntry("Balance", "<mark>" + balance + "</mark> (" + currCode + ")"); }
					}
				}

				if (jsonObjectUser.has("amount"))
				{
					String amount =  htmlText(GetJSONString(jsonObjectUser, "amount", "0.00").trim());
					if (amount.length() > 0)
					{
						// The amount row gets a label only for these two commands; any other
						// command shows no amount row.
						if (cmd.equals("JobPaymentNotification"))
						{
							jobInfo += tableEntry("Payment", "<mark>" + amount + "</mark> (" + currCode + ")");
						}
						if (cmd.equals("JobPartialPaymentRequested"))
						{
							jobInfo += tableEntry("Amount Requested", "<mark>" + amount + "</mark> (" + currCode + ")");
						}
					}
				}

				if (jsonObjectUser.has("payment_reason"))
				{
					String payment_reason =  htmlText(GetJSONString(jsonObjectUser, "payment_reason", "").trim());
					if (payment_reason.length() > 0) { jobInfo += tableEntry("Payment Purpose", "<mark> " + payment_reason + " </mark>"); }
				}

				if ((!imTaxi.equals("YES")) && (!taxi_mode.equals("YES")))
				{
					// last payment
					if (jsonObjectUser.has("last_payment"))
					{
						String last_payment = htmlText(GetJSONString(jsonObjectUser, "last_payment", "").trim());
						if (last_payment.length() > 0)
						{
							jobInfo += tableEntry("Last Payment", "<mark>" + last_payment + " </mark> (" + currCode + ")");
							if (jsonObjectUser.has("last_payment_reason"))
							{
								String last_payment_reason = htmlText(GetJSONString(jsonObjectUser, "last_payment_reason", "").trim());
								if (last_payment_reason.length() > 0) { jobInfo += tableEntry("Last Payment Notes", "<mark> " + last_payment_reason + " </mark>"); }
							}
							if (jsonObjectUser.has("last_payment_time"))
							{
								String last_payment_time =  htmlText(GetJSONString(jsonObjectUser, "last_payment_time", "").trim());
								if (last_payment_time.length() > 0) { jobInfo += tableEntry("Last Payment Time/Date", "<mark> " + last_payment_time + " </mark>"); }
							}
						}
					}
				}

				if (jsonObjectUser.has("amount_paid"))
				{
					String paid =  htmlText(GetJSONString(jsonObjectUser, "amount_paid", "").trim());
					// A total paid of exactly "0" is hidden.
					if ((paid.length() > 0) && (!paid.equals("0")))
					{
						jobInfo += tableEntry("Total Paid", "<mark>" + paid + "</mark> (" + currCode + ")");
					}
				}


				if ((!imTaxi.equals("YES")) && (!taxi_mode.equals("YES")))
				{
					// job cost fields
					String total =  htmlText(GetJSONString(jsonObjectUser, "total", "").trim());
					if (total.length() > 0)
					{
						jobInfo +=  tableEntry("Total Owed", "<mark>" + total + "</mark> (" + currCode + ")" );
					}
					if (priceType.length() > 0)
					{
						jobInfo +=  tableEntry("Work Rate", priceType + ":" + price + " (" + currCode + ")");
						if (priceType.equals("Per/Hour"))
						{
							jobInfo +=  tableEntry("Per/Mile", perMileType + " " + perMile + " (" + currCode + ")");
						}
					}
					// baseRate falls back to "0.0" rather than "", so this row shows "0.0"
					// whenever specs lacks a base rate.
					if (baseRate.length() > 0)       {jobInfo +=  tableEntry("Base Rate", baseRate + " (" + currCode + ")"); }
					if ((expense.length() > 0) && (!expense.equals("0")))
					{
						jobInfo += tableEntry("Expense Additional", "<mark>" + expense + "</mark> (" + currCode + ")");
						if (jsonObjectUser.has("purpose"))
						{

							purpose = purpose.trim();
							if (purpose.length() > 0)
							{
								jobInfo += tableEntry("Expense Reason", "<mark>" + purpose + "</mark>");
							}
						}
					}
					if (milesCharge.length() > 0)
					{
						jobInfo += tableEntry("Mileage Charged", "(" + miles + " miles) <mark>" + milesCharge + "</mark> (" + currCode + ")" );
					}
					if (timeCharge.length() > 0)
					{
						jobInfo += tableEntry("Hours Charged", "(" + time + " hrs) <mark>" + timeCharge+ "</mark> (" + currCode + ")" );
					}
				}

				// FLEET INFO
				if (tmiles.length() > 0) { jobInfo += tableEntry("Total Distance", tmiles + " miles"); }
				if (ttime.length() > 0)  { jobInfo += tableEntry("Total Hours", ttime + " Hours"); }
			}

			if (jsonObjectUser.has("job_start_time"))
			{
				String job_start_time = htmlText(GetJSONString(jsonObjectUser, "job_start_time", "").trim());
				if (job_start_time.length() > 0) { jobInfo += tableEntry("Job Start Time", job_start_time); }
			}

			if (jsonObjectUser.has("job_end_time"))
			{
				String job_end_time = htmlText(GetJSONString(jsonObjectUser, "job_end_time", "").trim());
				if (job_end_time.length() > 0)
				{
					jobInfo += tableEntry("Job End Time", job_end_time);
				}
			}
		}

		return jobInfo;
	}

	/**
	 * Escapes HTML special characters and lets null through, so values from the record can't add
	 * markup to the table.
	 */
	private String  htmlText(String text)
	{
		return (text == null) ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Two-cell row with a bold label; tableEntry("Job ID", "42") gives "<tr
	 * class='even'><td><b>Job ID</b></td><td>42</td></tr>". Values are inserted unescaped, so
	 * callers escape them first.
	 */
	public String   tableEntry(String info1, String info2)
	{
		String entry = "<td>{data}</td>";
		String line1 = entry.replace("{data}","<b>" + info1 + "</b>");
		String line2 = entry.replace("{data}", info2);
		String entry1 = "<tr class='even'>" + line1 + line2 + "</tr>";
		return entry1;
	}

	/**
	 * Three-cell row split 30%, 10% and 60% wide, with no bold label.
	 */
	public String   tableEntry3(String info1, String info2, String info3)
	{
		String entry1 = "<td border='0' width='30%'>{data}</td>";
		String entry2 = "<td border='0' width='10%'>{data}</td>";
		String entry3 = "<td border='0' width='60%'>{data}</td>";
		String line1 = entry1.replace("{data}", info1);
		String line2 = entry2.replace("{data}", info2);
		String line3 = entry3.replace("{data}", info3);
		String entry = "<tr class='even'>" + line1 + line2 + line3 + "</tr>";
		return entry;
	}


	/**
	 * One row per rating: rater name, rating with a percent sign, comment. A missing field throws
	 * and ends the loop, but rows built before it are still returned.
	 */
	public String getComments(Context context, JSONArray ja)
	{
		String jobInfo = "";
		if (ja != null)
		{
			try
			{
				for (int i = 0; i < ja.length(); i++)
				{
					JSONObject    jo = ja.getJSONObject(i);
					if (jo != null)
					{
						String r = htmlText(jo.getString("rating"));          // rating
						String b = htmlText(jo.getString("rated_by_name"));   // rated by
						String c = htmlText(jo.getString("comment"));         // comment
						jobInfo += tableEntry3(b, r + "%", c);
					}
				}

			}
			catch (Exception e) { e.printStackTrace(); }
		}
		return jobInfo;
	}


	/**
	 * Matches the record's job_id field, not the map key, and returns the first hit in HashMap
	 * iteration order, or null.
	 */
	public JSONObject   FindJob(HashMap<String, Object> jsonList, String job_id)
	{
		JSONObject object;
		for (String key : jsonList.keySet())
		{
			try
			{
				object = (JSONObject) jsonList.get(key);
				if (object.has("job_id"))
				{
					String j = object.getString("job_id");
					if (j.equals(job_id)) { return object; }
				}
			}
			catch (Exception e) {e.printStackTrace(); }
		}
		return null;
	}
	/**
	 * Returns the first entry in array order whose job_id matches, or null; unreadable entries are
	 * skipped.
	 */
	public JSONObject   FindJob(JSONArray jsonList, String job_id)
	{
		for (int i = 0; i < jsonList.length(); i++)
		{
			try
			{
				JSONObject object = jsonList.getJSONObject(i);
				if (object.has("job_id"))
				{
					String j = object.getString("job_id");
					if (j.equals(job_id)) { return object; }
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}


		return null;
	}
	/**
	 * Same search as the array FindJob but gives the position, or -1 when there is no match.
	 */
	public int   FindJobIndex(JSONArray jsonList, String job_id)
	{
		for (int i = 0; i < jsonList.length(); i++)
		{
			try
			{
				JSONObject object = jsonList.getJSONObject(i);
				if (object.has("job_id"))
				{
					String j = object.getString("job_id");
					if (j.equals(job_id)) { return i; }
				}
			}
			catch (Exception e)
			{ e.printStackTrace(); }
		}
		return -1;
	}
	/**
	 * Searches workers, clients and boss, then each fleet member's jobs, and returns the first
	 * record found, the live object rather than a copy.
	 */
	public JSONObject   getJobObject(String job_id)
	{
		JSONObject object;
		if (job_id == null) { return null;} // do nothing jobid is  null
		if (myWorkers != null)   { object = FindJob(myWorkers, job_id);	if (object != null) {return object;}}
		if (myClients != null)   { object = FindJob(myClients, job_id);	if (object != null){return object;}}
		if (myBoss != null)      { object = FindJob(myBoss, job_id);	if (object != null) {return object;} }
		// myfleet is an array
		if (myFleet != null)
		{
			for (int i = 0; i < myFleet.length(); i++)
			{
				try
				{
					JSONObject jsonObject = myFleet.getJSONObject(i);
					if (jsonObject.has("jobs"))
					{
						JSONArray ja = jsonObject.getJSONArray("jobs");
						object = FindJob(ja, job_id);
						if (object != null)
						{
							return object;
						}
					}
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}

		return null;
	}
	/**
	 * True only when a worker record carrying this job has a profile user_id equal to pid; no
	 * match, or a profile without user_id, gives false.
	 */
	public boolean                  amIBoss(String job_id, String pid)
	{
		if (myWorkers != null)
		{
			JSONObject jo = FindJob(myWorkers, job_id);	// gets the worker
			if ((jo != null) && (jo.has("profile")))
			{
				try
				{
					JSONObject jsonObjectProfile = jo.getJSONObject("profile");
					String wid = GetJSONString(jsonObjectProfile, "user_id");
					if (wid.equals(pid)) { return true; }
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
		return false;
	}
	/**
	 * The argument is used as a job id: the job record is found first, and its profile is
	 * returned.
	 */
	public JSONObject   getUserProfileObject(String id)
	{
		if (id != null)
		{
			JSONObject  object = getJobObject(id);
			if (object != null)
			{
				try
				{
					if (object.has("profile")) { return object.getJSONObject("profile");}
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}
		return null;
	}

	/**
	 * Reads the users cache without rebuilding it, so it sees only users present at the last
	 * GetAllUsers call.
	 */
	public JSONObject getUserProfileObjectFromID(String from)
	{
		if (users.containsKey(from))
		{
			JSONObject jo = (JSONObject) users.get(from);
			if (jo.has("profile"))
			{
				try
				{
					return jo.getJSONObject("profile");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Parses the job's specs string into a new object on each call, so changes to the result are
	 * not saved in the record; a specs value that is already an object or is unparsable gives
	 * null.
	 */
	public JSONObject getSpecsObject(String id)
	{
		if (id != null)
		{
			JSONObject  object = getJobObject(id);
			if (object != null)
			{
				try
				{
					if (object.has("specs"))
					{
						String specs = object.getString("specs");
						Log("yogig", "specs=" + specs);
						return new JSONObject(specs);
					}
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}
		return null;
	}



	// drops the map markers of users who are no longer in any of my lists
	public void     removeUnusedMarkers()
	{
		users = GetAllUsers();
		Iterator<String> ids = markers.keySet().iterator();
		while (ids.hasNext())
		{
			String id = ids.next();
			if (!users.containsKey(id)) { ((Marker) markers.get(id)).remove(); ids.remove(); }
		}
	}
	/**
	 * Deletes a job from whichever container getJobHashTable names, then drops markers of users
	 * who no longer appear anywhere.
	 */
	public void removeJob(String job_id)
	{
		if (job_id != null)
		{
			Object obj = getJobHashTable(job_id);
			if (obj != null)
			{
				// Identity test: getJobHashTable hands back the myFleet field itself when the job
				// sits in a fleet member.
				if (obj == myFleet)    // fleet data here
				{
					for (int i = 0; i < myFleet.length(); i++)
					{
						try
						{
							JSONObject    jsonObject =  myFleet.getJSONObject(i);   // get the next fleet object
							if (jsonObject.has("jobs"))   // if they have a job running remove it
							{
								JSONArray nja = new JSONArray();
								JSONArray ja = jsonObject.getJSONArray("jobs");
								int x = FindJobIndex(ja, job_id);
								if (x >= 0)
								{
									// The jobs array is rebuilt without index x and then put back
									// in place of the old one.
									for (int k = 0; k < ja.length(); k++) { if (k != x) nja.put(ja.getJSONObject(k));}
									jsonObject.put("jobs", nja);	// replace the old list with the new one
									removeUnusedMarkers();
									// Only the first fleet member holding the job is changed.
									return;
								}
							}
						}
						catch (Exception e) { e.printStackTrace(); }
					}
				}
				else     // simple table here
				{
					// The maps are keyed by job id, so removing that key drops the record.
					HashMap<String,Object>    table = (HashMap<String, Object>) obj;
					table.remove(job_id);
				}
			}
		}
		removeUnusedMarkers();
	}

	/**
	 * Swaps a job's record for newJob in the same container; passing null newJob just removes it.
	 */
	public void     replaceJob(String job_id, JSONObject newJob)
	{
		if (job_id != null)
		{
			Object obj = getJobHashTable(job_id);
			if (obj != null)
			{
				if (obj == myFleet)    // fleet data here
				{
					for (int i = 0; i < myFleet.length(); i++)
					{
						try
						{
							JSONObject    jsonObject =  myFleet.getJSONObject(i);   // get the next fleet object
							if (jsonObject.has("jobs"))   // if they have a job running remove it
							{
								JSONArray nja = new JSONArray();
								JSONArray ja = jsonObject.getJSONArray("jobs");
								int x = FindJobIndex(ja, job_id);
								if (x >= 0)
								{
									for (int k = 0; k < ja.length(); k++) { if (k != x) nja.put(ja.getJSONObject(k));}
									// In the fleet case the new record goes to the end of the jobs
									// array, not to the old position.
									if (newJob != null) { nja.put(newJob); }
									jsonObject.put("jobs", nja);	// replace the old list with the new one
									removeUnusedMarkers();
									return;
								}
							}
						}
						catch (Exception e) { e.printStackTrace(); }
					}
				}
				else     // simple table here
				{
					HashMap<String,Object> table = (HashMap<String, Object>) obj;
					table.remove(job_id);     // remove it
					if (newJob != null) { table.put(job_id, newJob); }   // then replace it with the new one
				}
			}
		}
		removeUnusedMarkers();
	}
	/**
	 * Writes status into the live record so every holder of that object sees it; an unknown job id
	 * does nothing.
	 */
	public void     SetJobStatus(String job_id,  String status)
	{
		Log("yogig", " setting job status=" + status);
		JSONObject ujo = getJobObject(job_id);
		if (ujo != null)
		{
			try
			{
				ujo.put("status", status);
				Log("yogig","  status SET =" + status);
			} catch (Exception e) { e.printStackTrace(); }

		}
	}

	/**
	 * Stores the timestamp under "eventstamp" on the live job record; an unknown id does nothing.
	 */
	public void     SetEventTimeStamp(String id,  String timestamp)
	{
		Log("yogig", " setting job status=" + timestamp);
		Log("yogig", " setting job id=" + id);
		JSONObject ujo = getJobObject(id);
		if (ujo != null)
		{
			try
			{
				ujo.put("eventstamp", timestamp);
				Log("yogig","  status SET =" + timestamp);
			}
			catch (Exception e) { e.printStackTrace(); }

		}
	}

	/**
	 * Returns the container holding the job: a map when the job id is one of its keys, or myFleet
	 * when a member's jobs array has a matching job_id field; null when none does.
	 */
	public Object   getJobHashTable(String job_id)
	{
		Object obj = null;
		// see if i'm worker
		if ((myWorkers != null) && (myWorkers.containsKey(job_id)))
		{  obj = myWorkers; }
		else
		//see if i'm client
		if ((myClients != null) && (myClients.containsKey(job_id)))
		{   obj = myClients;  }
		else
		// see if there is a boss
		if ((myBoss != null) && (myBoss.containsKey(job_id)))
		{   obj = myBoss;  }
		else
		{
			// search all fleet entries to see if there is this job
			if (myFleet != null)
			{
				for (int i = 0; i < myFleet.length(); i++)
				{
					try
					{
						JSONObject    jsonObject = myFleet.getJSONObject(i);
						if (jsonObject.has("jobs"))
						{
							JSONArray ja = jsonObject.getJSONArray("jobs");
							JSONObject jo = FindJob(ja, job_id);
							if (jo != null)
							{
								return myFleet;
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return obj;
	}

	/**
	 * Takes the part before " - ": "EUR - Euro" gives "EUR". An empty string or a part shorter
	 * than three characters gives "USD".
	 */
	public String    getCurrencyCode(String currencyString)
	{
		String [] code;
		String cur = "USD - United States dollar United States";
		if (currencyString != null)
		{
			code = currencyString.split(" - ");
			if (code.length > 0) { cur = code[0]; }
		}
		if ((cur == null) || (cur.length() < 3)) { cur = "USD"; }
		return cur;
	}

	/**
	 * Resolves a tapped menu entry into the selected user, boss, job, profile and specs fields.
	 */
	public void     setUserObjects(String menuEntry)
	{
		selectedUserMenu = menuEntry;		// this is the menu entry
		// Everything is cleared first, so a null entry or a failed lookup leaves no earlier
		// selection behind.
		selectedUserID = null;
		selectedJobID = null;
		selectedBossID = null;
		selectedUserName = null;
		selectedJobObject = null;
		selectedUserObject = null;
		selectedUserProfile = null;
		selectedSpecs = null;


		if (selectedUserMenu != null)
		{
			String menuSpaces[] = menuEntry.split(" ");
			if (menuSpaces.length > 0)
			{
				String index = menuSpaces[0];
				// The entry's first token is an index; the full entry with that index in
				// menuInfoList supplies the tokens, and if none matches, the tapped entry's own
				// tokens are used.
				for (int i = 0; i < menuInfoList.size(); i++)
				{
					String sp[] = ((String)menuInfoList.get(i)).split(" ");
					if ((sp.length > 0) && (sp[0].trim().equals(index)))
					{
						menuSpaces = sp;
						break;
					}
				}

				users = GetAllUsers();        // do a refresh here of the current users

				// Token layout is index, user id, boss id, job id: "3 u17 b2 j99" selects user
				// "u17", boss "b2" and job "j99"; missing trailing tokens stay null.
				if (menuSpaces.length > 3) { selectedJobID = menuSpaces[3];}
				if (menuSpaces.length > 1) { selectedUserID = menuSpaces[1]; }
				if (menuSpaces.length > 2) { selectedBossID = menuSpaces[2]; }
				if (selectedJobID != null) {selectedUserObject = getJobObject(selectedJobID);  }
				// With no job record found, the user record from the refreshed users cache is used
				// instead.
				if ((selectedUserObject == null) && (selectedUserID != null) && (users.containsKey(selectedUserID)))
				{
					selectedUserObject = (JSONObject) users.get(selectedUserID);
				}
				try
				{
					if ((selectedUserObject != null))
					{
						if (selectedUserObject.has("profile"))
						{
							selectedUserProfile = (JSONObject) selectedUserObject.get("profile");
							String uidp = selectedUserProfile.getString("user_id");

							// The profile may be swapped for the one from the users cache entry of
							// the selected user id.
							if ((uidp != selectedUserID) && (users.containsKey(selectedUserID)))
							{
								selectedUserProfile = (JSONObject) users.get(selectedUserID);
								if (selectedUserProfile.has("profile"))
								{
									selectedUserProfile = (JSONObject) selectedUserProfile.get("profile");
								}
							}
							if (selectedUserProfile.has("display_name"))
							{
								selectedUserName = (String) selectedUserProfile.get("display_name");
							}
						}
						if (selectedUserObject.has("specs"))
						{
							Object obj =  selectedUserObject.get("specs");
							if (obj instanceof JSONObject) { selectedSpecs = (JSONObject) obj; }
							if (obj instanceof String)
							{
								selectedSpecs = new JSONObject(selectedUserObject.getString("specs"));
								// A specs string is parsed and written back as an object, so later
								// reads of this record get the object directly.
								if (selectedSpecs != null) { selectedUserObject.put("specs", selectedSpecs); }
							}
						}
					}
				} catch (Exception e) { e.printStackTrace();	}
			}
		}
	}
	/**
	 * Accepts specs stored either as an object or as a JSON string and returns it as an object,
	 * without writing the parsed form back; null when absent or unparsable.
	 */
	public JSONObject getSpecs(JSONObject jo)
	{
		try
		{
			if (jo != null)
			{
				if (jo.has("specs"))
				{
					Object obj = jo.get("specs");
					if (obj instanceof JSONObject)
					{
						return (JSONObject) obj;
					}
					if (obj instanceof String)
					{
						JSONObject s = new JSONObject(jo.getString("specs"));
						if (s != null) { return s; }
					}
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
		return null;
	}

	/**
	 * Implemented by the background service; reached through the Service* forwards above once
	 * ServiceInterface has stored it.
	 */
	public interface CallToMyService
	{
		void    ServiceConnect();
		void    ServiceDisconnect();
		void    ServiceSendToSocket(String message);
		void    ServiceSendMissedMessages();
		void    ServiceStop();
	}

	public interface JobOfferInterface
	{
		void        FragmentReady(Object fragment);
		boolean     ListOffers(String id);
		boolean     checkOfferID(JSONObject offer);
		Object      GetJList();
		Object      GetJDetails();
		void        OfferSelected(String id);
		void        MyPosition();
		void        PingOther2(String otheruser);
		void        GetOfferDetails(String id);
		boolean     ProcessApplyForJob(String otheruser);
		void        ProcessHiredAck(String ack);
		void        ProcessHiredNoAck(String ack);
		void        GetHiredDetails(String id);
		void        Chat(String id);
		void        ProcessChangeAck(String id);
		CountDownTimer     StartATimer(String id, String message, String timeStamp);
		HashMap<String,Object>  GetStates();
	}

	/**
	 * Implemented by the UI side and reached through the Client* forwards; CheckGPSPermission has
	 * no forward here.
	 */
	public interface CallToMyClient
	{
		void ClientConnected();
		void ClientDisconnected(String message);
		void ClientEvent(String event);
		boolean CheckGPSPermission();
	}

	public interface CallBackUploadCompleted
	{ void  UploadCompleted(String result); }
	public final Drawable   TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);
	/**
	 * Page template with {IMAGE1}, {IMAGE2} and {INFO} placeholders: two images stacked on the
	 * left and the info text spanning both rows on the right.
	 */
	public String           infoHTML = "<html><body style='margin-top:0;margin-left:0;margin-right:0;margin-bottom:0'><table width='100%' height='200px' border='0'><tr><td style='text-align:left;vertical-align:top;padding:0' height='100px' width='20%'>{IMAGE1}</td><td style='text-align:left;vertical-align:top;padding:0' height='200px' width='80%' rowspan='2'>{INFO}<br></td></tr></td><tr><td style='text-align:left;vertical-align:top;padding:0' height='100px' width='20%'>{IMAGE2}</td></tr></table></body></html>";
	public String           ratingTableEntry = "";
	public String           ratingsTableHeader = "";
	public final String     webSiteIP = "https://www.service-site.example";
	public final String     serverIP = "app-server.example";
	public String           ratingsTableFooter = "";

	public interface NodeClicked { void OnClickedNode(TreeNode node); }
	public final double defLon = 151.0;

	public final double defLat = -34.0;
	public HashMap<String, Object> offerInfo = new HashMap<>();
}
