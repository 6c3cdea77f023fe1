/*
 * Shared base for publish content objects: it holds the folder the content is being published in
 * and lazily works out, then caches, the real home folder and the detail template. setFolder
 * clears both caches, so it should come before getRealHome, getEncoding or getDetailTemplate and
 * again whenever the folder changes. Subclasses supply the substance object and may override
 * getModal, whose value (1 normal, 2 duplicate, 3 referenced) decides which folder is used.
 * Identity is the pair of getType and getId, shared by equals and hashCode.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.config.persistent.FileNamedStyle;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;

import java.util.HashMap;

/**
 * 这是一个内容类对象的壳类，用于散发到前台进行发布 <br>
 * 其中内容类对象可以是WCM标准内容类对象， 也可是散发所临时创建的内容对象。 <br>
 */
public abstract class PublishContentImplBase implements IPublishContent {

    protected IPublishFolder m_folder = null;

    protected IPublishFolder m_realHome = null;

    protected Template m_oDetailTemplate = null;

    /**
     * Starts at 0; getDetailTemplateType replaces any value of 0 or less with 2 and stores it.
     */
    protected int m_nDetailTemplateType ;

    public boolean isFolder() {
        return false;
    }

    public IPublishFolder getFolder() {
        return this.m_folder;
    }

    public void setFolder(IPublishFolder _folder) {
        this.m_folder = _folder;
        // Set the relative fields.
        this.m_oDetailTemplate = null;
        this.m_realHome = null;
    }

    /**
     * 对象在生成文件时需要使用的前台站点字符集编码 <br>
     * 如果需要使用不同的字符集进行浏览，可修改此方法返回特定的浏览字符集!
     * @return 字符集编码
     * @see IPublishContent#getEncoding()
     */
    public String getEncoding() throws WCMException {
        // Throws NullPointerException when setFolder was never called.
        return m_folder.getEncoding();
    }

    /**
     * 获取栏目属性的真实数据来源
     *
     * 引用方式(Modal为3)时使用当前栏位，否则使用内容的原栏位<br>
     *
     * @return 如果没找到则抛出异常
     * @throws WCMException
     */
    public IPublishFolder getRealHome() throws WCMException {
        if (m_realHome == null) {
            // Math.abs makes -3 count as referenced too, so modal 3 or -3 uses the current folder,
            // while 1 or 2 uses the original home.
            if (Math.abs(getModal()) == 3) {
                this.m_realHome = m_folder;
                if (this.m_realHome == null)
                    throw new WCMException(1100,
                            "Current folder where this content lies required (call setFolder())!");
            } else {
                this.m_realHome = getOriginalHome();
                if (m_realHome == null)
                    throw new WCMException(1100,
                            "Original home folder of content not found!");
            }
        }
        // The chosen folder stays cached until the next setFolder call, so a modal that changes
        // after the first call is not seen.
        return this.m_realHome;
    }

    /**
     * 获取模板参数
     * @see IPublishContent#getTemplateArguments()
     */
    public HashMap getTemplateArguments() throws WCMException {
        IPublishFolder folder = getFolder();
        if (folder == null) {
            return null;
        }
        return folder.getTemplateArguments();
    }

    /**
     * 先通过模板分配管理获取详细页模板，如果为空则从栏目中获取。
     *
     * @return 详细页模板
     * @see IPublishContent#getDetailTemplate()
     */
    public Template getDetailTemplate() {
        // 在这个方法中，要支持模板使用继承机制。
        if (this.m_oDetailTemplate == null) {
        	TemplateEmployMgr manager =(TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr");
            Template template = null;
			try {
				// The template manager is asked first, with the current detail template type (2
				// unless set otherwise).
				template = manager.getDetailTemplate(this,this.getDetailTemplateType());
	            // 配置中列出的站点不使用内容自身的模板，改用栏目的模板
	            String siteIds=","+ConfigServer.getServer().getSysConfigValue("DOCUMENT_FILTER_OWNERTEMPLATE_BY_SITEIDS","").trim()+",";
	            // Wrapping the configured list in commas lets a substring test match whole ids:
	            // list 3,12 becomes ,3,12, so site 12 matches ,12, while site 1 does not; with no
	            // sites configured the string is only two commas and the check is skipped.
	            if(siteIds.length()>2){
	            	if(this.m_folder==null){
	            		throw new RuntimeException("["+this.getInfo()+I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label3","]没有设置所属栏目"));
	            	}
	            	// The folder id is looked up as a Channel to find the site it belongs to.
	            	Channel chnl = Channel.findById(this.getFolder().getId());	            	
	            	int id=chnl.getSiteId();
	            	String siteId=","+String.valueOf(id)+",";
	            	if(siteIds.indexOf(siteId)>=0){
	            		// Clearing the template here makes the folder fallback below supply it.
	            		template=null;
	            	}
	            }
			} catch (Exception e) {
				// Any failure in the lookup, including the missing-folder check above, is rethrown
				// as a RuntimeException wrapping the cause, so callers need not declare
				// WCMException.
				throw new RuntimeException(I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label1","获取模板[")+this.getInfo()+I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label2","]失败!"),e);
			}
            if (template == null) {
            	if(this.m_folder==null){
            		throw new RuntimeException("["+this.getInfo()+I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label3","]没有设置所属栏目"));
            	}
                try {
                    // Fallback: modal 2 takes the original home's template, and every other modal
                    // takes the current folder's template.
                    if (this.getModal() == 2) {
                        template = this.getOriginalHome().getDetailTemplate();
                    } else {
                        template = this.m_folder.getDetailTemplate();
                    }
                } catch (WCMException e) {
                    throw new RuntimeException(I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label4","获取[")+this.getInfo()+I18NMessage.get(PublishContentImplBase.class, "PublishContentImplBase.label5","]的Modal发生异常!") ,e);
                }
            }
            // A null result is stored as null, so the lookup runs again on the next call.
            this.m_oDetailTemplate = template;
        }
        return this.m_oDetailTemplate;
    }


    public int getDetailTemplateType(){
    	if(this.m_nDetailTemplateType<=0)
    	{
    	this.m_nDetailTemplateType= 2;
    	}
    	return this.m_nDetailTemplateType;
    }
	
	
    public void setDetailTemplateType(int _nDetailTemplateType){
    	this.m_nDetailTemplateType = _nDetailTemplateType;
    }

    /**
     * 获得本对象的描述信息
     *
     * @return 获得本对象的描述信息
     */
    public String getInfo(){
        // A null substance raises NullPointerException here, unlike getId, which returns 0.
        return this.getSubstance().toString();
    }

    /**
     * 是否可以进行预览动作<br>
     * 默认返回true <br>
     * 注意与“验证是否可以进行预览”动作相区分： validateCanDoPreview： 是验证后，不可以的话抛出异常
     *
     * @return 可以则返回true
     */
    public boolean canDoPreview(){ return true; }


    /**
     * 此Object是否与当前Object相同 <br>
     * 类型与ID都相同时视为同一对象
     */
    public boolean equals(Object _another) {
        if (_another == this)
            return true;
        if (!(_another instanceof IPublishContent))
            return false;

        IPublishContent anotherCMS = (IPublishContent)_another;
        // Equality needs the same type and id; two objects with no substance both have id 0 and
        // compare equal if types match. hashCode uses the same fields.
        return ( (getType() == anotherCMS.getType()) && (getId() == anotherCMS.getId()) );
    }

    public int hashCode() {
        // Matches equals by using the same two fields: for type 8888 and id 5 the hash is
        // 31*8888+5 = 275533.
        return 31 * getType() + getId();
    }

    /**
     * 获取内容对象的ID，没有内容对象时返回0
     */
    public int getId() {
    	if (getSubstance() == null)
    		return 0;
        return getSubstance().getId();
    }

    /**
     * 是否是一个链接
     */
    public boolean isLink(){
        return false;
    }

    /**
     * 如果真是一个链接(isLink)则提供它的链接目标地址URL
     * @return  目标链接
     */
    public String getLinkUrl(){
        return null;
    }

    /**
     * 获取此内容对象在当前父容器内的存在方式。 <br>
     * 专门用来解决内容对象的重复(多版面)、转发(父容器)等问题 <br>
     *  <br>
     *  PUBLISHCONTENT_NORMAL    = 1;  // 标准的内容对象，不存在关联 <br>
     *  PUBLISHCONTENT_DUPLICATE = 2;  // 重复定义(多版面栏目间共享) <br>
     *  PUBLISHCONTENT_REFEREED  = 3;  // 引用，转发(父容器) <br>
     */
    public int getModal() throws WCMException {
        return 1;
    }

    /**
     * 验证是否可以执行正常的发布(即非出错重发)动作，默认可以，各具体类重载。 <br>
     *
     * @return 可以发布则返回true
     */
    public boolean validateCanDoPub() throws WCMException {
        return true;
    }

    /**
     * 判断是否是有效的元素，默认有效
     */
    public boolean isValidElement(){
        return true;
    }

    /**
     * 获取创建时间 用于发布历史的创建时间 <br>
     * 该值在发布历史对象创建时被调用
     *
     * @return 创建时间
     */
    public CMyDateTime getCreatedTime() {
        // Unlike getId, this does not check for a missing substance, which leads to a
        // NullPointerException.
        return this.getSubstance().getCrTime();
    }

    /**
     * 以下是为文件发布做准备的
     */

    /**
     * 是否是一个文件
     *
     * @return
     */
    public boolean isFile() {
        return false;
    }
    /**
     * 如果是一个文件(isFile)则提供它的文件路径
     * @return 文件路径
     */
    public String getFileName() {
         return null;
    }

    /**
     * 对于内容
     * 提供获取文件命名样式的方法
     * @return
     */
    public FileNamedStyle getFileNamedStyle() {
        // Every content uses the style configured under CommonFileNamedStyle unless a subclass
        // overrides this.
        return PublishServerConfigMapper.getDetailFileNamedStyle("CommonFileNamedStyle");
    }


}
