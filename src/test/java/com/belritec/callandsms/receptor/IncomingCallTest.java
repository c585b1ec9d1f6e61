/*
 * Tests the phone-state receiver under Robolectric, with the call setting on and the receiver the
 * manifest registers for PHONE_STATE. Three tests hand the receiver's camera and task fields to
 * the shared checks in Telefono as suppliers, so each check reads the field's current value rather
 * than a copy taken once. The last test sends ring, idle, ring to a fresh receiver each time and
 * expects only one of the three to hold a camera.
 */
package com.belritec.callandsms.receptor;

import static com.belritec.callandsms.Pantallas.preferencias;
import static com.belritec.callandsms.Pantallas.terminada;
import static com.belritec.callandsms.Telefono.parpadeaMientrasSuena;
import static com.belritec.callandsms.Telefono.reglaModoNoche;
import static com.belritec.callandsms.Telefono.sinLlamadasNoParpadea;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    IncomingCall receptor;

    @Before
    public void llamadasActivas() {
        // Robolectric's paused executor would hold each AsyncTask until the test runs it; the real
        // thread pool lets the receiver's task run on background threads, beside the looper the
        // test steps.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // commit() writes synchronously, so the setting is stored before any broadcast is read.
        preferencias("configuracionLlamadas").edit().putBoolean("llamadas", true).commit();
        // A new application's telephony has no listener yet, as after the process starts.
        IncomingCall.phoneListener = null;
        // The receiver the manifest registers for PHONE_STATE.
        receptor = (IncomingCall) shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).get(0);
    }

    @Test
    public void blinksWhileRingingAndReleasesTheCameraWhenIdle() throws Exception {
        parpadeaMientrasSuena(() -> receptor.camara);
    }

    @Test
    public void noFlashWithCallsOff() {
        sinLlamadasNoParpadea(() -> receptor.camara);
    }

    @Test
    public void nightWindowInsideOneDayOrAcrossMidnightHoldsTheFlashAndOutsideItDoesNot() throws Exception {
        reglaModoNoche(() -> receptor.camara, () -> receptor.hilo);
    }

    @Test
    public void aReceiverForEachBroadcastListensOnceSoOneCameraBlinksOverManyCalls() throws InterruptedException {
        // On a device each broadcast reaches a new instance of the manifest's receiver.
        Context aplicacion = RuntimeEnvironment.getApplication();
        TelephonyManager telefono = (TelephonyManager) aplicacion.getSystemService(Context.TELEPHONY_SERVICE);
        List<IncomingCall> receptores = new ArrayList<>();
        // Three broadcasts give three receivers: the first ring, the idle that ends it, and a
        // second ring.
        for (int estado : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_RINGING}) {
            // Read before the idle broadcast is handled: on that pass it is the task the first
            // ring's receiver started.
            AsyncTask<?, ?, ?> anterior = receptores.isEmpty() ? null : receptores.get(0).hilo;
            shadowOf(telefono).setCallState(estado);
            IncomingCall nuevo = new IncomingCall();
            nuevo.onReceive(aplicacion, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            receptores.add(nuevo);
            // Runs the main-thread work each broadcast posts before the next state is set.
            shadowOf(Looper.getMainLooper()).idle();
            if (estado == TelephonyManager.CALL_STATE_IDLE) {
                // Calls come seconds apart, so the ended call's task is over before the next ring.
                terminada(anterior);
            }
        }
        // Only one receiver may still hold a camera, so a count of 2 or 3 fails.
        assertEquals(1, receptores.stream().filter(receptor -> receptor.camara != null).count());
        // Sets the call state back to idle after the assertion.
        shadowOf(telefono).setCallState(TelephonyManager.CALL_STATE_IDLE);
    }
}
