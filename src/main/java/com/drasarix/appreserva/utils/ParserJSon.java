/*
 * Base for the parsers Datasource calls; every method here returns null, so subclasses override
 * what they need.
 */
package com.drasarix.appreserva.utils;

import com.drasarix.appreserva.database.DBHelper;

public class ParserJSon {
    public Object parse(String response) {
        return null;
    }

    public Object parse(String response, DBHelper base_datos) {
		return null;
	}

    public Object errorConexion() {
        return null;
    }

    public Object errorIndeterminado() {
        return null;
    }
}
