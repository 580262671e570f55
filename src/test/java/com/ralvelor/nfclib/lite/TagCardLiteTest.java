package com.ralvelor.nfclib.lite;

import static org.junit.Assert.assertArrayEquals;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.ntag.INTag;
import com.ralvelor.nfclib.ntag.INTag212;
import com.ralvelor.nfclib.ntag.INTag213F216F;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;

import java.lang.reflect.Proxy;

import org.junit.Test;

/** The uniform card access over NTAG and Ultralight tags: password authentication reaches the tag. */
public class TagCardLiteTest {

    /** A tag of the given type and interface that records the password and PACK it is asked to check. */
    private static INTag fakeTag(Class<? extends INTag> kind, CardType type, byte[][] received) {
        return (INTag) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind}, (proxy, method, args) -> {
            if (method.getName().equals("getType")) {
                return type;
            }
            if (method.getName().equals("authenticatePwd")) {
                received[0] = (byte[]) args[0];
                received[1] = (byte[]) args[1];
            }
            return null;
        });
    }

    @Test
    public void authenticateSendsTheDefaultPasswordToNTag216FAndNTag212() {
        byte[][] defaults = {{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, {0x00, 0x00}}; // password, PACK
        byte[][] sent216F = new byte[2][];
        new TagCardLite(fakeTag(INTag213F216F.class, CardType.NTag216F, sent216F), new CustomModules()).authenticate(0, null);
        assertArrayEquals(defaults, sent216F);

        byte[][] sent212 = new byte[2][];
        new TagCardLite(fakeTag(INTag212.class, CardType.NTag212, sent212), new CustomModules()).authenticate(0, null);
        assertArrayEquals(defaults, sent212);
    }

    @Test(expected = SecurityException.class)
    public void ultralightEV1PackOtherThanExpectedFailsAuthentication() {
        // the card accepts the default password but answers with PACK 12 34 instead of 00 00
        IUltralightEV1 card = (IUltralightEV1) Proxy.newProxyInstance(IUltralightEV1.class.getClassLoader(),
                new Class<?>[] {IUltralightEV1.class}, (proxy, method, args) -> method.getName().equals("getType")
                        ? CardType.UltralightEV1_11 : method.getName().equals("authenticatePwd") ? new byte[] {0x12, 0x34} : null);
        new UltralightCardLite(card, new CustomModules()).authenticate(0, null);
    }
}
