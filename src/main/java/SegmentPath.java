/*
 * Keeps a boundary made of axis-aligned segments and a stroke being drawn across it, then cuts the
 * boundary in two along the stroke. While recording, addPoint moves the tip of the last stroke
 * segment and extendSegment pins it there and opens a new one. setEndpoint records where the
 * stroke starts and ends on the boundary. buildPaths splits the boundary at those two points,
 * assembles the two paths and copies them into lists the caller supplies. The remaining methods
 * test the stroke or the boundary against rectangles and points.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Holds one drawn stroke in progress plus the boundary
// segments. Handles endpoint cleanup, splitting, and building the
// two paths that the stroke divides the boundary into.
public class SegmentPath {
	/**
	 * The stroke is a chain of segments, each starting where the previous one ends; the last one
	 * is the live tip.
	 */
	private final Vector stroke = new Vector();
	/**
	 * Boundary segments in path order; splitSegments and chainSegments edit these Segment objects
	 * in place.
	 */
	private final Vector segments = new Vector();
	private boolean recording;
	private boolean highlighted;
	/**
	 * start and end stay at (-1, -1) until setEndpoint sets them, and splitSegments may swap the
	 * two objects.
	 */
	private Point start = new Point();
	private Point end = new Point();
	private Point tempPoint = new Point();

	SegmentPath() {
		recording = false;
		highlighted = false;
	}

	// Forces every horizontal segment to run left-to-right, and every
	// vertical segment to run top-to-bottom.
	private void normalizeSegments(Vector list) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Segment seg = (Segment) list.elementAt(i);
			if (seg.y1 == seg.y2 && seg.x1 > seg.x2) {
				int swap = seg.x1;
				seg.x1 = seg.x2;
				seg.x2 = swap;
			}
			if (seg.x1 == seg.x2 && seg.y1 > seg.y2) {
				int swap = seg.y1;
				seg.y1 = seg.y2;
				seg.y2 = swap;
			}
		}
	}

	// Walks the list and inserts each element (last one first) at its
	// forward-order index. Net effect for a list of N: reverses the list
	// in O(n^2).
	private void reorderSegments(Vector list) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Segment seg = (Segment) list.lastElement();
			list.insertElementAt(new Segment(seg.x1, seg.y1, seg.x2, seg.y2, seg.state), i);
			list.removeElement(seg);
		}
	}

	public void addRectangle(int x1, int y1, int x2, int y2) {
		// The four segments run clockwise on a screen whose y grows downward, each starting where
		// the previous one ends. For (0, 0, 10, 10) they are (0,0)-(10,0), (10,0)-(10,10),
		// (10,10)-(0,10) and (0,10)-(0,0).
		Segment s1 = new Segment(x1, y1, x2, y1, 0);
		this.segments.addElement(s1);
		Segment s2 = new Segment(x2, y1, x2, y2, 0);
		this.segments.addElement(s2);
		Segment s3 = new Segment(x2, y2, x1, y2, 0);
		this.segments.addElement(s3);
		Segment s4 = new Segment(x1, y2, x1, y1, 0);
		this.segments.addElement(s4);
	}

	// Appends copies of the given segments so each one connects end-to-end,
	// flipping endpoints where the geometry doesn't chain.
	public void chainSegments(Vector list) {
		int prevX = 0;
		int prevY = 0;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			// Copies are appended, so the caller's segments are not modified. prevX and prevY
			// track the end of the last appended copy.
			Segment seg = new Segment((Segment) list.elementAt(i));
			// If the newly-added segment doesn't continue the chain,
			// flip its endpoints.
			if (i > 0 && (prevX != seg.x1 || prevY != seg.y1)) {
				int swapX = seg.x1;
				int swapY = seg.y1;
				seg.x1 = seg.x2;
				seg.y1 = seg.y2;
				seg.x2 = swapX;
				seg.y2 = swapY;
			}
			// If the second segment still doesn't connect, flip the
			// first segment in place.
			if (i == 1 && (prevX != seg.x1 || prevY != seg.y1)) {
				// elementAt(0) is the chain's first segment only when segments was empty before
				// this call. For [(0,0)-(10,0), (0,10)-(0,0)], the second flips to (0,0)-(0,10),
				// which still misses (10,0), so the first becomes (10,0)-(0,0). Its end now
				// matches, and the chain is (10,0)-(0,0)-(0,10).
				Segment first = (Segment) this.segments.elementAt(0);
				int swapX = first.x1;
				int swapY = first.y1;
				first.x1 = first.x2;
				first.y1 = first.y2;
				first.x2 = swapX;
				first.y2 = swapY;
				// If the second segment doesn't start at the flipped first
				// segment's end, flip it back.
				int firstX = first.x2;
				int firstY = first.y2;
				if (firstX != seg.x1 || firstY != seg.y1) {
					int swapX2 = seg.x1;
					int swapY2 = seg.y1;
					seg.x1 = seg.x2;
					seg.y1 = seg.y2;
					seg.x2 = swapX2;
					seg.y2 = swapY2;
				}
			}
			this.segments.addElement(seg);
			prevX = seg.x2;
			prevY = seg.y2;
		}
	}

	/**
	 * which 1 stores the start. which 2 stores the end and moves the last stroke segment's end
	 * there, or creates a single start-to-end segment if none was recorded. Other values are
	 * ignored, and neither case checks recording.
	 */
	public void setEndpoint(int which, int x, int y) {
		if (which == 1) {
			this.start.x = x;
			this.start.y = y;
		} else if (which == 2) {
			this.end.x = x;
			this.end.y = y;
			if (this.stroke.size() == 0) {
				Segment seg = new Segment(this.start.x, this.start.y, this.end.x, this.end.y, 0);
				this.stroke.addElement(seg);
			} else {
				Segment seg = (Segment) this.stroke.lastElement();
				seg.x2 = this.end.x;
				seg.y2 = this.end.y;
			}
		}
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isRecording() {
		return this.recording;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isHighlighted() {
		return this.highlighted;
	}

	public boolean touchesStroke(int x, int y) {
		// The last segment is the live tip, whose end follows the pointer, so it is not tested. A
		// stroke with fewer than two segments gives n <= 0 and returns false.
		int n = this.stroke.size() - 1;
		for (int i = 0; i < n; i++) {
			if (((Segment) this.stroke.elementAt(i)).containsPoint(x, y))
				return true;
		}
		return false;
	}

	public void extendSegment(int x, int y) {
		if (!this.recording)
			return;
		// An empty stroke does nothing, so addPoint or setEndpoint must create the first segment.
		// The new segment has zero length at (x, y) until addPoint moves its end.
		if (this.stroke.size() > 0) {
			Segment last = (Segment) this.stroke.lastElement();
			last.x2 = x;
			last.y2 = y;
			Segment seg = new Segment(x, y, x, y, 0);
			this.stroke.addElement(seg);
		}
	}

	public void addPoint(int x, int y) {
		if (!this.recording)
			return;
		// The first point opens a segment from start, so setEndpoint(1, ...) must come first.
		// Later points only move the tip and add no segments.
		if (this.stroke.size() == 0) {
			Segment seg = new Segment(this.start.x, this.start.y, x, y, 0);
			this.stroke.addElement(seg);
		} else {
			Segment last = (Segment) this.stroke.lastElement();
			last.x2 = x;
			last.y2 = y;
		}
	}

	// Finds where start/end lie on the existing segments and splits those
	// segments so the path has endpoints exactly at start and end.
	private void splitSegments() {
		int startFound = 0;
		int endFound = 0;
		int startIndex = 0;
		int endIndex = 0;
		int idx = 0;
		while (idx < this.segments.size()) {
			Segment seg = (Segment) this.segments.elementAt(idx);
			// A point lies on a segment when the segment is vertical at its x or horizontal at its
			// y and the point falls within the span, in either endpoint order. The first such
			// segment in boundary order is used.
			if (startFound == 0
					&& ((seg.x1 == seg.x2 && seg.x1 == this.start.x
							&& ((this.start.y >= seg.y1 && this.start.y <= seg.y2)
									|| (this.start.y >= seg.y2 && this.start.y <= seg.y1)))
							|| (seg.y1 == seg.y2 && seg.y1 == this.start.y
									&& ((this.start.x >= seg.x1 && this.start.x <= seg.x2)
											|| (this.start.x >= seg.x2 && this.start.x <= seg.x1))))) {
				startIndex = idx;
				// A point strictly inside the segment splits it. For (0,0)-(10,0) and start (4,0),
				// the segment is cut to (0,0)-(4,0) and (4,0)-(10,0) is inserted after it, so a
				// segment now ends exactly at start. A point on an endpoint causes no split.
				if (!(seg.x1 == seg.x2 && seg.x1 == this.start.x
						&& ((this.start.y > seg.y1 && this.start.y < seg.y2)
								|| (this.start.y > seg.y2 && this.start.y < seg.y1)))
						&& !(seg.y1 == seg.y2 && seg.y1 == this.start.y
								&& ((this.start.x > seg.x1 && this.start.x < seg.x2) || (this.start.x > seg.x2
										&& this.start.x < seg.x1)))) {
					startFound = 1;
				} else {
					Segment split = new Segment(this.start.x, this.start.y, seg.x2, seg.y2, 0);
					this.segments.insertElementAt(split, idx + 1);
					seg.x2 = this.start.x;
					seg.y2 = this.start.y;
					startFound = 1;
				}
			}
			// After a start split, this test sees the same segment, which now ends at start. An
			// end further along is therefore found on the inserted piece at idx + 1 in the next
			// pass.
			if (endFound == 0
					&& ((seg.x1 == seg.x2 && seg.x1 == this.end.x
							&& ((this.end.y >= seg.y1 && this.end.y <= seg.y2)
									|| (this.end.y >= seg.y2 && this.end.y <= seg.y1)))
							|| (seg.y1 == seg.y2 && seg.y1 == this.end.y
									&& ((this.end.x >= seg.x1 && this.end.x <= seg.x2)
											|| (this.end.x >= seg.x2 && this.end.x <= seg.x1))))) {
				endIndex = idx;
				if (!(seg.x1 == seg.x2 && seg.x1 == this.end.x
						&& ((this.end.y > seg.y1 && this.end.y < seg.y2)
								|| (this.end.y > seg.y2 && this.end.y < seg.y1)))
						&& !(seg.y1 == seg.y2 && seg.y1 == this.end.y
								&& ((this.end.x > seg.x1 && this.end.x < seg.x2) || (this.end.x > seg.x2
										&& this.end.x < seg.x1)))) {
					endFound = 1;
				} else {
					Segment split = new Segment(this.end.x, this.end.y, seg.x2, seg.y2, 0);
					this.segments.insertElementAt(split, idx + 1);
					seg.x2 = this.end.x;
					seg.y2 = this.end.y;
					endFound = 1;
				}
			}
			if (startFound == 1 && endFound == 1) {
				// If end comes first in boundary order, or both cut the same segment, start and
				// end swap and the stroke's segment order is reversed to match. If either point is
				// never found, the loop runs to the end and nothing is swapped.
				if (startIndex >= endIndex) {
					Point swap = new Point(this.start.x, this.start.y);
					this.start = this.end;
					this.end = swap;
					reorderSegments(this.stroke);
				}
				break;
			}
			idx++;
		}
	}

	// Path A: segments up to the one ending at start, then the whole
	// stroke, then the segments after the one ending at end.
	private Vector buildPathA() {
		Vector path = new Vector();
		int size = this.segments.size();
		// If no segment ends at start, this loop takes the whole boundary.
		for (int i = 0; i < size; i++) {
			Segment seg = (Segment) this.segments.elementAt(i);
			path.addElement(seg);
			if (seg.x2 == this.start.x && seg.y2 == this.start.y)
				break;
		}
		int size1 = this.stroke.size();
		for (int i = 0; i < size1; i++) {
			path.addElement(this.stroke.elementAt(i));
		}
		int i;
		for (i = 0; i < size; i++) {
			Segment seg = (Segment) this.segments.elementAt(i);
			if (seg.x2 == this.end.x && seg.y2 == this.end.y)
				break;
		}
		// The segment ending at end belongs to path B, so path A resumes just after it. If none
		// ends there, i becomes size + 1 and nothing more is added.
		i++;
		for (; i < size; i++) {
			path.addElement(this.segments.elementAt(i));
		}
		return path;
	}

	// Path B: segments after the one ending at start, up to the one ending
	// at end, then the stroke in reverse order.
	private Vector buildPathB() {
		Vector path = new Vector();
		int size = this.segments.size();
		int i;
		for (i = 0; i < size; i++) {
			Segment seg = (Segment) this.segments.elementAt(i);
			if (seg.x2 == this.start.x && seg.y2 == this.start.y)
				break;
		}
		// The segment ending at start belongs to path A, so path B begins just after it. If start
		// is not found, i becomes size + 1 and no boundary segments are added.
		i++;
		for (; i < size; i++) {
			Segment seg = (Segment) this.segments.elementAt(i);
			path.addElement(seg);
			if (seg.x2 == this.end.x && seg.y2 == this.end.y)
				break;
		}
		// Segment order is reversed, but each segment keeps its own x1, y1 to x2, y2 direction.
		for (int i1 = this.stroke.size() - 1; i1 >= 0; i1--) {
			path.addElement(this.stroke.elementAt(i1));
		}
		return path;
	}

	public void buildPaths(Vector list1, Vector list2) {
		// splitSegments edits the boundary in place and may swap start and end, so both path
		// builders must run after it.
		splitSegments();
		Vector pathA = buildPathA();
		Vector pathB = buildPathB();
		int size = pathA.size();
		for (int i = 0; i < size; i++) {
			Segment seg = (Segment) pathA.elementAt(i);
			// The built paths share Segment objects with segments and stroke. Copying gives the
			// caller separate objects, so normalizing them below leaves this object's segments
			// untouched.
			list1.addElement(new Segment(seg.x1, seg.y1, seg.x2, seg.y2, seg.state));
		}
		int size1 = pathB.size();
		for (int i = 0; i < size1; i++) {
			Segment seg = (Segment) pathB.elementAt(i);
			list2.addElement(new Segment(seg.x1, seg.y1, seg.x2, seg.y2, seg.state));
		}
		normalizeSegments(list1);
		normalizeSegments(list2);
	}

	public void clearSegments() {
		resetRecording();
		this.segments.removeAllElements();
	}

	public void resetRecording() {
		this.stroke.removeAllElements();
		this.recording = false;
		this.highlighted = false;
	}

	// Returns the first recorded segment whose box overlaps rect, or null.
	public Segment findStrokeAt(Rect rect) {
		int size = this.stroke.size();
		for (int i = 0; i < size; i++) {
			Segment seg = (Segment) this.stroke.elementAt(i);
			if (seg.intersectsRect(rect))
				return seg;
		}
		return null;
	}

	public int countStrokeIn(Rect rect) {
		int count = 0;
		int size = this.stroke.size();
		for (int i = 0; i < size; i++) {
			if (((Segment) this.stroke.elementAt(i)).intersectsRect(rect))
				count++;
		}
		return count;
	}

	/**
	 * Returns the orientation of the first stroke segment hit. false covers both a non-horizontal
	 * hit and no hit, so hasStrokeIn is needed to tell the two apart.
	 */
	public boolean isStrokeHorizontalIn(Rect rect) {
		int size = this.stroke.size();
		for (int i = 0; i < size; i++) {
			Segment seg = (Segment) this.stroke.elementAt(i);
			if (seg.intersectsRect(rect))
				return seg.isHorizontal();
		}
		return false;
	}

	public boolean isSegmentHorizontalIn(Rect rect) {
		int size = this.segments.size();
		for (int i = 0; i < size; i++) {
			Segment seg = (Segment) this.segments.elementAt(i);
			if (seg.intersectsRect(rect))
				return seg.isHorizontal();
		}
		return false;
	}

	public boolean isStrokeHorizontalAt(int x, int y) {
		int size = this.stroke.size();
		for (int i = 0; i < size; i++) {
			Segment seg = (Segment) this.stroke.elementAt(i);
			if (seg.containsPoint(x, y))
				return seg.isHorizontal();
		}
		return false;
	}

	public int countStrokeAt(int x, int y) {
		int count = 0;
		int size = this.stroke.size();
		for (int i = 0; i < size; i++) {
			if (((Segment) this.stroke.elementAt(i)).containsPoint(x, y))
				count++;
		}
		return count;
	}

	public Segment findSegmentIn(Rect rect) {
		int size = this.segments.size();
		for (int i = 0; i < size; i++) {
			Segment seg = (Segment) this.segments.elementAt(i);
			if (seg.intersectsRect(rect))
				return seg;
		}
		return null;
	}

	public boolean hasStrokeIn(Rect rect) {
		int size = this.stroke.size();
		for (int i = 0; i < size; i++) {
			if (((Segment) this.stroke.elementAt(i)).intersectsRect(rect))
				return true;
		}
		return false;
	}

	public int countSegmentsIn(Rect rect) {
		int count = 0;
		int size = this.segments.size();
		for (int i = 0; i < size; i++) {
			if (((Segment) this.segments.elementAt(i)).intersectsRect(rect))
				count++;
		}
		return count;
	}

	/**
	 * Returns the shared tempPoint, which the next call overwrites, or null when the stroke is
	 * empty.
	 */
	public Point getFirstPoint() {
		if (this.stroke.size() > 0) {
			Segment seg = (Segment) this.stroke.elementAt(0);
			this.tempPoint.x = seg.x1;
			this.tempPoint.y = seg.y1;
			return this.tempPoint;
		}
		return null;
	}

	/**
	 * Draws with whatever colour and stroke style the Graphics currently has.
	 */
	public void drawSegments(Graphics graphics) {
		int size = this.segments.size();
		for (int i = 0; i < size; i++) {
			Segment seg = (Segment) this.segments.elementAt(i);
			graphics.drawLine(seg.x1, seg.y1, seg.x2, seg.y2);
		}
	}

	public void drawStroke(Graphics graphics) {
		if (this.highlighted) {
			// Red. The colour is not restored, and when not highlighted the caller's current colour
			// is used.
			graphics.setColor(0xFF0000);
		}
		int size = this.stroke.size();
		for (int i = 0; i < size; i++) {
			Segment seg = (Segment) this.stroke.elementAt(i);
			graphics.drawLine(seg.x1, seg.y1, seg.x2, seg.y2);
		}
		graphics.setStrokeStyle(Graphics.SOLID);
	}
}
