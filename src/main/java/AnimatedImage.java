/*
 * Draws one cell of a sprite sheet cut into a grid of equal frames, and tracks which cell is
 * current and where it sits. setImage derives the grid from the image size. nextFrame and
 * prevFrame step through the cells with wraparound, and drawFrame clips to one frame centred on
 * posX, posY. Overlap tests go through fillBounds, which uses frameBounds rather than the frame
 * size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedImage {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int currentFrame;
	private int frameCount;
	private int rows;
	private int columns;
	private int shiftX;
	private int shiftY;
	private int posX;
	private int posY;
	private Rect frameBounds;
	/**
	 * Static scratch rectangles reused by every overlapsWith call, so the test allocates nothing.
	 */
	private static Rect scratchRectA = new Rect(0, 0, 0, 0);
	private static Rect scratchRectB = new Rect(0, 0, 0, 0);

	AnimatedImage(Image image, int frameWidth, int frameHeight) {
		this.setImage(image, frameWidth, frameHeight);
		this.shiftX = 0;
		this.shiftY = 0;
		this.posX = 0;
		this.posY = 0;
		this.currentFrame = 0;
		this.frameBounds = new Rect(0, 0, 1, 1);
	}

	boolean overlapsWith(AnimatedImage other) {
		this.fillBounds(scratchRectA);
		other.fillBounds(scratchRectB);
		return scratchRectA.overlaps(scratchRectB);
	}

	void setShift(int shiftX, int shiftY) {
		this.shiftX = shiftX;
		this.shiftY = shiftY;
	}

	int getCurrentFrame() {
		return this.currentFrame;
	}

	int getStartFrame() {
		return 0;
	}

	int getFrameCount() {
		return this.frameCount;
	}

	int getShiftX() {
		return this.shiftX;
	}

	int getShiftY() {
		return this.shiftY;
	}

	int getPosX() {
		return this.posX;
	}

	int getPosY() {
		return this.posY;
	}

	int getFrameHeight() {
		return this.frameHeight;
	}

	int getFrameWidth() {
		return this.frameWidth;
	}

	/**
	 * frameBounds is set to 1 by 1 in the constructor and nothing here changes it, and 1 / 2 is 0
	 * in integer division, so the result is (posX, posY, posX + 1, posY + 1).
	 */
	public void fillBounds(Rect rect) {
		int left = this.posX - this.frameBounds.getWidth() / 2;
		int top = this.posY - this.frameBounds.getHeight() / 2;
		rect.setBounds(left, top, left + this.frameBounds.getWidth(), top + this.frameBounds.getHeight());
	}

	void drawFrame(Graphics graphics) {
		// Clips to one frame centred at pos, then draws the whole sheet shifted so the current
		// cell falls in the clip. Only the left screen edge is trimmed, and the clip stays set
		// afterwards.
		int drawX = this.posX - this.frameWidth / 2;
		// For posX 4 and frameWidth 16, drawX is -4, so clipOffset becomes 4 and the clip starts
		// at 0 with width 12.
		int clipOffset = 0;
		if (drawX < 0) {
			clipOffset = -drawX;
			drawX = 0;
		}
		graphics.setClip(drawX, this.posY - this.frameHeight / 2, this.frameWidth - clipOffset, this.frameHeight);
		// Frame 5 in a 4-column sheet is column 1, row 1, so with 16 by 16 frames the sheet is
		// drawn 16 pixels left of and 16 pixels above the clip's top-left corner.
		graphics.drawImage(this.image, this.posX - this.frameWidth / 2
				- this.currentFrame % this.columns * this.frameWidth, this.posY - this.frameHeight / 2
				- this.currentFrame / this.columns * this.frameHeight, Graphics.TOP | Graphics.LEFT);
	}

	void prevFrame() {
		if (this.currentFrame > 0) {
			this.currentFrame--;
		} else {
			this.currentFrame = this.frameCount - 1;
		}
	}

	void nextFrame() {
		if (this.currentFrame < this.frameCount - 1) {
			this.currentFrame++;
		} else {
			this.currentFrame = 0;
		}
	}

	void setCurrentFrame(int currentFrame) {
		this.currentFrame = currentFrame;
	}

	void setImage(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		// A 64 by 32 sheet with 16 by 16 frames gives 4 * 2 = 8 frames, 2 rows and 8 / 2 = 4
		// columns, and pixels past the last whole frame are ignored. An image shorter than
		// frameHeight makes rows 0, and the division below then throws ArithmeticException.
		this.frameCount = (this.image.getWidth() / frameWidth) * (this.image.getHeight() / frameHeight);
		this.rows = this.image.getHeight() / frameHeight;
		this.columns = this.frameCount / this.rows;
	}

	void setPos(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * The stored position is the given point minus the shift, so setShift must run first for the
	 * shift to apply.
	 */
	void setCenteredPosition(int x, int y) {
		this.posX = x - this.shiftX;
		this.posY = y - this.shiftY;
	}
}
