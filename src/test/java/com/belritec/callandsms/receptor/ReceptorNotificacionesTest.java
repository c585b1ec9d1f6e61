/*
 * Tests the accessibility service that blinks for notifications. Setup lists two launcher
 * packages, presses select-all on both the SMS and notification app lists, then starts the
 * service. notificacion builds a notification-state event for one package and passes it straight
 * to the service, and tresDestellos steps the main looper in 500 ms halves, counting each time the
 * flash turns to torch. The other test expects no camera for a package that was not picked, or
 * during a night window.
 */
package com.belritec.callandsms.receptor;

import static com.belritec.callandsms.Pantallas.lanzadores;
import static com.belritec.callandsms.Pantallas.preferencias;
import static com.belritec.callandsms.Pantallas.pulsa;
import static com.belritec.callandsms.Telefono.ahora;
import static com.belritec.callandsms.Telefono.ventana;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.belritec.callandsms.GestionAplicacionesNotificaciones_Activity;
import com.belritec.callandsms.GestionAplicacionesSms_Activity;
import com.belritec.callandsms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReceptorNotificacionesTest {

    ReceptorNotificaciones receptor;

    /** The user picks the messaging app in the SMS list and every app in the notification list. */
    @Before
    public void aplicacionesMarcadas() {
        lanzadores("com.android.mms", "com.example.chat");
        pulsa(Robolectric.setupActivity(GestionAplicacionesSms_Activity.class), R.id.img_btn_todas);
        pulsa(Robolectric.setupActivity(GestionAplicacionesNotificaciones_Activity.class), R.id.img_btn_todas);
        receptor = Robolectric.setupService(ReceptorNotificaciones.class);
    }

    void notificacion(String paquete) {
        AccessibilityEvent evento = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        evento.setPackageName(paquete);
        receptor.onAccessibilityEvent(evento);
    }

    /** Counts the times the torch comes on, half a blink (tiempoFlash 0 + 500 ms) at a time. */
    void tresDestellos(String paquete) {
        notificacion(paquete);
        // Kept in a local because the service clears its field once it releases the camera, as
        // checked at the end.
        Camera camara = receptor.camara;
        int encendidos = 0;
        String antes = null;
        // Eight halves span 4 seconds of looper time, room for three blinks of one on half and one
        // off half each.
        for (int mitad = 0; mitad < 8; mitad++) {
            shadowOf(Looper.getMainLooper()).idle();
            String modo = camara.getParameters().getFlashMode();
            // Only a change into torch counts, so torch held over two halves counts once; modes
            // torch, off, torch, off, torch, off give 3.
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(modo) && !modo.equals(antes)) {
                encendidos++;
            }
            antes = modo;
            // Moves the looper clock on 500 ms and runs every task that falls due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(3, encendidos);
        assertTrue(shadowOf(camara).isReleased());
        assertNull(receptor.camara);
    }

    @Test
    public void notificationFromAPickedSmsAppOrAPickedAppBlinksThreeTimes() {
        tresDestellos("com.android.mms");
        // Uses the same service as the call above, which has already released its camera and
        // cleared the field.
        tresDestellos("com.example.chat");
    }

    @Test
    public void noFlashFromAnAppNotPickedOrInTheNightWindow() throws Exception {
        notificacion("com.example.other");
        assertNull(receptor.camara);

        int ahora = ahora();
        // The window starts two units of ahora() before now and ends two after, so the present
        // falls inside it.
        ventana(preferencias("configuracionMensajes"), ahora - 2, ahora + 2);
        // This package was picked in setup, so the null camera comes from the window alone.
        notificacion("com.android.mms");
        assertNull(receptor.camara);
    }
}
