/*
 * Delete listener that cleans up the region records owned by a removed site or channel. It finds
 * them by site id or by channel id according to the object's WCM type, then for each one deletes
 * the region, its cell records and its employ bindings. Lookup and per-region failures are logged
 * rather than thrown, so notifyOnDelObj raises no WCMException and one failing region does not
 * stop the others.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.region.CellInfos;
import com.calbedor.components.wcm.publish.region.RegionEmployMgr;
import com.calbedor.components.wcm.publish.region.RegionEmploys;
import com.calbedor.components.wcm.publish.region.RegionInfo;
import com.calbedor.components.wcm.publish.region.RegionInfos;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

/**
 * class_name：BaseChannelLCListener4Region
 * desc：站点栏目映射的导读编辑对象的监听类
 */
public class BaseChannelLCListener4Region implements IObjectLCListenerOnDel
{
	private static Logger s_logger ;

	static
	{
		s_logger = Logger.getLogger(BaseChannelLCListener4Region.class);
	}

	public void notifyOnDelObj ( BaseObj oBaseObj , int nEventType )
	{
		if (! (oBaseObj instanceof BaseChannel)){
			s_logger.error("当前监听的对象必须是站点或者栏目！");
			return ;
		}

		//获得该对象下的导读
		RegionInfos regionInfos = null ;
		try
		{
			regionInfos = getRegionInfosByObj((BaseChannel) oBaseObj);
		}
		catch (WCMException e)
		{
			// If the lookup fails, regionInfos stays null and the next check returns.
			s_logger.error("获取属于当前对象下的导读集合失败！",e);
		}
		if (regionInfos == null || regionInfos.size() == 0 )
			return ;

		//开始删除
		RegionInfo regionInfo ;
		// For each region the steps run in order (region, then cells, then bindings) inside one
		// try; if an earlier step throws, the later steps for that region are skipped and the loop
		// moves to the next region.
		int size = regionInfos.size();
		for (int i=0;i<size;i++){
			regionInfo = (RegionInfo)regionInfos.getAt(i);
			if (regionInfo != null){
				try
				{
					//删除导读对象
					regionInfo.delete();
					//删除单元格对象
					deleteCellInfos(regionInfo);
					//删除绑定
					deleteRegionEmploys(regionInfo);
				}
				catch (WCMException e)
				{
					s_logger.error("删除指定导读【"+regionInfo.getName()+"】失败！",e);
				}
			}
		}

	}
	/**
	 * 获取当前对象所属的导读
	 * @param obj
	 * @return 导读集合
	 * @throws WCMException
	 */
	private RegionInfos getRegionInfosByObj(BaseChannel obj) throws WCMException
	{
		if (obj == null)
			return null ;
		RegionInfos regionInfos = null ;
		int objType = obj.getWCMType();
		int objId = obj.getId();
		// Only sites and channels are mapped; any other BaseChannel type yields null, which the
		// caller treats as nothing to delete.
		if (objType == WebSite.OBJ_TYPE){//站点对象
			regionInfos = RegionInfos.findBySiteId(objId,null);
		} else if(objType == Channel.OBJ_TYPE){//栏目对象
			regionInfos = RegionInfos.findByChannelId(objId);
		}
		return regionInfos ;
	}

	/**
	 * 删除指定导读下的单元格
	 * @param regionInfo
	 */
	private void deleteCellInfos(RegionInfo regionInfo)
			throws WCMException
	{
		if (regionInfo == null)
			return ;
		// A null region or a null result means there is nothing to remove; otherwise removeAll
		// clears the whole cell collection.
		CellInfos cellInfos = CellInfos.findCellInfos(regionInfo,null);
		if (cellInfos == null){
			return  ;
		}else{
			cellInfos.removeAll();
		}
	}

	/**
	 * 删除指定导读下的绑定
	 * @param regionInfo
	 */
	private void deleteRegionEmploys(RegionInfo regionInfo)
			throws WCMException
	{
		RegionEmployMgr regionEmployMgr = (RegionEmployMgr) DreamFactory.createObjectById("RegionEmployMgr");
		// Bindings are looked up through a RegionEmployMgr from DreamFactory, and a null result is
		// skipped.
		RegionEmploys regionEmploys = regionEmployMgr.getRegionEmploysByRegion(regionInfo);
		if (regionEmploys != null)
			regionEmploys.removeAll();

	}
}
