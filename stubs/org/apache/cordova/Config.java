/*
 * Stand-in for Cordova 2.x (PhoneGap), which no package registry serves: reads res/xml/config.xml,
 * the start page (<content src>) and the plugins (<plugin name value>).
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * A missing res/xml/config.xml makes getXml throw here, outside the catch, while Cordova 2.x only
 * logs that and goes on; access and preference tags are ignored.
 */
public class Config {
    private static String startUrl = "file:///android_asset/www/index.html";
    private static final Map<String, String> plugins = new HashMap<String, String>();

    public static void init(Activity activity) {
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        XmlResourceParser xml = activity.getResources().getXml(id);
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (xml.getName().equals("content")) {
                    String src = xml.getAttributeValue(null, "src");
                    startUrl = src.contains("://") ? src : "file:///android_asset/www/" + src;
                } else if (xml.getName().equals("plugin")) {
                    plugins.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("res/xml/config.xml can't be read", e);
        } finally {
            xml.close();
        }
    }

    public static String getStartUrl() {
        return startUrl;
    }

    public static String getPluginClass(String service) {
        return plugins.get(service);
    }
}
