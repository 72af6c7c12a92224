/*
 * Holds the game's images and sprites as static fields, loaded in stages from resource paths and
 * dropped again to free memory. Each load method reads one asset group and derives sizes, frame
 * widths and centering offsets from it. Some derived values depend on earlier stages: the hole
 * offsets in loadWorldImages use the sheet frame size set by loadMenuImages. Most loaders set
 * BubbleGameCanvas.loading while they work and request repaints between loads, and the release
 * methods null their fields and run the garbage collector or clear the MathUtil cache.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

final class GameAssets {

    public static Sprite buttonYellow = null;
    public static Sprite buttonRed = null;
    public static Sprite buttonPink = null;
    public static Sprite buttonGreen = null;
    public static Sprite buttonBlue = null;
    public static Sprite buttonPurple = null;


    public static Sprite trophySprite = null;

    public static Sprite arrowsYellow = null;
    public static Sprite arrowsGreen = null;
    public static Sprite arrowsBlue = null;

    public static int lolWidth;
    public static int trophyWidth;
    public static int trophyHeight;

    public static Sprite awardSprite = null;
    public static int awardWidth;
    public static int awardHeight;

    public static Image electricImage = null;

    public static Sprite pearlSprite = null;
    public static int pearlWidth;
    public static int pearlHalfWidth;

    public static Sprite rockSprite;
    public static Sprite shellSprite;

    public static Sprite pointerSprite = null;
    public static int pointerWidth;
    public static Sprite switchSprite = null;
    public static Sprite pointSprite = null;

    public static Sprite frozenSprite = null;
    public static Sprite bubbleSprite = null;

    public static int frozenOffsetX;
    public static int frozenOffsetY;
    public static int switchOffsetX;
    public static int switchOffsetY;
    public static int rockOffsetX;
    public static int rockOffsetY;

    public static Sprite lolSprite = null;
    public static int lolCellWidth;
    public static int lolHeight;

    public static Sprite wormSprite;
    public static int wormWidth;
    public static int wormHeight;

    public static Image lisImage;

    public static int lisWidth;
    public static int lisHeight;

    public static Image screwImage;
    public static int screwHeight;
    public static int screwWidth;
    /**
     * Number of whole screw-height rows between the board top and the screen bottom, set in
     * loadWorldImages.
     */
    public static int visibleRows;

    public static Image sheetImage;
    /**
     * Width of one of the twelve equal frames across sf.png.
     */
    public static int sheetFrameWidth;
    private static int sheetFrameHeight;

    public static Image nmsyImage;
    public static Image nmsrImage;
    public static int nmsrFrameWidth;

    public static Sprite slotPinkSprite;
    public static Sprite slotBlueSprite;
    public static Sprite slotGreenSprite;
    public static Sprite slotUpSprite;
    public static Sprite swipeSprite;

    public static Sprite sliderSprite;
    public static int sliderWidth;
    public static int sliderHeight;

    public static Image ribbonImage;
    public static Image ringImage;

    public static Image emptyImage = null;

    public static Image squareGreenButtonImage = null;
    public static Image squareFrameButtonImage = null;

    private static Image rotationImage;

    public static Sprite loseFigureSprite;
    public static Image winFigureImage;
    public static int figureWidth;
    public static int figureHeight;
    public static Image logoImage;
    public static int textWidthFactor = 1;


    public static int unusedCountA;
    public static int unusedCountB;
    public static Sprite fnSprite = null;
    public static int fnWidth;
    public static int fnHeight;

    /**
     * Height of sf.png plus 4 pixels, set by loadLevelImages.
     */
    public static int sheetRowHeight;


    private static Sprite arrowSprite = null;
    /**
     * Default row height; loadMenuImages raises it to 45 on a 320-pixel-wide screen.
     */
    public static int listRowHeight = 24;

    private static Sprite starsSprite;

    public static Image selBackImage1;
    public static Image selBackImage2;

    public static Sprite levelsSprite;
    public static int levelsFrameWidth;
    public static int levelsHeight;

    public static Image selectorImage;
    public static int selectorWidth;
    public static int selectorHeight;

    public static Image menuImage1;
    public static Image menuImage2;
    public static Image menuImage3;
    public static Image menuImage4;
    public static Image menuImage5;
    public static int menuImage1Width;

    public static Image sweetImage;

    public static Sprite arrowMenuSprite;
    public static int arrowFrameWidth;

    public static Image menuBackgroundImage;
    public static Image menuForegroundImageA;
    public static Image menuForegroundImageB;
    public static int menuForegroundHeight;

    public static Image shooterImage;
    public static int shooterWidth;
    public static int shooterHeight;

    public static Image hexagonImage;
    public static int hexagonWidth;

    public static Image nb1Image;
    /**
     * Width of one of the twelve equal frames across nb1.png.
     */
    public static int nb1FrameWidth;
    public static int nb1Height;

    public static Image holeImage;
    public static int holeWidth;
    private static int holeHeight;
    /**
     * Shift that centers the hole image on a sheet frame, plus one pixel.
     */
    public static int holeOffsetX;
    public static int holeOffsetY;

    public static Image modeImage;
    public static int modeX;
    public static int bannerX;
    public static int bannerWidth;

    /**
     * A sixth of the pearl sprite height; stays 0 until loadLevelImages runs.
     */
    public static int pearlFrameHeight = 0;
    /**
     * Defaults to 200 and becomes four level frames wide in loadMenuImages.
     */
    public static int scrollTextWidth = 200;
    public static int scrollTextHeight = 100;


    public static Sprite indicatorSprite;
    public static int indicatorWidth;
    public static int indicatorHeight;

    public static int menuX;
    public static int perlHeight;
    public static int c1Height;
    public static Image c1Image;
    public static Image c2Image;
    public static Image bg1Image;
    public static Image bg2Image;

    public static Image cl1Image;
    public static Image cl2Image;
    public static Image cl3Image;

    public static int cloudHeight;
    public static int cloudWidth;

    public static int bg2Width = 0;
    /**
     * A third of the height of bg1.png, rounded down.
     */
    public static int bg1ThirdHeight;


    /**
     * Loads the c1 and c2 images and the three cloud images, then averages the cloud sizes. Any
     * exception is caught and ignored, which skips the remaining steps and leaves
     * BubbleGameCanvas.loading set.
     */
    public static void loadCoreImages() {

        try {
            BubbleGameCanvas.loading = true;
            c1Image = MathUtil.loadImage("/gui/c1.png");
            c2Image = MathUtil.loadImage("/gui/c2.png");
            c1Height = c1Image.getHeight();
            GameMidlet.screen.serviceRepaints();
            cl1Image = MathUtil.loadImage("/gui/cl1.png");
            cl2Image = MathUtil.loadImage("/gui/cl2.png");
            cl3Image = MathUtil.loadImage("/gui/cl3.png");
            GameMidlet.screen.serviceRepaints();

            int cloudWidthA = cl1Image.getWidth();
            int cloudWidthB = cl2Image.getWidth();
            int cloudWidthC = cl3Image.getWidth();
            // Integer average: widths 30, 40 and 52 give 122 / 3 = 40.
            cloudWidth = (cloudWidthA + cloudWidthB + cloudWidthC) / 3;
            int totalHeight = cl1Image.getHeight() + cl2Image.getHeight() + cl3Image.getHeight();
            cloudHeight = totalHeight / 3;
            BubbleGameCanvas.loading = false;
        } catch(Exception ex) {

        }

    }

    /**
     * Drops the images loaded by loadCoreImages; cloudWidth and cloudHeight keep their values, and
     * the bg images are untouched.
     */
    public static void releaseCoreImages() {
        c1Image = null;
        c2Image = null;
        cl1Image = null;
        cl2Image = null;
        cl3Image = null;
        System.gc();
    }

    /**
     * Loads the level-select and menu graphics after setting listRowHeight for 320-wide screens.
     * GameLayout and Level then lay out their slots, but only when every load before them
     * succeeded, because any exception jumps to the empty catch.
     */
    public static void loadMenuImages() {
        if(GameLayout.screenWidth == 0x140) listRowHeight = 45;

        try {

            BubbleGameCanvas.loading = true;

            starsSprite = MathUtil.loadSprite("/gui/stars.png", 0x2, 0x1);

            int starWidth = starsSprite.getWidth();
            int starHeight = starsSprite.getHeight();

            GameMidlet.screen.serviceRepaints();

            arrowSprite = MathUtil.loadSprite("/gui/arrow.png", 0x2, 0x1);

            int arrowWidth = arrowSprite.getWidth();
            int arrowHeight = arrowSprite.getHeight();
            GameMidlet.screen.serviceRepaints();
            selBackImage1 = MathUtil.loadImage("/gui/selBack1.png");
            selBackImage2 = MathUtil.loadImage("/gui/selBack2.png");
            GameMidlet.screen.serviceRepaints();
            levelsSprite = MathUtil.loadSprite("/gui/levels.png", 0x6, 0x1);
            levelsFrameWidth = levelsSprite.getWidth();
            levelsHeight = levelsSprite.getHeight();
            GameMidlet.screen.serviceRepaints();
            selectorImage = MathUtil.loadImage("/gui/selector.png");
            selectorWidth = selectorImage.getWidth();
            selectorHeight = selectorImage.getHeight();
            GameMidlet.screen.serviceRepaints();
            menuImage1 = MathUtil.loadImage("/gui/m1.png");
            menuImage2 = MathUtil.loadImage("/gui/m2.png");
            menuImage3 = MathUtil.loadImage("/gui/m3.png");
            menuImage4 = MathUtil.loadImage("/gui/m4.png");
            menuImage5 = MathUtil.loadImage("/gui/m5.png");

            GameMidlet.screen.serviceRepaints();
            menuImage1Width = menuImage1.getWidth();
            int menuImage1Height = menuImage1.getHeight();
            sweetImage = MathUtil.loadImage("/gui/sweet.png");
            int sweetImageWidth = sweetImage.getWidth();
            int sweetImageHeight = sweetImage.getHeight();
            GameMidlet.screen.serviceRepaints();

            arrowMenuSprite = MathUtil.loadSprite("/gui/arr.png", 0x2, 0x2);

            arrowFrameWidth = arrowMenuSprite.getWidth();

            int arrowFrameHeight = arrowMenuSprite.getHeight();

            sheetImage = MathUtil.loadImage("/gui/sf.png");
            // sf.png holds twelve frames side by side, so a 240-pixel-wide sheet gives 20-pixel
            // frames. loadWorldImages later needs sheetFrameWidth and sheetFrameHeight for the
            // hole offsets.
            sheetFrameWidth = sheetImage.getWidth() / 0xc;
            sheetFrameHeight = sheetImage.getHeight();

            GameMidlet.screen.serviceRepaints();

            // Room for four level frames side by side.
            scrollTextWidth = levelsFrameWidth * 0x4;

            GameMidlet.screen.serviceRepaints();

            GameLayout.initWorldSlots();
            Level.layoutGrid();

            BubbleGameCanvas.loading = false;
        } catch(Exception ex) {

        }

    }

    /**
     * Frees the menu images; sheetImage and all derived sizes stay set.
     */
    public static void releaseMenuImages() {
        starsSprite = null;
        arrowSprite = null;
        selBackImage1 = null;
        selBackImage2 = null;
        levelsSprite = null;
        selectorImage = null;

        menuImage1 = null;
        menuImage2 = null;
        menuImage3 = null;
        menuImage4 = null;
        menuImage5 = null;

        sweetImage = null;
        arrowMenuSprite = null;

        System.gc();


    }


    /**
     * Loads the menu background and a foreground pair for world 0 to 4, plus extras for some
     * worlds: a shooter for world 1, lis and screw images for worlds 2 and 3, a mode image for
     * worlds 3 and 4, and a hexagon for world 4. There is no catch, so load failures propagate to
     * the caller.
     */
    public static void loadWorldImages(int world) {

        // Cleared first so only worlds 3 and 4 end up with a mode image and only world 4 with a
        // hexagon. lisImage and screwImage are not cleared, so they remain from an earlier world 2
        // or 3.
        modeImage = null;
        hexagonImage = null;

        if(world == 0x0) {
            menuBackgroundImage = MathUtil.loadImage("/gui/mbg1.png");
            menuForegroundImageA = MathUtil.loadImage("/gui/mfg1a.png");
            menuForegroundImageB = MathUtil.loadImage("/gui/mfg1b.png");

            shooterImage = null;

        } else if(world == 0x1) {
            menuBackgroundImage = MathUtil.loadImage("/gui/mbg1.png");
            menuForegroundImageA = MathUtil.loadImage("/gui/mfg2a.png");
            menuForegroundImageB = MathUtil.loadImage("/gui/mfg2b.png");
            shooterImage = MathUtil.loadImage("/gui/shooter.png");

        } else if(world == 0x2) {
            menuBackgroundImage = MathUtil.loadImage("/gui/mbg1.png");
            menuForegroundImageA = MathUtil.loadImage("/gui/mfg3a.png");
            menuForegroundImageB = MathUtil.loadImage("/gui/mfg3b.png");
            shooterImage = null;

            lisImage = MathUtil.loadImage("/obj/lis.png");
            screwImage = MathUtil.loadImage("/obj/screw.png");
        } else if(world == 0x3) {
            menuBackgroundImage = MathUtil.loadImage("/gui/mbg1.png");
            menuForegroundImageA = MathUtil.loadImage("/gui/mfg4a.png");
            menuForegroundImageB = MathUtil.loadImage("/gui/mfg4b.png");
            shooterImage = null;

            lisImage = MathUtil.loadImage("/obj/lis.png");
            screwImage = MathUtil.loadImage("/obj/screw.png");

            modeImage = MathUtil.loadImage("/gui/mode.png");
            // The shift binds looser than the minus, so this is (screenWidth - imageWidth) / 2,
            // which centers the image: a 240 screen and a 100 image give 70.
            modeX = GameLayout.screenWidth - modeImage.getWidth() >> 0x1;

        } else if(world == 0x4) {
            menuBackgroundImage = MathUtil.loadImage("/gui/mbg1.png");
            menuForegroundImageA = MathUtil.loadImage("/gui/mfg5a.png");
            menuForegroundImageB = MathUtil.loadImage("/gui/mfg5b.png");

            shooterImage = null;

            modeImage = MathUtil.loadImage("/gui/mode2.png");
            modeX = GameLayout.screenWidth - modeImage.getWidth() >> 0x1;

            hexagonImage = MathUtil.loadImage("/gui/hexagon.png");
            hexagonWidth = hexagonImage.getWidth();
            int hexagonHeight = hexagonImage.getHeight();
        }

        if(shooterImage != null) {
            shooterWidth = shooterImage.getWidth();
            shooterHeight = shooterImage.getHeight();
        }

        // Runs whenever lisImage is non-null, which includes later worlds once world 2 or 3 has
        // loaded it. visibleRows counts whole screw heights below the board top, e.g. (320 - 40) /
        // 25 = 11.
        if(lisImage != null) {
            lisWidth = lisImage.getWidth();
            lisHeight = lisImage.getHeight();
            screwHeight = screwImage.getHeight();
            screwWidth = screwImage.getWidth();
            visibleRows =
                    (GameLayout.screenHeight - BubbleGameCanvas.profile.arena.boardTop) / screwHeight;
        }
        menuForegroundImageA.getWidth();

        holeImage = MathUtil.loadImage("/gui/hole.png");
        holeWidth = holeImage.getWidth();
        holeHeight = holeImage.getHeight();
        // Centers the hole on a sheet frame and then adds one: a 30-wide hole over a 20-pixel
        // frame gives 5 + 1 = 6. This needs sheetFrameWidth and sheetFrameHeight from
        // loadMenuImages.
        holeOffsetX = holeWidth - sheetFrameWidth >> 0x1;
        holeOffsetX++;

        holeOffsetY = holeHeight - sheetFrameHeight >> 0x1;
        holeOffsetY++;


        // Centers the first foreground image horizontally; for a world outside 0 to 4 no branch
        // runs, so it uses whatever the previous call left.
        menuX = GameLayout.screenWidth - menuForegroundImageA.getWidth() >> 0x1;

    }

    public static void loadSliderImages() {
        sliderSprite = MathUtil.loadSprite("/gui/sl.png", 0x4, 0x1);
        sliderWidth = sliderSprite.getWidth();
        sliderHeight = sliderSprite.getHeight();
    }


    public static void loadRotationImage() {

        rotationImage = MathUtil.loadImage("/gui/rotation.png");

        if(rotationImage != null) {
            int rotationImageHeight = rotationImage.getHeight();
        }
        if(rotationImage != null) {
            int rotationImageWidth = rotationImage.getWidth();
        }

    }


    /**
     * Startup loader. It reads the middle pixel column of btny.png, loads the buttons, trophy,
     * arrows, backgrounds and key icons, and runs loadCoreImages and loadMenuImages. The nested
     * loaders clear BubbleGameCanvas.loading on their way out, so the flag reads false between
     * loadCoreImages returning and loadMenuImages starting.
     */
    public static void loadInitialImages() {

        Log.log("initLoad - in()");
        btnyImage = MathUtil.loadImage("/gui/btny.png");
        btnyPixels = new int[btnyImage.getHeight()];
        // With scan length 1 and a one-pixel-wide region, getRGB fills one int per row, top to
        // bottom, from column width / 2.
        btnyImage.getRGB(btnyPixels, 0, 1, btnyImage.getWidth() >> 0x1, 0, 1, btnyImage.getHeight());
        btnyImage.getHeight();

        try {

            BubbleGameCanvas.loading = true;

            GameMidlet.screen.requestRepaint();

            if(emptyImage == null) {

                String type = "/s.png";

                int backTypeIndex1 = type.compareTo("/b1.png");
                int backTypeIndex2 = type.compareTo("/b2.png");
                int backTypeIndex3 = type.compareTo("/b3.png");
                int backTypeIndex4 = type.compareTo("/b4.png");
                int backTypeIndex5 = type.compareTo("/b5.png");

                GameMidlet.screen.requestRepaint();
            }
            buttonYellow = MathUtil.loadSprite("/gui/btny.png", 3, 3);
            buttonRed = MathUtil.loadSprite("/gui/btnr.png", 3, 3);
            GameMidlet.screen.requestRepaint();
            buttonPink = MathUtil.loadSprite("/gui/btnp.png", 3, 3);
            buttonGreen = MathUtil.loadSprite("/gui/btng.png", 3, 3);

            GameMidlet.screen.requestRepaint();
            buttonBlue = MathUtil.loadSprite("/gui/btnb.png", 3, 3);
            buttonPurple = MathUtil.loadSprite("/gui/btnpu.png", 3, 3);

            GameMidlet.screen.requestRepaint();
            trophySprite = MathUtil.loadSprite("/gui/trphs.png", 0xc, 0x1);
            trophyWidth = trophySprite.getWidth();
            trophyHeight = trophySprite.getHeight();
            GameMidlet.screen.requestRepaint();
            squareGreenButtonImage = MathUtil.loadImage("/gui/btnsqrgr.png");

            int buttonGreenHeight = buttonGreen.getHeight();

            arrowsYellow = MathUtil.loadSprite("/gui/sarwsy.png", 0x1, 0x2);
            GameAssets.arrowsBlue = MathUtil.loadSprite("/gui/sarwsb.png", 0x1, 0x2);
            GameAssets.arrowsGreen = MathUtil.loadSprite("/gui/sarwsg.png", 0x2, 0x1);

            GameMidlet.screen.requestRepaint();
            bubbleSprite = MathUtil.loadSprite("/obj/bub.png", 0x3, 0x1);

            pointerSprite = MathUtil.loadSprite("/obj/ptr.png", 0x9, 0x1);
            bg1Image = MathUtil.loadImage("/gui/bg1.png");
            bg2Image = MathUtil.loadImage("/gui/bg2.png");
            loadCoreImages();

            // Read after loadCoreImages returns; a 100-pixel-high bg1 gives a bg1ThirdHeight of
            // 33.
            bg2Width = bg2Image.getWidth();
            bg1ThirdHeight = bg1Image.getHeight() / 3;

            awardSprite = MathUtil.loadSprite("/gui/award.png", 0x3, 0x2);
            awardWidth = awardSprite.getWidth();
            awardHeight = awardSprite.getHeight();
            squareFrameButtonImage = MathUtil.loadImage("/gui/btnsqrfr.png");
            GameMidlet.screen.requestRepaint();

            fnSprite = MathUtil.loadSprite("/gui/fn.png", 0x6, 0x1);

            // These fall back to zero when loadSprite returned null.
            fnWidth = fnSprite == null ? 0 : fnSprite.getWidth();
            fnHeight = fnSprite == null ? 0 : fnSprite.getHeight();

            loadMenuImages();

            GameMidlet.screen.requestRepaint();
            BubbleGameCanvas.loading = false;
            GameMidlet.screen.requestRepaint();
        } catch(Exception ex) {

        }

        Log.log("initLoad - out()");

    }


    /**
     * Paints the given frame of fnSprite in the bottom-right corner with a 2-pixel margin, clipped
     * to its box. The narrowed clip is left in place on return.
     */
    static void drawRightKeyIcon(int frame, Graphics g) {
        g.setClip(GameLayout.screenWidth - fnWidth - 2, GameLayout.screenHeight - fnHeight - 2,
                fnWidth + 2, fnHeight + 2);

        fnSprite.setFrame(frame);

        fnSprite.setPosition(GameLayout.screenWidth - fnWidth - 2, GameLayout.screenHeight -
                fnHeight - 2);

        fnSprite.paint(g);
    }


    /**
     * Does the same for the bottom-left corner, painting frame 2 rotated by 90 degrees.
     */
    static void drawRotatedLeftKeyIcon(Graphics g) {

        g.setClip(2, GameLayout.screenHeight - fnHeight - 2,
                fnWidth + 2, fnHeight + 2);


        fnSprite.setTransform(Sprite.TRANS_ROT90);
        fnSprite.setFrame(0x2);
        fnSprite.setPosition(2, GameLayout.screenHeight - fnHeight - 2);
        fnSprite.paint(g);
        // fnSprite is shared with drawRightKeyIcon, so the transform is reset to keep later draws
        // unrotated.
        fnSprite.setTransform(Sprite.TRANS_NONE);
    }


    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Loads what a level needs: pearls, obstacles, pointer, slots, number strips, figures and the
     * first menu background set. It then derives sizes and centering offsets. With no catch, any
     * exception propagates and leaves BubbleGameCanvas.loading set.
     */
    public static void loadLevelImages() {

        System.out.println("load 1");

        BubbleGameCanvas.loading = true;

        GameMidlet.screen.requestRepaint();
        pearlSprite = MathUtil.loadSprite("/obj/perls.png", 0x11, 0x1);
        electricImage = MathUtil.loadImage("/obj/electric.png");

        indicatorSprite = MathUtil.loadSprite("/gui/indicator.png", 0x2, 0x1);
        if(indicatorSprite != null) {
            indicatorWidth = indicatorSprite.getWidth();
            indicatorHeight = indicatorSprite.getHeight();
        }

        pearlWidth = pearlSprite.getWidth();
        pearlHalfWidth = pearlWidth / 0x2;

        System.out.println("load 2");

        perlHeight = pearlSprite.getHeight();
        // A sixth of the pearl sprite height: 96 gives 16.
        pearlFrameHeight = perlHeight / 0x6;

        rockSprite = MathUtil.loadSprite("/obj/rock.png", 0x3, 0x1);
        shellSprite = MathUtil.loadSprite("/obj/shell.png", 0x2, 0x1);
        pointerSprite = MathUtil.loadSprite("/obj/ptr.png", 0x9, 0x1);
        switchSprite = MathUtil.loadSprite("/obj/sw.png", 0x3, 0x1);
        pointSprite = MathUtil.loadSprite("/obj/pt.png", 0x3, 0x1);
        frozenSprite = MathUtil.loadSprite("/obj/frozen.png", 0x5, 0x1);

        // Frozen and rock offsets measure how far the larger sprite overhangs the pearl on each
        // side, so 24 over 16 gives 4. The switch offsets subtract the other way and measure how
        // far the switch sits inside the pearl.
        frozenOffsetX = frozenSprite.getWidth() - pearlWidth >> 0x1;
        frozenOffsetY = frozenSprite.getHeight() - perlHeight >> 0x1;

        switchOffsetX = pearlSprite.getWidth() - switchSprite.getWidth() >> 0x1;
        switchOffsetY = pearlSprite.getHeight() - switchSprite.getHeight() >> 0x1;

        rockOffsetX = rockSprite.getWidth() - pearlSprite.getWidth() >> 0x1;
        rockOffsetY = rockSprite.getHeight() - pearlSprite.getHeight() >> 0x1;

        System.out.println("load 3");

        GameMidlet.screen.requestRepaint();
        bubbleSprite = MathUtil.loadSprite("/obj/bub.png", 0x3, 0x1);

        MathUtil.loadSprite("/obj/pcsr.png", 0x4, 0x1);
        MathUtil.loadSprite("/obj/pcss.png", 0x4, 0x1);

        GameMidlet.screen.requestRepaint();

        lolSprite = MathUtil.loadSprite("/fig/lol.png", 0x6, 0x1);
        lolWidth = lolSprite.getWidth();
        lolSprite.getHeight();

        GameMidlet.screen.requestRepaint();

        GameMidlet.screen.requestRepaint();
        System.out.println("load 5");


        GameMidlet.screen.requestRepaint();
        sheetImage = MathUtil.loadImage("/gui/sf.png");
        // Row pitch of the sheet, with a 4-pixel gap.
        sheetRowHeight = sheetImage.getHeight() + 0x4;

        nmsrImage = MathUtil.loadImage("/gui/nmsr.png");
        nmsyImage = MathUtil.loadImage("/gui/nmsy.png");

        // nmsr.png holds eleven equal frames and nb1.png twelve.
        nmsrFrameWidth = nmsrImage.getWidth() / 0xb;

        nb1Image = MathUtil.loadImage("/gui/nb1.png");
        nb1FrameWidth = nb1Image.getWidth() / 0xc;
        nb1Height = nb1Image.getHeight();

        System.out.println("load 6");

        int nmsyWidth = nmsyImage.getWidth();
        int nmsyHeight = nmsyImage.getHeight();

        GameMidlet.screen.requestRepaint();

        slotPinkSprite = MathUtil.loadSprite("/gui/slp.png", 0x7, 0x1);
        slotBlueSprite = MathUtil.loadSprite("/gui/slb.png", 0x9, 0x1);
        slotGreenSprite = MathUtil.loadSprite("/gui/sln.png", 0x4, 0x1);
        slotUpSprite = MathUtil.loadSprite("/gui/sllu.png", 0x7, 0x1);

        swipeSprite = MathUtil.loadSprite("/gui/ss.png", 0x2, 0x1);

        GameMidlet.screen.requestRepaint();
        pointerWidth = pointerSprite.getWidth();

        int bubleWidth = bubbleSprite.getWidth();
        int bubleHeight = bubbleSprite.getHeight();

        GameMidlet.screen.requestRepaint();

        lolCellWidth = lolSprite.getWidth();
        lolHeight = lolSprite.getHeight();

        GameMidlet.screen.requestRepaint();
        menuBackgroundImage = MathUtil.loadImage("/gui/mbg1.png");
        menuForegroundImageA = MathUtil.loadImage("/gui/mfg1a.png");
        menuForegroundImageB = MathUtil.loadImage("/gui/mfg1b.png");
        menuForegroundHeight = menuForegroundImageA.getHeight();

        wormSprite = MathUtil.loadSprite("/fig/worm.png", 0x4, 0x1);
        wormWidth = wormSprite.getWidth();
        wormHeight = wormSprite.getHeight();

        System.out.println("load 10");

        BubbleGameCanvas.loading = false;


        // A banner eleven pearls wide, centered: a 16-pixel pearl and a 240 screen give width 176
        // and x (240 - 176) >> 1 = 32.
        bannerWidth = pearlWidth * 0xb;
        bannerX = GameLayout.screenWidth - bannerWidth >> 0x1;

        GameMidlet.screen.requestRepaint();
    }


    /**
     * Drops the level sprites and clears the MathUtil cache.
     */
    public static void releaseLevelImages() {

        System.out.println("release levelu ------------------------------------>");

        pearlSprite = null;
        rockSprite = null;
        shellSprite = null;
        pointerSprite = null;
        switchSprite = null;
        pointSprite = null;
        frozenSprite = null;
        bubbleSprite = null;
        lolSprite = null;
        sheetImage = null;
        slotPinkSprite = null;
        slotBlueSprite = null;
        slotGreenSprite = null;
        swipeSprite = null;

        MathUtil.clearCache();

    }

    /**
     * Loads effect and decoration images with the loading flag set; only ribbon and ring are kept
     * in fields.
     */
    public static void loadEffectImages() {

        BubbleGameCanvas.loading = true;
        GameMidlet.screen.requestRepaint();

        MathUtil.loadImage("/fig/e_sas.png");
        MathUtil.loadImage("/fig/e_oct.png");
        GameMidlet.screen.requestRepaint();

        MathUtil.loadImage("/fig/e_star.png");
        ribbonImage = MathUtil.loadImage("/obj/ribbon.png");
        GameMidlet.screen.requestRepaint();

        ringImage = MathUtil.loadImage("/obj/ring.png");
        BubbleGameCanvas.loading = false;

        GameMidlet.screen.requestRepaint();

    }

    /**
     * Kept from loadInitialImages along with btnyPixels, which holds one ARGB value per row of the
     * image's middle column.
     */
    private static Image btnyImage;

    private static int[] btnyPixels;

    /**
     * Builds the shared font with letter spacing 1 over the GlyphTables arrays, which BitmapFont
     * sorts in place, so a later call finds them already ordered. On failure the exception is
     * logged and BubbleGameCanvas.font keeps its old value.
     */
    public static void createFont() {
        try {
            BubbleGameCanvas.font = new BitmapFont(MathUtil.loadImage("/font/fnt.png"), GlyphTables.charCodes, GlyphTables.charOffsets, GlyphTables.charWidths, 1, false);
        } catch(Exception ex) {
            Log.log("font Exception: " + ex.toString());
        }
    }


}
