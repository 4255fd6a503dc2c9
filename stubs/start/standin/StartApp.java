// Start example (stubs/): mvn -q test -Dtest=StartApp -Dlogin=worker starts the app under Robolectric
// against the server stand-in, logs in with the sample user named and prints what the screen shows.
package standin;

import com.weltanor.app.ninjatowing.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		String username = System.getProperty("login", "worker");
		JSONArray users = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/users.json")))).getJSONArray("users");
		String password = "";
		for (int i = 0; i < users.length(); i++)
		{
			if (users.getJSONObject(i).getString("username").equals(username)) { password = users.getJSONObject(i).getString("password"); }
		}
		AppHost host = new AppHost().start();
		System.out.println("Login screen:\n" + AppHost.screen(host.login.get().findViewById(android.R.id.content)));
		host.login(username, password);
		System.out.println("Logged in as " + host.globals.profile.getString("display_name") + " (" + host.globals.userID + ")");
		System.out.println("Main screen:\n" + AppHost.screen(host.main.get().findViewById(android.R.id.content)));
		host.main.get().onPrepareOptionsMenu(new org.robolectric.fakes.RoboMenu(host.main.get()));
		System.out.println("Menu: Workers " + host.globals.menuWorkers.size() + ", Clients " + host.globals.menuClients.size()
				+ ", Boss " + host.globals.menuBoss.size() + ", Fleet " + host.globals.menuFleet.size());
		System.out.println("Map markers: " + host.globals.map.markers.size() + ", centre " + host.globals.map.getCameraPosition().target.latitude
				+ "," + host.globals.map.getCameraPosition().target.longitude);
		host.stop();
	}
}
