/*
 * Hands out Id values of the form prefix plus counter that no element in the element's owner
 * document already uses as its Id attribute. The counter is kept across calls, so one generator's
 * IDs keep rising; a random UUID is returned when the counter is used up or the XPath lookup
 * fails.
 */
package com.taltavia.xml;

import java.util.UUID;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IDGenerator
{
    private final XPath xPath;
    private final String prefix;
    private int counter;

    public IDGenerator(String prefix, int counter)
    {
        this.counter = counter;
        this.prefix = prefix;
        xPath = XPathFactory.newInstance().newXPath();
    }

    public synchronized String generate(Element elem)
    {
        try
        {
            Document doc = elem.getOwnerDocument();
            while (counter < Integer.MAX_VALUE)
            {
                String id = prefix + counter;
                Node node = (Node) xPath.evaluate("//*[@Id='" + id + "']", doc, XPathConstants.NODE);
                // The counter advances before the check, so a taken ID is skipped for good. For
                // example, with prefix "n" and counter 4, if "n4" is taken, the call returns "n5"
                // and leaves the counter at 6.
                counter++;
                if (node == null)
                {
                    return id;
                }
            }
        }
        catch (XPathExpressionException e)
        {
            // ignore
        }
        return UUID.randomUUID().toString();
    }
}
