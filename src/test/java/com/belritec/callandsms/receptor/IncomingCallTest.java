package com.belritec.callandsms.receptor;

import static com.belritec.callandsms.Pantallas.preferencias;
import static com.belritec.callandsms.Telefono.parpadeaMientrasSuena;
import static com.belritec.callandsms.Telefono.reglaModoNoche;
import static com.belritec.callandsms.Telefono.sinLlamadasNoParpadea;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    IncomingCall receptor;

    @Before
    public void llamadasActivas() {
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        preferencias("configuracionLlamadas").edit().putBoolean("llamadas", true).commit();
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
        reglaModoNoche(() -> receptor.camara);
    }
}
