/*
 * Holds the NFC layer's modules. Each instance has its own APDU handler, crypto provider and
 * logger, and all instances share one static utility. The handler stays null until setTransceive
 * is called.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.defaultimpl.NxpLogger;
import com.ralvelor.nfclib.defaultimpl.Utilities;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

public class CustomModules {
	private IApduHandler transceiver = null;
	private ICrypto crypto = null;

	private ILogger logger = null;

	private static IUtility utility;

	public CustomModules() {
		this.logger = new NxpLogger();
		
		// Crypto is built from the shared utility, so a custom utility must be set through
		// setUtility before construction to reach it.
		this.crypto = new Crypto(getUtility());
		new NxpLogger();
	}

	public void setTransceive(IApduHandler transceiver) {
		this.transceiver = transceiver;
	}

	public void setCrypto(ICrypto crypto) {
		this.crypto = crypto;
	}

	

	public static void setUtility(IUtility utility) {
		CustomModules.utility = utility;
	}

	public IApduHandler getTransceive() {
		return transceiver;
	}

	public ICrypto getCrypto() {
		return crypto;
	}

	

	public ILogger getLogger() {
		return logger;
	}

	public static IUtility getUtility() {
		// The first call creates a default Utilities when none was set.
		if (utility == null) {
			utility = new Utilities();
		}
		return utility;
	}
}
