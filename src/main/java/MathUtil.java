/*
 * Caches images by path and cuts them into sprite frames, and supplies random integers and
 * degree-based sine and cosine scaled by 256. loadSprite goes through loadImage, so each path is
 * read once until clearCache empties the cache.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MathUtil {

    public static Class resourceClass;

    // Internals

    private static final Random random = new Random();
    private static final Hashtable images = new Hashtable();

    static final Image loadImage(String path) {
        Image image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                images.put(path, image);
            } catch (Throwable thrw) {
                // On failure nothing is cached, so null is returned and the next call tries the
                // load again.
                Log.log("loadImage(" + path + ") - exception : " + thrw.toString());
            }
        }
        return image;
    }

    static final Sprite loadSprite(String path, int columns, int rows) {
        Image image = loadImage(path);
        if (image == null) {
            return null;
        }
        // Frame size is the image size divided by the grid, so a 100x40 image with 4 columns and 2
        // rows gives 25x20 frames.
        return new Sprite(image, image.getWidth() / columns, image.getHeight() / rows);
    }

    static final void clearCache() {
        images.clear();
        System.gc();
    }

    /** In [0, n); 0 when n is not positive. */
    static final int random(int n) {
        // Java's remainder takes the sign of nextInt, so abs folds negatives into range: -7 % 5 is
        // -2, giving 2.
        return n <= 0 ? 0 : Math.abs(random.nextInt() % n);
    }

    /** In (-n, n); 0 when n is not positive. */
    static final int randomOffset(int n) {
        return n <= 0 ? 0 : random.nextInt() % n;
    }

    static final void resetRandom() {
        random.setSeed(System.currentTimeMillis());
    }

    /** 256 * sin(deg), degrees. */
    static final int sin(long deg) {
        return (int) (Math.sin(Math.toRadians(deg % 360)) * 256);
    }

    /** 256 * cos(deg), degrees. */
    static final int cos(long deg) {
        return (int) (Math.cos(Math.toRadians(deg % 360)) * 256);
    }
}
