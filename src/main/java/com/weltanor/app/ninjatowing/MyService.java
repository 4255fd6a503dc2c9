/*
 * Runs the socket session for the app. ServiceConnect logs in on a worker thread, and each
 * received line is posted to the main thread, applied to Globals by Event and then rebroadcast. A
 * dropped socket is logged in again while the user stays logged in. Globals reaches these methods
 * through the CallToMyService interface registered in onCreate, and the serviceReady flag tells
 * MainActivity that this has happened.
 */
package com.weltanor.app.ninjatowing;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Keeps the connection to the app's server: logs in, keeps Globals up to date from each event and
 * broadcasts every event on "to.activity" with "datafromSvc". Lines are handled on the main
 * thread.
 */
public class MyService extends Service implements Globals.CallToMyService
{
	Globals globals = Globals.getInstance();
	Handler UIhandler;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Bound to the main looper so event handling and Globals updates run on the UI thread.
		UIhandler = new Handler(getMainLooper());
		globals.myService = this;
		globals.ServiceInterface(this);
		// MainActivity's auto-login waits for this flag.
		globals.serviceReady = 1;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Started only, never bound.
		return null;
	}

	@Override
	public void ServiceConnect()
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// Login opens a network socket, which Android does not allow on the main thread.
				if (!Login()) { ClientDisconnected("Unable to connect to the server"); }
			}
		}).start();
	}

	// Runs off the main thread: connects and sends Login with the current credentials.
	boolean Login()
	{
		// A server saved under "server" in the preferences overrides the built-in address.
		String host = getSharedPreferences("WeltaNorPref", MODE_PRIVATE).getString("server", globals.serverIP);
		SmartSocket socket = new SmartSocket(this);
		if (!socket.Connect(host, globals.serverPort)) { return false; }
		// Set before sending so SocketClosed can recognise this socket as the current one.
		globals.client = socket;
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("cmd", "Login");
			jo.put("un", globals.username);
			jo.put("pw", globals.password);
			jo.put("version", globals.version);
			socket.Send(jo.toString());
		}
		catch (Exception e) { e.printStackTrace(); }
		// true means connected and sent, not logged in; the answer arrives later as a Login event.
		return true;
	}

	void ClientDisconnected(final String message)
	{
		UIhandler.post(new Runnable() {
			@Override
			public void run()
			{
				globals.ClientDisconnected(message);
			}
		});
	}

	public void SocketLine(final String line)
	{
		UIhandler.post(new Runnable() {
			@Override
			public void run()
			{
				Event(line);
			}
		});
	}

	// A drop while logged in is retried every few seconds until logged in again or disconnected.
	public void SocketClosed(SmartSocket socket)
	{
		// Sockets already replaced or closed on purpose are ignored.
		if (socket != globals.client) { return; }
		globals.connected = 0;
		// Retries every 3 s; ServiceDisconnect ends the loop by clearing loggedin, and a
		// successful Login returns.
		while (globals.loggedin == 1 && globals.connected == 0 && socket == globals.client)
		{
			try { Thread.sleep(3000); }
			catch (InterruptedException e) { return; }
			if (globals.loggedin == 1 && socket == globals.client && Login()) { return; }
		}
	}

	void Event(String line)
	{
		JSONObject jo = globals.GetJsonObject(line);
		if (jo == null) { return; }
		String event = globals.GetJSONString(jo, "event", "");
		JSONObject data = globals.GetJsonObject(globals.GetJSONString(jo, "data", "{}"));
		// A line whose data is not an object is neither applied nor broadcast.
		if (data == null) { return; }
		try
		{
			if (event.equals("Login"))
			{
				if (globals.GetJSONString(data, "result", "").equals("OK"))
				{
					globals.userID = data.getString("user_id");
					globals.profile = data.getJSONObject("profile");
					globals.categories = data.getString("categories");
					globals.userDefaults = data.getJSONObject("defaults");
					globals.system_info = data.getJSONObject("system_info");
					globals.connected = 1;
					globals.loggedin = 1;
					// Credentials are saved only after an OK, and MainActivity reads them for the
					// next auto-login.
					getSharedPreferences("WeltaNorPref", MODE_PRIVATE).edit()
							.putString("un", globals.username).putString("pw", globals.password).apply();
					globals.ClientConnected();
				}
				else
				{
					// The socket is closed and loggedin cleared before the error is reported, so
					// no reconnect is attempted.
					ServiceDisconnect();
					globals.ClientDisconnected(globals.GetJSONString(data, "message", "Login failed"));
				}
			}
			else if (event.equals("JobsUpdate"))
			{
				globals.myWorkers = ToMap(data.getJSONObject("workers"));
				globals.myClients = ToMap(data.getJSONObject("clients"));
				globals.myBoss = ToMap(data.getJSONObject("boss"));
				globals.myFleet = data.getJSONArray("fleet");
			}
			else if (data.has("job_id"))
			{
				// Job events are queued in eventsNew and stamped with their eventstamp, or with
				// the current time when there is none.
				globals.eventsNew.add(jo);
				globals.SetEventTimeStamp(data.getString("job_id"), globals.GetJSONString(data, "eventstamp", globals.getCurrentDateAndTime()));
			}
		}
		catch (Exception e) { e.printStackTrace(); }

		// Every parsed event is rebroadcast, including Login and JobsUpdate, even when applying it
		// threw.
		Intent intent = new Intent("to.activity");
		intent.putExtra("datafromSvc", line);
		sendBroadcast(intent);
	}

	HashMap<String, Object> ToMap(JSONObject jo) throws Exception
	{
		HashMap<String, Object> map = new HashMap<>();
		Iterator<String> keys = jo.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			// Every value must be an object; otherwise this throws and Event leaves the later
			// JobsUpdate fields unchanged.
			map.put(key, jo.getJSONObject(key));
		}
		return map;
	}

	@Override
	public void ServiceDisconnect()
	{
		// loggedin is cleared first so the reconnect loop in SocketClosed stops.
		globals.loggedin = 0;
		globals.connected = 0;
		if (globals.client != null) { globals.client.Close(); }
		globals.client = null;
	}

	@Override
	public void ServiceSendToSocket(String message)
	{
		// Messages are dropped without notice when no socket is open.
		if (globals.client != null) { globals.client.Send(message); }
	}

	@Override
	public void ServiceSendMissedMessages()
	{
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("cmd", "GetMissedMessages");
			jo.put("from", globals.userID);
			ServiceSendToSocket(jo.toString());
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void ServiceStop()
	{
		stopSelf();
	}
}
