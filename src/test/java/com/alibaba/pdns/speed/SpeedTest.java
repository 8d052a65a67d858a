/*
 * Tests TcpProbe, PingProbe, SpeedTester and RecordProcessor against local sockets. fullListener
 * gives a port where connects hang, slowListener one where they get through only after a retry,
 * and closedPort one that refuses them. The speed-test switch is process-wide, so close turns it
 * off and shuts every socket a test opened.
 */
package com.alibaba.pdns.speed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.pdns.DNSResolver;
import com.alibaba.pdns.model.DnsResult;
import com.alibaba.pdns.model.HostRecord;
import com.alibaba.pdns.processor.RecordProcessor;
import com.alibaba.pdns.speed.probe.PingProbe;
import com.alibaba.pdns.speed.probe.TcpProbe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SpeedTest {
    /**
     * Holds listeners and filler sockets alike; close shuts them all after each test.
     */
    private final List<AutoCloseable> open = new ArrayList<AutoCloseable>();

    @After
    public void close() throws Exception {
        DNSResolver.setEnableSpeedTest(false);
        for (AutoCloseable closeable : open) {
            closeable.close();
        }
    }

    /** A listener whose accept queue is full and that never accepts: every connect times out. */
    private ServerSocket fullListener(String ip, int port) throws Exception {
        // The backlog of 1 is only a request to the OS; the loop below fills whatever queue it
        // really gives.
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName(ip));
        open.add(server);
        while (true) {
            Socket filler = new Socket();
            open.add(filler);
            try {
                // Each connect either lands in the queue or, once the queue is full, times out
                // after 200 ms and ends the loop. The timed-out filler is still closed later.
                filler.connect(server.getLocalSocketAddress(), 200);
            } catch (SocketTimeoutException full) {
                break;
            }
        }
        return server;
    }

    /**
     * A full listener that drains its queue only after a while: a connect gets through when the
     * client resends its SYN, about a second later, so it takes more than 1 ms.
     */
    private ServerSocket slowListener(String ip, int port) throws Exception {
        final ServerSocket server = fullListener(ip, port);
        Thread acceptor = new Thread(() -> {
            try {
                // The pause lets the probe's first attempt go unanswered before accepting starts.
                Thread.sleep(300);
                while (true) {
                    // Runs until close() shuts the listener; the exception that follows ends the
                    // thread. It is a daemon so it cannot keep the JVM alive.
                    server.accept().close();
                }
            } catch (Exception closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static int closedPort() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The port of a listener that is already closed, so a connect to it is refused.
        server.close();
        return server.getLocalPort();
    }

    @Test
    public void tcpProbeTimesAConnectAndRefusalGivesNoFigure() throws Exception {
        ServerSocket server = slowListener("127.0.0.1", 0);
        // The check is > 0 rather than >= 0 because the slow listener makes the connect take
        // longer than 1 ms.
        assertTrue(new TcpProbe().measure("127.0.0.1", server.getLocalPort()) > 0);
        assertEquals(-1f, new TcpProbe().measure("127.0.0.1", closedPort()), 0f);
    }

    @Test
    public void tcpProbeTimeoutsDoNotLengthenLaterCalls() throws Exception {
        int port = fullListener("127.0.0.1", 0).getLocalPort();
        TcpProbe probe = new TcpProbe();
        assertEquals(-1f, probe.measure("127.0.0.1", port), 0f); // timeouts of 6 s and 10 s
        long start = System.currentTimeMillis();
        assertEquals(-1f, probe.measure("127.0.0.1", port), 0f);
        // Two timeouts of 6 s and 10 s add up to 16 s, under 20000 ms, so this holds only if the
        // second call does not wait longer than the first.
        assertTrue(System.currentTimeMillis() - start < 20000);
    }

    @Test
    public void speedTesterRunsTcpProbeOnlyWhenSpeedTestsAreOn() throws Exception {
        ServerSocket server = slowListener("127.0.0.1", 0);
        // With the switch off, the tester gives -1 even though the listener can be reached.
        assertEquals(-1f, new SpeedTester().measureLatency("127.0.0.1", server.getLocalPort()), 0f);
        DNSResolver.setEnableSpeedTest(true);
        assertTrue(new SpeedTester().measureLatency("127.0.0.1", server.getLocalPort()) > 0);
    }

    @Test
    public void pingProbeTimesAReplyAndFailsOnAnUnknownName() {
        // >= 0 allows a zero figure for loopback.
        assertTrue(new PingProbe().measure("127.0.0.1", 0) >= 0);
        // Names under .invalid are reserved and never resolve.
        assertEquals(-1f, new PingProbe().measure("no-such-host.invalid", 0), 0f);
    }

    @Test
    public void extractHostsSkipsEmptyRecords() {
        CopyOnWriteArrayList<HostRecord> records = new CopyOnWriteArrayList<HostRecord>();
        // An empty list gives null, not an empty array.
        assertNull(new RecordProcessor().extractHosts(records));
        records.add(new HostRecord("127.0.0.2", 60));
        records.add(null);
        records.add(new HostRecord("", 60));
        records.add(new HostRecord("127.0.0.3", 60));
        // The null entry and the empty ip are skipped, and the other entries keep their order.
        assertArrayEquals(new String[] {"127.0.0.2", "127.0.0.3"}, new RecordProcessor().extractHosts(records));
    }

    @Test
    public void sortRecordsPutsAMeasuredRecordFirst() throws Exception {
        DNSResolver.setEnableSpeedTest(true);
        DnsResult one = new DnsResult();
        one.records.add(new HostRecord("127.0.0.4", 60));
        new RecordProcessor().sortRecords(one);
        assertEquals("127.0.0.4", one.records.get(0).ip);

        slowListener("127.0.0.3", 80); // IpSorter measures port 80
        DnsResult two = new DnsResult();
        two.records.add(new HostRecord("127.0.0.4", 60));
        two.records.add(new HostRecord("127.0.0.3", 60));
        new RecordProcessor().sortRecords(two);
        assertEquals("127.0.0.3", two.records.get(0).ip);
        assertEquals("127.0.0.4", two.records.get(1).ip);
    }
}
