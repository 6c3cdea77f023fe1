package com.calbedor.components.collector;

import com.calbedor.infra.support.config.ConfigServer;

import java.io.File;
import java.util.HashMap;

public class WCMFixIndexInfo implements IInformation {
    private static final String FIELDNAME = "FIXINDEX";
    private static final String FIXEXT = "WCMFIX";

    public HashMap<String, String> getInfo() {
        HashMap infoMap = new HashMap(1);
        String path = ConfigServer.getServer().getInitProperty("WCM_PATH");
        File f = new File(path + "/fix");
        if (!f.exists()) {
            infoMap.put("FIXINDEX", "没安装任何fix");
        } else {
            infoMap.put("FIXINDEX", getFixIndex(f));
        }
        return infoMap;
    }

    /**
     * Returns the fix index with the highest numeric prefix, keeping its text as written:
     * "012_a.WCMFIX" beats "7_b.WCMFIX" and "012" is returned.
     */
    private String getFixIndex(File file) {
        if (file.isFile() || file.list().length == 0) {
            return "沒安裝任何fix";
        }
        File[] files = file.listFiles();
        String sLastFixIndex = "沒安裝任何fix";
        int iLastFixIndex = 0;
        for (int i = files.length - 1; i >= 0; i--) {
            File f = files[i];

            String fileName = f.getName();
            String fileExt = getFileExtension(fileName);

            // fix files are named "<index>_....WCMFIX"
            if ((!fileExt.equalsIgnoreCase("WCMFIX")) || (fileName.indexOf("_") <= 0)) {
                continue;
            }
            String sFixIndex = fileName.substring(0, fileName.indexOf("_"));
            // A prefix before "_" that is not an integer throws NumberFormatException out of
            // getInfo.
            int iFixIndex = Integer.parseInt(sFixIndex);
            iLastFixIndex = iLastFixIndex > iFixIndex ? iLastFixIndex : iFixIndex;

            // After the max update, equality means this file holds the new maximum, so its prefix
            // text is kept.
            sLastFixIndex = iLastFixIndex > iFixIndex ? sLastFixIndex : sFixIndex;
        }
        return sLastFixIndex;
    }

    private String getFileExtension(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < filename.length() - 1)) {
                return filename.substring(dot + 1);
            }
        }

        // A name with no dot, or ending in a dot, is returned whole as its own extension.
        return filename;
    }
}
