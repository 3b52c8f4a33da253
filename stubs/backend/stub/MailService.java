/*
 * Stand-in for the app's back-end, written here (not the maker's server): mailService.php. It
 * sends no real mail (it stands in for the mail server): it keeps the mail as a correo row, the
 * picked file (adjunto2, Base64) under /adjuntos/, and for a payment request (conPago) a cobro with
 * its key, the mail's [HREF_PAGO] becoming that payment's page; with guardarPlantilla it keeps the
 * mail as one of the user's templates. The reply carries the correo, the cobro and the template rows.
 * Payment links need "Cobros básico" (6) or "Cobros online" (2).
 * Errors ("error" is a string): "1" bad usuarioId/password, "0" unknown reservation/request or
 * missing data, "2" payment link without module 6 or 2.
 */
package stub;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

class MailService implements Backend.Servicio {

    private final Store store;
    private final Backend backend;

    MailService(Store store, Backend backend) {
        this.store = store;
        this.backend = backend;
    }

    public JSONObject atender(JSONObject p) throws Exception {
        Store.Usuario u = store.usuario(p);
        if (u == null) {
            return Store.obj("error", "1");
        }
        int objetoId = p.optInt("objetoId");
        int tipoObjeto = p.optInt("tipoObjeto");
        JSONObject objeto = (tipoObjeto == 0 ? store.reserva : store.solicitud).buscar(objetoId);
        boolean conPago = p.optString("conPago").equals("si");
        double importe = 0;
        try {
            importe = Double.parseDouble(p.optString("importe").trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            importe = 0;
        }
        boolean conPlantilla = p.optString("guardarPlantilla").equals("si");
        if (objeto == null || objeto.optInt("_u") != u.id || tipoObjeto > 1 || conPago && !(importe > 0)
                || conPlantilla && p.optString("nombrePlantilla").trim().isEmpty()) {
            return Store.obj("error", "0");
        }
        if (conPago && !store.moduloActivo(u.id, 6) && !store.moduloActivo(u.id, 2)) {
            return Store.obj("error", "2");
        }
        String ahora = Store.ahora();
        int correoId = store.correo.nuevoId();
        String adjunto2 = "";
        if (!p.optString("adjunto2").isEmpty()) {
            adjunto2 = "correo" + correoId + "." + p.optString("adjunto2Ext", "dat");
            store.adjuntos.put(adjunto2, Base64.getMimeDecoder().decode(p.getString("adjunto2")));
        }
        String mensaje = p.optString("mensaje");
        JSONObject respuesta = new JSONObject();
        JSONObject cobro = null;
        if (conPago) {
            String key = Store.nuevaClave();
            mensaje = mensaje.replace("[HREF_PAGO]", backend.paginaPago(key));
            cobro = Store.fila(Store.obj("n_id", store.cobro.nuevoId(), "v_key", key, "n_reserva_id", objetoId,
                    "n_correo_id", correoId, "v_email", p.optString("para"), "v_asunto", p.optString("asunto"),
                    "v_mensaje", html(mensaje), "v_concepto", p.optString("concepto"), "n_importe", importe,
                    "n_estado", 0, "n_tipo_cobro", 0, "d_fecha_alta", ahora), Store.COBRO);
            respuesta.put("cobro", Store.publica(store.cobro.guardar(u.id, cobro)));
        }
        JSONObject correo = Store.fila(Store.obj("n_id", correoId, "n_usuario_id", u.id, "n_objeto_id", objetoId,
                "n_tipo_objeto", tipoObjeto, "v_para", p.optString("para"), "v_para_cc", p.optString("paraCC"),
                "v_para_bcc", p.optString("paraBCC"), "v_asunto", p.optString("asunto"), "v_mensaje", html(mensaje),
                "d_fecha", ahora, "n_tipo", 1, "v_plantilla", p.optString("plantillaNombre"),
                "v_adjunto1", p.optString("adjunto1"), "v_adjunto2", adjunto2,
                "n_cobro_id", cobro != null ? cobro.getInt("n_id") : 0), Store.CORREO);
        respuesta.put("correo", Store.publica(store.correo.guardar(u.id, correo)));
        if (conPlantilla) {
            JSONObject plantilla = Store.fila(Store.obj("n_id", store.plantilla.nuevoId(), "n_usuario_id", u.id,
                    "v_nombre", p.optString("nombrePlantilla").trim(), "n_tipo_objeto", tipoObjeto,
                    "v_asunto", p.optString("asunto"), "v_mensaje", p.optString("mensaje"),
                    "v_adjunto", adjunto2.isEmpty() ? p.optString("adjunto1") : adjunto2), Store.PLANTILLA);
            JSONObject usuarioPlantilla = Store.obj("n_usuario_id", u.id, "n_plantilla_id", plantilla.getInt("n_id"), "n_baja", 0);
            respuesta.put("plantilla", new JSONArray().put(Store.publica(store.plantilla.guardar(u.id, plantilla))));
            respuesta.put("usuario_plantilla",
                    new JSONArray().put(Store.publica(store.usuarioPlantilla.guardar(u.id, usuarioPlantilla))));
        }
        return respuesta;
    }

    /** The mail body as the HTML the mail carries: the app's line breaks become <br/>. */
    private static String html(String texto) {
        return texto.replace("\r\n", "\n").replace("\n", "<br/>");
    }
}
