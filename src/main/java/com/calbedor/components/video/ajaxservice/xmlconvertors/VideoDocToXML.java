/*
 * Turns video documents, single or as a collection, into the string-pair arrays and property
 * tables that the BaseWCMObjectToXML converter it extends works with.
 * registerHostSpecialProperties maps seven property names to ids 1 to 7, and getSpecialProperty
 * switches on those ids, handing each to a private builder that returns name/value rows. The root
 * and element attribute methods add the sort, edit, topped and right flags. getPropertiesArray
 * supplies the document's own properties, plus the channel-document properties when there are any.
 */
package com.calbedor.components.video.ajaxservice.xmlconvertors;

import com.calbedor.ajaxservice.xmlconvertors.BaseWCMObjectToXML;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.video.content.VideoDoc;
import com.calbedor.components.video.content.VideoDocs;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.resource.Source;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;

import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

public class VideoDocToXML extends BaseWCMObjectToXML {
	private static Logger logger;
	/**
	 * These ids match the numbers used in registerHostSpecialProperties and in the switch in
	 * getSpecialProperty, which both use the literals rather than these constants, so changing an
	 * id means editing all three places.
	 */
	private static final int DOCCHANNEL = 1;
	private static final int DOCSTATUS = 2;
	private static final int DOCHTMLCON = 3;
	private static final int DOCTYPE = 4;
	private static final int DOCSOURCE = 5;
	private static final int CHNLID = 6;
	private static final int XVIDEOS = 7;

	static {
		logger = Logger
				.getLogger(com.calbedor.components.video.ajaxservice.xmlconvertors.VideoDocToXML.class);
	}

	public VideoDocToXML() {
		this.m_bToXMLDependsOnSelectFields = false;
	}

	/**
	 * Each name must keep the same number as the case that handles it in getSpecialProperty; an id
	 * with no case falls to default and yields null.
	 */
	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("DOCCHANNEL", 1);
		registerHostSpecialProperty("DOCSTATUS", 2);
		registerHostSpecialProperty("DOCHTMLCON", 3);
		registerHostSpecialProperty("DOCTYPE", 4);
		registerHostSpecialProperty("DOCSOURCE", 5);
		registerHostSpecialProperty("CHNLID", 6);
		registerHostSpecialProperty("XVIDEOS", 7);
	}

	protected String[][] getSpecialProperty(MethodContext _methodContext,
			BaseObj _currObj, int _nPropertyId, Object _currValue)
			throws ConvertException {
		// The cast assumes the converter only receives VideoDoc objects here, which matches the
		// classes registered in registerTargetClassName.
		VideoDoc videoDoc = (VideoDoc) _currObj;
		try {
			String[][] properties = (String[][]) null;
			switch (_nPropertyId) {
			case 1:
				properties = makeChannelValue(videoDoc.getDocChannel());
				break;
			case 2:
				properties = makeStatus(videoDoc.getStatus());
				break;
			case 3:
				properties = makeHTMLCon(videoDoc);
				break;
			case 4:
				// _currValue must be non-null here; a null value throws inside the try and is
				// reported as a ConvertException.
				properties = new String[][] {
						new String[] { "Type", _currValue.toString() },
						new String[] { "Name", videoDoc.getTypeString() } };
				break;
			case 5:
				properties = makeDocSource(videoDoc.getSource(), _currValue);
				break;
			case 6:
				// Without a channel, only a Name row holding the label1 fallback text is returned,
				// instead of the channel's display description.
				if (videoDoc.getChannel() == null) {
					properties = new String[][] {
							new String[] { "Name", I18NMessage.get(
									VideoDocToXML.class,
									"VideoDocToXML.label1", "未知") }
					};
					break;
				}

				properties = new String[][] { new String[] { "Name",
						videoDoc.getChannel().getDispDesc() } };

				break;
			case 7:
				properties = makeXvideoList(videoDoc.getXvideos());
				break;
			default:
				properties = (String[][]) null;
			}

			return properties;
		} catch (Exception e) {
			logger.error(
					CMyString.format(
							I18NMessage.get(
									VideoDocToXML.class,
									"VideoDocToXML.label299",
									"转换对象[{0}]数据[{1}]失败！"),
							new String[] { _currObj.getAttribute(),
									String.valueOf(_nPropertyId) }), e);

			throw new ConvertException(CMyString.format(I18NMessage.get(
					VideoDocToXML.class, "VideoDocToXML.label5", "转换数据[{0}]失败！"),
					new int[] { _nPropertyId }), e);
		}
	}

	private String[][] makeDocSource(Source source, Object _value) {
		// When there is no source, the raw property value is echoed as Id beside the label1
		// fallback name.
		if (source == null) {
			return new String[][] {
					new String[] { "Id", _value.toString() },
					new String[] {
							"Name",
							I18NMessage.get(VideoDocToXML.class,
									"VideoDocToXML.label1", "未知") } };
		}

		return new String[][] {
				new String[] { "Id", String.valueOf(source.getId()) },
				new String[] { "Name", source.getName() } };
	}

	private String[][] makeHTMLCon(VideoDoc videoDoc) throws WCMException {
		// The branch is chosen by the DOCTYPE property, defaulting to 0, so a document without it
		// reaches the fallback message at the end.
		int Type = videoDoc.getPropertyAsInt("DOCTYPE", 0);

		switch (Type) {
		case 10:
			return new String[][] { { CMyString.transDisplay(videoDoc
					.getContent(), false) } };
		case 20:
			return new String[][] { { videoDoc.getHtmlContentWithImgFilter(
					null, false) } };
		case 30:
			return new String[][] {
					new String[] {
							I18NMessage.get(VideoDocToXML.class,
									"VideoDocToXML.label7", "链接文档") }
			};
		case 40:
			return new String[][] {
					new String[] { I18NMessage.get(VideoDocToXML.class,
							"VideoDocToXML.label6", "外部文件") } };
		}

		// The fallback message appends getType() rather than the DOCTYPE value read above, and
		// then a closing bracket.
		return new String[][] {
				new String[] {
						I18NMessage
								.get(VideoDocToXML.class, "VideoDocToXML.label8",
										"未知类型文档[Type=") + videoDoc.getType() +
										"]" } };
	}

	private String[][] makeStatus(Status status) {
		// A missing status still yields both rows, ID "0" and the label1 fallback NAME, so the
		// output always has the same shape.
		if (status == null) {
			return new String[][] {
					new String[] { "ID", "0" },
					new String[] {
							"NAME",
							I18NMessage.get(VideoDocToXML.class,
									"VideoDocToXML.label1", "未知") } };
		}

		return new String[][] {
				new String[] { "ID", status.getKey().toString() },
				new String[] { "NAME", status.getDisp() } };
	}

	private String[][] makeChannelValue(Channel _channel) throws WCMException {
		// A null channel still yields all four rows, with zero ID, right value and type.
		if (_channel == null) {
			return new String[][] {
					new String[] { "ID", "0" },
					new String[] {
							"NAME",
							I18NMessage.get(VideoDocToXML.class,
									"VideoDocToXML.label1", "未知") },
					new String[] { "RIGHTVALUE", "0" },
					new String[] { "CHANNELTYPE", "0" } };
		}

		String strRightValue = "";
		User loginUser = ContextHelper.getLoginUser();
		// Administrators and the channel's creator get the full administrator right string, and
		// everyone else gets the value AuthServer computes for this channel and user.
		if ((loginUser.isAdministrator())
				|| (loginUser.equals(_channel.getCrUser()))) {
			strRightValue = RightValue.getAdministratorValues();
		} else
			strRightValue = AuthServer.getRightValue(_channel, loginUser)
					.toString();

		return new String[][] {
				new String[] { "ID", _channel.getKey().toString() },
				new String[] { "NAME", _channel.getDispDesc() },
				new String[] { "RIGHTVALUE", strRightValue },
				new String[] { "CHANNELTYPE",
						String.valueOf(_channel.getType()) } };
	}

	private String[][] makeXvideoList(List xvideos) throws WCMException {
		// An empty or null list gives placeholder rows: a TOKEN with the label1 text and zero
		// duration, width and height.
		if ((xvideos == null) || (xvideos.size() == 0)) {
			return new String[][] {
					new String[] {
							"TOKEN",
							I18NMessage.get(VideoDocToXML.class,
									"VideoDocToXML.label1", "未知") },
					new String[] { "DURATION", "0" },
					new String[] { "WIDTH", "0" },
					new String[] { "HEIGHT", "0" } };
		}
		StringBuffer token = new StringBuffer();
		// The list is non-empty here, so the loop always replaces this instance, and after the
		// loop it holds the last stream.
		XVideo xvideo = new XVideo();
		// Each stream adds a name span, holding the label9 text and a number counting from 1, and
		// a value span with the escaped file name. For example, streams a.mp4 at 500 and b.mp4 at
		// 0 give "…1:…a.mp4&nbsp;(500kbps)" then "…2:…b.mp4", because a bitrate of 0 or less is
		// left out.
		for (int i = 0; i < xvideos.size(); i++) {
			xvideo = (XVideo) xvideos.get(i);
			token.append("<span class='attribute_name'>");
			token.append(I18NMessage.get(VideoDocToXML.class,
					"VideoDocToXML.label9", "视频流"))
					.append(i + 1).append(":");
			token.append("</span>");
			token.append("<span class='attribute_value'>");
			// File names go into HTML markup, so they are escaped first, which stops a name
			// containing < or & from breaking the spans.
			token.append(escapeHtml(xvideo.getFileName()));
			if (xvideo.getBitrate() > 0) {
				token.append("&nbsp;(").append(xvideo.getBitrate())
						.append("kbps)");
			}
			token.append("</span>");
		}

		// duration and size are taken from the last stream
		return new String[][] { { "TOKEN", token.toString() },
				{ "DURATION", String.valueOf(xvideo.getDuration()) },
				{ "WIDTH", String.valueOf(xvideo.getWidth()) },
				{ "HEIGHT", String.valueOf(xvideo.getHeight()) } };
	}

	/**
	 * Escapes the five HTML-sensitive characters, so "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;"; every other character is copied as is.
	 */
	private static String escapeHtml(String _text) {
		// A null name becomes an empty string, so a stream without a file name still renders its
		// spans.
		if (_text == null) {
			return "";
		}
		// The input length is used as the starting capacity; escaped characters make the result
		// longer, and the buffer grows as needed.
		StringBuffer sb = new StringBuffer(_text.length());
		for (int i = 0; i < _text.length(); i++) {
			char c = _text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public String[] registerTargetClassName() {
		// Both the collection class and the single-document class are listed, which is why the
		// root attribute method is overloaded for BaseObjs and BaseObj.
		return new String[] {
				com.calbedor.components.video.content.VideoDocs.class
						.getName(),
				com.calbedor.components.video.content.VideoDoc.class
						.getName() };
	}

	protected String[][] getSpecialRootAttributes(MethodContext context,
			BaseObjs objects) throws ConvertException {
		VideoDocs videoDocs = (VideoDocs) objects;
		try {
			// CanSort reports whether the collection allows sorting; any exception raised while
			// checking becomes a ConvertException.
			return new String[][] { { "CanSort",
					String.valueOf(videoDocs.canSort()) } };
		} catch (Exception ex) {
			throw new ConvertException(I18NMessage.get(VideoDocToXML.class,
					"VideoDocToXML.label10", "构造文档根节点属性失败！"), ex);
		}
	}

	protected String[][] getSpecialRootAttributes(MethodContext context,
			BaseObj object) throws ConvertException {
		VideoDoc videoDoc = (VideoDoc) object;
		try {
			// CanEdit checks the logged-in user against right 32; only WCMException is wrapped
			// here, and other exceptions propagate unchanged.
			return new String[][] { { "CanEdit",
					String.valueOf(videoDoc.hasRight(
							ContextHelper.getLoginUser(), 32)) } };
		} catch (WCMException ex) {
			throw new ConvertException(I18NMessage.get(VideoDocToXML.class,
					"VideoDocToXML.label10", "构造文档根节点属性失败！"), ex);
		}
	}

	protected String[][] getSpecialElementAttributes(
			MethodContext _methodContext, BaseObj object)
			throws ConvertException {
		VideoDoc videoDoc = (VideoDoc) object;
		String[] sRightInfo = (String[]) null;

		// Rights are only computed when the request context sets ContainsRight, which defaults to
		// false; otherwise sRightInfo stays null.
		if (_methodContext.getValue("ContainsRight", false)) {
			try {
				User loginUser = ContextHelper.getLoginUser();
				sRightInfo = new String[] {
						"Right",
						videoDoc.getRightValue(loginUser)
								.toString() };
			} catch (Exception ex) {
				throw new ConvertException(CMyString.format(I18NMessage.get(
						VideoDocToXML.class, "VideoDocToXML.label11",
						"构造[{0}]权限信息失败!"),
						new Object[] { videoDoc }), ex);
			}
		}

		String[] sTopedInfo = (String[]) null;
		// A failure in isTopped is only printed, leaving sTopedInfo null rather than aborting the
		// conversion.
		try {
			sTopedInfo = new String[] { "Topped",
					String.valueOf(videoDoc.isTopped()) };
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Either entry of the returned array may be null, depending on the two steps above.
		return new String[][] { sTopedInfo, sRightInfo };
	}

	protected Hashtable[] getPropertiesArray(BaseObj _baseObj,
			boolean _bLoadText) {
		VideoDoc videoDoc = (VideoDoc) _baseObj;
		Hashtable properties = videoDoc.getProperties();
		Hashtable chnlDocProperties = videoDoc.getChnlDocProperties();
		// Without channel-document properties, only the document's own table is returned.
		if (chnlDocProperties == null) {
			return new Hashtable[] { properties };
		}

		// rename the channel-document creator so it does not override the document's own CRUSER
		String sKey = "CRUSER";
		String sNewKey = "CHNLDOCCRUSER";
		if (chnlDocProperties.containsKey(sKey)) {
			// The table is cloned so the key rename does not alter the map held by videoDoc.
			Hashtable chnlDocPropertiesNew = (Hashtable) chnlDocProperties
					.clone();
			Object value = chnlDocPropertiesNew.get(sKey);
			chnlDocPropertiesNew.remove(sKey);
			chnlDocPropertiesNew.put(sNewKey, value);
			return new Hashtable[] { properties, chnlDocPropertiesNew };
		}
		// When there is no CRUSER key, the channel-document table is returned as it is.
		return new Hashtable[] { properties, chnlDocProperties };
	}

}
