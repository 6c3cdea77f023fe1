/*
 * Web-site operations for AJAX calls: each public method reads its parameters from a
 * MethodContext, gets the logged-in user through ContextHelper and checks administrator status or
 * a numeric right index with AuthServer. It then hands the work to the shared ChannelMgr or to
 * helpers built by DreamFactory (exporter, importer, intelligence manager, virtual-channel parser
 * and manager). Results go back as WebSite/WebSites objects, PageOperators, ids or JSON/XML
 * strings. Refusals and failures are thrown as exceptions whose text comes from I18NMessage keys.
 * The ChannelMgr built in the constructor is the only instance state, and delete, save,
 * changeOrder and the recycle-bin methods all reuse it.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.wcm.MyPlugin;
import com.calbedor.components.wcm.channel.IVChannelParser;
import com.calbedor.components.wcm.channel.VChannel;
import com.calbedor.components.wcm.channel.VChannelManager;
import com.calbedor.components.wcm.content.domain.ChannelExporter;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.domain.intelligence.IIntellMgr;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class WebSiteServiceProvider
  implements IGlueServiceProvider
{
  /**
   * Created once per provider from the factory id "ChannelMgr"; every save, delete, restore and
   * recycle-bin lookup in this class goes through this one instance.
   */
  private ChannelMgr m_oChannelMgr = null;

  public WebSiteServiceProvider()
  {
     this.m_oChannelMgr = ((ChannelMgr)DreamFactory.createObjectById("ChannelMgr"));
  }

  /**
   * Deletes the sites listed in ObjectIds. Drop defaults to false and is passed as is to
   * ChannelMgr.delete, while clearRecycle passes true for the same call.
   */
  public void delete(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     WebSites sites = WebSites.findByIds(loginUser, context.getObjectIds());
     boolean drop = context.getValue("Drop", false);
     // One right check covers the whole set with right index 2, so a single site without that
     // right rejects the request before anything is deleted; the message lists every requested id.
     if (!(AuthServer.hasRightInObjects(loginUser, sites, 2)))
     {
		WCMException exception = new WCMException(I18NMessage.get(WebSiteServiceProvider.class,
				"WebSiteServiceProvider.label1", "您没有权限删除这些栏目[ID=")
				+ sites.getIdListAsString() + "].");
			throw exception;
     }
     int size = sites.size();
     for (int i = 0; i < size; ++i)
     {
       WebSite site = (WebSite)sites.getAt(i);
       // Null entries in the loaded set are skipped rather than passed to ChannelMgr.
       if (site != null)
         this.m_oChannelMgr.delete(site, drop);
     }
  }

  /**
   * The site type comes from SiteType (default 0), unless SiblingSiteId is positive, in which case
   * that sibling's stored SiteType replaces it. For example, SiteType=0 with SiblingSiteId=5 whose
   * SiteType is 2 gives type 2, which then needs the video plugin. A missing sibling throws
   * through findSiteById.
   */
  public Object query(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     int siteType = context.getValue("SiteType", 0);

     int sSiblingSiteId = context.getValue("SiblingSiteId", 0);
     if (sSiblingSiteId > 0)
     {
       WebSite site = findSiteById(sSiblingSiteId);
       siteType = site.getPropertyAsInt("SiteType", 0);
     }

     validatePluginRight(siteType);

     WCMFilter f = context.getExtraWCMFilter();
     boolean forIndividual = context.getValue("forIndividual", true);

     // The per-user site customization is read from the HTTP session; without a request an empty
     // Hashtable is used instead, and the session attribute may itself be absent.
     Hashtable customSite = null;
     HttpServletRequest request = context.getServiceContext().getRequest();
     if (request != null) {
       customSite = (Hashtable)request.getSession().getAttribute("customSite");
     }
     else {
       customSite = new Hashtable();
     }
     return WebSiteHelper.getWebSitesByTypeWithIndividual(loginUser, siteType, f, customSite, forIndividual);
  }

  /**
   * Only types 1, 2 and 4 are gated, each on a different plugin switch; every other type,
   * including 0, passes. Failures are plain Exception, not WCMException.
   */
  private void validatePluginRight(int type) throws Exception {
    switch (type) {
    case 1:
      if (!(PluginConfig.isStartPhoto())) {
        throw new Exception(I18NMessage.get(WebSiteServiceProvider.class, "WebSiteServiceProvider.label2", "您没有购买图片选件！"));
      }
      break;
    case 2:
      if (!(PluginConfig.isStartVideo())) {
        Exception ex = new Exception(I18NMessage.get(WebSiteServiceProvider.class, "WebSiteServiceProvider.label2", "您没有购买图片选件！"));
        throw ex;
      }
      break;
    case 4:
      // Type 4 depends on bit index 2 of the plugin code, read through CMyBitsValue.
      CMyBitsValue bits = new CMyBitsValue(MyPlugin.getPluginCode());
      if (!(bits.getBit(2)))
      {
		Exception ex = new Exception(I18NMessage.get(WebSiteServiceProvider.class,
				"WebSiteServiceProvider.label3", "您没有购买元数据管理选件！"));
			throw ex;
      }
      break;
    default:
      break;
    }
  }

  /**
   * ObjectId 0 means create, which is limited to administrators. Any other id must name an
   * existing site, the user needs right index 1 on it, and validCanEditAndLock runs before any
   * property is applied. The returned id is read after ChannelMgr.save, so for a new site it is
   * the id given on save.
   */
  public int save(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     WebSite tempSite = null;
     int sId = context.getObjectId();
     if (sId == 0)
     {
       tempSite = new WebSite();

       if (!(loginUser.isAdministrator()))
       {
	 WCMException exception = new WCMException( I18NMessage.get(
							WebSiteServiceProvider.class, "WebSiteServiceProvider.label4",
							"您不是系统管理员，不能创建站点！"));

         throw exception;
       }
     }
     else
     {
       tempSite = WebSite.findById(sId);
       if (tempSite == null)
       {
	 WCMException exception = new WCMException(I18NMessage.get(WebSiteServiceProvider.class,
							"WebSiteServiceProvider.label5", "指定的站点不存在![ObjectId=") + context.getObjectId() + "]");

         throw exception;
       }
       if (!(AuthServer.hasRight(loginUser, tempSite, 1)))
       {

	 WCMException exception = new WCMException(I18NMessage.get(WebSiteServiceProvider.class,
				"WebSiteServiceProvider.label6", "您没有修改站点![") + tempSite +"]");
         throw exception;
       }
       tempSite.validCanEditAndLock(loginUser);
     }

     String[] props = { "ObjectId" };
     tempSite = ((WebSite)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context, tempSite, props));

     // Checked after the request properties are copied, so the submitted type is validated rather
     // than the stored one, and an unlicensed type stops the call before ChannelMgr.save.
     validatePluginRight(tempSite.getType());

     this.m_oChannelMgr.save(tempSite);

     return tempSite.getId();
  }

  /**
   * ObjectId 0 returns a fresh unsaved WebSite with no right check. Otherwise the site must exist
   * (error code 200006) and the user needs right index 64, or the call throws.
   */
  public Object findById(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     if (context.getObjectId() == 0)
     {
       return new WebSite();
     }

     WebSite site = WebSite.findById(context.getObjectId());
     if (site == null)
     {
       throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[] { String.valueOf(context.getObjectId()), WCMTypes.getLowerObjName(103)}));

     }

     if (!(AuthServer.hasRight(loginUser, site, 64)))
     {
       WCMException exception = new WCMException(I18NMessage.get(
							WebSiteServiceProvider.class, "WebSiteServiceProvider.label21",
							"您[")+loginUser.getName() +
							I18NMessage.get(WebSiteServiceProvider.class,
								"WebSiteServiceProvider.label32",
								"]没有权限访问站点[Id=") + site.getId()+"]!");
       throw exception;
     }
     return site;
  }

  /**
   * Hands the user and the id list to WebSites.findByIds and adds no right check of its own.
   */
  public Object findByIds(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();

     return WebSites.findByIds(loginUser, context.getObjectIds());
  }

  /**
   * A positive ObjectId wins and yields single-site operators. Otherwise ObjectIds is used: one
   * match is treated as a single "website", several as "websites", and none throws. For example,
   * ObjectIds="3,7" with both found gives the "websites" operators. With neither parameter the
   * call throws the unsupported-operation error.
   */
  public PageOperators getOperators(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     int sId = context.getObjectId();
     if (sId > 0)
       return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser,"website", findSiteById(sId));
     String sIds = context.getObjectIds();
     if ((sIds != null) && (sIds.length() > 0))
     {
       WebSites objs = WebSites.findByIds(loginUser, sIds);
       if (objs.isEmpty())
       {
		WCMException exception = new WCMException(I18NMessage.get(
								WebSiteServiceProvider.class, "WebSiteServiceProvider.label7",
								"没有找到指定的站点[ObjectIds=") + sIds
			+ "].");
         throw exception;
       }

       if (objs.size() == 1)
       {
         CMSObj obj = (CMSObj)objs.getAt(0);
         return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser,"website", obj);
       }
       return PageOperatorsForServiceHelper.makeCMSBaseObjsOpertators(loginUser, "websites", objs);
    }

    throw new WCMException(I18NMessage.get(WebSiteServiceProvider.class,
				"WebSiteServiceProvider.label8", "不支持的操作获取方式！"));
  }

  /**
   * Only the single-id form is accepted here, with the "documentInWebsite" operator key; there is
   * no ObjectIds fallback.
   */
  public PageOperators getDocumentOperators(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     int sId = context.getObjectId();
     if (sId > 0)
       return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "documentInWebsite", findSiteById(sId));

    throw new WCMException(I18NMessage.get(WebSiteServiceProvider.class,
				"WebSiteServiceProvider.label8", "不支持的操作获取方式！"));
  }

  /**
   * Same single-id pattern as getDocumentOperators, using the "WebSiteHost" operator key.
   */
  public PageOperators getOperatorsInSite(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     int sId = context.getObjectId();
     if (sId > 0)
       return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "WebSiteHost", findSiteById(sId));

    throw new WCMException(I18NMessage.get(WebSiteServiceProvider.class,
				"WebSiteServiceProvider.label8", "不支持的操作获取方式！"));
  }

  /**
   * Non-administrators get an empty PageOperators instead of an exception; administrators get the
   * "WebSiteRoot" operators with no target object.
   */
  public PageOperators getOperatorsInSiteRoot()
    throws Throwable
  {
     User loginUser = getLoginUser();
     if (!(loginUser.isAdministrator())) return new PageOperators(null);
     return PageOperatorsForServiceHelper.makeCMSObjOpertators(loginUser, "WebSiteRoot", null);
  }

  /**
   * Marks the response as JSON and wraps a two-key map under WEBSITEROOT. "right" holds the
   * administrator right values, or "0" for anyone else, and "desc" holds the type label for
   * ObjectId. For a non-administrator and ObjectId 1 this gives right "0" and the type-1 label.
   */
  public String findSiteTypeDesc(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     HashMap o = new HashMap(2);

     String right = (loginUser.isAdministrator())
       ? RightValue.getAdministratorValues()
       : "0";

     o.put("right", right);
     o.put("desc", findSiteTypeDesc(context.getObjectId()));

     context.setReturnJSON(true);
    return ("{\nWEBSITEROOT:" + JSONHelper.toSimpleJSON(o, 1) + "\n}");
  }

  /**
   * Maps a site type to its localized label using the same type codes as validatePluginRight.
   * Types 0 and any unknown value share label9, so type 3 gets the same text as type 0.
   */
  public static String findSiteTypeDesc(int type) throws Throwable
  {
    String desc = null;
    switch (type)
    {
    case 0:
		desc = I18NMessage.get(WebSiteServiceProvider.class, "WebSiteServiceProvider.label9", "文字库");
      break;
    case 1:
		desc = I18NMessage.get(WebSiteServiceProvider.class, "WebSiteServiceProvider.label10", "图片库");
      break;
    case 2:
		desc = I18NMessage.get(WebSiteServiceProvider.class, "WebSiteServiceProvider.label11", "视频库");
      break;
    case 4:
		desc = I18NMessage.get(WebSiteServiceProvider.class, "WebSiteServiceProvider.label12", "资源库");
      break;
    default:
		desc = I18NMessage.get(WebSiteServiceProvider.class, "WebSiteServiceProvider.label9", "文字库");

    }

    return desc;
  }

  /**
   * Unlike delete, sites lacking right index 1 are removed from the set without an error, and
   * administrators keep all of them. ContainsChildren and ContainsRelated both default to true.
   * The content type is set to HTML before the exporter's string is returned.
   */
  public String export(MethodContext context) throws Throwable
  {
     User loginUser = getLoginUser();
     WebSites sites = WebSites.findByIds(loginUser, context.getObjectIds());
     boolean needSubObjs = context.getValue("ContainsChildren", true);
     boolean containsRelated = context.getValue("ContainsRelated", true);


     // Mutates the loaded set in place, so the exporter only ever sees what survives the filter.
     removeNoRightSite(loginUser, sites, 1);

     ChannelExporter exporter = (ChannelExporter)DreamFactory.createObjectById("ChannelExporter");

     context.setContentTypeIsHTML();
    return exporter.export(sites, needSubObjs, containsRelated);
  }

  /**
   * Both uploaded file paths are validated before the administrator check. A WCMException from the
   * importer is wrapped with code 1100 and the import-failed message; other throwables propagate
   * unchanged.
   */
  public String importSites(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     String sXMLFilePath = context.getValue("ImportFile");
     WCMAJAXServiceHelper.validateFile(sXMLFilePath);

     String sXSLTFilePath = context.getValue("ImportXSLFile");
    WCMAJAXServiceHelper.validateFile(sXSLTFilePath);

     if (!(loginUser.isAdministrator()))
     {
		WCMException exception = new WCMException(I18NMessage.get(
									WebSiteServiceProvider.class, "WebSiteServiceProvider.label13",
									"对不起，您[") + loginUser.getName()
				+ I18NMessage.get(WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label14",
									"]不是管理员，没有权限导入站点！"));

       throw exception;
     }

     ChannelImporter importer = (ChannelImporter)DreamFactory.createObjectById("ChannelImporter");
     try
     {
       Reports result = importer.importFromFile(sXMLFilePath, sXSLTFilePath, null);

       return result.toJSONXML();
    }
    catch (WCMException e) {
		WCMException wcme = new WCMException(1100,
				I18NMessage.get(WebSiteServiceProvider.class, "WebSiteServiceProvider.label15", "导入站点失败!"), e);
      throw wcme;
    }
  }

  /**
   * Copies a site by exporting SrcSiteId with children always included and ContainsRelated as
   * given (default true), then importing that export with no XSLT file. A missing source site
   * throws before the administrator check is reached.
   */
  public String createFrom(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     int srcSiteId = context.getValue("SrcSiteId", 0);
     boolean containsRelated = context.getValue("ContainsRelated", true);
     WebSite srcSite = findSiteById(srcSiteId);
     if (!(loginUser.isAdministrator()))
     {
		WCMException exception = new WCMException(I18NMessage.get( WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label13", "对不起，您[") +loginUser.getName()
				+ I18NMessage.get(WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label16",
									"]不是管理员，没有权限创建站点！"));

       throw exception;
     }

     ChannelExporter exporter = (ChannelExporter)DreamFactory.createObjectById("ChannelExporter");
     ChannelImporter importer = (ChannelImporter)DreamFactory.createObjectById("ChannelImporter");
     // Replaced by the importer's result on success; the empty report only remains if the import
     // throws, and that path rethrows anyway.
     Reports result = new Reports("");
     try
     {
      String sExportFile = exporter.export(srcSite, true,
			containsRelated);
       result = importer.importFromFile(sExportFile, null, null);

       result.setTitle(I18NMessage.get(WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label17", "类似创建站点"));

       // With at least one success, the first result id is looked up to name the new site in the
       // first success report's title; otherwise the first failed report gets the failure title.
       int[] ids = result.getResultIds();
       Report report = null;
       List successList = result.getSucessedReporter();
       if (!(successList.isEmpty())) {
         report = (Report)successList.get(0);
         Object[] params = { WebSite.findById(ids[0]) };
         report.setRportTitle(CMyString.format(
									I18NMessage.get(WebSiteServiceProvider.class,
											"WebSiteServiceProvider.label18",
											"成功创建站点[{0}]!"), params));
      } else {
         report = result.getFailedReporterAt(0);
         report.setRportTitle(I18NMessage.get(WebSiteServiceProvider.class,
										"WebSiteServiceProvider.label19",
										"创建站点失败!"));
       }
    }
	catch (WCMException e) {
		WCMException wcme = new WCMException(1100,
				I18NMessage.get(WebSiteServiceProvider.class, "WebSiteServiceProvider.label20",
									"类似创建栏目失败!"), e);
       throw wcme;
     }
     return result.toJSONXML();
  }

  /**
   * Administrator only. The four request strings go straight to IIntellMgr.createNewSiteFrom, and
   * the first resulting id is returned.
   */
  public int autoCreate(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     String sType = context.getValue("SiteKind");
     String sStyle = context.getValue("SiteStyle");
     String sName = context.getValue("SiteName");
     String sDescription = context.getValue("SiteDesc");
     if (!(loginUser.isAdministrator()))
     {
		WCMException exception = new WCMException(I18NMessage.get(WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label21", "您[")
				+ loginUser.getName()
				+ I18NMessage.get(WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label22",
									"]不是管理员，不能创建站点！"));

      throw exception;
    }

     IIntellMgr mgr = (IIntellMgr)DreamFactory.createObjectById("IIntellMgr");
     Reports reports = mgr.createNewSiteFrom(sType, sStyle, sName, sDescription);

     int[] ids = reports.getResultIds();
     // An empty or null id list is reported with java.lang.Error, so callers that catch only
     // Exception will not catch this case.
     if ((ids == null) || (ids.length == 0))
     {
		Error error = new Error(I18NMessage.get(WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label23",
									"新建站点超出当前注册码限制，如需增加，请与Acme公司联系，感谢您使用Acme产品！"));

       throw error;
     }
     return ids[0];
  }

  /**
   * Moves SrcSiteId to the position of DstSiteId. The source must exist and the destination is
   * loaded only when its id is positive. The user needs right index 1 on the source, and the
   * source must be editable by the user.
   */
  public void changeOrder(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     int id = context.getValue("SrcSiteId", 0);
     WebSite srcSite = findSiteById(id);

     int afterId = context.getValue("DstSiteId", 0);
     WebSite afterObj = null;
     if (afterId > 0)
       afterObj = findSiteById(afterId);

     if (!(AuthServer.hasRight(loginUser, srcSite, 1)))
     {
		WCMException exception = new WCMException(I18NMessage.get(WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label13", "对不起，您[")
				+ loginUser.getName()
				+ I18NMessage.get(WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label24", "]没有权限改变栏目[")
				+ srcSite.getName()
				+ I18NMessage.get(WebSiteServiceProvider.class,
											"WebSiteServiceProvider.label25", "]的顺序！"));

      throw exception;
    }
    if (!(srcSite.canEdit(loginUser)))
    {
		WCMException exception = new WCMException(srcSite
				+ I18NMessage.get(WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label26", "已经被[")
				+ srcSite.getLockerUserName()
				+ I18NMessage.get(WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label27", "]锁定，您不能做任何移动操作！"));

       throw exception;
     }

     // Without a destination the order is set to -1; otherwise the source takes the destination's
     // current order value, and ChannelMgr.save applies the change. For example, DstSiteId=0 gives
     // setOrder(-1).
     srcSite.setOrder(afterObj == null ? -1 : afterObj.getOrder());
     this.m_oChannelMgr.save(srcSite);
  }

  /**
   * Lists recycled sites matching the request's query filter. A SiteType of 0 or more adds a
   * "SiteType=n" condition, while the default -1 leaves the type open.
   */
  public WebSites getRecycleSites(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     WCMFilter filter = new WCMFilter(context.getQueryFilter());
     if (filter == null) filter = new WCMFilter();

     int type = context.getValue("SiteType", -1);
     if (type >= 0)
     {
       String temp = "SiteType="+type;
       WCMFilter ex = new WCMFilter(null, temp, null);
       filter.mergeWith(ex);
     }
     WebSites result = this.m_oChannelMgr.getRecycleSites(filter);
     if (loginUser.isAdministrator()) {
       return result;
     }
     // Non-administrators lose null entries and sites without right index 2. Iterating from the
     // end keeps removeAt from shifting entries that have not been visited yet.
     int i = result.size() - 1;
     for (; i >= 0; --i) {
       WebSite nSite = (WebSite)result.getAt(i);
       if ((nSite == null) || (!(AuthServer.hasRight(loginUser, nSite, 2))))
         result.removeAt(i, false);
     }
     return result;
  }

  /**
   * RestoreAll takes every recycled site matching the query filter; otherwise the ObjectIds list
   * is used. An empty set throws with code 200006. Sites without right index 2 are skipped
   * silently, so a partial restore reports no error.
   */
  public void restoreSites(MethodContext context)
    throws Throwable
  {
     User loginUser = getLoginUser();
     boolean restoreAll = context.getValue("RestoreAll", false);
     WebSites objs = null;
     if (restoreAll) {
       WCMFilter filter = new WCMFilter(context.getQueryFilter());
       objs = this.m_oChannelMgr.getRecycleSites(filter);
     } else {
       objs = WebSites.findByIds(loginUser, context.getObjectIds());
     }
     if (objs.size() == 0)
     {
       WCMException exception = new WCMException(200006,
					I18NMessage.get(WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label29",
									"站点回收站中没有任何可以还原的站点！"));

       throw exception;
     }

     int size = objs.size();
     for (int i = 0; i < size; ++i)
     {
       WebSite site = (WebSite)objs.getAt(i);
       if ((site == null) || (!(AuthServer.hasRight(loginUser, site, 2))))
         continue;
       this.m_oChannelMgr.restore(site);
     }
  }

  /**
   * Permanently deletes (drop=true) every recycled site on which the user has right index 2. The
   * null filter selects the whole recycle bin, and an empty bin throws. Sites without the right
   * are skipped silently.
   */
  public void clearRecycle()
    throws Throwable
  {
     User loginUser = getLoginUser();
     WebSites objs = this.m_oChannelMgr.getRecycleSites(null);
     if (objs.size() == 0)
     {
		WCMException exception = new WCMException(I18NMessage.get( WebSiteServiceProvider.class,
									"WebSiteServiceProvider.label30",
									"站点回收站中没有任何可以删除的站点！"));

       throw exception;
     }
     int size = objs.size();
     for (int i = 0; i < size; ++i)
     {
       WebSite site = (WebSite)objs.getAt(i);
       if ((site == null) || (!(AuthServer.hasRight(loginUser, site, 2))))
         continue;
       this.m_oChannelMgr.delete(site, true);
     }
  }

  /**
   * Binds SiteName and ObjectId to the two placeholders, so the site being edited is excluded from
   * the match, and a new site (id 0) is compared against all sites. A positive SiteId from the
   * query means another site already uses exactly this name.
   */
  public boolean existsSimilarName(MethodContext context)
    throws Throwable
  {
     WCMFilter filter = new WCMFilter("WCMWEBSITE", "SiteName=? and SiteId<>?", "", "SiteId");
     filter.addSearchValues(0, context.getValue("SiteName"));
     filter.addSearchValues(1, context.getObjectId());
    return DBManager.getDBManager().sqlExecuteIntQuery(filter) > 0;
  }

  /**
   * Looks for another site whose publish configuration (FolderType 103) has the same DataPath. If
   * one is found it returns "description-id", for example "News-12". If none is found, or the
   * found site can no longer be loaded, it returns an empty string.
   */
  public Object existsSimilarDataPath(MethodContext context) throws Throwable
  {
     WCMFilter filter = new WCMFilter("WCMWEBSITE", "SiteId<>?and exists(select FolderId from WCMFolderPublishConfig where FolderType=103 and FolderId=WCMWebSite.SiteId and DataPath=?)", "", "SiteId");
     filter.addSearchValues(context.getObjectId());
     filter.addSearchValues(context.getValue("DataPath"));
    int siteId = DBManager.getDBManager().sqlExecuteIntQuery(filter);
     if (siteId > 0) {
       WebSite site = WebSite.findById(siteId);
       if (site == null) return "";
       return site.getDesc() + "-" + site.getId();
    }
	return "";
  }

  /**
   * Shared lookup that turns a missing site into a WCMException with code 200006 and the standard
   * not-found message.
   */
  private WebSite findSiteById(int siteId)
    throws WCMException
  {
     WebSite site = WebSite.findById(siteId);
    if (site == null) {
      throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[] { String.valueOf(siteId), WCMTypes.getLowerObjName(103) }));

    }

     return site;
  }

  private User getLoginUser()
  {
    return ContextHelper.getLoginUser();
  }

  /**
   * Removes, in place, sites on which a non-administrator lacks the given right, iterating
   * backwards for the same index-shift reason as getRecycleSites. Null entries are left in the
   * set.
   */
  private void removeNoRightSite(User loginUser, WebSites sites, int rightIndex) throws WCMException
  {
    if (loginUser.isAdministrator()) {
       return;
     }
    int i = sites.size() - 1;
    for (; i >= 0; --i) {
       WebSite site = (WebSite)sites.getAt(i);
       if ((site == null) || (AuthServer.hasRight(loginUser, site, rightIndex)))
         continue;
       sites.removeAt(i, false);
    }
  }

  /**
   * Administrator only; the type from SiteType must pass the plugin check. The ImportFile name is
   * mapped to a real path by prefixing FilesMan's directory, parsed into a VChannel template and
   * saved into a WCMSystemObject container of that type. Needs a live HTTP request for its URL.
   */
  public void createFromFile(MethodContext context)
    throws Exception
  {
    User user = getLoginUser();
    if (!(user.isAdministrator()))
    {
		WCMException exception = new WCMException(I18NMessage.get(WebSiteServiceProvider.class,
							"WebSiteServiceProvider.label4", "您不是系统管理员，不能创建站点！"));
       throw exception;
    }
    int type = context.getValue("SiteType", 0);

    validatePluginRight(type);
     String importfileName = context.getValue("ImportFile");
    String realPath = FilesMan.getFilesMan().mapFilePath(importfileName,
			0)	+ importfileName;

    WCMSystemObject container = new WCMSystemObject(type);
    IVChannelParser parser = (IVChannelParser)DreamFactory.createObjectById("IVChannelParser");

    VChannel template = parser.parse(realPath);
    VChannelManager vManager = (VChannelManager)DreamFactory.createObjectById("VChannelManager");
    StringBuffer url = context.getServiceContext().getRequest().getRequestURL();

    // strip the request URI so that only the server root of the URL remains
    url.replace(url.indexOf(context.getServiceContext()
				.getRequest().getRequestURI()),
			url.length(), "");

    // The server root is stored in ContextParameters before vManager.save so that it is already
    // set during the save; get1 is called once the save returns.
    ContextParameters.set1(url.toString());
    vManager.save(container, template);
     ContextParameters.get1();
  }

  /**
   * RightIndex defaults to 7 and is passed on as is. A "Status>=0" condition is merged with the
   * request's extra filter. forIndividual defaults to false here, unlike query's default of true.
   * Unlike query, this reads the session with no null-request fallback.
   */
  public WebSites getSitesForCurrUser(MethodContext context) throws WCMException
  {
     User loginUser = ContextHelper.getLoginUser();

     int rightIndex = context.getValue("RightIndex", 7);
     WCMFilter f = context.getExtraWCMFilter();
     WCMFilter qf = new WCMFilter("", "Status>=0", "");
     qf.mergeWith(f);
     boolean forIndividual = context.getValue("forIndividual", false);
     return WebSiteHelper.getWebSitesByRightIndex(loginUser, rightIndex, qf, (Hashtable)context.getServiceContext().getRequest().getSession().getAttribute("customSite"), forIndividual);
  }
}
