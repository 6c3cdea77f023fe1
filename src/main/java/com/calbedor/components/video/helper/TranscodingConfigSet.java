/*
 * Parses a bitrate setting into a stream count. A null, empty or comma-free value gives 1, and
 * exactly one comma that is not at the start gives 2. A leading comma or a second comma throws a
 * RuntimeException.
 */
package com.calbedor.components.video.helper;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;

/**
 * 码流配置值
 */
public class TranscodingConfigSet {

	/** 单码流或双码流(码流个数) */
	private int count;
			
			
	public TranscodingConfigSet(String value) {

		if (value ==null || value.length()==0) {
			count = 1;
			return;
		}

		int idx = value.indexOf(',');
		if (idx<0) {
			count =1;
		} else if (idx==0){
			throw new RuntimeException(CMyString.format(I18NMessage.get(TranscodingConfigSet.class, "TranscodingConfigSet.label1","码流配置值: [{0}]非法! 人工篡改了?"), new String[]{value}));
		}else {
			// For "a,b" both idx and lastIdx are 1, so count is 2. For "a,b,c" lastIdx is 3, so it
			// throws. A trailing comma such as "a," still gives 2.
			int lastIdx = value.lastIndexOf(',');
			if (lastIdx != idx)
				throw new RuntimeException(CMyString.format(I18NMessage.get(TranscodingConfigSet.class, "TranscodingConfigSet.label1","码流配置值: [{0}]非法! 人工篡改了?"), new String[]{value}));
			count = 2;
		}
	}


	public boolean isDoubleBritrates() {
		if (count==2) {
			return true;
		} else {
			return false;
		}
	
	}


	public int getCount() {
		return count;
	}
	
	

	


}
