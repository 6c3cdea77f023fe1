/*
 * Copies workflow documents between nodes of a channel's flow graph. cloneFromOtherFlow loads the
 * channel, resolves target nodes either from an explicit DstNodeId or through makeDstNodeId, then
 * clones every document at the source node once per target. makeDstNodeId parses the channel's
 * fluencexml property into a node tree and a list of paths, and collects the other path-end nodes
 * whose name matches the source node's name. Each clone is saved through DocumentMgr and returned
 * in a new Documents list.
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

public class SceneServiceProvider implements ISelfDefinedServiceProvider
{
    /**
     * 从其他的流程复制文档到本流程
     * parameters:
     * 	ChannelId - 流程栏目ID（当前流程中的栏目ID）
     *  SrcNodeId - 源节点ID
     *  DstNodeId - 目标节点ID
     *    目标节点有两种类型：
     *    1.目标节点可以不指定（传0值），这种情况下，后台自动转换这个值为流程图中，存在与源节点同名的所有节点
     *    2.指定了目标节点时，直接复制到该节点
     */
    public Documents cloneFromOtherFlow(MethodContext mctx) throws Exception
    {
        DocumentMgr docMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
        Channel channel = Channel.findById(mctx.getValue("ChannelId", 0));
        if (channel == null)
            throw new WCMException(I18NMessage.get(SceneServiceProvider.class, "SceneServiceProvider.label1", "指定的栏目不存在！"));

        int nSrcNodeId = mctx.getValue("SrcNodeId", 0);
        
        int nDstNodeId = mctx.getValue("DstNodeId", 0);
        int[] arDstNodeIds = null;
        // A DstNodeId of zero or less switches to name matching; an empty match aborts with an
        // exception before anything is copied.
        if (nDstNodeId <= 0)			/* 需要查找所有的节点列表 */
        {
        	arDstNodeIds = makeDstNodeId(channel, nSrcNodeId);
        	if (arDstNodeIds.length == 0)
        		throw new WCMException(I18NMessage.get(SceneServiceProvider.class, "SceneServiceProvider.label2", "指定的同名节点不存在！"));
        }
        else
        {
        	arDstNodeIds = new int[1];
        	arDstNodeIds[0] = nDstNodeId;
        }

        // Only documents whose channel-document link has NodeId equal to the source node are
        // fetched.
        WCMFilter docFilter = new WCMFilter("", "WCMChnlDoc.NodeId=?", "");
        docFilter.addSearchValues(nSrcNodeId);
        Documents docs = docMgr.getDocuments(channel, docFilter);
        Documents clonedDocs = new Documents(null);
        
        /* 执行复制 */
        for (int i=0; i<arDstNodeIds.length; i++)
        {
        	int targetNodeId = arDstNodeIds[i];		/* 待复制的目标节点ID */
        	// Documents are walked from last to first and null entries are skipped; with 2 targets
        	// and 3 documents, 6 clones are saved and returned.
        	for (int j=docs.size()-1; j>=0; j--)
        	{
	            Document srcDoc = (Document) docs.getAt(j);
	            if (srcDoc == null)	continue;
	            Document cloneDoc = (Document) srcDoc.cloneToNewWCMObj();
	            // The clone is moved to the target node before save, so the source document keeps
	            // its own node.
	            cloneDoc.setProperty("NodeId", targetNodeId);
	            docMgr.save(cloneDoc);
	            clonedDocs.addElement(cloneDoc);
        	}
        }
        return clonedDocs;
    }
    
    /*
     *当用户在相同名字节点间复制文档时，直接获取同名节点列表（不包括自身）
     */
    private int[] makeDstNodeId(Channel channel, int nSrcNodeId) throws WCMException
    {
		// The flow graph comes from the channel's fluencexml property; path parsing yields each
		// path as an array of connectors.
		String flowXML = channel.getPropertyAsString("fluencexml");
		SceneXMLParser xmlParser = new SceneXMLParser(flowXML);
		SceneNode flowRoot = xmlParser.parse();
    	ScenePathsParser pathParser = new ScenePathsParser(flowRoot);
    	SceneConnector[][] paths = pathParser.parse();

    	String sourceName = "";		/* 先获取源的名称 */
    	for (int i=0; i<paths.length; i++)
    	{
    		SceneConnector[] chkPath = paths[i];
    		// The node after a path's last connector is taken as that path's end node; the first
    		// path ending at the source supplies its trimmed name.
    		int targetNodeId = chkPath[chkPath.length-1].getNextNode().getId();
    		if (targetNodeId == nSrcNodeId) 
    		{
    			sourceName = chkPath[chkPath.length-1].getNextNode().getName().trim();
    			break;
    		}
    	}  

    	/* 寻找所有的同名列表 */
		int newDstIds[] = new int[0];
    	for (int i=0; i<paths.length; i++)
    	{
    		SceneConnector[] chkPath = paths[i];
    		String checkName = chkPath[chkPath.length-1].getNextNode().getName().trim();
    		// The source node itself is excluded, and names are compared case-insensitively after
    		// trimming.
    		if (chkPath[chkPath.length-1].getNextNode().getId() == nSrcNodeId)     
    			continue;
    		if (checkName.equalsIgnoreCase(sourceName))
    		{
    			// The array grows by one per match, copying earlier ids so matches keep their path
    			// order.
    			int[] newSubDstIds = new int[newDstIds.length + 1];
    			newSubDstIds[newDstIds.length] = chkPath[chkPath.length-1].getNextNode().getId();
    			if (newDstIds.length > 0)
    			{
    				System.arraycopy(newDstIds, 0, newSubDstIds, 0, newDstIds.length);
    			}
    			newDstIds = newSubDstIds;
    		}
    	} 	 
    	
    	return newDstIds;
    }  
}
