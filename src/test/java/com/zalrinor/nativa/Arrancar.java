/*
 * Helpers that resolve an intent to an activity the way the system would, and reach that
 * activity's web view. The other tests import them statically, and the arrancar test uses them to
 * print the URL the web view loaded.
 */
package com.zalrinor.nativa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Arranque de la aplicación con Robolectric como anfitrión: como Android, resuelve en el manifiesto
 * el intent del lanzador, o el intent VIEW del enlace dado con -Denlace=URL, crea la actividad que
 * lo recibe, la lleva a resumed e imprime la URL que cargó la vista web. No entra en las pruebas por
 * omisión: mvn test -Dtest=Arrancar [-Denlace=URL].
 */
@RunWith(RobolectricTestRunner.class)
public class Arrancar {
    static Intent lanzador() {
        Context contexto = RuntimeEnvironment.getApplication();
        // Returns the intent the manifest's launcher entry gives for this app's own package.
        return contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
    }

    static Intent enlace(String url) {
        // Setting the package keeps resolution inside this app, so no other app's browsable
        // handler can match.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Crea, como el sistema, la actividad que el manifiesto da para el intent. */
    static ActivityController<? extends Activity> iniciar(Intent intent) throws Exception {
        // If nothing in the manifest matches, destino is null and the next line throws
        // NullPointerException.
        ResolveInfo destino = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> clase = Class.forName(destino.activityInfo.name).asSubclass(Activity.class);
        // Pinning the intent to the resolved component makes the activity receive it as if the
        // system had delivered it. setup() then drives the activity to resumed.
        return Robolectric.buildActivity(clase, intent.setClassName(destino.activityInfo.packageName,
                destino.activityInfo.name)).setup();
    }

    static WebView web(Activity actividad) {
        // Relies on the web view being the first child of the content view; any other layout fails
        // the cast.
        return (WebView) ((ViewGroup) actividad.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void arrancar() throws Exception {
        // The empty default selects the launcher intent.
        String url = System.getProperty("enlace", "");
        Activity actividad = iniciar(url.isEmpty() ? lanzador() : enlace(url)).get();
        System.out.println(shadowOf(web(actividad)).getLastLoadedUrl());
    }
}
