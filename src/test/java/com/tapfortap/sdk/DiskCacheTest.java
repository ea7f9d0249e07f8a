/*
 * Tests the disk cache against a local TestServer in a JUnit temporary folder, without
 * Robolectric. Each test calls DiskCache.initialize with its own root and byte limit before any
 * get. One test counts server requests to show that a repeat get is served from disk. Another
 * sizes two bodies against the limit. A third swaps in a server that breaks off mid-body and
 * checks that nothing is left behind.
 */
package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class DiskCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Bodies of 600 and 900 characters: together 1500, over the second test's 1000 limit, so
        // storing b must push out a.
        server.answers.put("a", new String(new char[600]));
        server.answers.put("b", new String(new char[900]));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFileIsFetchedOnceThenServedFromTheCache() throws Exception {
        DiskCache.initialize(folder.getRoot(), 10000);
        String path = DiskCache.get(server.url() + "a");
        assertEquals("a", server.next().path);
        assertEquals(path, DiskCache.get(server.url() + "a"));
        // 200 ms with no request shows the second get never reached the server and returned the
        // same path.
        assertNull(server.requests.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void theLeastRecentlyUsedFilesGoUntilTheCacheFits() throws Exception {
        DiskCache.initialize(folder.getRoot(), 1000);
        File first = new File(DiskCache.get(server.url() + "a"));
        File second = new File(DiskCache.get(server.url() + "b"));
        // The file of the least recently used entry is removed from disk, not only dropped from
        // the cache.
        assertFalse(first.exists());
        assertTrue(second.exists());
    }

    @Test
    public void aDownloadCutShortLeavesNothingInTheCache() throws Exception {
        server.stop();
        // Headers with length 0 mean a chunked body; 10 bytes are written, then the handler
        // throws, so the client's read fails partway through.
        server = new TestServer() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[10]);
                exchange.getResponseBody().flush();
                throw new IOException("cut");
            }
        };
        DiskCache.initialize(folder.getRoot(), 10000);
        try {
            DiskCache.get(server.url() + "a");
            fail();
        } catch (IOException expected) {
        }
        // An empty folder shows the partial download was deleted rather than kept under a name.
        assertEquals(0, folder.getRoot().list().length);
    }
}
