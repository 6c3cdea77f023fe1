<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.calbedor.infra.util.CMyString"%>
<%-- The SSO agent's page when the identity server cannot be reached (GeneralSSOFilter.showHaltPage) --%>
<%
	Object oException = request.getAttribute("com.calbedor.ids.agent.exception");
%>
<html>
<head><title>身份服务器无法连接</title></head>
<body>
<h3>身份服务器停止运行或网络连接存在故障，请稍候再试</h3>
<% if (oException != null) { %><p><%=CMyString.filterForHTMLValue(oException.toString())%></p><% } %>
</body>
</html>
