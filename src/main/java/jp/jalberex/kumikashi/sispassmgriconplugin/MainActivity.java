/*
 * Acts as a launcher for a separate main app: it checks whether that app's package is installed,
 * then offers either to open it or to open its store page. onCreate sets the layout and calls
 * core, which shows one of two dialogs. kickMainApp checks again that the target activity resolves
 * and that its package is not disabled before starting it. If either check fails, it falls back to
 * the not-installed dialog. Most dialog choices end by finishing this activity.
 */
package jp.jalberex.kumikashi.sispassmgriconplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_main);

		this.core();

	}

	private void core() {
		// Runs on every onCreate, so a re-created activity shows its dialog again.
		if( this.isInstalledMainApp() )
			this.showDialog_MainAppIsInstalled();
		else
			this.showDialog_MainAppIsNOTInstalled();

	}


	//----------- Misc Funcs

	private boolean isInstalledMainApp() {

		// Stays true unless the package lookup throws NameNotFoundException or returns null;
		// GET_META_DATA only asks for extra fields, and only the package's presence is used.
		boolean ret = true;

		try {

			PackageInfo info = this.getPackageManager().getPackageInfo(
					"jp.jalberex.kumikashi.mpassmgr", PackageManager.GET_META_DATA);

			if( info == null )
				ret = false;

		} catch (PackageManager.NameNotFoundException e) {
			ret = false;
		}

		return ret;

	}



	//------ Dialog Funcs
	private void showDialog_MainAppIsInstalled() {

		// The dialog is not cancelable, so the back key does not dismiss it and the user leaves
		// through one of its two buttons.
		new AlertDialog.Builder(this)
		.setTitle(R.string.dlg_title)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(R.string.dlg_msg_installed)

		.setPositiveButton(R.string.dlg_btn_kick_mainapp,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				MainActivity.this.kickMainApp();
			}
		})

		.setNegativeButton(R.string.history,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				Uri uri = Uri.parse("http://blog.example/history.html");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				MainActivity.this.startActivity(intent);
			}
		})

		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				MainActivity.this.finishThisApp();
			}
		})

		.setCancelable(false)
		.show();

	}

	private void kickMainApp() {

		Intent launchIntent = new Intent();
		launchIntent.setClassName("jp.jalberex.kumikashi.mpassmgr", "jp.jalberex.kumikashi.mpassmgr.ui.MainActivity");

		// 起動先 Activity が存在しない場合は、クラッシュにするのでチェック加える
		ActivityInfo target = launchIntent.resolveActivityInfo(this.getPackageManager(), 0);
		// The component is kept only when the explicit class resolves, so a missing activity leads
		// to the not-installed dialog instead of a failed startActivity.
		ComponentName component = (target == null) ? null : launchIntent.getComponent();
		if( (component == null) || (!this.isPackageVisible(component)) ) {
			this.showDialog_MainAppIsNOTInstalled();
		} else {
			this.startActivity(launchIntent);
			// Finishing after the launch keeps back navigation from the main app from returning to
			// this activity.
			this.finishThisApp();
		}

	}

	// A disabled application is treated as not visible
	private boolean isPackageVisible(ComponentName component){
		// Only the DISABLED and DISABLED_USER states, or any exception from the lookup, make this
		// false; default and enabled states count as visible.
		boolean ret = true;
		try {
			int enabledState=this.getPackageManager().getApplicationEnabledSetting(component.getPackageName());
			if(enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
				enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
				ret = false;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	private void showDialog_MainAppIsNOTInstalled() {

		new AlertDialog.Builder(this)
		.setTitle(R.string.dlg_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.dlg_msg_not_installed)

		.setPositiveButton(R.string.dlg_btn_playstore,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				MainActivity.this.showPlayStore();
				// This activity closes after the store intent is sent, so it does not stay behind
				// the store page.
				MainActivity.this.finishThisApp();
			}
		})

		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				MainActivity.this.finishThisApp();
			}
		})

		.setCancelable(true)
		.show();

	}

	private void showPlayStore() {

		// The market scheme asks the store app to open the details page for the main app's package
		// id.
		Uri uri = Uri.parse("market://details?id=jp.jalberex.kumikashi.mpassmgr");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));

	}

	private void finishThisApp() {

		this.finish();

	}

}
