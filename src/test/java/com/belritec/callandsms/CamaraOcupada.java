package com.belritec.callandsms;

import static com.belritec.callandsms.Pantallas.espera;
import static com.belritec.callandsms.Pantallas.pulsa;

import android.app.Activity;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** A camera that another app holds: every open fails, as it does on a device, and is counted. */
@Implements(Camera.class)
public class CamaraOcupada extends ShadowCamera {

    static int intentos;

    @Implementation
    protected static Camera open() {
        // Each open is counted before it fails, so the test sees every retry.
        intentos++;
        throw new RuntimeException("Fail to connect to camera service");
    }

    /** Taps TRY on that settings screen and counts the camera opens that follow within half a second. */
    static int pruebaConCamaraOcupada(Activity ajustes) throws InterruptedException {
        // The counter is static and shared across tests, so it is reset before each TRY.
        intentos = 0;
        pulsa(ajustes, R.id.img_try);
        // The condition is never true, so all 25 turns run: about 500 ms of sleeping and idling.
        espera(25, () -> false);
        return intentos;
    }
}
