/*
 * Sets up the screen that configures the call flash alert. A seek bar sets the flash interval,
 * which is saved at once to the "configuracionLlamadas" preferences. The try button blinks the
 * camera torch at that interval through the HiloPrueba AsyncTask. Night-mode hours are edited in
 * GestionModoNoche_Activity and come back through onActivityResult. The start and stop buttons
 * save the "llamadas" flag, start or stop Servicio after 750 ms, and return to
 * ColorFlashAlerts_Activity. The camara field is shared by the activity and the task, and the
 * buttons, onPause, onDestroy and the task's end each stop its preview, release it and set it to
 * null.
 */
package com.belritec.callandsms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.belritec.callandsms.servicio.Servicio;
import com.rxdroider.adpps.ADpps;
import com.rxdroider.adpps.ActivityADpps;

public class GestionLlamadas_Activity extends ActivityADpps {
	LinearLayout ll_movil;

	TextView txt_titulo, txt_mas, txt_menos, txt_velocidad_movil;
	TextView txt_cancel, txt_done, txt_try, txt_noche;
	TextView txt_mensajito;

	ImageView img_cancel, img_done, img_noche;
	Typeface font;
	ImageView img_try;

	SeekBar barra_movil;

	/**
	 * Extra milliseconds added to each torch phase, stored as 1600 minus the bar progress. Bar
	 * progress 400 gives 1200, so each on and off phase lasts 1700 ms.
	 */
	int tiempoFlash;
	/**
	 * Written on the UI thread and read by the task's background loop; setting it to false ends
	 * the blinking after the current cycle.
	 */
	boolean vivo = false;
	/**
	 * Divisors of the screen width in pixels used as text sizes; a 1080 px wide screen gives a 90
	 * px title and 67 px body text (integer division).
	 */
	int sizeTitulo = 12;
	int sizeTexto = 16;
	int extra = 4;

	// Para modo noche
	static int MODO_NOCHE = 0;
	/**
	 * Reused for every navigation Intent this screen launches.
	 */
	Intent i;
	/**
	 * Night-mode window kept as strings (default 23:00 to 8:00), sent to GestionModoNoche_Activity
	 * and replaced by what it returns.
	 */
	String horaFrom, horaTo, minutosFrom, minutosTo;
	boolean modoNoche;

	/**
	 * The test task that is currently running; replaced each time a test or a retry starts.
	 */
	HiloPrueba hilo;
	SharedPreferences configuracionLlamadas;
	SharedPreferences.Editor editor;
	/**
	 * Parameters read from camara when it is opened; the task edits and reapplies them to switch
	 * the torch on or off.
	 */
	private Camera.Parameters parametrosCamara;
	Camera camara;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gestion_llamadas);

		// banners
		setBanner(R.id.huecobanner);

		// SP
		configuracionLlamadas = getSharedPreferences("configuracionLlamadas",
				MODE_PRIVATE);
		// Single editor shared by all the listeners below; pending puts stay in it until the next
		// commit.
		editor = configuracionLlamadas.edit();

		// tiempo del flash + modo Noche
		tiempoFlash = configuracionLlamadas.getInt("tiempoFlash", 0);
		// Night-mode values default to off and 23:00 to 8:00 when nothing has been saved yet.
		modoNoche = configuracionLlamadas.getBoolean("modoNoche", false);
		horaFrom = configuracionLlamadas.getString("horaFrom", "23");
		minutosFrom = configuracionLlamadas.getString("minutosFrom", "00");
		horaTo = configuracionLlamadas.getString("horaTo", "8");
		minutosTo = configuracionLlamadas.getString("minutosTo", "00");

		// layouts
		ll_movil = (LinearLayout) findViewById(R.id.ll_movil);

		// textos
		txt_titulo = (TextView) findViewById(R.id.txt_titulo);
		txt_velocidad_movil = (TextView) findViewById(R.id.txt_velocidad_movil);
		txt_menos = (TextView) findViewById(R.id.txt_menos);
		txt_mas = (TextView) findViewById(R.id.txt_mas);
		txt_noche = (TextView) findViewById(R.id.txt_noche);
		txt_cancel = (TextView) findViewById(R.id.txt_cancel);
		txt_done = (TextView) findViewById(R.id.txt_done);
		txt_try = (TextView) findViewById(R.id.txt_try);
		txt_mensajito = (TextView) findViewById(R.id.txt_mensajito);

		// imagenes
		img_noche = (ImageView) findViewById(R.id.img_noche);

		img_cancel = (ImageView) findViewById(R.id.img_cancel);
		img_done = (ImageView) findViewById(R.id.img_done);

		img_try = (ImageView) findViewById(R.id.img_try);

		// barra
		barra_movil = (SeekBar) findViewById(R.id.barra_movil);

		// font
		font = Typeface.createFromAsset(getAssets(), getResources().getString(
				R.string.nombre_fuente));

		// me sitúo en el tiempo decidido por el usuario
		barra_movil.setProgress(1600 - tiempoFlash);

		// tamaño de la fuente
		txt_titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDisplayMetrics().widthPixels
				/ sizeTitulo);
		txt_velocidad_movil.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(getResources().getDisplayMetrics().widthPixels / sizeTexto));
		txt_menos.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getResources()
				.getDisplayMetrics().widthPixels / sizeTexto));
		txt_mas.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getResources()
				.getDisplayMetrics().widthPixels / sizeTexto));
		txt_noche.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getResources()
				.getDisplayMetrics().widthPixels / sizeTexto));

		txt_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getResources()
				.getDisplayMetrics().widthPixels / sizeTexto));
		txt_done.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getResources()
				.getDisplayMetrics().widthPixels / sizeTexto));

		txt_try.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getResources()
				.getDisplayMetrics().widthPixels / sizeTexto));

		// The status message uses a smaller size of width/20.
		txt_mensajito.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(getResources().getDisplayMetrics().widthPixels / 20));

		// set textos
		txt_titulo.setText(getResources().getString(R.string.titulo_calls));
		txt_velocidad_movil.setText(getResources().getString(R.string.vel_luz));
		txt_menos.setText(getResources().getString(R.string.menos));
		txt_mas.setText(getResources().getString(R.string.mas));
		txt_noche.setText(getResources().getString(R.string.noche));
		txt_cancel.setText(getResources().getString(R.string.stop));
		txt_done.setText(getResources().getString(R.string.start));
		txt_try.setText(getResources().getString(R.string.intentar));
		txt_mensajito
				.setText("To activate the call setting press START");

		// typeface
		txt_titulo.setTypeface(font);
		txt_velocidad_movil.setTypeface(font);
		txt_menos.setTypeface(font);
		txt_mas.setTypeface(font);
		txt_noche.setTypeface(font);
		txt_cancel.setTypeface(font);
		txt_done.setTypeface(font);
		txt_try.setTypeface(font);
		txt_mensajito.setTypeface(font);

		// visibilidades
		ll_movil.setVisibility(View.VISIBLE);

		// barra
		barra_movil
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// The listener is attached after the setProgress call above, so the initial
					// position does not trigger a save. Later moves commit tiempoFlash at once,
					// and a running test picks up the new value on its next sleep.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// si cambia el valor se lo seteo a tiempoFlash y lo
						// guardo
						tiempoFlash = (1600 - progress);
						editor = configuracionLlamadas.edit();
						editor.putInt("tiempoFlash", tiempoFlash);
						editor.commit();
					}
				});

		// listener para TRY CALLS
		img_try.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// First tap starts a new task. Second tap clears vivo and releases the camera
				// right away. A progress update still queued then hits the null camera, and the
				// task's try blocks catch that.
				if (vivo == false) {
					vivo = true;
					hilo = new HiloPrueba();
					hilo.execute();
					txt_try.setText(getResources().getString(R.string.parar));
				} else {
					vivo = false;
					txt_try.setText(getResources().getString(R.string.intentar));
					if (camara != null) {
						camara.stopPreview(); // apago el flash
						camara.release(); // libero la camara
						camara = null;
					}
				}
			}
		});

		// listener para el MODO NOCHE
		img_noche.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current night-mode values are sent so the editor opens with them; the result
				// comes back in onActivityResult under request code MODO_NOCHE.
				i = new Intent(GestionLlamadas_Activity.this,
						GestionModoNoche_Activity.class);

				// mando si tenia el modo noche activo + la hora from + to
				i.putExtra("horaFrom", horaFrom);
				i.putExtra("minutosFrom", minutosFrom);
				i.putExtra("horaTo", horaTo);
				i.putExtra("minutosTo", minutosTo);
				i.putExtra("modoNoche", modoNoche);

				startActivityForResult(i, MODO_NOCHE);
			}
		});

		// listener para el img_cancel
		img_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// guardo el booleano de que las llamadas NO están encendidas
				editor.putBoolean("llamadas", false);
				editor.commit();

				// libero la camara que tenga abierta el try
				if (camara != null) {
					camara.stopPreview(); // apago el flash
					camara.release(); // libero la camara
					camara = null;
				}

				Toast.makeText(GestionLlamadas_Activity.this,
						getResources().getString(R.string.saving),
						Toast.LENGTH_LONG).show();

				// Runs 750 ms later, after finish() below has been called. It stops Servicio and
				// resets primeravez to 1 so that the next START launches the service again.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// aviso de guardado
						Toast.makeText(
								GestionLlamadas_Activity.this,
								getResources().getString(R.string.guardado),
								Toast.LENGTH_SHORT).show();

						// Mato el Servicio
						stopService(new Intent(GestionLlamadas_Activity.this,
								Servicio.class));

						editor.putInt("primeravez", 1).commit();
					}
				}, 750);

				// quiero que el movil este normal para cuando entre en el call
				AudioManager audio_manager = (AudioManager) getSystemService(AUDIO_SERVICE);
				audio_manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

				// vuelvo ATRÁS
				i = new Intent(GestionLlamadas_Activity.this,
						ColorFlashAlerts_Activity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		// listener para el img_done
		img_done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// guardo el valor del tiempoEncendido + la hora from + la hora
				// to + min + min + modo noche + callsOn
				editor.putInt("tiempoFlash", tiempoFlash);
				editor.putString("horaFrom", horaFrom);
				editor.putString("minutosFrom", minutosFrom);
				editor.putString("horaTo", horaTo);
				editor.putString("minutosTo", minutosTo);
				editor.putBoolean("llamadas", true); // llamadas encendidas
				editor.putBoolean("modoNoche", modoNoche);
				editor.commit();

				// libero la camara que tenga abierta el try
				if (camara != null) {
					camara.stopPreview(); // apago el flash
					camara.release(); // libero la camara
					camara = null;
				}

				Toast.makeText(GestionLlamadas_Activity.this,
						getResources().getString(R.string.saving),
						Toast.LENGTH_LONG).show();

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// aviso de guardado
						Toast.makeText(
								GestionLlamadas_Activity.this,
								getResources().getString(R.string.guardado),
								Toast.LENGTH_SHORT).show();

						// Not committed here; it is written by the commit in the branch below, or
						// later by any commit on the same editor.
						editor.putInt("tiempoFlash", tiempoFlash);

						// solo arranco el servicio si es la primera vez
						if (configuracionLlamadas.getInt("primeravez",
								1) == 1) {
							// lo pongo a 2 porque el servicio empieza a
							// ejecutarse
							editor.putInt("primeravez", 2).commit();
							
							startService(new Intent(
									GestionLlamadas_Activity.this,
									Servicio.class));
						}

					}
				}, 750);

				// The activity leaves immediately; the delayed runnable above still runs
				// afterwards.
				i = new Intent(GestionLlamadas_Activity.this,
						ColorFlashAlerts_Activity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MODO_NOCHE) {
			// Only a RESULT_OK return replaces and saves the night-mode values; any other result
			// keeps the current ones.
			if (resultCode == Activity.RESULT_OK) {
				horaFrom = data.getExtras().getString("horaFrom");
				horaTo = data.getExtras().getString("horaTo");
				minutosFrom = data.getExtras().getString("minutosFrom");
				minutosTo = data.getExtras().getString("minutosTo");
				modoNoche = data.getExtras().getBoolean("modoNoche");

				editor.putBoolean("modoNoche", modoNoche);
				editor.putString("horaFrom", horaFrom);
				editor.putString("horaTo", horaTo);
				editor.putString("minutosFrom", minutosFrom);
				editor.putString("minutosTo", minutosTo);

				editor.commit(); // los guardo si se ha retornado
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back navigation goes through ADpps with ColorFlashAlerts_Activity as the destination.
		ADpps.onBackActivity(this, ColorFlashAlerts_Activity.class, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Frees the camera when the screen loses focus. vivo is left unchanged, so a running loop
		// keeps posting updates, and those fail on the null camera inside the try blocks.
		if (camara != null) {
			camara.stopPreview(); // apago el flash
			camara.release(); // libero la camara
			camara = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the test loop so the background thread finishes after its current sleeps.
		vivo = false; // termina la prueba que siga en marcha
		if (camara != null) {
			camara.stopPreview();
			camara.release();
			camara = null;
		}
	}

	/**
	 * Blinks the torch for the try button. onPreExecute opens the camera on the UI thread,
	 * doInBackground times the phases, and onProgressUpdate applies each phase back on the UI
	 * thread.
	 */
	private class HiloPrueba extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * True during the torch-on half of a cycle.
		 */
		boolean enciendoFlash = false;
		/**
		 * Set when opening the camera fails, so onPostExecute takes the recovery path.
		 */
		boolean fallido = false;
		/**
		 * Set on the task that retries a failed camera open, so that a second failure ends the test
		 * instead of starting another task.
		 */
		boolean reintento = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// abro la camara y enciendo el flash
			try {
				// Camera.open throws when the camera is unavailable. The catch then clears vivo,
				// so doInBackground returns at once and onPostExecute handles the failure.
				camara = Camera.open();
				parametrosCamara = camara.getParameters();
				parametrosCamara.setFlashMode(Parameters.FLASH_MODE_TORCH);
				camara.setParameters(parametrosCamara);
				camara.startPreview(); // enciendo el flash
			} catch (Exception ex) {
				Log.e("PRUEBA", "FALLA EL FLASH");
				fallido = true;
				vivo = false;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// enciendoFlash is always false again at the top of the loop, so each pass runs one on
			// phase and one off phase of tiempoFlash+500 ms each. With tiempoFlash 0 that is 500
			// ms on and 500 ms off. vivo is checked only between full cycles.
			while (vivo) {
				if (enciendoFlash == false) {
					enciendoFlash = true;
					publishProgress(1);
					try {
						Thread.sleep(tiempoFlash + 500);
					} catch (Exception e) {
						e.printStackTrace();
					}

					enciendoFlash = false; // para el apartado contrario
					publishProgress(2);
					try {
						Thread.sleep(tiempoFlash + 500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return true; // hilo terminado correctamente
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// 1 switches the torch on and 2 switches it off by reapplying parameters to the open
			// camera; the preview keeps running between phases.
			switch (progress[0]) {
			case 1:
				Log.e("PRUEBA", "ENCIENDO EL FLASH");
				// paso los valores a la camara
				try {
					parametrosCamara.setFlashMode(Parameters.FLASH_MODE_TORCH);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					camara.setParameters(parametrosCamara); // con esto enciendo
															// el flash
				} catch (Exception ex) {
					Log.e("PRUEBA", "ERROR CON LOS PARAMETROS");
				}
				break;

			case 2:
				Log.e("SERVICIO", "APAGO EL FLASH");
				// paso los valores a la camara
				try {
					parametrosCamara.setFlashMode(Parameters.FLASH_MODE_OFF);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					camara.setParameters(parametrosCamara); // con esto apago
															// el flash
				} catch (Exception ex) {
					Log.e("PRUEBA", "ERROR CON LOS PARAMETROS");
				}
				break;
			}
		}

		@Override
		protected void onCancelled() {
			// Releases the camera if the task still holds it; any exception is only logged.
			try {
				if (camara != null) {
					camara.stopPreview(); // apago el flash
					camara.release(); // libero la camara
					camara = null;
				}
			} catch (Exception e) {
				Log.e("PRUEBA", "HILO CANCELADO");
			}
		}

		@Override
		protected void onPostExecute(Boolean trueOfalse) {
			Log.e("PRUEBA", "HILO HA TERMINADO - APAGO EL FLASH");

			// Normal end: releases the camera unless a button or a lifecycle method already did.
			if (fallido == false) {
				if (camara != null) {
					camara.stopPreview(); // apago el flash
					camara.release(); // libero la camara
					camara = null;
				}
			} else {
				// Failure path: the camera may be null or half-open, so each release step has its
				// own try. A single retry task is then started; that task has reintento set, so a
				// second failure ends here.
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
			}
		}
	}
}
