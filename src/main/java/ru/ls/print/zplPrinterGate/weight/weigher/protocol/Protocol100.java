/*
 * Reads a weight from a network scale over TCP by building binary frames, sending them and
 * decoding the reply into JSON. getWeight drives the flow: startConnection opens the socket,
 * sendMessage writes a frame and reads one reply, stopConnection closes it, and parseAnswer turns
 * the last reply into either weight fields or an error object. Each request frame starts with a
 * three-byte header, followed by length bytes, the command byte and a checksum from
 * SrcUtils.getCRC. The socket and its streams live in instance fields shared by these methods, so
 * startConnection has to run before sendMessage or stopConnection.
 */
package ru.ls.print.zplPrinterGate.weight.weigher.protocol;

import com.google.common.primitives.Bytes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ls.print.zplPrinterGate.utils.SrcUtils;

@Service
public class Protocol100 implements ProtocolInterface {
    private static final Logger log = LoggerFactory.getLogger(Protocol100.class);
    /**
     * Command codes sit in the byte at index 5 of a frame; parseAnswer handles only CMD_ACK_MASSA
     * and CMD_ERROR, and any other code yields an empty JSON object.
     */
    private final int CMD_ERROR         = 0x28;
    private final int CMD_NACK          = 0xF0;
    private final int CMD_GET_SCALE_PAR = 0x75;
    private final int CMD_ACK_SCALE_PAR = 0x76;
    private final int CMD_TCP_GET_STATUS= 0x80;
    private final int CMD_GET_MASSA     = 0x23;
    private final int CMD_ACK_MASSA     = 0x24;
    private final int CMD_SET_TARE      = 0xA3;
    private final int CMD_ACK_SET_TARE  = 0x12;
    private final int CMD_NACK_TARE     = 0x15;
    private final int CMD_SET_ZERO      = 0x72;
    private final int CMD_ACK_SET       = 0x27;
    private final int CMD_GET_NAME      = 0x20;
    private final int CMD_ACK_NAME      = 0x21;
    private final int CMD_SET_NAME      = 0x22;
    private final int CMD_GET_ETHERNET  = 0x2D;
    private final int CMD_ACK_ETHERNET  = 0x2E;
    private final int CMD_SET_ETHERNET  = 0x39;
    private final int CMD_GET_WIFI_IP   = 0x33;
    private final int CMD_ACK_WIFI_IP   = 0x34;
    private final int CMD_SET_WIFI_IP   = 0x31;
    private final int CMD_GET_WIFI_SSID = 0x3A;
    private final int CMD_ACK_WIFI_SSID = 0x3B;
    private final int CMD_SET_WIFI_SSID = 0x3C;

    /**
     * Set by startConnection and used by stopConnection and by getWeight's finally block; it holds
     * the connection of the most recent call.
     */
    private Socket socket;
    /*
        Создание заголовка по протоколу 100
    */
    private List<Byte> createHeader(){
        // Returns a new mutable list on each call so callers can append to it; parseAnswer rejects
        // any reply whose first three bytes differ from these.
        List<Byte> head = new ArrayList<>();
        head.add( (byte) 0xF8 );
        head.add( (byte) 0x55 );
        head.add( (byte) 0xCE );
        return head;
    }

    /*
        Создание команды для весов 100
    */
    private List<Byte> createOneByteCommand(int command){
        List<Byte> message = createHeader();
        // Length field: 0x01 at index 3 counts the single command byte that follows the two length
        // bytes.
        message.add( (byte) 0x01 );
        message.add( (byte) 0x00 );
        message.add( (byte) command );
        // The checksum covers the bytes from index 3 to the end, that is the length bytes and the
        // command, so it must be added last; for CMD_GET_MASSA the list is the header, 0x01, 0x00,
        // 0x23, then the checksum bytes.
        message.addAll( Bytes.asList(SrcUtils.getCRC(Arrays.copyOfRange(Bytes.toArray(message), 3, message.size() ), (byte) command) ));
        return message;
    }
    private List<Byte> commandScaleParameters(){
        return createOneByteCommand(CMD_GET_SCALE_PAR);
    }
    private List<Byte> commandTCPStatus(){
        return createOneByteCommand(CMD_TCP_GET_STATUS);
    }
    public List<Byte> commandAskSet(){
        return createOneByteCommand(CMD_ACK_SET);
    }
    private List<Byte> commandWeight(){
        return createOneByteCommand(CMD_GET_MASSA);
    }
    /*
        Парсинг ответа
    */
    private JSONObject parseAnswer(byte[] answer){
        if ((answer[0] !=(byte)0xF8) || (answer[1]!=(byte)0x55) || (answer[2]!=(byte)0xCE)){
            return errorObject(500L, "Ошибка заголовка сообщения");
        }
        // Only index 3 is read as the length, index 4 is skipped, and the command code comes from
        // index 5.
        long length = SrcUtils.byteToInt(Arrays.copyOfRange(answer, 3, 4 ), 1);
        long cmd    = SrcUtils.byteToInt(Arrays.copyOfRange(answer, 5, 5+1 ), 1);
        JSONObject object = new JSONObject();
        long err_cod;
        String err_txt;
        switch ( (int) cmd ) {
            // Вес
            case CMD_ACK_MASSA:
                // Raw weight is a four-byte integer at indexes 6 to 9, scaled below by the
                // division byte at index 10.
                long weight = SrcUtils.byteToInt(Arrays.copyOfRange(answer, 6, 6+4 ), 4);
                double totalWeight=0.00;
                long division = SrcUtils.byteToInt(Arrays.copyOfRange(answer, 10, 10+1 ), 1);

                // Division selects the divisor: for a raw weight of 12345, division 0 gives
                // 1.2345, 1 gives 12.345, 2 gives 123.45, 3 gives 1234.5, and 4 or any other value
                // keeps 12345.
                switch ( (int)division ){
                    case 0: totalWeight = ( weight / 1000.00 ) / 10.00; break;
                    case 1: totalWeight = ( weight / 1000.00 ); break;
                    case 2: totalWeight = ( weight / 100.00 );  break;
                    case 3: totalWeight = ( weight / 10.00 );  break;
                    case 4: totalWeight = ( weight / 1.00 );  break;
                    default: totalWeight = ( weight / 1.00 ); break;
                }

                object.put("weight",        totalWeight);
                object.put("division",      division);
                // Status flags at indexes 11, 12 and 13 are true only when their byte equals 1.
                object.put("stable",        ( SrcUtils.byteToInt(Arrays.copyOfRange(answer, 11, 11 + 1 ), 1) == 1 ) );
                object.put("net",           ( SrcUtils.byteToInt(Arrays.copyOfRange(answer, 12, 12 + 1 ), 1) == 1 ) );
                object.put("zero",          ( SrcUtils.byteToInt(Arrays.copyOfRange(answer, 13, 13 + 1 ), 1) == 1 ) );
                // Tare comes from indexes 14 to 17 only when the length byte is at least 20,
                // otherwise it is 0; it is stored raw, without the division scaling.
                if (length >= 20){
                    object.put("tare",          SrcUtils.byteToInt(Arrays.copyOfRange(answer, 14, 14 + 4 ), 4));
                } else {
                    object.put("tare",          0L);
                }
                break;

            // Ошибка
            case CMD_ERROR:
                err_cod = SrcUtils.byteToInt(Arrays.copyOfRange(answer, 6, 6+1 ), 1);
                err_txt = "";
                // Unlisted error codes keep an empty message but still produce an error object
                // carrying the code.
                switch ((int)err_cod) {
                    case 0x08: err_txt="Нагрузка на весовом устройстве превышает НПВ"; break;
                    case 0x09: err_txt="Весовое устройство не в режиме взвешивания";   break;
                    case 0x17: err_txt="Нет связи с модулем взвешивающим";             break;
                    case 0x18: err_txt="Установлена нагрузка на платформу при включении весового устройства"; break;
                    case 0x19: err_txt="Весовое устройство неисправно"; break;
                    default: break;
                }
                object = errorObject(err_cod, err_txt);
                break;
            // Unrecognised command codes return the empty object created above, with neither
            // weight nor error fields.
            default:

                break;
        }
        return object;
    }

    @Override
    public JSONObject getWeight(JSONObject message) throws IOException {
        try {
            // Address and port come from the request JSON; getString and getInt throw if a key is
            // missing, and the catch below turns that into an error object.
            startConnection(message.getString("address"), message.getInt("port"));
            // A fixed frame is sent first and its reply is discarded; only the reply to the weight
            // command is parsed.
            byte[] command = SrcUtils.hexStringToByteArray("f855ce0100a0a000");
            byte[] answer = sendMessage(command);

            command = Bytes.toArray(commandWeight());
            answer = sendMessage(command);

            stopConnection();
            return parseAnswer(answer);
        } catch (Exception e) {
            // Any failure, including a connect or read timeout, is returned as error 500 with the
            // exception message instead of being thrown.
            return errorObject(500L, e.getMessage());
        } finally {
            // Closes the socket when an exception skipped stopConnection; closing an already
            // closed socket has no effect.
            if (socket != null) socket.close();
        }
    }

    /**
     * Nests the error under a "result" key, while a weight reply is flat; "code" is always 500 and
     * "error" carries the given code, such as 0x19 from the scale or 500 for local failures.
     */
    private JSONObject errorObject(long code, String message){
        JSONObject err = new JSONObject();
        err.put("code", 500);
        err.put("error", code);
        err.put("message", message);

        JSONObject ret = new JSONObject();
        ret.put("result", err);
        return ret;
    }

    private DataOutputStream out = null;
    private DataInputStream in = null;
    public void startConnection(String ip, int port) throws IOException {
        socket = new Socket();
        // Connecting waits at most 3000 ms, and setSoTimeout makes each later read fail with a
        // timeout after 3000 ms without data.
        socket.connect(new InetSocketAddress(ip, port),3000);
        socket.setSoTimeout(3000);
        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());
    }

    public byte[] sendMessage(byte[] msg) throws IOException {
        byte[] bytes = new byte[0];

        try {
            out.write(msg);
            out.flush();
            String data = new String(msg);
            log.info("---> hex _{}_", Hex.encodeHexString(msg));
            log.info("---> data _{}_", data);

            // A single read of up to 1024 bytes; the whole buffer is returned, so bytes past the
            // reply stay zero, and if read returns -1 the buffer is all zero and parseAnswer
            // reports a header error.
            bytes = new byte[1024];
            int bytesRead = in.read(bytes, 0, bytes.length);

            if (bytesRead > 0){
                log.info("<-----bytes {}",Arrays.copyOfRange(bytes, 0, bytesRead));
                log.info("<-----hex _{}_",Hex.encodeHexString(Arrays.copyOfRange(bytes, 0, bytesRead)));
            }
        } catch(SocketException e){
            throw e;
        }
        return bytes;
    }

    public void stopConnection() throws IOException {
        out.close();
        in.close();
        socket.close();
    }


}
