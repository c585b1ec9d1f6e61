package com.belritec.callandsms;

import static com.belritec.callandsms.Pantallas.espera;
import static com.belritec.callandsms.Pantallas.preferencias;
import static com.belritec.callandsms.Pantallas.terminada;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalTime;
import java.util.function.Supplier;

/** Calls as the phone makes them, night windows around now, and what the torch does meanwhile. */
public class Telefono {

    /** The phone turns to that call state, and the system says so with a PHONE_STATE broadcast. */
    public static void llamada(int estado) {
        TelephonyManager telefono = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The state is set before the broadcast, so a receiver that reads it sees the new value.
        shadowOf(telefono).setCallState(estado);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // 100 ms of main-thread time runs what the broadcast posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits, at most five seconds, for the flash loop running in the background to turn the torch on. */
    public static void esperaLinterna(Camera camara) throws InterruptedException {
        // 250 turns × 20 ms is five seconds.
        espera(250, () -> Camera.Parameters.FLASH_MODE_TORCH.equals(camara.getParameters().getFlashMode()));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camara.getParameters().getFlashMode());
    }

    /** With calls on, the torch blinks while the phone rings, and the camera is released when it stops. */
    public static void parpadeaMientrasSuena(Supplier<Camera> camaraAbierta) throws InterruptedException {
        llamada(TelephonyManager.CALL_STATE_RINGING);
        Camera camara = camaraAbierta.get();
        esperaLinterna(camara);

        llamada(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(shadowOf(camara).isReleased());
        assertNull(camaraAbierta.get());
    }

    public static void sinLlamadasNoParpadea(Supplier<Camera> camaraAbierta) {
        // commit writes before returning, so the next ring already sees calls off.
        preferencias("configuracionLlamadas").edit().putBoolean("llamadas", false).commit();
        llamada(TelephonyManager.CALL_STATE_RINGING);
        assertNull(camaraAbierta.get());
    }

    /**
     * A call that rang before the window began still ends inside it. A window inside one day and
     * one across midnight, both holding now, keep the torch off; one outside does not. Calls come
     * seconds apart, so the first call's task is over before the next ring.
     */
    public static void reglaModoNoche(Supplier<Camera> camaraAbierta, Supplier<AsyncTask<?, ?, ?>> tareaAbierta)
            throws InterruptedException {
        SharedPreferences configuracion = preferencias("configuracionLlamadas");
        int ahora = ahora();
        llamada(TelephonyManager.CALL_STATE_RINGING);
        Camera camara = camaraAbierta.get();
        AsyncTask<?, ?, ?> tarea = tareaAbierta.get();
        // The window is set after the ring, around now. The call already running still ends and
        // releases the camera.
        ventana(configuracion, ahora - 2, ahora + 2);
        llamada(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(shadowOf(camara).isReleased());
        terminada(tarea);

        llamada(TelephonyManager.CALL_STATE_RINGING);
        assertNull(camaraAbierta.get());
        llamada(TelephonyManager.CALL_STATE_IDLE);

        // Both windows cross midnight. Now 800 (13:20) gives 13:18 to 00:00; now 300 (05:00) gives
        // 23:59 to 05:02.
        if (ahora >= 720) {
            ventana(configuracion, ahora - 2, 0);
        } else {
            ventana(configuracion, 1439, ahora + 2);
        }
        llamada(TelephonyManager.CALL_STATE_RINGING);
        assertNull(camaraAbierta.get());
        llamada(TelephonyManager.CALL_STATE_IDLE);

        // A window starting three minutes ahead leaves now outside, so the torch opens.
        ventana(configuracion, ahora + 3, ahora + 5);
        llamada(TelephonyManager.CALL_STATE_RINGING);
        assertNotNull(camaraAbierta.get());
        llamada(TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Minutes since midnight, once now is more than two minutes away from midnight, where no
     * window inside one day could hold it.
     */
    public static int ahora() throws InterruptedException {
        int minutos;
        // Near midnight the test sleeps a second at a time, so now ± 2 and now + 5 still make
        // windows of the intended kind.
        while ((minutos = LocalTime.now().toSecondOfDay() / 60) < 2 || minutos > 1437) {
            Thread.sleep(1000);
        }
        return minutos;
    }

    /** Turns the group's night window on, from and to in minutes since midnight. */
    public static void ventana(SharedPreferences configuracion, int desde, int hasta) {
        // Adding 1440 before % keeps results in 0..1439: -1 becomes 1439 and 1442 becomes 2.
        desde = (desde + 1440) % 1440;
        hasta = (hasta + 1440) % 1440;
        // Hours are saved unpadded and minutes as two digits, as in "8" and "05".
        configuracion.edit().putBoolean("modoNoche", true)
                .putString("horaFrom", String.valueOf(desde / 60)).putString("minutosFrom", String.format("%02d", desde % 60))
                .putString("horaTo", String.valueOf(hasta / 60)).putString("minutosTo", String.format("%02d", hasta % 60))
                .commit();
    }
}
