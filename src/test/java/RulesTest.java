/*
 * Checks the game's rules inside the MIDlet that MidletRunner starts. Movement, turning and the
 * shield are checked on bare Character objects. Scoring, winning, bonuses, the level clock, game
 * over and the score table are played through Play. Claims are drawn up from the bottom border
 * with one still enemy kept to the right of them, so the part claimed is always the strip on the
 * left. A claim's share is its width over the 127-wide board, counted in whole per cents.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The game's rules, played through the running MIDlet. */
@RunWith(MidletRunner.class)
public class RulesTest {

    /**
     * Each test starts in the main menu, with any game left open by an earlier test closed first.
     */
    @Before
    public void startInTheMainMenu() {
        Play.toMainMenu();
    }

    /**
     * The animation frame is 12 wide, so left is 6 to the left of x, as the step test checks.
     */
    static Character character(int direction, int speed) {
        Character c = new Character();
        c.animation = new AnimatedImage(BabesShuttleMidlet.images.getImage(6), 12, 12);
        c.direction = direction;
        c.speed = speed;
        c.setPosition(50, 50);
        return c;
    }

    @Test
    public void charactersStepInTheirDirectionUnlessTimedAndShooting() {
        // Steps at speed 2 for each direction: 0 up, 1 left, 2 down, 3 right, then 4 to 7 the
        // diagonals (-2,-2), (2,-2), (2,2) and (-2,2).
        int[][] moves = {{0, -2}, {-2, 0}, {0, 2}, {2, 0}, {-2, -2}, {2, -2}, {2, 2}, {-2, 2}};
        for (int direction = 0; direction < 8; direction++) {
            Character c = character(direction, 2);
            c.step();
            assertEquals(50 + moves[direction][0], c.x);
            assertEquals(50 + moves[direction][1], c.y);
            assertEquals(c.x - 6, c.left);
        }
        Character shooting = character(Character.DIR_RIGHT, 2);
        // A timed character that is shooting stays where it is.
        shooting.timed = true;
        shooting.movementMode = Character.STATE_SHOOT;
        shooting.step();
        assertEquals(50, shooting.x);
    }

    @Test
    public void charactersReverseAndTurnDiagonally() {
        // Reversing swaps 0 with 2, 1 with 3, 4 with 6 and 5 with 7. rotateDiagonal leaves 0 to 3
        // alone; with true it swaps 4 with 7 and 5 with 6, and with false 4 with 5 and 6 with 7.
        int[] reversed = {2, 3, 0, 1, 6, 7, 4, 5};
        int[] clockwise = {0, 1, 2, 3, 7, 6, 5, 4};
        int[] counter = {0, 1, 2, 3, 5, 4, 7, 6};
        for (int direction = 0; direction < 8; direction++) {
            Character c = character(direction, 1);
            c.reverseDirection();
            assertEquals(reversed[direction], c.direction);
            c.direction = direction;
            c.rotateDiagonal(true);
            assertEquals(clockwise[direction], c.direction);
            c.direction = direction;
            c.rotateDiagonal(false);
            assertEquals(counter[direction], c.direction);
        }
    }

    @Test
    public void theShieldLastsTenSecondsAndEndsOnTheNextTick() {
        Character c = character(0, 1);
        c.boost();
        c.tick(4000);
        // A tick of 4000 leaves 6000, so the shield lasts 10000 ms.
        assertEquals(6000, c.invincibleTimer);
        c.boost();
        assertEquals(Character.TIMER_MAX, c.invincibleTimer);
        // A tick longer than the whole shield still leaves it up; the boost after it is expected
        // at 9800.
        c.tick(10200);
        assertTrue(c.boosted);
        c.boost();
        assertEquals(9800, c.invincibleTimer);
        c.tick(9800);
        // The shield ends only on the tick after the timer has run down: 9800 brings it to the
        // end, and 20 more drops it.
        c.tick(20);
        assertFalse(c.boosted);
    }

    @Test
    public void aClaimScoresFiveAPerCentAndABonusDoublingEveryFivePerCent() {
        GameScreen screen = Play.startGame(1);
        // The only enemy stands at x 120, to the right of every claim in this test.
        Play.quietArena(screen, new int[] {120, 57});
        // 4 x 113 is 3 %: no bonus.
        Play.claimFrom(screen, 4);
        assertEquals(15, BabesShuttleMidlet.score);
        // 8 x 113 is 6 %: a bonus of 2.
        Play.claimFrom(screen, 12);
        assertEquals(15 + 30 + 2, BabesShuttleMidlet.score);
        // 24 x 113 is 18 %: a bonus of 8.
        Play.claimFrom(screen, 36);
        assertEquals(15 + 32 + 90 + 8, BabesShuttleMidlet.score);
    }

    static boolean won(GameScreen screen) {
        // levelWon is a Boolean field, so it is compared by equals.
        return Play.get(screen, "levelWon").equals(Boolean.TRUE);
    }

    @Test
    public void ninetyPerCentWinsAndTheNextLevelHasOneMoreEnemy() {
        final GameScreen screen = Play.startGame(1);
        Play.quietArena(screen, new int[] {122, 57});
        MenuCanvas.galleryMax = -1;
        // A claim up to x 104 covers 104 / 127, which is 81 %, under 90; the next claim up to x
        // 116 reaches 91 % and wins.
        Play.claimFrom(screen, 104);
        assertFalse(won(screen));
        Play.claimFrom(screen, 116);
        assertTrue(won(screen));
        // Winning level 1 unlocks gallery picture 0, starting from galleryMax -1.
        assertEquals(0, MenuCanvas.galleryMax);
        // The first fire moves to intro stage 1, and the second starts level 2 with three visible
        // enemies.
        Play.pressGameKey(Play.FIRE);
        assertEquals(1, Play.get(screen, "introStage"));
        Play.pressGameKey(Play.FIRE);
        assertEquals(2, BabesShuttleMidlet.level);
        Character[] enemies = (Character[]) Play.get(screen, "enemies");
        int alive = 0;
        for (int i = 0; i < enemies.length; i++) {
            alive += enemies[i].visible ? 1 : 0;
        }
        assertEquals(3, alive);
    }

    @Test
    public void everyThirdLevelIsWonAtEightyPerCent() {
        GameScreen screen = Play.startGame(1);
        Play.quietArena(screen, new int[] {122, 57});
        // Level 3 is set during play, so the first claim, to 81 %, already wins.
        BabesShuttleMidlet.level = 3;
        Play.claimFrom(screen, 104);
        assertTrue(won(screen));
    }

    @Test
    public void noEnemyLeftWinsAndWinningLevelSevenEndsTheGame() {
        final GameScreen screen = Play.startGame(1);
        BabesShuttleMidlet.level = 7;
        BabesShuttleMidlet.score = 0;
        // Hiding every enemy wins the level with no claim at all.
        Play.quietArena(screen, new int[0]);
        Play.waitFor("the win", new Play.Condition() {
            boolean holds() {
                return won(screen);
            }
        });
        // Two presses of fire get past the win screens; after level 7 the game stops and the
        // high-score table comes up with running false.
        Play.pressGameKey(Play.FIRE);
        Play.pressGameKey(Play.FIRE);
        Play.menuState(MenuCanvas.STATE_HIGH_SCORES);
        assertFalse(BabesShuttleMidlet.running);
        Play.menuKey(Play.FIRE);
        // The ended game's loop has stopped, so a second of play in the next game is on its clock.
        final GameScreen next = Play.startGame(1);
        Play.quietArena(next, new int[] {20, 60});
        // A second taken off the next game's clock shows that its loop counts the time played.
        Play.waitFor("time taken off the next game", new Play.Condition() {
            boolean holds() {
                return timeLeft(next) <= 89000;
            }
        });
    }

    static void pickUp(final GameScreen screen, final int bonus) {
        final Character item = (Character) Play.get(screen, "bonusItem");
        Play.onEventThread(new Runnable() {
            public void run() {
                Character player = (Character) Play.get(screen, "player");
                // energy picks the kind of bonus, and placing the item on the player makes the
                // next frame take it, which hides it.
                item.energy = bonus;
                item.setPosition(player.x, player.y);
                item.visible = true;
            }
        });
        Play.waitFor("the bonus taken", new Play.Condition() {
            boolean holds() {
                return !item.visible;
            }
        });
    }

    static int timeLeft(GameScreen screen) {
        return ((Integer) Play.get(screen, "levelTimeLeft")).intValue();
    }

    @Test
    public void bonusesGiveScoreALifeUpToNineAShieldOrTime() {
        GameScreen screen = Play.startGame(1);
        Play.quietArena(screen, new int[] {120, 57});
        pickUp(screen, 0);
        // Bonus 0 adds 500 to the score, and bonus 1 adds a life, but not past 9.
        assertEquals(500, BabesShuttleMidlet.score);
        pickUp(screen, 1);
        assertEquals(4, BabesShuttleMidlet.lives);
        BabesShuttleMidlet.lives = 9;
        pickUp(screen, 1);
        assertEquals(9, BabesShuttleMidlet.lives);
        pickUp(screen, 2);
        assertTrue(((Character) Play.get(screen, "player")).boosted);
        // Bonus 3 adds more than 10000 ms at 50000 left, but does not take 80000 any higher.
        Play.set(screen, "levelTimeLeft", new Integer(50000));
        pickUp(screen, 3);
        assertTrue(timeLeft(screen) > 60000);
        Play.set(screen, "levelTimeLeft", new Integer(80000));
        pickUp(screen, 3);
        assertTrue(timeLeft(screen) <= 80000);
    }

    @Test
    public void theClockCountsOnlyTimePlayed() {
        // Long in the menu: a new game still has its full time.
        GameScreen.lastTickTime = System.currentTimeMillis() - 100000;
        final GameScreen screen = Play.startGame(1);
        Play.quietArena(screen, new int[] {20, 60});
        assertEquals(3, BabesShuttleMidlet.lives);
        // Time out in play costs a life; the time spent on its message does not.
        Play.timeRunsOut(2);
        // The clock is aged while the life-lost message shows; the next message frame puts the
        // mark back to 0, so that time does not count.
        GameScreen.lastTickTime = System.currentTimeMillis() - 100000;
        Play.waitFor("a frame on the message", new Play.Condition() {
            boolean holds() {
                return GameScreen.lastTickTime == 0;
            }
        });
        Play.pressGameKey(Play.FIRE);
        Play.waitFor("play", new Play.Condition() {
            boolean holds() {
                return GameScreen.lastTickTime > 0 && timeLeft(screen) < 90000;
            }
        });
        assertEquals(2, BabesShuttleMidlet.lives);
        // After the message, play goes on with more than 80 s left and no second life lost.
        assertTrue(timeLeft(screen) > 80000);
    }

    @Test
    public void gameOverBelowTheTableShowsTheHighScoresAtOnce() {
        Play.startGame(1);
        BabesShuttleMidlet.lives = 1;
        // A score of 0 cannot enter the table, so game over goes straight to the high scores with
        // no name form.
        BabesShuttleMidlet.score = 0;
        Play.timeRunsOut(0);
        Play.pressGameKey(Play.FIRE);
        Play.menuState(MenuCanvas.STATE_HIGH_SCORES);
        Play.menuKey(Play.FIRE);
    }

    @Test
    public void theScoreTableKeepsTheBestFiveAndATieEntersIt() {
        MenuCanvas menu = BabesShuttleMidlet.menuCanvas;
        Vector values = new Vector();
        Vector names = new Vector();
        int[] scores = {50, 300, 100, 250, 10, 400, 150};
        for (int i = 0; i < scores.length; i++) {
            values.addElement(new Integer(scores[i]));
            names.addElement("n" + scores[i]);
        }
        // Seven scores are sorted from high to low and cut to five, with each name moved along
        // with its value.
        menu.sortAndTrimScores(values, names);
        assertEquals(5, values.size());
        int[] best = {400, 300, 250, 150, 100};
        for (int i = 0; i < best.length; i++) {
            assertEquals(best[i], ((Integer) values.elementAt(i)).intValue());
            assertEquals("n" + best[i], names.elementAt(i));
        }
        int lowest = menu.getScoreValue(4);
        // A score equal to the lowest in the table can enter it, and one point less cannot.
        assertTrue(menu.canEnterScore(lowest));
        assertFalse(menu.canEnterScore(lowest - 1));
    }
}
