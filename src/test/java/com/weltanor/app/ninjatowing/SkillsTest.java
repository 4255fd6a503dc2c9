/*
 * Tests the UpdateSkills screen against the skills the server stores for each sample user. open
 * goes there from the main screen, waits for the checkbox tree built from the server's reply, and
 * expands its folders so skill() can find boxes by their text. The tests cover showing the stored
 * skills and bio, the years-of-experience dialog for a new skill, Clear, the limits checked by OK,
 * and saving then reopening. They also cover OK before the reply arrives, a skill name with a
 * note, a regulated user's locked screen, and the disconnected error.
 */
package com.weltanor.app.ninjatowing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

public class SkillsTest extends AppTest
{
	UpdateSkills screen;

	// from the main screen's button, once the server's skills have built the tree
	UpdateSkills open(String username, String password)
	{
		// A userID of "0" is taken to mean no one is logged in, so a second open in the same test
		// keeps the current login.
		if (globals.userID.equals("0")) { host.login(username, password); }
		host.main.get().findViewById(R.id.buttonSkills).performClick();
		screen = Robolectric.buildActivity(UpdateSkills.class, started(UpdateSkills.class)).setup().get();
		// The tree is filled only after the server's reply arrives, so the test waits until the
		// container has a child.
		AppHost.until(() -> ((ViewGroup) screen.findViewById(R.id.container)).getChildCount() > 0);
		// Clicks every clickable view that is not a checkbox, which opens the folders. The list is
		// gathered before any click, so folders that appear only after a click are not opened.
		for (View folder : views(screen.findViewById(R.id.container), View.class)) { if (folder.hasOnClickListeners() && !(folder instanceof CheckBox)) { folder.performClick(); } }
		return screen;
	}

	/**
	 * Depth-first search that includes the starting view itself, in the order of the view tree.
	 */
	static <T> List<T> views(View view, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) { found.add(type.cast(view)); }
		if (view instanceof ViewGroup) { for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { found.addAll(views(((ViewGroup) view).getChildAt(i), type)); } }
		return found;
	}

	CheckBox skill(String name)
	{
		// Returns the first box whose text matches exactly. It fails, naming the skill, when the
		// box is missing, for example because its folder was never opened.
		for (CheckBox box : views(screen.findViewById(R.id.container), CheckBox.class)) { if (box.getText().toString().equals(name)) { return box; } }
		throw new AssertionError(name);
	}

	String skillsText()
	{
		// Idles first, so pending UI updates reach the summary text before it is read.
		AppHost.idle();
		return ((TextView) screen.findViewById(R.id.textViewSkills)).getText().toString();
	}

	@Test
	public void treeShowsTheStoredSkillsAndBio()
	{
		open("worker", "worker1");
		assertTrue(skill("TowTruck").isChecked());
		assertFalse(skill("HeavyDuty").isChecked());
		assertTrue(skillsText().contains("TowTruck 5 Years Experience"));
		assertEquals("Tow truck driver", ((EditText) screen.findViewById(R.id.editTextBio)).getText().toString());
	}

	@Test
	public void newSkillAsksForYearsOfExperience()
	{
		open("worker", "worker1");
		skill("HeavyDuty").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first OK, with no years entered, is refused with a toast and leaves the dialog open
		// for the second try.
		dialog.findViewById(R.id.buttonOK).performClick();
		assertEquals("Please enter number of years experience you have for this skill", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.editTextYears)).setText("7");
		dialog.findViewById(R.id.buttonOK).performClick();
		assertTrue(skillsText().contains("HeavyDuty 7 Years Experience"));
	}

	@Test
	public void clearEmptiesTheSelectionAndOkThenRefuses()
	{
		open("worker", "worker1");
		screen.findViewById(R.id.buttonClear).performClick();
		assertEquals("", skillsText());
		screen.findViewById(R.id.buttonOK).performClick();
		assertEquals("Please select at least 1 skill", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreThanTwentySkillsAreRefused()
	{
		open("worker", "worker1");
		// Checks every box the tree holds, which takes the selection over the limit of 20 only if
		// the tree has more than twenty skills.
		for (CheckBox box : views(screen.findViewById(R.id.container), CheckBox.class)) { if (!box.isChecked()) { box.performClick(); } }
		skillsText();
		screen.findViewById(R.id.buttonOK).performClick();
		assertEquals("Please select up to 20 skills only", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void okStoresTheSkillsForTheNextVisit()
	{
		open("worker", "worker1");
		skill("TowTruck").performClick();
		// Checking Lockout opens the years dialog, which is answered with 3 below. Unchecking
		// TowTruck opens none.
		skill("Lockout").performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextYears)).setText("3");
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		((EditText) screen.findViewById(R.id.editTextBio)).setText("Locksmith now");
		screen.findViewById(R.id.buttonOK).performClick();
		assertTrue(screen.isFinishing());
		open("worker", "worker1");
		// On the second visit, the stored skills reach the tree only after the server replies, so
		// the test waits for Lockout to be checked.
		AppHost.until(() -> skill("Lockout").isChecked());
		assertFalse(skill("TowTruck").isChecked());
		assertTrue(skillsText().contains("Lockout 3 Years Experience"));
		assertEquals("Locksmith now", ((EditText) screen.findViewById(R.id.editTextBio)).getText().toString());
	}

	@Test
	public void clearAndOkBeforeTheSkillsArriveWait()
	{
		host.login("worker", "worker1");
		host.main.get().findViewById(R.id.buttonSkills).performClick();
		// The server handles each line while holding its own lock, so holding the same lock here
		// delays its GetSkills reply until Clear and OK have been clicked.
		synchronized (host.server)    // holds the server's reply
		{
			screen = Robolectric.buildActivity(UpdateSkills.class, started(UpdateSkills.class)).setup().get();
			screen.findViewById(R.id.buttonClear).performClick();
			screen.findViewById(R.id.buttonOK).performClick();
		}
		AppHost.until(() -> skillsText().contains("TowTruck 5 Years Experience"));
		// OK while the skills were still loading must not close the screen; the loaded skills
		// replace the cleared selection.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void skillWithANoteKeepsItsYears()
	{
		open("fleetowner", "fleetowner1");
		// The server stores a skill under the part of its name before " (". This checks that the
		// full name and its 8 years still show after OK and a second open.
		assertTrue(skillsText().contains("Flatbed (car carrier) 8 Years Experience"));
		screen.findViewById(R.id.buttonOK).performClick();
		open("fleetowner", "fleetowner1");
		assertTrue(skillsText().contains("Flatbed (car carrier) 8 Years Experience"));
	}

	@Test
	public void regulatedUserCannotEditSkills()
	{
		open("regulated", "regulated1");
		// For a regulated user, OK is disabled and Clear is hidden.
		assertFalse(screen.findViewById(R.id.buttonOK).isEnabled());
		assertEquals(View.GONE, screen.findViewById(R.id.buttonClear).getVisibility());
	}

	@Test
	public void okWhileDisconnectedShowsTheError()
	{
		open("worker", "worker1");
		// Setting connected to 0 makes OK show the disconnected error dialog instead of sending.
		globals.connected = 0;
		screen.findViewById(R.id.buttonOK).performClick();
		assertEquals(globals.errorDisconnected, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}
}
