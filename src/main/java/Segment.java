/*
 * Line segment between two grid points with an integer state tag. Only horizontal and vertical
 * segments can contain points, and a rectangle counts as touching when any corner or its centre
 * lies on the segment.
 */
import javax.microedition.lcdui.Graphics;

class Segment {
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int state;

    Segment(Point a, Point b) {
        this.x1 = a.x;
        this.y1 = a.y;
        this.x2 = b.x;
        this.y2 = b.y;
    }

    Segment() {
        x1 = 0;
        y1 = 0;
        x2 = 0;
        y2 = 0;
        state = 0;
    }

    Segment(Segment other) {
        x1 = other.x1;
        y1 = other.y1;
        x2 = other.x2;
        y2 = other.y2;
        state = other.state;
    }

    Segment(int x1, int y1, int x2, int y2, int state) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.state = state;
    }

    public boolean isHorizontal() {
        return y1 == y2;
    }

    public boolean isVertical() {
        return x1 == x2;
    }

    /**
     * Endpoints count, in either direction. A zero-length segment matches no point because neither
     * ordering test holds, and a diagonal segment matches none.
     */
    public boolean containsPoint(int px, int py) {
        boolean result = false;
        if (x1 == x2 && px == x1) {
            if (y1 < y2 && py >= y1 && py <= y2
                    || y1 > y2 && py >= y2 && py <= y1) {
                result = true;
            }
        } else if (y1 == y2 && py == y1) {
            if (x1 < x2 && px >= x1 && px <= x2
                    || x1 > x2 && px >= x2 && px <= x1) {
                result = true;
            }
        }
        return result;
    }

    public boolean intersectsRect(Rect rect) {
        // The | operators evaluate all five tests. The centre uses integer halves, so a rect with
        // left 10 and width 5 is tested at x 12.
        return containsPoint(rect.left, rect.top)
                | containsPoint(rect.left, rect.bottom)
                | containsPoint(rect.right, rect.bottom)
                | containsPoint(rect.right, rect.top)
                | containsPoint(rect.left + rect.getWidth() / 2,
                        rect.top + rect.getHeight() / 2);
    }

    public void draw(Graphics g) {
        g.setColor(0xff1100);
        g.drawLine(x1, y1, x2, y2);
    }
}
