/*
 * Parses an hOCR string once, on the first query, into words with pixel rectangles, then tests
 * those rectangles against a shape. getWords() parses and caches the list in words. Both find
 * methods and getText go through the static filter, and getText also orders the kept words top to
 * bottom and left to right.
 */
package ca.weblite.ocr;

import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The words of an hOCR document (tesseract's hocr output), with their bounding
 * boxes in image pixels.  The document is parsed on first use.
 */
public class HOCRDocument {
    String hocr;
    /**
     * Null until the first successful parse, then the cached list returned by every later call.
     */
    List<OCRWord> words;

    public HOCRDocument(String hocr){
        this.hocr = hocr;
    }

    public static class OCRWord {
        Rectangle bbox;
        String text;

        public OCRWord(Rectangle bbox, String text){
            this.bbox = bbox;
            this.text = text;
        }

        /**
         * Returns the stored rectangle itself, not a copy.
         */
        public Rectangle getBBox(){
            return bbox;
        }

        @Override
        public String toString(){
            return text;
        }
    }

    /**
     * Synchronized so that concurrent first calls parse only once; if parsing throws, words stays
     * null and the next call parses again. Configuration and I/O failures are rethrown wrapped in
     * a SAXException.
     */
    private synchronized List<OCRWord> getWords() throws SAXException {
        if ( words == null ){
            final List<OCRWord> found = new ArrayList<OCRWord>();
            try {
                SAXParserFactory f = SAXParserFactory.newInstance();
                // The DOCTYPE names a w3.org DTD: never fetch it
                f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                f.newSAXParser().parse(new InputSource(new StringReader(hocr)), new DefaultHandler(){
                    Rectangle bbox;
                    StringBuilder text;
                    // text is non-null exactly while inside a word element; depth counts the
                    // elements opened inside it, so the word ends only at its own end tag.
                    int depth;

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes atts){
                        // Inside a word, nested elements are only counted; outside one, a missing
                        // class attribute becomes the string "null", so it never matches.
                        if ( text != null ){
                            depth++;
                        } else if ( ("" + atts.getValue("class")).contains("ocrx_word") ){
                            String title = "" + atts.getValue("title");
                            int at = title.indexOf("bbox ");
                            if ( at >= 0 ){
                                // E.g. title "bbox 10 20 110 40; x_wconf 95" splits into 10, 20,
                                // 110, 40, … and gives Rectangle(10, 20, 100, 20). A title without
                                // "bbox " is skipped, and fewer than four numbers throws from the
                                // handler.
                                String[] c = title.substring(at + 5).split("[;\\s]+");
                                int x0 = Integer.parseInt(c[0]), y0 = Integer.parseInt(c[1]);
                                bbox = new Rectangle(x0, y0, Integer.parseInt(c[2]) - x0, Integer.parseInt(c[3]) - y0);
                                text = new StringBuilder();
                                depth = 0;
                            }
                        }
                    }

                    @Override
                    public void characters(char[] ch, int start, int length){
                        if ( text != null ){
                            text.append(ch, start, length);
                        }
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName){
                        // Post-decrement: depth 0 means this is the word's own end tag, while a
                        // deeper end tag only steps depth down. Text of nested elements is kept in
                        // the word, and whitespace-only words are dropped.
                        if ( text != null && depth-- == 0 ){
                            String w = text.toString().trim();
                            if ( w.length() > 0 ){
                                found.add(new OCRWord(bbox, w));
                            }
                            text = null;
                        }
                    }
                });
            } catch ( ParserConfigurationException ex ){
                throw new SAXException(ex);
            } catch ( IOException ex ){
                throw new SAXException(ex);
            }
            words = found;
        }
        return words;
    }

    /**
     * The words lying wholly within the shape.
     */
    public List<OCRWord> findWordsInShape(Shape s) throws SAXException {
        return filter(getWords(), s, false);
    }

    /**
     * The words starting (at the left end of their middle line) within the shape.
     */
    public List<OCRWord> findWordsStartingInShape(Shape s) throws SAXException {
        return filter(getWords(), s, true);
    }

    private static List<OCRWord> filter(List<OCRWord> words, Shape s, boolean startingIn){
        List<OCRWord> out = new ArrayList<OCRWord>();
        for ( OCRWord w : words ){
            Rectangle r = w.getBBox();
            // Starting-in tests one point, the middle of the left edge; otherwise the whole
            // rectangle must lie inside. Input order is kept.
            if ( startingIn ? s.contains(r.x, r.getCenterY()) : s.contains(r) ){
                out.add(w);
            }
        }
        return out;
    }

    /**
     * The text of the words of the list that start in (or lie wholly in) the cell,
     * in reading order, joined with spaces.
     */
    public String getText(List<OCRWord> words, Shape cell, boolean startingIn){
        // filter returns a new list, so sorting it leaves the caller's list in its own order.
        List<OCRWord> inCell = filter(words, cell, startingIn);
        Collections.sort(inCell, new Comparator<OCRWord>(){
            public int compare(OCRWord a, OCRWord b){
                return Double.compare(a.getBBox().getCenterY(), b.getBBox().getCenterY());
            }
        });
        // Group into lines: a word whose middle lies below the line's first word starts a new line
        List<List<OCRWord>> lines = new ArrayList<List<OCRWord>>();
        List<OCRWord> line = null;
        for ( OCRWord w : inCell ){
            // E.g. a first word spanning y 100 to 120 takes words whose middle is at most 120,
            // such as 115; a middle of 125 opens a new line.
            if ( line == null || w.getBBox().getCenterY() > line.get(0).getBBox().getMaxY() ){
                line = new ArrayList<OCRWord>();
                lines.add(line);
            }
            line.add(w);
        }
        StringBuilder sb = new StringBuilder();
        for ( List<OCRWord> l : lines ){
            Collections.sort(l, new Comparator<OCRWord>(){
                public int compare(OCRWord a, OCRWord b){
                    return Integer.compare(a.getBBox().x, b.getBBox().x);
                }
            });
            for ( OCRWord w : l ){
                // Words are joined with single spaces, across lines as well, so the result has no
                // line breaks.
                if ( sb.length() > 0 ){
                    sb.append(' ');
                }
                sb.append(w.toString());
            }
        }
        return sb.toString();
    }
}
