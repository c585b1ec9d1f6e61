package com.belritec.callandsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Moves through the app's screens as a user does: taps, and the screens they open. */
public class Pantallas {

    /** Taps the view with that id and lets the main thread run what the tap posted. */
    public static void pulsa(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle runs only what is due now. Delayed posts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the screen that activity opened last, checked to be of that class. */
    public static Intent abierta(Activity activity, Class<? extends Activity> clase) {
        // getNextStartedActivity removes the intent it returns. With none started it is null, and
        // the next line fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the screen that activity opened last, with the intent it was opened with. */
    public static <T extends Activity> T abre(Activity activity, Class<T> clase) {
        // The screen is built with the same intent, so its extras arrive. setup runs it through
        // create, start and resume.
        return Robolectric.buildActivity(clase, abierta(activity, clase)).setup().get();
    }

    public static SharedPreferences preferencias(String nombre) {
        // Mode 0 is MODE_PRIVATE, the same files the app opens by these names.
        return RuntimeEnvironment.getApplication().getSharedPreferences(nombre, 0);
    }

    /** Makes these packages launcher apps known to the package manager. */
    public static void lanzadores(String... paquetes) {
        ShadowPackageManager gestor = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String paquete : paquetes) {
            // The activity is named package + ".Main". The MAIN/LAUNCHER filter makes launcher
            // queries find it.
            ComponentName actividad = new ComponentName(paquete, paquete + ".Main");
            gestor.addActivityIfNotPresent(actividad);
            IntentFilter filtro = new IntentFilter(Intent.ACTION_MAIN);
            filtro.addCategory(Intent.CATEGORY_LAUNCHER);
            gestor.addIntentFilterForActivity(actividad, filtro);
        }
    }

    /** Opens the night window from that settings screen, switches it on, and goes back with the result. */
    public static void activaModoNoche(Activity ajustes) {
        pulsa(ajustes, R.id.img_noche);
        GestionModoNoche_Activity noche = abre(ajustes, GestionModoNoche_Activity.class);
        pulsa(noche, R.id.img_activar);
        noche.onBackPressed();
        // The result goes back to the settings screen as the system would deliver it, tagged with
        // the intent noche was opened with.
        shadowOf(ajustes).receiveResult(noche.getIntent(), shadowOf(noche).getResultCode(), shadowOf(noche).getResultIntent());
    }

    /** Lets the main thread run what background work posts, every 20 ms, until done or after that many turns. */
    public static void espera(int veces, BooleanSupplier hecho) throws InterruptedException {
        for (int vez = 0; vez < veces && !hecho.getAsBoolean(); vez++) {
            // Real sleeping lets background threads move on, and idling then runs what they
            // posted. At most the turn count × 20 ms: 25 turns is 0.5 s, 250 is 5 s.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits, at most five seconds, for a task running in the background to finish. */
    public static void terminada(AsyncTask<?, ?, ?> tarea) throws InterruptedException {
        // 250 turns × 20 ms is five seconds.
        espera(250, () -> tarea.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(AsyncTask.Status.FINISHED, tarea.getStatus());
    }
}
