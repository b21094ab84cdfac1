package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

/**
 * A display line is a singly linked chain of HtmlItems through item.next, plus its bounding
 * rectangle. Spare lines are kept in a static pool that links them through Line.next.
 */
public final class Line {
    private HtmlItem head;
    private HtmlItem tail;
    Line next;
    /**
     * Number of lines currently sitting in the pool, not the number ever created.
     */
    public static int count;
    private static Line poolHead;
    public BrowserRect rect;  // rectangle in document coordinates
    public int ascent;        // ascent of baseline from rect.y

    public Line() {
        rect = new BrowserRect();
    }

    private void initializeState() {
        rect.set(0, 0, 0, 0);
        head = tail = null;
    }

    /*
     * Factory method to create a line at the given y position
     */
    public static Line newLine(int y) {
        // A pooled line still carries its old rectangle and items, so it is reset before y is set.
        Line line = get();
        line.initializeState();
        line.rect.y = y;
        return line;
    }

    /*
     * Pool interface
     */
    private static synchronized Line get() {
        Line line;
        if (poolHead != null) {
            line = poolHead;
            poolHead = line.next;
            line.next = null;
            count--;
        } else
            line = new Line();

        return line;
    }

    public static synchronized void put(Line line) {
        // The pool holds at most 500 lines, and extra ones are left for garbage collection. The
        // item chain is cleared either way.
        if (count < 500) {
            line.next = poolHead;
            poolHead = line;
            count++;
        }

        line.head = line.tail = null;
    }

    /*
     * Append the specified display item to this display line
     */
    public void addItem(HtmlItem item) {
        if (head == null) {
            head = tail = item;
        } else {
            tail.next = item;
            tail = item;
        }

        // Clears any old link so the new tail always ends the chain.
        item.next = null;
    }

    /*
     * Return true if this line has any items on it
     */
    public boolean isEmpty() {
        return head == null;
    }

    public HtmlItem getFirstItem() {
        return head;
    }

    /*
     * Adjust the X position of the line and children to 'xpos'
     */
    public void adjustXPos(int xpos) {
        // Every item moves by the same delta, so item offsets relative to the line are kept.
        int dx = xpos - rect.x;
        rect.x += dx;

        if (head != null) {
            HtmlItem current = head;
            while (current != null) {
                current.translateX(dx);
                current = current.next;
            }
        }
    }

    /*
     * Adjust the Y position of the line and children to 'ypos'
     */
    public void adjustYPos(int ypos) {
        int dy = ypos - rect.y;
        rect.y += dy;

        if (head != null) {
            HtmlItem current = head;
            while (current != null) {
                current.translateY(dy);
                current = current.next;
            }
        }
    }

    public boolean hasText() {
        if (head != null) {
            HtmlItem current = head;
            while (current != null) {
                if (current.hasText())
                    return true;
                current = current.next;
            }
        }

        return false;
    }

    void debugPrint() {
        if (head != null) {
            HtmlItem current = head;
            while (current != null) {
                System.out.println("Item type=" + current.type
                        + ", text=" + current.text
                        + ", x=" + current.rect.x
                        + ", y=" + current.rect.y
                        + ", width=" + current.rect.width
                        + ", height=" + current.rect.height);
                current = current.next;
            }
        }
    }
}
