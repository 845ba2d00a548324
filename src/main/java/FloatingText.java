/*
 * Floating score text that rises 2 pixels per tick and is drawn with the digit strip while
 * timeLeft stays positive; draw records the bounds it used in the last fields.
 */
import javax.microedition.lcdui.Graphics;

public class FloatingText {
    public String text;
    public int timeLeft;
    public int posX = 0;
    public int posY = 0;
    public int textWidth;
    public int textHeight = 0;
    public boolean active;
    public int lastX;
    public int lastY;
    public int lastWidth;
    public int lastHeight;

    public FloatingText() {
        textWidth = 0;
        active = false;
    }

    /**
     * posY still moves on every call, including after timeLeft reaches zero.
     */
    public void tick(long elapsed) {
        if (timeLeft > 0) {
            timeLeft -= elapsed;
        }

        posY -= 2;
    }

    public void draw(Graphics g) {
        if (timeLeft > 0) {
            BabesShuttleMidlet.drawDigits(text, posX, posY, g);
            if (textWidth == 0) {
                textWidth = BabesShuttleMidlet.measureText(text);
                textHeight = BabesShuttleMidlet.FONT_HEIGHT;
            }

            lastX = posX;
            lastY = posY;
            lastWidth = textWidth;
            lastHeight = textHeight;
        }
    }
}
