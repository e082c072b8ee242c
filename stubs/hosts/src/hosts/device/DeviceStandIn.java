// Stand-in for an HMI panel: a loopback TCP server on port 8869 that answers the app's "GetHmiInfo" request.
package hosts.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DeviceStandIn {
    public static final int PORT = 8869;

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
        return this;
    }

    private void answer(Socket s) throws IOException {
        // read the 12-byte request "GetHmiInfo\r\0"; any request gets the answer
        InputStream in = s.getInputStream();
        byte[] req = new byte[12];
        int n = 0;
        while (n < req.length) {
            int r = in.read(req, n, req.length - n);
            if (r < 0) {
                return;
            }
            n += r;
        }
        String reply = "{\"Hard_Info\":{\"id\":\"" + code + "\",\"UserPasswd\":\"" + password
                + "\",\"Model\":\"" + model + "\",\"Lcd\":\"" + lcd + "\"}}";
        OutputStream out = s.getOutputStream();
        out.write(reply.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // the port is free again only once the thread blocked in accept() has left it
    public void close() throws IOException, InterruptedException {
        server.close();
        if (acceptor != null) {
            acceptor.join();
        }
    }

    // args: <bind address 127.x.y.z> <code> <password> <model> <w,h>
    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn(args[0], args[1], args[2], args[3], args[4]);
        System.out.println("device " + args[1] + " listening on " + args[0] + ":" + PORT);
        device.start();
        Thread.currentThread().join();
    }
}
