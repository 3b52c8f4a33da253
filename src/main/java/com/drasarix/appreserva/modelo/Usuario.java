package com.drasarix.appreserva.modelo;

/**
 * Local user account. password holds the MD5 hex that is stored and sent to the server. error is
 * the login error code (0 none, 3 offline) and existe tells that the login matched the local
 * database. alta and activo are only written by UsuarioDB.
 */
public class Usuario {
	public static String nombre_tabla = "app_usuario";
	public static String campoId = "n_id";
	public static String campoEmail = "v_email";
	public static String campoPassword = "v_password";
	public static String campoAlta = "d_alta";
	public static String campoActivo = "n_activo";

	private int id;
	private String email = "";
	private String password = "";
	private int error;
	private boolean existe = false;

	public Usuario() {}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public int getError() { return error; }
	public void setError(int error) { this.error = error; }
	public boolean isExiste() { return existe; }
	public void setExiste(boolean existe) { this.existe = existe; }
}
