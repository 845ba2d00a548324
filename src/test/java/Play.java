import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Assert;

/**
 * Drives the running MIDlet as a player does: keys are pressed on its event thread, and the tests
 * wait for the game's own fields to change.
 */
class Play {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;

    abstract static class Condition {
        abstract boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            Thread.yield();
        }
    }

    /**
     * Runs r on the MIDlet's event thread, between two frames, and waits until it is done. What r
     * throws is thrown here, as it would end MicroEmulator's event thread and so every later test.
     */
    static void onEventThread(final Runnable r) {
        final Object[] outcome = {null};
        Display.getDisplay(BabesShuttleMidlet.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                    outcome[0] = Boolean.TRUE;
                } catch (RuntimeException e) {
                    outcome[0] = e;
                }
            }
        });
        waitFor("the event thread", new Condition() {
            boolean holds() {
                return outcome[0] != null;
            }
        });
        if (outcome[0] instanceof RuntimeException) {
            throw (RuntimeException) outcome[0];
        }
    }

    static void menuKey(final int keyCode) {
        onEventThread(new Runnable() {
            public void run() {
                MenuCanvas menu = BabesShuttleMidlet.menuCanvas;
                menu.keyPressed(keyCode);
                menu.keyReleased(keyCode);
            }
        });
    }

    /** Presses or lets go of a key on the game screen, unless the menu has dropped it since. */
    static void gameKey(final int keyCode, final boolean down) {
        onEventThread(new Runnable() {
            public void run() {
                GameScreen screen = BabesShuttleMidlet.gameScreen;
                if (screen == null) {
                    return;
                } else if (down) {
                    screen.keyPressed(keyCode);
                } else {
                    screen.keyReleased(keyCode);
                }
            }
        });
    }

    /** Presses a key on the game screen and lets go of it. */
    static void pressGameKey(int keyCode) {
        gameKey(keyCode, true);
        gameKey(keyCode, false);
    }

    static void menuState(final int state) {
        waitFor("menu state " + state, new Condition() {
            boolean holds() {
                return MenuCanvas.state == state;
            }
        });
    }

    /** Returns to the main menu from a game (left soft key) or waits for it. */
    static void toMainMenu() {
        if (MenuCanvas.state == MenuCanvas.STATE_EXIT && BabesShuttleMidlet.gameScreen != null) {
            gameKey(LEFT_SOFT, true);
        }
        menuState(MenuCanvas.STATE_MAIN_MENU);
    }

    /** Slides right through the main menu to the item and selects it with fire. */
    static void choose(int menuIndex) {
        for (int i = 0; i < 8 && MenuCanvas.menuIndex != menuIndex; i++) {
            menuKey(RIGHT);
        }
        Assert.assertEquals(menuIndex, MenuCanvas.menuIndex);
        menuKey(FIRE);
    }

    /** Chooses "nova hra" (or "pokracovat") and waits for the game screen to run. */
    static GameScreen startGame(int menuIndex) {
        choose(menuIndex);
        waitFor("the game screen", new Condition() {
            boolean holds() {
                return BabesShuttleMidlet.gameScreen != null && BabesShuttleMidlet.gameScreen.isShown()
                    && GameScreen.lastTickTime > 0;
            }
        });
        return BabesShuttleMidlet.gameScreen;
    }

    /**
     * Makes the arena quiet: no bonus spawns, and only the given enemies stay, standing still at
     * their places (pairs of x and y).
     */
    static void quietArena(final GameScreen screen, final int[] enemyPlaces) {
        onEventThread(new Runnable() {
            public void run() {
                set(screen, "spawnTimer", new Integer(Integer.MAX_VALUE));
                Character[] enemies = (Character[]) get(screen, "enemies");
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].speed = 0;
                    enemies[i].visible = 2 * i < enemyPlaces.length;
                    if (enemies[i].visible) {
                        enemies[i].setPosition(enemyPlaces[2 * i], enemyPlaces[2 * i + 1]);
                    }
                }
            }
        });
    }

    /**
     * Brings the player down to the bottom border (through claimed land after an earlier claim),
     * moves it along the border to x, holds up until the path claims area, and lets go.
     */
    static void claimFrom(final GameScreen screen, final int x) {
        final Territory territory = (Territory) get(screen, "territory");
        final Character player = (Character) get(screen, "player");
        final int before = territory.getFilledArea();
        gameKey(DOWN, true);
        waitFor("the bottom border", new Condition() {
            boolean holds() {
                return player.y == 113;
            }
        });
        gameKey(DOWN, false);
        onEventThread(new Runnable() {
            public void run() {
                player.setPosition(x, 113);
            }
        });
        gameKey(UP, true);
        waitFor("a claimed area", new Condition() {
            boolean holds() {
                return territory.getFilledArea() > before;
            }
        });
        gameKey(UP, false);
    }

    /**
     * Ages the running level clock past its 90 seconds, between two frames, until the life that
     * costs is lost.
     */
    static void timeRunsOut(final int livesLeft) {
        final Runnable age = new Runnable() {
            public void run() {
                if (GameScreen.lastTickTime > 0) {
                    GameScreen.lastTickTime = System.currentTimeMillis() - 100000;
                }
            }
        };
        waitFor("a life lost to the clock", new Condition() {
            boolean holds() {
                if (BabesShuttleMidlet.lives != livesLeft) {
                    onEventThread(age);
                }
                return BabesShuttleMidlet.lives == livesLeft;
            }
        });
    }

    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
