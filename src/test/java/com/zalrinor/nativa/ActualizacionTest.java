/*
 * Tests the update download and install started by the page's "actualizar" call. Before each test,
 * a zero-filled 300000-byte cancion.apk is put in a temporary folder and served by ServidorMelodia
 * over HTTPS, and the launcher activity is started. Each test then drives the bridge and follows
 * the outcome through three things: the JavaScript the activity last ran in its web view, the
 * PackageInstaller sessions, and the activities it started. Main-looper work only runs when a test
 * idles the looper.
 */
package com.zalrinor.nativa;

import static com.zalrinor.nativa.Arrancar.*;
import static com.zalrinor.nativa.MainActivityTest.llamar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import melodia.ServidorMelodia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** CancionNativa.actualizar contra el sustituto del servidor web (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ActualizacionTest {
    /**
     * Action expected on the intent the activity starts when an install ends; tests send that
     * intent back through newIntent.
     */
    private static final String INSTALADO = "com.zalrinor.nativa.INSTALADO";
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    private HttpsServer servidor;
    private String apk;
    private ActivityController<? extends Activity> control;
    private Activity actividad;

    @Before
    public void servir() throws Exception {
        Path raiz = carpeta.getRoot().toPath();
        Files.write(raiz.resolve("cancion.apk"), new byte[300_000]);
        // Port 0 lets the system pick a free port. The same PKCS12 file named by
        // javax.net.ssl.trustStore is the server's key store and the client's trust store, so the
        // client accepts the server's certificate.
        servidor = ServidorMelodia.iniciar(raiz, 0, System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"));
        // The URL keeps the host melodia.example but uses the real port read back from the server.
        apk = "https://melodia.example:" + servidor.getAddress().getPort() + "/cancion.apk";
        control = iniciar(lanzador());
        actividad = control.get();
    }

    @After
    public void parar() {
        // A delay of 0 stops at once, without waiting for exchanges still open.
        servidor.stop(0);
    }

    /** Deja correr la descarga, entregando en el hilo principal lo que publica, hasta que pase algo. */
    private static void esperar(BooleanSupplier hecho) throws InterruptedException {
        // Polls at most 500 times with 20 ms sleeps, about 10 seconds. It returns silently on
        // timeout, so the caller's own assertion reports the failure.
        for (int i = 0; i < 500 && !hecho.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean avisado(int valor) {
        String js = shadowOf(web(actividad)).getLastEvaluatedJavascript();
        // Only the last script counts. For example, avisado(100) matches a script ending in
        // "{detail:100}))", and any earlier notice that a later script replaced is lost.
        return js != null && js.endsWith("{detail:" + valor + "}))");
    }

    private int sesiones() {
        return actividad.getPackageManager().getPackageInstaller().getAllSessions().size();
    }

    private Intent instalado() throws InterruptedException {
        // Waits without consuming the recorded start, then pops it so later checks see the next
        // one.
        esperar(() -> shadowOf(actividad).peekNextStartedActivity() != null);
        Intent resultado = shadowOf(actividad).getNextStartedActivity();
        assertEquals(INSTALADO, resultado.getAction());
        return resultado;
    }

    @Test
    public void conPermisoBajaUnaVezEInstala() throws Exception {
        shadowOf(actividad.getPackageManager()).setCanRequestPackageInstalls(true);
        // Of four calls, only one may yield a session: a plain http URL, another host and a
        // repeated identical URL must add none.
        llamar(actividad, "actualizar", apk.replace("https:", "http:"));
        llamar(actividad, "actualizar", apk.replace("melodia.example", "otro.example"));
        llamar(actividad, "actualizar", apk);
        llamar(actividad, "actualizar", apk);
        // El instalador del sistema añade el estado; el de Robolectric no.
        control.newIntent(instalado().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sesiones());
        assertTrue(avisado(100));
    }

    @Test
    public void sinPermisoAbreAjustesYAlVolverSigue() throws Exception {
        shadowOf(actividad.getPackageManager()).setCanRequestPackageInstalls(false);
        llamar(actividad, "actualizar", apk);
        // Without install permission, the expected first step is the settings screen for unknown
        // sources.
        Intent ajustes = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals("package:com.zalrinor.app", ajustes.getDataString());
        // Returning from settings while permission is still refused must notify -1 and open no
        // session.
        control.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(avisado(-1));
        assertEquals(0, sesiones());

        llamar(actividad, "actualizar", apk);
        // Pops the second settings intent so that instalado() waits for the next start, not this
        // one.
        shadowOf(actividad).getNextStartedActivity();
        shadowOf(actividad.getPackageManager()).setCanRequestPackageInstalls(true);
        // Permission is granted while away, so resuming must carry on with the download and
        // install.
        control.pause().resume();
        instalado();
        assertEquals(1, sesiones());
    }

    @Test
    public void archivoQueFaltaAvisaMenosUno() throws Exception {
        shadowOf(actividad.getPackageManager()).setCanRequestPackageInstalls(true);
        llamar(actividad, "actualizar", apk.replace("cancion", "falta"));
        // The server answers 404 for the missing file, which must notify -1.
        esperar(() -> avisado(-1));
        assertTrue(avisado(-1));
    }

    @Test
    public void resultadoDeLaInstalacion() throws Exception {
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // No download is needed here: the result intent alone is fed in, as the installer would
        // deliver it.
        control.newIntent(new Intent(INSTALADO)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar));
        shadowOf(Looper.getMainLooper()).idle();
        // Pending user action must notify 101 and start the confirmation intent carried in
        // EXTRA_INTENT.
        assertTrue(avisado(101));
        assertEquals(confirmar.getAction(), shadowOf(actividad).getNextStartedActivity().getAction());
        control.newIntent(new Intent(INSTALADO).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(avisado(-1));
    }
}
