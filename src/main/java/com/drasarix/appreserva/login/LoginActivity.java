/*
 * Drives the sign-in screen, which holds a login form and a new-account form in one layout and
 * shows one at a time. Either form is checked on the UI thread, then the shared progress dialog is
 * shown and a LoginTask runs. Its result comes back through loginFinalize, which records the user
 * in UsuarioSingleton and the local database and starts a SincTask. Once that sync succeeds,
 * sincFinalize reloads the user configuration, opens the list, calendar or tablet screen and
 * finishes this one. The same dialog instance travels through both tasks and is dismissed only on
 * an error, on a login without a positive id, or after the next screen is started.
 */
package com.drasarix.appreserva.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.bd.UsuarioDB;
import com.drasarix.appreserva.conf.UsuarioConfiguracionSingleton;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.database.DBHelper;
import com.drasarix.appreserva.modelo.Usuario;
import com.drasarix.appreserva.reservas.CalendarioActivity;
import com.drasarix.appreserva.reservas.ListaActivity;
import com.drasarix.appreserva.reservas.tablet.PrincipalTabletActivity;
import com.drasarix.appreserva.sinc.SincTask;
import com.drasarix.appreserva.utils.StringUtils;
import com.drasarix.appreserva.utils.Utils;

public class LoginActivity extends MainActivity implements LoginListener {
	
	private EditText txtEmail;
	private EditText txtPassword;
	private Button btnLogin;
	
	private LinearLayout layoutLogin;
	
	private LinearLayout layoutNuevo;
	private EditText txtEmailNuevo;
	private EditText txtPasswordNuevo;
	private EditText txtPasswordNuevoRepetir;
	private Button btnCrear;
	
	/**
	 * Shared by the login and sync steps: it is passed into each task and back to the callbacks,
	 * so it stays on screen across both.
	 */
	private ProgressDialog pd;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The phone or tablet layout is chosen from the flag in UsuarioSingleton; the same flag
		// later picks the reminder page and the screen opened after sync.
		if(UsuarioSingleton.getInstance().getVersionMovil())
			setContentView(R.layout.login_screen);
		else
			setContentView(R.layout.login_screen_tablet);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		
		initialize();
		
		layoutLogin = (LinearLayout)findViewById(R.id.layoutLogin);
		txtEmail = (EditText)findViewById(R.id.txtEmail);
		txtPassword = (EditText)findViewById(R.id.txtPassword);
		btnLogin = (Button)findViewById(R.id.btnEntrar);
		TextView txtNuevo = (TextView)findViewById(R.id.linkNuevo);
		TextView txtRemember = (TextView)findViewById(R.id.linkRemember);
		layoutNuevo = (LinearLayout)findViewById(R.id.layoutNuevo);
		txtEmailNuevo = (EditText)findViewById(R.id.txtEmailNuevo);
		txtPasswordNuevo = (EditText)findViewById(R.id.txtPasswordNuevo);
		txtPasswordNuevoRepetir = (EditText)findViewById(R.id.txtPasswordNuevoRepetir);
		btnCrear = (Button)findViewById(R.id.btnCrear);
		TextView txtLogin = (TextView)findViewById(R.id.linkLogin);


	    // Not cancelable, so the user cannot dismiss it while a task runs; indeterminate because
	    // the tasks report no progress.
	    pd = new ProgressDialog(this);
	    pd.setTitle("AppReserva");
	    pd.setMessage(getResources().getString(R.string.cargando));
	    pd.setCancelable(false);
	    pd.setIndeterminate(true);
		
		btnLogin.setOnClickListener(new View.OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				String email = txtEmail.getText().toString();
				String password = txtPassword.getText().toString();
				
				// Both fields must be filled and the email well formed; otherwise an alert is
				// shown and no task starts.
				if(StringUtils.isEmpty(email) || StringUtils.isEmpty(password) || !Utils.isValidEmail(email)) {
					new AlertDialog.Builder(LoginActivity.this)
			        .setTitle("AppReserva")
			        .setMessage(getResources().getString(R.string.datosObligatorios))
			        .setPositiveButton(android.R.string.ok, new 
			            DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            }
			         })
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .show();
		        }
				else {					
					pd.show();
					
					// Null passwordRepetir and idioma tell LoginTask this is a sign-in, so it
					// tries the local database before the server.
					new LoginTask(LoginActivity.this, pd, LoginActivity.this, email, password, null, null)
							.execute();
				}
			}
		});
		
		btnCrear.setOnClickListener(new View.OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				String email = txtEmailNuevo.getText().toString();
				String password = txtPasswordNuevo.getText().toString();
				String passwordRepetir = txtPasswordNuevoRepetir.getText().toString();
				
				// All three fields are required and the email must be valid before the two
				// passwords are compared.
				if(StringUtils.isEmpty(email) || StringUtils.isEmpty(password) || StringUtils.isEmpty(passwordRepetir) || !Utils.isValidEmail(email)) {
					new AlertDialog.Builder(LoginActivity.this)
			        .setTitle("AppReserva")
			        .setMessage(getResources().getString(R.string.datosObligatorios))
			        .setPositiveButton(android.R.string.ok, new 
			            DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            }
			         })
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .show();
		        }
				else {
					// Mismatched passwords are rejected here, before anything is sent.
					if(!password.equals(passwordRepetir)) {
						new AlertDialog.Builder(LoginActivity.this)
				        .setTitle("AppReserva")
				        .setMessage(getResources().getString(R.string.passwordsDiferentes))
				        .setPositiveButton(android.R.string.ok, new 
				            DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            }
				         })
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .show();
					}
					else {
						pd.show();
						
						// A non-empty passwordRepetir switches LoginTask to account creation: it
						// skips the local lookup and sends both hashed passwords and the user's
						// language.
						new LoginTask(LoginActivity.this, pd, LoginActivity.this, email, password, passwordRepetir, 
								UsuarioSingleton.getInstance().getIdioma())
							.execute();
					}
				}
			}
		});
		
		txtNuevo.setMovementMethod(LinkMovementMethod.getInstance());
		// Only swaps which form is visible; whatever was typed in the login fields stays there.
		txtNuevo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutLogin.setVisibility(View.GONE);
				layoutNuevo.setVisibility(View.VISIBLE);
			}
		});
		
		txtRemember.setMovementMethod(LinkMovementMethod.getInstance());
		txtRemember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The reminder opens in an external browser, on the mobile or the desktop page to
				// match the layout in use.
				if(UsuarioSingleton.getInstance().getVersionMovil())
					intent.setData(Uri.parse("https://www.booking-service.example/movil/remember.php"));
				else
					intent.setData(Uri.parse("https://www.booking-service.example/remember.php"));
		    	startActivity(intent);
			}
		});

		txtLogin.setMovementMethod(LinkMovementMethod.getInstance());
		txtLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutNuevo.setVisibility(View.GONE);
				layoutLogin.setVisibility(View.VISIBLE);
			}
		});
		
		setupUI(findViewById(R.id.layoutPrincipal));
	}

    @Override
    protected void crearHeaderAlojamiento ()
    {                
    }
	
	protected int getIconos() {
		return R.menu.iconos_sin;
	}

	/**
	 * Nothing to do when sync starts, because the progress dialog is already showing from the
	 * login step.
	 */
	@Override
	public void sincInitialize() {

	}
	
	/**
	 * Runs on the UI thread with the LoginTask result. A non-empty error ends the flow with an
	 * alert; a positive id continues to sync; anything else, such as a server reply with neither
	 * error nor id, just closes the dialog.
	 */
	@Override
	public void loginFinalize(String error, Usuario usuario, ProgressDialog pd) {
		if(!StringUtils.isEmpty(error)) {
			pd.dismiss();

			new AlertDialog.Builder(LoginActivity.this)
	        .setTitle("AppReserva")
	        .setMessage(error)
	        .setPositiveButton(android.R.string.ok, new 
	            DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }
	         })
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .show();
		}
		else if(usuario.getId()>0) {
			UsuarioSingleton.getInstance().setId(usuario.getId());
			UsuarioSingleton.getInstance().setPwd(usuario.getPassword());
			// Only the local lookup in LoginTask sets existe, so false means the user came from
			// the server and must be inserted locally before the first sync.
			if(!usuario.isExiste()) {
				DBHelper dbh = new DBHelper(this);
				SQLiteDatabase db = dbh.getWritableDatabase();
				UsuarioDB.insert(db, usuario);
				dbh.close();
				
				new SincTask(this, pd, this).execute();
			}
			else {
				DBHelper dbh = new DBHelper(this);
				SQLiteDatabase db = dbh.getWritableDatabase();
				// A user already on the device is marked active and their configuration reloaded
				// from this database.
				UsuarioDB.activarUsuario(db, usuario.getId());
				
				UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), db);
				
				// The dialog, still showing from the click, is reset to read as a sync message.
				pd.setTitle("AppReserva");
				pd.setMessage(getResources().getString(R.string.sincronizando));
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				
				pd.show();
				
				new SincTask(this, pd, this).execute();
			}
		}
		else {
			pd.dismiss();
		}
	}

	@Override
	public void sincFinalize(String error, ProgressDialog pd) {
		if(!StringUtils.isEmpty(error)) {
			pd.dismiss();

			new AlertDialog.Builder(LoginActivity.this)
	        .setTitle("AppReserva")
	        .setMessage(error)
	        .setPositiveButton(android.R.string.ok, new 
	            DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }
	         })
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .show();
		}
		else {																						// abrir ListaActivity / CalendarioActivity / PrincipalTabletActivity
			// Reloaded after sync so the next screen starts from the synced configuration.
			UsuarioConfiguracionSingleton.getInstance().recargar(new DBHelper(this), null);			// recargar configuración
			
			Class cl;
			// Phone: ListaActivity, or CalendarioActivity when the calendar module flag is on;
			// tablet: PrincipalTabletActivity in every case.
			if(UsuarioSingleton.getInstance().getVersionMovil()) {
    			if(!UsuarioSingleton.getInstance().isModCalendario()) {
    				cl = ListaActivity.class;
    			}
    			else {
    				cl = CalendarioActivity.class;
    			}
    		}
    		else {
    			cl = PrincipalTabletActivity.class;
    		}
			
			Intent mainIntent = new Intent().setClass(this, cl);					
			startActivity(mainIntent);
			// finish() drops the login screen from the back stack, so Back from the next screen
			// does not return here.
			finish();

			pd.dismiss();
		}
	}

}
