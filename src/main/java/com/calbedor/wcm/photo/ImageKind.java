/*
 * Plain bean describing one image-library category: its name, description, data path, the two
 * template ids and its parent kind id. The category's id doubles as a channel id, which
 * getRelatedChannel uses to load the backing channel.
 */
package com.calbedor.wcm.photo;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;

/**
 * 该类对WCM的栏目进行了扩展，以满足图片库管理对栏目的一些需要。
 * 
 */
public class ImageKind {
    private String m_sName;

    /** 描述 */
    private String m_sDesc;

    /** 数据路径 */
    private String m_sDataPath;

    /** List页和内容页模板 */
    private int m_nDetailTemplateId = 0;

    /**
     * Paired with the detail template id; 0 means neither has been set.
     */
    private int m_nOutlineTemplateId = 0;

    /** 上一级栏目 */
    private int m_nPreImageKindId = 0;

    /**
     * Used directly as the channel id when resolving the related channel.
     */
    private int m_nImageKindId = 0;

    public int getDetailTemplateId() {
        return m_nDetailTemplateId;
    }

    public void setDetailTemplateId(int detailTemplateId) {
        this.m_nDetailTemplateId = detailTemplateId;
    }

    public int getOutlineTemplateId() {
        return m_nOutlineTemplateId;
    }

    public void setOutlineTemplateId(int outlineTemplateId) {
        this.m_nOutlineTemplateId = outlineTemplateId;
    }

    public int getPreImageKindId() {
        return m_nPreImageKindId;
    }

    public void setPreImageKindId(int preImageKindId) {
        this.m_nPreImageKindId = preImageKindId;
    }

    public String getDataPath() {
        return m_sDataPath;
    }

    public void setDataPath(String dataPath) {
        this.m_sDataPath = dataPath;
    }

    public String getDesc() {
        return m_sDesc;
    }

    public void setDesc(String desc) {
        this.m_sDesc = desc;
    }

    public String getName() {
        return m_sName;
    }

    public void setName(String name) {
        this.m_sName = name;
    }

    public int getImageKindId() {
        return m_nImageKindId;
    }

    public void setImageKindId(int imageKindId) {
        this.m_nImageKindId = imageKindId;
    }

    public Channel getRelatedChannel() throws WCMException {
        // Relies on the kind id and channel id being the same number.
        return Channel.findById(m_nImageKindId);
    }

    public static ImageKind findById(int _nImageKindId) throws WCMException {
        return null;
    }
}
