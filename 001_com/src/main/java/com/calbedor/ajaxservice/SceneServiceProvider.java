/*
 * Copies the documents at one workflow node of a channel to other nodes of the same channel.
 * cloneFromOtherFlow fetches the source node's documents through DocumentMgr. It clones each one
 * once per target node, sets the clone's NodeId and saves it. The targets are either the single
 * DstNodeId given or, when none is given, every other node with the same name. makeDstNodeId finds
 * those nodes from the channel's flow XML, parsed into paths.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.scene.parser.SceneConnector;
import com.calbedor.scene.parser.SceneNode;
import com.calbedor.scene.parser.ScenePathsParser;
import com.calbedor.scene.parser.SceneXMLParser;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

/**
 * 业务流程管理服务提供组件
 */
public class SceneServiceProvider implements ISelfDefinedServiceProvider {
	/**
	 * 将指定栏目中来源环节的稿件复制到目标环节（未指定目标环节时，复制到其他同名环节）
	 * @param _methodContext 方法上下文
	 * @return 新复制出的稿件
	 */
	public Documents cloneFromOtherFlow(MethodContext _methodContext)
			throws Exception {
		DocumentMgr documentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");

		//获取复制稿件目标栏目
		int nChannelId = _methodContext.getValue("ChannelId", 0);
		Channel channel = Channel.findById(nChannelId);
		if (channel == null)
			throw new WCMException(I18NMessage.get(
					SceneServiceProvider.class,
					"SceneServiceProvider.label1", "指定的栏目不存在！"));

		//获取复制稿件来源环节、目标环节
		int nSrcNodeId = _methodContext.getValue("SrcNodeId", 0);

		int nTempDstNodeId = _methodContext.getValue("DstNodeId", 0);
		int[] pDstNodeId = null;

		// A DstNodeId of 0 or less means copy to every same-named node, and finding none is an
		// error.
		if (nTempDstNodeId <= 0) {
			pDstNodeId = makeDstNodeId(channel, nSrcNodeId);
			if (pDstNodeId.length == 0)
				throw new WCMException(I18NMessage.get(
						SceneServiceProvider.class,
						"SceneServiceProvider.label2", "指定的同名节点不存在！"));
		} else {
			pDstNodeId = new int[1];
			pDstNodeId[0] = nTempDstNodeId;
		}

		//按来源条件筛选稿件，复制之。 
		WCMFilter filter = new WCMFilter("", "WCMChnlDoc.NodeId=?", "");
		filter.addSearchValues(nSrcNodeId);
		Documents documents = documentMgr.getDocuments(channel, filter);
		Documents newDocuments = new Documents(null);
		Document document, newDocument;
		int nDstNodeId;
		for (int nNodeIndex = 0; nNodeIndex < pDstNodeId.length; nNodeIndex++) {
			nDstNodeId = pDstNodeId[nNodeIndex];
			// Documents are walked from last to first, so the clones are saved and collected in
			// the reverse of getDocuments' order. Each target node repeats the full set.
			for (int i = documents.size() - 1; i >= 0; i--) {
				document = (Document) documents.getAt(i);
				if (document == null)
					continue;

				newDocument = (Document) document.cloneToNewWCMObj();
				// The clone gets the target node before it is saved, so the source document stays
				// at its own node.
				newDocument.setProperty("NodeId", nDstNodeId);
				documentMgr.save(newDocument);
				newDocuments.addElement(newDocument);
			}
		}

		return newDocuments;
	}

	//按来源环节ID、栏目，找出符合条件的目标节点ID
	private int[] makeDstNodeId(Channel _channel, int _nSrcNodeId)
			throws WCMException {
		//解析关联XML，获取各路径。
		SceneXMLParser parser = new SceneXMLParser(_channel.getPropertyAsString("fluencexml"));
		SceneNode firstNode = parser.parse();
		ScenePathsParser pathsParser = new ScenePathsParser(firstNode);
		SceneConnector[][] pResult = pathsParser.parse();

		//用输入的SrcNodeId找出其对应的名字。
		String sNodeName = "";
		SceneConnector[] path;
		for (int i = 0; i < pResult.length; i++) {
			path = pResult[i];
			// Each path is an array of connectors, and the next node of its last connector is the
			// node where the path ends. Only that end node is compared.
			if (path[path.length - 1].getNextNode().getId() == _nSrcNodeId) {
				sNodeName = path[path.length - 1].getNextNode().getName().trim();
				break;
			}
		}
		int pNodeId[] = new int[0];
		int[] pNodeIdTemp;
		String sCurrNodeName;
		for (int i = 0; i < pResult.length; i++) {
			path = pResult[i];

			sCurrNodeName = path[path.length - 1].getNextNode().getName().trim();
			// Matching ignores case and surrounding spaces and skips the source node itself. For
			// example, source "Review" (ID 3) with paths ending at "review " (ID 7) and "Review"
			// (ID 3) gives [7]. The array grows by one for each match in path order, so a node
			// that ends several paths appears once per path.
			if (path[path.length - 1].getNextNode().getId() != _nSrcNodeId && sCurrNodeName.equalsIgnoreCase(sNodeName)) {
				pNodeIdTemp = new int[pNodeId.length + 1];
				pNodeIdTemp[pNodeId.length] =
						path[path.length - 1].getNextNode().getId();
				if (pNodeId.length > 0)
					System.arraycopy(pNodeId, 0, pNodeIdTemp, 0, pNodeId.length);
				pNodeId = pNodeIdTemp;
			}
		}
		return pNodeId;
	}
}
