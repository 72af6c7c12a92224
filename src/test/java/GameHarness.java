import static org.junit.Assert.assertEquals;

/** Starts GameMidlet headless in this JVM (MicroEmulator) and feeds it keys. */
final class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet afresh (record stores are kept) and waits for the language menu. */
    static void start() {
        if (GameMidlet.screen != null) {
            setField("gameThread", null); // ends the previous canvas's loop
            sleep(100);
        }
        GameMidlet.screen = null;
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet"});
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

    static void press(int keyCode) {
        GameMidlet.screen.keyPressed(keyCode);
        GameMidlet.screen.keyReleased(keyCode);
        sleep(60);
    }

    /** Waits until the canvas shows the screen and its slide-in is over. */
    static void waitFor(int screenState) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (BubbleGameCanvas.screenState == screenState && GameMidlet.screen.slidePhase == 0) {
                sleep(100);
                return;
            }
            sleep(20);
        }
        assertEquals("screen", screenState, BubbleGameCanvas.screenState);
    }

    /** A private field of the canvas. */
    static Object field(String name) {
        try {
            return declared(name).get(GameMidlet.screen);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void setField(String name, Object value) {
        try {
            declared(name).set(GameMidlet.screen, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static java.lang.reflect.Field declared(String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = BubbleGameCanvas.class.getDeclaredField(name);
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
