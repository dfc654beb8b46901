/*
 * Runs a 6x6 rotate-and-match puzzle on a full-screen canvas. A background thread calls
 * updateState about every 62 ms and then repaints; paint draws the current screen into an
 * offscreen image and copies it to the display. Key handlers only set bits in keyBits, which
 * updateState reads for the current screen (splash, title, menu, sound, help, credits, scores,
 * play, pause, exit fade) and clears each tick. During play, updateGame steps through phases: a
 * turn animation, a quarter or half rotation of grid, gravity, a flood fill that marks
 * same-colored groups of four or more, their removal, and a goal check that advances the level.
 * High scores and the sound setting persist in a record store, and a looping MIDI player supplies
 * music.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so the constructor can start a thread on it, with run as the game loop; keyPressed,
 * keyReleased and updateState all synchronize on this canvas, so key bits cannot change halfway
 * through an update.
 */
public class BubbleCanvas extends FullCanvas implements Runnable {
    public MagicBlebMid midlet;
    /**
     * Per-cell flood-fill marks rebuilt by initRegion: 0 not yet in a region, 1 in the region
     * being grown or in a finished region of four or more cells, 2 in a finished region of fewer
     * than four, 3 queued as a border cell of another color. The blast step and drawBoard treat
     * mark 1 as 'remove'.
     */
    int[][] cellState = null;
    static final int BIT_13 = 8192;
    /**
     * Bit for keypad '1' (code 49 minus 35); in play it reloads the current level.
     */
    static final int BIT_14 = 16384;
    /**
     * Bit for keypad '3' (code 51 minus 35); in play it skips to the next level while level is
     * below 50.
     */
    static final int BIT_16 = 65536;
    /**
     * Bit for keypad '5' (code 53 minus 35); keyPressed also sets it for key code -6, so both keys
     * act alike.
     */
    static final int BIT_18 = 262144;
    static final int BIT_20 = 1048576;
    static final int BIT_22 = 4194304;
    /**
     * Bits 21 and 28: keypad '8' and the DOWN game action (6 + 22), so either key moves down in
     * the menu, scrolls help and credits forward, or aims a half turn in play.
     */
    static final int MASK_21_28 = 270532608;
    /**
     * Bits 17 and 24: keypad '4' and the LEFT game action (2 + 22); turns sound on or aims a
     * quarter turn to the left.
     */
    static final int MASK_17_24 = 16908288;
    /**
     * Bits 19 and 27: keypad '6' and the RIGHT game action (5 + 22); turns sound off or aims a
     * quarter turn to the right.
     */
    static final int MASK_19_27 = 134742016;
    /**
     * Bits 18 and 30: keypad '5' (or key code -6) and the FIRE game action (8 + 22); confirms a
     * menu entry or starts the aimed turn.
     */
    static final int MASK_18_30 = 1074003968;
    static final int BIT_18B = 262144;
    /**
     * Set on press and cleared on release of key code -7; backs out of the sound, help, credits
     * and score screens, resumes from pause and leaves a game in play.
     */
    static final int BIT_9 = 512;
    /**
     * Bits 15 and 23: keypad '2' and the UP game action (1 + 22); moves up in the menu, scrolls
     * help and credits back, or aims a half turn in play.
     */
    static final int MASK_15_23 = 8421376;
    /**
     * Cells of the region being grown, as {row, col}; 36 slots hold the whole 6x6 board.
     */
    int[][] regionCells = null;
    private Random random = new Random();
    private boolean soundOn = true;
    /**
     * Stack of {row, col} cells of other colors found next to region cells; floodFill pops its top
     * entry to seed the next region.
     */
    int[][] borderCells = null;
    private String[] creditLines = {"Game:", "Evolution", "Game version:1.0", "Developed by:", "Sample Studio Co., Ltd.", "www.", "samplestudio.example"};
    Image[] arrowImages;
    Image[] listItemImages;
    private int gridSize = 16;
    /**
     * Selects which of the two board backgrounds is drawn; each quarter turn flips it and a half
     * turn leaves it, which matches two flips.
     */
    private byte themeIndex = 0;
    Image backImage;
    Image background;
    Image[] blastImages;
    /**
     * Each row is {x, y, width, height} of one blast frame in /blast.png; drawBoard plays them in
     * index order 0 to 3.
     */
    short[][] blastRects = {{0, 14, 14, 14}, {15, 9, 23, 23}, {39, 3, 37, 39}, {77, 0, 39, 41}};
    Image[] backgroundImages;
    Image[] bubbleImages;
    private int bubbleCount = 22;
    private int cellHeight = 24;
    /**
     * {x, y, width, height} cut from /colorEgg.png. Index 0 draws cell value 1; a value v from 2
     * to 7 uses index (v - 2) * 4 + 1 as its still image, and for v from 2 to 6 the next three
     * indices are its settle animation. So value 2 uses 1 to 4, value 6 uses 17 to 20, and value 7
     * uses only 21.
     */
    short[][] bubbleRects = {{122, 53, 24, 24}, {70, 2, 24, 24}, {0, 6, 24, 19}, {24, 9, 26, 16}, {50, 0, 20, 25},
            {70, 27, 24, 24}, {0, 31, 24, 19}, {24, 34, 26, 16}, {50, 25, 20, 25}, {70, 52, 24, 24},
            {0, 56, 24, 19}, {24, 59, 26, 16}, {50, 50, 20, 25}, {165, 2, 24, 24}, {95, 5, 22, 20},
            {119, 8, 25, 17}, {145, 0, 20, 25}, {166, 30, 24, 24}, {94, 33, 23, 20}, {119, 35, 26, 18},
            {145, 26, 20, 27}, {95, 53, 24, 24}};
    private int cellWidth = 24;
    /**
     * Screen position of the cell being drawn by the six-step drawPieces; pieceX and pieceY play
     * the same role for the ten-step overload.
     */
    int animX = 0;
    int pieceX = 0;
    int animY = 0;
    int pieceY = 0;
    private int fontHeight;
    /**
     * Board as it stood after the last rotation or settle. rotateGrid reads only from it, so a
     * rotation never reads a cell it has already overwritten in grid, and then copies its result
     * back here.
     */
    public byte[][] savedGrid = null;
    /**
     * Current frame, 0 to 3, of the spinning arrow drawn at the aimed side; spinTick counts the
     * calls each frame lasts.
     */
    private byte spinFrame = 0;
    private byte spinTick = 0;
    /**
     * Side the next turn is aimed at, DIR_LEFT to DIR_DOWN; for left and right its value, 1 or 2,
     * is also the direction passed to rotateGrid and the drawing methods.
     */
    private byte aimDir = 1;
    private static final byte DIR_DOWN = 4;
    Image[] rotateFrames;
    Image[] rotateButtons;
    Image[] indicatorImages;
    private static final byte DIR_LEFT = 1;
    private static final byte DIR_RIGHT = 2;
    private static final byte DIR_UP = 3;
    /**
     * Tick counter shared by whichever screen or phase is active; draw methods choose animation
     * images from its value, and the code that moves to a new phase mostly sets it back to 0 so
     * the next animation starts at its first step.
     */
    int frame = 0;
    /**
     * Live board indexed [row][col]: 0 empty, 1 a cell that never falls or matches, 2 to 6 colored
     * bubbles that can be removed, 7 a cell that falls but is never removed or counted by the goal
     * check.
     */
    public byte[][] grid = null;
    private int score = 0;
    /**
     * Row of the score table drawn highlighted; recordScore sets it to the rank of the last
     * recorded score.
     */
    private int highlightRow = 0;
    Image[] levelDigits;
    /**
     * {x, y, width, height} of the large level digits 0 to 9 in /data.png; scoreDigitRects below
     * cuts the small digits from the same sheet.
     */
    short[][] levelDigitRects = {{0, 0, 15, 22}, {16, 1, 12, 21}, {29, 1, 16, 21}, {46, 1, 18, 21}, {64, 1, 17, 25},
            {81, 2, 18, 22}, {100, 1, 18, 21}, {118, 1, 15, 21}, {133, 1, 18, 21}, {151, 0, 16, 22}};
    Image[] scoreDigits;
    short[][] scoreDigitRects = {{1, 26, 15, 14}, {18, 27, 8, 13}, {28, 25, 14, 15}, {44, 27, 16, 13}, {61, 26, 14, 14},
            {78, 28, 14, 13}, {96, 26, 15, 12}, {113, 28, 17, 12}, {130, 26, 16, 15}, {148, 27, 15, 13}};
    private Font font;
    /**
     * Blasts in a row after one turn: finishStage sets it to 1 on the first blast and adds 1 for
     * each chain blast, and it returns to 0 when a level loads. Goal codes above 3 require it to
     * equal the code minus 2.
     */
    private int streak = 0;
    Image logo;
    private static final byte STATE_CREDITS = 7;
    private static final byte STATE_SCORES = 8;
    private static final byte STATE_FADE = 12;
    private static final byte STATE_HELP = 6;
    private static final byte STATE_START = 3;
    private boolean exitRequested = false;
    private static final byte STATE_PAUSED = 11;
    private static final byte STATE_PLAY = 4;
    private static final byte STATE_SOUND = 5;
    private static final byte STATE_INTRO = 1;
    /**
     * Current screen, one of the STATE_ constants; paint and updateState both switch on it, and
     * the splash draw method also changes it.
     */
    private byte state = 0;
    private static final byte STATE_TITLE = 13;
    private static final byte STATE_MENU = 2;
    /**
     * Forty-six lines shown six at a time by drawHelp, scrolled through scrollOffset.
     */
    private String[] helpLines = {"This is an IQ game", "for the player to", "rotate in a 6x6 area", "to remove the", "bubbles.", "Follow the game", "instructions to", "clear the bubbles.", "Game instructions:", "Left & Right keys to", "choose the direction", "and Confirm key to", "make a 90 degrees", "turn;", "Up and Down keys to", "choose the direction", "and Confirm key to", "make a 180 degrees", "turn while the", "bubbles are not", "moving.", "There are different", "obstacles at each", "barrier for you to", "pass.", "Some need to clear", "all the bubbles,", "some need to make", "5 consecutive hits,", "some need to", "remove a certain", "number ofbubbles.", "If you fail to remove", "the bubbles and", "become unable to", "continue with", "the game,", "press \u201c1\u201d to", "start again,", "\u201cRight SoftKey\u201d", "to return to the", "main menu.", "Developed by:", "Sample Studio Co.,Ltd", "www.", "samplestudio.example"};
    /**
     * Index of the first visible line on the help or credits screen; set back to 0 when either
     * screen is left.
     */
    int scrollOffset;
    /**
     * loadScores reads the newest record (next id minus 1) and saveScores writes to the id equal
     * to the record count; both address the same record while the store holds just one.
     */
    static int recordId = 0;
    /**
     * Number of cells queued in regionCells; regionIndex is the next one to expand, and
     * borderCount is the height of the border stack.
     */
    int regionCount = 0;
    int regionIndex = 0;
    int borderCount = 0;
    Image kaiImage;
    /**
     * Top-left positions of kaiImage for the five steps of the level intro, three ticks each with
     * the last held until the intro ends; shiPositions holds the matching positions of shiImage.
     */
    short[][] kaiPositions = {{-15, 75}, {23, 75}, {60, 75}, {53, 75}, {57, 75}};
    public int level = 0;
    int levelOnes = 0;
    int levelTens = 0;
    Image mainImage;
    /**
     * Level layouts, per-level goal codes and the precomputed piece positions for turn animations.
     */
    public LevelData levelData;
    private static final byte MENU_CREDITS = 4;
    private static final byte MENU_SCORES = 2;
    /**
     * {x, y, width, height} in /menu.png for menuIcons: 0 the in-between item backdrop, 1 the
     * plain one, 2 the selected one, 3 and 4 the left and right arrows.
     */
    short[][] menuIconRects = {{0, 15, 76, 20}, {0, 0, 76, 14}, {0, 36, 76, 22}, {202, 50, 10, 11}, {214, 50, 10, 11}};
    Image[] menuIcons;
    /**
     * False while the menu highlight animates a move; updateState accepts the next move only after
     * setting it back to true about seven ticks later.
     */
    private boolean selectReady = false;
    private static final byte MENU_EXIT = 5;
    private static final byte MENU_HELP = 3;
    Image[] menuItemImages;
    /**
     * {x, y, width, height} in /menu.png of the six menu labels (0 to 5) followed by their
     * highlighted versions (6 to 11).
     */
    short[][] menuRects = {{77, 0, 60, 19}, {84, 20, 38, 20}, {77, 40, 61, 23}, {0, 58, 38, 22}, {43, 63, 43, 20},
            {90, 63, 37, 22}, {141, 0, 60, 19}, {124, 19, 38, 20}, {140, 40, 61, 23}, {130, 64, 38, 21},
            {164, 19, 43, 20}, {174, 63, 37, 22}};
    private static final byte MENU_START = 0;
    private static final byte MENU_SOUND = 1;
    private byte menuSelection = 0;
    /**
     * Item the highlight is moving away from; equal to menuSelection whenever no move animation is
     * running.
     */
    private byte menuAnchor = 0;
    Image[] menuTitleImages;
    /**
     * {x, y, width, height} in /menuTit.png: two score table column headings, then the credits,
     * help and scores titles.
     */
    short[][] menuTitleRects = {{1, 185, 24, 10}, {29, 184, 24, 12}, {62, 185, 43, 20}, {109, 184, 38, 22}, {0, 196, 61, 23}};
    Image fadeA;
    /**
     * Set by a gravity pass when any cell moved; the fall phase ends after a pass that moves
     * nothing.
     */
    private boolean moved;
    private int[] scratch = new int[(this.gridSize >> 1)];
    // Pressed-key bits: keypad codes '#'..'9' map to bits 0-22, game actions to bits 23-30
    private int keyBits = 0;
    /**
     * Keys currently held, in the keyBits layout; set on press and cleared on release, for keypad
     * and game-action keys only.
     */
    private int keyHeld = 0;
    /**
     * Divisor used to split the level and score into decimal digits.
     */
    int tenStep = 10;
    int spinFrameLimit = 4;
    int lastLevel = 49;
    int rotateFrameCount = 8;
    int boardCenterX = 88;
    /**
     * Graphics of offscreenImage; every draw method paints through it, never through the screen
     * Graphics.
     */
    private Graphics gfx = null;
    /**
     * Offscreen frame buffer; paint copies it to the screen in a single drawImage, so the display
     * only receives finished frames.
     */
    private Image offscreenImage = null;
    Image[] passImages;
    Image pauseImage;
    Player player;
    int[] scoreDigitValues = null;
    Image retryImage;
    private static final byte PHASE_INPUT = 2;
    private static final byte PHASE_SETTLE = 6;
    private static final byte PHASE_CHECK = 7;
    private static final byte PHASE_FALL = 5;
    private static final byte PHASE_ROTATE = 3;
    private static final byte PHASE_TURN = 4;
    private static final byte PHASE_NONE = 0;
    private static final byte PHASE_BLAST = 8;
    private static final byte PHASE_INTRO = 1;
    /**
     * Step of the play cycle: INTRO, INPUT, TURN, ROTATE for one tick, FALL, SETTLE, CHECK, then
     * BLAST or back to INPUT. After a blast the board falls and settles again before the next
     * check, unless the goal is met, which leads to PASS.
     */
    private byte phase = 0;
    /**
     * Phase chosen by the last finishStage, BLAST or INPUT, so the next check can tell a chain
     * blast from the first blast after a turn.
     */
    private byte lastPhase = 0;
    private static final byte PHASE_PASS = 9;
    public Runtime runtime = Runtime.getRuntime();
    /**
     * Seven scores kept in descending order: the first six form the shown table, the seventh is
     * where recordScore puts a new score before sorting it in. All seven are saved.
     */
    private int[] highScores = new int[7];
    Image shiImage;
    short[][] shiPositions = {{166, 73}, {104, 73}, {88, 73}, {95, 73}, {91, 73}};
    /**
     * Color value of the region floodFill is growing; visitCell compares every neighbour against
     * it.
     */
    byte currentColor = 0;
    Image[] soundImages;
    /**
     * {x, y, width, height} in /sound.png: the panel, then the image pair drawn for sound on (1
     * and 3) and for sound off (2 and 4).
     */
    short[][] soundRects = {{0, 50, 102, 46}, {0, 1, 28, 24}, {1, 30, 24, 20}, {29, 0, 26, 26}, {56, 0, 30, 30}};
    Image fadeC;
    Image fadeB;
    Image startGraphic;
    Image[] charImages;
    /**
     * {x, y, width, height} in /stateChar.png: captions for goal codes 1 to 3, then the suffix
     * drawn after a streak digit at index 3.
     */
    short[][] charRects = {{0, 39, 48, 13}, {0, 13, 94, 13}, {0, 0, 97, 13}, {0, 26, 94, 13}};
    /**
     * Start time of the current tick, set by run.
     */
    public static long frameTime;
    public Thread thread;

    /**
     * Order matters: the offscreen graphics must exist before anything draws, images, music,
     * scores and levels load before the thread starts, and loadScores may overwrite the default
     * soundOn. The thread starts last, so run never sees fields that are still unset.
     */
    public BubbleCanvas(MagicBlebMid midlet) {
        this.midlet = midlet;
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();
        this.offscreenImage = Image.createImage(getWidth(), getHeight());
        this.gfx = this.offscreenImage.getGraphics();
        this.gfx.setFont(this.font);
        loadImages();
        this.menuSelection = 0;
        this.menuAnchor = 0;
        this.selectReady = true;
        loadMusic();
        loadScores();
        this.levelData = new LevelData();
        this.state = STATE_INTRO;
        Display.getDisplay(this.midlet).setCurrent(this);
        new Thread(this).start();
    }

    boolean loadScores() {
        try {
            // Opened with create set to true, so a first run gets an empty store, returns false,
            // and keeps the zeroed highScores and the default soundOn.
            RecordStore scoreRecordStore = RecordStore.openRecordStore("DataFileM", true);
            // The newest record's id is one below the next id; on a new store, whose next id is 1,
            // this gives 0, which is never read because the empty check below returns first.
            recordId = scoreRecordStore.getNextRecordID();
            if (recordId > 0) {
                recordId--;
            }
            if (scoreRecordStore.getNumRecords() == 0) {
                scoreRecordStore.closeRecordStore();
                return false;
            }
            byte[] scoreRecord = scoreRecordStore.getRecord(recordId);
            scoreRecordStore.closeRecordStore();
            // Layout matches saveScores: seven big-endian ints followed by one boolean byte, 29
            // bytes in all. Any read or store error returns false and may leave the table partly
            // filled.
            DataInputStream scoreInputStream = new DataInputStream(new ByteArrayInputStream(scoreRecord));
            for (int i = 0; i < this.highScores.length; i++) {
                this.highScores[i] = scoreInputStream.readInt();
            }
            this.soundOn = scoreInputStream.readBoolean();
            scoreInputStream = null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        System.gc();
        return true;
    }

    boolean saveScores() {
        try {
            // Builds the same 29-byte layout that loadScores reads: the seven scores in order,
            // then soundOn.
            ByteArrayOutputStream scoreArrayStream = new ByteArrayOutputStream();
            DataOutputStream scoreOutputStream = new DataOutputStream(scoreArrayStream);
            for (int i = 0; i < this.highScores.length; i++) {
                scoreOutputStream.writeInt(this.highScores[i]);
            }
            scoreOutputStream.writeBoolean(this.soundOn);
            byte[] scoreData = scoreArrayStream.toByteArray();
            RecordStore scoreRecordStore = RecordStore.openRecordStore("DataFileM", true);
            // The first save adds the record; later saves overwrite the id equal to the record
            // count, which is 1 while the store holds only that record.
            if (scoreRecordStore.getNumRecords() == 0) {
                recordId = scoreRecordStore.addRecord(scoreData, 0, scoreData.length);
            } else {
                recordId = scoreRecordStore.getNumRecords();
                scoreRecordStore.setRecord(recordId, scoreData, 0, scoreData.length);
            }
            scoreRecordStore.closeRecordStore();
            scoreArrayStream = null;
        } catch (Exception e) {
            return false;
        }
        System.gc();
        return true;
    }

    // Collects the connected same-colored region, then continues from the collected border cells
    private void floodFill(int row, int col) {
        // Visits right, up, left and down; matching neighbours are appended to regionCells and
        // other colors are pushed as border cells.
        visitCell(row, col + 1);
        visitCell(row - 1, col);
        visitCell(row, col - 1);
        visitCell(row + 1, col);
        // This cell is expanded; if queued cells remain, the next one is expanded by a recursive
        // call, so the recursion depth grows with the size of the region.
        this.regionIndex++;
        if (this.regionCount > this.regionIndex) {
            floodFill(this.regionCells[this.regionIndex][0], this.regionCells[this.regionIndex][1]);
        }
        // Once every queued cell is expanded the region is complete: leftover border marks are
        // cleared, a small region is marked 2, and the next region is seeded from the border
        // stack.
        if (this.regionCount == this.regionIndex && this.regionCount != 0) {
            // Border cells still marked 3 go back to 0, so a later region of their own color can
            // claim them.
            for (int k = 0; k < this.borderCount; k++) {
                if (this.cellState[this.borderCells[k][0]][this.borderCells[k][1]] == 3) {
                    this.cellState[this.borderCells[k][0]][this.borderCells[k][1]] = 0;
                }
            }
            // Regions of one to three cells are marked 2, so hasRemovable and the blast skip them,
            // while larger regions keep mark 1. Example: three touching bubbles of value 3 stay; a
            // fourth touching one of them makes all four removable.
            if (this.regionCount < 4) {
                for (int k2 = 0; k2 < this.regionCount; k2++) {
                    this.cellState[this.regionCells[k2][0]][this.regionCells[k2][1]] = 2;
                }
            }
            // Decrementing borderCount pops the top entry, and cells already placed in a finished
            // region (mark 1 or 2) are skipped. If the stack empties this way the fill ends; new
            // border cells of the next region are pushed over the popped slot.
            if (this.borderCount != 0) {
                this.regionCount = 0;
                this.regionIndex = 0;
                this.borderCount--;
                while (this.cellState[this.borderCells[this.borderCount][0]][this.borderCells[this.borderCount][1]] == 1 || this.cellState[this.borderCells[this.borderCount][0]][this.borderCells[this.borderCount][1]] == 2) {
                    if (this.borderCount != 0) {
                        this.borderCount--;
                    } else {
                        return;
                    }
                }
                // The popped cell seeds a new region of its own color, reusing regionCells from
                // index 0.
                this.currentColor = this.grid[this.borderCells[this.borderCount][0]][this.borderCells[this.borderCount][1]];
                this.regionCells[this.regionCount][0] = this.borderCells[this.borderCount][0];
                this.regionCells[this.regionCount][1] = this.borderCells[this.borderCount][1];
                this.regionCount++;
                this.cellState[this.borderCells[this.borderCount][0]][this.borderCells[this.borderCount][1]] = 1;
                floodFill(this.borderCells[this.borderCount][0], this.borderCells[this.borderCount][1]);
            }
        }
    }

    private void initRegion() {
        this.regionCells = null;
        // Fresh arrays on each call, so marks from the previous check cannot leak into this one.
        this.regionCells = new int[36][2];
        this.cellState = null;
        this.cellState = new int[6][6];
        this.borderCells = null;
        this.borderCells = new int[36][2];
        this.regionCount = 0;
        this.regionIndex = 0;
        this.borderCount = 0;
        // The fill starts at row 0, column 5 whatever it holds; empty cells and values 1 and 7
        // also form regions, and hasRemovable and the blast filter them out by value.
        this.currentColor = this.grid[0][5];
        try {
            this.regionCells[this.regionCount][0] = 0;
            this.regionCells[this.regionCount][1] = 5;
            this.regionCount++;
            this.cellState[0][5] = 1;
            floodFill(0, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void visitCell(int row, int col) {
        // Cells off the 6x6 board and cells with any mark are ignored, so a cell joins at most one
        // region per initRegion.
        if (row >= 0 && row <= 5 && col >= 0 && col <= 5) {
            if (this.cellState[row][col] == 0) {
                if (this.grid[row][col] != this.currentColor) {
                    boolean alreadyBorder = false;
                    // Border cells reset to 0 after an earlier region can still be on the stack;
                    // this scan stops them being pushed a second time.
                    for (int k = 0; k < this.borderCount; k++) {
                        if (this.borderCells[k][0] == row && this.borderCells[k][1] == col) {
                            alreadyBorder = true;
                        }
                    }
                    if (!alreadyBorder) {
                        this.borderCells[this.borderCount][0] = row;
                        this.borderCells[this.borderCount][1] = col;
                        this.borderCount++;
                        this.cellState[row][col] = 3;
                    }
                } else {
                    this.regionCells[this.regionCount][0] = row;
                    this.regionCells[this.regionCount][1] = col;
                    this.regionCount++;
                    this.cellState[row][col] = 1;
                }
            }
        }
    }

    private boolean checkGoal() {
        // goals holds one code per level, indexed level - 1. Code 1 passes only when no bubble of
        // value 2 to 6 remains.
        if (this.levelData.goals[this.level - 1] == 1) {
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 6; c++) {
                    if (this.grid[r][c] > 1 && this.grid[r][c] < 7) {
                        return false;
                    }
                }
            }
            return true;
        } else if (this.levelData.goals[this.level - 1] == 2) {
            byte ref = 0;
            for (int r2 = 0; r2 < 6; r2++) {
                for (int c2 = 0; c2 < 6; c2++) {
                    if (this.grid[r2][c2] > 1 && this.grid[r2][c2] < 7) {
                        if (ref == 0) {
                            ref = this.grid[r2][c2];
                        } else if (ref != this.grid[r2][c2]) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } else if (this.levelData.goals[this.level - 1] == 3) {
            // Code 3 fails only when a colored bubble remains while streak is exactly 1; with no
            // colored bubble left, or during a chain of two or more blasts, it passes.
            for (int r3 = 0; r3 < 6; r3++) {
                for (int c3 = 0; c3 < 6; c3++) {
                    if (this.grid[r3][c3] > 1 && this.grid[r3][c3] < 7 && this.streak == 1) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            // Codes above 3 need no colored bubble left and streak equal to the code minus 2; with
            // code 7 the blast that clears the last bubble must be the fifth in a row. The streak
            // test sits inside the loop, so a mismatch fails at the first cell.
            byte r4 = 0;
            while (r4 < 6) {
                byte j = 0;
                while (j < 6) {
                    if (this.grid[r4][j] <= 1 || this.grid[r4][j] >= 7) {
                        if (this.streak != this.levelData.goals[this.level - 1] - 2) {
                            return false;
                        }
                        j++;
                    } else {
                        return false;
                    }
                }
                r4++;
            }
            return true;
        }
    }

    /**
     * Sets grid to a quarter turn of savedGrid: dir 1 turns counter-clockwise, grid[r][c] =
     * saved[c][5 - r], moving the top-right cell to the top-left; dir 2 turns clockwise,
     * grid[r][c] = saved[5 - c][r], moving the bottom-left cell to the top-left. Copying the
     * result back into savedGrid lets a second call build a half turn.
     */
    private void rotateGrid(int dir) {
        for (int r = 0; r < this.levelData.width; r++) {
            for (int c = 0; c < this.levelData.height; c++) {
                if (dir == 1) {
                    this.grid[r][c] = this.savedGrid[c][(this.levelData.width - r) - 1];
                } else if (dir == 2) {
                    this.grid[r][c] = this.savedGrid[(this.levelData.height - c) - 1][r];
                }
            }
        }
        for (int r2 = 0; r2 < this.levelData.height; r2++) {
            System.arraycopy(this.grid[r2], 0, this.savedGrid[r2], 0, this.grid[r2].length);
        }
    }

    /**
     * Only phases INPUT to FALL animate the arrow. spinTick counts 0 to 3, so each arrow frame
     * lasts four calls, and spinFrame wraps from 3 back to 0.
     */
    private void updateSpin(int currentPhase) {
        if (currentPhase >= PHASE_INPUT && currentPhase < PHASE_SETTLE) {
            if (this.spinFrame < 4) {
                if (this.spinTick > 2) {
                    this.spinFrame++;
                    this.spinTick = 0;
                } else {
                    this.spinTick++;
                }
            } else {
                this.spinFrame = 0;
                this.spinTick = 0;
            }
            if (this.spinFrame > 3) {
                this.spinFrame = 0;
            }
        }
    }

    private void drawCredits() {
        drawBackground();
        this.gfx.drawImage(this.menuTitleImages[2], 40, 24, 17);
        this.gfx.setColor(1065872);
        // Shows at most six lines from scrollOffset, spaced fontHeight + 3 and starting three line
        // steps plus 10 pixels down, with anchor 20 (TOP | LEFT); near the end the loop stops at
        // the last line.
        for (int i = 0; i < 6 && this.scrollOffset + i < this.creditLines.length; i++) {
            this.gfx.drawString(this.creditLines[this.scrollOffset + i], 22, 10 + (i * (this.fontHeight + 3)) + ((this.fontHeight + 3) * 3), 20);
        }
    }

    private void drawScores() {
        drawBackground();
        this.gfx.drawImage(this.menuTitleImages[4], 27, 16, 0);
        this.gfx.drawImage(this.menuTitleImages[0], 30, 47, 0);
        this.gfx.drawImage(this.menuTitleImages[1], 111, 46, 0);
        this.gfx.setColor(13564159);
        this.gfx.fillRect(18, 59, 140, 119);
        this.gfx.setColor(3123645);
        this.gfx.drawRect(18, 59, 140, 119);
        // Six rows 19 pixels apart; the row at highlightRow gets the highlighted bar and a
        // different text color. The seventh stored score is not drawn.
        for (int i = 0; i < 6; i++) {
            if (this.highlightRow == i) {
                this.gfx.drawImage(this.listItemImages[1], 21, 63 + (i * 19), 0);
                this.gfx.setColor(16737792);
                // Six ideographic spaces (U+3000) separate the rank from the score.
                this.gfx.drawString(new StringBuffer().append(i + 1).append("\u3000\u3000\u3000\u3000\u3000\u3000").append(this.highScores[i]).toString(), 41, 66 + (i * 19), 20);
            } else {
                this.gfx.drawImage(this.listItemImages[0], 21, 63 + (i * 19), 0);
                this.gfx.setColor(1065872);
                this.gfx.drawString(new StringBuffer().append(i + 1).append("\u3000\u3000\u3000\u3000\u3000\u3000").append(this.highScores[i]).toString(), 41, 66 + (i * 19), 20);
            }
        }
    }

    /**
     * Shared backdrop of the help, credits and score screens: the full background with the logo on
     * top.
     */
    private void drawBackground() {
        this.gfx.drawImage(this.background, 0, 0, 0);
        this.gfx.drawImage(this.logo, 12, 12, 0);
    }

    private void drawHelp() {
        drawBackground();
        this.gfx.drawImage(this.menuTitleImages[3], 40, 24, 17);
        this.gfx.setColor(1065872);
        for (int i = 0; i < 6 && this.scrollOffset + i < this.helpLines.length; i++) {
            this.gfx.drawString(this.helpLines[this.scrollOffset + i], 40, 10 + (i * (this.fontHeight + 3)) + ((this.fontHeight + 3) * 3), 20);
        }
    }

    private void drawLevelNumber() {
        // Example: level 37 gives tens 3 at x 140 and ones 7 at x 157; level 5 has no tens digit,
        // so its single digit is drawn at x 150. Anchor 36 is BOTTOM | LEFT, so y 22 is the bottom
        // edge of the digits.
        this.levelOnes = this.level - ((this.level / this.tenStep) * this.tenStep);
        this.levelTens = this.level / this.tenStep;
        if (this.levelTens == 0) {
            this.gfx.drawImage(this.levelDigits[this.levelOnes], 150, 22, 36);
            return;
        }
        this.gfx.drawImage(this.levelDigits[this.levelTens], 140, 22, 36);
        this.gfx.drawImage(this.levelDigits[this.levelOnes], 157, 22, 36);
    }

    private void drawStateChar() {
        // Goal caption at the bottom: codes above 3 show the required streak, the code minus 2,
        // followed by charImages[3]; codes 1 to 3 show charImages[code - 1], code 1 at its own x
        // position.
        if (this.levelData.goals[this.level - 1] > 3) {
            this.gfx.drawImage(this.scoreDigits[this.levelData.goals[this.level - 1] - 2], 64, 192, 36);
            this.gfx.drawImage(this.charImages[3], 81, 192, 36);
        } else if (this.levelData.goals[this.level - 1] == 1) {
            this.gfx.drawImage(this.charImages[this.levelData.goals[this.level - 1] - 1], 106, 192, 36);
        } else {
            this.gfx.drawImage(this.charImages[this.levelData.goals[this.level - 1] - 1], 78, 192, 36);
        }
    }

    private void drawScoreDigits() {
        int drawX = 3;
        boolean leading = true;
        // Splits score into four decimal digits, ones first. Example: 1200 gives {0, 0, 2, 1} and
        // is drawn as 1, 2, 0, 0; a score of 0 draws only its ones digit.
        this.scoreDigitValues = new int[4];
        this.scoreDigitValues[0] = this.score - ((this.score / this.tenStep) * this.tenStep);
        this.scoreDigitValues[1] = (this.score - ((this.score / 100) * 100)) / 10;
        this.scoreDigitValues[2] = (this.score - ((this.score / 1000) * 1000)) / 100;
        this.scoreDigitValues[3] = this.score / 1000;
        // Draws from the thousands down, starting at x 3; x advances by each drawn digit's own
        // width plus 1, since the digit images differ in width.
        for (int i = 3; i >= 0; i--) {
            if (this.scoreDigitValues[i] != 0) {
                leading = false;
                this.gfx.drawImage(this.scoreDigits[this.scoreDigitValues[i]], drawX, 15, 36);
                drawX += this.scoreDigits[this.scoreDigitValues[i]].getWidth() + 1;
            } else if (!leading || i == 0) {
                // zeros are skipped only while no higher digit has been drawn
                this.gfx.drawImage(this.scoreDigits[this.scoreDigitValues[i]], drawX, 15, 36);
                drawX += this.scoreDigits[this.scoreDigitValues[i]].getWidth() + 1;
            }
        }
    }

    private void drawSoundMenu() {
        this.gfx.drawImage(this.soundImages[0], 38, 72, 0);
        // Only the image pair for the current soundOn value is drawn over the panel.
        if (this.soundOn) {
            this.gfx.drawImage(this.soundImages[1], 51, 80, 0);
            this.gfx.drawImage(this.soundImages[3], 101, 80, 0);
            return;
        }
        this.gfx.drawImage(this.soundImages[2], 53, 82, 0);
        this.gfx.drawImage(this.soundImages[4], 99, 78, 0);
    }

    private void drawIntroFade() {
        this.gfx.setColor(16777215);
        this.gfx.fillRect(0, 0, getWidth(), getHeight());
        // The splash advances its own counter from paint, ten frames per image, about 0.6 s each
        // at the 62 ms tick. At frame 30 the three images are dropped to free memory and the title
        // screen takes over.
        if (this.frame < 10) {
            this.frame++;
            this.gfx.drawImage(this.fadeA, getWidth() >> 1, (getHeight() - this.fadeA.getHeight()) >> 1, 17);
        } else if (this.frame < 20) {
            this.frame++;
            this.gfx.drawImage(this.fadeB, getWidth() >> 1, (getHeight() - this.fadeB.getHeight()) >> 1, 17);
        } else if (this.frame < 30) {
            this.frame++;
            this.gfx.drawImage(this.fadeC, getWidth() >> 1, (getHeight() - this.fadeC.getHeight()) >> 1, 17);
        } else {
            this.frame = 0;
            this.fadeC = null;
            this.fadeB = null;
            this.fadeA = null;
            this.state = STATE_TITLE;
        }
        // Keys pressed during the splash are discarded, so they cannot skip past the title screen,
        // where any key opens the menu.
        this.keyBits = 0;
    }

    private void drawTitleScreen() {
        this.gfx.drawImage(this.mainImage, 0, 0, 0);
    }

    private void drawMainMenu() {
        int leftArrowX;
        int rightArrowX;
        this.gfx.drawImage(this.background, 0, 0, 0);
        // No move is animating: the selected item is drawn raised with its highlighted label
        // between two arrows, the rest plain; items are 31 pixels apart.
        if (this.menuSelection == this.menuAnchor) {
            for (int i = 0; i < 6; i++) {
                if (this.menuSelection == i) {
                    // The arrows step 4 pixels inwards from frame 3, so they bounce once per
                    // seven-tick menu cycle.
                    if (this.frame < 3) {
                        leftArrowX = 32;
                        rightArrowX = 134;
                    } else {
                        leftArrowX = 36;
                        rightArrowX = 130;
                    }
                    this.gfx.drawImage(this.menuIcons[3], leftArrowX, (i * 31) + 21, 20);
                    this.gfx.drawImage(this.menuIcons[4], rightArrowX, (i * 31) + 21, 20);
                    this.gfx.drawImage(this.menuIcons[2], getWidth() >> 1, (i * 31) + 16, 17);
                    this.gfx.drawImage(this.menuItemImages[i + 6], getWidth() >> 1, (i * 31) + 14, 17);
                } else {
                    this.gfx.drawImage(this.menuIcons[1], getWidth() >> 1, (i * 31) + 18, 17);
                    this.gfx.drawImage(this.menuItemImages[i], getWidth() >> 1, (i * 31) + 14, 17);
                }
            }
            return;
        }
        // A move is animating: the newly selected item rises through the in-between backdrop over
        // frames 0 to 3 and takes its highlighted look from frame 4, while the item left behind
        // (menuAnchor) drops back to plain from frame 2.
        for (int i2 = 0; i2 < 6; i2++) {
            if (this.menuSelection == i2) {
                if (this.frame < 3) {
                    leftArrowX = 32;
                    rightArrowX = 134;
                } else {
                    leftArrowX = 36;
                    rightArrowX = 130;
                }
                this.gfx.drawImage(this.menuIcons[3], leftArrowX, (i2 * 31) + 21, 20);
                this.gfx.drawImage(this.menuIcons[4], rightArrowX, (i2 * 31) + 21, 20);
                if (this.frame < 2) {
                    this.gfx.drawImage(this.menuIcons[1], getWidth() >> 1, (i2 * 31) + 18, 17);
                    this.gfx.drawImage(this.menuItemImages[i2], getWidth() >> 1, (i2 * 31) + 14, 17);
                } else if (this.frame < 4) {
                    this.gfx.drawImage(this.menuIcons[0], getWidth() >> 1, (i2 * 31) + 16, 17);
                    this.gfx.drawImage(this.menuItemImages[i2], getWidth() >> 1, (i2 * 31) + 14, 17);
                } else {
                    this.gfx.drawImage(this.menuIcons[2], getWidth() >> 1, (i2 * 31) + 16, 17);
                    this.gfx.drawImage(this.menuItemImages[i2 + 6], getWidth() >> 1, (i2 * 31) + 14, 17);
                }
            } else if (this.menuAnchor == i2) {
                if (this.frame < 2) {
                    this.gfx.drawImage(this.menuIcons[0], getWidth() >> 1, (i2 * 31) + 16, 17);
                    this.gfx.drawImage(this.menuItemImages[i2], getWidth() >> 1, (i2 * 31) + 14, 17);
                } else {
                    this.gfx.drawImage(this.menuIcons[1], getWidth() >> 1, (i2 * 31) + 18, 17);
                    this.gfx.drawImage(this.menuItemImages[i2], getWidth() >> 1, (i2 * 31) + 14, 17);
                }
            } else {
                this.gfx.drawImage(this.menuIcons[1], getWidth() >> 1, (i2 * 31) + 18, 17);
                this.gfx.drawImage(this.menuItemImages[i2], getWidth() >> 1, (i2 * 31) + 14, 17);
            }
        }
    }

    /**
     * Blast-phase board: cells marked 1 holding values 2 to 6 show the bubble under blast frames 0
     * and 1 for ticks 0 to 3, then blast frames 2 and 3 alone for ticks 4 to 7, and nothing from
     * tick 8 until the blast step clears them. Each cell's centre x is 16 + 12 + 24 * col and its
     * bottom y is 25 + 24 * row + 24, so cell (0, 0) anchors at (28, 49) and cell (5, 5) at (148,
     * 169).
     */
    private void drawBoard() {
        this.gfx.drawImage(this.backgroundImages[this.themeIndex], getWidth() >> 1, 22, 17);
        for (int r = 0; r < this.levelData.width; r++) {
            for (int c = 0; c < this.levelData.height; c++) {
                if (this.grid[r][c] > 1 && this.grid[r][c] < 7) {
                    if (this.cellState[r][c] == 1) {
                        if (this.frame < 2) {
                            this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 1], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                            this.gfx.drawImage(this.blastImages[0], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                        } else if (this.frame < 4) {
                            this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 1], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                            this.gfx.drawImage(this.blastImages[1], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                        } else if (this.frame < 6) {
                            this.gfx.drawImage(this.blastImages[2], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                        } else if (this.frame < 8) {
                            this.gfx.drawImage(this.blastImages[3], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                        }
                    } else {
                        this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 1], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                    }
                } else if (this.grid[r][c] == 7) {
                    this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 1], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                } else if (this.grid[r][c] == 1) {
                    this.gfx.drawImage(this.bubbleImages[this.grid[r][c] - 1], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                }
            }
        }
        // On streak goals the current streak digit flashes during the first four ticks of each
        // blast.
        if (this.levelData.goals[this.level - 1] > 3 && this.frame < 4) {
            this.gfx.drawImage(this.scoreDigits[this.streak], 38, 86, 0);
            this.gfx.drawImage(this.charImages[3], 59, 83, 0);
        }
    }

    private void drawGame() {
        // ROTATE lasts one tick and draws no board, so skipping the backdrop keeps the last TURN
        // frame in the offscreen image instead of an empty board.
        if (this.phase != PHASE_ROTATE) {
            this.gfx.drawImage(this.backImage, 0, 0, 0);
        }
        switch (this.phase) {
            case PHASE_NONE:
            case PHASE_INTRO:
                this.gfx.drawImage(this.backgroundImages[0], getWidth() >> 1, 22, 17);
                // Level intro timeline: nothing extra for ticks 0 to 2, then the start graphic
                // shows through a 9-pixel band and then a 35-pixel band, whole from tick 9, and
                // from tick 12 the two figures step through their position tables every three
                // ticks.
                if (this.frame < 3) {
                    break;
                }
                if (this.frame < 6) {
                    this.gfx.setClip(0, 85, getWidth(), 9);
                    this.gfx.drawImage(this.startGraphic, 0, 64, 0);
                    break;
                }
                if (this.frame < 9) {
                    this.gfx.setClip(0, 73, getWidth(), 35);
                    this.gfx.drawImage(this.startGraphic, 0, 64, 0);
                    this.gfx.setClip(0, 0, getWidth(), getHeight());
                    break;
                }
                this.gfx.drawImage(this.startGraphic, 0, 64, 0);
                if (this.frame < 12) {
                    break;
                }
                if (this.frame < 15) {
                    this.gfx.drawImage(this.kaiImage, this.kaiPositions[0][0], this.kaiPositions[0][1], 0);
                    this.gfx.drawImage(this.shiImage, this.shiPositions[0][0], this.shiPositions[0][1], 0);
                } else if (this.frame < 18) {
                    this.gfx.drawImage(this.kaiImage, this.kaiPositions[1][0], this.kaiPositions[1][1], 0);
                    this.gfx.drawImage(this.shiImage, this.shiPositions[1][0], this.shiPositions[1][1], 0);
                } else if (this.frame < 21) {
                    this.gfx.drawImage(this.kaiImage, this.kaiPositions[2][0], this.kaiPositions[2][1], 0);
                    this.gfx.drawImage(this.shiImage, this.shiPositions[2][0], this.shiPositions[2][1], 0);
                } else if (this.frame < 24) {
                    this.gfx.drawImage(this.kaiImage, this.kaiPositions[3][0], this.kaiPositions[3][1], 0);
                    this.gfx.drawImage(this.shiImage, this.shiPositions[3][0], this.shiPositions[3][1], 0);
                } else if (this.frame < 30) {
                    this.gfx.drawImage(this.kaiImage, this.kaiPositions[4][0], this.kaiPositions[4][1], 0);
                    this.gfx.drawImage(this.shiImage, this.shiPositions[4][0], this.shiPositions[4][1], 0);
                }
                break;
            case PHASE_INPUT:
            case PHASE_FALL:
            case PHASE_CHECK:
                drawBoardSimple();
                break;
            case PHASE_TURN:
                // Left and right run the six-tick quarter-turn animation with aimDir as its
                // direction; up and down run the ten-tick half-turn, passing the direction (1 or
                // 2) that rotateGrid will then apply twice.
                if (this.aimDir == DIR_RIGHT || this.aimDir == DIR_LEFT) {
                    drawMarker(this.aimDir, this.frame, 6);
                    drawPieces(this.aimDir, this.frame, 6);
                } else if (this.aimDir == DIR_UP) {
                    drawMarker(1, this.frame);
                    drawPieces(1, this.frame);
                } else if (this.aimDir == DIR_DOWN) {
                    drawMarker(2, this.frame);
                    drawPieces(2, this.frame);
                }
                break;
            case PHASE_SETTLE:
                drawFinalBoard();
                break;
            case PHASE_BLAST:
                drawBoard();
                break;
            case PHASE_PASS:
                this.gfx.drawImage(this.backgroundImages[this.themeIndex], getWidth() >> 1, 22, 17);
                if (this.frame < 4) {
                    this.gfx.drawImage(this.passImages[1], getWidth() >> 1, 11, 17);
                } else if (this.frame < 8) {
                    this.gfx.drawImage(this.passImages[0], getWidth() >> 1, 9, 17);
                } else if (this.frame < 12) {
                    this.gfx.drawImage(this.passImages[1], getWidth() >> 1, 11, 17);
                } else if (this.frame < 16) {
                    this.gfx.drawImage(this.passImages[0], getWidth() >> 1, 9, 17);
                } else {
                    this.gfx.drawImage(this.passImages[1], getWidth() >> 1, 11, 17);
                }
                break;
            default:
                break;
        }
        // Controls overlay for phases INPUT through BLAST: a static button on each side except the
        // aimed one, which shows the spinning arrow instead, using rotateFrames 4 to 7 for left
        // and up and 0 to 3 for right and down.
        if (this.phase >= PHASE_INPUT && this.phase < PHASE_PASS) {
            if (this.aimDir != DIR_LEFT) {
                this.gfx.drawImage(this.rotateButtons[0], 5, 90, 0);
            }
            if (this.aimDir != DIR_UP) {
                this.gfx.drawImage(this.rotateButtons[0], 81, 14, 0);
            }
            if (this.aimDir != DIR_RIGHT) {
                this.gfx.drawImage(this.rotateButtons[1], 157, 90, 0);
            }
            if (this.aimDir != DIR_DOWN) {
                this.gfx.drawImage(this.rotateButtons[1], 81, 166, 0);
            }
            switch (this.aimDir) {
                case DIR_LEFT:
                    this.gfx.drawImage(this.rotateFrames[this.spinFrame + 4], 2, 84, 0);
                    break;
                case DIR_RIGHT:
                    this.gfx.drawImage(this.rotateFrames[this.spinFrame], 146, 84, 0);
                    break;
                case DIR_UP:
                    this.gfx.drawImage(this.rotateFrames[this.spinFrame + 4], 74, 11, 0);
                    break;
                case DIR_DOWN:
                    this.gfx.drawImage(this.rotateFrames[this.spinFrame], 74, 154, 0);
                    break;
                default:
                    break;
            }
            // arrowImages[0] marks a quarter turn (left or right), arrowImages[1] a half turn.
            if (this.aimDir != DIR_LEFT && this.aimDir != DIR_RIGHT) {
                this.gfx.drawImage(this.arrowImages[1], 22, 180, 0);
            } else {
                this.gfx.drawImage(this.arrowImages[0], 22, 180, 0);
            }
            drawScoreDigits();
            drawLevelNumber();
            drawStateChar();
        }
        // Drawn in every phase, including the level intro and the pass screen.
        this.gfx.drawImage(this.retryImage, 122, 192, 0);
    }

    private void drawBoardSimple() {
        this.gfx.drawImage(this.backgroundImages[this.themeIndex], getWidth() >> 1, 22, 17);
        for (int r = 0; r < this.levelData.width; r++) {
            for (int c = 0; c < this.levelData.height; c++) {
                // Any value above 1, including 7, uses its still image (v - 2) * 4 + 1; empty
                // cells draw nothing.
                if (this.grid[r][c] > 1) {
                    this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 1], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                } else if (this.grid[r][c] == 1) {
                    this.gfx.drawImage(this.bubbleImages[this.grid[r][c] - 1], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                }
            }
        }
    }

    /**
     * Quarter-turn frame: each non-empty cell is drawn at a precomputed position from
     * levelData.rotationPositions instead of its grid slot. The first half of count steps uses
     * table 0 for dir 2 or table 2 for dir 1, the second half table 1 or 3; with count 6 that is
     * steps 0 to 2 and 3 to 5. Images are drawn 12 pixels below the stored y with anchor HCENTER |
     * BOTTOM.
     */
    private void drawPieces(int dir, int step, int count) {
        for (int r = 0; r < this.levelData.width; r++) {
            for (int c = 0; c < this.levelData.height; c++) {
                if (this.grid[r][c] > 0) {
                    if (dir == 2) {
                        if (step < (count >> 1)) {
                            this.animX = this.levelData.rotationPositions[0][r][c][0];
                            this.animY = this.levelData.rotationPositions[0][r][c][1];
                        } else if (step < count) {
                            this.animX = this.levelData.rotationPositions[1][r][c][0];
                            this.animY = this.levelData.rotationPositions[1][r][c][1];
                        }
                    } else if (dir == 1) {
                        if (step < (count >> 1)) {
                            this.animX = this.levelData.rotationPositions[2][r][c][0];
                            this.animY = this.levelData.rotationPositions[2][r][c][1];
                        } else if (step < count) {
                            this.animX = this.levelData.rotationPositions[3][r][c][0];
                            this.animY = this.levelData.rotationPositions[3][r][c][1];
                        }
                    }
                    if (this.grid[r][c] > 1) {
                        this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 1], this.animX, this.animY + 12, 33);
                    } else if (this.grid[r][c] == 1) {
                        this.gfx.drawImage(this.bubbleImages[this.grid[r][c] - 1], this.animX, this.animY + 12, 33);
                    }
                }
            }
        }
    }

    /**
     * Half-turn frame over ten steps, two per table: dir 2 walks tables 0, 1, 4, 6 and 8, dir 1
     * walks 2, 3, 5, 7 and 9. A step of 10 or more keeps the position last stored in pieceX and
     * pieceY.
     */
    private void drawPieces(int dir, int step) {
        for (int r = 0; r < this.levelData.width; r++) {
            for (int c = 0; c < this.levelData.height; c++) {
                if (this.grid[r][c] > 0) {
                    if (dir == 2) {
                        if (step < 2) {
                            this.pieceX = this.levelData.rotationPositions[0][r][c][0];
                            this.pieceY = this.levelData.rotationPositions[0][r][c][1];
                        } else if (step < 4) {
                            this.pieceX = this.levelData.rotationPositions[1][r][c][0];
                            this.pieceY = this.levelData.rotationPositions[1][r][c][1];
                        } else if (step < 6) {
                            this.pieceX = this.levelData.rotationPositions[4][r][c][0];
                            this.pieceY = this.levelData.rotationPositions[4][r][c][1];
                        } else if (step < 8) {
                            this.pieceX = this.levelData.rotationPositions[6][r][c][0];
                            this.pieceY = this.levelData.rotationPositions[6][r][c][1];
                        } else if (step < 10) {
                            this.pieceX = this.levelData.rotationPositions[8][r][c][0];
                            this.pieceY = this.levelData.rotationPositions[8][r][c][1];
                        }
                    } else if (dir == 1) {
                        if (step < 2) {
                            this.pieceX = this.levelData.rotationPositions[2][r][c][0];
                            this.pieceY = this.levelData.rotationPositions[2][r][c][1];
                        } else if (step < 4) {
                            this.pieceX = this.levelData.rotationPositions[3][r][c][0];
                            this.pieceY = this.levelData.rotationPositions[3][r][c][1];
                        } else if (step < 6) {
                            this.pieceX = this.levelData.rotationPositions[5][r][c][0];
                            this.pieceY = this.levelData.rotationPositions[5][r][c][1];
                        } else if (step < 8) {
                            this.pieceX = this.levelData.rotationPositions[7][r][c][0];
                            this.pieceY = this.levelData.rotationPositions[7][r][c][1];
                        } else if (step < 10) {
                            this.pieceX = this.levelData.rotationPositions[9][r][c][0];
                            this.pieceY = this.levelData.rotationPositions[9][r][c][1];
                        }
                    }
                    if (this.grid[r][c] > 1) {
                        this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 1], this.pieceX, this.pieceY + 12, 33);
                    } else if (this.grid[r][c] == 1) {
                        this.gfx.drawImage(this.bubbleImages[this.grid[r][c] - 1], this.pieceX, this.pieceY + 12, 33);
                    }
                }
            }
        }
    }

    /**
     * Settle-phase board: colored bubbles play images +2, +3 and +4 of their block for ticks 0 to
     * 8, three ticks each, then return to the still +1 image; values 1 and 7 stay still. Example:
     * value 4 shows indices 10, 11 and 12, then 9.
     */
    private void drawFinalBoard() {
        this.gfx.drawImage(this.backgroundImages[this.themeIndex], getWidth() >> 1, 22, 17);
        for (int r = 0; r < this.levelData.width; r++) {
            for (int c = 0; c < this.levelData.height; c++) {
                if (this.grid[r][c] == 1) {
                    this.gfx.drawImage(this.bubbleImages[this.grid[r][c] - 1], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                } else if (this.grid[r][c] == 7) {
                    this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 1], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                } else if (this.grid[r][c] > 1) {
                    if (this.frame < 3) {
                        this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 2], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                    } else if (this.frame < 6) {
                        this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 3], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                    } else if (this.frame < 9) {
                        this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 4], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                    } else {
                        this.gfx.drawImage(this.bubbleImages[((this.grid[r][c] - 2) * 4) + 1], 16 + (this.cellWidth >> 1) + (this.cellWidth * c), 25 + (this.cellHeight * r) + this.cellHeight, 33);
                    }
                }
            }
        }
    }

    /**
     * Quarter-turn indicator above the board: the first and second halves of the steps show
     * different indicatorImages, chosen by direction and by the current theme; themeIndex only
     * flips after the animation, so both halves are chosen against the starting theme.
     */
    private void drawMarker(int dir, int step, int count) {
        if (step < (count >> 1)) {
            if (dir == 2) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[0], getWidth() >> 1, 7, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[2], getWidth() >> 1, 7, 17);
                }
            } else if (dir == 1) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[3], getWidth() >> 1, -3, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[1], getWidth() >> 1, -3, 17);
                }
            }
        } else if (step < count) {
            if (dir == 2) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[1], getWidth() >> 1, -3, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[3], getWidth() >> 1, -3, 17);
                }
            } else if (dir == 1) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[2], getWidth() >> 1, 7, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[0], getWidth() >> 1, 7, 17);
                }
            }
        }
    }

    /**
     * Half-turn indicator over ten steps, two steps per image; at steps 4 and 5 the other theme's
     * board background is drawn in place of an indicator.
     */
    private void drawMarker(int dir, int step) {
        if (step < 2) {
            if (dir == 2) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[0], getWidth() >> 1, 7, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[2], getWidth() >> 1, 7, 17);
                }
            } else if (dir == 1) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[3], getWidth() >> 1, -3, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[1], getWidth() >> 1, -3, 17);
                }
            }
        } else if (step < 4) {
            if (dir == 2) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[1], getWidth() >> 1, -3, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[3], getWidth() >> 1, -3, 17);
                }
            } else if (dir == 1) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[2], getWidth() >> 1, 7, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[0], getWidth() >> 1, 7, 17);
                }
            }
        } else if (step < 6) {
            if (this.themeIndex == 0) {
                this.gfx.drawImage(this.backgroundImages[1], getWidth() >> 1, 22, 17);
            } else if (this.themeIndex == 1) {
                this.gfx.drawImage(this.backgroundImages[0], getWidth() >> 1, 22, 17);
            }
        } else if (step < 8) {
            if (dir == 2) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[0], getWidth() >> 1, 7, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[2], getWidth() >> 1, 7, 17);
                }
            } else if (dir == 1) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[1], getWidth() >> 1, -3, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[3], getWidth() >> 1, -3, 17);
                }
            }
        } else if (step < 10) {
            if (dir == 2) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[1], getWidth() >> 1, -3, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[3], getWidth() >> 1, -3, 17);
                }
            } else if (dir == 1) {
                if (this.themeIndex == 0) {
                    this.gfx.drawImage(this.indicatorImages[0], getWidth() >> 1, 7, 17);
                } else if (this.themeIndex == 1) {
                    this.gfx.drawImage(this.indicatorImages[2], getWidth() >> 1, 7, 17);
                }
            }
        }
    }

    private void drawFadeIn() {
        this.gfx.setColor(16777215);
        this.gfx.fillRect(0, 0, getWidth(), getHeight());
        // Exit sequence: shows the splash image for ten paint calls, then saves the scores and
        // sound setting, stops the music and sets exitRequested, which run checks after its next
        // update.
        if (this.frame < 10) {
            this.frame++;
            this.gfx.drawImage(this.fadeC, getWidth() >> 1, (getHeight() - this.fadeC.getHeight()) >> 1, 17);
            return;
        }
        saveScores();
        stopMusic();
        this.exitRequested = true;
    }

    final int randomBetween(int low, int high) {
        // The result lies between the bounds, including the smaller and excluding the larger, in
        // either argument order; randomBetween(3, 7) gives abs(r % 4) + 3, so 3 to 6. The bounds
        // must differ, since a modulus by zero throws ArithmeticException.
        int r = this.random.nextInt();
        return low < high ? Math.abs(r % (high - low)) + low : Math.abs(r % (low - high)) + high;
    }

    final int randomInt(int bound) {
        // The unsigned shift clears the sign bit, so the remainder falls in 0 to bound - 1, for
        // example 0 to 5 for a bound of 6; a bound of zero or less returns 0.
        return bound <= 0 ? 0 : (this.random.nextInt() >>> 1) % bound;
    }

    protected void hideNotify() {
        // Only a running game is paused. The player is stopped without rewinding, so resuming from
        // STATE_PAUSED continues the tune where it stopped.
        if (this.state == STATE_PLAY) {
            try {
                this.player.stop();
            } catch (MediaException e) {
            }
            this.state = STATE_PAUSED;
        }
    }

    private void loadImages() {
        try {
            // Sprites are cut from sheets with Image.createImage(sheet, x, y, w, h, 0) using the
            // rect tables above, and each sheet reference is dropped once cut. Any failure is only
            // printed, leaving the images loaded so far and the remaining fields null.
            this.fadeA = Image.createImage("/cp.png");
            this.fadeB = Image.createImage("/cp.png");
            this.fadeC = Image.createImage("/cp.png");
            this.mainImage = Image.createImage("/main.png");
            this.pauseImage = Image.createImage("/pause.png");
            this.backImage = Image.createImage("/back0.png");
            this.retryImage = Image.createImage("/retry.png");
            this.startGraphic = Image.createImage("/startG.png");
            this.kaiImage = Image.createImage("/kai.png");
            this.shiImage = Image.createImage("/shi.png");
            this.passImages = new Image[2];
            this.passImages[0] = Image.createImage("/pass0.png");
            this.passImages[1] = Image.createImage("/pass1.png");
            this.backgroundImages = new Image[2];
            this.backgroundImages[0] = Image.createImage("/blebBack0.png");
            this.backgroundImages[1] = Image.createImage("/blebBack1.png");
            Image mainMenuSheet = Image.createImage("/menu.png");
            this.menuItemImages = new Image[12];
            for (int i = 0; i < 12; i++) {
                this.menuItemImages[i] = Image.createImage(mainMenuSheet, this.menuRects[i][0], this.menuRects[i][1], this.menuRects[i][2], this.menuRects[i][3], 0);
            }
            this.menuIcons = new Image[5];
            for (int i2 = 0; i2 < 5; i2++) {
                this.menuIcons[i2] = Image.createImage(mainMenuSheet, this.menuIconRects[i2][0], this.menuIconRects[i2][1], this.menuIconRects[i2][2], this.menuIconRects[i2][3], 0);
            }
            mainMenuSheet = null;
            Image mainTitleSheet = Image.createImage("/menuTit.png");
            this.logo = Image.createImage(mainTitleSheet, 0, 0, 152, 183, 0);
            this.menuTitleImages = new Image[5];
            for (int i3 = 0; i3 < 5; i3++) {
                this.menuTitleImages[i3] = Image.createImage(mainTitleSheet, this.menuTitleRects[i3][0], this.menuTitleRects[i3][1], this.menuTitleRects[i3][2], this.menuTitleRects[i3][3], 0);
            }
            mainTitleSheet = null;
            this.soundImages = new Image[5];
            Image soundSheet = Image.createImage("/sound.png");
            for (int i4 = 0; i4 < 5; i4++) {
                this.soundImages[i4] = Image.createImage(soundSheet, this.soundRects[i4][0], this.soundRects[i4][1], this.soundRects[i4][2], this.soundRects[i4][3], 0);
            }
            soundSheet = null;
            Image scoreListSheet = Image.createImage("/arrBack.png");
            this.listItemImages = new Image[2];
            this.listItemImages[0] = Image.createImage(scoreListSheet, 0, 0, 134, 16, 0);
            this.listItemImages[1] = Image.createImage(scoreListSheet, 0, 17, 134, 16, 0);
            scoreListSheet = null;
            this.levelDigits = new Image[10];
            this.scoreDigits = new Image[10];
            Image digitSheet = Image.createImage("/data.png");
            for (int i5 = 0; i5 < 10; i5++) {
                this.levelDigits[i5] = Image.createImage(digitSheet, this.levelDigitRects[i5][0], this.levelDigitRects[i5][1], this.levelDigitRects[i5][2], this.levelDigitRects[i5][3], 0);
                this.scoreDigits[i5] = Image.createImage(digitSheet, this.scoreDigitRects[i5][0], this.scoreDigitRects[i5][1], this.scoreDigitRects[i5][2], this.scoreDigitRects[i5][3], 0);
            }
            digitSheet = null;
            Image charSheet = Image.createImage("/stateChar.png");
            this.charImages = new Image[4];
            for (int i6 = 0; i6 < 4; i6++) {
                this.charImages[i6] = Image.createImage(charSheet, this.charRects[i6][0], this.charRects[i6][1], this.charRects[i6][2], this.charRects[i6][3], 0);
            }
            charSheet = null;
            Image blastSheet = Image.createImage("/blast.png");
            this.blastImages = new Image[4];
            for (int i7 = 0; i7 < 4; i7++) {
                this.blastImages[i7] = Image.createImage(blastSheet, this.blastRects[i7][0], this.blastRects[i7][1], this.blastRects[i7][2], this.blastRects[i7][3], 0);
            }
            blastSheet = null;
            this.background = Image.createImage("/background.png");
            Image bubbleSheet = Image.createImage("/colorEgg.png");
            this.bubbleImages = new Image[this.bubbleCount];
            for (int i8 = 0; i8 < this.bubbleCount; i8++) {
                this.bubbleImages[i8] = Image.createImage(bubbleSheet, this.bubbleRects[i8][0], this.bubbleRects[i8][1], this.bubbleRects[i8][2], this.bubbleRects[i8][3], 0);
            }
            bubbleSheet = null;
            this.indicatorImages = new Image[4];
            for (int i9 = 0; i9 < 4; i9++) {
                this.indicatorImages[i9] = Image.createImage(new StringBuffer().append("/circ").append(i9).append(".png").toString());
            }
            this.rotateButtons = new Image[2];
            Image buttonSheet = Image.createImage("/circF.png");
            // /circF.png is split into halves: the left half is drawn for the left and top
            // buttons, the right half for the right and bottom ones.
            this.rotateButtons[0] = Image.createImage(buttonSheet, 0, 0, buttonSheet.getWidth() >> 1, buttonSheet.getHeight(), 0);
            this.rotateButtons[1] = Image.createImage(buttonSheet, buttonSheet.getWidth() >> 1, 0, buttonSheet.getWidth() >> 1, buttonSheet.getHeight(), 0);
            buttonSheet = null;
            this.rotateFrames = new Image[8];
            Image arrowSheet = Image.createImage("/circF1.png");
            for (int i10 = 0; i10 < 8; i10++) {
                // /circF1.png holds eight equal-width frames side by side; frame i starts at i
                // times one eighth of the sheet width.
                this.rotateFrames[i10] = Image.createImage(arrowSheet, i10 * (arrowSheet.getWidth() / 8), 0, arrowSheet.getWidth() / 8, arrowSheet.getHeight(), 0);
            }
            arrowSheet = null;
            this.arrowImages = new Image[2];
            Image directionSheet = Image.createImage("/angle.png");
            // /angle.png: the first 32 pixels are the quarter-turn marker, the next 39 the
            // half-turn marker.
            this.arrowImages[0] = Image.createImage(directionSheet, 0, 0, 32, directionSheet.getHeight(), 0);
            this.arrowImages[1] = Image.createImage(directionSheet, 32, 0, 39, directionSheet.getHeight(), 0);
            directionSheet = null;
            System.gc();
        } catch (Exception imageException) {
            imageException.printStackTrace();
        }
    }

    public void loadMusic() {
        InputStream inputStream = null;
        try {
            inputStream = getClass().getResourceAsStream("/2.mid");
            // The player loops without end (loop count -1) and is only started by playMusic; a
            // failure is printed, and if createPlayer failed, player stays null.
            this.player = Manager.createPlayer(inputStream, "audio/midi");
            this.player.prefetch();
            this.player.realize();
            this.player.setLoopCount(-1);
        } catch (Exception audioException) {
            audioException.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    private boolean hasRemovable() {
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                // True as soon as any bubble of value 2 to 6 sits in a region marked 1 by the last
                // initRegion.
                if (this.cellState[r][c] == 1 && this.grid[r][c] > 1 && this.grid[r][c] < 7) {
                    return true;
                }
            }
        }
        return false;
    }

    protected synchronized void keyPressed(int keyCode) {
        int gameAction = 0;
        // Key code -6 and keypad '5' share BIT_18, so either acts as confirm through MASK_18_30.
        if (keyCode == -6) {
            this.keyBits |= BIT_18;
        } else if (keyCode == -7) {
            this.keyBits |= BIT_9;
        } else if (keyCode - 35 >= 0 && keyCode - 57 <= 0) {
            this.keyBits |= 1 << (keyCode - 35);
            this.keyHeld |= 1 << (keyCode - 35);
        } else if (keyCode != 0 && (gameAction = getGameAction(keyCode)) - 1 >= 0 && gameAction - 8 <= 0) {
            this.keyBits |= 1 << (gameAction + 22);
            this.keyHeld |= 1 << (gameAction + 22);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int gameAction = 0;
        // Releasing -6 or -7 clears its bit in keyBits, so those two keys only register if still
        // held when updateState runs; keypad and game-action presses stay in keyBits until
        // updateState clears them, and release only updates keyHeld.
        if (keyCode == -6) {
            this.keyBits &= ~BIT_18;
        } else if (keyCode == -7) {
            this.keyBits &= ~BIT_9;
        } else if (keyCode - 35 >= 0 && keyCode - 57 <= 0) {
            this.keyHeld &= ~(1 << (keyCode - 35));
        } else if (keyCode != 0 && (gameAction = getGameAction(keyCode)) - 1 >= 0 && gameAction - 8 <= 0) {
            this.keyHeld &= ~(1 << (gameAction + 22));
        }
    }

    private void loadLevel(int levelNum) {
        // Levels are 1-based: level n reads levelData.levels[n - 1]. grid and savedGrid get
        // separate copies, so play never changes the level data and both start identical for
        // rotateGrid.
        this.grid = null;
        this.savedGrid = null;
        this.grid = new byte[this.levelData.height][this.levelData.width];
        this.savedGrid = new byte[this.levelData.height][this.levelData.width];
        for (int r = 0; r < this.levelData.height; r++) {
            System.arraycopy(this.levelData.levels[levelNum - 1][r], 0, this.grid[r], 0, this.levelData.levels[levelNum - 1][r].length);
            System.arraycopy(this.levelData.levels[levelNum - 1][r], 0, this.savedGrid[r], 0, this.levelData.levels[levelNum - 1][r].length);
        }
    }

    protected void paint(Graphics g) {
        // The clip is reset every frame because the level intro narrows it. If drawing throws, the
        // exception is printed and this frame is not copied to the screen.
        this.gfx.setClip(0, 0, getWidth(), getHeight());
        try {
            switch (this.state) {
                case STATE_INTRO:
                    drawIntroFade();
                    break;
                case STATE_MENU:
                    drawMainMenu();
                    break;
                case STATE_PLAY:
                    drawGame();
                    break;
                case STATE_SOUND:
                    drawSoundMenu();
                    break;
                case STATE_HELP:
                    drawHelp();
                    break;
                case STATE_CREDITS:
                    drawCredits();
                    break;
                case STATE_SCORES:
                    drawScores();
                    break;
                case STATE_PAUSED:
                    this.gfx.drawImage(this.pauseImage, getWidth() >> 1, getHeight() >> 1, 17);
                    break;
                case STATE_FADE:
                    drawFadeIn();
                    break;
                case STATE_TITLE:
                    drawTitleScreen();
                    break;
                default:
                    break;
            }
            g.drawImage(this.offscreenImage, 0, 0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private synchronized void updateState() {
        switch (this.state) {
            case STATE_MENU:
                // Menu ticks cycle frame 0 to 6; at the end of each cycle a pending move
                // completes, the new item becomes the anchor, and moves are accepted again.
                this.frame++;
                if (this.frame > 6) {
                    if (!this.selectReady) {
                        this.selectReady = true;
                        this.menuAnchor = this.menuSelection;
                    }
                    this.frame = 0;
                }
                if ((this.keyBits & MASK_18_30) != 0) {
                    // Confirm only chooses the next state; STATE_START runs startGame on the
                    // following tick.
                    switch (this.menuSelection) {
                        case MENU_START:
                            this.state = STATE_START;
                            break;
                        case MENU_SOUND:
                            this.state = STATE_SOUND;
                            break;
                        case MENU_SCORES:
                            // The last game's nonzero score is ranked before the table is shown.
                            if (this.score != 0) {
                                recordScore();
                            }
                            this.state = STATE_SCORES;
                            break;
                        case MENU_HELP:
                            this.state = STATE_HELP;
                            break;
                        case MENU_CREDITS:
                            this.state = STATE_CREDITS;
                            break;
                        case MENU_EXIT:
                            try {
                                // drawIntroFade dropped fadeC after the splash, so the exit fade
                                // needs it loaded again.
                                this.fadeC = null;
                                this.fadeC = Image.createImage("/cp.png");
                            } catch (Exception ex) {
                            }
                            this.state = STATE_FADE;
                            break;
                        default:
                            break;
                    }
                    this.keyBits &= ~MASK_18_30;
                } else if ((this.keyBits & MASK_15_23) != 0) {
                    // Moves are ignored while the previous move animates; the selection stays
                    // within 0 to MENU_EXIT.
                    if (this.selectReady) {
                        if (this.menuSelection > 0) {
                            this.menuSelection--;
                        } else {
                            this.menuSelection = 0;
                        }
                        this.frame = 0;
                        this.selectReady = false;
                    }
                    this.keyBits &= ~MASK_15_23;
                } else if ((this.keyBits & MASK_21_28) != 0) {
                    if (this.selectReady) {
                        if (this.menuSelection < MENU_EXIT) {
                            this.menuSelection++;
                        } else {
                            this.menuSelection = MENU_EXIT;
                        }
                        this.frame = 0;
                        this.selectReady = false;
                    }
                    this.keyBits &= ~MASK_21_28;
                }
                // All other pressed bits are discarded, so each tick acts on at most one key and
                // presses do not queue.
                this.keyBits = 0;
                break;
            case STATE_START:
                startGame();
                break;
            case STATE_PLAY:
                updateGame();
                break;
            case STATE_SOUND:
                // The -7 key returns to the menu; left turns sound on and right turns it off. The
                // setting only reaches the record store when the exit fade calls saveScores.
                if ((this.keyBits & BIT_9) != 0) {
                    this.state = STATE_MENU;
                    this.keyBits &= ~BIT_9;
                } else if ((this.keyBits & MASK_17_24) != 0) {
                    this.soundOn = true;
                    this.keyBits &= ~MASK_15_23;
                } else if ((this.keyBits & MASK_19_27) != 0) {
                    this.soundOn = false;
                    this.keyBits &= ~MASK_21_28;
                }
                this.keyBits = 0;
                break;
            case STATE_HELP:
                if ((this.keyBits & BIT_9) != 0) {
                    this.state = STATE_MENU;
                    this.scrollOffset = 0;
                    this.keyBits &= ~BIT_9;
                } else if ((this.keyBits & MASK_15_23) != 0) {
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                    this.keyBits &= ~MASK_15_23;
                } else if ((this.keyBits & MASK_21_28) != 0) {
                    if (this.scrollOffset <= this.helpLines.length - 6) {
                        this.scrollOffset++;
                    }
                    this.keyBits &= ~MASK_21_28;
                }
                this.keyBits = 0;
                break;
            case STATE_CREDITS:
                if ((this.keyBits & BIT_9) != 0) {
                    this.state = STATE_MENU;
                    this.scrollOffset = 0;
                    this.keyBits &= ~BIT_9;
                } else if ((this.keyBits & MASK_15_23) != 0) {
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                    this.keyBits &= ~MASK_15_23;
                } else if ((this.keyBits & MASK_21_28) != 0) {
                    // With seven credit lines the offset can reach 2, showing the last five lines.
                    if (this.scrollOffset <= this.creditLines.length - 6) {
                        this.scrollOffset++;
                    }
                    this.keyBits &= ~MASK_21_28;
                }
                this.keyBits = 0;
                break;
            case STATE_SCORES:
                if ((this.keyBits & BIT_9) != 0) {
                    this.state = STATE_MENU;
                    this.keyBits &= ~BIT_9;
                }
                this.keyBits = 0;
                break;
            case STATE_PAUSED:
                // The -7 key resumes play and restarts the music.
                if ((this.keyBits & BIT_9) != 0) {
                    playMusic();
                    this.state = STATE_PLAY;
                    this.keyBits &= ~BIT_9;
                }
                this.keyBits = 0;
                break;
            case STATE_TITLE:
                // Any key leaves the title screen.
                if (this.keyBits != 0) {
                    this.state = STATE_MENU;
                }
                this.keyBits = 0;
                break;
            default:
                break;
        }
    }

    private void finishStage() {
        // Rebuilds the region marks for the settled board. A blast straight after another blast
        // counts as a chain and adds to streak; a blast after player input starts a new streak of
        // 1.
        initRegion();
        if (hasRemovable()) {
            if (this.lastPhase == PHASE_BLAST) {
                this.streak++;
            } else {
                this.streak = 1;
            }
            this.frame = 0;
            this.phase = PHASE_BLAST;
            this.lastPhase = this.phase;
            return;
        }
        this.phase = PHASE_INPUT;
        this.lastPhase = this.phase;
    }

    private void startGame() {
        // A new game starts at level 1 with score 0, the first theme and the aim on the left;
        // streak and grid are set when the intro ends.
        this.level = 1;
        this.score = 0;
        this.themeIndex = 0;
        this.frame = 0;
        this.aimDir = DIR_LEFT;
        this.phase = PHASE_INTRO;
        this.state = STATE_PLAY;
    }

    private void updateGame() {
        // playMusic runs every play tick; starting a player that is already started has no effect,
        // and a sound-off setting skips it.
        playMusic();
        switch (this.phase) {
            case PHASE_INTRO:
                this.frame++;
                // The intro runs 34 ticks, frame 0 to 33, about 2.1 s; then the level loads and
                // the streak resets.
                if (this.frame > 33) {
                    this.frame = 0;
                    loadLevel(this.level);
                    this.streak = 0;
                    this.phase = PHASE_INPUT;
                }
                break;
            case PHASE_INPUT:
                // Only the first matching key is handled per tick, checked in this order: '1'
                // restarts the level, -7 leaves, confirm starts the turn, then aim up, down, left
                // and right, and '3' skips a level.
                if ((this.keyBits & BIT_14) != 0) {
                    this.streak = 0;
                    loadLevel(this.level);
                    this.keyBits &= ~BIT_18;
                } else if ((this.keyBits & BIT_9) != 0) {
                    // Leaving stops the music; a nonzero score is ranked and the score table
                    // shown, otherwise the menu returns.
                    stopMusic();
                    if (this.score != 0) {
                        recordScore();
                        this.state = STATE_SCORES;
                    } else {
                        this.state = STATE_MENU;
                    }
                    this.keyBits &= ~BIT_9;
                } else if ((this.keyBits & MASK_18_30) != 0) {
                    // frame is 0 here because both ways into INPUT, the intro end and the check
                    // after settling, leave it at 0, so the turn animation starts at its first
                    // step.
                    this.phase = PHASE_TURN;
                    this.keyBits &= ~MASK_18_30;
                } else if ((this.keyBits & MASK_15_23) != 0) {
                    this.aimDir = DIR_UP;
                    this.keyBits &= ~MASK_15_23;
                } else if ((this.keyBits & MASK_21_28) != 0) {
                    this.aimDir = DIR_DOWN;
                    this.keyBits &= ~MASK_21_28;
                } else if ((this.keyBits & MASK_17_24) != 0) {
                    this.aimDir = DIR_LEFT;
                    this.keyBits &= ~MASK_17_24;
                } else if ((this.keyBits & MASK_19_27) != 0) {
                    this.aimDir = DIR_RIGHT;
                    this.keyBits &= ~MASK_19_27;
                } else if ((this.keyBits & BIT_16) != 0) {
                    if (this.level < 50) {
                        this.level++;
                        this.streak = 0;
                        loadLevel(this.level);
                    }
                    this.keyBits &= ~BIT_16;
                }
                this.keyBits = 0;
                break;
            case PHASE_TURN:
                this.frame++;
                if (this.aimDir == DIR_RIGHT || this.aimDir == DIR_LEFT) {
                    // Quarter turns animate for six ticks and flip the board theme; half turns
                    // animate for ten ticks and keep it.
                    if (this.frame >= 6) {
                        if (this.themeIndex == 0) {
                            this.themeIndex = 1;
                        } else {
                            this.themeIndex = 0;
                        }
                        this.frame = 0;
                        this.phase = PHASE_ROTATE;
                    }
                } else if ((this.aimDir == DIR_UP || this.aimDir == DIR_DOWN) && this.frame >= 10) {
                    this.frame = 0;
                    this.phase = PHASE_ROTATE;
                }
                break;
            case PHASE_ROTATE:
                // A half turn is two quarter turns in one direction; up turns counter-clockwise
                // and down clockwise, and both reach the same board.
                if (this.aimDir == DIR_UP) {
                    rotateGrid(1);
                    rotateGrid(1);
                } else if (this.aimDir == DIR_DOWN) {
                    rotateGrid(2);
                    rotateGrid(2);
                } else {
                    rotateGrid(this.aimDir);
                }
                this.phase = PHASE_FALL;
                this.frame = 0;
                break;
            case PHASE_FALL:
                this.frame++;
                if (this.frame > 3) {
                    // Gravity pass, repeated each tick from the fourth tick on until nothing
                    // moves: rows are scanned top to bottom and any value above 1 moves into an
                    // empty cell below it. A moved bubble is checked again on the next row, so it
                    // can drop several rows in one pass, while a bubble above it waits for the
                    // next pass; value 1 never moves and stops bubbles above it.
                    this.moved = false;
                    for (int i = 0; i < this.levelData.width - 1; i++) {
                        for (int j = 0; j < this.levelData.height; j++) {
                            if (this.grid[i][j] > 1 && this.grid[i + 1][j] == 0) {
                                this.grid[i + 1][j] = this.grid[i][j];
                                this.grid[i][j] = 0;
                                this.moved = true;
                            }
                        }
                    }
                    if (!this.moved) {
                        this.frame = 0;
                        this.phase = PHASE_SETTLE;
                    }
                }
                break;
            case PHASE_SETTLE:
                this.frame++;
                if (this.frame > 9) {
                    // After ten settle ticks the board is stable, so savedGrid takes this layout
                    // as the base for the next rotation.
                    for (int i2 = 0; i2 < this.levelData.height; i2++) {
                        System.arraycopy(this.grid[i2], 0, this.savedGrid[i2], 0, this.grid[i2].length);
                    }
                    this.frame = 0;
                    this.phase = PHASE_CHECK;
                }
                break;
            case PHASE_CHECK:
                finishStage();
                break;
            case PHASE_BLAST:
                this.frame++;
                // The blast lasts 11 ticks; then the marked bubbles are removed and the goal is
                // checked before anything falls. If it is not met, the fall and settle that follow
                // lead to another check, which may blast again as a chain.
                if (this.frame > 10) {
                    for (int r = 0; r < 6; r++) {
                        for (int c = 0; c < 6; c++) {
                            if (this.cellState[r][c] == 1 && this.grid[r][c] > 1 && this.grid[r][c] < 7) {
                                this.grid[r][c] = 0;
                            }
                        }
                    }
                    this.frame = 0;
                    if (checkGoal()) {
                        this.phase = PHASE_PASS;
                    } else {
                        this.phase = PHASE_FALL;
                    }
                }
                break;
            case PHASE_PASS:
                this.frame++;
                // Each level passed adds 100 to the score. After level 50 the game ends with the
                // score ranked and the table shown.
                if (this.frame > 20) {
                    this.frame = 0;
                    this.score += 100;
                    if (this.level < 50) {
                        this.level++;
                        this.phase = PHASE_INTRO;
                    } else {
                        stopMusic();
                        recordScore();
                        this.state = STATE_SCORES;
                    }
                }
                break;
            default:
                break;
        }
        // Keys pressed during animations are discarded here, so only the INPUT phase reacts to
        // them.
        updateSpin(this.phase);
        this.keyBits = 0;
    }

    private void recordScore() {
        // A score already among the first six is only highlighted, which also keeps one game's
        // score from being inserted twice when the table is opened again.
        for (int i = 0; i < this.highScores.length - 1; i++) {
            if (this.score == this.highScores[i]) {
                this.highlightRow = i;
                return;
            }
        }
        // The new score goes into the spare seventh slot and a bubble sort puts all seven in
        // descending order; whatever ends in slot 6 is off the shown table. Example: {500, 400,
        // 300, 200, 100, 0, 0} with 350 becomes {500, 400, 350, 300, 200, 100, 0} and highlights
        // row 2.
        this.highScores[6] = this.score;
        for (int i2 = 0; i2 < this.highScores.length - 1; i2++) {
            for (int j = 0; j < this.highScores.length - 1; j++) {
                if (this.highScores[j] < this.highScores[j + 1]) {
                    int temp = this.highScores[j];
                    this.highScores[j] = this.highScores[j + 1];
                    this.highScores[j + 1] = temp;
                }
            }
        }
        // If the score ranks below the first six, highlightRow keeps its old value.
        for (int i3 = 0; i3 < this.highScores.length - 1; i3++) {
            if (this.score == this.highScores[i3]) {
                this.highlightRow = i3;
                return;
            }
        }
    }

    public void run() {
        while (true) {
            // Each tick takes at least 62 ms, about 16 per second: update, then repaint and
            // serviceRepaints so the frame is painted before the rest of the tick is spent
            // yielding.
            Thread.yield();
            long startTime = System.currentTimeMillis();
            frameTime = startTime;
            updateState();
            // exitRequested is set from paint by the exit fade, so the loop sees it on the tick
            // after.
            if (this.exitRequested) {
                break;
            }
            repaint();
            serviceRepaints();
            while (System.currentTimeMillis() - startTime < 62) {
                Thread.yield();
            }
        }
        try {
            // Leaving the loop hands control back to the platform through notifyDestroyed; any
            // exception from it is ignored.
            this.midlet.notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    public void playMusic() {
        // Does nothing while sound is off; with no player the call throws and the exception is
        // printed.
        if (this.soundOn) {
            try {
                this.player.start();
            } catch (Exception audioException) {
                audioException.printStackTrace();
            }
        }
    }

    public void stopMusic() {
        if (this.player != null) {
            try {
                // Rewinding to time 0 makes the next playMusic start the tune from the beginning,
                // unlike the pause in hideNotify.
                this.player.stop();
                this.player.setMediaTime(0);
            } catch (MediaException audioException) {
                audioException.printStackTrace();
            }
        }
    }
}
