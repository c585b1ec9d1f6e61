package com.belritec.callandsms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritec.callandsms.utils.IconoApp;
import com.rxdroider.adpps.ADpps;
import com.rxdroider.adpps.ActivityADpps;

import java.util.ArrayList;
import java.util.List;

public class GestionAplicacionesSms_Activity extends ActivityADpps {
    //DECLARAMOS VARIABLES RECYCLER VIEW
    RecyclerView rv;
    Adaptador adaptador;
    /**
     * Static so the adapter can load icons and labels; it is set again on every onCreate.
     */
    static PackageManager myPackageManager;
    List <ResolveInfo> appIntentList;
    List <IconoApp> iconos;
    int cont;
    String cachoCadenaMensajes;//ESTA CADENA ES LA QUE VA ENCADENADA CON LOS NOMBRES DE LAS APPS MARCADAS
    SharedPreferences configuracionMensajes;//ALMACENO EN ESTE ARCHIVO LA CADENA DE APPS QUE EL USUARIO HA MARCADO
    SharedPreferences.Editor editor;
    // The notification list sets these to its own preferences, key, title and every launcher app.
    String nombrePreferencias="configuracionMensajes", clave="cachoCadenaMensajes";
    int titulo=R.string.mensajes;
    boolean todasLasApps=false;
    //DECLARO WIDGET DEL ACTIVITY
    Intent i;
    TextView txt_titulo,txt_todas,txt_ninguna;
    ImageView img_btn_todas,img_btn_ninguna;
    //LOS TAMAÑOS SON FRACCIONES DEL ANCHO DE LA PANTALLA
    int sizeTitulo=9;
    int sizeTexto=15;
    //TIPOS DE LETRA
    Typeface font;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        //PROCESO EL CREATE DEL ACTIVITY
        super.onCreate(savedInstanceState);
        //ESCONDO LA BARRA DE NOTIFICACION PARA AMPLIAR EL TAMAÑO DE LA ACITIVITY
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature and before setContentView, since window features
        // can't be requested once content has been set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //DECLARO QUE LAYOUT USA EL ACTIVITY
        setContentView(R.layout.gestion_aplicaciones_sms);
        // Has to run after setContentView so that the banner slot can be found in the inflated
        // layout.
        setBanner(R.id.huecobanner);
        //LEO LA CADENA GUARDADA CON LAS APPS MARCADAS
        configuracionMensajes=getSharedPreferences(nombrePreferencias, Context.MODE_PRIVATE);
        // Defaults to an empty string, so the contains checks below never see null.
        cachoCadenaMensajes=configuracionMensajes.getString(clave,"");
        //REFERENCIO LOS WIDGETS
        txt_titulo=(TextView)findViewById(R.id.txt_titulo);
        txt_todas=(TextView)findViewById(R.id.txt_todas);
        txt_ninguna=(TextView)findViewById(R.id.txt_ninguna);
        img_btn_todas=(ImageView)findViewById(R.id.img_btn_todas);
        img_btn_ninguna=(ImageView)findViewById(R.id.img_btn_ninguna);
        //DECLARO PACKAGES MANAGER
        myPackageManager=getPackageManager();
        //REFERENCIO EL RECYCLERVIEW
        rv=(RecyclerView)findViewById(R.id.rv);
        //DECLARO MOS LA LISTA DE LOS ICONOS Y APLICACIONES
        final Intent i=new Intent(Intent.ACTION_MAIN,null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // Lists every activity that shows in the launcher; one package can appear several times,
        // once per launcher activity.
        appIntentList=getPackageManager().queryIntentActivities(i,0);
        //DECLARO QUE EL RECYCLERVIEW SERA VISUALIZADO COMO UNA LISTA
        GridLayoutManager lim=new GridLayoutManager(this,1,GridLayoutManager.VERTICAL,false);
        rv.setLayoutManager(lim);
        // Only the third launcher entry from com.android.contacts is listed (cont==2), yet every
        // one of them, shown or not, is checked against the saved string; with fewer than three
        // such entries none is listed.
        cont=0;//CONTADOR DE ENTRADAS DE com.android.contacts (SOLO SE GUARDA LA TERCERA)
        //CREO EL ARRAYLIST DONDE IRE ALMACENANDO LAS APPS QUE SE MOSTRARAN
        iconos=new ArrayList<>();
        //RELLENO LA LISTA CON LOS HUECOS DE LAS APLICACIONES
        for(int j=0;j<appIntentList.size(); j++) {
            Log.e("AVISO", "GUARDO APLICACION DE MENSAJES");
            IconoApp icono=new IconoApp(appIntentList.get(j));
            // The notification list keeps every launcher app; the SMS list only com.android.mms and
            // com.android.contacts entries, every other launcher app is skipped.
            if ( todasLasApps || ( appIntentList.get(j).activityInfo.packageName.equals("com.android.mms") ) ) {
                //RELLENO CON LOS ICONOS
                //MARCO LA APLICACIÓN SI EL USUARIO LA HABIA SELECCIONADO
                if(cachoCadenaMensajes.contains(appIntentList.get(j).activityInfo.packageName)){
                    icono.setIsCheck(true);
                }
                iconos.add(icono);
            }else if(appIntentList.get(j).activityInfo.packageName.equals("com.android.contacts")) {
                if(cachoCadenaMensajes.contains(appIntentList.get(j).activityInfo.packageName)){
                    icono.setIsCheck(true);
                }
                if(cont==2) {
                    iconos.add(icono);
                }
                cont++;
            }
        }
        adaptador=new Adaptador(GestionAplicacionesSms_Activity.this, iconos);
        rv.setAdapter(adaptador);
        //HABILITO LOS TIPOS DE LETRA
        font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.nombre_fuente));
        //TAMAÑO DEL TEXTO
        txt_titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels/sizeTitulo);
        txt_titulo.setText(getResources().getString(titulo));
        txt_titulo.setTypeface(font);
        txt_todas.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels/sizeTexto);
        txt_todas.setText(getResources().getString(R.string.select_all));
        txt_todas.setTypeface(font);
        txt_ninguna.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels/sizeTexto);
        txt_ninguna.setText(getResources().getString(R.string.unselect));
        txt_ninguna.setTypeface(font);
        //EVENTOS TECLAS
        img_btn_todas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                 //MARCO TODAS LAS APPS
               for(int i=0;i<iconos.size();i++){
                    iconos.get(i).setIsCheck(true);
               }
               // A new adapter both saves every package as checked and redraws all rows with the
               // on image.
               adaptador=new Adaptador(GestionAplicacionesSms_Activity.this, iconos);
               rv.setAdapter(adaptador);
            }
        });
        //EVENTOS TECLAS
        img_btn_ninguna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                //DESMARCO TODAS LAS APPS
                for(int i=0;i<iconos.size();i++){
                    iconos.get(i).setIsCheck(false);
                }
                // A new adapter saves an empty selection and redraws all rows with the off image.
                adaptador=new Adaptador(GestionAplicacionesSms_Activity.this, iconos);
                rv.setAdapter(adaptador);
                
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        // Goes back through ADpps to the main menu instead of doing the default finish.
        ADpps.onBackActivity(this,MenuPrincipal_Activity.class,null);
    }
    //CLASE ADAPTADOR RECYCLERVIEW
    private class Adaptador extends RecyclerView.Adapter<Adaptador.FlashAlertsViewHolder>{
        Context c;
        private final List<IconoApp> iconoApp;
    
        public Adaptador(Context c,List<IconoApp> iconoApp){
            //INICIALIZO EL ADAPTADOR RECYCLER VIEW
            this.c=c;
            this.iconoApp=iconoApp;
            // Creating an adapter persists the current selection, which is why the select-all and
            // unselect buttons build a new adapter instead of only refreshing the list.
            actualizarRegistro();
        }
        public  class FlashAlertsViewHolder extends RecyclerView.ViewHolder {
            //DECLARAMOS LOS WIDGETS DEL CARD VIEW
            ImageView img_icono,img_activo_desactivo;
            TextView txt_nombre;
        
            //INICIALIZAMOS LOS WIGETS DEL CARD VIEW
            FlashAlertsViewHolder (View v){
                super(v);
                img_icono= (ImageView) v.findViewById(R.id.img_icono);
                txt_nombre= (TextView) v.findViewById(R.id.txt_nombre);
                img_activo_desactivo= (ImageView) v.findViewById(R.id.img_activo_desactivo);
            }
        }
        
        /**
         * Rebuilds the saved string from scratch from the checked items and writes it
         * synchronously with commit, so the stored selection always matches the list at call time;
         * with nothing checked it saves an empty string.
         */
        private void actualizarRegistro(){
            cachoCadenaMensajes="";
            //RECORRO LA LISTA DE LAS APLICACIONES Y RECOJO CUALES HA MARCADO EL USUARIO
            for(int i=0;i<iconoApp.size();i++){
                if(iconoApp.get(i).isCheck()){
                    // Each package name is followed by " - ", e.g. "com.android.mms - ". Reading
                    // relies on contains, so a package whose name is part of another saved name
                    // also reads as checked.
                    cachoCadenaMensajes=cachoCadenaMensajes+iconoApp.get(i).getApp().activityInfo.packageName+" - ";
                }
            }
            editor=configuracionMensajes.edit();
            editor.putString(clave,cachoCadenaMensajes);
            editor.commit();
            Log.e("AVISO", cachoCadenaMensajes);
        }
        
        @Override
        public FlashAlertsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            //LO DECLARO COMO CONTEEDOR DEL CARD VIEW
            View v= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_view,viewGroup,false);
            return new FlashAlertsViewHolder(v);
        }
    
        @Override
        public void onBindViewHolder(final FlashAlertsViewHolder flashViewHolder, final int position) {
            //SETEO LOS DATOS DE MI PEQUEÑA PLANILLA
            flashViewHolder.img_icono.setImageDrawable(iconoApp.get(position).getApp().loadIcon(myPackageManager));
            flashViewHolder.txt_nombre.setText(iconoApp.get(position).getApp().activityInfo.applicationInfo.loadLabel(myPackageManager).toString());
            if(iconoApp.get(position).isCheck()){
                flashViewHolder.img_activo_desactivo.setImageResource(R.mipmap.boton_on);
            }else{
                flashViewHolder.img_activo_desactivo.setImageResource(R.mipmap.boton_off);
            }
            //EVENTO QUE ME PERMITE PONER A ON Y A OFF LAS APPS DE MI RECYLERVIEW
            flashViewHolder.img_activo_desactivo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //CAMBIO EL ESTADO DE MARCAR Y DESMARCAR CON EL CORRRESPONDEINTE PUNTITA
                    iconoApp.get(position).setIsCheck(!iconoApp.get(position).isCheck());
                    if(iconoApp.get(position).isCheck()){
                        flashViewHolder.img_activo_desactivo.setImageResource(R.mipmap.boton_on);
                    }else{
                        flashViewHolder.img_activo_desactivo.setImageResource(R.mipmap.boton_off);
                    }
                    //LLAMO A ESTE METODO PARA ACTUALIZAR LA CADENA CON LOS NOMBRES DE LOS PAQUETES MARCADOS
                    actualizarRegistro();
                }
            });
            
        }
        //ESTA FUNCION LA USA EL RECYCLER VIEW PARA SABER CUANTOS ELEMENTOS HAY
        @Override
        public int getItemCount() {
            // Reads the activity's list, which is the same object passed to this adapter, so the
            // count and the bound items agree.
            return iconos.size();
        }
    
    }
    
}
