package com.mivivia.android.util;

import org.xmlpull.v1.XmlPullParser;

/**
 * Callbacks for NetworkRequester's pull-parse path; getResult supplies execute's return value.
 */
public interface XmlHandler {

	public void onElement(String path, XmlPullParser xpp);
	public void onEndElement(String path);
	public void onText(String path, String text);
	public String getResult();
	
}
