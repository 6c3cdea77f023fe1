/*
 * Serves Ajax requests that create, update, delete, look up and list watermarks. Each method reads
 * its inputs from the MethodContext and acts as the logged-in user. save and delete check the
 * user's rights before changing anything: save uses the watermark's own edit check, and delete
 * uses a right on the owning library. delete and query build WCMFilter conditions bound to a
 * library ID, and they put request text into the SQL only after it matches a pattern.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcm.photo.Watermark;
import com.calbedor.wcm.photo.Watermarks;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * 用来与图库的Ajax交互服务类
 * 
 */

public class WatermarkServiceProvider implements IGlueServiceProvider
{

	@Override
	public int save(MethodContext methodContext) throws Throwable
	{
		// A positive ID means an existing watermark is updated; zero or a negative ID creates a
		// new one.
		int nWMID = methodContext.getObjectId();//得到ObjectId
		User wcmUser = ContextHelper.getLoginUser();//获取当前用户
		Watermark wmObj = null;
		if (nWMID > 0)
		{//更新操作
			wmObj = Watermark.findById(nWMID);//通过ID获取水印数据对象
			// Edit permission is checked before any field is set, so a refused user leaves the
			// stored watermark unchanged; the exception message includes the locker's user name.
			if(wmObj.canEdit(wcmUser)){//若拥有编辑水印权限
				
			}else
			{//未获得编辑权限抛出异常
				throw new WCMException(1012,wmObj +
						I18NMessage.get(WatermarkServiceProvider.class,"WatermarkServiceProvider.label5","\u88ab[")+wmObj.getLockerUserName()+
						I18NMessage.get(WatermarkServiceProvider.class,"WatermarkServiceProvider.label6","]\u9501\u5b9a,\u60a8\u6682\u65f6\u65e0\u6cd5\u9501\u5b9a\u5bf9\u8c61\u8fdb\u884c\u7f16\u8f91!"));
				
			}
		} else
		{//新建水印
			wmObj = new Watermark();
		}
		wmObj.setWMName(methodContext.getValue("WMName"));//水印名称
		// Library and picture are overwritten only when NOTQUICKEDIT is true; otherwise only the
		// name changes and the existing library and picture are kept.
		boolean bIsQuickEdit = methodContext.getValue("NOTQUICKEDIT",false);//是否非快速编辑
		if(bIsQuickEdit){//非快速编辑获取图库和图片
			int nLibID=methodContext.getValue("LibId",0);
			String sPictureID=methodContext.getValue("WMPicture");
			wmObj.setLibId(nLibID);//图库
			wmObj.setWMPicture(sPictureID);//水印图片
		}
		wmObj.save(wcmUser);
		// The ID is read after saving, so a newly created watermark reports its assigned ID to the
		// caller.
		return wmObj.getId();
	}
	
	public void delete(MethodContext methodContext) throws Throwable
	{
		String sObjIds = methodContext.getObjectIds();//获取被删除对象ID
		// A missing or empty ID list returns at once, before the library or rights are checked.
		if (CMyString.isEmpty(sObjIds)) {
			return;
		}

		User wcmUser = ContextHelper.getLoginUser();//获取当前用户
		int nLibId = methodContext.getValue("LibId", 0);//基于某图库
		// The library must exist, must not be deleted, and the user must hold right index 32 on
		// it, checked in that order; each failure throws with its own error code.
		WebSite library = WebSite.findById(nLibId);//根据Id获取图库
		if (library == null) {
			throw new WCMException(200006,I18NMessage.get(WatermarkServiceProvider.class,
					"WatermarkServiceProvider.label1","\u6ca1\u6709\u627e\u5230[Id=")+ nLibId +
					I18NMessage.get(WatermarkServiceProvider.class, "WatermarkServiceProvider.label2", "]\u7684\u56fe\u5e93!"));
		}
		if(library.isDeleted()){//图库已被删除
			throw new WCMException(200006,
					"[Id=" + nLibId + I18NMessage.get(WatermarkServiceProvider.class,"WatermarkServiceProvider.label3",
					"]\u7684\u56fe\u5e93\u5df2\u88ab\u5220\u9664!"));
		}
		if (!AuthServer.hasRight(wcmUser, library,
				32)) {//权限判断
			throw new WCMException(1002, 
					I18NMessage.get(WatermarkServiceProvider.class, "WatermarkServiceProvider.label4", "\u5bf9\u4e0d\u8d77,\u60a8\u65e0\u6743\u5220\u9664\u56fe\u5e93\u7684\u6c34\u5370!"));
		}

		// 只保留数字ID，防止拼接到SQL中的内容被注入
		StringBuilder sbIds = new StringBuilder();
		// Example: " 3, x,-5 ,7" becomes "3,-5,7". Entries that are not whole integers are dropped
		// without error, and if none remain nothing is deleted.
		for (String sId : sObjIds.split(",")) {
			sId = sId.trim();
			if (sId.matches("-?\\d+")) {
				if (sbIds.length() > 0) {
					sbIds.append(',');
				}
				sbIds.append(sId);
			}
		}
		if (sbIds.length() == 0) {
			return;
		}

		// The LibId condition limits deletion to watermarks of the library checked above, so
		// listed IDs from another library are not matched.
		WCMFilter filter = new WCMFilter("", "LibId=? AND WaterMarkId IN("+ sbIds+ ")","");
		filter.addSearchValues(0,nLibId);
		Watermarks watermarks = new Watermarks(wcmUser);
		watermarks.open(filter);
		watermarks.deleteAll(true);
	}

	@Override
	public Object findById(MethodContext methodContext) throws Throwable
	{
		// A missing or non-numeric ObjectId makes parseInt throw NumberFormatException, so the
		// lookup is done with ID 0.
		String sObjId = methodContext.getValue("ObjectId");
		int nID = 0;
		try {
			nID = Integer.parseInt(sObjId);
		} catch (NumberFormatException nfe) {
			nID = 0;
		}
		Watermark watermark = Watermark.findById(nID);
		if (watermark == null) {
			throw new WCMException(200006,I18NMessage.get(WatermarkServiceProvider.class,"WatermarkServiceProvider.label1", 
					"\u6ca1\u6709\u627e\u5230[Id=")+ nID + I18NMessage.get(WatermarkServiceProvider.class, "WatermarkServiceProvider.label7", "]\u7684\u6c34\u5370\uff01"));
		}
		return watermark;
	}

	@Override
	public Object findByIds(MethodContext methodContext) throws Throwable
	{
		String sObjIds = methodContext.getValue("ObjectIds");
		User wcmUser = ContextHelper.getLoginUser();
		// The comma-separated ID string is passed through as received.
		return Watermarks.findByIds(wcmUser,sObjIds);
	}

	@Override
	public Object query(MethodContext methodContext) throws Throwable
	{
		int nLibId = methodContext.getValue("LibId", 0);// 直接获取LibId

		// When no LibId is sent, the library is taken from the site of the ChannelId channel; if
		// that channel is not found either, the filter searches for LibId=0.
		if (nLibId == 0) {// 未获取到图库ID
			Channel channel = Channel.findById(methodContext.getValue("ChannelId", 0));
			if (channel != null) {
				nLibId = channel.getSiteId();
			}
		}

		WCMFilter filter = new WCMFilter("", "LibId=?","");
		filter.addSearchValues(0,nLibId);


		// An OrderBy made only of word characters, whitespace, commas and dots is used with
		// WatermarkId desc appended as a tie-breaker, e.g. "WMName asc" becomes "WMName
		// asc,WatermarkId desc"; anything else falls back to CrTime desc.
		String strOrderBy = methodContext.getValue("OrderBy");
		String sOrder;
		// 排序字段只允许字段名、空格、逗号和点，防止SQL注入
		if(CMyString.isEmpty(strOrderBy) || !strOrderBy.matches("[\\w\\s,.]+"))
		{
			sOrder = "CrTime desc";
		}else
		{
			sOrder = strOrderBy+",WatermarkId desc";
		}
		filter.setOrder(sOrder);
		// The request's extra filter is merged in after the library condition and the order are
		// set.
		filter.mergeWith(methodContext.getExtraWCMFilter());
		// The list is opened with a null user, unlike delete, which opens it as the logged-in
		// user.
		Watermarks watermarks = new Watermarks(null);
		watermarks.open(filter);
		return watermarks;
	}
}
