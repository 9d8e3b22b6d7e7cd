package com.bribebex.bribebex;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the address service's XML replies.
 */
public class XMLfunctions {

   private static final String TAG = "XML";

   /**
    * Parses the text; null when it is not XML.
    */
   public static Document XMLfromString(String xml) {
      try {
         return DocumentBuilderFactory.newInstance().newDocumentBuilder()
               .parse(new InputSource(new StringReader(xml)));
      } catch (Exception e) {
         Log.e(TAG, e.toString());
         return null;
      }
   }

   /**
    * The text of the first element named name below item, or "" when there is none.
    */
   public static String getValue(Element item, String name) {
      Node node = item.getElementsByTagName(name).item(0);
      return (node != null) ? node.getTextContent() : "";
   }
}
