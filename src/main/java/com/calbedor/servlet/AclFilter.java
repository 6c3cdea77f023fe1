/*
 * Guards chosen servlet paths with Acl rules read from a classpath file at init. init fills the
 * static FILTER map from servlet path to Acl. doFilter looks up the request's servlet path and
 * lets unmapped paths through untouched. A mapped path goes on only when its Acl's isAccessable
 * returns true, and otherwise ends in a ServletException. All instances share the map, and destroy
 * empties it.
 */
package com.calbedor.servlet;

import com.calbedor.infra.util.CMyString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 访问控制。
 */
public class AclFilter implements Filter {

	private final static Logger LOG = Logger.getLogger(AclFilter.class);
	private static final String CONF = "/acl_access.conf";
	private final static Map FILTER = new HashMap(256);
	private static final Acl DEFAULT_ACL = new Acl();

	public void destroy() {
		FILTER.clear();
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if (!(request instanceof HttpServletRequest)) {
			// 直接通过
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest req = (HttpServletRequest) request;
		String servletPath = req.getServletPath();
		// The lookup is exact, so "/admin" and "/admin/" are different keys.
		Acl acl = (Acl) FILTER.get(servletPath);
		if (acl == null) {
			chain.doFilter(request, response);
			return;
		}

		try {
			if (acl.isAccessable(req, (HttpServletResponse) response)) {
				chain.doFilter(request, response);
				return;
			}
		} catch (Exception e) {
			// Any failure during the check is wrapped, so the container sees a ServletException.
			throw new ServletException("Oops... errors: "
					+ CMyString.showEmpty(e.getMessage()), e);
		}

		// Reached only when isAccessable returned false.
		throw new ServletException("Sorry, access forbidden!");
	}

	public void init(FilterConfig cfg) throws ServletException {
		Class clasz = this.getClass();
		InputStream is = null;
		BufferedReader br = null;
		InputStreamReader isr = null;
		try {
			is = clasz.getResourceAsStream(CONF);
			// When the root-level resource is missing, this falls back to a name relative to this
			// class's package.
			if (is == null) {
				is = clasz.getResourceAsStream(CONF.substring(1));
			}

			if (is == null) {
				// Without a config file the map stays empty, and doFilter lets every request pass.
				LOG.warn("No acl filter config.");
				return;
			}

			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}

				// 注释
				if (line.charAt(0) == '#') {
					continue;
				}

				// 不指定规则，则使用默认规则
				int pos = line.indexOf('=');
				if (pos == -1) {
					FILTER.put(line, DEFAULT_ACL);
					continue;
				}

				String servletPath = line.substring(0, pos);
				String value = line.substring(pos + 1);
				Acl acl = null;
				try {
					// The class needs a public no-arg constructor. An unknown class, a failing
					// constructor or a class that is not an Acl all fall back to DEFAULT_ACL.
					acl = (Acl) Class.forName(value).newInstance();
				} catch (Exception e) {
					acl = DEFAULT_ACL;
				}
				FILTER.put(servletPath, acl);
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("filter size: " + FILTER.size());

				for (Iterator it = FILTER.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					String k = (String) entry.getKey();
					String v = entry.getValue().toString();
					LOG.debug(k + "=" + v);
				}
			}
		} catch (Exception e) {
			// Entries read before the failure stay in the map.
			LOG.fatal("filter init config failed.", e);
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (Exception ignored) {
				}
			if (isr != null)
				try {
					isr.close();
				} catch (Exception ignored) {
				}
			if (is != null)
				try {
					is.close();
				} catch (Exception ignored) {
				}
		}
	}
}
