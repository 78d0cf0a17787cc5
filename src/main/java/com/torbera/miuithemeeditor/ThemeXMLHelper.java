package com.torbera.miuithemeeditor;

import android.content.Context;
import android.content.res.AssetManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The opened theme's XML files. description.xml (in the selected theme data dir) has the root
 * &lt;theme&gt; with &lt;title&gt;, &lt;author&gt;, &lt;designer&gt;, &lt;version&gt; and other
 * elements of the theme manager.
 */
public class ThemeXMLHelper {

    /**
     * Reads the opened theme's description.xml into MainActivity.description. Without the file,
     * the description is empty.
     */
    public static void readDescription(Context ctx) throws Exception {
        Description description = new Description();
        File file = descriptionFile(ctx);
        if (file.exists()) {
            Element root = parse(file).getDocumentElement();
            description.setTitle(childText(root, "title"));
            description.setAuthor(childText(root, "author"));
            description.setDesigner(childText(root, "designer"));
            description.setVersion(childText(root, "version"));
        }
        MainActivity.description = description;
    }

    /**
     * Writes MainActivity.description's title, author, designer and version into the opened
     * theme's description.xml. Other elements are kept; missing ones are added, and a missing file
     * is created with the root &lt;theme&gt;.
     */
    public static void updateDescription(Context ctx) throws Exception {
        Description description = MainActivity.description;
        if (description == null) {
            return;
        }
        File file = descriptionFile(ctx);
        Document document;
        if (file.exists()) {
            document = parse(file);
        } else {
            document = newDocumentBuilder().newDocument();
            Element theme = document.createElement("theme");
            theme.appendChild(document.createTextNode("\n"));
            document.appendChild(theme);
        }
        Element root = document.getDocumentElement();
        setChildText(document, root, "title", description.getTitle());
        setChildText(document, root, "author", description.getAuthor());
        setChildText(document, root, "designer", description.getDesigner());
        setChildText(document, root, "version", description.getVersion());

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        try (OutputStream out = new FileOutputStream(file)) {
            transformer.transform(new DOMSource(document), new StreamResult(out));
        }
    }

    /**
     * Prepares framework-miui-res for the contacts edits of the build: the folder
     * framework-miui-res/contacts in the selected theme temp data dir is made ready (created when
     * the theme had none) for the contacts files written into it.
     */
    public static void prepairFilter(Context ctx, AssetManager assetManager) throws Exception {
        DataHelper.createDir(new File(new File(MainActivity.appData.getSelectedThemeTempDataDir(ctx), "framework-miui-res"), "contacts"));
    }

    private static File descriptionFile(Context ctx) {
        return new File(MainActivity.appData.getSelectedThemeDataDir(ctx), "description.xml");
    }

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    static Document parse(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return newDocumentBuilder().parse(in);
        }
    }

    /**
     * The trimmed text of root's first child element called name, or "" when there is none.
     */
    static String childText(Element root, String name) {
        Element child = findChild(root, name);
        return child == null ? "" : child.getTextContent().trim();
    }

    private static void setChildText(Document document, Element root, String name, String value) {
        Element child = findChild(root, name);
        if (child == null) {
            child = document.createElement(name);
            root.appendChild(child);
            root.appendChild(document.createTextNode("\n"));
        }
        child.setTextContent(value == null ? "" : value);
    }

    private static Element findChild(Element root, String name) {
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }
}
