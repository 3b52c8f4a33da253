/*
 * Shows a web page inside the app: the launching intent's url extra is loaded into a WebView with
 * zoom controls, and links open in the same view. It builds on MainActivity, replacing its
 * action-bar header with the upper-cased help title and its menu with the iconos_sin set.
 */
package com.drasarix.appreserva;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebActivity extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web);

	    initialize();
	    // init runs after setContentView because it looks up webView1 in that layout.
	    init();

    }

	protected void init(){

		WebView wv = (WebView) findViewById(R.id.webView1);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.setWebViewClient(new Callback());

		// The launching intent must carry extras holding a url string; with no extras at all,
		// getExtras returns null and this line throws.
		String url = getIntent().getExtras().getString("url");

		wv.loadUrl(url);

	}

	// Mantiene la navegación dentro del WebView
	private class Callback extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			return (false);

		}
	}

	@Override
	protected void crearHeaderAlojamiento(){

		ActionBar actionBar = getSupportActionBar();
		final LayoutInflater inflator = getLayoutInflater();
		final View viewLayout = inflator.inflate(R.layout.unique_alojamiento, null);
        ((TextView)viewLayout.findViewById(R.id.nombreHeaderAlojamiento)).setText(getResources().getString(R.string.configuracion_ayuda).toUpperCase());
        actionBar.setCustomView(viewLayout);
		actionBar.setDisplayShowCustomEnabled(true);
    	actionBar.setDisplayShowTitleEnabled(false);
		mostrarHome();
		// A transparent drawable takes the icon's place, so only the custom header shows in the
		// bar.
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

	}

	@Override
	protected int getIconos(){

		return(R.menu.iconos_sin);

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
            case android.R.id.home:
                finish();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
