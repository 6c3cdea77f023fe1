/*
 * StopWord is a persistent sensitive-word record in table WCMSTOPWORD, keyed by STOPWORDID. It
 * holds the word, its substitute, a level, a status, and creator and operator names and times, all
 * as properties. isValid requires an id on new records, rejects unchanged updates, and refuses a
 * word that another row already holds. insert proceeds only for new objects that have changes.
 * Instances come from createNewInstance or findById.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 
 * @Description:敏感词对象类StopWord
 */
public class StopWord extends CMSObj {
    /**
     * 系统自定义对象
     */
    public static final int OBJ_TYPE=1111;
	private static Logger logger=Logger.getLogger(StopWord.class);
	@Override
	public int getWCMType() {
		return 0;
	}
	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}
	//敏感词的表名
	@SuppressWarnings("unused")
	public static final String DB_TABLE_NAME = "WCMSTOPWORD";

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}
	//敏感词的主键ID
	public static final String DB_ID_NAME = "STOPWORDID";
	
	/**
	 * 
	 * @return _StopWordID 敏感词ID
	 */
    public int getStopWordID() {
    	// The id is also an ordinary property, which isValid reads directly when it checks for
    	// STOPWORDID in add mode.
    	return this.getPropertyAsInt("STOPWORDID", 0);
    }
    public boolean setStopWordID(int _StopWordID) throws WCMException {
		return setProperty("STOPWORDID", _StopWordID);
	}
    /**
	 * 
	 * @return  _StopWord 敏感词
	 */
	public String getStopWord() {
		return this.getPropertyAsString("STOPWORD");
	}
	
    public boolean setStopWord(String _StopWord) throws WCMException {
		return setProperty("STOPWORD", _StopWord);
	}
    /**
	 * 
	 * @return 替换词
	 */
	public String getSubstitute() {
		return this.getPropertyAsString("SUBSTITUTE");
	}
	
    public boolean setSubstitute(String _Substitute) throws WCMException {
		return setProperty("SUBSTITUTE", _Substitute);
	}
    /**
	 * 
	 * @return 敏感度
	 */
	public int getLevel() {
		return this.getPropertyAsInt("LEVEL",0);
	}
	
    public boolean setLevel(int _Level) throws WCMException {
		return setProperty("LEVEL", _Level);
	}
    /**
	 * 
	 * @return 状态
	 */
	public int getStatus() {
		return this.getPropertyAsInt("STATUS",0);
	}
	
    public boolean setStatus(int _Status) throws WCMException {
		return setProperty("STATUS", _Status);
	}
    /**
	 * 
	 * @return 创建人
	 */
	public String getCRUser() {
		return this.getPropertyAsString("CRUSER");
	}
	
    public boolean setCRUser(String _CrUser) throws WCMException {
		return setProperty("CRUSER", _CrUser);
	}
    /**
	 * 
	 * @return 操作人
	 */
	public String getOPerUser() {
		return this.getPropertyAsString("OPERUSER");
	}
	
    public boolean setOPerUser(String _OPerUser) throws WCMException {
		return setProperty("OPERUSER", _OPerUser);
	}
    /**
	 * 
	 * @return 创建时间
	 */
	public CMyDateTime getCRTime() {
		// The cast assumes CRTIME holds a CMyDateTime; any other stored type throws
		// ClassCastException.
		return (CMyDateTime) this.getProperty("CRTIME");
	}
	
    public boolean setCRTime(CMyDateTime _CRTime) throws WCMException {
		return setProperty("CRTIME", _CRTime);
	}
    /**
	 * 
	 * @return 操作时间
	 */
	public CMyDateTime getOPerTime() {
		return (CMyDateTime) this.getProperty("OPERTIME");
	}
	
    public boolean setOPerTime(CMyDateTime _OPerTime) throws WCMException {
		return setProperty("OPERTIME", _OPerTime);
	}
    @Override
	public boolean isValid() throws WCMException {
    	// word stays null when no uniqueness check is to be made.
    	String word = null;
		if (this.isAddMode()) {
			word = this.getStopWord();
			// Read with getProperty rather than getStopWordID so an absent id is caught; the int
			// getter would turn it into 0.
			Object StopWordID = this.getProperty("STOPWORDID");
			if (StopWordID == null) {
				throw new WCMException(1106,
						"属性STOPWORDID没有设置(STOPWORD.isValid)");
			}

		} else if (!this.isModified()) {
			// An update that changes nothing is refused with code 1107 before any database check.
			throw new WCMException(1107,
					"对象属性没有更改(STOPWORD.isValid)");
		} else {
			// On update only the pending new STOPWORD value is checked, so the stored word is
			// never compared against itself.
			word = (String) this.getNewProperty("STOPWORD");
		}
		if (word != null) {
			// The word passes through CMyString.filterForSQL before it is placed inside single
			// quotes. For an update of row 7 with word abc, the condition becomes (STOPWORD='abc')
			// and (STOPWORDID<>7), so the row's own record is not counted as a duplicate.
			String strCondition = "(STOPWORD='"+CMyString.filterForSQL(word) + "')";
			if(!this.isAddMode())
				strCondition = strCondition +" and ("+ this.getIdFieldName() + "<>" + this.getId()+")";
			// A match raises BizError carrying the localized label StopWord.label5, rather than a
			// WCMException.
			if (checkExists(strCondition))
				throw new BizError(I18NMessage.get(StopWord.class,
						"StopWord.label5","该敏感词已经存在"));

		}
		return true;
	}
    @Override
	public void insert(User _currUser) throws WCMException {
		// 只有当属性被更改且为新建对象的状态时，才保存对象
		if (!(isAddMode() && isModified()))
			return;
		// Reached only for a new object that has changes. In every other case insert returns
		// silently and nothing is written.
		super.insert(_currUser);
	}
	public final static StopWord findById(int _nId) throws WCMException {
		// Non-positive ids return null without a lookup.
		if (_nId <= 0)
			return null;
		return (StopWord) BaseObj.findById(StopWord.class, _nId);
	}
	public final static StopWord createNewInstance() throws WCMException {
		return (StopWord) BaseObj.createNewInstance(StopWord.class);
	}
	
	@Override
	public int delete(User _currUser) throws WCMException {
		// Deletion goes straight to the base class, and its return value is handed back unchanged.
		int nRet = super.delete(_currUser);
		return nRet;
	}
    
}
