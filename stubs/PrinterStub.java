/*
 * Stand-in for a network label printer (not a real device): listens on loopback on the given port and,
 * for each connection, writes the bytes it received to standard output as text, one label after another.
 * Run: java stubs/PrinterStub.java 9100
 */
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStub {

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("printer stand-in on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    System.out.println(new String(in.readAllBytes()));
                    System.out.flush();
                }
            }
        }
    }
}
