package com.calbedor.components.collector;

import com.calbedor.infra.config.ConfigConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * Process-wide key/value store kept in infoConfig.properties under the application root; every
 * change is written straight back to that file.
 */
public class InfoProperties {
    private String infoFilePath;
    private HashMap<String, String> properties = null;
    private static InfoProperties instance = null;
    public static final String LASTSENDTIME = "lastSendTime";
    public static final String MAXSITECOUNT = "maxSiteCount";
    /** The address the monthly report is posted to. */
    public static final String INFOCOLLECTORURL = "infoCollectorUrl";
    private static final String DEFAULT_MAX_SITE_COUNT="5";

    InfoProperties() {
        this.properties = new HashMap();
        this.infoFilePath = ConfigConstants.DIR_APPROOT + "infoConfig.properties";
        loadFile();
    }

    public String toString() {
        return this.properties.toString();
    }

    /**
     * Synchronized so that concurrent first callers share one instance and the file is loaded only
     * once.
     */
    public static synchronized InfoProperties getInstance() {
        if (instance == null) {
            instance = new InfoProperties();
        }
        return instance;
    }

    public HashMap<String, String> getProperities() {
        return this.properties;
    }

    public String getProperity(String key) {
        if (key == null) {
            return null;
        }
        return this.properties.get(key);
    }

    /**
     * Null keys or values are ignored without touching the map or the file.
     */
    void setProperity(String key, String value) {
        if ((key == null) || (value == null)) {
            return;
        }
        this.properties.put(key, value);
        writeFile();
    }

    private void loadFile() {
        File propertyFile = new File(this.infoFilePath);
        if (!propertyFile.exists()) {
            // A missing file is created here holding only the default site count, so the read
            // below finds it.
            setProperity(MAXSITECOUNT, DEFAULT_MAX_SITE_COUNT);
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(this.infoFilePath));
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                if (line.endsWith(";")) {
                    line = line.substring(0, line.length() - 1);
                }
                // Each line is read as "key=value" with an optional trailing semicolon; lines
                // starting with "#" are skipped.
                String[] pair = line.split("=", 2);
                if (pair.length < 2) {
                    continue;
                }
                this.properties.put(pair[0].trim(), pair[1].trim());
            }
            br.close();
        } catch (IOException e) {
        }
    }

    private void writeFile() {
        try {
            // Rewrites the whole file from the map each time, so lines that were comments in the
            // file are not kept.
            BufferedWriter bw = new BufferedWriter(new FileWriter(this.infoFilePath));

            StringBuffer result = new StringBuffer();
            for (String key : this.properties.keySet()) {
                result.append(key);
                result.append("=");
                result.append(this.properties.get(key));
                result.append("\n");
            }
            bw.write(result.toString(), 0, result.toString().length());
            bw.flush();
            bw.close();
        } catch (IOException e) {
        }
    }
}
