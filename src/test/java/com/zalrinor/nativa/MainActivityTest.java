/*
 * Checks the launcher activity and its web view. It covers the start URL, window settings, link
 * intents delivered at start and while running, and which navigations leave the app. It also
 * covers the JavaScript bridge, the back key, lifecycle forwarding and restoring after recreation.
 * Activities are built through Arrancar, and bridge methods are called by reflection the way page
 * script would call them.
 */
package com.zalrinor.nativa;

import static com.zalrinor.nativa.Arrancar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Start page expected for the launcher, and for a VIEW intent to another host.
     */
    static final String INICIO = "https://melodia.example/?app=android";
    private static final String ENTRAR = "https://melodia.example/auth-app?entrar=1&app=android#code=abc";
    private static final String PROPIA = "https://melodia.example/x";

    /** Llama, como la página, a un método del puente CancionNativa. */
    static Object llamar(Activity actividad, String metodo, Object... args) throws Exception {
        // The bridge is the object registered under the JavaScript name CancionNativa.
        Object puente = shadowOf(web(actividad)).getJavascriptInterface("CancionNativa");
        for (Method m : puente.getClass().getMethods()) {
            // Picks the first public annotated method with a matching name. Argument count is not
            // checked, so a mismatch fails in invoke with IllegalArgumentException, and exceptions
            // from the bridge arrive wrapped in InvocationTargetException.
            if (m.getName().equals(metodo) && m.isAnnotationPresent(JavascriptInterface.class)) {
                // Lets the call work even when the bridge's class is not public.
                m.setAccessible(true);
                return m.invoke(puente, args);
            }
        }
        throw new NoSuchMethodException(metodo);
    }

    private static String cargada(Activity actividad) {
        return shadowOf(web(actividad)).getLastLoadedUrl();
    }

    @Test
    public void lanzadorAbreElJuego() throws Exception {
        Activity actividad = iniciar(lanzador()).get();
        WebView web = web(actividad);
        assertEquals(INICIO, cargada(actividad));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, actividad.getRequestedOrientation());
        assertTrue((actividad.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" CancionApp/2"));
        // The boxed 14 is an Integer, so the bridge must return an int; a long 14 would not be
        // equal.
        assertEquals(14, llamar(actividad, "version"));
        assertEquals("Canción del Olvido", actividad.getApplicationInfo().loadLabel(actividad.getPackageManager()));
    }

    @Test
    public void enlacesAlArrancarYMientrasCorre() throws Exception {
        assertEquals(PROPIA, cargada(iniciar(enlace(PROPIA)).get()));
        ActivityController<? extends Activity> control = iniciar(enlace("zalrinor://auth?code=abc"));
        assertEquals(ENTRAR, cargada(control.get()));
        control.newIntent(enlace(PROPIA));
        assertEquals(PROPIA, cargada(control.get()));
        // A MAIN intent to the running activity must leave the current page loaded.
        control.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(PROPIA, cargada(control.get()));
        control.newIntent(enlace("zalrinor://auth?code=abc"));
        assertEquals(ENTRAR, cargada(control.get()));
        // A VIEW intent to a foreign host falls back to the start page instead of loading that
        // host.
        control.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://otro.example/x")));
        assertEquals(INICIO, cargada(control.get()));
    }

    @Test
    public void paginasAjenasSalenFuera() throws Exception {
        Activity actividad = iniciar(lanzador()).get();
        WebView web = web(actividad);
        WebViewClient cliente = shadowOf(web).getWebViewClient();
        // false means the web view loads the URL itself. An own-host page with externo=0 stays in
        // the app and starts nothing.
        assertFalse(cliente.shouldOverrideUrlLoading(web, "https://melodia.example/sala?externo=0"));
        assertNull(shadowOf(actividad).getNextStartedActivity());
        for (String url : new String[] {"https://otro.example/", "mailto:a@b.example", PROPIA + "?externo=1",
                "intent://tienda#Intent;scheme=market;component=com.otra/.Principal;end"}) {
            assertTrue(cliente.shouldOverrideUrlLoading(web, url));
            Intent fuera = shadowOf(actividad).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, fuera.getAction());
            assertEquals(url.startsWith("intent") ? "market://tienda" : url, fuera.getDataString());
            assertTrue(fuera.hasCategory(Intent.CATEGORY_BROWSABLE));
            // Every external URL goes out as a browsable VIEW with no component, so the system
            // chooses the handler.
            assertNull(fuera.getComponent());
        }
    }

    @Test
    public void paginaFijaLaOrientacion() throws Exception {
        Activity actividad = iniciar(lanzador()).get();
        llamar(actividad, "orientacion", "horizontal");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, actividad.getRequestedOrientation());
        llamar(actividad, "orientacion", "vertical");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, actividad.getRequestedOrientation());
        llamar(actividad, "orientacion", "otra");
        // Any value other than horizontal or vertical clears the orientation lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, actividad.getRequestedOrientation());
    }

    @Test
    public void atrasRetrocedeYLuegoCierra() throws Exception {
        Activity actividad = iniciar(lanzador()).get();
        shadowOf(web(actividad)).setCanGoBack(true);
        actividad.onBackPressed();
        // While history exists, back must go back once in the web view and keep the activity open.
        assertEquals(1, shadowOf(web(actividad)).getGoBackInvocations());
        assertFalse(actividad.isFinishing());
        shadowOf(web(actividad)).setCanGoBack(false);
        actividad.onBackPressed();
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void cicloDeVidaLlegaALaVistaWebYRecrearRestaura() throws Exception {
        ActivityController<? extends Activity> control = iniciar(lanzador());
        WebView web = web(control.get());
        control.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        control.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        WindowInsetsController barras = control.get().getWindow().getInsetsController();
        barras.show(WindowInsets.Type.statusBars());
        // Regaining focus must hide the status bars again, even after they were shown.
        control.windowFocusChanged(true);
        assertEquals(0, barras.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
        shadowOf(web).pushEntryToHistory("https://melodia.example/sala");
        control.recreate();
        // Recreation builds a new web view, hence web() again, and it must reopen the last history
        // entry.
        assertEquals("https://melodia.example/sala", web(control.get()).getUrl());
    }
}
