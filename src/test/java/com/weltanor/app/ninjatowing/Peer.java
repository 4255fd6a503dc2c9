/*
 * Logs a second user in to the local server on port 8888 and records the user id from the Login
 * reply, so the server must already be listening. A daemon thread parses each incoming line as
 * JSON into the events queue. await takes events from that queue until one has the asked name,
 * returning its data string parsed again as JSON.
 */
package com.weltanor.app.ninjatowing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import standin.AppHost;

// The other user of a test: a plain client of the server stand-in.
class Peer
{
	final Socket socket;
	final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
	String userID;

	Peer(String username, String password) throws Exception
	{
		socket = new Socket("127.0.0.1", 8888);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try
			{
				String line;
				// Every line must be one JSON object. The loop ends when the stream ends or
				// close() makes readLine throw.
				while ((line = in.readLine()) != null) { events.add(new JSONObject(line)); }
			}
			catch (Exception e) { /* closed */ }
		});
		reader.setDaemon(true);
		reader.start();
		send(new JSONObject().put("cmd", "Login").put("un", username).put("pw", password));
		// A failed login reply carries no user_id, so getString throws here.
		userID = await("Login").getString("user_id");
	}

	void send(JSONObject message) throws Exception
	{
		OutputStream out = socket.getOutputStream();
		out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	// the data of the next event of that name, idling the app meanwhile; others are passed over
	JSONObject await(String event) throws Exception
	{
		// 200 polls of up to 50 ms each give about ten seconds, plus the time spent idling, before
		// the test fails.
		for (int i = 0; i < 200; i++)
		{
			JSONObject jo = events.poll(50, TimeUnit.MILLISECONDS);
			// Events that are taken but don't match are dropped, so a later await can't see them.
			if (jo != null && jo.getString("event").equals(event)) { return new JSONObject(jo.getString("data")); }
			if (jo == null) { AppHost.idle(); }
		}
		throw new AssertionError("no " + event);
	}

	void close() throws Exception
	{
		socket.close();
	}
}
