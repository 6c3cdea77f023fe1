/*
 * Delete listener: when a content extended field bound to a channel is removed, it drops the field
 * from the channel's SHOWFIELDS list and drops the width at the same position from FIELDSWIDTH,
 * then saves the channel. Objects of other types, unknown fields or missing channels are ignored.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.content.ExtendedField;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

public class ContentExtFieldLCListenerForDocFields implements IObjectLCListenerOnDel
{

	@Override
	public void notifyOnDelObj(BaseObj p_obj, int nEventType) throws WCMException
	{
		ContentExtField ceField = (ContentExtField)p_obj;
		int nChannelId = ceField.getObjId();
		if(ceField.getObjType()!= Channel.OBJ_TYPE)
		{
			return;
		}
		ExtendedField eField = ExtendedField.findById(ceField.getExtFieldId());
		if(eField == null)
		{
			return;
		}
		String extFieldColName = "WCMDocument." + eField.getName();
		Channel ch = Channel.findById(nChannelId);
		if(ch == null)
		{
			return;
		}
		String slfields = ch.getPropertyAsString("SHOWFIELDS","");
		String fwidth = ch.getPropertyAsString("FIELDSWIDTH","");
		String newSlfields = "";
		String newFwidth = "";
		int nf = 0;
		nf = slfields.indexOf(extFieldColName);
		// Returns without saving when the column name does not occur anywhere in SHOWFIELDS.
		if(nf<=-1)
		{
			return;
		}
		String slfieldsArray[] = slfields.split(",");
		// The widths are matched by position, so FIELDSWIDTH needs at least as many entries as
		// SHOWFIELDS. Fields without a matching width entry contribute no width.
		String fwidthArr[] = fwidth.split(",");//与显示字段一一对应的宽度
		for(int j = 0;j<slfieldsArray.length;j++)
		{
			// Matching is exact and case-insensitive. For example, SHOWFIELDS A,X,B with widths
			// 10,20,30 and X removed gives A,B and 10,30.
			if(!extFieldColName.equalsIgnoreCase(slfieldsArray[j]))
			{
				if(newSlfields=="")
				{
					newSlfields += slfieldsArray[j];
					if(j < fwidthArr.length)
					{
						newFwidth += fwidthArr[j];
					}
				}else
				{
					newSlfields += "," + slfieldsArray[j];
					if(j < fwidthArr.length)
					{
						newFwidth += "," +fwidthArr[j];
					}
				}
			}
		}
		// Both lists are written back together, so their positions stay aligned.
		ch.setPropertyWithString("SHOWFIELDS",newSlfields);
		ch.setPropertyWithString("FIELDSWIDTH", newFwidth);
		ch.save();
	}
	
}
