/*
 * Exercises the print paths end to end: the JSON and raw /print endpoints, and the two RabbitMQ
 * routes for the group UUID in the properties. Each test gets a fresh loopback ServerSocket
 * playing the printer, plus a JDK HttpServer that records in submitted every result the
 * application posts to submitUrl. Both are made in start and closed in stop. The static helpers
 * build requests and read one printed label, and PrintCharsetTest reuses them.
 */
package ru.ls.print.zplPrinterGate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "print.group.uuid=3f1c2a64-0d6e-4b7a-9a51-0c7f1e2b4d01")
class PrintJobsTest {

    static final String LABEL = "^XA^FO50,50^FDLabel^FS^XZ";

    @Autowired
    TestRestTemplate rest;

    @Autowired
    RabbitTemplate rabbitTemplate;

    ServerSocket printer;
    HttpServer submitServer;
    /**
     * Filled from the HttpServer's thread and drained by the test with poll, so it has to be a
     * blocking queue.
     */
    final BlockingQueue<JSONObject> submitted = new LinkedBlockingQueue<>();

    @BeforeEach
    void start() throws IOException {
        printer = printer();
        // Port 0 picks a free ephemeral port on loopback; submitUrl reads it back.
        submitServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        submitServer.createContext("/", exchange -> {
            submitted.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            // Length -1 sends status 200 with no body, so the application's post completes.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        submitServer.start();
    }

    @AfterEach
    void stop() throws IOException {
        printer.close();
        submitServer.stop(0);
    }

    /**
     * Binds a free loopback port; accept waits at most 10 s, so a label that never comes fails the
     * test instead of hanging it.
     */
    static ServerSocket printer() throws IOException {
        ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(10_000);
        return socket;
    }

    static byte[] received(ServerSocket printer) throws IOException {
        // Takes one connection and reads until the peer closes it, so the application must close
        // the socket after writing a label.
        try (Socket socket = printer.accept()) {
            socket.setSoTimeout(10_000);
            return socket.getInputStream().readAllBytes();
        }
    }

    /**
     * Request body for /print: the printer address and port plus the label bytes in Base64;
     * submitUrl may be null.
     */
    static JSONObject input(int port, byte[] label, String submitUrl) {
        return new JSONObject().put("address", "127.0.0.1").put("port", port)
                .put("zplB64", Base64.getEncoder().encodeToString(label)).put("submitUrl", submitUrl);
    }

    static HttpEntity<String> json(JSONObject body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body.toString(), headers);
    }

    String submitUrl() {
        return "http://127.0.0.1:" + submitServer.getAddress().getPort() + "/result";
    }

    @Test
    void printsByRestAndSubmitsResult() throws Exception {
        // 202 Accepted comes back while printing goes on asynchronously; the result then arrives
        // with msg ok and an empty answer.
        assertThat(rest.postForEntity("/print", json(input(printer.getLocalPort(), LABEL.getBytes(UTF_8), submitUrl())), Void.class).getStatusCode())
                .isEqualTo(HttpStatus.ACCEPTED);
        assertThat(new String(received(printer), UTF_8)).isEqualTo(LABEL);
        JSONObject result = submitted.poll(10, TimeUnit.SECONDS);
        assertThat(result.getString("msg")).isEqualTo("ok");
        assertThat(result.getString("answer")).isEmpty();
    }

    @Test
    void printsRawZplByAddressInPath() throws Exception {
        // Raw ZPL body, with the printer address and port taken from the path and no JSON wrapper.
        assertThat(rest.postForEntity("/print/127.0.0.1/" + printer.getLocalPort(), LABEL, Void.class).getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
        assertThat(new String(received(printer), UTF_8)).isEqualTo(LABEL);
    }

    @Test
    void printsFromQueue() throws Exception {
        // The empty exchange name is RabbitMQ's default exchange, which routes to the queue named
        // by the key.
        rabbitTemplate.send("", "printQueue_3f1c2a64-0d6e-4b7a-9a51-0c7f1e2b4d01",
                MessageBuilder.withBody(input(printer.getLocalPort(), LABEL.getBytes(UTF_8), null).toString().getBytes(UTF_8)).build());
        assertThat(new String(received(printer), UTF_8)).isEqualTo(LABEL);
    }

    @Test
    void printsFromExchangeWithoutWeighing() throws Exception {
        rabbitTemplate.send("DEFAULT", "key_3f1c2a64-0d6e-4b7a-9a51-0c7f1e2b4d01",
                MessageBuilder.withBody(input(printer.getLocalPort(), LABEL.getBytes(UTF_8), null).toString().getBytes(UTF_8)).build());
        assertThat(new String(received(printer), UTF_8)).isEqualTo(LABEL);
        // After the label, no second connection to the printer port may arrive within 2 s.
        printer.setSoTimeout(2_000);
        assertThrows(SocketTimeoutException.class, printer::accept);
    }

    @Test
    void submitsErrorOfUnreachablePrinter() throws Exception {
        // Closing the socket leaves a port nobody listens on, so connecting fails and the error
        // text is posted back.
        int closedPort = printer.getLocalPort();
        printer.close();
        rest.postForEntity("/print", json(input(closedPort, LABEL.getBytes(UTF_8), submitUrl())), Void.class);
        assertThat(submitted.poll(10, TimeUnit.SECONDS).getString("msg")).contains("Connection refused");
    }

    @Test
    void sendsNothingForEmptyLabel() {
        rest.postForEntity("/print", json(input(printer.getLocalPort(), new byte[0], submitUrl())), Void.class);
        // An empty label must open no connection within 1 s and must post no result.
        assertThrows(SocketTimeoutException.class, () -> {
            printer.setSoTimeout(1_000);
            received(printer);
        });
        assertThat(submitted).isEmpty();
    }
}
