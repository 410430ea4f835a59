// Stand-in for the aggregator framework's JuHeXmlTools: reads one setting from an XML file in the
// app's assets, where each setting is an element named after its key holding the value as text.
package com.gartavia.utils;

import android.app.Activity;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class JuHeXmlTools {
	public static String readXmlMsg(Activity activity, String file, String key) {
		try (InputStream in = activity.getAssets().open(file)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && key.equals(parser.getName())) {
					return parser.nextText().trim();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
