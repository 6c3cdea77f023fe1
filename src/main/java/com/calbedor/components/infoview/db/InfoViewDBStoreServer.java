/*
 * Keeps an InfoView's data row in step with a WCM document. When a document is saved, its row is
 * found or created, changed properties and the channel are copied across, and XML content is
 * rendered into the row and into complex-field data. It also deletes rows together with their
 * complex-field data, and moves rows to a new channel. Starting and shutting down the server do
 * nothing.
 */
package com.calbedor.components.infoview.db;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.components.infoview.persistent.InfoViewData;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.common.WCMException;

import java.util.List;

public class InfoViewDBStoreServer  extends BaseServer {

	public InfoViewDBStoreServer()
	{
	}

	protected void doShutdown()
	{
	}

	protected boolean doStart()
		throws WCMException
	{
		return true;
	}

	public void saveInfoViewData(int infoViewId, Document doc)
		throws WCMException
	{
		InfoViewData vd = null;
		// A document in add mode has no stored row yet, so no lookup is made.
		if(!doc.isAddMode())
			vd = InfoViewData.findById2(infoViewId, doc.getId());
		boolean create = false;
		boolean modified = false;
		// A changed DocFlag discards the existing row, and the branch below builds a fresh one.
		if(vd != null && doc.isChangeProperty("DocFlag"))
		{
			vd.delete();
			vd = null;
		}
		// A new row copies the channel and is always marked modified, so it is always saved.
		if(vd == null)
		{
			vd = InfoViewData.createNewInstance(infoViewId, doc.getId());
			vd.setChannelId(doc.getChannelId());
			create = true;
			modified = true;
		} else
		if(doc.isChangeProperty("DocChannel"))
		{
			vd.setChannelId(doc.getChannelId());
			modified = true;
		}
		// New rows take each synced property's current value; existing rows take only values the
		// document reports as changed, and a field counts as modified when setProperty returns
		// true.
		for(int i = 0; i < InfoViewConstants.SYNC_FIELD_NAMES.length; i++)
		{
			boolean fmodified = syncFieldValue(doc, vd, InfoViewConstants.SYNC_FIELD_NAMES[i], create);
			modified = fmodified || modified;
		}

		String content = null;
		List list = null;
		// New rows render the full content; existing rows render only the DOCCONTENT value from
		// getNewPropertyAsString, and when that is null no rendering happens and the list stays
		// null.
		content = create ? doc.getContent() : doc.getNewPropertyAsString("DOCCONTENT");
		if(content != null)
		{
			list = renderXmlContent(vd, content);
			modified = true;
		}
		if(!modified)
		{
			if(!create)
				return;
		} else
		{
			vd.save(ContextHelper.getLoginUser());
		}
		// Runs after the save so that vd.getId() is available: complex fields are built for a new
		// row and restored for an existing one.
		if(create)
			InfoViewHelper.buildComplexFields(list, vd.getId(), vd.getDocumentId());
		else
			InfoViewHelper.restoreComplexFields(list, vd.getId(), vd.getDocumentId());
	}

	private List renderXmlContent(InfoViewData vd, String xmlContent)
		throws WCMException
	{
		XMLContentRender render = new XMLContentRender();
		render.render(vd, xmlContent, null);
		return render.getComplexFieldDatas();
	}

	/**
	 * When create is true the current property value is copied; otherwise only a changed value is
	 * copied, and false is returned for an unchanged property.
	 */
	private boolean syncFieldValue(Document doc, InfoViewData vd, String propName, boolean create)
		throws WCMException
	{
		if(create)
			return vd.setProperty(propName, doc.getProperty(propName));
		if(doc.isChangeProperty(propName))
			return vd.setProperty(propName, doc.getNewProperty(propName));
		else
			return false;
	}

	public void deleteInfoViewData(int infoViewId, Document doc)
		throws WCMException
	{
		// Deletes the row under the login user, then clears its complex-field data by row id; a
		// document without a row is ignored.
		InfoViewData vd = InfoViewData.findById2(infoViewId, doc.getId());
		if(vd != null)
		{
			vd.delete(ContextHelper.getLoginUser());
			InfoViewHelper.clearComplexFieldDatas(vd.getId());
		}
	}
	
	public void changeChnnlOfInfoviewDatasaveInfoViewData(int infoViewId, Document doc,
			ChnlDoc relation) throws WCMException {
		// Only existing rows are moved: the new channel id is read from the relation's CHNLID,
		// falling back to 0, and the row is saved without a user.
		InfoViewData vd = null;
		if (!doc.isAddMode())
			vd = InfoViewData.findById2(infoViewId, doc.getId());
		if (vd == null)
			return;
		vd.setChannelId(relation.getNewPropertyAsInt("CHNLID", 0));
		vd.save();
	}
}
