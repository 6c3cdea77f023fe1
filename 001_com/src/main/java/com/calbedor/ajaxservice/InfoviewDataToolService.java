/*
 * Upgrades stored form (info view) data in stages that are called as service methods.
 * adapterHistory runs the first stage in a fixed order: it resaves every info view through the
 * info view service, renames ARCHIVESERIAL and POSITIONCODE to DOCNO and RANDOMSERIAL in view and
 * channel field lists, and copies DocFlag from WCMDocument into WCMChnlDoc. autoCreateHistoryDocs
 * is the second stage: it selects documents with docflag>0, limited by channels, sites or an info
 * view, and saves their form data through a store server that is created on first use. A failure
 * on one item is logged, and the loop goes on to the next.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.components.infoview.db.InfoViewDBStoreServer;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewEmploy;
import com.calbedor.components.infoview.persistent.InfoViewEmploys;
import com.calbedor.components.infoview.persistent.InfoViews;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.IInfoViewService;
import com.calbedor.service.ServiceHelper;
import com.calbedor.service.impl.InfoViewService;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

public class InfoviewDataToolService implements ISelfDefinedServiceProvider {

	private static Logger logger = Logger
			.getLogger(InfoviewDataToolService.class);

	/**
	 * Created in the constructor and used only by rebuildAllInfoViews to save each view.
	 */
	IInfoViewService m_oInfoviewService = null;
	/**
	 * Stays null until getInfoViewDBStoreServer first runs, which then caches the server here for
	 * every later document.
	 */
	private InfoViewDBStoreServer m_oInfoViewDBStoreServer = null;

	public InfoviewDataToolService() {
		m_oInfoviewService = new InfoViewService();
	}

	/**
	 * The channel outline step runs after the view rebuild and renaming. Its DB field names are
	 * computed from each channel's InfoView, so the views are saved first. The DocFlag copy runs
	 * last.
	 */
	public void adapterHistory(MethodContext _context) throws WCMException {
		System.out.println(I18NMessage.get(InfoviewDataToolService.class,
				"InfoviewDataToolService.label1", "表单升级操作第一步开始."));
		rebuildAllInfoViews(_context);
		renderAllInfoViewSearchOutlineFields(_context);
		renderAllChannelOutlineFields(_context);
		syncChnlDocFlag(_context);
		System.out.println(I18NMessage.get(InfoviewDataToolService.class,
				"InfoviewDataToolService.label2", "表单升级操作第一步成功."));
	}

	public void syncChnlDocFlag(MethodContext _context) throws WCMException {
		logger.info(I18NMessage.get(InfoviewDataToolService.class,
				"InfoviewDataToolService.label3", "同步文档的DocFlag到ChnlDoc表中."));
		// There is no outer WHERE, so every WCMChnlDoc row is written. In SQL, a scalar subquery
		// that finds no row yields NULL, so rows whose document has DocFlag<=0 or no longer exists
		// get DocFlag NULL.
		String sExecSql = "update WCMChnlDoc set DocFlag=(select DocFlag from WCMDocument where DocFlag>0  and DocId=WCMChnlDoc.DocId)";
		DBManager.getDBManager().sqlExecuteUpdate(new String[] { sExecSql });
	}

	public void autoCreateHistoryDocs(MethodContext _context)
			throws WCMException {
		System.out.println(I18NMessage.get(InfoviewDataToolService.class,
				"InfoviewDataToolService.label4", "表单升级操作第二步开始."));
		logger.info(I18NMessage.get(InfoviewDataToolService.class,
				"InfoviewDataToolService.label5",
				"遍历docflag>0的文档列表，保存相关的字段，生成新的表单数据."));
		User loginUser = getLoginUser();
		WCMFilter filter = new WCMFilter();
		// ChannelIds is read with ChannelId passed as the fallback value; SiteIds and SiteId
		// follow the same pattern below.
		String sChannelIds = CMyString.showNull(
				_context.getValue("ChannelIds"), _context.getValue("ChannelId"));
		String sSiteIds = CMyString.showNull(_context.getValue("SiteIds"),
				_context.getValue("SiteId"));
		// The scope is chosen by precedence: explicit channel ids first, then site ids, then an
		// InfoViewId. EmployerType=101 limits the employ query to one kind of employer. If none of
		// these is given, no channel condition is added, and every document with docflag>0 is
		// processed.
		if (sChannelIds == null || sChannelIds.length() <= 0) {
			if (sSiteIds != null && sSiteIds.length() > 0) {
				// Site ids come from the request and are put straight into the SQL text, so they
				// are checked before the query is built.
				checkIdList(sSiteIds);
				Channels oChannels = new Channels(loginUser);
				oChannels.open(new WCMFilter("", "siteid in(" + sSiteIds + ")",
						"", "CHANNELID"));
				sChannelIds = oChannels.getIdListAsString();
			} else {
				int nInfoViewId = _context.getValue("InfoViewId", 0);
				if (nInfoViewId != 0) {
					InfoViewEmploys oInfoViewEmploys = new InfoViewEmploys(
							loginUser);
					oInfoViewEmploys
							.open(new WCMFilter("", "InfoViewID="
									+ nInfoViewId + " and EmployerType=101", "",
									"EmployerID"));
					sChannelIds = oInfoViewEmploys.getIdListAsString();
				}
			}
		}
		// This check covers ids from any of the three sources. An empty list from a site with no
		// channels skips the channel filter.
		if (!CMyString.isEmpty(sChannelIds)) {
			checkIdList(sChannelIds);
			filter.setWhere("docchannel in(" + sChannelIds + ")");
		}
		// For example, ChannelIds "3,5" gives the condition docchannel in(3,5) merged with
		// docflag>0.
		filter.mergeWith(new WCMFilter("", "docflag>0", ""));
		Documents oDocuments = new Documents(loginUser);
		oDocuments.open(filter);
		for (int i = 0; i < oDocuments.size(); i++) {
			// Declared outside the try so the catch can log it. It stays 0 if the failure happens
			// before the id is read.
			int nDocumentId = 0;
			try {
				Document oDocument = (Document) oDocuments.getAt(i);
				if (oDocument != null) {
					nDocumentId = oDocument.getId();
					// The document's flag is passed along with the document. A missing store
					// server throws WCMException here, which the catch below handles, so that
					// error is logged once per document and not once overall.
					getInfoViewDBStoreServer().saveInfoViewData(
							oDocument.getFlag(), oDocument);
					logger.info(I18NMessage.get(InfoviewDataToolService.class,
							"InfoviewDataToolService.label6",
							"成功为文档[")
							+ oDocument
							+ I18NMessage.get(InfoviewDataToolService.class,
									"InfoviewDataToolService.label7",
									"]创建/更新元数据."));
				}
			} catch (WCMException ex) {
				logger.info(
						I18NMessage.get(InfoviewDataToolService.class,
								"InfoviewDataToolService.label8",
								"为文档[")
								+ nDocumentId
								+ I18NMessage
										.get(InfoviewDataToolService.class,
												"InfoviewDataToolService.label9",
												"]创建/更新元数据出错."), ex);
			}
		}
		logger.info(I18NMessage.get(InfoviewDataToolService.class,
				"InfoviewDataToolService.label10", "表单升级操作第二步成功."));
	}

	// Only comma-separated numeric ids may be put into the SQL where clause
	private void checkIdList(String _sIds) throws WCMException {
		// Accepts optional whitespace, optional minus signs and single commas. " 1, -2,30 "
		// passes, while "1,,2", "1;x" and an empty string throw.
		if (!_sIds.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*")) {
			throw new WCMException("Invalid id list: " + _sIds);
		}
	}

	private InfoViewDBStoreServer getInfoViewDBStoreServer()
			throws WCMException {
		// DreamFactory builds the server on the first call. The second null check turns a failed
		// lookup into a WCMException with a readable message.
		if (m_oInfoViewDBStoreServer == null)
			m_oInfoViewDBStoreServer = (InfoViewDBStoreServer) DreamFactory
					.createObjectById("InfoViewDBStoreServer");
		if (m_oInfoViewDBStoreServer == null)
			throw new WCMException(
					I18NMessage
							.get(InfoviewDataToolService.class,
									"InfoviewDataToolService.label11",
									"对不起，无法找到稀疏数据应用！请检查您的WCM！"));
		return m_oInfoViewDBStoreServer;
	}

	public void renderAllChannelOutlineFields(MethodContext _context)
			throws WCMException {
		logger.info(I18NMessage.get(InfoviewDataToolService.class,
				"InfoviewDataToolService.label12", "替换栏目的检索字段，自动生成相应的DB字段."));
		// Passing a null filter loads every InfoViewEmploy, and only those whose employer is a
		// Channel with a non-null view are changed.
		InfoViewEmploys oInfoViewEmploys = new InfoViewEmploys(getLoginUser());
		oInfoViewEmploys.open(null);
		for (int i = 0; i < oInfoViewEmploys.size(); i++) {
			int nChannelId = 0;
			try {
				InfoViewEmploy oInfoViewEmploy = (InfoViewEmploy) oInfoViewEmploys
						.getAt(i);
				CMSObj oCMsObj = oInfoViewEmploy.getEmployer();
				InfoView oInfoView = oInfoViewEmploy.getInfoView();
				if (oInfoView != null && oCMsObj instanceof Channel) {
					Channel oChannel = (Channel) oCMsObj;
					nChannelId = oChannel.getId();
					logger.info(I18NMessage
							.get(InfoviewDataToolService.class,
									"InfoviewDataToolService.label13",
									"替换栏目的概览字段[channelid=")
							+ nChannelId + "].");
					String sOutlineFields = oChannel.getOutlineFields();
					if (!CMyString.isEmpty(sOutlineFields)) {
						String[] arrOutlineFields = sOutlineFields.split(",");
						for (int j = 0; j < arrOutlineFields.length; j++) {
							// The comparison uses the trimmed entry, but only a replaced entry
							// loses its surrounding spaces. For example, "TITLE, ARCHIVESERIAL"
							// becomes "TITLE,DOCNO". The second test also sees the already
							// replaced value, and "DOCNO" never matches it.
							if (arrOutlineFields[j].trim().equalsIgnoreCase(
									"ARCHIVESERIAL"))
								arrOutlineFields[j] = "DOCNO";
							if (arrOutlineFields[j].trim().equalsIgnoreCase(
									"POSITIONCODE"))
								arrOutlineFields[j] = "RANDOMSERIAL";
						}
						sOutlineFields = CMyString.join(arrOutlineFields, ",");
						oChannel.setOutlineFields(sOutlineFields);
						// OutlineDBFields is recomputed from the renamed list through the
						// channel's InfoView, so the stored DB field names match the new field
						// names.
						oChannel.setProperty("OutlineDBFields", InfoViewHelper
								.getDBFieldsByFields(oInfoView, sOutlineFields,
										true));
						// The channel is saved through the channel service only when it had
						// outline fields. Channels with an empty list are left untouched.
						ServiceHelper.createChannelService().save(oChannel);
					}
				}
			} catch (WCMException ex) {
				logger.error(
						I18NMessage
								.get(InfoviewDataToolService.class,
										"InfoviewDataToolService.label13",
										"替换栏目的概览字段[channelid=")
								+ nChannelId
								+ I18NMessage
										.get(InfoviewDataToolService.class,
												"InfoviewDataToolService.label14",
												"]时出错"), ex);
			}
		}
	}

	/**
	 * Applies the same renaming as the channel step to both the outline list and the search list
	 * of each view.
	 */
	public void renderAllInfoViewSearchOutlineFields(MethodContext _context)
			throws WCMException {
		logger.info(I18NMessage
				.get(InfoviewDataToolService.class,
						"InfoviewDataToolService.label15",
						"替换视图的检索字段，概览字段，自动生成相应的DB字段."));
		InfoViews oInfoViews = new InfoViews(getLoginUser());
		oInfoViews.open(null);
		for (int i = 0; i < oInfoViews.size(); i++) {
			int nInfoViewId = 0;
			try {
				InfoView oInfoView = (InfoView) oInfoViews.getAt(i);
				if (oInfoView != null) {
					nInfoViewId = oInfoView.getId();
					logger.info(I18NMessage
							.get(InfoviewDataToolService.class,
									"InfoviewDataToolService.label16",
									"替换视图的检索字段，概览字段[infoviewid=")
							+ nInfoViewId + "].");
					// Set whenever either list is non-empty, even if no entry was renamed, so such
					// views are always saved again.
					boolean bNeedSave = false;
					String sOutlineFields = oInfoView.getOutlineFields();
					if (!CMyString.isEmpty(sOutlineFields)) {
						bNeedSave = true;
						String[] arrOutlineFields = sOutlineFields.split(",");
						for (int j = 0; j < arrOutlineFields.length; j++) {
							if (arrOutlineFields[j].trim().equalsIgnoreCase(
									"ARCHIVESERIAL"))
								arrOutlineFields[j] = "DOCNO";
							if (arrOutlineFields[j].trim().equalsIgnoreCase(
									"POSITIONCODE"))
								arrOutlineFields[j] = "RANDOMSERIAL";
						}
						sOutlineFields = CMyString.join(arrOutlineFields, ",");
						oInfoView.setOutlineFields(sOutlineFields);
					}
					String sSearchFields = oInfoView.getSearchFields();
					if (!CMyString.isEmpty(sSearchFields)) {
						bNeedSave = true;
						String[] arrSearchFields = sSearchFields.split(",");
						for (int j = 0; j < arrSearchFields.length; j++) {
							if (arrSearchFields[j].trim().equalsIgnoreCase(
									"ARCHIVESERIAL"))
								arrSearchFields[j] = "DOCNO";
							if (arrSearchFields[j].trim().equalsIgnoreCase(
									"POSITIONCODE"))
								arrSearchFields[j] = "RANDOMSERIAL";
						}
						sSearchFields = CMyString.join(arrSearchFields, ",");
						oInfoView.setSearchFields(sSearchFields);
					}
					if (bNeedSave) {
						// This saves the object directly. rebuildAllInfoViews saves through
						// IInfoViewService instead.
						oInfoView.save();
					}

				}
			} catch (WCMException ex) {
				logger.error(
						I18NMessage
								.get(InfoviewDataToolService.class,
										"InfoviewDataToolService.label16",
										"替换视图的检索字段，概览字段[infoviewid=")
								+ nInfoViewId
								+ I18NMessage
										.get(InfoviewDataToolService.class,
												"InfoviewDataToolService.label14",
												"]时出错"), ex);
			}
		}
	}

	public void rebuildAllInfoViews(MethodContext _context) throws WCMException {
		logger.info(I18NMessage.get(InfoviewDataToolService.class,
				"InfoviewDataToolService.label17", "准备为系统所有视图创建表结构."));
		InfoViews oInfoViews = new InfoViews(getLoginUser());
		// Passing a null filter loads every info view. Each one is resaved on its own, so one view
		// that fails does not stop the others.
		oInfoViews.open(null);
		for (int i = 0; i < oInfoViews.size(); i++) {
			int nInfoViewId = 0;
			try {
				InfoView oInfoView = (InfoView) oInfoViews.getAt(i);
				nInfoViewId = oInfoView.getId();
				logger.info(I18NMessage
						.get(InfoviewDataToolService.class,
								"InfoviewDataToolService.label18",
								"重新整理表单[infoviewid=")
						+ nInfoViewId
						+ I18NMessage.get(InfoviewDataToolService.class,
								"InfoviewDataToolService.label19",
								"]文件以生成DB结构."));
				// Saving through IInfoViewService is the step the log message links to generating
				// the view's DB structure.
				m_oInfoviewService.save(oInfoView);
			} catch (WCMException ex) {
				logger.error(
						I18NMessage
								.get(InfoviewDataToolService.class,
										"InfoviewDataToolService.label18",
										"重新整理表单[infoviewid=")
								+ nInfoViewId
								+ I18NMessage
										.get(InfoviewDataToolService.class,
												"InfoviewDataToolService.label20",
												"]文件以生成DB结构时出错"), ex);
			}
		}
	}

	/**
	 * Returns the user from the request context. Every collection opened by these methods uses
	 * this user.
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
}
