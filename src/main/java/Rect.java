/*
 * Axis-aligned rectangle kept as its left, top, right and bottom edges and reused as a box for hit
 * tests and drawing. Width and height are right - left and bottom - top, so both are negative if
 * the edges are swapped.
 */
import javax.microedition.lcdui.Graphics;

public class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	Rect(int left, int top, int right, int bottom) {
		this.setBounds(left, top, right, bottom);
	}

	Rect(Rect other) {
		this.left = other.left;
		this.top = other.top;
		this.right = other.right;
		this.bottom = other.bottom;
	}

	public void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void setBoundsFrom(Rect other) {
		this.left = other.left;
		this.top = other.top;
		this.right = other.right;
		this.bottom = other.bottom;
	}

	public int getWidth() {
		return this.right - this.left;
	}

	public int getHeight() {
		return this.bottom - this.top;
	}

	public int getArea() {
		return (this.bottom - this.top) * (this.right - this.left);
	}

	/**
	 * Edges are inclusive: (0, 0, 10, 10) contains (10, 10) and (0, 5).
	 */
	public boolean contains(int x, int y) {
		if (x < this.left || x > this.right)
			return false;
		if (y < this.top || y > this.bottom)
			return false;
		return true;
	}

	/**
	 * True when any corner or the centre of other lies inside this rectangle. The
	 * non-short-circuit | evaluates all five tests.
	 */
	public boolean overlaps(Rect other) {
		return this.contains(other.left, other.top) | this.contains(other.left, other.bottom)
				| this.contains(other.right, other.bottom) | this.contains(other.right, other.top)
				| this.contains(other.left + other.getWidth() / 2, other.top + other.getHeight() / 2);
	}

	public void draw(Graphics graphics) {
		graphics.setColor(0xFF1100);
		graphics.fillRect(this.left, this.top, this.right - this.left, this.bottom - this.top);
		graphics.drawRect(this.left, this.top, this.right - this.left, this.bottom - this.top);
	}
}
