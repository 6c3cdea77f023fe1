package com.calbedor.dev4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.calbedor.dev4.security.http.HttpServletRequestWrapper;

/**
 * Embedded Jetty on a free loopback port with one filter on /* (init parameters as web.xml
 * gives them) in front of a servlet that answers "wrapped:q" or "plain:q".
 */
public class FilterServer {

	private final Server server;

	private final int port;

	public FilterServer(Class<? extends Filter> filterClass, Map<String, String> initParams,
			String... servletPaths) throws Exception {
		// Port 0 lets the system pick a free port, so several test classes can each run their own
		// server. The real port is read only after start().
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		FilterHolder holder = new FilterHolder(filterClass);
		holder.setInitParameters(initParams);
		// Only REQUEST dispatches are filtered, so a forward or include does not pass the filter a
		// second time.
		context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
		for (String path : servletPaths) {
			context.addServlet(EchoServlet.class, path);
		}
		server.setHandler(context);
		server.start();
		// This only holds after start(), when the connector is bound. The server has just the one
		// connector made from the address given to the constructor.
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** GET pathAndQuery (sent as written); the body is read as GBK, the filters' page charset. */
	public String get(String pathAndQuery, String header, String value) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port
				+ pathAndQuery).openConnection();
		if (header != null) {
			conn.setRequestProperty(header, value);
		}
		// For a status of 400 or more, HttpURLConnection throws from getInputStream(), so a
		// refusal page has to be read from the error stream.
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream()
				: conn.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("GBK");
		}
	}

	public void stop() throws Exception {
		server.stop();
	}

	public static class EchoServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// This must come before getWriter(), or the writer keeps the default charset and the
			// GBK decoding in get() garbles the Chinese text.
			resp.setCharacterEncoding("GBK");
			resp.getWriter().write((req instanceof HttpServletRequestWrapper ? "wrapped:" : "plain:")
					+ req.getParameter("q"));
		}
	}
}
