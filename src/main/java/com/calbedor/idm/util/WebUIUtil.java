/*
 * Builds HTML snippets for pages: a return or close button whose target comes from the request's
 * fromUrl parameter, and alternating table-row styles. fromUrl is Base64-decoded when encoded,
 * blanked unless isLocalUrl accepts it, then escaped by escapeForJsInAttribute before going into
 * an onclick handler.
 */
package com.calbedor.idm.util;

import java.net.URI;
import java.net.URISyntaxException;
import javax.servlet.http.HttpServletRequest;

public class WebUIUtil
{

    public static String createReturnButton(HttpServletRequest request, boolean createAsReturnButton) {
        String fromUrl = RequestUtil.getParameterAndTrim(request, "fromUrl");
        // Decoding comes before the locality check so the check sees the real address.
        if (Base64Util.isBase64Encoded(fromUrl))
            fromUrl = Base64Util.decode(fromUrl);
        if (!isLocalUrl(request, fromUrl))
            fromUrl = "";
        String dialogFlag = new Boolean(createAsReturnButton).toString();
        // When createAsReturnButton is false the flag reads "false", so a window-close button is
        // returned.
        if (dialogFlag != null && "false".equalsIgnoreCase(dialogFlag))
            return "<input type='button' name='bClose' value='\u5173\u95ED' onClick='javascript:window.close();'>";
        if (createAsReturnButton) {
            StringBuffer buttonHtml = new StringBuffer(256);
            buttonHtml.append("<span><input type=\"button\" name=\"bSubmit\" value=\"\u8FD4\u56DE\" onclick=\"javascript:");
            // With no usable fromUrl the button goes back in history, or closes the window if
            // another window opened it.
            if (StringHelper.isEmpty(fromUrl)) {
                buttonHtml.append("if(window.opener==null){history.go(-1); }else{ window.close(); ");
                buttonHtml.append("}\"></span>");
            } else {
                buttonHtml.append((new StringBuilder("document.location.href='")).append(escapeForJsInAttribute(fromUrl)).append("'; ").toString());
                buttonHtml.append("\"></span>");
            }
            return buttonHtml.toString();
        } else {
            return "";
        }
    }

    public static String getTRStyle(int indexNumberOfTR) {
        String trStyle = "";
        // Odd indexes get the grey background, so rows 1, 3, 5 are shaded.
        if (indexNumberOfTR % 2 != 0)
            trStyle = "style=\"background-color: #F0F0F0;\" ";
        return trStyle;
    }

    // Accepts relative addresses, or http(s) addresses on the host serving this request.
    private static boolean isLocalUrl(HttpServletRequest request, String url) {
        if (url == null)
            return true;
        // Tabs and line breaks are stripped first, since browsers drop them, so "/\t/host" would
        // otherwise act as "//host".
        String u = url.replaceAll("[\\t\\r\\n]", "").trim();
        // Two leading slashes or backslashes form a protocol-relative address to another host.
        if (u.length() > 1 && "/\\".indexOf(u.charAt(0)) >= 0 && "/\\".indexOf(u.charAt(1)) >= 0)
            return false;
        int colon = u.indexOf(':');
        if (colon < 0)
            return true;
        // A '/', '?' or '#' before the first colon puts the colon in the path or query, as in
        // "a/b:c", so the address is relative.
        for (int i = 0; i < colon; i++)
            if ("/?#".indexOf(u.charAt(i)) >= 0)
                return true;
        try {
            URI uri = new URI(u);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && request.getServerName().equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    // Escapes a value for a single-quoted JS string placed inside a double-quoted HTML attribute.
    private static String escapeForJsInAttribute(String value) {
        // Backslashes are escaped first so the backslashes added for quotes and breaks aren't
        // doubled; the HTML entities come after, and the attribute parser turns them back into
        // this JS text.
        String js = value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
        return js.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public WebUIUtil()
    {
    }
}
