/*
 * Screen for setting how fast the camera flash blinks, either for SMS or for notifications, chosen
 * by the boolean extra "esSms" it must be started with. onCreate reads the blink delay and
 * night-mode hours from the matching preference file, sizes and fills the views, and wires the
 * controls. The seek bar saves the delay, the try button starts or stops a HiloPrueba task that
 * blinks the torch with that delay, the night button opens GestionModoNoche_Activity for a result,
 * and the next button moves on depending on whether this app's accessibility service is enabled.
 * onActivityResult writes the returned night-mode hours into both preference files. The camera
 * opened by the task is shared through the camara field and released when the test stops, when the
 * task ends, in onPause and in onDestroy.
 */
package com.belritec.callandsms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rxdroider.adpps.ADpps;
import com.rxdroider.adpps.ActivityADpps;

public class GestionMensajesNotificaciones_Activity extends ActivityADpps {

	LinearLayout ll_movil;

	TextView txt_titulo, txt_velocidad_movil, txt_menos, txt_mas, txt_noche,
			txt_next, txt_try;
	ImageView img_noche, img_next, img_try;
	SeekBar barra_movil;

	/**
	 * Night-mode start and end hours and minutes are kept as strings, exactly as stored in
	 * preferences and as passed to and from GestionModoNoche_Activity; the defaults are "23",
	 * "00", "8" and "00".
	 */
	String minutosFrom;
	String minutosTo;
	String horaFrom;
	String horaTo;
	/**
	 * Reused for each navigation intent the buttons build.
	 */
	Intent i;
	/**
	 * Holds the running blink test and is replaced on each start; a failed camera open may replace
	 * it with a retry task.
	 */
	HiloPrueba hilo;
	/**
	 * Opened in HiloPrueba.onPreExecute and set back to null after every release, so null means no
	 * camera is held.
	 */
	Camera camara;
	private Camera.Parameters parametrosCamara;

	// BOOLEANS
	boolean vivo = false;
	/**
	 * True selects the SMS preference file and title, false the notification ones.
	 */
	boolean esSms;
	boolean modoNoche;

	// TAMAÑOS
	int sizeTitulo = 12;
	/**
	 * Text sizes are the screen width divided by these numbers. On a 1080-pixel-wide screen the
	 * title is 1080/12 = 90 px and the other texts 1080/16 = 67 px, since integer division drops
	 * the fraction.
	 */
	int sizeTexto = 16;
	int extra = 4;

	// SHARED PREFERENCES
	SharedPreferences configuracionMensajes;
	/**
	 * Both preference files hold the same keys; esSms picks which one the blink delay is read from
	 * and written to.
	 */
	SharedPreferences configuracionNotificaciones;
	SharedPreferences.Editor editor;

	/**
	 * Extra pause in milliseconds, added to 500 ms for each on phase and each off phase of the
	 * test blink; the seek bar sets it to 1600 minus its progress.
	 */
	int tiempoFlash;
	
	/**
	 * Request code for GestionModoNoche_Activity, matched in onActivityResult.
	 */
	static int MODO_NOCHE = 0;


	Typeface font;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, so these calls must stay
		// in this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gestion_mensajes_notificaciones);
		
		setBanner(
				R.id.huecobanner

						);
		
		// Callers must pass the "esSms" extra, because getExtras() is null when no extras were
		// given.
		esSms = this.getIntent().getExtras().getBoolean("esSms");

		configuracionMensajes = getSharedPreferences("configuracionMensajes",
				Context.MODE_PRIVATE);

		configuracionNotificaciones = getSharedPreferences(
				"configuracionNotificaciones", Context.MODE_PRIVATE);

		// Both branches use the same keys and defaults; only the source file differs.
		if (esSms) {

			modoNoche = configuracionMensajes.getBoolean("modoNoche", false);
			horaFrom = configuracionMensajes.getString("horaFrom", "23");
			minutosFrom = configuracionMensajes.getString("minutosFrom", "00");
			horaTo = configuracionMensajes.getString("horaTo", "8");
			minutosTo = configuracionMensajes.getString("minutosTo", "00");
			tiempoFlash = configuracionMensajes.getInt("tiempoFlash", 0);

		} else {

			modoNoche = configuracionNotificaciones.getBoolean("modoNoche",
					false);
			horaFrom = configuracionNotificaciones.getString("horaFrom", "23");
			minutosFrom = configuracionNotificaciones.getString("minutosFrom",
					"00");
			horaTo = configuracionNotificaciones.getString("horaTo", "8");
			minutosTo = configuracionNotificaciones.getString("minutosTo", "00");
			tiempoFlash = configuracionNotificaciones.getInt("tiempoFlash", 0);

		}

		Log.e("TIEMPOFLASH", "TIEMPO FLASH --> " + tiempoFlash);

		ll_movil = (LinearLayout) findViewById(R.id.ll_movil);

		txt_titulo = (TextView) findViewById(R.id.txt_titulo);
		txt_velocidad_movil = (TextView) findViewById(R.id.txt_velocidad_movil);
		txt_menos = (TextView) findViewById(R.id.txt_menos);
		txt_mas = (TextView) findViewById(R.id.txt_mas);
		txt_noche = (TextView) findViewById(R.id.txt_noche);
		txt_next = (TextView) findViewById(R.id.txt_next);
		txt_try = (TextView) findViewById(R.id.txt_try);

		img_noche = (ImageView) findViewById(R.id.img_noche);
		img_next = (ImageView) findViewById(R.id.img_next);
		img_try = (ImageView) findViewById(R.id.img_try);

		barra_movil = (SeekBar) findViewById(R.id.barra_movil);

		// The font file name comes from a string resource and is loaded from the app's assets.
		font = Typeface.createFromAsset(getAssets(), getResources()
				.getString(R.string.nombre_fuente));

		// DAMOS TAMAÑOS

		txt_titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels
				/ sizeTitulo);
		txt_velocidad_movil.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics()
				.widthPixels / sizeTexto);
		txt_menos.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels
				/ sizeTexto);
		txt_mas.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels
				/ sizeTexto);
		txt_noche.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels
				/ sizeTexto);
		txt_next.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels
				/ sizeTexto);
		txt_try.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels
				/ sizeTexto);

		// DAMOS VALORES
		if (esSms) {
			txt_titulo.setText(getResources().getString(R.string.titulo_sms));

		} else {

			txt_titulo
					.setText(getResources().getString(R.string.titulo_notis));

		}

		txt_velocidad_movil
				.setText(getResources().getString(R.string.vel_luz));
		txt_menos.setText(getResources().getString(R.string.menos));
		txt_mas.setText(getResources().getString(R.string.mas));
		txt_noche.setText(getResources().getString(R.string.noche));
		txt_next.setText(getResources().getString(R.string.siguiente));
		txt_try.setText(getResources().getString(R.string.intentar));

		// DAMOS FUENTE
		txt_titulo.setTypeface(font);
		txt_velocidad_movil.setTypeface(font);
		txt_menos.setTypeface(font);
		txt_mas.setTypeface(font);
		txt_noche.setTypeface(font);
		txt_next.setTypeface(font);
		txt_try.setTypeface(font);

		// A MAYOR PROGRESO, MENOR TIEMPO ENTRE DESTELLOS
		barra_movil.setProgress(1600 - tiempoFlash);

		ll_movil.setVisibility(View.VISIBLE);

		// Every progress change recomputes tiempoFlash and commits it at once, so a running test
		// picks up the new delay on its next sleep.
		barra_movil
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						Log.e("AVISO", "CAMBIO PROGRESO");

						// For example, progress 1200 gives tiempoFlash 400, so each blink phase
						// sleeps 900 ms.
						tiempoFlash = 1600 - progress;

						Log.e("TIEMPOFLASH", "TIEMPO FLASH --> " + tiempoFlash);

						if (esSms) {
							editor = configuracionMensajes.edit();
							editor.putInt("tiempoFlash", tiempoFlash);
							editor.commit();
						} else {
							editor = configuracionNotificaciones.edit();
							editor.putInt("tiempoFlash", tiempoFlash);
							editor.commit();
						}

					}
				});

		// One button both starts and stops the test; vivo is the flag the task's loop checks.
		img_try.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				if (!vivo) {

					vivo = true;

					// A new task is made each time, because an AsyncTask can be executed only
					// once.
					hilo = new HiloPrueba();

					hilo.execute();

					txt_try.setText(getResources().getString(R.string.parar));

				} else {

					// Clearing vivo ends the task's loop after its current sleep. The camera is
					// released here straight away, so onPostExecute later finds camara null.
					vivo = false;

					txt_try.setText(getResources().getString(R.string.intentar));
					try {
						if (camara != null) {
							camara.stopPreview();
							camara.release();
							camara = null;
						}
					} catch (Exception e) {
						Log.e("SERVICIO", "NO ES POSIBLE VOLVER A CERRAR LA CAMARA");
					}

				}

			}
		});

		img_noche.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// The current night-mode values are passed so the next screen starts from them.
				i = new Intent(GestionMensajesNotificaciones_Activity.this,
						GestionModoNoche_Activity.class);
				i.putExtra("esSms", esSms);
				i.putExtra("modoNoche", modoNoche);
				i.putExtra("horaFrom", horaFrom);
				i.putExtra("minutosFrom", minutosFrom);
				i.putExtra("horaTo", horaTo);
				i.putExtra("minutosTo", minutosTo);
				startActivityForResult(i, MODO_NOCHE);

			}
		});

		img_next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// Without the accessibility service enabled, the user goes to Informacion_Activity
				// with the type and the delay; otherwise the user goes straight to the app
				// selection screen for SMS or notifications. In every case this screen finishes
				// with no transition animation.
				if (!isAccessibilitySettingsOn(GestionMensajesNotificaciones_Activity.this)) {

					i = new Intent(GestionMensajesNotificaciones_Activity.this,
							Informacion_Activity.class);

					
					i.putExtra("esSms", esSms);
					i.putExtra("tiempoFlash", tiempoFlash);
					startActivity(i);
					overridePendingTransition(0, 0);
					finish();

				} else {

					if (esSms) {

						i = new Intent(
								GestionMensajesNotificaciones_Activity.this,
								GestionAplicacionesSms_Activity.class);
						startActivity(i);
						overridePendingTransition(0, 0);
						finish();

					} else {

						i = new Intent(
								GestionMensajesNotificaciones_Activity.this,
								GestionAplicacionesNotificaciones_Activity.class);
						startActivity(i);
						overridePendingTransition(0, 0);
						finish();

					}

				}

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent respuesta) {

		// Only a RESULT_OK answer to the night-mode request changes anything; a cancelled one
		// leaves the stored hours as they were.
		if (requestCode == MODO_NOCHE) {
			if (resultCode == RESULT_OK) {

				esSms = respuesta.getExtras().getBoolean("esSms");
				if (esSms) {
					editor = configuracionMensajes.edit();
				} else {
					editor = configuracionNotificaciones.edit();
				}

				horaFrom = respuesta.getExtras().getString("horaFrom");
				horaTo = respuesta.getExtras().getString("horaTo");
				minutosFrom = respuesta.getExtras().getString("minutosFrom");
				minutosTo = respuesta.getExtras().getString("minutosTo");
				modoNoche = respuesta.getExtras().getBoolean("modoNoche");

				// EL MODO NOCHE SE GUARDA EN AMBAS CONFIGURACIONES
				configuracionMensajes.edit().putBoolean("modoNoche", modoNoche)
						.commit();
				// Each value goes through its own edit and synchronous commit. Both files get the
				// same values, so the SMS and notification settings always show the same
				// night-mode hours.
				configuracionMensajes.edit().putString("horaFrom", horaFrom)
						.commit();
				configuracionMensajes.edit().putString("horaTo", horaTo)
						.commit();
				configuracionMensajes.edit()
						.putString("minutosFrom", minutosFrom).commit();
				configuracionMensajes.edit()
						.putString("minutosTo", minutosTo).commit();
				configuracionMensajes.edit().commit();

				configuracionNotificaciones.edit()
						.putBoolean("modoNoche", modoNoche).commit();
				configuracionNotificaciones.edit()
						.putString("horaFrom", horaFrom).commit();
				configuracionNotificaciones.edit().putString("horaTo", horaTo)
						.commit();
				configuracionNotificaciones.edit()
						.putString("minutosFrom", minutosFrom).commit();
				configuracionNotificaciones.edit()
						.putString("minutosTo", minutosTo).commit();
				configuracionNotificaciones.edit().commit();

			}
		}

	}

	/**
	 * Returns true only when the global accessibility switch reads 1 and the colon-separated
	 * ENABLED_ACCESSIBILITY_SERVICES list contains this app's ReceptorNotificaciones component,
	 * compared without regard to case. A missing switch setting leaves the value at 0, and a null
	 * list skips the search, so both give false.
	 */
	private boolean isAccessibilitySettingsOn(Context mContext) {
		Log.e("AVISO", "ENTRO A COMPROBAR SI TIENE LOS SETINGS BIEN");
		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(mContext.getApplicationContext()
					.getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
			Log.v("tag", "accessibilityEnabled = " + accessibilityEnabled);
		} catch (Settings.SettingNotFoundException e) {
			Log.e("tag",
					"Error finding setting, default accessibility to not found: "
							+ e.getMessage());
		}
		TextUtils.SimpleStringSplitter stringColonSplitter = new TextUtils.SimpleStringSplitter(
				':');

		if (accessibilityEnabled == 1) {
			Log.v("tag", "***ACCESSIBILIY IS ENABLED*** -----------------");
			String settingValue = Settings.Secure.getString(mContext
					.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				stringColonSplitter.setString(settingValue);
				// A list such as
				// "x/y.Z:com.belritec.callandsms/com.belritec.callandsms.receptor.ReceptorNotificaciones"
				// splits into two entries and matches on the second.
				while (stringColonSplitter.hasNext()) {
					String accessabilityService = stringColonSplitter.next();

					Log.v("tag", "-------------- > accessabilityService :: "
							+ accessabilityService);
					if (accessabilityService
							.equalsIgnoreCase("com.belritec.callandsms/com.belritec.callandsms.receptor.ReceptorNotificaciones")) {
						Log.v("tag",
								"We've found the correct setting - accessibility is switched on!");
						return true;
					}
				}
			}
		} else {
			Log.v("tag", "***ACCESSIBILIY IS DISABLED***");
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// Back is routed through ADpps.onBackActivity with ColorFlashAlerts_Activity and a null
		// third argument; the default back handling is not called.
		ADpps.onBackActivity(this, ColorFlashAlerts_Activity.class, null);
	}

	/**
	 * onPreExecute opens the camera and lights the torch on the UI thread. doInBackground only
	 * times the phases and posts 1 for on or 2 for off through publishProgress, and
	 * onProgressUpdate applies them on the UI thread to the shared camara and parametrosCamara.
	 * The loop runs while the activity's vivo stays true.
	 */
	@SuppressWarnings("deprecation")
	private class HiloPrueba extends AsyncTask<Void, Integer, Boolean> {
		boolean enciendoFlash = false;
		/**
		 * Set when the camera could not be opened or set up; onPostExecute then takes the failure
		 * path.
		 */
		boolean fallido = false;
		// Set on the task that retries a failed camera open, so a second failure ends the test.
		boolean reintento = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				// Any failure while opening the camera or setting the torch clears vivo, so
				// doInBackground returns at once without blinking.
				camara = Camera.open();

				parametrosCamara = camara.getParameters();

				parametrosCamara.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

				camara.setParameters(parametrosCamara);

				camara.startPreview();

			} catch (Exception e) {

				Log.e("PRUEBA", "FALLA EL FLASH");

				// FALLO EL FLASH
				fallido = true;

				vivo = false;

			}

		}

		@Override
		protected Boolean doInBackground(Void... noseusa) {

			// Each pass is one on phase and one off phase, each lasting tiempoFlash + 500 ms; with
			// tiempoFlash at 400, a full blink takes 1800 ms. The delay is read again at every
			// sleep, so seek bar changes apply during the test.
			while (vivo) {

				if (!enciendoFlash) {

					enciendoFlash = true;

					publishProgress(1);

					try {

						Thread.sleep(tiempoFlash + 500);

					} catch (Exception e) {
						e.printStackTrace();
					}

					enciendoFlash = false;

					publishProgress(2);

					try {

						Thread.sleep(tiempoFlash + 500);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// A value of 1 turns the torch on and 2 turns it off; errors are only logged and the
			// loop goes on.
			switch (values[0]) {
			case 1:
				Log.e("PRUEBA", "ENCIENDO EL FLASH");
				try {
					parametrosCamara.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				} catch (Exception e) {
					e.printStackTrace();

				}

				try {

					camara.setParameters(parametrosCamara);

				} catch (Exception e) {
					Log.e("PRUEBA", "ERROR CON LOS PARAMETROS");

				}

				break;

			case 2:
				Log.e("SERVICIO", "APAGO EL FLASH");
				try {
					parametrosCamara.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				} catch (Exception e) {
					e.printStackTrace();

				}

				try {

					camara.setParameters(parametrosCamara);

				} catch (Exception e) {
					Log.e("PRUEBA", "ERROR CON LOS PARAMETROS");

				}
				break;
			}
		}

		@Override
		protected void onCancelled() {

			try {

				if (camara != null) {
					camara.stopPreview();
					camara.release();
					camara = null;
				}

			} catch (Exception e) {
				Log.e("PRUEBA", "HILO CANCELADO");
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			Log.e("PRUEBA", "HILO HA TERMINADO - APAGO EL FLASH");

			// When the camera failed to open, the camera is released and, once, a new HiloPrueba
			// is started, so the test retries opening the camera. vivo was set false on failure, so
			// the new task's loop will not run unless vivo is set true again elsewhere.
			if (fallido) {

				fallido = false;

				try {
					camara.stopPreview();
				} catch (Exception e) {
					Log.e("PRUEBA", "DENTRO DE FALLO --> CAMARA.STOPPREVIEW()");
				}

				try {
					camara.release();
				} catch (Exception e) {
					Log.e("PRUEBA", "DENTRO DE FALLO --> CAMARA.RELEASE()");
				}

				camara = null;

				if (!reintento) {

					hilo = new HiloPrueba();

					hilo.reintento = true;

					hilo.execute();

				}

			} else {

				// On a normal end after vivo went false, the camera is released only if the stop
				// click or onPause has not already done so.
				try {
					if (camara != null) {
						camara.stopPreview();
						camara.release();
						camara = null;
					}
				} catch (Exception e) {
					Log.e("SERVICIO",
							"NO ES POSIBLE VOLVER A CERRAR LA CAMARA");
				}

			}

		}
	}

	@Override
	public void onPause() {

		super.onPause();

		// The camera is released when the screen leaves the foreground. A running HiloPrueba is
		// not stopped here and keeps calling setParameters on a null camera, which its catch
		// blocks absorb, until onDestroy ends it.
		if (camara != null) {

			camara.stopPreview();
			camara.release();
			camara = null;

		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Ends a test still running when the screen goes away.
		vivo = false;

		// The camera is released here as well in case onPause has not already done it.
		if (camara != null) {

			camara.stopPreview();
			camara.release();
			camara = null;

		}

	}

}
