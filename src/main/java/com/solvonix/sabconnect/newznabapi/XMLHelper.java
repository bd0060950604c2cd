package com.solvonix.sabconnect.newznabapi;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLHelper {
	// First node of the list with the given tag name, or null
	public static Node getNode(String tagName, NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeName().equalsIgnoreCase(tagName))
				return node;
		}
		return null;
	}

	// Attribute value of an element ("" when absent); throws for nodes that are not elements
	public static String getNodeAttr(String attrName, Node node) {
		return ((Element) node).getAttribute(attrName);
	}
}
