package com.belritec.callandsms.receptor;

import android.accessibilityservice.AccessibilityService;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service told of every notification: when it comes from an app the user picked
 * for SMS or for notifications, the torch blinks three times with that group's settings, unless
 * the group's night window covers now.
 */
public class ReceptorNotificaciones extends AccessibilityService {

    Camera camara;
    /**
     * Handler() binds to the thread that builds the service, its main thread, so every blink step
     * runs there.
     */
    Handler handler = new Handler();
    /**
     * Blink steps done so far: even steps turn the torch on, odd ones off, and the sixth releases
     * the camera.
     */
    int paso;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // String.valueOf turns a null package name into "null" instead of throwing.
        String paquete = String.valueOf(event.getPackageName());
        SharedPreferences configuracionMensajes = getSharedPreferences("configuracionMensajes", MODE_PRIVATE);
        SharedPreferences configuracionNotificaciones = getSharedPreferences("configuracionNotificaciones", MODE_PRIVATE);

        // The lists hold the picked packages as "package - package - ", written by the app lists.
        if (configuracionMensajes.getString("cachoCadenaMensajes", "").contains(paquete)) {
            // SMS is checked first, so a package picked in both lists blinks once, with the SMS
            // group's settings.
            avisar(configuracionMensajes);
        } else if (configuracionNotificaciones.getString("cachoCadenaNotificaciones", "").contains(paquete)) {
            avisar(configuracionNotificaciones);
        }
    }

    private void avisar(SharedPreferences configuracion) {
        // With nothing saved, the night window is off and runs from 23:00 to 8:00.
        boolean enModoNoche = IncomingCall.modoNoche(configuracion.getBoolean("modoNoche", false),
                configuracion.getString("horaFrom", "23"), configuracion.getString("minutosFrom", "00"),
                configuracion.getString("horaTo", "8"), configuracion.getString("minutosTo", "00"));
        if (!enModoNoche) {
            // Each half of a blink lasts tiempoFlash + 500 ms, as the settings screens' TRY.
            parpadear(configuracion.getInt("tiempoFlash", 0) + 500);
        }
    }

    private void parpadear(final long mitad) {
        try {
            camara = Camera.open();
            camara.startPreview();
        } catch (Exception ex) {
            // When the camera cannot be opened, nothing blinks and this notification is not
            // retried.
            Log.e("SERVICIO", "FALLA EL FLASH");
            return;
        }
        paso = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The steps go on, off, on, off, on, off, then release. With tiempoFlash 100,
                // mitad is 600 ms: the torch lights at 0, 1200 and 2400 ms, and the camera is
                // released at 3600 ms.
                if (paso == 6) {
                    camara.stopPreview(); // apago el flash
                    camara.release(); // libero la camara
                    camara = null;
                    return;
                }
                Camera.Parameters parametrosCamara = camara.getParameters();
                parametrosCamara.setFlashMode(paso % 2 == 0 ? Camera.Parameters.FLASH_MODE_TORCH
                        : Camera.Parameters.FLASH_MODE_OFF);
                camara.setParameters(parametrosCamara);
                paso++;
                // The first step ran at once through post. Each later step waits one half.
                handler.postDelayed(this, mitad);
            }
        });
    }

    @Override
    public void onInterrupt() {
    }
}
