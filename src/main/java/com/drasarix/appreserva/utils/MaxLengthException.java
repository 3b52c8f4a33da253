package com.drasarix.appreserva.utils;

/**
 * Esta clase define un tipo de excepción utilizada cuando se intenta sobrepasar la longitud máxima.
 */
public class MaxLengthException extends Exception {

}
