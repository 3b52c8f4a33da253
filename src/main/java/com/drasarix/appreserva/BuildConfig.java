package com.drasarix.appreserva;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
