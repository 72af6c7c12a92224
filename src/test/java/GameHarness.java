import static org.junit.Assert.assertEquals;

/** Starts GameMidlet headless in this JVM (MicroEmulator) and feeds it keys. */
final class GameHarness {

    /**
     * Key codes handed straight to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Starts the game afresh and waits for the language menu: a new canvas, Level and settings read back
     * from the record stores, which the emulator keeps while its MIDlet lives (a quit ends them).
     */
    static void start() {
        if (GameMidlet.screen != null) {
            // Dropping gameThread ends the old loop; the pause gives it time to notice before a
            // new canvas starts.
            GameMidlet.screen.gameThread = null; // ends the previous canvas's loop
            sleep(100);
        }
        GameMidlet.screen = null;
        // While the MIDlet still has its context it is restarted in place, keeping its record
        // stores; otherwise the emulator boots headless with a 240 by 320 screen.
        if (GameMidlet.instance != null && org.microemu.MIDletBridge.getMIDletContext(GameMidlet.instance) != null) {
            GameMidlet.texts = new TextResources(); // as the MIDlet's constructor does
            GameMidlet.instance.startApp();
        } else {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet"});
        }
        // Screen 33 is the language menu.
        waitFor(33);
    }

    /** Starts the MIDlet and goes through the language menu (ENGLISH), the logo and the music question. */
    static void toMainMenu() {
        start();
        press(FIRE);
        waitFor(2);
        press(SOFT_RIGHT);
        waitFor(3);
    }

    /** From a fresh start, through the game menu and the map, into story level index (opened for the test). */
    static Level playStoryLevel(int index) {
        toMainMenu();
        choose(0, 35);
        choose(0, 11);
        Level level = BubbleGameCanvas.profile;
        ((int[]) get(Level.class, null, "levelOpen"))[index] = 1;
        // The map holds 12 levels per chapter in rows of 4: index 17 gives chapter 1, row 1,
        // column 1.
        level.chapter = level.lastChapter = index / 12;
        level.mapRow = index % 12 / 4;
        level.mapColumn = index % 4;
        press(FIRE);
        toPlay();
        return level;
    }

    /** Through the level's texts (14, 36, 40) into play, until the shooter holds a perl. */
    static void toPlay() {
        for (long end = System.currentTimeMillis() + 20000; BubbleGameCanvas.screenState != 20 && System.currentTimeMillis() < end; sleep(100)) {
            // FIRE goes only once a slide-in is over, and never on screen 15.
            if (GameMidlet.screen.slidePhase == 0 && BubbleGameCanvas.screenState != 15) {
                press(FIRE);
            }
        }
        waitFor(20);
        while (BubbleGameCanvas.profile.hero.bubbleColor == -1979) {
            sleep(20);
        }
    }

    /** Waits for the win screen, closing any trophy notice on the way. */
    static void waitForWin() {
        for (long end = System.currentTimeMillis() + 20000; BubbleGameCanvas.screenState != 21 && System.currentTimeMillis() < end; sleep(100)) {
            closeNotice();
        }
        waitFor(21);
    }

    /** Closes the trophy notice (24) if it shows: the game waits behind it. */
    private static void closeNotice() {
        if (BubbleGameCanvas.screenState == 24 && GameMidlet.screen.slidePhase == 0) {
            press(SOFT_RIGHT);
        }
    }

    /** Empties the board, then puts perls: row, column, value, ... */
    static void setBoard(int... cells) {
        PerlBoard board = BubbleGameCanvas.profile.arena;
        // The board is cleared first, so only the given triples of row, column and value remain.
        IntArrays.clear((int[]) get(PerlBoard.class, board, "cells"));
        for (int i = 0; i < cells.length; i += 3) {
            board.setCell(cells[i], cells[i + 1], cells[i + 2]);
        }
    }

    /** Shoots the given perl at the angle (90 = straight up) with the fire key, and waits for it to land. */
    static void shoot(int perl, int angle) {
        Player2 hero = BubbleGameCanvas.profile.hero;
        // Waits until the shooter holds a perl and is at rest.
        while (hero.bubbleColor == -1979 || hero.phase != 0) {
            sleep(20);
        }
        // The perl and angle are set directly instead of being chosen with keys.
        hero.bubbleColor = perl;
        hero.angle = angle;
        hold(FIRE, 100);
        for (long end = System.currentTimeMillis() + 3000; hero.phase == 0 && System.currentTimeMillis() < end; ) {
            sleep(20); // the shooter's recoil, then the launch
        }
        while (hero.phase != 0) {
            closeNotice(); // a trophy earned a moment ago halts the flight until its notice is closed
            sleep(20);
        }
        sleep(200);
    }

    /** Moves the cursor down the menu, picks the entry with fire and waits for the screen it opens. */
    static void choose(int downs, int screenState) {
        for (int i = 0; i < downs; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(screenState);
    }

    /** Answers the yes / no dialog (23) with yes (F1) and waits for the screen that follows. */
    static void confirm(int screenState) {
        press(SOFT_LEFT);
        waitFor(screenState);
    }

    static void hold(int keyCode, long ms) {
        GameMidlet.screen.keyPressed(keyCode);
        sleep(ms);
        GameMidlet.screen.keyReleased(keyCode);
        sleep(60);
    }

    static void press(int keyCode) {
        GameMidlet.screen.keyPressed(keyCode);
        GameMidlet.screen.keyReleased(keyCode);
        sleep(60);
    }

    /** Waits until the canvas shows the screen and its slide-in is over. */
    static void waitFor(int screenState) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The slide-in must also be over, and the extra 100 ms lets the screen settle before
            // keys are sent.
            if (BubbleGameCanvas.screenState == screenState && GameMidlet.screen.slidePhase == 0) {
                sleep(100);
                return;
            }
            sleep(20);
        }
        // Reached only after 20 seconds, failing with the expected and the actual screen.
        assertEquals("screen", screenState, BubbleGameCanvas.screenState);
    }

    /** A private field of the canvas. */
    static Object field(String name) {
        return get(BubbleGameCanvas.class, GameMidlet.screen, name);
    }

    static void set(Class type, Object owner, String name, Object value) {
        try {
            declared(type, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Class type, Object owner, String name) {
        try {
            return declared(type, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static java.lang.reflect.Field declared(Class type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        // Needed for private fields; a static field takes a null owner.
        field.setAccessible(true);
        return field;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
