/*
 * Runs one round of a grid-claiming puzzle. The player walks the lines of a cols by rows lattice
 * and lays a trail from vertex to vertex, and any cells the trail closes off become filled,
 * revealing the digits of a target number hidden in random cells. The constructor lays out the
 * lattice and the digit cells. update runs a fixed-rate loop that calls movePlayer, moveEnemies,
 * checkLetters, updatePulse and checkEnemyHit every frame, and render draws the state they leave
 * behind. Positions are kept in grid units, ten per lattice step, and become pixels only when
 * drawn or cached in the trail arrays.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Input callbacks only set moveDir, the per-axis last presses, the trail flags and the finish flag
 * with its outcome; every move happens inside the update loop.
 */
public final class PuzzleGame extends Scene {

  /**
   * Progress marker: 1 while the constructor loads, 2 once loaded or after endLevel, 3 while a
   * round plays (the only state in which onKeyPressed acts), and 4 during the pause after a round.
   */
  private int state = 1;
  /**
   * Result of the last round, 0 while playing: 1 all digits revealed, 2 time ran out, 3 ended by
   * key -7.
   */
  public int outcome;
  private int cols;
  private int rows;
  /**
   * Compared in drawGrid against half the cell count to choose which cells to paint; initLevel
   * resets it to 0.
   */
  private int filledCount;
  /**
   * Claimed flag per cell, indexed [column][row]; addTrailPoint sets it and checkLetters reads it
   * to reveal a digit.
   */
  private boolean[][] filled;
  /**
   * Per-cell connection flags, rebuilt from the whole trail by markEnclosedCells on every new
   * trail point.
   */
  private boolean[][] linkLeft;
  private boolean[][] linkRight;
  private boolean[][] linkTop;
  private boolean[][] linkBottom;
  /**
   * Flood-fill scratch for isEnclosed, cleared before each starting cell.
   */
  private boolean[][] visited;
  private boolean[][] marked;
  private int vertexCols;
  private int vertexRows;
  /**
   * Per-vertex flags that allow a move out of the vertex in that direction; set once in the
   * constructor and false only toward the outside of the board, so players and enemies stop at the
   * border.
   */
  private boolean[][] edgeLeft;
  private boolean[][] edgeRight;
  private boolean[][] edgeTop;
  private boolean[][] edgeBottom;
  /**
   * Pixel position of each lattice vertex, indexed [column][row]; toPixelX reads only row 0 and
   * toPixelY only column 0.
   */
  private int[][] vertexX;
  private int[][] vertexY;
  private int boardLeft;
  private int boardTop;
  private int boardRight;
  private int boardBottom;
  /**
   * Player position in grid units: playerX 23 is 3/10 of the way from vertex column 2 to 3. At
   * least one coordinate is always a multiple of 10, because each branch of movePlayer changes
   * only the coordinate along the line the player stands on.
   */
  private int playerX;
  private int playerY;
  // direction flags: 1 left, 2 right, 4 up, 8 down
  private int moveDir;
  /**
   * Holds the last left/right press (1 or 2); verticalDir holds the last up/down press (4 or 8).
   * Both persist after release.
   */
  private int horizontalDir;
  private int verticalDir;
  private SpriteSheet playerSprite;
  private int playerFrame;
  /**
   * While set, movePlayer only animates the sprite.
   */
  private boolean trailFull;
  private boolean drawingTrail;
  private int trailLength;
  /**
   * White when a trail starts; markEnclosedCells turns it green once it finds an enclosed cell.
   */
  private int trailColor;
  /**
   * Trail vertices in grid units, with pixel positions cached alongside in trailPixelX and
   * trailPixelY; sized 16, although addTrailPoint stores at most 15.
   */
  private int[] trailX;
  private int[] trailY;
  private int[] trailPixelX;
  private int[] trailPixelY;
  /**
   * Text of the bottom line: each revealed digit, or a random digit redrawn every frame for each
   * hidden one.
   */
  private char[] letters;
  private boolean[] letterSolved;
  private char[] targetLetters;
  /**
   * Index in letters where a revealed digit is written; the constructor sets it equal to the
   * digit's own index.
   */
  private int[] letterSlot;
  /**
   * Cell holding each digit, as column and row.
   */
  private int[] letterCol;
  private int[] letterRow;
  /**
   * The first hintCount digits get a red outline on their cell until revealed.
   */
  private int hintCount;
  private int enemyCount;
  private SpriteSheet enemySprite;
  /**
   * Per-enemy state: 0 waiting to spawn, 1 on the board.
   */
  private int[] enemyState;
  private int[] enemyDir;
  private int[] enemyFrame;
  /**
   * Frames left before a waiting enemy spawns, or before a paused active enemy moves again.
   */
  private int[] enemyTimer;
  /**
   * Enemy positions in grid units, like playerX and playerY.
   */
  private int[] enemyX;
  private int[] enemyY;
  private SpriteSheet uiSprite;
  private Stopwatch clock;

  /**
   * Frame counter that drives every blink in drawTrail and drawStatus.
   */
  private int tick;

  /**
   * Frames remaining in the round; drawStatus counts 13 frames as one second.
   */
  private int timeLeft;
  /**
   * Set to level * 13 frames, so level is the round length in displayed seconds: level 60 shows
   * 1:00.
   */
  private int startTime;
  /**
   * Frames during which no new trail can start after an enemy hit.
   */
  private int penaltyTimer;
  private boolean finished;

  /**
   * pulseLevel is walked up and down by updatePulse, and pulseColor is the red shade derived from
   * it.
   */
  private int pulseLevel;
  private int pulseStep;
  private int pulseColor;

  /**
   * cols and rows must be at least 1, because the vertex layout below divides by vertexCols - 1
   * and vertexRows - 1. Per-round state is reset later by initLevel, so this builds only the
   * layout and the digit positions.
   */
  public PuzzleGame(int cols, int rows, int targetNumber, int hintCount, int enemyCount, int level) throws Exception {

    System.gc();
    GameUtils.sleep(200L);
    this.cols = cols;
    this.rows = rows;
    filled = new boolean[this.cols][this.rows];
    linkLeft = new boolean[this.cols][this.rows];
    linkRight = new boolean[this.cols][this.rows];
    linkTop = new boolean[this.cols][this.rows];
    linkBottom = new boolean[this.cols][this.rows];
    visited = new boolean[this.cols][this.rows];
    marked = new boolean[this.cols][this.rows];
    vertexCols = this.cols + 1;
    vertexRows = this.rows + 1;
    edgeLeft = new boolean[vertexCols][vertexRows];
    edgeRight = new boolean[vertexCols][vertexRows];
    edgeTop = new boolean[vertexCols][vertexRows];
    edgeBottom = new boolean[vertexCols][vertexRows];
    vertexX = new int[vertexCols][vertexRows];
    vertexY = new int[vertexCols][vertexRows];
    trailX = new int[16];
    trailY = new int[16];
    trailPixelX = new int[16];
    trailPixelY = new int[16];
    startTime = level * 13;
    uiSprite = new SpriteSheet("lgborder.lmb");
    TextRenderer.selectFont("console");
    // Margins are 5/4 of the corner frame's size, and the bottom also keeps 1.5 text lines free
    // for the digit line and the timer.
    boardLeft = uiSprite.frameWidth(2) * 5 / 4;
    boardTop = uiSprite.frameHeight(2) * 5 / 4;
    boardRight = Canvas.screenWidth - uiSprite.frameWidth(2) * 5 / 4;
    boardBottom = Canvas.screenHeight - uiSprite.frameHeight(2) * 5 / 4 - TextRenderer.lineHeight() * 3 / 2;
    for(int y = 0; y < vertexRows; ++y) {
      for(int x = 0; x < vertexCols; ++x) {
        // Vertices spread evenly with integer division, and the last one lands on boardRight - 1.
        // Example: boardLeft 10, boardRight 170 and 5 vertex columns give 10 + 159/4 = 49 for x =
        // 1 and 10 + 636/4 = 169 for x = 4.
        vertexX[x][y] = boardLeft + x * (boardRight - boardLeft - 1) / (vertexCols - 1);
        vertexY[x][y] = boardTop + y * (boardBottom - boardTop - 1) / (vertexRows - 1);
        if(x > 0) edgeLeft[x][y] = true;
        if(y > 0) edgeTop[x][y] = true;
        if(x < vertexCols - 1) edgeRight[x][y] = true;
        if(y < vertexRows - 1) edgeBottom[x][y] = true;
      }
    }
    // One hidden cell per decimal digit. The digits are placed from the last index down to 0, each
    // at a random column and row that the inner loop redraws while its check fails.
    char[] digits = ("" + targetNumber).toCharArray();
    letters = new char[digits.length];
    letterSolved = new boolean[digits.length];
    targetLetters = new char[digits.length];
    letterSlot = new int[digits.length];
    letterCol = new int[digits.length];
    letterRow = new int[digits.length];
    int index = digits.length;
    do {
      if(--index < 0) break;
      targetLetters[index] = digits[index];
      letterSlot[index] = index;
      boolean available;
      do {
        available = true;
        letterCol[index] = GameUtils.randomInt(0, cols - 1);
        letterRow[index] = GameUtils.randomInt(0, this.rows - 1);
        for(int prev = 0; prev < index; ++prev)
          if(letterCol[prev] == letterCol[index] && letterRow[prev] == letterRow[index])
            available = false;

      } while(!available);
    } while(true);
    this.hintCount = hintCount;
    playerSprite = new SpriteSheet("lgplayer.lmb");
    enemySprite = new SpriteSheet("lgenemy.lmb");
    this.enemyCount = enemyCount;
    enemyState = new int[this.enemyCount];
    enemyDir = new int[this.enemyCount];
    enemyFrame = new int[this.enemyCount];
    enemyTimer = new int[this.enemyCount];
    enemyX = new int[this.enemyCount];
    enemyY = new int[this.enemyCount];
    // Loading is done; the round starts only when update calls initLevel.
    state = 2;
  }

  /**
   * Drops every array and sprite for garbage collection. render and update dereference these
   * fields, so the scene must not run again after this call.
   */
  public final void releaseResources() {
    filled = null;
    linkLeft = null;
    linkRight = null;
    linkTop = null;
    linkBottom = null;
    visited = null;
    marked = null;
    edgeLeft = null;
    edgeRight = null;
    edgeTop = null;
    edgeBottom = null;
    vertexX = null;
    vertexY = null;
    trailX = null;
    trailY = null;
    trailPixelX = null;
    trailPixelY = null;
    letters = null;
    letterSolved = null;
    targetLetters = null;
    letterSlot = null;
    letterCol = null;
    letterRow = null;
    enemyState = null;
    enemyDir = null;
    enemyFrame = null;
    enemyTimer = null;
    enemyX = null;
    enemyY = null;
    playerSprite = null;
    enemySprite = null;
    uiSprite = null;
    System.gc();
  }

  /**
   * Blocks for the whole round. Each frame restarts the stopwatch, runs the steps in a fixed
   * order, repaints and sleeps out the rest of 75 ms. checkLetters runs before updatePulse, so if
   * the last digit is revealed on the frame timeLeft reaches 0, outcome ends as 2.
   */
  public final void update() throws Exception {
    initLevel();
    super.running = true;
    do {
      clock.restart();
      movePlayer();
      moveEnemies();
      checkLetters();
      updatePulse();
      checkEnemyHit();
      repaintNow();
      clock.sleepRemaining(75L);
    } while(!finished);
    // The final frame stays on screen for one second before endLevel.
    state = 4;
    GameUtils.sleep(1000L);
    endLevel();
  }

  /**
   * Puts the player on a random vertex (a random index times 10) and gives each enemy a spawn
   * delay of 0 to 20 frames. letters is not cleared, but checkLetters rewrites every hidden digit
   * on the first frame before anything is drawn.
   */
  private void initLevel() throws Exception {
    playerX = GameUtils.randomInt(0, vertexCols - 1) * 10;
    playerY = GameUtils.randomInt(0, vertexRows - 1) * 10;
    horizontalDir = 0;
    verticalDir = 0;
    for(int i = 0; i < enemyCount; ++i) {
      enemyState[i] = 0;
      enemyTimer[i] = GameUtils.randomInt(0, 20);
    }
    filledCount = 0;
    filled = new boolean[cols][rows];
    letterSolved = new boolean[letters.length];
    finished = false;
    drawingTrail = false;
    trailFull = false;
    clock = new Stopwatch();
    tick = 0;
    timeLeft = startTime;
    pulseLevel = 0;
    pulseStep = 1;
    pulseColor = 0x800000;
    penaltyTimer = 0;
    outcome = 0;
    state = 3;
  }

  private void endLevel() throws Exception {
    clock = null;
    state = 2;
  }

  /**
   * Steps one grid unit per frame in moveDir. On a vertex the edge flag decides, along a line
   * between vertices the move is free, and a press across the line snaps or slides as described
   * below.
   */
  private void movePlayer() throws Exception {
    if(!trailFull) {
      switch(moveDir) {
      case 4:
        if(playerX % 10 == 0) {
          if(playerY % 10 == 0) {
            // Between vertices the step continues without a check, because the next vertex along
            // the line is inside the board.
            if(edgeTop[playerX / 10][playerY / 10])
              playerY--;
          } else {
            playerY--;
          }
        } else {
          // Up or down pressed between vertices on a horizontal line: offset 1 snaps back, 7 to 9
          // snap forward, and 2 to 6 keep sliding toward the last left/right press in horizontalDir.
          // Example: playerX 37 snaps to 40. If horizontalDir is 0, the player stays put.
          int offset = playerX % 10;
          if(offset < 2) {
            playerX -= offset;
          } else if(offset > 6) {
            playerX += 10 - offset;
          } else if(horizontalDir == 1) {
            playerX--;
          } else if(horizontalDir == 2) {
            playerX++;
          }
        }
        break;

      case 8:
        if(playerX % 10 == 0) {
          if(playerY % 10 == 0) {
            if(edgeBottom[playerX / 10][playerY / 10])
              playerY++;
          } else {
            playerY++;
          }
        } else {
          int offset = playerX % 10;
          if(offset < 2) {
            playerX -= offset;
          } else if(offset > 6) {
            playerX += 10 - offset;
          } else if(horizontalDir == 1) {
            playerX--;
          } else if(horizontalDir == 2) {
            playerX++;
          }
        }
        break;

      case 1:
        if(playerY % 10 == 0) {
          if(playerX % 10 == 0) {
            if(edgeLeft[playerX / 10][playerY / 10])
              playerX--;
          } else {
            playerX--;
          }
        } else {
          // The same snapping applies to left or right presses on a vertical line, steered by the
          // last up/down press in verticalDir.
          int offset = playerY % 10;
          if(offset < 2) {
            playerY -= offset;
          } else if(offset > 6) {
            playerY += 10 - offset;
          } else if(verticalDir == 4) {
            playerY--;
          } else if(verticalDir == 8) {
            playerY++;
          }
        }
        break;

      case 2:
        if(playerY % 10 == 0) {
          if(playerX % 10 == 0) {
            if(edgeRight[playerX / 10][playerY / 10])
              playerX++;
          } else {
            playerX++;
          }
        } else {
          int offset = playerY % 10;
          if(offset < 2) {
            playerY -= offset;
          } else if(offset > 6) {
            playerY += 10 - offset;
          } else if(verticalDir == 4) {
            playerY--;
          } else if(verticalDir == 8) {
            playerY++;
          }
        }
        break;
      }
      // While drawing, every vertex reached becomes a trail point; addTrailPoint ignores a repeat
      // of the last point, so standing still adds nothing.
      if(drawingTrail) {
        if(playerX % 10 == 0 && playerY % 10 == 0)
          addTrailPoint(playerX, playerY);
        else
        if(trailLength > 1 && playerX == trailX[0] && playerY == trailY[0])
          addTrailPoint(trailX[1], trailY[1]);
      } else if(--penaltyTimer < 0 && playerX % 10 == 0 && playerY % 10 == 0) {
        // The cells around vertex (cellX, cellY) are columns cellX-1 and cellX by rows cellY-1 and
        // cellY; the bounds checks skip cells off the board. A trail starts only next to at least
        // one unfilled cell.
        int cellX = playerX / 10;
        int cellY = playerY / 10;
        boolean openNeighbor = false;
        if(cellX > 0 && cellY > 0 && !filled[cellX - 1][cellY - 1])
          openNeighbor = true;
        if(!openNeighbor && cellX > 0 && cellY < rows && !filled[cellX - 1][cellY])
          openNeighbor = true;
        if(!openNeighbor && cellX < cols && cellY > 0 && !filled[cellX][cellY - 1])
          openNeighbor = true;
        if(!openNeighbor && cellX < cols && cellY < rows && !filled[cellX][cellY])
          openNeighbor = true;
        if(openNeighbor) {
          drawingTrail = true;
          trailLength = 0;
          trailColor = 0xffffff;
          addTrailPoint(playerX, playerY);
        }
      }
    }
    // The sprite animates every frame, even when the player does not move.
    if(++playerFrame >= playerSprite.frameCount)
      playerFrame = 0;
  }

  /**
   * A waiting enemy counts down, then spawns on a random vertex and pauses for 10 frames. An
   * active enemy either waits out its timer or steps one unit, and on reaching a vertex it picks a
   * direction and corrects it against the edge flags.
   */
  private void moveEnemies() {
    for(int itr = 0; itr < enemyCount; ++itr)
      if(enemyState[itr] == 0) {
        if(--enemyTimer[itr] <= 0) {
          enemyState[itr] = 1;
          enemyDir[itr] = 0;
          enemyFrame[itr] = 0;
          enemyTimer[itr] = 10;
          enemyX[itr] = GameUtils.randomInt(0, vertexCols - 1) * 10;
          enemyY[itr] = GameUtils.randomInt(0, vertexRows - 1) * 10;
        }
      } else if(enemyState[itr] == 1) {
        if(enemyTimer[itr] > 0) {
          enemyTimer[itr]--;
        } else {
          switch(enemyDir[itr]) {
          case 4:
            enemyY[itr]--;
            break;

          case 8:
            enemyY[itr]++;
            break;

          case 1:
            enemyX[itr]--;
            break;

          case 2:
            enemyX[itr]++;
            break;
          }
          // at a grid vertex: sometimes head for the player, otherwise pick a random direction or pause
          if(enemyX[itr] % 10 == 0 && enemyY[itr] % 10 == 0 && GameUtils.randomInt(0, 2) == 0) {
            // A chase closes the smaller non-zero gap first. Example: deltaX -30 and deltaY 50
            // give left, deltaX 0 and deltaY 50 give down, and when both are 0 the enemy heads
            // right.
            int deltaX = playerX - enemyX[itr];
            int deltaY = playerY - enemyY[itr];
            if(Math.abs(deltaX) < Math.abs(deltaY))
              if(deltaX < 0)
                enemyDir[itr] = 1;
              else
              if(deltaX > 0)
                enemyDir[itr] = 2;
              else
              if(deltaY < 0)
                enemyDir[itr] = 4;
              else
                enemyDir[itr] = 8;
            else
            if(deltaY < 0)
              enemyDir[itr] = 4;
            else
            if(deltaY > 0)
              enemyDir[itr] = 8;
            else
            if(deltaX < 0)
              enemyDir[itr] = 1;
            else
              enemyDir[itr] = 2;
          } else if(enemyX[itr] % 10 == 0 && enemyY[itr] % 10 == 0) {
            // Value 4 stops the enemy and pauses it for 5 to 15 frames.
            switch(GameUtils.randomInt(0, 4)) {
            case 0:
              enemyDir[itr] = 1;
              break;

            case 1:
              enemyDir[itr] = 2;
              break;

            case 2:
              enemyDir[itr] = 4;
              break;

            case 3:
              enemyDir[itr] = 8;
              break;

            case 4:
              enemyDir[itr] = 0;
              enemyTimer[itr] = GameUtils.randomInt(5, 15);
              break;
            }
          }
          // A blocked direction falls back to the opposite one, then to the other axis, while
          // direction 0 stays 0. Example: heading left on vertex column 0 turns right.
          if(enemyX[itr] % 10 == 0 && enemyY[itr] % 10 == 0) {
            int cellX = enemyX[itr] / 10;
            int cellY = enemyY[itr] / 10;
            boolean openLeft = edgeLeft[cellX][cellY];
            boolean openRight = edgeRight[cellX][cellY];
            boolean openTop = edgeTop[cellX][cellY];
            boolean openBottom = edgeBottom[cellX][cellY];
            switch(enemyDir[itr]) {
            case 1:
              enemyDir[itr] = openLeft ? 1 : openRight ? 2 : openTop ? 4 : openBottom ? 8 : 0;
              break;

            case 2:
              enemyDir[itr] = openRight ? 2 : openLeft ? 1 : openTop ? 4 : openBottom ? 8 : 0;
              break;

            case 4:
              enemyDir[itr] = openTop ? 4 : openBottom ? 8 : openLeft ? 1 : openRight ? 2 : 0;
              break;

            case 8:
              enemyDir[itr] = openBottom ? 8 : openTop ? 4 : openRight ? 2 : openLeft ? 1 : 0;
              break;
            }
          }
        }
        // Only spawned enemies animate, and they keep animating while paused.
        if(++enemyFrame[itr] >= enemySprite.frameCount)
          enemyFrame[itr] = 0;
      }

  }

  /**
   * A digit is revealed once its cell is filled and stays revealed, because only initLevel clears
   * letterSolved. Each hidden digit is replaced every frame by a random character in the ASCII
   * digit range 48 to 57. When none are hidden, the round ends with outcome 1.
   */
  private void checkLetters() {
    int unsolved = 0;
    for(int itr = 0; itr < letters.length; ++itr)
      if(!letterSolved[itr]) {
        int x = letterCol[itr];
        int y = letterRow[itr];
        if(filled[x][y]) {
          letterSolved[itr] = true;
          letters[letterSlot[itr]] = targetLetters[itr];
        } else {
          unsolved++;
          letters[itr] = (char)GameUtils.randomInt(48, 57);
        }
      }

    if(unsolved == 0) {
      finished = true;
      outcome = 1;
    }
  }

  /**
   * Also serves as the round clock: tick and timeLeft change once per update frame, and timeLeft
   * reaching 0 ends the round with outcome 2.
   */
  private void updatePulse() {
    // pulseLevel bounces between 0 and 24, so red runs from 128 up to 128 + 127 * 24 / 25 = 249.
    pulseLevel += pulseStep;
    if(pulseLevel < 0) {
      pulseLevel = 0;
      pulseStep = 1;
    } else if(pulseLevel >= 25) {
      pulseLevel = 24;
      pulseStep = -1;
    }
    // red channel oscillating between 128 and 255
    pulseColor = (128 + 127 * pulseLevel / 25) << 16;
    tick++;
    timeLeft--;
    if(timeLeft <= 0) {
      finished = true;
      outcome = 2;
    }
  }

  /**
   * A hit by a spawned enemy within 2 grid units on both axes cancels any trail. It also blocks
   * starting a new one for 10 to 20 ticks, even if no trail was being drawn.
   */
  private void checkEnemyHit() {
    for(int i = 0; i < enemyCount; ++i)
      if(enemyState[i] == 1 && Math.abs(playerX - enemyX[i]) < 2 && Math.abs(playerY - enemyY[i]) < 2) {
        drawingTrail = false;
        trailFull = false;
        penaltyTimer = GameUtils.randomInt(10, 20);
        return;
      }

  }

  /**
   * Takes grid units, not pixels. The arrays keep at most 15 points. Reaching 15 sets trailFull,
   * which freezes movePlayer until the trail is cancelled by action 9, ended by an enemy
   * hit, or ended by a fill.
   */
  private void addTrailPoint(int gridX, int gridY) {
    // A new vertex is stored along with its pixel position, and then the whole board is checked
    // again for enclosed cells.
    if(trailLength < 15) {
      if(trailLength > 0 && gridX == trailX[trailLength - 1] && gridY == trailY[trailLength - 1])
        return;
      trailPixelX[trailLength] = toPixelX(trailX[trailLength] = gridX);
      trailPixelY[trailLength] = toPixelY(trailY[trailLength] = gridY);
      trailLength++;
      if(trailLength == 15)
        trailFull = true;
      int enclosed = markEnclosedCells();
      // Any enclosed cell ends the trail, even when every marked cell was already filled. Only
      // initLevel clears filled cells.
      if(enclosed > 0) {
        for(int y = 0; y < rows; ++y) {
          for(int x = 0; x < cols; ++x)
            if(marked[x][y] && !filled[x][y])
              filled[x][y] = true;

        }

        drawingTrail = false;
        trailFull = false;
      }
    }
  }

  /**
   * Rebuilds the cell walls from the whole trail, then runs a flood fill from every cell, so each
   * call does work that grows with the square of the cell count. Returns how many cells cannot
   * reach the board edge and leaves them in marked. Example: the trail (0,0), (10,0), (10,10),
   * (0,10), (0,0) in grid units cuts all four links of cell (0,0), so that cell is enclosed.
   */
  private int markEnclosedCells() {
    int x;
    // A set link flag means the cell is connected to its neighbour on that side, and isEnclosed
    // follows set flags. Every side starts connected, and trail segments below cut connections.
    for(int y = 0; y < rows; ++y) {
      for(x = 0; x < cols; ++x) {
        linkTop[x][y] = true;
        linkBottom[x][y] = true;
        linkLeft[x][y] = true;
        linkRight[x][y] = true;
        marked[x][y] = false;
      }

    }

    // cut the links crossed by each trail segment
    for(int itr = 0; itr < trailLength - 1; ++itr) {
      int x1 = trailX[itr];
      int y1 = trailY[itr];
      int x2 = trailX[itr + 1];
      int y2 = trailY[itr + 1];
      // Every stored point is a vertex, because movePlayer calls addTrailPoint only with vertex
      // positions.
      if(x1 % 10 == 0 && y1 % 10 == 0 && x2 % 10 == 0 && y2 % 10 == 0) {
        int cellX1 = x1 / 10;
        int cellY1 = y1 / 10;
        int cellX2 = x2 / 10;
        int cellY2 = y2 / 10;
        // A rightward segment from vertex (cx, cy) runs between cell (cx, cy-1) above and cell
        // (cx, cy) below. On the top or bottom border only one of them exists. Example: vertex
        // (2,0) to (3,0) only cuts linkTop of cell (2,0).
        if(cellX1 < cellX2) {
          if(cellY1 > 0)
            linkBottom[cellX1][cellY1 - 1] = false;
          if(cellY1 >= rows)
            continue;
          linkTop[cellX1][cellY1] = false;
          continue;
        }
        // A leftward segment from vertex (cx, cy) runs between cell (cx-1, cy-1) above and cell
        // (cx-1, cy) below.
        if(cellX1 > cellX2) {
          if(cellY1 > 0)
            linkBottom[cellX1 - 1][cellY1 - 1] = false;
          if(cellY1 >= rows)
            continue;
          linkTop[cellX1 - 1][cellY1] = false;
          continue;
        }
        // A downward segment from vertex (cx, cy) separates cell (cx-1, cy) on its left from cell
        // (cx, cy) on its right; on a side border only one of them exists.
        if(cellY1 < cellY2) {
          if(cellX1 > 0)
            linkRight[cellX1 - 1][cellY1] = false;
          if(cellX1 >= cols)
            continue;
          linkLeft[cellX1][cellY1] = false;
          continue;
        }
        // Whatever is left is an upward segment, between cells (cx-1, cy-1) and (cx, cy-1).
        if(cellY1 <= cellY2)
          continue;
        if(cellX1 > 0)
          linkRight[cellX1 - 1][cellY1 - 1] = false;
        if(cellX1 >= cols)
          continue;
        linkLeft[cellX1][cellY1 - 1] = false;
      }
    }
    // Each starting cell needs a fresh visited set, because isEnclosed leaves marks from the
    // previous start.
    int enclosed = 0;
    for(int y = 0; y < rows; ++y) {
      for(x = 0; x < cols; ++x) {
        resetVisited();
        marked[x][y] = isEnclosed(x, y);
        if(marked[x][y]) {
          // The trail turns green once anything is enclosed, although addTrailPoint then ends the
          // trail.
          trailColor = 0xff00;
          enclosed++;
        }
      }

    }

    return enclosed;
  }

  private void resetVisited() {
    for(int y = 0; y < rows; ++y) {
      for(int x = 0; x < cols; ++x)
        visited[x][y] = false;

    }

  }

  // true when the cell is enclosed, i.e. no path through set links reaches the board edge
  private boolean isEnclosed(int x, int y) {
    // Marking the cell before recursing stops the search from looping, and a neighbour that is
    // already visited counts as no escape. The first open link off the board returns false all the
    // way up, and the recursion can go cols * rows deep.
    visited[x][y] = true;
    if(linkLeft[x][y]) {
      if(x <= 0)
        return false;
      if(!visited[x - 1][y] && !isEnclosed(x - 1, y))
        return false;
    }
    if(linkRight[x][y]) {
      if(x >= cols - 1)
        return false;
      if(!visited[x + 1][y] && !isEnclosed(x + 1, y))
        return false;
    }
    if(linkTop[x][y]) {
      if(y <= 0)
        return false;
      if(!visited[x][y - 1] && !isEnclosed(x, y - 1))
        return false;
    }
    if(linkBottom[x][y]) {
      if(y >= rows - 1)
        return false;
      if(!visited[x][y + 1] && !isEnclosed(x, y + 1))
        return false;
    }
    return true;
  }

  /**
   * Interpolates between neighbouring vertex columns. Example: with vertexX 30 at column 1 and 50
   * at column 2, gridX 13 gives 30 + 20 * 3 / 10 = 36. On the last column col equals cols, so the
   * same vertex is read twice and the index stays in range.
   */
  private int toPixelX(int gridX) {
    int col = gridX / 10;
    int sub = gridX % 10;
    int left = vertexX[col][0];
    int right = vertexX[col + (col < cols ? 1 : 0)][0];
    return left + (right - left) * sub / 10;
  }

  /**
   * The same interpolation over rows, read from vertex column 0.
   */
  private int toPixelY(int gridY) {
    int row = gridY / 10;
    int sub = gridY % 10;
    int top = vertexY[0][row];
    int bottom = vertexY[0][row + (row < rows ? 1 : 0)];
    return top + (bottom - top) * sub / 10;
  }

  /**
   * Clears the held direction, so the player stands still until a key is pressed again;
   * horizontalDir and verticalDir are kept.
   */
  public final void onResume() {
    moveDir = 0;
  }

  /**
   * Clears the screen to black, then draws the border, board, trail, sprites, digits and status in
   * that order, each layer over the ones before it.
   */
  public final void render(Graphics graphics, boolean requireRepaint) throws Exception {
    graphics.setColor(0);
    graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
    drawBorder(graphics);
    drawGrid(graphics);
    drawTrail(graphics);
    drawSprites(graphics);
    drawLetters(graphics);
    drawStatus(graphics);
  }

  /**
   * Tiles frame 0 along the top and bottom, frame 1 along the sides, frame 2 in the corners and
   * frame 3 at the edge midpoints. The anchor values match Graphics constant sums: 20 TOP|LEFT, 36
   * BOTTOM|LEFT, 24 TOP|RIGHT and 40 BOTTOM|RIGHT, so pieces placed at screenWidth or screenHeight
   * stay on screen.
   */
  private void drawBorder(Graphics graphics) {
    int px = 0;
    for(; px < Canvas.screenWidth; px += uiSprite.frameWidth(0)) {
      uiSprite.drawFrame(graphics, 0, px, 0, 20, 0);
      uiSprite.drawFrame(graphics, 0, px, Canvas.screenHeight, 36, 0);
    }

    int py = 0;
    for(; py < Canvas.screenHeight; py += uiSprite.frameHeight(1)) {
      uiSprite.drawFrame(graphics, 1, 0, py, 20, 0);
      uiSprite.drawFrame(graphics, 1, Canvas.screenWidth, py, 24, 0);
    }

    uiSprite.drawFrame(graphics, 2, 0, 0, 20, 0);
    uiSprite.drawFrame(graphics, 2, Canvas.screenWidth, 0, 24, 2);
    uiSprite.drawFrame(graphics, 2, 0, Canvas.screenHeight, 36, 1);
    uiSprite.drawFrame(graphics, 2, Canvas.screenWidth, Canvas.screenHeight, 40, 3);
    uiSprite.drawFrame(graphics, 3, Canvas.centerX, 0, 17, 0);
    uiSprite.drawFrame(graphics, 3, Canvas.centerX, Canvas.screenHeight, 33, 1);
    uiSprite.drawFrame(graphics, 3, 0, Canvas.centerY, 6, 6);
    uiSprite.drawFrame(graphics, 3, Canvas.screenWidth, Canvas.centerY, 10, 5);
    // If drawing in the subtitle font throws, text 148 is written with plain drawString instead.
    try {
      TextRenderer.selectFont("subtitles");
      (new TextRenderer()).draw(graphics, Canvas.screenHeight - 2, TextRenderer.text(148));
    }
    catch(Exception e) {
      graphics.setColor(0xffffff);
      graphics.drawString(TextRenderer.text(148) + " " + 40, 10, 10, 0);
    }
  }

  /**
   * With more than half the cells filled, the board is painted in the pulse colour and only
   * unfilled cells are drawn black. This gives the same picture as drawing the filled cells, with
   * fewer rectangles.
   */
  private void drawGrid(Graphics graphics) {
    int bgColor = 0;
    int fillColor = pulseColor;
    boolean flipFill = false;
    if(filledCount > cols * rows / 2) {
      bgColor = pulseColor;
      fillColor = 0;
      flipFill = true;
    }
    graphics.setColor(bgColor);
    graphics.fillRect(boardLeft, boardTop, boardRight - boardLeft, boardBottom - boardTop);
    graphics.setColor(fillColor);
    for(int y = 0; y < rows; ++y) {
      for(int x = 0; x < cols; ++x)
        if(filled[x][y] == flipFill) {
          int x1 = vertexX[x][y];
          int y1 = vertexY[x][y];
          int x2 = vertexX[x + 1][y + 1];
          int y2 = vertexY[x + 1][y + 1];
          graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
        }

    }

    // Lattice lines in dark red over the cells.
    graphics.setColor(0x400000);
    for(int y = 0; y < vertexRows; ++y)
      graphics.drawLine(vertexX[0][y], vertexY[0][y], vertexX[vertexCols - 1][y], vertexY[vertexCols - 1][y]);

    for(int x = 0; x < vertexCols; ++x)
      graphics.drawLine(vertexX[x][0], vertexY[x][0], vertexX[x][vertexRows - 1], vertexY[x][vertexRows - 1]);

  }

  /**
   * A full trail blinks, hidden whenever tick % 4 is 2 or 3. The last line runs from the final
   * stored vertex to the player's current pixel position; trailLength is at least 1 here, because
   * every trail starts with one point.
   */
  private void drawTrail(Graphics graphics) {
    if(!drawingTrail || trailFull && tick % 4 >= 2)
      return;
    graphics.setColor(trailColor);
    for(int itr = 0; itr < trailLength - 1; ++itr)
      graphics.drawLine(trailPixelX[itr], trailPixelY[itr], trailPixelX[itr + 1], trailPixelY[itr + 1]);

    graphics.drawLine(trailPixelX[trailLength - 1], trailPixelY[trailLength - 1], toPixelX(playerX), toPixelY(playerY));
  }

  /**
   * Sprites are centred on their points (3 matches HCENTER|VCENTER), and waiting enemies are not
   * drawn.
   */
  private void drawSprites(Graphics graphics) {
    playerSprite.drawFrame(graphics, playerFrame, toPixelX(playerX), toPixelY(playerY), 3, 0);
    for(int itr = 0; itr < enemyCount; ++itr)
      if(enemyState[itr] == 1)
        enemySprite.drawFrame(graphics, enemyFrame[itr], toPixelX(enemyX[itr]), toPixelY(enemyY[itr]), 3, 0);

  }

  /**
   * A revealed digit is drawn at its cell centre, 5 grid units into the cell. A hidden digit among
   * the first hintCount gets a red box inset by one pixel, and the other hidden digits show
   * nothing on the board.
   */
  private void drawLetters(Graphics graphics) throws Exception {
    TextRenderer.selectFont("console");
    for(int i = 0; i < letters.length; ++i) {
      int x = letterCol[i];
      int y = letterRow[i];
      if(filled[x][y]) {
        TextRenderer.drawChar(graphics, toPixelX(x * 10 + 5), toPixelY(y * 10 + 5), 3, targetLetters[i]);
        continue;
      }
      if(i >= hintCount)
        continue;
      int x1 = vertexX[x][y];
      int y1 = vertexY[x][y];
      int x2 = vertexX[x + 1][y + 1];
      int y2 = vertexY[x + 1][y + 1];
      graphics.setColor(0xff0000);
      graphics.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
    }

    graphics.setColor(0xffffff);
    (new TextRenderer()).drawText(graphics, boardLeft, Canvas.screenHeight - uiSprite.frameHeight(2) - 10, new String(letters));
  }

  /**
   * Messages show for 3 of every 6 frames. Text 149 shows during a penalty; otherwise, while
   * drawing, text 145 shows, or 146 and 147 alternate every 6 frames once the trail is full.
   */
  private void drawStatus(Graphics graphics) throws Exception {
    TextRenderer.selectFont("console");
    if(tick % 6 < 3) {
      if(penaltyTimer > 0)
        (new TextRenderer()).draw(graphics, Canvas.screenHeight - uiSprite.frameHeight(2) - 15, TextRenderer.text(149));
      else
      if(drawingTrail) {
        int messageIndex = 145;
        if(trailFull)
          messageIndex = tick % 12 >= 6 ? 147 : 146;
        (new TextRenderer()).draw(graphics, Canvas.screenHeight - uiSprite.frameHeight(2) - 15, TextRenderer.text(messageIndex));
      }
    }
    // Example: timeLeft 1000 gives 76923 ms, shown as 1:16. Above 20 seconds the time shows
    // steadily; from 20 down it blinks.
    int remainingMillis = (timeLeft * 1000) / 13;
    if(remainingMillis / 1000 > 20 || tick % 4 < 2) {
      int minutes = remainingMillis / 1000 / 60;
      int seconds = (remainingMillis / 1000) % 60;
      (new TextRenderer()).drawText(graphics, Canvas.screenWidth - uiSprite.frameWidth(2) - 25, Canvas.screenHeight - uiSprite.frameHeight(2) - 10, "" + minutes + (seconds >= 10 ? ":" : ":0") + seconds);
    }
  }

  /**
   * Input acts only in state 3, which initLevel sets. Actions 1-4 also record the last press per
   * axis, which movePlayer uses to finish a move between vertices. Action 9 abandons the trail.
   */
  public final void onKeyPressed(int keyCode, int action) {
    // Presses are ignored while Clock reports a pause.
    if(Clock.isPaused())
      return;
    if(state == 3) {
      switch(action) {
      case 1:
        moveDir = 4;
        verticalDir = 4;
        break;

      case 2:
        moveDir = 8;
        verticalDir = 8;
        break;

      case 3:
        moveDir = 1;
        horizontalDir = 1;
        break;

      case 4:
        moveDir = 2;
        horizontalDir = 2;
        break;

      // The trail is dropped without filling anything; its points stay in the arrays until the
      // next trail resets trailLength.
      case 9:
        if(drawingTrail) {
          drawingTrail = false;
          trailFull = false;
        }
        break;
      }
      // Key -7 ends the round with outcome 3.
      if(keyCode == -7) {
        finished = true;
        outcome = 3;
      }
    }
  }

  /**
   * A release clears moveDir only if it still matches the released key, and unlike presses it acts
   * in any state. Example: hold left, press up, release left: moveDir stays 4, so the player keeps
   * moving up.
   */
  public final void onKeyReleased(int keyCode, int action) {
    switch(action) {
    default:
      break;

    case 1:
      if(moveDir == 4)
        moveDir = 0;
      break;

    case 2:
      if(moveDir == 8)
        moveDir = 0;
      break;

    case 3:
      if(moveDir == 1)
        moveDir = 0;
      break;

    case 4:
      if(moveDir == 2)
        moveDir = 0;
      break;
    }
  }
}
