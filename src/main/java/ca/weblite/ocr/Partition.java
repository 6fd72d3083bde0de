/*
 * Models a rectangle that can be cut in two. Each half is a Partition that can be cut again, which
 * forms a binary tree that draw renders as nested outlines.
 */
package ca.weblite.ocr;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class Partition extends Rectangle {
    /**
     * Both children are null until the first split, and getPartitions returns them as they are,
     * nulls included.
     */
    Partition p1 = null;
    Partition p2 = null;
    public Partition(int x, int y, int width, int height) {
        super(x, y, width, height);
    }
    
    /**
     * splits this partition horizontally at the given x value.
     * No additional splitting is done.
     */
    public Partition[] splitX(int x){
        // Repeat splits reuse the existing children through setBounds and keep any deeper splits.
        // For example, with x 10 and width 100, splitX(40) gives halves of width 30 and 70.
        if ( p1 == null ){
            p1 = new Partition(this.x, y, x-this.x, height);
        } else {
            p1.setBounds(this.x, y, x-this.x, height);
        }
        if ( p2 == null){
            p2 = new Partition(x, y, this.x+width-x, height);
        } else {
            p2.setBounds(x, y, this.x+width-x, height);
        }
        return new Partition[]{p1, p2};
    }
    
    /**
     * Works like splitX along y. A cut outside the rectangle produces a negative height.
     */
    public Partition[] splitY(int y){
        if ( p1 == null ){
            p1 = new Partition(x, this.y, width, y-this.y);
        } else {
            p1.setBounds(x, this.y, width, y-this.y);
        }
        if ( p2 == null){
            p2 = new Partition(x, y, width, this.y+height-y);
        } else {
            p2.setBounds(x, y, width, this.y+height-y);
        }
        return new Partition[]{p1, p2};
    }
    
    public Partition[] getPartitions(){
        return new Partition[]{p1,p2};
    }
    
    public void draw(Graphics g){
        Graphics2D g2 = (Graphics2D)g;
        g2.draw(this);
        if ( p1 != null ){
            p1.draw(g2);
        }
        if ( p2!=null ){
            p2.draw(g2);
        }
    }
    
}
