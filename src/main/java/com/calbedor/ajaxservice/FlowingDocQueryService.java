/*
 * Answers AJAX queries about documents in a workflow, returning XML strings built node by node
 * with WCMProcessServiceHelper.makeXMLNode. One request looks up a form document by its serial
 * number, reads the first flow record of that document and reports its title, channel, poster,
 * timing and current stage. The other request parses a channel's workflow stage list into a map,
 * counts the channel's documents per stage mark and returns one Stage node per counted stage. A
 * form helper is looked up at runtime through DiscoveryFactoryBuddy and is needed for the
 * serial-number lookup and for channels of type 13.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowEmployMgr;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.components.infoview.mad.InfoViewQueryHelper;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.DiscoveryFactoryBuddy;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 查询流程文档信息
 */
public class FlowingDocQueryService implements ISelfDefinedServiceProvider
{
	protected static Logger logger = Logger.getLogger(ProcessService.class);

	/**
	 * Built once in the constructor and reused by every request this instance serves.
	 */
	private ProcessService m_oProcessService;

	public FlowingDocQueryService()
	{
		m_oProcessService = new ProcessService();
	}

	/**
	 * 根据流水号查询稿件的当前流程状态.<br/>
	 * [request name="getFlowingDocBySNO"]
	 * 
	 * @param _context
	 *            MethodContext
	 * @return String
	 * @throws Throwable
	 */
	public String getFlowingDocBySNO(MethodContext _context) throws Throwable
	{
		InfoViewQueryHelper helper = getInfoViewQueryHelper();
		// 根据SNO查询稿件
		int nCurrDocId = helper.findCurrDocIdBySNO(_context);

		// A zero id means no document was found for the serial number, so the method answers null
		// rather than an XML body.
		if (nCurrDocId == 0)
		{
			return null;
		}
		//表单的流水号
		String sPositionCode = _context.getValue("SNO");
		//设置要查询流程文档的内容类型和内容ID
		_context.setValue("ContentType", Document.OBJ_TYPE);
		// The process service call receives only the context, so these two values must be set on
		// it first and overwrite any same-named request values.
		_context.setValue("ContentId", nCurrDocId);

		FlowDocs flowdocs = m_oProcessService.getFlowDocsOfContent(_context);
		FlowDoc flowdoc = null;
		if (flowdocs != null && flowdocs.size() > 0)
		{
			// Only the first flow record is reported; any later records returned for the same
			// document are ignored.
			flowdoc = (FlowDoc) flowdocs.getAt(0);
			if (flowdoc == null)
			{
				return null;
			}
		}
		else
		{
			return null;
		}

		// The flow content's substance is cast to Document, which holds because ContentType was
		// set to Document.OBJ_TYPE above.
		Document doc = (Document) flowdoc.getFlowContent().getSubstance();
		StringBuffer sb = new StringBuffer();
		//流水号
		sb.append(WCMProcessServiceHelper.makeXMLNode("SNO", sPositionCode));
		//流文档id
		sb.append(WCMProcessServiceHelper.makeXMLNode("FlowDocId", String
				.valueOf(flowdoc.getId())));
		//稿件标题+稿件id
		sb.append(WCMProcessServiceHelper.makeXMLNode("DocTitle", doc.getTitle()
				+ "[ID=" + doc.getId() + "]"));
		//稿件id
		sb.append(WCMProcessServiceHelper.makeXMLNode("DocId", String
				.valueOf(doc.getId())));
		//频道名称+频道id
		sb.append(WCMProcessServiceHelper.makeXMLNode("Channel", doc
				.getChannel().getDesc()
				+ "[ID=" + doc.getChannelId() + "]"));
		//发布者
		sb.append(WCMProcessServiceHelper.makeXMLNode("PostUser", doc
				.getPropertyAsString("PostUser")));

		//总计用时  = 上一次处理时间-开始时间
		//开始时间
		CMyDateTime dtStart = doc.getCrTime();
		// The document's creation time is the start of the span and the flow record's creation
		// time is its end.
		sb.append(WCMProcessServiceHelper.makeXMLNode("PostTime", dtStart
				.toString()));
		//上一次处理时间
		CMyDateTime dtLastly = flowdoc.getCrTime();
		sb.append(WCMProcessServiceHelper.makeXMLNode("LastProcessTime",
				dtLastly.toString()));
		//时间间隔：按天计算，不足一天时按小时计算
		long nDateFiff = dtLastly.dateDiff(3, dtStart);
		// When the first difference is zero the second unit is used with the hours label,
		// otherwise the first result is kept with the days label.
		if (nDateFiff == 0)
		{
			nDateFiff = dtLastly.dateDiff(4, dtStart);
			sb.append(WCMProcessServiceHelper.makeXMLNode("TotleTime", nDateFiff
					+ I18NMessage.get(FlowingDocQueryService.class,
							"FlowingDocQueryService.label1", "小时")));
		}
		else
		{
			sb.append(WCMProcessServiceHelper.makeXMLNode("TotleTime", nDateFiff
					+ I18NMessage.get(FlowingDocQueryService.class,
							"FlowingDocQueryService.label2", "天")));
		}
		
		//当前稿件处于哪个操作环节【流程标识】
		String status = doc.getPropertyAsString("FLOWOPERATIONMARK");
		sb.append(WCMProcessServiceHelper.makeXMLNode("ProcessStatus", status));
		//稿件流程的操作环节
		String stages = doc
				.getPropertyAsString("FLOWOPERATIONMASKENUM");
		sb.append(WCMProcessServiceHelper.makeXMLNode("ProcessStages", stages));

		// Passing false here wraps markup that is already built, so the child nodes are nested
		// rather than treated as plain text.
		String result = WCMProcessServiceHelper.makeXMLNode("FlowingDocInfo",
				sb.toString(), false);
		sb.setLength(0);
		return result;
	}

	/**
	 * 返回某一频道下面所有稿件在各个流程环节上各有多少稿件.
	 * [request name="getFlowingStatByChnl"]
	 * 
	 * @param _context
	 *            MethodContext
	 * @return String
	 * @throws Throwable
	 */
	public String getFlowingStatByChnl(MethodContext _context) throws Throwable
	{
		try
		{
			// Defaults to 0 when the request has no ChannelId.
			int nChnlId = _context.getValue("ChannelId", 0);

			Channel currChannel = Channel.findById(nChnlId);
			if (currChannel == null)
			{
				throw new WCMException(I18NMessage.get(FlowingDocQueryService.class,
						"FlowingDocQueryService.label3", "ID为[")
						+ nChnlId
						+ I18NMessage.get(FlowingDocQueryService.class,
								"FlowingDocQueryService.label4",
								"]的频道不存在或已被删除！"));
			}

			//获取当前频道的工作流
			FlowEmployMgr m_oFlowEmployMgr = (FlowEmployMgr) DreamFactory
					.createObjectById("FlowEmployMgr");
			// A channel with no workflow is reported as an error message, not as an empty stage
			// list.
			Flow currFlow = m_oFlowEmployMgr.getFlow(currChannel);
			if (currFlow == null)
			{
				throw new WCMException(I18NMessage.get(FlowingDocQueryService.class,
						"FlowingDocQueryService.label3", "ID为[")
						+ nChnlId
						+ I18NMessage.get(FlowingDocQueryService.class,
								"FlowingDocQueryService.label5",
								"]的频道没有配置工作流！！"));
			}

			//先从工作流里面获得所有流转环节的信息
			Map hFlowingPath = parseFlowingPath(currFlow
					.getPropertyAsString("OperationMarkEnum"));
			// An empty map means the workflow's stage list had fewer than three comma-separated
			// parts or no non-empty inner names.
			if (hFlowingPath == null || hFlowingPath.isEmpty())
			{
				return null;
			}

			//然后统计当前频道稿件位于各个环节的数目
			fillFromRecords(hFlowingPath, currChannel, _context);

			//最后拼装成xml
			StringBuffer sb = new StringBuffer();
			// Iteration follows HashMap order, so Stage nodes do not keep the order of the
			// workflow's stage list.
			Iterator entries = hFlowingPath.entrySet().iterator();
			Map.Entry entry;
			Object key;
			Integer value;
			while (entries.hasNext())
			{
				entry = (Map.Entry) entries.next();
				key = entry.getKey();
				value = (Integer) entry.getValue();
				// Stages parsed from the workflow but matched by no document keep a null value and
				// are left out of the XML.
				if (key != null && value != null)
				{
					String sContent = WCMProcessServiceHelper.makeXMLNode(
							"StageName", key.toString());
					sContent += WCMProcessServiceHelper.makeXMLNode("StageCounter",
							String.valueOf(value.intValue()));
					sb.append(WCMProcessServiceHelper.makeXMLNode("Stage",
							sContent, false));
				}
			}

			String result = WCMProcessServiceHelper.makeXMLNode("Stages",
					sb.toString(), false);
			sb.setLength(0);
			return result;
		}
		catch (WCMException ex)
		{
			// Only WCMException is turned into an errmsg node; any other Throwable reaches the
			// caller.
			return WCMProcessServiceHelper.makeXMLNode("errmsg", ex.getMessage());
		}
	}

	/**
	 * 统计当前频道下稿件在各个流程环节上的数量
	 * 
	 * @param hRaw
	 *            Map
	 * @param _channel
	 *            Channel
	 * @param _context
	 *            MethodContext
	 * @return Map
	 * @throws Throwable
	 */
	private Map fillFromRecords(Map hRaw, Channel _channel,
			MethodContext _context) throws Throwable
	{
		Documents docs = null;
		// Channels of type 13 are read through the form helper, which throws WCMException when no
		// helper is installed.
		if (_channel.getType() == 13)
		{
			docs = getInfoViewQueryHelper().getDocuments(_channel, _context);
		}
		else
		{
			docs = getDocuments(_channel, _context);
		}

		if (docs != null && docs.size() > 0)
		{
			Document doc = null;
			String opt = null;
			// The pager's item count is set to the list size and its one-based first index is
			// shifted down by one to index the list.
			CPager currPager = new CPager(-1);
			int nDataSize = docs.size();
			currPager.setItemCount(nDataSize);
			for (int i = currPager.getFirstItemIndex() - 1; i < currPager
					.getLastItemIndex(); i++)
			{
				doc = (Document) (docs.getAt(i));
				if (doc != null)
				{
					opt = doc.getPropertyAsString("FLOWOPERATIONMARK");
					if (!CMyString.isEmpty(opt))
					{
						// Marks are counted even when the workflow's list did not contain them, so
						// the map can gain keys beyond the parsed stages; with two documents
						// marked A the entry for A ends at 2.
						Integer counter = (Integer) hRaw.get(opt);
						if (counter == null)
						{
							counter = new Integer(0);
						}
						hRaw.put(opt, new Integer(counter.intValue() + 1));
					}
				}
			}

			return hRaw;
		}

		return null;
	}

	/**
	 * 获取当前频道所拥有的稿件.
	 * 
	 * @param _channel
	 *            Channel
	 * @param _context
	 *            MethodContext
	 * @return Documents
	 * @throws WCMException
	 */
	private Documents getDocuments(Channel _channel, MethodContext _context)
			throws WCMException
	{
		DocumentMgr docMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		// Passing null as the second argument asks the manager for the channel's documents with no
		// extra condition.
		Documents docs = docMgr.getAllDocuments(_channel, null);

		return docs;
	}

	/**
	 * parse the value of operationmarkEnum,which indicates the flowing route of
	 * current flowing.
	 * 
	 * @param _sPath
	 *            String
	 * @return Map
	 */
	public Map parseFlowingPath(String _sPath)
	{
		//{[],新建,发布,修改,删除,}
		Map result = new HashMap(5);
		String sPath = _sPath;
		if (CMyString.isEmpty(sPath))
		{
			return result;
		}

		//to ,新建,发布,修改,删除,
		sPath = sPath.replaceAll("(\\{|\\}|\\[|\\])", "");
		String[] parts = sPath.split(",");
		//ignore the first and the last node
		if (parts.length <= 2)
		{
			return result;
		}

		String sName = null;
		// The first and last parts are skipped and empty names dropped; for the input a,B,C,d only
		// B and C become keys, each mapped to null.
		for (int i = 1; i < parts.length - 1; i++)
		{
			sName = parts[i];
			if (CMyString.isEmpty(sName))
			{
				continue;
			}
			result.put(sName, null);
		}

		return result;
	}

	private InfoViewQueryHelper getInfoViewQueryHelper() throws WCMException
	{

		// The implementor is looked up on each call rather than cached.
		InfoViewQueryHelper helper = (InfoViewQueryHelper) DiscoveryFactoryBuddy
				.getImplementor(InfoViewQueryHelper.class);
		if (helper == null)
		{
			throw new WCMException(I18NMessage.get(FlowingDocQueryService.class,
					"FlowingDocQueryService.label6",
					"没有安装表单选件！请正确安装后再使用该选项功能！"));
		}
		return helper;
	}
}
