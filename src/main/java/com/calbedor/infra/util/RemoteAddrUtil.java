/*
 * Chooses a client IP for a servlet request. A Cdn-Src-Ip header that parses as dotted IPv4 wins.
 * Otherwise the first valid entry in the comma-separated X-Forwarded-For list is used, and failing
 * that the container's getRemoteAddr.
 */
package com.calbedor.infra.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 获取客户端真实IP地址的工具类
 */
public class RemoteAddrUtil
{
    public static String getRemoteAddr(HttpServletRequest request)
    {
        String ip = request.getHeader("Cdn-Src-Ip");
        if (isIPAddress(ip)){
            return ip;
        }
        ip = request.getHeader("X-Forwarded-For");
        while (ip != null) {
            String ip2;
            int n = ip.indexOf(',');
            String ip3 = null;
            // A comma at index 0 counts as no comma, so the whole remaining text is tested as one
            // entry.
            if (n > 0) {
                ip2 = ip.substring(0, n).trim();
                ip3 = ip.substring(n + 1);
            }
            else {
                ip2 = ip;
            }
            if (isIPAddress(ip2))
                return ip2;
            ip = ip3;
        }
        return request.getRemoteAddr();
    }

    /**
     * Needs four dot-separated parts that Integer.parseInt accepts, each in 0–255; "1.2.3" fails
     * at the missing third dot and "1.2.3.4.5" fails because "4.5" does not parse.
     */
    public static final boolean isIPAddress(String str) {
        if (str == null) {
            return false;
        }
        String ip = str.trim();
        int n = ip.indexOf('.');
        if (n <= 0) {
            return false;
        }
        try {
            int h = Integer.parseInt(ip.substring(0, n++));
            if ((h < 0) || (h > 255)) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }

        // The search starts just past the previous dot, because the substring call above
        // post-increments the index.
        int n0 = ip.indexOf('.', n);
        if (n0 <= 0) {
            return false;
        }
        try {
            int h = Integer.parseInt(ip.substring(n, n0++));
            if ((h < 0) || (h > 255)) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }

        int n1 = ip.indexOf('.', n0);
        if (n1 <= 0) {
            return false;
        }
        try {
            int h = Integer.parseInt(ip.substring(n0, n1++));
            if ((h < 0) || (h > 255)) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        try
        {
            int h = Integer.parseInt(ip.substring(n1));
            if ((h < 0) || (h > 255)) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
        }
        return false;
    }
}
