/*
 * Draws and scrolls a horizontal A–Z letter picker whose state is held entirely in static fields.
 * init must run first: it sizes square cells from the font, fills slots with consecutive letter
 * indices and centres the wheel using ScreenSize. Each update call moves the strip by dragStep
 * pixels. Once the strip has moved almost a full cell, update rotates every slot index by one and
 * snaps the offset back to zero. requestStop lets the wheel freeze at the next such cell step, and
 * reset lets it move again.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LetterWheel
{

    private static char letters[] = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 
        'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 
        'U', 'V', 'W', 'X', 'Y', 'Z'
    };
    private static int slots[];
    private static int slotCount;
    private static int originY = 0;
    private static int dragOffset = 0;
    private static int originX = 0;
    private static int markerOffset;
    private static int cellWidth = 30;
    private static int cellHeight = 30;
    private static int dragStep = 3;
    private static int textOffsetX = 0;
    private static int wheelWidth;
    private static boolean stopRequested = false;
    private static boolean stopped = false;
    private static StringBuffer buffer = new StringBuffer();
    private static int textHalfHeight = 0;

    public static void init(int width, Font font)
    {
        cellWidth = font.getHeight() << 1;
        cellHeight = font.getHeight() << 1;
        wheelWidth = width;
        // Four slots beyond those that fit cover the partly visible cells at the edges; e.g. a
        // width of 176 with a 15 px font gives 30 px cells and 176 / 30 + 4 = 9 slots.
        slots = new int[(slotCount = width / cellWidth + 4)];
        int halfCells = (width >> 1) / cellWidth;
        font.stringWidth("W");
        textOffsetX = ScreenSize.width >> 1;
        textOffsetX -= halfCells * cellWidth;
        // The subtraction binds before the shift, so with 30 px cells and a 15 px font this is (30
        // - 15) >> 1 = 7.
        markerOffset = cellHeight - font.getHeight() >> 1;
        textHalfHeight = font.getHeight() >> 1;
        for(int i = 0; i < slotCount; i++)
            slots[i] = i;

        originX = ScreenSize.width - wheelWidth >> 1;
    }

    public static void setOriginY(int y)
    {
        originY = y;
    }

    public static String currentLetter()
    {
        buffer.setLength(0);
        // The letter returned is the one before the middle slot's index, and index 0 wraps to Z
        // (25); with 9 slots, slots[4] = 4 returns D.
        int wrapped = slots[slotCount >> 1];
        if(wrapped - 1 < 0)
            wrapped = 25;
        int centre = slots[slotCount >> 1];
        return buffer.append(letters[centre - 1 >= 0 ? centre - 1 : wrapped]).toString();
    }

    public static void update(boolean increase, boolean decrease)
    {
        if(stopped)
            return;
        if(increase)
            dragOffset += dragStep;
        if(decrease)
            dragOffset -= dragStep;
        // With 30 px cells and dragStep 3 this triggers after ten calls (30 >= 29); pressing both
        // keys in one call leaves the offset unchanged.
        if(Math.abs(dragOffset) >= cellWidth - 1)
        {
            if(dragOffset < 0)
            {
                for(int i = 0; i < slotCount; i++)
                {
                    int next = slots[i];
                    if(++next > 25)
                        next = 0;
                    slots[i] = next;
                }

            }
            if(dragOffset > 0)
            {
                for(int i = 0; i < slotCount; i++)
                {
                    int previous = slots[i];
                    if(--previous < 0)
                        previous = 25;
                    slots[i] = previous;
                }

            }
            dragOffset = 0;
            // A stop takes effect only on a cell boundary, so the wheel halts with dragOffset at
            // zero.
            if(stopRequested)
                stopped = true;
        }
    }

    public static void paint(Graphics g)
    {
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.setColor(0);
        int half = textHalfHeight;
        g.fillTriangle(originX, originY + half, originX + 25, originY, originX + 25, originY + (half << 1));
        g.fillTriangle(originX + wheelWidth, originY + half, (originX + wheelWidth) - 25, originY, (originX + wheelWidth) - 25, originY + (half << 1));
        // Clipping 26 px inside each edge keeps the letters from drawing over the 25 px arrow
        // triangles.
        g.setClip(originX + 26, 0, wheelWidth - 52, ScreenSize.height);
        g.setColor(0);
        for(int i = 0; i < slotCount; i++)
            g.drawString(letters[slots[i]] + "", ((i - 1) * cellWidth + dragOffset + textOffsetX), originY, 0);

        g.setColor(0xff0000);
        int halfWidth = wheelWidth >> 1;
        g.drawRect(originX + halfWidth - (cellWidth - 1 >> 1), originY - markerOffset, cellWidth - 1, cellHeight - 1);
        // A second rectangle, one pixel larger on every side, doubles the marker border.
        g.drawRect(originX + halfWidth - (cellWidth + 1 >> 1), (originY - markerOffset) - 1, cellWidth + 1, cellHeight + 1);
    }

    public static void requestStop()
    {
        stopRequested = true;
    }

    public static void reset()
    {
        stopRequested = false;
        stopped = false;
    }

}
