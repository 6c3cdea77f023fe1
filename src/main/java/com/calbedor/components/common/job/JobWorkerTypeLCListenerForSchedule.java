/*
 * When a JobWorkerType is deleted, removes the WCMSCHEDULE rows whose Optype equals its id;
 * deletions of null or of any other object type are ignored.
 */
package com.calbedor.components.common.job;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

/**
 * 定时任务配置表WCMOPER被删除时的监听类
 */

public class JobWorkerTypeLCListenerForSchedule implements IObjectLCListenerOnDel {

	@Override
	public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
		if(this.isListening(obj)){
			// The rows are removed by a direct SQL statement rather than through Schedule objects.
			String sql = "DELETE FROM WCMSCHEDULE WHERE Optype=" + obj.getId();
			DBManager.getDBManager().sqlExecuteUpdate(sql);
		}
	}
	
	private boolean isListening(BaseObj obj){
		if(obj!=null){
			return obj instanceof JobWorkerType;
		}else{
			return false;
		}		
	}

}
