/*
 * Sends each APDU command to the wrapped reader and connects the reader first if it is not
 * connected.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IReader;

public class AndroidApduHandler implements IApduHandler {

	private IReader reader = null;

	public AndroidApduHandler(IReader reader) {
		this.reader = reader;
	}

	@Override
	public byte[] apduExchange(byte[] cmd) {

		// The connect and the 2000 ms timeout happen only while the reader is disconnected. A
		// failing setTimeout is ignored, so the exchange still goes ahead.
		if (!reader.isConnected()) {
			reader.connect();

			try {
				reader.setTimeout(2000L);
			} catch (Throwable e) {
				// ignore...
			}
		}
		return reader.transceive(cmd);
	}

	@Override
	public IReader getReader() {
		return reader;
	}
}
