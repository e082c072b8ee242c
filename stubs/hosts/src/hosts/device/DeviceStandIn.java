// Stand-in for an HMI panel: a loopback TCP server on port 8869 that answers the app's "GetHmiInfo" request, and
// reports itself to its cloud (online when started, offline when closed) at CLOUD, which Java's proxy settings
// (http.proxyHost, http.proxyPort) point at the replacement server.
package hosts.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DeviceStandIn {
    public static final int PORT = 8869;
    static final String CLOUD = "http://devicecloud.example/hmi/report";
    static final byte[] REQUEST = "GetHmiInfo\r\0".getBytes(StandardCharsets.US_ASCII);

    private final ServerSocket server;
    private final String code;
    private final String model;
    private final String lcd;
    private final String password;
    private Thread acceptor;

    public DeviceStandIn(String address, String code, String password, String model, String lcd) throws IOException {
        if (!address.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            throw new IllegalArgumentException("not a loopback address: " + address);
        }
        this.code = code;
        this.password = password;
        this.model = model;
        this.lcd = lcd;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), PORT));
    }

    public DeviceStandIn start() {
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        answer(s);
                    } catch (IOException e) {
                        // closed, or the client went away
                    }
                }
            }
        }, "device-" + server.getInetAddress().getHostAddress());
        acceptor.setDaemon(true);
        acceptor.start();
        report(1);
        return this;
    }

    private void report(int state) {
        String form = "machineCode=" + code + "&userPwd=" + URLEncoder.encode(password, StandardCharsets.UTF_8)
                + "&devModel=" + URLEncoder.encode(model, StandardCharsets.UTF_8) + "&lcd=" + lcd
                + "&devIp=" + server.getInetAddress().getHostAddress() + "&devState=" + state;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CLOUD).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            if (c.getResponseCode() != 200) {
                System.out.println("device " + code + ": the cloud answered " + c.getResponseCode());
            }
            c.disconnect();
        } catch (IOException e) {
            System.out.println("device " + code + ": cloud not reached: " + e);
        }
    }

    private void answer(Socket s) throws IOException {
        // read the 12-byte request; only "GetHmiInfo\r\0" gets the answer
        InputStream in = s.getInputStream();
        byte[] req = new byte[REQUEST.length];
        int n = 0;
        while (n < req.length) {
            int r = in.read(req, n, req.length - n);
            if (r < 0) {
                return;
            }
            n += r;
        }
        if (!Arrays.equals(req, REQUEST)) {
            return;
        }
        String reply = "{\"Hard_Info\":{\"id\":\"" + code + "\",\"UserPasswd\":\"" + password
                + "\",\"Model\":\"" + model + "\",\"Lcd\":\"" + lcd + "\"}}";
        OutputStream out = s.getOutputStream();
        out.write(reply.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // the port is free again only once the thread blocked in accept() has left it; then the cloud hears it is offline
    public void close() throws IOException, InterruptedException {
        server.close();
        if (acceptor != null) {
            acceptor.join();
            report(0);
        }
    }

    // args: <bind address 127.x.y.z> <code> <password> <model> <w,h>
    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn(args[0], args[1], args[2], args[3], args[4]);
        System.out.println("device " + args[1] + " listening on " + args[0] + ":" + PORT);
        device.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                device.close();
            } catch (Exception e) {
                // stopping anyway
            }
        }));
        Thread.currentThread().join();
    }
}
