package com.norvalio.main.utils;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

/**
 * Client IP of a request and a location text for an IP in the form country|region|province|city|ISP
 * ("0" = unknown). No location database ships: loopback and private addresses answer a local form,
 * every other address answers all parts unknown.
 */
public class IpUtil {

    private static final String UNKNOWN = "0|0|0|0|0";
    private static final String LOCAL = "0|0|0|内网IP|内网IP";

    /**
     * Client IP: header X-norvalio-IP, then the first entry of X-Forwarded-For, X-Real-IP,
     * Proxy-Client-IP, else the remote address.
     */
    public static String getIpAddr(HttpServletRequest request) {
        String[] headers = {"X-norvalio-IP", "X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP"};
        for (String header : headers) {
            String ip = request.getHeader(header);
            if (ip != null && !ip.trim().isEmpty() && !"unknown".equalsIgnoreCase(ip.trim())) {
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }

    public static String getIpInfo(String ip) throws IOException {
        // only IP literals are parsed, so no name lookup happens
        if (ip == null || !ip.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            return UNKNOWN;
        }
        InetAddress address = InetAddress.getByName(ip);
        byte[] bytes = address.getAddress();
        boolean uniqueLocalV6 = bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
        if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                || address.isAnyLocalAddress() || uniqueLocalV6) {
            return LOCAL;
        }
        return UNKNOWN;
    }
}
