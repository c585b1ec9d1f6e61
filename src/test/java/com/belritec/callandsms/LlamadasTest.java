/*
 * Robolectric tests for the call settings screen, the night-window screen and the TRY flash. They
 * drive screens with taps through Pantallas, then check what reached SharedPreferences, which
 * activity or service was started or stopped, and the camera's state. One test swaps in
 * CamaraOcupada so that each camera open fails. The last test checks that the background flash
 * task in hilo ends when the screen is left while TRY runs.
 */
package com.belritec.callandsms;

import static com.belritec.callandsms.CamaraOcupada.pruebaConCamaraOcupada;
import static com.belritec.callandsms.Pantallas.abierta;
import static com.belritec.callandsms.Pantallas.activaModoNoche;
import static com.belritec.callandsms.Pantallas.preferencias;
import static com.belritec.callandsms.Pantallas.pulsa;
import static com.belritec.callandsms.Pantallas.terminada;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.belritec.callandsms.servicio.Servicio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LlamadasTest {

    @Test
    public void callSettingsTryStartStopAndNightWindow() {
        GestionLlamadas_Activity llamadas = Robolectric.setupActivity(GestionLlamadas_Activity.class);
        SharedPreferences configuracion = preferencias("configuracionLlamadas");
        ((SeekBar) llamadas.findViewById(R.id.barra_movil)).setProgress(1500);
        // The screen saves a value derived from the bar, not the raw progress: progress 1500 is
        // stored as tiempoFlash 100.
        assertEquals(100, configuracion.getInt("tiempoFlash", -1));

        pulsa(llamadas, R.id.img_try);
        // The first TRY opens the camera and turns the torch on; the second stops it, releases the
        // camera and clears the field, so a released camera is never kept.
        Camera camara = llamadas.camara;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camara.getParameters().getFlashMode());
        pulsa(llamadas, R.id.img_try);
        assertTrue(shadowOf(camara).isReleased());
        assertNull(llamadas.camara);

        // Only the switch is flipped on the night-window screen, so the start hour saved is its
        // default 23.
        activaModoNoche(llamadas);
        assertTrue(configuracion.getBoolean("modoNoche", false));
        assertEquals("23", configuracion.getString("horaFrom", null));

        pulsa(llamadas, R.id.img_done);
        // DONE saves calls as on and leaves for the flash-alerts menu.
        assertTrue(configuracion.getBoolean("llamadas", false));
        abierta(llamadas, ColorFlashAlerts_Activity.class);
        // 750 ms of main-thread time pass before the started service is read, giving room for work
        // the screen posts for later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertEquals(Servicio.class.getName(), shadowOf(llamadas).getNextStartedService().getComponent().getClassName());

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Silent is set before the screen opens; CANCEL must turn calls off, put the ringer back
        // to normal and stop the service.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        llamadas = Robolectric.setupActivity(GestionLlamadas_Activity.class);
        pulsa(llamadas, R.id.img_cancel);
        assertFalse(configuracion.getBoolean("llamadas", true));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        abierta(llamadas, ColorFlashAlerts_Activity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertEquals(Servicio.class.getName(), shadowOf(llamadas).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void nightWindowFlipsTheSwitchShowsThePickedTimeAndHandsEveryValueBack() {
        // The extras match the defaults used elsewhere: 23:00 to 8:00, switched off.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GestionModoNoche_Activity.class)
                .putExtra("horaFrom", "23").putExtra("minutosFrom", "00")
                .putExtra("horaTo", "8").putExtra("minutosTo", "00").putExtra("modoNoche", false);
        GestionModoNoche_Activity noche = Robolectric.buildActivity(GestionModoNoche_Activity.class, intent).setup().get();
        ImageView interruptor = noche.findViewById(R.id.img_activar);
        // The switch image follows the modoNoche extra: false shows boton_off, and one tap shows
        // boton_on.
        assertEquals(R.mipmap.boton_off, shadowOf(interruptor.getDrawable()).getCreatedFromResId());
        pulsa(noche, R.id.img_activar);
        assertEquals(R.mipmap.boton_on, shadowOf(interruptor.getDrawable()).getCreatedFromResId());

        pulsa(noche, R.id.img_pulsa_from);
        TimePickerDialog reloj = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The positive button goes through the dialog's own time-set callback; idling lets the
        // screen's listener fill the field before it is read.
        reloj.updateTime(21, 5);
        reloj.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Minutes are padded to two digits: 5 shows as 05.
        assertEquals("21:05", ((EditText) noche.findViewById(R.id.etxt_from)).getText().toString());

        // Back returns RESULT_OK with every value, changed or not: 21 and 05, the untouched 8 and
        // 00, and the switch on.
        noche.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(noche).getResultCode());
        Intent resultado = shadowOf(noche).getResultIntent();
        assertEquals("21", resultado.getStringExtra("horaFrom"));
        assertEquals("05", resultado.getStringExtra("minutosFrom"));
        assertEquals("8", resultado.getStringExtra("horaTo"));
        assertEquals("00", resultado.getStringExtra("minutosTo"));
        assertTrue(resultado.getBooleanExtra("modoNoche", false));
        assertTrue(noche.isFinishing());
    }

    @Test
    @Config(shadows = CamaraOcupada.class)
    public void tryWithTheCameraHeldElsewhereRetriesOnceAndStops() throws Exception {
        // Two opens: the tap's open fails, it is tried once more, and then TRY gives up instead of
        // looping.
        assertEquals(2, pruebaConCamaraOcupada(Robolectric.setupActivity(GestionLlamadas_Activity.class)));
    }

    @Test
    public void leavingThroughStartWhileTryRunsEndsTheTest() throws Exception {
        ActivityController<GestionLlamadas_Activity> pantalla = Robolectric.buildActivity(GestionLlamadas_Activity.class).setup();
        // DONE is tapped while the TRY task still runs, then the full lifecycle runs to destroy;
        // hilo must reach FINISHED within five seconds, so leaving ends the flash loop.
        pulsa(pantalla.get(), R.id.img_try);
        pulsa(pantalla.get(), R.id.img_done);
        pantalla.pause().stop().destroy();
        terminada(pantalla.get().hilo);
    }
}
