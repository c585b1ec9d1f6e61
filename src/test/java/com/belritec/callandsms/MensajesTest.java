/*
 * Robolectric tests for the SMS and notification settings screens, the accessibility explanation
 * and the two app lists. Helpers reach each screen the way a user would. ajustes opens the
 * flash-alerts menu and taps the group's icon. lista first marks the accessibility service as
 * enabled in Settings.Secure, so NEXT opens the list and not the explanation. eligeAplicaciones
 * reads back the "package - " string each list saves.
 */
package com.belritec.callandsms;

import static com.belritec.callandsms.CamaraOcupada.pruebaConCamaraOcupada;
import static com.belritec.callandsms.Pantallas.abierta;
import static com.belritec.callandsms.Pantallas.abre;
import static com.belritec.callandsms.Pantallas.activaModoNoche;
import static com.belritec.callandsms.Pantallas.lanzadores;
import static com.belritec.callandsms.Pantallas.preferencias;
import static com.belritec.callandsms.Pantallas.pulsa;
import static com.belritec.callandsms.Pantallas.terminada;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MensajesTest {

    /** The system's own record of an enabled accessibility service. */
    static void servicioAccesibilidad() {
        // The app sees ReceptorNotificaciones as on only with the flag at 1 and its exact
        // package/class pair listed; a different component string leaves it off.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.belritec.callandsms/com.belritec.callandsms.receptor.ReceptorNotificaciones");
    }

    /** Opens the SMS or notification settings from the flash-alerts menu. */
    static GestionMensajesNotificaciones_Activity ajustes(boolean esSms) {
        // Going through the menu gives the settings screen the same esSms extra a user's tap
        // would.
        ColorFlashAlerts_Activity alertas = Robolectric.setupActivity(ColorFlashAlerts_Activity.class);
        pulsa(alertas, esSms ? R.id.img_sms : R.id.img_notis);
        return abre(alertas, GestionMensajesNotificaciones_Activity.class);
    }

    @Test
    public void settingsSaveTheBarToTheirGroupTheNightWindowToBothAndNextExplainsTheServiceWhenOff() {
        GestionMensajesNotificaciones_Activity ajustes = ajustes(false);
        ((SeekBar) ajustes.findViewById(R.id.barra_movil)).setProgress(1000);
        // Bar progress 1000 saves 600, and only into the notification group.
        assertEquals(600, preferencias("configuracionNotificaciones").getInt("tiempoFlash", -1));
        // The SMS group's tiempoFlash stays unset, so the default 0 is returned.
        assertEquals(0, preferencias("configuracionMensajes").getInt("tiempoFlash", 0));

        activaModoNoche(ajustes);
        // The night window is shared: switching it on from the notification screen writes
        // modoNoche to both groups.
        assertTrue(preferencias("configuracionMensajes").getBoolean("modoNoche", false));
        assertTrue(preferencias("configuracionNotificaciones").getBoolean("modoNoche", false));

        pulsa(ajustes, R.id.img_next);
        // The service is off in this test, so NEXT opens the explanation and passes the group on
        // as esSms false.
        assertFalse(abierta(ajustes, Informacion_Activity.class).getBooleanExtra("esSms", true));
    }

    @Test
    public void accessibilityExplanationOpensTheSettingsThenTheListAndCancelAndBackReturn() {
        GestionMensajesNotificaciones_Activity ajustes = ajustes(true);
        pulsa(ajustes, R.id.img_next);
        Informacion_Activity informacion = abre(ajustes, Informacion_Activity.class);

        pulsa(informacion, R.id.img_btn_done);
        // DONE opens the system accessibility settings for a result.
        Intent sistema = shadowOf(informacion).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, sistema.getAction());
        servicioAccesibilidad();
        // The service is enabled while the user is away, and even a RESULT_CANCELED return leads
        // on to the SMS list, so the result code alone does not decide it.
        shadowOf(informacion).receiveResult(sistema, Activity.RESULT_CANCELED, null);
        abierta(informacion, GestionAplicacionesSms_Activity.class);

        // A fresh explanation screen built from the same intent, since the first has already moved
        // on.
        informacion = Robolectric.buildActivity(Informacion_Activity.class, informacion.getIntent()).setup().get();
        pulsa(informacion, R.id.img_btn_cancel);
        // CANCEL and back both return to the SMS settings with esSms still true.
        assertTrue(abierta(informacion, GestionMensajesNotificaciones_Activity.class).getBooleanExtra("esSms", false));
        informacion.onBackPressed();
        assertTrue(abierta(informacion, GestionMensajesNotificaciones_Activity.class).getBooleanExtra("esSms", false));
    }

    @Test
    @Config(shadows = CamaraOcupada.class)
    public void tryWithTheCameraHeldElsewhereRetriesOnceAndStops() throws Exception {
        // The same open-retry-stop rule as on the call settings screen.
        assertEquals(2, pruebaConCamaraOcupada(ajustes(true)));
    }

    @Test
    public void leavingThroughBackWhileTryRunsEndsTheTest() throws Exception {
        ActivityController<GestionMensajesNotificaciones_Activity> pantalla = Robolectric.buildActivity(
                GestionMensajesNotificaciones_Activity.class, new Intent().putExtra("esSms", false)).setup();
        pulsa(pantalla.get(), R.id.img_try);
        pantalla.get().onBackPressed();
        pantalla.pause().stop().destroy();
        terminada(pantalla.get().hilo);
    }

    /** With the accessibility service on, NEXT on the group's settings opens its app list. */
    static <T extends Activity> T lista(boolean esSms, Class<T> clase) {
        servicioAccesibilidad();
        GestionMensajesNotificaciones_Activity ajustes = ajustes(esSms);
        pulsa(ajustes, R.id.img_next);
        return abre(ajustes, clase);
    }

    /** Toggles the first row, selects all and unselects all, reading back what each saves. */
    static void eligeAplicaciones(GestionAplicacionesSms_Activity lista, String preferencias, String clave, String todas) {
        // Running the main thread first lets the list finish work it posted before any row is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filas = lista.findViewById(R.id.rv);
        String primera = lista.iconos.get(0).getApp().activityInfo.packageName;
        filas.getChildAt(0).findViewById(R.id.img_activo_desactivo).performClick();
        // One pick saves "package - ", a separator after every entry, which is the form
        // ReceptorNotificaciones matches with contains.
        assertEquals(primera + " - ", preferencias(preferencias).getString(clave, null));
        pulsa(lista, R.id.img_btn_todas);
        // Select-all writes every row's package in list order.
        assertEquals(todas, preferencias(preferencias).getString(clave, null));
        pulsa(lista, R.id.img_btn_ninguna);
        // Unselect-all writes an empty string rather than removing the key; with the key gone,
        // getString would return the default null and the check would fail.
        assertEquals("", preferencias(preferencias).getString(clave, null));
    }

    @Test
    public void smsListShowsOnlyTheMessagingAppAndSavesWhatIsPicked() {
        // Two launcher apps exist, yet the SMS list keeps one row, and select-all saves just
        // "com.android.mms - ".
        lanzadores("com.android.mms", "com.example.chat");
        GestionAplicacionesSms_Activity sms = lista(true, GestionAplicacionesSms_Activity.class);
        assertEquals(1, sms.iconos.size());
        eligeAplicaciones(sms, "configuracionMensajes", "cachoCadenaMensajes", "com.android.mms - ");
    }

    @Test
    public void notificationListShowsEveryLauncherAppAndSavesWhatIsPicked() {
        lanzadores("com.example.chat", "com.example.mail");
        GestionAplicacionesNotificaciones_Activity notificaciones =
                lista(false, GestionAplicacionesNotificaciones_Activity.class);
        // The notification list can hold more launcher apps than these two, so the expected
        // select-all string is built from the list's own rows in their order.
        StringBuilder todas = new StringBuilder();
        for (int fila = 0; fila < notificaciones.iconos.size(); fila++) {
            todas.append(notificaciones.iconos.get(fila).getApp().activityInfo.packageName).append(" - ");
        }
        assertTrue(todas.toString().contains("com.example.chat - "));
        assertTrue(todas.toString().contains("com.example.mail - "));
        eligeAplicaciones(notificaciones, "configuracionNotificaciones", "cachoCadenaNotificaciones", todas.toString());
    }
}
