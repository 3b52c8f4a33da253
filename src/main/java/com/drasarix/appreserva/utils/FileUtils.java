package com.drasarix.appreserva.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.drasarix.appreserva.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Reading, downloading and opening files (mail attachments).
 */
public class FileUtils {

	/**
	 * Downloads the attachment at url in the background into a file named nombreArchivo and opens
	 * it with the app that handles its type, showing a dialog with titulo and descripcion
	 * meanwhile. The url goes through Datasource.servidor.
	 */
	public static void openExternalFile(final Activity activity, final String url, final String nombreArchivo, String titulo, String descripcion) {
		final ProgressDialog pd = ProgressDialog.show(activity, titulo, descripcion, true, false);
		new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(Void... params) {
				File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
				File archivo = new File(dir, new File(nombreArchivo).getName());
				try {
					copiar(new URL(Datasource.servidor(url)).openStream(), new FileOutputStream(archivo));
					return archivo;
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(File archivo) {
				pd.dismiss();
				try {
					if (archivo == null) {
						throw new IOException();
					}
					openFile(activity, archivo);
				} catch (IOException e) {
					Toast.makeText(activity, R.string.errorAbrirArchivo, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	/**
	 * Reads the whole file. Throws MaxLengthException when it is larger than maxBytes.
	 */
	public static byte[] readFile(File archivo, int maxBytes) throws IOException, MaxLengthException {
		if (archivo.length() > maxBytes) {
			throw new MaxLengthException();
		}
		byte[] datos = new byte[(int) archivo.length()];
		InputStream in = new FileInputStream(archivo);
		try {
			int leidos = 0;
			while (leidos < datos.length) {
				int n = in.read(datos, leidos, datos.length - leidos);
				if (n < 0) {
					throw new IOException("EOF");
				}
				leidos += n;
			}
		} finally {
			in.close();
		}
		return datos;
	}

	/**
	 * Opens the file with the app that handles its MIME type. Throws IOException when the file does
	 * not exist or no app opens it.
	 */
	public static void openFile(Activity activity, File archivo) throws IOException {
		if (!archivo.exists()) {
			throw new FileNotFoundException(archivo.getPath());
		}
		String nombre = archivo.getName();
		String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				nombre.substring(nombre.lastIndexOf('.') + 1).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(archivo), tipo != null ? tipo : "*/*");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Path of the file behind a file:// or content:// Uri. When the provider gives no path (column
	 * _data), the content is copied to the cache and the copy's path is returned.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String nombre = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "adjunto";
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					int col = c.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (col >= 0 && !c.isNull(col)) {
						return c.getString(col);
					}
					col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (col >= 0 && !c.isNull(col)) {
						nombre = c.getString(col);
					}
				}
			} finally {
				c.close();
			}
		}
		File copia = new File(context.getCacheDir(), new File(nombre).getName());
		try {
			copiar(context.getContentResolver().openInputStream(uri), new FileOutputStream(copia));
		} catch (IOException e) {
			// The path is returned anyway; readFile/openFile then report the missing file.
		}
		return copia.getPath();
	}

	private static void copiar(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
