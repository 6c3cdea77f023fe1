/*
 * Represents an information-source record with name, description, link, security, price,
 * attribute, type and sort-order properties. Before a save, isValid checks the required fields and
 * fills or prefixes the description through autoSetDesc. It then rejects a duplicate name and
 * calls changeOrder, which shifts the SOURCEORDER of neighbouring rows with one UPDATE and mirrors
 * the shift on the loaded objects, so isValid writes to the table. A static table read from a
 * pinyin file by loadFirstLetter maps a character to an upper-case letter for getFirstLetter.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.PinyinHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * <p>
 * Title: 信息源对象，以引用方式被文档对象调用
 * </p>
 */
public class Source extends CMSObj {
	public static final int OBJ_TYPE = 608;
	public static final String DB_TABLE_NAME = "WCMSOURCE";
	public static final String DB_ID_NAME = "SOURCEID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	//获取属性“名称”（SRCNAME）
	public String getName() {
		return (String) getProperty("SRCNAME");
	}

	//设置属性“名称”（SRCNAME）
	public boolean setName(String p) throws WCMException {
		return setProperty("SRCNAME", p);
	}

	//获取属性“描述”（SRCDESC）
	public String getDesc() {
		return (String) getProperty("SRCDESC");
	}

	//设置属性“描述”（SRCDESC）
	public boolean setDesc(String p) throws WCMException {
		return setProperty("SRCDESC", p);
	}

	//获取属性“网站地址”（SRCLINK）
	public String getLink() {
		return (String) getProperty("SRCLINK");
	}

	//设置属性“网站地址”（SRCLINK）
	public boolean setLink(String p) throws WCMException {
		return setProperty("SRCLINK", p);
	}

	//获取属性“安全对象”（SECURITY）
	public int getSecurityId() {
		return getPropertyAsInt("SECURITY", 0);
	}

	//获取属性“安全对象”（SECURITY）
	public Security getSecurity() throws WCMException {
		return Security.findById(getSecurityId());
	}

	//设置属性“安全对象”（SECURITY）
	public boolean setSecurity(int p) throws WCMException {
		return setProperty("SECURITY", p);
	}

	public boolean setSecurity(Security p) throws WCMException {
		// A null or invalid Security is rejected with error 10; otherwise only its id is stored in
		// SECURITY.
		if (p == null || !p.isValidInstance()) {
			throw new WCMException(10, I18NMessage.get(Source.class, "Source.label1", "\u65e0\u6548\u7684\u5b89\u5168\u5bf9\u8c61\uff08Source.setSecurity\uff09"));
		} else {
			return setSecurity(p.getId());
		}
	}

	//获取属性“售价“（PRICE）
	public int getPrice() {
		return getPropertyAsInt("PRICE", 0);
	}

	//设置属性“售价“（PRICE）
	public boolean setPrice(int p) throws WCMException {
		return setProperty("PRICE", p);
	}

	//获取属性“采集属性“（ATTRIBUTE）
	public String getAttribute() {
		return (String) getProperty("ATTRIBUTE");
	}

	//设置属性“采集属性“（ATTRIBUTE）
	public boolean setAttribute(String p) throws WCMException {
		return setProperty("ATTRIBUTE", p);
	}

	//获取属性“类型“（SRCTYPE）
	public String getType() {
		return (String) getProperty("SRCTYPE");
	}

	//设置属性“类型”（SRCTYPE）
	public boolean setType(String p) throws WCMException {
		return setProperty("SRCTYPE", p);
	}

	/**
	 * Turns on the per-site part of the duplicate-name check in isValid; it is off until this is
	 * called.
	 */
	public void setCheckedSiteId(boolean bCheck) {
		m_bCheckedSiteId = bCheck;
	}

	private boolean m_bCheckedSiteId = false;

	/**
	 * Returns false rather than throwing when another row already has the name; it throws for a
	 * missing name on add or for no changes on update.
	 */
	public boolean isValid() throws WCMException {
		String strName = null;
		int iSiteId = 0;
		if (isAddMode()) {
			strName = (String) getAllProperty().get("SRCNAME");
			if (strName == null) {
				throw new WCMException(1106, I18NMessage.get(Source.class, "Source.label2", "\u5c5e\u6027Name\u6ca1\u6709\u8bbe\u7f6e(Source.isValid)"));
			}
			iSiteId = getPropertyAsInt("SiteId", 0);
		} else {
			if (!this.isModified()) {
				throw new WCMException(1107, I18NMessage.get(Source.class, "Source.label3", "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(Source.isValid)"));
			}
			// On update the pending new name is used; if this yields null, the duplicate check
			// below is skipped.
			strName = (String) this.getNewProperty("SRCNAME");
			iSiteId = getNewPropertyAsInt("SiteId", 0);
		}
		autoSetDesc();

		//判断是否重名
		if (strName != null) {
			// The name passes through filterForSQL before being quoted into the condition; on
			// update the row's own id is excluded so it cannot match itself.
			String strCondition = " " + "SrcName" + "=" + "'" + CMyString.filterForSQL(strName) + "'";
			if (!isAddMode()) {
				strCondition += " and " + getIdFieldName() + "<>" + getId();
			}

			//如果有站点ID，那么也需要判断是否存在在同一站点下相同名称的信息源
			if (m_bCheckedSiteId && iSiteId > 0) {
				strCondition += " AND (SiteId=" + iSiteId + " or SiteId='0') ";
			}
			if (checkExists(strCondition)) {
				return false;
			}
		}
		// Ordering is adjusted only once the name check passes.
		changeOrder();
		return true;
	}

	public void insert(User user) throws WCMException {
		// Does nothing unless the object is new and has a property map; the creation time is set
		// just before the inherited insert.
		if (!(isAddMode()) || getAllProperty() == null) {
			return;
		}
		setCrTime();
		super.insert(user);
	}

	//汉字与其拼音首字母的对应表
	static Hashtable hCharName = null;

	/**
	 * Added to the SOURCEORDER of each shifted row: +1 moves rows later, -1 earlier, and 0 leaves
	 * them as they are.
	 */
	private final static int DIRECTION_MOVE_FORWARD = 1;//向前
	private final static int DIRECTION_MOVE_BACK = -1;//向后
	private final static int DIRECTION_MOVE_NO = 0;//不变

	//从拼音配置文件加载汉字与拼音首字母的对应关系
	public static void loadFirstLetter(String strFile) throws WCMException {
		// Reloading clears the table first, so entries from an earlier load do not survive.
		if (hCharName == null) {
			hCharName = new Hashtable(300);
		} else {
			hCharName.clear();
		}

		FileReader fr = null;
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(strFile);
			br = new BufferedReader(new InputStreamReader(fis, CMyString.FILE_WRITING_ENCODING));
			String strLine;

			while ((strLine = br.readLine()) != null) {
				strLine = strLine.trim();
				// Only lines of at least two characters whose second character is ASCII are used:
				// the first character is the key and the upper-cased second is its letter; the
				// first line for a key wins over later ones.
				if (strLine.length() < 2 || strLine.charAt(1) > 127) {
					continue;
				}
				String strKey = strLine.substring(0, 1);
				if (!hCharName.containsKey(strKey)) {
					hCharName.put(strKey, strLine.substring(1, 2).toUpperCase());
				}
			}
		} catch (FileNotFoundException e) {
			throw new WCMException(55, I18NMessage.get(Source.class, "Source.label5", "\u8981\u8bfb\u53d6\u7684\u62fc\u97f3\u914d\u7f6e\u6587\u4ef6\u6ca1\u6709\u627e\u5230(CMyString.getFirstLetter)"), e);
		} catch (IOException e) {
			throw new WCMException(53, I18NMessage.get(Source.class, "Source.label6", "\u8bfb\u62fc\u97f3\u914d\u7f6e\u6587\u4ef6\u4ef6\u65f6\u9519\u8bef(CMyString.getFirstLetter)"), e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception exp) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception exp) {
				}
			}
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception exp) {
				}
			}
		}
	}

	/**返回第一个字的拼音首字母，如果不是汉字返回该字本身
	* @param strWord 需要判断的字
	* @return String
	* @throws WCMException
	*/
	public static String getFirstLetter(String strFile, String strWord) throws WCMException {
		// Null or empty input is returned as is, and an ASCII first character is returned itself;
		// otherwise the table is loaded if still null, and the lookup may return null for an
		// unlisted character.
		if (strWord == null || strWord.length() == 0) {
			return strWord;
		} else {
			String str = strWord.substring(0, 1);
			if (str.charAt(0) <= 127) {
				return str;
			} else {
				if (hCharName == null) {
					loadFirstLetter(strFile);
				}

				return (String) hCharName.get(str.toUpperCase());
			}
		}
	}

	//static methods
	public final static Source findById(int objId) throws WCMException {
		if (objId <= 0) {
			return null;
		} else {
			return (Source) BaseObj.findById(Source.class, objId);
		}
	}

	public final static Source createNewInstance() throws WCMException {
		return (Source) BaseObj.createNewInstance(Source.class);
	}

	public final static Source findByKey(Object objKey) throws WCMException {
		return (Source) BaseObj.findByKey(Source.class, objKey);
	}

	/**
	*功能描述:自动设置描述
	*/
	private void autoSetDesc() throws WCMException {
		// Pending new values take precedence over stored ones for both description and name, so an
		// empty description falls back to the name being saved.
		String strDesc = getDesc();
		if (isChangeProperty("SRCDESC")) {
			strDesc = getNewPropertyAsString("SRCDESC");
		}
		if (CMyString.isEmpty(strDesc)) {
			strDesc = getName();
			if (isChangeProperty("SRCNAME")) {
				strDesc = getNewPropertyAsString("SRCNAME");
			}
			setDesc(strDesc);
		}

		// Runs after any fallback to the name and is skipped when strDesc is still empty;
		// a description starting with a non-ASCII character gets a "X--" prefix, e.g. a desc
		// beginning with a Chinese character becomes its first letter plus "--" plus the desc.
		if (!CMyString.isEmpty(strDesc) && strDesc.charAt(0) > 127) {//首字符是汉字时才自动设置首字母
			String strFirstLetter = PinyinHelper.getFirstLetter(strDesc, false);
			setDesc(strFirstLetter + "--" + strDesc);
		}
	}

	public int getOrder() {
		// -1 means no order is set; changeOrder relies on this to place a new source last.
		return getPropertyAsInt("SOURCEORDER", -1);
	}

	public boolean setOrder(int p) throws WCMException {
		return setProperty("SOURCEORDER", p);
	}

	//调整排序值，并同步移动受影响的其他信息源的排序值
	private void changeOrder() throws WCMException {
		// iMin..iMax is the inclusive range of other rows shifted by iDirection; left at 0..0 with
		// DIRECTION_MOVE_NO, the UPDATE adds 0 and changes nothing.
		int iMin = 0;
		int iMax = 0;
		int iDirection = DIRECTION_MOVE_NO;
		int iChangedOrder = -1;
		if (isAddMode()) {
			iChangedOrder = getOrder();
			int iMaxOrder = getMaxOrder();
			// Example: with a maximum of 7, no order gives 8 and shifts nothing, while an order of
			// 3 shifts rows 3..7 up by one.
			if (iChangedOrder == -1) {//如果没有设置排序值，放到最后
				iChangedOrder = iMaxOrder + 1;
			} else {//如果设置了排序值，那么其后的信息源的排序值都加1
				iMin = iChangedOrder;
				iMax = iMaxOrder;
				iDirection = DIRECTION_MOVE_FORWARD;
			}
		} else {
			if (!isChangeProperty("SOURCEORDER")) {
				return;
			}
			iChangedOrder = getNewPropertyAsInt("SOURCEORDER", -1);

			// Clearing the order moves the source to the end: with current 2 and maximum 7, rows
			// 3..7 drop by one and this source takes 7.
			if (iChangedOrder == -1) {//如果没有设置排序值，放到最后，所有比它大的信息源的排序值-1
				int iMaxOrder = getMaxOrder();
				if (iMaxOrder == getOrder()) {
					iChangedOrder = getOrder();//已经是最后一个，不需要修改
				} else {
					//比当前信息源排序值大的排序值减1
					iDirection = DIRECTION_MOVE_BACK;
					iMin = getOrder() + 1;
					iMax = iMaxOrder;
					iChangedOrder = iMaxOrder;
				}
			} else if (iChangedOrder > getOrder()) {//修改后排序值变大
				//比当前信息源排序值大而且不超过修改后排序值的信息源排序值减1
				iChangedOrder = iChangedOrder - 1;
				iDirection = DIRECTION_MOVE_BACK;
				iMin = getOrder() + 1;
				iMax = iChangedOrder;
			} else {//修改后排序值变小或不变
				//比当前信息源排序值小而且不小于修改后排序值的所有信息源排序值加1
				iDirection = DIRECTION_MOVE_FORWARD;
				iMax = getOrder() - 1;
				iMin = iChangedOrder;
			}
		}
		String strCondition = "SOURCEORDER>=" + iMin + " AND SOURCEORDER <= " + iMax;
		String strSql = "UPDATE WCMSOURCE " + "SET SOURCEORDER = SOURCEORDER+(" + iDirection + ") WHERE " + strCondition;
		// Affected rows are loaded before the UPDATE, so each loaded object's SOURCEORDER is
		// refreshed to its old value plus iDirection.
		Sources mSources = Sources.openWCMObjs(null, new WCMFilter("", strCondition, "SOURCEORDER desc"));
		DBManager.getDBManager().sqlExecuteUpdate(strSql);
		for (int i = 0; i < mSources.size(); i++) {
			Source source = (Source) mSources.getAt(i);
			if (source == null) {
				continue;
			}
			source.refreshProperty("SOURCEORDER", source.getOrder() + iDirection);
		}
		// None of the ranges above includes this source's own row, so its order is set only here.
		setOrder(iChangedOrder);
	}

	/**
	 * Reads the highest SOURCEORDER over the whole table, not per site.
	 */
	private synchronized int getMaxOrder() throws WCMException {
		StringBuffer sbBuffer = new StringBuffer("SELECT max(SOURCEORDER) FROM ");
		sbBuffer.append("WCMSOURCE");
		return DBManager.getDBManager().sqlExecuteIntQuery(sbBuffer.toString());
	}

	/**
	 * Times one table load and three lookups and prints the elapsed milliseconds; any failure
	 * prints a message and the stack trace.
	 */
	public static void main(String[] args) {
		String strFile = "d:\\winpy2000.txt";
		try {
			long lbegin = System.currentTimeMillis();
			loadFirstLetter(strFile);
			long lend = System.currentTimeMillis();
			System.out.println(I18NMessage.get(Source.class, "Source.label8", "\u521d\u59cb\u5316\u6240\u7528\u65f6\u95f4\u4e3a:[") + (lend - lbegin) + I18NMessage.get(Source.class, "Source.label9", "]\u6beb\u79d2"));
			lbegin = System.currentTimeMillis();
			System.out.println(getFirstLetter(strFile, I18NMessage.get(Source.class, "Source.label10", "\u94c1")));
			System.out.println(getFirstLetter(strFile, I18NMessage.get(Source.class, "Source.label11", "\u56fd")));
			System.out.println(getFirstLetter(strFile, I18NMessage.get(Source.class, "Source.label12", "\u4eba")));
			lend = System.currentTimeMillis();
			System.out.println(I18NMessage.get(Source.class, "Source.label13", "\u67e5\u8be2\u6240\u7528\u65f6\u95f4\u4e3a:[") + (lend - lbegin) + I18NMessage.get(Source.class, "Source.label9", "]\u6beb\u79d2"));
		} catch (Exception e) {
			System.out.println(I18NMessage.get(Source.class, "Source.label14", "\uff1d\uff1d\uff1d\uff1d\uff1d\u88c5\u8f7d\u6c49\u8bed\u62fc\u97f3\u5931\u8d25\uff01\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d"));
			e.printStackTrace();
		}
	}
}
