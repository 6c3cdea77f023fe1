/*
 * Reads a tab-indented text file of channel names into a VChannel tree and always deletes the file
 * afterwards. Each non-blank line becomes a node, and its count of leading tabs sets its depth. A
 * parent pointer moves down into the last child when the depth rises and climbs with getParent
 * when it falls. Each name is checked against a length limit taken from the CHNLNAME column and a
 * configurable pattern. Failures come out as WCMException.
 */
package com.calbedor.components.wcm.channel;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Pattern;

public class TxtFileParser implements IVChannelParser {
	/**
	 * Length limit for a name; it stays 200 if the column length cannot be read.
	 */
	private int MAX_LEN = 200;

	/**
	 * 以栏目名称字段的长度作为名称的最大长度
	 */
	public TxtFileParser() {
		try {
			// Any error here is swallowed, which keeps the default limit.
			this.MAX_LEN = DBManager.getDBManager().getFieldInfo("WCMCHANNEL","CHNLNAME").getDataLength();
		} catch (Throwable e) {}
	}

	/**
	 * 将栏目列表文件进行解析<br>
	 * @see com.calbedor.components.wcm.channel.IVChannelParser#parse(String)
	 */
	public VChannel parse(String sFile) throws WCMException {
		BufferedReader reader = null;
		InputStreamReader isr = null;
		InputStream in = null;
		File file = new File(sFile);
		// A missing path or a directory fails before anything is opened.
		if(!file.exists() || file.isDirectory())
			throw new WCMException(10, I18NMessage.get(TxtFileParser.class, "TxtFileParser.label1", "没有这个文件：") + sFile);
		try {
			in = new FileInputStream(file);
			// The detected charset is used for decoding and also decides whether BOM stripping
			// runs below.
			String encoding = CharsetDetector.detect(sFile);
			isr = new InputStreamReader(in, encoding);
			reader = new BufferedReader(isr);
			VChannel root = new VChannel();
			VChannel current = root;
			VChannel preNode = null;
			int level = 0;
			int cx = 0;
		
			String line = reader.readLine();
			// An empty file fails; a file with only blank lines returns an empty root.
			if(line == null)
				throw new WCMException(10, I18NMessage.get(TxtFileParser.class, "TxtFileParser.label2", "无效的输入，它是一个空文件。"));
			//防止有时候头上莫名其妙的加了一个BOM字符，去掉
			if(line.length() > 0&&"UTF-8".equals(encoding)) {
				char c = line.charAt(0);
				// Drops a leading byte-order mark left as a char, so the first name can still
				// match the pattern.
				if (c == 0xFEFF || c == 0xFFFE) // UTF-8
				line = line.substring(1);
			}
			// By default the pattern allows one or more CJK ideographs or word characters, and the
			// whole trimmed line must match.
			Pattern pattern = Pattern.compile(ConfigServer.getServer().getSysConfigValue("CHNLNAME_BATCH_IMPORT_REG", "^[\u4e00-\u9fa5\\w]+$"));
			for (; line != null; line = reader.readLine()) {
				int cx2 = 0;
				// Only leading tabs count toward depth; leading spaces are removed by trim and add
				// nothing.
				while(line.length() > 0 && line.charAt(0) == '\t' ){
					cx2 ++;
					line = line.substring(1);
				}
				cx = cx2;
				line = line.trim();
				if(CMyString.isEmpty(line)) {
					continue;
				}
				if(CMyString.getBytesLength(line) > MAX_LEN)//判断列表中栏目文件名字太长的问题
					throw new WCMException(10, I18NMessage.get(TxtFileParser.class, "TxtFileParser.label3", "无效的名称.这个名称[") + line + I18NMessage.get(TxtFileParser.class, "TxtFileParser.label4", "]太长了."));
				if(!pattern.matcher(line).matches())
					throw new WCMException(10, I18NMessage.get(TxtFileParser.class, "TxtFileParser.label3", "无效的名称.这个名称[") + line + I18NMessage.get(TxtFileParser.class, "TxtFileParser.label5", "]包含非法字符."));
				
				VChannel vc = new VChannel();
				vc.setName(line);
				//判断层次是否正确
				if(level != cx){
					// Example: line a with no tab, then b with one tab: current moves from root to
					// a, so b is added under a. A jump of two or more tabs still moves down only
					// one level.
					if(cx > level){
						List children = current.getChildren();
						if(children.size() > 0)
							current = (VChannel)children.get(children.size() - 1);//如果cx大于level，则表示当前结点是前一结点的子结点
					}else if(cx<level){
						// Example: going from depth 2 back to depth 0, current climbs two parents
						// to the root, so the new node becomes a top-level sibling.
						int ndis = level - cx;//如果lvDiff大于0,则意味着下一个结点为当前某个结点的兄弟结点.
						while(ndis > 0){
							current = current.getParent();
							ndis --;
						}
					}
					level = cx;
				}
					
				vc.setParent(current);
		
				preNode = vc;
				current.addChild(vc);
			}
			return root;
		}catch(WCMException e){
			throw e;
		} catch (Exception e) {
			throw new WCMException(50, I18NMessage.get(TxtFileParser.class, "TxtFileParser.label6", "解析文件失败."), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {

				}
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (Exception e) {

				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {

				}
			}
			//删除之，不管解析是否成功.
			file.delete();
		}
    }
}
