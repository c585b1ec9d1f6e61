// Stand-in for the ads library's Activity base, which is not served: it shows no ad.
package com.rxdroider.adpps;

import android.app.Activity;

public class ActivityADpps extends Activity {

    /** Would fill the view with this id with a banner; the stand-in leaves it empty. */
    public void setBanner(int id) {
    }
}
