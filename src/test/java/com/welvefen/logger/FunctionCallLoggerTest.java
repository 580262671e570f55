/*
 * Checks that FunctionCallLogger.commit sends logged call counts and keeps them on disk when
 * sending fails. One call is logged, and a commit to a loopback port with nothing listening must
 * throw and leave one saved interval. A second logger over the same storage then commits to a
 * local log server. That server must receive one payload counting the call once, and the storage
 * must end up empty.
 */
package com.welvefen.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvefen.facelite.utils.AndroidLogStrategy;
import com.welvefen.logger.api.HttpLogApi;
import com.welvefen.logger.storage.IntervalLogStorage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubs.facelog.FaceLogServer;

public class FunctionCallLoggerTest {

    @Test
    public void commitSendsEndedIntervalsAndKeepsThemWhenSendingFails() throws Exception {
        File dir = Files.createTempDirectory("invocation-logs").toFile();
        AndroidLogStrategy strategy = new AndroidLogStrategy(dir);
        // The sleep(5) after logging lets this short interval end before commit, because only
        // ended intervals are expected to be sent.
        IntervalLogStorage storage = new IntervalLogStorage(1, strategy);
        FaceLogServer server = new FaceLogServer(0);
        try {
            // Port 1 on loopback is not expected to be listening, so the send fails.
            System.setProperty("vivimass.faceLogApi", "http://127.0.0.1:1/flog/");
            FunctionCallLogger down = new FunctionCallLogger(storage,
                    new HttpLogApi("http://127.0.0.1:1/flog/", "pkg", "device1"));
            down.log("Detector#detectFaces");
            Thread.sleep(5);
            try {
                down.commit();
                fail("a failed send must throw");
            } catch (Exception expected) {
                assertEquals(1, strategy.getSavedIntervals().size());
            }

            System.setProperty("vivimass.faceLogApi", server.address());
            // The new logger shares the storage, so it picks up the interval that the failed send
            // left behind.
            new FunctionCallLogger(storage, new HttpLogApi(server.address(), "pkg", "device1")).commit();

            assertEquals(1, server.received().size());
            // The payload has to carry the method name with a count of 1.
            assertTrue(server.received().get(0).contains("\"Detector#detectFaces\":1"));
            assertTrue(strategy.getSavedIntervals().isEmpty());
        } finally {
            server.stop();
        }
    }
}
