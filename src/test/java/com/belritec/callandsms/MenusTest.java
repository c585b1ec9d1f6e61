/*
 * Robolectric tests for the start screen, the main menu, the Huawei protected-apps prompt, the
 * sound screen and the flash-alerts menu. Each test sets up a screen and taps through Pantallas.
 * It then checks which screen was started next, whether the current one is finishing, and what
 * ends up in SharedPreferences or the AudioManager.
 */
package com.belritec.callandsms;

import static com.belritec.callandsms.Pantallas.abierta;
import static com.belritec.callandsms.Pantallas.abre;
import static com.belritec.callandsms.Pantallas.preferencias;
import static com.belritec.callandsms.Pantallas.pulsa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    @Test
    public void startScreenOpensTheMenuQuitsOnBackAndFinishesWhenOnlyBroughtToFront() {
        MainActivity inicio = Robolectric.setupActivity(MainActivity.class);
        pulsa(inicio, R.id.img_setting);
        abre(inicio, MenuPrincipal_Activity.class);
        // Opening the menu also finishes the start screen.
        assertTrue(inicio.isFinishing());

        MainActivity otra = Robolectric.setupActivity(MainActivity.class);
        otra.onBackPressed();
        assertTrue(otra.isFinishing());

        // An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT makes the start screen finish during
        // create alone, before it is ever resumed.
        Intent alFrente = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        assertTrue(Robolectric.buildActivity(MainActivity.class, alFrente).create().get().isFinishing());
    }

    @Test
    public void mainMenuOpensFlashAlertsAndSoundsAndGoesBackToTheStart() {
        MenuPrincipal_Activity menu = Robolectric.setupActivity(MenuPrincipal_Activity.class);
        pulsa(menu, R.id.img_flash_alert);
        abre(menu, ColorFlashAlerts_Activity.class);

        // A fresh menu for each route, so each check reads the one activity that menu started.
        menu = Robolectric.setupActivity(MenuPrincipal_Activity.class);
        pulsa(menu, R.id.img_sounds);
        abre(menu, Sonidos_Activity.class);

        menu = Robolectric.setupActivity(MenuPrincipal_Activity.class);
        menu.onBackPressed();
        abierta(menu, MainActivity.class);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void huaweiPromptShowsOnlyWhereProtectActivityResolves() {
        Robolectric.setupActivity(MenuPrincipal_Activity.class);
        // With no Huawei ProtectActivity resolvable, no dialog appears, yet the skip flag is still
        // saved as true.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(preferencias("ProtectedApps").getBoolean("skipProtectedAppsMessage", false));

        // The saved flag is cleared and the component is registered, so the prompt's condition now
        // holds.
        preferencias("ProtectedApps").edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        Robolectric.setupActivity(MenuPrincipal_Activity.class);
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(aviso.isShowing());
        assertFalse(preferencias("ProtectedApps").getBoolean("skipProtectedAppsMessage", false));

        ((CheckBox) shadowOf(aviso).getView()).performClick();
        assertTrue(preferencias("ProtectedApps").getBoolean("skipProtectedAppsMessage", false));
    }

    @Test
    public void soundsSetTheRingerAtOnceAndCancelRestoresTheModeFoundOnEntry() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The ringer starts at vibrate, so the mode on entry differs from both taps that follow.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Sonidos_Activity sonidos = Robolectric.setupActivity(Sonidos_Activity.class);

        pulsa(sonidos, R.id.img_mute);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        pulsa(sonidos, R.id.img_normal);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        pulsa(sonidos, R.id.img_cancel);
        // Mute and normal apply at once, but cancel restores vibrate, the mode found on entry, not
        // the last one tapped.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        abierta(sonidos, MenuPrincipal_Activity.class);

        sonidos = Robolectric.setupActivity(Sonidos_Activity.class);
        pulsa(sonidos, R.id.img_mute);
        pulsa(sonidos, R.id.img_done);
        // DONE keeps the last mode tapped.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        abierta(sonidos, MenuPrincipal_Activity.class);
    }

    @Test
    public void flashAlertsMenuLeadsToCallsSmsAndNotificationsAndBackToTheMainMenu() {
        MenuPrincipal_Activity menu = Robolectric.setupActivity(MenuPrincipal_Activity.class);
        pulsa(menu, R.id.img_flash_alert);
        ColorFlashAlerts_Activity alertas = abre(menu, ColorFlashAlerts_Activity.class);

        // One menu serves all three taps because each abierta takes the next started activity in
        // order.
        pulsa(alertas, R.id.img_calls);
        abierta(alertas, GestionLlamadas_Activity.class);
        pulsa(alertas, R.id.img_sms);
        // SMS and notifications reach the same screen and are told apart only by esSms.
        assertTrue(abierta(alertas, GestionMensajesNotificaciones_Activity.class).getBooleanExtra("esSms", false));
        pulsa(alertas, R.id.img_notis);
        assertFalse(abierta(alertas, GestionMensajesNotificaciones_Activity.class).getBooleanExtra("esSms", true));

        alertas.onBackPressed();
        abierta(alertas, MenuPrincipal_Activity.class);
    }
}
