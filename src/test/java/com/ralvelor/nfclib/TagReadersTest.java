/*
 * Builds Tag objects by hand, with a proxy NFC service, and checks the library's platform readers
 * and its log. For each reader kind, a reader made for one tag must still report that tag's UID
 * and SAK after a second reader is made for a different tag. The log test passes a throwable
 * through NxpLogUtils at three levels. Through ShadowLog it checks that the same throwable object
 * arrives at the matching Android priority.
 */
package com.ralvelor.nfclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.util.Log;

import com.ralvelor.nfclib.classic.MFClassicReader;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The platform readers: each one keeps working on the tag it was made for; the library's log keeps the causes. */
@RunWith(RobolectricTestRunner.class)
public class TagReadersTest {

    /** A MIFARE Classic card of the given SAK (0x08 1K, 0x18 4K), which is also its UID's second byte. */
    private static Tag tag(int sak) {
        // One extras bundle serves all four technologies and carries the tag's sak and atqa.
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) sak);
        extras.putByteArray("atqa", new byte[] {0x04, 0x00});
        // The list names every technology a reader below is built from, so each get(t) finds its
        // technology.
        int[] techs = {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC, TagTechnology.ISO_DEP, TagTechnology.NFC_V};
        Bundle[] all = new Bundle[techs.length];
        Arrays.fill(all, extras);
        // the NFC service answers each query with true or 0
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
        // The seven-byte UID has sak as its second byte, so tags with different SAKs also differ
        // in UID; e.g. sak 0x18 gives 04 18 11 22 33 44 55.
        return new Tag(new byte[] {0x04, (byte) sak, 0x11, 0x22, 0x33, 0x44, 0x55}, techs, all, 0, 0, service);
    }

    @Test
    public void aReaderKeepsItsTagWhenTheNextTagGetsAReader() {
        List<Function<Tag, IReader>> kinds = Arrays.asList(
                t -> new MFClassicReader(MifareClassic.get(t)),
                t -> new NfcAReader(NfcA.get(t)),
                t -> new IsoDepReader(IsoDep.get(t), NfcA.get(t).getAtqa(), NfcA.get(t).getSak()),
                t -> new NfcVReader(NfcV.get(t)));
        for (Function<Tag, IReader> kind : kinds) {
            // New tags for each kind. The second tag differs in both SAK and UID, so the details
            // can only match the first tag if the reader stays tied to it.
            Tag first = tag(0x08);
            IReader reader = kind.apply(first);
            kind.apply(tag(0x18));
            ProtocolDetails details = reader.getProtocolDetails();
            assertArrayEquals(first.getId(), details.uid);
            // The expected SAK comes from a new reader on the first tag, not from the literal
            // 0x08.
            assertEquals(kind.apply(first).getProtocolDetails().sak, details.sak);
        }
    }

    @Test
    public void theLibraryLogPassesTheThrowableOnAtEachLevel() {
        ILogger.LogLevel[] levels = {ILogger.LogLevel.INFO, ILogger.LogLevel.WARNING, ILogger.LogLevel.ERROR};
        // Indexed alongside levels: INFO, WARNING and ERROR map to Log.INFO, Log.WARN and
        // Log.ERROR.
        int[] priorities = {Log.INFO, Log.WARN, Log.ERROR};
        for (int i = 0; i < levels.length; i++) {
            Throwable cause = new IllegalStateException("card lost");
            // Cleared each round so the lookup sees only this round's entries.
            ShadowLog.clear();
            new NxpLogUtils().log(levels[i], "lib", "read failed", cause);
            int priority = priorities[i];
            // assertSame needs the very same instance, not an equal one. findFirst().get() throws
            // if nothing was logged at that priority.
            assertSame(cause, ShadowLog.getLogsForTag("lib").stream().filter(item -> item.type == priority)
                    .findFirst().get().throwable);
        }
    }
}
