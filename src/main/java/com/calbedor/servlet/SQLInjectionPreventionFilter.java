/*
 * Forwards a request to a warning view when any parameter value contains one of the configured
 * words, ignoring case. init splits the comma-separated "filterwords" parameter into a character
 * tree under the static ROOT_NODE. Each path from the root spells a word, and a node with flag 1
 * ends one. doFilter scans every parameter value against that tree, and destroy empties it.
 */
package com.calbedor.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SQLInjectionPreventionFilter implements Filter {

	private static final Node ROOT_NODE = new Node('R');
	private String m_sWarnView;

	public void destroy() {
		clear(ROOT_NODE);
	}

	private void clear(Node parent) {
		List nodes = parent.nodes;
		if (nodes != null && !nodes.isEmpty()) {
			// Empties the children depth-first before clearing this list. The root node itself
			// stays.
			for (int i = nodes.size() - 1; i >= 0; i--) {
				clear((Node) nodes.get(i));
			}
			nodes.clear();
		}
	}

	public void doFilter(ServletRequest servletrequest,
			ServletResponse servletresponse, FilterChain filterchain)
			throws IOException, ServletException {
		if (isVlunable(servletrequest, servletresponse)) {
			forward2WarnView(servletrequest, servletresponse);
		} else {
			filterchain.doFilter(servletrequest, servletresponse);
		}
	}

	private void forward2WarnView(ServletRequest servletrequest,
			ServletResponse servletresponse) throws ServletException,
			IOException {
		servletrequest.getRequestDispatcher(m_sWarnView).forward(servletrequest,
				servletresponse);
	}

	public void init(FilterConfig filterconfig) throws ServletException {
		String filterwords = filterconfig.getInitParameter("filterwords");
		// With no words the tree stays empty and warnview is never read, but no value can match,
		// so the forward never happens.
		if (filterwords == null || filterwords.trim().length() == 0)
			return;
		createTree(filterwords);
		m_sWarnView = filterconfig.getInitParameter("warnview");
	}

	private boolean isVlunable(ServletRequest servletrequest,
			ServletResponse servletresponse) {
		Map paramMap = servletrequest.getParameterMap();
		if (paramMap == null || paramMap.isEmpty()) {
			return false;
		}
		boolean valid = false;
		// Stops at the first matching value. Values that are not arrays are checked through
		// toString.
		for (Iterator it = paramMap.entrySet().iterator(); !valid && it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			if (value instanceof String[]) {
				String[] svalues = (String[]) value;
				int length = svalues.length;

				for (int i = 0; i < length && !valid; i++) {
					String sval = svalues[i];
					valid = isVlunable(sval);
				}

			} else {
				valid = isVlunable(value.toString());
			}
		}

		return valid;
	}

	protected boolean isVlunable(String data) {
		if (data == null || data.trim().length() == 0)
			return false;
		char cData[] = data.toLowerCase().toCharArray();
		Node parent = ROOT_NODE;
		StringBuffer trace = new StringBuffer(32);
		// Example with the word "abc" and the data "aabc": the first 'a' matches, and the second
		// 'a' has no node under 'a'. So i steps back by the trace length 1, the loop resumes at
		// index 1, and "abc" then matches.
		for (int i = 0; i < cData.length; i++) {
			parent = findNode(parent, cData[i]);
			if (parent == null) {
				// 匹配中断，回退到本次匹配起点的下一个字符重新开始
				parent = ROOT_NODE;
				i -= trace.length();
				trace.setLength(0);
			} else {
				// A match counts as soon as a word ends, so a word inside a longer token, such as
				// "delete" in "my;delete:", is found.
				if (parent.flag == 1) {
					return true;
				}
				trace.append(cData[i]);
			}
		}

		return false;
	}

	private void createTree(String data) {
		if (data == null || data.trim().length() == 0)
			return;
		char cData[] = data.toLowerCase().toCharArray();
		int pos = 0;
		int start;
		// Spaces around commas stay part of a word, so "drop, delete" stores " delete".
		for (start = 0; (pos = data.indexOf(',', start)) != -1; start = pos + 1)
			insertNode(ROOT_NODE, copyOfRange(cData, start, pos), 0);

		if (cData.length > start)
			insertNode(ROOT_NODE, copyOfRange(cData, start, cData.length), 0);
	}

	private char[] copyOfRange(char[] original, int from, int to) {
		int newLength = to - from;
		char[] dst = new char[newLength];
		System.arraycopy(original, from, dst, 0, Math.min(
				original.length - from, newLength));
		return dst;
	}

	private void insertNode(Node parent, char cData[], int start) {
		Node node = findNode(parent, cData[start]);
		if (node == null) {
			node = new Node(cData[start]);
			parent.nodes.add(node);
		}
		// Marks the node that ends a word. Words with a shared prefix, such as "del" and "delete",
		// reuse the same nodes.
		if (start == cData.length - 1) {
			node.flag = 1;
		}
		if (++start < cData.length)
			insertNode(node, cData, start);
	}

	private Node findNode(Node parent, char c) {
		List nodes = parent.nodes;
		Node node = null;
		for (int i = 0; node == null && i < nodes.size(); i++) {
			Node n = (Node) nodes.get(i);
			if (n.c == c)
				node = n;
		}

		return node;
	}

	private static class Node {

		public char c;
		public int flag;
		public List nodes;

		public Node(char c) {
			nodes = new ArrayList();
			this.c = c;
			flag = 0;
		}

	}

	public static void main(String args[]) {
		SQLInjectionPreventionFilter f = new SQLInjectionPreventionFilter();
		f.createTree("delete");
		System.out.println(f.isVlunable("my;delete:"));
	}
}
