/*
 * Builds an XML tree of the sites and channels a named user can see, and converts text to and from
 * a printable form that packs 3 bytes into 4 characters. getTreeInfo and getTreeInfo2 load the
 * configured encoding into the static ENCODING, look up the user and list sites by type.
 * appendVisibleChildren then nests channels recursively under each site. getTreeInfo also passes
 * the XML through encode. ENCODING is one static value shared by all callers, so encode and decode
 * use whatever value was set last. standardEncode is a line-based variant with a length character
 * at the start of each line.
 */
package com.calbedor.service.impl;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.List;

public class NetSnapTool {

	private final static char BLANK = ' ';
	// 编码时每行的最大字节数
	private static final int DECODE_MAX_LEN = 45;

	// CMS默认编码
	private static  String  ENCODING = "GBK";

	/**
	 * Changes the charset used by every later tree declaration, encode and decode call in the
	 * process.
	 */
	public static void setENCODING(String sSnapCode)
	{
		ENCODING = sSnapCode;
	}
	
	/**
	 * 获取目录树
	 * 
	 * @param userName:指定用户名
	 * @param right:权限类型
	 * @param siteType:网站类型
	 * @param isWithSSTag:是否带默认的<ss>标签
	 * @return 
	 * @throws Exception 
	 */
	public static String getTreeInfo2(String userName, int right, int siteType, boolean isWithSSTag) throws Exception{		
		{
			//获取系统配置的编码方式，用户自定义的编码方式没有取默认方式GBK
			String sSnapEncode = ConfigServer.getServer().getSysConfigValue("TREE_STRUCTURE_ENCODING", "GBK");
			// Only a blank value is ignored, leaving the previous ENCODING. A non-blank value is
			// stored untrimmed.
			if(!sSnapEncode.trim().equals("")){
				setENCODING(sSnapEncode); // 设置用户自定义目录树编码方式
			}
		}
		// An unknown user name fails with code 200006 before any XML is built.
		User oUser = User.findByName(userName);
		if(oUser == null){
			throw new WCMException(200006, "user not found!usernmae="+userName);
		}
		StringBuffer sb = new StringBuffer(2048);
		
		sb.append("<?xml version=\"1.0\" encoding=\"");
		sb.append(ENCODING);
		sb.append("\"?>");
		if(isWithSSTag){
			sb.append("<ss>");
		}
		WebSites oWebSites = new WebSites(oUser);
		// A siteType of 0 or below keeps the default filter for types 0 and 4, while any positive
		// value selects only that type.
		WCMFilter ofilter = new WCMFilter("", "SITETYPE=0 or SITETYPE=4", "");
		if(siteType > 0){
			ofilter = new WCMFilter("", "SITETYPE=" + siteType, "");
		}
		oWebSites.open(ofilter);
		
		final int iSize = oWebSites.size();
		WebSite oWebSite = null;

		for (int i = 0; i < iSize; i++) {
			oWebSite = (WebSite) oWebSites.getAt(i);
			// Null and deleted sites are skipped, with their channels.
			if(oWebSite == null || oWebSite.isDeleted()){
				continue;
			}			
			// The site name goes through CMyString.filterForXML before it is placed in the n
			// attribute.
			sb.append("<s n=\"").append(CMyString.filterForXML(oWebSite.getName()))
			.append("\" id=\"");
			sb.append(oWebSite.getId());
			sb.append("\">");
			appendVisibleChildren(sb, oUser, oWebSite, right);
			sb.append("</s>");
		}
		if(isWithSSTag){
			sb.append("</ss>");
		}
		return sb.toString();
	}
	/**
	 * 获取目录树
	 * 
	 * @param userName:指定用户名
	 * @param right:权限类型
	 * @param siteType:网站类型
	 * @param isWithSSTag:是否带默认的<ss>标签
	 * @return 
	 * @throws Exception 
	 */
	public static String getTreeInfo(String userName, int right, int siteType, boolean isWithSSTag) throws Exception{		
		{
			//获取系统配置的编码方式，用户自定义的编码方式没有取默认方式GBK
			String sSnapEncode = ConfigServer.getServer().getSysConfigValue("TREE_STRUCTURE_ENCODING", "GBK");
			// Same steps as getTreeInfo2. The only difference is that the final string is passed
			// through encode.
			if(!sSnapEncode.trim().equals("")){
				setENCODING(sSnapEncode); // 设置用户自定义目录树编码方式
			}
		}
		User oUser = User.findByName(userName);
		if(oUser == null){
			throw new WCMException(200006, "user not found!usernmae="+userName);
		}
		StringBuffer sb = new StringBuffer(2048);
		
		sb.append("<?xml version=\"1.0\" encoding=\"");
		sb.append(ENCODING);
		sb.append("\"?>");
		if(isWithSSTag){
			sb.append("<ss>");
		}
		WebSites oWebSites = new WebSites(oUser);
		WCMFilter ofilter = new WCMFilter("", "SITETYPE=0 or SITETYPE=4", "");
		if(siteType > 0){
			ofilter = new WCMFilter("", "SITETYPE=" + siteType, "");
		}
		oWebSites.open(ofilter);
		
		final int iSize = oWebSites.size();
		WebSite oWebSite = null;

		for (int i = 0; i < iSize; i++) {
			oWebSite = (WebSite) oWebSites.getAt(i);
			if(oWebSite == null || oWebSite.isDeleted()){
				continue;
			}			
			sb.append("<s n=\"").append(CMyString.filterForXML(oWebSite.getName()))
			.append("\" id=\"");
			sb.append(oWebSite.getId());
			sb.append("\">");
			appendVisibleChildren(sb, oUser, oWebSite, right);
			sb.append("</s>");
		}
		if(isWithSSTag){
			sb.append("</ss>");
		}
		return encode(sb.toString());
	}
	
	/**
	 * Walks the channel tree depth-first and writes one c element per kept channel, nested inside
	 * its parent's element.
	 */
	private static final void appendVisibleChildren(final StringBuffer sb,
			User obj, BaseChannel parent, int right) throws WCMException {
		List<Channel> channelList = parent.getChildren(null, 0);
		if(channelList == null || channelList.isEmpty()){
			return;
		}
		final int iSize = channelList.size();
		Channel channel = null;
		boolean readable = false;
		for (int i = 0; i < iSize; i++) {
			channel = channelList.get(i);
			if(channel == null || channel.isDeleted()){
				continue;
			}
			// A channel that fails the check for right 64 is dropped along with its whole subtree.
			if(!AuthServer.hasRight(obj,channel, 64)){
				continue;
			}
			// A channel without the requested right is still kept if it has any child, even one
			// that is later dropped, so it can still lead to descendants. Its addable attribute is
			// then false. For example, channel A without the right and its child B with it give A
			// addable="false" containing B addable="true".
			readable = AuthServer.hasRight(obj, channel, right);		
			if(readable){
				// do nothing
			}else{
				List<Channel> temp = channel.getChildren(null, 0);
				if(temp == null || temp.isEmpty()){
					continue;
				}
			}
			sb.append("<c n=\"");
			sb.append(CMyString.filterForXML(channel.getDesc()));
			sb.append("\" id=\"");
			sb.append(channel.getId());
			sb.append("\" addable=\"");
			sb.append(readable);
			sb.append("\">");
			appendVisibleChildren(sb, obj, channel, right);
			sb.append("</c>");
		}
	}
	/**
	 * 编码
	 * 
	 * @param s
	 * @return
	 * @throws Exception
	 */
	static String encode(String s) throws Exception {
		// Null or blank input is rejected.
		if (s == null || s.trim().length() == 0) {
			throw new IllegalArgumentException("no need to encode an empty string?");
		}
		// Bytes come from ENCODING, the same charset named in the tree's XML declaration.
		byte[] asBytes = s.getBytes(ENCODING);
		StringBuffer sb = new StringBuffer(asBytes.length * 2);
		byte[] buf = new byte[3];
		int iLen = asBytes.length;
		// Each group of 3 bytes becomes four 6-bit values, each shifted up by 0x20. For example,
		// bytes 0x4D 0x61 0x6E split into 19, 22, 5 and 46, giving the characters '3', '6', '%'
		// and 'N'. The masks remove the sign bits that Java's signed bytes bring in.
		for (int i = 0; i < iLen; i += 3) {
			for (int k = 0; k < 3; k++) {
				if (i + k < iLen) {
					buf[k] = asBytes[i + k];
				}
			}
			int b1 = buf[0];
			int b = ((b1 >>> 2) & 0x3F);
			int c1 = b + 0x20;
			int b2 = buf[0];
			int b3 = buf[1];
			int b4 = 0x3F & ((b2 << 4) | ((b3 >>> 4) & 0xF));
			int c2 = b4 + 0x20;
			int b5 = buf[1];
			int b6 = buf[2];
			int b7 = 0x3F & ((b5 << 2) | ((b6 >>> 6) & 0x3));
			int c3 = b7 + 0x20;
			int c4 = (buf[2] & 0x3F) + 0x20;
			
			sb.append(((char) c1));
			sb.append(((char) c2));
			sb.append(((char) c3));
			sb.append(((char) c4));
			// The buffer is cleared after each group, so a short last group is padded with zero
			// bytes. The output is therefore always 4 characters per started group, e.g. 4 bytes
			// give 8 characters.
			for (int k = 0; k < 3; k++) {
				buf[k] = 0x0;
			}

		}// for
		return sb.toString();
	}

	/**
	 * 标准编码算法
	 * 
	 * @param s
	 */
	String standardEncode(String s) {
		// Uses the platform default charset, not ENCODING. Input is cut into lines of at most
		// DECODE_MAX_LEN bytes.
		byte[] asBytes = s.getBytes();
		StringBuffer sb = new StringBuffer(asBytes.length * 5);
		byte[] buf = new byte[3];
		int contentPos = 0;
		int n = 0;
		// 编码内容
		for (int iLen = asBytes.length, i = 0; i < iLen; i += DECODE_MAX_LEN) {			
			n = 0;
			// 一行数据
			int line = (i + DECODE_MAX_LEN >  iLen) 
						? (iLen - i)
						: DECODE_MAX_LEN;
			// Each line starts with its byte count plus 0x20. For 100 bytes the lines carry 45, 45
			// and 10 bytes, with length characters 'M', 'M' and '*'.
			sb.append((char) (line+0x20));
			// 每3个字节编码为4个字符
			for (int pos = 0; pos < line && contentPos < iLen; pos += 3) {
				n = 0;
				buf[0] = buf[1] = buf[2] = 0;
				// Missing bytes at the end of the input stay 0, so a 10-byte line still yields 4
				// groups, or 16 characters.
				buf[0] = asBytes[contentPos++];
				if (contentPos < iLen) {
					buf[1] = asBytes[contentPos++];
				}
				if (contentPos < iLen) {
					buf[2] = asBytes[contentPos++];
				}			

				int c1 = ((buf[0] >>> 2) & 0x3F);
				int c2 = 0x3F & ((buf[0] << 4) | ((buf[1] >>> 4) & 0xF));
				int c3 = 0x3F & ((buf[1] << 2) | ((buf[2] >>> 6) & 0x3));
				int c4 = (buf[2] & 0x3F);
				sb.append(((char) (c1+0x20)));
				sb.append(((char) (c2+0x20)));
				sb.append(((char) (c3+0x20)));
				sb.append(((char) (c4+0x20)));			

			}
			// Every line, including the last, ends with a newline.
			sb.append('\n');
		}
		return sb.toString();

	}
	/**
	 * 解码算法
	 * 
	 * @param s
	 * @return
	 * @throws Exception
	 */
	static String decode(String s) throws Exception {
		// Blank input is rejected. The character count must be a multiple of 4, matching encode's
		// 4 characters per group.
		if (s == null || s.trim().length() == 0) {
			throw new IllegalArgumentException("no need to decode an empty string?");
		}
		byte[] sBytes = s.getBytes();
		if (sBytes.length % 4 > 0) {
			throw new IllegalArgumentException("Bad data!");
		}

		byte[] buf4 = new byte[4];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0, iLen = sBytes.length; i < iLen; i += 4) {
			for (int j = 0; j < 4; j++) {
				// Subtracting 0x20 undoes encode's offset before the three bytes are rebuilt from
				// the four 6-bit values.
				buf4[j] = (byte) (sBytes[i + j] - 0x20);
			}
			
			int bt1 = 0xFF & ((buf4[0] << 2) & 0xFC | ((buf4[1] >>> 4) & 0x3));
			int bt2 = 0xFF & ((buf4[1] << 4) & 0xF0 | ((buf4[2] >>> 2) & 0xF));
			int bt3 = 0xFF & ((buf4[2] << 6) & 0xC0 | (buf4[3] & 0x3F));
			bos.write(bt1);
			// The second and third bytes are written only when they are non-zero, which drops the
			// zero padding that encode adds to a short last group.
			if (bt2 > 0) {
				bos.write(bt2);
			}
			if (bt3 > 0) {
				bos.write(bt3);
			}
		}
		// The rebuilt bytes are read in ENCODING, so decode only restores the text if ENCODING is
		// the same as when it was encoded.
		return new String(bos.toByteArray(), ENCODING);
	}
	
	/**
	 * 测试程序
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		
		// URL-encodes a fixed literal with ISO-8859-1 and prints the result.
		System.out.println(URLEncoder.encode(";&IW", "ISO8859-1"));
	}

}
