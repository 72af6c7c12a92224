public final class GameLayout {
	public static String appTitle = "BublexMania";
	public static byte[] levelData;
	public static byte[] paletteData;
	public static int[] frameTable;
	public static int[] colorTable;
	public static byte[] tileData;
	public static byte[] mapData;
	public static int[] xTable;
	public static int[] yTable;
	public static int[] angleTable;
	public static int[] scoreTable;
	public static int[] sizeTable;
	public static int[] speedTable;
	public static int gridColumns = 15;
	public static int gridRows = 8;
	public static int gridMargin = 2;
	public static int cellSize = 53;
	public static int boardHeight = 73;
	public static int rowSpacing = 31;
	public static int pixelLimit = 272;
	static final int cellWidth = 8;
	static final int cellHeight = 8;
	static int screenWidth;
	static int screenHeight;
	static int columnCount;
	static int[][] launchSlots;
	private static boolean initialized;

	static final int proportion(int value, int maxValue, int scale) {
		value <<= 8;
		value <<= 8;
		maxValue <<= 8;
		scale <<= 8;
		return (value / maxValue * scale >> 8) >> 8;
	}

	static void initLaunchSlots() {
		if (!initialized) {
			launchSlots[0][0] = screenWidth - GameAssets.slotWidth >> 1;
			launchSlots[1][0] = (screenWidth - GameAssets.slotWidth >> 1) + GameAssets.slotWidth;
			launchSlots[2][0] = (screenWidth - GameAssets.slotWidth >> 1) + (GameAssets.slotWidth << 1);
			launchSlots[3][0] = (screenWidth - GameAssets.slotWidth >> 1) + GameAssets.slotWidth * 3;
			launchSlots[4][0] = (screenWidth - GameAssets.slotWidth >> 1) + (GameAssets.slotWidth << 2);
			launchSlots[0][1] = 0;
			launchSlots[1][1] = 1;
			launchSlots[2][1] = 0;
			launchSlots[3][1] = 1;
			launchSlots[4][1] = 0;
			launchSlots[0][2] = 1;
			launchSlots[1][2] = 0;
			launchSlots[2][2] = 0;
			launchSlots[3][2] = 0;
			launchSlots[4][2] = 0;
			initialized = true;
		}

	}

	public static void markFilled(int bubbleIndex) {
		int last = bubbleIndex / 12;

		for(int i = 0; i <= last; ++i) {
			launchSlots[i][2] = 1;
		}

	}

	static void shiftSlots(int shift) {
		for(int i = 0; i < 5; ++i) {
			launchSlots[i][0] = (screenWidth - GameAssets.slotWidth >> 1) + i * GameAssets.slotWidth - shift * GameAssets.slotWidth;
		}

	}

	static {
		MathUtil.randomIndex(4);
		screenWidth = ScreenSize.width;
		screenHeight = ScreenSize.height;
		columnCount = 7;
		launchSlots = new int[5][3];
		initialized = false;
	}
}
