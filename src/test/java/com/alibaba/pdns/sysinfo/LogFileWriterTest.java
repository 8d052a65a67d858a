/*
 * Tests that LogFileWriter writes one JSON object a line in the background, takes the account id
 * from DNSResolver, and starts a new file after deleteLogFile. It also checks that entries are
 * dropped while no context is set, and tests LogFiles.trim. Writes happen off the test thread, so
 * awaitLines polls the file.
 */
package com.alibaba.pdns.sysinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.pdns.DNSResolver;
import com.alibaba.pdns.PdnsAppInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogFileWriterTest {

    @Before
    public void newWriter() throws Exception {
        // the writer is a process-wide singleton: each test starts from a new one
        Field instance = LogFileWriter.class.getDeclaredField("instance");
        // The field is private, so setAccessible is needed before it can be set to null.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static List<String> awaitLines(File file, int count) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s), before it fails.
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                if (lines.size() >= count) {
                    return lines;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + count + " lines in " + file);
    }

    @Test
    public void logWritesOneJsonLineAndDeleteStartsANewFile() throws Exception {
        // The context supplies the folder the log file lives in.
        PdnsAppInfo.setContext(RuntimeEnvironment.getApplication());
        DNSResolver.setAccountId("acc-7");
        LogFileWriter writer = LogFileWriter.getInstance();
        writer.log(LogFileWriter.TYPE_TWO, "a.test", "resolve", "127.0.0.2");
        File file = writer.getLogFile();
        JSONObject json = new JSONObject(awaitLines(file, 1).get(0));
        assertEquals(2, json.getInt("type"));
        assertEquals("a.test", json.getString("host"));
        assertEquals("resolve", json.getString("action"));
        assertEquals("127.0.0.2", json.getString("content"));
        assertEquals("acc-7", json.getString("accountId"));
        // Local time to the second, with no zone.
        assertTrue(json.getString("timestamp").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        // a sampled entry with rate 1 is always written
        writer.log(LogFileWriter.TYPE_ONE, "b.test", "sample", "x", true, 1);
        // The second line is the b.test entry, so entries keep their order.
        assertTrue(awaitLines(file, 2).get(1).contains("b.test"));

        Thread.sleep(1100); // file names have second resolution
        assertTrue(writer.deleteLogFile());
        writer.log(LogFileWriter.TYPE_ONE, "c.test", "after", "y");
        // Waits up to about 5 s for the writer to move to a new file, which the next write brings
        // about.
        for (int i = 0; i < 100 && file.equals(writer.getLogFile()); i++) {
            Thread.sleep(50);
        }
        File next = writer.getLogFile();
        assertNotEquals(file, next);
        // The new file holds only the c.test entry.
        assertEquals(1, awaitLines(next, 1).size());
    }

    @Test
    public void trimKeepsTheNewestLinesWithinTheRatio() throws Exception {
        File file = File.createTempFile("trim", ".log");
        FileOutputStream out = new FileOutputStream(file);
        for (int i = 0; i < 100; i++) {
            out.write(String.format("line-%03d\n", i).getBytes(StandardCharsets.UTF_8)); // 9 bytes each
        }
        out.close();
        LogFiles.trim(file, 500, 0.5f);
        List<String> lines = Files.readAllLines(file.toPath());
        assertTrue(file.length() <= 250);
        assertEquals(27, lines.size());
        assertEquals("line-073", lines.get(0));
        assertEquals("line-099", lines.get(26));

        LogFiles.trim(file, 500, 0.5f); // under the limit: untouched
        assertEquals(27, Files.readAllLines(file.toPath()).size());
        file.delete();
    }

    @Test
    public void withoutContextEntriesAreDropped() throws Exception {
        PdnsAppInfo.setContext(null);
        LogFileWriter writer = LogFileWriter.getInstance();
        // No context means no folder, so there is no file.
        assertNull(writer.getLogFile());
        writer.log(LogFileWriter.TYPE_ONE, "a.test", "dropped", "x");
        PdnsAppInfo.setContext(RuntimeEnvironment.getApplication());
        // The pause gives any queued write time to run. Setting the context back afterwards must
        // not revive the dropped entry.
        Thread.sleep(300);
        assertNull(writer.getLogFile());
        // The dropped entry did not even create the folder.
        assertFalse(PdnsAppInfo.getLogDir().exists());
    }
}
