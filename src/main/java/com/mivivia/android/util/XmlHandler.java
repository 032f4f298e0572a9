package com.mivivia.android.util;

import org.xmlpull.v1.XmlPullParser;

/**
 * Callbacks driven by XmlReader.parseXml; getResult becomes NetworkRequester's return value.
 */
public interface XmlHandler {

	public void onElement(String name, XmlPullParser xpp);
	public void onText(String content);
	public void onAttribute(String name, String value);
	public String getResult();
	
}
