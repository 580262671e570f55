/*
 * Checks the library's licence gate. Registering an activity with placeholder keys must throw
 * NxpNfcLibException and leave both the activity registration and the licence false. After that,
 * DESFireFactory.getInstance must throw. A second test expects the library's exception when asking
 * for the card type of an intent with no tag.
 */
package com.ralvelor.nfclib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.license.LicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The licence gate: the app's placeholder keys are refused and card access stays closed. */
@RunWith(RobolectricTestRunner.class)
public class NxpNfcLibLicenceTest {

    @Test
    public void placeholderKeysAreRefusedAndCardAccessFails() {
        // A plain Activity built by Robolectric is what registerActivity is given.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NxpNfcLib lib = NxpNfcLib.getInstance();
        try {
            lib.registerActivity(activity, "YOUR_NXP_LIBRARY_KEY", "YOUR_NXP_CIPHER_KEY");
            fail("placeholder keys accepted");
        } catch (NxpNfcLibException expected) {
            // refused
        }
        assertFalse(lib.isActivityRegistered());
        assertFalse(LicenseManager.isLicenseValid());
        try {
            // NxpNfcLibException is unchecked, as the test signatures show, so this catch of
            // RuntimeException accepts it too.
            DESFireFactory.getInstance();
            fail("DESFire factory handed out without a licence");
        } catch (RuntimeException expected) {
            // the factory's refusal
        }
    }

    @Test(expected = NxpNfcLibException.class)
    public void cardTypeOfAnIntentWithoutTagIsTheLibrarysError() {
        // An empty Intent carries no tag extra.
        NxpNfcLib.getInstance().getCardType(new Intent());
    }
}
