/*
 * Acts as the entry screen: it opens three preference files, scales and styles one label, and
 * moves to MenuPrincipal_Activity when the settings image is tapped. An instance launched only to
 * bring the app to front finishes before any layout is set. Back is handed to ADpps.exitApp.
 */
package com.belritec.callandsms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rxdroider.adpps.ADpps;
import com.rxdroider.adpps.MainADpps;

public class MainActivity extends MainADpps {

	ImageView img_setting;
	TextView txt_setting;
	Typeface font;
	Intent i;
	LinearLayout ll_fondo;
	/**
	 * These are private preference stores opened in onCreate under the names
	 * configuracionLlamadas, configuracionMensajes and configuracionNotificaciones.
	 */
	SharedPreferences configuracionLlamadas, configuracionMensajes, configuracionNotificaciones;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
		    // Activity was brought to front and not created,
		    // Thus finishing this will get us to the last viewed activity
		    finish();
		    return;
		}
		
		// Because of the early return, the layout is set only after the brought-to-front check, so
		// a finishing instance never inflates views.
		this.setContentView(R.layout.activity_main);

		setBanner(R.id.huecobanner);
		
		
		// Traemos las configuraciones
		configuracionLlamadas = getSharedPreferences("configuracionLlamadas",  Context.MODE_PRIVATE);
		configuracionMensajes = getSharedPreferences("configuracionMensajes",  Context.MODE_PRIVATE);
		configuracionNotificaciones = getSharedPreferences("configuracionNotificaciones",  Context.MODE_PRIVATE);
		
	
		// Objetos
		ll_fondo= (LinearLayout) findViewById(R.id.ll_fondo);
		img_setting = (ImageView) findViewById(R.id.img_setting);
		txt_setting = (TextView) findViewById(R.id.txt_setting);
		
		// Cambiamos proporciones
		txt_setting.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels / 12);
		txt_setting.setText(getResources().getString(R.string.main_menu));

		//Cambiamos fuente
		font = Typeface.createFromAsset(getAssets(),  getResources().getString(R.string.nombre_fuente));
		txt_setting.setTypeface(font);

		
		img_setting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Finishing after the start keeps this screen from staying beneath the menu in the
				// back stack.
				i = new Intent(MainActivity.this, MenuPrincipal_Activity.class);
				startActivity(i);
				overridePendingTransition(0, 0);	
				finish();
			}
		});

	}



	@Override
	public void onBackPressed() {
		
		ADpps.exitApp(this);
	}
}
