/*
 * Wraps the site at BuildConfig.HOST in a full-screen WebView and gives the page a small native
 * bridge, CancionNativa. onCreate sets up the view, then either restores saved state or lets
 * cargar pick the first page from the launching intent; later deep links arrive through
 * onNewIntent. abrirFueraSiToca hands navigation to other hosts or schemes to outside apps. An
 * update requested by the page goes through empezarActualizacion, may detour through the
 * install-permission screen, downloads into a PackageInstaller session on a background thread and
 * ends in a result intent that comes back to onNewIntent, while 'apk-progreso' events keep the
 * page informed.
 */
package com.zalrinor.nativa;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Envoltura nativa de Canción del Olvido. Carga la versión web publicada y
 * añade un puente pequeño para llamadas nativas.
 */
public class MainActivity extends Activity {
    /**
     * Action that marks the installer's result intent, so onNewIntent can tell it apart from deep
     * links.
     */
    private static final String INSTALADO = "com.zalrinor.nativa.INSTALADO";
    private WebView web;
    /**
     * True from the start of a download until the install result arrives or it fails; the download
     * thread writes it and the UI thread reads it, hence volatile, and it blocks a second
     * concurrent update.
     */
    private volatile boolean bajando;
    /**
     * Update URL parked while the user grants install permission; onResume consumes it once.
     */
    private String apkPendiente;

    private String origen() {
        return "https://" + BuildConfig.HOST;
    }

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        Window ventana = getWindow();
        ventana.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cutout mode exists from API 28; short edges lets the page draw into the display cutout
        // area.
        if (Build.VERSION.SDK_INT >= 28) ventana.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#020617"));
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);

        WebSettings ajustes = web.getSettings();
        ajustes.setJavaScriptEnabled(true);
        ajustes.setDomStorageEnabled(true);
        ajustes.setDatabaseEnabled(true);
        ajustes.setMediaPlaybackRequiresUserGesture(false);
        ajustes.setSupportZoom(false);
        ajustes.setBuiltInZoomControls(false);
        ajustes.setDisplayZoomControls(false);
        ajustes.setTextZoom(100);
        ajustes.setLoadWithOverviewMode(false);
        ajustes.setUseWideViewPort(true);
        ajustes.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The appended token lets the page detect that it runs inside this wrapper.
        ajustes.setUserAgentString(ajustes.getUserAgentString() + " CancionApp/2");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setWebChromeClient(new WebChromeClient());
        // Both overloads route to abrirFueraSiToca; returning true stops the WebView from loading
        // the address itself.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return abrirFueraSiToca(req.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return abrirFueraSiToca(Uri.parse(url));
            }
        });
        // Every page loaded in this view can call Puente's @JavascriptInterface methods as
        // window.CancionNativa.
        web.addJavascriptInterface(new Puente(), "CancionNativa");
        setContentView(web);
        pantallaCompleta();
        // After recreation the bundle brings back the page and its history; otherwise the launch
        // intent picks the first page.
        if (guardado != null) web.restoreState(guardado);
        else cargar(getIntent());
    }

    /** Deja en la vista web solo las páginas propias que no piden abrirse fuera. */
    private boolean abrirFueraSiToca(Uri uri) {
        String esquema = uri.getScheme() == null ? "" : uri.getScheme();
        boolean forzarFuera = esquema.startsWith("http")
                && BuildConfig.HOST.equals(uri.getHost())
                && "1".equals(uri.getQueryParameter("externo"));
        if (!esquema.startsWith("http") || !BuildConfig.HOST.equals(uri.getHost()) || forzarFuera) {
            try {
                // intent: URIs are parsed into the intent they describe; every other address
                // becomes a plain VIEW intent.
                Intent intent = esquema.equals("intent")
                        ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        : new Intent(Intent.ACTION_VIEW, uri);
                // BROWSABLE plus clearing component and selector limits the launch to activities
                // that accept browser links, ignoring any explicit target named in an intent: URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (Exception ignorar) {
            }
            // Returns true even when no app accepted the link, since the exception is swallowed,
            // so the WebView never loads foreign addresses.
            return true;
        }
        return false;
    }

    private void cargar(Intent intent) {
        // A null intent or an intent without data leaves the default start page.
        Uri datos = intent == null ? null : intent.getData();
        String destino = origen() + "/?app=android";
        if (datos != null && BuildConfig.ESQUEMA.equals(datos.getScheme())) {
            String query = datos.getEncodedQuery() == null ? "" : datos.getEncodedQuery();
            destino = origen() + "/auth-app?entrar=1&app=android#" + query;
        } else if (datos != null && BuildConfig.HOST.equals(datos.getHost())) {
            // Links to the site's own host load unchanged; links to any other host fall back to
            // the default page.
            destino = datos.toString();
        }
        web.loadUrl(destino);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The installer result must not replace the current intent or reload the page.
        if (INSTALADO.equals(intent.getAction())) {
            resultadoInstalacion(intent);
            return;
        }
        setIntent(intent);
        // Intents without data keep the page that is already shown.
        if (intent.getData() != null) cargar(intent);
    }

    /**
     * Posts to the view's thread because the download thread also calls it. pct is 0 to 100 for
     * progress, -1 for failure and 101 when the system confirmation screen opens.
     */
    private void avisarWeb(final int pct) {
        web.post(new Runnable() {
            public void run() {
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('apk-progreso',{detail:"
                        + pct + "}))", null);
            }
        });
    }

    private void empezarActualizacion(String url) {
        Uri uri = Uri.parse(url);
        // Only https URLs on the site's own host start an update, and never while another one is
        // running.
        if (!"https".equals(uri.getScheme()) || !BuildConfig.HOST.equals(uri.getHost()) || bajando) return;
        // From API 26 the app needs the per-app unknown-sources permission; the URL is parked and
        // the settings screen opened, and onResume continues when the user comes back.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            apkPendiente = url;
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                // If the settings screen cannot open, the update is dropped and the page is told
                // it failed.
                apkPendiente = null;
                avisarWeb(-1);
            }
            return;
        }
        bajar(url);
    }

    private void bajar(final String url) {
        // Set on the UI thread before the thread starts, so a repeated request is rejected at
        // once.
        bajando = true;
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conexion = null;
                PackageInstaller.Session sesion = null;
                OutputStream salida = null;
                try {
                    // El parámetro t evita respuestas guardadas en caché.
                    conexion = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?")
                            + "t=" + System.currentTimeMillis()).openConnection();
                    conexion.setUseCaches(false);
                    // -1 when the server sends no length; the session is then sized as unknown and
                    // progress stays at 50.
                    long total = conexion.getContentLength();
                    PackageInstaller paquetes = getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params =
                            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Limits the session to an APK of this same package.
                    params.setAppPackageName(getPackageName());
                    sesion = paquetes.openSession(paquetes.createSession(params));
                    InputStream entrada = conexion.getInputStream();
                    salida = sesion.openWrite("cancion.apk", 0, total > 0 ? total : -1);
                    byte[] buffer = new byte[65536];
                    long leido = 0;
                    int n;
                    int ultimo = -1;
                    while ((n = entrada.read(buffer)) > 0) {
                        salida.write(buffer, 0, n);
                        leido += n;
                        // Example: 3,000,000 of 12,000,000 bytes gives 25; only changed values are
                        // sent, so the page gets at most about one event per percent.
                        int pct = total > 0 ? (int) (leido * 100 / total) : 50;
                        if (pct != ultimo) {
                            ultimo = pct;
                            // Capped at 100 in case more bytes arrive than the declared length.
                            avisarWeb(Math.min(pct, 100));
                        }
                    }
                    // fsync makes sure the written bytes are persisted before the session is
                    // committed.
                    sesion.fsync(salida);
                    salida.close();
                    entrada.close();
                    Intent resultado = new Intent(MainActivity.this, MainActivity.class).setAction(INSTALADO);
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    // From API 31 the flag must be explicit, and mutability lets the installer add
                    // EXTRA_STATUS, which resultadoInstalacion reads.
                    if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                    PendingIntent pendiente = PendingIntent.getActivity(MainActivity.this, 7, resultado, flags);
                    // The outcome arrives later as an INSTALADO intent, so bajando stays true
                    // here.
                    sesion.commit(pendiente.getIntentSender());
                    sesion.close();
                } catch (Exception e) {
                    try {
                        // On any error the partial session is abandoned, the flag is cleared and
                        // the page gets -1.
                        if (sesion != null) sesion.abandon();
                        if (salida != null) salida.close();
                    } catch (Exception ignorar) {
                    }
                    bajando = false;
                    avisarWeb(-1);
                } finally {
                    if (conexion != null) conexion.disconnect();
                }
            }
        }).start();
    }

    private void resultadoInstalacion(Intent intent) {
        // A missing status counts as failure.
        int estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The system asks for confirmation through its own intent; once that starts, bajando stays
        // true because the final status comes back as another INSTALADO intent.
        if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmar != null) {
                avisarWeb(101);
                try {
                    startActivity(confirmar);
                    return;
                } catch (Exception ignorar) {
                }
            }
        }
        // Any other status, or a confirmation that could not start, ends the update; success sends
        // nothing, every other status sends -1.
        bajando = false;
        if (estado != PackageInstaller.STATUS_SUCCESS) avisarWeb(-1);
    }

    private void pantallaCompleta() {
        // API 30 and up use the insets controller, older versions the system UI flags; both hide
        // status and navigation bars and let a swipe reveal them briefly.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController control = getWindow().getInsetsController();
            if (control != null) {
                control.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                control.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window regains focus, for example after a dialog or another app.
        if (hasFocus) pantallaCompleta();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; the activity handles it only at the first page.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // Cookies are written to storage on resume and again on pause.
        CookieManager.getInstance().flush();
        // Runs when the user returns from the unknown-sources screen; if permission is still
        // missing the page gets -1.
        if (apkPendiente != null) {
            String url = apkPendiente;
            apkPendiente = null;
            if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                avisarWeb(-1);
            } else {
                bajar(url);
            }
        }
    }

    @Override
    protected void onPause() {
        web.onPause();
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle salida) {
        super.onSaveInstanceState(salida);
        // Stores the WebView history so onCreate can restore it.
        web.saveState(salida);
    }

    /** Funciones expuestas a la página web como CancionNativa. */
    private class Puente {
        @JavascriptInterface
        public void orientacion(final String valor) {
            // Bridge calls arrive on a WebView background thread, so orientation changes move to
            // the main thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    // "horizontal" selects sensor landscape and "vertical" portrait; any other
                    // value, null included, lets the system choose.
                    setRequestedOrientation(
                            "horizontal".equals(valor) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                    : "vertical".equals(valor) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                    : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            });
        }

        @JavascriptInterface
        public void actualizar(final String url) {
            // On the main thread, the bajando check and apkPendiente always run in order with
            // onResume and onNewIntent.
            runOnUiThread(new Runnable() {
                public void run() {
                    empezarActualizacion(url);
                }
            });
        }

        @JavascriptInterface
        public int version() {
            // Returns the build's version code as a plain int the page reads synchronously.
            return BuildConfig.VERSION_CODE;
        }
    }
}
