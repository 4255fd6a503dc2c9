// Start example (stubs/): Robolectric is the host that Android would be. This plays Android's part:
// it starts the server stand-in on this machine, points the "server" setting at it, launches
// MainActivity, creates the service that the app starts, and hands Login's result back.
package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.weltanor.app.ninjatowing.Globals;
import com.weltanor.app.ninjatowing.Login;
import com.weltanor.app.ninjatowing.MainActivity;
import com.weltanor.app.ninjatowing.MyService;
import com.weltanor.app.ninjatowing.R;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AppHost
{
	public StandInServer server;
	public Globals globals;
	public ActivityController<MainActivity> main;
	public ActivityController<Login> login;
	public Intent loginIntent;

	// a fresh server and a fresh app process state
	public AppHost start() throws Exception
	{
		server = new StandInServer("stubs/server/users.json", Globals.getInstance().serverPort);
		Constructor<Globals> fresh = Globals.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		Globals.ourInstance = fresh.newInstance();
		RuntimeEnvironment.getApplication().getSharedPreferences("WeltaNorPref", Context.MODE_PRIVATE)
				.edit().putString("server", "127.0.0.1").commit();
		return launch();
	}

	// what Android does when the launcher icon is tapped
	public AppHost launch()
	{
		globals = Globals.getInstance();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildService(MyService.class).create();
		loginIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		login = Robolectric.buildActivity(Login.class, loginIntent).setup();
		return this;
	}

	public void login(String username, String password)
	{
		Activity screen = login.get();
		((EditText) screen.findViewById(R.id.editTextUserName)).setText(username);
		((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
		screen.findViewById(R.id.buttonLogin).performClick();
		until(() -> screen.isFinishing());
		loggedIn();
	}

	// Login has finished: its result goes back to MainActivity
	public void loggedIn()
	{
		shadowOf(main.get()).receiveResult(loginIntent, Activity.RESULT_OK, new Intent());
		idle();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	// idles the main looper until the condition holds, for at most ten seconds
	public static void until(BooleanSupplier condition)
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			idle();
			try { Thread.sleep(20); }
			catch (InterruptedException e) { return; }
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	// the texts of the shown views, one per line
	public static String screen(View view)
	{
		if (view.getVisibility() != View.VISIBLE) { return ""; }
		String text = "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) { text = ((TextView) view).getText() + "\n"; }
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { text += screen(((ViewGroup) view).getChildAt(i)); }
		}
		return text;
	}

	public void stop() throws Exception
	{
		globals.ServiceDisConnect();
		server.close();
	}
}
