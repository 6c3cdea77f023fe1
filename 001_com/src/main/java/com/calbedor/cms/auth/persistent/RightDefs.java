/*
 * Collection of RightDef records from WCMRIGHTDEF, with helpers that load all definitions of one
 * object type ordered by index and read their indexes into an array. The static factories delegate
 * to the CMSBaseObjs helpers. main is a standalone routine that adds four definitions, with
 * indexes 0 to 3, for each of twenty object types.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class RightDefs extends CMSBaseObjs {
	public RightDefs(User _currUser){
		super(_currUser);
	}
	
	public RightDefs(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}
	
	protected String getDbTableName() {
		return RightDef.DB_TABLE_NAME;
	}

	public String getIdFieldName()
    {
	    return RightDef.DB_ID_NAME;
    }
	
	public Class getElementClass() {
		return RightDef.class;
	}
	
	public BaseObjs newInstance() throws Exception {
		return new RightDefs(currUser);
	}
	
	public void open(int _nObjType, boolean _bIndexDesc)throws WCMException{
		// For example, open(101, true) filters on ObjType=101 and orders by RightIndex Desc.
		String sOrder = "RightIndex" + (_bIndexDesc ? " Desc" : "");
		open(new WCMFilter("", "ObjType=" + _nObjType, sOrder));
	}
	
	public int[] getAllIndexes(){
		int[] arrIndexes = new int[size()];
		RightDef rightDef = null;
		// The base-class cursor is saved before the loop and restored after it, so callers
		// iterating the collection find it unchanged.
		int oldIndex = super.currIndex;
		for(int i = 0;i < size();i ++){
			rightDef = (RightDef)getAt(i);
			// Null entries map to -1, and the array follows the collection's order.
			arrIndexes[i] = (rightDef == null) ? -1 : rightDef.getIndex();
		}//endfor
		super.currIndex = oldIndex;
		return arrIndexes;
	}
	public static final RightDefs findByIds(User _currUser, String _sIds) throws WCMException {
		// An empty id string throws instead of returning an empty collection.
		if(_sIds.length() <= 0)
			throw new WCMException(10,I18NMessage.get(RightDefs.class, "RightDefs.label1", "指定对象ID序列无效！"));
		return (RightDefs) findWCMObjsByIds(_currUser, RightDefs.class, _sIds);
	}
	
	public static final RightDefs openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException{
		return (RightDefs) openWCMObjs(_currUser, RightDefs.class, _filter);
	}
	
	public static RightDefs createNewInstance(User _currUser) throws WCMException{
		return (RightDefs) createInstance(_currUser, RightDefs.class);
	}
	
	/**
	 * for test
	 */
	public static void main(String[] args) {
		User currUser = null;
		RightDefs rightDefs = null;
		RightDef rightDef = null;
		int[] arrObjTypes = {101, 103, 201, 202, 203, 204, 205, 401, 402, 403, 501, 602, 604, 607, 608, 610, 701, 702,
				703, 704};
		String sName = "";
		
		currUser = User.findByName("sample_admin");
		try{
			rightDefs = new RightDefs(currUser);
			for(int i = 0;i < arrObjTypes.length;i ++){
				for(int j = 0;j < 4;j ++){
					rightDef = (RightDef)rightDefs.addNew();
					rightDef.setObjType(arrObjTypes[i]);
					rightDef.setIndex(j);
					rightDef.setName(sName);
					rightDef.setDesc(sName + WCMTypes.getObjName(arrObjTypes[i], true));
					// Each definition is saved right after it is filled in, before the next
					// addNew.
					rightDefs.update();
				}//endfor
			}//endfor
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}//endtry
	}//endmain
}
