/*
 * Posts a JSON body to a given URL and hands back the HTTP response. A new template is built
 * through HttpUtils on each call. Runtime failures are turned into a 500 response carrying the
 * exception message instead of being thrown.
 */
package ru.ls.print.zplPrinterGate.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import ru.ls.print.zplPrinterGate.utils.HttpUtils;

@Service
public class ExternalRestService {

    private static final Logger log = LoggerFactory.getLogger(ExternalRestService.class);


    public HttpHeaders getHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.ACCEPT, "*/*");
        return headers;
    }


    public ResponseEntity<String> submitResponse(String aUrl, String body) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Placeholder only: a successful exchange or the RuntimeException branch replaces it
        // before the return.
        ResponseEntity<String> response = new ResponseEntity<>("null", HttpStatus.OK);
        try {
            HttpHeaders headers = getHeaders();
            headers.add(HttpHeaders.CONTENT_LENGTH, String.valueOf(body.length()));
            headers.add(HttpHeaders.CONTENT_TYPE, "application/json");
            HttpEntity<String> requestEntity = new HttpEntity<>(body, headers);
            // A new RestTemplate is built on every call. The checked security exceptions declared
            // by this method can only come from this construction and reach the caller unchanged.
            response = HttpUtils.createRestTemplate(10_000, 10_000, new ObjectMapper()).exchange(aUrl, HttpMethod.POST, requestEntity, String.class);
        } catch (RuntimeException e) {
            log.error("restTemplate RuntimeException {}", e.getMessage());
            // Callers such as PrintService ignore the result, so a failed callback is visible only
            // in this log and the stack trace.
            response = new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
            e.printStackTrace();
        }
        return response;
    }
}
