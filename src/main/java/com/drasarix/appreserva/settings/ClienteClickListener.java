/*
 * Callbacks for a client list: open a reservation by either id, or delete a client.
 */
package com.drasarix.appreserva.settings;

import com.drasarix.appreserva.modelo.Cliente;

public interface ClienteClickListener 
{
	public void verReserva(int idReserva, int idAux);
	public void eliminarCliente(Cliente c);
}
