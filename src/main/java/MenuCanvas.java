/*
 * Runs a 128-by-128 menu front end in which the static state value decides what paint draws, what
 * keyPressed does with each key and what work run does when it is queued with callSerially.
 * Transitions that load or free memory (first start, new game, loaded game, return from a game,
 * game over) set state and queue run, which swaps images, builds or drops the game screen and
 * moves on to the next state. Preferences, high scores, gallery progress and the saved-game check
 * each use their own record store, read and written with Data streams over byte arrays. In the
 * main menu run queues itself again on every pass, so each serial call paints one step of the
 * label and arrow animations.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Also acts as the Runnable handed to callSerially and as a RecordComparator through compare.
 */
class MenuCanvas extends FullCanvas implements Runnable, RecordComparator {

    /**
     * State codes held in state. run does work for LOAD, NEW_GAME, LOAD_GAME, BACK_TO_MENU,
     * MAIN_MENU, GAME_ENDED and EXIT, while SETTINGS, HELP, HIGH_SCORES, GALLERY and CREDITS are
     * handled only by paint and keyPressed.
     */
    static final int STATE_LOAD = 0;

    static final int STATE_NEW_GAME = 2;

    static final int STATE_LOAD_GAME = 3;

    static final int STATE_BACK_TO_MENU = 4;

    static final int STATE_PAUSE = 5;

    static final int STATE_MAIN_MENU = 6;

    static final int STATE_CREDITS = 7;

    static final int STATE_SETTINGS = 8;

    static final int STATE_HELP = 9;

    static final int STATE_HIGH_SCORES = 10;
    
    static final int STATE_GALLERY = 11;

    static final int STATE_GAME_ENDED = 12;

    static final int STATE_SCORES_SAVE = 13;

    /**
     * In EXIT, paint returns at once and run only calls System.gc, so this canvas does nothing
     * more once the game screen is shown.
     */
    static final int STATE_EXIT = 14;

    /**
     * Fill color of the selected settings row, packed as 0xRRGGBB.
     */
    static final int COLOR_ACCENT = 0xff3344;

    static final int ROW_HEIGHT = 10;

    /**
     * Static, so other classes can set it before this canvas is shown. showNotify, paint, run and
     * keyPressed all branch on it.
     */
    static int state;

    /**
     * Index into menuItems of the entry now shown, from 0 to 7. Index 0 can only be reached while
     * BabesShuttleMidlet.running is true.
     */
    static int menuIndex;

    /**
     * Entry that was shown before the last left or right press. paint slides it out while the
     * entry at menuIndex slides in.
     */
    static int lastMenuIndex;

    /**
     * Selected settings row, from 0 to 5, in the order drawSettings draws the rows. keyPressed
     * wraps it at both ends.
     */
    static int optionsCursor;

    /**
     * Menu background. It is dropped before a game screen is built and loaded again when the menu
     * comes back.
     */
    public Image backgroundImage;
    
    private Image bottomImage;

    /**
     * Main menu labels. Their order must match the case numbers in activateMenuItem, because the
     * index chosen here is the case run there.
     */
    private Vector menuItems = null;

    private boolean leftHeld;

    private boolean rightHeld;

    /**
     * Phase of the left arrow nudge: 0 idle, 1 moving out until leftOffset reaches 3, 2 moving
     * back until it reaches 0. rightSlide and rightOffset work the same way for the right arrow.
     */
    private int leftSlide;

    private int leftOffset;

    private int rightSlide;

    private int rightOffset;

    /**
     * Frame counter of the label slide that a left press starts: 0 means idle, otherwise 1 to 10,
     * raised by one on each main menu paint. leftBounce works the same way for a right press.
     */
    private int rightBounce;

    private int leftBounce;
    
    /**
     * Two-frame sprite for the left and right menu arrows. The load step builds it from image 3 of
     * the bank with 8-by-9 frames.
     */
    static AnimatedImage cursorSprite;
    
    /**
     * Legend icons for the help popup. The frames are square, with the image height as their side.
     */
    static AnimatedImage popupSprite;

    /**
     * Height of the black bottom strip that holds menu labels and soft-key labels. Text is
     * centered in it by adding half of (lineHeight - FONT_HEIGHT) to 128 - lineHeight.
     */
    private int lineHeight = 15;

    // preferences
    static boolean sfxOn;
    
    /**
     * Percent. It starts at 50 and moves in steps of 5 with a check at each end, so it stays
     * within 0 to 100. musicVolume behaves the same.
     */
    static int sfxVolume;

    static boolean musicOn;
    
    static int musicVolume;

    static boolean vibrationOn;
    
    // high scores
    public Vector scoreNames = new Vector();

    /**
     * Runs parallel to scoreNames: each index holds the Integer score of the name at the same
     * index. Every add, insert, swap, removal and clear changes both vectors together.
     */
    public Vector scoreValues = new Vector();

    static String lastName = "";

    /**
     * Set by drawHelp to the lowest scroll position: minus the height of every page but the first,
     * minus three lines.
     */
    private int helpScrollLimit = 0;

    /**
     * Vertical position of the first help line. It starts 5 px below the top and moves in steps of
     * textLineHeight.
     */
    private int helpScroll = 5;
    
    private int menuBaseOffset = 2;

    /**
     * drawWrappedText adds this to the final line position it returns. drawHelp sets it to 12.
     */
    private int lineSpacing = lineHeight;
    
    /**
     * Help page count. It is worked out on the first drawHelp and kept afterwards, because it is
     * only assigned while it is 0.
     */
    private int pageCount = 0;
    
    private int textLineHeight;
    
    private int pageHeight;
    
    /**
     * True when drawWrappedText was able to draw the last line inside the text area. keyPressed
     * stops scrolling down once it is true.
     */
    private boolean lastLineReached = false;

    private boolean showPopup = false;
    
    /**
     * Lower limit in pixels for wrapped text. A line is drawn only if its position plus
     * textLineHeight stays within this limit.
     */
    private int textAreaHeight = 108;

    /**
     * Highest unlocked gallery index, read from store D. It is -1 when nothing is recorded, and
     * then the gallery shows only a message and ignores left and right.
     */
    static int galleryMax = -1;

    static boolean galleryUnlocked;

    static String playerName;

    static String colorCode;

    /**
     * Index of the picture shown in the gallery, from 0 to galleryMax.
     */
    private int galleryIndex = -1;

    private Image galleryImage;

    /**
     * Reused buffer for the "n/m" counter. It is created when the gallery opens and set to null
     * when it closes, so drawGallery must run only between those two points.
     */
    private StringBuffer galleryCounter;
    
    private boolean showingDetails;
    
    /**
     * When true, the next paint redraws the full background. Main menu and credits paints clear
     * it, so later frames redraw only the bottom strip.
     */
    private boolean needsRedraw = true;

    /**
     * Sets defaults and reads gallery progress and the saved-game flag, but loads no images. state
     * starts at LOAD, so showNotify queues run, which loads resources and moves to the main menu.
     */
    public MenuCanvas() {

        galleryMax = -1;
        galleryUnlocked = false;

        playerName = "player";

        colorCode = "000000";

        loadGalleryState();
        
        // running controls whether the first menu entry can be reached, so it has to be set before
        // any key reaches the menu.
        BabesShuttleMidlet.running = hasSavedGame();

        leftHeld = false;
        rightHeld = false;
        // The menu opens on entry 1 even when a saved game exists.
        menuIndex = 1;
        lastMenuIndex = 1;
        optionsCursor = 0;

        menuItems = new Vector();
        menuItems.addElement("pokracovat");
        menuItems.addElement("nova hra");
        menuItems.addElement("nastaveni");
        menuItems.addElement("instrukce");
        menuItems.addElement("nej. skore");
        menuItems.addElement("galerie");
        menuItems.addElement("autori");
        menuItems.addElement("konec");

        sfxOn = true;
        sfxVolume = 50;
        musicOn = true;
        musicVolume = 50;
        vibrationOn = true;

        state = STATE_LOAD;
    }

    /**
     * Called only after reading settings fails. It turns sound effects off and vibration on, and
     * the music fields keep their current values.
     */
    private static final void resetSettings() {

        sfxOn = false;
        vibrationOn = true;
    }

    /**
     * Stores the current preferences as a record in store A, but only when the store is empty, so
     * this method leaves an existing record alone. The layout is boolean, int, boolean, int,
     * boolean, the same order loadSettings reads and updateSettingsRecord writes. Errors are
     * ignored.
     */
    private static final void createSettingsRecord() {

        try {

            RecordStore recordStore = RecordStore.openRecordStore("A", true);

            if (recordStore.getNumRecords() == 0) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                dos.writeBoolean(sfxOn);
                dos.writeInt(sfxVolume);
                dos.writeBoolean(musicOn);
                dos.writeInt(musicVolume);
                dos.writeBoolean(vibrationOn);

                recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }

            recordStore.closeRecordStore();
        } catch (Exception re) {
        }
    }

    /**
     * Reads the first record found in store A into the five preference fields. Any failure, such
     * as a missing store, no record or a short record, leads to resetSettings and then
     * createSettingsRecord, so the store holds a record for later updates.
     */
    static final void loadSettings() { 

        boolean result = true;
        RecordStore recordStore = null;
        
        try {

            // With createIfNecessary false, a missing store throws here and takes the failure path
            // instead of creating an empty store.
            recordStore = RecordStore.openRecordStore("A", false);

            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

            int recordId = recordEnumeration.nextRecordId();
	
            // Only the first enumerated record is read. Any other records in the store are
            // ignored.
            byte[] recordBuffer = recordStore.getRecord(recordId);

            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordBuffer));

            sfxOn = dataInputStream.readBoolean();
            sfxVolume = dataInputStream.readInt();
            musicOn = dataInputStream.readBoolean();
            musicVolume = dataInputStream.readInt();	
            vibrationOn = dataInputStream.readBoolean();

            recordStore.closeRecordStore();
            
        } catch (Exception re) {
            result = false;
            // A store that opened but held no readable record is closed here.
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception rse) {
            }
        }

        if (result == false) {
            resetSettings();
            createSettingsRecord();
        }
    }

    /**
     * Overwrites record ID 1 with the current preferences in the same five-field layout. A new
     * record store gives its first added record ID 1, which is the record createSettingsRecord
     * adds to an empty new store. Errors are ignored, so a failure leaves the stored values
     * unchanged.
     */
    static final void updateSettingsRecord() {

        try {
            RecordStore recordStore = RecordStore.openRecordStore("A", false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(sfxOn);
            dos.writeInt(sfxVolume);
            dos.writeBoolean(musicOn);
            dos.writeInt(musicVolume);
            dos.writeBoolean(vibrationOn);

            recordStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            recordStore.closeRecordStore();
        } catch (Exception re) {
        }
    }

    /**
     * Reports whether store C holds any record. It only counts records and never reads them. A
     * missing store throws in openRecordStore and leaves the result false. Closing is a separate
     * step so that it runs whether or not the count succeeded.
     */
    public boolean hasSavedGame() {

        boolean result = false;
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        
        try {
            recordStore = RecordStore.openRecordStore("C", false);

            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            int num = recordEnumeration.numRecords();
            
            result = (num > 0);

        } catch (Exception rse) {
            // there doesn't exist such record store yet or something went
            // wrong
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception rse) {
        }

        recordStore = null;
        recordEnumeration = null;
        System.gc();
        return result;
    }

    /**
     * Reads gallery progress from the first record of store D: an int for galleryMax, then a
     * boolean for galleryUnlocked. Any failure sets galleryMax to -1 and leaves galleryUnlocked as
     * it was.
     */
    public void loadGalleryState() {

        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;

        try {
            recordStore = RecordStore.openRecordStore("D", false);

            recordEnumeration = recordStore.enumerateRecords(null, null, false);

            int recordId = recordEnumeration.nextRecordId();
	
            byte[] recordBuffer = recordStore.getRecord(recordId);

            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordBuffer));

            galleryMax = dataInputStream.readInt();
            galleryUnlocked = dataInputStream.readBoolean();

        } catch (Exception rse) {
            galleryMax = -1;
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception rse) {
        }

        recordStore = null;
        recordEnumeration = null;
        System.gc();
    }
    
    /**
     * Stores gallery progress from the current level as levelsDone = (level - 1) % 7, so level 9
     * gives 8 % 7 = 1. Without restart it writes only when levelsDone exceeds galleryMax. With
     * restart true it always writes, even a lower value. galleryMax is updated before the store is
     * written.
     */
    public void saveGalleryState(boolean restart) {

        int levelsDone = (BabesShuttleMidlet.level - 1) % 7;

        if ((levelsDone <= galleryMax) & (!restart)) {
            return;
        } else {
            galleryMax = levelsDone;
        }

        RecordStore recordStore = null;
        
        try {
            recordStore = RecordStore.openRecordStore("D", true);

            // Deletes one record per pass, enumerating again each time, until the store is empty.
            // After the add below, the store holds exactly one record.
            if (recordStore.getNumRecords() > 0) {
                do {

                    recordStore.deleteRecord(recordStore.enumerateRecords(null, null, false).nextRecordId());
                    
                } while (recordStore.getNumRecords() > 0);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(levelsDone);
            dos.writeBoolean(galleryUnlocked);

            recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            
            recordStore.closeRecordStore();
        } catch (Exception re) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ee) {
                }
            }
        }
    }

    /**
     * Resets the table to five fixed entries with scores 50 to 250 and sorts them highest first.
     * run calls this before loadScores, so these entries stay when store B has no records.
     */
    public void populateScores() {
        // initial population of scores
        clearScores();

        addScore("bluepeak", 50);

        addScore("bluepeak", 100);

        addScore("bluepeak", 150);

        addScore("bluepeak", 200);

        addScore("bluepeak", 250);

        sortScores();
    }

    /**
     * Swaps the entries at two positions in both vectors, so each name stays with its score.
     */
    private void swapScores(Vector aScore, Vector aName, int aPos1, int aPos2) {

        Integer score1 = (Integer) aScore.elementAt(aPos1);
        Integer score2 = (Integer) aScore.elementAt(aPos2);
        
        String name1 = (String) aName.elementAt(aPos1);
        String name2 = (String) aName.elementAt(aPos2);

        aScore.setElementAt(score2, aPos1);

        aName.setElementAt(name2, aPos1);

        aScore.setElementAt(score1, aPos2);

        aName.setElementAt(name1, aPos2);
    }
    
    /**
     * Sorts both vectors by score, highest first, then keeps the first five entries. For each i it
     * compares every later j against the value now at i and swaps when j is larger. Example:
     * 50,100,150 becomes 100,50,150, then 150,50,100 on i = 0, then 150,100,50 on i = 1. Equal
     * scores are never swapped.
     */
    public void sortAndTrimScores(Vector aScore, Vector aName) {

        for (int i = 0; i < (aScore.size() - 1); i++) {

            for (int j = i + 1; j < (aScore.size()); j++) {

                Integer curr = (Integer) aScore.elementAt(i);

                if (((Integer) aScore.elementAt(j)).intValue() > curr.intValue()) {

                    swapScores(aScore, aName, i, j);
                }
            }
        }

        // trim  records
        if (aScore.size() > 5) {

            // Removing index 5 again and again drops every entry after the fifth. Names are
            // removed the same way so the pairs stay aligned.
            do {

                aScore.removeElementAt(5);
                aName.removeElementAt(5);

            } while (aScore.size() > 5);
        }
    }
    
    public void sortScores() {
        
    	sortAndTrimScores(scoreValues, scoreNames);
    }

    public void clearScores() {

        scoreNames.removeAllElements();
        scoreValues.removeAllElements();
    }

    public void addScore(String name, int score) {

        scoreNames.addElement(name);
        scoreValues.addElement(new Integer(score));
    }

    /**
     * Inserts at pos in both vectors and shifts later entries down. No trimming happens, so the
     * table can hold more than five entries until sortScores runs.
     */
    public void insertScore(int pos, String name, int score) {

        scoreNames.insertElementAt(name, pos);

        scoreValues.insertElementAt(new Integer(score), pos);
    }

    /**
     * True when score is at least the last entry's score, which after sortScores is the lowest
     * score kept. Ties count. The table must not be empty, because elementAt throws on an empty
     * vector.
     */
    public boolean canEnterScore(int score) {

        Integer sc = null;

        sc = (Integer) scoreValues.elementAt(scoreNames.size() - 1);

        return sc.intValue() <= score;
    }

    public String getScoreName(int pos) {

        return (String) scoreNames.elementAt(pos);
    }

    public int getScoreValue(int pos) {

        Integer score = null;

        score = (Integer) scoreValues.elementAt(pos);

        return score.intValue();
    }

    /**
     * Replaces the table with the records of store B, each a UTF name followed by an int score,
     * then sorts and trims it. The defaults are cleared only when the store has at least one
     * record. A missing store is caught and leaves the table unchanged. An error part-way through
     * leaves the entries read so far, unsorted.
     */
    public void loadScores() {

        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        byte[] recordBuffer = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            recordStore = RecordStore.openRecordStore("B", false);

            if (recordStore.getNumRecords() > 0) {

                // record store already exists
                // read statistics from the record store
                // first clear the vectors
                clearScores();
                
                recordEnumeration = recordStore.enumerateRecords(null, null, false);

                // The do-while reads one record before it checks hasNextElement. The record count
                // checked above makes sure that first record exists.
                do {
                    int recordId = recordEnumeration.nextRecordId();

                    recordBuffer = recordStore.getRecord(recordId);

                    bais = new ByteArrayInputStream(recordBuffer);

                    dis = new DataInputStream(bais);

                    // reset on a new stream returns it to its start, so reading begins at the
                    // first byte of the record.
                    dis.reset();

                    addScore(dis.readUTF(), dis.readInt());

                } while (recordEnumeration.hasNextElement());

                // The enumeration order is not defined, so sorting here puts the table back in
                // highest-first order.
                sortScores();
            }
            
        } catch (RecordStoreNotOpenException rsnoe) {
        } catch (IOException ie) {
        } catch (RecordStoreException rsnoe) {
            // there doesn't exist such record store
        } finally {

            if ((dis != null)) {
                try {
                    dis.close();
                } catch (IOException ioe) {
                }
            }

            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ioe) {
                }
            }

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
            }
        }
    }

    /**
     * Rewrites store B from the table. It deletes every record, then adds one record per entry in
     * table order, with the name as UTF and the score as int, which is the layout loadScores
     * reads. The store is created if it is missing. An I/O or record store error stops the loop
     * and keeps the records written so far.
     */
    public void saveScores() {

        RecordStore recordStore = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            recordStore = RecordStore.openRecordStore("B", true);

            if (recordStore.getNumRecords() > 0) {

                do {
                    recordStore.deleteRecord(recordStore.enumerateRecords(null, null, false).nextRecordId());
                    
                } while (recordStore.getNumRecords() > 0);
            }

            int size = scoreNames.size();
            for (int i = 0; i < size; i++) {

                // create a byte array to hold the score record

                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                // add score
                dos.writeUTF(getScoreName(i));

                dos.writeInt(getScoreValue(i));

                // make an array from it

                byte[] b = baos.toByteArray();

                recordStore.addRecord(b, 0, b.length);
            }
        } catch (IOException ie) {
        } catch (RecordStoreException rse) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ioe) {
                }
            }

            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ioe) {
                }
            }

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
            }
        }
    }

    /**
     * Comparator for record enumerations. It reads a leading int from each record and puts the
     * larger one first, so 200 against 150 gives PRECEDES. If a read fails, that value stays 0,
     * and two unreadable records compare as equal.
     */
    public int compare(byte[] b1, byte[] b2) {

        int i1 = 0;
        int i2 = 0;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(b1);
            DataInputStream dis = new DataInputStream(bais);

            i1 = dis.readInt();

            dis.close();

            bais = new ByteArrayInputStream(b2);
            dis = new DataInputStream(bais);

            i2 = dis.readInt();

            dis.close();
		
        } catch (Exception ioe) {
        }

        if (i1 == i2) {
            return 0;
        } else if (i1 < i2){
            return FOLLOWS;
        } else {
            return PRECEDES;
        }
    }
    
    /**
     * Does the work of the current state on the display thread, queued through callSerially. Each
     * case that ends in a menu state queues run again, so the next state gets its own pass.
     */
    public void run() {

        switch (state) {

            case STATE_LOAD:
                {
                    BabesShuttleMidlet.loadingCanvas = this;

                    BabesShuttleMidlet.images = new ImageBank("g");

                    // Sprites are cut from the image bank before the menu images are loaded. The
                    // arrows and help legend depend on both sprites being set here.
                    Image img = BabesShuttleMidlet.images.getImage(3);
                    cursorSprite = new AnimatedImage(img, 8, 9);
                    
                    img = BabesShuttleMidlet.images.getImage(8);
                    popupSprite = new AnimatedImage(img, img.getHeight(), img.getHeight());
                    
                    backgroundImage = BabesShuttleMidlet.loadImage("/s.jpg");
                    bottomImage = BabesShuttleMidlet.loadImage("/l.png");

                    // The defaults come first, so loadScores replaces them only when store B has
                    // records.
                    populateScores();

                    loadScores();

                    System.gc();

                    state = STATE_MAIN_MENU;
                    
                    needsRedraw = true;
                    
                    // The screen is flushed before run is queued again. The queued pass in
                    // MAIN_MENU starts the music and keeps the animation loop running.
                    flushScreen();
                    Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                    break;
                }

            case STATE_NEW_GAME:
                {
                    // The menu images are released and collected before GameScreen is built, so
                    // both do not have to fit in memory at once.
                    backgroundImage = null;
                    bottomImage = null;
                    System.gc();

                    BabesShuttleMidlet.soundPlayer.stopAll();

                    BabesShuttleMidlet.gameScreen = new GameScreen();

                    // EXIT is set before the display switches, so this canvas stops painting and
                    // any later run only collects garbage.
                    state = STATE_EXIT;
                    Display.getDisplay(BabesShuttleMidlet.midlet).setCurrent(BabesShuttleMidlet.gameScreen);
                    break;
                }

            case STATE_LOAD_GAME:
                {
                    backgroundImage = null;
                    bottomImage = null;
                    System.gc();
		    
                    BabesShuttleMidlet.soundPlayer.stopAll();

                    BabesShuttleMidlet.gameScreen = new GameScreen();
                    // Same as a new game, except that loadGame runs on the new GameScreen before
                    // it is shown.
                    BabesShuttleMidlet.gameScreen.loadGame();
		    
                    state = STATE_EXIT;
                    Display.getDisplay(BabesShuttleMidlet.midlet).setCurrent(BabesShuttleMidlet.gameScreen);
                    break;
                }

            case STATE_BACK_TO_MENU:

                // The game is saved while its screen still exists. Its resources are released
                // next, and then the menu images are loaded again.
                BabesShuttleMidlet.gameScreen.saveGame(true);
                BabesShuttleMidlet.gameScreen.releaseResources();

                BabesShuttleMidlet.gameScreen = null;

                backgroundImage = BabesShuttleMidlet.loadImage("/s.jpg");
                bottomImage = BabesShuttleMidlet.loadImage("/l.png");

                System.gc();

                state = STATE_MAIN_MENU;
                
                needsRedraw = true;
                
                flushScreen();
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;

            // Runs on each pass of the menu loop: it starts the music, paints one animation frame
            // and queues itself again. The loop lasts while state stays MAIN_MENU and ends once a
            // key handler changes state. playMusic is called on every pass.
            case STATE_MAIN_MENU:
                BabesShuttleMidlet.soundPlayer.playMusic();
                
                flushScreen();
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);

                // A game screen left over from a finished game is dropped here so it can be
                // collected.
                if (BabesShuttleMidlet.gameScreen != null) {
                    // need to free up memory
                    BabesShuttleMidlet.gameScreen = null;
                    System.gc();
                }
                break;

            // After a game ends, its resources are released, the menu images are loaded again and
            // the high score table is shown. No saved-game write happens on this path.
            case STATE_GAME_ENDED:
                BabesShuttleMidlet.gameScreen.releaseResources();
                BabesShuttleMidlet.gameScreen = null;

                backgroundImage = BabesShuttleMidlet.loadImage("/s.jpg");
                bottomImage = BabesShuttleMidlet.loadImage("/l.png");

                System.gc();

                state = STATE_HIGH_SCORES;

                flushScreen();
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;

            case STATE_EXIT:
                System.gc();
                break;
        }
    }

    /**
     * Requests a repaint and waits until paint has run, so a state change is on screen before the
     * caller continues.
     */
    public void flushScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * Each time the canvas is shown, the background is redrawn on the next paint. In the three
     * states whose work is still pending (first load, return from a game, game over), run is
     * queued to do that work.
     */
    protected void showNotify() {

        needsRedraw = true;
        
        switch (state) {

            case STATE_LOAD:
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;

            case STATE_BACK_TO_MENU:
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;

            case STATE_GAME_ENDED:
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;
        }
        
        repaint();
    }

    protected void hideNotify() {
    }

    public void paint(Graphics g) {
        
        if (state == STATE_EXIT) {
            return;
        }

        switch (state) {
            
        	case STATE_LOAD:
            
                // Load screen: a bar 108 px wide whose filled part is 108 * loadedCount /
                // totalCount. Math.max keeps the divisor at least 1 when totalCount is 0. Example:
                // 3 of 6 loaded gives 54 px.
                g.setClip(0, 0, 128, 128);
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);

                int ph = 4;

                g.setColor(0xffffff);
                g.drawRect(8, 111, 128 - 18, 7);

                g.setColor(0x000000);
                g.fillRect(10, 113, 108, ph);

                g.setColor(0xff0000);
                g.fillRect(10, 113, ((108 * BabesShuttleMidlet.loadedCount) / Math.max(
                                                                                     BabesShuttleMidlet.totalCount, 1)), ph);
                break;

            // All four transition states fall through to the same waiting message on black while
            // run does its work.
            case STATE_NEW_GAME:

            case STATE_LOAD_GAME:

            case STATE_BACK_TO_MENU:
                
            case STATE_GAME_ENDED:
                g.setClip(0, 0, 128, 128);
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);

                BabesShuttleMidlet.drawTextCentered("cekejte prosim...", 128 - lineHeight + ((lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2), g, this);
                break;

            case STATE_MAIN_MENU:
            
            	// The full background is drawn only on the first frame after needsRedraw is set.
            	// Later frames clear and redraw only the bottom strip.
            	if (needsRedraw) {
            	    g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
              
                    needsRedraw = false;
                }
            
                // The clip limits the black fill to the bottom lineHeight rows, y 113 to 127,
                // which erases the old label and arrows and leaves the rest of the picture in
                // place.
                g.setClip(0, 128 - lineHeight, 128, lineHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);

                g.setClip(0, 0, 128, 128);
            
                int offset;                
                int w;
                int t;

                // Slide started by a right press: the old label moves right by offset = (width /
                // 10) * leftBounce, and the new label enters from the left one screen width behind
                // it. On a 128 px screen the offset grows by 12 per frame up to 120 at frame 10.
                // The counter then goes back to 0 and the centered label below takes over.
                if (leftBounce > 0) {
                    offset = (getWidth() / 10) * leftBounce;

                    w = BabesShuttleMidlet.measureText(menuItems.elementAt(lastMenuIndex).toString());

                    t = ((getWidth() - w) / 2) + offset;
                    BabesShuttleMidlet.drawText(menuItems.elementAt(lastMenuIndex).toString(), t, 128 - lineHeight + ((lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2), g);

                    w = BabesShuttleMidlet.measureText(menuItems.elementAt(menuIndex).toString());

                    t = ((getWidth() - w) / 2) - getWidth() + offset;
                    BabesShuttleMidlet.drawText(menuItems.elementAt(menuIndex).toString(), t, 128 - lineHeight + ((lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2), g);

                    if (leftBounce < 10) {
                        leftBounce++;
                    } else {
                        leftBounce = 0;
                    }
                }

                // Slide started by a left press, the mirror case: the old label moves left by the
                // offset and the new label enters from the right.
                if (rightBounce > 0) {
                    offset = (getWidth() / 10) * rightBounce;
                    
                    w = BabesShuttleMidlet.measureText(menuItems.elementAt(lastMenuIndex).toString());

                    t = (((getWidth() - w) / 2) - offset);
                    BabesShuttleMidlet.drawText(menuItems.elementAt(lastMenuIndex).toString(), t, 128 - lineHeight + ((lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2), g);

                    w = BabesShuttleMidlet.measureText(menuItems.elementAt(menuIndex).toString());

                    t = (((getWidth() - w) / 2) + getWidth()) - offset;
                    BabesShuttleMidlet.drawText(menuItems.elementAt(menuIndex).toString(), t, 128 - lineHeight + ((lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2), g);

                    if (rightBounce < 10) {
                        rightBounce++;
                    } else {
                        rightBounce = 0;
                    }
                }

                // With no slide running, the selected label is drawn centered in the strip.
                if ((rightBounce == 0) && (leftBounce == 0)) {
                    BabesShuttleMidlet.drawTextCentered(menuItems.elementAt(menuIndex).toString(), 128 - lineHeight + ((lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2), g, this);
                }
                
                //draw left selector
                cursorSprite.setCurrentFrame(0);
                // Left arrow at x 10 minus leftOffset, vertically at 128 - 7 = 121, the middle of
                // the strip.
                cursorSprite.setPos(10 - leftOffset, 128 - (lineHeight / 2));
                cursorSprite.drawFrame(g);
                
                // The offset rises by one per frame to 3 and then falls back to 0. The arrow moves
                // out by up to 3 px and returns over about seven frames.
                if (leftSlide == 1) {
                    if (leftOffset < 3) {
                        leftOffset++;
                    } else {
                        leftSlide = 2;
                    }
                } else if (leftSlide == 2) {
                    if (leftOffset > 0) {
                        leftOffset--;
                    } else {
                        leftSlide = 0;
                    }
                }
                    
                cursorSprite.drawFrame(g);
                    
                //draw right selector
                cursorSprite.setCurrentFrame(1);
                // Right arrow at x 118 plus rightOffset, so its nudge goes to the right.
                cursorSprite.setPos(112 + 6 + rightOffset, 128 - (lineHeight / 2));
            
                if (rightSlide == 1) {
                    if (rightOffset < 3) {
                        rightOffset++;
                    } else {
                        rightSlide = 2;
                    }
                } else if (rightSlide == 2) {
                    if (rightOffset > 0) {
                        rightOffset--;
                    } else {
                        rightSlide = 0;
                    }
                }
                
                cursorSprite.drawFrame(g);
                
                System.gc();
                break;
        }
   
        // The remaining screens are drawn by their own methods after the switch. Credits are drawn
        // inline below.
        if (state == STATE_SETTINGS) {
            drawSettings(g);
        }

        if (state == STATE_HELP) {
            drawHelp(g);
        }

        if ((state == STATE_HIGH_SCORES) || (state == STATE_SCORES_SAVE)) {
            drawScores(g, state == STATE_SCORES_SAVE);
        }

        if (state == STATE_GALLERY) {
            drawGallery(g);
        }

        if (state == STATE_CREDITS) {

            // The gradient, text and image are drawn once per needsRedraw. Each later paint
            // redraws only the bottom strip with the back label.
            if (needsRedraw) {
                int wstep = 2;

                int r1 = 0;
                int g1 = 0;
                int b1 = 0;
   
                int r2 = 246;
                int g2 = 158;
                int b2 = 204;

                // Each 2 px band blends from (246,158,204) at h = 0 toward (0,0,0). Red is 246 *
                // (128 - h) / 128, and green and blue follow the same rule. At h = 64 this gives
                // 123, 79, 102, packed as red * 65536 + green * 256 + blue.
                for (int h = 0; h < 128; h = h + wstep) {
                    g.setColor(
                               ((r1 * h / 128) + (r2 * (128 - h) / 128)) * 256 * 256 + ((g1 * h / 128) + (g2 * (128 - h) / 128)) *
                               256 + ((b1 * h / 128) + (b2 * (128 - h) / 128)));

                    g.fillRect(0, h, 128, wstep);
                }

                // Five text rows start at y 10 and are 10 px apart. The bottom image is then drawn
                // centered at y 60.
                int offy = 10;

                BabesShuttleMidlet.drawTextCentered("vyvinul", offy, g, this);

                offy = offy + 10;

                BabesShuttleMidlet.drawTextCentered("bluepeak studio", offy, g, this);

                offy = offy + 10;

                BabesShuttleMidlet.drawTextCentered("copyright 2005", offy, g, this);

                offy = offy + 10;

                BabesShuttleMidlet.drawTextCentered("www.bluepeak.example", offy, g, this);

                offy = offy + 10;

                BabesShuttleMidlet.drawTextCentered("", offy, g, this);

                offy = offy + 10;

                g.setClip(0, 0, 128, 128);
                g.drawImage(bottomImage, 128 / 2, offy, Graphics.TOP | Graphics.HCENTER);

                needsRedraw = false;
            }

            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(0, 128 - lineHeight, 128, lineHeight);
            BabesShuttleMidlet.drawTextRight("zpet", 128 - lineHeight + ((lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2), g, this);
        }
    }
    
    /**
     * Draws text word-wrapped to the current clip's width, starting at the clip's left edge and at
     * v, which is negative when the text is scrolled. Lines at a position of 0 or less are
     * measured but not drawn. Work stops once the next line would pass textAreaHeight. Sets
     * lastLineReached and returns the final position plus lineSpacing.
     */
    public int drawWrappedText (Graphics g, int v, String text) {

        StringBuffer sb = new StringBuffer();

        int lastSpace = 0;
        
        int firstSpace = 0;
        
        int w = 0;
        
        int l = text.length();
        
        int x = g.getClipX();
        
        int y = v;

        w = 0;
        int width = g.getClipWidth();
        
        // Fixed at 9 here. keyPressed reads the value left by this call as its help scroll step.
        textLineHeight = 9;
        
        // Each wrapped line advances by textLineHeight pixels, so the page height is rounded down to
        // whole lines: (108 / 9) * 9 = 108.
        pageHeight = (108 / textLineHeight) * textLineHeight;

        for (int i = 0; i < l; i++) {
            
            // Stops as soon as a new line would cross textAreaHeight, so text below the area is
            // never measured.
            if ((v + textLineHeight) > textAreaHeight) {
                break;
            }
            
            char c = text.charAt(i);

            // The width is measured one character at a time, so wrapping adds glyph widths as it
            // goes.
            int cw = BabesShuttleMidlet.measureText(String.valueOf(c));

            // mark where the last space is
            if (c == ' ' || c == '.' || c == ',' || c == 'N' ) {
                lastSpace = i;
            }
            
            // On overflow the character that did not fit is not appended. The buffer is cut back
            // to the last break point and i jumps back to it, so the loop resumes at the next
            // character and the cut word starts the next line.
            if (w + cw > width || c == 'N') {

                // cut the last surplus word
                int numChars = lastSpace - firstSpace;

                int sbCharCount = sb.length();

                if (numChars > sbCharCount) {
                    numChars = sbCharCount;
                }

                sb.delete(numChars, sbCharCount);

                // back up
                i = lastSpace;

                // A line is drawn only if it fits and lies below the top. Lines scrolled above the
                // text area are skipped but still move y and v forward.
                if ((v + textLineHeight) <= textAreaHeight && v > 0) {
                    BabesShuttleMidlet.drawText(sb.toString().trim(), x, y, g);
                }
                
                sb.setLength(0);

                // after a regular space
                firstSpace = i;

                y += textLineHeight;

                v += textLineHeight;

                w = 0;
            } else {
                sb.append(c);
                w += cw;
            }
        }

        // Reset on every call. It becomes true only when the text left in the buffer still fits
        // after the loop, which fails when the loop stopped early at the bottom.
        lastLineReached = false;
        
        // last line, if it still fits
        if ((v + textLineHeight) <= textAreaHeight) {
            BabesShuttleMidlet.drawText(sb.toString(), x, y, g);

            y += textLineHeight;
            lastLineReached = true;
        }

        sb.setLength(0);
        sb = null;

        // Returns the running line position plus lineSpacing. drawHelp divides this value by
        // pageHeight to get its page count.
        y = v + lineSpacing;

        return y;
    }
    
    /**
     * Draws the help screen: a gray background, the bottom strip with its two soft-key labels,
     * then the wrapped text in a 118-by-108 clip at (5,5), whose edge and width drawWrappedText
     * uses as its margin and wrap width, and finally the legend popup when it is on.
     */
    void drawHelp(Graphics g) {

        g.setColor(0x333333);
	
        g.fillRect(0, 0, 128, 128);

        // The clip limits the strip fill and labels to the bottom lineHeight rows.
        g.setClip(0, 128 - lineHeight, 128, lineHeight);
                
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                
        g.setColor(0x000000);
        g.fillRect(0, 128 - lineHeight, 128, lineHeight);
        
        BabesShuttleMidlet.drawTextLeft("legenda", 128 - lineHeight + ((lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2), g, this);
        BabesShuttleMidlet.drawTextRight("zpet", 128 - lineHeight + ((lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2), g, this);

        g.setClip(5, 5, 128 - 10, 128 - 20);

        lineSpacing = 12;
        
        int textEndOffset = drawWrappedText(g, helpScroll, "ovladej lod pomoci kurzorovych klaves (klavesy 4, 6, 8, 2 nebo joystick) a zabirej nepratelske uzemi. behem ohranicovani se vyhni vsem nepratelum. dej si pozor take na bosse a jeho smrtici strely. behem hrani muzes vzit bonus a dostat extra zivot, skore, cas i stit (ktery te udela na chvilku nesmrtelnym). nahore na displeji vidis (z leva do prava) tvoje aktualni skore, pocet zivotu, level (a prostedi) a procentuelni zaplneni nepratelskeho uzemi.");
        
        // The page count comes from the first draw. Example: a returned value of 400 with
        // pageHeight 108 gives 3 pages by integer division, and then helpScrollLimit = -(108 * 2)
        // - 27 = -243.
        if (pageCount == 0) {
            pageCount = textEndOffset / pageHeight;
        }
        
        helpScrollLimit = -(pageHeight * (pageCount - 1)) - (textLineHeight * 3);

        // The popup is a 120-by-80 box centered at (4, 24). Its four icons sit in a column 15 px
        // apart at x2 + 15, with text labels at x2 + 30 for the first four rows.
        if (showPopup) {
            int w = 120;
            int h = 80;
            int x2 = (128 - w) / 2;
            int y2 = (128 - h) / 2;
            
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(x2, y2, w, h);

            g.setColor(0xdddddd);
            g.drawRect(x2, y2, w, h);
            int sep = 15;

            // bonus icons of the legend
            popupSprite.setCurrentFrame(0);
            popupSprite.setPos(x2 + sep, y2 + sep);
            popupSprite.drawFrame(g);

            popupSprite.setCurrentFrame(1);
            popupSprite.setPos(x2 + sep, y2 + 2 * sep);
            popupSprite.drawFrame(g);

            popupSprite.setCurrentFrame(2);
            popupSprite.setPos(x2 + sep, y2 + 3 * sep);
            popupSprite.drawFrame(g);

            popupSprite.setCurrentFrame(3);
            popupSprite.setPos(x2 + sep, y2 + 4 * sep);
            popupSprite.drawFrame(g);

            BabesShuttleMidlet.drawText("+500", x2 + (2 * sep), y2 + 10, g);
            BabesShuttleMidlet.drawText("+zivot", x2 + (2 * sep), y2 + 10 + sep, g);
            BabesShuttleMidlet.drawText("+stit", x2 + (2 * sep), y2 + 10 + (2 * sep), g);
            BabesShuttleMidlet.drawText("+cas", x2 + (2 * sep), y2 + 10 + (3 * sep), g);

        }
    }

    /**
     * Draws six rows 15 px apart from y 20. The highlight bar sits at 20 + optionsCursor * 15, so
     * cursor 2 covers y 50 to 64, the music volume row. The row order must match the IDX values
     * that keyPressed works out.
     */
    void drawSettings(Graphics g) {

        g.setColor(0x333333);
	
        g.fillRect(0, 0, 128, 128);
        
        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        
        BabesShuttleMidlet.fillClippedRect(g, 0, 0, 128, 128, 0xaa333333);

        int sep = 15;
        int aOffset = 20;
        
        g.setColor(COLOR_ACCENT);

        g.fillRect(2, aOffset + (optionsCursor * sep),  getWidth() - 2, sep);

        BabesShuttleMidlet.drawTextLeft("vibrace", aOffset, g, this);
        BabesShuttleMidlet.drawTextRight( (vibrationOn ? "zap." : "vyp."), aOffset, g, this);

        aOffset = aOffset + sep;
        BabesShuttleMidlet.drawTextLeft("hudba", aOffset, g, this);
        BabesShuttleMidlet.drawTextRight((musicOn ? "zap." : "vyp."), aOffset, g, this);

        aOffset = aOffset + sep;
        BabesShuttleMidlet.drawTextLeft("hlas. hudby", aOffset, g, this);
        BabesShuttleMidlet.drawTextRight(musicVolume + "%", aOffset, g, this);

        aOffset = aOffset + sep;
        BabesShuttleMidlet.drawTextLeft("zvuky", aOffset, g, this);
        BabesShuttleMidlet.drawTextRight((sfxOn ? "zap." : "vyp."), aOffset, g, this);

        aOffset = aOffset + sep;
        BabesShuttleMidlet.drawTextLeft("hlas. zvuku", aOffset, g, this);
        BabesShuttleMidlet.drawTextRight(sfxVolume + "%", aOffset, g, this);

        aOffset = aOffset + sep;
        BabesShuttleMidlet.drawTextLeft("ulozit", aOffset, g, this);
    }

    /**
     * Draws one row per table entry at y 15 + 13 * i + 1, with the name on the left and the score
     * on the right. With five entries the last row starts at 68. sending is true for
     * STATE_SCORES_SAVE and puts the sending message in place of the back label.
     */
    void drawScores(Graphics g, boolean sending) {

        g.setColor(0x333333);
	
        g.fillRect(0, 0, 128, 128);
        
        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        
        BabesShuttleMidlet.fillClippedRect(g, 0, 0, 128, 128, 0xaa333333);

        int textYOffset = 1;

        int textXOffset = 3;
        
        int aOffset = 15;
        int sep = 13;
        
        int count = scoreNames.size();
        
        for (int i = 0; i < count; i++) {

            int yp = (i * sep) + aOffset;
            BabesShuttleMidlet.drawTextLeft(getScoreName(i), yp + textYOffset, g, this);
            
            BabesShuttleMidlet.drawTextRight(String.valueOf(getScoreValue(i)), yp + textYOffset, g, this);

        }

        g.setClip(0, 0, 128, 128);

        g.setColor(0x000000);
        g.fillRect(0, 128 - lineHeight, 128, lineHeight);

        if (sending) {
            BabesShuttleMidlet.drawTextCentered("posilam...", 128 - lineHeight + ((lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2), g, this);
        } else {
            BabesShuttleMidlet.drawTextRight("zpet", 128 - lineHeight + ((lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2), g, this);
        }
    }

    /**
     * If galleryMax is below 0, only a message is drawn. Otherwise galleryImage fills the screen
     * with the counter galleryIndex + 1 / galleryMax + 1 above the bottom strip; index 0 with
     * galleryMax 2 shows "1/3".
     */
    void drawGallery(Graphics g) {

        g.setColor(0x333333);
	
        g.fillRect(0, 0, 128, 128);

        int lineOffset = lineHeight;

        if (galleryMax < 0) {
      
            BabesShuttleMidlet.drawTextCentered("odemknute obrazky", 128 - lineOffset - BabesShuttleMidlet.FONT_HEIGHT, g, this);

        } else {

            g.drawImage(galleryImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            galleryCounter.setLength(0);
            galleryCounter.append(String.valueOf(galleryIndex + 1));
            galleryCounter.append("/");
            galleryCounter.append(String.valueOf(galleryMax + 1));
            BabesShuttleMidlet.drawTextRight(galleryCounter.toString(), 128 - lineOffset - BabesShuttleMidlet.FONT_HEIGHT, g, this);
        }

        g.setClip(0, 0, 128, 128);
        g.setColor(0x000000);
        g.fillRect(0, 128 - lineOffset, 128, lineHeight);

        lineOffset = (lineHeight - BabesShuttleMidlet.FONT_HEIGHT) / 2;
        BabesShuttleMidlet.drawTextRight("zpet", 128 - lineHeight + lineOffset, g, this);

    }

    /**
     * Turns a key into soft keys, select and four directions, using the number keys 5, 2, 8, 4 and
     * 6 or the matching game actions, and then acts on the current state. Most branches end in
     * flushScreen, so each change is painted before the next key is handled.
     */
    protected void keyPressed(int keyCode) {

        int action = 9999;

        // -6 and -7 are taken as the two soft keys and are kept away from getGameAction. For them
        // action stays 9999, which matches no game action.
        boolean softKey1 = keyCode == -6;
        boolean softKey2 = keyCode == -7;

        if (keyCode != -6 && keyCode != -7) {
            action = getGameAction(keyCode);
        }

        boolean select = (keyCode == KEY_NUM5) || (action == FIRE);

        boolean up = (keyCode == KEY_NUM2) || (action == UP);

        boolean down = (keyCode == KEY_NUM8) || (action == DOWN);

        boolean left = (keyCode == KEY_NUM4) || (action == LEFT);

        boolean right = (keyCode == KEY_NUM6) || (action == RIGHT);

        leftHeld = left;
        rightHeld = right;

        switch (state) {
      
            case STATE_MAIN_MENU:

                // Left steps back with wrap. The lowest index is 0 when a saved game exists and 1
                // otherwise, so without one, left from 1 goes to 7. It starts the rightBounce
                // slide, in which the old label leaves to the left, and it nudges the left arrow.
                if (left) {
                    lastMenuIndex = menuIndex;
                    
                    if (menuIndex > (BabesShuttleMidlet.running ? 0 : 1)) {
                        menuIndex--;
                    } else {
                        menuIndex = menuItems.size() - 1;
                    }
                    
                    leftSlide = 1;
                    leftOffset = 0;
                    rightSlide = 0;
                    rightOffset = 0;
                    rightBounce = 1;
                    
                    flushScreen();
                }

                // Right steps forward and wraps to 0 or 1 with the same rule. It starts the
                // leftBounce slide, in which the old label leaves to the right, and it nudges the
                // right arrow.
                if (right) {
                    lastMenuIndex = menuIndex;
                    if (menuIndex < (menuItems.size() - 1)) {
                        menuIndex++;
                    } else {
                        menuIndex = BabesShuttleMidlet.running ? 0 : 1;
                    }
                    leftSlide = 0;
                    leftOffset = 0;
                    rightSlide = 1;
                    rightOffset = 0;
                    leftBounce = 1;

                    flushScreen();
                }

                if (select) {
                    activateMenuItem();
                }

                break;

            case STATE_CREDITS:

                if ((select || softKey2)) {
                    state = STATE_MAIN_MENU;
                    needsRedraw = true;
                    flushScreen();
                    Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                }

                flushScreen();
                break;

            case STATE_SETTINGS:
                // icount numbers the option rows, optionCount counts the cursor positions

                int icount = 0;
                // The indexes come out as vibration 0, music 1, music volume 2, sound effects 3,
                // sound volume 4 and save 5, matching the drawSettings rows. optionCount ends at 1
                // + 1 + 1 + 1 + 2 = 6, so the cursor runs from 0 to 5 and wraps.
                int IDX_MUSIC_VOLUME = -1;
                int IDX_SFX_VOLUME = -1;
                int IDX_SAVE = -1;

                int optionCount = 1;

                optionCount = optionCount + 1;

                int IDX_VIBRATION = icount++;

                optionCount = optionCount + 1;

                int IDX_MUSIC = icount++;

                optionCount = optionCount + 1;

                IDX_MUSIC_VOLUME = icount++;

                optionCount = optionCount + 2;

                int IDX_SFX = icount++;

                IDX_SFX_VOLUME = icount++;

                IDX_SAVE = icount;

                if (up) {
                    if (optionsCursor > 0) {
                        optionsCursor--;
                    } else {
                        optionsCursor = optionCount - 1;       // last option
                    }
                }

                if (down) {
                    if (optionsCursor < optionCount - 1) {
                        optionsCursor++;
                    } else {
                        optionsCursor = 0;
                    }
                }

                // Right toggles a switch or raises a volume by 5 up to 100. Music changes reach
                // the sound player at once, a sound-effect change plays a test sound, and turning
                // vibration on vibrates.
                if (right) {

                    if (optionsCursor == IDX_MUSIC) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            BabesShuttleMidlet.soundPlayer.stopAll();
                        } else {
                            BabesShuttleMidlet.soundPlayer.playMusic();
                        }
                    }
            
                    if (optionsCursor == IDX_MUSIC_VOLUME) {
                        if (musicVolume < 100) {
                            musicVolume = musicVolume + 5;
                        }
                        BabesShuttleMidlet.soundPlayer.setMusicVolume(musicVolume);
                    }

                    if (optionsCursor == IDX_SFX) {
                        sfxOn = !sfxOn;    

                        BabesShuttleMidlet.soundPlayer.playTestSound();
                    } 

                    if (optionsCursor == IDX_SFX_VOLUME) {
                        if (sfxVolume < 100) {
                            sfxVolume = sfxVolume + 5;
                        }

                        BabesShuttleMidlet.soundPlayer.playTestSound();
                    }  

                    if (optionsCursor == IDX_VIBRATION) {
                        vibrationOn = !vibrationOn;    
                       
                        if (vibrationOn) {
                            BabesShuttleMidlet.soundPlayer.vibrate();
                        }
                    }  

                }

                // Left mirrors right but lowers volumes down to 0. Toggling sound effects or
                // vibration here plays no test sound and does not vibrate.
                if (left) {

                    if (optionsCursor == IDX_MUSIC) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            BabesShuttleMidlet.soundPlayer.stopAll();
                        } else {
				BabesShuttleMidlet.soundPlayer.playMusic();
                        }
                    }
			
                    if (optionsCursor == IDX_MUSIC_VOLUME) {
                        if (musicVolume > 0) {
                            musicVolume = musicVolume - 5;
                        }
                        BabesShuttleMidlet.soundPlayer.setMusicVolume(musicVolume);
                    }

                    if (optionsCursor == IDX_SFX) {
                        sfxOn = !sfxOn;    
                    } 

                    if (optionsCursor == IDX_SFX_VOLUME) {
                        if (sfxVolume > 0) {
                            sfxVolume = sfxVolume - 5;
                        }

                        BabesShuttleMidlet.soundPlayer.playTestSound();
                    }

                    if (optionsCursor == IDX_VIBRATION) {
                        vibrationOn = !vibrationOn;    
                    }  

                }

                // Select toggles the three switches and ignores the volume rows. On the save row
                // it writes the preferences to store A and returns to the menu. Changes made
                // without saving stay only in the static fields.
                if (select) {

                    if (optionsCursor == IDX_VIBRATION) {
                        vibrationOn = !vibrationOn;    

                        if (vibrationOn) {
                            BabesShuttleMidlet.soundPlayer.vibrate();
                        }
                    } 

                    if (optionsCursor == IDX_MUSIC) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            BabesShuttleMidlet.soundPlayer.stopAll();
                        } else {
				BabesShuttleMidlet.soundPlayer.playMusic();
                        }
                    }

                    if (optionsCursor == IDX_SFX) {
                        sfxOn = !sfxOn;    
                    }

                    if (optionsCursor == IDX_SAVE) {
                        
                        updateSettingsRecord();
                        state = STATE_MAIN_MENU;
                        needsRedraw = true;
                        flushScreen();
                        Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                    }

                }

                flushScreen();

                break;

            case STATE_HELP:

                if (up) {
                    // Scrolling up is allowed only while the text sits above its start. Each step
                    // is one line (textLineHeight, 9 px).
                    if ((helpScroll < 0)) {
                        helpScroll = helpScroll + textLineHeight;
                    }
                }

                // Down keeps scrolling until drawWrappedText reports that the last line was drawn.
                if (down) {
                    if (!lastLineReached) {
                        helpScroll = helpScroll - textLineHeight;
                    }
                }

                // Soft key 1 shows or hides the legend popup drawn over the help text.
                if (softKey1) {
                    showPopup = !showPopup;

                    flushScreen();
                    Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                }
                
                if ((select || softKey2)) {

                    state = STATE_MAIN_MENU;

                    needsRedraw = true;
                    
                    flushScreen();
                    Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                }

                flushScreen();

                break;

            case STATE_HIGH_SCORES:

                if ((select || softKey2)) {
                    state = STATE_MAIN_MENU;
                    
                    needsRedraw = true;
                    
                    flushScreen();
                    Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                }

                flushScreen();

                break;

            case STATE_GALLERY:
                // Left and right step through the unlocked pictures from 0 to galleryMax with
                // wrap. With galleryMax 2, right from 2 goes to 0.
                if (left && galleryMax >= 0) {

                    if (galleryIndex > 0) {
                        galleryIndex--;
                    } else {
                        galleryIndex = galleryMax;
                    }

                    // The old picture is dropped and collected before the next one loads, so only
                    // one picture is held at a time.
                    galleryImage = null;
                    System.gc();
                    galleryImage = BabesShuttleMidlet.loadBackground(galleryIndex);

                    flushScreen();
                    Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                }
                if (right && galleryMax >= 0) {

                    if (galleryIndex < galleryMax) {
                        galleryIndex++;
                    } else {
                        galleryIndex = 0;
                    }

                    galleryImage = null;
                    System.gc();
                    galleryImage = BabesShuttleMidlet.loadBackground(galleryIndex);

                    flushScreen();
                    Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                }

                if (softKey1 && galleryUnlocked) {
                    showingDetails = !showingDetails;
                    
                    needsRedraw = true;
                    
                    flushScreen();
                    Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                }

                if ((select || softKey2)) {

                    // Leaving the gallery releases the counter and picture. state changes in the
                    // same step, so drawGallery does not run again with a null counter.
                    galleryCounter.setLength(0);
                    galleryCounter = null;
                    galleryImage = null;
                    System.gc();

                    state = STATE_MAIN_MENU;

                    needsRedraw = true;

                    flushScreen();
                    Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                }

                flushScreen();
                break;
        }
    }

    /**
     * Acts on the selected entry, with cases 0 to 7 following the order of menuItems. Game entries
     * only set the state and queue run, so the waiting screen is painted before the slow work
     * starts.
     */
    void activateMenuItem() {

        switch (menuIndex) {

            case 0:

                BabesShuttleMidlet.loadingCanvas = this;

                BabesShuttleMidlet.loadedCount = 0;
                
                state = STATE_LOAD_GAME;

                BabesShuttleMidlet.finished = true;

                flushScreen();
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;

            case 1:

                BabesShuttleMidlet.loadingCanvas = this;

                BabesShuttleMidlet.loadedCount = 0;

                state = STATE_NEW_GAME;

                flushScreen();
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;

            case 2:
                state = STATE_SETTINGS;

                flushScreen();
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;

            case 3:
                state = STATE_HELP;
                showPopup = false;
                helpScroll = 5;

                flushScreen();
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;

            case 4:
                // Same value drawWrappedText works out for pageHeight, (108 / 9) * 9.
                pageHeight = 108;
                
                state = STATE_HIGH_SCORES;

                flushScreen();
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;
    
            case 5:
                state = STATE_GALLERY;
                // Opening the gallery creates the counter buffer and loads the first picture only
                // when something is unlocked.
                showingDetails = false;

                galleryCounter = new StringBuffer();

                if (galleryMax >= 0) {
                    galleryIndex = 0;
                    galleryImage = BabesShuttleMidlet.loadBackground(galleryIndex);
                }

                flushScreen();
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;

            case 6:
                state = STATE_CREDITS;

                needsRedraw = true;
                
                flushScreen();
                Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(this);
                break;

            case 7:
                // EXIT is set first so that paint draws nothing while the application quits.
                state = STATE_EXIT;
                
                BabesShuttleMidlet.quitApp();
                
                break;

        }

        flushScreen();
    }

    /**
     * Works out from the released key whether it is left or right and stores the negation of each
     * result in leftHeld and rightHeld. Here getGameAction is called for every key code, soft keys
     * included.
     */
    protected void keyReleased(int keyCode) {

        int action = getGameAction(keyCode);

        boolean left = (keyCode == KEY_NUM4) || (action == LEFT);

        boolean right = (keyCode == KEY_NUM6) || (action == RIGHT);

        leftHeld = !left;
        rightHeld = !right;
    }
}
