/*
 * Stand-in for the app's back-end, written here (not the maker's server): a small HTTP server on
 * 127.0.0.1 that answers the .php services utils/Datasource posts to (form field json=<JSON>),
 * serves /adjuntos/<file> and the payment pages that mails link to. Point the app at it with the
 * system property appreserva.servidor = url. It keeps everything in memory (store).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Backend {

    /** One service: answers the request's JSON with a JSON reply. */
    interface Servicio {
        JSONObject atender(JSONObject pedido) throws Exception;
    }

    public final Store store = new Store();
    /** Base URL, "http://127.0.0.1:<port>", the value for appreserva.servidor. */
    public final String url;
    private final HttpServer server;
    private final Map<String, Servicio> servicios = new HashMap<String, Servicio>();

    private Backend(int puerto) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        servicios.put("loginService.php", new LoginService(store));
        servicios.put("sincService.php", new SincService(store));
        servicios.put("modService.php", new ModService(store));
        servicios.put("confService.php", new ConfService(store));
        servicios.put("alojService.php", new AlojService(store));
        servicios.put("tipoCobroService.php", new TipoCobroService(store));
        servicios.put("mailService.php", new MailService(store, this));
        servicios.put("sincCalendarios.php", new SincCalendarios(store));
        server.createContext("/servicios/", this::servicio);
        server.createContext("/adjuntos/", this::adjunto);
        server.createContext("/pago.php", this::pago);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1 on a free port. */
    public static Backend start() throws IOException {
        return new Backend(0);
    }

    public void stop() {
        server.stop(0);
    }

    /** The payment page that a mail's [HREF_PAGO] becomes. */
    String paginaPago(String key) {
        return url + "/pago.php?key=" + key;
    }

    private void servicio(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Servicio s = servicios.get(path.substring(path.lastIndexOf('/') + 1));
        if (s == null) {
            responder(ex, 404, "text/plain", "no such service".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject respuesta;
        try {
            // The app's form is url-encoded in ISO-8859-1 (UrlEncodedFormEntity without a charset).
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String json = "{}";
            for (String par : cuerpo.split("&")) {
                if (par.startsWith("json=")) {
                    json = URLDecoder.decode(par.substring(5), StandardCharsets.ISO_8859_1);
                }
            }
            synchronized (store) {
                respuesta = s.atender(new JSONObject(json));
            }
        } catch (Exception e) {
            e.printStackTrace();
            respuesta = Store.obj("error", 1);
        }
        responder(ex, 200, "application/json; charset=UTF-8", ascii(respuesta.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private void adjunto(HttpExchange ex) throws IOException {
        String nombre = ex.getRequestURI().getPath().substring("/adjuntos/".length());
        byte[] datos;
        synchronized (store) {
            datos = store.adjuntos.get(nombre);
        }
        if (datos == null) {
            responder(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            responder(ex, 200, "application/octet-stream", datos);
        }
    }

    private void pago(HttpExchange ex) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String key = query.startsWith("key=") ? query.substring(4) : "";
        String html = "not found";
        int estado = 404;
        synchronized (store) {
            for (JSONObject c : store.cobro.filas) {
                if (c.optString("v_key").equals(key)) {
                    html = "<html><body><p>" + c.optString("v_concepto") + "</p><p>" + c.optDouble("n_importe")
                            + "</p><p>n_estado " + c.optInt("n_estado") + "</p></body></html>";
                    estado = 200;
                }
            }
        }
        responder(ex, estado, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    /** JSON with every non-ASCII character as a \\uXXXX escape, whatever charset the client assumes. */
    static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
