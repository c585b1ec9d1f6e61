/*
 * Runs as a started Android service that blinks the camera torch while the phone rings. onCreate
 * loads the saved settings and registers callReceiver for phone state broadcasts. The first
 * broadcast attaches a PhoneStateListener, which then rereads the settings on each call state
 * change. A ringing call outside the optional quiet window checked by modoNoche starts one
 * HiloFlash task; it opens the camera and toggles torch mode until vivo or vivoExterior drops. Any
 * other state runs endingCall, which clears those flags, cancels the task and releases the camera;
 * all these callbacks share the camera, settings and flags as fields.
 */
package com.belritec.callandsms.servicio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Servicio extends Service {

    /**
     * Static, so every instance shares it; the flash loop ends once it is false, and only
     * incommingCall sets it while only endingCall clears it.
     */
    static volatile boolean vivoExterior = false;

    SharedPreferences configuracionLlamadas;

    /**
     * Open only while a flash task runs; each path that stops the flashing releases it and sets it
     * back to null, which the null checks everywhere rely on to avoid releasing twice.
     */
    Camera camara;
    Camera.Parameters parametrosCamara;

    boolean modoNoche;
    String horaFrom;
    String minutosFrom;
    String horaTo;
    String minutosTo;
    boolean enabled;

    /**
     * Keeps the HiloFlash loop running; cleared by onDestroy, endingCall, a failed camera open,
     * and the loop itself once vivoExterior is false.
     */
    volatile boolean vivo = true;

    /**
     * When false, the loop stops toggling the torch but keeps turning until vivo drops.
     */
    volatile boolean control = true;
    HiloFlash hilo;
    /**
     * Counts running flash tasks so incommingCall starts at most one; reset to 0 whenever a task
     * ends or is cancelled.
     */
    int contHilos = 0;
    /**
     * Extra milliseconds added to the fixed 600 ms of each torch on and off phase.
     */
    int tiempoFlash;
    /** Registered on the first phone state broadcast, and removed when the service ends. */
    PhoneStateListener phoneListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("SERVICIO","CREO EL SERVICIO");

        try {
            // Loading the settings here gives modoNoche values even before the listener's first
            // reload.
            configuracionLlamadas = getSharedPreferences("configuracionLlamadas", Context.MODE_PRIVATE);
            tiempoFlash = configuracionLlamadas.getInt("tiempoFlash", 0);
            modoNoche = configuracionLlamadas.getBoolean("modoNoche", false);

            horaFrom = configuracionLlamadas.getString("horaFrom","23");
            minutosFrom = configuracionLlamadas.getString("minutosFrom","00");

            horaTo = configuracionLlamadas.getString("horaTo","8");
            minutosTo = configuracionLlamadas.getString("minutosTo","00");

            IntentFilter filter = new IntentFilter();
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // The receiver only installs the PhoneStateListener; the call handling itself happens
            // in that listener.
            registerReceiver(callReceiver, filter);
        } catch (Exception e) {
            Toast.makeText(this, "Something was wrong, but the fist time is normal", Toast.LENGTH_SHORT).show();
        }

        try {
            if (camara != null) {
                camara.stopPreview();
                camara.release();
                camara = null;
            }
        } catch (Exception cancelException) {
            Log.e("SERVICIO", "HILO CANCELADO");
        }
    }

    @Override
    public void onDestroy() {
        Log.e("SERVICIO", "PASO POR EL ONDESTROY Y PARO EL RECEIVER");

        // Removing both the receiver and the listener stops all call callbacks, so no new flash
        // task starts after the service ends.
        unregisterReceiver(callReceiver);
        if (phoneListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        // Stops a running flash loop, whose onPostExecute then releases the camera as well.
        vivo = false;

        if (camara != null) {
            camara.stopPreview();
            camara.release();
            camara = null;
        }
    }

    /**
     * Returns true only when night mode is on and the current minute lies within the stored
     * from-to window. It reads the time strings from the fields, so onCallStateChanged must load
     * them first.
     */
    private boolean modoNoche () {

        enabled = false;

        modoNoche = configuracionLlamadas.getBoolean("modoNoche", false);

        if (modoNoche) {
            // Parsing to int and back turns stored text such as 08 and 00 into 8:0, which the
            // HH:mm parse still reads as 08:00; a non-numeric stored value throws
            // NumberFormatException here, outside the try.
            int horaFromFinal = Integer.parseInt(horaFrom);
            int minutosFromFinal = Integer.parseInt(minutosFrom);
            int horaToFinal = Integer.parseInt(horaTo);
            int minutosToFinal = Integer.parseInt(minutosTo);

            Date horaInicio = null;

            Date horaFin = null;
            Date hora = null;

            try {
                horaInicio = new SimpleDateFormat("HH:mm").parse(horaFromFinal + ":" + minutosFromFinal);
                Log.e("modoNOCHE","horaInicio --> " + horaInicio);

                horaFin = new SimpleDateFormat("HH:mm").parse(horaToFinal + ":" + minutosToFinal);
                Log.e("modoNOCHE","horaFin --> " + horaFin);

                // Formatting and reparsing the current time drops the date, so it lands on the
                // same base day as the two limits and only hours and minutes are compared.
                hora = new SimpleDateFormat("HH:mm").parse(new SimpleDateFormat("HH:mm").format(new Date()));
                Log.e("modoNOCHE","horaActual --> " + hora);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Window with start before end: both limits are inclusive, e.g. 13:00 to 15:00 matches
            // at 13:00, 14:10 and 15:00.
            if (hora.compareTo(horaInicio) >= 0 && hora.compareTo(horaFin) <= 0 && hora != null){
                enabled = true;
            }

            // Night range that crosses midnight
            else if (horaFin.compareTo(horaInicio) < 0 && (hora.compareTo(horaInicio) < 0 && hora.compareTo(horaFin) < 0 || hora.compareTo(horaInicio) > 0) && hora != null){
                // With the default 23:00 to 8:00 window, 02:30 matches as earlier than both limits
                // and 23:30 as later than the start, while 12:00 does not; both comparisons are
                // strict, so 23:00 and 8:00 themselves do not match.
                enabled = true;
            }
        }

        return enabled;
    }

    /**
     * onPreExecute opens the camera on the main thread, doInBackground paces the on and off steps
     * and reports each one through publishProgress, and onProgressUpdate applies it to the camera
     * parameters.
     */
    private class HiloFlash extends AsyncTask<Void, Integer, Boolean> {
        /**
         * True during the on phase of a blink; doInBackground flips it around each pair of sleeps.
         */
        boolean enciendoFlash = false;
        /**
         * Grows by 600 per phase regardless of tiempoFlash.
         */
        int cont = 0;

        protected void onPreExecute() {
            super.onPreExecute();

            cont = 0;

            try {
                // Releases any camera left from an earlier task before opening a new one.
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

                // If the camera cannot be opened, clearing vivo makes doInBackground return at
                // once, and onPostExecute then resets the task state.
                vivo = false;
            }

        }

        /**
         * Each round with control set lights the torch, sleeps tiempoFlash + 600 ms, turns it off
         * and sleeps again; with tiempoFlash 400 that is 1000 ms on and 1000 ms off, a 2 s cycle.
         * Interrupts from cancel(true) are caught by the sleeps, so the loop stops only through
         * vivo.
         */
        protected Boolean doInBackground(Void... valores) {
            while (vivo) {
                if (control && !enciendoFlash) {
                    enciendoFlash = true;

                    if (vivo) {
                        publishProgress(1);
                    } else {
                        publishProgress(2);
                    }

                    try {
                        Thread.sleep(tiempoFlash + 600);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    cont = cont + 600;

                    enciendoFlash = false;

                    if (vivo) {
                        publishProgress(2);
                    } else {
                        publishProgress(1);
                    }

                    try {
                        Thread.sleep(tiempoFlash + 600);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    cont = cont + 600;
                }

                // Checked once per round; once vivoExterior is cleared, the loop ends at this
                // point.
                if (!vivoExterior) {
                    vivo = false;
                }
            }

            return true;
        }

        /**
         * Runs on the main thread: 1 sets torch mode, 2 turns the flash off, and any failure, such
         * as an already released camera, is only logged.
         */
        protected void onProgressUpdate(Integer... valores) {
            switch (valores[0]) {
                case 1:
                    try {
                        Log.e("SERVICIO", "ENCIENDO EL FLASH");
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

        /**
         * Runs instead of onPostExecute after endingCall's cancel(true), so the camera release and
         * counter reset happen here too.
         */
        protected void onCancelled() {
            vivo = false;

            contHilos = 0;

            try {
                if (camara != null) {
                    camara.stopPreview();
                    camara.release();
                    camara = null;
                }
            } catch (Exception cancelException) {
                Log.e("SERVICIO", "HILO CANCELADO");
            }
        }

        /**
         * Reached when the loop ends without cancellation; resets the same state as onCancelled so
         * the next ringing call can start a new task.
         */
        protected void onPostExecute(Boolean result) {
            Log.e("SERVICIO", "HILO HA TERMINADO - APAGO EL FLASH");

            try {
                if (camara != null) {
                    camara.stopPreview();
                    camara.release();
                    camara = null;
                }
            } catch (Exception ex) {
                Log.e("SERVICIO", "NO ES POSIBLE VOLVER A CERRAR LA CAMARA");
            }

            vivo = false;
            contHilos = 0;
        }
    }

    /**
     * The first phone state broadcast registers the listener with TelephonyManager.
     */
    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        // Counts handled state changes since the last non-ringing one; only the first ringing
        // callback of a call schedules a flash task.
        int cont = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The listener is created once; later broadcasts change nothing, since it already
            // reports every call state change.
            if (phoneListener == null) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                phoneListener = new MyPhoneStateListener();
                telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        class MyPhoneStateListener extends PhoneStateListener {
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.e("SERVICIO", "ESTADO --> " + state);

                // Rereading the settings on each change makes edits in the app apply to the next
                // call without restarting the service.
                configuracionLlamadas = getSharedPreferences("configuracionLlamadas", Context.MODE_PRIVATE);

                tiempoFlash = configuracionLlamadas.getInt("tiempoFlash", 0);
                modoNoche = configuracionLlamadas.getBoolean("modoNoche", false);

                horaFrom = configuracionLlamadas.getString("horaFrom","23");
                minutosFrom = configuracionLlamadas.getString("minutosFrom","00");

                horaTo = configuracionLlamadas.getString("horaTo","8");
                minutosTo = configuracionLlamadas.getString("minutosTo","00");

                // While the quiet window applies, a ringing call is not handled; the ending of a
                // call still is.
                if (state != TelephonyManager.CALL_STATE_RINGING || !modoNoche()) {
                    ++cont;

                    // The llamadas setting gates all flash handling.
                    if (configuracionLlamadas.getBoolean("llamadas", false)) {
                        if (state == TelephonyManager.CALL_STATE_RINGING) {
                            //LLAMADA ENTRANTE - PARPADEAR FLASH
                            Log.e("SERVICIO", "LLAMADA ENTRANTE");

                            // A ringing state reported again before any other state makes cont 2
                            // or more, so no second task is scheduled.
                            if (cont <= 1) {

                                // Runs incommingCall about 100 ms later through a Handler on the
                                // current thread's looper.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        incommingCall();
                                    }

                                },100);

                            }
                        } else {
                            //NO SUENA - LLAMADA ATENDIDA, COLGADA O FINALIZADA
                            if (cont > 0) {

                                endingCall();

                            }

                            // Resetting cont lets the next ringing call schedule a flash task
                            // again.
                            cont = 0;

                            Log.e("SERVICIO", "LLAMADA ATENDIDA O PERDIDA");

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
                }
            }

            private void incommingCall() {
                // contHilos keeps a second delayed call from starting another task while one runs.
                if (contHilos == 0) {
                    ++contHilos;

                    control = true;

                    Log.e("LLAMADA", "LLAMADA DETECTADA - EL TELEFONO SUENA");
                    Log.e("SERVICIO", "CREO EL HILO " + contHilos);

                    // Both flags must be true before execute, or the new loop would exit on its
                    // first check.
                    vivo = true;
                    vivoExterior = true;

                    hilo = new HiloFlash();
                    hilo.execute();
                }
            }

            private void endingCall() {
                Log.e("LLAMADA", "LLAMADA ATENDIDA POR EL USUARIO - EL TELEFONO NO SUENA");
                Log.e("SERVICIO", "MATO EL HILO");

                // Clearing vivo and vivoExterior ends the loop and control stops any further
                // toggling; cancel(true) then routes the task to onCancelled.
                vivo = false;
                contHilos = 0;
                control = false;
                vivoExterior = false;

                try {
                    // hilo is null when no task was started for this call, so the resulting
                    // exception is caught and logged.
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
    };
}
