/*
 * Holds the editor center's fixed codes (custom types, document statuses, flag and creation
 * indexes, document types) plus static accessors that read system configuration through
 * ConfigServer. Each int getter reads its key on every call, parses it with Integer.parseInt,
 * stores the result in a matching static field and returns it, so those fields only ever hold the
 * last value read. The object getters turn a configured id into a persisted Group or MetaView and
 * throw WCMException when nothing is found. Setters write values back through updateConfigValue,
 * and getFusionCircle parses one delimited configuration string into named group sets.
 */
package com.calbedor.gov.editorcenter.constant;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

/**
 * 编报中心常量类
 *
 */
public class ReleaseSourceConstants {

	/**
	 * 状态：已经删除
	 */
	public static final int RELEASE_OPERATION_STATUS_DEL = 1;
	
	/**
	 *  定制类型：我的资源->我的订阅
	 */
	public static final int CUSTOM_TYPE_IWZY_WDDY = 1;
	
	/**
	 *  定制类型：共享稿库->按目标来源
	 */
	public static final int CUSTOM_TYPE_GXGK_MBLY = 2;
	
	/**
	 *  定制类型：共享稿库->按主题分类
	 */
	public static final int CUSTOM_TYPE_GXGK_MBZT = 3;
	
	/**
	 *  定制类型：共享稿库->按地域分类
	 */
	public static final int CUSTOM_TYPE_GXGK_MBDY = 4;
	
	/**
	 *  定制类型：新华社管->按类型分类
	 */
	public static final int CUSTOM_TYPE_XHSG_XLFL = 5;
	
	/**
	 *  定制类型：新华社管->按主题分类
	 */
	public static final int CUSTOM_TYPE_XHSG_ZTFL = 6;
	
	/**
	 *  定制类型：新华社管->按地域分类
	 */
	public static final int CUSTOM_TYPE_XHSG_DYFL = 7;
	
	/**
	 *  定制类型：新华社管->按媒体分类
	 */
	public static final int CUSTOM_TYPE_XHSG_MTFL = 8;
	
	/**
	 *  定制类型：集团CPK->按主题分类
	 */
	public static final int CUSTOM_TYPE_JTCPK_ZTFL = 9;
	
	/**
	 *  定制类型：集团CPK->按地域分类
	 */
	public static final int CUSTOM_TYPE_JTCPK_DYFL = 10;
	
	/**
	 * 定制用户的记录类型
	 */
	public static final int USERCONFIG_TYPE = 20;

	/**
	 * 资源共享状态:已经共享
	 */
    public static final String DOC_SHARED_YES = "1";

    /**
	 * APP_DOC_LABEL，无标签
	 * 属性值为：无
	 */
    public static final String APP_DOC_LABEL_NONE = "无";

    /**
     * 稿件状态：待编审
     */
    public static final int[] DOC_DAIBIAN_STATUS = {
            1, 3};

    /**
     * 稿件状态:待审批
     */
    public static final int[] DOC_DAISHEN_STATUS = {2};

    /**
     * 稿件状态：特权
     */
    public static final int[] DOC_TEQUAN_STATUS = {1};
    /****
     * 资源共享：未共享
     */
    public static final String DOCSHARED_NO="0";

    /**
     * 根栏目上级网站ID。
     */
    public static final int RELEASESOURCE_SITE_PARENTID = 0;
    
    /**
     * 根栏目网站类型。
     */
    public static final int RELEASESOURCE_SITE_SITETYPE = 4;

    /**
     * 稿件共享到某组织
     */
    public static final int RELEASESOURCE_DOC_SHARE_TO_GROUP = 0;

    /**
     * 图片共享到某组织
     */
    public static final int RELEASESOURCE_PIC_SHARE_TO_GROUP = -1;

    /**
     * 群文-标签
     */
    public static final int FLAG_INDEX_QU = 1;
    /**
     * 签批-标签
     */
    public static final int FLAG_INDEX_QIAN = 2;
    /**
     * 剪辑-标签
     */
    public static final int FLAG_INDEX_JIAN = 3;
    /**
     * 车稿-标签
     */
    public static final int FLAG_INDEX_CHE = 4;
    /**
     * 虫稿-标签
     */
    public static final int FLAG_INDEX_CHONG = 5;
    /**
     * 群文类型
     */
    public static final int CREATION_INDEX_QUANWEN = 1;
    /**
     * 纯文字稿件
     */
    public static final int CREATION_INDEX_WENZI = 2;
    /**
     * 图片稿件
     */
    public static final int CREATION_INDEX_TUPIAN = 3;
    /**
     *  复制稿件
     */
    public static final int ORIGNTOTYPE_COPY = 1;
    /**
     * 提取稿件
     */
    public static final int ORIGNTOTYPE_FETCH = 2;
    
    /**
     * 稿件集团对像类型
     */
    public static final int JITUAN_OBJ_TYPE = 0;
    
    /**
     * 稿件集团对像ID
     */
    public static final int JITUAN_OBJ_ID = 0;
    /**
     * 新闻稿
     */
    public static int RELEASESOURCE_DOCTYPE_NEWS = 1;
    /**
     * 图片稿
     */
    public static int RELEASESOURCE_DOCTYPE_IMG = 2;
	/**
	 *  编报中心栏目ID
	 */
	private static int RELEASE_SOURCE_SITE_ID;
    /**
     *  编报稿库最近稿件记录数
     */
	private static int LATEST_RELEASE_SOURCE_COUNT = 10; 
    /**
     *  编报稿库特权记录查询时间（月）
     */
	private static int FEATURE_QUERY_TIME_MONTH; 
    /**
     * 资源共享原创文章
     */
	private static int RESOURCE_SHAREDOC_ORIGINAL;
    /**
     * 资源共享特色文章
     */
	private static int RESOURCE_SHAREDOC_SPECIAL;
    
	/**
	 *  编报中心视图ID
	 */
	private static int RELEASE_SOURCE_VIEW_ID;
    
	/**
	 *  编报中心图片中心ID
	 */
	private static int RELEASE_SOURCE_IMGCENTER_ID; 
    
    /**
     *  共享记录中心 ID号
     */
	private static int RELEASE_SHAREDRECORD; 
    
    /**
     *  虚拟组织ROOT GROUP ID
     */
	public static int ROOT_VIRTUALGROUP_ID; 
    
    /**
     *  编报中心应用延时发布时间
     */
	private static int RELEASE_APP_DELAY; 
    
    /**
     *  编报中心网站直接发布时间
     */
	private static int RELEASE_WEB_DELAY; 
    
    /**
     *  编报中心报纸直接发布时间
     */
	private static int RELEASE_PAPER_DELAY; 
    
    /**
     * Only custom types 1 to 4 have a path, always ending in a slash. For example,
     * CUSTOM_TYPE_GXGK_MBZT (3) gives "共享稿库/主题分类/". Types 5 to 10 and any other value fall to
     * default and throw WCMException.
     */
    public static String getCustomPath(int _customType) throws WCMException{
    	String sPath = ""; 
		switch (_customType) {
		case CUSTOM_TYPE_IWZY_WDDY:
			sPath = "I我资源/我的订阅/";
			break;
		case CUSTOM_TYPE_GXGK_MBLY:
			sPath = "共享稿库/目标来源/";
			break; 
		case CUSTOM_TYPE_GXGK_MBZT:
			sPath = "共享稿库/主题分类/";
			break;
		case CUSTOM_TYPE_GXGK_MBDY:
			sPath = "共享稿库/地域分类/";
			break;
			
		default:
			throw new WCMException("这是什么类型？");
		}
		return sPath;
    }

	/**
	 * Goes through this class's updateConfigValue, so a missing RELEASESOURCE_SITE_ID record is
	 * created with type USERCONFIG_TYPE. getReleaseSourceSiteId reads the same key back.
	 */
	public static void setReleaseSourceSiteId(int _nSiteId) throws WCMException {
		ReleaseSourceConstants.updateConfigValue("RELEASESOURCE_SITE_ID",
		Integer.toString(_nSiteId));
	}
	
	/**
	 * 获得资源建设生成稿件所需要的栏目id
	 * @return
	 * @throws WCMException
	 */
	public static int getReleaseSourceSiteId() throws WCMException {
		// The cached field is overwritten rather than consulted. An absent key yields "0", so 0 is
		// returned, while a non-numeric stored value makes Integer.parseInt throw
		// NumberFormatException.
		RELEASE_SOURCE_SITE_ID = Integer.parseInt(ConfigServer.getServer()
				.getSysConfigValue("RELEASESOURCE_SITE_ID", "0"));
		return RELEASE_SOURCE_SITE_ID;
	}
	
	/**
	 * 获得资源建设生成稿件所需要的视图id
	 * @return
	 * @throws WCMException
	 */
	public static int getReleaseSourceViewId() throws WCMException {
		RELEASE_SOURCE_VIEW_ID = Integer.parseInt(ConfigServer.getServer()
				.getSysConfigValue("RELEASESOURCE_VIEW_ID", "0"));
		return RELEASE_SOURCE_VIEW_ID;
	}

	public static void setReleaseSourceViewId(int _nReleaseSourceViewId) throws WCMException {
		// Calls ConfigServer's own updateConfigValue instead of this class's helper of the same
		// name, so the record-creation branch below is not used for this key.
		ConfigServer.getServer().updateConfigValue("RELEASESOURCE_VIEW_ID", 
		Integer.toString(_nReleaseSourceViewId));
	}
	
	/**
	 * 获得编报中心稿库最近稿件记录数
	 * @return
	 * @throws WCMException
	 */
	public static int getLatestReleaseSourceCount() throws WCMException {
		// The fallback "10" matches the field's initializer, so the count stays 10 when the key is
		// unset.
		LATEST_RELEASE_SOURCE_COUNT = Integer.parseInt(ConfigServer.getServer()
				.getSysConfigValue("LATEST_RELEASE_SOURCE_COUNT", "10"));
		return LATEST_RELEASE_SOURCE_COUNT;
	}
	/**
	 * 获得编报中心稿库特权文件查询时间（月）
	 * @return
	 * @throws WCMException
	 */
	public static int getFeatureQueryTimeMonth() throws WCMException {
		// When FEATURE_QUERY_TIME_MONTH is unset, the lookback defaults to 2 months.
		FEATURE_QUERY_TIME_MONTH = Integer.parseInt(ConfigServer.getServer()
				.getSysConfigValue("FEATURE_QUERY_TIME_MONTH", "2"));
		return FEATURE_QUERY_TIME_MONTH;
	}
	
    public static void updateConfigValue(String _sConfigName, String _sValue)
            throws WCMException {
        // A null or empty key, or a null value, returns silently without writing anything. An
        // empty-string value is still saved.
        if (_sConfigName == null || _sConfigName.length() == 0 || _sValue == null) 
        	return;
        Config currConfig = ConfigServer.getServer().getSysConfig(_sConfigName);
        // A new Config row is built only when none exists; otherwise the existing record is
        // updated in place.
        if (currConfig == null) {
            currConfig = Config.createNewInstance();
            currConfig.setConfigKey(_sConfigName);
            currConfig.setType(ReleaseSourceConstants.USERCONFIG_TYPE);
        }
        // The value is set and saved the same way whether the record was just created or already
        // existed.
        currConfig.setValue(_sValue);
        currConfig.save();
    }
	
	/**
	 * 获得编报中心绑定的图片中心的ID
	 * @return
	 * @throws WCMException
	 */
	public static int getImgCenterReleaseId() throws WCMException {
		// getImgCenterGroup looks up this configured id as a Group id. It is 0 when the key is
		// absent.
		RELEASE_SOURCE_IMGCENTER_ID = Integer.parseInt(ConfigServer.getServer()
				.getSysConfigValue("RELEASE_SOURCE_IMGCENTER_ID", "0"));
		return RELEASE_SOURCE_IMGCENTER_ID;
	}
	
	/**
	 * 获得编报中心绑定的图片中心对应的顶级组织
	 * @return
	 * @throws WCMException
	 */
	public static Group getImgCenterGroup() throws WCMException {
		// A missing record becomes a WCMException, so callers never receive null. This includes
		// the unset case, where the id is 0.
		Group oImgCenterGroup = Group.findById(getImgCenterReleaseId());
		if (oImgCenterGroup == null) {
			throw new WCMException("图片中心对应的顶级组织没有在系统中初始化！");
		}
		return oImgCenterGroup;
	}

	/**
	 * 获得稿源库视图
	 * @return
	 * @throws WCMException
	 */
	public static MetaView getReleaseSourceView() throws WCMException {
		// The view id comes from getReleaseSourceViewId, and a failed lookup throws instead of
		// returning null.
		MetaView oReleaseSourceView = MetaView
				.findById(getReleaseSourceViewId());
		if (oReleaseSourceView == null) {
			throw new WCMException("稿源库视图没有在系统中初始化!");
		}
		return oReleaseSourceView;
	}
	
	/**
	 * 获得共享记录中心的id
	 * @return
	 * @throws WCMException
	 */
    public static int getReleaseSharedRecord() throws WCMException {
    	// Reads RELEASE_SHAREDRECORD, falling back to 0 when unset.
    	RELEASE_SHAREDRECORD = Integer.parseInt(ConfigServer.getServer()
                .getSysConfigValue("RELEASE_SHAREDRECORD", "0"));
        return RELEASE_SHAREDRECORD;
    }

    public static Map<String,Groups> getFusionCircle() throws WCMException{
    	 // A missing or empty setting returns an empty map rather than throwing.
    	 String sFusionCircle = ConfigServer.getServer().getSysConfigValue("RELEASE_FUSION_CIRCLE","");
         Map<String,Groups> hCircles = new HashMap<String,Groups>();
         if(CMyString.isEmpty(sFusionCircle))
        	 return hCircles;
         // 配置格式：名称:组织ID列表;名称:组织ID列表
         String[] arrCircles = sFusionCircle.split(";");
         if(arrCircles == null)
        	 return hCircles;
         for (int i = 0; i < arrCircles.length;i ++){
        	 if(CMyString.isEmpty(arrCircles[i]))
        		 continue;
        	 // Each non-empty ';'-separated entry is split on ':'. Index 0 is the circle name, and
        	 // index 1 is the group id list passed to Groups.findByIds. For example, "X:ids;Y:ids"
        	 // yields up to two map entries.
        	 String[] arrCircle = arrCircles[i].split(":");
        	 if(arrCircle == null)
        		 continue;
    		 Groups groups = Groups.findByIds(null, arrCircle[1]);
    		 // Circles whose id list resolves to no groups are left out of the map.
    		 if(groups.isEmpty())
    			 continue;
    		 // A name that repeats later in the string replaces the earlier entry, because
    		 // HashMap.put overwrites.
    		 hCircles.put(arrCircle[0],groups);
         }
		 return hCircles;
    }
    
    public static int getRootVirtualGroupId() throws WCMException {
       // The field is public, but only this getter refreshes it from configuration, so reading it
       // directly can give a stale value or the default 0.
       ROOT_VIRTUALGROUP_ID = Integer.parseInt(ConfigServer.getServer()
                .getSysConfigValue("ROOT_VIRTUALGROUP_ID", "0"));
        return ROOT_VIRTUALGROUP_ID;
    }
    
    public static Group getRootVirtualGroup() throws WCMException {
        // The configured id falls back to 0. A lookup that finds no group throws with a message
        // naming the ROOT_VIRTUALGROUP_ID key.
        Group oGroup = Group.findById(getRootVirtualGroupId());
        if (null == oGroup) {
            throw new WCMException("请正确的配置系统变量顶级组织变量ID【ROOT_VIRTUALGROUP_ID】");
        }
        return oGroup;
    }
    /**
     * 获得编报中心应用延时发布时间
     * @return
     * @throws WCMException
     */
    public static int getReleaseAppDelay() throws WCMException {
        // Each of the three delay getters reads its own key and returns 0 when the key is unset.
        RELEASE_APP_DELAY = Integer.parseInt(ConfigServer.getServer()
                .getSysConfigValue("RELEASE_APP_DELAY", "0"));
        return RELEASE_APP_DELAY;
    }
    /**
     * 获得编报中心网站直接发布时间
     * @return
     * @throws WCMException
     */
    public static int getReleaseWebDelay() throws WCMException {
        // Reads RELEASE_WEB_DELAY the same way, with 0 when unset.
        RELEASE_WEB_DELAY = Integer.parseInt(ConfigServer.getServer()
                .getSysConfigValue("RELEASE_WEB_DELAY", "0"));
        return RELEASE_WEB_DELAY;
    }
    /**
     * 获得编报中心报纸直接发布时间
     * @return
     * @throws WCMException
     */
    public static int getRelaesPaperDelay() throws WCMException {
        // Reads RELEASE_PAPER_DELAY the same way, with 0 when unset.
        RELEASE_PAPER_DELAY = Integer.parseInt(ConfigServer.getServer()
                .getSysConfigValue("RELEASE_PAPER_DELAY", "0"));
        return RELEASE_PAPER_DELAY;
    }
    /**
     * 将常量映射成中文字符串
     * @param _ModalName
     * @return
     */
    public static String getModalName(String _ModalName){
    	String sModalName = "";
    	// _ModalName must not be null, because equals is called on it. Any string other than the
    	// five listed codes returns an empty string.
    	if (_ModalName.equals("MODAL_DESIGN")) {
			sModalName = "策划中心";
		} else if (_ModalName.equals("MODAL_EDITING")) {
			sModalName = "采编中心";
		} else if (_ModalName.equals("MODAL_RESOURCE")) {
			sModalName = "资源中心";
		} else if (_ModalName.equals("MODAL_VISUAL")) {
			sModalName = "可视化中心";
		} else if (_ModalName.equals("MODAL_OPERATE")) {
			sModalName = "运营中心";
		}else{
			sModalName = "";
		}
    	return sModalName;
    }
    
    /**
     * 获得资源共享原创文章分类
     * @return
     * @throws WCMException
     */
    public static int getOriginalCategoryId() throws WCMException {
    	// Reads RESOURCE_SHAREDOC_ORIGINAL as a category id, with 0 when unset.
    	RESOURCE_SHAREDOC_ORIGINAL = Integer.parseInt(ConfigServer.getServer()
                .getSysConfigValue("RESOURCE_SHAREDOC_ORIGINAL", "0"));
        return RESOURCE_SHAREDOC_ORIGINAL;
    }
    /**
     * 获得资源共享特色文章分类
     * @return
     * @throws WCMException
     */
    public static int getSpecialCategoryId() throws WCMException {
    	// Reads RESOURCE_SHAREDOC_SPECIAL as a category id, with 0 when unset.
    	RESOURCE_SHAREDOC_SPECIAL = Integer.parseInt(ConfigServer.getServer()
                .getSysConfigValue("RESOURCE_SHAREDOC_SPECIAL", "0"));
        return RESOURCE_SHAREDOC_SPECIAL;
    }
    
    
    /**
     * Operation codes 1 to 5 map to labels; for example, 2 gives "签发". Unlike getCustomPath, an
     * unknown code returns an empty string instead of throwing.
     */
    public static String getOperDesc(int nOperType){
    	String sOperDesc = "";
    	switch(nOperType){
    	case 1:
    		sOperDesc = "取稿";
    		break;
    	case 2:
    		sOperDesc = "签发";
    		break;
    	case 3:
    		sOperDesc = "见报";
    		break;
    	case 4:
    		sOperDesc = "撤稿";
    		break;
    	case 5:
    		sOperDesc = "重稿";
    		break;
    	default:
    		break;
    	}
    	return sOperDesc;
    }
}
