/*
 * Holds one email record: the object it belongs to and that object's type, the to/cc/bcc lists,
 * subject, body, date, a type code, a template, two attachments, and a cobro id. It is only read
 * from JSON, and the user id comes from UsuarioSingleton instead of the payload. Defaults are set
 * before parsing so that a stopped parse still leaves a date and type 1.
 */
package com.drasarix.appreserva.modelo;

import android.util.Log;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.TimeUtils;
import com.drasarix.appreserva.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Correo {
    public static String nombre_tabla = "app_correo";
    public static String campoId = "n_id";
    /**
     * Not read by the JSON constructor; usuario comes from the singleton instead.
     */
    public static String campoUsuarioId = "n_usuario_id";
    public static String campoObjetoId = "n_objeto_id";
    public static String campoTipoObjeto = "n_tipo_objeto";
    public static String campoPara = "v_para";
    public static String campoParaCC = "v_para_cc";
    public static String campoParaBCC = "v_para_bcc";
    public static String campoAsunto = "v_asunto";
    public static String campoMensaje = "v_mensaje";
    public static String campoFecha = "d_fecha";
    public static String campoTipo  = "n_tipo";
    public static String campoPlantilla = "v_plantilla";
    public static String campoAdjunto1 = "v_adjunto1";
    public static String campoAdjunto2 = "v_adjunto2";
    public static String campoCobroId = "n_cobro_id";


    private int id;
    private int usuario;
    private int objeto;
    /**
     * Starts at 0 when the key is never reached.
     */
    private int tipoObjeto = 0;
    private String para = "";
    private String paraCC = "";
    private String paraBCC = "";
    private String asunto = "";
    private String mensaje = "";
    /**
     * This initialiser runs when each object is created, so both constructors start with the
     * current sync time before any parsed date replaces it.
     */
    private Date fecha = TimeUtils.getDateSinc();
    private int tipo;
    private String plantilla = "";
    private String adjunto1 = "";
    private String adjunto2 = "";
    private int cobro;

    /**
     * Both constructors start tipo at 1, which a parsed n_tipo overrides.
     */
    public Correo() { tipo = 1; }

    public Correo(JSONObject jsonObject) {
        // This is set before the try, so if a key before n_tipo is missing the type stays 1
        // instead of 0.
        tipo = 1;

        try {
            id = Utils.stringToInt(jsonObject.getString(campoId));
            // Taken from the logged-in user, not the JSON, so an object parsed from another user's
            // data is still assigned to the current user.
            usuario     = UsuarioSingleton.getInstance().getId();
            objeto      = Utils.stringToInt(jsonObject.getString(campoObjetoId));
            tipoObjeto  = Utils.stringToInt(jsonObject.getString(campoTipoObjeto));
            para        = Utils.JSONString(jsonObject.getString(campoPara));
            paraCC      = Utils.JSONString(jsonObject.getString(campoParaCC));
            paraBCC = Utils.JSONString(jsonObject.getString(campoParaBCC));
            asunto      = Utils.JSONString(jsonObject.getString(campoAsunto));
            mensaje     = Utils.JSONString(jsonObject.getString(campoMensaje));
            // This overwrites the initialiser's timestamp; if an earlier key is missing it is
            // never reached and the creation-time value remains.
            fecha       = Utils.stringToDate(jsonObject.getString(campoFecha));
            tipo        = Utils.stringToInt(jsonObject.getString(campoTipo));
            plantilla   = Utils.JSONString(jsonObject.getString(campoPlantilla));
            adjunto1   = Utils.JSONString(jsonObject.getString(campoAdjunto1));
            adjunto2    = Utils.JSONString(jsonObject.getString(campoAdjunto2));
            // The last key read; if it is missing, all the fields above are already filled and
            // cobro stays 0.
            cobro       =Utils.stringToInt(jsonObject.getString(campoCobroId));
        }
        catch (JSONException e) {
            // The message is logged under the tag "error" and the object is returned partly
            // filled.
            Log.e("error", e.getMessage());
        }
    }


    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getUsuario() { return usuario;   }
    public void setUsuario(int usuario) { this.usuario = usuario;  }
    public int getObjeto() {  return objeto;  }
    public void setObjeto(int objeto) { this.objeto = objeto; }
    public int getTipoObjeto() {    return tipoObjeto;  }
    public void setTipoObjeto(int tipoObjeto) {    this.tipoObjeto = tipoObjeto;  }

    public String getPara() {  return para;   }
    public void setPara(String para) {  this.para = para;   }
    public String getParaCC() { return paraCC;  }
    public void setParaCC(String paraCC) { this.paraCC = paraCC;    }
    public String getParaBCC() {  return paraBCC;  }
    public void setParaBCC(String paraBCC) {  this.paraBCC = paraBCC;   }
    public String getAsunto() { return asunto;  }
    public void setAsunto(String asunto) { this.asunto = asunto;  }
    public String getMensaje() { return mensaje;  }
    public void setMensaje(String mensaje) { this.mensaje = mensaje;  }
    public Date getFecha() {   return fecha;  }
    public void setFecha(Date fecha) {  this.fecha = fecha;  }
    public int getTipo() { return tipo;  }

    public void setTipo(int tipo) { this.tipo = tipo;  }
    public String getPlantilla() { return plantilla; }

    public void setPlantilla(String plantilla) {   this.plantilla = plantilla; }
    public String getAdjunto1() { return adjunto1;  }
    public void setAdjunto1(String adjunto) { this.adjunto1 = adjunto;  }
    public String getAdjunto2() {    return adjunto2;  }
    public void setAdjunto2(String adjunto) {  this.adjunto2 = adjunto;   }
    public int getCobro() { return cobro; }
    public void setCobro(int cobro) { this.cobro = cobro; }
}
