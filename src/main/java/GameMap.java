/*
 * Holds a tile map in static arrays and draws it through a wrapping off-screen buffer the size of
 * the 240x320 screen plus one tile on each side. loadMap reads the map grid and takes its tileset
 * from GameCanvas.mapImage, which must already be set. createBuffers sizes the buffers from the
 * current tileWidth. Each updateView redraws only the tile columns and rows that scrolled into
 * view, remembering the buffered range in startCol..endRow, then copies the buffer to
 * GameCanvas.screenGraphics. getTileKind turns the per-tile kind and flag bytes into a small code.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameMap
{

    public GameMap()
    {
    }

    /**
     * Buffer width is 240 plus two tiles and height is 320 plus two tiles, both computed from
     * tileWidth, so 16-pixel tiles give 272x352.
     */
    public static void createBuffers(int i, int j)
    {
        try
        {
            tileBuffer = Image.createImage(tileWidth, tileWidth);
            tileBufferGraphics = tileBuffer.getGraphics();
            viewWidth = 240 + tileWidth * 2;
            viewHeight = 320 + tileWidth * 2;
            viewImage = Image.createImage(viewWidth, viewHeight);
            viewGraphics = viewImage.getGraphics();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("Map.getMapInstance error!");
        }
    }

    /**
     * tileWidth and tileHeight become 0, so loadMap must run again before updateView, which
     * divides by them, or before createBuffers, which sizes images from tileWidth.
     */
    public static void reset()
    {
        mapWidth = 0;
        mapHeight = 0;
        tileHeight = 0;
        tileWidth = 0;
        tileIndices = null;
        tileFlags = null;
        tileKinds = null;
        tilesPerRow = 0;
        mapPath = "";
        name = "";
        System.gc();
    }

    /**
     * Stream layout is height and width as shorts, tile height and width as bytes, then
     * height*width shorts of tile indices, followed by the same count of flag bytes and of kind
     * bytes, all in row-major order. Returns true on success. Any exception, including a missing
     * resource, returns false and can leave the fields partly updated.
     */
    public static boolean loadMap(String s, boolean flag)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
            mapHeight = datainputstream.readShort();
            mapWidth = datainputstream.readShort();
            tileHeight = datainputstream.readByte();
            tileWidth = datainputstream.readByte();
            int count = mapHeight * mapWidth;
            tileIndices = new short[count];
            tileFlags = new byte[count];
            tileKinds = new byte[count];
            for(int index = 0; index < count; index++)
                tileIndices[index] = datainputstream.readShort();

            datainputstream.readFully(tileFlags);
            datainputstream.readFully(tileKinds);
            tileset = null;
            System.gc();
            // The tileset is not read from the stream, so GameCanvas.mapImage must already hold
            // this map's image.
            tileset = GameCanvas.mapImage;
            mapPath = s;
            // Used by drawTiles to turn a tile index into tileset coordinates: a 128-pixel-wide
            // tileset with 16-pixel tiles gives 8.
            tilesPerRow = tileset.getWidth() / tileWidth;
            datainputstream.close();
            datainputstream = null;
            flag = true;
            System.gc();
        }
        catch(Exception exception)
        {
            flag = false;
            exception.printStackTrace();
            System.out.println("Map.loadingMapFromNewData error!");
        }
        return flag;
    }

    // Draws newly exposed tiles into the wrapping view buffer, then copies the
    // visible 240x320 area to the screen in up to four pieces.
    public static void updateView(int x, int y)
    {
        // The range spans one tile more than the screen. With 16-pixel tiles and x=40 it covers
        // columns 2..18, which is 17 columns or 272 pixels, exactly viewWidth.
        int firstCol = x / tileWidth;
        int lastCol = firstCol + 240 / tileWidth + 1;
        int firstRow = y / tileHeight;
        int lastRow = firstRow + 320 / tileHeight + 1;
        // A full redraw fills the whole buffer and records the range it now holds.
        if(fullRedraw)
        {
            fullRedraw = false;
            drawTiles(viewGraphics, firstCol, firstRow, lastCol, lastRow, true);
            startCol = firstCol;
            endCol = lastCol;
            startRow = firstRow;
            endRow = lastRow;
        }
        // After a scroll only the newly exposed strip is drawn. Moving right draws the columns
        // past the old endCol, and moving left draws the columns before the old startCol. Older
        // tiles stay where they are in the wrapped buffer.
        if(startCol != firstCol)
        {
            if(startCol < firstCol)
            {
                drawTiles(viewGraphics, endCol + 1, firstRow, lastCol, lastRow, true);
                startCol = firstCol;
                endCol = lastCol;
            } else
            {
                drawTiles(viewGraphics, firstCol, firstRow, startCol - 1, lastRow, true);
                startCol = firstCol;
                endCol = lastCol;
            }
        }
        // Rows follow the same rule, drawing only the rows that just came into view.
        if(startRow != firstRow)
            if(startRow < firstRow)
            {
                drawTiles(viewGraphics, firstCol, endRow + 1, lastCol, lastRow, true);
                startRow = firstRow;
                endRow = lastRow;
            } else
            {
                drawTiles(viewGraphics, firstCol, firstRow, lastCol, startRow - 1, true);
                startRow = firstRow;
                endRow = lastRow;
            }
        // These are the screen's origin and far edge in buffer coordinates. When the far edge
        // wraps to a value not larger than the origin, the view straddles the buffer edge on that
        // axis.
        int srcX = x % viewWidth;
        int srcY = y % viewHeight;
        int wrapX = (x + 240) % viewWidth;
        int wrapY = (y + 320) % viewHeight;
        if(wrapX > srcX)
        {
            if(wrapY > srcY)
            {
                copyViewport(true, srcX, srcY, 240, 320, 0, 0);
            } else
            {
                copyViewport(true, srcX, srcY, 240, 320 - wrapY, 0, 0);
                copyViewport(true, srcX, 0, 240, wrapY, 0, 320 - wrapY);
            }
        } else
        if(wrapY > srcY)
        {
            // Example with viewWidth 272 and x=100: srcX is 100 and wrapX is 68, so 172 pixels are
            // copied from buffer x 100 to screen 0, and 68 pixels from buffer x 0 to screen 172.
            copyViewport(true, srcX, srcY, 240 - wrapX, 320, 0, 0);
            copyViewport(true, 0, srcY, wrapX, 320, 240 - wrapX, 0);
        } else
        {
            // Both axes wrap, so the four buffer corners are copied to the four screen quadrants.
            copyViewport(true, srcX, srcY, 240 - wrapX, 320 - wrapY, 0, 0);
            copyViewport(true, srcX, 0, 240 - wrapX, wrapY, 0, 320 - wrapY);
            copyViewport(true, 0, srcY, wrapX, 320 - wrapY, 240 - wrapX, 0);
            copyViewport(true, 0, 0, wrapX, wrapY, 240 - wrapX, 320 - wrapY);
        }
    }

    /**
     * Each tile is placed at its map position modulo the buffer size, so it always lands in the
     * same slot and matches updateView's wrapped copies. The range must lie inside the map,
     * because the arrays are indexed without bounds checks.
     */
    public static void drawTiles(Graphics graphics, int fromCol, int fromRow, int toCol, int toRow, 
            boolean flag)
    {
        int bufY = fromRow * tileHeight % viewHeight;
        for(int row = fromRow; row <= toRow; row++)
        {
            int bufX = fromCol * tileWidth % viewWidth;
            for(int col = fromCol; col <= toCol; col++)
            {
                short tileIndex = tileIndices[row * mapWidth + col];
                // Clipping to the single cell lets the whole tileset be drawn offset while only
                // one tile shows. A negative index draws nothing, and the cell keeps its old
                // pixels.
                graphics.setClip(bufX, bufY, tileWidth, tileHeight);
                graphics.clipRect(bufX, bufY, tileWidth, tileHeight);
                if(tileIndex >= 0)
                {
                    byte flags = tileFlags[row * mapWidth + col];
                    // With 8 tiles per row and 16-pixel tiles, index 19 is row 2, column 3, giving
                    // srcX 48 and srcY 32.
                    int srcY = tileIndex / tilesPerRow * tileHeight;
                    int srcX = tileIndex % tilesPerRow * tileWidth;
                    if((flags & 0xf0) == 0)
                        graphics.drawImage(tileset, bufX - srcX, bufY - srcY, Graphics.TOP | Graphics.LEFT);
                    else
                    {
                        // Transformed tiles are copied into the tile buffer first
                        tileBufferGraphics.drawImage(tileset, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
                        int transform = Sprite.TRANS_NONE;
                        // The high nibble picks the transform. Any other non-zero value there
                        // still goes through the tile buffer, but with no transform.
                        switch(flags & 0xf0)
                        {
                        case 16:
                            transform = Sprite.TRANS_ROT180;
                            break;

                        case 32:
                            transform = Sprite.TRANS_MIRROR_ROT180;
                            break;

                        case 64:
                            transform = Sprite.TRANS_MIRROR;
                            break;
                        }
                        // The tile buffer is tileWidth square, and the transformed copy is drawn
                        // whole at the cell position.
                        graphics.drawRegion(tileBuffer, 0, 0, tileBuffer.getWidth(), tileBuffer.getHeight(), transform, bufX, bufY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                bufX += tileWidth;
                // The write position wraps here instead of taking a modulo per tile.
                if(bufX >= viewWidth)
                    bufX -= viewWidth;
            }

            bufY += tileHeight;
            if(bufY >= viewHeight)
                bufY -= viewHeight;
        }

    }

    /**
     * Copies a width x height rectangle of the view buffer at srcX,srcY to destX,destY on the
     * screen graphics. Callers keep the rectangle inside the buffer.
     */
    public static void copyViewport(boolean flag, int srcX, int srcY, int width, int height, int destX, 
            int destY)
    {
        GameCanvas.screenGraphics.setClip(destX, destY, width, height);
        GameCanvas.screenGraphics.clipRect(destX, destY, width, height);
        // The whole buffer is offset so the clipped rectangle shows the wanted source area.
        GameCanvas.screenGraphics.drawImage(viewImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Cells outside the map report 2, the same as a flag low nibble of 2. Kind byte 30 overrides
     * the flags with 3. Every other cell reports 1.
     */
    public static byte getTileKind(int col, int row)
    {
        if(col < 0 || col >= mapWidth || row < 0 || row >= mapHeight)
            return 2;
        byte kind = tileKinds[row * mapWidth + col];
        byte flags = tileFlags[row * mapWidth + col];
        if(kind == 30)
            return 3;
        switch(flags & 0xf)
        {
        case 1:
            return 1;

        case 2:
            return 2;
        }
        return 1;
    }

    /**
     * Tile range currently held in the view buffer, updated by updateView after each redraw.
     */
    public static int startCol;
    public static int endCol;
    public static int startRow;
    public static int endRow;
    public static String name = "";
    public static String description = "";
    public static String mapPath = "";
    /**
     * Setting this makes the next updateView repaint the whole buffer, and updateView clears it.
     */
    public static boolean fullRedraw;
    public static Image tileset = null;
    public static int tilesPerRow;
    /**
     * Pixel size of a tile; loadMap overwrites these defaults.
     */
    public static byte tileHeight = 16;
    public static byte tileWidth = 16;
    public static byte buffer[] = new byte[4];
    public static short tileIndices[] = null;
    public static byte tileFlags[] = null;
    public static byte tileKinds[] = null;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static Image tileBuffer = null;
    public static Graphics tileBufferGraphics = null;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static Image viewImage = null;
    public static Graphics viewGraphics = null;

}
