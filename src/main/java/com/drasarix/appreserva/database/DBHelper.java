/*
 * Builds and maintains the app's local SQLite database through Android's SQLiteOpenHelper.
 * onCreate creates every table, inserts the seed rows and adds the delete triggers, and onUpgrade
 * brings older database files up to DATABASE_VERSION. Three AFTER DELETE triggers copy the keys of
 * deleted clients, reservations and accommodation-reservation links into app_delete, each tagged
 * with its own n_tipo. Two lists filled by the constructor drive the maintenance calls: regenerar
 * drops every table in tablas and reruns onCreate, while vaciar deletes the rows of the tables in
 * tablasNoFijas and re-seeds app_conocer. The Activity given to the constructor serves as the
 * helper's Context and, on an upgrade from below version 200, as the source of the
 * SharedPreferences where a flag is set.
 */
package com.drasarix.appreserva.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.drasarix.appreserva.SplashScreenActivity;
import com.drasarix.appreserva.bd.VersionDB;
import com.drasarix.appreserva.modelo.Version;

import java.util.ArrayList;

/**
 * The constructor does not open the file. SQLiteOpenHelper opens it on the first
 * getWritableDatabase call, and that call is where onCreate or onUpgrade runs. Both regenerar and
 * vaciar therefore open or migrate the database before they touch any table.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file. A fresh file runs
	 * onCreate and is stamped 201 directly, so onUpgrade never sees it. A file stamped 200 reaches
	 * onUpgrade with (200, 201) and takes the app_grupo branch. Raising this number needs a
	 * matching branch in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 201;
	
	// Base de datos en BBDD
	private static String DB_NAME = "appreservaDB.db";
	
	// Tablas a eliminar
	private ArrayList<String> tablas = new ArrayList<String>();
	// Tablas a vaciar
	private ArrayList<String> tablasNoFijas = new ArrayList<String>();
	
	// Acceso
	private Activity activity;
	
	// Constructor superclase
	public DBHelper(Activity activity) 
	{
		// The Activity is passed as the helper's Context, and null selects the default cursor
		// factory.
		super(activity, DB_NAME, null, DATABASE_VERSION);
		
		// The reference is kept only because onUpgrade needs a Context to open SharedPreferences.
		this.activity = activity;
		
		// Rellenar tablas para eliminar
		tablas.add("app_configuracion");
		// tablas must name every table that onCreate creates. regenerar drops only these before it
		// reruns onCreate, and a plain CREATE TABLE on a table that survived would throw. All 27
		// tables are listed here, including app_version, app_estado and app_modulo.
		tablas.add("app_cobro");
		tablas.add("app_tipo_cobro");
		tablas.add("app_correo");
		tablas.add("app_solicitud_alojamiento");
		tablas.add("app_solicitud");
		tablas.add("app_alojamiento_reserva_local");
		tablas.add("app_alojamiento_reserva");
		tablas.add("app_reserva_local");
		tablas.add("app_reserva");
		tablas.add("app_cliente_local");
		tablas.add("app_cliente");
		tablas.add("app_grupo_alojamiento");
		tablas.add("app_grupo");
		tablas.add("app_alojamiento");
		tablas.add("app_usuario_plantilla");
		tablas.add("app_plantilla");
		tablas.add("app_usuario_conocer");
		tablas.add("app_conocer");		
		tablas.add("app_usuario_modulo");
		tablas.add("app_usuario");
		tablas.add("app_modulo");
		tablas.add("app_estado");
		tablas.add("app_delete");
		tablas.add("app_sinc");
		tablas.add("app_novedad");
		tablas.add("app_version");
		
		// Rellenar tablas para vaciar
		tablasNoFijas.add("app_configuracion");
		// tablasNoFijas holds the 21 tables that vaciar empties, in the order its loop deletes
		// them. app_conocer must stay in this list because vaciar re-inserts its ten rows with
		// fixed ids, and without the delete those inserts would hit the primary key and throw.
		tablasNoFijas.add("app_cobro");
		tablasNoFijas.add("app_tipo_cobro");
		tablasNoFijas.add("app_correo");
		tablasNoFijas.add("app_solicitud_alojamiento");
		tablasNoFijas.add("app_solicitud");
		tablasNoFijas.add("app_reserva_local");
		tablasNoFijas.add("app_reserva");
		tablasNoFijas.add("app_cliente_local");
		tablasNoFijas.add("app_cliente");
		tablasNoFijas.add("app_alojamiento");
		tablasNoFijas.add("app_alojamiento_reserva");
		tablasNoFijas.add("app_grupo");
		tablasNoFijas.add("app_grupo_alojamiento");
		tablasNoFijas.add("app_usuario_conocer");
		tablasNoFijas.add("app_conocer");	
		tablasNoFijas.add("app_usuario_plantilla");
		tablasNoFijas.add("app_plantilla");
		tablasNoFijas.add("app_delete");
		tablasNoFijas.add("app_sinc");
		tablasNoFijas.add("app_usuario_modulo");
	}
	
	// Se llama al crearse la base de datos
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// The log tag is Class.toString(), so every message here is tagged "class
		// com.drasarix.appreserva.database.DBHelper". Any statement that throws stops the rest of
		// the schema from being created.
		Log.i(this.getClass().toString(), "Creando base de datos");		

		// app_version holds version strings keyed by the string itself. It starts with a single
		// row.
		db.execSQL("CREATE TABLE app_version (" +
				"  v_version varchar(64) PRIMARY KEY NOT NULL," +
				"  n_activo  integer NOT NULL DEFAULT 1" +
				")");
		Log.i(this.getClass().toString(), "Tabla VERSION creada");	
		
		// The VALUES are positional, so '2.0.0' goes to v_version and 1 to n_activo. onUpgrade
		// writes the same pair through VersionDB.
		db.execSQL("INSERT INTO app_version VALUES ('2.0.0', 1)");
		Log.i(this.getClass().toString(), "Datos iniciales VERSION insertados");	
		
		// The composite key lets the same n_id appear once for each user.
		db.execSQL("CREATE TABLE app_novedad (" +
				"  n_id  \t\t\tinteger NOT NULL," +
				"  n_usuario_id   integer NOT NULL," +
				"  v_titulo   \tvarchar(256) NOT NULL," +
				"  v_texto    \ttext NOT NULL," +
				"  d_alta     \tdatetime NOT NULL," +
				"  n_activa   \tinteger NOT NULL DEFAULT 0," +
				"  n_leida   \t\tinteger NOT NULL DEFAULT 0," +
				"  PRIMARY KEY (n_id, n_usuario_id)" +
				")");
		Log.i(this.getClass().toString(), "Tabla NOVEDAD creada");
		
		// n_usuario_id is the primary key, so each user has at most one sync row.
		db.execSQL("CREATE TABLE app_sinc (" +
				"  n_usuario_id       integer PRIMARY KEY NOT NULL," +
				"  v_clave    \t\tvarchar(64) NOT NULL," +
				"  n_estado           integer NOT NULL," +
				"  n_inicial          integer NOT NULL DEFAULT 0," +
				"  d_fecha      \t\tdatetime NOT NULL" +
				")");
		Log.i(this.getClass().toString(), "Tabla SINC creada");
		
		// n_objeto2_id defaults to 0, so the client and reservation triggers, which don't set it,
		// store 0 there. The link trigger stores the reservation id in it, which keeps two links
		// of one accommodation apart.
		db.execSQL("CREATE TABLE app_delete (" +
				"  n_usuario_id            integer NOT NULL," +
				"  n_objeto_id             integer NOT NULL," +
				"  n_objeto2_id            integer NOT NULL DEFAULT 0," +
				"  n_tipo                  integer NOT NULL, " +
				"PRIMARY KEY (n_usuario_id, n_objeto_id, n_objeto2_id, n_tipo)" +
				")");
		Log.i(this.getClass().toString(), "Tabla DELETE creada");
		
		db.execSQL("CREATE TABLE app_estado (" +
				"  n_id      smallint PRIMARY KEY NOT NULL," +
				"  v_nombre  varchar(64) NOT NULL" +
				")");
		Log.i(this.getClass().toString(), "Tabla ESTADO creada");
		
		// Seed rows are positional (n_id, v_nombre). New reservations default n_estado_id to 1,
		// the first of these ids.
		db.execSQL("INSERT INTO app_estado VALUES (1, 'En Espera')");
		db.execSQL("INSERT INTO app_estado VALUES (2, 'Pendiente Señal')");
		db.execSQL("INSERT INTO app_estado VALUES (3, 'Señal Cobrada')");
		db.execSQL("INSERT INTO app_estado VALUES (4, 'Cobrado')");
		db.execSQL("INSERT INTO app_estado VALUES (5, 'Anulado')");
		Log.i(this.getClass().toString(), "Datos iniciales ESTADO insertados");
		
		db.execSQL("CREATE TABLE app_modulo (" +
				"  n_id      smallint PRIMARY KEY NOT NULL," +
				"  v_nombre  varchar(64) NOT NULL" +
				")");
		Log.i(this.getClass().toString(), "Tabla MODULO creada");
		
		// Module ids 1 to 7 are fixed here. app_usuario_modulo refers to them through n_modulo_id.
		db.execSQL("INSERT INTO app_modulo VALUES (1, 'Gestión de reservas')");
		db.execSQL("INSERT INTO app_modulo VALUES (2, 'Cobros online')");
		db.execSQL("INSERT INTO app_modulo VALUES (3, 'Facturación')");
		db.execSQL("INSERT INTO app_modulo VALUES (4, 'Solicitudes')");
		db.execSQL("INSERT INTO app_modulo VALUES (5, 'Comunicaciones')");
		db.execSQL("INSERT INTO app_modulo VALUES (6, 'Cobros básico')");
		db.execSQL("INSERT INTO app_modulo VALUES (7, 'Calendario')");
		Log.i(this.getClass().toString(), "Datos iniciales MODULO insertados");
				
		// integer PRIMARY KEY makes n_id the rowid alias, so SQLite assigns the next rowid when an
		// insert leaves it null. SQLite does not enforce varchar lengths, so varchar(32) does not
		// cap v_password.
		db.execSQL("CREATE TABLE app_usuario (" +
				"  n_id        integer PRIMARY KEY," +
				"  v_email     varchar(64) NOT NULL," +
				"  v_password  varchar(32) NOT NULL," +
				"  d_alta      datetime NOT NULL," +
				"  n_activo    smallint NOT NULL DEFAULT 0 " +
				")");
		Log.i(this.getClass().toString(), "Tabla USUARIO creada");
		
		// There is one row per user-module pair. d_fin_suscripcion may be null, and n_activo
		// starts at 0.
		db.execSQL("CREATE TABLE app_usuario_modulo (" +
				"  n_usuario_id       integer NOT NULL," +
				"  n_modulo_id        smallint NOT NULL," +
				"  d_fin_suscripcion  datetime," +
				"  n_activo           smallint NOT NULL DEFAULT 0, " +
				"PRIMARY KEY (n_usuario_id, n_modulo_id)" +
				")");
		Log.i(this.getClass().toString(), "Tabla USUARIO_MODULO creada");
		
		db.execSQL("CREATE TABLE app_conocer (" +
				"  n_id       integer PRIMARY KEY," +
				"  v_texto    varchar(64) NOT NULL" +
				")");
		Log.i(this.getClass().toString(), "Tabla CONOCER creada");
		
		// These ten rows (ids 1 to 10) are the same ones vaciar re-inserts. Both lists must stay
		// identical, or a database emptied by vaciar will differ from a new one.
		db.execSQL("INSERT INTO app_conocer VALUES (1, 'Mi web del alojamiento')");
		db.execSQL("INSERT INTO app_conocer VALUES (2, 'Buscador de internet')");
		db.execSQL("INSERT INTO app_conocer VALUES (3, 'Portal de alojamiento rural')");
		db.execSQL("INSERT INTO app_conocer VALUES (4, 'Recomendación de un amigo/familiar')");
		db.execSQL("INSERT INTO app_conocer VALUES (5, 'Otros')");
		db.execSQL("INSERT INTO app_conocer VALUES (6, 'Anuncio en Internet')");
		db.execSQL("INSERT INTO app_conocer VALUES (7, 'Anuncio en prensa')");
		db.execSQL("INSERT INTO app_conocer VALUES (8, 'Información de turismo')");
		db.execSQL("INSERT INTO app_conocer VALUES (9, 'Google')");
		db.execSQL("INSERT INTO app_conocer VALUES (10, 'Yahoo')");
		
		// The key allows one row per user and option. n_orden defaults to 1 and n_baja to 0.
		db.execSQL("CREATE TABLE app_usuario_conocer (" +
				"  n_usuario_id       integer NOT NULL," +
				"  n_conocer_id       integer NOT NULL," +
				"  n_orden\t\t\tsmallint NOT NULL DEFAULT 1," +
				"  n_baja             smallint NOT NULL DEFAULT 0, " +
				"PRIMARY KEY (n_usuario_id, n_conocer_id)" +
				")");
		Log.i(this.getClass().toString(), "Tabla app_usuario_conocer creada");
		
		// The column order (n_id, v_nombre, n_tipo_objeto, v_asunto, v_mensaje, v_adjunto) is what
		// the positional template inserts below rely on.
		db.execSQL("CREATE TABLE app_plantilla (" +
				"  n_id       integer PRIMARY KEY," +
				"  v_nombre   varchar(64) NOT NULL," +
				"  n_tipo_objeto smallint NOT NULL DEFAULT 0," +
				"  v_asunto   varchar(256)," +
				"  v_mensaje  text," +
				"              v_adjunto  varchar(32)" +
				")");
		Log.i(this.getClass().toString(), "Tabla PLANTILLA creada");
		
		// The bracketed tokens such as [NOMBRE_ALOJAMIENTO] and [LINK_PAGO] are stored as literal
		// text, and this class never fills them in. Lines end in \r\n, n_tipo_objeto is 0 and
		// v_adjunto is null.
		db.execSQL("INSERT INTO app_plantilla VALUES (1, 'Confirmación de reserva', 0, 'Confirmación de reserva', "
				+ "'Estimado cliente:\r\n"
				+ "Gracias por elegir nuestro alojamiento, a continuación le mostramos los detalles de su reserva:\r\n"
				+ "\r\n"
				+ "ALOJAMIENTO: [NOMBRE_ALOJAMIENTO]\r\n"
				+ "\r\n"
				+ "Llegada: [DIA_ENTRADA]\r\n"
				+ "Salida: [DIA_SALIDA]\r\n"
				+ "Noches: [NOCHES]\r\n"
				+ "\r\n"
				+ "Adultos: [ADULTOS]\r\n"
				+ "Ninos: [NINOS]\r\n"
				+ "\r\n"
				+ "Supletorias: [SUPLETORIAS]\r\n"
				+ "Mascotas: [MASCOTAS]\r\n"
				+ "\r\n"
				+ "CLIENTE\r\n"
				+ "Nombre: [NOMBRE_CLIENTE]\r\n"
				+ "Teléfono/s: [TELEFONOS_CLIENTE]\r\n"
				+ "\r\n"
				+ "DETALLES DE PAGO\r\n"
				+ "Importe total: [IMPORTE]\r\n"
				+ "Señal: [SENAL]\r\n"
				+ "Fianza: [FIANZA]\r\n"
				+ "Pendiente: [PENDIENTE]\r\n"
				+ "\r\n"
				+ "Debe realizar el pago de [SENAL] en concepto de señal. A continuación se muestran los datos bancarios:\r\n"
				+ "\r\n"
				+ "[CUENTAS_BANCARIAS]\r\n"
				+ "\r\n"
				+ "El importe pendiente se cobrará en efectivo a la entrada.\r\n"
				+ "\r\n"
				+ "Según lo acordado, debe realizar el pago de [SENAL] en concepto de señal.\r\n"
				+ "En el siguiente enlace encontrará la información y las opciones de pago.\r\n"
				+ "\r\n"
				+ "[LINK_PAGO]\r\n"
				+ "\r\n"
				+ "\r\n"
				+ "OBSERVACIONES\r\n"
				+ "\r\n"
				+ "', null)");
		// This template uses only two tokens, [DIA_ENTRADA] and [NOMBRE_ALOJAMIENTO].
		db.execSQL("INSERT INTO app_plantilla VALUES (2, 'Confirmación de recepción de señal', 0, 'Confirmación de recepción de señal', "
				+ "'Estimado cliente:\r\n"
				+ "Le informamos que hemos recibido el pago de la señal para la reserva del [DIA_ENTRADA] para el alojamiento [NOMBRE_ALOJAMIENTO].\r\n"
				+ "\r\n"
				+ "Gracias por elegir nuestro alojamiento.', null)");
		// The message starts with a blank line and ends right after the colon, so the reasons are
		// left to be appended.
		db.execSQL("INSERT INTO app_plantilla VALUES (3, 'Cancelación de reserva', 0, 'Cancelación de reserva', "
				+ "'\r\n"
				+ "Estimado cliente:\r\n"
				+ "Le informamos que hemos cancelado la reserva del [DIA_ENTRADA] para el alojamiento [NOMBRE_ALOJAMIENTO] por las siguientes razones:\r\n"
				+ "', null)");
		// This is the only seed template with n_tipo_objeto 2, and its message is an empty string
		// rather than null.
		db.execSQL("INSERT INTO app_plantilla VALUES (4, 'Sin definir', 2, 'Sin asunto', "
				+ "'', null)");
		// Ids 1 to 5 are exactly the templates that vaciar's n_id > 5 filter spares. A sixth
		// built-in template added here would be deleted by vaciar unless that filter changes with
		// it.
		db.execSQL("INSERT INTO app_plantilla VALUES (5, 'No disponibilidad', 1, 'Respuesta a la solicitud de reserva', "
				+ "'\r\n"
				+ "Sentimos comunicarle que no hay disponibilidad para las fechas que nos indica.\r\n"
				+ "Le agradecemos su interés y le informamos que estamos a su disposición para otras fechas.', null)");
		
		// Rows pair users with templates and carry a per-user n_baja flag that defaults to 0.
		db.execSQL("CREATE TABLE app_usuario_plantilla (" +
				"  n_usuario_id       integer NOT NULL," +
				"  n_plantilla_id     integer NOT NULL," +
				"  n_baja             smallint NOT NULL DEFAULT 0, " +
				"PRIMARY KEY (n_usuario_id, n_plantilla_id)" +
				")");
		Log.i(this.getClass().toString(), "Tabla app_usuario_plantilla creada");
		
		// n_usuario_id is NOT NULL, and the app_alojamiento_reserva trigger reads it to find the
		// user for a deleted link.
		db.execSQL("CREATE TABLE app_alojamiento (" +
				"  n_id\t\t\t\t\t\tinteger PRIMARY KEY," +
				"  v_identificador\t\t\tvarchar(4) NOT NULL," +
				"  v_nombre\t\t\t\t\tvarchar(128) NOT NULL," +
				"  v_nombre_cliente\t\t\tvarchar(128) NOT NULL," +
				"  v_datos_propietario\t\tvarchar(512)," +
				"  v_direccion\t\t\t\tvarchar(512)," +
				"  n_usuario_id\t\t\t\tinteger NOT NULL," +
				"  v_clave_appreserva\t\t\tvarchar(64)," +
				"  v_clave_sol_appreserva\t\tvarchar(64)," +
				"  v_id_rurales_data\t\t\tvarchar(64)," +
				"  v_email_rurales_data\t\tvarchar(64)," +
				"  v_id_mi_casa_rural\t\t\tvarchar(64)," +
				"  v_email_mi_casa_rural\t\tvarchar(64)" +
				")");
		Log.i(this.getClass().toString(), "Tabla ALOJAMIENTO creada");

		// onUpgrade's app_grupo branch repeats this definition, and the two must stay identical so
		// that new and upgraded files share one schema.
		db.execSQL("CREATE TABLE app_grupo (" +
				"  n_id\t\t\t\t\t\tinteger PRIMARY KEY," +
				"  v_nombre\t\t\t\t\tvarchar(128) NOT NULL," +
				"  n_usuario_id\t\t\t\tinteger NOT NULL," +
				"  v_clave_appreserva\t\t\tvarchar(64)," +
				"  v_clave_sol_appreserva\t\tvarchar(64)," +
				"  v_id_rurales_data\t\t\tvarchar(64)," +
				"  v_email_rurales_data\t\tvarchar(64)," +
				"  v_id_mi_casa_rural\t\t\tvarchar(64)," +
				"  v_email_mi_casa_rural\t\tvarchar(64)" +
				")");
		Log.i(this.getClass().toString(), "Tabla GRUPO creada");
		// The link table's key allows each group-accommodation pair once. It is also repeated in
		// onUpgrade.
		db.execSQL("CREATE TABLE app_grupo_alojamiento (" +
				"  n_grupo_id\t\t\t\t\tinteger NOT NULL," +
				"  n_alojamiento_id\t\t\tinteger NOT NULL, " +
				"PRIMARY KEY (n_grupo_id, n_alojamiento_id)" +
				")");
		Log.i(this.getClass().toString(), "Tabla GRUPO_ALOJAMIENTO creada");
		
		// This table has the same columns as app_cliente_local, but the key is swapped: n_id is
		// the rowid key here and n_id_aux may be null.
		db.execSQL("CREATE TABLE app_cliente (" +
				"  n_id                      integer PRIMARY KEY," +
				"  n_id_aux                  integer," +
				"  n_usuario_id              integer NOT NULL," +
				"  d_alta      \t\t\t   datetime NOT NULL," +
				"  d_modificacion            datetime NOT NULL," +
				"  v_nombre                  varchar(32) NOT NULL," +
				"  v_apellido1               varchar(64)," +
				"  v_apellido2               varchar(64)," +
				"  v_nif                     varchar(12)," +
				"  v_direccion               varchar(256)," +
				"  v_cp                      varchar(32)," +
				"  v_provincia               varchar(64)," +
				"  v_localidad               varchar(64)," +
				"  v_pais                    varchar(64)," +
				"  v_telefono1               varchar(12)," +
				"  v_telefono2               varchar(12)," +
				"  v_email                   varchar(128)," +
				"  v_notas                   varchar(2000)" +
				")");
		Log.i(this.getClass().toString(), "Tabla CLIENTE creada");
		
		// Registra en app_delete los clientes borrados
		db.execSQL("CREATE TRIGGER app_delete_cliente " +
				"   AFTER DELETE " +
				"   ON app_cliente " +
				" BEGIN " +
				"   INSERT OR REPLACE INTO app_delete (n_usuario_id, n_objeto_id, n_tipo) VALUES (OLD.n_usuario_id, OLD.n_id, 2);" +
				"  END");
		// The trigger above marks clients with n_tipo 2 and leaves n_objeto2_id at its default 0.
		// INSERT OR REPLACE lets the same client id be recorded again while (usuario, id, 0, 2)
		// is still in app_delete, without a key conflict.
		Log.i(this.getClass().toString(), "Trigger DELETE_CLIENTE creado");
		
		// n_id_aux is an AUTOINCREMENT key, so SQLite never reuses a value, even after vaciar
		// deletes every row. The counter lives in sqlite_sequence, which nothing here resets. No
		// trigger watches this table, so its deletes leave nothing in app_delete.
		db.execSQL("CREATE TABLE app_cliente_local (" +
				"  n_id                      integer," +
				"  n_id_aux                  integer PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"  n_usuario_id              integer NOT NULL," +
				"  d_alta      \t\t\t   datetime NOT NULL," +
				"  d_modificacion            datetime NOT NULL," +
				"  v_nombre                  varchar(32) NOT NULL," +
				"  v_apellido1               varchar(64)," +
				"  v_apellido2               varchar(64)," +
				"  v_nif                     varchar(12)," +
				"  v_direccion               varchar(256)," +
				"  v_cp                      varchar(32)," +
				"  v_provincia               varchar(64)," +
				"  v_localidad               varchar(64)," +
				"  v_pais                    varchar(64)," +
				"  v_telefono1               varchar(12)," +
				"  v_telefono2               varchar(12)," +
				"  v_email                   varchar(128)," +
				"  v_notas                   varchar(2000)" +
				")");
		Log.i(this.getClass().toString(), "Tabla CLIENTE_LOCAL creada");

		// The reservation copies the client's details into the _c1 columns and refers to the
		// client by both n_cliente_id_c1 and n_cliente_id_aux_c1. float(8,2) gets REAL affinity in
		// SQLite, where the (8,2) is ignored, so amounts are stored as binary floating point.
		db.execSQL("CREATE TABLE app_reserva (" +
				"  n_id                  integer PRIMARY KEY," +
				"  n_id_aux              integer," +
				"  n_usuario_id          integer NOT NULL," +
				"  d_alta                datetime NOT NULL," +
				"  d_modificacion        datetime NOT NULL," +
				"  n_estado_id           smallint NOT NULL DEFAULT 1," +
				"  d_entrada             datetime NOT NULL," +
				"  v_comentario_entrada  varchar(2000)," +
				"  d_salida              datetime NOT NULL," +
				"  v_comentario_salida   varchar(2000)," +
				"  n_adultos             smallint," +
				"  n_ninos               smallint," +
				"  n_supletorias         smallint," +
				"  v_mascotas            varchar(1000)," +
				"  n_cliente_id_c1       integer," +
				"  n_cliente_id_aux_c1   integer," +
				"  v_nombre_c1           varchar(128) NOT NULL," +
				"  v_apell_1_c1          varchar(128)," +
				"  v_apell_2_c1          varchar(128)," +
				"  v_nif_c1          \t   varchar(12)," +
				"  v_direccion_c1        varchar(256)," +
				"  v_cp_c1          \t   varchar(32)," +
				"  v_provincia_c1        varchar(64)," +
				"  v_localidad_c1        varchar(64)," +
				"  v_pais_c1             varchar(64)," +
				"  v_telefono_c1         varchar(16)," +
				"  v_movil_c1            varchar(16)," +
				"  v_email_c1            varchar(64)," +
				"  v_comentario_c1       varchar(2000)," +
				"  v_observaciones       varchar(2000)," +
				"  n_total               float(8,2) DEFAULT 0.00," +
				"  n_senal               float(8,2) DEFAULT 0.00," +
				"  n_fianza              float(8,2) DEFAULT 0.00," +
				"  n_conocer_id      \t   integer" +
				")");
		Log.i(this.getClass().toString(), "Tabla RESERVA creada");
		
		// Registra en app_delete las reservas borradas
		db.execSQL("CREATE TRIGGER app_delete_reserva " +
				"   AFTER DELETE " +
				"   ON app_reserva " +
				" BEGIN " +
				"\t\tINSERT OR REPLACE INTO app_delete (n_usuario_id, n_objeto_id, n_tipo) VALUES (OLD.n_usuario_id, OLD.n_id, 1);" +
				"  END");
		// Same rule as the client trigger, with n_tipo 1. A second delete of the same reservation
		// id for the same user replaces the earlier app_delete row.
		Log.i(this.getClass().toString(), "Trigger DELETE_RESERVA creado");
		
		// This is the same layout as app_reserva, plus v_comentario_c2, keyed by the AUTOINCREMENT
		// n_id_aux with n_id left nullable. It has no delete trigger.
		db.execSQL("CREATE TABLE app_reserva_local (" +
				"  n_id                  integer," +
				"  n_id_aux              integer PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"  n_usuario_id          integer NOT NULL," +
				"  d_alta                datetime NOT NULL," +
				"  d_modificacion        datetime NOT NULL," +
				"  n_estado_id           smallint NOT NULL DEFAULT 1," +
				"  d_entrada             datetime NOT NULL," +
				"  v_comentario_entrada  varchar(2000)," +
				"  d_salida              datetime NOT NULL," +
				"  v_comentario_salida   varchar(2000)," +
				"  n_adultos             smallint," +
				"  n_ninos               smallint," +
				"  n_supletorias         smallint," +
				"  v_mascotas            varchar(1000)," +
				"  n_cliente_id_c1       integer," +
				"  n_cliente_id_aux_c1   integer," +
				"  v_nombre_c1           varchar(128) NOT NULL," +
				"  v_apell_1_c1          varchar(128)," +
				"  v_apell_2_c1          varchar(128)," +
				"  v_nif_c1          \t   varchar(12)," +
				"  v_direccion_c1        varchar(256)," +
				"  v_cp_c1          \t   varchar(32)," +
				"  v_provincia_c1        varchar(64)," +
				"  v_localidad_c1        varchar(64)," +
				"  v_pais_c1             varchar(64)," +
				"  v_telefono_c1         varchar(16)," +
				"  v_movil_c1            varchar(16)," +
				"  v_email_c1            varchar(64)," +
				"  v_comentario_c1       varchar(2000)," +
				"  v_comentario_c2       varchar(2000)," +
				"  v_observaciones       varchar(2000)," +
				"  n_total               float(8,2) DEFAULT 0.00," +
				"  n_senal               float(8,2) DEFAULT 0.00," +
				"  n_fianza              float(8,2) DEFAULT 0.00," +
				"  n_conocer_id      \t   integer" +
				")");
		Log.i(this.getClass().toString(), "Tabla RESERVA_LOCAL creada");
		
		// The key (n_alojamiento_id, n_reserva_id) allows one link per pair. n_reserva_id_aux is
		// NOT NULL as well, so both ids must be known when a link is inserted.
		db.execSQL("CREATE TABLE app_alojamiento_reserva (" +
				"  n_alojamiento_id      integer NOT NULL," +
				"  n_reserva_id\t\t   integer NOT NULL," +
				"  n_reserva_id_aux\t   integer NOT NULL," +
				"  d_modificacion        datetime NOT NULL, " +
				"PRIMARY KEY (n_alojamiento_id, n_reserva_id)" +
				")");
		Log.i(this.getClass().toString(), "Tabla ALOJAMIENTO_RESERVA creada");

		// Registra en app_delete las relaciones alojamiento-reserva borradas
		db.execSQL("CREATE TRIGGER app_delete_alojamiento_reserva " +
				"   AFTER DELETE " +
				"   ON app_alojamiento_reserva " +
				" BEGIN " +
				"\t\tINSERT OR REPLACE INTO app_delete (n_usuario_id, n_objeto_id, n_objeto2_id, n_tipo) SELECT n_usuario_id, OLD.n_alojamiento_id, OLD.n_reserva_id, 5 FROM app_alojamiento WHERE n_id = OLD.n_alojamiento_id;" +
				"  END");
		Log.i(this.getClass().toString(), "Trigger DELETE_RESERVA creado");
		
		// The key uses n_reserva_id_aux instead of n_reserva_id, matching app_reserva_local's key.
		// Because there is no delete trigger, removing a row here records nothing in app_delete.
		db.execSQL("CREATE TABLE app_alojamiento_reserva_local (" +
				"  n_alojamiento_id      integer NOT NULL," +
				"  n_reserva_id\t\t   integer NOT NULL," +
				"  n_reserva_id_aux\t   integer NOT NULL," +
				"  d_modificacion        datetime NOT NULL, " +
				"PRIMARY KEY (n_alojamiento_id, n_reserva_id_aux)" +
				")");
		Log.i(this.getClass().toString(), "Tabla ALOJAMIENTO_RESERVA_LOCAL creada");
		
		// n_estado defaults to 1. No foreign key ties it to app_estado, because SQLite only checks
		// foreign keys that are declared.
		db.execSQL("CREATE TABLE app_solicitud (" +
				"  n_id               integer PRIMARY KEY," +
				"  n_usuario_id       integer NOT NULL," +
				"  d_alta             datetime NOT NULL," +
				"  d_modificacion     datetime NOT NULL," +
				"  n_estado\t        smallint NOT NULL DEFAULT 1," +
				"  d_entrada          datetime NOT NULL," +
				"  d_salida           datetime NOT NULL," +
				"  n_adultos          smallint," +
				"  n_ninos            smallint," +
				"  v_nombre           varchar(128) NOT NULL," +
				"  v_apell_1          varchar(128)," +
				"  v_apell_2          varchar(128)," +
				"  v_telefono         varchar(16)," +
				"  v_email            varchar(64)," +
				"  v_comentario       varchar(2000)," +
				"  v_tipo           \tvarchar(256)," +
				"  v_url          \tvarchar(2000)" +
				")");
		Log.i(this.getClass().toString(), "Tabla SOLICITUD creada");
		
		// This is a pure link table, with one row per request-accommodation pair.
		db.execSQL("CREATE TABLE app_solicitud_alojamiento (" +
				"  n_solicitud_id     integer NOT NULL," +
				"  n_alojamiento_id   integer NOT NULL, " +
				"PRIMARY KEY (n_solicitud_id, n_alojamiento_id)" +
				")");
		Log.i(this.getClass().toString(), "Tabla SOLICITUD_ALOJAMIENTO creada");
		
		// n_id is the rowid key. v_plantilla is NOT NULL, so every stored mail must carry a
		// template value. n_cobro_id may be null.
		db.execSQL("CREATE TABLE app_correo (" +
				"  n_id     \t\t    integer PRIMARY KEY NOT NULL," +
				"  n_usuario_id       integer NOT NULL," +
				"  n_objeto_id        integer NOT NULL," +
				"  n_tipo_objeto      smallint NOT NULL DEFAULT 0," +
				"  v_para             varchar(64)," +
				"  v_para_cc          varchar(64)," +
				"  v_para_bcc         varchar(64)," +
				"  v_asunto           varchar(256)," +
				"  v_mensaje          text," +
				"  d_fecha            datetime NOT NULL," +
				"  n_tipo             smallint NOT NULL DEFAULT 1," +
				"  n_cobro_id         integer," +
				"  v_plantilla        varchar(128) NOT NULL," +
				"  v_adjunto1         varchar(32)," +
				"  v_adjunto2         varchar(32)" +
				")");
		Log.i(this.getClass().toString(), "Tabla CORREO creada");
		
		// n_tipo defaults to 1 and n_activo to 1. Columns for the different payment kinds sit side
		// by side, and all of them may be null.
		db.execSQL("CREATE TABLE app_tipo_cobro (" +
				"  n_id                    integer PRIMARY KEY," +
				"  n_usuario_id            integer NOT NULL," +
				"  n_tipo      \t\t\t smallint NOT NULL DEFAULT 1," +
				"  v_iban                  varchar(34)," +
				"  v_banco                 varchar(32)," +
				"  v_beneficiario          varchar(128)," +
				"  n_tiempo_maximo\t\t smallint NOT NULL DEFAULT 0," +
				"  v_paypal_customer       varchar(32)," +
				"  n_banco_sermepa         smallint," +
				"  v_codigoFUC             varchar(32)," +
				"  v_clave                 varchar(32)," +
				"  v_currency              varchar(5)," +
				"  n_activo                smallint NOT NULL DEFAULT 1" +
				")");
		Log.i(this.getClass().toString(), "Tabla TIPO_COBRO creada");
		
		// decimal(8,2) gets NUMERIC affinity in SQLite, unlike the REAL amounts in the reservation
		// tables. d_fecha_pago stays null until a value is written.
		db.execSQL("CREATE TABLE app_cobro (" +
				"  n_id                    integer PRIMARY KEY," +
				"  v_key                   varchar(32) NOT NULL," +
				"  n_reserva_id            integer NOT NULL," +
				"  n_correo_id             integer," +
				"  v_email                 varchar(64)," +
				"  v_asunto                varchar(512)," +
				"  v_mensaje               text," +
				"  v_texto_enlace          text," +
				"  v_concepto              varchar(512)," +
				"  n_importe     \t\t\t decimal(8,2)," +
				"  n_estado\t\t\t\t smallint NOT NULL DEFAULT 0," +
				"  n_tipo_cobro\t\t\t smallint NOT NULL DEFAULT 0," +
				"  d_fecha_alta          \t datetime NOT NULL," +
				"  d_fecha_pago          \t datetime" + 
				")");
		Log.i(this.getClass().toString(), "Tabla COBRO creada");
		
		// There is one settings row per user, and v_idioma defaults to 'es'.
		db.execSQL("CREATE TABLE app_configuracion (" +
				"  n_usuario_id                    integer PRIMARY KEY NOT NULL," +
				"  v_idioma                        varchar(4) NOT NULL DEFAULT 'es'," +
				"  n_dia_salida_marcado            smallint NOT NULL DEFAULT 0," +
				"  n_dia_salida_marcado_sinc       smallint NOT NULL DEFAULT 0," +
				"  n_pendiente_senal_marcado       smallint NOT NULL DEFAULT 0," +
				"  n_pendiente_senal_marcado_sinc  smallint NOT NULL DEFAULT 0," +
				"  v_email_respuesta  \t\t\t varchar(64)," +
				"  v_email_reply\t\t  \t\t\t varchar(64)" +
				")");
		Log.i(this.getClass().toString(), "Tabla CONFIGURACION creada");
		
	}

	// Se llama al actualizar la base de datos
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
    	// SQLiteOpenHelper runs this inside a transaction and stamps version 201 only if it
    	// returns without throwing. Only a file at exactly version 1 gets these ALTERs, and it
    	// then also passes the < 200 check below. ADD COLUMN appends at the end, so an upgraded
    	// app_reserva orders these columns differently from a freshly created one.
    	if (versionAnterior == 1){
			// This local array shadows the tablas field and names only the two reservation tables
			// that receive the same six columns.
			String tablas[] = {"app_reserva", "app_reserva_local"};
			String tabla;
			for (int i = 0; i < tablas.length; i++)
			{
				tabla = tablas[i];
				
				// Reservas
				db.execSQL("ALTER TABLE " + tabla + " ADD COLUMN v_nif_c1 varchar(12);");
				db.execSQL("ALTER TABLE " + tabla + " ADD COLUMN v_direccion_c1 varchar(256);");
				db.execSQL("ALTER TABLE " + tabla + " ADD COLUMN v_cp_c1 varchar(32);");
				db.execSQL("ALTER TABLE " + tabla + " ADD COLUMN v_provincia_c1 varchar(64);");
				db.execSQL("ALTER TABLE " + tabla + " ADD COLUMN v_localidad_c1 varchar(64);");
				db.execSQL("ALTER TABLE " + tabla + " ADD COLUMN v_pais_c1 varchar(64);");
			}
	    	
			// Correos
			db.execSQL("ALTER TABLE app_correo ADD COLUMN v_para_cc varchar(64);");
			db.execSQL("ALTER TABLE app_correo ADD COLUMN v_para_bcc varchar(64);");
    	}
    	
    	// 2.0
    	if (versionAnterior < 200){
    		// Any file below 200, version 1 included, lands here. It sets the boolean named by
    		// SplashScreenActivity.prefSincAndRegenerate to true in the private preferences file
    		// SplashScreenActivity.prefName. commit writes it synchronously before the database
    		// work continues.
    		SharedPreferences preferences = activity.getSharedPreferences(SplashScreenActivity.prefName, Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = preferences.edit();
    		editor.putBoolean(SplashScreenActivity.prefSincAndRegenerate, true);
    		editor.commit();
    		
    		// The db passed in is used rather than getWritableDatabase, which would re-enter the
    		// helper while it is still opening. The VersionDB calls therefore run inside the same
    		// upgrade transaction.
    		VersionDB.vaciar(db);
    		
    		// This writes the same version row onCreate seeds: "2.0.0" with activo 1.
    		Version v = new Version();
    		v.setVersion("2.0.0");
    		v.setActivo(1);
    		VersionDB.insert(db, v);
    	}
    	else if (versionAnterior < 210)
    	{
    		// This branch runs only for an old version from 200 to 209, which with
    		// DATABASE_VERSION at 201 means a file at 200. A file below 200 takes the branch above
    		// and gets no CREATE TABLE here.
    		db.execSQL("CREATE TABLE app_grupo (" +
    				"  n_id\t\t\t\t\t\tinteger PRIMARY KEY," +
    				"  v_nombre\t\t\t\t\tvarchar(128) NOT NULL," +
    				"  n_usuario_id\t\t\t\tinteger NOT NULL," +
    				"  v_clave_appreserva\t\t\tvarchar(64)," +
    				"  v_clave_sol_appreserva\t\tvarchar(64)," +
    				"  v_id_rurales_data\t\t\tvarchar(64)," +
    				"  v_email_rurales_data\t\tvarchar(64)," +
    				"  v_id_mi_casa_rural\t\t\tvarchar(64)," +
    				"  v_email_mi_casa_rural\t\tvarchar(64)" +
    				")");
    		
    		// This must match app_grupo_alojamiento in onCreate, for the same reason as app_grupo.
    		db.execSQL("CREATE TABLE app_grupo_alojamiento (" +
    				"  n_grupo_id\t\t\t\t\tinteger NOT NULL," +
    				"  n_alojamiento_id\t\t\tinteger NOT NULL, " +
    				"PRIMARY KEY (n_grupo_id, n_alojamiento_id)" +
    				")");
    		
    	}
    }

	/**
	 * Drops each table in tablas, then reruns onCreate on the same connection. SQLite drops a
	 * table's triggers along with it, so onCreate's CREATE TRIGGER statements do not collide.
	 * Every row is lost and only onCreate's seed rows come back. The version stored in the file
	 * stays unchanged.
	 */
	public void regenerar()
	{
		// Opening the database here may itself run onCreate or onUpgrade first. On a new install,
		// onCreate therefore runs once on opening and again below, after the drops.
		SQLiteDatabase db = this.getWritableDatabase();	

		for (String tabla : tablas) {
			db.execSQL("DROP TABLE IF EXISTS " + tabla);
		}

		// getWritableDatabase returns the connection already open above. Called directly, onCreate
		// runs its statements one by one, without the transaction the helper wraps around it when
		// it creates the file.
		this.onCreate(this.getWritableDatabase());
	}
	
	/**
	 * Empties the tables in tablasNoFijas, except the built-in templates of app_plantilla, and
	 * keeps the schema, the triggers and the tables outside that list.
	 */
	public void vaciar()
	{
		// Rows are removed with DELETE, so the tables and triggers stay. The deletes on
		// app_cliente, app_reserva and app_alojamiento_reserva fire their triggers, which is what
		// the list order accounts for.
		SQLiteDatabase db = this.getWritableDatabase();	

		// The order matters for the triggers. Deleting from app_reserva, app_cliente and
		// app_alojamiento_reserva writes rows into app_delete, so app_delete must stay after them
		// or those rows survive. app_alojamiento is emptied before app_alojamiento_reserva, so
		// that trigger's SELECT finds no alojamiento and adds nothing. app_usuario, app_estado,
		// app_modulo, app_version, app_novedad and app_alojamiento_reserva_local are left
		// untouched.
		// The built-in templates (n_id below 6) are only inserted by onCreate, so they stay.
		for (String tabla : tablasNoFijas) {
			// For "app_plantilla" the string becomes "DELETE FROM app_plantilla WHERE n_id > 5",
			// and for "app_cobro" it becomes "DELETE FROM app_cobro". Table names come only from
			// the list filled in the constructor.
			db.execSQL("DELETE FROM " + tabla + (tabla.equals("app_plantilla") ? " WHERE n_id > 5" : ""));
		}
		
		// No borrar estados ni módulos
		
		// Conocer
		db.execSQL("INSERT INTO app_conocer VALUES (1, 'Mi web del alojamiento')");
		// Together with the row for id 1 just above, these restore ids 1 to 10 as onCreate seeds
		// them. The loop has already emptied app_conocer, so the fixed ids cannot conflict. The
		// per-user choices in app_usuario_conocer were emptied as well and are not restored.
		db.execSQL("INSERT INTO app_conocer VALUES (2, 'Buscador de internet')");
		db.execSQL("INSERT INTO app_conocer VALUES (3, 'Portal de alojamiento rural')");
		db.execSQL("INSERT INTO app_conocer VALUES (4, 'Recomendación de un amigo/familiar')");
		db.execSQL("INSERT INTO app_conocer VALUES (5, 'Otros')");
		db.execSQL("INSERT INTO app_conocer VALUES (6, 'Anuncio en Internet')");
		db.execSQL("INSERT INTO app_conocer VALUES (7, 'Anuncio en prensa')");
		db.execSQL("INSERT INTO app_conocer VALUES (8, 'Información de turismo')");
		db.execSQL("INSERT INTO app_conocer VALUES (9, 'Google')");
		db.execSQL("INSERT INTO app_conocer VALUES (10, 'Yahoo')");
	}
	
}
