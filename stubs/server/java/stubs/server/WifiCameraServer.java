// Stand-in for the Wi-Fi inspection camera reached over its own access point: it answers the
// HTTP commands of DeviceInfoManager and RequestClient, serves an MJPEG stream of generated
// frames, and pushes notification lines to SocketClient. Plain JDK, bound to 127.0.0.1 only.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * HTTP (every reply is JSON with "result": 0 done, 1 refused):
 * <pre>
 * GET /device/info                        name, version, resolutions ["WxH"...], resolution,
 *                                         stream (MJPEG URL), channel, exposure, ssid, password
 * GET /device/resolution?value=WxH        one of the listed resolutions
 * GET /device/channel?value=N             1..13
 * GET /device/wifi?ssid=S&amp;password=P      ssid 4..24 characters, password 8
 * GET /device/exposure?op=add|reduce|restore   steps -3..3, restore = 0; answers "exposure"
 * GET /stream                             multipart/x-mixed-replace; boundary=frame, JPEG parts
 *                                         with Content-Length, about 10 per second
 * </pre>
 * Socket (default port 8081, the port SocketClient uses): one UTF-8 line per message, sent with
 * {@link #push(String)}: PHOTO, RECORD, ZOOM_IN, ZOOM_OUT, LOW_POWER, HEARTBEAT, HEARTBEAT_LOW,
 * RESOLUTION, DETACHED.
 * Run alone: {@code java stubs/server/java/stubs/server/WifiCameraServer.java [httpPort [socketPort]]}; each line typed
 * on stdin is pushed to the connected clients.
 */
public class WifiCameraServer {

    /**
     * start() builds one daemon cached thread pool shared by the HTTP server, the socket accept
     * loop and the per-client watchers. The /device/ commands read and change the volatile device
     * fields, while /stream writes a makeFrame JPEG at the current resolution every 100 ms for as
     * long as running holds. acceptLoop adds each accepted socket to clients, and its watcher
     * removes it when the client closes. push writes one line to each client and drops any that
     * fails. stop() clears running, closes both servers and every client, and interrupts the pool,
     * ending streams and the accept loop.
     */
    private static final int DEFAULT_HTTP_PORT = 8080;
    private static final int DEFAULT_SOCKET_PORT = 8081;
    private static final String BOUNDARY = "frame";

    private HttpServer http;
    private ServerSocket socketServer;
    private ExecutorService executor;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean running;

    // Device state.
    private volatile String deviceName = "WIFI-CAM";
    private volatile List<String> resolutions = Arrays.asList("640x480", "1280x720");
    private volatile String resolution = "640x480";
    private volatile int channel = 6;
    private volatile int exposure = 0;
    private volatile String ssid = "WIFI-CAM-0001";
    private volatile String password = "12345678";

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_SOCKET_PORT;
        WifiCameraServer server = new WifiCameraServer();
        server.start(httpPort, socketPort);
        System.out.println("Wi-Fi camera stand-in: device.host=" + server.getHost()
                + ", socket port " + socketPort + "; type a message (PHOTO, LOW_POWER, ...) to push it");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                server.push(line.trim());
            }
        }
        server.stop();
    }

    /**
     * httpPort 0 picks a free port (see getHost()).
     */
    public synchronized void start(int httpPort, int socketPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "wifi-camera-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/device/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleCommand(exchange);
            }
        });
        http.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleStream(exchange);
            }
        });
        http.setExecutor(executor);
        socketServer = new ServerSocket(socketPort, 10, loopback);
        running = true;
        http.start();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
    }

    public synchronized void stop() {
        running = false;
        if (http != null) {
            http.stop(0);
            http = null;
        }
        try {
            if (socketServer != null) {
                socketServer.close();
            }
        } catch (IOException ignored) {
        }
        socketServer = null;
        for (Socket client : clients) {
            closeQuietly(client);
        }
        clients.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * The value for the device.host system property, e.g. "127.0.0.1:8080".
     */
    public String getHost() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Sends one message line to every connected socket client.
     */
    public void push(String message) {
        byte[] line = (message + "\n").getBytes(StandardCharsets.UTF_8);
        for (Socket client : clients) {
            try {
                OutputStream out = client.getOutputStream();
                out.write(line);
                out.flush();
            } catch (IOException e) {
                clients.remove(client);
                closeQuietly(client);
            }
        }
    }

    /**
     * Number of socket clients connected now.
     */
    public int getClientCount() {
        return clients.size();
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Replaces the resolution list; the current one becomes the first unless it is listed.
     * An empty list is what a device without a working camera reports.
     */
    public void setResolutions(String... list) {
        resolutions = Arrays.asList(list);
        if (!resolutions.contains(resolution) && list.length > 0) {
            resolution = list[0];
        }
    }

    public String getResolution() {
        return resolution;
    }

    public int getChannel() {
        return channel;
    }

    public int getExposure() {
        return exposure;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket client = socketServer.accept();
                clients.add(client);
                // Watches for the client closing, so getClientCount() stays current.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputStream in = client.getInputStream();
                            while (in.read() != -1) {
                                // the app sends nothing; just wait for the end
                            }
                        } catch (IOException ignored) {
                        }
                        clients.remove(client);
                        closeQuietly(client);
                    }
                });
            } catch (Exception e) {
                return;     // closed by stop()
            }
        }
    }

    private void handleCommand(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring("/device/".length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String reply;
        switch (command) {
            case "info":
                String host = exchange.getRequestHeaders().getFirst("Host");
                StringBuilder list = new StringBuilder();
                for (String r : resolutions) {
                    list.append(list.length() > 0 ? "," : "").append(quote(r));
                }
                reply = "{\"result\":0,\"name\":" + quote(deviceName) + ",\"version\":\"1.0.0\""
                        + ",\"resolutions\":[" + list + "],\"resolution\":" + quote(resolution)
                        + ",\"stream\":" + quote("http://" + host + "/stream")
                        + ",\"channel\":" + channel + ",\"exposure\":" + exposure
                        + ",\"ssid\":" + quote(ssid) + ",\"password\":" + quote(password) + "}";
                break;
            case "resolution":
                String value = query.get("value");
                if (value != null && resolutions.contains(value)) {
                    resolution = value;
                    reply = ok();
                } else {
                    reply = refused();
                }
                break;
            case "channel":
                int c = Integer.parseInt(query.get("value"));
                if (c >= 1 && c <= 13) {
                    channel = c;
                    reply = ok();
                } else {
                    reply = refused();
                }
                break;
            case "wifi":
                String s = query.get("ssid");
                String p = query.get("password");
                if (s != null && s.length() >= 4 && s.length() <= 24 && p != null && p.length() == 8) {
                    ssid = s;
                    password = p;
                    reply = ok();
                } else {
                    reply = refused();
                }
                break;
            case "exposure":
                String op = query.get("op");
                if ("add".equals(op)) {
                    exposure = Math.min(3, exposure + 1);
                } else if ("reduce".equals(op)) {
                    exposure = Math.max(-3, exposure - 1);
                } else if ("restore".equals(op)) {
                    exposure = 0;
                } else {
                    reply = refused();
                    break;
                }
                reply = "{\"result\":0,\"exposure\":" + exposure + "}";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Streams frames of the current resolution until the client goes away or stop() runs.
     */
    private void handleStream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int frame = 0; running; frame++) {
                byte[] jpeg = makeFrame(resolution, frame);
                String head = "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: "
                        + jpeg.length + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client closed the stream, or stop()
        } finally {
            exchange.close();
        }
    }

    /**
     * A gradient with a white square moving across it, as a JPEG of size "WxH".
     */
    private static byte[] makeFrame(String size, int frame) throws IOException {
        String[] wh = size.split("x");
        int w = Integer.parseInt(wh[0]);
        int h = Integer.parseInt(wh[1]);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(20, 60, 160), w, h, new Color(200, 120, 30)));
        g.fillRect(0, 0, w, h);
        int side = h / 4;
        g.setColor(Color.WHITE);
        g.fillRect((frame * 8) % Math.max(1, w - side), (h - side) / 2, side, side);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String ok() {
        return "{\"result\":0}";
    }

    private static String refused() {
        return "{\"result\":1}";
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
