/*
 * Carries one print job: the printer's host and port, the label as Base64 ZPL and an optional URL
 * that receives the result.
 */
package ru.ls.print.zplPrinterGate.print;

public class Input {

    private String address;
    private int port;
    /**
     * Base64 of the label text. When null or empty, PrintService does nothing.
     */
    private String zplB64;
    /**
     * When non-empty, PrintService POSTs a JSON result with msg and answer fields to this URL.
     */
    private String submitUrl;


    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getZplB64() {
        return zplB64;
    }

    public String getSubmitUrl() {
        return submitUrl;
    }

    public void setAddress( final String address ) {
        this.address = address;
    }

    public void setPort( final int port ) {
        this.port = port;
    }

    public void setZplB64( final String zplB64 ) {
        this.zplB64 = zplB64;
    }

    public void setSubmitUrl( final String submitUrl ) {
        this.submitUrl = submitUrl;
    }
}
