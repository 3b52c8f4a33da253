package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.utils.TimeUtils;

import java.util.Date;

/**
 * Sync state of a user, one row per user. estado: 0 failed or in progress, 1 resent, 2 finished.
 * inicial 1 asks for the full data set. error and reenviado are not stored: error 0 is ok, other
 * codes are shown by SincTask, and reenviado tells that the server asked to send the changes
 * again.
 */
public class Sinc {
	public static String nombre_tabla = "app_sinc";
	public static String campoUsuarioId = "n_usuario_id";
	public static String campoClave = "v_clave";
	public static String campoEstado = "n_estado";
	public static String campoInicial = "n_inicial";
	public static String campoFecha = "d_fecha";

	private int usuario;
	private String clave = "";
	private int estado;
	private int inicial;
	/**
	 * A new Sinc holds the time it was created, so a first sync, which sets no date, still
	 * stores one in the NOT NULL d_fecha column.
	 */
	private Date fecha = TimeUtils.getDateSinc();
	private int error;
	private boolean reenviado = false;

	public Sinc() {}

	public int getUsuario() { return usuario; }
	public void setUsuario(int usuario) { this.usuario = usuario; }
	public String getClave() { return clave; }
	public void setClave(String clave) { this.clave = clave; }
	public int getEstado() { return estado; }
	public void setEstado(int estado) { this.estado = estado; }
	public int getInicial() { return inicial; }
	public void setInicial(int inicial) { this.inicial = inicial; }
	public Date getFecha() { return fecha; }
	public void setFecha(Date fecha) { this.fecha = fecha; }
	public int getError() { return error; }
	public void setError(int error) { this.error = error; }
	public boolean isReenviado() { return reenviado; }
	public void setReenviado(boolean reenviado) { this.reenviado = reenviado; }
}
