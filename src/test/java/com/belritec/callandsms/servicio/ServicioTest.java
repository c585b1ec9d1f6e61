/*
 * Runs the shared call checks against Servicio instead of the manifest receiver. Setup presses
 * done on the call settings screen, expects ColorFlashAlerts_Activity to open, and builds the
 * service from the start Intent that screen queued, so the service gets whatever the screen sent.
 * The last test destroys the service after one full call and expects no camera on the next ring.
 */
package com.belritec.callandsms.servicio;

import static com.belritec.callandsms.Pantallas.abierta;
import static com.belritec.callandsms.Pantallas.pulsa;
import static com.belritec.callandsms.Telefono.llamada;
import static com.belritec.callandsms.Telefono.parpadeaMientrasSuena;
import static com.belritec.callandsms.Telefono.reglaModoNoche;
import static com.belritec.callandsms.Telefono.sinLlamadasNoParpadea;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belritec.callandsms.ColorFlashAlerts_Activity;
import com.belritec.callandsms.GestionLlamadas_Activity;
import com.belritec.callandsms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest {

    ServiceController<Servicio> controlador;
    Servicio servicio;

    /** START saves the settings and starts the service, as a user does from the call settings. */
    @Before
    public void start() {
        // The manifest receiver blinks its own camera on the same calls; here both loops run side by side.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        GestionLlamadas_Activity llamadas = Robolectric.setupActivity(GestionLlamadas_Activity.class);
        pulsa(llamadas, R.id.img_done);
        abierta(llamadas, ColorFlashAlerts_Activity.class);
        // Runs main-thread work the screens posted for up to 750 ms of looper time before the
        // service is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        // getNextStartedService is the Intent the screen passed to startService; building from it
        // keeps that Intent's extras.
        controlador = Robolectric.buildService(Servicio.class, shadowOf(llamadas).getNextStartedService())
                .create().startCommand(0, 1);
        servicio = controlador.get();
    }

    @Test
    public void blinksWhileRingingAndReleasesTheCameraWhenIdle() throws Exception {
        parpadeaMientrasSuena(() -> servicio.camara);
    }

    @Test
    public void noFlashWithCallsOff() {
        sinLlamadasNoParpadea(() -> servicio.camara);
    }

    @Test
    public void nightWindowInsideOneDayOrAcrossMidnightHoldsTheFlashAndOutsideItDoesNot() throws Exception {
        reglaModoNoche(() -> servicio.camara, () -> servicio.hilo);
    }

    @Test
    public void aStoppedServiceNoLongerFlashes() {
        // One full ring and idle is handled before the service is destroyed.
        llamada(TelephonyManager.CALL_STATE_RINGING);
        llamada(TelephonyManager.CALL_STATE_IDLE);
        controlador.destroy();
        llamada(TelephonyManager.CALL_STATE_RINGING);
        // The ring after destroy must leave the field null.
        assertNull(servicio.camara);
    }
}
