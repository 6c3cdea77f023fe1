package com.calbedor.components.wcm.wcmx.help;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.update.IUpdateCommander;

public class WcmHelpUpdate implements IUpdateCommander
{
	/**
	 * The update hook currently calls an empty import step, so it changes no data.
	 */
	public void doUpdate() {
		importData();
	}

	private void importData() {
	}

	/**
	 * This is a standalone export: it opens every help row as the system user with no filter and
	 * writes them to an XML file.
	 */
	public static void main(String[] args) {
		try {
			WCMHelps ws = new WCMHelps(User.getSystem());
			ws.open(null);
			ObjToXmlConverter obj = new ObjToXmlConverter();
			// The file written is the first argument; the default is the one written here.
			obj.toXMLFile(ws, args.length > 0 ? args[0] : "d:\\wcmhelp.data");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
