/*
 * Sends form-encoded HTTP POST requests and turns each response body into a result through a
 * ParserJSon. Every overload first passes its URL through servidor, then builds a fresh
 * DefaultHttpClient, so requests share no connection state. Two overloads post the caller's pairs,
 * two post a JSON object in a single form field, and the DBHelper variants hand that helper to the
 * parser. Failures yield null, except in the last overload, which asks the parser for an error
 * object.
 */
package com.drasarix.appreserva.utils;

import android.util.Log;

import com.drasarix.appreserva.database.DBHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Datasource {

    /**
     * Created lazily on the first getInstance call.
     */
    private static Datasource datasource = null;

    public static Datasource getInstance() {
        if (datasource == null) {
            datasource = new Datasource();
        }
        return datasource;
    }

    private Datasource() {
    }

    /**
     * The system property appreserva.servidor (e.g. "http://127.0.0.1:8080"), when set, replaces
     * the scheme and host of every service URL; unset, the URL stays as written.
     */
    public static String servidor(String url) {
        String servidor = System.getProperty("appreserva.servidor");
        return servidor == null ? url : url.replaceFirst("^[a-z]+://[^/]+", servidor);
    }

    public Object getObject(String url, List<NameValuePair> parametros, ParserJSon parser) {
        Object o;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(servidor(url));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(parametros));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            // The body is parsed whatever the HTTP status code is; an exception from the parser is
            // caught below like a network error and gives null.
            o = parser.parse(EntityUtils.toString(entity));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Datasource.class.getSimpleName(), "getObject() failed", e);
            o = null;
        }
        return o;
    }

	public Object getObject(String url, List<NameValuePair> parametros, ParserJSon parser, DBHelper db) {
		Object o;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(servidor(url));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(parametros));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// The parser's two-argument parse receives db along with the body text.
			o = parser.parse(EntityUtils.toString(entity), db);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(Datasource.class.getSimpleName(), "getObject() failed", e);
			o = null;
		}
		return o;
	}

    public Object getObject(String url, JSONObject jsonObject, ParserJSon parser) {
        Object o;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(servidor(url));
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The request body becomes "json=" followed by the URL-encoded JSON text.
            nameValuePairs.add(new BasicNameValuePair("json", jsonObject.toString()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            o = parser.parse(EntityUtils.toString(entity));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Datasource.class.getSimpleName(), "getObject() failed", e);
            o = null;
        }
        return o;
    }

	public Object getObject(String url, JSONObject jsonObject, ParserJSon parser, DBHelper db) {
		Object o;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(servidor(url));
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("json", jsonObject.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			o = parser.parse(EntityUtils.toString(entity), db);
		}
		catch (UnknownHostException e) {
			o = parser.errorConexion();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("ERROR", e.getMessage(), e);
			// Any other failure, parser exceptions included, gets the parser's generic-error
			// object.
			o = parser.errorIndeterminado();
		}

		return o;
	}
}
