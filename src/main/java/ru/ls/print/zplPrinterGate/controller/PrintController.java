/*
 * Accepts print jobs over HTTP and hands them to PrintService. One endpoint takes a JSON Input.
 * The other takes raw ZPL text with the printer address in the path and wraps it into an Input.
 * Both return 202 once the service call has finished.
 */
package ru.ls.print.zplPrinterGate.controller;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import ru.ls.print.zplPrinterGate.print.Input;
import ru.ls.print.zplPrinterGate.print.PrintService;

@RestController
public class PrintController {

    @Autowired
    private PrintService printService;

    /**
     * PrintService handles socket errors internally, so 202 is returned even when the printer
     * could not be reached.
     */
    @PostMapping("/print")
    public HttpEntity<Void> sendZPLToPrinter( @RequestBody Input input) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        printService.sendZPLToPrinter(input);
        return new ResponseEntity<>(HttpStatus.ACCEPTED);
    }

    /**
     * Here the body is plain label text, and no submitUrl is set, so no result callback is made.
     */
    @PostMapping("/print/{ip}/{port}")
    public HttpEntity<Void> sendZPLToPrinter(@PathVariable("ip") String ip, @PathVariable("port") int port, @RequestBody String body) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        Input input = new Input();
        input.setAddress( ip );
        input.setPort( port );
        // The service expects Base64, so the raw text is encoded here, using the platform default
        // charset, only to be decoded again downstream.
        input.setZplB64( Base64.encodeBase64String(body.getBytes()) );
        printService.sendZPLToPrinter(input);
        return new ResponseEntity<>(HttpStatus.ACCEPTED);
    }


}
