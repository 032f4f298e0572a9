/*
 * Gives every XmlHandler callback an empty body and makes getResult return null, so subclasses
 * override only what they need.
 */
package com.mivivia.android.util;

import org.xmlpull.v1.XmlPullParser;

public abstract class ParserCallbackAdapter implements XmlHandler {

	@Override
	public void onElement(String path, XmlPullParser xpp) { }
	@Override
	public void onEndElement(String path) { }
	@Override
	public void onText(String path, String text) { }
	@Override
	public String getResult() { return null; }
	
}
