/*
 * Looks a word up through an online XML web service and turns the reply into a result bundle of
 * definition, headword, audio, pronunciation and example sentences. The constructor builds one DOM
 * parser with external entities turned off and reuses it for every lookup. getResult fetches and
 * parses a reply, then takes the first element of each tag, with getText flattening an element's
 * text. Failures come back as error bundles rather than exceptions.
 */
package com.belbevik.screentranslator.dict;

import android.os.Bundle;

import com.belbevik.screentranslator.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DictCN extends DictSource 
{
  private final static String notFoundReturn = "Not Found";
  private final static String baseURL = "http://dict.cn/ws.php?utf8=true&q=";
  DocumentBuilder db = null;
  
  protected DictCN()
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setIgnoringElementContentWhitespace(true);
    dbf.setExpandEntityReferences(false);
    try {
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (Exception e) {
        // not every parser supports these features
    }
    // If the parser cannot be built, db stays null and every later getResult returns an
    // internal-error bundle.
    try {
        db = dbf.newDocumentBuilder();
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  @Override
  public void finalize() {}

  @Override
  public Bundle getResult(String key)
  {
    Bundle result = new Bundle();

    if (db == null) {
        result = gotError(R.string.msg_error_internal);
        return result;
    }

    NodeList nl;
    Element root = null;

    try {
        // A null key is sent as the literal text "null"; any other key is URL-encoded as UTF-8.
        // Connect and read each time out after NETTIMEOUT milliseconds, and any exception while
        // fetching or parsing is reported as a network error.
        String query = key == null ? "null" : URLEncoder.encode(key, "UTF-8");
        URL url = new URL(baseURL + query);
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(NETTIMEOUT);
        conn.setReadTimeout(NETTIMEOUT);
        InputStream in = conn.getInputStream();
        try {
            root = db.parse(in).getDocumentElement();
        } finally {
            in.close();
        }
    } catch (Exception e) {
        result = gotError(R.string.msg_error_network);
        return result;
    }

    nl = root.getElementsByTagName("def");
    Element def = (Element) nl.item(0);
    // A reply with no def element, or whose trimmed def text equals the not-found marker, counts
    // as not found. Only a found definition goes on to fill the other keys.
    if (def == null) {
        result = gotError(R.string.msg_error_notfound);
        return result;
    }

    String classifyDef = getText(def).trim();
    if (classifyDef.equals(notFoundReturn)) {
        result = gotError(R.string.msg_error_notfound);
        return result;
    }

    result.putString(WordDefine, classifyDef);

    nl = root.getElementsByTagName("key");
    Element text = (Element) nl.item(0);
    if (text != null) {
        result.putString(WordKey, getText(text));
    }

    nl = root.getElementsByTagName("audio");
    Element audio = (Element) nl.item(0);
    if (audio != null) {
        result.putString(WordAudio, getText(audio));
    }

    nl = root.getElementsByTagName("pron");
    Element pronounce = (Element) nl.item(0);
    // Pronunciation is wrapped with spaces inside the brackets, so p becomes "[ p ]".
    if (pronounce != null) {
        String pron = getText(pronounce);
        StringBuilder pron2 = new StringBuilder();
        pron2.append("[ ").append(pron).append(" ]");
        result.putString(WordPronounce, pron2.toString());
    }

    NodeList sent;
    StringBuilder sent2 = new StringBuilder();

    // Each element child of every sent element is appended with a trailing "<br/>". With children
    // "a" and "b" the builder holds "a<br/>b<br/>", and the last tag is cut to leave "a<br/>b". A
    // non-empty builder always ends in the tag, so it is at least five characters long.
    nl = root.getElementsByTagName("sent");
    for (int j = 0; j < nl.getLength(); ++j) {
        Node node = nl.item(j);
        if (!(node instanceof Element)) continue;
        sent = node.getChildNodes();
        for (int i = 0; i < sent.getLength(); ++i) {
            node = sent.item(i);
            if (!(node instanceof Element)) continue;
            text = (Element) node;
            sent2.append(getText(text));
            sent2.append("<br/>");
        }
    }
    if (sent2.length() > 0) {
        if (sent2.substring(sent2.length() - 5).equals("<br/>")) {
            sent2.delete(sent2.length() - 5, sent2.length());
        }
        result.putString(WordSentence, sent2.toString());
    }

    return result;
  }

  /**
   * Joins the element's direct Text children in order. Because entity references are not expanded,
   * a reference child adds the character whose code is the number after the first character of its
   * name. Nested elements are skipped.
   */
  public String getText(Element e) {
    StringBuilder sb = new StringBuilder();
    Node child;
    NodeList children = e.getChildNodes();
    for (int i = 0; i < children.getLength(); ++i) {
        child = children.item(i);
        if (child instanceof Text) {
            Text t = (Text) child;
            sb.append(t.getData());
        } else if (child instanceof EntityReference) {
            EntityReference er = (EntityReference) child;
            sb.append((char)Integer.parseInt(er.getNodeName().substring(1)));
        }
    }
    return sb.toString();
  }
}
