/*
 * Downloads the whole body of an HTTPS GET into a byte array. It applies the given connect and
 * read timeouts and accepts only status 200. Any failure is logged and returns null instead of
 * throwing. The connection is disconnected in the finally block whenever one was opened.
 */
package com.bralavan.outeyeai.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HTTPSMemoryDownloader {
    private static final String TAG = "HTTPSMemoryDownloader";

    /**
     * 下载文件到内存中
     *
     * @param urlString HTTPS URL
     * @param connectTimeoutMs 连接超时时间
     * @param readTimeoutMs 读取超时时间
     * @return 下载的文件内容字节数组，失败返回null
     */
    public static byte[] downloadFileToMemory(String urlString, int connectTimeoutMs, int readTimeoutMs) {
        HttpsURLConnection connection = null;

        try {
            Log.d(TAG,"downloadFileToMemory: url: " + urlString + " connect timeoutMs: "  + connectTimeoutMs+ " readTimeoutMs:" + readTimeoutMs );
            // 创建URL对象
            URL url = new URL(urlString);

            // 打开HTTPS连接
            connection = (HttpsURLConnection) url.openConnection();

            // 设置连接属性
            connection.setConnectTimeout(connectTimeoutMs);
            // Both values are milliseconds; under HttpURLConnection, zero means wait without
            // limit.
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("GET");

            // 获取响应码
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success, so other 2xx codes such as 204 also return null.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                Log.e(TAG, "downloadFileToMemory: 服务器返回非正常响应码: " + responseCode);
                return null;
            }

            // 获取输入流
            try (InputStream inputStream = connection.getInputStream();
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

                // 设置缓冲区大小
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte chunks until read returns -1; the result is bounded only by
                // available memory.
                int bytesRead;

                // 读取数据到内存
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                // 返回下载的数据
                return outputStream.toByteArray();
            } catch (Exception e) {
                // Handles failures while reading the body, including read timeouts, that occur
                // after a 200 status.
                Log.e(TAG, "downloadFileToMemory: ", e);
                return null;
            }

        } catch (MalformedURLException e) {
            Log.e(TAG, "downloadFileToMemory: 无效的 URL: ", e);
            return null;
        } catch (SocketTimeoutException e) {
            // Covers timeouts from connecting or from getResponseCode. This clause must come
            // before the IOException clause because SocketTimeoutException is its subclass.
            Log.e(TAG, "downloadFileToMemory: 连接或读取超时: ", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "downloadFileToMemory: 网络错误: " + e.getMessage());
            return null;
        } finally {
            // 断开连接
            if (connection != null) {
                // Runs on every return path, including the null returns.
                connection.disconnect();
            }
        }
    }
}
