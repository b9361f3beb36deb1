/*
 * Sustituto del servidor web del juego (melodia.example), que estas máquinas no tienen:
 * sirve por HTTPS, en 127.0.0.1, los archivos de una carpeta (solo GET; 404 para lo demás),
 * con el certificado autofirmado para melodia.example de un almacén PKCS12.
 * Uso: java stubs/melodia/ServidorMelodia.java CARPETA PUERTO ALMACEN CLAVE
 */
package melodia;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorMelodia {
    private ServidorMelodia() {
    }

    public static HttpsServer iniciar(Path carpeta, int puerto, String almacen, String clave) throws Exception {
        KeyStore claves = KeyStore.getInstance("PKCS12");
        try (FileInputStream entrada = new FileInputStream(almacen)) {
            claves.load(entrada, clave.toCharArray());
        }
        KeyManagerFactory gestor = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestor.init(claves, clave.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(gestor.getKeyManagers(), null, null);

        final Path raiz = carpeta.toAbsolutePath().normalize();
        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/", intercambio -> {
            Path archivo = raiz.resolve(intercambio.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(intercambio.getRequestMethod()) || !archivo.startsWith(raiz)
                    || !Files.isRegularFile(archivo)) {
                intercambio.sendResponseHeaders(404, -1);
            } else {
                intercambio.sendResponseHeaders(200, Files.size(archivo));
                try (OutputStream salida = intercambio.getResponseBody()) {
                    Files.copy(archivo, salida);
                }
            }
            intercambio.close();
        });
        servidor.start();
        return servidor;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer servidor = iniciar(Paths.get(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("https://melodia.example:" + servidor.getAddress().getPort() + "/");
    }
}
