package com.alibaba.pdns.speed.probe;

import android.text.TextUtils;

import com.alibaba.pdns.speed.SpeedProbe;
import com.alibaba.pdns.sysinfo.LogHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PingProbe extends SpeedProbe {
    @Override
    public float measure(String ip, int port) {
        float result = -1.0f;
        try {
            // ping takes no port; the command carries its own one-second deadline.
            String ping_cmd = "ping -c1 -s1 -w1 " + ip;//发送1个包,包大小1字节,超时1s
            result = PingExecutor.execPing(ping_cmd);
        } catch (Exception | Error e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        // This always returns false, so SpeedTester skips this probe.
        return false;
    }

    public static class PingExecutor {

        private static final String REPLY_MARKER = "bytes from ";

        /**
         * Internal helper method for ping operation
         *
         * @param cmd ping command
         * @return execution response time
         */
        public static float execPing(String cmd) throws Exception {
            Runtime run = Runtime.getRuntime();
            cmd = cmd.trim();        //clear the space
            InputStream stdin = null;
            float responseTime = -1.0f;
            Process proc = null;
            // ---Execute ping command as a process
            long time_before = System.currentTimeMillis();
            proc = run.exec(cmd);
            // This blocks until the ping process exits; output is read only afterwards.
            proc.waitFor();
            // The span includes process start-up, not only the echo round trip. For example,
            // launched at 1000 ms and exited at 1045 ms gives 45.
            long time_after = System.currentTimeMillis();

            // Read the process's output
            stdin = proc.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(stdin));

            String line = "";
            String execResponse = "";
            while ((line = in.readLine()) != null) {
                execResponse += line;
            }
            in.close();
            execResponse = execResponse.toLowerCase().trim();     //lowercase
            // Check the response for successful ping
            if (containsReply(execResponse)) {
                responseTime = time_after - time_before;
            } else {
                responseTime = -1.0f;
            }
            return responseTime;

        }

        /**
         * @param response ping执行返回结果
         * @return true if response is a successful ping response
         */
        private static boolean containsReply(final String response) {
            // indexOf > 0 requires "bytes from " to appear after some other text, as in a reply
            // line, not at the very start.
            return !TextUtils.isEmpty(response) && response.indexOf(REPLY_MARKER) > 0;
        }


    }
}
