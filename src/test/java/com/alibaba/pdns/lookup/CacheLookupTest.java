/*
 * Tests CacheLookup and DnsCache against a separate JVM that runs stubs/PdnsServer.java, which
 * gets its names from a temporary hosts file through jdk.net.hosts.file. The cases cover a miss
 * then a fetch then a hit, refetching an entry with no records, TTL expiry, and answers that
 * cannot be used. One case uses an in-process HttpServer that replies with text that is not JSON.
 */
package com.alibaba.pdns.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.alibaba.pdns.DNSResolver;
import com.alibaba.pdns.cache.DnsCache;
import com.alibaba.pdns.model.DnsResult;
import com.alibaba.pdns.model.HostRecord;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheLookupTest {
    private static Process stub;
    private static String stubAddress;

    @BeforeClass
    public static void startStub() throws Exception {
        File hosts = File.createTempFile("hosts", ".txt");
        hosts.deleteOnExit();
        // a.test gets two addresses in this order, and b.test is left out, so it has no answer.
        Files.write(hosts.toPath(), "127.0.0.2 a.test\n127.0.0.3 a.test\n".getBytes("UTF-8"));
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djdk.net.hosts.file=" + hosts, "stubs/PdnsServer.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The first line the process prints is taken as the port to call, so this blocks until the
        // server reports it.
        stubAddress = "127.0.0.1:" + new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Before
    public void pointAtStub() {
        // The server address is static and one test changes it and then clears it, so each test
        // sets it again, whatever order they run in.
        DNSResolver.setServer(stubAddress);
    }

    @Test
    public void missFetchesAndCachesThenHits() {
        DnsCache cache = new DnsCache();
        CacheLookup lookup = new CacheLookup(cache);
        // With an empty cache and fetchRemote false, the lookup gives null without calling the
        // server.
        assertNull(lookup.resolve("a.test", "http", "a.test", false, false));

        DnsResult fetched = lookup.resolve("a.test", "http", "a.test", false, true);
        assertEquals("a.test", fetched.host);
        assertEquals(2, fetched.records.size());
        assertEquals("127.0.0.2", fetched.records.get(0).ip);
        assertEquals(60, fetched.records.get(0).ttl);
        // A fetch counts no hit; only a later answer from the cache does.
        assertEquals(0, fetched.meta.hitCount.get());
        assertSame(fetched, lookup.queryCache("a.test", "http", "a.test", false));

        // With fetchRemote true, a fresh entry is still returned as the same object rather than
        // fetched again.
        assertSame(fetched, lookup.resolve("a.test", "http", "a.test", false, true));
        assertEquals(1, fetched.meta.hitCount.get());

        assertNull(lookup.resolve("b.test", "http", "b.test", false, true));
        // An unknown name caches nothing, not even a stale entry.
        assertNull(cache.get("b.test", "http", "b.test", true));
    }

    @Test
    public void emptyCachedResultIsFetchedAgain() {
        DnsCache cache = new DnsCache();
        DnsResult empty = new DnsResult();
        empty.host = "a.test";
        cache.put(empty);
        // DnsCache.get with allowExpired would return this empty entry, yet the lookup is expected
        // to fetch the two records anyway.
        assertEquals(2, new CacheLookup(cache).resolve("a.test", "http", "a.test", true, true).records.size());
    }

    @Test
    public void staleEntriesComeBackOnlyWhenExpiredIsAllowed() {
        DnsCache cache = new DnsCache();
        DnsResult result = new DnsResult();
        result.host = "a.test";
        result.records.add(new HostRecord("127.0.0.2", 300));
        result.records.add(new HostRecord("127.0.0.3", 60));
        // With TTLs of 300 and 60 the smallest is 60, so the entry is fresh while its age is under
        // 60000 ms; 59000 passes.
        result.meta.fetchTime = System.currentTimeMillis() - 59000;
        cache.put(result);
        assertSame(result, cache.get("a.test", "http", "a.test", false));

        result.meta.fetchTime = System.currentTimeMillis() - 61000; // past the smallest TTL
        // 61000 is not under 60000, so without allowExpired the entry is gone.
        assertNull(cache.get("a.test", "http", "a.test", false));
        assertSame(result, cache.get("a.test", "http", "a.test", true));

        // put(null) is ignored, so the old entry stays.
        cache.put(null);
        assertSame(result, cache.get("a.test", "http", "a.test", true));
    }

    @Test
    public void answersThatCannotBeUsedGiveNull() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with "not json", so parsing throws inside getPDnsData and it
        // returns null.
        server.createContext("/", exchange -> {
            byte[] body = "not json".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            DNSResolver.setServer("127.0.0.1:" + server.getAddress().getPort());
            assertNull(DNSResolver.getInstance().getPDnsData("http", "a.test"));
        } finally {
            server.stop(0);
        }
        // With no server set, getPDnsData returns null before it opens any connection.
        DNSResolver.setServer(null);
        assertNull(DNSResolver.getInstance().getPDnsData("http", "a.test"));
    }
}
