/**
 * Holds shared layout values and per-figure arrays as static fields, and lays out five
 * world-selection slots. The static initializer copies the screen size from ScreenSize and
 * allocates a 5x3 slot table. initWorldSlots fills that table once. markFilled sets the third
 * column for the slots a level index has reached, and shiftSlots recomputes every slot's x for
 * scrolling. proportion scales an integer ratio in fixed point.
 */
public final class GameLayout {
	public static String appTitle = "BublexMania";
	public static byte[] figureFrames;
	public static byte[] xPositions;
	public static int[] colors;
	public static int[] angles;
	public static byte[] figureColumns;
	public static byte[] figureRows;
	public static int[] yPositions;
	public static int[] carriedPerls;
	public static int[] speeds;
	public static int[] screenX;
	public static int[] wormFrames;
	public static int[] wormFrameSteps;
	public static int levelLabelX = 15;
	public static int levelLabelY = 8;
	public static int arrowGap = 2;
	public static int worldImagesY = 53;
	public static int arrowY = 73;
	public static int holeX = 31;
	public static int holeY = 272;
	static int screenWidth;
	static int screenHeight;
	static int colorCount;
	static int[][] worldSlots;
	private static boolean initialized;

	/**
	 * Computes value*scale/maxValue by shifting value up 16 bits and the others up 8, so the
	 * quotient keeps 8 fractional bits before the final shifts drop them. Example: life 10, max
	 * 14, scale 3 gives 655360/3584 = 182, times 768 = 139776, shifted right 16 gives 2. maxValue
	 * 0 throws ArithmeticException, and value of 32768 or more overflows the first shift.
	 */
	static final int proportion(int value, int maxValue, int scale) {
		value <<= 8;
		value <<= 8;
		maxValue <<= 8;
		scale <<= 8;
		return (value / maxValue * scale >> 8) >> 8;
	}

	static void initWorldSlots() {
		if (!initialized) {
			// Slot 0 is placed so that one menu image is centered on screen, and each later slot
			// sits one image width further right; with width 240 and image 80, x is 80, 160, 240,
			// 320, 400.
			worldSlots[0][0] = screenWidth - GameAssets.menuImage1Width >> 1;
			worldSlots[1][0] = (screenWidth - GameAssets.menuImage1Width >> 1) + GameAssets.menuImage1Width;
			worldSlots[2][0] = (screenWidth - GameAssets.menuImage1Width >> 1) + (GameAssets.menuImage1Width << 1);
			worldSlots[3][0] = (screenWidth - GameAssets.menuImage1Width >> 1) + GameAssets.menuImage1Width * 3;
			worldSlots[4][0] = (screenWidth - GameAssets.menuImage1Width >> 1) + (GameAssets.menuImage1Width << 2);
			worldSlots[0][1] = 0;
			worldSlots[1][1] = 1;
			worldSlots[2][1] = 0;
			worldSlots[3][1] = 1;
			worldSlots[4][1] = 0;
			worldSlots[0][2] = 1;
			worldSlots[1][2] = 0;
			worldSlots[2][2] = 0;
			worldSlots[3][2] = 0;
			worldSlots[4][2] = 0;
			// Because of this guard, later calls change nothing, even if the screen width has
			// changed since.
			initialized = true;
		}

	}

	public static void markFilled(int levelIndex) {
		// Each slot covers 12 levels: levelIndex 25 gives last 2, so slots 0 to 2 are marked.
		// levelIndex must stay below 60, since the table has only five rows.
		int last = levelIndex / 12;

		for(int i = 0; i <= last; ++i) {
			worldSlots[i][2] = 1;
		}

	}

	static void shiftSlots(int shift) {
		for(int i = 0; i < 5; ++i) {
			// Every slot moves left by shift image widths, so shift 1 brings slot 1 to the
			// centered position that slot 0 had.
			worldSlots[i][0] = (screenWidth - GameAssets.menuImage1Width >> 1) + i * GameAssets.menuImage1Width - shift * GameAssets.menuImage1Width;
		}

	}

	static {
		MathUtil.random(4);
		screenWidth = ScreenSize.width;
		screenHeight = ScreenSize.height;
		colorCount = 7;
		worldSlots = new int[5][3];
		initialized = false;
	}
}
