/*
 * Relays one incoming servlet request to a server's management address, or to its plain address
 * when that is empty, and copies the status, headers and body back. The constructor fixes the
 * target URL once and swaps the client token in the query string. doProxy then opens the
 * connection, copies headers with the same swap, adds the server token header, sends the body and
 * copies the answer. destroy closes the connection that doProxy opened, so it belongs after
 * doProxy.
 */
package com.norvalio.main.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

import com.norvalio.main.api.model.console.WiseServer;

/**
 * Forwards one desktop-client request to a cloud server (its management address) and copies the
 * answer back, swapping the client's token for the cloud server's atoken.
 */
public class ProxyHelper {

    private static final Logger logger = LoggerFactory.getLogger(ProxyHelper.class);
    /**
     * Header that carries the token; the client's copy is dropped through SKIP_HEADERS and the
     * server token is set in its place.
     */
    private static final String TOKEN_HEADER = "PARA_ATOKEN";
    // hop-by-hop headers and headers HttpURLConnection sets itself
    private static final Set<String> SKIP_HEADERS = new HashSet<>(Arrays.asList(
            "host", "connection", "content-length", "transfer-encoding", "keep-alive", "upgrade",
            "proxy-connection", "te", "trailer", "expect", TOKEN_HEADER.toLowerCase()));

    private final String targetUrl;
    private final String clientToken;
    private final String wiseOsToken;
    /**
     * Set only by doProxy and null until then, which destroy checks.
     */
    private HttpURLConnection connection;

    public ProxyHelper(WiseServer target, HttpServletRequest request, String clientToken, String wiseOsToken) {
        String address = target.getManagement() != null && !target.getManagement().isEmpty()
                ? target.getManagement() : target.getAddress();
        if (!address.startsWith("http")) {
            address = "http://" + address;
        }
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        String query = request.getQueryString();
        if (query != null && clientToken != null && !clientToken.isEmpty()) {
            // Replaces every occurrence of the client token as a substring, e.g. query "t=abc"
            // with tokens abc→xyz gives "t=xyz"; a null server token deletes it.
            query = query.replace(clientToken, wiseOsToken == null ? "" : wiseOsToken);
        }
        this.targetUrl = address + request.getRequestURI() + (query == null ? "" : "?" + query);
        this.clientToken = clientToken;
        this.wiseOsToken = wiseOsToken;
    }

    public void doProxy(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String method = request.getMethod();
        logger.info("proxy {} {}", method, targetUrl);
        connection = (HttpURLConnection) new URL(targetUrl).openConnection();
        HttpsClientRequestFactory factory = new HttpsClientRequestFactory();
        factory.setConnectTimeout(20000);
        factory.setReadTimeout(120000);
        // The factory applies its timeouts and the method to the connection; redirect following is
        // switched off afterwards, overriding the factory's setting, so 3xx answers go back to the
        // client unchanged.
        factory.prepareConnection(connection, method);
        connection.setInstanceFollowRedirects(false);

        for (String name : Collections.list(request.getHeaderNames())) {
            if (SKIP_HEADERS.contains(name.toLowerCase())) {
                continue;
            }
            for (String value : Collections.list(request.getHeaders(name))) {
                // Only a value equal to the whole client token is swapped; a value like "Bearer
                // abc" passes as is.
                if (clientToken != null && clientToken.equals(value)) {
                    value = wiseOsToken == null ? "" : wiseOsToken;
                }
                connection.addRequestProperty(name, value);
            }
        }
        if (wiseOsToken != null) {
            connection.setRequestProperty(TOKEN_HEADER, wiseOsToken);
        }

        byte[] body = readBody(request);
        // POST and PUT always send a body, even an empty one; other methods only send one when
        // bytes were read.
        if (body.length > 0 || "POST".equals(method) || "PUT".equals(method)) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }

        int status = connection.getResponseCode();
        response.setStatus(status);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key; it and the hop-by-hop
            // headers are not copied.
            if (header.getKey() == null || SKIP_HEADERS.contains(header.getKey().toLowerCase())) {
                continue;
            }
            for (String value : header.getValue()) {
                response.addHeader(header.getKey(), value);
            }
        }
        // For 4xx/5xx the body is only readable through the error stream, which may be null when
        // the server sent none.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in != null) {
            try (InputStream input = in) {
                StreamUtils.copy(input, response.getOutputStream());
            }
        }
        response.flushBuffer();
    }

    /**
     * The request body; a form body that the servlet container already parsed into parameters is
     * encoded again from the parameters that are not in the query string.
     */
    private byte[] readBody(HttpServletRequest request) throws IOException {
        byte[] body = StreamUtils.copyToByteArray(request.getInputStream());
        String contentType = request.getContentType();
        if (body.length > 0 || contentType == null
                || !contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            return body;
        }
        // Parameter names from the query string are collected so they stay in the URL; e.g. query
        // "a=1" with form "b=2&b=3" rebuilds the body as "b=2&b=3".
        Set<String> queryNames = new HashSet<>();
        if (request.getQueryString() != null) {
            for (String pair : request.getQueryString().split("&")) {
                queryNames.add(java.net.URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8.name()));
            }
        }
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            if (queryNames.contains(param.getKey())) {
                continue;
            }
            for (String value : param.getValue()) {
                if (form.size() > 0) {
                    form.write('&');
                }
                String pair = URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8.name()) + "="
                        + URLEncoder.encode(value, StandardCharsets.UTF_8.name());
                form.write(pair.getBytes(StandardCharsets.UTF_8));
            }
        }
        return form.toByteArray();
    }

    public void destroy() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
