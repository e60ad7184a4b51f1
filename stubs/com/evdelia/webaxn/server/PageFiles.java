package com.evdelia.webaxn.server;

import java.io.File;
import java.nio.file.Files;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import unnamed.AccessException;
import unnamed.Compound;
import unnamed.Encoder;
import unnamed.PageFormat;

/**
 * Part of the stand-in WebAxn server: answers a request with the page its action names
 * ("?action=NAME" in the URL), read from the page file NAME.xml in a folder (stubs/pages). A
 * page file is XML in the words of PageFormat, e.g.
 * {@code <page name="Home"><text content="Hello ${user}"/><button content="Go" action="Next_Req"/></page>};
 * "${key}" is replaced by the value the request submitted under key ("" when none), "${server}" by
 * the server's own address ("http://host:port/"). The page is turned into the tag tree by the
 * app's own Encoder. A page that does not exist gets 404. A request with no action for a path that
 * names another file of the folder (a fence list, geofences.json) gets that file as it is.
 */
public class PageFiles implements WebAxnServer.Responder {

    private static final Pattern VALUE = Pattern.compile("\\$\\{([^}]*)}");

    private final File folder;

    public PageFiles(File folder) {
        this.folder = folder;
    }

    @Override
    public WebAxnServer.Reply respond(WebAxnServer.Request request) throws Exception {
        String action = null;
        for (String pair : (request.query == null ? "" : request.query).split("&")) {
            if (pair.startsWith("action=")) {
                action = URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        File file = new File(folder, action + ".xml");
        File plain = new File(folder, new File(request.path).getName());
        if (action == null && !request.path.endsWith(".xml") && plain.isFile()) {
            return new WebAxnServer.Reply(200, Files.readAllBytes(plain.toPath()));
        }
        if (action == null || !file.isFile()) {
            return new WebAxnServer.Reply(404, null);
        }
        Document page = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        Encoder encoder = new Encoder();
        Map<String, String> values = submitted(request.tree);
        values.put("server", "http://" + request.headers.getFirst("Host") + "/");
        write(encoder, null, page.getDocumentElement(), values);
        return new WebAxnServer.Reply(200, encoder.toBytes());
    }

    /** The values the request body carries: each entry tag 13 with its key in attribute 21. */
    static Map<String, String> submitted(Compound tree) throws AccessException {
        Map<String, String> values = new HashMap<String, String>();
        Compound body = (tree != null && tree.groupCount() > 0) ? tree.getGroup(0) : null;
        for (int i = 0; body != null && i < body.groupCount(); i++) {
            Compound entry = body.getGroup(i);
            if (entry.getId() == 13 && entry.getCategory() == 0 && entry.findValues(21) != null
                    && entry.groupCount() > 0 && entry.getGroup(0).getKind() == 1) {
                values.put(entry.getElement(0).getText(), entry.getGroup(0).getValue());
            }
        }
        return values;
    }

    private void write(Encoder encoder, Compound parent, Node element, Map<String, String> values) throws AccessException {
        int tag = PageFormat.tag(element.getNodeName());
        if (tag < 0) {
            throw new AccessException(12, "no tag " + element.getNodeName());
        }
        Compound compound = encoder.child(parent, tag, 0);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            int token = PageFormat.attribute(attribute.getNodeName());
            if (token < 0) {
                throw new AccessException(12, "no attribute " + attribute.getNodeName());
            }
            encoder.setAttributeValue(encoder.attribute(compound, token, 0), fill(attribute.getNodeValue(), values), 0);
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                write(encoder, compound, child, values);
            }
        }
    }

    private static String fill(String text, Map<String, String> values) {
        Matcher matcher = VALUE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
