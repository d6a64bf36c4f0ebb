package jp.jalberex.kumikashi.sispassmgriconplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: launches MainActivity under Robolectric, the host here, and prints what a
 * user would see. It stands in for the main app jp.jalberex.kumikashi.mpassmgr, which is not part of
 * this project, by setting that app's state in Robolectric's package manager.
 * <p>
 * -Dmainapp=absent (the default), installed or disabled; -Dpress=positive, negative or back.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	static final String MAIN_APP = "jp.jalberex.kumikashi.mpassmgr";
	static final ComponentName MAIN_ACTIVITY = new ComponentName(MAIN_APP, MAIN_APP + ".ui.MainActivity");

	/** Installs the stand-in main app, with or without its launch activity, in the given enabled state. */
	static void installMainApp(boolean withActivity, int enabledState) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = MAIN_APP;
		shadowOf(pm).installPackage(info);
		if (withActivity)
			shadowOf(pm).addActivityIfNotPresent(MAIN_ACTIVITY);
		pm.setApplicationEnabledSetting(MAIN_APP, enabledState, 0);
	}

	@Test
	public void launch() {
		String mainapp = System.getProperty("mainapp", "absent");
		if (mainapp.equals("installed"))
			installMainApp(true, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
		else if (mainapp.equals("disabled"))
			installMainApp(true, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		System.out.println("main app: " + mainapp);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		print(dialog);

		String press = System.getProperty("press");
		if (press == null)
			return;
		System.out.println("press: " + press);
		if (press.equals("back")) {
			dialog.onBackPressed();
		} else {
			Button button = dialog.getButton(press.equals("positive")
					? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
			if (button.getText().length() == 0) {
				System.out.println("the dialog has no " + press + " button");
				return;
			}
			button.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println(started == null ? "started: none" : "started: action=" + started.getAction()
				+ " data=" + started.getDataString() + " component=" + started.getComponent());
		AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
		if (latest != dialog)
			print(latest);
		else
			System.out.println("dialog " + (dialog.isShowing() ? "still showing" : "closed"));
		System.out.println("MainActivity finishing: " + activity.isFinishing());
	}

	private static void print(AlertDialog dialog) {
		ShadowAlertDialog shadow = shadowOf(dialog);
		System.out.println("dialog: " + shadow.getTitle());
		System.out.println("  " + shadow.getMessage());
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			CharSequence text = dialog.getButton(which).getText();
			if (text.length() > 0)
				System.out.println("  [" + text + "]");
		}
	}
}
