package com.calbedor.idm.util;

import javax.servlet.http.HttpServletRequest;

public class WebUIUtil
{

    public static String createReturnButton(HttpServletRequest request, boolean createAsReturnButton) {
        String fromUrl = RequestUtil.getParameterAndTrim(request, "fromUrl");
        if (Base64Util.isBase64Encoded(fromUrl))
            fromUrl = Base64Util.decode(fromUrl);
        String dialogFlag = new Boolean(createAsReturnButton).toString();
        if (dialogFlag != null && "false".equalsIgnoreCase(dialogFlag))
            return "<input type='button' name='bClose' value='\u5173\u95ED' onClick='javascript:window.close();'>";
        if (createAsReturnButton) {
            StringBuffer buttonHtml = new StringBuffer(256);
            buttonHtml.append("<span><input type=\"button\" name=\"bSubmit\" value=\"\u8FD4\u56DE\" onclick=\"javascript:");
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
        if (indexNumberOfTR % 2 != 0)
            trStyle = "style=\"background-color: #F0F0F0;\" ";
        return trStyle;
    }

    // Escapes a value for a single-quoted JS string placed inside a double-quoted HTML attribute.
    private static String escapeForJsInAttribute(String value) {
        String js = value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
        return js.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public WebUIUtil()
    {
    }
}
