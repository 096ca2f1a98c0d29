/*
 * Parses message XML into a DOM root element and offers static helpers to walk direct children,
 * read optional attributes and escape values for writing XML. Detail reads messages through the
 * constructor and these helpers, and writes them with escape.
 */
package com.torravio.common.helper;

import com.torravio.common.exception.TorravioException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Lee el XML de un mensaje (Detail) y da acceso a sus elementos.
 */
public class XMLParser {

    private final Element root;

    public XMLParser(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any parser setup or parse failure becomes XML001, with the underlying message as its
            // parameter.
            root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new TorravioException("XML001", "MENSAJE XML NO VALIDO: {0}", e, e.getMessage());
        }
    }

    public Element getRoot() {
        return root;
    }

    /**
     * Los elementos hijos directos con ese nombre, en orden.
     */
    public static List<Element> children(Element parent, String tag) {
        List<Element> l = new ArrayList<Element>();
        // Only direct children are scanned; text, comments and deeper elements are skipped, and no
        // match gives an empty list.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                l.add((Element) n);
            }
        }
        return l;
    }

    /**
     * El valor del atributo, o null cuando no esta.
     */
    public static String attribute(Element e, String name) {
        // DOM getAttribute returns an empty string for an absent attribute, so hasAttribute
        // separates absent from empty.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    public static String escape(Object value) {
        // String.valueOf turns null into "null". Quotes are escaped so the result fits attribute
        // values as well as text, and \r becomes a character reference so line-end normalization
        // keeps it.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
