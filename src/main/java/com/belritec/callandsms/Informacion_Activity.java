/*
 * Shows four information texts, then routes the user through the system accessibility settings
 * before opening the next screen. onCreate reads esSms, sound, vibration and flash values from the
 * intent and sizes the text to the screen width. Cancel restarts
 * GestionMensajesNotificaciones_Activity. Done opens the accessibility settings for a result, and
 * onActivityResult moves on only once isAccessibilitySettingsOn finds this app's
 * ReceptorNotificaciones service in the enabled list. esSms selects the next screen:
 * GestionAplicacionesSms_Activity when true, GestionAplicacionesNotificaciones_Activity otherwise.
 */
package com.belritec.callandsms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.rxdroider.adpps.ADpps;
import com.rxdroider.adpps.ActivityADpps;

public class Informacion_Activity extends ActivityADpps {

	ImageView img_btn_cancel, img_btn_done;
	TextView txt_titulo, txt_mensaje1, txt_mensaje2, txt_mensaje3, txt_mensaje4, txt_cancel, txt_done;
	/**
	 * sizeTitulo and sizeTexto divide the screen width into pixel text sizes, such as 1080/12 = 90
	 * px and 1080/17 = 63 px. tiempoFlash holds the flash extra, which is 0 when absent.
	 */
	int sizeTitulo = 12, sizeTexto = 17, tiempoFlash;
	Typeface font;
	Intent i;
	/**
	 * esSms decides which screen follows this one, and it is passed back on cancel and on back.
	 */
	boolean tieneVibracion, tieneSonido, esSms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.informacion);
		setBanner(R.id.huecobanner);

		// Si es SMS
		esSms = getIntent().getExtras().getBoolean("esSms");
		tieneSonido = getIntent().getExtras().getBoolean("tieneSonido");
		tieneVibracion = getIntent().getExtras().getBoolean("tieneVibracion");
		tiempoFlash = getIntent().getExtras().getInt("tiempoFlash");
		
		// Objetos
		txt_titulo = (TextView) findViewById(R.id.txt_titulo);
		txt_mensaje1 = (TextView) findViewById(R.id.txt_mensaje1);
		txt_mensaje2 = (TextView) findViewById(R.id.txt_mensaje2);
		txt_mensaje3 = (TextView) findViewById(R.id.txt_mensaje3);
		txt_mensaje4 = (TextView) findViewById(R.id.txt_mensaje4);
		txt_cancel= (TextView) findViewById(R.id.txt_cancel);
		txt_done= (TextView) findViewById(R.id.txt_done);
		img_btn_cancel= (ImageView) findViewById(R.id.img_btn_cancel);
		img_btn_done= (ImageView) findViewById(R.id.img_btn_done);


		// Fuente
		font = Typeface.createFromAsset(getAssets(),  getResources().getString(R.string.nombre_fuente));
		
		// Parametros de inicialzación
		txt_titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTitulo);
		txt_titulo.setText(getResources().getString(R.string.titulo_info));
		txt_titulo.setTypeface(font);
		
		txt_mensaje1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTexto);
		txt_mensaje1.setText(getResources().getString(R.string.info_1));

		txt_mensaje2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTexto);
		txt_mensaje2.setText(getResources().getString(R.string.info_2));

		txt_mensaje3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTexto);
		txt_mensaje3.setText(getResources().getString(R.string.info_3));

		txt_mensaje4.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTexto);
		txt_mensaje4.setText(getResources().getString(R.string.info_4));
		
		txt_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTitulo);
		txt_cancel.setText(getResources().getString(R.string.cancelar));
		txt_cancel.setTypeface(font);
		
		txt_done.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTitulo);
		txt_done.setText(getResources().getString(R.string.hecho));
		txt_done.setTypeface(font);
		
		img_btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Cancel starts the earlier screen again with only esSms rather than finishing
				// back to it; overridePendingTransition(0, 0) suppresses the switch animation.
				i = new Intent(Informacion_Activity.this, GestionMensajesNotificaciones_Activity.class);
				i.putExtra("esSms", esSms);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
				
			}
		});
		
		img_btn_done.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// This intent opens the system screen where accessibility services are switched
				// on.
				Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				try
				{
					// onActivityResult ignores request code 123 and the result code and re-reads
					// the system setting instead.
					startActivityForResult(intent, 123);
				}catch(Exception e)
				{
					// If no activity handles the settings intent, startActivityForResult throws,
					// and the user goes straight to the next screen without the check.
					if(esSms)
					{
						i = new Intent(Informacion_Activity.this, GestionAplicacionesSms_Activity.class);
						
						startActivity(i);

						finish();
					}
					else
					{

						i = new Intent(Informacion_Activity.this, GestionAplicacionesNotificaciones_Activity.class);

						startActivity(i);

						finish();
					}
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // This runs on every return from the settings screen. If the service is still off, nothing
	  // happens and the user stays here to tap Done again.
	  if (isAccessibilitySettingsOn(this))
	  {
		  if(esSms)
			{
				i = new Intent(Informacion_Activity.this, GestionAplicacionesSms_Activity.class);
				
				startActivity(i);

				finish();
			}
			else
			{

				i = new Intent(Informacion_Activity.this, GestionAplicacionesNotificaciones_Activity.class);
				
				startActivity(i);

				finish();
			}
	  }
	}
	
	/**
	 * Returns true only when global accessibility is on and the colon-separated
	 * ENABLED_ACCESSIBILITY_SERVICES list holds this app's service component name, compared
	 * case-insensitively.
	 */
	private boolean isAccessibilitySettingsOn(Context mContext) {
	  Log.e("AVISO", "ENTRO A COMPROBAR SI TIENE LOS SETINGS BIEN");
	  // The value stays 0 if the setting cannot be read, and that path ends in false.
	  int accessibilityEnabled = 0;
	  // This is the component name in package/class form, the form the comparison below expects
	  // for each list entry.
	  final String service = "com.belritec.callandsms/com.belritec.callandsms.receptor.ReceptorNotificaciones";
	  try {
	    accessibilityEnabled = Settings.Secure.getInt(
	            mContext.getApplicationContext().getContentResolver(),
	            Settings.Secure.ACCESSIBILITY_ENABLED);
	    Log.v("tag", "accessibilityEnabled = " + accessibilityEnabled);
	  } catch (SettingNotFoundException e) {
	    Log.e("tag",
	    		"Error finding setting, default accessibility to not found: "
	                + e.getMessage());
	  }
	  // Example:
	  // "x/y.A:com.belritec.callandsms/com.belritec.callandsms.receptor.ReceptorNotificaciones"
	  // splits into two entries; the second matches, so the method returns true.
	  TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

	  if (accessibilityEnabled == 1) {
	    Log.v("tag", "***ACCESSIBILIY IS ENABLED*** -----------------");
	    String settingValue = Settings.Secure.getString(
	            mContext.getApplicationContext().getContentResolver(),
	            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
	    // A null value skips the loop and leads to false.
	    if (settingValue != null) {
	      mStringColonSplitter.setString(settingValue);
	      while (mStringColonSplitter.hasNext()) {
	        String accessabilityService = mStringColonSplitter.next();

	        Log.v("tag", "-------------- > accessabilityService :: " + accessabilityService);
	        if (accessabilityService.equalsIgnoreCase(service)) {
	          Log.v("tag", "We've found the correct setting - accessibility is switched on!");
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
		
		// Back passes only esSms to ADpps.onBackActivity, with
		// GestionMensajesNotificaciones_Activity as the target.
		Bundle datos = new Bundle();
		datos.putBoolean("esSms", esSms);
		ADpps.onBackActivity(this, GestionMensajesNotificaciones_Activity.class, datos);
	}
	
	
	
	
}
