<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.calbedor.infra.util.CMyString"%>
<%-- The SSO agent's failed login (LoginProxyServlet): its message, and the way back to afterLoginFail.gotoUrl where a browser can open it --%>
<%
	String sReferURL = (String) request.getAttribute("ids.ssoLogin.referURL");
%>
<html>
<head><title>登录失败</title></head>
<body>
<h3>登录失败</h3>
<p><%=CMyString.filterForHTMLValue(String.valueOf(request.getAttribute("ids.ssoLogin.failInfo")))%></p>
<% if (sReferURL != null && sReferURL.length() > 0 && !sReferURL.startsWith("/WEB-INF/")) { %>
<p><a href="<%=CMyString.filterForHTMLValue(sReferURL.startsWith("/") ? request.getContextPath() + sReferURL : sReferURL)%>">返回</a></p>
<% } %>
</body>
</html>
