package com.calbedor.components.collector;

import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class InformationCollector {
    private final String url = InfoProperties.getInstance().getProperity(InfoProperties.INFOCOLLECTORURL);
    private final String XMLKEY = "ObjectXML";

    public void send() {
        new Thread() {
            public void run() {
                while (true) {
                    // The month check runs again after every sleep, so a report goes out at most
                    // once per calendar month.
                    if (InformationCollector.this.needToSend()) {
                        String xmlInfo = InformationCollector.this.getInformation();
                        if (xmlInfo == null) {
                            // Stops the thread for good when no implementors are found; no later
                            // month is reported.
                            return;
                        }
                        HashMap infoMap = new HashMap(1);
                        infoMap.put("ObjectXML", xmlInfo);
                        InformationCollector.this.sendHttpRequest(infoMap);
                    }

                    // check again after one week
                    try {
                        Thread.sleep(604800000L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        .start();
    }

    private boolean needToSend() {
        // Calendar field 2 is MONTH, which is zero-based; adding 1 gives 1 to 12.
        int currentMoth = Calendar.getInstance().get(2) + 1;

        InfoProperties ip = InfoProperties.getInstance();
        // Only the month number is stored, so the same month in a later year counts as already
        // sent.
        String sLastMonth = ip.getProperity("lastSendTime");
        if (sLastMonth == null) {
            // The first ever check records the month and reports at once.
            ip.setProperity("lastSendTime", String.valueOf(currentMoth));
            return true;
        }
        int lastMonth = Integer.parseInt(sLastMonth);

        if (lastMonth == currentMoth) {
            return false;
        }
        ip.setProperity("lastSendTime", String.valueOf(currentMoth));
        return true;
    }

    private String getInformation() {
        // Every discovered IInformation implementor is created by class name and adds its fields
        // to one XML document.
        Iterator itConvertos = WCMDiscoveryFactory.getDiscovery().getImplementors(IInformation.class.getName());
        if (itConvertos == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();

        sb.append("<WCMOBJ><PROPERTIES><INFORMATIONID>0</INFORMATIONID>");
        while (itConvertos.hasNext()) {
            try {
                // Implementors that cannot be loaded or created are skipped and the rest are still
                // reported.
                IInformation infoClass = (IInformation) Class.forName((String) itConvertos.next()).newInstance();

                HashMap<String, String> info = infoClass.getInfo();
                if (info == null) {
                    continue;
                }
                // Each map key becomes an element name and its value is wrapped in CDATA, so keys
                // must be valid XML names.
                for (String key : info.keySet()) {
                    sb.append("<");
                    sb.append(key);
                    sb.append(">");
                    sb.append(new StringBuilder().append("<![CDATA[").append(info.get(key)).append("]]>").toString());
                    sb.append("</");
                    sb.append(key);
                    sb.append(">");
                }
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            } catch (ClassNotFoundException e) {
            }
        }
        sb.append("</PROPERTIES></WCMOBJ>");
        return sb.toString();
    }

    private void sendHttpRequest(HashMap<String, String> infoMap) {
        try {
            CMy3WLib.doPost(this.url, infoMap, "ISO-8859-1");
        } catch (CMyException e) {
            e.printStackTrace();
        }
    }
}
