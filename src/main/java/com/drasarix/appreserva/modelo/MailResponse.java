package com.drasarix.appreserva.modelo;

/**
 * Same fields, keys and accessors as LoginResponse, kept as a separate type. Nothing here reads
 * JSON, so the setters are the only way values get in.
 */
public class MailResponse {
	public static String campoError = "error";
	public static String campoCorreo = "correo";
	public static String campoCobro = "cobro";

	protected String error;

	protected Correo correo;

	protected Cobro cobro;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Correo getCorreo() {
		return correo;
	}

	public void setCorreo(Correo correo) {
		this.correo = correo;
	}

	public Cobro getCobro() {
		return cobro;
	}

	public void setCobro(Cobro cobro) {
		this.cobro = cobro;
	}

}
