/*
 * Estimates TCP latency to an ip and port by timing up to five socket connects and averaging the
 * successful ones. measure delegates to measureTcpLatency, which calls connectOnce once per
 * attempt; connectOnce writes each outcome into a shared float array slot: a duration in
 * milliseconds, -1 for a timeout or -2 for another IO error. Two timeouts in a row, or two IO
 * errors in a row, end the run with -1. The probe runs only while DNSResolver reports speed
 * testing enabled.
 */
package com.alibaba.pdns.speed.probe;

import android.text.TextUtils;

import com.alibaba.pdns.DNSResolver;
import com.alibaba.pdns.speed.SpeedProbe;
import com.alibaba.pdns.sysinfo.LogHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpProbe extends SpeedProbe {


    private static final String TAG = "b";
    private static final int MAX_ATTEMPTS = 5; //最大尝试次数


    private static final String MSG_TIMEOUT = "DNS解析正常,连接超时,TCP建立失败";
    private static final String MSG_IO_ERROR = "DNS解析正常,IO异常,TCP建立失败";
    private static final String MSG_UNRESOLVED = "DNS解析失败,主机地址不可达";

    /**
     * 计算连接握手时间
     */

    private float measureTcpLatency(String ip, int port) {

        // A null or empty ip skips every attempt and falls through to return -1.
        if (!TextUtils.isEmpty(ip)) {
            InetSocketAddress remoteAddr = new InetSocketAddress(ip, port);
            float[] timelist = new float[MAX_ATTEMPTS];
            LogHelper.debug(TAG, "-----------------------------------------------------");

            LogHelper.info(TAG, "Connect to host: " + ip + "...\n");

            //连续两次失败时的失败码: -1 超时, -2 IO异常
            int failCode = 0;
            // Each timeout adds 4000 ms within this call only, so waits grow 6000, 10000, 14000.
            int timeoutMillis = 6000;//默认超时时间 , 每次超时后累加

            for (int i = 0; i < MAX_ATTEMPTS; i++) {


                connectOnce(remoteAddr, timelist, timeoutMillis, i);

                if (timelist[i] == -1f) {
                    //请求超时
                    LogHelper.info(TAG, (i + 1) + "'s time=TimeOut,  " + "\n");
                    LogHelper.info(TAG, MSG_TIMEOUT + "\n");
                    timeoutMillis = timeoutMillis + 4000;

                    // A timeout ends the run only when the previous attempt also timed out; a
                    // timeout next to an IO error does not count as two in a row.
                    if (i > 0 && timelist[i - 1] == -1f) {
                        failCode = -1;
                        break;
                    }
                } else if (timelist[i] == -2f) {
                    LogHelper.info(TAG, (i + 1) + "'s time=IOException" + "\n");
                    if (i > 0 && timelist[i - 1] == -2f) {
                        failCode = -2;
                        break;
                    }
                } else {
                    LogHelper.info(TAG, (i + 1) + "'s time=" + timelist[i] + "ms,  " + "\n");
                }

            }

            if (failCode == -1) {
                LogHelper.info(TAG, MSG_TIMEOUT);
                return -1f;

            } else if (failCode == -2) {

                LogHelper.info(TAG, MSG_IO_ERROR);
                return -1f;
            }

            //取平均
            float delayMillis = 0;
            int connectCount = 0;
            // Only positive slots are averaged, so failed attempts and zero-millisecond connects
            // are left out; for example, slots 40, -1, 60, -2, 50 give 150 / 3 = 50 ms.
            for (int i = 0; i < timelist.length; i++) {
                if (timelist[i] > 0) {
                    delayMillis += timelist[i];
                    connectCount++;
                }
            }
            if (connectCount > 0) {
                float avg = delayMillis / connectCount;
                LogHelper.info(TAG, "average=" + avg + "ms" + "\n");
                return avg;
            } else {
                // Reached when every attempt failed without two equal failures in a row, as in -1,
                // -2, -1, -2, -1, or when every time measured 0 ms.
                return -1;
            }


        } else {
            LogHelper.info(TAG, MSG_UNRESOLVED);
        }

        return -1f;
    }

    @Override
    public float measure(String ip, int port) {
        //计算连接握手时间
        return measureTcpLatency(ip, port);
    }


    /**
     * 一次握手计算消耗时间
     *
     * @param remoteAddr
     * @param timelist
     * @param timeoutMillis
     * @param i
     */
    private void connectOnce(InetSocketAddress remoteAddr, float[] timelist, int timeoutMillis, int i) {
        Socket socket = null;
        try {
            socket = new Socket();
            long start = System.currentTimeMillis();

            socket.connect(remoteAddr, timeoutMillis);//连接到服务器超时时间,时间到达后报socket time out

            long finish = System.currentTimeMillis();

            // The long difference is narrowed to float; a connect that finishes within the same
            // millisecond records 0, which the average then skips.
            timelist[i] = finish - start;//tcp握手时间

        } catch (SocketTimeoutException e) {
            timelist[i] = -1F;
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            // SocketTimeoutException is caught first because it is a subclass of IOException;
            // swapping the two catch blocks would record timeouts here as -2.
            timelist[i] = -2F;
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } finally {


            if (socket != null) {
                try {

                    socket.close();

                } catch (IOException e) {
                    if (LogHelper.DEBUG) {
                        e.printStackTrace();
                    }

                }
            }

        }
    }

    @Override
    public boolean isEnabled() {
        return DNSResolver.isEnableSpeedTest();
    }

    @Override
    public int getPriority() {
        return 10;
    }
}
