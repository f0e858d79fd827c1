/*
 * Runs a touch-free block-clearing puzzle on a MIDP canvas: a 10x10 grid of colored blocks where
 * selecting a group of two or more same-colored neighbours removes it and a limited supply of
 * bombs can remove a single block. The constructor restores saved state from a record store, loads
 * the sprite and background images and opens the menu, whose scrolling strip is drawn by a
 * separate thread until a game starts. Key presses and soft commands are dispatched on the shared
 * nScreen value, and during play a removal marks the group through abMask, animates it, lets
 * blocks fall and columns close up, scores, saves and then checks for a cleared board or a board
 * with no moves. All drawing goes through the base canvas as clip-then-drawImage steps that become
 * visible on repaint2().
 */
package fenvitro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * Runnable drives the menu strip animation thread; CommandListener receives the soft commands,
 * which are mostly turned back into calls to keyPressed.
 */
public class AppCanvas extends baseCanvas implements Runnable, CommandListener{
  /*
	Key Define
	 */

	public static final int KEY_SEND	= -5;
	/**
	 * Soft key codes compared directly with the raw key code in keyPressed; commandAction also
	 * passes them into keyPressed to reuse its screen logic.
	 */
	public static final int KEY_SOFTKEY1	= 1;
	public static final int KEY_SOFTKEY2	= 2;

// sound effect player
	private static SoundEffect effect;

// record store name
private static final String REC_STORE = "fenvitro";
// random, created only once
  private static Random rnd;
  /**
   * Loop flag for run(): enterMenu sets it before starting the thread and continueGame clears it,
   * and run re-checks it inside the lock before drawing each frame.
   */
  private static boolean bActive;
// block counts
  private static final int nMaxBlockNum = 6;
  /**
   * Colors in play range from 3 to 6; loadData rebuilds the count as (stage-1)%4+3, the same cycle
   * resetGame follows, so stage 5 is back to 3 colors.
   */
  private static final int nMinBlockNum = 3;
  /**
   * Both counts equal the rows of anMaskOffset, because the bomb effect reuses the mask frames as
   * anBombOffset.
   */
  private static final int nMaskNum = 3;
  private static final int nBombEffectNum = 3;
  /* Block map */
  private static final int[] anMapSize = { 10, 10 };// width,height

// block images in the combined image
  private static final int[][] anBlockOffset = {// offset in image
  { 0, 42 },// red
  { 16, 42 },// pink
  { 32, 42 },// green
  { 48, 42 },// cyan
  { 0, 58 },// blue
  { 48, 26 }// yellow
  };
  /**
   * Screen origin of the grid; cell (x,y) starts at (x*16+8, y*16+15), so cell (2,3) is drawn at
   * (40,63).
   */
  private static final int[] anBlockPos = { 8, 15 };// the position in the background
  private static final int[] anBlockSize = { 16, 16 };

  // same position for 3 mask frames
  private static final int[][] anMaskOffset = {// offset in image
  { 16, 58 },
  { 32, 58 },
  { 48, 58 }
  };

// cursor
  private static final int[] anCursorOffset = { 35, 0 };
  /**
   * Shifts the 18x18 cursor frame so it overlaps each side of the 16x16 block by one pixel.
   */
  private final static int[] anCursorPos = { -1, -1 };// one pixel up and left of the block
  private static final int[] anCursorSize = { 18, 18 };
  /**
   * Column and row of the cursor, kept within 0..9 by keyPressed and persisted with the board.
   */
  private static int nCursorX, nCursorY;// the position of the standing block

// bomb effect
  private static final int[][] anBombOffset = anMaskOffset;
  private static final int[] anBombPos = { 0, 0 };// origin position
  private static final int[] anBombSize = anBlockSize;

// board state
  private static int[][] anMap;
  private static int[] anVLine;
  /**
   * Marks set by findAdj for the group being removed; removeBlock clears every mark it leaves
   * before returning.
   */
  private static boolean[][] abMask;
// number of block colors in play, score, bombs left, stage
  private static int nBlockNum;
  private static int nScore;
  private static int nHighScore = 0;
  private static int nBomb;
  private static int nStage;

// continue flag
  private static boolean m_bContinue = true;
  /**
   * Persisted sound setting; decides whether the effect player is resumed or paused when play
   * starts.
   */
  private static boolean m_bSound = true;

// Screen Control
// 0:Loading;1:Main Menu;2:GamePlaying;4:stageClean;
// 5:GameDead;8:Help;9:Exit
  private static byte nScreen = 0;
  /**
   * Kept in 0..2 by the UP/DOWN handling, so it always indexes a row of anMenuBarPos.
   */
  private static int nMenuPos;// selected menu 0:Continue1:New game 2:Quit game
  private static final int[] anMenuBarOffset = { 35, 20 };
  private static final int[] anMenuBarSize = { 8, 13 };
  private static final int[][] anMenuBarPos = { { 39, 99 }, { 39, 121 },
  { 39, 143 } };

// stage clean board frames
  private static final int[][] anBoardOffset = { { 0, 0 }, { 41, 0 }, { 87, 0 }, { 124, 0 } };
  private static final int[][] anBoardPos = { { 33, 26 }, { 33, 49 }, { 33, 72 }, { 33, 95 } };
  private static final int[][] anBoardSize = { { 41, 16 }, { 46, 16 }, { 37, 16 }, { 43, 16 } };

// score data
  private static final int[] anScorePos = { 111, 185 };// the position in background
  /**
   * Each digit glyph is 7x10; row d of anScoreOffset locates the glyph for digit d, with 0-4 on
   * the first image row and 5-9 on the second.
   */
  private static final int[] anScoreSize = { 7, 10 };// the size per number
  private static final int anScoreOffset[][] = {

  { 0, 0 }, { 7, 0 }, { 14, 0 }, { 21, 0 }, { 28, 0 }, { 0, 10 }, { 7, 10 },
  { 14, 10 }, { 21, 10 }, { 28, 10 }

}
// end of anScoreOffset
,

// bomb number
  anBombNOffset[][] = {

  { 0, 20 }, { 7, 20 }, { 14, 20 }, { 21, 20 },
  { 28, 20 }, { 0, 31 }, { 7, 31 }, { 14, 31 },
  { 21, 31 }, { 28, 31 }

},anBombNPos[] = { 38, 185 },  // the position in background
  anBombNSize[] = { 7, 10 },// the size per number
  /*
	   *This section is used by the stage clean board
   */// Board Score1
  anBoardScore1Offset[][] = anScoreOffset,
  anBoardScore1Pos[] = { 37 + 58, 20 + 8 },
  anBoardScore1Size[] = anScoreSize,

// Board Score2
  anBoardScore2Offset[][] = anScoreOffset,
  anBoardScore2Pos[] = { 58 + 50, 43 + 8 },
  anBoardScore2Size[] = anScoreSize,
  // Board Score2 multiplier
  anBoardScore22Offset[][] = anScoreOffset,
  anBoardScore22Pos[] = { 45 + 50, 43 + 8 },
  anBoardScore22Size[] = anScoreSize,

// Board Score3
  anBoardScore3Offset[][] = anScoreOffset,
  anBoardScore3Pos[] = { 66 + 50, 66 + 8 },
  anBoardScore3Size[] = anScoreSize,
  // Board Score3 multiplier
  anBoardScore33Offset[][] = anScoreOffset,
  anBoardScore33Pos[] = { 45 + 50, 66 + 8 },
  anBoardScore33Size[] = anScoreSize,

// Board Score4
  anBoardScore4Offset[][] = anScoreOffset,
  anBoardScore4Pos[] = { 45 + 50, 89 + 8 },
  anBoardScore4Size[] = anScoreSize,

// new stage text
  anStageOffset[] = { 0, 0 },
  anStagePos[] = { 25 + 25, 52 + 13 },  // the position
  anStageSize[] = { 66, 24 },// text size,
  // new stage number
  anStageNumOffset[][] = {

  { 66, 0 }, { 85, 0 }, { 104, 0 }, { 123, 0 },
  { 142, 0 }, { 161, 0 }, { 180, 0 }, { 199, 0 },
  { 218, 0 }, { 237, 0 }

}// anStageNumOffset
,

  anStageNumPos[] = { 36 + 25, 78 + 23 },
  anStageNumSize[] = { 19, 24 },

  anHighScoreOffset[][] = anScoreOffset,
  anHighScorePos[] = { 88, 181 },
  anHighScoreSize[] = anScoreSize,

  anNextStageOffset[] = { 167, 0 },
  anNextStagePos[] = { 44, 128 },// next stage word position in the
  // background
  anNextStageSize[] = { 85, 16 },

  anGameOverOffset[] = { 252, 0 },
  anGameOverPos[] = { 44, 128 },// game over word position in the background
  anGameOverSize[] = { 76, 16 };

    /*
	Method Define
	 */

  // constructor

  public AppCanvas(BaseApp mapp, int nQueueSize, int nImageList, int nWidth, int nHeight) {
    // Image slots used below: 0 is the combined sprite sheet, 1 the game background, 2 a temporary
    // image (stage banner, score board, menu strip), 3 the menu and 4 the help or bar image.
    super(mapp, nQueueSize, nImageList, nWidth, nHeight);
    effect = new SoundEffect();
    // Arrays are sized [width][height], so every access is anMap[x][y] and the saved bytes run
    // column by column.
    anMap = new int[ anMapSize[ 0]] [ anMapSize[ 1] ];
    abMask = new boolean [ anMapSize[ 0] ] [ anMapSize[ 1] ];
    anVLine = new int[ anMapSize[ 1] ];
    rnd = new Random();
    // Must follow the array allocation, because loadData fills anMap and may call resetGame.
    loadData();
    loadImage( 0, "/fenvitro/combined.png");
    loadImage( 1, "/fenvitro/bg.png");
    if(m_bSound) effect.resume();
    else effect.pause();

    setCommandListener(this);
    isListen = false;
    isEnterGame = false;
    currentCommandFlag = 0;
    // commandAction dispatches on the command type rather than the object, so these types decide
    // which branch each command takes.
    helpCommand = new Command("帮助", Command.BACK, 3);
    continueCommand = new Command("返回", Command.BACK, 1);
    newgameCommand = new Command("退出", Command.CANCEL, 4);
    menuCommand = new Command("菜单", Command.HELP, 1);
    okCommand = new Command("确定", Command.HELP, 1);


    // Shows the menu, attaches the menu command set and starts the strip thread.
    enterMenu( 0);
  } //function AppCanvas()

  //Load Data

  public final void loadData(){
    // Record 1 holds, in order: sound flag, high score, score, stage, bombs, cursor X, cursor Y,
    // then 100 cell bytes column by column; this order must match saveData.
    try{
      RecordStore rs=RecordStore.openRecordStore(REC_STORE, true);
      if (rs.getNumRecords() != 0) {
        byte[] rec=rs.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(rec);
        DataInputStream dis = new DataInputStream(bais);
        int n;
        m_bSound=dis.readBoolean();
        nHighScore = dis.readInt();
        nScore = dis.readInt();
        nStage = dis.readInt();
        // The color count is not stored but derived from the stage, e.g. stage 2 gives 1%4+3 = 4
        // colors.
        nBlockNum=(nStage - 1) % 4 +nMinBlockNum ;
        nBomb = dis.readInt();
        nCursorX = dis.readInt();
        nCursorY = dis.readInt();
        for (int i = 0; i < anMapSize[0]; i++) {
          for (int j = 0; j < anMapSize[1]; j++) {
            n=dis.readByte();
            // An empty cell is stored as 6 and turned back into -1 here.
            if(n==6) anMap[i][j]=-1;
            else anMap[i][j] = n;
          }
        }
        dis.close();
        bais.close();
      } else {
        // With no records yet, a fresh game is built and written with addRecord, which becomes
        // record 1 that later loads and saves use. Any exception is ignored, leaving whatever
        // state was already set.
        resetGame(true);
        saveData(true);
      }
      rs.closeRecordStore();
    }catch(Exception exception){}
  }//end of loaddata()

  /**
   * bInit is true only for the first write; afterwards record 1 is overwritten in place.
   */
  public final void saveData(boolean bInit){
    try{
      RecordStore rs= RecordStore.openRecordStore(REC_STORE,true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeBoolean(m_bSound);
      dos.writeInt(nHighScore);
      dos.writeInt(nScore);
      dos.writeInt(nStage);
      dos.writeInt(nBomb);
      dos.writeInt(nCursorX);
      dos.writeInt(nCursorY);
      for(int i=0;i<anMapSize[0];i++){
        for(int j=0;j<anMapSize[1];j++){
          // Empty cells are written as 6, a value no color index reaches, since colors stop at 5.
          if(anMap[i][j]==-1) dos.writeByte(6);
          else dos.writeByte(anMap[i][j]);
        }
      }
      byte[] b=baos.toByteArray();
      if(bInit) rs.addRecord(b,0,b.length);
      else rs.setRecord(1, b, 0, b.length);
      rs.closeRecordStore();
    }
    catch(Exception exception){
    }
  }//end of saveData()

  /**
   * Stops the menu strip thread, redraws the whole game screen, overlays the stage banner for one
   * second and redraws again to remove it.
   */
  private void continueGame() {
    bActive = false;
    if(m_bSound) effect.resume();
    else effect.pause();
    repaintScreen();
    loadImage( 2, "/fenvitro/stage.png");
    setClip(anStagePos[0], anStagePos[1], anStageSize[0], anStageSize[1]);
    drawImage( 2, anStagePos[0] - anStageOffset[0], anStagePos[1]
               - anStageOffset[1]);
    // Shows two digits, so stage 123 would appear as 23.
    drawNumber(2, nStage, 2, anStageNumPos, anStageNumSize, anStageNumOffset);
    releaseImage( 2);

    //paint
    repaint2();
    //sleep 1s
    try {
      Thread.sleep(1000);
    }
    catch (InterruptedException e) {
    }
    repaintScreen();
    repaint2();
  }

  protected void keyRepeated(int kc) {
    processKey(kc);
  }

  private void processKey(int nKeyCode) {
  }

  /**
   * getGameAction throws for codes it does not recognise, such as raw soft key values; those
   * become 0 and match no direction.
   */
  private int fetchGameAction(int nKeyCode) {
    int rtn = 0;

    try {
      rtn = getGameAction(nKeyCode);
    }catch (Exception e) {
    }

    return rtn;
  }
  
  /**
   * Synchronized on the canvas, the same lock run() takes per frame, so strip frames and key
   * drawing never interleave.
   */
  protected synchronized void keyPressed(int kc) {
    processKey(kc);
    switch (nScreen) {
      case 0: // pre-load,Main Menu
        // The loading screen leaves on any key.
        enterMenu(0);
        break;
      case 1:
      	switch(fetchGameAction (kc)){
      		case(Canvas.UP):
		        	drawMenuBar(nMenuPos, false);
		        	if(nMenuPos > 0)	nMenuPos--;
	    	    	drawMenuBar(nMenuPos,true);
	        	break;
	        	
      		case(Canvas.DOWN):
	            	drawMenuBar(nMenuPos, false);
	    	      	if(nMenuPos < 2) nMenuPos++;
	        	  	drawMenuBar(nMenuPos,true);
        	  	break;
      		case(Canvas.FIRE):
      			// Fire is rewritten to KEY_SEND so the next switch treats it like the select key.
      			kc=AppCanvas.KEY_SEND;
      			break;
      	}
      	switch(kc){
      		case(AppCanvas.KEY_SOFTKEY1):
          	case(AppCanvas.KEY_SEND):
		        switch(nMenuPos){
		          	case(0)://Continue
		          		nScreen=2;
		          		// Continuing a saved board resets the flag that stageClean reads for bonus
		          		// scoring.
		          		m_bContinue=true;
		          		continueGame();
		          		break;
		          	case(1)://New Game
		          		nScreen=2;
		          		resetGame(true);
		          		continueGame();
		          		break;
		          	case(2):
		          		baseCanvas.app.exitMIDlet();
		          		break;
		        	}//end swith
          		break;
          	default:
          		// Any other key, including UP and DOWN handled above, just shows the redrawn bars.
          		repaint2();
          		break;
      	} // end swith KeyCode
      	break;

      case 2: //Game Playing
        switch(kc) {
          case(KEY_SOFTKEY1):
             enterMenu(0);
          	break;
          case(KEY_SOFTKEY2): //Help
            removeMenuCommand();
            currentCommandFlag = 2;
            addMenuCommand();
	    resetClip();
	    // The help image occupies slot 4 until the next image is loaded into it; screen 8 waits
	    // for select to return.
	    loadImage(4,"/fenvitro/help1.png");
	    drawImage(4,0,0);
	    repaint2();
            nScreen = 8;
            break;
          default:
            // The old cursor is erased before the move and redrawn after, so only the touched area
            // changes.
            drawCursor(false);
	     switch(fetchGameAction(kc)){
	    	case(Canvas.UP):
	            if (nCursorY > 0) nCursorY--;
	    	    break;
	    	case (Canvas.DOWN):
	            if (nCursorY < anMapSize[1]-1) nCursorY++;
	    	    break;
	    	case (Canvas.LEFT):
	            if (nCursorX > 0) nCursorX--;
	    	    break;
	    	case (Canvas.RIGHT):
	            if (nCursorX < anMapSize[0]-1) nCursorX++;
	    	    break;
            	}
            //end of switch actionID

            drawCursor(true);

            // Removal may end the stage inside stageClean, which switches nScreen to 4 or 5.
            if (kc == KEY_STAR || kc == KEY_SEND || kc == KEY_NUM5 || kc == KEY_POUND ) {
              removeBlock();
            }
            repaint2();
            break;
        } //end of switch keycode
        break; //end of case 2

      case (4): //stageClean
        // stageClean has already prepared the next board, so this only shows it.
        if (kc == KEY_SOFTKEY1 || kc == KEY_SEND || kc == KEY_NUM5) {
          nScreen = 2;
          removeMenuCommand();
          currentCommandFlag = 3;
          addMenuCommand();
          continueGame();
        }
        break;

      case (5): //GameDead
        if (kc == KEY_SOFTKEY1 || kc == KEY_SEND || kc == KEY_NUM5) {
          enterMenu(0);
        }
        break;

      case (9):
          baseCanvas.app.exitMIDlet();
          break;
      case (8)://helpstage
        // Returning from help redraws the whole board over the help image.
        if (kc == KEY_SEND || kc == KEY_NUM5) {
          repaintScreen();
          repaint2();
          nScreen = 2;
        }

    } //end of switch Screen
  } //end of function keyPressed

  // true: reset the whole game, false: advance to the next stage
  private void resetGame(boolean bTrueReset) {
    if (bTrueReset) {
      nBlockNum = nMinBlockNum;
      nScore = 0;
      nStage = 1;
    } else {
      // Each new stage adds one color, wrapping from 6 back to 3.
      nBlockNum = nBlockNum==nMaxBlockNum?nMinBlockNum:nBlockNum+1;
      nStage++;
    }
    nCursorY = 0;
    nCursorX = 0;
    // Bombs equal the color count minus one for every four stages played; stage 1 gets 3, stage 5
    // gets 3-1 = 2, never below 0.
    nBomb =nBlockNum-(nStage-1)/4;//for different stage
    if(nBomb<0) nBomb=0;
    int nBlockRemain[];
    // Per-color cap k = (100+n)/n is always above 100/n, so k*n >= 100 and some color always has
    // room; with 3 colors k = 34, with 6 colors k = 17.
    int k = (((anMapSize[0] * anMapSize[1]) + nBlockNum) / nBlockNum);
    nBlockRemain = new int[nBlockNum];
    for (int i = 0; i < nBlockNum; i++) {
      nBlockRemain[i] = 0;
    }
    for (int i = 0; i < anMapSize[0]; i++) {
      for (int j = 0; j < anMapSize[1]; j++) {
        abMask[i][j] = false;
        do {
          // The unsigned shift makes the random value non-negative before the modulo, so the index
          // is always 0..nBlockNum-1.
          anMap[i][j] = (rnd.nextInt() >>> 1) % nBlockNum;
        } while (nBlockRemain[anMap[i][j]] == k);
        nBlockRemain[anMap[i][j]]++;
      } //end of for j
    } //end of for i
    nBlockRemain = null;
  }

  // repaint the whole screen, in game use

  private void repaintScreen() {
    // Only the menu (1) and help (2) command sets are swapped for the in-game set (3); the
    // stage-end sets 4 and 5 stay.
    if (currentCommandFlag < 3) {
      removeMenuCommand();
      currentCommandFlag = 3;

      addMenuCommand();
    }
    // Full redraw: background, 7-digit score, 1-digit bomb count, every block, then the cursor on
    // top.
    resetClip();
    drawImage(1, 0, 0);
    drawNumber(0, nScore, 7, anScorePos, anScoreSize, anScoreOffset);
    drawNumber(0, nBomb, 1, anBombNPos, anBombNSize, anBombNOffset);
    drawAllBlocks();
    drawCursor(true);
  }

  // draw a number with a fixed count of digits; negative values show as 0
  private void drawNumber(int nImage, int score, int digit, int[] anPos, int[] anSize, int[][] anOffset) {
    // i becomes 10^digit, so only the lowest digits are kept and leading zeros are drawn; score
    // 1234 with 7 digits shows 0001234.
    if (score<0) score=0;
    int i = 1, j = digit;
    while (j > 0) {
      i *= 10;
      j--;
    }
    i = score % i;
    // Digits are drawn right to left: the last cell at anPos[0]+(digit-1)*width gets the ones
    // digit, and each pass divides by 10.
    while (--digit >= 0) {
      j = i % 10;
      // The clip covers one glyph cell, and the image is shifted by the glyph's offset so only
      // that digit lands in the cell.
      setClip(anPos[0] + digit * anSize[0], anPos[1], anSize[0], anSize[1]);
      drawImage(nImage, anPos[0] + digit * anSize[0] - anOffset[j][0],
                anPos[1] - anOffset[j][1]);
      i /= 10;
    }
  } //end of drawNumber

  // draw or erase the cursor
  private void drawCursor(boolean bShow) {
    // The cursor frame spills one pixel into neighbouring cells, so erasing redraws the clipped
    // background and then the surrounding 3x3 blocks.
    setClip(nCursorX * anBlockSize[0] + anBlockPos[0] + anCursorPos[0], nCursorY * anBlockSize[1] + anBlockPos[1] + anCursorPos[1], anCursorSize[0], anCursorSize[1]);
    if (bShow) {
      drawImage(0, nCursorX * anBlockSize[0] + anBlockPos[0] + anCursorPos[0] - anCursorOffset[0], nCursorY * anBlockSize[1] + anBlockPos[1] + anCursorPos[1] - anCursorOffset[1]);
    } else {
      drawImage(1, 0, 0);
      draw3x3CursorBG();
    }
  }

  /**
   * Layers are drawn in the order background, block, mask, each clipped to the cell; empty cells
   * skip the block layer.
   */
  private void drawBlock(int x, int y, boolean bBlock, boolean bBG, boolean bMask, int nMask) {
    setClip(x * anBlockSize[0] + anBlockPos[0], y * anBlockSize[1]
            + anBlockPos[1], anBlockSize[0], anBlockSize[1]);
    if (bBG) {
      drawImage(1, 0, 0);
    }
    if (bBlock && anMap[x][y] != -1) {
      drawImage(0, x * anBlockSize[0] + anBlockPos[0]
                - anBlockOffset[anMap[x][y]][0],
                y * anBlockSize[1] + anBlockPos[1]
                - anBlockOffset[anMap[x][y]][1]);
    }
    if (bMask) {
      drawImage(0, x * anBlockSize[0] + anBlockPos[0]
                - anMaskOffset[nMask][0],
                y * anBlockSize[1] + anBlockPos[1]
                - anMaskOffset[nMask][1]);
    }
  }

  private void draw3x3CursorBG() {
    // Limits the neighbourhood to the board; for the cursor at (0,9) it covers columns 0-1 and
    // rows 8-9.
    int i = (nCursorX > 0) ? nCursorX - 1 : 0;
    int j = (nCursorY > 0) ? nCursorY - 1 : 0;
    int endX = (nCursorX < anMapSize[0] - 1) ? nCursorX + 2 : anMapSize[0];
    int endY = (nCursorY < anMapSize[1] - 1) ? nCursorY + 2 : anMapSize[1];
    for (; i < endX; i++) {
      for (int y = j; y < endY; y++) {
        drawBlock(i, y, true, false, false, 0);
      }
    }
  }

  /**
   * Draws no background per cell, so the caller must draw it first as repaintScreen does.
   */
  private void drawAllBlocks() {
    for (int i = 0; i < anMapSize[0]; i++) {
      for (int j = 0; j < anMapSize[1]; j++) {
        drawBlock(i, j, true, false, false, 0);
      }
    }
  }

  /**
   * Redraws single background pixels every r rows and every c columns, shifting each row's start
   * by j%c to give a staggered pattern.
   */
  public void drawMask(int x, int y, int w, int h, int r, int c) {
    for (int j = y; j < y + h; j += r) {
      for (int i = x + j % c; i < x + w; i += c) {
        setClip(i, j, 1, 1);
        drawImage(1, 0, 0);
      }
    }
    repaint2();
  }

  // mark the connected blocks of the same color and return their count

  private int findAdj(int x, int y, int nColor, int n) {
    // Recursive flood fill over the four neighbours: each newly marked cell adds 1, so a
    // same-colored L of three cells returns 3 and leaves all three marked in abMask.
    if (!abMask[x][y] && nColor == anMap[x][y]) {
      abMask[x][y] = true;
      n++;
      if (x > 0) {
        n += findAdj(x - 1, y, nColor, 0);
      }
      if (y > 0) {
        n += findAdj(x, y - 1, nColor, 0);
      }
      if (x < anMapSize[0] - 1) {
        n += findAdj(x + 1, y, nColor, 0);
      }
      if (y < anMapSize[1] - 1) {
        n += findAdj(x, y + 1, nColor, 0);
      }
    }
    return n;
  } //end of findAdj

// remove the group under the cursor, or bomb a single block

  private void removeBlock() {
    // Selecting an empty cell removes nothing but still saves and runs the end-of-stage checks.
    if (anMap[nCursorX][nCursorY] != -1) {
      int num = findAdj(nCursorX, nCursorY, anMap[nCursorX][nCursorY], 0);
      // A lone block needs a bomb; without one its mark is undone and nothing else happens, not
      // even a save.
      if (num <= 1) { // bomb
        if (nBomb <= 0) {
          abMask[nCursorX][nCursorY] = false;
          return;
        }
        nBomb--;
        // The bomb animation reuses the three mask frames at 100 ms each.
        for (int n = 0; n < nBombEffectNum; n++) {
          setClip(nCursorX * anBlockSize[0] + anBombPos[0] + anBlockPos[0], nCursorY * anBlockSize[1] + anBombPos[1] + anBlockPos[1], anBombSize[0], anBombSize[1]);
          drawImage(0, nCursorX * anBlockSize[0] + anBombPos[0] + anBlockPos[0] - anBombOffset[n][0], nCursorY * anBlockSize[1] + anBombPos[1] + anBlockPos[1] - anBombOffset[n][1]);
          //paint
          repaint2();
          //sleep 100ms
          try {
            Thread.sleep(100);
          }catch (InterruptedException e) {
          }
        }
        anMap[nCursorX][nCursorY] = -1;
        abMask[nCursorX][nCursorY] = false;
        drawBlock(nCursorX, nCursorY, false, true, false, 0);
        repaint2();
        //sleep 100ms
        try {
          Thread.sleep(100);
        }catch (InterruptedException e) {
        }
        // let the blocks fill the gaps
        rebuildBlock();
        m_bContinue = false;
      } else {
        // clear the group
        effect.pause();
        // The clear sound plays only when sound is enabled, since the player is paused first and
        // resumed only then.
        if(m_bSound) effect.resume();
        effect.playBlockClean();

        // mask animation, 3 frames
        for (int n = 0; n < nMaskNum; n++) {
          for (int i = 0; i < anMapSize[0]; i++) {
            for (int j = 0; j < anMapSize[1]; j++) {
              if (abMask[i][j]) {
                drawBlock(i, j, false, false, true, n);
              }
            }
          }
          // paint
          repaint2();
          //sleep 100ms
          try {
            Thread.sleep(100);
          }catch (InterruptedException e) {
          }
        }

        // actually remove the blocks
        for (int i = 0; i < anMapSize[0]; i++) {
          for (int j = 0; j < anMapSize[1]; j++) {
            if (abMask[i][j]) {
              anMap[i][j] = -1;
              abMask[i][j] = false;
              drawBlock(i, j, false, true, false, 0); //no mask
            }
          }
        }
        // paint
        repaint2();
        //sleep 100ms
        try {
          Thread.sleep(100);
        }catch (InterruptedException e) {
        }
        // let the blocks fill the gaps
        rebuildBlock();
        m_bContinue = false;
      }
      // score
      for (int i = 1; i <= num; i++) {
        nScore += 10 * i * nStage;
      }
      repaintScreen();
      repaint2();
    }
    saveData(false);
    // check whether the stage is over
    if (anMap[0][anMapSize[1] - 1] == -1) { // bottom-left cell empty: board cleared
      stageClean(true);
      return;
    }
    if (nBomb == 0) { // no bombs left: look for any two equal neighbours
      boolean bResult = false;
      for (int i = 0; i < anMapSize[0] && !bResult; i++) {
        // Checking odd rows against both neighbours covers every vertical pair 0-1 through 8-9
        // with half the lookups.
        for (int j = 1; j < anMapSize[1]; j+=2) {
          if (anMap[i][j] != -1 && ((j + 1 < anMapSize[1] && anMap[i][j] == anMap[i][j + 1])
              || anMap[i][j] == anMap[i][j - 1])) {
            bResult = true;
            break;
          }
        }
      }
      for (int j = 0; j < anMapSize[1] && !bResult; j++) {
        // The same odd-index scan covers every horizontal pair within each row.
        for (int i = 1; i < anMapSize[0]; i+=2) {
          if (anMap[i][j] != -1 && ((i + 1 < anMapSize[0] && anMap[i][j] == anMap[i + 1][j])
              || anMap[i][j] == anMap[i - 1][j])) {
            bResult = true;
            break;
          }
        }
      }
      // With no bombs and no equal neighbours the game is over.
      if (!bResult) { // nothing left that can be removed
          stageClean(false);
      }

    }//end of if
  } //end of removeBlock

// let the blocks fall down, then shift the columns left over empty ones
  private void rebuildBlock() {
    for (int i = 0; i < anMapSize[0]; i++) { // column
      // n is the next slot to fill from the bottom, so surviving blocks keep their order as they
      // fall.
      int n = anMapSize[1] - 1;
      for (int j = n; j > -1; j--) {
        if (anMap[i][j] != -1) {
          anMap[i][n--] = anMap[i][j];
        }
      }
      // Every slot above the last moved block becomes empty.
      while (n > -1) {
        anMap[i][n--] = -1;
      }
    }

    for (int i = 0; i < anMapSize[0] - 1; i++) { // shift columns left
      // After the fall, a column is empty exactly when its bottom cell is empty.
      if (anMap[i][anMapSize[1] - 1] == -1) { // empty column
        // Finds the next non-empty column and moves it into column i, so columns 0 empty, 1 empty,
        // 2 filled become column 2's blocks in column 0.
        int n = i + 1;
        while (n < anMapSize[0] && anMap[n][anMapSize[1] - 1] == -1) {
          n++;
        }
        if (n == anMapSize[0]) { // no more columns to the right
          break;
        }
        for (int j = 0; j < anMapSize[1]; j++) {
          anMap[i][j] = anMap[n][j];
          anMap[n][j] = -1;
        }
      }
    }
  } //end of rebuildBlock

  /**
   * Shows the end-of-stage board with the old score, bomb bonus, leftover penalty and new total,
   * then prepares the next stage or a new game and saves it.
   */
  private void stageClean(boolean bFinish) {
    //Vibrate!!!!
    effect.vibrate();
    drawCursor(false);
    setClip( 30, 124, 109, 22);
    loadImage(4,"/fenvitro/tempbar.png");
    drawImage(4,30,124);
    releaseImage(4);
    loadImage( 2, "/fenvitro/board.png");
    // Draws the four labels of the score board from slot 2.
    for (int i = 0; i < 4; i++) {
      setClip(anBoardPos[i][0], anBoardPos[i][1], anBoardSize[i][0],
              anBoardSize[i][1]);
      drawImage( 2, anBoardPos[i][0] - anBoardOffset[i][0], anBoardPos[i][1]
                 - anBoardOffset[i][1]);
    }

    /*
      Score1:
   */
    drawNumber(0, nScore, 6, anBoardScore1Pos, anBoardScore1Size,
               anBoardScore1Offset);

    /*
      Score2: nStage * 300 per bomb left
   */
    drawNumber(0, nStage * 300, 4, anBoardScore2Pos, anBoardScore2Size,
               anBoardScore2Offset);
    // Shown as the multiplier next to the per-bomb value.
    drawNumber(0, nBomb, 1, anBoardScore22Pos, anBoardScore22Size,
               anBoardScore22Offset);
    //nScore
    if (!m_bContinue) {
      // At stage 2 with 1 bomb left the bonus is 1*2*300 = 600.
      nScore += nBomb * nStage * 300;
    }

    /*
      Score3: nStage * 50 per block left
   */
    int n = 0;
    for (int i = 0; i < anMapSize[0]; i++) {
      for (int j = 0; j < anMapSize[1]; j++) {
        if (anMap[i][j] != -1) n++;
      }
    }
    drawNumber(0, nStage * 50, 3, anBoardScore3Pos, anBoardScore3Size,
               anBoardScore3Offset);
    drawNumber(0, n, 2, anBoardScore33Pos, anBoardScore33Size,
               anBoardScore33Offset);
    //nScore
    if (!m_bContinue) {
      // At stage 2 with 5 blocks left the penalty is 5*2*50 = 500; the score can drop below 0, and
      // drawNumber then shows 0.
      nScore -= n * nStage * 50;
    }

    // new nScore
    /*
      Score4:
   */
    drawNumber(0, nScore, 6, anBoardScore4Pos, anBoardScore4Size,
               anBoardScore4Offset);

    if (bFinish) {
      setClip(anNextStagePos[0], anNextStagePos[1], anNextStageSize[0], anNextStageSize[1]);
      drawImage(2, anNextStagePos[0] - anNextStageOffset[0], anNextStagePos[1] - anNextStageOffset[1]);
    } else {
      setClip(anGameOverPos[0], anGameOverPos[1], anGameOverSize[0], anGameOverSize[1]);
      drawImage(2, anGameOverPos[0] - anGameOverOffset[0], anGameOverPos[1] - anGameOverOffset[1]);
      nStage = 0;
    }
    repaint2();
    // update the high score
    if (nHighScore < nScore) {
      nHighScore = nScore;
    }
    // The next board is built now, so the following save already holds the new stage or new game.
    if (bFinish) {
      removeMenuCommand();
      currentCommandFlag = 4;
      addMenuCommand();
      nScreen = 4;
      resetGame(false);
    } else {
      removeMenuCommand();
      currentCommandFlag = 5;
      addMenuCommand();
      nScreen = 5;
      resetGame(true);
    }
    // save it with the next stage or the new game
    saveData(false);
    //sleep 500ms
    try {
      // A short pause before keys are handled.
      Thread.sleep(500);
    } catch (InterruptedException e) {
    }
  }

// enter main menu

  private void enterMenu(int nSel) {
    if(nSel == 0){
    	removeMenuCommand();
      	currentCommandFlag = 1;
	addMenuCommand();
    }
    // The menu image is the background and also erases unselected bars in drawMenuBar.
    loadImage(3, "/fenvitro/menu.png");
    effect.pause();
    nMenuPos = nSel;
    drawMenuBG();
    nScreen = 1;
    repaint2();
    // start the scrolling strip; continueGame() stops it
    bActive = true;
    // A new strip thread starts on each menu entry and runs until continueGame clears bActive.
    new Thread(this).start();
  }

  private void drawMenuBG() {
    resetClip();
    drawImage( 3, 0, 0);
    drawNumber(0, nHighScore, 7, anHighScorePos, anHighScoreSize,
               anHighScoreOffset);
    for (int i = 0; i < 3; i++) {
      drawMenuBar(i, (nMenuPos == i));
    }
  }

  /**
   * A selected bar draws the highlight sprite; an unselected one redraws the menu image inside the
   * same clip.
   */
  private void drawMenuBar(int nNum, boolean bSel) {
    setClip(anMenuBarPos[nNum][0], anMenuBarPos[nNum][1], anMenuBarSize[0], anMenuBarSize[1]);
    if (bSel) {
      drawImage( 0, anMenuBarPos[nNum][0] - anMenuBarOffset[0], anMenuBarPos[nNum][1] - anMenuBarOffset[1]);
    } else {
      drawImage( 3, 0, 0);
    }
  }

  public void run() {
    int y = 0;
    // Scrolls a 37x88 window at (80,11) down the strip image by one pixel per frame, wrapping at
    // 280.
    loadImage( 2, "/fenvitro/game_cm.png");
    while (bActive) {
      long t1 = System.currentTimeMillis();
      // queue the frame while no key is handled and no paint replays the queue
      synchronized (this) {
        if (!bActive) break;
        // Past row 191 the window runs off the image, so it is split: the upper part has 280-y
        // rows and the image restarts at 291-y for the remaining y-192 rows; at y = 200 that is 80
        // rows plus 8 rows.
        if (y>191) {
          setClip(80,11,37,280-y);
          drawImage( 2, 80, 11-y);
          setClip(80,291-y,37,88+y-280);
          drawImage( 2, 80, 291-y);
        } else {
          setClip(80,11,37,88);
          drawImage( 2, 80, 11-y);
        }
      }
      if (++y>280) y=0;
      // Sleeps for what is left of a 50 ms frame; a frame that took longer skips the sleep.
      t1=50L - System.currentTimeMillis() + t1;
      if (t1 > 0) {
        try{
          Thread.sleep(t1);
        }catch (InterruptedException e) {
        }
      }
      if (bActive) repaint2();
    }
    releaseImage( 2);
  }
  /**
   * True while a command set is attached; addMenuCommand and removeMenuCommand use it to avoid
   * adding or removing twice.
   */
  private static boolean isListen;
  private static boolean isEnterGame;
  /**
   * Which command set is in use: 1 menu, 2 help, 3 in game, 4 stage clear, 5 game over.
   */
  private static int currentCommandFlag;

  private static Command helpCommand, continueCommand, newgameCommand,menuCommand,okCommand;


/**
 * Maps commands onto key handling: the HELP-type commands select in the menu, leave help or act as
 * soft key 1; the CANCEL command starts a new game; BACK-type commands continue, leave help or act
 * as soft key 2.
 */
public void commandAction(Command command, Displayable displayable) {

      if (command.getCommandType()==Command.OK) {
	      	nScreen=2;
	      	continueGame();
        }
	else  if (command.getCommandType()==Command.STOP) {
          	baseCanvas.app.exitMIDlet();
        }
        else
	if (command.getCommandType() == Command.HELP) {
		if(currentCommandFlag == 1)	keyPressed(KEY_SEND);
		else
		if(currentCommandFlag == 2) {
			nScreen=2;
	      		continueGame();
		} else keyPressed(KEY_SOFTKEY1);
        }
        else if (command.getCommandType() == Command.CANCEL) {
    	      nScreen=2;
    	      resetGame(true);
	      continueGame();
        }
        else if (command.getCommandType() == Command.BACK) {
    	      if(currentCommandFlag == 1) {
		      nScreen=2;
	      	      continueGame();
	      }
	      else if(currentCommandFlag == 2) keyPressed(KEY_SEND);
	      else keyPressed(KEY_SOFTKEY2);
        }
}


	/**
	 * The default set, used for in-game flag 3, has two commands; each other set has one.
	 */
	private void addMenuCommand() {
		if(!isListen) {
			isListen = true;
			switch (currentCommandFlag) {
				case 1:
					if(!isEnterGame) {
						isEnterGame = true;
					}
					addCommand(okCommand);
					break;
				case 2:
					addCommand(okCommand);
					break;
				case 4:
					addCommand(okCommand);
					break;
				case 5:
					addCommand(menuCommand);
					break;
				default:
					addCommand(helpCommand);
					addCommand(menuCommand);
			}
		}
	}

	/**
	 * Removes all four commands whatever the current flag, so any set is fully cleared before the
	 * next is added.
	 */
	private void removeMenuCommand() {
		if (isListen) {
			isListen = false;
			removeCommand(continueCommand);
			removeCommand(okCommand);
			removeCommand(helpCommand);
			removeCommand(menuCommand);
		}
	}


} //end of class AppCanvas
