package com.drasarix.appreserva.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File browser for when no installed app picks a file. It walks the folders from the external
 * storage and returns the chosen file's absolute path under FILE_SELECTED with RESULT_OK.
 */
public class ExplorerActivity extends Activity {

	public static final String FILE_SELECTED = "file_selected";

	private ListView lista;
	private List<File> archivos = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lista = new ListView(this);
		setContentView(lista);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = archivos.get(position);
				if (f.isDirectory()) {
					mostrar(f);
				} else {
					Intent i = new Intent();
					i.putExtra(FILE_SELECTED, f.getAbsolutePath());
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});

		mostrar(Environment.getExternalStorageDirectory());
	}

	/**
	 * Lists the folder: ".." for its parent first, then subfolders, then files, each by name.
	 */
	private void mostrar(File carpeta) {
		archivos.clear();
		List<String> nombres = new ArrayList<String>();
		if (carpeta.getParentFile() != null) {
			archivos.add(carpeta.getParentFile());
			nombres.add("..");
		}
		File[] hijos = carpeta.listFiles();
		if (hijos != null) {
			Arrays.sort(hijos);
			for (File f : hijos) {
				if (f.isDirectory()) {
					archivos.add(f);
					nombres.add(f.getName() + "/");
				}
			}
			for (File f : hijos) {
				if (!f.isDirectory()) {
					archivos.add(f);
					nombres.add(f.getName());
				}
			}
		}
		setTitle(carpeta.getAbsolutePath());
		lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nombres));
	}
}
