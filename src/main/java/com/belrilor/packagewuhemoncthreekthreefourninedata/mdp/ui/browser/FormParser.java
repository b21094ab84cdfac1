/*
 * Scans markup text for title, var, result, script and comment tag pairs, keeps the text between
 * each opening and closing tag, and passes the pieces to the subclass's generateHtml, whose output
 * becomes the content. parse tracks a single mark: an opening tag sets it just past itself, and
 * the next closing tag of a known name cuts the text from the mark up to its own start. The
 * getters return state left by the last parse call. Helpers escape markup characters, turn numeric
 * non-breaking-space entities into spaces, and load UTF-8 classpath resources.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public abstract class FormParser {

  /**
   * Tag names are compared with the lowercased tag text, so "<TITLE>" matches as well as
   * "<title>".
   */
  protected static final String TAG_VAR = "var";

  protected static final String TAG_RESULT = "result";

  protected static final String TAG_TITLE = "title";

  protected static final String TAG_CATEGORY = "category";

  protected static final String TAG_SCRIPT = "script";

  protected static final String TAG_COMMENT = "comment";

  protected static final String SEPARATOR_FIELD = "|";

  protected static final String SEPARATOR_VALUE = "[]";

  protected static final String SEPARATOR_CHOICE = ":";

  protected static final String TOKEN_NOLABEL = "-";

  protected static final String TOKEN_HEADING = "~";

  protected static final String TOKEN_HLINE = "---";

  protected static final String TOKEN_INLINE = ".";

  protected static final String TOKENTYPE_FLOAT = "FLOAT";

  protected static final String TOKENTYPE_READONLY = "READONLY";

  protected static final String TOKENTYPE_HIDDEN = "HIDDEN";

  protected static final String TOKENTYPE_CHOICE = "CHOICE";

  protected static final String TOKENTYPE_MCHOICE = "MCHOICE";

  protected static final String TOKENTYPE_EMBEDDED = "EMBEDDED!";

  private String html;

  private String result;

  private String title;

  private String comment;

  private String script;

  public String getTitle() {
    return title;
  }

  public String getComment() {
    return comment;
  }

  public String getResult() {
    return result;
  }

  public String getContent() {
    return html;
  }

  protected String getScript() {
    return script;
  }

  public String parse(String text) {
    Element elt = new Element();
    Vector varDefs = new Vector();
    // Only result and script are reset here, so title and comment keep values from an earlier
    // parse if the new text lacks those tags.
    result = null;
    script = null;
    int maxidx = text.length();
    int mark = 0;
    for (int idx = 0; idx < maxidx;) {
      // The returned index lies just past the element read, so an opening tag sets mark to where
      // its body starts.
      int nextIdx = elt.readNextElement(text, idx);
      // Only tag elements are of interest here
      if (elt.type == 1) {
        String currentTag = elt.tag.toLowerCase();
        if (TAG_TITLE.equals(currentTag)) {
          if (elt.isClosingTag()) {
            // idx is where the closing tag starts, so for "<title>Hi</title>" mark is 7, idx is 9
            // and the title becomes "Hi".
            title = text.substring(mark, idx);
          }
          else {
            mark = nextIdx;
          }
        }
        else if (TAG_VAR.equals(currentTag)) {
          if (elt.isClosingTag()) {
            // var pairs may repeat, and each body is added in document order.
            varDefs.addElement(text.substring(mark, idx));
          }
          else {
            mark = nextIdx;
          }
        }
        else if (TAG_RESULT.equals(currentTag)) {
          if (elt.isClosingTag()) {
            result = text.substring(mark, idx);
          }
          else {
            mark = nextIdx;
          }
        }
        else if (TAG_SCRIPT.equals(currentTag)) {
          if (elt.isClosingTag()) {
            script = text.substring(mark, idx);
          }
          else {
            mark = nextIdx;
          }
        }
        else if (TAG_COMMENT.equals(currentTag)) {
          if (elt.isClosingTag()) {
            comment = text.substring(mark, idx);
            // A comment holding only whitespace is stored as null.
            if (comment.trim().length() == 0) {
              comment = null;
            }
          }
          else {
            mark = nextIdx;
          }
        }
      }
      idx = nextIdx;
    }
    // result, script and comment are passed as null when their tags were missing.
    html = generateHtml(varDefs, result, script, comment);
    return html;
  }

  protected abstract String generateHtml(Vector varDefs, String result,
    String script, String comment);

  /**
   * Null in gives null out. Each character is handled once, so an existing "&lt;" becomes
   * "&amp;lt;".
   */
  protected String escapeEntities(String text) {
    String s = null;
    if (text != null) {
      StringBuffer buffer = new StringBuffer();
      char[] chars = text.toCharArray();
      int n = chars.length;
      for (int i = 0; i < n; i++) {
        char c = chars[i];
        if (c == '<') {
          buffer.append("&lt;");
        }
        else if (c == '>') {
          buffer.append("&gt;");
        }
        else if (c == '"') {
          buffer.append("&quot;");
        }
        else if (c == '\'') {
          buffer.append("&apos;");
        }
        else if (c == '&') {
          buffer.append("&amp;");
        }
        else {
          buffer.append(c);
        }
      }
      s = buffer.toString();
    }
    return s;
  }

  /**
   * Replaces each "&#160;" with a plain space. 6 is the length of NUMENTITY_NBSP, so "a&#160;b"
   * becomes "a b".
   */
  protected String clean(String s) {
    int pos = s.indexOf(NUMENTITY_NBSP);
    while (pos >= 0) {
      s = s.substring(0, pos) + " " + s.substring(pos + 6);
      // The search resumes at pos, where the inserted space now sits, so text already checked is
      // not scanned again.
      pos = s.indexOf(NUMENTITY_NBSP, pos);
    }
    return s;
  }

  protected String getResource(String fileName) {
    String s = null;
    InputStream is = null;
    try {
      is = getClass().getResourceAsStream(fileName);
      InputStreamReader isr = new InputStreamReader(is,
        "utf-8");
      char[] buffer = new char[8196];
      StringBuffer sb = new StringBuffer();
      int charsRead = isr.read(buffer);
      // read returns -1 at end of stream, which ends the loop.
      while (charsRead > 0) {
        sb.append(buffer, 0, charsRead);
        charsRead = isr.read(buffer);
      }
      s = sb.toString();
    }
    catch (Exception e) {
    }
    finally {
      // close runs even after a failed read, and any exception it throws, including one for a null
      // stream, is ignored.
      try {
        is.close();
      }
      catch (Exception e) {
      }
    }
    return s;
  }

  protected final static String NUMENTITY_NBSP = "&#160;";

}
