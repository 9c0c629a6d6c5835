/*
 * Draws a loading screen: a percent label over a thin gradient bar near the bottom of the canvas.
 * begin sets the total and puts progress at 1, advance and complete move it toward the total, and
 * paint draws the current value. progress is static, so every instance shares it. paint divides by
 * maxValue, so begin must run with a positive total before the first paint.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
  private MainGameCanvas game;
  private Vector entries;
  private int maxValue;
  public static int progress = 0;

  public ProgressBar(MainGameCanvas game) {
    this.game = game;
    this.entries = new Vector();
    Random rng = new Random();
  }

  public final void begin(int maxValue) {
    this.maxValue = maxValue;
    // Starting at 1 makes the next paint also fill the gradient background and title, which
    // happens only while progress equals 1.
    progress = 1;
    this.entries.removeAllElements();
  }

  public final void advance(int amount) {
    progress += amount;
    // Overshoot is clamped so the bar never passes full.
    if (progress > maxValue) {
      progress = maxValue;
    }
  }

  public final void complete() {
    progress = maxValue;
  }

  public final void paint(Graphics g) {
    int screenWidth = game.screenWidth;
    int screenHeight = game.screenHeight;
    int barWidth = screenWidth - 20;
    int barX = 10;

    int barY = screenHeight - 20;
    int barHeight = 3;
    // Widths use 8-bit fixed point: with barWidth 156 and maxValue 10, stepWidth is 3993, and
    // progress 5 fills (3993 * 5) >> 8 = 77 pixels.
    int stepWidth = (barWidth << 8) / this.maxValue;
    int fillWidth = (stepWidth * progress) >> 8;
    if (fillWidth > barWidth) {
      fillWidth = barWidth;
    }

    // Rounding can leave the fill short at the total, so completion forces the full width.
    if (progress >= maxValue) {
      fillWidth = barWidth;
    }

    // Percent uses the same scaling: 25600 / 10 = 2560, and progress 5 gives 12800 >> 8 = 50.
    int percentStep = 25600 / maxValue;
    int percent = (percentStep * progress) >> 8;
    String progressText = new StringBuffer().append(percent).append("%").toString();
    int textWidth = GameData.smallFont.measureText(progressText);
    int[] topColor = new int[] {253, 92, 30};
    int[] bottomColor = new int[] {227, 183, 101};
    Object img = null;

    // first frame: paint the gradient background and splash image
    if(progress == 1) {
      // Fills rows -1 through screenHeight - 1, one per y, blending from top color to bottom
      // color.
      for(int y = 0; y <= screenHeight; ++y) {
        int[] bgColor = interpolateColor(topColor, bottomColor, screenHeight, y);
        g.setColor(bgColor[0], bgColor[1], bgColor[2]);
        g.fillRect(0, y - 1, screenWidth, 1);
      }

      g.drawImage(GameData.titleImage, (this.game.screenWidth >> 1) - (GameData.titleImage.getWidth() >> 1), 20, 0);
    }

    g.setColor(16777215);
    GameData.drawBorder(g, (screenWidth >> 1) - (textWidth >> 1) - 3, barY, textWidth + 4, 9);
    g.setColor(0);
    g.fillRect(barX - 2, barY + 3, barWidth + 4, barHeight);
    g.setColor(16777215);
    GameData.drawBorder(g, barX - 2, barY + 2, barWidth + 4, barHeight + 1);
    g.setColor(0);
    g.fillRect((screenWidth >> 1) - (textWidth >> 1) - 2, barY + 1, textWidth + 3, 8);
    g.setColor(16777215);
    g.fillRect((screenWidth >> 1) - (textWidth >> 1), barY, textWidth, 8);

    int[] barStartColor = new int[] {255, 100, 0};
    int[] barEndColor = new int[] {246, 215, 4};
    Object backBuffer = null;

    // Columns under the label get a tall line through the text box; the rest get a single pixel at
    // barY + barHeight + 1.
    for(int idx = 0; idx < fillWidth; ++idx) {
      int[] columnColor = GameData.lerpColor(barStartColor, barEndColor, barWidth, idx);
      g.setColor(columnColor[0], columnColor[1], columnColor[2]);
      if (idx + barX + 0 >= (screenWidth >> 1) - (textWidth >> 1) && idx + barX + 0 < (screenWidth >> 1) + (textWidth >> 1)) {
        g.drawLine(idx + barX + 0, barY + 1, idx + barX + 0, barY + barHeight + 4);
      } else {
        g.drawLine(idx + barX + 0, barY + barHeight + 1, idx + barX + 0, barY + barHeight + 1);
      }

      // Between 40 and 60 percent the fill crosses the label, so the text is redrawn after each
      // column.
      if(percent > 40 && percent < 60) {
        GameData.smallFont.drawText(g, progressText, (screenWidth >> 1) - (textWidth >> 1), barY + 1);
      }
    }

    GameData.smallFont.drawText(g, progressText, (screenWidth >> 1) - (textWidth >> 1), barY + 1);
    g.setColor(0);
    g.drawLine((screenWidth >> 1) - (textWidth >> 1) - 1, barY + 1, (screenWidth >> 1) - (textWidth >> 1) - 1, barY + 7);
    g.setColor(16777215);
    g.drawLine((screenWidth >> 1) - (textWidth >> 1) - 1, barY + 9, (screenWidth >> 1) + (textWidth >> 1), barY + 9);
  }

  /**
   * Blends each channel linearly in 8-bit fixed point; offset 0 gives startColor and offset
   * distance gives about endColor. For 253 to 227 over 200 at offset 100, step is -6656 / 200 =
   * -33, and -3300 >> 8 = -13, giving 240. distance must be non-zero.
   */
  public static final int[] interpolateColor(int[] startColor, int[] endColor, int distance, int offset) {
    int[] colorResult = new int[3];
    int interpFactor = 0;
    int step = 0;

    for(int idx = 0; idx < 3; ++idx) {
      step = ((endColor[idx] - startColor[idx]) << 8) / distance;
      colorResult[idx] = startColor[idx] + ((step * offset) >> 8);
    }

    return colorResult;
  }
}
