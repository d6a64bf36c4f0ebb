/*
 * Robolectric tests that run MainActivity through its startup dialog for each state of the main
 * app, set up with Launch.installMainApp. Each test presses a dialog button or back, then checks
 * which intent was started, which dialog is showing and whether the activity is finishing. The
 * helpers read the most recent dialog, and press and back idle the main looper so the click's work
 * has run before the asserts. The cases cover an absent app, an installed app, the history button,
 * back, and an app that is installed but cannot be launched.
 */
package jp.jalberex.kumikashi.sispassmgriconplugin;

import static jp.jalberex.kumikashi.sispassmgriconplugin.Launch.MAIN_ACTIVITY;
import static jp.jalberex.kumikashi.sispassmgriconplugin.Launch.MAIN_APP;
import static jp.jalberex.kumikashi.sispassmgriconplugin.Launch.installMainApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * getLatestDialog returns the dialog shown most recently, so after a fallback this is the new
	 * store dialog and not the first one.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Idling runs the tasks queued on the main looper, so the started intent, finish() and any new
	 * dialog are in place before the caller asserts.
	 */
	private static void press(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back() {
		dialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void absentMainAppOpensStorePage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(activity.getString(R.string.dlg_msg_not_installed), message(dialog()));
		assertEquals(activity.getString(R.string.dlg_btn_playstore),
				dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		press(DialogInterface.BUTTON_POSITIVE);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=" + MAIN_APP, started.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backFinishesOnlyFromStoreDialog() {
		MainActivity absent = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no main app installed the first dialog is the store dialog, and back finishes the
		// activity.
		back();
		assertTrue(absent.isFinishing());

		installMainApp(true, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
		MainActivity installed = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the main app installed, back leaves the dialog showing and the activity alive.
		back();
		assertTrue(dialog().isShowing());
		assertFalse(installed.isFinishing());
	}

	@Test
	public void installedMainAppIsStarted() {
		installMainApp(true, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(activity.getString(R.string.dlg_msg_installed), message(dialog()));

		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(MAIN_ACTIVITY, shadowOf(activity).getNextStartedActivity().getComponent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void historyButtonOpensHistoryPage() {
		installMainApp(true, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		press(DialogInterface.BUTTON_NEGATIVE);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://blog.example/history.html", started.getDataString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void unlaunchableMainAppFallsBackToStoreDialog() {
		// Each row is {whether the launch activity is added (1 or 0), enabled state}. For example
		// {0, DEFAULT} installs an enabled package that has no MAIN_ACTIVITY to start.
		int[][] cases = {
			{0, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT},
			{1, PackageManager.COMPONENT_ENABLED_STATE_DISABLED},
			{1, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER},
		};
		for (int[] c : cases) {
			installMainApp(c[0] == 1, c[1]);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// In every row the first dialog still shows the installed message, and the fallback
			// happens only when positive is pressed.
			assertEquals(activity.getString(R.string.dlg_msg_installed), message(dialog()));

			press(DialogInterface.BUTTON_POSITIVE);

			// The message names the row, so a failure shows which row broke.
			assertEquals("case " + c[0] + " " + c[1], activity.getString(R.string.dlg_msg_not_installed), message(dialog()));
			assertTrue(dialog().isShowing());
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertFalse(activity.isFinishing());
			// Removing the package makes each row start with no main app installed.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(MAIN_APP);
		}
	}
}
