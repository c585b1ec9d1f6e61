/*
 * Lets the user view and edit a nightly time window and an on/off switch, then hands the values
 * back to the caller as a result. onCreate reads four hour and minute strings plus the modoNoche
 * and esSms flags from the launching intent, shows them, and wires three image buttons. Two of the
 * buttons open 24-hour time pickers that overwrite the start or end fields, and the third toggles
 * modoNoche. Those fields are the state shared by the listeners, and nothing leaves the screen
 * until onBackPressed packs them into a result intent and finishes.
 */
package com.belritec.callandsms;

import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.rxdroider.adpps.ActivityADpps;

public class GestionModoNoche_Activity extends ActivityADpps {

	/**
	 * These show the start and end times as hour:minute text; the code sets them at startup and
	 * again after each picker choice.
	 */
	EditText etxt_from, etxt_to;
	Intent i;
	TextView txt_titulo, txt_mensaje, txt_from, txt_to;
	ImageView img_activar, img_pulsa_from, img_pulsa_to;
	/**
	 * These are divisors of the screen width in pixels, used as text sizes: on a 1080-pixel-wide
	 * screen the title gets 1080/8 = 135 px and body text 1080/14 = 77 px, by integer division.
	 */
	int sizeTitulo = 8, sizeTexto = 14;
	Typeface font;
	/**
	 * These hold the current window bounds as strings, separate from the EditText text; the
	 * pickers start from these values and onBackPressed returns them. Minutes below 10 are stored
	 * zero-padded, such as "05".
	 */
	String horaFrom, horaTo, minutosFrom, minutosTo;
	/**
	 * img_activar toggles modoNoche; esSms is carried through and sent back unchanged.
	 */
	boolean modoNoche, esSms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.gestion_modo_noche);

		setBanner(R.id.huecobanner);

		// Importamos estado modo noche
		horaFrom = getIntent().getExtras().getString("horaFrom");
		horaTo= getIntent().getExtras().getString("horaTo");
		minutosFrom= getIntent().getExtras().getString("minutosFrom");
		minutosTo= getIntent().getExtras().getString("minutosTo");
		// getBoolean yields false for an absent key, so a missing modoNoche extra shows the switch
		// as off.
		modoNoche = getIntent().getExtras().getBoolean("modoNoche");
		esSms = getIntent().getExtras().getBoolean("esSms");
		Log.e("MODONOCHE", "ES UN MENSAJE --> " + esSms);
		
		
		// Objetos
		txt_titulo = (TextView) findViewById(R.id.txt_titulo);
		txt_mensaje = (TextView) findViewById(R.id.txt_mensaje);
		txt_from = (TextView) findViewById(R.id.txt_from);
		txt_to = (TextView) findViewById(R.id.txt_to);
		etxt_from = (EditText) findViewById(R.id.etxt_from);
		etxt_to = (EditText) findViewById(R.id.etxt_to);
		img_activar = (ImageView) findViewById(R.id.img_activar);
		img_pulsa_from = (ImageView) findViewById(R.id.img_pulsa_from);
		img_pulsa_to = (ImageView) findViewById(R.id.img_pulsa_to);

		// Fuente
		font = Typeface.createFromAsset(getAssets(),  getResources().getString(R.string.nombre_fuente));

		// The initial text joins the received strings as they are, so an hour of "7" with minutes
		// "05" shows as 7:05.
		etxt_from.setText(horaFrom+":"+minutosFrom);
		etxt_from.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTexto);
		
		etxt_to.setText(horaTo+":"+minutosTo);
		etxt_to.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTexto);

		txt_titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTitulo);
		txt_titulo.setText(getResources().getString(R.string.noche));
		txt_titulo.setTypeface(font);
		
		txt_mensaje.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTexto);
		txt_mensaje.setText(getResources().getString(R.string.mensaje_night));

		txt_from.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTexto);
		txt_from.setText(getResources().getString(R.string.from));
		
		txt_to.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels  / sizeTexto);
		txt_to.setText(getResources().getString(R.string.to));


		// Estado inicial modo noche
		if(modoNoche) img_activar.setImageResource(R.mipmap.boton_on);
		else  img_activar.setImageResource(R.mipmap.boton_off);
		
		img_pulsa_from.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Parsing the stored strings seeds the picker with the current start time; a null
				// or non-numeric value throws NumberFormatException here.
				int hora = Integer.parseInt(horaFrom);
				int minutos = Integer.parseInt(minutosFrom);

				// The final true argument selects a 24-hour picker, so hourOfDay arrives in the
				// range 0 to 23.
				TimePickerDialog timeSetDialog = new TimePickerDialog(GestionModoNoche_Activity.this,new OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

						// Only the minute is padded: choosing 22:05 gives minute 5, text "22:05"
						// and minutosFrom "05"; choosing 7:30 gives "7:30" with horaFrom left as
						// "7".
						if(minute<10)
						{
							etxt_from.setText(hourOfDay+":0"+minute);
							horaFrom=String.valueOf(hourOfDay);
							minutosFrom="0"+String.valueOf(minute);
						}
						else
						{
							etxt_from.setText(hourOfDay+":"+minute);
							horaFrom=String.valueOf(hourOfDay);
							minutosFrom=String.valueOf(minute);
						}
					}
				}, hora, minutos, true);
				timeSetDialog.setTitle("Select Time");
				timeSetDialog.show();
			}
		});
		
		img_pulsa_to.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// This seeds the end-time picker from the stored end strings, the same way the
				// start picker is seeded.
				int hora = Integer.parseInt(horaTo);
				int minutos = Integer.parseInt(minutosTo);
				
				try
				{
					TimePickerDialog timeSetDialog = new TimePickerDialog(GestionModoNoche_Activity.this,new OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

							// The padding rule matches the start picker, so minute 0 is stored and
							// shown as "00".
							if(minute<10)
							{
								etxt_to.setText(hourOfDay+":0"+minute);
								horaTo=String.valueOf(hourOfDay);
								minutosTo="0"+String.valueOf(minute);
							}
							else
							{
								etxt_to.setText(hourOfDay+":"+minute);
								horaTo=String.valueOf(hourOfDay);
								minutosTo=String.valueOf(minute);
							}
						}
					}, hora, minutos, true);
					timeSetDialog.setTitle("Select Time");
					timeSetDialog.show();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		img_activar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cambiamos de estado
				if(modoNoche==true)
				{
					modoNoche = false;
					img_activar.setImageResource(R.mipmap.boton_off);
				}
				else 
				{
					modoNoche=true;
					img_activar.setImageResource(R.mipmap.boton_on);
				}
			}
		});
	}

	/**
	 * Back returns the edited values with RESULT_OK instead of the default cancel. The extras use
	 * the same keys as the incoming intent, so the caller reads them back under the names it sent.
	 */
	public void onBackPressed(){
		
		// Guardamos en el intent los datos
		i = new Intent(this, GestionMensajesNotificaciones_Activity.class);
		i.putExtra("esSms", esSms);
		i.putExtra("horaTo", horaTo);
		i.putExtra("minutosTo", minutosTo);
		i.putExtra("horaFrom", horaFrom);
		i.putExtra("minutosFrom", minutosFrom);
		i.putExtra("modoNoche", modoNoche);
	
		setResult(RESULT_OK, i);
		finish();
	}
}
