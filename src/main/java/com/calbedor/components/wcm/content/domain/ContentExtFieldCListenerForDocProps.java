/*
 * Delete listener: when a content extended field bound to a channel is removed, it strips the
 * matching WCMDocument.<name> entry from the channel's BASEPROPS, OTHERPROPS and ADVANCEPROPS
 * comma lists and saves the channel. An object of another type, an unknown extended field or a
 * missing channel ends the call with no change.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.content.ExtendedField;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

public class ContentExtFieldCListenerForDocProps implements IObjectLCListenerOnDel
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
		// List entries are qualified by table name, so a field named F appears as WCMDocument.F.
		String extFieldColName = "WCMDocument." + eField.getName();
		Channel ch = Channel.findById(nChannelId);
		if(ch == null)
		{
			return;
		}
		String baseProps = ch.getPropertyAsString("BASEPROPS","");
		String otherProps = ch.getPropertyAsString("OTHERPROPS","");
		String advProps = ch.getPropertyAsString("ADVANCEPROPS","");
		String newBaseProps = "";
		String newOtherProps = "";
		String newAdvProps = "";
		// indexOf is only a substring pre-check; removal below uses an exact, case-insensitive
		// match per entry, so a longer name that merely contains this one stays in the list.
		int nBase = baseProps.indexOf(extFieldColName);
		int nOther = otherProps.indexOf(extFieldColName);
		int nAdv = advProps.indexOf(extFieldColName);
		if(nBase>-1)
		{
			String basePropsArray[] = baseProps.split(",");
			for(int i=0;i<basePropsArray.length;i++)
			{
				if(!extFieldColName.equalsIgnoreCase(basePropsArray[i]))
				{
					// Builds the new list without a leading comma; for example, A,X,B with X
					// removed gives A,B.
					if(newBaseProps =="")
					{
						newBaseProps += basePropsArray[i];
					}else
					{
						newBaseProps += "," +basePropsArray[i];
					}
				}
			}
			ch.setPropertyWithString("BASEPROPS", newBaseProps);
		}
		if(nOther>-1)
		{
			String otherPropsArray[] = otherProps.split(",");
			for(int i=0;i<otherPropsArray.length;i++)
			{
				if(!extFieldColName.equalsIgnoreCase(otherPropsArray[i]))
				{
					if(newOtherProps == "")
					{
						newOtherProps += otherPropsArray[i];
					}else
					{
						newOtherProps += "," + otherPropsArray[i];
					}
				}
			}
			ch.setPropertyWithString("OTHERPROPS", newOtherProps);
		}
		if(nAdv>-1)
		{
			String advPropsArray[] = advProps.split(",");
			for(int i=0;i<advPropsArray.length;i++)
			{
				if(!extFieldColName.equalsIgnoreCase(advPropsArray[i]))
				{
					if(newAdvProps == "")
					{
						newAdvProps += advPropsArray[i];
					}else
					{
						newAdvProps += "," + advPropsArray[i];
					}
				}
			}
			ch.setPropertyWithString("ADVANCEPROPS", newAdvProps);
		}
		// The channel is saved whenever it was found, even if no list changed.
		ch.save();
	}
}
