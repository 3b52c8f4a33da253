/*
 * Holds one charge record: a key, the reserva and correo ids, email text, a concept, an amount, a
 * state, a type code, and the dates it was created and paid. It can only be read from JSON; there
 * is no toJSON. The linked TipoCobro, Reserva and Correo objects are never filled from JSON. They
 * stay null until the setters attach them, separately from the matching int ids.
 */
package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Cobro {
    public static String nombre_tabla = "app_cobro";
    public static String campoId = "n_id";
    public static String campoKey = "v_key";
    public static String campoReservaId = "n_reserva_id";
    public static String campoCorreoId = "n_correo_id";
    public static String campoEmail = "v_email";
    public static String campoAsunto = "v_asunto";
    public static String campoMensaje = "v_mensaje";
    public static String campoConcepto = "v_concepto";
    public static String campoImporte = "n_importe";
    public static String campoEstado = "n_estado";
    public static String campoTipoCobro = "n_tipo_cobro";
    public static String campoFechaAlta = "d_fecha_alta";
    public static String campoFechaPago = "d_fecha_pago";
    private int id;
    /**
     * String fields start as empty strings, so an object from the no-arg constructor or a stopped
     * parse gives "" instead of null for text that was never set.
     */
    private String key = "";
    private int reserva;
    private int correo;
    private String email = "";
    private String asunto = "";
    private String mensaje = "";
    private String concepto = "";
    /**
     * The amount is a double and is parsed by Utils.stringToDouble, not stringToInt.
     */
    private double importe;
    private int estado;
    private int tipoCobro;
    private Date fechaAlta;
    private Date fechaPago;
    /**
     * These references are independent of the reserva, correo and tipoCobro ints; setting one does
     * not update the other.
     */
    private TipoCobro tipoCobroObj;
    private Reserva reservaObj;
    private Correo correoObj;

    /**
     * Leaves the numbers at 0, the strings empty, and both dates and all three linked objects
     * null.
     */
    public Cobro() {}

    /**
     * Keys are read in the order listed. The first missing key throws, and everything after it
     * keeps its default; for example, a missing v_email leaves email, asunto, mensaje, concepto,
     * importe, estado, tipoCobro and both dates unset.
     */
    public Cobro(JSONObject jsonObject) {
        try {
            id = Utils.stringToInt(jsonObject.getString(campoId));
            key = Utils.JSONString(jsonObject.getString(campoKey));
            reserva = Utils.stringToInt(jsonObject.getString(campoReservaId));
            correo = Utils.stringToInt(jsonObject.getString(campoCorreoId));
            email = Utils.JSONString(jsonObject.getString(campoEmail));
            asunto = Utils.JSONString(jsonObject.getString(campoAsunto));
            mensaje = Utils.JSONString(jsonObject.getString(campoMensaje));
            concepto = Utils.JSONString(jsonObject.getString(campoConcepto));
            importe = Utils.stringToDouble(jsonObject.getString(campoImporte));
            estado = Utils.stringToInt(jsonObject.getString(campoEstado));
            tipoCobro = Utils.stringToInt(jsonObject.getString(campoTipoCobro));
            fechaAlta = Utils.stringToDate(jsonObject.getString(campoFechaAlta));
            // fechaPago is read last, so a missing pay-date key still leaves every other field
            // filled.
            fechaPago = Utils.stringToDate(jsonObject.getString(campoFechaPago));
        } catch (JSONException e) {

        }
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key;}
    public int getReserva() { return reserva; }
    public void setReserva(int reserva) { this.reserva = reserva; }
    public int getCorreo() { return correo; }
    public void setCorreo(int correo) { this.correo = correo; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getAsunto() { return asunto; }
    public void setAsunto(String asunto) { this.asunto = asunto; }
    public String getMensaje() { return mensaje; }
    public void setMensaje(String mensaje) { this.mensaje = mensaje; }
    public String getConcepto() { return concepto; }
    public void setConcepto(String concepto) { this.concepto = concepto; }
    public double getImporte() { return importe; }
    public void setImporte(double importe) { this.importe = importe; }
    public int getEstado() { return estado; }
    public void setEstado(int estado) { this.estado = estado; }
    public int getTipoCobro() { return tipoCobro; }
    public void setTipoCobro(int tipoCobro) { this.tipoCobro = tipoCobro; }
    public Date getFechaAlta() { return fechaAlta; }
    public void setFechaAlta(Date fechaAlta) { this.fechaAlta = fechaAlta; }
    public Date getFechaPago() { return fechaPago;  }
    public void setFechaPago(Date fechaPago) { this.fechaPago = fechaPago; }
    public TipoCobro getTipoCobroObj() { return tipoCobroObj; }
    public void setTipoCobroObj(TipoCobro tipoCobro) { this.tipoCobroObj = tipoCobro; }
    public Reserva getReservaObj() { return reservaObj; }
    public void setReservaObj(Reserva reserva) { this.reservaObj = reserva; }
    public Correo getCorreoObj() { return correoObj; }
    public void setCorreoObj(Correo correo) { this.correoObj = correo; }
}
