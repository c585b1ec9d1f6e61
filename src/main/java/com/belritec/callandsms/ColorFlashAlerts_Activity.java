/*
 * Menu screen that shows a full-screen title and three labelled icons, each leading to a settings
 * screen. The calls icon opens the call settings. The SMS and notifications icons both open the
 * one message settings screen, and an esSms extra tells it which group to edit. Each route starts
 * the next screen with the switch animation turned off and then finishes this one. Back goes to
 * the main menu through the ADpps helper.
 */
package com.belritec.callandsms;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.rxdroider.adpps.ADpps;
import com.rxdroider.adpps.ActivityADpps;

/**
 * Flash-alerts menu: leads to the call, SMS and notification flash settings.
 */
public class ColorFlashAlerts_Activity extends ActivityADpps {

	TextView txt_titulo, txt_calls, txt_sms, txt_notis;
	/**
	 * Shared by all three click handlers; each tap overwrites it with the intent that tap starts.
	 */
	Intent i;
	Typeface font;
	ImageView img_calls, img_sms, img_notis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView two lines below; Android
		// throws if it is requested after the content is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.color_flash_alerts);

		// The color_flash_alerts layout must contain a view with id huecobanner, since that id is
		// passed to setBanner.
		setBanner(R.id.huecobanner);

		// Objetos
		txt_titulo = (TextView) findViewById(R.id.txt_titulo);
		txt_calls = (TextView) findViewById(R.id.txt_calls);
		txt_sms = (TextView) findViewById(R.id.txt_sms);
		txt_notis = (TextView) findViewById(R.id.txt_notis);
		img_calls = (ImageView) findViewById(R.id.img_calls);
		img_sms = (ImageView) findViewById(R.id.img_sms);
		img_notis = (ImageView) findViewById(R.id.img_notis);

		// Fuente
		font = Typeface.createFromAsset(getAssets(),  getResources().getString(R.string.nombre_fuente));

		//Parámetros iniciales
		txt_titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels/10);
		txt_titulo.setText(getResources().getString(R.string.flash_alerts));
		txt_titulo.setTypeface(font);

		// Like the title, each label's size is in raw pixels, a tenth of the screen width, so text
		// scales with width and not density: a 720-px-wide screen gives 72 px text.
		txt_calls.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels/10);
		txt_calls.setText(getResources().getString(R.string.titulo_calls));
		txt_calls.setTypeface(font);

		txt_sms.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels/10);
		txt_sms.setText(getResources().getString(R.string.titulo_sms));
		txt_sms.setTypeface(font);

		txt_notis.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels/10);
		txt_notis.setText(getResources().getString(R.string.titulo_notis));
		txt_notis.setTypeface(font);

		// onClicks

		img_calls.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The call settings screen gets no extra, unlike the shared SMS and notification
				// screen.
				i = new Intent(ColorFlashAlerts_Activity.this, GestionLlamadas_Activity.class);
				startActivity(i);
				// With (0, 0) the switch shows no animation, and finish removes this menu so it
				// does not stay under the settings screen.
				overridePendingTransition(0, 0);
				finish();
			}
		});

		img_sms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				abrirMensajesNotificaciones(true);
			}
		});

		img_notis.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				abrirMensajesNotificaciones(false);
			}
		});
	}

	/** SMS and notifications share one settings screen; esSms tells it which group it edits. */
	private void abrirMensajesNotificaciones(boolean esSms) {
		i = new Intent(ColorFlashAlerts_Activity.this, GestionMensajesNotificaciones_Activity.class);
		// MenusTest checks this key as true for the SMS icon and false for the notifications icon.
		i.putExtra("esSms", esSms);
		startActivity(i);
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the default finish does not run; the ADpps helper is handed
		// MenuPrincipal_Activity, which MenusTest expects to be the next screen started.
		ADpps.onBackActivity(this, MenuPrincipal_Activity.class, null);
	}

}
