/*
 * Shows the ringer-mode screen, with three choices: normal, vibrate and silent. Each tap on a
 * choice switches the phone's ringer through AudioManager at once and marks the tapped choice.
 * Cancel writes back the mode that was active when the screen opened, while done simply leaves the
 * current mode in place. Both buttons, and the back key, go to MenuPrincipal_Activity. The codes
 * 1, 2 and 3 for normal, vibrate and silent are shared by onCreate, the click listeners and
 * guardarEstado.
 */
package com.belritec.callandsms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rxdroider.adpps.ADpps;
import com.rxdroider.adpps.ActivityADpps;

public class Sonidos_Activity extends ActivityADpps {

    Typeface font;

    TextView txt_titulo;
    TextView txt_mensaje;
    TextView txt_normal;
    TextView txt_vibrator;
    TextView txt_mute;
    TextView txt_cancel;
    TextView txt_done;
    ImageView img_normal;
    ImageView img_vibrator;
    ImageView img_mute;
    ImageView img_cancel;
    ImageView img_done;
    AudioManager amanager;
    Intent intent;

    /**
     * Both values divide the screen width in pixels, so a larger number gives smaller text.
     */
    int sizeBoton  = 15; //TAMAÑO FUNCION BOTON
    int sizeTitulo = 8;  //TAMAÑO DEL TITULO

    /**
     * Holds the code of the last tapped choice: 1 normal, 2 vibrate, 3 silent.
     */
    int estado         = 1; //ESTADO POR DEFECTO
    /**
     * Read once in onCreate from the current ringer mode and written back only by cancel. It stays
     * 0 if the mode matches none of the three cases.
     */
    int estadoAnterior;     //ESTADO AL ENTRAR A LA ACTIVITY

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws when the
        // content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.sonidos);

        setBanner(R.id.huecobanner);

        amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        txt_titulo   = (TextView) findViewById(R.id.txt_titulo);
        txt_mensaje  = (TextView) findViewById(R.id.txt_mensaje);
        txt_normal   = (TextView) findViewById(R.id.txt_normal);
        txt_vibrator = (TextView) findViewById(R.id.txt_vibrator);
        txt_mute     = (TextView) findViewById(R.id.txt_mute);
        txt_cancel   = (TextView) findViewById(R.id.txt_cancel);
        txt_done     = (TextView) findViewById(R.id.txt_done);

        img_normal = (ImageView) findViewById(R.id.img_normal);
        img_vibrator = (ImageView) findViewById(R.id.img_vibrator);
        img_mute = (ImageView) findViewById(R.id.img_mute);
        img_cancel = (ImageView) findViewById(R.id.img_cancel);
        img_done = (ImageView) findViewById(R.id.img_done);

        font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.nombre_fuente));

        // Text size is in raw pixels derived from screen width. On a 1080 px wide screen the title
        // gets 1080 / 8 = 135 px.
        txt_titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels / sizeTitulo);
        txt_titulo.setText(getResources().getString(R.string.sounds));
        txt_titulo.setTypeface(font);

        // The message uses a fixed divisor of 14; with integer division 1080 / 14 gives 77 px.
        txt_mensaje.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels / 14);
        txt_mensaje.setText(getResources().getString(R.string.mensaje_sonidos));
        txt_mensaje.setTypeface(font);

        // Each button label gets 1080 / 15 = 72 px on a 1080 px wide screen.
        txt_normal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels / sizeBoton);
        txt_normal.setText(getResources().getString(R.string.normal));
        txt_normal.setTypeface(font);

        txt_vibrator.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels / sizeBoton);
        txt_vibrator.setText(getResources().getString(R.string.vibrator));
        txt_vibrator.setTypeface(font);

        txt_mute.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels / sizeBoton);
        txt_mute.setText(getResources().getString(R.string.mute));
        txt_mute.setTypeface(font);

        txt_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels / sizeBoton);
        txt_cancel.setText(getResources().getString(R.string.cancelar));
        txt_cancel.setTypeface(font);

        txt_done.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels / sizeBoton);
        txt_done.setText(getResources().getString(R.string.hecho));
        txt_done.setTypeface(font);

        // Marks the choice matching the current mode and remembers it for cancel. Any other mode
        // marks nothing, and guardarEstado(0) later changes nothing.
        switch( amanager.getRingerMode() ){
            case AudioManager.RINGER_MODE_SILENT:
                estadoAnterior = 3;
                img_mute.setImageResource(R.mipmap.circulo_si);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                estadoAnterior = 2;
                img_vibrator.setImageResource(R.mipmap.circulo_si);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                estadoAnterior = 1;
                img_normal.setImageResource(R.mipmap.circulo_si);
                break;
        }

        // All three marks are cleared first so that exactly one circle shows as selected. The mode
        // is then applied immediately rather than on done.
        img_normal.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                limpiarSeleccion();
                img_normal.setImageResource(R.mipmap.circulo_si);
                estado = 1;
                guardarEstado(estado);
            }
        });

        img_vibrator.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                limpiarSeleccion();
                img_vibrator.setImageResource(R.mipmap.circulo_si);
                estado = 2;
                guardarEstado(estado);
            }
        });

        img_mute.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                limpiarSeleccion();
                img_mute.setImageResource(R.mipmap.circulo_si);
                estado = 3;
                guardarEstado(estado);
            }
        });

        img_cancel.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes any taps by restoring the mode read on entry.
                guardarEstado(estadoAnterior);
                intent = new Intent(Sonidos_Activity.this, MenuPrincipal_Activity.class);
                startActivity(intent);
                // Passing 0 and 0 drops the transition animation. finish() removes this screen so
                // the menu's back key does not return here.
                overridePendingTransition(0, 0);
                finish();
            }
        });

        img_done.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done writes nothing, because every tap has already applied its mode.
                intent = new Intent(Sonidos_Activity.this, MenuPrincipal_Activity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }

    private void limpiarSeleccion(){
        img_normal.setImageResource(R.mipmap.circulo_no);
        img_vibrator.setImageResource(R.mipmap.circulo_no);
        img_mute.setImageResource(R.mipmap.circulo_no);
    }

    /**
     * Maps codes 1 to 3 onto AudioManager ringer modes. Any other value leaves the ringer
     * unchanged.
     */
    private void guardarEstado(int estado){
        switch(estado){
            case 1:
                amanager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
            case 2:
                amanager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;
            case 3:
                amanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        ADpps.onBackActivity(Sonidos_Activity.this, MenuPrincipal_Activity.class, null);
    }
}
