/*
 * Converts WCM documents, document lists and document backup lists to XML by filling in the base
 * convertor's hooks. registerHostSpecialProperties maps eight property names to integer keys, and
 * getSpecialProperty switches on those keys to build name/value pairs for channel, status,
 * content, type, source, last operator, last operation time and version. When the request's
 * ChannelId differs from the document's own channel, status, operator and time come from the
 * document-channel link record instead. findChnlDoc looks that record up once and caches it on the
 * document. Element attributes add a Topped flag and, on request, a Right value, and a
 * single-object root gets CanEdit.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.ajaxservice.WCMDocumentHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.DocBaks;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.resource.Source;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;

import org.apache.log4j.Logger;

/**
 * WCMDocument 到XML的数据传输类
 * 
 */
public class DocumentToXML extends BaseWCMObjectToXML {
	private static Logger logger = Logger.getLogger(DocumentToXML.class);
	/**
	 * These keys are paired with property names in registerHostSpecialProperties, and
	 * getSpecialProperty switches on them as iKey.
	 */
	private static final int DOCCHANNEL = 1;

	private static final int DOCSTATUS = 2;

	private static final int DOCHTMLCON = 3;

	private static final int DOCTYPE = 4;

	private static final int DOCSOURCE = 5;

	private static final int OPERUSER = 6;

	private static final int OPERTIME = 7;
	
	private static final int DOCVERSION = 8;

	public DocumentToXML() {
		super();
	}

	@Override
	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("DOCCHANNEL", DOCCHANNEL);
		registerHostSpecialProperty("DOCSTATUS", DOCSTATUS);
		registerHostSpecialProperty("DOCHTMLCON", DOCHTMLCON);
		registerHostSpecialProperty("DOCTYPE", DOCTYPE);
		registerHostSpecialProperty("DOCSOURCE", DOCSOURCE);
		registerHostSpecialProperty("OPERUSER", OPERUSER);
		registerHostSpecialProperty("OPERTIME", OPERTIME);
        registerHostSpecialProperty("DOCVERSION", DOCVERSION);
	}

	@Override
	protected String[][] getSpecialProperty(MethodContext context,
			BaseObj obj, int iKey, Object obData) throws ConvertException {
		Document oDocument = (Document) obj;
		// A failure in any branch is logged with the object and key, then rethrown to the caller
		// as ConvertException.
		try {
			switch (iKey) {
			case DOCCHANNEL: // 文档所属栏目
				return this.makeChannelValue(obData);
			case DOCSTATUS:
				// ChannelId from the request context defaults to 0, which means no channel was
				// given, so the document's own status is used.
				return this.makeStatus(obData, oDocument, context.getValue(
						"ChannelId", 0));
			case DOCHTMLCON: // 文档内容
				return this.makeHTMLCon(oDocument);
			case DOCTYPE: // 文档类型
				// Type holds the raw type value, and Name holds the document's type string.
				return new String[][] { { "Type", obData.toString() },
						{ "Name", oDocument.getTypeString() } };
			case DOCSOURCE: // 文档来源
				return this.makeDocSource(obData, oDocument);
			case OPERUSER: // 最后操作用户
				return this.makeOperUser(obData, oDocument, context.getValue(
						"ChannelId", 0));
			case OPERTIME: // 最后操作时间
				return this.makeOperTime(context, obData, oDocument, context
						.getValue("ChannelId", 0));
            case DOCVERSION: // 文档版本
                    // The shown version is the stored value plus one, so a stored 3 shows as 4 and
                    // a null value shows as 1.
                    int iVersion = 1;
                    if(obData!=null){
                        iVersion = ((Number)obData).intValue() + 1;
                    }
                    return new String[][]{
                            {String.valueOf(iVersion)}
                        };
            }
           
		} catch (Exception e) {
			logger
					.error(
							I18NMessage.get(DocumentToXML.class,
									"DocumentToXML.label1", "转换对象[")
									+ obj
									+ I18NMessage.get(DocumentToXML.class,
											"DocumentToXML.label2", "]数据[")
									+ iKey
									+ I18NMessage.get(DocumentToXML.class,
											"DocumentToXML.label3", "]失败！"), e);
			throw new ConvertException(
					I18NMessage.get(DocumentToXML.class,
							"DocumentToXML.label4", "转换数据[")
							+ iKey
							+ I18NMessage.get(DocumentToXML.class,
									"DocumentToXML.label3", "]失败！"), e);
		}
		// Keys not handled by the switch return null.
		return null;
	}

	/**
	 * 构造文档来源xml。
	 * 
	 * @param obData
	 * @param oDocument
	 * @return
	 * @throws WCMException
	 */
	private String[][] makeDocSource(Object obData, Document oDocument)
			throws WCMException {
		// Name stays empty when the document has no Source, and Id is always the raw property
		// value.
		String strSource = "";
		Source oSource = oDocument.getSource();
		if (oSource != null) {
			strSource = oSource.getName();
		}
		return new String[][] { { "Id", obData.toString() },
				{ "Name", strSource } };
	}

	/**
	 * 构造文档内容。
	 * 
	 * @param oDocument
	 * @return
	 * @throws WCMException
	 */
	private String[][] makeHTMLCon(Document oDocument) throws WCMException {
		// The result is a single cell holding only the content string, with no attribute name.
		String[][] strValues = { { "" } };
		// The type code picks the output: 10 gives the text body, 20 gives the HTML with image
		// filtering, 30 gives a link label and 40 gives an external-file label. Any other code
		// gives a message that includes the code, such as "...[Type=50]".
		switch (oDocument.getType()) {
		case 10:
			strValues[0][0] = CMyString.transDisplay(oDocument.getContent(),
					false); // 获取文档正文内容
			break;
		case 20:
			strValues[0][0] = oDocument.getHtmlContentWithImgFilter(null, false); // 获取文档HTML内容
			break;
		case 40:
			strValues[0][0] = I18NMessage.get(DocumentToXML.class,
					"DocumentToXML.label5", "外部文件"); // 外部文件
			break;
		case 30:
			strValues[0][0] = I18NMessage.get(DocumentToXML.class,
					"DocumentToXML.label6", "链接文档"); // 链接文档
			break;
		default:
			strValues[0][0] = I18NMessage.get(DocumentToXML.class,
					"DocumentToXML.label7", "未知类型文档[Type=")
					+ oDocument.getType() + "]";
		}
		return strValues;
	}

	/**
	 * 构造文档状态ＸＭＬ。
	 * 
	 * @param obData
	 * @param oDocument
	 * @param iChannelId
	 * @return
	 * @throws WCMException
	 */
	private String[][] makeStatus(Object obData, Document oDocument,
			int iChannelId) throws WCMException {
		Status oStatus = null;
		// The link record is consulted only when a nonzero ChannelId names a channel other than
		// the document's home channel. Its status then takes precedence, and if no link exists the
		// raw status id is used, as in the home-channel case.
		if (iChannelId != 0 && oDocument.getChannelId() != iChannelId) {
			// 查找文档与栏目的关联信息
			ChnlDoc oChnlDoc = findChnlDoc(oDocument, iChannelId);
			if (oChnlDoc != null) {
				oStatus = oChnlDoc.getStatus();
			} else {
				// obData must be a Long status id here.
				oStatus = Status.findById(((Long) obData).intValue());
			}
		} else {
			oStatus = Status.findById(((Long) obData).intValue());
		}

		// A status id that cannot be resolved yields ID 0 and the localized "unknown" name rather
		// than an error.
		if (oStatus == null)
			return new String[][] {
					{ "ID", "0" },
					{
							"NAME",
							I18NMessage.get(DocumentToXML.class,
									"DocumentToXML.label8", "未知") } };

		return new String[][] { { "ID", oStatus.getKey().toString() },
				{ "NAME", oStatus.getDisp() } };
	}

	/**
	 * 构造最后操作用户xml。
	 * 
	 * @param obData
	 * @param oDocument
	 * @param iChannelId
	 * @return
	 * @throws WCMException
	 */
	private String[][] makeOperUser(Object obData, Document oDocument,
			int iChannelId) throws WCMException {
		String strData = "";
		// For a foreign channel with a link record, the operator name comes from the link.
		// Otherwise the raw value is used, and null becomes an empty string.
		if (iChannelId != 0 && oDocument.getChannelId() != iChannelId) {
			// 查找文档与栏目的关联信息
			ChnlDoc oChnlDoc = this.findChnlDoc(oDocument, iChannelId);
			if (oChnlDoc != null) {
				strData = oChnlDoc.getOperUserName();
			} else {
				strData = obData == null ? "" : obData.toString();
			}
		} else {
			strData = obData == null ? "" : obData.toString();
		}
		return new String[][] { { strData } };
	}

	/**
	 * 构造最后操作时间xml。
	 * 
	 * @param context
	 * @param obData
	 * @param oDocument
	 * @param iChannelId
	 * @return
	 * @throws WCMException
	 */
	private String[][] makeOperTime(MethodContext context, Object obData,
			Document oDocument, int iChannelId) throws WCMException {
		CMyDateTime myDateTime = null;
		String strData;
		if (iChannelId != 0 && oDocument.getChannelId() != iChannelId) {
			// 查找文档与栏目的关联信息
			ChnlDoc oChnlDoc = this.findChnlDoc(oDocument, iChannelId);
			if (oChnlDoc != null) {
				myDateTime = oChnlDoc.getOperTime();
			} else {
				myDateTime = (CMyDateTime) obData;
			}
		} else {
			myDateTime = (CMyDateTime) obData;
		}
		// A missing or null-valued time becomes an empty string. Any other time is formatted by
		// the base convertor using the request context.
		if (myDateTime == null || myDateTime.isNull()) {
			strData = "";
		} else {
			strData = this.convertDateTimeValueToString(context, myDateTime);
		}
		return new String[][] { { strData } };
	}

	/**
	 * 查找文档在指定栏目中的关联记录，结果缓存在文档属性中。
	 * 
	 * @param iChannelId
	 * @param oDocument
	 * @return
	 * @throws WCMException
	 */
	private ChnlDoc findChnlDoc(Document oDocument, int iChannelId)
			throws WCMException {
		// The result is cached on the document under this key, so status, operator, time and
		// Topped all share a single lookup per document.
		String strKey = "ChnlDoc";
		Object objData = oDocument.getProperty(strKey);
		ChnlDoc oChnlDoc = null;
		if (objData == null) {
			oChnlDoc = ChnlDoc.findByDocAndChnl(oDocument.getId(), iChannelId);
			if (oChnlDoc != null) {
				oDocument.setProperty(strKey, oChnlDoc, false);
			} else {
				// A NullValue records that nothing was found, so later calls return null without
				// querying again. A cached value of any other non-ChnlDoc type also returns null.
				oDocument.setProperty(strKey, new NullValue(0), false);
			}
		} else if (objData instanceof ChnlDoc) {
			oChnlDoc = (ChnlDoc) objData;
		}
		return oChnlDoc;
	}

	/**
	 * 根据ID值构造栏目的Name-Id xml结构
	 * 
	 * @param obData
	 * @return
	 * @throws WCMException
	 */
	private String[][] makeChannelValue(Object obData) throws WCMException {
		// The absolute value is used, so a stored -5 looks up channel 5.
		Channel editableChannel = Channel.findById(Math
				.abs(((Long) obData).intValue()));
		// An unknown channel gives ID 0, the "unknown" name, and zero for both right and channel
		// type.
		if (editableChannel == null) {
			return new String[][] {
					{ "ID", "0" },
					{
							"NAME",
							I18NMessage.get(DocumentToXML.class,
									"DocumentToXML.label8", "未知") },
					{ "RIGHTVALUE", "0" }, { "CHANNELTYPE", "0" } };
		}
		String strValue = "";
		User login_user = ContextHelper.getLoginUser();//当前登录用户
		// Administrators and the channel's creator receive the full administrator right string.
		// All other users receive the rights AuthServer computes for them on this channel.
		if (login_user.isAdministrator()
				|| login_user.equals(editableChannel.getCrUser())) {
			// 若用户为管理员或创建者则返回管理员权限
			strValue = RightValue.getAdministratorValues();
		} else {
			strValue = AuthServer.getRightValue(editableChannel, login_user)
					.toString();
		}
		return new String[][] {
				{ "ID", editableChannel.getKey().toString() },
				{ "NAME", editableChannel.getDispDesc() },
				{ "RIGHTVALUE", strValue },
				{ "CHANNELTYPE", String.valueOf(editableChannel.getType()) } };
	}

	@Override
	protected String[][] getSpecialElementAttributes(
			MethodContext oMethodContext, BaseObj obj) throws ConvertException {
		Document oDocument = (Document) obj;
		String[] strValues = null;
		// The Right attribute is built only when the ContainsRight flag is true. The current
		// channel passed in is null when ChannelId is absent or not positive.
		if (oMethodContext.getValue("ContainsRight", false)) {
			try {
				// makeRightValue combines the context, the login user, the current channel and the
				// document into the Right string. On failure the context values are printed and
				// the error is rethrown as ConvertException.
				String strRight = WCMDocumentHelper.makeRightValue(oMethodContext,
						ContextHelper.getLoginUser(),
						makeCurrChannel(oMethodContext), oDocument);
				strValues = new String[] { "Right", strRight };
			} catch (Exception e) {
				System.out.println(oMethodContext.getValues());
				throw new ConvertException(
						I18NMessage.get(DocumentToXML.class,
								"DocumentToXML.label10", "构造[")
								+ oDocument
								+ I18NMessage.get(DocumentToXML.class,
										"DocumentToXML.label11", "]权限信息失败!"), e);
			}
		}
		int iChannelId = oMethodContext.getValue("ChannelId", 0);
		String[] strTopped = null;
		try {
			// Topped uses the link record for ChannelId, which is 0 when absent. Lookup errors are
			// printed, and Topped is then simply left out.
			ChnlDoc oChnlDoc = this.findChnlDoc(oDocument, iChannelId);
			if (oChnlDoc != null) {
				strTopped = new String[] { "Topped",
						String.valueOf(oChnlDoc.isTopped()) };
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Either entry may be null when its attribute was not produced.
		return new String[][] { strTopped, strValues };
	}

	private Channel makeCurrChannel(MethodContext oMethodContext)
			throws WCMException {
		// The current channel is cached in the method context, so converting many documents in one
		// request loads it only once.
		String strCurrChannel = "CurrChannel";
		// 注意有无缓存。
		Channel oCurrChannel = (Channel) oMethodContext
				.getContextCacheData(strCurrChannel);
		if (oCurrChannel != null) {
			return oCurrChannel;
		}
		int iChannelId = oMethodContext.getValue("ChannelId", 0);
		// A ChannelId that is not positive returns null without caching anything.
		if (iChannelId <= 0) {
			return null;
		}
		// 加载当前栏目
		oCurrChannel = Channel.findById(iChannelId);
		oMethodContext.putContextCacheData(strCurrChannel, oCurrChannel);
		return oCurrChannel;
	}

    /**
     * Documents, Document and DocBaks are all routed to this convertor.
     */
    public String[] registerTargetClassName() {
        return new String[] { 
                Documents.class.getName(),
                Document.class.getName(), 
                DocBaks.class.getName()
                };
    }

    protected String[][] getSpecialRootAttributes(MethodContext oMethodContext,
            BaseObjs objs) {
        return null;
    }

    /**
     * CanEdit reports whether the login user holds right 32 on the object, which must be a
     * Document. A failed check is rethrown as ConvertException.
     */
    protected String[][] getSpecialRootAttributes(MethodContext oMethodContext,
            BaseObj obj) throws ConvertException {
        try {
            return new String[][]{
                        {"CanEdit",
                              String.valueOf(
                                    AuthServer.hasRight(ContextHelper.getLoginUser(), (Document)obj, 32)
                                )
                        }
                    };
        } catch (WCMException e) {
            throw new ConvertException(I18NMessage.get(DocumentToXML.class,"DocumentToXML.label9","构造文档根节点属性失败！"), e);
        }
    }    
}
