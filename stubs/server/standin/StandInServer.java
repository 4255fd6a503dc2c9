// Server stand-in (stubs/): the app's real server cannot be had. A TCP server on this machine that
// speaks the app's protocol: one JSON object per line, the app's commands in, {"event","data"} out.
// It loads its sample users from users.json beside it and keeps users, jobs and messages in memory.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer
{
	public final Billing billing = new Billing();
	final JSONObject data;
	final Map<String, JSONObject> users = new HashMap<>();        // user_id -> user record
	final Map<String, JSONObject> jobs = new HashMap<>();         // job_id -> job
	final Map<String, Connection> online = new HashMap<>();
	final Map<String, List<String>> queues = new HashMap<>();     // lines for users not connected
	final ServerSocket server;
	final Thread accept;
	int nextJob = 1000;

	static final List<String> RELAYED = Arrays.asList("ApplyForJob", "NewOffer", "ChangeAck", "HiredAck", "HiredNoAck",
			"pingOther2", "Chat", "Book", "JobPartialPaymentRequested");
	static final List<String> JOB_STATES = Arrays.asList("JobStarted", "OnBreak", "JobResumed", "JobCancelRequest",
			"JobCompleteRequest", "JobCancelled", "JobCompleted");

	public StandInServer(String usersFile, int port) throws Exception
	{
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(usersFile)), StandardCharsets.UTF_8));
		JSONArray list = data.getJSONArray("users");
		for (int i = 0; i < list.length(); i++)
		{
			JSONObject user = list.getJSONObject(i);
			users.put(user.getJSONObject("profile").getString("user_id"), user);
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		accept = new Thread(() -> {
			try
			{
				while (true) { new Connection(server.accept()).start(); }
			}
			catch (Exception e) { /* closed */ }
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void close() throws Exception
	{
		server.close();
		accept.join();    // the port is free only once accept has returned
		synchronized (this) { for (Connection c : online.values()) { c.socket.close(); } }
	}

	class Connection extends Thread
	{
		final Socket socket;
		String userID;

		Connection(Socket socket)
		{
			this.socket = socket;
			setDaemon(true);
		}

		public void run()
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					synchronized (StandInServer.this) { handle(this, new JSONObject(line)); }
				}
			}
			catch (Exception e) { /* dropped */ }
			synchronized (StandInServer.this) { if (userID != null && online.get(userID) == this) { online.remove(userID); } }
		}

		void send(String line)
		{
			try
			{
				OutputStream out = socket.getOutputStream();
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			catch (Exception e) { /* dropped */ }
		}
	}

	static String line(String event, JSONObject message) throws Exception
	{
		return new JSONObject().put("event", event).put("data", message.toString()).toString();
	}

	static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH).format(new Date());
	}

	JSONObject profile(String userID) throws Exception
	{
		JSONObject user = users.get(userID);
		return user == null ? new JSONObject() : user.getJSONObject("profile");
	}

	// to a connected user now, else into the queue that GetMissedMessages delivers
	void deliver(String to, String event, JSONObject message) throws Exception
	{
		Connection c = online.get(to);
		if (c != null) { c.send(line(event, message)); }
		else if (users.containsKey(to)) { queues.computeIfAbsent(to, k -> new ArrayList<>()).add(line(event, message)); }
	}

	// the message as the other side gets it: its sender's profile and what is known of its job
	JSONObject relayed(JSONObject msg, String from) throws Exception
	{
		JSONObject out = new JSONObject(msg.toString());
		out.put("profile", profile(from));
		out.put("eventstamp", now());
		JSONObject job = jobs.get(msg.optString("job_id"));
		if (job != null)
		{
			for (String key : new String[] {"specs", "job_id", "boss_id", "status", "total", "Balance", "amount_paid",
					"expense", "purpose", "job_start_time", "job_end_time"})
			{
				if (job.has(key) && !out.has(key)) { out.put(key, job.get(key)); }
			}
		}
		return out;
	}

	void handle(Connection c, JSONObject msg) throws Exception
	{
		String cmd = msg.optString("cmd");
		String from = c.userID;
		if (cmd.equals("Login")) { login(c, msg); return; }
		if (from == null) { return; }
		if (msg.has("lt") && msg.has("ln")) { profile(from).put("lt", msg.get("lt")).put("ln", msg.get("ln")); }
		String to = msg.optString("to");
		if (RELAYED.contains(cmd)) { deliver(to, cmd, relayed(msg, from)); }
		else if (JOB_STATES.contains(cmd)) { jobState(from, cmd, msg); }
		else if (cmd.equals("GetMissedMessages"))
		{
			List<String> queue = queues.remove(from);
			if (queue != null) { for (String l : queue) { c.send(l); } }
		}
		else if (cmd.equals("GetSkills"))
		{
			JSONObject skills = new JSONObject();
			JSONObject dict = users.get(from).getJSONObject("skills");
			Iterator<String> names = dict.keys();
			for (int i = 0; names.hasNext(); i++)
			{
				String name = names.next();
				skills.put("s" + i, name + " " + dict.getString(name));
			}
			c.send(line("GetSkills", new JSONObject().put("skills", skills).put("bio", profile(from).optString("bio"))));
		}
		else if (cmd.equals("SetSkills"))
		{
			JSONObject dict = new JSONObject();
			JSONObject given = msg.getJSONObject("dict");
			for (Iterator<String> names = given.keys(); names.hasNext(); )
			{
				String name = names.next();
				dict.put(name.split(" [(]")[0], given.getString(name));
			}
			users.get(from).put("skills", dict);
			profile(from).put("bio", msg.optString("bio")).put("SKILLS", msg.optString("skills"));
		}
		else if (cmd.equals("Employ"))
		{
			String skill = msg.getJSONObject("specs").optString("sp0");
			for (String id : online.keySet())
			{
				if (!id.equals(from) && users.get(id).getJSONObject("skills").has(skill)) { deliver(id, cmd, relayed(msg, from)); }
			}
		}
		else if (cmd.equals("Hired")) { hire(from, msg); }
		else if (cmd.equals("Rating")) { rating(from, msg); }
		else if (cmd.equals("RequestPayment")) { deliver(to, "JobPaymentToPay", relayed(msg.put("cmd", "JobPaymentToPay"), from)); }
		else if (cmd.equals("MarkJobAsPaid"))
		{
			JSONObject job = jobs.get(msg.optString("job_id"));
			if (job == null) { return; }
			job.put("amount_paid", job.optString("total", "0")).put("Balance", "0.00");
			deliver(to, "JobPaymentNotification", relayed(msg, from).put("amount", job.optString("total", "0")).put("result", "Marked as paid"));
			jobsUpdate(to, from);
		}
		else if (cmd.equals("Pay")) { pay(from, msg); }
		else if (cmd.equals("TransferJob"))
		{
			JSONObject job = jobs.get(msg.optString("job_id"));
			if (job == null) { return; }
			job.put("user_id", to).put("fleet_id", from);
			jobsUpdate(job.getString("boss_id"), from, to);
		}
	}

	void login(Connection c, JSONObject msg) throws Exception
	{
		for (JSONObject user : users.values())
		{
			if (user.getString("username").equals(msg.optString("un")) && user.getString("password").equals(msg.optString("pw")))
			{
				String id = user.getJSONObject("profile").getString("user_id");
				c.userID = id;
				online.put(id, c);
				c.send(line("Login", new JSONObject().put("result", "OK").put("user_id", id).put("profile", profile(id))
						.put("categories", data.getString("categories")).put("defaults", data.getJSONObject("defaults"))
						.put("system_info", data.getJSONObject("system_info"))));
				c.send(line("JobsUpdate", jobsFor(id)));
				if (queues.containsKey(id)) { c.send(line("NewJob", new JSONObject().put("to", id))); }
				return;
			}
		}
		c.send(line("Login", new JSONObject().put("result", "FAIL").put("message", "Wrong username or password")));
	}

	// workers: jobs where the user is the boss; clients: where the user works; boss: the user's
	// fleet owner; fleet: the user's fleet members with their jobs and position. Rated jobs are left out.
	JSONObject jobsFor(String id) throws Exception
	{
		JSONObject workers = new JSONObject(), clients = new JSONObject(), boss = new JSONObject();
		JSONArray fleet = new JSONArray();
		for (JSONObject job : jobs.values())
		{
			if (job.getJSONArray("rated_by").toString().contains("\"" + id + "\"")) { continue; }
			if (job.getString("boss_id").equals(id)) { workers.put(job.getString("job_id"), copy(job, job.getString("user_id"))); }
			if (job.getString("user_id").equals(id)) { clients.put(job.getString("job_id"), copy(job, job.getString("boss_id"))); }
		}
		String owner = profile(id).optString("fleet_owner_id");
		if (users.containsKey(owner)) { boss.put(owner, new JSONObject().put("profile", profile(owner))); }
		for (String member : users.keySet())
		{
			if (!profile(member).optString("fleet_owner_id").equals(id)) { continue; }
			JSONArray memberJobs = new JSONArray();
			for (JSONObject job : jobs.values())
			{
				if (job.getString("user_id").equals(member)) { memberJobs.put(copy(job, job.getString("boss_id"))); }
			}
			fleet.put(new JSONObject().put("profile", profile(member)).put("jobs", memberJobs)
					.put("lt", profile(member).opt("lt")).put("ln", profile(member).opt("ln")));
		}
		return new JSONObject().put("workers", workers).put("clients", clients).put("boss", boss).put("fleet", fleet);
	}

	JSONObject copy(JSONObject job, String profileOf) throws Exception
	{
		JSONObject out = new JSONObject(job.toString());
		out.remove("rated_by");
		return out.put("profile", profile(profileOf));
	}

	void jobsUpdate(String... ids) throws Exception
	{
		for (String id : ids) { if (online.containsKey(id)) { online.get(id).send(line("JobsUpdate", jobsFor(id))); } }
	}

	// msg is the employer's Hired message for worker "to"
	void hire(String boss, JSONObject msg) throws Exception
	{
		String worker = msg.optString("to");
		if (!online.containsKey(worker))
		{
			JSONObject noAck = new JSONObject().put("cmd", "HiredNoAck").put("from", worker).put("to", boss)
					.put("specs", msg.get("specs")).put("message", profile(worker).optString("display_name") + " is not connected - please try again later");
			deliver(boss, "HiredNoAck", relayed(noAck, worker));
			return;
		}
		String id = String.valueOf(nextJob++);
		JSONObject specs = msg.get("specs") instanceof JSONObject ? msg.getJSONObject("specs") : new JSONObject(msg.getString("specs"));
		jobs.put(id, new JSONObject().put("job_id", id).put("status", "Hired").put("eventstamp", now()).put("boss_id", boss)
				.put("user_id", worker).put("specs", specs).put("amount_paid", "0").put("rated_by", new JSONArray()));
		deliver(worker, "Hired", relayed(new JSONObject(msg.toString()).put("job_id", id), boss));
		jobsUpdate(boss, worker);
	}

	void jobState(String from, String cmd, JSONObject msg) throws Exception
	{
		JSONObject job = jobs.get(msg.optString("job_id"));
		// an ended job keeps its state
		if (job == null || job.has("job_end_time")) { return; }
		job.put("status", cmd).put("eventstamp", now());
		if (cmd.equals("JobStarted") && !job.has("job_start_time")) { job.put("job_start_time", now()); job.put("started", System.currentTimeMillis()); }
		boolean ended = cmd.equals("JobCompleted") || cmd.equals("JobCancelled");
		if (ended)
		{
			job.put("job_end_time", now()).put("expense", msg.optString("expense", "0")).put("purpose", msg.optString("purpose", ""));
			double total = total(job);
			job.put("total", money(total)).put("Balance", money(total - Double.parseDouble(job.optString("amount_paid", "0"))));
		}
		String boss = job.getString("boss_id"), worker = job.getString("user_id");
		deliver(msg.optString("to"), cmd, relayed(msg, from));
		jobsUpdate(boss, worker, job.optString("fleet_id"));
		if (ended)
		{
			JSONObject toBoss = new JSONObject().put("from", worker).put("job_id", job.getString("job_id"));
			JSONObject toWorker = new JSONObject().put("from", boss).put("job_id", job.getString("job_id"));
			deliver(boss, "JobGiveRating", relayed(toBoss.put("cmd", "JobGiveRating"), worker));
			deliver(worker, "JobGiveRating", relayed(toWorker.put("cmd", "JobGiveRating"), boss));
			deliver(boss, "JobPaymentToPay", relayed(toBoss.put("cmd", "JobPaymentToPay"), worker));
			deliver(worker, "JobPaymentToCollect", relayed(toWorker.put("cmd", "JobPaymentToCollect"), boss));
		}
	}

	// Per/Hour: the hours worked (at least the minimum hours) times the price; Per/Job: the price.
	// Both add the base rate and the expense.
	static double total(JSONObject job) throws Exception
	{
		JSONObject specs = job.getJSONObject("specs");
		double price = number(specs.optString("price"));
		if (specs.optString("priceType").equals("Per/Hour"))
		{
			double hours = (System.currentTimeMillis() - job.optLong("started", System.currentTimeMillis())) / 3600000.0;
			if (specs.optString("MinTimeType").equals("Min Hours")) { hours = Math.max(hours, number(specs.optString("MinTime"))); }
			price *= hours;
		}
		return price + number(specs.optString("baseRate")) + number(job.optString("expense"));
	}

	static double number(String text)
	{
		try { return Double.parseDouble(text.trim()); }
		catch (Exception e) { return 0; }
	}

	static String money(double amount)
	{
		return String.format(Locale.ENGLISH, "%.2f", amount);
	}

	// rating and safety are running averages over nrating/nsafety ratings
	void rating(String from, JSONObject msg) throws Exception
	{
		JSONObject rated = profile(msg.optString("to"));
		for (String kind : new String[] {"rating", "safety"})
		{
			int n = rated.optInt("n" + kind, 0);
			double average = (number(rated.optString(kind, "0")) * n + number(msg.optString(kind))) / (n + 1);
			rated.put(kind, String.valueOf(Math.round(average))).put("n" + kind, String.valueOf(n + 1));
		}
		if (!rated.has("comments")) { rated.put("comments", new JSONArray()); }
		rated.getJSONArray("comments").put(new JSONObject().put("rating", msg.optString("rating"))
				.put("rated_by_name", profile(from).optString("display_name")).put("comment", msg.optString("comment")));
		JSONObject job = jobs.get(msg.optString("job_id"));
		if (job != null) { job.getJSONArray("rated_by").put(from); }
		jobsUpdate(from);
	}

	void pay(String from, JSONObject msg) throws Exception
	{
		String to = msg.optString("to");
		String amount = msg.optString("amount");
		JSONObject note = relayed(new JSONObject(msg.toString()).put("cmd", "JobPaymentNotification").put("from", to), to);
		if (!billing.charge(from, amount, msg.optString("CURRENCY")))
		{
			deliver(from, "JobPaymentNotification", note.put("result", "Payment declined by the billing service"));
			return;
		}
		JSONObject job = jobs.get(msg.optString("job_id"));
		if (job != null)
		{
			double paid = number(job.optString("amount_paid")) + number(amount);
			job.put("amount_paid", money(paid)).put("Balance", money(number(job.optString("total")) - paid));
		}
		deliver(from, "JobPaymentNotification", note.put("result", "Paid"));
		deliver(to, "JobPaymentNotification", relayed(new JSONObject(msg.toString()).put("cmd", "JobPaymentNotification"), from).put("result", "Paid"));
		if (msg.has("hire")) { hire(from, new JSONObject(msg.getString("hire"))); }
	}

	// java standin.StandInServer [port]: runs until stopped
	public static void main(String[] args) throws Exception
	{
		StandInServer s = new StandInServer("stubs/server/users.json", args.length > 0 ? Integer.parseInt(args[0]) : 8888);
		System.out.println("server stand-in on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
