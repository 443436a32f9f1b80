package ru.ls.print.zplPrinterGate.utils;

public class SrcUtils {

    /*
        "f855ce01" -> {0xF8, 0x55, 0xCE, 0x01}
    */
    public static byte[] hexStringToByteArray(String hex) {
        // An odd-length string drops its last digit, and an empty string gives an empty array.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /*
        Число из первых length байт, младший байт первым (протокол 100).
        4 байта - знаковое целое (масса может быть отрицательной), 1-2 байта - беззнаковое
    */
    public static long byteToInt(byte[] bytes, int length) {
        long value = 0;
        // Little-endian: for {0x34, 0x12} with length 2 the result is 0x1234 = 4660. More bytes
        // than length are ignored, and fewer throw.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        // The int cast makes {FF, FF, FF, FF} give -1 instead of 4294967295; {FF, FF} still gives
        // 65535.
        return length == 4 ? (int) value : value;
    }

    /*
        CRC-16 тела сообщения по протоколу 100 (полином 0x1021, начальное значение 0).
        lenAndBody - сообщение с поля Len: 2 байта длины, затем тело, начиная с команды.
        Возвращает 2 байта CRC, младший первым
    */
    public static byte[] getCRC(byte[] lenAndBody, byte command) {
        int crc = 0;
        // Starts at index 2 to skip the two Len bytes. Input of two bytes or fewer gives {0, 0}.
        for (int k = 2; k < lenAndBody.length; k++) {
            int a = 0;
            int temp = crc & 0xFF00;
            for (int bit = 0; bit < 8; bit++) {
                a = ((temp ^ a) & 0x8000) != 0 ? (a << 1) ^ 0x1021 : a << 1;
                temp <<= 1;
            }
            crc = (a ^ (crc << 8) ^ (lenAndBody[k] & 0xFF)) & 0xFFFF;
        }
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }
}
