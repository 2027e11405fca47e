/*
 * Reads typed values from DOM elements and parses API error documents. Every typed getter calls
 * findElement, which returns the parent itself when its tag matches, otherwise the first
 * descendant with that tag, retrying with underscores for dashed names. getText then joins the
 * found element's direct text children. The Boolean, Double, Float and Integer getters return null
 * for a missing or nil="true" element, while getBoolean returns false for missing text.
 */
package app.xml.parse;

import com.fenvirio.models.HarvestLog;

import app.core.helper.TimeStringPadder;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtils {

    public static boolean getBooleanAttribute(Element entry, String tagName) {
        String val = entry.getAttribute(tagName);
        // DOM getAttribute returns an empty string for an absent attribute, so that case gives
        // false. Only "true", in any letter case, gives true.
        return val != null ? new Boolean(val) : false;
    }

    public static Element findElement(Element parent, String tagName) {
        if (parent.getTagName().equals(tagName)) return parent;
        // getElementsByTagName searches all descendants, not just direct children, in document
        // order.
        NodeList children = parent.getElementsByTagName(tagName);
        Element child = null;
        if (children.getLength() > 0) {
            child = (Element) children.item(0);
        }
        // missing element with dash in it? Look for underscores as a backup.
        if (child == null && tagName.contains("-")) {
            String altTagName = tagName.replace('-', '_');
            // The retried name has no dashes, so the recursion stops after one step; "project-id"
            // retries as "project_id".
            return findElement(parent, altTagName);
        }

        return child;
    }

    // a missing element counts as nil, as does one with nil="true"
    private static boolean isNil(Element el) {
        if (el == null) return true;
        String val = el.getAttribute("nil");
        // Only the exact lowercase value "true" marks an element as nil.
        return TimeStringPadder.isNotBlank(val) && val.equals("true");
    }

    public static Boolean getBooleanValue(Element parent, String tagName) {
        Element child = findElement(parent, tagName);
        if (isNil(child)) return null;
        // The text is looked up again by tag name; an element with no text gives null here as
        // well.
        String val = getText(parent, tagName);
        return val != null ? new Boolean(val) : null;
    }

    public static boolean getBoolean(Element parent, String tagName) {
        String val = getText(parent, tagName);
        // new Boolean is true only for "true" in any letter case; a missing tag or empty text
        // gives false.
        return val != null ? new Boolean(val) : false;
    }

    public static Double getDouble(Element parent, String tagName) {
        Element child = findElement(parent, tagName);
        if (isNil(child)) return null;
        String val = getText(parent, tagName);
        return val != null ? new Double(val) : null;
    }

    public static Float getFloat(Element parent, String tagName) {
        Element child = findElement(parent, tagName);
        if (isNil(child)) return null;
        String val = getText(parent, tagName);
        return val != null ? new Float(val) : null;
    }

    public static Integer getInteger(Element parent, String tagName) {
        Element child = findElement(parent, tagName);
        if (isNil(child)) return null;
        String val = getText(parent, tagName);
        // Text such as "1.5" or " 5" throws NumberFormatException instead of returning null.
        return val != null ? new Integer(val) : null;
    }

    public static String getText(Element parent, String tagName) {
        Element child = findElement(parent, tagName);
        String result = null;
        if (child != null) {
            result = getTextContent(child);
        }
        return result;
    }

    // Joins the element's direct text nodes, adding a space where other nodes lie between them.
    private static String getTextContent(Element child) {
        NodeList children = child.getChildNodes();
        StringBuilder textContent = new StringBuilder();
        Node lastChild = null;
        for (int i = 0; i < children.getLength(); i++) {
            Node thisChild = children.item(i);
            if (thisChild.getNodeType() == Node.TEXT_NODE) {
                if (lastChild != null && lastChild.getNodeType() != Node.TEXT_NODE) {
                    // Example: <a>x<b/>y</a> gives "x y". Text inside <b> is not read, and an
                    // element holding only whitespace returns that whitespace.
                    if (textContent.length() > 0) textContent.append(" ");
                }
                textContent.append(thisChild.getNodeValue());
            }
            lastChild = thisChild;
        }
        return textContent.length() > 0 ? textContent.toString() : null;
    }

    /**
     * Used to represent an error response parsed from API XML.
     */
    public static class ErrorResponse {
        private String kind;
        private String message;

        public ErrorResponse(String kind, String message) {
            this.kind = kind;
            // A null message stays null.
            this.message = stripEmTags(message);
        }

        private String stripEmTags(String msg) {
            if (msg == null) return null;
            // Removes the literal text &lt;em&gt; and &lt;/em&gt; wherever it appears; all other
            // markup stays.
            return msg.replace("&lt;em&gt;", "").replace("&lt;/em&gt;", "");
        }


        public String getKind() {
            return kind;
        }

        public String getMessage() {
            return message;
        }
    }

    public static ErrorResponse parseError(String xml) {
        try {
            StringReader reader = new StringReader(xml);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations so no external entities get resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not support the feature
            }
            Document doc = factory.newDocumentBuilder().parse(new InputSource(reader));
            Element root = doc.getDocumentElement();
            // An ErrorResponse comes back only when the root tag is "error" in any letter case.
            // Any other root, and any parse failure, gives null.
            if (root.getTagName().equalsIgnoreCase("error")) {
                String kind = XmlUtils.getText(root, "kind");
                String message = XmlUtils.getText(root, "message");
                return new ErrorResponse(kind, message);
            }
        } catch (Exception ex) {
            // ignore if error xml parsing failed
            if (xml != null) {
                // A null xml makes the StringReader constructor throw. That exception is caught
                // here, and the method returns null without logging.
                HarvestLog.logi("Error xml parsing failed {" + xml + "}");
            }
        }
        return null;
    }


}
