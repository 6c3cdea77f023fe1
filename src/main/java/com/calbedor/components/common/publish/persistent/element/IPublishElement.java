package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.ICMSObjSubstanceContent;
import com.calbedor.infra.common.WCMException;

import java.util.HashMap;

/**
 * <pre>
 * 所有的发布系统中参与的元素必须要实现这个接口。
 * </pre>
 */
public interface IPublishElement extends ICMSObjSubstanceContent {
    /**
     * 是不是栏目
     * @return
     */
    public boolean isFolder();
    
    /**
     * 所在的栏目配置
     * @return
     */
    public IPublishFolder getFolder();
    
    /**
     * 编码
     * @return
     */
    public String getEncoding() throws WCMException;

    /**
     * 是否可以进行发布工作
     * @return
     */
    public boolean validateCanDoPub() throws WCMException;

    /**
     * 是否是有效的元素
     * @return
     */
    public boolean isValidElement();

    /**
     * 声明该内容就是链接
     * @return
     */
    public boolean isLink();

    /**
     * 如果isLink()返回true, 则这个地址的值就是该文章指向的链接地址
     * @return
     */
    public String getLinkUrl();

    /**
     * 检查能否被预览
     */
    public void validateCanDoPreview() throws WCMException;

    /**
     * 是否能够被预览
     * @return
     */
    public boolean canDoPreview();

    /** 返回用于模板替换的额外变量
     */
    public HashMap getTemplateArguments() throws WCMException ;
    
    /**
     * @param user User
     * @return boolean
     */
    public boolean isCanDoSave(User user) throws WCMException;
}
