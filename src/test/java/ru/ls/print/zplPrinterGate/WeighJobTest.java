/*
 * Tests the weighing path. A request holding a scale address goes to the group's weigh queue
 * through RabbitMQ request-reply. The JSON reply carries either the weight fields or a result with
 * a code and a message. A loopback ServerSocket plays the scale, and the scale helper serves one
 * connection on a background thread, so the application must send a second request before it gets
 * a weight.
 */
package ru.ls.print.zplPrinterGate;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(properties = "print.group.uuid=c4d5e6f7-1a2b-4c3d-9e8f-0a1b2c3d4e03")
class WeighJobTest {

    /**
     * Fixed frame returned to the first request on every connection the helper serves.
     */
    static final String NACK = "f855ce0100f0f000";

    @Autowired
    RabbitTemplate rabbitTemplate;

    /* Весы: на первый запрос отвечают NACK, на второй - answerHex; возвращают второй запрос */
    static CompletableFuture<String> scale(ServerSocket server, String answerHex) {
        return CompletableFuture.supplyAsync(() -> {
            // The server is in the resource list, so it closes after this single connection.
            try (server; Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] request = new byte[8];
                // readFully blocks for exactly 8 bytes; if the application closes first, the
                // EOFException surfaces through the future as an UncheckedIOException.
                in.readFully(request);
                socket.getOutputStream().write(HexFormat.of().parseHex(NACK));
                in.readFully(request);
                socket.getOutputStream().write(HexFormat.of().parseHex(answerHex));
                return HexFormat.of().formatHex(request);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    JSONObject weigh(int port) {
        // Blocks until the application replies on a temporary reply queue; if nothing comes within
        // the template's reply timeout, reply is null.
        Message reply = rabbitTemplate.sendAndReceive("", "weighQueue_c4d5e6f7-1a2b-4c3d-9e8f-0a1b2c3d4e03", MessageBuilder
                .withBody(new JSONObject().put("address", "127.0.0.1").put("port", port).toString().getBytes()).build());
        return new JSONObject(new String(reply.getBody()));
    }

    JSONObject weigh(String answerHex) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The future is dropped: only the reply is checked, and the helper closes the server
        // itself.
        scale(server, answerHex);
        return weigh(server.getLocalPort());
    }

    @Test
    void repliesWithWeight() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CompletableFuture<String> secondRequest = scale(server, "f855ce0d0024d204000001010000000000001154");
        JSONObject answer = weigh(server.getLocalPort());
        // The second request, sent after the NACK, must match these bytes.
        assertThat(secondRequest.get(10, TimeUnit.SECONDS)).isEqualTo("f855ce0100232300");
        // similar compares keys and values regardless of order; as prints the actual reply when it
        // differs.
        assertThat(answer.similar(new JSONObject()
                .put("weight", 1.234).put("division", 1).put("stable", true).put("net", false).put("zero", false).put("tare", 0)))
                .as(answer.toString()).isTrue();
    }

    @Test
    void repliesWithScaleError() throws Exception {
        // An error frame yields a result holding code 500, the device's error number and its text.
        JSONObject result = weigh("f855ce020028080828").getJSONObject("result");
        assertThat(result.getInt("code")).isEqualTo(500);
        assertThat(result.getInt("error")).isEqualTo(8);
        assertThat(result.getString("message")).isEqualTo("Нагрузка на весовом устройстве превышает НПВ");
    }

    @Test
    void repliesWithErrorOfUnreachableScale() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.close();
        JSONObject result = weigh(server.getLocalPort()).getJSONObject("result");
        assertThat(result.getInt("code")).isEqualTo(500);
        assertThat(result.getString("message")).contains("Connection refused");
    }

    @Test
    void closesConnectionToSilentScale() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server never answers, so the application's read times out, while that connection
            // still waits in the backlog.
            assertThat(weigh(server.getLocalPort()).getJSONObject("result").getString("message")).isEqualTo("Read timed out");
            Socket socket = server.accept();
            socket.setSoTimeout(1_000);
            // readAllBytes ends only once the application has closed the socket, and exactly one
            // 8-byte request must have been sent.
            assertThat(socket.getInputStream().readAllBytes()).hasSize(8);
        }
    }

    @Test
    void parsesDivisionAndNegativeWeight() throws Exception {
        // Expected weights for a frame with another division and for a negative mass; the second
        // case also expects net to be true.
        assertThat(weigh("f855ce0d002496000000020100000000000031d9").getDouble("weight")).isEqualTo(1.5);
        JSONObject negative = weigh("f855ce0d002406ffffff01000100000000009506");
        assertThat(negative.getDouble("weight")).isEqualTo(-0.25);
        assertThat(negative.getBoolean("net")).isTrue();
    }
}
