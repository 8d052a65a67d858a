package com.alibaba.pdns;

import com.alibaba.pdns.cache.DnsCache;
import com.alibaba.pdns.lookup.CacheLookup;
import com.alibaba.pdns.model.DnsResult;
import com.alibaba.pdns.processor.RecordProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The example: start the DNS server stand-in with `java stubs/PdnsServer.java 8053 &`, then run
 * `mvn -q test -Dtest=Example [-Dnames=a,b]`. Robolectric stands in for the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        DNSResolver.setServer("127.0.0.1:8053");
        CacheLookup lookup = new CacheLookup(new DnsCache());
        RecordProcessor processor = new RecordProcessor();
        // "a,b" splits into a and b. Names are not trimmed, so "a, b" gives " b".
        for (String name : System.getProperty("names", "localhost").split(",")) {
            DnsResult result = lookup.resolve(name, "http", name, false, true);
            if (result == null) {
                System.out.println(name + ": no answer");
                continue;
            }
            processor.sortRecords(result);
            System.out.println(name + ": " + Arrays.toString(processor.extractHosts(result.records)));
            // The entry is still fresh, so this call is expected to come from the cache and raise
            // hitCount on the same result object; its return value is not needed.
            lookup.resolve(name, "http", name, false, true);
            System.out.println(name + ": hit count " + result.meta.hitCount.get());
        }
    }
}
