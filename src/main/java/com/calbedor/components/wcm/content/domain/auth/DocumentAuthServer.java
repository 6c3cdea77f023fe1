/*
 * Decides whether a user holds a given right index on a document, on a channel when no document
 * exists yet, or on every document in a set, and builds a document's effective right value string.
 * The single-document hasRight is the core. It remaps some indexes, lets the creator pass for
 * indexes in INDEXES_OWNER_HAS, prefers rights stored on the document itself, and lets
 * administrators through. Otherwise it checks the channel through AuthServer and finally the
 * document's security level. INDEXES_OWNER_HAS may be replaced at class load from the
 * DOC_CRUSER_HAS_RIGHT_INDEXES system setting. hasFlowDocRight decides rights separately, from the
 * workflow node that currently holds the document.
 */
package com.calbedor.components.wcm.content.domain.auth;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.FlowServer;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.resource.DocLevel;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * WCM定义的与Document相关的权限相关的“算法”辅助类
 */
public class DocumentAuthServer {
    private static Logger logger = Logger.getLogger(DocumentAuthServer.class);
	/*
	 * 文档创建人不考虑其角色设置而自动具有的权限，可由系统配置DOC_CRUSER_HAS_RIGHT_INDEXES覆盖
	 * */
    public static int[] INDEXES_OWNER_HAS = new int[]{
            32,
            34,
            33,
            34,
            34,
            34,
            WCMRightTypes.DOC_MOVE,
            33,
            30
    };

    static {
        // Runs once, when the class loads. A non-empty, comma-separated setting replaces the whole
        // default list rather than adding to it. A config failure is only logged, and the defaults
        // stay in place.
        try {
            String sRightIndex = ConfigServer.getServer().getSysConfigValue("DOC_CRUSER_HAS_RIGHT_INDEXES", "");
            if (!CMyString.isEmpty(sRightIndex)) {
                INDEXES_OWNER_HAS = CMyString.splitToInt(sRightIndex, ",");
            }
        } catch (WCMException exception) {
            logger.error("exception occurs when initialing the right indexes for document creator from system config.", exception);
        }
    }

    /**
     * Right indexes that formatLogicRightValue forces to 1 for the document's creator.
     */
    private static int[] ENTITY_RIGHT_INDEX = new int[]{
            80,
            31,
            32,
            34
    };

    /**
     * 可由流程节点决定的文档权限
     */
    private static int[] INDEXES_DEFINE_ON_FLOW = new int[]{
            34,
            33,
            39,
            32,
    };

    /**
     * Splits the channel-document link into its channel and its document and defers to the
     * four-argument overload.
     */
    public static boolean hasRight(User _loginUser, ChnlDoc _chnlDoc, int _nRightIndex) throws WCMException {
        return hasRight(_loginUser, _chnlDoc.getChannel(), _chnlDoc.getDocument(), _nRightIndex);
    }

    /**
     * 特定用户是否拥有特定栏目or站点、文档的某项权限
     *
     * @param _loginUser
     * @param _oSiteOrChannel
     * @param _document
     * @param _nRightIndex
     */

    public static boolean hasRight(User _loginUser, BaseChannel _oSiteOrChannel, Document _document, int _nRightIndex) throws WCMException {
        // A null user has no rights, whatever the index.
        if (_loginUser == null) return false;
        int nRightIndex = _nRightIndex;

        /*-------------------------新建文档，按频道来判断权限-------------------------*/
        if (_document == null || _document.isAddMode()) {
            if (nRightIndex == 80) {
                //判断有没有创建权限
                nRightIndex = 31;
            }
            // Administrators pass here before any channel lookup, so findCurrentChannel's
            // exceptions never reach them in add mode.
            if (_loginUser.isAdministrator()) return true;
            Channel currChannel = findCurrentChannel(_oSiteOrChannel, _document);
            //栏目创建人直接拥有权限
            return _loginUser.getName().equalsIgnoreCase(currChannel.getCrUserName()) || AuthServer.hasRight(_loginUser, currChannel, nRightIndex);
        }

        /*-------------------------判断单文档的权限-------------------------*/
        if (nRightIndex == 80) {
            // For a saved document, 80 maps to 32 instead, so the same request is checked against
            // a different index than in add mode. For example, 80 on a new document is tested as
            // 31, and on a saved one as 32, or as a status index if the setting below is on.
            nRightIndex = 32;
        }
        if (nRightIndex == 32) {
            //按配置，对处于指定状态的文档改用状态所定义的权限位
            boolean bEditDocumentUseStatusIndex = "TRUE".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("EDIT_DOCUMENT_USE_ST_INDEX", "false"));
            if (bEditDocumentUseStatusIndex) {
                switch (_document.getStatusId()) {
                    case 10:
                    case 16:
                    case 18: {
                        Status status = Status.findById(16);
                        nRightIndex = status.getRightIndex();
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        /*-------------------------文档创建人自动具有的权限-------------------------*/
        if (isRightIndexOwnerHas(nRightIndex)) {
            // The creator check runs after the remapping, so it tests the remapped index. It also
            // runs before document-level rights, so stored document rights cannot take these
            // indexes away from the creator.
            if (_loginUser.equals(_document.getCrUser())) {
                return true;//对于文档的创建人，不考虑其角色，自动具有以上指定的权限
            }
        }
        /*-------------------------文档上单独设定了权限时，使用文档中设定的值-------------------------*/
        if (isDefineRightOnDocument(_document)) {
            //获取当前用户实际的权限值
            RightValue rightValue = new RightValue();
            // The answer is final here. Once a document carries its own rights, neither the
            // administrator rule nor channel rights nor security levels are consulted.
            rightValue.load(_loginUser, Document.OBJ_TYPE, _document.getId(), true);
            return rightValue.isHasRight(nRightIndex);
        }

        /*-------------------------系统管理员拥有一切权力-------------------------*/
        if (_loginUser.isAdministrator()) {
            return true;
        }

        //首先 判断栏目权限
        Channel currChannel = findCurrentChannel(_oSiteOrChannel, _document);
        // When the document is viewed from another channel, that channel is kept only for indexes
        // the site binds to the current channel. For example, a document of channel 7 listed in
        // channel 9 is checked against 9 for such an index and against 7 otherwise.
        if (currChannel.getId() != _document.getChannelId()) {
            //当前频道不是文档所属频道，且该权限不定义在当前频道上时，改用文档所属频道
            if (!isRightIndexDefineOnChannel(nRightIndex, currChannel)) {
                currChannel = _document.getChannel();
            }
        }
        // Passing the channel check is necessary but not enough, because the security-level check
        // can still refuse.
        if (!AuthServer.hasRight(_loginUser, currChannel, nRightIndex)) {
            return false;
        }
        //频道权限通过后 判断Doc Level
        return hasRightByDocLevel(_loginUser, currChannel, _document);
    }

    /**
     * 从基础频道or文档中，找到当前频道
     *
     * @param _oSiteOrChannel 当前频道/站点实例，为null或站点时根据当前文档获取频道
     * @param _document
     */
    private static Channel findCurrentChannel(BaseChannel _oSiteOrChannel, Document _document) throws WCMException {
        Channel currChannel = null;
        // A null or site argument means the channel must come from the document, and having
        // neither one is a usage error. Any other BaseChannel is cast to Channel.
        if (_oSiteOrChannel == null || _oSiteOrChannel.isSite()) {
            if (_document == null)
                throw new WCMException(I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label1", "hasRight方法使用场景不对,即没有文档也没有相关栏目![BaseChannel:") + _oSiteOrChannel + "]");
            currChannel = _document.getChannel();
        } else {
            currChannel = (Channel) _oSiteOrChannel;
        }
        // currChannel can only be null when it came from the document, so _document is non-null
        // when this message is built.
        if (currChannel == null) {
            throw new WCMException(I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label2", "文档相关栏目不存在![DocId:") + _document.getId() + ",Title:" + _document.getTitle() + "]");
        }
        return currChannel;
    }

    /**
     * 判断用户对一组文档是否都拥有指定权限，每个权限频道只判断一次
     *
     * @param _loginUser
     * @param _oSiteOrChannel
     * @param _documents
     * @param _nRightIndex
     */
    public static boolean hasRight(User _loginUser, BaseChannel _oSiteOrChannel, Documents _documents, int _nRightIndex) throws WCMException {
        // Checks every document against one right, since creator and document-level rights differ
        // per document.
        if (_loginUser == null) return false;
        // With a site or null argument, currChannel stays null, and each document is then judged
        // against its own channel by the single-document check.
        Channel currChannel = null;
        if (_oSiteOrChannel == null || _oSiteOrChannel.isSite()) {
            if (_documents == null)
                throw new WCMException(I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label1", "hasRight方法使用场景不对,即没有文档也没有相关栏目![BaseChannel:") + _oSiteOrChannel + "]");
        } else {
            currChannel = (Channel) _oSiteOrChannel;
        }
        // A null set with a real channel checks the right on the channel alone, without the
        // creator, document or security-level rules.
        if (_documents == null)
            return AuthServer.hasRight(_loginUser, currChannel, _nRightIndex);
        int nDocumentsCount = _documents.size();
        ArrayList arHasRightChannelIds = new ArrayList(nDocumentsCount / 2);
        for (int i = 0; i < nDocumentsCount; i++) {
            Document _document = (Document) _documents.getAt(i);
            // Null entries are skipped, so an empty set, or one holding only nulls, yields true.
            if (_document == null)
                continue;
            int nCurrChannelId = -1;
            if (currChannel == null || currChannel.isOnlySearch()) {
                nCurrChannelId = _document.getChannelId();
            } else {
                if (isRightIndexDefineOnChannel(_nRightIndex, currChannel)) {
                    nCurrChannelId = currChannel.getId();
                } else {
                    nCurrChannelId = _document.getChannelId();
                }
            }
            Integer iKey = new Integer(nCurrChannelId);
            // Stops at the first document the user lacks the right on. Every document goes through
            // the full single-document rules.
            if (!DocumentAuthServer.hasRight(_loginUser, currChannel, _document, _nRightIndex)) {
                return false;
            }
            arHasRightChannelIds.add(iKey);
        }
        return true;
    }

    /**
     * 计算逻辑权限值
     * 1、如果文档上定制了权限，则直接返回文档的权限值
     * 2、如果未被定制，则计算频道权限，具体请看代码
     *
     * @param _loginUser
     * @param _currChannel
     * @param _currDocument
     */
    public static String makeLogicRightValue(User _loginUser, Channel _currChannel, Document _currDocument) throws WCMException {
        // Both the user and the document are required; there is no fallback value for either.
        if (_loginUser == null) {
            throw new WCMException("The Current User is null!");
        }
        if (_currDocument == null) {
            throw new WCMException("The Current Document is null!");
        }
        //首先 如果权限被当前Document定制了那么就返回Document的权限就可以了
        if (isDefineRightOnDocument(_currDocument)) {
            // A document with its own rights returns them unchanged, even for administrators,
            // because this check runs first.
            return AuthServer.getRightValue(_currDocument, _loginUser).toString();
        }
        //其次 判断当前用户是不是系统管理员
        if (_loginUser.isAdministrator()) {
            return RightValue.getAdministratorValues();
        }
        //然后 判断其余情况
        //建立基础变量
        boolean bIsEntityModal = true;
        Channel currChannel = _currChannel;//因为有可能只读，因此做一个备份
        Channel docChannel = null;//文档的频道

        //关联频道
        if (_currChannel == null || _currChannel.isOnlySearch()) {//频道为空或只读模式
            // With no current channel, or a search-only one, the document's channel serves as
            // both, and the result is that channel's plain value.
            currChannel = _currDocument.getChannel();
            docChannel = currChannel;
        } else {
            if (_currChannel.getId() == _currDocument.getChannelId()) {
                //频道等于当前Document的频道
                docChannel = currChannel;
            } else {
                //频道不等于当前Document的频道，文档权限取决于文档所属频道
                docChannel = _currDocument.getChannel();
                // Marks the cross-channel case, which triggers the bit merge at the end.
                bIsEntityModal = false;
            }
        }
        if (docChannel == null) {
            logger.warn(I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label3", "文档[") + _currDocument + I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label4", "]所属栏目[Id=") + _currDocument.getChannelId() + I18NMessage.get(DocumentAuthServer.class, "DocumentAuthServer.label5", "]不存在！"));
            // A missing document channel yields the string "0" rather than an exception.
            return "0";
        }
        //获得频道具有的权限
        RightValue rightValue = AuthServer.getRightValue(docChannel, _loginUser);
        if (bIsEntityModal) {
            return rightValue.toString();
        }

        //文档所属频道与当前频道不一样时，定义在当前频道上的权限取当前频道的值
        int[] pRightIndexesOnChannel = RightConfigServer.getInstance().getRightIndexDefineOnCurrChannel(_currChannel.getSiteId());
        int nRightCount = pRightIndexesOnChannel.length;
        if (nRightCount == 0) {
            return rightValue.toString();
        }
        RightValue currChannelRightValue = AuthServer.getRightValue(currChannel, _loginUser);
        // Copies the bits of channel-bound indexes from the viewing channel over the document
        // channel's value. For example, if the site lists index 5, and the user has it on the
        // viewing channel but not on the document's channel, the result has bit 5 set.
        for (int i = 0; i < nRightCount; i++) {
            int nRightIndexTemp = pRightIndexesOnChannel[i];
            rightValue.setBit(nRightIndexTemp, currChannelRightValue.getBit(nRightIndexTemp));
        }
        return rightValue.toString();
    }

    /**
     * 格式化生成Document的逻辑权限值，文档创建人自动具有实体相关的权限位
     *
     * @param _loginUser
     * @param _currDocument
     * @param _sLogicValue
     */
    public static String formatLogicRightValue(User _loginUser, Document _currDocument, String _sLogicValue) {
        // Non-creators get the string back unchanged. _loginUser must not be null, since equals is
        // called on it.
        if (!_loginUser.equals(_currDocument.getCrUser())) {
            return _sLogicValue;
        }
        StringBuffer sbBuffer = null;
        for (int i = 0; i < ENTITY_RIGHT_INDEX.length; i++) {
            // Bit n is counted from the right end of the string: in a 40-character value, index 34
            // sits at character 40 - 34 - 1 = 5. Indexes at or beyond the length are skipped, so a
            // short value is never lengthened.
            if (ENTITY_RIGHT_INDEX[i] < _sLogicValue.length()) {
                int nIndex = _sLogicValue.length() - ENTITY_RIGHT_INDEX[i] - 1;
                if (_sLogicValue.charAt(nIndex) == '0') {
                    // The copy is made only on the first change, so an unchanged value comes back
                    // as the same string object.
                    if (sbBuffer == null) {
                        sbBuffer = new StringBuffer(_sLogicValue);
                    }
                    sbBuffer.setCharAt(nIndex, '1');
                }
            }
        }
        if (sbBuffer != null) {
            return sbBuffer.toString();
        }
        return _sLogicValue;
    }

    /**
     * 流程专用的DocRight判断
     *
     * @param _currUser
     * @param _document
     * @param _nRightIndex
     */
    public static boolean hasFlowDocRight(User _currUser, Document _document, int _nRightIndex) throws WCMException {
        // Documents still being added, and indexes outside INDEXES_DEFINE_ON_FLOW, get false
        // before any flow lookup.
        if (_document.isAddMode()) {
            return false;
        }
        if (!isRightIndexDefineOnFlow(_nRightIndex)) {
            return false;
        }
        FlowServer sFlowServer = FlowServer.getFlowServer();
        FlowDoc flowdoc = sFlowServer.getFlowDoc(Document.OBJ_TYPE, _document.getId());
        // No flow record, or no current node, means no flow right.
        if (flowdoc == null) {
            return false;
        }
        FlowNode aFlowNode = flowdoc.getNode();
        if (aFlowNode == null) {
            return false;
        }
        //计算期望的候选人
        Users flowDocUsers = aFlowNode.getOperUsers(_currUser, true);
        boolean bIsDocUser = false;
        // The user must be one of the node's operators, matched by id; null entries are skipped.
        for (int i = 0; i < flowDocUsers.size(); i++) {
            User currUser = (User) flowDocUsers.getAt(i);
            if (currUser == null) continue;
            if (_currUser.getId() == currUser.getId()) {
                bIsDocUser = true;
                break;
            }
        }
        if (!bIsDocUser) {
            return false;
        }
        // Index 34 needs only operator membership. Indexes 32, 33 and 39 also need the node to
        // allow editing, deleting or publishing, in that order. Any other index gives false.
        if (_nRightIndex == 34) {
            return true;
        }
        if (_nRightIndex == 32 && aFlowNode.canEditDoc()) {
            return true;
        }
        if (_nRightIndex == 33 && aFlowNode.canDelDoc()) {
            return true;
        }
        if (_nRightIndex == 39 && aFlowNode.canPubDoc()) {
            return true;
        }
        return false;
    }

    /**
     * Scans the current INDEXES_OWNER_HAS, so a list set from the system setting is honoured.
     */
    public static boolean isRightIndexOwnerHas(int _nRightIndex) {
        for (int j = 0; j < INDEXES_OWNER_HAS.length; j++) {
            if (_nRightIndex == INDEXES_OWNER_HAS[j]) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRightIndexDefineOnChannel(int _nRightIndex, Channel _currChannel) {
        // Fetches the indexes bound to the channel's site on every call, so _currChannel must not
        // be null.
        int[] pRightIndexesOnChannel = RightConfigServer.getInstance().getRightIndexDefineOnCurrChannel(_currChannel.getSiteId());
        for (int j = 0; j < pRightIndexesOnChannel.length; j++) {
            if (_nRightIndex == pRightIndexesOnChannel[j]) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRightIndexDefineOnFlow(int _nRightIndex) {
        for (int j = 0; j < INDEXES_DEFINE_ON_FLOW.length; j++) {
            if (_nRightIndex == INDEXES_DEFINE_ON_FLOW[j]) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断指定文档是否设置了对于文档的权限
     *
     * @param _document
     */
    public static boolean isDefineRightOnDocument(Document _document) throws WCMException {
        return isDefineRightOnDocument(_document.getId());
    }

    public static boolean isDefineRightOnDocument(int _nDocId) throws WCMException {
        // Each call gets a RightCacheMgr from DreamFactory and asks whether any right is stored
        // for this document id.
        RightCacheMgr oRightCacheMgr = (RightCacheMgr) DreamFactory.createObjectById("RightCacheMgr");
        return oRightCacheMgr.isExistsRight(Document.OBJ_TYPE, _nDocId);
    }

    /**
     * 此方法需要在Channel和Document非空的情况下，且要求频道权限通过
     *
     * @param _loginUser
     * @param _currChannel
     * @param _currDocument
     */
    public static boolean hasRightByDocLevel(User _loginUser, Channel _currChannel, Document _currDocument) throws WCMException {
        if (_loginUser == null || _currChannel == null) {
            return false;
        }
        //判断是否为系统管理员或该频道的创建人
        if (_loginUser.isAdministrator() || _loginUser.getName().equalsIgnoreCase(_currChannel.getCrUserName())) {
            return true;
        }
        //查看栏目是否沿用密级设置
        boolean bUseDocLevel = _currChannel.isUseDocLevel();
        if (!bUseDocLevel) {
            return true;
        }
        DocLevel docLevelOfDocument = _currDocument.getDocLevel();
        int nLValue = docLevelOfDocument.getLValue();
        // A document level of 0 lets everyone through. Otherwise a user whose own level value is 0
        // is refused.
        if (nLValue == 0) {
            return true;
        }
        DocLevel viewDocLevel = _loginUser.getDocLevel();
        int nViewValue = viewDocLevel.getLValue();
        if (nViewValue == 0) {
            return false;
        }
        // Passes when the user's value is not greater than the document's. A user value of 2 on a
        // document value of 3 gives -1 and passes; a user value of 4 gives 1 and is refused.
        return (nViewValue - nLValue <= 0);
    }

}
