/*
 * Draws and drives a menu front end whose current page is the static field screen: -1 runs a timed
 * sequence of three splash images, 0 shows a title, 1 a five-entry menu, 3 three header lines over
 * scrolling strsLegalText lines, and 4 three pages of wrapped text; 2 draws only the background
 * and two corner images. render paints the current screen each frame and handleKey moves between
 * screens, selection and scroll positions, so all navigation state lives in static fields shared
 * by both and by resetState. The key handler bounds scroll offsets only from below and render
 * clamps them from above. Leaving the menu is signalled by writing canvas.state or canvas.running.
 * While GameCanvas.overlayActive is set, both methods bypass the screens: render draws two text
 * lines and handleKey reacts only to key -4 by closing the overlay.
 */
package unnamed;

import Worms2007.MainMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMenu  {
   /**
    * Supplies the drawing size and receives the state changes (state, running, closeOverlay) that
    * leave the menu.
    */
   private GameCanvas canvas
  ;
   /**
    * Used for drawing helpers and for reading and saving settings; images, fonts and strings are
    * read through static GameAssets fields instead.
    */
   private GameAssets assets
  ;
  /**
   * Time the current splash image first appeared, or -1 while not yet started; render sets it on
   * the first frame of each image and puts it back to -1 when advancing.
   */
  public static long splashStartTime = -1L
  ;
  /**
   * Index of the splash image, kept within 0 to 2 and left at 2 once the splash ends.
   */
  public static byte splashStage
  ;
  /**
   * Toggled by key -1 on the menu; while true the strsGameText[28] box is drawn, menu navigation
   * is ignored and the select keys set canvas.running instead of opening an entry. resetState does
   * not clear it.
   */
  private static boolean promptShown
  ;
  /**
   * Highlighted menu entry, 0 to 4, wrapping in both directions.
   */
  private static byte selectedIndex
  ;
  public static int screen
  ;
  /**
   * Page shown on screen 4, 0 to 2, wrapping in both directions.
   */
  private static int pageIndex
  ;
  /**
   * First wrapped line shown on screen 4; raised without limit by the key handler and pulled back
   * by render.
   */
  private static int pageScroll
  ;
  /**
   * First legal line shown on screen 3, with the same split between key handler and render clamp.
   */
  private static int scrollOffset;

   public GameMenu(GameCanvas canvas, GameAssets assets) {
      this.canvas = canvas;
      this.assets = assets;
      // Clears the menu indices first; then the splash restarts from its first image.
      // splashStartTime is not touched here.
      this.resetState();
      splashStage= 0;
      screen = -1;
   }

   public final void releaseMemory() {
      // Only requests garbage collection; nothing is released directly.
      System.gc();
   }

   /**
    * Any exception thrown while drawing a screen is caught and printed instead of propagating to
    * the caller.
    */
   public final void render(Graphics g) {
      if(!GameCanvas.overlayActive) {
         try {
            switch(screen) {
            case -1:
               g.setColor(15658734);
               g.fillRect(0, 0, canvas.width, canvas.height);
               if(splashStartTime == -1L) { splashStartTime = System.currentTimeMillis(); }

               switch(splashStage) {
               case 0:
                  g.setColor(16777215);
                  g.fillRect(0, 0, canvas.width, canvas.height);
                  // Anchor 20 is Graphics.TOP | LEFT, so the coordinates are the top-left corner
                  // that centres the image; on a 128-pixel-wide canvas a 100-pixel image gets x =
                  // 64 - 50 = 14.
                  g.drawImage(GameAssets.m_imgSplashLogo, canvas.width / 2 - GameAssets.m_imgSplashLogo.getWidth() / 2, canvas.height / 2 - GameAssets.m_imgSplashLogo.getHeight() / 2, 20);
                  break;
               case 1:
                  g.setColor(16777215);
                  g.fillRect(0, 0, canvas.width, canvas.height);
                  g.drawImage(GameAssets.m_imgSplashLogo2, canvas.width / 2 - GameAssets.m_imgSplashLogo2.getWidth() / 2, canvas.height / 2 - GameAssets.m_imgSplashLogo2.getHeight() / 2, 20);
                  break;
               case 2:
                  g.setColor(3101112);
                  g.fillRect(0, 0, canvas.width, canvas.height);
                  g.drawImage(GameAssets.m_imgSplashScreen, canvas.width / 2 - GameAssets.m_imgSplashScreen.getWidth() / 2, canvas.height / 2 - GameAssets.m_imgSplashScreen.getHeight() / 2, 20);
               }

               // Each splash image stays for three seconds; after the last one the menu starts
               if(System.currentTimeMillis() - splashStartTime >= 3000L) {
                  splashStartTime = -1L;
                  // Incrementing past 2 is undone so splashStage stays a valid index, and the
                  // title screen takes over with canvas.state set to 6.
                  if(++splashStage > 2) {
                     splashStage = 2;
                     screen = 0;
                     canvas.state = 6;
                  }
               }
               break;
            case 0:
               g.setColor(16755513);
               g.fillRect(0, 0, canvas.width, canvas.height);
               // The banner is centred horizontally at y 22. handleKey sets it to null when
               // leaving this screen, and the shown code never returns to screen 0.
               GameAssets.m_cBannerTitle.draw(g, 0, (canvas.width >> 1) - (GameAssets.m_cBannerTitle.width >> 1), 22);
               if(promptShown) {
                  g.setColor(16777215);
                  // The white box starts one pixel left of the text and is one pixel wider, with
                  // the border at y 113 and the text at y 114 inside it.
                  g.fillRect(canvas.width / 2 - GameAssets.m_cFontMain.measure(GameAssets.strsGameText[28]) / 2 - 1, 113, GameAssets.m_cFontMain.measure(GameAssets.strsGameText[28]) + 1, 10);
                  g.setColor(0);
                  g.drawRect(canvas.width / 2 - GameAssets.m_cFontMain.measure(GameAssets.strsGameText[28]) / 2 - 1, 113, GameAssets.m_cFontMain.measure(GameAssets.strsGameText[28]) + 1, 10);
                  GameAssets.m_cFontMain.draw(g, GameAssets.strsGameText[28], canvas.width / 2 - GameAssets.m_cFontMain.measure(GameAssets.strsGameText[28]) / 2, 114);
               }

               g.drawImage(GameAssets.m_imgMenuSettings, canvas.width - 22, canvas.height - 18, 0);
               g.drawImage(GameAssets.m_imgMenuInfo, 4, canvas.height - 18, 0);
               break;
            case 1:
               g.setColor(16755513);
               g.fillRect(0, 0, canvas.width, canvas.height);
               int entry = 0;

               // Entries come from strsGameText[7] to [11], one row every 18 pixels from y 39;
               // entry 3 sits at 39 + 54 = 93.
               for(entry = 0; entry < 5; ++entry) {
                  int textWidth = GameAssets.m_cFontMain.measure(GameAssets.strsGameText[7 + entry]);
                  if(entry == selectedIndex) { // red
                     g.setColor(16711680);
                     // The highlight is drawn first and sits 4 pixels outside the text, around the
                     // white box that is filled next; for entry 3 it spans y 89 to 105.
                     g.drawRect((canvas.width >> 1) - (textWidth >> 1) - 4, 39 + entry * 18 - 4, textWidth + 7, 16);
                  }

                  g.setColor(16777215);
                  g.fillRect((canvas.width >> 1) - (textWidth >> 1) - 2, 39 + entry * 18 - 2, textWidth + 4, 13);
                  g.setColor(0);
                  g.drawRect((canvas.width >> 1) - (textWidth >> 1) - 1, 39 + entry * 18 - 1, textWidth + 1, 10);
                  GameAssets.m_cFontMain.draw(g, GameAssets.strsGameText[7 + entry], (canvas.width >> 1) - (textWidth >> 1), 39 + entry * 18);
               }

               // The same prompt box as the title screen, but anchored 15 pixels above the bottom
               // edge.
               if(promptShown) {
                  g.setColor(16777215);
                  g.fillRect(canvas.width / 2 - GameAssets.m_cFontMain.measure(GameAssets.strsGameText[28]) / 2 - 1, canvas.height - 15, GameAssets.m_cFontMain.measure(GameAssets.strsGameText[28]) + 1, 10);
                  g.setColor(0);
                  g.drawRect(canvas.width / 2 - GameAssets.m_cFontMain.measure(GameAssets.strsGameText[28]) / 2 - 1, canvas.height - 15, GameAssets.m_cFontMain.measure(GameAssets.strsGameText[28]) + 1, 10);
                  GameAssets.m_cFontMain.draw(g, GameAssets.strsGameText[28], canvas.width / 2 - GameAssets.m_cFontMain.measure(GameAssets.strsGameText[28]) / 2, canvas.height - 14);
               }

               // Drawn last so these helpers appear above the menu entries.
               assets.drawOverlay(g);
               assets.drawIcon(g);
               break;
            case 2:
               g.setColor(16755513);
               g.fillRect(0, 0, canvas.width, canvas.height);
               g.drawImage(GameAssets.m_imgMenuSettings, canvas.width - 22, canvas.height - 18, 0);
               g.drawImage(GameAssets.m_imgMenuInfo, 4, canvas.height - 18, 0);
               break;

            case 3:
               g.setColor(0);
               g.fillRect(0, 0, canvas.width, canvas.height);

               // Headers are strsGameText[1] to [3] on filled boxes 10 pixels apart from y 5; the
               // third row draws " V" plus the version instead, while its box width is still
               // measured from strsGameText[3].
               for(int header = 0; header < 3; ++header) {
                  g.setColor(16776960); // yellow
                  g.fillRect((canvas.width >> 1) - (GameAssets.m_cFontMain.measure(GameAssets.strsGameText[1 + header]) >> 1), 5 + header * 10, GameAssets.m_cFontMain.measure(GameAssets.strsGameText[1 + header]), 9);
                  g.setColor(0);
                  g.drawRect((canvas.width >> 1) - (GameAssets.m_cFontMain.measure(GameAssets.strsGameText[1 + header]) >> 1) - 1, 5 + header * 10 - 1, GameAssets.m_cFontMain.measure(GameAssets.strsGameText[1 + header]) + 1, 10);
                  if(header == 2) {
                     GameAssets.m_cFontMain.draw(g, " V" + MainMidlet.version,  (canvas.width >> 1) - (GameAssets.m_cFontMain.measure(" V" + MainMidlet.version) >> 1), 5 + header * 10);
                  } else {
                     GameAssets.m_cFontMain.draw(g, GameAssets.strsGameText[1 + header], (canvas.width >> 1) - (GameAssets.m_cFontMain.measure(GameAssets.strsGameText[1 + header]) >> 1), 5 + header * 10);
                  }
               }

               // Twelve lines are visible; clamp so the last page stays full
               int legalEnd = scrollOffset + 12;
               // legalEnd is the exclusive end of the visible range. With 20 legal lines, it is
               // capped at 19 and scrollOffset becomes 7. The key handler lets scrollOffset grow
               // freely and relies on this clamp.
               if(legalEnd > GameAssets.strsLegalText.length - 1) {
                  legalEnd = GameAssets.strsLegalText.length - 1;
                  scrollOffset = legalEnd - 12;
               }

               // A down arrow appears while lines remain below the window; since legalEnd never
               // exceeds length - 1, the final array entry lies outside every window.
               if(legalEnd < GameAssets.strsLegalText.length - 1) {
                  assets.drawArrow(g, 2, 56, canvas.height - 20);
               }

               // An up arrow appears whenever the window is not at the first line.
               if(scrollOffset > 0) {
                  assets.drawArrow(g, 0, 56, 32);
               }

               int legalRow = 0;

               for(int line = scrollOffset; line < legalEnd; ++line) {
                  // A line that measures zero width gets no box but still uses a row, which keeps
                  // the spacing; rows step 8 pixels while the boxes are 9 to 10 tall, so
                  // neighbouring boxes overlap.
                  if(GameAssets.m_cFontMain.measure(GameAssets.strsLegalText[line]) != 0) {
                     g.setColor(16777215);
                     g.fillRect(1, 48 + legalRow * 8, GameAssets.m_cFontMain.measure(GameAssets.strsLegalText[line]), 9);
                     g.setColor(0);
                     g.drawRect(0, 48 + legalRow * 8 - 1, GameAssets.m_cFontMain.measure(GameAssets.strsLegalText[line]) + 1, 10);
                  }

                  GameAssets.m_cFontMain.draw(g, GameAssets.strsLegalText[line], 1, 48 + legalRow * 8);
                  ++legalRow;
               }

               assets.drawOverlay(g);
               break;

            case 4:
               g.setColor(0);
               g.fillRect(0, 0, canvas.width, canvas.height);
               g.setColor(16776960);
               // The title is strsGameText[11], a space and the page number 1 to 3, shown on a
               // filled box at y 2.
               g.fillRect((canvas.width >> 1) - (GameAssets.m_cFontMain.measure(GameAssets.strsGameText[11] + " " + (pageIndex + 1)) >> 1), 2, GameAssets.m_cFontMain.measure(GameAssets.strsGameText[11] + " " + (pageIndex + 1)), 9);
               GameAssets.m_cFontMain.draw(g, GameAssets.strsGameText[11] + " " + (pageIndex + 1), (canvas.width >> 1) - (GameAssets.m_cFontMain.measure(GameAssets.strsGameText[11] + " " + (pageIndex + 1)) >> 1), 2);
               // Arrows in both top corners go with the NUM4 and NUM6 page keys.
               assets.drawArrow(g, 3, 0, 0);
               assets.drawArrow(g, 1, 108, 0);
               String[] pageLines;
               // Page 0 also gets strsGameText[24] appended. The text is rewrapped to width 135
               // on every frame.
               if(pageIndex == 0) {
                  pageLines = assets.wrap(GameAssets.m_cFontMain, GameAssets.strsGameText[21 + pageIndex] + GameAssets.strsGameText[24], 135, 900, 2);
               } else {
                  pageLines = assets.wrap(GameAssets.m_cFontMain, GameAssets.strsGameText[21 + pageIndex], 135, 900, 2);
               }

               if(pageScroll != 0) {
                  assets.drawArrow(g, 0, 56, 20);
               }

               // This is the same clamp as the legal screen, applied to pageScroll and the wrapped
               // lines, drawn 10px apart from y=34; a text of 12 lines or fewer stays at the top.
               int pageEnd = pageScroll + 12;
               if(pageEnd > pageLines.length - 1) {
                  pageEnd = pageLines.length - 1;
                  // Unlike the legal screen, this clamp floors at 0: 30 wrapped lines give pageEnd
                  // 29 and pageScroll 17, while 10 lines give pageEnd 9 and pageScroll 0.
                  pageScroll = pageEnd > 12 ? pageEnd - 12 : 0;
               }

               if(pageEnd < pageLines.length - 1) {
                  assets.drawArrow(g, 2, 56, canvas.height - 20);
               }

               int pageRow = 0;

               // Each wrapped line gets a white fill as wide as its text, behind it.
               for(int line = pageScroll; line < pageEnd; ++line) {
                  g.setColor(16777215);
                  g.fillRect(1, 34 + pageRow * 10, GameAssets.m_cFontMain.measure(pageLines[line]), 9);
                  GameAssets.m_cFontMain.draw(g, pageLines[line], 1, 34 + pageRow * 10);
                  ++pageRow;
               }

               assets.drawOverlay(g);
               break;
            }
         } catch (Exception e) { System.out.println(e); }
      } else if(GameCanvas.overlayActive) {
         // While the overlay is active no menu screen is drawn, only these two text lines.
         renderFooter(g);
      }

   }

   public final void handleKey(int key) {
      if(!GameCanvas.overlayActive) {
         switch(screen) {
         case 0:
            // Any other key is ignored on this screen.
            if(key != Canvas.KEY_NUM5 && key != -4 && key != -26) {
               if(key == -1) {
                  GameAssets.promptAccepted = false;
                  GameAssets.m_cBannerTitle = null;
                  System.gc();
                  screen = 1;
               }
            } else {
               GameAssets.promptAccepted = true;
               GameAssets.m_cBannerTitle = null;
               System.gc();
               screen = 1;
            }
            break;

         case 1:
            if(!promptShown) {
               // Example: moving up from entry 0 gives -1, which wraps to 4.
               if(key == Canvas.KEY_NUM2 || key == -59) {
                  --selectedIndex;
                  if(selectedIndex < 0) {
                     selectedIndex = 4;
                  }
               }

               if(key == Canvas.KEY_NUM8 || key == -60) {
                  ++selectedIndex;
                  if(selectedIndex > 4) {
                     selectedIndex = 0;
                  }
               }
            }

            // Key -1 works whether or not the prompt is shown, so it both opens and closes it.
            if(key == -1) {
               if(promptShown) {
                  promptShown = false;
               } else {
                  promptShown = true;
               }
            }

            if(key == Canvas.KEY_NUM5 || key == -26 || key == -4){
               if(!promptShown){
                  switch(selectedIndex) {
                  case 0:
                     // Entries 0 and 1 run the same setup: optionOn mirrors whether readSetting(0,
                     // 1) returns 1, settings are saved and both mode slots are filled before
                     // canvas.state becomes 9. They differ only in modeIds[1], which is 2 for
                     // entry 0 and 1 for entry 1.
                     if(assets.readSetting(0, 1) == 1) {
                        GameAssets.optionOn = true;
                     } else {
                        GameAssets.optionOn = false;
                     }
                     assets.saveSettings();
                     GameAssets.modeIds[0] = 0;
                     GameAssets.modeFlags[0] = 3;
                     GameAssets.modeIds[1] = 2;
                     GameAssets.modeFlags[1] = 3;
                     canvas.state = 9;
                     break;
                  case 1:
                     if(assets.readSetting(0, 1) == 1) {
                        GameAssets.optionOn = true;
                     } else {
                        GameAssets.optionOn = false;
                     }
                     assets.saveSettings();
                     GameAssets.modeIds[0] = 0;
                     GameAssets.modeFlags[0] = 3;
                     GameAssets.modeIds[1] = 1;
                     GameAssets.modeFlags[1] = 3;
                     canvas.state = 9;
                     break;
                  case 2:
                     // Entries 2 to 4 open screens 2 to 4; the return for entry 4 has the same
                     // effect as a break, since nothing follows the switch.
                     screen = 2;
                     break;
                  case 3:
                     screen = 3;
                     break;
                  case 4:
                     screen = 4;
                     return;
                  }
               } else if(promptShown){
                  canvas.running = true;
                  return;
               }
            }
            break;

         case 2:
            // Both -1 and the select keys go back to the menu, differing only in the
            // promptAccepted value they store; resetState puts the highlight back on entry 0.
            if(key == -1) {
               GameAssets.promptAccepted = false;
               screen = 1;
               this.resetState();
            }

            if(key == Canvas.KEY_NUM5 || key == -26 || key == -4) {
               GameAssets.promptAccepted = true;
               screen = 1;
               this.resetState();
            }
            break;

         case 3:
            // Scrolling up stops at 0; scrolling down is unbounded here and is corrected by render
            // on the next frame.
            if(key == Canvas.KEY_NUM2 || key == -59) {
               --scrollOffset;
               if(scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }

            if(key == Canvas.KEY_NUM8 || key == -60) {
               ++scrollOffset;
            }

            if(key == -1) {
               // Cleared here because resetState does not reset scrollOffset.
               scrollOffset = 0;
               screen = 1;
               this.resetState();
            }
            break;

         case 4:
            if(key == Canvas.KEY_NUM2 || key == -59) {
               --pageScroll;
               if(pageScroll < 0) {
                  pageScroll = 0;
               }
            }

            if(key == Canvas.KEY_NUM8 || key == -60) {
               ++pageScroll;
            }
            if(key == Canvas.KEY_NUM4 || key == -61) {
               // Changing page restarts scrolling, because the new text wraps to a different
               // number of lines.
               pageScroll = 0;
               --pageIndex;
               if(pageIndex < 0) {
                  // Example: going left from page 0 wraps to page 2.
                  pageIndex = 2;
               }
            }

            if(key == Canvas.KEY_NUM6 || key == -62) {
            	pageScroll = 0;
               ++pageIndex;
               if(pageIndex > 2) {
                  pageIndex = 0;
               }
            }

            if(key == -1) {
               pageIndex = 0;
               pageScroll = 0;
               screen = 1;
               this.resetState();
            }
            break;
         }
      } else if(GameCanvas.overlayActive && (key == -4)) {
         canvas.closeOverlay();
      }

   }

   /**
    * Clears only selectedIndex, pageIndex and pageScroll; promptShown, scrollOffset and screen are
    * left as they are.
    */
   public final void resetState() {
      selectedIndex = 0;
      pageIndex = 0;
      pageScroll = 0;
   }

   private void renderFooter(Graphics g) {
      // strsGameText[25] is drawn at the centre of the canvas and strsGameText[26] ends 5 pixels
      // from the right edge, found by measuring its width.
      this.assets.drawText(g, this.canvas.width / 2, this.canvas.height / 2, GameAssets.strsGameText[25], 16777215, 1);
      this.assets.drawText(g, this.canvas.width - GameAssets.m_cFontMain.measure(GameAssets.strsGameText[26]) - 5, this.canvas.height - 14, GameAssets.strsGameText[26], 16777215, 0);
   }
}
