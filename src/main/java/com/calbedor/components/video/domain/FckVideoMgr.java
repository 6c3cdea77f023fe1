/*
 * Saves an FckVideo as a new record: a null argument returns false and nothing is saved, otherwise
 * add mode is set, save runs and true is returned.
 */
package com.calbedor.components.video.domain;

import com.calbedor.components.video.content.FckVideo;
import com.calbedor.infra.common.WCMException;

/**
 * 此manager的功能是：<br>
 *     1) 添加信息
 * 注意：没有删除信息功能
 */
public class FckVideoMgr {
    /**
     * 插入信息
     * @param fckvideo
     */
    public boolean insert(FckVideo fckvideo) throws WCMException {
        if (fckvideo == null)
            return false;
        fckvideo.setAddMode(true);
        fckvideo.save();
         return true;
    }

}
