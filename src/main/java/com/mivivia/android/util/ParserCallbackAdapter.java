package com.mivivia.android.util;

import org.xmlpull.v1.XmlPullParser;

/**
 * No-op XmlHandler, so subclasses override only the callbacks they need; getResult defaults to
 * null.
 */
public abstract class ParserCallbackAdapter implements XmlHandler {

	@Override
	public void onElement(String name, XmlPullParser xpp) { }
	@Override
	public void onText(String content) { }
	@Override
	public void onAttribute(String name, String value) { }
	@Override
	public String getResult() { return null; }
	
}
