/*
 * Holds one moving sprite's position, direction, speed and timers, and keeps a cached screen box
 * (left, top, width, height) in step with an AnimatedImage. setPosition, move and step change x
 * and y and then call updateBounds, which pushes the centre to the animation and recomputes the
 * box. collidesWith reads that box plus the hitBox offsets. tick counts down the movement and
 * invincibility timers, and boost and clearBoost switch the boosted state that draw shows as a
 * ring.
 */
import javax.microedition.lcdui.Graphics;

public class Character {
	public static final int DIR_UP = 0;
	public static final int DIR_LEFT = 1;
	public static final int DIR_DOWN = 2;
	public static final int DIR_RIGHT = 3;
	public static final int DIR_UP_LEFT = 4;
	public static final int DIR_UP_RIGHT = 5;
	public static final int DIR_DOWN_RIGHT = 6;
	public static final int DIR_DOWN_LEFT = 7;

	public AnimatedImage animation;
	public int health;
	public int x;
	public int y;
	public int yOffset;
	public int speed;
	public int frameDelay;
	private int frameCounter;
	public int direction;
	public boolean visible;
	public int left;
	public int top;
	public int width;
	public int height;

	private Rect myRect = new Rect(0, 0, 0, 0);
	private Rect otherRect = new Rect(0, 0, 0, 0);
	public Rect hitBox = new Rect(0, 0, 0, 0);

	public static final int STATE_ROAM = 0;
	public static final int STATE_SHOOT = 1;
	public static final int STATE_TURN = 2;
	public static final int STATE_CHASE = 3;

	public static final int TIMER_MAX = 10000;
	public static final int TIMER_STEP = 1000;
	public static final int DEFAULT_TIMER = 5000;

	public int energy;
	public int invincibleTimer;
	public int moveTimer;
	public int movementMode;
	public boolean boosted;
	public boolean timed;
	public boolean active;

	/**
	 * reset leaves animation null, so an animation must be assigned before any call that reaches
	 * updateBounds, which dereferences it.
	 */
	public Character() {
		this.reset();
		this.yOffset = 0;
	}

	/**
	 * Position, direction, health, hitBox and yOffset are not touched here and keep whatever
	 * values they had.
	 */
	public void reset() {
		this.animation = null;
		this.speed = 1;
		this.frameDelay = 0;
		this.frameCounter = 0;
		this.visible = false;
		this.energy = 0;
		this.moveTimer = DEFAULT_TIMER;
		this.movementMode = STATE_ROAM;
		this.timed = false;
		this.active = false;
		this.clearBoost();
	}

	public void draw(Graphics graphics) {
		if (this.visible && this.animation != null) {
			this.updateBounds();
			this.animation.drawFrame(graphics);
			// The boosted box is 4 pixels larger than the frame and overrides what updateBounds
			// just set. With a 16 by 16 frame the ring is 19 by 19 with its corner at x - 10, y -
			// 10, and the box is 20 by 20. The colour set here is not restored.
			if (this.boosted) {
				graphics.setColor(0xC0C0);
				int w = this.animation.getFrameWidth() + 3;
				int h = this.animation.getFrameHeight() + 3;
				graphics.drawArc(this.x - w / 2 - 1, this.y - h / 2 - 1, w, h, 0, 360);
				this.width = this.animation.getFrameWidth() + 4;
				this.height = this.animation.getFrameHeight() + 4;
				this.left = this.x - this.width / 2;
				this.top = this.y - this.height / 2;
			} else {
				this.width = this.animation.getFrameWidth();
				this.height = this.animation.getFrameHeight();
				this.left = this.x - this.width / 2;
				this.top = this.y - this.height / 2;
			}
		}
	}

	public void updateAnimation(int frame) {
		if (this.animation != null) {
			this.animation.setCurrentFrame(frame);
		}
	}

	public void advanceFrame() {
		// The frame changes once every frameDelay + 1 calls. With frameDelay 2, calls 1 and 2 only
		// count, and call 3 advances the frame and resets the counter, which retreatFrame also
		// uses.
		if (this.frameCounter < this.frameDelay) {
			this.frameCounter++;
		} else {
			this.frameCounter = 0;
			if (this.animation != null) {
				this.animation.nextFrame();
			}
		}
	}

	public void retreatFrame() {
		if (this.frameCounter < this.frameDelay) {
			this.frameCounter++;
		} else {
			this.frameCounter = 0;
			if (this.animation != null) {
				this.animation.prevFrame();
			}
		}
	}

	public void updateBounds() {
		this.animation.setPos(this.x, this.y);
		this.width = this.animation.getFrameWidth();
		this.height = this.animation.getFrameHeight();
		this.left = this.x - this.width / 2;
		this.top = this.y - this.height / 2;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		this.updateBounds();
	}

	public void move(int dx, int dy) {
		this.x += dx;
		this.y += dy;
		this.updateBounds();
	}

	void setHitBox(int left, int top, int right, int bottom) {
		this.hitBox.left = left;
		this.hitBox.top = top;
		this.hitBox.right = right;
		this.hitBox.bottom = bottom;
	}

	boolean collidesWith(Character other) {
		// hitBox holds offsets from the cached left and top, so the result is only current after
		// updateBounds or draw has run for both characters.
		this.myRect.setBounds(this.left + this.hitBox.left, this.top + this.hitBox.top, this.left + this.hitBox.right,
				this.top + this.hitBox.bottom);
		this.otherRect.setBounds(other.left + other.hitBox.left, other.top + other.hitBox.top, other.left
				+ other.hitBox.right, other.top + other.hitBox.bottom);
		return this.myRect.overlaps(this.otherRect);
	}

	public void tick(long elapsed) {
		// moveTimer counts down only when timed is set, and stops once it reaches zero or below,
		// so it can end up to one elapsed value below zero.
		if (this.timed && this.moveTimer > 0) {
			this.moveTimer = (int) (this.moveTimer - elapsed);
		}
		// The tick that takes invincibleTimer to zero or below leaves boosted set, and clearBoost
		// runs on the following tick.
		if (this.invincibleTimer > 0) {
			this.invincibleTimer = (int) (this.invincibleTimer - elapsed);
		} else {
			this.clearBoost();
		}
	}

	public void boost() {
		this.boosted = true;
		// Adding and then capping leaves 10000 after any boost from a non-negative timer: for
		// example, 3000 + 10000 = 13000 is capped to 10000.
		this.invincibleTimer += TIMER_MAX;
		if (this.invincibleTimer > TIMER_MAX) {
			this.invincibleTimer = TIMER_MAX;
		}
	}

	public void clearBoost() {
		this.boosted = false;
		this.invincibleTimer = 0;
	}

	/**
	 * A timed character in the shoot state does not move. Diagonals move speed on both axes. An
	 * unknown direction moves nothing but still refreshes the bounds.
	 */
	public void step() {
		if (this.timed && this.movementMode == STATE_SHOOT) {
			return;
		}
		switch (this.direction) {
		case DIR_UP:
			this.y -= this.speed;
			break;
		case DIR_DOWN:
			this.y += this.speed;
			break;
		case DIR_LEFT:
			this.x -= this.speed;
			break;
		case DIR_RIGHT:
			this.x += this.speed;
			break;
		case DIR_UP_LEFT:
			this.x -= this.speed;
			this.y -= this.speed;
			break;
		case DIR_UP_RIGHT:
			this.x += this.speed;
			this.y -= this.speed;
			break;
		case DIR_DOWN_RIGHT:
			this.x += this.speed;
			this.y += this.speed;
			break;
		case DIR_DOWN_LEFT:
			this.x -= this.speed;
			this.y += this.speed;
			break;
		}
		this.updateBounds();
	}

	public void reverseDirection() {
		// Directions outside the eight constants are left unchanged.
		switch (this.direction) {
		case DIR_UP:
			this.direction = DIR_DOWN;
			break;
		case DIR_LEFT:
			this.direction = DIR_RIGHT;
			break;
		case DIR_DOWN:
			this.direction = DIR_UP;
			break;
		case DIR_RIGHT:
			this.direction = DIR_LEFT;
			break;
		case DIR_UP_LEFT:
			this.direction = DIR_DOWN_RIGHT;
			break;
		case DIR_UP_RIGHT:
			this.direction = DIR_DOWN_LEFT;
			break;
		case DIR_DOWN_RIGHT:
			this.direction = DIR_UP_LEFT;
			break;
		case DIR_DOWN_LEFT:
			this.direction = DIR_UP_RIGHT;
			break;
		}
	}

	/**
	 * true flips the vertical part of a diagonal (UP_LEFT becomes DOWN_LEFT) and false flips the
	 * horizontal part (UP_LEFT becomes UP_RIGHT). Straight directions are left unchanged.
	 */
	public void rotateDiagonal(boolean clockwise) {
		switch (this.direction) {
		case DIR_UP_LEFT:
			if (clockwise) {
				this.direction = DIR_DOWN_LEFT;
			} else {
				this.direction = DIR_UP_RIGHT;
			}
			break;
		case DIR_UP_RIGHT:
			if (clockwise) {
				this.direction = DIR_DOWN_RIGHT;
			} else {
				this.direction = DIR_UP_LEFT;
			}
			break;
		case DIR_DOWN_RIGHT:
			if (clockwise) {
				this.direction = DIR_UP_RIGHT;
			} else {
				this.direction = DIR_DOWN_LEFT;
			}
			break;
		case DIR_DOWN_LEFT:
			if (clockwise) {
				this.direction = DIR_UP_LEFT;
			} else {
				this.direction = DIR_DOWN_RIGHT;
			}
			break;
		}
	}
}
