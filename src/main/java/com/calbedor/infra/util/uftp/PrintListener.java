package com.calbedor.infra.util.uftp;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.log4j.Logger;

/**
 * 把 FTP 命令与应答写入调试日志
 */
public class PrintListener implements ProtocolCommandListener {

	private static final Logger logger = Logger.getLogger(PrintListener.class);

	public void protocolCommandSent(ProtocolCommandEvent _event) {
		String sMessage = _event.getMessage();
		// The PASS command carries the password, so it is masked before logging. The first four
		// characters are matched ignoring case.
		if (sMessage != null && sMessage.regionMatches(true, 0, "PASS", 0, 4)) {
			sMessage = "PASS ******";
		}
		logger.debug("> " + (sMessage == null ? "" : sMessage.trim()));
	}

	public void protocolReplyReceived(ProtocolCommandEvent _event) {
		logger.debug("< " + (_event.getMessage() == null ? "" : _event.getMessage().trim()));
	}
}
