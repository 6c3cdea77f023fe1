/*
 * After a template service call, rebuilds the region-use records for that template. It removes the
 * existing records for the template id and object type, parses the template text, and saves one
 * RegionEmploy for each TRS_REGION tag whose name attribute matches a RegionInfo. Only templates
 * of type 1 are handled. WCMException and parse failures are printed and swallowed, so the calling
 * service is not affected.
 */
package com.calbedor.components.wcm.publish.region;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import java.util.Iterator;

/**
 * 模板导读信息出现监听
 */
public class TemplateSaveListenerForRegionEmploy implements IServiceListener {

	public TemplateSaveListenerForRegionEmploy(){
		super();
	}

	@Override
	public void afterServiceExecuted(ServiceListenerConfig config, MethodContext mc, Object obj) {
		int nTemplateId=mc.getObjectId();
		// The context's object id is taken as the template id; zero or negative ids end
		// processing.
		if (nTemplateId <= 0) return;
		try {
			// 更新导读出现信息
			Template tpl = Template.findById(nTemplateId);
			if(tpl == null) return;

			// 过滤模板类型，只处理类型为1的模板中的导读出现
			if(tpl.getType() != 1) return;

			RegionEmployMgr objRegionEmployMgr = (RegionEmployMgr)DreamFactory.createObjectById("RegionEmployMgr");

			RegionEmploys regionEmploys = objRegionEmployMgr.getRegionEmploysByObj(nTemplateId, Template.OBJ_TYPE);
			// Old records are removed before parsing, so if the text cannot be parsed the template
			// is left with no records.
			if(regionEmploys != null) {
				regionEmploys.removeAll();
			}
			String sText = tpl.getText();

			TagDocument document = null;
			try {
				document = TagDocumentReader.read(sText);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(document==null)return;
			
			RegionInfo regionInfo = null;

			Iterator iterator = document.findItems("TRS_REGION");
			
			while (iterator.hasNext()) {
				TagItem item = (TagItem) iterator.next();
				String regionName = item.getAttribute("name");
				if(regionName == null || "".equals(regionName)) {
					continue;
				}
				regionInfo = RegionInfo.findByName(regionName);
				// Tags whose name matches no region are skipped. A region named in two tags gets
				// two records.
				if(regionInfo == null) continue;

				RegionEmploy objRegionEmploy = RegionEmploy.createNewInstance();
				objRegionEmploy.setRegionId(regionInfo.getId());
				objRegionEmploy.setObjId(nTemplateId);
				objRegionEmploy.setObjType(Template.OBJ_TYPE);
				objRegionEmploy.save();
			}
		} catch (WCMException e) {
			e.printStackTrace();
		}
	}
}
