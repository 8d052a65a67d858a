/*
 * Keeps the library's settings in static volatile fields (the server's host:port, the account id
 * and the speed-test switch) so any thread can change them, and performs a single HTTP GET against
 * the JSON resolve endpoint. getPDnsData turns the answer's type-1 entries into a DnsResult
 * stamped with its fetch time, and gives null on any failure. setServer must be called before a
 * lookup can succeed. The singleton carries no state of its own, so every instance-method call
 * reads the same static settings.
 */
package com.alibaba.pdns;

import com.alibaba.pdns.model.DnsResult;
import com.alibaba.pdns.model.HostRecord;
import com.alibaba.pdns.sysinfo.LogHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the JSON DNS server over HTTP for a name's addresses, and holds the library's settings.
 */
public class DNSResolver {
    private static final int TYPE_A = 1;

    /**
     * volatile is required for the double-checked locking below, so another thread never sees a
     * half-built instance.
     */
    private static volatile DNSResolver instance;
    //DNS服务器 "host:port", 无默认地址
    private static volatile String server;
    private static volatile String accountId;
    private static volatile boolean enableSpeedTest = false;

    private DNSResolver() {
    }

    public static DNSResolver getInstance() {
        if (instance == null) {
            synchronized (DNSResolver.class) {
                // Checked again under the lock: two threads can both pass the outer check, and
                // only the first of them creates the instance.
                if (instance == null) {
                    instance = new DNSResolver();
                }
            }
        }
        return instance;
    }

    public static void setServer(String hostAndPort) {
        server = hostAndPort;
    }

    public static String getAccountId() {
        return accountId;
    }

    public static void setAccountId(String id) {
        accountId = id;
    }

    public static boolean isEnableSpeedTest() {
        return enableSpeedTest;
    }

    public static void setEnableSpeedTest(boolean enable) {
        enableSpeedTest = enable;
    }

    /**
     * Sends GET schema://server/resolve?name=jsonIps&type=1 and reads the A records of the answer.
     * Null when no server is set, on an I/O error, a Status other than 0 or an unreadable answer.
     */
    public DnsResult getPDnsData(String schema, String jsonIps) {
        // Read once into a local, so the null check and the URL use the same value even if
        // setServer runs on another thread meanwhile.
        final String host = server;
        if (host == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(schema + "://" + host + "/resolve?name=" + URLEncoder.encode(jsonIps, "UTF-8") + "&type=" + TYPE_A);
            connection = (HttpURLConnection) url.openConnection();
            // For an HTTP error status this throws an IOException, which the catch below turns
            // into null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            // A missing Status field throws and also ends in null. A nonzero Status gives null
            // rather than a result with no records.
            if (json.getInt("Status") != 0) {
                return null;
            }
            DnsResult result = new DnsResult();
            result.host = jsonIps;
            // DnsCache measures freshness from this stamp against the smallest record TTL.
            result.meta.fetchTime = System.currentTimeMillis();
            JSONArray answers = json.optJSONArray("Answer");
            // A missing Answer array leaves records empty, and DnsCache never treats such an entry
            // as fresh.
            for (int i = 0; answers != null && i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                if (answer.getInt("type") == TYPE_A) {
                    // A missing data or TTL field throws, so one bad entry drops the whole answer
                    // to null.
                    result.records.add(new HostRecord(answer.getString("data"), answer.getLong("TTL")));
                }
            }
            return result;
        } catch (Exception | Error e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns.
                connection.disconnect();
            }
        }
        return null;
    }
}
