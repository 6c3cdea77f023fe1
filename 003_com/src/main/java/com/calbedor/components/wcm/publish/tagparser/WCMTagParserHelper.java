/*
 * Works out which channel, site or document a publishing tag points at, using the ID, CHILDINDEX
 * and CHANNELTYPE attributes of the tag context. findFolderHost and findFolderHostByOldModal first
 * get an appointed folder from findIdAppointedFolder, which relies on makeBaseChannelFromID to
 * read the ID text relative to the context's upper host and root. CHILDINDEX then decides whether
 * to move to that folder's parent, keep the folder, or take one of its children.
 * findTopNewsOrPicChannel walks upward looking for an early child channel of a given type. When a
 * folder cannot be resolved, the caller gets null with a warning or a WCMException, depending on
 * the method and the publish server configuration.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

public class WCMTagParserHelper {
	private static Logger s_logger = Logger
			.getLogger(WCMTagParserHelper.class);

	// 定位模式，取值为对应名称的hashCode
	private static final int MODE_SITE_DEFAULT = 2545479; // "SITE"
	private static final int MODE_CURRENT_NODE = 75627155; // "OWNER"
	/**
	 * Besides serving as a whole-ID mode, this constant is also compared against each
	 * dot-separated segment of a dotted ID.
	 */
	private static final int MODE_PARENT = -1942094678; // "PARENT"

	/**
	 * 获得CHILDINDEX属性：父频道（-2）、当前频道（-1）或者是第几个子频道（0/1/2/3）
	 * 
	 * @param context
	 * @return
	 * @throws WCMException
	 */
	public static int getChildIndex(PublishTagContext context)
			throws WCMException {
		// When the attribute is absent the default -1 means the appointed folder itself. Values of
		// 0 and above are child positions, and anything below -2 is rejected.
		int childIndex = context.getAttribute("CHILDINDEX",
				-1);

		if (childIndex < -2) {
			throw new WCMException(233, "Child index "
					+ childIndex + " is out of the minimum limitation "
					+ -2);
		}
		return childIndex;
	}

	/**
	 * Applies the same range rule as the context overload, but reads CHILDINDEX from the tag item.
	 */
	public static int getChildIndex(TagItem tagItem) throws WCMException {
		int childIndex = tagItem.getIntAttribute(
				"CHILDINDEX", -1);

		if (childIndex < -2) {
			throw new WCMException(233, "Child index "
					+ childIndex + " is out of the minimum limitation "
					+ -2);
		}
		return childIndex;
	}

	/**
	 * Passes useSiteDefault as false, so an empty ID resolves to the current node instead of its
	 * site.
	 */
	public static BaseChannel findFolderHost(TagItem tagItem,
			PublishTagContext context, boolean hostMustBeChannel)
			throws WCMException {
		return findFolderHost(tagItem, context, hostMustBeChannel, false);
	}

	public static BaseChannel findFolderHost(TagItem tagItem,
			PublishTagContext context, boolean hostMustBeChannel,
			boolean useSiteDefault) throws WCMException {
		// CHILDINDEX comes from the context. tagItem is used only to build the warning text in the
		// -1 case.
		int childIndex = getChildIndex(context);

		// 获得指定的频道
		BaseChannel idAppointed = findIdAppointedFolder(context, useSiteDefault);
		if (idAppointed == null || idAppointed.isDeleted()) {// 没有找到指定的频道
			return null;
		}

		// CHANNELTYPE为1或2时，获取子频道中指定类型的频道
		int topChannelType = context.getAttribute(
				"CHANNELTYPE", 0);
		// A CHANNELTYPE of 1 or 2 bypasses CHILDINDEX completely and returns the type search
		// result.
		if (topChannelType == 1
				|| topChannelType == 2) {
			return findTopNewsOrPicChannel(idAppointed, topChannelType);
		}

		// 根据获取的idAppointed(被指定的跟频道)和childIndex去定位不同的频道目标
		BaseChannel ret = null;
		switch (childIndex) {
		// If getParent returns null and the parent id is 0, the channel is top-level, so its site
		// stands in as the parent. A nonzero parent id with no parent object means the parent
		// record is missing, and that case throws.
		case -2:
			if (idAppointed.isSite()) {
				throw new WCMException(
						235, "Site has no parent!");
			}
			ret = ((Channel) idAppointed).getParent();
			if (ret == null) {
				int parentId = ((Channel) idAppointed).getParentId();
				if (parentId != 0) {
					throw new WCMException(
							235,
							idAppointed.getInfo()
									+ I18NMessage.get(WCMTagParserHelper.class,
											"WCMTagParserHelper.label1",
											"的父频道没有找到!"));
				}
				ret = idAppointed.getSite();
			}
			break;
		case -1:
			// Here a site given where a channel is required produces a warning and null, not an
			// exception.
			if (idAppointed.isSite() && hostMustBeChannel) {
				context.addWarning(I18NMessage.get(
						WCMTagParserHelper.class,
						"WCMTagParserHelper.label2", "置标 ")
						+ tagItem.toString()
						+ I18NMessage.get(WCMTagParserHelper.class,
								"WCMTagParserHelper.label3",
								"的相关对象不是频道"));
				return null;
			}
			ret = idAppointed;
			break;
		default:
			// For a nonnegative index, a missing child is only logged at debug level, and the
			// caller receives null.
			ret = idAppointed.getChildAt(childIndex);
			if (ret == null) {
				s_logger
						.debug("Child " + childIndex + " of "
								+ idAppointed.getInfo() + " is not found!");
			}
			break;
		}
		return ret;
	}

	/**
	 * Navigates like findFolderHost, with four differences. It ignores CHANNELTYPE and never falls
	 * back to the site default. It throws when a site is given where a channel is required, and it
	 * logs a missing child at error level.
	 */
	public static BaseChannel findFolderHostByOldModal(TagItem tagItem,
			PublishTagContext context, boolean hostMustBeChannel)
			throws WCMException {
		int childIndex = getChildIndex(context);

		// 获得指定的频道
		BaseChannel idAppointed = findIdAppointedFolder(context, false);
		if (idAppointed == null) {
			return null;
		}

		// 根据获取的idAppointed和childIndex去定位目标频道
		BaseChannel ret = null;
		switch (childIndex) {
		case -2:
			if (idAppointed.isSite()) {
				throw new WCMException(
						235, "Site has no parent!");
			}
			ret = ((Channel) idAppointed).getParent();
			if (ret == null) {
				int parentId = ((Channel) idAppointed).getParentId();
				if (parentId != 0) {
					throw new WCMException(
							235,
							idAppointed.getInfo()
									+ I18NMessage.get(WCMTagParserHelper.class,
											"WCMTagParserHelper.label1",
											"的父频道没有找到!"));
				}
				ret = idAppointed.getSite();
			}
			break;
		case -1:
			if (idAppointed.isSite() && hostMustBeChannel) {
				throw new WCMException(
						235,
						"Host in tag <" + tagItem.getName()
								+ "> must be channel but not site!");
			}
			ret = idAppointed;
			break;
		default:
			ret = idAppointed.getChildAt(childIndex);
			if (ret == null) {
				s_logger
						.error("Child " + childIndex + " of "
								+ idAppointed.getInfo() + " is not found!");
			}
			break;
		}
		return ret;
	}

	public static BaseChannel findTopNewsOrPicChannel(BaseChannel host,
			int topChannelType) throws WCMException {
		if (host == null) {
			throw new WCMException(I18NMessage.get(
					WCMTagParserHelper.class,
					"WCMTagParserHelper.label4", "没有指定父频道！"));
		}

		// Only child positions 0 and 1 are examined. For example, if the wanted type is at
		// position 2, this level fails and the search moves to the host's host.
		int subChannelCount = 2;// 只在前两个子频道中查找
		BaseChannel parent = host;
		int childCount = parent.getChildrenSize(User.getSystem());
		for (int i = 0; i < childCount; i++) {
			if (i >= subChannelCount) {
				break;
			}

			BaseChannel subChnl = parent.getChildAt(i);
			if (subChnl != null && subChnl.getType() == topChannelType) {
				return subChnl;
			}
		}
		if (parent.isSite()) {
			throw new WCMException(I18NMessage.get(
					WCMTagParserHelper.class,
					"WCMTagParserHelper.label5", "没有找到指定类型[")
					+ topChannelType
					+ I18NMessage.get(WCMTagParserHelper.class,
							"WCMTagParserHelper.label6", "]的频道！"));
		}

		// Each recursive call climbs one level. The climb ends either at a matching child or at
		// the site, which throws.
		return findTopNewsOrPicChannel(parent.getHost(), topChannelType);
	}

	private static BaseChannel findIdAppointedFolder(PublishTagContext context,
			boolean useSiteDefault) throws WCMException {
		String id = context.getAttribute("ID");
		IPublishElement upperHost = context.getUpperHost();
		IPublishFolder root = context.getRoot();
		BaseChannel bChannel = makeBaseChannelFromID(id, upperHost, root,
				useSiteDefault);
		// A deleted channel is treated the same as one that was not found.
		if (bChannel == null || bChannel.isDeleted()) {
			String note = I18NMessage.get(WCMTagParserHelper.class,
					"WCMTagParserHelper.label7", "指定的频道 [")
					+ id
					+ I18NMessage.get(WCMTagParserHelper.class,
							"WCMTagParserHelper.label8", "]在")
					+ root.getInfo()
					+ I18NMessage.get(WCMTagParserHelper.class,
							"WCMTagParserHelper.label9", "没有找到!");
			s_logger.warn(note);
			s_logger.warn("========Template Info=========");
			s_logger.warn(context.getPageContext().getTemplate());
			s_logger.warn("========TagItem Info=========");
			s_logger.warn(context.getTagItem());
			// The publish server configuration chooses between a soft failure (warning plus null)
			// and an exception with code 233.
			if (PublishServerConfigMapper.isIgnoreIfHostNotFound()) {
				context.addWarning(note);
				return null;
			} else
				throw new WCMException(
						233, note);
		}
		return bChannel;
	}

	private static BaseChannel makeBaseChannelFromID(String channelIdOrName,
			IPublishElement upperHost, IPublishFolder root,
			boolean useSiteDefault) throws WCMException {
		if (upperHost == null)
			throw new WCMException("Upper Host is Null!");

		// If assignMode stays 0, the final switch falls to its default branch, which looks the
		// text up as a channel name.
		int assignMode = 0;
		if (channelIdOrName != null)
			channelIdOrName = channelIdOrName.trim();
		String idNorm = null;
		if (channelIdOrName == null || channelIdOrName.length() == 0) {
			// An empty or whitespace-only ID means the site when useSiteDefault is set, and the
			// current channel or site otherwise.
			assignMode = useSiteDefault ? MODE_SITE_DEFAULT : MODE_CURRENT_NODE;
		} else {
			idNorm = channelIdOrName.toUpperCase();

			BaseChannel host = null;
			String headSiteId = "SITEID:";
			if ((idNorm).startsWith(headSiteId)) {
				int siteid = 0;
				try {
					// The part after the prefix is parsed from the original-case text. Unparseable
					// or non-positive values leave 0, which falls back to the empty-ID mode.
					siteid = Integer.parseInt(channelIdOrName
							.substring(headSiteId.length()));
				} catch (Exception ignore) {
				}

				if (siteid > 0)
					return WebSite.findById(siteid);
				assignMode = useSiteDefault ? MODE_SITE_DEFAULT : MODE_CURRENT_NODE;
			} else {
				String headId = "CHANNELID:";
				if ((idNorm).startsWith(headId)) {
					int chnlId = 0;
					try {
						chnlId = Integer.parseInt(channelIdOrName
								.substring(headId.length()));
					} catch (Exception ignore) {
					}

					if (chnlId > 0)
						return Channel.findById(chnlId);
					assignMode = useSiteDefault ? MODE_SITE_DEFAULT : MODE_CURRENT_NODE;
				} else {
					if (channelIdOrName.indexOf(".") >= 0) {
						int dotUp = 0;// 向上查找的层数
						String[] dotArr = CMyString.split(idNorm, ".");
						for (String seg : dotArr) {
							// Every segment must match MODE_PARENT for the path to count. A single
							// different segment resets the count to 0.
							if (seg.trim().hashCode() != MODE_PARENT) {
								dotUp = 0;
								break;
							}
							dotUp++;
						}
						// When dotUp is 0, assignMode stays 0, so the whole dotted text is looked
						// up as a channel name.
						if (dotUp > 0) {
							host = getCurrChannelOrSite(upperHost);
							if (host == null)
								return null;

							if (host.isSite())
								return host;
							int temp = dotUp;
							// Climbs one level per matching segment and stops early at the site.
							// For example, two segments from a channel four levels deep give its
							// grandparent.
							while ((temp > 0) && (host != null)
									&& !host.isSite()) {
								host = host.getHost();
								temp--;
							}
							return host;
						}
					} else {
						String headParent = "PARENT:";

						// A value that is exactly the bare prefix skips this branch and is handled
						// as a hash mode below.
						if ((idNorm).startsWith(headParent)
								&& !(idNorm).equalsIgnoreCase(headParent)) {
							int parentLevel = 0;
							try {
								parentLevel = Integer
										.parseInt(channelIdOrName
												.substring(headParent.length()));
							} catch (Exception ignore) {
							}

							// A level that cannot be parsed becomes 0 and returns the current
							// channel unchanged. Levels below -1 give null.
							if (parentLevel < -1)
								return null;

							host = getCurrChannelOrSite(upperHost);

							int temp = parentLevel;
							// For example, a level of 2 climbs two hosts. If a top-level channel
							// is reached first (parent id 0), its site is returned instead.
							if (temp != -1) {
								// 从当前频道找往上游的频道,如果temp > 当前实际父级数,最后返回站点
								while (temp > 0) {
									if (host.getParentId() == 0)
										return host.getSite();
									host = host.getHost();
									temp--;
								}
								return host;
							} else {// 求站点下的顶层频道

								if (host == null)
									return null;

								if (host.isSite())
									return null;

								// Level -1 walks up until the next host is the site, which yields
								// the top-level channel containing the current one.
								while (!host.getHost().isSite()) {
									host = host.getHost();
								}

								return host;
							}
						}

						// For any other text, the hash of the upper-cased text becomes the mode. A
						// match with one of the three constants picks that mode, and anything else
						// reaches the name lookup.
						assignMode = idNorm.hashCode();
					}
				}
			}
		}

		switch (assignMode) {
		case MODE_PARENT:
		case MODE_SITE_DEFAULT:
		case MODE_CURRENT_NODE:
			BaseChannel host = getCurrChannelOrSite(upperHost);

			if (host == null)
				return null;

			// Every inner case returns, so these three modes never fall through into the name
			// lookup.
			switch (assignMode) {
			case MODE_PARENT:
				if (!host.isSite())
					host = host.getHost();
				return host;

			case MODE_SITE_DEFAULT:
				if (host.isSite()) {
					return host;
				}
				return host.getSite();

			case MODE_CURRENT_NODE:
				return host;
			}

		default:
			// The lookup is scoped to the root folder's id and uses the trimmed text in its
			// original case.
			return Channel.findByName(root.getId(), channelIdOrName);
		}
	}

	private static BaseChannel getCurrChannelOrSite(IPublishElement upperHost)
			throws WCMException {
		BaseChannel bChannel = null;
		try {
			// A folder element supplies its own substance. Any other element supplies the
			// substance of the folder that contains it.
			if (upperHost instanceof IPublishFolder)
				bChannel = (BaseChannel) upperHost.getSubstance();
			else
				bChannel = (BaseChannel) upperHost.getFolder().getSubstance();
		} catch (ClassCastException E) {
			throw new WCMException(10,
					"Upper host must be a channel or a site!");
		}

		return bChannel;
	}

	public static Document findDocumentHost(PublishTagContext context)
			throws WCMException {
		IPublishElement upperHost = context.getUpperHost();
		// Only a published document context has a document host. Any other upper host adds a
		// warning and returns null.
		if (!(upperHost instanceof PublishContentDocumentImpl)) {
			context.addWarning(I18NMessage.get(
					WCMTagParserHelper.class,
					"WCMTagParserHelper.label10", "当前UpperHost不是Document！"));
			return null;
		}

		return (Document) ((PublishContentDocumentImpl) upperHost)
				.getSubstance();
	}

}
