/*
 * Plays each job of the game through the MIDlet that MidletRunner starts, one test per job. The
 * tests run in name order, so job12, which ends the MIDlet, comes last. Each test starts from the
 * main menu and presses keys on the event thread through Play. It then checks the game's static
 * fields, private fields read by reflection, and what the record stores named A, B and C hold. All
 * tests share the MIDlet's static state (score, lives, level, menu index, volumes, gallery limit),
 * so each sets the values it relies on before it acts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.nokia.mid.sound.Sound;

/** One test for each job of the game, played through the running MIDlet; exit comes last. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Read when each test instance is made; because the runner loads this class through the
     * MIDlet's class loader, this is the running MIDlet's own menu canvas.
     */
    private final MenuCanvas menu = BabesShuttleMidlet.menuCanvas;

    /**
     * A game left on screen by an earlier test is closed with the left soft key before the test
     * goes on.
     */
    @Before
    public void startInTheMainMenu() {
        Play.toMainMenu();
    }

    /**
     * Opens the store without creating it, so a store that was never written makes this throw;
     * getRecord copies the record out before the finally closes the store, so the stream can be
     * read afterwards.
     */
    static DataInputStream firstRecord(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())));
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void job01StartLoadsTheImagesAndTheMenuWraps() {
        // The bank holds 11 frames, and index 10, the last one, must be loaded.
        assertEquals(11, BabesShuttleMidlet.images.frames.length);
        assertNotNull(BabesShuttleMidlet.images.getImage(10));
        // Item 1 is the one that startGame(1) picks to begin a new game; item 0 is the one
        // startGame(0) uses to continue.
        assertEquals("nova hra", ((Vector) Play.get(menu, "menuItems")).elementAt(1));
        // With running false, LEFT from 1 wraps to 7 and RIGHT from 7 wraps back to 1, so item 0
        // is left out of the ring.
        BabesShuttleMidlet.running = false;
        MenuCanvas.menuIndex = 1;
        Play.menuKey(Play.LEFT);
        assertEquals(7, MenuCanvas.menuIndex);
        Play.menuKey(Play.RIGHT);
        assertEquals(1, MenuCanvas.menuIndex);
        // With running true, item 0 is in the ring: LEFT twice goes 1, 0, 7, and RIGHT from 7
        // lands on 0.
        BabesShuttleMidlet.running = true;
        Play.menuKey(Play.LEFT);
        Play.menuKey(Play.LEFT);
        assertEquals(7, MenuCanvas.menuIndex);
        Play.menuKey(Play.RIGHT);
        assertEquals(0, MenuCanvas.menuIndex);
    }

    @Test
    public void job02NewGameClaimsTheSideWithFewerEnemies() {
        GameScreen screen = Play.startGame(1);
        // Two still enemies stand at x 20 and x 90, one on each side of the stroke that claimFrom
        // draws up from x 40.
        Play.quietArena(screen, new int[] {20, 60, 90, 60});
        Play.claimFrom(screen, 40);
        // One enemy a side: the smaller left side (40 x 113 = 31 %) is claimed with its enemy.
        Character[] enemies = (Character[]) Play.get(screen, "enemies");
        assertFalse(enemies[0].visible);
        assertTrue(enemies[1].visible);
        assertEquals(40 * 113, ((Territory) Play.get(screen, "territory")).getFilledArea());
        // At 5 a per cent, 31 % gives 155; the bonus for 31 % doubles 31 / 5 = 6 times, giving 64.
        // The further 50 is also part of the expected score.
        assertEquals(31 * 5 + 64 + 50, BabesShuttleMidlet.score);
    }

    @Test
    public void job03PauseStopsPlayAndTheClockUntilAKey() {
        final GameScreen screen = Play.startGame(1);
        Play.quietArena(screen, new int[] {20, 60});
        final Character enemy = ((Character[]) Play.get(screen, "enemies"))[0];
        // Speed 1 makes the enemy's x change as soon as frames run again, which is how the test
        // tells paused from playing.
        enemy.speed = 1;
        Play.pressGameKey(Play.RIGHT_SOFT);
        Play.Condition pausedFrame = new Play.Condition() {
            boolean holds() {
                // A paused frame is seen as lastTickTime back at 0 while paused is still true.
                return Play.get(screen, "paused").equals(Boolean.TRUE) && GameScreen.lastTickTime == 0;
            }
        };
        Play.waitFor("the pause", pausedFrame);
        int x = enemy.x;
        // Over 90 s paused: the clock must not run out when play goes on.
        GameScreen.lastTickTime = System.currentTimeMillis() - 100000;
        // The frame after the clock was aged puts lastTickTime back to 0, so the aged value never
        // reaches the level clock.
        Play.waitFor("a paused frame", pausedFrame);
        assertEquals(x, enemy.x);
        Play.pressGameKey(Play.FIRE);
        Play.waitFor("play", new Play.Condition() {
            boolean holds() {
                return enemy.x != x;
            }
        });
        // No life is lost and more than 80 s is left, so the 100 s spent paused did not count.
        assertEquals(3, BabesShuttleMidlet.lives);
        assertTrue(((Integer) Play.get(screen, "levelTimeLeft")).intValue() > 80000);
        // Hiding the screen pauses too, and showing it again goes on.
        Play.onEventThread(new Runnable() {
            public void run() {
                // Putting a Form on the display hides the game screen, and the game is expected to
                // pause by itself.
                Display.getDisplay(BabesShuttleMidlet.midlet).setCurrent(new Form("x"));
            }
        });
        Play.waitFor("the pause on hiding", new Play.Condition() {
            boolean holds() {
                return Play.get(screen, "paused").equals(Boolean.TRUE);
            }
        });
        Play.onEventThread(new Runnable() {
            public void run() {
                Display.getDisplay(BabesShuttleMidlet.midlet).setCurrent(screen);
            }
        });
        Play.waitFor("play after showing", new Play.Condition() {
            boolean holds() {
                return screen.isShown() && Play.get(screen, "paused").equals(Boolean.FALSE);
            }
        });
    }

    @Test
    public void job04BackToTheMenuSavesAndContinueResumes() throws Exception {
        GameScreen screen = Play.startGame(1);
        Play.quietArena(screen, new int[] {20, 60});
        // The saved score (700) is set apart from the live score (900) so the test can tell which
        // of the two the save writes.
        Play.set(screen, "savedScore", new Integer(700));
        BabesShuttleMidlet.lives = 2;
        BabesShuttleMidlet.level = 4;
        BabesShuttleMidlet.score = 900;
        // The left soft key leaves the game for the main menu and writes the saved game to store
        // C.
        Play.gameKey(Play.LEFT_SOFT, true);
        Play.menuState(MenuCanvas.STATE_MAIN_MENU);
        assertEquals(0, MenuCanvas.menuIndex);
        // Store C's record holds lives, level and the saved score, as three ints in that order.
        DataInputStream saved = firstRecord("C");
        assertEquals(2, saved.readInt());
        assertEquals(4, saved.readInt());
        assertEquals(700, saved.readInt());
        // As after a restart, the program's own values are the fresh ones; continue reads the store.
        BabesShuttleMidlet.lives = 3;
        BabesShuttleMidlet.level = 1;
        // Item 0 continues the game, and lives, level and score must come back from store C, not
        // from the values just set.
        Play.startGame(0);
        assertEquals(2, BabesShuttleMidlet.lives);
        assertEquals(4, BabesShuttleMidlet.level);
        assertEquals(700, BabesShuttleMidlet.score);
        // Saving again keeps the saved score and writes over the saved game instead of adding one more.
        Play.toMainMenu();
        // Only the third int matters here; the first two are read just to get past lives and
        // level.
        saved = firstRecord("C");
        saved.readInt();
        saved.readInt();
        assertEquals(700, saved.readInt());
        RecordStore rs = RecordStore.openRecordStore("C", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    /** Loses the last life with the score and enters the name in the form that asks for it. */
    static void gameOverAndEnterName(int score, String name) {
        GameScreen screen = Play.startGame(1);
        Play.quietArena(screen, new int[] {20, 60});
        // The name form is expected to open already filled with this last name.
        MenuCanvas.lastName = name;
        BabesShuttleMidlet.lives = 1;
        BabesShuttleMidlet.score = score;
        // One life and a clock that runs out leave no lives, which is the game over.
        Play.timeRunsOut(0);
        // Fire on the game-over screen is expected to bring up the name form.
        Play.gameKey(Play.FIRE, true);
        Play.waitFor("the name form", new Play.Condition() {
            boolean holds() {
                return Display.getDisplay(BabesShuttleMidlet.midlet).getCurrent() instanceof NameEntryForm;
            }
        });
        final NameEntryForm form = (NameEntryForm) Display.getDisplay(BabesShuttleMidlet.midlet).getCurrent();
        assertEquals(name, form.nameField.getString());
        Play.onEventThread(new Runnable() {
            public void run() {
                // Sends OK through the form's own command handler on the event thread, as the
                // device would when the player confirms.
                form.commandAction(new Command("OK", Command.OK, 1), form);
            }
        });
        // Once the name is in, the high-score table is shown.
        Play.menuState(MenuCanvas.STATE_HIGH_SCORES);
    }

    @Test
    public void job05GameOverAsksForANameAndShowsTheHighScores() throws Exception {
        gameOverAndEnterName(300, "Pilot");
        // The entry is stored in lower case, and 300 ranks first in the table.
        assertEquals("pilot", menu.getScoreName(0));
        assertEquals(300, menu.getScoreValue(0));
        RecordStore rs = RecordStore.openRecordStore("B", false);
        // Store B keeps exactly five records, one per row of the table.
        assertEquals(5, rs.getNumRecords());
        rs.closeRecordStore();
        Play.menuKey(Play.FIRE);
        // A score that ties the lowest in the table enters it in place of the older entry.
        Play.toMainMenu();
        // A score equal to the lowest in the table gets the new name into the last place.
        gameOverAndEnterName(menu.getScoreValue(4), "Tie");
        assertEquals("tie", menu.getScoreName(4));
        Play.menuKey(Play.FIRE);
    }

    @Test
    public void job06SettingsAreSavedAndReadBack() throws Exception {
        // Both volumes start at 50 so the steps below can be traced.
        MenuCanvas.musicVolume = 50;
        MenuCanvas.sfxVolume = 50;
        Play.choose(2);
        Play.menuState(MenuCanvas.STATE_SETTINGS);
        // Moves down to row 2 of the settings from wherever the cursor was left.
        while (MenuCanvas.optionsCursor != 2) {
            Play.menuKey(Play.DOWN);
        }
        // RIGHT on row 2 and LEFT on row 4 change one volume each; FIRE on row 5 saves and goes
        // back to the main menu.
        Play.menuKey(Play.RIGHT);
        Play.menuKey(Play.DOWN);
        Play.menuKey(Play.DOWN);
        Play.menuKey(Play.LEFT);
        Play.menuKey(Play.DOWN);
        Play.menuKey(Play.FIRE);
        Play.menuState(MenuCanvas.STATE_MAIN_MENU);
        // Store A holds an on/off flag and a volume for sound effects, then the same for music.
        // Effects went from 50 to 45 and music from 50 to 55.
        DataInputStream saved = firstRecord("A");
        saved.readBoolean();
        assertEquals(45, saved.readInt());
        saved.readBoolean();
        assertEquals(55, saved.readInt());
        // Music is cleared first so that loadSettings must restore it from the store.
        MenuCanvas.musicVolume = 0;
        MenuCanvas.loadSettings();
        assertEquals(45, MenuCanvas.sfxVolume);
        assertEquals(55, MenuCanvas.musicVolume);
    }

    @Test
    public void job07InstructionsScrollAndShowTheLegend() {
        Play.choose(3);
        Play.menuState(MenuCanvas.STATE_HELP);
        Play.menuKey(Play.DOWN);
        // One DOWN moves the help text from 5 to 5 - 9 = -4, and UP brings it back to 5.
        assertEquals(5 - 9, Play.get(menu, "helpScroll"));
        Play.menuKey(Play.UP);
        assertEquals(5, Play.get(menu, "helpScroll"));
        // The left soft key opens the legend popup, and the right soft key leaves help.
        Play.menuKey(Play.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Play.get(menu, "showPopup"));
        Play.menuKey(Play.RIGHT_SOFT);
        Play.menuState(MenuCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void job08HighScoresShowTheTopFive() {
        Play.choose(4);
        Play.menuState(MenuCanvas.STATE_HIGH_SCORES);
        assertEquals(5, menu.scoreNames.size());
        for (int i = 0; i < 4; i++) {
            // The five values must run from highest to lowest.
            assertTrue(menu.getScoreValue(i) >= menu.getScoreValue(i + 1));
        }
        assertTrue(menu.scoreNames.contains("bluepeak"));
        Play.menuKey(Play.RIGHT_SOFT);
        Play.menuState(MenuCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void job09GalleryBrowsesTheUnlockedPictures() {
        // With galleryMax at -1 no picture is unlocked, so browsing shows no image.
        MenuCanvas.galleryMax = -1;
        Play.choose(5);
        Play.menuState(MenuCanvas.STATE_GALLERY);
        Play.menuKey(Play.RIGHT);
        assertNull(Play.get(menu, "galleryImage"));
        Play.menuKey(Play.FIRE);
        Play.menuState(MenuCanvas.STATE_MAIN_MENU);

        // galleryMax 2 unlocks pictures 0 to 2. LEFT from 0 wraps to 2, shown as "3/3", and RIGHT
        // from 2 wraps back to 0.
        MenuCanvas.galleryMax = 2;
        Play.choose(5);
        Play.menuState(MenuCanvas.STATE_GALLERY);
        assertNotNull(Play.get(menu, "galleryImage"));
        Play.menuKey(Play.LEFT);
        assertEquals(2, Play.get(menu, "galleryIndex"));
        assertEquals("3/3", Play.get(menu, "galleryCounter").toString());
        Play.menuKey(Play.RIGHT);
        assertEquals(0, Play.get(menu, "galleryIndex"));
        Play.menuKey(Play.FIRE);
        Play.menuState(MenuCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void job10CreditsOpenAndReturn() {
        Play.choose(6);
        Play.menuState(MenuCanvas.STATE_CREDITS);
        Play.menuKey(Play.FIRE);
        Play.menuState(MenuCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void job11SoundsAndMusicFollowTheSettings() {
        final SoundPlayer player = BabesShuttleMidlet.soundPlayer;
        GameScreen screen = Play.startGame(1);
        Play.quietArena(screen, new int[] {20, 60});
        // Priority is cleared so the test can see whether a sound effect was started.
        Play.set(player, "priority", new Integer(0));
        // With effects off, losing a life to the clock must not start the life-lost effect, so
        // priority stays 0.
        MenuCanvas.sfxOn = false;
        Play.timeRunsOut(2);
        assertEquals(0, Play.get(player, "priority"));
        Play.pressGameKey(Play.FIRE);
        MenuCanvas.sfxOn = true;
        MenuCanvas.sfxVolume = 100;
        Play.timeRunsOut(1);
        // With effects on at volume 100, the life-lost effect plays at priority 4 with a gain of
        // 120.
        assertEquals(4, Play.get(player, "priority"));
        assertEquals(120, Play.get(Play.get(player, "effectSound"), "gain"));

        MenuCanvas.musicOn = true;
        MenuCanvas.musicVolume = 50;
        Play.toMainMenu();
        Play.waitFor("the menu music", new Play.Condition() {
            boolean holds() {
                Sound music = (Sound) Play.get(player, "ambientSound");
                return music != null && music.getState() == Sound.SOUND_PLAYING;
            }
        });
        // Menu music at volume 50 plays with a gain of 60.
        assertEquals(60, Play.get(Play.get(player, "ambientSound"), "gain"));
        // The alert sounds once over the music, and the finished effect before it is released.
        final Sound lifeLost = (Sound) Play.get(player, "effectSound");
        Play.onEventThread(new Runnable() {
            public void run() {
                player.playAlert();
            }
        });
        // The alert takes priority 5, and the life-lost sound's data is emptied, while the music
        // goes on playing.
        assertEquals(5, Play.get(player, "priority"));
        assertEquals(0, ((byte[]) Play.get(lifeLost, "data")).length);
        assertEquals(Sound.SOUND_PLAYING, ((Sound) Play.get(player, "ambientSound")).getState());
    }

    @Test
    public void job12ExitSavesStopsTheSoundsAndEndsTheMidlet() {
        SoundPlayer player = BabesShuttleMidlet.soundPlayer;
        ImageBank images = BabesShuttleMidlet.images;
        // Starting from item 6, choose(7) needs only one RIGHT.
        MenuCanvas.menuIndex = 6;
        Play.choose(7);
        // After exit the MIDlet is cleared, the image bank is emptied and the music is released;
        // the runner gives any later test class a fresh MIDlet.
        assertNull(BabesShuttleMidlet.midlet);
        assertNull(images.getImage(0));
        assertNull(Play.get(player, "ambientSound"));
    }
}
