package com.mivivia.android.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlReader
{
    /**
     * Tracks the path of open elements as lower-cased, dot-joined names, such as
     * "library.track.name".
     */
    public static void parseXml(XmlPullParser parser, XmlHandler handler)
        throws XmlPullParserException, IOException
    {
        String fieldName = "";

        // Text events are passed to onText together with the path current at that point.
        for (int evt = parser.getEventType(); evt != XmlPullParser.END_DOCUMENT; evt = parser.next())
        {
            if (evt == XmlPullParser.START_TAG)
            {
                // new element
                String name = parser.getName().toLowerCase();
                if (fieldName.length() > 0)
                    name = fieldName + "." + name;
                    
                // set current element
                fieldName = name;
                
                // callback
                handler.onElement(fieldName, parser);
            }
            else if (evt == XmlPullParser.END_TAG)
            {
                // end of element: drop its name from the current path
                String name = parser.getName().toLowerCase();
                // A closing tag pops the path only when the path ends with its name. onEndElement runs
                // before the pop, so it receives the full path.
                if (fieldName.length() > 0 && fieldName.endsWith(name))
                {
                    handler.onEndElement(fieldName);

                    // Closing the root resets to the empty path. Otherwise ".name" is cut from the
                    // end, so "a.b" becomes "a".
                    if (fieldName.equals(name))
                        fieldName="";
                    else
                        fieldName = fieldName.substring(0, fieldName.length() - name.length() - 1);
                }
            }
            else if (evt == XmlPullParser.TEXT)
            {
                // process element inner text
                handler.onText(fieldName, parser.getText());
            }
        }
    }
}
