package com.landerel.airplay.decoder.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes and reads the XML form of Apple property lists.
 */
public class XML {
  private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
      + "<plist version=\"1.0\">\n";
  private static final String FOOTER = "</plist>\n";

  /** One dictionary; an array attribute becomes an array holding one dictionary of its members. */
  public String getXmlContent(AttributeList list) {
    StringBuilder sb = new StringBuilder(HEADER);
    appendDict(sb, list, false);
    sb.append(FOOTER);
    return sb.toString();
  }

  /**
   * One dictionary; an array attribute becomes an array of dictionaries, a new one starting each
   * time a member name comes again (key, name, key, name gives two dictionaries).
   */
  public String getXmlContentDictMode(AttributeList list) {
    StringBuilder sb = new StringBuilder(HEADER);
    appendDict(sb, list, true);
    sb.append(FOOTER);
    return sb.toString();
  }

  private void appendDict(StringBuilder sb, List<Attribute> list, boolean dictMode) {
    sb.append("<dict>\n");
    for (Attribute attribute : list) {
      sb.append("<key>").append(escape(attribute.getName())).append("</key>\n");
      appendValue(sb, attribute, dictMode);
    }
    sb.append("</dict>\n");
  }

  private void appendValue(StringBuilder sb, Attribute attribute, boolean dictMode) {
    String type = attribute.getType();
    if ("array".equals(type)) {
      sb.append("<array>\n");
      List<Attribute> children = attribute.getChildren();
      if (children != null && !children.isEmpty()) {
        if (dictMode) {
          AttributeList dict = new AttributeList();
          for (Attribute child : children) {
            if (dict.getAttribute(child.getName()) != null) {
              appendDict(sb, dict, true);
              dict = new AttributeList();
            }
            dict.add(child);
          }
          appendDict(sb, dict, true);
        } else {
          appendDict(sb, children, false);
        }
      }
      sb.append("</array>\n");
    } else if ("boolean".equals(type)) {
      sb.append("true".equals(attribute.getValue()) ? "<true/>\n" : "<false/>\n");
    } else {
      String value = attribute.getValue() == null ? "" : attribute.getValue();
      sb.append('<').append(type).append('>').append(escape(value))
          .append("</").append(type).append(">\n");
    }
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Reads every key of the list, nested dictionaries included, into one flat list. Keys whose
   * value is a dictionary or an array add no attribute of their own.
   */
  public static AttributeList xmlParse(String xml) throws XmlPullParserException, IOException {
    AttributeList list = new AttributeList();
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader(xml));
    String key = null;
    int event = parser.getEventType();
    while (event != XmlPullParser.END_DOCUMENT) {
      if (event == XmlPullParser.START_TAG) {
        String tag = parser.getName();
        if ("key".equals(tag)) {
          key = parser.nextText();
        } else if ("true".equals(tag) || "false".equals(tag)) {
          if (key != null) {
            list.add(new Attribute(key, "boolean", tag));
          }
          key = null;
        } else if ("dict".equals(tag) || "array".equals(tag) || "plist".equals(tag)) {
          key = null;
        } else {
          String text = parser.nextText();
          if (key != null) {
            list.add(new Attribute(key, tag, text.trim()));
          }
          key = null;
        }
      }
      event = parser.next();
    }
    return list;
  }
}
