package com.brivovia.gamecenter.fastdownload;

import android.net.Uri;
import android.text.TextUtils;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.service.CheckPendingDownloadTaskService;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A small HTTP server on 127.0.0.1 through which a store web page opened in a browser hands a
 * game over to the app for fast download:
 *
 * GET http://127.0.0.1:{PORT}/fastdownload?gameId=123[&is9pk=1]
 *
 * starts CheckPendingDownloadTaskService for that game and answers {"code":0,"gameId":"123"}.
 * A request without a gameId gets 400 and {"code":1}; any other path 404 and {"code":404}. The
 * answers allow any origin, so the page's script can read them.
 */
public class WebSocketService {

    public static final int PORT = 19527;

    private static final String PATH_FAST_DOWNLOAD = "/fastdownload";

    private ServerSocket mServerSocket;

    public WebSocketService() {
    }

    /**
     * Binds the port and returns; connections are accepted on a thread of its own. Throws if the
     * port cannot be bound, for example while a server started earlier in this process still
     * holds it.
     */
    public void start() throws Exception {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        mServerSocket = serverSocket;
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "WebSocketService");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                final Socket socket = mServerSocket.accept();
                TaskExecutor.executeTask(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                });
            } catch (Exception e) {
                LogUtils.e("fast download server accept failed", e);
            }
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), "iso-8859-1"));
            String requestLine = reader.readLine();
            // the headers are not needed, but are read up to the blank line that ends them
            String header;
            while ((header = reader.readLine()) != null && header.length() > 0) {
            }

            int status;
            String body;
            // "GET /fastdownload?gameId=123 HTTP/1.1"
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            Uri uri = parts.length >= 2 ? Uri.parse("http://127.0.0.1" + parts[1]) : null;
            if (uri == null || !PATH_FAST_DOWNLOAD.equals(uri.getPath())) {
                status = 404;
                body = "{\"code\":404}";
            } else {
                String gameId = uri.getQueryParameter("gameId");
                if (TextUtils.isEmpty(gameId)) {
                    status = 400;
                    body = "{\"code\":1}";
                } else {
                    String is9pk = uri.getQueryParameter("is9pk");
                    CheckPendingDownloadTaskService.start(BrivoViaApplication.getInstance(),
                            gameId, "1".equals(is9pk) || "true".equalsIgnoreCase(is9pk));
                    status = 200;
                    body = "{\"code\":0,\"gameId\":\"" + gameId.replace("\\", "\\\\")
                            .replace("\"", "\\\"") + "\"}";
                }
            }
            writeResponse(socket.getOutputStream(), status, body);
        } catch (Exception e) {
            LogUtils.e("fast download request failed", e);
        } finally {
            Util.closeCloseable(socket);
        }
    }

    private static void writeResponse(OutputStream out, int status, String body)
            throws Exception {
        byte[] bodyBytes = body.getBytes("utf-8");
        String reason = status == 200 ? "OK" : status == 400 ? "Bad Request" : "Not Found";
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        head.append("Content-Type: application/json; charset=utf-8\r\n");
        head.append("Access-Control-Allow-Origin: *\r\n");
        head.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("iso-8859-1"));
        out.write(bodyBytes);
        out.flush();
    }
}
