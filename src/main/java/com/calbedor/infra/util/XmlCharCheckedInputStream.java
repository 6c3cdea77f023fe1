/*
 * Wraps a stream and drops every control byte below 0x20 except tab, line feed and carriage
 * return. Other bytes and end of stream (-1) pass through unchanged.
 */
package com.calbedor.infra.util;

import java.io.IOException;
import java.io.InputStream;

public class XmlCharCheckedInputStream extends InputStream{
	private InputStream m_ins;
	
	public XmlCharCheckedInputStream(InputStream ins){
		m_ins = ins;
	}
	
	public int read() throws IOException{
		int ch = m_ins.read();
		if (isValid(ch)){
			return ch;
		}
		// A rejected byte starts a loop that skips until a kept byte or -1 arrives.
		do {
			ch = m_ins.read();
		} while (!isValid(ch));
		return ch;
	}
	
	private boolean isValid(int ch){
		if ((ch < 0x20) && (ch != -1)) {
			return ((ch == 0x9) || (ch == 0xA) || (ch == 0xD));
		}
		return true;
	}

	public void close() throws IOException{
		if (m_ins != null)
			m_ins.close();
		
		super.close();
	}
}
