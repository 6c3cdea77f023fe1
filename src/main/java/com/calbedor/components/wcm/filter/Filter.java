/*
 * Persistent object stored in table XWCMFILTER, keyed by FILTERID, that holds a filter name, view
 * name and channel id as generic properties of its base object. The accessors read and write those
 * properties by column name, isValid enforces the save rules, and the static finders and factory
 * delegate to BaseObj with this class.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class Filter extends CMSObj{
	public static final int OBJ_TYPE = 1852535607;
	
	public static final String DB_TABLE_NAME = "XWCMFILTER";
	public static final String DB_ID_NAME = "FILTERID";
	
	
	
	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}
	
	
	public String getFilterName() {
		return this.getPropertyAsString("FILTERNAME");
	}
	
	
	public boolean setFilterName(String filterName) throws WCMException {
		return this.setProperty("FILTERNAME", filterName);
	}
	
	
	public String getViewName() {
		return this.getPropertyAsString("VIEWNAME");
	}
	
	public boolean setViewName(String viewName) throws WCMException{
		return this.setProperty("VIEWNAME", viewName);
	}
	
	
	public int getChannelId() {
		// Returns 0 when CHANNELID is unset.
		return this.getPropertyAsInt("CHANNELID", 0);
	}
	
	public boolean setChannelId(int channelId) throws WCMException{
		return this.setProperty("CHANNELID", channelId);
	}
	
	
	
	@Override
	public boolean isValid() throws WCMException {
		// A new object must have FILTERNAME set (error 1106), and an existing one must have at
		// least one changed property (error 1107); either failure throws instead of returning
		// false.
		if(this.isAddMode()){
			if(this.getProperty("FILTERNAME")==null)
				throw new WCMException(
						1106,
						I18NMessage.get(Filter.class, "Filter.label1",
								"属性FilterName没有设置(Filter.isValid)"));
		}else if(!this.isModified()) {
			throw new WCMException(
					1107,
					I18NMessage.get(Filter.class, "Filter.label2",
							"对象属性没有更改(Filter.isValid)"));
		}
		return true;
	}

	public void insert(User user) throws WCMException
	  {
	    // Inserts only a new object that has been modified; in any other case the call does
	    // nothing and reports no error.
	    if ((isAddMode()) && (isModified()))
	      super.insert(user);
	  }
	
	public static final Filter findById(int filterId) throws WCMException
	  {
	    // A non-positive id returns null without a lookup.
	    if (filterId <= 0) {
	      return null;
	    }
	    return (Filter)BaseObj.findById(Filter.class, filterId);
	  }
	
	public static final Filter createNewInstance() throws WCMException
	  {
	    return (Filter)BaseObj.createNewInstance(Filter.class);
	  }

	public static final Filter findByKey(Object key) throws WCMException {
		return (Filter) BaseObj.findByKey(Filter.class, key);
	}
	
}
