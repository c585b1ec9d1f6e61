package com.belritec.callandsms;

/**
 * Notification app list: the SMS list's screen over every launcher app, saved as
 * cachoCadenaNotificaciones in configuracionNotificaciones.
 */
public class GestionAplicacionesNotificaciones_Activity extends GestionAplicacionesSms_Activity {
    {
        // This runs at construction, before onCreate, so the inherited screen already sees these
        // values when it builds itself.
        nombrePreferencias="configuracionNotificaciones";
        clave="cachoCadenaNotificaciones";
        titulo=R.string.titulo_notis;
        todasLasApps=true;
    }
}
