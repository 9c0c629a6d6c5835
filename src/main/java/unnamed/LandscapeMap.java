/*
 * Keeps destructible terrain as a bitmap of 2x2-pixel cells covering a 768 by 384 pixel world,
 * generates it step by step, and draws it with clouds, animated water and a scrolling view. A set
 * bit is solid ground: stamps and data files clear or set bits through tryPlaceTile, placeTile,
 * loadTileset and stampSprite, and isEmpty and canPlaceTheme read them back. setupLevel or
 * readLevel prepares the map, then advanceBuild, buildStep and buildGround each do one slice of
 * generation per call and return the shared static stage counter that picks the next slice. paint
 * draws through the scroll position set by setScroll, and updateTransition moves groundY, the
 * water line, over two seconds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scroll, stage, groundY and occupancy are static, so every instance shares them, and the
 * constructor resets the scroll and stage for all of them.
 */
public final class LandscapeMap
{
  private MainGameCanvas view;
  private GameData gameData;
  /**
   * Left edge of the view in world pixels; setScroll keeps it between 0 and 768 minus the screen
   * width.
   */
  private static int scrollX;
  private static int scrollY;
  /**
   * Scratch grid that loadTiles writes into. Each loader allocates it at the needed size first,
   * and placeTile and canPlaceTheme set it to null afterwards.
   */
  public byte[][] tileData;
  /**
   * Bitmap of shape 1. Each int holds two 16-cell rows, the even row in the low 16 bits and the
   * odd row in the high 16, so eight ints cover 16 rows.
   */
  public static final int[] fillMasks;

  static
  {
    fillMasks = new int[] { 267387840, 1073496060, 2147385342, -1, -1, 2147385342, 1073496060, 62918640 };
  }
  /**
   * Bitmap of shape 2, one int per row: bit dx of entry dy marks cell (dx, dy) of a 32 by 32 cell
   * stamp.
   */
  public static final int[] shapeMasks = { 516096, 4193280, 16776960, 67108800, 134217696, 268435440, 536870904, 536870904, 1073741820, 1073741820, 2147483646, 2147483646, 2147483646, -1, -1, -1, -1, -1, -1, 2147483646, 2147483646, 2147483646, 1073741820, 1073741820, 536870904, 536870904, 268435440, 134217696, 67108800, 16776960, 4193280, 516096 };
  /**
   * Shape 3 grid of 48 by 48 cells, filled by the constructor; cells holding 1 are carved. It
   * keeps this array after tileData is nulled or reallocated.
   */
  public byte[][] shapeTiles;
  /**
   * Indexed by shape. Entries 1 to 3 are half of each stamp's width in pixels (16, 32 and 48 for
   * stamps of 16, 32 and 48 cells), so tryPlaceTile centres the stamp on its point.
   */
  public static short[] shapeOffsets = { 0, 16, 32, 48, 40, 30, 59, 54, 16, 16, 16, 16, 0, 36, 62, 52, 52, 0 };
  // One bit per 2x2 pixel cell: 192 rows of 12 ints, 32 bits each
  public static int[][] occupancy = new int[192][12];
  public int mode;
  public boolean skipDraw;
  /**
   * Progress counter for advanceBuild, buildStep, buildGround and nextStage. In this class only
   * the constructor resets it to 0.
   */
  public static int stage = 0;
  /**
   * Outline built by buildRidgePoints and then smoothRidge: with the arguments used it has 39
   * points, the rising half in ascending x and then the falling half in descending x.
   */
  public Vector ridgePoints;
  /**
   * 0 to 3. Type 3 selects the weaker gravity pair and hides the clouds in paint.
   */
  public int levelType;
  /**
   * Each row holds x, y and a signed speed in pixels added once per painted frame.
   */
  private int[][] clouds;
  /**
   * Water animation frame, 0 to 5, advanced in paint.
   */
  private byte frame;
  private int frameTimer;
  /**
   * Zero means no water rise is running; updateTransition uses it as its start marker.
   */
  private long startTime;
  /**
   * World y of the water row that paint draws. It is 368 after setup and goes down by 20 during a
   * transition, which moves the water up the screen.
   */
  public static int groundY;
  private static int savedGroundY;

  /**
   * Loads the shape 3 grid once and keeps it in shapeTiles, because later loaders reuse tileData.
   */
  public LandscapeMap(MainGameCanvas view, GameData gameData)
  {
    this.view = view;
    this.gameData = gameData;
    scrollX = 0;
    scrollY = 0;
    stage = 0;
    levelType = 0;
    clouds = new int[10][3];
    frame = 0;
    frameTimer = 0;
    skipDraw = true;
    tileData = new byte[48][48];
    loadTiles("/res/96x96.dat", 48, getClass());
    shapeTiles = tileData;
  }


  /**
   * Prepares the map for generation. It picks a random type when given -1, applies that type's
   * gravity, makes every cell solid, scatters the clouds and puts the water at 368. levelType must
   * be set before applyGravity, which reads it. The two randomInt results that follow are
   * discarded.
   */
  public final void setupLevel(byte newLevelType, int newMode)
  {
    levelType = newLevelType;
    if (newLevelType == -1) {
      levelType = ((byte)gameData.randomInt(0, 3));
    }
    gameData.randomInt(0, 2);
    gameData.randomInt(0, 2);
    applyGravity();

    int column = 0;
    int row = 0;

    while (row < 192)
    {
      // Every bit is set, so the whole map is solid before any carving.
      occupancy[row][column] = -1;
      column++;
      if (column == 12) {
        column = 0;
        row++;
      }
    }

    for (int cloud = 0; cloud < clouds.length; cloud++)
    {
      // x falls anywhere across the 768-pixel world and y near the top. The speed comes from
      // randomInt(1, 2), and a separate draw gives its sign.
      clouds[cloud][0] = gameData.randomInt(0, 768);
      clouds[cloud][1] = gameData.randomInt(0, 16);
      if (gameData.randomInt(0, 1) == 1) {
        clouds[cloud][2] = gameData.randomInt(1, 2);
      } else {
        clouds[cloud][2] = (-gameData.randomInt(1, 2));
      }
    }

    mode = newMode;
    ridgePoints = null;

    groundY = 368;
  }


  /**
   * Level type 3 has lower gravity than the other types, and low gravity (lowGravityOn) lowers it
   * again: 70.1 or 80.1 on type 3, 80.1 or 198.1 on every other value, the default included.
   */
  public final void applyGravity()
  {
    switch (levelType)
    {
    case 0:
      if (GameData.lowGravityOn)
      {
        UnitHandler.gravity = new Vector2(0, GameData.FIXED_80_1);
      }
      else
      {
        UnitHandler.gravity = new Vector2(0, GameData.FIXED_198_1);
      }
      break;
    case 1:
      if (GameData.lowGravityOn)
      {
        UnitHandler.gravity = new Vector2(0, GameData.FIXED_80_1);
      }
      else
      {
        UnitHandler.gravity = new Vector2(0, GameData.FIXED_198_1);
      }
      break;
    case 2:
      if (GameData.lowGravityOn)
      {
        UnitHandler.gravity = new Vector2(0, GameData.FIXED_80_1);
      }
      else
      {
        UnitHandler.gravity = new Vector2(0, GameData.FIXED_198_1);
      }
      break;
    case 3:
      if (GameData.lowGravityOn)
      {
        UnitHandler.gravity = new Vector2(0, GameData.FIXED_70_1);
      }
      else
      {
        UnitHandler.gravity = new Vector2(0, GameData.FIXED_80_1);
      }
      break;
    default:
      if (GameData.lowGravityOn)
      {
        UnitHandler.gravity = new Vector2(0, GameData.FIXED_80_1);
      }
      else
      {
        UnitHandler.gravity = new Vector2(0, GameData.FIXED_198_1);
      }
      break;
    }
  }


  /**
   * Draws from back to front: background fill, terrain, clouds, the water row, then a solid fill
   * below the water. Cloud and water animation advance only while MainGameCanvas.paused is false.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setColor(3687009);
    graphics.fillRect(0, 0, view.screenWidth, view.screenHeight);


    paintTerrain(graphics);

    int screenY = 0;
    int index = 0;
    int screenX = 0;

    // Clouds appear only on terrainTypeA levels that are not type 3 and not in party mode.
    if ((GameData.terrainTypeA) && (levelType != 3) && (!GameData.partyMode))
    {
      for (index = 0; index < clouds.length; index++)
      {
        if (!MainGameCanvas.paused) {
          clouds[index][0] += clouds[index][2];
        }

        // x wraps between -50 and 778, so a cloud moving past one end comes back at the other.
        if (clouds[index][0] > 778) {
          clouds[index][0] = -50;
        }
        if (clouds[index][0] < -50) {
          clouds[index][0] = 778;
        }

        // Culls with the sprite's cell size so a cloud that is partly on screen still draws.
        screenX = clouds[index][0] - scrollX;
        screenY = clouds[index][1] - scrollY;
        if ((screenX >= -GameData.whiteClouds.cellWidth) && (screenX <= view.screenWidth) && (screenY >= -GameData.whiteClouds.cellHeight) && (screenY <= view.screenHeight)) {
          GameData.whiteClouds.drawFrame(graphics, 0, screenX, screenY);
        }
      }
    }

    if (!MainGameCanvas.paused) {
      frameTimer = ((int)(frameTimer + view.lastFrameTime));
    }
    // frameTimer is reset to 0 rather than reduced by 80, so any time past 80 ms is dropped, and
    // the frame advances at most once per paint.
    if (frameTimer > 80)
    {
      frameTimer = 0;
      frame = ((byte)(frame + 1));
    }
    if (frame > 5) {
      frame = 0;
    }

    // Each drawn water tile uses the frame after its neighbour's, so adjacent tiles animate out of
    // step. Tiles off screen do not advance tileFrame.
    int tileFrame = frame;
    // 24 tiles of 32 pixels span the 768-pixel world.
    for (index = 0; index < 24; index++)
    {
      screenX = index * 32 - scrollX;
      screenY = groundY - scrollY;
      if ((screenX >= -GameData.waterTiles.cellWidth) && (screenX <= view.screenWidth) && (screenY >= -GameData.waterTiles.cellHeight) && (screenY <= view.screenHeight))
      {
        GameData.waterTiles.drawFrame(graphics, tileFrame, screenX, screenY);

        tileFrame++;
        if (tileFrame > 5) {
          tileFrame = 0;
        }
      }
    }
    // Fills the screen below the water row's 16 pixels, reusing screenX as the height. Example:
    // scrollY 100, screen height 320 and groundY 368 give 420 > 384, so the bottom 36 rows are
    // filled.
    if (scrollY + view.screenHeight > groundY + 16)
    {
      screenX = scrollY + view.screenHeight - groundY - 16;
      graphics.setColor(8356065);
      graphics.fillRect(0, view.screenHeight - screenX, view.screenWidth, screenX);
    }
  }

  /**
   * Builds a tent of heights: count/2 points rising from startX, then points falling from the far
   * end back toward the middle; index count/2 is left out. count must be at least 2, or count >> 1
   * is zero and the division fails. With (64, 704, 352, 40), stepX is 16 and stepHeight is 352/20
   * + 8 = 25, giving 20 rising points at x 64 to 368 and 19 falling points at x 688 down to 400.
   */
  private Vector buildRidgePoints(int startX, int endX, int maxHeight, int count)
  {
    int pointX = 0;
    int height = 0;

    int stepX = (endX - startX) / count;

    int stepHeight = maxHeight / (count >> 1) + 8;
    Vector points = new Vector();

    for (int index = 0; index < count >> 1; index++)
    {
      pointX = startX + stepX * index;

      // Multiplication binds before the shift, so the height is (stepHeight * index) * 2. Index 7
      // gives 350; index 8 gives 400, which is capped to 352.
      if ((height = stepHeight * index << 1) > maxHeight)
      {
        height = maxHeight;
      }
      points.addElement(new Vector2(pointX, height));
    }

    // Counts down from the last index, so these points are appended in descending x order and the
    // list is not sorted by x.
    for (int index = count - 1; index > count >> 1; index--)
    {
      pointX = startX + stepX * index;

      if ((height = stepHeight * (count - index) << 1) > maxHeight)
      {
        height = maxHeight;
      }
      points.addElement(new Vector2(pointX, height));
    }

    return points;
  }

  /**
   * Jitters each height, then blends it with its neighbours in the list. The points change in
   * place, and the returned Vector holds the same objects in the same order, so the input list
   * sees the new heights too.
   */
  private Vector smoothRidge(Vector points)
  {
    int index = 0;
    int high = 0;
    int low = 0;

    Vector randomized = new Vector();
    Vector smoothed = new Vector();

    for (index = 0; index < points.size(); index++)
    {
      Vector2 point = (Vector2)points.elementAt(index);
      // The new height is drawn between half and one and a quarter of the old one; 100 gives low
      // 50 and high 125.
      high = point.posY + (point.posY >> 2);

      low = point.posY - (point.posY >> 1);

      point.posY = gameData.randomInt(low, high);

      randomized.addElement(point);
    }

    // Goes in list order over points already updated, so each point's previous neighbour already
    // carries its new height. At either end the point stands in for its own missing neighbour.
    for (index = 0; index < randomized.size(); index++)
    {
      Vector2 point = (Vector2)randomized.elementAt(index);
      Vector2 current = point;

      Vector2 previous = point;Vector2 next = point;

      if (index - 1 >= 0) {
        previous = (Vector2)randomized.elementAt(index - 1);
      }
      if (index + 1 < randomized.size()) {
        next = (Vector2)randomized.elementAt(index + 1);
      }

      // Subtraction binds before the shift, so the adjustment is (next - previous - current) >> 1.
      // Example: previous 100, current 120 and next 140 give (40 - 120) >> 1 = -40, and current
      // becomes 80.
      int slope = next.posY - previous.posY;

      int adjustment = slope - current.posY >> 1;
      current.posY += adjustment;

      smoothed.addElement(current);
    }

    return smoothed;
  }

  /**
   * Under every second point in from..to, carves shape 3 stamps from y 336 upward in 32-pixel
   * steps while y exceeds 384 minus the point's height, each moved left or right by a random
   * amount up to 32. A range that runs past the list does nothing. Example: height 100 gives a
   * limit of 284, so stamps go at 336 and 304.
   */
  private void placeRidgeTiles(int from, int to)
  {
    if (from < 0) {
      return;
    }
    if (to > ridgePoints.size()) {
      return;
    }
    for (int y, index = from; index < to; index += 2)
    {
      Vector2 point = (Vector2)ridgePoints.elementAt(index);

      for (y = 336; y > 384 - point.posY; y -= 32)
      {
        if (gameData.randomInt(0, 2) == 1) {
          tryPlaceTile((short)(point.posX + gameData.randomInt(0, 32)), (short)y, (byte)3, 1);
        }
        else {
          tryPlaceTile((short)(point.posX - gameData.randomInt(0, 32)), (short)y, (byte)3, 1);
        }
      }
    }
  }


  /**
   * Runs one slice of the ridge generator per call and returns the new stage. Stages 0 to 42 carve
   * holes into the solid map, 43 inverts it so the carved area becomes ground, and later stages
   * carve detail into that ground. With 39 points, stages 46 to 84 handle one point each, 44 and
   * 85 do nothing, 86 and 87 carve the flanks, and 88 drops the points. The run ends at 89, and
   * ridgePoints is null from then on, so no further call may be made.
   */
  public final int advanceBuild()
  {
    int index = 0;
    int x = 0;

    int step = 0;

    if (stage == 0)
    {
      // ridgePoints is created only here, so a run must start at stage 0.
      ridgePoints = buildRidgePoints(64, 704, 352, 40);

      ridgePoints = smoothRidge(ridgePoints);

      // A row of shape 3 stamps centred at y 336, from x 96 to 672, forms the base that becomes
      // the floor after inversion.
      for (int tileX = 96; tileX < 704; tileX += 32) {
        tryPlaceTile((short)tileX, (short)336, (byte)3, 1);
      }
      stage += 1;
    }
    else if (stage == 1)
    {
      for (index = 0; index < ridgePoints.size(); index++)
      {
        Vector2 point = (Vector2)ridgePoints.elementAt(index);

        // The clamp is written back into the point, so later stages see the clamped height too.
        if (point.posY < 32)
        {
          point.posY = 32;
        }

        tryPlaceTile((short)point.posX, (short)(384 - point.posY), (byte)2, 1);
      }

      stage += 1;
    }
    else if ((stage > 1) && (stage < 43))
    {
      // Handles only ridge index stage - 2, because the range spans two indices and
      // placeRidgeTiles steps by 2. With 39 points, the calls for indices 38 and 40 run past the
      // list and carve nothing. Stage 42 + 2 is capped to 43 so the inversion stage still runs.
      placeRidgeTiles(stage - 2, stage + 2 - 2);

      stage += 2;
      if (stage > 43) {
        stage = 43;
      }
    }
    else if (stage == 43)
    {
      // Invert every bit of the occupancy map
      for (int row = 0; row < 192; row++)
      {
        for (int column = 0; column < 12; column++)
        {
          for (step = 0; step < 32; step++)
          {
            // Each bit is flipped, so carved cells become solid ground and the rest becomes open
            // space.
            if ((occupancy[row][column] & 1 << step) == 1 << step) {
              occupancy[row][column] &= ~(1 << step);
            }
            else {
              occupancy[row][column] |= 1 << step;
            }
          }
        }
      }
      stage += 1;
    }
    else if (stage == 44)
    {
      // Stage 44 does no work and only advances.
      stage += 1;
    }
    else if (stage == 45)
    {
      // The upper bound calls randomInt on every loop test, so the right edge is redrawn at
      // each step, not fixed once.
      for (int tileX = 384 - gameData.randomInt(48, 64); tileX < 384 + gameData.randomInt(48, 64); tileX += 8)
      {
        // Scans each column down in 8-pixel steps to the first solid cell above y 288 and carves
        // one shape 2 stamp there, cutting a dip into the surface around x 384.
        for (int tileY = 0; tileY < 288; tileY += 8)
        {
          if (isEmpty((short)tileX, (short)tileY)) {
            continue;
          }
          tryPlaceTile((short)tileX, (short)tileY, (byte)2, 1);

          break;
        }
      }

      stage += 1;
    }
    else if (stage < 46 + ridgePoints.size())
    {
      // Exactly one ridge point per call, the one at index stage - 46.
      for (index = stage - 46; index < stage - 46 + 1; index++)
      {
        Vector2 point = (Vector2)ridgePoints.elementAt(index);

        if (point.posY < 32)
        {
          point.posY = 32;
        }
        int y = 0;
        // Scans down in 4-pixel steps for the top of the ground under the point. The first stamp
        // always lands. When randomInt(0, 3) returns 2, three more follow 4, 8 and 12 pixels
        // lower, shifted -2, +2 and 0 pixels.
        for (y = 0; y < 384; y += 4)
        {
          if (!isEmpty((short)point.posX, (short)y))
          {
            tryPlaceTile((short)point.posX, (short)y, (byte)1, 1);
            if (gameData.randomInt(0, 3) != 2)
              break;
            tryPlaceTile((short)(point.posX - 2), (short)(y + 4), (byte)1, 1);

            tryPlaceTile((short)(point.posX + 2), (short)(y + 8), (byte)1, 1);

            tryPlaceTile((short)point.posX, (short)(y + 12), (byte)1, 1);

            break;
          }
        }
      }

      stage += 1;
    }
    else if (stage == 47 + ridgePoints.size())
    {
      // Left flank. For each 32-pixel band from y 0 to 320, finds the first solid cell scanning
      // right from x 32. When randomInt(0, 3) returns 2, it carves five shape 2 stamps stepping 4
      // pixels right and a random amount up, then skips the next two bands (64 here plus the
      // loop's 32). The break always ends the scan at the first solid cell.
      for (index = 0; index < 352; index += 32)
      {
        for (x = 32; x < 736; x += 4)
        {
          if (isEmpty((short)x, (short)index)) {
            continue;
          }
          if (gameData.randomInt(0, 3) == 2)
          {
            int y = index;
            for (step = 0; step < 5; step++)
            {
              y -= gameData.randomInt(0, 4);

              tryPlaceTile((short)(x + step * 4), (short)y, (byte)2, 1);
            }
            index += 64;
          }
          break;
        }
      }
      stage += 1;
    }
    else if (stage == 48 + ridgePoints.size())
    {
      // Right flank, mirroring the previous stage: it scans left from x 736 and steps the stamps
      // left.
      for (index = 0; index < 352; index += 32)
      {
        for (x = 736; x > 32; x -= 4)
        {
          if (isEmpty((short)x, (short)index)) {
            continue;
          }
          if (gameData.randomInt(0, 3) == 2)
          {
            int y = index;
            for (step = 0; step < 5; step++)
            {
              y -= gameData.randomInt(0, 4);

              tryPlaceTile((short)(x - step * 4), (short)y, (byte)2, 1);
            }
            index += 64;
          }
          break;
        }
      }
      stage += 1;
    }
    else if (stage == 49 + ridgePoints.size())
    {
      ridgePoints = null;
      stage += 1;
    }
    else
    {
      stage += 1;
    }

    return stage;
  }

  /**
   * Separate generator. Each call for stages 0 to 23 carves three shape 2 stamps in the column
   * centred at x 15 + 32 * stage, near one, two and three times a spacing drawn on each call, each
   * moved by 0, +16 or -16. From stage 24 it jumps to 89, the same value advanceBuild ends on.
   * Example: stage 5 with spacing 70 gives x 175 and y near 70, 140 and 210.
   */
  public final int buildStep()
  {
    short spacing = (short)gameData.randomInt(62, 82);
    int[] offsets = { 0, 16, -16 };
    int column;
    if (stage < 24)
    {
      // Runs once, with column equal to stage.
      for (column = stage; column < stage + 1; column++)
      {
        tryPlaceTile((short)(15 + column * 32), (short)(spacing + offsets[gameData.randomInt(0, 2)]), (byte)2, 1);

        tryPlaceTile((short)(15 + column * 32), (short)((spacing << 1) + offsets[gameData.randomInt(0, 2)]), (byte)2, 1);

        tryPlaceTile((short)(15 + column * 32), (short)(spacing * 3 + offsets[gameData.randomInt(0, 2)]), (byte)2, 1);
      }

      stage += 1;
    }
    else
    {
      stage = 89;
    }

    return stage;
  }

  /**
   * Puts the given world point at the horizontal centre and 16 pixels below the vertical centre,
   * then clamps. X stays within 0 to 768 minus the screen width, and Y within 1 to 447 minus the
   * screen height. Example: screen width 240 and centerX 100 give -20, which is clamped to 0.
   */
  public final void setScroll(int centerX, int centerY)
  {
    scrollX = (centerX - (view.screenWidth >> 1));
    scrollY = (centerY - ((view.screenHeight >> 1) + 16));
    if (scrollX < 0) {
      scrollX = 0;
    }
    if (scrollX > 768 - view.screenWidth) {
      scrollX = 768 - view.screenWidth;
    }
    if (scrollY <= 0) {
      scrollY = 1;
    }
    if (scrollY >= 448 - view.screenHeight) {
      scrollY = 448 - view.screenHeight - 1;
    }
  }

  public final int getScrollX()
  {
    return scrollX;
  }
  public final int getScrollY() { return scrollY; }

  // Non-negative bytes are stored as they are; a negative byte repeats the last value that many times
  public final void loadTiles(String path, int width, Class owner)
  {
    // Fills tileData row by row, wrapping at width, so tileData must already have at least width
    // columns and enough rows for the whole file. lastValue starts at 0, so a run before any plain
    // byte repeats 0. Example: bytes 2, -3 give four cells of 2.
    byte lastValue = 0;
    byte value = 0;byte repeat = 0;

    int row = 0;int column = 0;

    try
    {
      InputStream resourceStream = owner.getResourceAsStream(path);
      DataInputStream dataStream = new DataInputStream(resourceStream);

      while (true)
      {
        try
        {
          value = dataStream.readByte();
        }
        catch (EOFException eofException)
        {
          break;
        }

        if (value > -1)
        {
          lastValue = value;
          tileData[row][column] = value;
          column++;
        }
        else
        {
          // The run wraps rows itself, so the check after it never finds column equal to width.
          for (repeat = value; repeat < 0; repeat = (byte)(repeat + 1))
          {
            tileData[row][column] = lastValue;
            column++;
            if (column == width)
            {
              column = 0;
              row++;
            }
          }
        }
        if (column == width)
        {
          column = 0;
          row++;
        }

      }

      dataStream.close();

    }
    catch (IOException ioException)
    {
      System.out.println("IO Exception =: " + ioException);
    }
  }

  // With force == 1 the shape is placed whatever the cell under the point holds
  public final boolean tryPlaceTile(short x, short y, byte shape, int force)
  {
    // Positive odd coordinates move up to the next even pixel.
    if (x % 2 == 1) {
      x = (short)(x + 1); }
    if (y % 2 == 1) {
      y = (short)(y + 1);
    }
    // The cell under the point is read before force is tested, so the point must lie inside the
    // map. Example: x 100, y 50 gives row 25, column 1, bit 18.
    int row = y >> 1;
    int column = (x >> 1) / 32;
    int bit = (x >> 1) - 32 * column;

    // Shapes from 4 up return false and change nothing. Otherwise the stamp goes down when the
    // cell under the point is solid or force is 1, shifted up and left by shapeOffsets[shape] so
    // that the point is its centre.
    if ((shape < 4) && (((occupancy[row][column] & 1 << bit) == 1 << bit) || (force == 1)))
    {
      placeTile((short)(x - shapeOffsets[shape]), (short)(y - shapeOffsets[shape]), shape);

      return true;
    }return false;
  }


  /**
   * Clears a stamp's cells with (x, y) as its top-left pixel. inBounds skips cells outside the
   * map, and a row stops once it passes the last int column; each row restarts at the stamp's own
   * column and bit. For x -10, column is 0 and bit is -5, so the first five cells fail inBounds
   * and the sixth lands on bit 0.
   */
  private void placeTile(short x, short y, byte shape)
  {
    int baseRow = y >> 1;
    int column = (x >> 1) / 32;
    int bit = (x >> 1) - 32 * column;
    int dy = 0;

    int dx = 0;
    switch (shape)
    {
    case 1:
      for (dy = 0; dy < 16; dy++)
      {
        for (dx = 0; dx < 16; dx++)
        {
          // Java takes the shift count dx + dy * 16 modulo 32, so even rows read the low 16 bits
          // of fillMasks[dy >> 1] and odd rows the high 16. Example: dy 3, dx 5 reads bit 21 of
          // fillMasks[1].
          if ((inBounds(column, baseRow + dy, bit)) && ((fillMasks[(dy >> 1)] & 1 << dx + dy * 16) == 1 << dx + dy * 16))
          {
            occupancy[(baseRow + dy)][column] &= ~(1 << bit);
          }
          bit++;
          if (bit >= 32)
          {
            bit = 0;
            column++;
            if (column >= 12) {
              break;
            }
          }
        }

        column = (x >> 1) / 32;
        bit = (x >> 1) - 32 * column;
      }
      break;
    case 2:
      for (dy = 0; dy < 32; dy++)
      {
        for (dx = 0; dx < 32; dx++)
        {
          if ((inBounds(column, baseRow + dy, bit)) && ((shapeMasks[dy] & 1 << dx) == 1 << dx))
          {
            occupancy[(baseRow + dy)][column] &= ~(1 << bit);
          }
          bit++;
          if (bit >= 32)
          {
            bit = 0;
            column++;
            if (column >= 12) {
              break;
            }
          }
        }

        column = (x >> 1) / 32;
        bit = (x >> 1) - 32 * column;
      }
      break;
    case 3:
      for (dy = 0; dy < 48; dy++)
      {
        for (dx = 0; dx < 48; dx++)
        {
          // Only cells holding 1 are carved; other values leave the map as it is.
          if ((inBounds(column, baseRow + dy, bit)) && (shapeTiles[dy][dx] == 1))
          {
            occupancy[(baseRow + dy)][column] &= ~(1 << bit);
          }
          bit++;
          if (bit >= 32)
          {
            bit = 0;
            column++;
            if (column >= 12) {
              break;
            }
          }
        }

        column = (x >> 1) / 32;
        bit = (x >> 1) - 32 * column;
      }
      break;
    case 4:
      // Stamps 4 and above copy data files through loadTileset, which can set cells as well as
      // clear them.
      loadTileset(0, 36, 48, x, y);
      if (skipDraw) {}
      break;
    case 5:
      loadTileset(1, 46, 48, x, y);
      if (skipDraw) {}
      break;
    case 6:
      loadTileset(2, 64, 64, x, y);
      if (skipDraw) {}
      break;
    case 7:
      loadTileset(3, 40, 48, x, y);
      if (skipDraw) {}
      break;
    case 8:
      loadTileset(10, 16, 16, x, y);
      if (skipDraw) {}
      break;
    case 9:
      loadTileset(12, 16, 16, x, y);
      if (skipDraw) {}
      break;
    case 10:
      loadTileset(11, 16, 16, x, y);
      if (skipDraw) {}
      break;
    case 11:
      loadTileset(13, 16, 16, x, y);
      if (skipDraw) {}
      break;
    case 13:
      loadTileset(5, 56, 48, x, y);
      if (skipDraw) {}
      break;
    case 14:
      loadTileset(6, 48, 64, x, y);
      if (skipDraw) {}
      break;
    case 15:
      loadTileset(7, 40, 48, x, y);
      if (skipDraw) {}
      break;
    case 16:
      loadTileset(8, 48, 48, x, y);
      break;
    }
    // tileData is dropped after every stamp. shapeTiles keeps its own reference, so shape 3 still
    // works on later calls.
    tileData = null;
  }

  /**
   * Checks for overlap without changing the map. For shapes 8 to 11 it returns false when any cell
   * marked 2 in the girder data falls on a solid, in-bounds map cell; every other shape returns
   * true. Unlike tryPlaceTile, (x, y) is the top-left pixel and is not rounded. tileData is nulled
   * and System.gc requested before returning.
   */
  public final boolean canPlaceTheme(short x, short y, byte shape)
  {
    int row = y >> 1;
    int column = (x >> 1) / 32;
    int bit = (x >> 1) - 32 * column;
    boolean canPlace = true;

    switch (shape)
    {
    case 8:
      tileData = new byte[16][16];
      loadTiles("/res/theme_girderv.dat", 16, getClass());

      for (int dy = 0; dy < 16; dy++)
      {
        for (int dx = 0; dx < 16; dx++)
        {
          if ((inBounds(column, row + dy, bit)) && (tileData[dy][dx] == 2) && ((occupancy[(row + dy)][column] & 1 << bit) == 1 << bit))
          {
            canPlace = false;
          }
          bit++;
          if (bit >= 32)
          {
            bit = 0;
            column++;
            if (column >= 12) {
              break;
            }
          }
        }

        column = (x >> 1) / 32;
        bit = (x >> 1) - 32 * column;
      }
      break;
    case 9:
      tileData = new byte[16][16];
      loadTiles("/res/theme_girderd.dat", 16, getClass());

      for (int dy = 0; dy < 16; dy++)
      {
        for (int dx = 0; dx < 16; dx++)
        {
          if ((inBounds(column, row + dy, bit)) && (tileData[dy][dx] == 2) && ((occupancy[(row + dy)][column] & 1 << bit) == 1 << bit))
          {
            canPlace = false;
          }
          bit++;
          if (bit >= 32)
          {
            bit = 0;
            column++;
            if (column >= 12) {
              break;
            }
          }
        }

        column = (x >> 1) / 32;
        bit = (x >> 1) - 32 * column;
      }
      break;
    case 10:
      tileData = new byte[16][16];
      loadTiles("/res/theme_girderh.dat", 16, getClass());

      for (int dy = 0; dy < 16; dy++)
      {
        for (int dx = 0; dx < 16; dx++)
        {
          if ((inBounds(column, row + dy, bit)) && (tileData[dy][dx] == 2) && ((occupancy[(row + dy)][column] & 1 << bit) == 1 << bit))
          {
            canPlace = false;
          }
          bit++;
          if (bit >= 32)
          {
            bit = 0;
            column++;
            if (column >= 12) {
              break;
            }
          }
        }

        column = (x >> 1) / 32;
        bit = (x >> 1) - 32 * column;
      }
      break;
    case 11:
      tileData = new byte[16][16];
      loadTiles("/res/theme_girderd2.dat", 16, getClass());

      for (int dy = 0; dy < 16; dy++)
      {
        for (int dx = 0; dx < 16; dx++)
        {
          if ((inBounds(column, row + dy, bit)) && (tileData[dy][dx] == 2) && ((occupancy[(row + dy)][column] & 1 << bit) == 1 << bit))
          {
            canPlace = false;
          }
          bit++;
          if (bit >= 32)
          {
            bit = 0;
            column++;
            if (column >= 12) {
              break;
            }
          }
        }

        column = (x >> 1) / 32;
        bit = (x >> 1) - 32 * column;
      }

      break;
    }
    tileData = null;
    System.gc();
    return canPlace;
  }


  /**
   * Loads file number tileset into a new rows by columns tileData and copies it onto the map with
   * (x, y) as its top-left pixel: 1 clears a cell, 2 sets it, and any other value leaves it alone.
   * A number with no case loads nothing, so every cell stays 0 and the map does not change.
   */
  public final void loadTileset(int tileset, int rows, int columns, short x, short y)
  {
    int row = y >> 1;
    int column = (x >> 1) / 32;
    int bit = (x >> 1) - 32 * column;

    tileData = new byte[rows][columns];

    switch (tileset)
    {
    case 0:
      loadTiles("/res/theme1_obj1.dat", columns, getClass());
      break;
    case 1:
      loadTiles("/res/theme2_obj1.dat", columns, getClass());
      break;
    case 2:
      loadTiles("/res/theme3_obj1.dat", columns, getClass());
      break;
    case 3:
      loadTiles("/res/theme4_obj1.dat", columns, getClass());
      break;
    case 4:
      loadTiles("/res/theme5_obj1.dat", columns, getClass());
      break;
    case 5:
      loadTiles("/res/theme1_obj2.dat", columns, getClass());
      break;
    case 6:
      loadTiles("/res/theme2_obj2.dat", columns, getClass());
      break;
    case 7:
      loadTiles("/res/theme3_obj2.dat", columns, getClass());
      break;
    case 8:
      loadTiles("/res/theme4_obj2.dat", columns, getClass());
      break;
    case 9:
      loadTiles("/res/theme5_obj2.dat", columns, getClass());
      break;
    case 10:
      loadTiles("/res/theme_girderh.dat", columns, getClass());
      break;
    case 11:
      loadTiles("/res/theme_girderv.dat", columns, getClass());
      break;
    case 12:
      loadTiles("/res/theme_girderd.dat", columns, getClass());
      break;
    case 13:
      loadTiles("/res/theme_girderd2.dat", columns, getClass());
      break;
    }
    for (int dy = 0; dy < rows; dy++)
    {
      for (int dx = 0; dx < columns; dx++)
      {
        if (inBounds(column, row + dy, bit))
          if (tileData[dy][dx] == 1)
            occupancy[(row + dy)][column] &= ~(1 << bit);
          else if (tileData[dy][dx] == 2)
            occupancy[(row + dy)][column] |= 1 << bit;
        bit++;
        if (bit >= 32)
        {
          bit = 0;
          column++;
          if (column >= 12) {
            break;
          }
        }
      }
      column = (x >> 1) / 32;
      bit = (x >> 1) - 32 * column;
    }
  }

  /**
   * True only for an in-bounds cell whose bit is clear, so points off the map count as not empty.
   * Coordinates are not rounded: x 101 and x 100 both read cell 50.
   */
  public final boolean isEmpty(short x, short y)
  {
    int row = y >> 1;
    int column = (x >> 1) / 32;
    int bit = (x >> 1) - 32 * column;

    boolean empty = false;

    if ((inBounds(column, row, bit)) && ((occupancy[row][column] & 1 << bit) != 1 << bit)) {
      empty = true;
    }
    return empty;
  }


  /**
   * Prepares the map by mode, tested in the order campaign, party, tutorial; only the first match
   * runs, and with none set nothing changes. Campaign and party call GameData's loadLevel or
   * loadChallenge with their 1-based number minus one and then scatter clouds. The tutorial picks
   * a type from randomInt(0, 2), turns terrainTypeA on and fills the map itself.
   */
  public final void readLevel()
  {
    if (GameData.campaignMode)
    {
      gameData.randomInt(0, 2);
      gameData.randomInt(0, 2);

      gameData.loadLevel((byte)(GameData.campaignLevel - 1));

      for (int cloud = 0; cloud < clouds.length; cloud++)
      {
        clouds[cloud][0] = gameData.randomInt(0, 768);
        clouds[cloud][1] = gameData.randomInt(0, 16);
        if (gameData.randomInt(0, 1) == 1) {
          clouds[cloud][2] = gameData.randomInt(1, 2);
        }
        else
        {
          clouds[cloud][2] = (-gameData.randomInt(1, 2));
        }
      }
      ridgePoints = null;
      return;
    }
    if (GameData.partyMode)
    {
      gameData.randomInt(0, 2);
      gameData.randomInt(0, 2);

      gameData.loadChallenge((byte)(GameData.challengeNumber - 1));

      for (int cloud = 0; cloud < clouds.length; cloud++)
      {
        clouds[cloud][0] = gameData.randomInt(0, 768);
        clouds[cloud][1] = gameData.randomInt(0, 16);
        if (gameData.randomInt(0, 1) == 1) {
          clouds[cloud][2] = gameData.randomInt(1, 2);
        }
        else
        {
          clouds[cloud][2] = (-gameData.randomInt(1, 2));
        }
      }
      ridgePoints = null;
      return;
    }if (GameData.tutorialMode)
    {
      levelType = ((byte)gameData.randomInt(0, 2));
      GameData.terrainTypeA = true;
      mode = 1;

      gameData.randomInt(0, 2);
      gameData.randomInt(0, 2);

      int column = 0;
      int row = 0;

      while (row < 192)
      {
        // The top 32 rows, 64 pixels, are open and everything below them is solid.
        if (row < 32)
        {
          occupancy[row][column] = 0;
        }
        else
        {
          occupancy[row][column] = -1;
        }
        column++;
        if (column == 12)
        {
          column = 0;
          row++;
        }
      }

      for (int cloud = 0; cloud < clouds.length; cloud++)
      {
        clouds[cloud][0] = gameData.randomInt(0, 768);
        clouds[cloud][1] = gameData.randomInt(0, 16);
        if (gameData.randomInt(0, 1) == 1) {
          clouds[cloud][2] = gameData.randomInt(1, 2);
        }
        else
        {
          clouds[cloud][2] = (-gameData.randomInt(1, 2));
        }
      }
      mode = 1;
      ridgePoints = null;
    }
  }

  /**
   * The limits match occupancy: 192 rows, 12 ints per row, 32 bits per int. Callers derive bit
   * from x, so a negative x gives a negative bit, which fails here.
   */
  public static final boolean inBounds(int column, int row, int bit)
  {
    if ((row < 0) || (row >= 192) || (column < 0) || (column >= 12) || (bit < 0) || (bit >= 32))
    {
      return false;
    }
    return true;
  }

  /**
   * Raises the water 20 pixels over two seconds and returns true on the first call after they
   * pass. The first call only records the start time, saves groundY and creates
   * BattleScreen.focusActor with a null animation. Later calls pass the current time, the start,
   * the 2000 ms span and the two end values to GameData.interpolate. On finishing, startTime
   * returns to 0 so the next call starts over, and groundY keeps its last interpolated value.
   */
  public final boolean updateTransition()
  {
    if (startTime == 0L)
    {
      startTime = System.currentTimeMillis();
      BattleScreen.focusActor = new Unit(view, gameData, 6, 384, groundY, 100, (byte)0);

      BattleScreen.focusActor.animation = null;
      savedGroundY = groundY;
    }
    else
    {
      long remaining = startTime + 2000L - System.currentTimeMillis();

      if (remaining <= 0L)
      {
        startTime = 0L;
        return true;
      }
      groundY = GameData.interpolate(System.currentTimeMillis(), startTime, 2000, savedGroundY, savedGroundY - 20);
    }
    return false;
  }

  /**
   * Makes every cell empty, the reverse of setupLevel's fill.
   */
  public final void clearOccupancy()
  {
    int column = 0;
    int row = 0;
    while (row < 192)
    {
      occupancy[row][column] = 0;
      column++;
      if (column == 12)
      {
        column = 0;
        row++;
      }
    }
  }

  /**
   * Advances the shared stage and puts the water back at 368, undoing an updateTransition rise.
   */
  public final int nextStage()
  {
    stage += 1;
    groundY = 368;
    return stage;
  }

  /**
   * Another per-call generator. Stages 0 to 5 carve shape 2 stamps at y 62 + 32 * stage across
   * columns stage to 23 - stage, so each row loses a column at both ends. Stages 6 to 17 carve a
   * shaft two stamps wide at x 368 and 400, 32 pixels lower on each call, from y 0 to 352. Later
   * calls only advance, and all of them except stage 50 reset groundY to 368. Example: stage 2
   * carves columns 2 to 21 at y 126.
   */
  public final int buildGround()
  {
    short firstColumn = (short)stage;
    short rowY = (short)(62 + stage * 32);

    if (stage < 6)
    {
      for (int column = firstColumn; column < 24 - stage; column++)
        tryPlaceTile((short)(15 + column * 32), rowY, (byte)2, 1);
      stage += 1;
    }
    else if (stage < 18)
    {
      for (int column = 0; column < 2; column++) {
        tryPlaceTile((short)(368 + 32 * column), (short)((stage - 6) * 32), (byte)2, 1);
      }
      stage += 1;
    }
    else if (stage == 50)
    {
      stage += 1;
    }
    else
    {
      stage += 1;
      groundY = 368;
    }
    return stage;
  }

  // Each data byte covers a 2x2 block of cells: 0 clears them, 1 sets them
  public final void stampSprite(String path, int width, int height, int originX, int originY)
  {
    // Decodes the run-length format of loadTiles straight onto the map, with (originX, originY) as
    // the top-left pixel. column and row count cells and move by 2 per byte. width is in cells and
    // must be even, because wrapping tests column == width. Bytes other than 0 and 1 leave their
    // block alone but still take up its place.
    byte lastValue = 0;
    byte value = 0;
    int row = 0;
    int column = 0;
    try
    {
      InputStream resourceStream = getClass().getResourceAsStream(path);
      DataInputStream dataStream = new DataInputStream(resourceStream);
      while (true)
      {
        try
        {
          value = dataStream.readByte();
        } catch (EOFException eofException) {
          break;
        }
        if (value > -1)
        {
          lastValue = value;
          if (value == 0)
          {
            int dx = 0;
            int dy = 0;
            for (int cell = 0; cell < 4; cell++)
            {
              // Cell (column + dx, row + dy) lies at originX + 2 * (column + dx) pixels, which is
              // then mapped back to an int and a bit; an odd origin falls to the cell on its left.
              // Example: originX 10, column 4, dx 1 gives pixel 20, cell 10, int 0, bit 10.
              int pixelX = originX + ((column + dx) << 1);
              int pixelY = originY + ((row + dy) << 1);

              int occRow = pixelY >> 1;
              int occColumn = (pixelX >> 1) / 32;
              int bit = (pixelX >> 1) - 32 * occColumn;

              if (inBounds(occColumn, occRow, bit))
              {
                occupancy[occRow][occColumn] &= ~(1 << bit);
              }
              dx++;
              if (dx > 1)
              {
                dx = 0;
                dy++;
              }
            }
          }
          else if (value == 1)
          {
            int dx = 0;
            int dy = 0;
            for (int cell = 0; cell < 4; cell++)
            {
              int pixelX = originX + ((column + dx) << 1);
              int pixelY = originY + ((row + dy) << 1);

              int occRow = pixelY >> 1;
              int occColumn = (pixelX >> 1) / 32;
              int bit = (pixelX >> 1) - 32 * occColumn;

              if (inBounds(occColumn, occRow, bit))
              {
                occupancy[occRow][occColumn] |= 1 << bit;
              }
              dx++;
              if (dx > 1)
              {
                dx = 0;
                dy++;
              }
            }
          }
          column += 2;
        }
        else
        {
          // A negative byte repeats lastValue's 2x2 block that many times, moving down two cell
          // rows at each wrap.
          for (int repeat = value; repeat < 0; repeat++)
          {
            if (lastValue == 0)
            {
              int dx = 0;
              int dy = 0;
              for (int cell = 0; cell < 4; cell++)
              {
                int pixelX = originX + ((column + dx) << 1);
                int pixelY = originY + ((row + dy) << 1);

                int occRow = pixelY >> 1;
                int occColumn = (pixelX >> 1) / 32;
                int bit = (pixelX >> 1) - 32 * occColumn;

                if (inBounds(occColumn, occRow, bit))
                {
                  occupancy[occRow][occColumn] &= ~(1 << bit);
                }
                dx++;
                if (dx > 1)
                {
                  dx = 0;
                  dy++;
                }
              }
            }
            else if (lastValue == 1)
            {
              int dx = 0;
              int dy = 0;
              for (int cell = 0; cell < 4; cell++)
              {
                int pixelX = originX + ((column + dx) << 1);
                int pixelY = originY + ((row + dy) << 1);

                int occRow = pixelY >> 1;
                int occColumn = (pixelX >> 1) / 32;
                int bit = (pixelX >> 1) - 32 * occColumn;

                if (inBounds(occColumn, occRow, bit))
                {
                  occupancy[occRow][occColumn] |= 1 << bit;
                }
                dx++;
                if (dx > 1)
                {
                  dx = 0;
                  dy++;
                }
              }
            }

            column += 2;
            if (column == width) {
              column = 0;
              row += 2;
            }
          }
        }

        if (column == width) {
          column = 0;
          row += 2;
        }
      }
      dataStream.close();

    }
    catch (IOException ioException)
    {
      System.out.println("IO Exception =: " + ioException);
    }
  }

  // Draws the terrain image in horizontal runs of set cells, two pixels per cell
  private void paintTerrain(Graphics g)
  {
    // startY and alignedY round scrollY down to an even pixel so rows line up with cells.
    // occColumn is scrollX / 64 because each int covers 64 pixels.
    int startX = scrollX >> 1;
    int startY = (scrollY - scrollY % 2) >> 1;
    int alignedY = scrollY - scrollY % 2;

    int runLength = 0;

    int occIndex = startY;
    int occColumn = scrollX >> 6;
    int bitIdx = startX - (occColumn << 5);

    // Each sy is one cell row, drawn two pixels tall at screen y 2 * sy. Rows go up to
    // view.centerY.
    for (int sy = -(scrollY % 2); sy < view.centerY; sy++)
    {
      int occRow = occIndex + sy;

      for (int sx = -(scrollX % 2); sx < view.screenWidth; sx += 2)
      {
        // Cells outside the map neither extend nor end the current run.
        if ((occRow >= 0) && (occRow < 192) && 
          (occColumn >= 0) && (occColumn < 12))
        {
          int mask = 1 << bitIdx;
          if ((occupancy[occRow][occColumn] & mask) == mask)
          {
            runLength += 2;
          }
          else if (runLength > 0)
          {
            // A run ends at the first empty cell. The image is shifted so its origin sits on a
            // 32-pixel grid in world space: with scrollX 10 and a run starting at screen x 20
            // (world x 30), it is drawn at 20 - 30 % 32 = -10. This keeps the pattern fixed to the
            // world as the view scrolls.
            g.setClip(sx - runLength, sy << 1, runLength, 2);
            g.drawImage(GameData.currentThemeTile, sx - runLength - (sx - runLength + scrollX) % 32, (sy << 1) - (sy * 2 + alignedY) % 32, 0);

            runLength = 0;
          }
        }

        // Runs are cut at 32 pixels. The start uses sx + 2 because the current cell is already
        // part of the run.
        if (runLength == 32)
        {
          g.setClip(sx + 2 - runLength, sy << 1, runLength, 2);
          g.drawImage(GameData.currentThemeTile, 
            sx + 2 - runLength - (sx + 2 - runLength + scrollX) % 32, (sy << 1) - (sy * 2 + alignedY) % 32, 0);

          runLength = 0;
        }

        bitIdx++;
        if (bitIdx >= 32)
        {
          occColumn++;
          bitIdx = 0;
          if (occColumn >= 12) {
            break;
          }
        }
      }
      // Draws a run that reaches the right edge, ending it at screenWidth + scrollX % 2.
      if (runLength > 0)
      {
        g.setClip(view.screenWidth + scrollX % 2 - runLength, sy << 1, runLength, 2);
        g.drawImage(GameData.currentThemeTile, 
          view.screenWidth + scrollX % 2 - runLength - (view.screenWidth + scrollX % 2 - runLength + scrollX) % 32, (sy << 1) - (sy * 2 + alignedY) % 32, 0);

        runLength = 0;
      }
      // Each row starts again at the view's left int and bit.
      occColumn = scrollX >> 6;
      bitIdx = (scrollX >> 1) - (occColumn << 5);
    }

    // Restores the full-screen clip so later drawing is not confined to the last run.
    g.setClip(0, 0, view.screenWidth, view.screenHeight);
  }
}
