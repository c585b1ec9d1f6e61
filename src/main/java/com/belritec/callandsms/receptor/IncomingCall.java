/*
 * Flashes the camera torch while the phone rings. The first broadcast registers one static
 * PhoneStateListener. On each call-state change it rereads the "configuracionLlamadas" preferences
 * and skips a ringing state inside the night-mode window. When the "llamadas" switch is on, a
 * ringing state starts a HiloFlash AsyncTask, which opens the camera and switches torch mode on
 * and off on the main thread. Any other state stops that task and releases the camera. The
 * listener, the task and the flags vivo, control and vivoExterior all share the camara field of
 * the receiver instance that created the listener.
 */
package com.belritec.callandsms.receptor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IncomingCall extends BroadcastReceiver {

    HiloFlash hilo;
    /**
     * The listener reads settings through this field, and only the first receiver's copy, since
     * the listener is bound to that instance.
     */
    Context context;

    Camera camara;
    Camera.Parameters parametrosCamara;

    SharedPreferences configuracionLlamadas;

    /**
     * Counts state callbacks since the last reset to 0. Flashing starts only when a ringing
     * callback brings it to 1, so repeated ringing callbacks for one call start nothing new.
     */
    int cont = 0;
    /**
     * Milliseconds added to the 500 ms base of each torch-on and torch-off phase.
     */
    int tiempoFlash;

    // Volatile, as the flashing loop reads them on its own thread while the listener clears them.
    volatile boolean vivo         = true;
    volatile boolean control      = true;
    boolean modoNoche;
    /**
     * Static, so endingCall can stop a loop no matter which task started it. The loop copies its
     * false value into vivo.
     */
    static volatile boolean vivoExterior = false;

    String horaFrom;
    String minutosFrom;
    String horaTo;
    String minutosTo;

    /**
     * Kept at 0 or 1, so at most one flashing task runs at a time. endingCall, onCancelled and
     * onPostExecute reset it.
     */
    int contHilos        = 0;
    /**
     * The one listener of the process. A new receiver instance gets each broadcast, so only the
     * first registers; the rest leave the call states to it.
     */
    static MyPhoneStateListener phoneListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (phoneListener == null) {
            // As an inner class, the listener keeps this receiver instance alive through the
            // static field. All state it touches belongs to this instance, not to later receivers.
            phoneListener = new MyPhoneStateListener();
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    //=====================================
    //        INTERFAZ PHONESTATE
    //=====================================
    class MyPhoneStateListener extends PhoneStateListener {
        public void onCallStateChanged(int state, String incomingNumber) {
                Log.e("SERVICIO", "ESTADO --> " + state);

            // Settings are reread on every state change, so changes apply from the next call
            // without registering again. The defaults are no extra delay, night mode off and a
            // 23:00–8:00 window.
            configuracionLlamadas = context.getSharedPreferences("configuracionLlamadas", Context.MODE_PRIVATE);
            tiempoFlash = configuracionLlamadas.getInt("tiempoFlash", 0);
            modoNoche = configuracionLlamadas.getBoolean("modoNoche", false);
            horaFrom = configuracionLlamadas.getString("horaFrom", "23");
            minutosFrom = configuracionLlamadas.getString("minutosFrom", "00");
            horaTo = configuracionLlamadas.getString("horaTo", "8");
            minutosTo = configuracionLlamadas.getString("minutosTo", "00");

            // Inside the night-mode window a ringing call is ignored; the end of a call that rang
            // before the window began is still handled.
            if( state != TelephonyManager.CALL_STATE_RINGING || !modoNoche(modoNoche, horaFrom, minutosFrom, horaTo, minutosTo) ) {
                // Counted before the llamadas check; cont is only reset in the enabled,
                // non-ringing branch.
                cont++;

                boolean activatelLlamadas = configuracionLlamadas.getBoolean("llamadas", false);

                if (activatelLlamadas) {
                    // Any state other than ringing is treated as the phone no longer ringing.
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                    /*TELEFONO SUENA*/
                        Log.e("SERVICIO", "LLAMADA ENTRANTE");

                        if (cont <= 1) {
                            incommingCall();
                        }
                    } else {
                    /*TELEFONO NO SUENA*/

                        if (cont > 0) {
                            // Stops flashing once per call. Resetting cont lets the next ringing
                            // callback count as 1 again.
                            endingCall();
                            cont = 0;
                        }

                        Log.e("SERVICIO", "LLAMADA ATENDIDA O PERDIDA");

                        // endingCall has normally released the camera already, so camara is
                        // usually null here. This covers a camera opened without a stop.
                        try {
                            if (camara != null) {
                                camara.stopPreview();
                                camara.release();
                                camara = null;
                            }
                        } catch (Exception e) {
                            Log.e("SERVICIO", "NO ES POSIBLE VOLVER A CERRAR LA CAMARA");
                        }
                    }
                }
            }
        }

        /*===============================================
                         ---------------------------
                         |   TELEFONO LLAMANDO     |
                         ---------------------------
          ===============================================*/
        private void incommingCall() {
            if (contHilos == 0) {

                // The counter and flags are set before execute, so the loop does not see a stale
                // false and quit at once.
                contHilos++;
                control = true;

                Log.e("LLAMADA", "LLAMADA DETECTADA - EL TELEFONO SUENA");
                Log.e("SERVICIO", "CREO EL HILO " + contHilos);

                vivo         = true;
                // vivoExterior must be true before execute, or the loop's check would clear vivo
                // on its first pass.
                vivoExterior = true;

                hilo = new HiloFlash();
                hilo.execute();
            }
        }

        /*===============================================
                         ---------------------------
                         |  TELEFONO CALLADO       |
                         ---------------------------
          ===============================================*/
        private void endingCall() {
            Log.e("LLAMADA", "LLAMADA ATENDIDA POR EL USUARIO - EL TELEFONO NO SUENA");
            Log.e("SERVICIO", "MATO EL HILO");

            vivo         = false;
            contHilos    = 0;
            control      = false;
            vivoExterior = false;

            try {
                // cancel(true) interrupts the worker thread. A pending Thread.sleep throws, which
                // the loop catches, and the loop then ends because vivo is false. AsyncTask calls
                // onCancelled instead of onPostExecute. The catch also covers hilo being null when
                // no task was started.
                hilo.cancel(true);
                hilo = null;
            } catch (Exception ex) {
                Log.e("SERVICIO", "EL HILO YA ESTABA CERRADO CORRECTAMENTE");
            }

            try {
                if (camara != null) {
                    camara.stopPreview();
                    camara.release();
                    camara = null;
                }
            } catch (Exception ex) {
                Log.e("SERVICIO", "NO ES POSIBLE VOLVER A CERRAR LA CAMARA");
            }
        }
    }

    //=======================================
    //          CONTROL ENCENDIDO/APAGADO CADA TIEMPO DETERMINADO
    //=======================================
    private class HiloFlash extends AsyncTask<Void, Integer, Boolean> {
        boolean enciendoFlash = false;
        int cont = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // Runs on the main thread before doInBackground. Any leftover handle is released
                // first, since Camera.open throws while the camera is held. Preview is started
                // before torch mode is set.
                if (camara != null) {
                    camara.stopPreview();
                    camara.release();
                    camara = null;
                }

                camara = Camera.open();
                parametrosCamara = camara.getParameters();
                camara.startPreview();
            } catch (Exception ex) {
                Log.e("SERVICIO", "FALLA EL FLASH");
                // With vivo false, the loop body never runs, and onPostExecute releases whatever
                // was opened.
                vivo = false;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            while (vivo) {
                if (control) {
                    if (!enciendoFlash) {
                        enciendoFlash = true;

                        if (vivo) {
                            // publishProgress hands the code to onProgressUpdate on the main
                            // thread: 1 turns the torch on, 2 turns it off.
                            publishProgress(1);
                        } else {
                            publishProgress(2);
                        }

                        try {
                            // Each phase lasts tiempoFlash + 500 ms. With the default 0 the torch
                            // is on 500 ms and off 500 ms; with 300 each phase takes 800 ms.
                            Thread.sleep(tiempoFlash + 500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        cont += 500;
                        enciendoFlash = false;

                        if (vivo) {
                            publishProgress(2);
                        } else {
                            publishProgress(1);
                        }

                        try {
                            Thread.sleep(tiempoFlash + 500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        cont += 500;
                    }
                }

                // endingCall clears the static flag together with vivo, so this exits the loop too.
                if (!vivoExterior) {
                    vivo = false;
                }
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case 1:
                    try {
                        Log.e("SERVICIO", "ENCIENDO EL FLASH");
                        // Parameters are fetched fresh on every update. If endingCall has already
                        // released the camera, the call on null throws and is caught, so a late
                        // update does nothing.
                        parametrosCamara = camara.getParameters();
                        parametrosCamara.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camara.setParameters(parametrosCamara);
                    } catch (Exception ex) {
                        Log.e("SERVICIO", "ERROR CON LOS PARAMETROS FLASH ENCENDIDO");
                    }
                    break;
                case 2:
                    try {
                        Log.e("SERVICIO", "APAGO EL FLASH");
                        parametrosCamara = camara.getParameters();
                        parametrosCamara.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camara.setParameters(parametrosCamara);
                    } catch (Exception ex) {
                        Log.e("SERVICIO", "ERROR CON LOS PARAMETROS FLASH APAGADO");
                    }
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the guard so the next ringing state can start a new task.
            vivo      = false;
            contHilos = 0;
            try {
                if (camara != null) {
                    camara.stopPreview();
                    camara.release();
                    camara = null;
                }
            } catch (Exception exe) {
                Log.e("SERVICIO", "HILO CANCELADO");
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.e("SERVICIO", "HILO HA TERMINADO - APAGO EL FLASH");

            try {
                // Normal end of the loop; the camera is released so the next call's onPreExecute
                // can open it.
                if (camara != null) {
                    camara.stopPreview();
                    camara.release();
                    camara = null;
                }
            } catch (Exception exe) {
                Log.e("SERVICIO", "NO ES POSIBLE VOLVER A CERRAR LA CAMARA");
            }

            vivo      = false;
            contHilos = 0;
        }
    }

    /**
     * Returns true when night mode is on and the current time falls inside the from–to window.
     * ReceptorNotificaciones applies the same rule to the SMS and notification settings.
     */
    static boolean modoNoche(boolean modoNoche, String horaFrom, String minutosFrom, String horaTo, String minutosTo) {
        //ACTIVITY INCOMING FALSE -> SIN MODO NO MOLESTAR
        //ACTIVITY INCOMING TRUE  -> CON MODO NO MOLESTAR
        boolean activityIncoming = false;

        // With night mode off, the method returns false without parsing. With it on, all four
        // strings must be numeric: Integer.parseInt throws NumberFormatException and nothing here
        // catches it.
        if(modoNoche){//MODO NOCHE ACTIVO?
            //OBTENER HORAS POR ENTERO
            int horaInicioNum   = Integer.parseInt(horaFrom);
            int minutosInicio   = Integer.parseInt(minutosFrom);
            int horaFinNum      = Integer.parseInt(horaTo);
            int minutosFin      = Integer.parseInt(minutosTo);

            Date horaInicio     = null;
            Date horaFin        = null;
            Date horaActual     = null;

            try {
                //FORMATEO DE LAS HORAS
                horaInicio  = new SimpleDateFormat("HH:mm").parse(horaInicioNum + ":" + minutosInicio);
                Log.e("modoNOCHE", "horaInicio --> " + horaInicio);

                horaFin     = new SimpleDateFormat("HH:mm").parse(horaFinNum + ":" + minutosFin);
                Log.e("modoNOCHE", "horaFin --> " + horaFin);

                // Formatting now as "HH:mm" and parsing it back drops the date and seconds, making
                // it comparable with the two bounds.
                horaActual  = new SimpleDateFormat("HH:mm").parse(new SimpleDateFormat("HH:mm").format( new Date( ) ));
                Log.e("modoNOCHE", "horaActual --> " + horaActual);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            //EL INTERVALO PUEDE PASAR LA MEDIANOCHE (p. ej. 23:00 - 8:00)
            boolean cruzaMedianoche = horaInicio.compareTo(horaFin) > 0;

            // Bounds are exclusive. For 23:00–8:00 the start is later than the end, so 02:30
            // counts as inside because it is before 8:00, while 12:00 does not. For 13:00–15:00,
            // 14:00 is inside, but exactly 13:00 is not.
            if( horaActual.compareTo(horaInicio) > 0 && horaActual.compareTo(horaFin) < 0 ||
                    cruzaMedianoche && (horaActual.compareTo(horaInicio) > 0 || horaActual.compareTo(horaFin) < 0) ||
                    horaActual == null ) {
                activityIncoming = true;
            }
        }

        return activityIncoming;
    }
}
