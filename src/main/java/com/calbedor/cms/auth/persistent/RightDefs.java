/*
 * Loads and holds rows of the WCMRIGHTDEF table as RightDef elements keyed by RIGHTDEFID, using
 * the CMSBaseObjs collection machinery. Callers open the set for one object type ordered by
 * RightIndex, or fetch it through the static finders by an ID list or a filter. They can then read
 * every element's index at once with getAllIndexes. main seeds four definitions, with indexes 0 to
 * 3, for each type in a fixed list through addNew and update.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class RightDefs extends CMSBaseObjs {

	public RightDefs(User currUser) {
		super(currUser);
	}

	public RightDefs(User currUser, int nSiteId, int nChannelId) {
		super(currUser, nSiteId, nChannelId);
	}
	
	protected String getDbTableName() {
		return "WCMRIGHTDEF";
	}

	public String getIdFieldName() {
		return "RIGHTDEFID";
	}

	public Class getElementClass() {
		return RightDef.class;
	}
	
	public BaseObjs newInstance() throws Exception {
		return new RightDefs(currUser);
	}
	
	public void open(int nType, boolean bDesc) throws WCMException {
		// With bDesc true the order clause becomes "RightIndex Desc"; e.g. open(5, false) filters
		// on ObjType=5 and sorts by RightIndex ascending.
		String sOrders = "RightIndex" + (bDesc?" Desc":"");

		open(new WCMFilter("", "ObjType=" + nType, sOrders));
	}

	public int[] getAllIndexes() {
		int[] nIndexes = new int[size()];
		RightDef rightDef = null;
		// The collection's currIndex is saved before the loop and put back after it, so callers
		// see the same current position once the indexes are read.
		int nNow = currIndex;

		for (int i=0; i<size(); ++i) {
			rightDef = (RightDef)getAt(i);

			// A null element keeps its slot with -1, so the array always has size() entries in
			// element order.
			nIndexes[i] = (rightDef==null) ? -1 : rightDef.getIndex();
		} 

		currIndex = nNow;

		return nIndexes;
	}
	
	/**
	 *根据权限编号序列实例化对应的权限定义对象集合
	 *@param oUser 当前用户
	 *@param sIndices 权限编号序列
	 *@return 权限定义对象集合
	 *@throws WCMException
	 */	
	public static final RightDefs findByIds(
		User oUser,
		String sIndices
	) throws WCMException {
		// An empty ID string is rejected with error code 10 before any lookup is made.
		if(sIndices.length() <= 0) {
			throw new WCMException(10,
				I18NMessage.get(RightDefs.class,"RightDefs.label1","指定对象ID序列无效！") );
		}

		return (RightDefs)CMSBaseObjs.findWCMObjsByIds(oUser,RightDefs.class,sIndices);
	}
	
	/**
	 *根据条件过滤器开启具体的权限定义对象
	 *@param oUser 当前用户
	 *@param oFilter 查询过滤
	 *@return 权限定义对象
	 *@throws WCMException
	 */	
	public static final RightDefs openWCMObjs(
		User oUser,
		WCMFilter oFilter
	) throws WCMException {
		return (RightDefs)CMSBaseObjs.openWCMObjs(oUser,RightDefs.class,oFilter);
	}
	
	public static RightDefs createNewInstance(User oUser) throws WCMException {
		return (RightDefs)createInstance(oUser,RightDefs.class);
	}

	public static void main(String[] args) {
		RightDef rdef = null;
		RightDefs rdefs = null;
		RightDefs rdefs2 = null;

		int[] nObjTypes = new int[] {
			101, 103, 201, 202, 203, 204, 205, 401, 402, 403, 501, 602, 604, 607, 608, 610, 701, 702, 703, 704
		};

		String sName = "";
		User oUser = null;
		oUser = User.findByName("sampleuser");

		try {
			rdefs = new RightDefs(oUser);
			for(int i=0; i<nObjTypes.length; ++i) {
				for(int j=0; j<4; ++j) {
					rdef = (RightDef)rdefs.addNew();
					rdef.setObjType(nObjTypes[i]);
					rdef.setIndex(j);
					rdef.setName(sName);
					rdef.setDesc(sName + WCMTypes.getObjName(nObjTypes[i],true) );
					rdefs.update();
				}
			}
		} catch (java.lang.Exception e) {
			e.printStackTrace(System.out);
		}
	}
}
