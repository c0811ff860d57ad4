/*
 * Drives the screens shown before a match: three timed splash images, a title picture, a four-item
 * menu, a scrolling list of info lines and three pages of wrapped text. Menu and scroll state live
 * in static fields, so every instance shares one position; paint draws whichever screen state
 * selects, and handleKey moves between screens and scroll positions. The splash sequence advances
 * only from paint, by elapsed time, while the other screens change only on keys. When
 * WormsCanvas.paused is set, paint draws two labels instead and handleKey only listens for the
 * resume key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TitleScreen {
  private WormsCanvas canvas;
  
  private Game game;
  
  /**
   * When set, states 0 and 1 draw the texts[26] prompt box, and a confirm key stops the canvas
   * instead of acting on the screen.
   */
  private static boolean exitPromptVisible;
  
  /**
   * Menu row under the cursor in state 1, kept within 0..3 by wrapping in handleKey.
   */
  private static byte selectedItem;
  
  /**
   * Screen selector: -1 splash, 0 title, 1 menu, 3 info list, 4 text pages; for any other value
   * paint draws only the grey background.
   */
  private static int state;
  
  /**
   * Index of the first info line shown in state 3; handleKey only bounds it below at 0, and paint
   * pulls it back when it runs past the end.
   */
  private static int listScroll;
  
  /**
   * Splash image index 0..2 within state -1; it stays at 2 once the splash ends.
   */
  public static byte phase;
  
  /**
   * Time the current splash phase began, or -1 when the next paint should start the clock.
   */
  public static long phaseStart = -1L;
  
  /**
   * Text page shown in state 4, wrapping through 0..2, which selects texts[20 + pageIndex].
   */
  private static int pageIndex;
  
  /**
   * First wrapped line shown in state 4, clamped at the end by paint like listScroll.
   */
  private static int textScroll;
  
  /**
   * Because the menu fields are static, building an instance rewinds the shared state to the first
   * splash image.
   */
  public TitleScreen(WormsCanvas canvas, Game game) {
    this.canvas = canvas;
    this.game = game;
    reset();
    phase = 0;
    state = -1;
  }
  
  public final void collectGarbage() {
    System.gc();
  }
  
  /**
   * Clears to light grey, then draws the screen for state; any exception raised while drawing is
   * printed and the frame is left as drawn so far.
   */
  public final void paint(Graphics graphics) {
    if (!WormsCanvas.paused) {
      try {
        graphics.setColor(15658734);
        graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        int last;
        int row;
        switch (state) {
          case -1:
            // Starts the clock on the first paint of each phase, so the three seconds count from
            // when the image first appears.
            if (phaseStart == -1L)
              phaseStart = System.currentTimeMillis(); 
            switch (phase) {
              case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                // The offsets centre the image on the screen.
                graphics.drawImage(Game.splashFirst, this.canvas.screenWidth / 2 - Game.splashFirst.getWidth() / 2, this.canvas.screenHeight / 2 - Game.splashFirst.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                break;
              case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                graphics.drawImage(Game.splashSecond, this.canvas.screenWidth / 2 - Game.splashSecond.getWidth() / 2, this.canvas.screenHeight / 2 - Game.splashSecond.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                break;
              case 2:
                graphics.setColor(3101112);
                graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                graphics.drawImage(Game.splashThird, this.canvas.screenWidth / 2 - Game.splashThird.getWidth() / 2, this.canvas.screenHeight / 2 - Game.splashThird.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                break;
            } 
            // each splash screen stays for three seconds
            if (System.currentTimeMillis() - phaseStart >= 3000L) {
              phaseStart = -1L;
              phase++;
              // After the third image the splash ends: phase stays at 2, the title screen is
              // entered and the canvas is switched to its state 6.
              if (phase > 2) {
                phase = 2;
                state = 0;
                this.canvas.state = 6;
              } 
            } 
            return;
          case 0:
            Game.titleSprite.draw(graphics, 0, 0, 0);
            if (exitPromptVisible) {
              graphics.setColor(16777215);
              // The prompt box is centred on the texts[26] width, a 10 px box from y 113 with its
              // text at y 114.
              graphics.fillRect(this.canvas.screenWidth / 2 - Game.font.stringWidth(Game.texts[26]) / 2 - 1, 113, Game.font.stringWidth(Game.texts[26]) + 1, 10);
              graphics.setColor(0);
              graphics.drawRect(this.canvas.screenWidth / 2 - Game.font.stringWidth(Game.texts[26]) / 2 - 1, 113, Game.font.stringWidth(Game.texts[26]) + 1, 10);
              Game.font.drawString(graphics, Game.texts[26], this.canvas.screenWidth / 2 - Game.font.stringWidth(Game.texts[26]) / 2, 114);
            } 
            this.game.drawLeftSoftKey(graphics);
            this.game.drawRightSoftKey(graphics);
            return;
          case 4:
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
            graphics.setColor(16776960);
            // The header is the texts[10] label plus a 1-based page number, so pageIndex 1 shows
            // the label followed by " 2", centred on a yellow strip from y 2.
            graphics.fillRect((this.canvas.screenWidth >> 1) - (Game.font.stringWidth(Game.texts[10] + " " + (pageIndex + 1)) >> 1), 2, Game.font.stringWidth(Game.texts[10] + " " + (pageIndex + 1)), 9);
            Game.font.drawString(graphics, Game.texts[10] + " " + (pageIndex + 1), (this.canvas.screenWidth >> 1) - (Game.font.stringWidth(Game.texts[10] + " " + (pageIndex + 1)) >> 1), 2);
            this.game.drawIcon(graphics, 3, 0, 0);
            this.game.drawIcon(graphics, 1, 108, 0);
            String[] lines = this.game.wrapText(Game.font, Game.texts[20 + pageIndex].toUpperCase(), 135, 900, 2);
            if (textScroll != 0)
              this.game.drawIcon(graphics, 0, 56, 20); 
            // Clamps the window to the end: with 20 wrapped lines and textScroll 15, last becomes
            // 22, is cut to 19 and textScroll drops back to 12, so the final window ends on the
            // last line.
            last = textScroll + 7;
            if (last > lines.length - 1) {
              last = lines.length - 1;
              textScroll = last - 7;
            } 
            // The down icon shows only while lines remain below the window; the up icon above
            // shows whenever textScroll is not 0.
            if (last < lines.length - 1)
              this.game.drawIcon(graphics, 2, 56, this.canvas.screenHeight - 20); 
            row = 0;
            // Draws at most 8 lines, textScroll to last, 10 px apart, starting at y 34.
            for (int line = textScroll; line <= last; line++) {
              graphics.setColor(16777215);
              graphics.fillRect(1, 34 + row * 10, Game.font.stringWidth(lines[line]), 9);
              Game.font.drawString(graphics, lines[line], 1, 34 + row * 10);
              row++;
            } 
            this.game.drawLeftSoftKey(graphics);
            return;
          case 3:
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
            row = 0;
            // Three heading lines, texts[1] to texts[3], each centred on a yellow strip at y 5, 15
            // and 25 with a black outline.
            while (row < 3) {
              graphics.setColor(16776960);
              graphics.fillRect((this.canvas.screenWidth >> 1) - (Game.font.stringWidth(Game.texts[1 + row]) >> 1), 5 + row * 10, Game.font.stringWidth(Game.texts[1 + row]), 9);
              graphics.setColor(0);
              graphics.drawRect((this.canvas.screenWidth >> 1) - (Game.font.stringWidth(Game.texts[1 + row]) >> 1) - 1, 5 + row * 10 - 1, Game.font.stringWidth(Game.texts[1 + row]) + 1, 10);
              Game.font.drawString(graphics, Game.texts[1 + row], (this.canvas.screenWidth >> 1) - (Game.font.stringWidth(Game.texts[1 + row]) >> 1), 5 + row * 10);
              row++;
            } 
            // Same end clamp as the text pages, applied to Game.infoLines with an eight-line
            // window.
            last = listScroll + 7;
            if (last > Game.infoLines.length - 1) {
              last = Game.infoLines.length - 1;
              listScroll = last - 7;
            } 
            if (last < Game.infoLines.length - 1)
              this.game.drawIcon(graphics, 2, 56, this.canvas.screenHeight - 20); 
            if (listScroll > 0)
              this.game.drawIcon(graphics, 0, 56, 32); 
            row = 0;
            for (int line = listScroll; line <= last; line++) {
              // Lines of zero width get no white box, leaving a gap; rows are 8 px apart from y
              // 48.
              if (Game.font.stringWidth(Game.infoLines[line]) != 0) {
                graphics.setColor(16777215);
                graphics.fillRect(14, 48 + row * 8, Game.font.stringWidth(Game.infoLines[line]), 9);
                graphics.setColor(0);
                graphics.drawRect(13, 48 + row * 8 - 1, Game.font.stringWidth(Game.infoLines[line]) + 1, 10);
              } 
              Game.font.drawString(graphics, Game.infoLines[line], 14, 48 + row * 8);
              row++;
            } 
            this.game.drawLeftSoftKey(graphics);
            return;
          case 1:
            // Menu rows use texts[7] to texts[10], centred and 16 px apart from y 18.
            for (row = 0; row < 4; row++) {
              // The selected row gets an extra red frame two pixels outside its black outline.
              if (row == selectedItem) {
                graphics.setColor(16711680);
                graphics.drawRect((this.canvas.screenWidth >> 1) - (Game.font.stringWidth(Game.texts[7 + row]) >> 1) - 3, 18 + row * 16 - 3, Game.font.stringWidth(Game.texts[7 + row]) + 5, 14);
                graphics.setColor(0);
                graphics.drawRect((this.canvas.screenWidth >> 1) - (Game.font.stringWidth(Game.texts[7 + row]) >> 1) - 1, 18 + row * 16 - 1, Game.font.stringWidth(Game.texts[7 + row]) + 1, 10);
                Game.font.drawString(graphics, Game.texts[7 + row], (this.canvas.screenWidth >> 1) - (Game.font.stringWidth(Game.texts[7 + row]) >> 1), 18 + row * 16);
                continue;
              } 
              graphics.setColor(0);
              graphics.drawRect((this.canvas.screenWidth >> 1) - (Game.font.stringWidth(Game.texts[7 + row]) >> 1) - 1, 18 + row * 16 - 1, Game.font.stringWidth(Game.texts[7 + row]) + 1, 10);
              Game.font.drawString(graphics, Game.texts[7 + row], (this.canvas.screenWidth >> 1) - (Game.font.stringWidth(Game.texts[7 + row]) >> 1), 18 + row * 16);
            } 
            if (exitPromptVisible) {
              graphics.setColor(16777215);
              graphics.fillRect(this.canvas.screenWidth / 2 - Game.font.stringWidth(Game.texts[26]) / 2 - 1, 113, Game.font.stringWidth(Game.texts[26]) + 1, 10);
              graphics.setColor(0);
              graphics.drawRect(this.canvas.screenWidth / 2 - Game.font.stringWidth(Game.texts[26]) / 2 - 1, 113, Game.font.stringWidth(Game.texts[26]) + 1, 10);
              Game.font.drawString(graphics, Game.texts[26], this.canvas.screenWidth / 2 - Game.font.stringWidth(Game.texts[26]) / 2, 114);
            } 
            this.game.drawLeftSoftKey(graphics);
            this.game.drawRightSoftKey(graphics);
            return;
        } 
      } catch (Exception e) {
        System.out.println(e);
        return;
      } 
    } else if (WormsCanvas.paused) {
      drawLabels(graphics);
    } 
    return;
  }
  
  /**
   * Key 53 is the MIDP code for the 5 key and 50, 56, 52 and 54 those for 2, 8, 4 and 6; the
   * negative codes are device keys handled alongside them.
   */
  public final void handleKey(int keyCode) {
    if (!WormsCanvas.paused) {
      switch (state) {
        case 0:
          // Confirm keys leave the title screen for the menu, or stop the canvas if the exit
          // prompt is up.
          if (keyCode == 53 || keyCode == -5 || keyCode == -7)
            if (exitPromptVisible) {
              this.canvas.stopRequested = true;
            } else {
              // The title sprite is dropped to free memory; within this class only the splash
              // sequence enters state 0, which draws it.
              Game.titleSprite = null;
              System.gc();
              state = 1;
            }  
          // Key -6 toggles the exit prompt, here and in the menu state.
          if (keyCode == -6)
            if (exitPromptVisible) {
              exitPromptVisible = false;
            } else {
              exitPromptVisible = true;
            }  
          return;
        case 1:
          // While the prompt is up the cursor is frozen; moving up from row 0 wraps to 3 and down
          // from 3 wraps to 0.
          if (!exitPromptVisible) {
            if (keyCode == 50 || keyCode == -1) {
              selectedItem--;
              if (selectedItem < 0)
                selectedItem = 3; 
            } 
            if (keyCode == 56 || keyCode == -2) {
              selectedItem++;
              if (selectedItem > 3)
                selectedItem = 0; 
            } 
          } 
          if (keyCode == -6)
            if (exitPromptVisible) {
              exitPromptVisible = false;
            } else {
              exitPromptVisible = true;
            }  
          if (keyCode == 53 || keyCode == -5 || keyCode == -7)
            if (exitPromptVisible) {
              this.canvas.stopRequested = true;
            } else {
              // Items 0 and 1 both prepare a match with 3 players per side, for team ids 0 and 2
              // or 0 and 1, and hand control to canvas state 9; items 2 and 3 open the info list
              // and the text pages.
              switch (selectedItem) {
                case 0:
                  // A random choice of 0 or 1 sets Game.darkMode before the match is prepared.
                  if (this.game.random(0, 1) == 1) {
                    Game.darkMode = true;
                  } else {
                    Game.darkMode = false;
                  } 
                  this.game.prepareGame();
                  // The team slots are written after prepareGame, so these values are the ones in
                  // place once it returns.
                  Game.teamIds[0] = 0;
                  Game.playerCounts[0] = 3;
                  Game.teamIds[1] = 2;
                  Game.playerCounts[1] = 3;
                  this.canvas.state = 9;
                  break;
                case 1:
                  if (this.game.random(0, 1) == 1) {
                    Game.darkMode = true;
                  } else {
                    Game.darkMode = false;
                  } 
                  this.game.prepareGame();
                  Game.teamIds[0] = 0;
                  Game.playerCounts[0] = 3;
                  Game.teamIds[1] = 1;
                  Game.playerCounts[1] = 3;
                  this.canvas.state = 9;
                  break;
                case 2:
                  state = 3;
                  break;
                case 3:
                  state = 4;
                  break;
              } 
            }  
          return;
        case 3:
          if (keyCode == 50 || keyCode == -1) {
            listScroll--;
            if (listScroll < 0)
              listScroll = 0; 
          } 
          // Scrolling down has no upper bound here; paint clamps listScroll to the end of the
          // list.
          if (keyCode == 56 || keyCode == -2)
            listScroll++; 
          // Back returns to the menu at row 0 with the list rewound.
          if (keyCode == -6) {
            listScroll = 0;
            state = 1;
            reset();
          } 
          return;
        case 4:
          if (keyCode == 50 || keyCode == -1) {
            textScroll--;
            if (textScroll < 0)
              textScroll = 0; 
          } 
          if (keyCode == 56 || keyCode == -2)
            textScroll++; 
          // Left and right flip pages with wrap-around and restart each page at its top.
          if (keyCode == 52 || keyCode == -3) {
            textScroll = 0;
            pageIndex--;
            if (pageIndex < 0)
              pageIndex = 2; 
          } 
          if (keyCode == 54 || keyCode == -4) {
            textScroll = 0;
            pageIndex++;
            if (pageIndex > 2)
              pageIndex = 0; 
          } 
          if (keyCode == -6) {
            pageIndex = 0;
            textScroll = 0;
            state = 1;
            reset();
          } 
          return;
      } 
      return;
    } 
    // While paused every key but -7 is ignored, and -7 asks the canvas to resume.
    if (keyCode == -7)
      this.canvas.resumeGame(); 
  }
  
  /**
   * Leaves state, exitPromptVisible and listScroll unchanged.
   */
  public final void reset() {
    selectedItem = 0;
    pageIndex = 0;
    textScroll = 0;
  }
  
  /**
   * Draws texts[23] at the screen centre and texts[24] right-aligned 5 px from the right edge and
   * 14 px above the bottom, both in white.
   */
  private void drawLabels(Graphics graphics) {
    this.game.drawText(graphics, this.canvas.screenWidth / 2, this.canvas.screenHeight / 2, Game.texts[23], 16777215, true);
    this.game.drawText(graphics, this.canvas.screenWidth - Game.font.stringWidth(Game.texts[24]) - 5, this.canvas.screenHeight - 14, Game.texts[24], 16777215, false);
  }
}
