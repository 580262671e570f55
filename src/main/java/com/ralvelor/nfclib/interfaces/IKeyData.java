package com.ralvelor.nfclib.interfaces;

/** A key handed to the crypto layer; the default implementation is defaultimpl.KeyData. */
public interface IKeyData {
}
