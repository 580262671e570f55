/*
 * Common base for the card readers: stores the tag given before detection for subclasses to read
 * through getTag, and rethrows runtime errors as NxpNfcLibException.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

abstract class BaseCardReader implements CardDetectionListener {
    private Tag tag;

    @Override
    public final void setTag(Tag tag) {
        this.tag = tag;
    }

    @Override
    public final void onError(RuntimeException error) throws NxpNfcLibException {
        // Only the message is kept; the original exception is not passed on as a cause.
        throw new NxpNfcLibException(error.getMessage());
    }

    public final Tag getTag() {
        return tag;
    }
}
