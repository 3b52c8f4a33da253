/*
 * Holds one payment method record: a numeric type, bank transfer data, a payment time limit, a
 * PayPal customer, the Sermepa-related fields and an active flag. Instances come either from the
 * no-arg constructor with defaults or from a JSON row. There is no serializer here, so the key
 * constants serve only the JSON constructor and any outside code that uses them.
 */
package com.drasarix.appreserva.modelo;

import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class TipoCobro{
	public static String nombre_tabla = "app_tipo_cobro";					//Nombre de la tabla en BD
	public static String campoId = "n_id";									//Identificador
	public static String campoUsuarioId = "n_usuario_id";					//Usuario propietario del registro
	public static String campoTipo = "n_tipo";								//Tipo de cobro. Ej: Cuenta bancaria, Paypal,...
	public static String campoIban = "v_iban";								//IBAN
	public static String campoBanco = "v_banco";							//Nombre del banco
	public static String campoBeneficiario = "v_beneficiario";				//Nombre del propietario de la cuenta
	public static String campoTiempoMaximo = "n_tiempo_maximo";				//Tiempo para el pago
	public static String campoPaypalCustomer = "v_paypal_customer";			//Customer
	public static String campoBancoSermepa = "n_banco_sermepa";				//Banco para el sistema de Sermepa
	public static String campoCodigoFUC = "v_codigoFUC";
	public static String campoClave = "v_clave";
	public static String campoCurrency = "v_currency";
	public static String campoActivo = "n_activo";
	
	private int id;
	private int usuario;
	/**
	 * A new record starts with type 1 and tiempoMaximo 0. Text fields start empty rather than
	 * null.
	 */
	private int tipo = 1;
	private String iban = "";
	private String banco = "";
	private String beneficiario = "";
	private int tiempoMaximo = 0;
	private String paypalCustomer = "";
	private int bancoSermepa;
	private String codigoFUC = "";
	private String clave = "";
	private String currency = "";
	private int activo;
	
	
	/**
	 * Leaves id and usuario at 0. The owner is not taken from the singleton here, unlike in the
	 * JSON constructor.
	 */
	public TipoCobro() {
		super();
	}

	/**
	 * id comes from n_id, but usuario is taken from the user singleton; n_usuario_id is never
	 * read. Because usuario is assigned after id, a missing n_id throws first and leaves usuario
	 * at 0 as well. Every other key is required. The first missing one throws a JSONException,
	 * which is caught with no action, so later fields keep their defaults (tipo 1, empty strings).
	 */
	public TipoCobro(JSONObject jsonObject) {
		try {
			this.id = Utils.stringToInt(jsonObject.getString(campoId));
			usuario = UsuarioSingleton.getInstance().getId();
			tipo = Utils.stringToInt(jsonObject.getString(campoTipo));
			iban = Utils.JSONString(jsonObject.getString(campoIban));
			banco = Utils.JSONString(jsonObject.getString(campoBanco));
			beneficiario = Utils.JSONString(jsonObject.getString(campoBeneficiario));
			tiempoMaximo = Utils.stringToInt(jsonObject.getString(campoTiempoMaximo));
			paypalCustomer = Utils.JSONString(jsonObject.getString(campoPaypalCustomer));
			// n_banco_sermepa is kept as an int. The neighbouring Sermepa-related values
			// codigoFUC, clave and currency are kept as text.
			bancoSermepa = Utils.stringToInt(jsonObject.getString(campoBancoSermepa));
			codigoFUC = Utils.JSONString(jsonObject.getString(campoCodigoFUC));
			clave = Utils.JSONString(jsonObject.getString(campoClave));
			currency = Utils.JSONString(jsonObject.getString(campoCurrency));
			// n_activo is kept as the raw int rather than turned into a boolean.
			activo = Utils.stringToInt(jsonObject.getString(campoActivo));
		} catch (JSONException e) { }
			}
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getUsuario() {
		return usuario;
	}
	
	public void setUsuario(int usuario) {
		this.usuario = usuario;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public String getIban() {
		return iban;
	}

	public void setIban(String iban) {
		this.iban = iban;
	}

	public String getBanco() {
		return banco;
	}

	public void setBanco(String banco) {
		this.banco = banco;
	}

	public String getBeneficiario() {
		return beneficiario;
	}

	public void setBeneficiario(String beneficiario) {
		this.beneficiario = beneficiario;
	}

	public int getTiempoMaximo() {
		return tiempoMaximo;
	}

	public void setTiempoMaximo(int tiempoMaximo) {
		this.tiempoMaximo = tiempoMaximo;
	}

	public String getPaypalCustomer() {
		return paypalCustomer;
	}

	public void setPaypalCustomer(String paypalCustomer) {
		this.paypalCustomer = paypalCustomer;
	}

	public int getBancoSermepa() {
		return bancoSermepa;
	}

	public void setBancoSermepa(int bancoSermepa) {
		this.bancoSermepa = bancoSermepa;
	}

	public String getCodigoFUC() {
		return codigoFUC;
	}

	public void setCodigoFUC(String codigoFUC) {
		this.codigoFUC = codigoFUC;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Despite the is prefix, this returns the stored int from n_activo, so callers must compare
	 * the value themselves.
	 */
	public int isActivo() {
		return activo;
	}

	public void setActivo(int activo) {
		this.activo = activo;
	}
	
	
}
