/*
 * Saves, lists and deletes IndexTemp rows as the system user, giving the index code a stored queue
 * of pending index changes.
 */
package com.calbedor.index.domain;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.index.persistent.IndexTemp;
import com.calbedor.index.persistent.IndexTemps;
import com.calbedor.infra.common.WCMException;

public class IndexTmpMgr {

	/**创建索引引中间临时数据对象
	 * @param newObj
	 * @throws WCMException
	 */
	public IndexTemp add(IndexTemp newObj) throws WCMException {
		User douser = User.getSystem();
		// A row that already exists must pass the edit check and be locked before saving; a new
		// row is saved directly.
		if (!newObj.isAddMode())
			newObj.validCanEditAndLock(douser);
		newObj.save(douser);
		return newObj;
	}
	
	/**删除缓存表中的所有临时索引数据
	 * @throws WCMException
	 */
	public void delAll() throws WCMException{
		IndexTemps allIndexTemp = IndexTemps.openWCMObjs(null, null);
		for(int i=0;i<allIndexTemp.size();i++)
			((IndexTemp)allIndexTemp.getAt(i)).delete();
	}
	
	/**
	 * 获得数据库中存在的临时索引集合
	 */
	public IndexTemps getAll(){
		IndexTemps indexs = null;
		try {
			indexs = IndexTemps.openWCMObjs(null, null);
		} catch (WCMException e) {
			// On failure this returns null instead of throwing.
			e.printStackTrace();
		}
		return indexs;
	}
}
