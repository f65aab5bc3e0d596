/*
 * Walks the XML once with a pull parser, keeping at most one open item: a start tag named item or
 * entry begins a FeedItem, and the matching end tag adds it to the feed's articles. Tags met
 * outside an item fill the channel fields, and tags inside fill the current item. Names are
 * compared without regard to case. The channel date falls back to the channel's pubDate when there
 * is no lastBuildDate.
 */
package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Parses an RSS document: the channel's title and date and, for each item, its title, link, guid,
 * description, date, categories and image (enclosure, media content or thumbnail).
 * XmlParseCallable runs it on an executor.
 */
public final class XmlDocumentParser {
    /**
     * parse keeps all its state in locals, so this one shared instance serves every caller.
     */
    public static final XmlDocumentParser INSTANCE = new XmlDocumentParser();

    public FeedResponse parse(String xml) throws IOException, XmlPullParserException {
        FeedResponse feed = new FeedResponse();
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, getName returns the raw prefixed name such as
        // "media:content", which the comparisons below rely on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        FeedItem item = null;
        String pubDate = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equalsIgnoreCase(name) || "entry".equalsIgnoreCase(name)) {
                    item = new FeedItem();
                } else if (item == null) {
                    // Only the first title outside an item becomes the feed title; later ones are
                    // ignored.
                    if ("title".equalsIgnoreCase(name) && feed.title == null) feed.title = parser.nextText().trim();
                    else if ("lastBuildDate".equalsIgnoreCase(name)) feed.date = parser.nextText().trim();
                    else if ("pubDate".equalsIgnoreCase(name)) pubDate = parser.nextText().trim();
                } else if ("title".equalsIgnoreCase(name)) {
                    item.title = parser.nextText().trim();
                } else if ("link".equalsIgnoreCase(name)) {
                    String href = parser.getAttributeValue(null, "href");
                    String text = parser.nextText().trim();
                    // A link with empty text falls back to its href attribute. Example: <link
                    // href="u"/> yields "u", while <link>v</link> yields "v".
                    item.link = text.isEmpty() ? href : text;
                } else if ("guid".equalsIgnoreCase(name)) {
                    item.guid = parser.nextText().trim();
                } else if ("description".equalsIgnoreCase(name) || "content:encoded".equalsIgnoreCase(name)) {
                    String text = parser.nextText().trim();
                    // content:encoded always overwrites, but description only fills an empty slot,
                    // so the encoded content wins whichever order the two appear in.
                    if (item.description == null || "content:encoded".equalsIgnoreCase(name)) item.description = text;
                } else if ("pubDate".equalsIgnoreCase(name)) {
                    item.pubDate = parser.nextText().trim();
                } else if ("category".equalsIgnoreCase(name)) {
                    item.categories.add(parser.nextText().trim());
                } else if ("enclosure".equalsIgnoreCase(name) || "media:content".equalsIgnoreCase(name) || "media:thumbnail".equalsIgnoreCase(name)) {
                    String type = parser.getAttributeValue(null, "type");
                    String url = parser.getAttributeValue(null, "url");
                    // The first qualifying url wins. A url with no type counts as an image, while
                    // a type such as "audio/mpeg" is skipped.
                    if (item.imageUrl == null && url != null && (type == null || type.startsWith("image"))) item.imageUrl = url;
                }
            } else if (event == XmlPullParser.END_TAG && item != null
                    && ("item".equalsIgnoreCase(parser.getName()) || "entry".equalsIgnoreCase(parser.getName()))) {
                feed.articles.add(item);
                item = null;
            }
        }
        if (feed.date == null) feed.date = pubDate;
        return feed;
    }
}
