package com.calbedor.components.collector;

import com.calbedor.update.wcm.WCMVersionInfo;

import java.util.HashMap;

public class WCMVInfo implements IInformation {
	private static final String FIELDNAME = "VERSIONINFO";
	private static final String PRODUCTVERSION = "产品版本";
	private static final String PRODUCTBUILD = "产品build";

	public HashMap<String, String> getInfo() {
		String[] productInfo = (String[]) null;
		try {
			// Any failure here counts the same as no version data.
			productInfo = WCMVersionInfo.getVersionInfo();
		} catch (Exception e) {
		}

		if (productInfo == null) {
			// Returning null makes the collector leave out the version fields.
			return null;
		}

		StringBuffer strBuffer = new StringBuffer();
		HashMap infoMap = new HashMap(1);
		strBuffer.append(PRODUCTVERSION);
		strBuffer.append(":");
		// Expects at least two entries: version first, build second.
		strBuffer.append(productInfo[0]);
		strBuffer.append(";");
		strBuffer.append(PRODUCTBUILD);
		strBuffer.append(":");
		strBuffer.append(productInfo[1]);
		strBuffer.append(";");

		infoMap.put("VERSIONINFO", strBuffer.toString());
		return infoMap;
	}
}
