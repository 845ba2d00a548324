/*
 * Keeps claimed territory as a list of rectangles and answers hit tests against it. addFrameRects
 * puts four border rectangles into the list; getFilledArea and isOccupied skip the first four
 * entries, while containsCell and trackCell include them. pickSmaller turns two segment paths into
 * rectangles through computeRegions, appends the set with less area and returns the other path.
 * computeRegions keeps the vertical edges, sorts them by x and pairs each with an overlapping edge
 * to its left. trackCell keeps the last cell between calls, and clear resets both the list and
 * that cell.
 */
import java.util.Vector;

public class Territory {
    public final Vector rects = new Vector();
    /**
     * Last cell seen by trackCell; a 0 in either coordinate means there is no earlier cell, so no
     * path check is made.
     */
    int lastCellX;
    int lastCellY = 0;

    Territory() {
        lastCellX = 0;
    }

    public void addFrameRects(int topLeftX, int topLeftY, int bottomRightX,
            int bottomRightY, int borderFrameX, int borderFrameY) {
        // Border strips in the order left, top, right, bottom. Example: (0, 0, 100, 120, 5, 5)
        // gives left (0, 0, 5, 120), top (0, 0, 100, 5), right (94, 0, 100, 120) and bottom (0,
        // 114, 100, 120).
        Rect left = new Rect(topLeftX, topLeftY, borderFrameX, bottomRightY);
        rects.addElement(left);
        Rect top = new Rect(topLeftX, topLeftY, bottomRightX, borderFrameY);
        rects.addElement(top);
        Rect right = new Rect(bottomRightX - borderFrameX - 1, topLeftY,
                bottomRightX, bottomRightY);
        rects.addElement(right);
        Rect bottom = new Rect(topLeftX, bottomRightY - borderFrameY - 1,
                bottomRightX, bottomRightY);
        rects.addElement(bottom);
    }

    static int totalArea(Vector v) {
        int area = 0;
        int segCounter = v.size();
        for (int r = 0; r < segCounter; r++) {
            Rect rect = (Rect) v.elementAt(r);
            area += rect.getArea();
        }

        return area;
    }

    static void collectVerticalEdges(Vector segments, Vector results) {
        int segCounter = segments.size();
        for (int s = 0; s < segCounter; s++) {
            Segment seg = (Segment) segments.elementAt(s);
            // Copies carry state 0, so later splitting never changes the caller's segments;
            // segments with x1 != x2 are dropped.
            Segment copy = new Segment(seg.x1, seg.y1, seg.x2, seg.y2, 0);
            if (seg.x1 == seg.x2) {
                results.addElement(copy);
            }
        }
    }

    /**
     * Bubble sort by x1 in place; equal x values are never swapped, so they keep their input
     * order.
     */
    static void sortEdgesByX(Vector edges) {
        int segCounter = edges.size();
        for (int s = 0; s < segCounter; s++) {
            for (int k = 0; k < segCounter - 1; k++) {
                Segment one = (Segment) edges.elementAt(k);
                Segment two = (Segment) edges.elementAt(k + 1);
                if (one.x1 > two.x1) {
                    edges.setElementAt(two, k);
                    edges.setElementAt(one, k + 1);
                }
            }
        }
    }

    // Pairs each edge with an earlier edge overlapping its y range and adds the
    // rectangle between them; the uncovered parts are split off as new edges.
    static void splitEdges(Vector regions, Vector edges) {
        // The comparisons treat y1 as top and y2 as bottom. Uncovered pieces of an edge are
        // inserted just after it and the loop bound is refreshed, so they are handled next with
        // their own search to the left. State 2 marks an edge already used as a right side;
        // pairing with such an edge adds no rectangle and leaves the current edge free to be a
        // left side later. Example: edges at x 10, 40 and 70, each spanning y 0 to 50, give one
        // rect (10, 0, 40, 50), and the third edge meets the used edge at 40 and stays unpaired.
        int segCounterOuter = edges.size();
        outer: for (int s = 0; s < segCounterOuter; s++) {
            Segment edge = (Segment) edges.elementAt(s);
            for (int k = s - 1; k >= 0; k--) {
                Segment earlier = (Segment) edges.elementAt(k);
                if (edge.y1 >= earlier.y1 && edge.y2 <= earlier.y2) {
                    if (earlier.state != 2) {
                        Rect rect = new Rect(earlier.x1, edge.y1, edge.x2,
                                edge.y2);
                        regions.addElement(rect);
                        edge.state = 2;
                    }
                    continue outer;
                }

                // The edge starts above earlier and ends inside it, so the part above earlier.y1
                // is split off. Example: edge x 40, y 0..50 against earlier x 10, y 20..60 splits
                // off 0..20 and adds rect (10, 20, 40, 50).
                if (edge.y1 < earlier.y1 && edge.y2 > earlier.y1
                        && edge.y2 <= earlier.y2) {
                    Segment newEdge1 = new Segment(edge.x1, edge.y1, edge.x1,
                            earlier.y1, edge.state);
                    edges.insertElementAt(newEdge1, s + 1);
                    segCounterOuter = edges.size();
                    edge.y1 = earlier.y1;
                    if (earlier.state != 2) {
                        Rect rect = new Rect(earlier.x1, earlier.y1,
                                edge.x2, edge.y2);
                        regions.addElement(rect);
                        edge.state = 2;
                    }
                    continue outer;
                }

                // The edge starts inside earlier and runs below it, so the part below earlier.y2
                // is split off and the overlap is paired.
                if (edge.y1 >= earlier.y1 && edge.y1 < earlier.y2
                        && edge.y2 > earlier.y2) {
                    Segment newEdge1 = new Segment(edge.x1, earlier.y2,
                            edge.x2, edge.y2, edge.state);
                    edges.insertElementAt(newEdge1, s + 1);
                    segCounterOuter = edges.size();
                    edge.y2 = earlier.y2;
                    if (earlier.state != 2) {
                        Rect rect = new Rect(earlier.x1, edge.y1, edge.x2,
                                earlier.y2);
                        regions.addElement(rect);
                        edge.state = 2;
                    }
                    continue outer;
                }

                // The edge extends past earlier on both sides, so both outer parts are split off.
                // Each goes in at s + 1, so the lower part ends up before the upper one.
                if (edge.y1 < earlier.y1 && edge.y2 > earlier.y2) {
                    Segment newEdge1 = new Segment(edge.x1, edge.y1, edge.x2,
                            earlier.y1, edge.state);
                    edges.insertElementAt(newEdge1, s + 1);
                    Segment newEdge2 = new Segment(edge.x1, earlier.y2,
                            edge.x2, edge.y2, edge.state);
                    edges.insertElementAt(newEdge2, s + 1);
                    segCounterOuter = edges.size();
                    edge.y1 = earlier.y1;
                    edge.y2 = earlier.y2;
                    if (earlier.state != 2) {
                       Rect rect = new Rect(earlier.x1, earlier.y1,
                                edge.x2, earlier.y2);
                        regions.addElement(rect);
                        edge.state = 2;
                    }
                    continue outer;
                }
            }

        }
    }

    public void copyRects(Vector source) {
        int segCounter = source.size();
        for (int s = 0; s < segCounter; s++) {
            Rect r = (Rect) source.elementAt(s);
            Rect copy = new Rect(r.left, r.top, r.right, r.bottom);
            rects.addElement(copy);
        }
    }

    /**
     * Input paths are copied before edges are split, so they are left unchanged; an empty or
     * all-horizontal input gives no regions.
     */
    static Vector computeRegions(Vector paths) {
        Vector regions = new Vector();
        Vector edges = new Vector();
        collectVerticalEdges(paths, edges);
        sortEdgesByX(edges);
        splitEdges(regions, edges);
        return regions;
    }

    /**
     * Stops at the first overlap; an empty list gives false.
     */
    static boolean overlapsAny(Vector rects, Rect a) {
        int segCounter = rects.size();
        for (int s = 0; s < segCounter; s++) {
            Rect r = (Rect) rects.elementAt(s);
            if (r.overlaps(a)) {
                return true;
            }
        }

        return false;
    }

    /**
     * On equal areas, a's regions are kept and b is returned.
     */
    public Vector pickSmaller(Vector a, Vector b) {
        Vector aRegions = computeRegions(a);
        Vector bRegions = computeRegions(b);
        int aTotalArea = totalArea(aRegions);
        if (aTotalArea > totalArea(bRegions)) {
            copyRects(bRegions);
            return a;
        }

        copyRects(aRegions);
        return b;
    }

    public void clear() {
        rects.removeAllElements();
        lastCellY = 0;
        lastCellX = 0;
    }

    /**
     * Starts at index 4 to leave out the first four rectangles, the border added by addFrameRects
     * when it runs on an empty list.
     */
    public int getFilledArea() {
        int total = 0;
        int segCounter = rects.size();
        for (int s = 4; s < segCounter; s++) {
            Rect r = (Rect) rects.elementAt(s);
            total += r.getArea();
        }

        return total;
    }

    public boolean isOccupied(int x, int y) {
        int segCounter = rects.size();
        for (int s = 4; s < segCounter; s++) {
            Rect r = (Rect) rects.elementAt(s);
            if (r.contains(x, y)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the four corners are tested, through isOccupied, so border rectangles do not count
     * here.
     */
    public boolean intersectsRect(Rect rect) {
        return isOccupied(rect.left, rect.top) | isOccupied(rect.left, rect.bottom)
                | isOccupied(rect.right, rect.bottom) | isOccupied(rect.right, rect.top);
    }

    public boolean containsCell(int x, int y) {
        boolean result = false;
        int segCounter = rects.size();
        for (int s = 0; s < segCounter; s++) {
            Rect r = (Rect) rects.elementAt(s);
            // Bounds are inclusive on every side, and all rectangles, border included, are
            // searched.
            if (x >= r.left && x <= r.right && y >= r.top && y <= r.bottom) {
                result = true;
                break;
            }
        }

        return result;
    }

    // Returns 1 if the cell lies in the territory, -1 if the straight path from
    // the previously tracked cell leaves it, and 0 otherwise.
    public int trackCell(int x, int y) {
        int wallHit = 0;
        boolean containsCell = containsCell(x, y);
        if (containsCell) {
            wallHit = 1;
        }

        // Only straight moves along one axis are checked; a diagonal move keeps 1 if the new cell
        // is inside.
        if (wallHit == 1 && lastCellX != 0 && lastCellY != 0) {
            if (x == lastCellX) {
                if (y < lastCellY) {
                    // Moving up or left checks every cell from one past the new cell up to the old
                    // one; moving down or right checks from the old cell to one before the new
                    // one. Example: last (10, 20) and new (10, 15) checks y 16 to 20 and returns
                    // -1 if any of those cells is outside.
                    for (int cy = y + 1; cy <= lastCellY; cy++) {
                        if (!containsCell(x, cy)) {
                            wallHit = -1;
                            lastCellX = x;
                            lastCellY = y;
                            return wallHit;
                        }
                    }

                    lastCellX = x;
                    lastCellY = y;
                    return wallHit;
                }

                if (lastCellY < y) {
                    for (int cy = lastCellY; cy < y; cy++) {
                        if (!containsCell(x, cy)) {
                            wallHit = -1;
                            break;
                        }
                    }
                }
            } else if (y == lastCellY) {
                if (x < lastCellX) {
                    for (int cx = x + 1; cx <= lastCellX; cx++) {
                        if (!containsCell(cx, y)) {
                            wallHit = -1;
                            lastCellX = x;
                            lastCellY = y;
                            return wallHit;
                        }
                    }

                    lastCellX = x;
                    lastCellY = y;
                    return wallHit;
                }

                if (lastCellX < x) {
                    for (int ncx = lastCellX; ncx < x; ncx++) {
                        if (!containsCell(ncx, y)) {
                            wallHit = -1;
                            break;
                        }
                    }
                }
            }
        }

        // Every path, including a return of 0 for a cell outside, records the new cell as the last
        // one.
        lastCellX = x;
        lastCellY = y;
        return wallHit;
    }
}
