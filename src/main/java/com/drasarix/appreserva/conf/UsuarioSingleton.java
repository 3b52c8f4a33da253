/*
 * Holds the logged-in user's session in one process-wide instance: the password hash and language,
 * the chosen layout, the user's lodgings and states with the current filter picks, unread request
 * ids, two notification values, marker flags with their Sinc counterparts, reply addresses and the
 * enabled modules. getInstance creates the object on first use with every default in place.
 * remove() discards it, so the next getInstance starts again from a fresh object with id 0. The
 * lists are handed out by reference and are filled and emptied in place by callers. Nothing here
 * synchronizes access.
 */
package com.drasarix.appreserva.conf;

import com.drasarix.appreserva.modelo.Alojamiento;
import com.drasarix.appreserva.modelo.Estado;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory state of the logged-in user. UsuarioConfiguracionSingleton loads it; remove() drops it
 * on logout. An id of 0 means there is no session.
 */
public class UsuarioSingleton {
	/**
	 * Static, so the state outlives any single screen and lasts as long as the process.
	 */
	private static UsuarioSingleton instance = null;

	public static UsuarioSingleton getInstance() {
		// Also runs on the first call after remove(), which is how a new login gets clean state.
		if (instance == null) {
			instance = new UsuarioSingleton();
		}
		return(instance);
	}

	public static void remove() {
		// References taken before this call still point at the old object and keep its values;
		// only later getInstance calls see the new one.
		instance = null;
	}

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private UsuarioSingleton() {}

	/**
	 * Alojamiento and Novedad copy this id into each object they parse, so they must be parsed
	 * after setId, or they carry 0.
	 */
	private int id = 0;
	// md5 of the password, as stored in app_usuario and sent to the server
	private String pwd;
	// "es", "cat" or "en"
	private String idioma = "es";
	// true phone, false tablet, null not chosen yet
	private Boolean versionMovil = null;

	/**
	 * No setter: the list is filled and cleared through the reference getAlojamientos returns.
	 */
	private List<Alojamiento> alojamientos = new ArrayList<Alojamiento>();
	// null = all lodgings
	private Alojamiento alojamientoSeleccionado = null;
	/**
	 * Filled and cleared in place through getEstados, as with alojamientos.
	 */
	private List<Estado> estados = new ArrayList<Estado>();
	// null = all states
	private Estado estadoSeleccionado = null;
	// ids of the unread requests
	private List<Integer> solicitudesNoLeidas = new ArrayList<Integer>();
	private int mostrarNotificacionNovedades = 0;
	private int mostrarNotificacionSolicitudesNuevas = 0;

	/**
	 * Each marker flag and its Sinc counterpart are set separately; nothing here keeps the two in
	 * step.
	 */
	private boolean diaSalidaMarcado = false;
	private boolean diaSalidaMarcadoSinc = false;
	private boolean pendienteSenalMarcado = false;
	private boolean pendienteSenalMarcadoSinc = false;
	/**
	 * Both addresses stay null, not "", until set, so callers must test for null before using
	 * them.
	 */
	private String emailRespuesta = null;
	private String emailReply = null;

	/**
	 * All module flags start false, so a fresh instance, including one after remove(), shows no
	 * module enabled until they are set.
	 */
	private boolean hayModulos = false;
	private boolean hayQueActualizarVersion = false;
	private boolean modCalendario = false;
	private boolean modComunicaciones = false;
	private boolean modCobrosBasico = false;
	private boolean modCobrosOnline = false;
	private boolean modCobrosOnlineNoCreado = false;
	private boolean modCobrosOnlineCaducado = false;
	private boolean modSolicitudes = false;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }
	public String getIdioma() { return idioma; }
	public void setIdioma(String idioma) { this.idioma = idioma; }
	/**
	 * Until a layout is chosen, the phone layout is assumed.
	 */
	public boolean getVersionMovil() { return versionMovil == null || versionMovil; }
	/**
	 * Returns the raw value, so a caller can tell "not chosen yet" (null) apart from a chosen
	 * phone layout; getVersionMovil returns true for both.
	 */
	public Boolean getVersionMovilNULL() { return versionMovil; }
	/**
	 * Takes a primitive, so once a layout is set the value cannot go back to null except through
	 * remove().
	 */
	public void setVersionMovil(boolean versionMovil) { this.versionMovil = versionMovil; }

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Alojamiento> getAlojamientos() { return alojamientos; }
	public Alojamiento getAlojamientoSeleccionado() { return alojamientoSeleccionado; }
	/**
	 * Not checked against getAlojamientos; any object, or null, is accepted.
	 */
	public void setAlojamientoSeleccionado(Alojamiento alojamientoSeleccionado) { this.alojamientoSeleccionado = alojamientoSeleccionado; }
	public List<Estado> getEstados() { return estados; }
	public Estado getEstadoSeleccionado() { return estadoSeleccionado; }
	public void setEstadoSeleccionado(Estado estadoSeleccionado) { this.estadoSeleccionado = estadoSeleccionado; }
	/**
	 * Live list of Integer: to drop an id, call remove(Integer.valueOf(id)), because remove(int)
	 * removes by index.
	 */
	public List<Integer> getSolicitudesNoLeidas() { return solicitudesNoLeidas; }
	public int getMostrarNotificacionNovedades() { return mostrarNotificacionNovedades; }
	public void setMostrarNotificacionNovedades(int mostrarNotificacionNovedades) { this.mostrarNotificacionNovedades = mostrarNotificacionNovedades; }
	public int getMostrarNotificacionSolicitudesNuevas() { return mostrarNotificacionSolicitudesNuevas; }
	public void setMostrarNotificacionSolicitudesNuevas(int mostrarNotificacionSolicitudesNuevas) { this.mostrarNotificacionSolicitudesNuevas = mostrarNotificacionSolicitudesNuevas; }

	public boolean isDiaSalidaMarcado() { return diaSalidaMarcado; }
	public void setDiaSalidaMarcado(boolean diaSalidaMarcado) { this.diaSalidaMarcado = diaSalidaMarcado; }
	public boolean isDiaSalidaMarcadoSinc() { return diaSalidaMarcadoSinc; }
	public void setDiaSalidaMarcadoSinc(boolean diaSalidaMarcadoSinc) { this.diaSalidaMarcadoSinc = diaSalidaMarcadoSinc; }
	public boolean isPendienteSenalMarcado() { return pendienteSenalMarcado; }
	public void setPendienteSenalMarcado(boolean pendienteSenalMarcado) { this.pendienteSenalMarcado = pendienteSenalMarcado; }
	public boolean isPendienteSenalMarcadoSinc() { return pendienteSenalMarcadoSinc; }
	public void setPendienteSenalMarcadoSinc(boolean pendienteSenalMarcadoSinc) { this.pendienteSenalMarcadoSinc = pendienteSenalMarcadoSinc; }
	public String getEmailRespuesta() { return emailRespuesta; }
	public void setEmailRespuesta(String emailRespuesta) { this.emailRespuesta = emailRespuesta; }
	public String getEmailReply() { return emailReply; }
	public void setEmailReply(String emailReply) { this.emailReply = emailReply; }

	public boolean isHayModulos() { return hayModulos; }
	public void setHayModulos(boolean hayModulos) { this.hayModulos = hayModulos; }
	public boolean isHayQueActualizarVersion() { return hayQueActualizarVersion; }
	public void setHayQueActualizarVersion(boolean hayQueActualizarVersion) { this.hayQueActualizarVersion = hayQueActualizarVersion; }
	public boolean isModCalendario() { return modCalendario; }
	public void setModCalendario(boolean modCalendario) { this.modCalendario = modCalendario; }
	public boolean isModComunicaciones() { return modComunicaciones; }
	public void setModComunicaciones(boolean modComunicaciones) { this.modComunicaciones = modComunicaciones; }
	public boolean isModCobrosBasico() { return modCobrosBasico; }
	public void setModCobrosBasico(boolean modCobrosBasico) { this.modCobrosBasico = modCobrosBasico; }
	public boolean isModCobrosOnline() { return modCobrosOnline; }
	public void setModCobrosOnline(boolean modCobrosOnline) { this.modCobrosOnline = modCobrosOnline; }
	public boolean isModCobrosOnlineNoCreado() { return modCobrosOnlineNoCreado; }
	public void setModCobrosOnlineNoCreado(boolean modCobrosOnlineNoCreado) { this.modCobrosOnlineNoCreado = modCobrosOnlineNoCreado; }
	public boolean isModCobrosOnlineCaducado() { return modCobrosOnlineCaducado; }
	public void setModCobrosOnlineCaducado(boolean modCobrosOnlineCaducado) { this.modCobrosOnlineCaducado = modCobrosOnlineCaducado; }
	public boolean isModSolicitudes() { return modSolicitudes; }
	public void setModSolicitudes(boolean modSolicitudes) { this.modSolicitudes = modSolicitudes; }
}
