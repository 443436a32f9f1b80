/*
 * Stand-in for a network scale speaking Protocol 100 (not a real device): listens on loopback on the given port
 * and answers each request frame: CMD_GET_MASSA (0x23) with CMD_ACK_MASSA (0x24) carrying the given weight
 * in grams (division 1 = 1 g, stable, net off, zero when the weight is 0, tare 0), any other command with CMD_NACK (0xF0).
 * Run: java stubs/ScaleStub.java 5001 1234
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScaleStub {

    public static void main(String[] args) throws Exception {
        int grams = Integer.parseInt(args[1]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("scale stand-in on " + server.getLocalSocketAddress() + ", weight " + grams + " g");
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    byte[] head = new byte[5];
                    while (true) {
                        in.readFully(head);
                        byte[] request = new byte[(head[3] & 0xFF) | (head[4] & 0xFF) << 8];
                        in.readFully(request);
                        in.readFully(new byte[2]);
                        ByteBuffer body = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
                        if (request.length > 0 && request[0] == 0x23) {
                            body.put((byte) 0x24).putInt(grams).put((byte) 1).put((byte) 1).put((byte) 0)
                                    .put((byte) (grams == 0 ? 1 : 0)).putInt(0);
                        } else {
                            body.put((byte) 0xF0);
                        }
                        out.write(frame(body.array(), body.position()));
                        out.flush();
                    }
                } catch (IOException e) {
                    System.out.println("connection closed: " + e);
                }
            }
        }
    }

    /* header F8 55 CE, Len (2 bytes LE), body, CRC-16 of the body (polynomial 0x1021, start 0, 2 bytes LE) */
    static byte[] frame(byte[] body, int length) {
        int crc = 0;
        for (int k = 0; k < length; k++) {
            int a = 0;
            int temp = crc & 0xFF00;
            for (int bit = 0; bit < 8; bit++) {
                a = ((temp ^ a) & 0x8000) != 0 ? (a << 1) ^ 0x1021 : a << 1;
                temp <<= 1;
            }
            crc = (a ^ (crc << 8) ^ (body[k] & 0xFF)) & 0xFFFF;
        }
        ByteBuffer frame = ByteBuffer.allocate(length + 7).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0xF8).put((byte) 0x55).put((byte) 0xCE).putShort((short) length).put(body, 0, length).putShort((short) crc);
        return frame.array();
    }
}
