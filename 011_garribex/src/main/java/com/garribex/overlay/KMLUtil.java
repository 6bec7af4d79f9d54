/*
 * Helpers for finding KML elements. hasType does a quick line-by-line text search of a file for an
 * opening tag. getFirstElement and getAllElements search a parsed DOM tree by tag name for the
 * overlay loaders.
 */
package com.garribex.overlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * KMLUtil - common utility.
 */
public class KMLUtil {

    /**
     * has type in KML file.
     *
     * @param file
     * @param element
     * @return
     */
    public static boolean hasType(File file, String element) {
        boolean found = false;
        try (Scanner txtscan = new Scanner(file)) {
            while (txtscan.hasNextLine()) {
                String line = txtscan.nextLine();
                // Only the bare opening tag on a single line matches, so hasType(f, "Point") finds
                // "<Point>" but not "<Point id=\"a\">" or a tag split across lines.
                if (line.contains("<" + element + ">")) {
                    found = true;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file prints its stack trace, and the method reports false instead of
            // throwing.
            e.printStackTrace();
        }
        return found;
    }

    /**
     * get first element.
     *
     * @param node
     * @param elementName
     * @return
     */
    static Node getFirstElement(final Node node, final String elementName) {

        // getElementsByTagName searches all descendants in document order, so the first hit is the
        // first matching element anywhere under node; when there is none, null is returned.
        final NodeList nodeList = ((Element) node).getElementsByTagName(elementName);
        if (nodeList.getLength() > 0) {
            return nodeList.item(0);
        }

        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node nodecandidate = getFirstElement(nodeList.item(i), elementName);
            if (nodecandidate != null) {
                return nodecandidate;
            }
        }
        return null;
    }

    /**
     * @param node
     * @param elementName
     * @return
     */
    static List<Node> getAllElements(final Node node, final String elementName) {

        List<Node> tempNodeList = new ArrayList<>();
        // Every descendant match is added first, in document order; each match is then searched
        // again, and its own matches are appended after them.
        final NodeList nodeList = ((Element) node).getElementsByTagName(elementName);

        if (nodeList.getLength() > 0) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                tempNodeList.add(nodeList.item(i));
            }
        }

        for (int i = 0; i < nodeList.getLength(); i++) {
            final List<Node> childNodeList = getAllElements(nodeList.item(i), elementName);
            tempNodeList.addAll(childNodeList);
        }
        return tempNodeList;
    }

}
