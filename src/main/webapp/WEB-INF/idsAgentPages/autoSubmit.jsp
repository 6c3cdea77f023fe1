<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.calbedor.infra.util.CMyString,java.net.URLDecoder"%>
<%-- The SSO agent's form posted on to targetUrl: the saved POST parameters (AgentUtil.forwardToAutosubmitPageWithPostParam),
     or the login fields with the agent's question (LoginProxyServlet, user not on the IDS) --%>
<%
	String sMessage = (String) request.getAttribute("message");
	String sPostParameters = (String) request.getAttribute("postParameters");
	String sUserNameField = (String) request.getAttribute("selfLoginPageUserNameField");
	String sPasswordField = (String) request.getAttribute("selfLoginPagePasswordField");
%>
<html>
<head><title>提交</title></head>
<body<%=sMessage == null ? " onload=\"document.forms[0].submit()\"" : ""%>>
<% if (sMessage != null) { %><p><%=sMessage%></p><% } %>
<form method="post" action="<%=CMyString.filterForHTMLValue((String) request.getAttribute("targetUrl"))%>">
<%
	if (sPostParameters != null && sPostParameters.length() > 0) {
		String[] pairs = sPostParameters.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int nPos = pairs[i].indexOf('=');
			String sName = URLDecoder.decode(nPos < 0 ? pairs[i] : pairs[i].substring(0, nPos), "UTF-8");
			String sValue = nPos < 0 ? "" : URLDecoder.decode(pairs[i].substring(nPos + 1), "UTF-8");
%><input type="hidden" name="<%=CMyString.filterForHTMLValue(sName)%>" value="<%=CMyString.filterForHTMLValue(sValue)%>">
<%
		}
	}
	if (sUserNameField != null) {
		Object oUserName = request.getAttribute(sUserNameField);
%><input type="hidden" name="<%=CMyString.filterForHTMLValue(sUserNameField)%>" value="<%=CMyString.filterForHTMLValue(oUserName != null ? oUserName.toString() : request.getParameter(sUserNameField))%>">
<input type="hidden" name="<%=CMyString.filterForHTMLValue(sPasswordField)%>" value="<%=CMyString.filterForHTMLValue(request.getParameter(sPasswordField))%>">
<input type="hidden" name="isFromIDSAutoSubmitPage" value="true">
<%
	}
%><input type="submit" value="继续">
</form>
</body>
</html>
