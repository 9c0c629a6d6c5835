/*
 * Draws frames and text from one image, either as a uniform grid of equal cells or as
 * variable-width glyphs packed in rows. Constructors load the image from the /res/ resource path.
 * The grid constructor or setGrid sets cell sizes, while loadGlyphWidths builds a per-glyph table
 * and switches to variable-width mode. drawFrame clips to one region, then draws the whole image
 * shifted so only that region shows. drawText and measureText map characters to glyph indices and
 * advance by glyph width plus charSpacing, so both need loadGlyphWidths to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFont
{

    private MainGameCanvas game;
    public Sprite spriteData;
    public Image imageData;
    /**
     * One row per glyph holding x, y and width, each minus 128 so values up to 255 fit in a signed
     * byte; readers add 128 back.
     */
    private byte[][] glyphTable;
    /**
     * Selects how drawFrame finds a frame's source rectangle: true means equal cells numbered row
     * by row, false means glyphTable.
     */
    private boolean uniformGrid;
    public int cellWidth;
    public int cellHeight;
    public int totalCols;
    public int totalRows;
    public int charSpacing;

    static
    {
        int[] palette=
        {
            16711935, -16086518, -5206237, -7745192, -5831932, -15512813, -13059039, -7236714, -14987852,
            -5780828, -15691542, -2436677, -2911342, -11319130, -3608646, -11760083, -7252946, -11841769, -3696104,
            -7488884, -9598808, -2994650, -16487942, -3036373, -2627590, -3618082, -11688375, -7032863, -5708136,
            -16049786, -2854906, -11045085, -15357170, -15569132, -1119009, -11033364, -13341760, -1256440,
            -11703660, -14696717, -3033426, -1125169, -16362011, -15620879, -3164321, -7038750, -5059085, -9524135,
            -5327132, -4935404, -6070917, -14455981, -11825424, -10747132, -11765778, -394504, -3117208, -2826508,
            -11637679, -2455190, -13208600, -13667025, -1133406, -197114, -9467170, -8125820, -9160060, -720123,
            -10042835, -8597876, -16777216, -13949151, -16106583, -11128305, -7213503, -7375573, -2543837, -9641913,
            -5949145, -7309954, -9709320, -15788950, -7303327, -14398108, -11449001, -798616, -7228310, -14142369,
            -11715997, -5451916, -13685014, -11692468, -5184521, -13267147, -8609573, -1075546, -5485254, -5804747,
            -9125527, -13261008, -896961, -11645470, -332168, -13392161, -9189646, -5868870, -12876299, -16118545,
            -1279990, -13676514, -5598562, -14396487, -994145, -198762, -9285849, -487926, -5131600, -611565,
            -9081308, -9277295, -14393910, -1001903, -10126632, -822677, -9342867, -815520, -839390, -5466552
        };
    }

    public SpriteFont()
    {
    }

    public SpriteFont(MainGameCanvas game,GameData gameData,String imageName)
    {
        this.game=game;
        try
        {
            imageData=Image.createImage("/res/"+imageName);
        }
        catch (Exception ex)
        {
        }
        uniformGrid=false;
    }

    public SpriteFont(MainGameCanvas game,GameData gameData,String imageName,int cols,int rows)
    {
        this.game=game;
        try
        {
            imageData=Image.createImage("/res/"+imageName);
        }
        catch (Exception ex)
        {
        }
        uniformGrid=true;
        // Integer division, so a 100-pixel-wide image split into 3 columns gives 33-pixel cells
        // and the last pixel column is never shown.
        cellWidth=imageData.getWidth()/cols;
        cellHeight=imageData.getHeight()/rows;
        totalCols=cols;
        totalRows=rows;
        try
        {
            spriteData=new Sprite(imageData,cellWidth,cellHeight);
            // Reference pixel at the cell centre, e.g. (16,16) for 32x32 cells.
            spriteData.defineReferencePixel(cellWidth>>1,cellHeight>>1);
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Switches to grid mode without rebuilding spriteData, so drawSprite keeps the constructor's
     * cell size while drawFrame uses the new grid.
     */
    public void setGrid(int cols,int rows,boolean hflip)
    {
        cellWidth=imageData.getWidth()/cols;
        cellHeight=imageData.getHeight()/rows;
        totalCols=cols;
        totalRows=rows;
        uniformGrid=true;
    }
    public void drawSprite(Graphics g,int frame,int x,int y,byte flip)
    {
        // Any nonzero flip mirrors the sprite horizontally.
        if (flip==0)
            spriteData.setTransform(Sprite.TRANS_NONE);
        else
            spriteData.setTransform(Sprite.TRANS_MIRROR);
        spriteData.setPosition(x,y);
        // Frames past the last cell of the grid keep the sprite's previous frame.
        if (frame<totalCols*totalRows) spriteData.setFrame(frame);
        spriteData.paint(g);
    }
    // Builds a table of (x, y, width) per glyph, each stored offset by -128, wrapping rows at the image width
    public void loadGlyphWidths(byte[] glyphWidths,int glyphHeight)
    {
        int x=0,y=0;
        glyphTable=new byte[glyphWidths.length][3];
        cellHeight=glyphHeight;
        for (int i=0;i<glyphWidths.length;i++)
        {
            glyphTable[i][0]=((byte)(x-128));
            glyphTable[i][1]=((byte)(y-128));
            glyphTable[i][2]=((byte)(glyphWidths[i]-128));
            x+=glyphWidths[i];
            // Wraps only when a glyph would run past the edge, so one ending exactly on the edge
            // stays in its row. With widths 5 and 6 on an 8-pixel image, glyph 1 first gets x=5,
            // then x reaches 11, so it moves to x=0 on the next row and x continues from 6.
            if (x>imageData.getWidth())
            {
                y+=glyphHeight;
                glyphTable[i][1]=((byte)(y-128));
                glyphTable[i][0]=((byte)(-128));
                x=0+glyphWidths[i];
            }
        }
        uniformGrid=false;
    }

    public void drawImageAt(Graphics g,int x,int y)
    {
        g.drawImage(imageData,x,y,Graphics.TOP|Graphics.LEFT);
    }
    public void drawFrame(Graphics g,int frame,int ax,int ay)
    {
        int startx,starty;
        if (uniformGrid)
        {
            // With 4 columns, frame 6 is row 1, column 2, giving a source origin of (2*cellWidth,
            // cellHeight).
            starty=(frame/totalCols)*cellHeight;
            // Same as frame modulo totalCols.
            startx=(frame-(frame/totalCols)*totalCols)*cellWidth;
            g.setClip(ax,ay,cellWidth,cellHeight);
            // The clip sits at the target, so shifting the image by the source origin leaves only
            // that cell visible.
            g.drawImage(imageData,ax-startx,ay-starty,Graphics.TOP|Graphics.LEFT);
        }
        else
        {
            startx=128+glyphTable[frame][0];
            starty=128+glyphTable[frame][1];
            g.setClip(ax,ay,128+glyphTable[frame][2],cellHeight);
            g.drawImage(imageData,ax-startx,ay-starty,Graphics.TOP|Graphics.LEFT);
        }
        // Resets the clip to the full screen, dropping any clip the caller had set.
        g.setClip(0,0,game.screenWidth,game.screenHeight);
    }
    public void drawText(Graphics g,String text,int x,int y)
    {
        int i,j,k,offsety=0,offsetx=0;
        char buffer;
        k=text.length();
        for (i=0;i<k;i++)
        {
            buffer=text.charAt(i);
            j=charToIndex(text.charAt(i));
            try
            {
                drawFrame(g,j,x+offsetx,y);
                // The stored width gets 128 added back before it is used as the advance.
                offsetx+=128+glyphTable[j][2]+charSpacing;
            }
            catch (Exception e)
            {
                // When index 159 lies outside the table, glyph 123 is drawn in its place. Any
                // other failing index is skipped without advancing.
                if (j==159)
                {
                    drawFrame(g,123,x+offsetx,y);
                    offsetx+=128+glyphTable[123][2]+charSpacing;
                }
            }
        }
    }
    /**
     * Codes from 192 up are shifted down by 101, skipping one extra slot above 197 and another
     * above 230. For example, 200 becomes 201 and then 100. Codes 168 and 184 map to 97 and 130.
     * All others subtract 32, so space becomes 0.
     */
    private int charToIndex(char ch)
    {
        int j;
        j=ch;
        if (j>=192)
        {
            if (j>197) j++;
            if (j>230) j++;
            j-=101;
        }
        else
        {
            if (j==168)j=97;
            else if (j==184) j=130;
            else j-=32;
        }
        return j;
    }
    /**
     * Returns the same total advance drawText applies, including charSpacing after the last
     * character, and uses the same fallback to glyph 123.
     */
    public int measureText(String text)
    {
        int i,length,j,offsetx=0,resident=0;
        length=text.length();
        for (i=0; i<length; i++)
        {
            j=charToIndex(text.charAt(i));
            try
            {
                offsetx+=128+glyphTable[j][2]+charSpacing;
            }
            catch (Exception e)
            {
                if (j==159)
                {
                    offsetx+=128+glyphTable[123][2]+charSpacing;
                }
            }
        }
        return offsetx;
    }
}
