package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text box: lays text out in lines no wider than its width ("#r" forces a break) and shows it
 * a page at a time, or scrolling up the screen.
 */
public class TextPanel {
    Vector lines;
    int width;
    int height;
    int perPage = 1;
    int page;
    int offset;
    int colour;

    /** True while no text is laid out, so the next showText takes effect. */
    public boolean isEmpty() {
        return lines == null;
    }

    public void clear() {
        lines = null;
        page = 0;
        offset = 0;
    }

    /**
     * Lays out text for a box w wide and h high. start is where scrolling text begins, below the
     * box's top; paged is kept for the callers' own use of nextPage.
     */
    public void showText(String text, int w, int h, boolean paged, int start, int colour) {
        width = w;
        height = h;
        this.colour = colour;
        perPage = Math.max(1, h / lineHeight());
        page = 0;
        offset = start;
        lines = new Vector();
        int from = 0;
        while (from <= text.length()) {
            int br = text.indexOf("#r", from);
            String part = text.substring(from, br < 0 ? text.length() : br);
            wrap(part);
            if (br < 0) break;
            from = br + 2;
        }
    }

    void wrap(String part) {
        int start = 0;
        do {
            int end = start + 1;
            while (end < part.length() && GameCanvas.font.substringWidth(part, start, end + 1 - start) <= width) end++;
            if (part.length() == 0) end = 0;
            lines.addElement(part.substring(start, end));
            start = end;
        } while (start < part.length());
    }

    int lineHeight() {
        return GameCanvas.font.getHeight() + 4;
    }

    public int pageCount() {
        return lines == null ? 0 : (lines.size() + perPage - 1) / perPage;
    }

    /** 1-based. */
    public int pageIndex() {
        return page + 1;
    }

    public boolean canScrollUp() {
        return page > 0;
    }

    public boolean canScrollDown() {
        return page < pageCount() - 1;
    }

    /** A page back; scrolling text moves a line down. */
    public void scrollUp() {
        if (canScrollUp()) page--;
        offset += lineHeight();
    }

    public void scrollDown() {
        if (canScrollDown()) page++;
        offset -= lineHeight();
    }

    /** Turns the page; true once the last page has been passed. */
    public boolean nextPage() {
        if (canScrollDown()) {
            page++;
            return false;
        }
        return true;
    }

    /** Draws the current page with its top-left corner at x, y. */
    public void drawText(Graphics g, int x, int y) {
        if (lines == null) return;
        g.setClip(x, y, width, height);
        g.setColor(colour);
        for (int k = 0; k < perPage && page * perPage + k < lines.size(); k++) {
            g.drawString((String) lines.elementAt(page * perPage + k), x, y + k * lineHeight(), 0);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws all lines from the scroll position, then moves it by speed pixels; gap is added
     * between lines. With loop set the text starts again from the bottom once it has passed.
     */
    public void drawScrolling(Graphics g, int x, int y, int speed, int gap, boolean loop) {
        if (lines == null) return;
        g.setClip(x, y, width, height);
        g.setColor(colour);
        for (int k = 0; k < lines.size(); k++) {
            g.drawString((String) lines.elementAt(k), x, y + offset + k * (lineHeight() + gap), 0);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        offset += speed;
        if (loop && isScrollDone()) offset = height;
    }

    /** True once every line has scrolled above the box. */
    public boolean isScrollDone() {
        return lines == null || offset + lines.size() * lineHeight() < 0;
    }
}
