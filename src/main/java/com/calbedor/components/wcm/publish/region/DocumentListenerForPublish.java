/*
 * Reacts when a document is deleted, or when its DOCSTATUS is changed to a negative value, by
 * removing that document from the regions that use it and republishing what those regions feed. It
 * finds the document's region-use records, deletes the region cells whose DocId is the document,
 * then looks up the templates that use each region. The employers of each template are published
 * where the login user has the right and the folder allows outline-page tasks. Once a region with
 * template records has been handled, the document's region-use records are removed.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * <p>Title:文档导读监听，文档修改与删除监听 </p>
 * <p>Description:如果文档删除对文档导读产生的影响</p>
 *
 */
public class DocumentListenerForPublish implements IObjectLCListenerOnDel,IObjectLCListenerOnModify{
	private static Logger s_logger = Logger.getLogger(DocumentListenerForPublish.class);
	
	public DocumentListenerForPublish() {
	}
    
    /**
     * 监听器方法实现：
     * 对象删除后的监听方法。
     * 本方法作为系统的钩子，将在对象删除后
     * 被系统自动调用。
     * @param obj BaseObj 被删除的对象
     * @param nEventType int 操作类型 
     */
    public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException{
		// An object of any other type is only logged as an error and ignored; no exception reaches
		// the caller.
		if (!(obj instanceof Document)) {
			s_logger.error("Listener[" + getClass() + "]不能监听对象["
					+ obj.getClass() + "]的删除！");
			return;
		}
		Document doc = (Document) obj;
		s_logger.debug("进入彻底删除文档的监听--");
		// 更新信任区的域的使用和发布
		updateRegionEmployAndPublish(doc);
	}
    /**
     * Only a change that sets DOCSTATUS to a value below 0 triggers the region cleanup, e.g. 10 to
     * -1; any other modification, including a change from -1 to 10, does nothing here.
     */
    public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException {
        if(!(obj instanceof Document)) {
            s_logger.error("Listener["+getClass()+"]不能监听对象["+obj.getClass()+"]的修改！");
            return ;
        }
		// 只处理文档状态改为负值的修改
		if (obj.isChangeProperty("DOCSTATUS")
				&& obj.getNewPropertyAsInt("DOCSTATUS", 0) < 0) {
			updateRegionEmployAndPublish((Document)obj);
		}
    }
    
    /**
     * Runs in a fixed order: cells are deleted before publishing so the republished pages no
     * longer show the document, and the document's region-use records are removed only afterwards.
     */
    private void updateRegionEmployAndPublish(Document obj)throws WCMException{
		TemplateEmployMgr tem = (TemplateEmployMgr) DreamFactory
		.createObjectById("TemplateEmployMgr");
		RegionEmployMgr rem = (RegionEmployMgr)DreamFactory
		.createObjectById("RegionEmployMgr");
		// 查找出域使用完整信息
		RegionEmploys res = getRegionEmploysByObj(obj);
		// An empty or null result is only logged, and the loop below then has nothing to do.
		if(res == null || res.size() == 0){
			s_logger.debug("文档"+obj+"没有被任何导读使用！");
		}
		if (res != null) {
			for (int i = 0; i < res.size(); i++) {
				RegionEmploy r = (RegionEmploy) res.getAt(i);
				if (r != null) {
					int id = r.getRegionId();
					// A record with no REGIONID reads as 0, and RegionInfo.findById returns null
					// for ids of 0 or less, so such a record is skipped.
					RegionInfo src = RegionInfo.findById(id);
					if (src != null) {
						// 先删除信任区中的内容
						deleteRegionCell(src, obj.getId());
						// 更新完毕后查找信任区被着被发布的模板id
						RegionEmploys outRes = rem.getRegionEmploysByRegionAndType(id,new int[]{Template.OBJ_TYPE});
						if (outRes != null) {
							// 查找出本模板使用表，跟新信任区
							for (int j =0; j < outRes.size(); j++) {
								RegionEmploy re = (RegionEmploy) outRes.getAt(j);
								if (re != null) {
									Template t = Template.findById(re
											.getObjId());
									if (t != null) {
										// Each element of this list is later cast to
										// IPublishElement and then to IPublishFolder by
										// publishHost, so employers must implement both.
										List list = tem.getEmployers(t , null);
										if (list != null) {
											publishHost(list);
										}
									}
								}
							}
							// 发布完成后将文档的域使用关联删除
							res.removeAll();
						}
					}
				}
			}
		}
    }
    
    /**
     * Selects region-use records by the document's id with the object type fixed to
     * Document.OBJ_TYPE, newest record first.
     */
    private RegionEmploys getRegionEmploysByObj(Document obj)throws WCMException{
		RegionEmployMgr rem = (RegionEmployMgr)DreamFactory
						.createObjectById("RegionEmployMgr");
		return rem.getRegionEmploysByObj( obj.getId(),Document.OBJ_TYPE);
    }
    
    /**
     * 删除所有的与当前文档产生关系的cell.
     * @param src 信任区
     * @param docid 文档ID
     * @throws WCMException
     */
    private void deleteRegionCell(RegionInfo src , int docid)throws WCMException{
    	// DocId is bound as a parameter rather than joined into the where text.
    	WCMFilter wcmFilter = new WCMFilter("", "DocId=?", "");
    	wcmFilter.addSearchValues(docid);
    	
    	CellInfos cells = CellInfos.findCellInfos(src, wcmFilter);
    	cells.removeAll();
    }
    /**
     * 根据列表发布域
     */
    private void publishHost(List list) throws WCMException{
		// The right checked is 17, or 5 when the element is a website; a user without it is only
		// logged and the element is skipped, not failed.
		for (int i = 0; i < list.size(); i++) {
			IPublishElement element = (IPublishElement) list.get(i);
			if (element != null) {
				int auth = 17;
				if (element.getType() == WebSite.OBJ_TYPE) {
					auth = 5;
				}
				// 判断权限
				if (!AuthServer.hasRight(ContextHelper.getLoginUser(), element.getSubstance(), auth)) {
					s_logger.debug("用户" + ContextHelper.getLoginUser() + "没有权限发布：" + element.getSubstance());
				} else {
					// 判断是否可以做输出发布
					if (element.getFolder().canDoOutlinePageTask()) {
						// Publishes the element as a folder with mode 8 through the shared
						// PublishServer instance.
						PublishServer.getInstance().publishFolder((IPublishFolder)element,8);
					}
				}
			}
		}
	}
}
