/*
 * Parses XML with a new SAX parser on each call and hands the events to the given handler. The
 * nested handler keeps the text of an error element.
 */
package com.lorrazo.xlib.dataservice;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML 解析
 *
 */
public class XXmlParser {

	public void parseDatas(InputStream is, DefaultHandler handler) throws Exception{
		
		SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
	}
	
	/**
	 * XPS 错误内容：&lt;error&gt; 元素的文字
	 */
	public static class XErrorHandler extends DefaultHandler {
		
		/**
		 * Non-null only inside an error element. Characters can arrive in several chunks, so they
		 * are appended, and the text of child elements is included.
		 */
		private StringBuilder text = null;
		private String errorText = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes){
			
			if("error".equals(qName))
				text = new StringBuilder();
		}
		
		@Override
		public void characters(char[] ch, int start, int length){
			
			if(text != null)
				text.append(ch, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName){
			
			if("error".equals(qName) && text != null){
				
				// A later error element replaces an earlier one. With none, the result stays null.
				errorText = text.toString().trim();
				text = null;
			}
		}
		
		public String getErrorText(){
			
			return errorText;
		}
	}
}
