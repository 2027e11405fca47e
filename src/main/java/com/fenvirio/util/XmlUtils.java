/*
 * Reads values out of DOM elements by tag name and parses error responses. Each typed getter
 * locates the element with getChild and returns null when that element is missing or marked nil.
 * Otherwise it converts the text from getTextContent with the wrapper type's string constructor.
 * extractError parses a whole response string and returns its kind and message only when the root
 * element is named error, in any letter case.
 */
package com.fenvirio.util;

import com.fenvirio.ActivityUtils;
import com.fenvirio.commonsutil.StringUtils;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlUtils {
	
	/**
	 * Get the child (if any) with the given name. If none is found and the name
	 * contains '-', the same name with '_' is tried.
	 */
	public static Element getChild(Element e, String tagname) {
		// Returns e itself when its own tag matches. Otherwise it takes the first matching
		// descendant at any depth in document order, then retries once with dashes turned to
		// underscores, e.g. task-id then task_id; the retry cannot recurse again because no dash
		// remains.
		Element ret = e;
		if (!e.getTagName().equals(tagname)) {
			NodeList nl = e.getElementsByTagName(tagname);
			ret = nl.getLength() > 0 ? (Element) nl.item(0) : null;
			if (ret == null && tagname.contains("-")) {
				tagname = tagname.replace('-', '_');
				ret = getChild(e, tagname);
			}
		}
		return ret;
	}

	/**
	 * Get the text from the given element. If the element does not exist this will be null
	 */
	public static String getChildText(Element e, String tagname) {
		Element child = getChild(e, tagname);
		return child != null ? getTextContent(child) : null;
	}

	/**
	 * Get the direct text nodes of the element joined by spaces, or null if there are none
	 */
	public static String getTextContent(Element e) {
		NodeList kids = e.getChildNodes();
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < kids.getLength(); k++) {
			Node node = kids.item(k);
			// Only plain text nodes count, so CDATA sections and text inside nested elements are
			// skipped; e.g. <a>x<b>y</b>z</a> yields "x z".
			if (node.getNodeType() == Node.TEXT_NODE) {				
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(node.getNodeValue());
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Important: this may not be correct for optional values!
	 * A missing element yields false.
	 */
	public static boolean getChildBooleanPrimitive(Element e, String tagname) {
		String value = getChildText(e, tagname);
		// Boolean's string constructor gives true only for "true" in any letter case; any other
		// text, including "1" or "yes", gives false.
		return value != null ? new Boolean(value) : false;
	}

	public static Boolean getChildBoolean(Element e, String tagname) {		
		Boolean ret=null;		
		boolean xmlNil = isXmlNil(getChild(e, tagname));
		if (!xmlNil) {
			String value = getChildText(e, tagname);
			ret = value != null ? new Boolean(value) : null;		
		}
		return ret;		
	}

	public static Integer getChildInteger(Element e, String tagname) {		
		Integer ret=null;
		boolean xmlNil = isXmlNil(getChild(e, tagname));
		if (!xmlNil) {
			String value = getChildText(e, tagname);
			// Text that is not a valid integer, including text with surrounding whitespace, throws
			// NumberFormatException to the caller.
			ret = value != null ? new Integer(value) : null;			
		}
		return ret;
	}

    public static Long getChildLong(Element e, String tagname) {
        Long ret=null;
        boolean xmlNil = isXmlNil(getChild(e, tagname));
        if (!xmlNil) {
            String value = getChildText(e, tagname);
            ret = value != null ? new Long(value) : null;
        }
        return ret;
    }


    public static Float getChildFloat(Element e, String tagname) {		
		Float ret=null;		
		boolean xmlNil = isXmlNil(getChild(e, tagname));
		if (!xmlNil) {
			String value = getChildText(e, tagname);
			ret = value != null ? new Float(value) : null;			
		}
		return ret;
	}

	public static Double getChildDouble(Element e, String tagname) {		
		Double ret=null;		
		boolean xmlNil = isXmlNil(getChild(e, tagname));
		if (!xmlNil) {
			String value = getChildText(e, tagname);
			ret = value != null ? new Double(value) : null;			
		}
		return ret;
	}

	public static boolean isXmlNil(Element elem) {
		// A missing element counts as nil, so the typed getters return null for it; a present
		// element is nil only when its nil attribute is exactly "true".
		boolean ret = true;
		if (elem != null) {
			String attr = elem.getAttribute("nil");
			if (!StringUtils.isNotBlank(attr) || !attr.equals("true")) {
				ret = false;
			}
		}
		return ret;
	}

	public static class ErrorInfo {

		private String kind;
		private String message;

		public ErrorInfo(String kind, String message) {
			this.kind = kind;
			// A null message stays null; only escaped em tags are removed.
			this.message = stripEntities(message);
		}

		private String stripEntities(String message) {
			return message != null ? message.replace("&lt;em&gt;", "").replace("&lt;/em&gt;", "") : null;
		}

        /**
         * Leaves kind and message null.
         */
        public ErrorInfo() {
        }

        public String getKind() {
			return kind;
		}

		public String getMessage() {
			return message;
		}

	}

	public static ErrorInfo extractError(String xml) {
		try {
			Reader input = new StringReader(xml);
			Document document;
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// never resolve external entities
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			document = builder.parse(new InputSource(input));
			Element documentElement = document.getDocumentElement();
			// Any root other than error gives null, as does any parse failure, which is logged in
			// the catch below.
			if (documentElement.getTagName().equalsIgnoreCase("error")) {
				return new ErrorInfo(getChildText(documentElement, "kind"), getChildText(
						documentElement, "message"));
			}
		}
		catch (Exception e) {
			ActivityUtils.loge(XmlUtils.class, e);
		}
		return null;
	}

}
