package com.dralelix;

/**
 * Hears BTPort_Controller's port actions and, once the port is open, the bytes it receives.
 */
public interface iPort_Action_Listener
{
	void Port_Action_Return(int PortAction);

	void Rx_Received(byte[] data, int length);
}
