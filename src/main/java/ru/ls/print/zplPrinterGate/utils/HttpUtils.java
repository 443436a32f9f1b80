/*
 * Builds a RestTemplate on the JDK HttpURLConnection-based request factory with the given connect
 * and read timeouts in milliseconds. It also replaces the default Jackson converter with one that
 * uses the caller's ObjectMapper.
 */
package ru.ls.print.zplPrinterGate.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class HttpUtils {

    /*
        RestTemplate с таймаутами (мс). Строковый конвертер остается первым: строка уходит как есть.
        JDK-соединение допускает заголовок Content-Length, выставленный вызывающим
    */
    public static RestTemplate createRestTemplate(int connectTimeout, int readTimeout, ObjectMapper mapper) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(connectTimeout);
        factory.setReadTimeout(readTimeout);
        RestTemplate restTemplate = new RestTemplate(factory);
        // Drops every default Jackson converter, so JSON is handled only by the supplied mapper
        // and not by Spring's own.
        restTemplate.getMessageConverters().removeIf(converter -> converter instanceof MappingJackson2HttpMessageConverter);
        // Appended last, after the string and other default converters, so it handles only the
        // types those converters don't take.
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter(mapper));
        return restTemplate;
    }
}
