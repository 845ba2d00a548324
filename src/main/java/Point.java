/**
 * Mutable integer coordinate pair; the no-argument form starts at (-1, -1).
 */
public class Point {
	public int x;
	public int y;

	Point(Point other) {
		x = other.x;
		y = other.y;
	}

	Point() {
		x = -1;
		y = -1;
	}

	Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	boolean isSamePoint(Point other) {
		return other.x == x && other.y == y;
	}
}
