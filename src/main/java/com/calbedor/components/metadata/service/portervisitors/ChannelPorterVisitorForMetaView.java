/*
 * Adds channel-to-metadata-view bindings to channel export and rebuilds one binding on channel
 * import. Export reads the MetaViewEmployer rows for the channel, puts each view's name into the
 * row's properties and appends the rows as an XML child of the element passed in. Import reads the
 * first XWCMMETAVIEWEMPLOYERS child and finds the view by name, falling back to its stored id. It
 * then binds the view to the channel through the view manager. Only Channel objects are handled,
 * matching the class name it registers.
 */
package com.calbedor.components.metadata.service.portervisitors;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewEmployer;
import com.calbedor.components.metadata.center.MetaViewEmployers;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.service.portervisitors.IPorterVisitor;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 
 * 在导入导出栏目中,增加导入导出元数据视图关联关系
 *
 */
public class ChannelPorterVisitorForMetaView implements IPorterVisitor {

	private static Logger logger = Logger.getLogger(ChannelPorterVisitorForMetaView.class);

	/**
	 * Created by id through DreamFactory with the visitor and used only during import.
	 */
	private IMetaViewEmployerMgr m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
			.createObjectById("IMetaViewEmployerMgr");

	@Override
	public void doExport(BaseObj object, Object oTemp) throws Exception {
		if (!(object instanceof Channel)){
			return;
		}
		
		Channel channel = (Channel) object;
		
		//导出栏目对应的元数据关联信息
		WCMFilter filter=new WCMFilter("","channelid=?","");
		filter.addSearchValues(channel.getId());
		
		MetaViewEmployers relMetaViewes=MetaViewEmployers.openWCMObjs(filter);
		if(relMetaViewes==null || relMetaViewes.size()<=0){
			return ;
		}

		int iSize=relMetaViewes.size();
		for(int i=0;i<iSize;i++){
			MetaViewEmployer relMetaView=(MetaViewEmployer)relMetaViewes.getAt(i);
			if(relMetaView==null){
				continue;
			}
			int iView=relMetaView.getPropertyAsInt("VIEWID",0);
			MetaView view=MetaView.findById(iView);
			if(view==null){
				continue;
			}
			
			//VIEWNAME在关联表中保存数据
			relMetaView.getProperties().put("VIEWNAME", view.getName());
		}
		
		ObjToXmlConverter converter = new ObjToXmlConverter();
		// Only these three properties are written, so the view name travels with the view and
		// channel ids.
		Element eleRelView = converter.toXmlElement(relMetaViewes, "VIEWID,CHANNELID,VIEWNAME");
		
		Element[] children = { eleRelView };
		
		// The caller passes an array whose first slot is the converter and whose second is the
		// channel's XML element, which receives the view rows.
		Object[] params = (Object[]) oTemp;
		BaseObjToXmlConverter baseConverter = (BaseObjToXmlConverter) params[0];
		Element element = (Element) params[1];
		baseConverter.addChildElements(element, children);
	}
	
	@Override
	public void doImport(BaseObj oFrom, XmlObject object, Object oResult)
			throws Exception {
		if (!(oFrom instanceof Channel)){
			return;
		}
		
		Channel channel = (Channel) oFrom;
		
		XmlObject[] xwcmRelViews=object.getChild("XWCMMETAVIEWEMPLOYERS");
		if(xwcmRelViews==null || xwcmRelViews.length<=0){
			return ;
		}
		
		// Only the first employer entry is used; any further entries are ignored.
		MetaViewEmployer relView=(MetaViewEmployer)xwcmRelViews[0].getCurrentObj();
		String sViewName=relView.getPropertyAsString("VIEWNAME");
		if(logger.isDebugEnabled()){
			logger.debug("找到栏目关联的视图名称:"+sViewName);
		}
		
		MetaView view=findMetaViewByName(sViewName);
		if(view==null){//按照名称找不到视图
			// Falls back to the view id stored on the imported row; a missing value gives 0.
			int iView=relView.getPropertyAsInt("viewId", 0);
			view=MetaView.findById(iView);//按照原对象中配置的viewId去找
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("当前栏目关联的视图信息为:"+view);
		}
		
		if(view==null){
			//按照名称和旧ID都找不到视图
			//清掉目标栏目的外部视图数据
			channel.setProperty("CONTENTSHOWPAGE", "");
			channel.setProperty("CONTENTLISTPAGE", "");
			channel.setProperty("CONTENTADDEDITPAGE", "");
			channel.save();
			return ;
		}

		User loginUser=ContextHelper.getLoginUser();
		m_oMetaViewEmployerMgr.setEmployer(loginUser,channel,view);
		if(logger.isDebugEnabled()){
			logger.debug("设定完栏目和视图的绑定关系.");
		}
	}
	
	/**
	 * 按照名称找到对应的视图信息,如果找不到,返回null
	 * @throws WCMException
	 */
	private MetaView findMetaViewByName(String viewName) throws WCMException{
		// An empty name returns null at once, sending the caller to the id fallback.
		if(CMyString.isEmpty(viewName)){
			return null;
		}
		
		WCMFilter filter=new WCMFilter("","ViewName=?","","ViewId");
		filter.addSearchValues(viewName);
		
		MetaViews views=MetaViews.createNewInstance(ContextHelper.getLoginUser());
		views.open(filter);
		
		int iSize=views.size();
		for(int i=0;i<iSize;i++){
			MetaView foundView=(MetaView)views.getAt(i);
			if(foundView!=null){
				// Returns the first non-null view in the opened list, so with several views of the
				// same name only one is used.
				return foundView;
			}
		}
		return null;
	}

	@Override
	public String[] registerTargetClassName() {
		// Only Channel is registered; doExport and doImport also return early for any other type.
		String[] names = { Channel.class.getName() };
		return names;
	}

}
