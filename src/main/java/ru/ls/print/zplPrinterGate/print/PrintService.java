/*
 * Sends one decoded ZPL label over a raw TCP socket to the printer named in an Input. The text is
 * encoded in print.charSetName and can also be written to a file. Any bytes the printer has
 * already sent back are collected. When a submitUrl is given, the outcome is posted there through
 * ExternalRestService as JSON.
 */
package ru.ls.print.zplPrinterGate.print;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.ls.print.zplPrinterGate.config.ExternalRestService;

@Service
public class PrintService {

    private static final Logger log = LoggerFactory.getLogger(PrintService.class);

    @Value("${print.charSetName}")
    private String charSetName;

    @Value("${print.labelToFile}")
    private boolean labelToFile;

    @Autowired
    private ExternalRestService externalRestService;

    public void sendZPLToPrinter(Input input) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        // An empty job returns before any socket is opened and before any callback.
        if (input.getZplB64() == null || "".equals(input.getZplB64())) {
            return;
        }
        byte[] labelBytes = Base64.getDecoder().decode(input.getZplB64());
        // Decoded with the platform default charset before being re-encoded for the printer below.
        String labelString = new String(labelBytes);
        String response = "";
        String answer = "";

        log.info( "labelString: {}", labelString );
        log.info( "charSetName: {}", charSetName );

        Socket clientSocket = null;
        try {
            try {

                clientSocket = new Socket(input.getAddress(), input.getPort());

                DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());
                // The test is whether the lowercased name is a substring of "utf". "" and "UTF"
                // take the UTF-8 branch. "UTF-8" lowercases to "utf-8", which is not a substring,
                // so it goes through the encoder branch as UTF-8. "cp866" is also encoded there.
                if ( "".equals( charSetName ) || "utf".contains( charSetName.toLowerCase() ) ) {
                    outToServer.write( labelString.getBytes( StandardCharsets.UTF_8 ) );
                } else {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    // An unknown charset name throws an UnsupportedEncodingException, an
                    // IOException. The outer catch then puts its message into response.
                    OutputStreamWriter writer = new OutputStreamWriter( bs, charSetName );
                    writer.write(labelString);
                    writer.flush();
                    outToServer.write(bs.toByteArray());
                }

                if ( labelToFile ) {
                    // The file is named after the current epoch milliseconds plus .txt, in the
                    // working directory. It is encoded with the same charset name.
                    try ( FileOutputStream fileStream = new FileOutputStream( new File( System.currentTimeMillis() + ".txt" ) ) ) {
                        OutputStreamWriter writerFile = new OutputStreamWriter( fileStream, charSetName );
                        writerFile.write(labelString);
                        writerFile.flush();
                    }
                }

                try {
                    DataInputStream inFromServer = new DataInputStream(clientSocket.getInputStream());

                    int count = 1;
                    // available() reports only bytes already buffered, so this reads whatever the
                    // printer has already answered without blocking. It stops at the first zero.
                    while (count > 0) {
                        count = inFromServer.available();
                        if (count == 0) break;
                        byte[] b = new byte[count];
                        int bytes = inFromServer.read(b); //вычитываем все, в попытке не попасть на read после закрытия потока
                        if (bytes > 0) {
                            answer = answer + new String(b);
                            log.debug(new String(b));
                        }
                    }

                } catch (IOException ex) {
                    ex.getStackTrace();
                }

                // The finally close below repeats this. Closing an already closed socket has no
                // effect.
                clientSocket.close();
                // response stays "" until here, and becomes the exception message if an
                // IOException occurs.
                response = "ok";
                log.info("PrintService SUCCESS {}", response);
            } finally {
                if (clientSocket != null) clientSocket.close();
            }
        } catch (IOException e) {
            response = e.getMessage();
            log.error("PrintService ", e);
        }

        // On success the callback body is msg "ok" plus the collected printer bytes in answer. On
        // an IOException, msg holds the exception message.
        if (input.getSubmitUrl() != null && !"".equals(input.getSubmitUrl())) {
            JSONObject obj = new JSONObject();
            obj.put("msg", response);
            obj.put("answer", answer);
            externalRestService.submitResponse(input.getSubmitUrl(), obj.toString());
        }

    }

}
