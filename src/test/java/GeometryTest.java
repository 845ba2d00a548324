import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The geometry that claiming rests on: hits, tracking the player, the two sides of a path. */
public class GeometryTest {

    /** Segments given as x1, y1, x2, y2 each, run left to right and top to bottom as buildPaths leaves them. */
    static Vector path(int[] ends) {
        Vector segments = new Vector();
        for (int i = 0; i < ends.length; i += 4) {
            segments.addElement(new Segment(ends[i], ends[i + 1], ends[i + 2], ends[i + 3], 0));
        }
        return segments;
    }

    @Test
    public void segmentsAndRectsHitByTheirEdgesAndCorners() {
        Segment down = new Segment(40, 113, 40, 0, 0);
        assertTrue(down.containsPoint(40, 0));
        assertTrue(down.containsPoint(40, 113));
        assertFalse(down.containsPoint(41, 50));
        assertFalse(new Segment(5, 5, 5, 5, 0).containsPoint(5, 5));
        assertTrue(down.intersectsRect(new Rect(40, 10, 50, 20)));
        assertFalse(down.intersectsRect(new Rect(30, 10, 39, 20)));

        Rect region = new Rect(0, 0, 40, 113);
        assertTrue(region.contains(40, 113));
        assertTrue(region.overlaps(new Rect(35, 50, 45, 60)));
        assertFalse(region.overlaps(new Rect(41, 50, 51, 60)));
        // Only the other rect's corners and centre count, so a rect inside a larger one overlaps
        // it one way only.
        assertFalse(new Rect(10, 10, 20, 20).overlaps(region));
    }

    @Test
    public void regionsAreTheRectanglesAPathEncloses() {
        Vector box = path(new int[] {0, 0, 40, 0, 40, 0, 40, 113, 0, 113, 40, 113, 0, 0, 0, 113});
        assertEquals(40 * 113, Territory.totalArea(Territory.computeRegions(box)));
        // An L shape: 40 x 50 on top of 20 x 63.
        Vector regions = Territory.computeRegions(path(new int[] {0, 0, 40, 0, 40, 0, 40, 50, 20, 50, 40, 50,
            20, 50, 20, 113, 0, 113, 20, 113, 0, 0, 0, 113}));
        assertEquals(2, regions.size());
        assertEquals(40 * 50 + 20 * 63, Territory.totalArea(regions));
    }

    @Test
    public void trackingTellsBorderFieldAndCrossing() {
        Territory level = new Territory();
        level.addFrameRects(0, 0, 128, 114, 0, 0);
        assertEquals(1, level.trackCell(64, 113));
        assertEquals(1, level.trackCell(60, 113));
        assertEquals(0, level.trackCell(60, 111));
        // Back on the border after a straight run through the field.
        assertEquals(-1, level.trackCell(60, 0));

        assertEquals(0, level.getFilledArea());
        Vector claimed = new Vector();
        claimed.addElement(new Rect(0, 0, 40, 113));
        level.copyRects(claimed);
        assertEquals(40 * 113, level.getFilledArea());
        assertTrue(level.isOccupied(20, 50));
        assertFalse(level.isOccupied(64, 113));
        assertTrue(level.containsCell(64, 113));
        assertEquals(1, level.trackCell(20, 50));
    }

    /** Draws a stroke through the corners (x, y pairs) from border to border and measures both sides. */
    static int[] sideAreas(int[] corners) {
        SegmentPath board = new SegmentPath();
        board.addRectangle(0, 0, 127, 113);
        board.setEndpoint(1, corners[0], corners[1]);
        board.setRecording(true);
        int last = corners.length - 2;
        for (int i = 2; i < last; i += 2) {
            board.addPoint(corners[i], corners[i + 1]);
            board.extendSegment(corners[i], corners[i + 1]);
        }
        board.setEndpoint(2, corners[last], corners[last + 1]);
        Vector first = new Vector();
        Vector second = new Vector();
        board.buildPaths(first, second);
        int[] areas = {Territory.totalArea(Territory.computeRegions(first)),
            Territory.totalArea(Territory.computeRegions(second))};
        java.util.Arrays.sort(areas);
        return areas;
    }

    @Test
    public void aStrokeSplitsTheBoardIntoItsTwoSidesEitherWay() {
        // Left of the stroke: 80 x 50 above 40 x 63; right of it the rest of 127 x 113.
        int[] expected = {80 * 50 + 40 * 63, 127 * 113 - (80 * 50 + 40 * 63)};
        assertArrayEquals(expected, sideAreas(new int[] {40, 113, 40, 50, 80, 50, 80, 0}));
        assertArrayEquals(expected, sideAreas(new int[] {80, 0, 80, 50, 40, 50, 40, 113}));
    }
}
