/*
 * Collects child XmlElements while one list element is parsed. When the element ends, it passes
 * them to a ResultConsumer target as an ItemsResult, together with the target's key and the
 * parser's attributes.
 */
package ca.ralravio.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class XmlListHandler extends XmlNodeHandler implements ElementHandler {
    List<XmlElement> items;

    @Override
    public void onStartElement(XmlParser parser, String localName, Attributes attrs) throws XmlParseException {
        // A fresh list per start element keeps items from an earlier element out; addItem before
        // any start would fail on a null list.
        items = new ArrayList<>();
        parser.onStartElement(this);
    }

    @Override
    public void onEndElement(XmlParser parser, String localName) throws XmlParseException {
        parser.finishElement(this);

        Object targetItem = parser.getTarget();

        // Targets of any other type receive nothing, and the collected items stay reachable only
        // through getItems.
        if (targetItem instanceof ResultConsumer) {
            KeyedConsumer consumer = (ResultConsumer) targetItem;
            Map<String, String> attributes = parser.getAttributes();

            consumer.accept(new ItemsResult(items, consumer.getKey(), attributes));
        }
    }

    @Override
    public void addItem(XmlElement item) {
        items.add(item);
    }

    public List<XmlElement> getItems() {
        return items;
    }
}
