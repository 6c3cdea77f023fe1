<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.calbedor.infra.util.CMyString,com.calbedor.idm.util.Base64Util,com.calbedor.idm.util.UrlUtil"%>
<%-- The SSO agent's message of a login (LoginProxyServlet, loginInfo.uri), then on to actualRedirectURL --%>
<%
	String sUrl = CMyString.filterForHTMLValue((String) request.getAttribute("actualRedirectURL"));
	String sMessage = Base64Util.decode(UrlUtil.decode((String) request.getAttribute("loginResultMsg")), "utf-8");
%>
<html>
<head><title>登录</title><meta http-equiv="refresh" content="3;url=<%=sUrl%>"></head>
<body>
<p><%=CMyString.filterForHTMLValue(sMessage)%></p>
<p><a href="<%=sUrl%>">继续</a></p>
</body>
</html>
