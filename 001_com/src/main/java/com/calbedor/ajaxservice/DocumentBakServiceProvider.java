/*
 * Serves document version operations through the IGlueServiceProvider methods plus extra public
 * methods: deleting, listing, reading and recovering versions, saving new versions for several
 * documents, and reading a version's appendixes, relations and extended field values. Each public
 * operation reads its parameters from the MethodContext, loads the current Document, checks a
 * right index through validateRight, and then delegates to the manager objects obtained from
 * DreamFactory in the constructor. validateRight throws a WCMException with a localized message
 * naming the user, the operation and the document when DocumentAuthServer refuses. save always
 * returns 0 and findByIds always returns null.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.ContentExtFieldMgr;
import com.calbedor.components.wcm.content.domain.DocBakMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.components.wcm.content.persistent.DocBak;
import com.calbedor.components.wcm.content.persistent.DocBaks;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.Relations;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public class DocumentBakServiceProvider implements IGlueServiceProvider {

    /**
     * Managers are looked up once per provider instance and shared by every call on it.
     */
    private DocBakMgr m_oDocBakMgr = null;
    private AppendixMgr m_oAppendixMgr = null;
    private RelationMgr m_oRelationMgr = null;
	private ContentExtFieldMgr m_oExtFieldMgr = null;

    public DocumentBakServiceProvider() {
		m_oDocBakMgr = (DocBakMgr) DreamFactory.createObjectById("DocBakMgr");
		m_oAppendixMgr = (AppendixMgr) DreamFactory
				.createObjectById("AppendixMgr");
		m_oRelationMgr = (RelationMgr) DreamFactory
				.createObjectById("RelationMgr");
        m_oAppendixMgr = (AppendixMgr) DreamFactory
                .createObjectById("AppendixMgr");
        m_oExtFieldMgr = (ContentExtFieldMgr) DreamFactory
                .createObjectById("ContentExtFieldMgr");
	}

	@Override
	public void delete(MethodContext _methodContext) throws Throwable {
		// "DocumentId" defaults to 0, and right index 33 is checked before anything is deleted.
		User loginUser = getLoginUser();
		int nDocId = _methodContext.getValue("DocumentId", 0);
		Document currDocument = Document.findById(nDocId);
		validateRight(loginUser, null, currDocument,
				33, I18NMessage.get(
                DocumentBakServiceProvider.class,
                "DocumentBakServiceProvider.label1", "删除文档版本"));

		// 版本列表
		DocBaks docBaks = m_oDocBakMgr.findDocBaks(currDocument, null);

		String nVersions = _methodContext.getValue("ObjectIds");
		// A missing or empty ObjectIds value deletes nothing and raises no error.
		if (nVersions == null || nVersions.equals("")) {
			return;
		} else {
			// Wrapping the list in commas makes the substring test match whole numbers only. For
			// example, "3,12" becomes ",3,12,", so version 1 tests ",1," and misses, while version
			// 12 tests ",12," and matches.
			nVersions = "," + nVersions + ",";
			int nSize = docBaks.size();
            for (int i = 0; i < nSize; i++) {
				DocBak docBak = (DocBak) docBaks.getAt(i);
				// 版本号在要删除的列表中
				if (docBak != null
						&& nVersions.indexOf("," + docBak.getVersion() + ",") != -1) {
					// An exception from deleteDocBak propagates and ends the loop, so later
					// versions are not attempted.
					m_oDocBakMgr.deleteDocBak(docBak);
				}
			}
		}
	}

	/**
	 * 获取文档的版本列表
	 * 
	 * @param _methodContext
	 *            方法运行上下文,将传入 DocumentId 和 Filter
	 * @return 版本列表，DocumentId无效时返回null
	 * @throws Throwable
	 */
	@Override
	public Object query(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		int nDocId = _methodContext.getValue("DocumentId", 0);
		if (nDocId <= 0) {
			return null;
		}
		Document currDocument = Document.findById(nDocId);
		// A positive id with no matching document raises error 200006, unlike a non-positive id,
		// which returns null before any right check.
		if (currDocument == null) {
			throw new WCMException(200006, I18NMessage
					.makeObjectNotFound(new String[]{String.valueOf(nDocId),WCMTypes.getLowerObjName(605) }));
		}
		validateRight(loginUser, null, currDocument,
				32, I18NMessage.get(
                DocumentBakServiceProvider.class,
                "DocumentBakServiceProvider.label2", "获取文档版本列表"));

		// The caller's query filter is copied into a new WCMFilter that narrows the version list.
		WCMFilter extraFilter = new WCMFilter(_methodContext.getQueryFilter());
		DocBaks docBaks = m_oDocBakMgr.findDocBaks(currDocument, extraFilter);
		return docBaks;
	}

	/**
	 * 不支持保存，始终返回0
	 */
	@Override
	public int save(MethodContext _methodContext) throws Throwable {
		return 0;
	}

	@Override
	public Object findById(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		int nDocId = _methodContext.getValue("DocumentId", 0);
		// The version number comes from the generic object id, while the document comes from
		// "DocumentId".
		int nVersion = _methodContext.getObjectId();

		Document currDocument = Document.findById(nDocId);
		if (currDocument == null) {
			throw new WCMException(200006,I18NMessage
					.makeObjectNotFound(new String[]{String.valueOf(nDocId),WCMTypes.getLowerObjName(605) }));
		}
		validateRight(loginUser, null, currDocument,
				34, I18NMessage.get(
                DocumentBakServiceProvider.class,
                "DocumentBakServiceProvider.label3", "获取文档版本"));

		DocBak docBak = m_oDocBakMgr.getDocBak(currDocument, nVersion);
		// A missing version raises the same error code as a missing document, with a different
		// object type name.
		if (docBak == null) {
			throw new WCMException(200006, I18NMessage.makeObjectNotFound(
                    new String[] { String.valueOf(nVersion),
                            WCMTypes.getLowerObjName(611) }));
		}

		return docBak;
	}

	@Override
	public Object findByIds(MethodContext _methodContext) throws Throwable {
		return null;
	}

	public String backup(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		// The documents are resolved from the "DocIds" value for the login user.
		Documents documents = Documents.findByIds(loginUser, _methodContext
				.getValue("DocIds"));
		// Rights are checked on every document before any version is saved, so one refusal aborts
		// the whole batch.
		validateRight(loginUser, null, documents,
				32, I18NMessage.get(
                DocumentBakServiceProvider.class, "DocumentBakServiceProvider.label4",
				"保存版本"));
        Reports reports = new Reports(I18NMessage.get(
                DocumentBakServiceProvider.class, "DocumentBakServiceProvider.label5",
				"保存文档版本"));
		boolean bExcludeTrashed = _methodContext.getValue("ExcludeTrashed",
				false);
		
		int nSize = documents.size();
        for (int i = 0; i < nSize; i++) {
			Document document = (Document) documents.getAt(i);
			if (document == null)
				continue;
			// With ExcludeTrashed set, a document whose status id is negative throws and ends the
			// call. The report is discarded, although earlier documents have already been saved.
			if (bExcludeTrashed && document.getStatusId() < 0) {
				throw new WCMException(document.getTitle() + I18NMessage.get(
                        DocumentBakServiceProvider.class,
                        "DocumentBakServiceProvider.label6", "[文档-")
						+ document.getId() + I18NMessage.get(
                                DocumentBakServiceProvider.class,
                                "DocumentBakServiceProvider.label7",
						"]尚在废稿箱中，您暂时无法对其进行此操作！"));
			}
			// Save failures are caught per document and recorded in the report, so one failure
			// does not stop the remaining documents.
			try {
				// 文档备份
				int nNewVersion = m_oDocBakMgr.bakupDocument(document)
						.getVersion();
                // The reported number is the returned version plus one; a returned version 2 is
                // shown as 3.
                reports.addSucessedReport(I18NMessage.get(
                        DocumentBakServiceProvider.class,
                        "DocumentBakServiceProvider.label8", "保存文档[")
						+ document.getTitle()
                        + I18NMessage.get(
                                DocumentBakServiceProvider.class,
                                "DocumentBakServiceProvider.label9",
                        "]版本成功！版本号为：") + (nNewVersion + 1));
			} catch (Exception e) {
                reports.addFailedReport(I18NMessage.get(
                        DocumentBakServiceProvider.class,
                        "DocumentBakServiceProvider.label20", "保存文档[")
						+ document.getTitle()
                        + I18NMessage.get(
                                DocumentBakServiceProvider.class,
                                "DocumentBakServiceProvider.label10",
                        "]版本失败！"), e);
			}
		}

		return reports.toJSONXML();
	}

	/**
	 * 恢复对应版本
	 * 
	 * @param _methodContext
	 *            将传入 DocumentId、Version 和 SelectFields
	 * @throws Throwable
	 */
	public void recover(MethodContext _methodContext) throws Throwable {
		User loginUser = getLoginUser();
		int nDocId = _methodContext.getValue("DocumentId", 0);
		int nVersion = _methodContext.getValue("Version", 0);
		String sSelectFields = _methodContext.getValue("SelectFields");
		// SelectFields limits which fields of the current document are loaded.
		Document currDocument = Document.findById(nDocId, sSelectFields);
		if (currDocument == null) {
			throw new WCMException(200006, I18NMessage
					.makeObjectNotFound(new String[]{String.valueOf(nDocId),WCMTypes.getLowerObjName(605) }));
		}
		validateRight(loginUser, null, currDocument,
				32, I18NMessage.get(
                DocumentBakServiceProvider.class,
                "DocumentBakServiceProvider.label11", "恢复当前文档版本"));

		DocBak docBak = m_oDocBakMgr.getDocBak(currDocument, nVersion);
		if (docBak == null) {
			throw new WCMException(200006, I18NMessage.makeObjectNotFound(
                new String[] { String.valueOf(nVersion),
                        WCMTypes.getLowerObjName(611) }));
		}

		// The found version and the loaded current document are both handed to the manager, which
		// performs the restore.
		m_oDocBakMgr.recoverDocument(docBak, currDocument);
	}

	/**
	 * 获取文档版本附件
	 */
	public Appendixes queryAppendixes(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		// AppendixType defaults to 60 when the request does not give one.
		int nAppendixType = _methodContext.getValue("AppendixType",
				60);
		int nDocId = _methodContext.getValue("DocumentId", 0);
		int nVersion = _methodContext.getValue("Version", 0);
		String sSelectFields = _methodContext.getValue("SelectFields");

		Document currDocument = Document.findById(nDocId, sSelectFields);
		validateRight(loginUser, null, currDocument,
				34, I18NMessage.get(
                DocumentBakServiceProvider.class,
                "DocumentBakServiceProvider.label12", "获取文档附件"));

		// The version is looked up only after the right check, and the query filter narrows its
		// appendixes of the requested type.
		DocBak docBak = m_oDocBakMgr.getDocBak(currDocument, nVersion);
		WCMFilter extraFilter = new WCMFilter(_methodContext.getQueryFilter());

		return this.m_oAppendixMgr.getAppendixes(docBak, nAppendixType,
				extraFilter);
	}

	/**
	 * 获取文档版本相关文档
	 */
	public Relations queryRelations(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		int nDocId = _methodContext.getValue("DocumentId", 0);
		int nVersion = _methodContext.getValue("Version", 0);
		String sSelectFields = _methodContext.getValue("SelectFields");

		Document currDocument = Document.findById(nDocId, sSelectFields);
		validateRight(loginUser, null, currDocument,
				34, I18NMessage.get(
                DocumentBakServiceProvider.class,
                "DocumentBakServiceProvider.label13", "获取相关文档"));

		// Relations are read from the version, not from the current document, and narrowed by the
		// query filter.
		DocBak docBak = m_oDocBakMgr.getDocBak(currDocument, nVersion);
		WCMFilter extraFilter = new WCMFilter(_methodContext.getQueryFilter());

		return this.m_oRelationMgr.getRelations(docBak,
                extraFilter);
	}

	/**
	 * 获取文档版本扩展字段列表
	 */
	public ContentExtendValues queryExtendFields(MethodContext _methodContext)
			throws Throwable {
		User loginUser = getLoginUser();
		int nDocId = _methodContext.getValue("DocumentId", 0);
		int nVersion = _methodContext.getValue("Version", 0);
		String sSelectFields = _methodContext.getValue("SelectFields");

		Document currDocument = Document.findById(nDocId, sSelectFields);
		// The version is loaded before the channel check, so it is fetched even when an empty
		// result follows.
		DocBak docBak = m_oDocBakMgr.getDocBak(currDocument, nVersion);
		Channel channel = currDocument.getChannel();
		// A document with no channel gets an empty value list, and no right check is made in that
		// case.
		if(channel == null)
		{
			return new ContentExtendValues(loginUser);
		}
		// This is the only call that passes a channel to the right check; every other caller
		// passes null.
		validateRight(loginUser, channel, currDocument,
				34, I18NMessage.get(
                DocumentBakServiceProvider.class,
                "DocumentBakServiceProvider.label14", "获取扩展字段"));

		WCMFilter filter = new WCMFilter(_methodContext.getQueryFilter());
		
		// The channel's extended field definitions, narrowed by the query filter, drive the loop;
		// each value is then read from the version by field name.
		ContentExtFields extFields = m_oExtFieldMgr.getExtFields(channel,
                filter
				, false
				);
        ContentExtendValues extendValues = new ContentExtendValues(loginUser,
                extFields.size(), 1);
        int nSize = extFields.size();
        for (int i = 0; i < nSize; i++) {
            ContentExtField extend = (ContentExtField) extFields.getAt(i);
            if (extend != null) {
                String sValue = docBak
                        .getPropertyAsString(extend.getName());
				String sTYpe = CMyString.filterForHTMLValue(extend
						.getAttributeValue("FIELDTYPE"));
				String[] arValues = null;
				// For a field type found as a substring of "678", stored values are mapped to
				// option labels. A field of such a type with an empty ENMVALUE is left out of the
				// result.
				if (sValue != null && sTYpe != null && "678".indexOf(sTYpe) != -1) {
					String sEValue = CMyString.filterForHTMLValue(extend
							.getAttributeValue("ENMVALUE"));
					if (CMyString.isEmpty(sEValue)) {
						continue;
					}
					// ENMVALUE holds options separated by "~", each "label`value" or a bare value,
					// and the stored value is comma-separated. For example, options "Red`r~Blue`b"
					// and value "r, b" become "Red,Blue" after trimming and case-insensitive
					// matching.
					arValues = sEValue.split("~");
					String[] sDValue = sValue.split(",");
					boolean bCheckBox = true;
					int len = arValues.length;
					for (int ix = 0; ix < len; ix++) {
						String[] arValue = pairSplit(arValues[ix]);
						for (int ip = 0; ip < sDValue.length; ip++) {
							if (sDValue[ip].trim().equalsIgnoreCase(arValue[1])) {
								// The first match replaces the raw value and later matches are
								// appended with commas. If nothing matches, the raw value is kept.
								sValue = bCheckBox ? arValue[0] : sValue + ","
										+ arValue[0];
								bCheckBox = false;
							}
						}
					}
				}
				// The field type travels with the value after a "~", for example "Red~6".
				sValue = sValue + "~" + sTYpe;
                // Positions are numbered from 1 in field order; skipped fields leave gaps in the
                // numbering.
                extendValues.addElement(i + 1, extend.getDesc(),
						extend.getName(), sValue);
			}
		}

		return extendValues;
	}
	/**
	 * Splits an option into {label, value}. Without a backtick, or with one part left after the
	 * split (for example "A`"), both entries are that text. With three or more parts, both stay
	 * empty strings.
	 */
	private String[] pairSplit(String sPair) {
		String[] arValue = { "", "" };
		if (sPair.indexOf("`") != -1) {
			String[] tempArr = sPair.split("`");
			if (tempArr.length == 2) {
				arValue[0] = tempArr[0];
				arValue[1] = tempArr[1];
			} else if (tempArr.length == 1) {
				arValue[0] = arValue[1] = tempArr[0];
			}
		} else {
			arValue[0] = sPair;
			arValue[1] = sPair;
		}
		return arValue;
	}
	private User getLoginUser() {
		// The login user is read from ContextHelper on each call, not cached.
		return ContextHelper.getLoginUser();
    }

    /**
     * 检查对象是否有特定权限(或角色)
     * 
     * @param _nRightIndex
     *            要检查的权限索引号
     * @param _sOperDesc
     *            为该操作的描述信息
     */
    private void validateRight(User _loginUser, BaseChannel _channelOrSite,
            Documents _documents, int _nRightIndex, String _sOperDesc)
            throws WCMException {
        // Null entries are skipped, and the first refused document throws, so later ones are not
        // checked.
        int nSize = _documents.size();
        for (int i = 0; i < nSize; i++) {
            Document document = (Document) _documents.getAt(i);
            if (document == null)
                continue;
			validateRight(_loginUser, _channelOrSite, document, _nRightIndex,
					_sOperDesc);
		}
	}

	/**
	 * 检查对象是否有特定权限(或角色)
	 * 
	 * @param _nRightIndex
	 *            要检查的权限索引号
	 * @param _sOperDesc
	 *            为该操作的描述信息
	 */
	private void validateRight(User _loginUser, BaseChannel _channelOrSite,
			Document _document, int _nRightIndex, String _sOperDesc)
			throws WCMException {
		// The message pattern fills {0} with the user name, {1} with the operation description and
		// {2} with the document's string form.
		if (!DocumentAuthServer.hasRight(_loginUser, _channelOrSite, _document,
				_nRightIndex)) {
			throw new WCMException(CMyString.format(I18NMessage.get(
                    DocumentBakServiceProvider.class,
                    "DocumentBakServiceProvider.label20",
                    "对不起，您[{0}]没有权限{1}:{2}."), new Object[] {
                    _loginUser.getName(), _sOperDesc, _document }));
		}
	}
}
