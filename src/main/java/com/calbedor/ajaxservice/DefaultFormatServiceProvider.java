/*
 * Serves AJAX requests for default formats attached to a channel or site. saveDefaultFormat checks
 * the user's right on the owner, finds the owner's format or starts a new one, copies request
 * properties and Attribute and saves; save only updates Attribute of an existing format the user
 * can edit. findById returns a blank format for ObjId 0, and getObjectId looks up a format id by
 * ObjId and ObjType, giving 0 when nothing is found or the lookup fails.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.DefaultFormat;
import com.calbedor.components.wcm.content.persistent.DefaultFormats;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public class DefaultFormatServiceProvider implements IGlueServiceProvider {

    /**
     * Unlike Channel.findById, a missing channel raises WCMException here instead of returning
     * null.
     */
    private Channel findChannelById(int nToInxdex) throws WCMException {
        Channel result = null;
        result = Channel.findById(nToInxdex);
        if (result == null) {
            throw new WCMException(I18NMessage.get(DefaultFormatServiceProvider.class,"DefaultFormatServiceProvider.label6", "没有找到指定的栏目[ID=") + nToInxdex + "]！");
        }
        return result;
    }

    /**
     * Throws a message naming the user, the channel and the operation when AuthServer denies right
     * nRight; otherwise returns without effect.
     */
    private void validateRight(User loginUser, BaseChannel baseChnl,
            int nRight, String sOpDesc) throws WCMException {
        if (!AuthServer.hasRight(loginUser, baseChnl, nRight)) {
            throw new WCMException(I18NMessage.get(DefaultFormatServiceProvider.class,"DefaultFormatServiceProvider.label7", "对不起，您[") + loginUser.getName()
                    + I18NMessage.get(DefaultFormatServiceProvider.class,"DefaultFormatServiceProvider.label8", "]没有权限在(") + baseChnl
                    + I18NMessage.get(DefaultFormatServiceProvider.class,"DefaultFormatServiceProvider.label9", ")上执行[") + sOpDesc
                    + I18NMessage.get(DefaultFormatServiceProvider.class,"DefaultFormatServiceProvider.label10", "]操作！"));
        }
    }

    public Object saveDefaultFormat(MethodContext oMethodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        DefaultFormat defaultFormat = null;
        int nObjType = oMethodContext.getValue("ObjType", 0);
        int nObjId = oMethodContext.getValue("ObjId", 0);
        // 101: channel; otherwise the object is a site
        if (nObjType == Channel.OBJ_TYPE) {
            // A channel must exist and the user needs right 13 on it; any other ObjType is taken
            // as a site id and checked with right 1.
            BaseChannel baseChnl = findChannelById(nObjId);
            validateRight(loginUser, baseChnl, 13, I18NMessage.get(DefaultFormatServiceProvider.class,"DefaultFormatServiceProvider.label21", "新建栏目默认排版"));
        } else {
            BaseChannel baseChnl = WebSite.findById(nObjId);
            validateRight(loginUser, baseChnl, 1, I18NMessage.get(DefaultFormatServiceProvider.class,"DefaultFormatServiceProvider.label22", "新建站点默认排版"));
        }
        // A result of 0 means no format exists yet for this owner, so a new one is created.
        int nDefaultFormatID = DefaultFormat.getObjectId(nObjType, nObjId);
        if (nDefaultFormatID == 0) {
            defaultFormat = new DefaultFormat();
        } else {
            defaultFormat = DefaultFormat.findById(nDefaultFormatID);
            if (defaultFormat == null) {
                throw new WCMException(I18NMessage.get(DefaultFormatServiceProvider.class,"DefaultFormatServiceProvider.label19", "指定的文档不存在![ObjId=")
                        + oMethodContext.getObjectId() + "]");
            }
        }
        // ObjectId is kept out of the copy, and Attribute is then set from the request explicitly,
        // so its value comes from the request either way.
        defaultFormat = (DefaultFormat) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, 
        	oMethodContext, defaultFormat, new String[]{"ObjectId"});
        defaultFormat.setAttribute(oMethodContext.getValue("Attribute"));
        defaultFormat.save(loginUser);

        // Read after save, so a new format returns the id it was saved with.
        return String.valueOf(defaultFormat.getId());
    }

    public void delete(MethodContext oMethodContext) throws Throwable {
    }

    public int save(MethodContext oMethodContext) throws Throwable {
        int nObjectId = oMethodContext.getObjectId();
        DefaultFormat defaultFormat = DefaultFormat.findById(nObjectId);
        User loginUser = getLoginUser();
        // A missing format or one the user cannot edit is skipped silently; the requested id is
        // returned either way.
        if ( defaultFormat != null && defaultFormat.canEdit(loginUser)) {
            defaultFormat.setAttribute(oMethodContext.getValue("Attribute"));
            defaultFormat.save(loginUser);
        }
        return nObjectId;
    }

    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    public Object findByIds(MethodContext oMethodContext) throws Throwable {
        return null;
    }

    public Object findById(MethodContext oMethodContext) throws Throwable {
        DefaultFormat defaultFormat = null;
        int nObjId = oMethodContext.getValue("ObjId", 0);
        // ObjId, not objectId, selects the format here; 0 yields an unsaved new format and an
        // unknown id yields null.
        if (nObjId == 0) {
            defaultFormat = new DefaultFormat();
        } else {
            defaultFormat = DefaultFormat.findById(nObjId);
        }
        return defaultFormat;
    }

    public Object query(MethodContext oMethodContext) throws Throwable {
        return null;
    }
    public int getObjectId(int nObjType,int nObjId){
    	// ObjId=? and ObjType=? are merged into one filter, and DEFAULTFORMATID is read from the
    	// first match only.
    	WCMFilter oFilter1 = new WCMFilter("","ObjId=?","");
    	oFilter1.addSearchValues(nObjId);
    	WCMFilter oFilter2 = new WCMFilter("","ObjType=?","");
    	oFilter2.addSearchValues(nObjType);
    	oFilter1.mergeWith(oFilter2);
    	int nResultId = 0;
		try {
			if (oFilter1 == null)
				throw new WCMException(20, 
					I18NMessage.get(DefaultFormatServiceProvider.class,"DefaultFormatServiceProvider.label9", "条件不能为空！"));
			
			DefaultFormats oDefaultFormats = DefaultFormats.openWCMObjs(ContextHelper.getLoginUser(),oFilter1);
			if(oDefaultFormats.size()>0){
				DefaultFormat oDefaultFormat = (DefaultFormat)oDefaultFormats.getAt(0);
				nResultId = oDefaultFormat.getPropertyAsInt("DEFAULTFORMATID",0);
			}
		} catch (Exception ex) {
			// Any error is printed to standard output and 0 is returned, the same result as no
			// match.
			System.out.println(ex);
		}

		return nResultId;    	
    }

}
