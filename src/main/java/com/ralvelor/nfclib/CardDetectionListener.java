package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * Listener for card detection callbacks.
 *
 */
interface CardDetectionListener {

    /**
     * Callback for tag discovery.
     * @param tag POJO representing tag discovered
     */
    public void setTag(Tag tag);

    /**
     * Callback when exception occurred during card detection
     * @param e Runtime exception
     */
    public void onError(RuntimeException e)
            throws NxpNfcLibException;

    /**
     * Returns card type corresponding to Tag POJO
     * @param module
     * @return card type
     */
    public CardType detectCardType(CustomModules module)
            throws NxpNfcLibException;
}
