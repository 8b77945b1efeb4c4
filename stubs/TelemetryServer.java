// Stand-in for the telemetry server, which is outside this project: it listens for UDP on
// 127.0.0.1 ports 443 and 9999 and prints each datagram as it arrives, with the port.
// Run: java stubs/TelemetryServer.java   (port 443 needs root)
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class TelemetryServer {
    public static void main(String[] args) throws IOException {
        for (int port : new int[] {443, 9999}) {
            DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
            new Thread(() -> receive(socket, port)).start();
        }
        System.out.println("Telemetry server listening on 127.0.0.1:443 and 127.0.0.1:9999");
    }

    private static void receive(DatagramSocket socket, int port) {
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            System.out.println("[" + port + "] " + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }
}
