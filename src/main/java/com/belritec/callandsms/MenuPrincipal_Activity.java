/*
 * Shows the main menu, whose two entries each open a screen and finish this one, and on creation
 * may offer a protected-apps prompt. ifHuaweiAlert decides whether to prompt from a stored flag
 * and a package-manager lookup for the screen in another package. The dialog's positive button
 * calls huaweiProtectedApps, which launches that screen through a shell am command. On API 17 and
 * later that command also carries the user serial from getUserSerial. Back goes to MainActivity
 * through ADpps.onBackActivity.
 */
package com.belritec.callandsms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rxdroider.adpps.ADpps;
import com.rxdroider.adpps.ActivityADpps;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class MenuPrincipal_Activity extends ActivityADpps {

	TextView txt_titulo, txt_flash_alert, txt_sounds;
	Intent i;
	Typeface font;
	ImageView img_flash_alert, img_sounds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.menu_principal);

		setBanner(R.id.huecobanner);
		
		
		// Objetos
		txt_titulo = (TextView) findViewById(R.id.txt_titulo);
		txt_flash_alert = (TextView) findViewById(R.id.txt_flash_alert);
		txt_sounds = (TextView) findViewById(R.id.txt_sounds);
		img_flash_alert= (ImageView) findViewById(R.id.img_flash_alert);
		img_sounds= (ImageView) findViewById(R.id.img_sounds);
		
		// Fuente
		font = Typeface.createFromAsset(getAssets(),  getResources().getString(R.string.nombre_fuente));	
		
		//Parámetros iniciales
		txt_titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels/10);
		txt_titulo.setText(getResources().getString(R.string.main_menu));
		txt_titulo.setTypeface(font);
		
		txt_flash_alert.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels/10);
		txt_flash_alert.setText(getResources().getString(R.string.flash_alerts));
		txt_flash_alert.setTypeface(font);

		txt_sounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels/10);
		txt_sounds.setText(getResources().getString(R.string.sounds));
		txt_sounds.setTypeface(font);
		
		// onClicks

		img_flash_alert.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				i = new Intent(MenuPrincipal_Activity.this, ColorFlashAlerts_Activity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		
		img_sounds.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				i = new Intent(MenuPrincipal_Activity.this, Sonidos_Activity.class);
				startActivity(i);
				overridePendingTransition(0, 0);	
				finish();
			}
		});

		// This runs on every creation, and the stored flag inside it stops the prompt from
		// repeating.
		ifHuaweiAlert();

	}

	private void ifHuaweiAlert() {
		// The ProtectedApps file holds one flag; once it is true, the prompt is skipped from then
		// on.
		final SharedPreferences sharedPreferences = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
		final String key = "skipProtectedAppsMessage";
		boolean skipMessage = sharedPreferences.getBoolean(key, false);
		if (!skipMessage) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			Intent intent = new Intent();
			// This is an explicit component in another package; the check below tells whether the
			// device provides it.
			intent.setClassName("com.huawei.systemmanager","com.huawei.systemmanager.optimize.process.ProtectActivity");
			// The dialog appears only when the package manager can resolve that activity.
			if (isCallable(intent)) {
				final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
				dontShowAgain.setText("Do not show again");
				// Each checkbox change is saved at once, so ticking and then unticking leaves the
				// flag false and the prompt shows again next time.
				dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						editor.putBoolean(key, isChecked);
						editor.apply();
					}
				});

				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Huawei Protected Apps")
						.setMessage(String.format("%s requires to be enabled in 'Protected Apps' to function properly.%n", getString(R.string.app_name)))
						.setView(dontShowAgain)
						.setPositiveButton("Protected Apps", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								huaweiProtectedApps();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			} else {
				// When the screen cannot be resolved, the flag is stored as true so the lookup is
				// not repeated on later creations.
				editor.putBoolean(key, true);
				editor.apply();
			}
		}
	}

	private void huaweiProtectedApps() {
		try {
			// On API 17 and later, the current user's serial is appended with --user, such as
			// "--user 10".
			String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
			if (Build.VERSION.SDK_INT >= 17) {
				cmd += " --user " + getUserSerial();
			}
			// exec does not wait for the command, and an IOException is ignored, so a failed
			// launch shows nothing.
			Runtime.getRuntime().exec(cmd);
		} catch (IOException ignored) {}
	}

	private boolean isCallable(Intent intent) {
		// MATCH_DEFAULT_ONLY limits results to activities that accept the default category, the
		// category a plain activity start uses.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	private String getUserSerial() {
		// A null service yields an empty string.
		Object userManager = getSystemService(Context.USER_SERVICE);
		if (null == userManager) return "";

		try {
			// Reflection resolves Process.myUserHandle and UserManager.getSerialNumberForUser at
			// run time; because myUserHandle is static, invoke ignores the receiver it is given.
			Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", new Class<?>[0]);
			Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
			Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
			// The serial comes back boxed as a Long, so a serial of 10 becomes "10".
			Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
			if (userSerial != null) {
				return String.valueOf(userSerial);
			} else {
				return "";
			}
		} catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {}
		return "";
	}


	@Override
	public void onBackPressed() {

		ADpps.onBackActivity(this, MainActivity.class, null);
	}

}
