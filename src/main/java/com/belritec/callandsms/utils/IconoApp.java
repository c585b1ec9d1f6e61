/*
 * Holds one installed app's ResolveInfo together with its list position and whether it is checked,
 * as plain state for a selectable list of apps.
 */
package com.belritec.callandsms.utils;

import android.content.pm.ResolveInfo;
import android.widget.ImageView;

public class IconoApp {
    private ResolveInfo app;
    private ImageView imgCheck;
    private boolean isCheck;
    private int posicion;

    /**
     * Leaves the position at 0 and the app unchecked.
     */
    public IconoApp (ResolveInfo app) {
        this.app = app;
        this.isCheck = false;
    }

    /**
     * Sets all three values at once, for an item whose position and checked state are already
     * known.
     */
    public IconoApp (ResolveInfo app, int posicion, boolean isCheck) {
        this.app = app;
        this.posicion = posicion;
        this.isCheck = isCheck;
    }

    public int getPosicion() {
        return posicion;
    }

    public void setPosicion(int posicion) {
        this.posicion = posicion;
    }

    public ResolveInfo getApp() {
        return app;
    }

    public void setApp(ResolveInfo app) {
        this.app = app;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
