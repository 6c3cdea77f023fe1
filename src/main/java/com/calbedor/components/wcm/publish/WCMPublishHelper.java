/*
 * Resolves a channel's data path: the trimmed path from its FolderPublishConfig, or the channel id
 * as text when there is no config or the path is null or blank.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;

public class WCMPublishHelper{
    public static String getDataPath(BaseChannel folder) throws WCMException
    {
        FolderPublishConfig config = FolderPublishConfig.findOf(folder.getWCMType(), folder.getId());
        String dataPath;
        if(config == null){
        	dataPath = String.valueOf(folder.getId());
        }else{
        	 dataPath = config.getDataPath();
        }
        if(dataPath != null)
        {
            dataPath = dataPath.trim();
            // Example: for channel 42, a configured path of "   " trims to an empty string and
            // falls back to "42", while " docs " becomes "docs".
            if(dataPath.length() <= 0)
                dataPath = String.valueOf(folder.getId());
        } else
        {
            dataPath = String.valueOf(folder.getId());
        }
        return dataPath;
    }

}
