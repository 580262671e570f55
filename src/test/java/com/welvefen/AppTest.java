/*
 * Checks that licence validation fails when the licence server started for each test does not
 * grant a licence. App.main should print "false" after exactly one request, and a LicenseManager
 * holding a never-expiring stored licence should still fail and empty its store. Each test gets a
 * fresh server, published through the vivimass.faceLicenseApi system property, and @After clears
 * that property so no later test sees it.
 */
package com.welvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welvefen.license.LicenseManager;
import com.welvefen.license.file.InMemoryLicenseFileManager;
import com.welvefen.license.strategy.IdentifiedServerValidationStrategy;
import com.welvefen.license.strategy.LicenseFileValidationStrategy;
import com.welvefen.license.strategy.ValidationStrategy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.facelicense.FaceLicenseServer;

public class AppTest {
    private FaceLicenseServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server bind any free port, and address() then reports the one it got.
        server = new FaceLicenseServer(0);
        System.setProperty("vivimass.faceLicenseApi", server.address());
    }

    @After
    public void stopServer() {
        System.clearProperty("vivimass.faceLicenseApi");
        server.stop();
    }

    @Test
    public void mainPrintsFalseWhenTheServerRefuses() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so every printed line is in the buffer before it is read; restoring
        // System.out in finally keeps later output visible even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            App.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("false", printed.toString().trim());
        // One request shows that main asked the server instead of deciding without it.
        assertEquals(1, server.requestCount());
    }

    @Test
    public void storedLicenceDoesNotPassWhenTheServerRefuses() {
        InMemoryLicenseFileManager store = new InMemoryLicenseFileManager();
        // An expiresAt of Long.MAX_VALUE rules out the file's own expiry as the reason validation
        // fails.
        store.writeLicenseFile("{\"packageName\":\"appId\",\"expiresAt\":" + Long.MAX_VALUE + "}");
        // The server strategy is listed before the file strategy; the assertions expect the
        // refusal to win and the stored licence to be left as an empty string.
        LicenseManager manager = new LicenseManager("appId", store, new ValidationStrategy[]{
                new IdentifiedServerValidationStrategy(server.address(), "user123"),
                new LicenseFileValidationStrategy()});

        assertFalse(manager.validateLicense());
        assertEquals("", store.readLicenseFile());
    }
}
