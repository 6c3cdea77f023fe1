/*
 * A License implementation whose validate runs the same key checks as LicenseMgr but returns a
 * message string where LicenseMgr throws, and returns null when every check passes. getMaxSiteNum
 * calls validate while the stored site number is still negative. Unlike LicenseMgr, it stores the
 * decoded site number without subtracting one, and it always reports 0 users.
 */
package com.calbedor.infra.persistent.db;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.key.CKeyUtil;
import com.calbedor.infra.util.key.MacAddressHelper;
import com.calbedor.license.License;
import com.calbedor.license.LicenseException;
import com.calbedor.license.LicenseUtil;

public class MyDate implements License {

	private static final String LICENSE = "license/LICENSE.trswcm";
	/**
	 * Static, so every instance shares it; it stays -1 until a validate call gets past every
	 * check.
	 */
	private static int m_nMaxSiteNum = -1;

	/*
	 * (non Javadoc)
	 * 
	 * @see com.calbedor.license.License#getMaxSiteNum()
	 */
	public int getMaxSiteNum() {
		// When validation fails the field stays -1, so -1 is returned and each later call
		// validates again.
		if (m_nMaxSiteNum < 0)
			validate();
		return m_nMaxSiteNum;
	}

	public int getMaxUserNum() {
		return 0;	
	}

	public int getPluginCode() {
		return 0;
	}

	public String validate() {
		try {
			String sKeyInfo = getProductKey();
			if (!validateHostMachine(sKeyInfo)) {
				// The message shows the first 12 key characters next to this machine's address
				// from MacAddressHelper.getMyMacAsLong.
				return I18NMessage.get(MyDate.class,"MyDate.label1","机器码不一致！当前注册码只能在[")+ sKeyInfo.substring(0, 12)
						+ I18NMessage.get(MyDate.class,"MyDate.label2","]下使用，您的机器码是【") + MacAddressHelper.getMyMacAsLong()+"】";
			}

			// 验证是否过期
			String sResult = validateExpiration(sKeyInfo);
			if(sResult!=null)
				return sResult;

			String temp = sKeyInfo.substring(12, 14);
			final int nMaxSiteNum = CKeyUtil.getKeyNum(temp);
			if (nMaxSiteNum == 99) {
				return I18NMessage.get(MyDate.class,"MyDate.label3","Platform的License");
			}
			// Assigned through this, but the field is static, so the value is shared by every
			// instance.
			this.m_nMaxSiteNum = nMaxSiteNum;
		}catch(Throwable e){
			return "Validate Exception！Date";
		}
		return null;
	}
	
	private static String getProductKey() {
		String sKey = loadLicenseFile();
		sKey = LicenseUtil.decodeRadix64(sKey);
		sKey = CKeyUtil.DecodeKey(sKey);
		return sKey;
	}

	private static String validateExpiration(String _sKeyInfo) {
		String temp = _sKeyInfo.substring(16, _sKeyInfo.length());
		temp = temp.substring(0, 4) + '-' + temp.substring(4, 6) + '-'
				+ temp.substring(6, temp.length());
		CMyDateTime expiration = new CMyDateTime();
		try {
			expiration.setDateWithString(temp, 0);
			if (expiration.dateDiff(3, CMyDateTime.now()) < 0) {
				String tip=I18NMessage.get(MyDate.class,"MyDate.label5","系统启动错误，编号为21039，请将错误编号告诉TRS相关销售，他们将为您联系人员进行服务，感谢您使用TRSWCM!");
				return tip;
			}
		} catch (CMyException e) {
			return I18NMessage.get(MyDate.class,"MyDate.label6","系统启动异常!");
		}
		return null;
	}

	/**
	 * Same parsing as LicenseMgr.validateHostMachine, but it reports the result as a boolean so
	 * that validate can build a message.
	 */
	private static boolean validateHostMachine(String sKeyInfo) {
		String temp = sKeyInfo.substring(0, 12);
		while ('0' == temp.charAt(0) && 0 < temp.length()) {
			temp = temp.substring(1);
		}
		long lMacAddress = Long.parseLong(temp);

		if (!MacAddressHelper.isValidMac(lMacAddress)) {
			return false;
		}
		return true;
	}
	
	private static String loadLicenseFile() {
		String sLicenseContent = "";

		String filename = MyDate.class.getClassLoader().getResource(LICENSE)
				.getFile();

		try {
			sLicenseContent = CMyFile.readFile(filename).trim();
		} catch (CMyException e) {
			int nErrNumber = e.getErrNo();
			// These exceptions do not leave the class: validate's Throwable handler turns them
			// into its fixed message.
			if (55 == nErrNumber) {
				throw new LicenseException(I18NMessage.get(MyDate.class,"MyDate.label7","非法使用!没有找到合法的License."));
			} else {
				throw new LicenseException(I18NMessage.get(MyDate.class,"MyDate.label8","系统启动异常!校验使用许可失败"));
			}
		}

		String decodeContent = LicenseUtil.decodeRadix64(sLicenseContent);
		return decodeContent;
	}

}
