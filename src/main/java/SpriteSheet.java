/*
 * Parses an animation resource into region, frame and cell tables, and draws frames onto
 * GameCanvas.screenGraphics from one of GameCanvas.levelImages. load must run before any other
 * method, since they index the arrays it fills. A frame is a list of 4-byte commands; each points
 * at a source rectangle in regionData and places it at an offset from the draw position,
 * optionally mirrored. Cell groups map a group and an index to a frame number and an unsigned
 * value through getCellFrame and getCellOffset.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet
{

    public SpriteSheet()
    {
        imageIndex = -1;
        rows = -1;
    }

    /**
     * Reads rows and the region count, then four bytes per region and the frame count. Each frame
     * gives a command length, its command bytes and eight frame bytes. Then come the cell group
     * count, each group's pair count with two bytes per pair, and finally two offset bytes per
     * group. Returns the byte count consumed, as reported by the GameCanvas readers.
     */
    public int load(InputStream inputstream)
        throws Exception
    {
        int bytesRead = 0;
        rows = GameCanvas.readStreamShort(inputstream);
        bytesRead += 2;
        int regionCount = GameCanvas.readStreamShort(inputstream);
        bytesRead += 2;
        // Each region is x, y, width and height, which drawFrame reads back as unsigned bytes.
        regionData = new byte[regionCount * 4];
        bytesRead += GameCanvas.readBytes(inputstream, regionData, 0, regionCount * 4);
        int frameCount = GameCanvas.readStreamShort(inputstream);
        bytesRead += 2;
        frameData = new byte[frameCount * 8];
        frameCommands = new byte[frameCount][];
        for(int j = 0; j < frameCount; j++)
        {
            int commandLength = GameCanvas.readByte(inputstream);
            bytesRead++;
            frameCommands[j] = new byte[commandLength];
            bytesRead += GameCanvas.readBytes(inputstream, frameCommands[j], 0, commandLength);
            bytesRead += GameCanvas.readBytes(inputstream, frameData, j * 8, 8);
        }

        int cellGroupCount = GameCanvas.readStreamShort(inputstream);
        bytesRead += 2;
        cellCounts = new int[cellGroupCount];
        cellData = new byte[cellGroupCount][];
        cellOffsets = new byte[cellGroupCount * 2];
        for(int k = 0; k < cellGroupCount; k++)
        {
            int cellCount = GameCanvas.readByte(inputstream);
            bytesRead++;
            cellCounts[k] = cellCount;
            // Each cell is a pair: an unsigned value first, then a frame number.
            cellData[k] = new byte[cellCount * 2];
            bytesRead += GameCanvas.readBytes(inputstream, cellData[k], 0, cellCount * 2);
        }

        for(int l = 0; l < cellGroupCount; l++)
        {
            cellOffsets[l * 2] = (byte)GameCanvas.readByte(inputstream);
            cellOffsets[l * 2 + 1] = (byte)GameCanvas.readByte(inputstream);
            bytesRead += 2;
        }

        return bytesRead;
    }

    /**
     * Returns the pair's second byte as a signed byte. Out-of-range arguments give -1, and so does
     * a stored byte 0xFF.
     */
    public int getCellFrame(int group, int index)
    {
        if(group < 0 || group >= cellCounts.length)
            return -1;
        if(index < 0 || index >= cellCounts[group])
            return -1;
        else
            return cellData[group][index * 2 + 1];
    }

    /**
     * Returns the pair's first byte widened to 0..255, so a stored -56 gives 200. Out-of-range
     * arguments give -1.
     */
    public int getCellOffset(int group, int index)
    {
        if(group < 0 || group >= cellCounts.length)
            return -1;
        if(index < 0 || index >= cellCounts[group])
            return -1;
        else
            return cellData[group][index * 2] >= 0 ? cellData[group][index * 2] : 256 + cellData[group][index * 2];
    }

    // Each frame command is 4 bytes: region index, transform flags, x offset, y offset.
    public void drawFrame(int x, int y, boolean flipX, boolean flipY, int frame, 
            byte options[], byte extras[], int imageIndex)
    {
        byte commands[] = frameCommands[frame];
        int imageWidth = GameCanvas.levelImages[imageIndex].getWidth();
        int imageHeight = GameCanvas.levelImages[imageIndex].getHeight();
        for(int n = 0; n < commands.length; n += 4)
        {
            int transform = Sprite.TRANS_NONE;
            // The region index is read unsigned, so a command can address up to 256 regions.
            int regionOffset = (commands[n] & 0xff) * 4;
            int flags = commands[n + 1] & 0xff;
            int srcX = regionData[regionOffset] & 0xff;
            int srcY = regionData[regionOffset + 1] & 0xff;
            int regionWidth = regionData[regionOffset + 2] & 0xff;
            int regionHeight = regionData[regionOffset + 3] & 0xff;
            // Regions running past the image edge are trimmed, and regions left with no area are
            // skipped.
            if(srcX + regionWidth > imageWidth)
                regionWidth = imageWidth - srcX;
            if(srcY + regionHeight > imageHeight)
                regionHeight = imageHeight - srcY;
            if(regionWidth <= 0 || regionHeight <= 0)
                continue;
            int drawX = x;
            int drawY = y;
            // Flipping negates the offset and toggles the matching mirror bit, so the part lands
            // on the other side of the anchor.
            if(flipX)
            {
                drawX -= commands[n + 2];
                flags ^= 1;
            } else
            {
                drawX += commands[n + 2];
            }
            if(flipY)
            {
                drawY -= commands[n + 3];
                flags ^= 2;
            } else
            {
                drawY += commands[n + 3];
            }
            int clipHeight;
            int clipWidth;
            // With bit 4 set, the clip uses the region height as its width and the region width as
            // its height.
            if((flags & 4) != 0)
            {
                if((flags & 1) == 0)
                    drawX -= regionHeight;
                if((flags & 2) != 0)
                    drawY -= regionWidth;
                clipWidth = regionHeight;
                clipHeight = regionWidth;
            } else
            {
                // A mirrored part is shifted back by its size so it extends the other way from the
                // anchor. For example, x=100, offset 10, width 20 with flipX gives drawX 70,
                // covering 70..90, the mirror of 110..130.
                if((flags & 1) != 0)
                    drawX -= regionWidth;
                if((flags & 2) != 0)
                    drawY -= regionHeight;
                clipWidth = regionWidth;
                clipHeight = regionHeight;
            }
            // A transformed draw renders the whole image transformed, so the source coordinates
            // are mirrored too: image width 128, srcX 16, width 20 becomes srcX 92. Any other flag
            // value, including those with bit 4, is reset to 0 and drawn untransformed.
            switch(flags)
            {
            case 1:
                transform = Sprite.TRANS_MIRROR;
                srcX = imageWidth - srcX - regionWidth;
                break;

            case 2:
                transform = Sprite.TRANS_MIRROR_ROT180;
                srcY = imageHeight - srcY - regionHeight;
                break;

            case 3:
                transform = Sprite.TRANS_ROT180;
                srcX = imageWidth - srcX - regionWidth;
                srcY = imageHeight - srcY - regionHeight;
                break;

            default:
                flags = 0;
                break;
            }
            // Only vertical clipping to the 320-pixel screen happens here. Parts wholly above or
            // below are skipped, and drawY -5 with height 20 clips to a 15-pixel strip from row 0.
            if(drawY + clipHeight < 0 || drawY >= 320)
                continue;
            if(drawY < 0)
            {
                GameCanvas.screenGraphics.setClip(drawX, 0, clipWidth, clipHeight + drawY);
                GameCanvas.screenGraphics.clipRect(drawX, 0, clipWidth, clipHeight + drawY);
            } else
            if(drawY + clipHeight > 320)
            {
                GameCanvas.screenGraphics.setClip(drawX, drawY, clipWidth, 320 - drawY);
                GameCanvas.screenGraphics.clipRect(drawX, drawY, clipWidth, 320 - drawY);
            } else
            {
                GameCanvas.screenGraphics.setClip(drawX, drawY, clipWidth, clipHeight);
                GameCanvas.screenGraphics.clipRect(drawX, drawY, clipWidth, clipHeight);
            }
            // The clip limits drawing to this part, and the image is offset so that srcX,srcY
            // lands at drawX,drawY.
            if(flags == 0)
                GameCanvas.screenGraphics.drawImage(GameCanvas.levelImages[imageIndex], drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
            else
                GameCanvas.drawImageRegion(GameCanvas.levelImages[imageIndex], 0, 0, imageWidth, imageHeight, transform, drawX - srcX, drawY - srcY, 0);
        }

    }

    public int imageIndex;
    public int rows;
    /**
     * Four bytes per region: x, y, width, height.
     */
    public byte regionData[];
    public byte frameData[];
    /**
     * One command list per frame, four bytes per command.
     */
    public byte frameCommands[][];
    public byte cellData[][];
    public int cellCounts[];
    /**
     * Two bytes per cell group, read after all groups.
     */
    public byte cellOffsets[];
}
