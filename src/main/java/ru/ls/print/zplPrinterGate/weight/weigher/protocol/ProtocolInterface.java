/*
 * Contract for reading a scale's weight from a JSON request, answering in JSON.
 */
package ru.ls.print.zplPrinterGate.weight.weigher.protocol;

import java.io.IOException;

import org.json.JSONObject;

public interface ProtocolInterface {

    JSONObject getWeight(JSONObject message) throws IOException;
}
