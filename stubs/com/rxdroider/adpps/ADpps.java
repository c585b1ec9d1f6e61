// Stand-in for the ads library's navigation helpers, which are not served: no ad is shown between screens.
package com.rxdroider.adpps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ADpps {

    /** Opens that screen, with the Bundle (when given) as its extras, and finishes the caller. */
    public static void onBackActivity(Activity activity, Class<?> destino, Bundle extras) {
        Intent intent = new Intent(activity, destino);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /** Leaves the app by finishing the screen it is called from. */
    public static void exitApp(Activity activity) {
        activity.finish();
    }
}
