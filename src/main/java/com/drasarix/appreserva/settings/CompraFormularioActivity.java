/*
 * Shows a screen whose single tappable text opens the form-purchase page in a browser, keyed by a
 * Utils.md5 hash of the user id joined to a fixed suffix. The action bar shows the uppercased
 * section title with a transparent icon and no menu icons. Every way out returns RESULT_OK to the
 * caller, adding RECARGAR when the inherited hayQueRecargar flag is set.
 */
package com.drasarix.appreserva.settings;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.drasarix.appreserva.MainActivity;
import com.drasarix.appreserva.R;
import com.drasarix.appreserva.conf.UsuarioSingleton;
import com.drasarix.appreserva.utils.Utils;

public class CompraFormularioActivity extends MainActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuracion_comprar_formulario);
		initialize();
		
		init();
	}
	
	protected void init()
	{
		TextView comprarFormulario=(TextView)findViewById(R.id.comprarFormulario);
		comprarFormulario.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The hash is computed on each tap from the current user id, so it always matches
				// whoever is logged in at that moment.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.bookings-service.example?clave="+Utils.md5(UsuarioSingleton.getInstance().getId()+"ENTRARCOMPRAFORMULARIO")));
				startActivity(intent);
			}
		});
	}

	protected void crearHeaderAlojamiento()
	{
    	ActionBar actionBar = getSupportActionBar();
    	View viewLayout;
        LayoutInflater inflater = getLayoutInflater();
        
        // A custom header view replaces the title text, and the transparent icon leaves no logo
        // beside it.
        viewLayout = inflater.inflate(R.layout.unique_alojamiento, null);
		
       	((TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento)).setText(getResources().getString(R.string.configuracion_comprar_formularios).toUpperCase());
       	
	    actionBar.setCustomView(viewLayout);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(false);
	    mostrarHome();
	    
	    actionBar.setIcon( new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}

	protected int getIconos() 
	{
		return R.menu.iconos_sin;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {
            case android.R.id.home:
            	// Home sets the same result that finish sets, so the caller sees one outcome
            	// either way.
            	Intent i=getIntent();
        		
        		if(hayQueRecargar)
        			i.putExtra(RECARGAR, true);
        		
    			setResult(RESULT_OK, i);
            	
            	finish();
                return true;
                
            default:
            	return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void finish() 
	{
		// The caller always gets RESULT_OK; only the RECARGAR extra tells it a reload is needed.
		Intent i=getIntent();
		
		if(hayQueRecargar)
			i.putExtra(RECARGAR, true);
		
		setResult(RESULT_OK, i);
		super.finish();
	}
}
