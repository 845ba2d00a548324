/*
 * Holds the application's shared state and static helpers. Static fields keep the running midlet,
 * the menu, loading and game screens, the image bank, the sound player, and the score, lives and
 * level. The helpers cover image loading, clipped drawing, random numbers and bitmap text. The
 * constructor sets midlet before it builds the sound player and menu, startApp shows the menu, and
 * destroyApp saves any active game before dropping the sound player, images, menu and game screen.
 * The text helpers read frames 0 and 1 of images, so they can only run after an ImageBank has been
 * assigned there.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BabesShuttleMidlet extends MIDlet {
    static final String SECTION_A = "A";
    static final String SECTION_B = "B";
    static final String SECTION_C = "C";

    /**
     * Glyph order of the font strip: a character's index selects its width in FONT_WIDTHS and its
     * place in the image. Upper-case letters and spaces are not in it.
     */
    static final String FONT_CHARS = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789";

    static BabesShuttleMidlet midlet;
    static final Random random = new Random();
    static final String SECTION_D = "D";
    static final String TITLE = "babes_shuttle";
    static MenuCanvas menuCanvas;
    static MenuCanvas loadingCanvas;
    static ImageBank images;
    static GameScreen gameScreen;
    static SoundPlayer soundPlayer;
    static boolean running;
    static boolean finished;
    static int lives;
    static int score;
    /**
     * Equals Graphics.TOP | Graphics.LEFT (16 | 4), and every drawImage call in this class uses it
     * as the anchor.
     */
    static final int ANCHOR_TOP_LEFT = 20;
    static final int MAX_ENEMIES = 40;
    static final int MAX_BULLETS = 36;
    static final int START_LIVES = 3;
    static final int ENEMY_COUNT = 17;
    static final int STATE_MENU = 0;
    static final int STATE_PLAYING = 1;
    static final int STATE_PAUSED = 2;
    static final int STATE_GAME_OVER = 3;
    static final int STATE_SCORE = 4;
    static final int STATE_GALLERY = 7;
    static int level;
    static Image cachedImage;
    private int reserved;
    static final String LANG_CODE = "cz";
    static final String MSG_WAIT = "cekejte prosim...";
    static final String LABEL_CONTINUE = "pokracovat";
    static final String LABEL_NEW_GAME = "nova hra";
    static final String LABEL_SETTINGS = "nastaveni";
    static final String LABEL_INSTRUCTIONS = "instrukce";
    static final String LABEL_LEGEND = "legenda";
    static final String LABEL_AUTHORS = "autori";
    static final String LABEL_DEVELOPED_BY = "vyvinul";
    static final String COMPANY_NAME = "acme games";
    static final String COPYRIGHT_TEXT = "copyright 2005";
    static final String WEBSITE = "www.acmegames.example";
    static final String EMPTY_TEXT = "";
    static final String LABEL_END = "konec";
    static final String LABEL_BACK = "zpet";
    static final String LABEL_SEND = "poslat";
    static final String MSG_SENDING = "posilam...";
    static final String MSG_SCORE_SENT = "Skore poslano uspesne...";
    static final String MSG_SCORE_FAILED = "Posilani skore selhalo!";
    static final String LABEL_HIGH_SCORE = "nej. skore";
    static final String MSG_SUCCESS = "uspesne!";
    static final String MSG_VIEW_GALLERY = "prohlidni si galerii...";
    static final String MSG_TIME_UP = "cas skoncil!";
    static final String MSG_LIFE_LOST = "ztratils zivot!";
    static final String MSG_GAME_OVER = "konec hry!";
    static final String BONUS_TEXT_50 = "+50";
    static final String BONUS_TEXT_500 = "+500";
    static final String BONUS_TEXT_LIFE = "+zivot";
    static final String BONUS_TEXT_TIME = "+cas";
    static final String BONUS_TEXT_SHIELD = "+stit";
    static final String LABEL_PAUSE = "pauza";
    static final String HINT_PRESS_KEY = "stiskni klavesu";
    static final String HINT_PRESS_FIRE = "stiskni strelbu";
    static final String LABEL_VIBRATION = "vibrace";
    static final String LABEL_MUSIC = "hudba";
    static final String LABEL_MUSIC_VOLUME = "hlas. hudby";
    static final String LABEL_SOUNDS = "zvuky";
    static final String LABEL_SOUND_VOLUME = "hlas. zvuku";
    static final String LABEL_SAVE = "ulozit";
    static final String LABEL_ON = "zap.";
    static final String LABEL_OFF = "vyp.";
    static final String LABEL_ENTER_NAME = "vloz jmeno";
    static final String LABEL_GALLERY = "galerie";
    static final String LABEL_UNLOCKED_IMAGES = "odemknute obrazky";
    static final String HELP_TEXT = "ovladej lod pomoci kurzorovych klaves (klavesy 4, 6, 8, 2 nebo joystick) a zabirej nepratelske uzemi. behem ohranicovani se vyhni vsem nepratelum. dej si pozor take na bosse a jeho smrtici strely. behem hrani muzes vzit bonus a dostat extra zivot, skore, cas i stit (ktery te udela na chvilku nesmrtelnym). nahore na displeji vidis (z leva do prava) tvoje aktualni skore, pocet zivotu, level (a prostedi) a procentuelni zaplneni nepratelskeho uzemi.";
    static final String DIGITS = "0123456789";
    static final int FONT_HEIGHT = 12;
    static final int LINE_GAP = 3;
    /**
     * Four rows of 13 glyph widths cover the 52 characters of FONT_CHARS, one row for each
     * 12-pixel line of the font strip. Character index i uses row i / 13 and column i % 13.
     * Example: '0' is index 42, so it is row 3, column 3, width 8.
     */
    static final int[][] FONT_WIDTHS = {
        {8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8, 12},
        {8, 8, 8, 8, 8, 8, 8, 8, 8, 12, 8, 8, 8},
        {5, 7, 8, 13, 7, 4, 7, 4, 9, 4, 4, 6, 7},
        {6, 8, 7, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8},
    };
    /**
     * When ImageBank starts reading, it resets loadedCount and sets totalCount to the frame count,
     * then adds one to loadedCount for each frame it loads.
     */
    static int loadedCount = 0;
    static int totalCount = 1;
    /**
     * Scratch corner arrays reused by every fillClippedRect call instead of being allocated per
     * call; each call overwrites all four entries.
     */
    private static int[] polyX = new int[4];
    private static int[] polyY = new int[4];
    /**
     * midlet is set first, so the static instance is already available while the sound player and
     * menu canvas are built. loadSettings runs only once menuCanvas exists.
     */
    public BabesShuttleMidlet() throws Exception {
        midlet = this;
        soundPlayer = new SoundPlayer();
        soundPlayer.playMusic();
        running = false;
        menuCanvas = new MenuCanvas();
        menuCanvas.loadSettings();
    }

    static void advanceLevel() {
        level++;
    }

    int getTimeLimit() {
        return 90000;
    }

    int getCountdownSeconds() {
        return 45;
    }

    /**
     * Returns 65535 up to level 3. From level 4 on it adds two random terms: level 4 gives
     * 0..14999 plus 0..5999, at most 20998. Because level * 1500 is then at least 6000, the second
     * bound is never zero.
     */
    int randomSpawnDelay() {
        int delay = 65535;
        if (level > 3) {
            delay = randomBelow(15000) + randomBelow(level * 1500);
        }
        return delay;
    }

    static int getNextLevel() {
        return level + 1;
    }

    static Image getEnemyImage(int index) {
        return images.getImage(6);
    }

    static Image getBossImage(int index) {
        return images.getImage(5);
    }

    /**
     * The old cached image is dropped and a collection is requested before loading, so the
     * previous background can be reclaimed before the new one is decoded. Only indices 0 to 7 load
     * a file; any other index, or a failed load, returns null and leaves cachedImage null.
     */
    static Image loadBackground(int index) {
        cachedImage = null;
        System.gc();
        if (index == 0) {
            cachedImage = loadImage("/0.jpg");
        }

        if (index == 1) {
            cachedImage = loadImage("/1.jpg");
        }

        if (index == 2) {
            cachedImage = loadImage("/2.jpg");
        }

        if (index == 3) {
            cachedImage = loadImage("/3.jpg");
        }

        if (index == 4) {
            cachedImage = loadImage("/4.jpg");
        }

        if (index == 5) {
            cachedImage = loadImage("/5.jpg");
        }

        if (index == 6) {
            cachedImage = loadImage("/6.jpg");
        }

        if (index == 7) {
            cachedImage = loadImage("/7.jpg");
        }

        return cachedImage;
    }

    /**
     * menuCanvas is passed to callSerially as a Runnable, so its run() is queued on the event
     * thread rather than called here.
     */
    public void startApp() {
        Display display = Display.getDisplay(midlet);
        display.callSerially(menuCanvas);
        Display.getDisplay(midlet).setCurrent(menuCanvas);
    }

    public void pauseApp() {
    }

    /**
     * Any game in progress is saved before the shared objects are released. Afterwards
     * soundPlayer, images, menuCanvas and gameScreen are null, so no text can be drawn and no
     * sound played after this call.
     */
    public void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            gameScreen.saveGame(true);
        }
        soundPlayer.stopAll();
        soundPlayer = null;
        images.release();
        images = null;
        menuCanvas = null;
        gameScreen = null;
        System.gc();
    }

    /**
     * The cleanup in destroyApp runs before notifyDestroyed tells the platform the midlet has
     * ended. midlet is cleared only after both calls, because both go through it.
     */
    public static void quitApp() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    /**
     * Covers the rectangle with copies of img laid edge to edge, clipped to the rectangle, and
     * restores the caller's clip afterwards.
     */
    static void tileImage(Graphics g, Image img, int dstX, int dstY, int width, int height) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.setClip(dstX, dstY, width, height);
        // An odd positive origin moves one pixel left or up and the size grows to match, so tiles
        // start on even coordinates while the clip still limits output to the requested area.
        // Example: dstX 5, width 10 becomes dstX 4, width 11, and tiles are drawn from x 4 to
        // below 15. A negative odd value gives a remainder of -1 and stays as it is.
        if (dstX % 2 > 0) {
            dstX--;
            width++;
        }

        if (dstY % 2 > 0) {
            dstY--;
            height++;
        }

        int x = dstX;
        for (; x < dstX + width; x += img.getWidth()) {
            int y = dstY;
            for (; y < dstY + height; y += img.getHeight()) {
                g.drawImage(img, x, y, ANCHOR_TOP_LEFT);
            }
        }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    // Fills a rectangle with an ARGB colour through the Nokia DirectGraphics API.
    static void fillClippedRect(Graphics g, int x, int y, int width, int height, int color) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // Clipping to the same rectangle keeps the polygon fill inside it; the caller's clip is
        // restored at the end.
        g.setClip(x, y, width, height);
        polyX[0] = x;
        polyX[1] = x + width;
        polyX[2] = x + width;
        polyX[3] = x;
        polyY[0] = y;
        polyY[1] = y;
        polyY[2] = y + height;
        polyY[3] = y + height;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(polyX, 0, polyY, 0, 4, color);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Java's remainder keeps the sign of nextInt(), so the result lies strictly between -bound and
     * bound; for example, bound 10 gives -9..9.
     */
    static final int randomSigned(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * Takes the absolute value of the signed remainder, giving 0 to bound - 1.
     */
    static final int randomBelow(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Same range as randomBelow, narrowed to a byte, so only bounds up to 128 keep every value
     * intact; with bound 200, results above 127 turn negative.
     */
    static final byte randomByte(int bound) {
        return (byte) Math.abs(randomSigned(bound));
    }

    /**
     * Failures are caught and logged and null is returned, so callers must accept a null image.
     */
    static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Exception : ").append(e.getMessage()).toString());
        }

        return img;
    }

    /**
     * Draws a rounded box sized to the text, centred on a canvasW by canvasH area and shifted by
     * the offsets, then a shadow 4 pixels down and right, then the text inset 6 and 4 pixels.
     * Example: text measuring 40 on a 176-wide canvas gives a 50 by 20 box at x 63 plus offsetX.
     */
    static void drawButton(Graphics g, String text, int canvasW, int canvasH, int offsetX, int offsetY, boolean highlighted) {
        int width = measureText(text);
        width += 10;
        int height = 20;
        int x = (canvasW - width) / 2 + offsetX;
        int y = (canvasH - height) / 2 + offsetY;
        // The shadow colour is ARGB with alpha 0x55, so it blends with what lies behind it.
        fillClippedRect(g, x + 4, y + 4, width, height, 0x55333333);
        g.setColor(0xfffbd9);
        g.fillRoundRect(x, y, width, height, 7, 7);
        g.setColor(0);
        g.drawRoundRect(x, y, width, height, 7, 7);
        drawText(text, x + 6, y + 4, g);
        System.gc();
    }

    /**
     * Each known glyph advances by its width minus one, so neighbouring glyphs share a pixel
     * column. Characters outside FONT_CHARS, such as spaces and capitals, advance 3. Example: "ab"
     * gives (8 - 1) + (8 - 1) = 14, and "i" gives 4.
     */
    static final int measureText(String text) {
        int totalWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            int index = FONT_CHARS.indexOf(text.charAt(i));
            if (index < 0) {
                totalWidth += 3;
            } else {
                totalWidth += FONT_WIDTHS[index / 13][index % 13] - 1;
            }
        }

        return totalWidth;
    }

    static final void drawTextCentered(String text, int y, Graphics g, Canvas canvas) {
        int totalWidth = measureText(text);
        drawText(text, (canvas.getWidth() - totalWidth) / 2, y, g);
    }

    static final void drawTextLeft(String text, int y, Graphics g, Canvas canvas) {
        drawText(text, 3, y, g);
    }

    /**
     * Ends 3 pixels before the right edge, mirroring the 3-pixel margin of drawTextLeft.
     */
    static final void drawTextRight(String text, int y, Graphics g, Canvas canvas) {
        int totalWidth = measureText(text);
        drawText(text, canvas.getWidth() - totalWidth - 3, y, g);
    }

    /**
     * Draws one glyph at a time from the font strip in image 0. The clip is set to the glyph's
     * cell and the whole strip is drawn shifted so that cell lands at x, y.
     */
    static final void drawText(String text, int x, int y, Graphics g) {
        Image fontImage = images.getImage(0);
        for (int i = 0; i < text.length(); i++) {
            int index = FONT_CHARS.indexOf(text.charAt(i));
            if (index < 0) {
                x += 3;
            } else {
                int row = index / 13;
                int col = index % 13;
                g.setClip(x, y, FONT_WIDTHS[row][col], FONT_HEIGHT);
                // sx is the glyph's x position within the strip, the sum of the widths before it
                // in its row. Example: 'c' is index 2 in row 0, so sx = 8 + 8 = 16 and the strip
                // is drawn at x - 16.
                int sx = 0;
                for (int k = 0; k < col; k++) {
                    sx += FONT_WIDTHS[row][k];
                }

                g.drawImage(fontImage, x - sx, y - row * FONT_HEIGHT, ANCHOR_TOP_LEFT);
                // The advance matches measureText, so measured and drawn widths agree.
                x += FONT_WIDTHS[row][col] - 1;
            }
        }
    }

    /**
     * Digits come from image 1, a strip of 6 by 7 pixel cells in which digit n starts at x = 6n.
     * Any other character advances 3 and draws nothing. Example: '7' draws the strip at x - 42.
     */
    static final void drawDigits(String text, int x, int y, Graphics g) {
        Image digitsImage = images.getImage(1);
        for (int i = 0; i < text.length(); i++) {
            int index = DIGITS.indexOf(text.charAt(i));
            if (index < 0) {
                x += 3;
            } else {
                g.setClip(x, y, 6, 7);
                g.drawImage(digitsImage, x - 6 * index, y, ANCHOR_TOP_LEFT);
                x += 6;
            }
        }
    }
}
