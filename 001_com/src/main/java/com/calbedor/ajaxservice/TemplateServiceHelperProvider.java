/*
 * Sets which channels, and optionally the site home page, use a template as their default, detail
 * or other outline, driven by request values in a MethodContext. setChannelEmployersOfTemplate
 * loads the template and checks the caller's right. It then handles the site step. Next it
 * compares the channels that already use the template (employer type 101, ISDEFAULT=1) with the
 * submitted ChannelIds, applying the template to newly selected channels and clearing dropped
 * ones. The private helpers query template-employ records through WCMFilter and either join their
 * employer ids or delete them, while the manager field performs the actual assignments.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploys;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.ArrayList;

public class TemplateServiceHelperProvider implements IGlueServiceProvider
{
	/**
	 * Created once per provider by the DreamFactory lookup in the constructor; setDefaultTemplate
	 * hands every actual template assignment to it.
	 */
	private TemplateEmployMgr m_oEmployMgr = null;
	public TemplateServiceHelperProvider() 
	{
		this.m_oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
	}

	/**
	 * <pre>
	 * <B>功能：</B>设置栏目应用本模板，或栏目的详细页应用本模板，或栏目的文章详细页应用本模板，或栏目的默认大纲应用本模板。
	 * <B>参数：</B>方法参数列表
	 * <pre>
	 * 	ChannelIds : 栏目标识列表，可选参数
	 * 	SetDefaultTemplate：设置应用本模板，或设置文章详细页用本模板，或设置应用本大纲。（true/false）,可选参数
	 *  EmployOnSite：是否应用于本站点首页（true/false）,可选参数
	 *  TemplateId : 模板标识
	 * </pre>
	 */
	public void setChannelEmployersOfTemplate (MethodContext _context) throws Throwable
	{
		User loginUser = this.getLoginUser ();
		int nTemplateId = _context.getValue ("TemplateId", 0) ;
		Template template = Template.findById (nTemplateId) ;
		if (template == null)
		{
			throw new WCMException (I18NMessage.get(TemplateServiceHelperProvider.class,"TemplateServiceHelperProvider.label9","模板[ID=")
					 + nTemplateId 
					+ I18NMessage.get(TemplateServiceHelperProvider.class,"TemplateServiceHelperProvider.label1","]不存在或已被删除！")) ;
		}
		// Passes when the login user created the template or holds right 24 on its folder or on
		// any ancestor folder; otherwise it throws before anything is changed.
		validateRight (loginUser, template, 24, 
			I18NMessage.get(TemplateServiceHelperProvider.class,"TemplateServiceHelperProvider.label2","设置")) ;
		// Defaults to true when absent: true sends the channels through the diff below, false
		// hands them to setOtherOutlinesOfChannels.
		boolean bSetDefaultTemplate = _context.getValue ("SetDefaultTemplate", true) ;
		String sEmployOnSite = _context.getValue ("EmployOnSite") ;// 在站点首页应用模板
		
		// Any non-null EmployOnSite value enters this branch, but only for templates whose folder
		// type is 103; the value is parsed as a boolean below, so a present but false value
		// removes the site's default use of the template.
		if (sEmployOnSite != null&& template.getFolderType()==103)
		{
			IPublishFolder siteFolder = template.getFolder () ;
			// The caller needs either save permission on the site folder or right 9 on its
			// substance.
			if (!siteFolder.isCanDoSave (loginUser) 
					&& !AuthServer.hasRight (loginUser, siteFolder.getSubstance (), 9))
			{
				throw new WCMException (I18NMessage.get(TemplateServiceHelperProvider.class,"TemplateServiceHelperProvider.label3","您[")
						+ loginUser.getName () +I18NMessage.get(TemplateServiceHelperProvider.class,"TemplateServiceHelperProvider.label4","]没有权限在当前模板所属站点设置模板！")) ;
			}
			boolean bEmployOnSite = _context.getValue ("EmployOnSite", false) ;
			if (!bEmployOnSite)
			{
				this.clearEmploymentOfEmployer (siteFolder, template ) ;
			}
			else
			{
				if (bSetDefaultTemplate)
					this.setDefaultTemplate (siteFolder, template) ;
				else
					TemplateEmployMgrHelper.setOtherOutlinesOfSite (siteFolder, template) ;
			}
		}
		
		if (bSetDefaultTemplate)
		{
			String sChannelIds = _context.getValue ("ChannelIds") ;
			// An empty selection removes the template from every channel that uses it as default;
			// the site step above has already run by this point.
			if(CMyString.isEmpty (sChannelIds))
			{
				this.clearEmploymentOfEmployee (template, 101);
				//未选择任何栏目时清除全部引用栏目id
				return ;
			}

			Channels channels = Channels.findByIds (loginUser, sChannelIds) ;
			// Ids that resolve to no visible channels leave existing employments untouched, unlike
			// the empty-string case above.
			if (null == channels || channels.size () == 0)
			{
				return ;
			}

			//判断选中重新引用的栏目中和原来引用的栏目ID进行对比，判断是否去除掉了新选择的栏目ID
			//取得原引用此栏目引用的所有栏目id
			String[] sLastEmployeChnlIds=null;
			// Returns "" when no channel uses the template, so the split is skipped and the list
			// of old ids stays empty.
			String sLastHasEmployeChnlIds = this.getAllEmployMentOfEmployee (template, 101);
			if(!sLastHasEmployeChnlIds.equals(""))
			{
				sLastEmployeChnlIds=sLastHasEmployeChnlIds.split(",");
			}
			
			ArrayList aLastEmployeChnlIds = new ArrayList();
			ArrayList aNewEmployeChnlIds = new ArrayList();
			if (sLastEmployeChnlIds != null)
			{
				for(int k=0;k<sLastEmployeChnlIds.length;k++)
				{
					aLastEmployeChnlIds.add(sLastEmployeChnlIds[k]);
				}
			}

			// Worked diff: with "5,7" stored and channels 7 and 9 selected, 9 gets the template, 7
			// is left as is, and the second loop clears 5.
			for (int i=0; i<channels.size (); i++)
			{
				Channel channel = (Channel) channels.getAt (i) ;
				int nChannelId = channel.getId () ;
				aNewEmployeChnlIds.add(String.valueOf(nChannelId));
				if (aLastEmployeChnlIds==null||!aLastEmployeChnlIds.contains(String.valueOf(nChannelId)))
				{
					// The channel's publish element of type 101 is what setDefaultTemplate assigns
					// the template to.
					IPublishElement chlFolder = PublishElementFactory.lookupElement (101, channel.getId ()) ;
					this.setDefaultTemplate (chlFolder, template);
				}
			}
			//应用将其移除栏目引用的栏目id的栏目
			for (int m=0;m<aLastEmployeChnlIds.size();m++)
			{
				if(!aNewEmployeChnlIds.contains(aLastEmployeChnlIds.get(m)))
				{
					// Stored entries are decimal strings built from int employer ids, so parsing
					// them back gives the same ids.
					int nChnlId=Integer.parseInt(String.valueOf(aLastEmployeChnlIds.get(m)));
					clearEmploymentOfChnlEmployer(nChnlId,template);
				}
			}
		}
		else
		{
			TemplateEmployMgrHelper.setOtherOutlinesOfChannels (_context, template);
		}
	}

	/**
	 * <pre>
	 * <b>功能:	</b>获取模版所有应用栏目的栏目ID号，以英文逗号分隔。
	 * <b>参数:	</b>
	 * 	模板对象
	 * <b>返回值:</b>
	 * 	模板所有应用栏目的栏目ID号，以英文逗号分隔。
	 * </pre>
	 */
	private String getAllEmployMentOfEmployee (Template _template, int _nEmployerType) throws WCMException
	{
		// Joins the employer ids of all default employments of this template by the given employer
		// type, matched on template type and id; ids 5 and 7 give "5,7", no rows give "", and only
		// a null template gives null.
		if (_template == null) return null;;
		String sWhere = "TEMPLATETYPE=? AND EMPLOYERTYPE=? AND TEMPLATEID=? AND ISDEFAULT=?" ;
		WCMFilter filter = new WCMFilter ("", sWhere, "") ;// PUB_TEMPLATEEMPLOY
		filter.addSearchValues (0,_template.getType ()) ;//按模板类型查找
		filter.addSearchValues (1,_nEmployerType) ;
		filter.addSearchValues (2,_template.getId ()) ;
		filter.addSearchValues (3,1) ;//按是否默认模版查找，1为默认模版。0为非应用模板
		TemplateEmploys employs = TemplateEmploys.openWCMObjs (ContextHelper.getLoginUser (), filter) ;
		String sHasEmployedChnlIds = "";
		for (int i=0; i<employs.size (); i++)
		{
			TemplateEmploy employ = (TemplateEmploy) employs.getAt (i) ;//循环出该模板所有应用栏目
			final int nChannelId = employ.getEmployerId () ;

			// A comma follows every id except the last, so the result never ends with one.
			if(i==employs.size ()-1)//不是最后一个元素的话，拼装的字符后面加上","
			{
				sHasEmployedChnlIds += nChannelId;
			}
			else
			{
				sHasEmployedChnlIds += nChannelId+",";
			}
			
		}
		return sHasEmployedChnlIds;
	}
	/**
	 * <pre>
	 * <b>功能：</b>清除模板于指定栏目的应用状态。
	 * <b>参数：</b>
	 * 	栏目ID,模板对象
	 * </pre>
	 */
	private void clearEmploymentOfChnlEmployer (int nChnlId, Template _template) throws WCMException
	{
		// Deletes the default employment of this template by a single channel; id 0 is treated as
		// no channel and does nothing.
		if (_template == null || nChnlId == 0) return;

		String sWhere = "TEMPLATETYPE=? AND EMPLOYERTYPE=? AND TEMPLATEID=? AND ISDEFAULT=? AND EMPLOYERID=?" ;
		WCMFilter filter = new WCMFilter ("", sWhere, "") ;// PUB_TEMPLATEEMPLOY
		filter.addSearchValues (0,_template.getType ()) ;//按模板类型查找
		filter.addSearchValues (1,101) ;
		filter.addSearchValues (2,_template.getId ()) ;
		filter.addSearchValues (3,1) ;//按是否默认模版查找，1为默认模版。0为非应用模板
		filter.addSearchValues (4,nChnlId) ;
		TemplateEmploys employs = TemplateEmploys.openWCMObjs (ContextHelper.getLoginUser (), filter) ;
		employs.removeAll (true) ;
	}
	/**
	 * <pre>
	 * <b>功能：</b>清除指定发布元素对本模板的应用状况。
	 * <b>参数：</b>
	 * 	模板对象，发布元素对象。
	 * <b>返回值：</b>清除的模板对该发布元素的应用数量。
	 * </pre>
	 */
	private int clearEmploymentOfEmployer (IPublishElement _employer, Template _template) throws WCMException
	{
		// Matches on the element's own id and type rather than on template type, so only this
		// element's default use of the template is removed; returns how many rows were found.
		if(_employer == null || _template == null) return 0 ;
		String sWhere = "EMPLOYERID=? AND EMPLOYERTYPE=? AND TEMPLATEID=? AND ISDEFAULT=?" ;
		WCMFilter filter = new WCMFilter ("", sWhere, "") ;// PUB_TEMPLATEEMPLOY
		filter.addSearchValues (0,_employer.getId ()) ;
		filter.addSearchValues (1,_employer.getType ()) ;
		filter.addSearchValues (2,_template.getId ()) ;
		filter.addSearchValues (3,1) ;//按是否默认模版查找
		TemplateEmploys employs = TemplateEmploys.openWCMObjs (ContextHelper.getLoginUser (), filter) ;
		int nRecord = employs.size () ;
		employs.removeAll (true) ;
		return nRecord;
	}

	/**
	 * <pre>
	 * <b>功能：</b>清除指定类型的发布元素对本模板的应用状况。
	 * <b>参数：</b>
	 * 	模板对象，发布元素类型。
	 * <b>返回值：</b>清除的模板应用数量。
	 * </pre>
	 */
	private int clearEmploymentOfEmployee (Template _template, int _nEmployerType) throws WCMException
	{
		// Removes default employments of the template by every employer of the given type and
		// returns the count seen before removal.
		if (_template == null) return 0;

		String sWhere = "TEMPLATETYPE=? AND EMPLOYERTYPE=? AND TEMPLATEID=? AND ISDEFAULT=?" ;
		WCMFilter filter = new WCMFilter ("", sWhere, "") ;// PUB_TEMPLATEEMPLOY
		filter.addSearchValues (0,_template.getType ()) ;//按模板类型查找
		filter.addSearchValues (1,_nEmployerType) ;
		filter.addSearchValues (2,_template.getId ()) ;
		filter.addSearchValues (3,1) ;//按是否默认模版查找，1为默认模版。0为非应用模板
		TemplateEmploys employs = TemplateEmploys.openWCMObjs (ContextHelper.getLoginUser (), filter) ;
		int nRecord = employs.size () ;
		employs.removeAll (true) ;
		return nRecord;
	}

	private void setDefaultTemplate (IPublishElement _publishElement, Template _template) throws Throwable
	{
		// Null inputs are ignored silently; missing permission, checked the same way as for the
		// site folder, throws.
		if (_publishElement == null || _template == null){ return ;}
		User loginUser = getLoginUser () ;
		if (!_publishElement.isCanDoSave (loginUser) 
				&& !AuthServer.hasRight (loginUser, _publishElement.getSubstance(), 9))
		{
			throw new WCMException (I18NMessage.get(TemplateServiceHelperProvider.class,"TemplateServiceHelperProvider.label5","您没有权限设置：") + 
					_publishElement.getInfo() + I18NMessage.get(TemplateServiceHelperProvider.class,"TemplateServiceHelperProvider.label6","的模板！")) ;
		}

		int nTemplateType = _template.getType();
		int nTemplateId = _template.getId () ;
		// For folders the template type picks the assignment: 1 sets the default outline, 2 the
		// detail template, 3 the detail template with an extra argument 3, and any other type
		// changes nothing; non-folder elements always get a detail template.
		if (_publishElement.isFolder ())
		{
			switch (nTemplateType)
			{
				case 1:
					m_oEmployMgr.setDefaultOutline ((IPublishFolder)_publishElement, nTemplateId);//设置默认大纲
					break;
				case 2:
					m_oEmployMgr.setDetailTemplate (_publishElement, nTemplateId, false); //设置详细页模板
					break;
				case 3:
					m_oEmployMgr.setDetailTemplate ((IPublishFolder) _publishElement, nTemplateId, false, 3); //设置有效页面元素
					break;
				default:					
			}
		}
		else
			m_oEmployMgr.setDetailTemplate (_publishElement, nTemplateId, false) ;
	}

	private User getLoginUser ()
	{
		return ContextHelper.getLoginUser () ;
	}

	private void validateRight (User _loginUser, IPublishFolder _folder, int _nRightIndex, String _sOperDesc) throws WCMException
	{
		// Walks up the folder chain until some folder grants the right; a folder with no parent,
		// or one that is its own parent, ends the walk with an exception naming the operation.
		if(AuthServer.hasRight (_loginUser, _folder.getSubstance (),_nRightIndex)) return ;
		IPublishFolder parent = _folder.getParent() ;
		if (null != parent && parent != _folder)
		{
			this.validateRight (_loginUser, parent, _nRightIndex, _sOperDesc) ;
		}
		else
		{
			throw new WCMException (I18NMessage.get(TemplateServiceHelperProvider.class,"TemplateServiceHelperProvider.label7","对不起，您[")
					 + _loginUser.getName () 
					+ I18NMessage.get(TemplateServiceHelperProvider.class,"TemplateServiceHelperProvider.label8","]没有权限执行") 
					+ _sOperDesc + "！") ;
		}
	}

	private void validateRight (User _loginUser, Template _template, int _nRightIndex, String _sOperDesc) throws WCMException
	{
		// The template's creator passes without a rights check; user names are compared
		// case-insensitively.
		if (_loginUser.getName().equalsIgnoreCase(_template.getCrUserName())) return;
		validateRight (_loginUser, _template.getFolder(), _nRightIndex, _sOperDesc) ;	
	}

	/**
	 * Required by IGlueServiceProvider and not used here: each of these returns 0 or null, or does
	 * nothing.
	 */
	public int save(MethodContext context) throws Throwable {return 0;}
	public void delete(MethodContext context) throws Throwable {}
	public Object findById(MethodContext context) throws Throwable {return null;}
	public Object findByIds(MethodContext context) throws Throwable {return null;}
	public Object query(MethodContext context) throws Throwable {return null;}
}
