/*
 * Runs a 6x6 bubble-turning puzzle on a full-screen canvas. One thread ticks update() about every
 * 62 ms and then repaints; paint() builds the current screen in an off-screen image and copies it
 * to the display. The key handlers gather presses into the keysPressed bit set, which update reads
 * and clears each tick. The screen field picks intro, title, menu, option pages, scores or game,
 * and inside the game the phase field steps through turn animation, rotation, falling, landing,
 * group check and blast, until the board is back at input or the level is passed. Rotations read
 * savedBoard, so it is made equal to board after every level load, rotation and landing. High
 * scores and the sound flag are kept in a record store, and a looping MIDI player supplies the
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

public class BubbleGameCanvas extends FullCanvas implements Runnable {

    /**
     * Used to make this canvas current and to call notifyDestroyed when the loop ends.
     */
    public MagicBlebMid midlet;
    /**
     * Marks from markGroups: 0 unvisited, 1 in the group being built or in a kept group of four or
     * more, 2 in a group smaller than four, 3 queued as a neighbour of another value. drawBoard,
     * hasMatch and the blast step read the 1 marks.
     */
    int[][] cellState;
    /**
     * keyPressed maps key code k in 35..57 to bit k - 35, so this bit belongs to key code 48;
     * keyBit14, the retry test in phaseInput, belongs to key code 49.
     */
    static final int keyBit13 = 8192;
    static final int keyBit14 = 16384;
    static final int keyBit16 = 65536;
    static final int keyBit18 = 262144;
    static final int keyBit20 = 1048576;
    static final int keyBit22 = 4194304;
    /**
     * Each direction mask joins a game-action bit (action + 22) with a key-code bit (code - 35):
     * here bit 28 for game action 6 plus bit 21 for key code 56. Left is action 2 with code 52,
     * right action 5 with code 54, up action 1 with code 50, and fire action 8 with code 53.
     */
    static final int keyMaskDown = 270532608;
    static final int keyMaskLeft = 16908288;
    static final int keyMaskRight = 134742016;
    static final int keyMaskFire = 1074003968;
    /**
     * Key code -6 sets bit 18, the same bit that key code 53 sets, so it also satisfies
     * keyMaskFire and keyBit18.
     */
    static final int keySoftLeftBit = 262144;
    /**
     * Key code -7 sets this bit; update treats it as back on the sound, text and score pages, as
     * resume on the pause screen and as leave-game in phaseInput.
     */
    static final int keyBackBit = 512;
    static final int keyMaskUp = 8421376;
    /**
     * Cells of the group being filled, in discovery order; chainLength counts them and chainIndex
     * is the next one whose neighbours are to be visited. 36 rows let a single group cover the
     * whole board.
     */
    int[][] chainCells;
    private Random random;
    private boolean soundOn;
    /**
     * Neighbours of a different value met during a fill, used as a stack of pendingCount entries;
     * each can later seed a new group unless it has already joined one.
     */
    int[][] pendingCells;
    private String[] aboutLines;
    Image[] angleImages;
    Image arrowImage;
    /**
     * Like every short[][] region table here, each row is a source rectangle {x, y, w, h} passed
     * to drawRegion; here row 1 is the highlighted score row and row 0 the plain one.
     */
    short[][] arrowRegions;
    private int historyLength;
    /**
     * Picks blebBackImages and the circle hint images; every quarter turn flips it between 0 and
     * 1, and startGame resets it to 0.
     */
    private byte themeIndex;
    Image backImage;
    Image backgroundImage;
    Image blastImage;
    short[][] blastRegions;
    Image[] blebBackImages;
    Image colorEggImage;
    private int topMargin;
    private int cellHeight;
    /**
     * Index 0 draws cell value 1, index 21 value 7, and each value v from 2 to 6 owns four entries
     * starting at (v - 2) * 4 + 1: the resting frame, then three landing frames used by
     * drawBoardFinal. For example v = 3 rests at 5 and lands through 6, 7 and 8.
     */
    short[][] bubbleRegions;
    private int cellWidth;
    /**
     * Scratch positions for the turn animations: animX and animY serve the quarter turn, moveX and
     * moveY the half turn.
     */
    int animX;
    int moveX;
    int animY;
    int moveY;
    private int fontHeight;
    /**
     * Layout that rotateBoard reads. It equals board after a level load, a rotation or a landing,
     * and the fall and blast steps leave it alone until the landing copies board into it again.
     */
    public byte[][] savedBoard;
    /**
     * Column of the 28-pixel selector animation, cycled 0 to 3 by updateAnimation; left and up
     * draw columns 4 to 7 of selectImage, right and down columns 0 to 3.
     */
    private byte arrowFrame;
    private byte arrowTick;
    /**
     * Direction chosen in phaseInput. Left (1) and right (2) are quarter turns and are passed
     * straight to rotateBoard; up and down are half turns built from two quarter turns.
     */
    private byte pickDirection;
    private static final byte dirDown = 4;
    Image selectImage;
    Image[] circleButtonImages;
    Image[] circleImages;
    private static final byte dirLeft = 1;
    private static final byte dirRight = 2;
    private static final byte dirUp = 3;
    /**
     * Tick counter shared by every screen and phase; each transition resets it and each animation
     * reads its own ranges. drawIntro and drawFadeOut advance it from paint, everything else from
     * update.
     */
    int frame;
    /**
     * Live grid indexed [row][col]: 0 is empty, 1 and 7 are never blasted, 2 to 6 are colours that
     * can be blasted. Value 1 stays put during a fall while every value above 1 drops.
     */
    public byte[][] board;
    private int score;
    /**
     * Row of the high-score table that drawScores highlights, set by recordScore.
     */
    private int selectedRank;
    short[][] levelDigitRegions;
    Image dataImage;
    short[][] scoreDigitRegions;
    private Font font;
    /**
     * Length of the current run of matches: a match after a match-free check sets it to 1, each
     * further match that directly follows another raises it, and level load or retry sets it to 0.
     */
    private int comboCount;
    private static final byte screenAbout = 7;
    private static final byte screenScores = 8;
    private static final byte screenFadeOut = 12;
    private static final byte screenInstructions = 6;
    private static final byte screenStart = 3;
    private boolean exitRequested;
    private static final byte screenPaused = 11;
    private static final byte screenGame = 4;
    private static final byte screenSound = 5;
    private static final byte screenIntro = 1;
    /**
     * paint picks what to draw and update how to react from this value. screenStart lasts a single
     * tick, while screenIntro and screenFadeOut are advanced only from paint.
     */
    private byte screen;
    private static final byte screenTitle = 13;
    private static final byte screenMenu = 2;
    private String[] instructionLines;
    /**
     * First visible line of the instructions or about text; it returns to 0 whenever either page
     * is left.
     */
    int scrollTop;
    /**
     * Record id last read or written in the store. It is static, so every instance shares it.
     */
    static int recordId = 0;
    int chainLength;
    int chainIndex;
    int pendingCount;
    Image leftCharImage;
    short[][] leftCharPositions;
    /**
     * 1-based while a game runs, because goals and levels are indexed with level - 1; it stays 0
     * only until the first game starts.
     */
    public int level;
    int levelUnit;
    int levelTens;
    Image mainImage;
    public LevelData levelData;
    private static final byte menuAbout = 4;
    private static final byte menuScores = 2;
    short[][] menuRegions;
    /**
     * False while the main menu animates a change of selection; Up and Down are ignored until
     * update sets it again after the menu frame counter passes 6.
     */
    private boolean selectReady;
    private static final byte menuQuit = 5;
    private static final byte menuInstructions = 3;
    Image menuImage;
    short[][] menuTitleRegions;
    private static final byte menuNewGame = 0;
    private static final byte menuSound = 1;
    /**
     * Selected main-menu row, 0 to menuQuit; prevMenuIndex is the row the change animation leaves
     * and equals menuIndex once the animation ends.
     */
    private byte menuIndex;
    private byte prevMenuIndex;
    Image menuTitleImage;
    short[][] titleRegions;
    Image introImage1;
    /**
     * Set when a fall pass moves any cell; a pass that moves nothing ends the fall.
     */
    private boolean cascadeMoved;
    private int[] keyHistory;
    /**
     * Bits of keys pressed since the last tick, set by keyPressed and cleared by update at the end
     * of each tick, so each press acts at most once. keysHeld keeps the number and game-action
     * bits until release.
     */
    private int keysPressed;
    private int keysHeld;
    /**
     * Serves as the decimal base when level and score are split into digits.
     */
    int tenStep;
    int menuRows;
    int unusedStep;
    int screenMidY;
    int slideY;
    /**
     * Paint draws into bufferImage through this and then copies it out in a single drawImage.
     * Screens that do not clear it first (sound, pause, start) draw over whatever the previous
     * frame left.
     */
    private Graphics bufferGraphics;
    private Image bufferImage;
    Image[] passImages;
    Image pauseImage;
    /**
     * Looping MIDI player built once by initMusic; playMusic runs every game tick and stopMusic
     * rewinds it.
     */
    Player player;
    int[] scoreDigits;
    Image retryImage;
    private static final byte phaseInput = 2;
    private static final byte phaseLand = 6;
    private static final byte phaseCheck = 7;
    private static final byte phaseFall = 5;
    private static final byte phaseRotate = 3;
    private static final byte phaseTurn = 4;
    private static final byte phaseNone = 0;
    private static final byte phaseBlast = 8;
    private static final byte phaseOpening = 1;
    /**
     * Game step while screen is screenGame. The usual order is opening, input, turn, rotate, fall,
     * land, check, then blast and fall again while new matches keep forming, ending at input or at
     * pass.
     */
    private byte phase;
    /**
     * Set only by checkMatches. A value of 8 there means the previous check also found a match, which
     * is how chained clears are counted.
     */
    private byte lastPhase;
    private static final byte phasePass = 9;
    public Runtime runtime;
    /**
     * Seven slots, all written to the store: the first six form the shown table and the seventh is
     * where recordScore puts a new score before sorting.
     */
    private int[] highScores;
    Image rightCharImage;
    short[][] rightCharPositions;
    /**
     * Value of the group being filled; floodCell adds a neighbour to the group only when its board
     * value equals this.
     */
    byte baseColor;
    Image soundImage;
    short[][] soundRegions;
    Image introImage3;
    Image introImage2;
    Image startImage;
    Image stateCharImage;
    short[][] stateRegions;
    /**
     * Start time in milliseconds of the current tick, written by run.
     */
    public static long lastFrameTime;
    public Thread gameThread;

    /**
     * Sets starting values, builds the back buffer, then loads images, music, saved records and
     * level data before making the canvas current; the loop thread is started only after all of
     * this.
     */
    public BubbleGameCanvas(MagicBlebMid midlet) {
        runtime = Runtime.getRuntime();
        keysPressed = 0;
        keysHeld = 0;
        random = new Random();
        soundOn = true;
        topMargin = 22;
        themeIndex = 0;
        level = 0;
        board = null;
        savedBoard = null;
        cellWidth = 24;
        cellHeight = 24;
        historyLength = 16;
        keyHistory = new int[historyLength >> 1];
        screen = 0;
        menuIndex = 0;
        prevMenuIndex = 0;
        selectReady = false;
        phase = phaseNone;
        lastPhase = 0;
        pickDirection = dirLeft;
        arrowFrame = 0;
        arrowTick = 0;
        highScores = new int[7];
        score = 0;
        selectedRank = 0;
        // Shown six lines at a time from scrollTop; scrolling stops when the last line reaches the
        // fifth of the six rows.
        instructionLines = new String[]{
                "This is an IQ game",
                "for the player to",
                "rotate in a 6x6 area",
                "to remove the",
                "bubbles.",
                "Follow the game",
                "instructions to",
                "clear the bubbles.",
                "Game instructions:",
                "Left & Right keys to",
                "choose the direction",
                "and Confirm key to",
                "make a 90 degrees",
                "turn;",
                "Up and Down keys to",
                "choose the direction",
                "and Confirm key to",
                "make a 180 degrees",
                "turn while the",
                "bubbles are not",
                "moving.",
                "There are different",
                "obstacles at each",
                "barrier for you to",
                "pass.",
                "Some need to clear",
                "all the bubbles,",
                "some need to make",
                "5 consecutive hits,",
                "some need to",
                "remove a certain",
                "number ofbubbles.",
                "If you fail to remove",
                "the bubbles and",
                "become unable to",
                "continue with",
                "the game,",
                "press “1” to",
                "start again,",
                "“Right SoftKey”",
                "to return to the",
                "main menu.",
                "Developed by:",
                "Sample Studio Co.,Ltd",
                "www.",
                "samplestudio.example"
        };
        aboutLines = new String[]{
                "Game:",
                "Evolution",
                "Game version:1.0",
                "Developed by:",
                "Sample Studio Co., Ltd.",
                "www.",
                "samplestudio.example"
        };
        bufferImage = null;
        bufferGraphics = null;
        exitRequested = false;
        comboCount = 0;
        chainCells = null;
        cellState = null;
        pendingCells = null;
        chainLength = 0;
        chainIndex = 0;
        pendingCount = 0;
        baseColor = 0;
        bubbleRegions = new short[][]{
                {122, 53, 24, 24},
                {70, 2, 24, 24},
                {0, 6, 24, 19},
                {24, 9, 26, 16},
                {50, 0, 20, 25},
                {70, 27, 24, 24},
                {0, 31, 24, 19},
                {24, 34, 26, 16},
                {50, 25, 20, 25},
                {70, 52, 24, 24},
                {0, 56, 24, 19},
                {24, 59, 26, 16},
                {50, 50, 20, 25},
                {165, 2, 24, 24},
                {95, 5, 22, 20},
                {119, 8, 25, 17},
                {145, 0, 20, 25},
                {166, 30, 24, 24},
                {94, 33, 23, 20},
                {119, 35, 26, 18},
                {145, 26, 20, 27},
                {95, 53, 24, 24}
        };
        menuTitleRegions = new short[][]{
                {77, 0, 60, 19},
                {84, 20, 38, 20},
                {77, 40, 61, 23},
                {0, 58, 38, 22},
                {43, 63, 43, 20},
                {90, 63, 37, 22},
                {141, 0, 60, 19},
                {124, 19, 38, 20},
                {140, 40, 61, 23},
                {130, 64, 38, 21},
                {164, 19, 43, 20},
                {174, 63, 37, 22}
        };
        menuRegions = new short[][]{
                {0, 15, 76, 20},
                {0, 0, 76, 14},
                {0, 36, 76, 22},
                {202, 50, 10, 11},
                {214, 50, 10, 11}
        };
        titleRegions = new short[][]{
                {1, 185, 24, 10},
                {29, 184, 24, 12},
                {62, 185, 43, 20},
                {109, 184, 38, 22},
                {0, 196, 61, 23},
                {0, 0, 152, 183}
        };
        soundRegions = new short[][]{
                {0, 50, 102, 46},
                {0, 1, 28, 24},
                {1, 30, 24, 20},
                {29, 0, 26, 26},
                {56, 0, 30, 30}
        };
        levelDigitRegions = new short[][]{
                {0, 0, 15, 22},
                {16, 1, 12, 21},
                {29, 1, 16, 21},
                {46, 1, 18, 21},
                {64, 1, 17, 25},
                {81, 2, 18, 22},
                {100, 1, 18, 21},
                {118, 1, 15, 21},
                {133, 1, 18, 21},
                {151, 0, 16, 22}
        };
        scoreDigitRegions = new short[][]{
                {1, 26, 15, 14},
                {18, 27, 8, 13},
                {28, 25, 14, 15},
                {44, 27, 16, 13},
                {61, 26, 14, 14},
                {78, 28, 14, 13},
                {96, 26, 15, 12},
                {113, 28, 17, 12},
                {130, 26, 16, 15},
                {148, 27, 15, 13}
        };
        stateRegions = new short[][]{
                {0, 39, 48, 13},
                {0, 13, 94, 13},
                {0, 0, 97, 13},
                {0, 26, 94, 13}
        };
        blastRegions = new short[][]{
                {0, 14, 14, 14},
                {15, 9, 23, 23},
                {39, 3, 37, 39},
                {77, 0, 39, 41}
        };
        arrowRegions = new short[][]{
                {0, 0, 134, 16},
                {0, 17, 134, 16}
        };
        scoreDigits = null;
        levelUnit = 0;
        levelTens = 0;
        // Top-left spots for the two opening-sequence images, one row per three-tick step in
        // drawGameScreen; the last row is held for six ticks.
        leftCharPositions = new short[][]{
                {-15, 75},
                {23, 75},
                {60, 75},
                {53, 75},
                {57, 75}
        };
        rightCharPositions = new short[][]{
                {166, 73},
                {104, 73},
                {88, 73},
                {95, 73},
                {91, 73}
        };
        animX = 0;
        animY = 0;
        moveX = 0;
        moveY = 0;
        frame = 0;
        menuRows = 4;
        tenStep = 10;
        screenMidY = 88;
        unusedStep = 8;
        slideY = 49;
        this.midlet = midlet;
        // Its height sets the text line spacing.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // Back buffer the size of the canvas; every screen is composed in it before paint copies
        // it out.
        bufferImage = Image.createImage(getWidth(), getHeight());
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setFont(font);
        loadImages();
        menuIndex = 0;
        prevMenuIndex = 0;
        selectReady = true;
        initMusic();
        // A saved record replaces the default table (all zeros) and the default sound flag (on);
        // an empty store leaves the defaults.
        loadRecords();
        levelData = new LevelData();
        screen = screenIntro;
        Display.getDisplay(midlet).setCurrent(this);
        // The loop thread starts last, after the canvas is current and all fields above are
        // assigned.
        new Thread(this).start();
    }

    /**
     * Reads seven ints and then a boolean, the same order saveRecords writes, creating the store
     * when it is absent. Returns false when the store is empty or any read throws, true after a
     * full read.
     */
    boolean loadRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("DataFileM", true);
            // In a record store ids start at 1 and rise by one, so next id minus one is the most
            // recently added record; with one saved record this is 1.
            recordId = rs.getNextRecordID();
            if (recordId > 0) {
                recordId--;
            }
            // An empty store leaves the defaults and reports false.
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            }
            byte[] data = rs.getRecord(recordId);
            rs.closeRecordStore();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = dis.readInt();
            }
            soundOn = dis.readBoolean();
            data = null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * Writes the seven scores and the sound flag in loadRecords' layout; any exception makes it
     * return false. Called by drawFadeOut when quitting.
     */
    boolean saveRecords() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < highScores.length; i++) {
                dos.writeInt(highScores[i]);
            }
            dos.writeBoolean(soundOn);
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("DataFileM", true);
            // A new store gets its first record through addRecord; otherwise the record whose id
            // equals the record count is overwritten, which is id 1 while the store holds the
            // single record this class adds.
            if (rs.getNumRecords() == 0) {
                recordId = rs.addRecord(data, 0, data.length);
            } else {
                recordId = rs.getNumRecords();
                rs.setRecord(recordId, data, 0, data.length);
            }
            rs.closeRecordStore();
            data = null;
        } catch (Exception e) {
            return false;
        }
        System.gc();
        return true;
    }

    // Collects the group of same-coloured cells connected to the given cell, then continues
    // with the next pending neighbour of another colour; groups smaller than 4 are marked 2.
    private void floodFill(int row, int col) {
        // Each call handles one member of the group: its four neighbours are offered to floodCell,
        // then the recursion moves to the next member in chainCells, so the depth grows with the
        // size of the group.
        floodCell(row, col + 1);
        floodCell(row - 1, col);
        floodCell(row, col - 1);
        floodCell(row + 1, col);
        // This member is done; the group is finished once chainIndex catches up with chainLength.
        chainIndex++;
        if (chainLength > chainIndex) {
            floodFill(chainCells[chainIndex][0], chainCells[chainIndex][1]);
        }
        // The chainLength != 0 test keeps frames that unwind after the seed stack ran out, where
        // both counters were set to 0, from repeating the end step.
        if ((chainLength == chainIndex) && (chainLength != 0)) {
            // Queued neighbours go back to 0 so the next group can take them as members or queue
            // them again.
            for (int i = 0; i < pendingCount; i++) {
                if (cellState[pendingCells[i][0]][pendingCells[i][1]] == 3) {
                    cellState[pendingCells[i][0]][pendingCells[i][1]] = 0;
                }
            }
            // Members stay marked 1 only in groups of four or more; a group of three, for example,
            // ends with all three cells at 2.
            if (chainLength < 4) {
                for (int j = 0; j < chainLength; j++) {
                    cellState[chainCells[j][0]][chainCells[j][1]] = 2;
                }
            }
            // Seeds are popped from the top of the stack, skipping cells that already belong to a
            // group; if the stack empties while skipping, the whole fill is over.
            if (pendingCount != 0) {
                chainLength = 0;
                chainIndex = 0;
                pendingCount--;
                while ((cellState[pendingCells[pendingCount][0]][pendingCells[pendingCount][1]] == 1) ||
                        (cellState[pendingCells[pendingCount][0]][pendingCells[pendingCount][1]] == 2)) {
                    if (pendingCount == 0) {
                        return;
                    }
                    pendingCount--;
                }
                // The popped cell starts the next group with its own value, including 0, 1 or 7,
                // though only colours 2 to 6 count in hasMatch.
                baseColor = board[pendingCells[pendingCount][0]][pendingCells[pendingCount][1]];
                chainCells[chainLength][0] = pendingCells[pendingCount][0];
                chainCells[chainLength][1] = pendingCells[pendingCount][1];
                chainLength++;
                cellState[pendingCells[pendingCount][0]][pendingCells[pendingCount][1]] = 1;
                floodFill(pendingCells[pendingCount][0], pendingCells[pendingCount][1]);
                return;
            }
            return;
        }
    }

    /**
     * Rebuilds cellState by flood fill, starting from the group of the top-right cell (row 0,
     * column 5). The work arrays are new on every call, so no mark carries over from the previous
     * check; an exception during the fill is printed and the marks made so far stay.
     */
    private void markGroups() {
        chainCells = null;
        chainCells = new int[36][2];
        cellState = null;
        cellState = new int[6][6];
        pendingCells = null;
        pendingCells = new int[36][2];
        chainLength = 0;
        chainIndex = 0;
        pendingCount = 0;
        baseColor = board[0][5];
        try {
            chainCells[chainLength][0] = 0;
            chainCells[chainLength][1] = 5;
            chainLength++;
            cellState[0][5] = 1;
            floodFill(0, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores cells off the 6x6 grid or already marked; a cell with the group's value joins
     * chainCells with mark 1, any other is pushed once onto pendingCells with mark 3.
     */
    private void floodCell(int row, int col) {
        if ((row < 0) || (row > 5) || (col < 0) || (col > 5)) {
            return;
        }
        if (cellState[row][col] != 0) {
            return;
        }
        if (board[row][col] == baseColor) {
            chainCells[chainLength][0] = row;
            chainCells[chainLength][1] = col;
            chainLength++;
            cellState[row][col] = 1;
            return;
        }
        // Because mark 3 is reset to 0 when a group ends, the stack itself is scanned so a cell is
        // never queued twice.
        for (int i = 0; i < pendingCount; i++) {
            if ((pendingCells[i][0] == row) && (pendingCells[i][1] == col)) {
                return;
            }
        }
        pendingCells[pendingCount][0] = row;
        pendingCells[pendingCount][1] = col;
        pendingCount++;
        cellState[row][col] = 3;
    }

    /**
     * Goal by goals[level - 1], so level starts at 1. Type 1 passes when no value 2 to 6 is
     * left. Type 2 passes when the remaining coloured bubbles all share one value. Type 3 fails
     * only while a coloured bubble is left and comboCount is exactly 1. Type 4 and above need an
     * empty board and comboCount equal to type - 2; for example, type 7 needs 5 chained clears.
     * Values 1 and 7 never block completion.
     */
    private boolean isLevelComplete() {
        if (levelData.goals[level - 1] == 1) {
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 6; j++) {
                    if ((board[i][j] > 1) && (board[i][j] < 7)) {
                        return false;
                    }
                }
            }
            return true;
        }
        if (levelData.goals[level - 1] == 2) {
            // 0 means no colour seen yet; colours start at 2, so it cannot clash with a real one.
            byte firstColor = 0;
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 6; j++) {
                    if ((board[i][j] > 1) && (board[i][j] < 7)) {
                        if (firstColor == 0) {
                            firstColor = board[i][j];
                        } else if (firstColor != board[i][j]) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        if (levelData.goals[level - 1] == 3) {
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 6; j++) {
                    if ((board[i][j] > 1) && (board[i][j] < 7) && (comboCount == 1)) {
                        return false;
                    }
                }
            }
            return true;
        }
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                if ((board[i][j] > 1) && (board[i][j] < 7)) {
                    return false;
                }
                if (comboCount != (levelData.goals[level - 1] - 2)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads savedBoard and writes board. Direction 1 turns the grid a quarter turn anticlockwise
     * as drawn: board[0][0] takes savedBoard[0][5], the top-right cell. Direction 2 turns it
     * clockwise: board[0][0] takes savedBoard[5][0]. Any other value leaves the board unchanged.
     * Width and height are swapped in the index arithmetic, so the board must be square.
     */
    private void rotateBoard(int direction) {
        for (int i = 0; i < levelData.width; i++) {
            for (int j = 0; j < levelData.height; j++) {
                if (direction == 1) {
                    board[i][j] = savedBoard[j][levelData.width - i - 1];
                } else if (direction == 2) {
                    board[i][j] = savedBoard[levelData.height - j - 1][i];
                }
            }
        }
        // Copying the result back makes savedBoard match board, so a second call turns the new
        // layout again; updateGame builds half turns from two calls on this basis.
        for (int i = 0; i < levelData.height; i++) {
            System.arraycopy(board[i], 0, savedBoard[i], 0, board[i].length);
        }
    }

    /**
     * Moves the selector only during input, rotate, turn and fall. arrowTick counts 0 to 3, so
     * arrowFrame advances every fourth tick and wraps from 3 to 0, giving a 16-tick cycle.
     */
    private void updateAnimation(int phase) {
        if ((phase >= phaseInput) && (phase < phaseLand)) {
            if (arrowFrame < 4) {
                if (arrowTick > 2) {
                    arrowFrame++;
                    arrowTick = 0;
                } else {
                    arrowTick++;
                }
            } else {
                arrowFrame = 0;
                arrowTick = 0;
            }
            if (arrowFrame > 3) {
                arrowFrame = 0;
            }
        }
    }

    /**
     * Menu backdrop, the heading from titleRegions[2], then up to six lines of aboutLines starting
     * at scrollTop.
     */
    private void drawAboutPage() {
        drawMenuBackground();
        drawRegion(bufferGraphics, menuTitleImage, 25, 24,
                titleRegions[2][0], titleRegions[2][1],
                titleRegions[2][2], titleRegions[2][3],
                Graphics.LEFT | Graphics.TOP);
        bufferGraphics.setColor(0x104390);
        for (int i = 0; i < 6 && scrollTop + i < aboutLines.length; i++) {
            // Rows step by fontHeight + 3 and begin three steps below y 10, under the heading;
            // with a 13-pixel font the first row sits at y 58.
            bufferGraphics.drawString(
                    aboutLines[scrollTop + i],
                    22,
                    10 + (fontHeight + 3) * i + (fontHeight + 3) * 3,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Six rows of highScores, 19 pixels apart from y 63, inside a framed box; the row at
     * selectedRank uses the highlighted strip and orange text, and slot 6 is never drawn.
     */
    private void drawScores() {
        drawMenuBackground();
        drawRegion(bufferGraphics, menuTitleImage, 27, 16,
                titleRegions[4][0], titleRegions[4][1],
                titleRegions[4][2], titleRegions[4][3],
                Graphics.LEFT | Graphics.TOP);
        drawRegion(bufferGraphics, menuTitleImage, 30, 47,
                titleRegions[0][0], titleRegions[0][1],
                titleRegions[0][2], titleRegions[0][3],
                Graphics.LEFT | Graphics.TOP);
        drawRegion(bufferGraphics, menuTitleImage, 111, 46,
                titleRegions[1][0], titleRegions[1][1],
                titleRegions[1][2], titleRegions[1][3],
                Graphics.LEFT | Graphics.TOP);
        bufferGraphics.setColor(0xCEF8FF);
        bufferGraphics.fillRect(18, 59, 140, 119);
        bufferGraphics.setColor(0x2FA9BD);
        bufferGraphics.drawRect(18, 59, 140, 119);
        for (int i = 0; i < 6; i++) {
            if (selectedRank == i) {
                drawRegion(bufferGraphics, arrowImage, 21, 63 + i * 19,
                        arrowRegions[1][0], arrowRegions[1][1],
                        arrowRegions[1][2], arrowRegions[1][3],
                        Graphics.LEFT | Graphics.TOP);
                bufferGraphics.setColor(0xFF6600);
                // The run of U+3000 characters sets the score to the right of its rank number.
                bufferGraphics.drawString(
                        (i + 1) + "\u3000\u3000\u3000\u3000\u3000\u3000" + highScores[i],
                        41,
                        66 + i * 19,
                        Graphics.LEFT | Graphics.TOP);
            } else {
                drawRegion(bufferGraphics, arrowImage, 21, 63 + i * 19,
                        arrowRegions[0][0], arrowRegions[0][1],
                        arrowRegions[0][2], arrowRegions[0][3],
                        Graphics.LEFT | Graphics.TOP);
                bufferGraphics.setColor(0x104390);
                bufferGraphics.drawString(
                        (i + 1) + "\u3000\u3000\u3000\u3000\u3000\u3000" + highScores[i],
                        41,
                        66 + i * 19,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Full background plus the large panel from titleRegions[5] at (12, 12), shared by the text
     * pages and the score page.
     */
    private void drawMenuBackground() {
        bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
        drawRegion(bufferGraphics, menuTitleImage, 12, 12,
                titleRegions[5][0], titleRegions[5][1],
                titleRegions[5][2], titleRegions[5][3],
                Graphics.LEFT | Graphics.TOP);
    }

    private void drawInstructions() {
        drawMenuBackground();
        drawRegion(bufferGraphics, menuTitleImage, 25, 24,
                titleRegions[3][0], titleRegions[3][1],
                titleRegions[3][2], titleRegions[3][3],
                Graphics.LEFT | Graphics.TOP);
        bufferGraphics.setColor(0x104390);
        for (int i = 0; i < 6 && scrollTop + i < instructionLines.length; i++) {
            bufferGraphics.drawString(
                    instructionLines[scrollTop + i],
                    40,
                    10 + (fontHeight + 3) * i + (fontHeight + 3) * 3,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * tenStep (10) serves as the decimal base, so level 23 gives tens 2 and unit 3. Both
     * digits sit on y 22 using the unit digit's height. A single digit is drawn at x 150; two
     * digits go at 140 and 157.
     */
    private void drawLevelNumber() {
        levelUnit = level - (level / tenStep) * tenStep;
        levelTens = level / tenStep;
        if (levelTens == 0) {
            drawRegion(bufferGraphics, dataImage, 150,
                    22 - levelDigitRegions[levelUnit][3],
                    levelDigitRegions[levelUnit][0], levelDigitRegions[levelUnit][1],
                    levelDigitRegions[levelUnit][2], levelDigitRegions[levelUnit][3],
                    Graphics.LEFT | Graphics.TOP);
        } else {
            drawRegion(bufferGraphics, dataImage, 140,
                    22 - levelDigitRegions[levelUnit][3],
                    levelDigitRegions[levelTens][0], levelDigitRegions[levelTens][1],
                    levelDigitRegions[levelTens][2], levelDigitRegions[levelTens][3],
                    Graphics.LEFT | Graphics.TOP);
            drawRegion(bufferGraphics, dataImage, 157,
                    22 - levelDigitRegions[levelUnit][3],
                    levelDigitRegions[levelUnit][0], levelDigitRegions[levelUnit][1],
                    levelDigitRegions[levelUnit][2], levelDigitRegions[levelUnit][3],
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawStateChar() {
        if (levelData.goals[level - 1] > 3) {
            drawRegion(bufferGraphics, dataImage, 64,
                    192 - scoreDigitRegions[levelData.goals[level - 1] - 2][3],
                    scoreDigitRegions[levelData.goals[level - 1] - 2][0],
                    scoreDigitRegions[levelData.goals[level - 1] - 2][1],
                    scoreDigitRegions[levelData.goals[level - 1] - 2][2],
                    scoreDigitRegions[levelData.goals[level - 1] - 2][3],
                    Graphics.LEFT | Graphics.TOP);
            drawRegion(bufferGraphics, stateCharImage, 81,
                    192 - stateRegions[3][3],
                    stateRegions[3][0], stateRegions[3][1],
                    stateRegions[3][2], stateRegions[3][3],
                    Graphics.LEFT | Graphics.TOP);
        } else if (levelData.goals[level - 1] == 1) {
            drawRegion(bufferGraphics, stateCharImage, 106,
                    192 - stateRegions[levelData.goals[level - 1] - 1][3],
                    stateRegions[levelData.goals[level - 1] - 1][0],
                    stateRegions[levelData.goals[level - 1] - 1][1],
                    stateRegions[levelData.goals[level - 1] - 1][2],
                    stateRegions[levelData.goals[level - 1] - 1][3],
                    Graphics.LEFT | Graphics.TOP);
        } else {
            drawRegion(bufferGraphics, stateCharImage, 78,
                    192 - stateRegions[levelData.goals[level - 1] - 1][3],
                    stateRegions[levelData.goals[level - 1] - 1][0],
                    stateRegions[levelData.goals[level - 1] - 1][1],
                    stateRegions[levelData.goals[level - 1] - 1][2],
                    stateRegions[levelData.goals[level - 1] - 1][3],
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Splits score into four decimal digits, lowest first, and draws them from x 3 with each
     * digit's bottom on y 15. For 2300 the digits are {0, 0, 3, 2}: drawing starts at the 2, and
     * the two zeros after the 3 are drawn because a digit has already been shown.
     */
    private void drawScore() {
        int xActual = 3;
        boolean digitDrawn = false;
        scoreDigits = new int[4];
        scoreDigits[0] = score - (score / tenStep) * tenStep;
        scoreDigits[1] = (score - (score / 100) * 100) / 10;
        scoreDigits[2] = (score - (score / 1000) * 1000) / 100;
        scoreDigits[3] = score / 1000;
        for (int i = 3; i >= 0; i--) {
            if (scoreDigits[i] == 0) {
                // leading zeros are skipped; the last digit is always drawn
                if (!digitDrawn && (i != 0)) {
                    continue;
                }
                drawRegion(bufferGraphics, dataImage,
                        xActual, 15 - scoreDigitRegions[scoreDigits[i]][3],
                        scoreDigitRegions[scoreDigits[i]][0],
                        scoreDigitRegions[scoreDigits[i]][1],
                        scoreDigitRegions[scoreDigits[i]][2],
                        scoreDigitRegions[scoreDigits[i]][3],
                        Graphics.LEFT | Graphics.TOP);
                // x moves on by the digit's own width plus one pixel, so narrow digits such as
                // index 1, 8 pixels wide, pack tighter.
                xActual += scoreDigitRegions[scoreDigits[i]][2] + 1;
            } else {
                drawRegion(bufferGraphics, dataImage,
                        xActual, 15 - scoreDigitRegions[scoreDigits[i]][3],
                        scoreDigitRegions[scoreDigits[i]][0],
                        scoreDigitRegions[scoreDigits[i]][1],
                        scoreDigitRegions[scoreDigits[i]][2],
                        scoreDigitRegions[scoreDigits[i]][3],
                        Graphics.LEFT | Graphics.TOP);
                xActual += scoreDigitRegions[scoreDigits[i]][2] + 1;
            }
            digitDrawn = true;
        }
    }

    /**
     * Draws only the sound panel, over the last menu frame still in the buffer; soundRegions[1]
     * and [3] are used for the on state, [2] and [4] for the off state.
     */
    private void drawSoundMenu() {
        drawRegion(bufferGraphics, soundImage, 38, 72,
                soundRegions[0][0], soundRegions[0][1],
                soundRegions[0][2], soundRegions[0][3],
                Graphics.LEFT | Graphics.TOP);
        if (soundOn) {
            drawRegion(bufferGraphics, soundImage, 51, 80,
                    soundRegions[1][0], soundRegions[1][1],
                    soundRegions[1][2], soundRegions[1][3],
                    Graphics.LEFT | Graphics.TOP);
            drawRegion(bufferGraphics, soundImage, 101, 80,
                    soundRegions[3][0], soundRegions[3][1],
                    soundRegions[3][2], soundRegions[3][3],
                    Graphics.LEFT | Graphics.TOP);
        } else {
            drawRegion(bufferGraphics, soundImage, 53, 82,
                    soundRegions[2][0], soundRegions[2][1],
                    soundRegions[2][2], soundRegions[2][3],
                    Graphics.LEFT | Graphics.TOP);
            drawRegion(bufferGraphics, soundImage, 99, 78,
                    soundRegions[4][0], soundRegions[4][1],
                    soundRegions[4][2], soundRegions[4][3],
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Runs from paint: clears to white, shows the three intro images for ten paints each, all
     * loaded from one file, then drops them so they can be collected and moves to the title
     * screen. Keys pressed meanwhile are discarded.
     */
    private void drawIntro() {
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
        if (frame < 10) {
            frame++;
            // (height - image height) / 2 with a TOP anchor centres the image vertically.
            bufferGraphics.drawImage(
                    introImage1,
                    getWidth() >> 1,
                    (getHeight() - introImage1.getHeight()) >> 1,
                    Graphics.HCENTER | Graphics.TOP);
        } else if (frame < 20) {
            frame++;
            bufferGraphics.drawImage(
                    introImage2,
                    getWidth() >> 1,
                    (getHeight() - introImage2.getHeight()) >> 1,
                    Graphics.HCENTER | Graphics.TOP);
        } else if (frame < 30) {
            frame++;
            bufferGraphics.drawImage(
                    introImage3,
                    getWidth() >> 1,
                    (getHeight() - introImage3.getHeight()) >> 1,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
            frame = 0;
            introImage3 = null;
            introImage2 = null;
            introImage1 = null;
            screen = screenTitle;
        }
        keysPressed = 0;
    }

    // Draws the (srcX, srcY, w, h) part of img at (x, y) by clipping.
    public void drawRegion(Graphics g, Image img, int x, int y,
                           int srcX, int srcY, int w, int h, int anchor) {
        // The clip limits drawing to the w by h target, and shifting the whole image by (srcX,
        // srcY) puts the wanted part under it; the shift assumes the LEFT | TOP anchor that every
        // caller passes.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, anchor);
        // Restoring the full clip keeps later plain drawImage calls from being cut to this
        // rectangle.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * centerX is the horizontal centre and centerY the bottom edge, so bubbles of different
     * heights stand on one baseline. For the cell in row 0, column 0 the board code passes 28 and
     * 49: 16 + 12 + 0 * 24 and 25 + 0 * 24 + 24.
     */
    private void drawBubble(int centerX, int centerY, int region) {
        drawRegion(bufferGraphics, colorEggImage,
                centerX - (bubbleRegions[region][2] >> 1),
                centerY - bubbleRegions[region][3],
                bubbleRegions[region][0], bubbleRegions[region][1],
                bubbleRegions[region][2], bubbleRegions[region][3],
                Graphics.LEFT | Graphics.TOP);
    }

    private void drawTitleScreen() {
        bufferGraphics.drawImage(mainImage, 0, 0, 0);
    }

    /**
     * Six rows 31 pixels apart. While no change is animating, the selected row shows
     * menuRegions[2] and the highlighted title set (menuTitleRegions[i + 6]) between two markers
     * whose x positions alternate between 32/134 and 36/130 around frame 3; other rows use
     * menuRegions[1] and the plain titles.
     */
    private void drawMainMenu() {
        int bigX = 0;
        int smallX = 0;
        bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
        if (menuIndex == prevMenuIndex) {
            for (int i = 0; i < 6; i++) {
                if (menuIndex == i) {
                    if (frame < 3) {
                        bigX = 32;
                        smallX = 134;
                    } else {
                        bigX = 36;
                        smallX = 130;
                    }
                    drawRegion(bufferGraphics, menuImage, bigX, i * 31 + 21,
                            menuRegions[3][0], menuRegions[3][1],
                            menuRegions[3][2], menuRegions[3][3],
                            Graphics.LEFT | Graphics.TOP);
                    drawRegion(bufferGraphics, menuImage, smallX, i * 31 + 21,
                            menuRegions[4][0], menuRegions[4][1],
                            menuRegions[4][2], menuRegions[4][3],
                            Graphics.LEFT | Graphics.TOP);
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuRegions[2][2] >> 1), i * 31 + 16,
                            menuRegions[2][0], menuRegions[2][1],
                            menuRegions[2][2], menuRegions[2][3],
                            Graphics.LEFT | Graphics.TOP);
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuTitleRegions[i + 6][2] >> 1), i * 31 + 14,
                            menuTitleRegions[i + 6][0], menuTitleRegions[i + 6][1],
                            menuTitleRegions[i + 6][2], menuTitleRegions[i + 6][3],
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuRegions[1][2] >> 1), i * 31 + 18,
                            menuRegions[1][0], menuRegions[1][1],
                            menuRegions[1][2], menuRegions[1][3],
                            Graphics.LEFT | Graphics.TOP);
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuTitleRegions[i][2] >> 1), i * 31 + 14,
                            menuTitleRegions[i][0], menuTitleRegions[i][1],
                            menuTitleRegions[i][2], menuTitleRegions[i][3],
                            Graphics.LEFT | Graphics.TOP);
                }
            }
            return;
        }
        // A selection change is animating: the new row goes through menuRegions[1] for two ticks,
        // [0] for two more, then the highlight, while the old row shows [0] for two ticks and then
        // returns to [1].
        for (int i = 0; i < 6; i++) {
            if (menuIndex == i) {
                if (frame < 3) {
                    bigX = 32;
                    smallX = 134;
                } else {
                    bigX = 36;
                    smallX = 130;
                }
                drawRegion(bufferGraphics, menuImage, bigX, i * 31 + 21,
                        menuRegions[3][0], menuRegions[3][1],
                        menuRegions[3][2], menuRegions[3][3],
                        Graphics.LEFT | Graphics.TOP);
                drawRegion(bufferGraphics, menuImage, smallX, i * 31 + 21,
                        menuRegions[4][0], menuRegions[4][1],
                        menuRegions[4][2], menuRegions[4][3],
                        Graphics.LEFT | Graphics.TOP);
                if (frame < 2) {
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuRegions[1][2] >> 1), i * 31 + 18,
                            menuRegions[1][0], menuRegions[1][1],
                            menuRegions[1][2], menuRegions[1][3],
                            Graphics.LEFT | Graphics.TOP);
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuTitleRegions[i][2] >> 1), i * 31 + 14,
                            menuTitleRegions[i][0], menuTitleRegions[i][1],
                            menuTitleRegions[i][2], menuTitleRegions[i][3],
                            Graphics.LEFT | Graphics.TOP);
                } else if (frame < 4) {
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuRegions[0][2] >> 1), i * 31 + 18,
                            menuRegions[0][0], menuRegions[0][1],
                            menuRegions[0][2], menuRegions[0][3],
                            Graphics.LEFT | Graphics.TOP);
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuTitleRegions[i][2] >> 1), i * 31 + 14,
                            menuTitleRegions[i][0], menuTitleRegions[i][1],
                            menuTitleRegions[i][2], menuTitleRegions[i][3],
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuRegions[2][2] >> 1), i * 31 + 16,
                            menuRegions[2][0], menuRegions[2][1],
                            menuRegions[2][2], menuRegions[2][3],
                            Graphics.LEFT | Graphics.TOP);
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuTitleRegions[i + 6][2] >> 1), i * 31 + 14,
                            menuTitleRegions[i + 6][0], menuTitleRegions[i + 6][1],
                            menuTitleRegions[i + 6][2], menuTitleRegions[i + 6][3],
                            Graphics.LEFT | Graphics.TOP);
                }
            } else if (prevMenuIndex == i) {
                if (frame < 2) {
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuRegions[0][2] >> 1), i * 31 + 18,
                            menuRegions[0][0], menuRegions[0][1],
                            menuRegions[0][2], menuRegions[0][3],
                            Graphics.LEFT | Graphics.TOP);
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuTitleRegions[i][2] >> 1), i * 31 + 14,
                            menuTitleRegions[i][0], menuTitleRegions[i][1],
                            menuTitleRegions[i][2], menuTitleRegions[i][3],
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuRegions[1][2] >> 1), i * 31 + 18,
                            menuRegions[1][0], menuRegions[1][1],
                            menuRegions[1][2], menuRegions[1][3],
                            Graphics.LEFT | Graphics.TOP);
                    drawRegion(bufferGraphics, menuImage,
                            (getWidth() >> 1) - (menuTitleRegions[i][2] >> 1), i * 31 + 14,
                            menuTitleRegions[i][0], menuTitleRegions[i][1],
                            menuTitleRegions[i][2], menuTitleRegions[i][3],
                            Graphics.LEFT | Graphics.TOP);
                }
            } else {
                drawRegion(bufferGraphics, menuImage,
                        (getWidth() >> 1) - (menuRegions[1][2] >> 1), i * 31 + 18,
                        menuRegions[1][0], menuRegions[1][1],
                        menuRegions[1][2], menuRegions[1][3],
                        Graphics.LEFT | Graphics.TOP);
                drawRegion(bufferGraphics, menuImage,
                        (getWidth() >> 1) - (menuTitleRegions[i][2] >> 1), i * 31 + 14,
                        menuTitleRegions[i][0], menuTitleRegions[i][1],
                        menuTitleRegions[i][2], menuTitleRegions[i][3],
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Board for the blast phase. Cells marked 1 with a colour from 2 to 6 play the blast: bubble
     * with small burst for ticks 0-1, bubble with larger burst for 2-3, burst alone for 4-5 and
     * 6-7, and nothing from tick 8 until the blast step empties them after tick 10.
     */
    private void drawBoard() {
        bufferGraphics.drawImage(blebBackImages[themeIndex], getWidth() >> 1, 22, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < levelData.width; i++) {
            for (int j = 0; j < levelData.height; j++) {
                if ((board[i][j] > 1) && (board[i][j] < 7)) {
                    if (cellState[i][j] == 1) {
                        if (frame < 2) {
                            drawBubble(
                                    16 + (cellWidth >> 1) + j * cellWidth,
                                    25 + i * cellHeight + cellHeight,
                                    (board[i][j] - 2) * 4 + 1);
                            drawRegion(bufferGraphics, blastImage,
                                    16 + (cellWidth >> 1) + j * cellWidth - (blastRegions[0][2] >> 1),
                                    25 + i * cellHeight + cellHeight - blastRegions[0][3],
                                    blastRegions[0][0], blastRegions[0][1],
                                    blastRegions[0][2], blastRegions[0][3],
                                    Graphics.LEFT | Graphics.TOP);
                        } else if (frame < 4) {
                            drawBubble(
                                    16 + (cellWidth >> 1) + j * cellWidth,
                                    25 + i * cellHeight + cellHeight,
                                    (board[i][j] - 2) * 4 + 1);
                            drawRegion(bufferGraphics, blastImage,
                                    16 + (cellWidth >> 1) + j * cellWidth - (blastRegions[1][2] >> 1),
                                    25 + i * cellHeight + cellHeight - blastRegions[1][3],
                                    blastRegions[1][0], blastRegions[1][1],
                                    blastRegions[1][2], blastRegions[1][3],
                                    Graphics.LEFT | Graphics.TOP);
                        } else if (frame < 6) {
                            drawRegion(bufferGraphics, blastImage,
                                    16 + (cellWidth >> 1) + j * cellWidth - (blastRegions[2][2] >> 1),
                                    25 + i * cellHeight + cellHeight - blastRegions[2][3],
                                    blastRegions[2][0], blastRegions[2][1],
                                    blastRegions[2][2], blastRegions[2][3],
                                    Graphics.LEFT | Graphics.TOP);
                        } else if (frame < 8) {
                            drawRegion(bufferGraphics, blastImage,
                                    16 + (cellWidth >> 1) + j * cellWidth - (blastRegions[3][2] >> 1),
                                    25 + i * cellHeight + cellHeight - blastRegions[3][3],
                                    blastRegions[3][0], blastRegions[3][1],
                                    blastRegions[3][2], blastRegions[3][3],
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        drawBubble(
                                16 + (cellWidth >> 1) + j * cellWidth,
                                25 + i * cellHeight + cellHeight,
                                (board[i][j] - 2) * 4 + 1);
                    }
                } else if (board[i][j] == 7) {
                    drawBubble(
                            16 + (cellWidth >> 1) + j * cellWidth,
                            25 + i * cellHeight + cellHeight,
                            (board[i][j] - 2) * 4 + 1);
                } else if (board[i][j] == 1) {
                    drawBubble(
                            16 + (cellWidth >> 1) + j * cellWidth,
                            25 + i * cellHeight + cellHeight,
                            board[i][j] - 1);
                }
            }
        }
        // For combo goals the current comboCount digit and its label show during the first four
        // ticks; comboCount indexes scoreDigitRegions, so it has to stay between 0 and 9.
        if ((levelData.goals[level - 1] > 3) && (frame < 4)) {
            drawRegion(bufferGraphics, dataImage, 38, 86,
                    scoreDigitRegions[comboCount][0], scoreDigitRegions[comboCount][1],
                    scoreDigitRegions[comboCount][2], scoreDigitRegions[comboCount][3],
                    Graphics.LEFT | Graphics.TOP);
            drawRegion(bufferGraphics, stateCharImage, 59, 83,
                    stateRegions[3][0], stateRegions[3][1],
                    stateRegions[3][2], stateRegions[3][3],
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawGameScreen() {
        // phaseRotate lasts one tick between the end of the turn animation and the rotation
        // itself; skipping the background here, with nothing drawn for it in the switch, keeps the
        // last turn frame in the buffer.
        if (phase != phaseRotate) {
            bufferGraphics.drawImage(backImage, 0, 0, 0);
        }
        switch (phase) {
            case phaseNone:
            case phaseOpening:
                bufferGraphics.drawImage(blebBackImages[0], getWidth() >> 1, 22, Graphics.HCENTER | Graphics.TOP);
                // Opening by tick: board back only for 0-2, a 9-pixel strip of startImage for 3-5,
                // a 35-pixel strip for 6-8, the whole image from 9, and from 12 the two images
                // step through five positions three ticks apiece, the last held to tick 29.
                // updateGame loads the level after tick 33.
                if (frame < 3) {
                    break;
                }
                if (frame < 6) {
                    bufferGraphics.setClip(0, 85, getWidth(), 9);
                    bufferGraphics.drawImage(startImage, 0, 64, 0);
                    break;
                }
                if (frame < 9) {
                    bufferGraphics.setClip(0, 73, getWidth(), 35);
                    bufferGraphics.drawImage(startImage, 0, 64, 0);
                    bufferGraphics.setClip(0, 0, getWidth(), getHeight());
                    break;
                }
                bufferGraphics.drawImage(startImage, 0, 64, 0);
                if (frame < 12) {
                    break;
                }
                if (frame < 15) {
                    bufferGraphics.drawImage(
                            leftCharImage,
                            leftCharPositions[0][0], leftCharPositions[0][1],
                            0);
                    bufferGraphics.drawImage(
                            rightCharImage,
                            rightCharPositions[0][0], rightCharPositions[0][1],
                            0);
                    break;
                }
                if (frame < 18) {
                    bufferGraphics.drawImage(
                            leftCharImage,
                            leftCharPositions[1][0], leftCharPositions[1][1],
                            0);
                    bufferGraphics.drawImage(
                            rightCharImage,
                            rightCharPositions[1][0], rightCharPositions[1][1],
                            0);
                    break;
                }
                if (frame < 21) {
                    bufferGraphics.drawImage(
                            leftCharImage,
                            leftCharPositions[2][0], leftCharPositions[2][1],
                            0);
                    bufferGraphics.drawImage(
                            rightCharImage,
                            rightCharPositions[2][0], rightCharPositions[2][1],
                            0);
                    break;
                }
                if (frame < 24) {
                    bufferGraphics.drawImage(
                            leftCharImage,
                            leftCharPositions[3][0], leftCharPositions[3][1],
                            0);
                    bufferGraphics.drawImage(
                            rightCharImage,
                            rightCharPositions[3][0], rightCharPositions[3][1],
                            0);
                    break;
                }
                if (frame < 30) {
                    bufferGraphics.drawImage(
                            leftCharImage,
                            leftCharPositions[4][0], leftCharPositions[4][1],
                            0);
                    bufferGraphics.drawImage(
                            rightCharImage,
                            rightCharPositions[4][0], rightCharPositions[4][1],
                            0);
                }
                break;
            case phaseInput:
            case phaseFall:
            case phaseCheck:
                drawBoardSimple();
                break;
            case phaseTurn:
                // Left and right are 6-tick quarter turns drawn with their own direction number;
                // up uses the direction-1 and down the direction-2 half-turn animation over 10
                // ticks, matching the two rotateBoard calls each makes.
                if ((pickDirection == dirRight) || (pickDirection == dirLeft)) {
                    drawRotationHint(pickDirection, frame, 6);
                    drawPathAnim(pickDirection, frame, 6);
                } else if ((pickDirection == dirUp) || (pickDirection == dirDown)) {
                    if (pickDirection == dirUp) {
                        drawRotationHint(1, frame);
                        drawPathAnim(1, frame);
                    } else if (pickDirection == dirDown) {
                        drawRotationHint(2, frame);
                        drawPathAnim(2, frame);
                    }
                }
                break;
            case phaseLand:
                drawBoardFinal();
                break;
            case phaseBlast:
                drawBoard();
                break;
            case phasePass:
                // The pass banner switches image every four ticks, with a 2-pixel vertical shift
                // between the two, over the 21 ticks before the next level.
                bufferGraphics.drawImage(blebBackImages[themeIndex], getWidth() >> 1, 22, Graphics.HCENTER | Graphics.TOP);
                if (frame < 4) {
                    bufferGraphics.drawImage(passImages[1], getWidth() >> 1, 11, Graphics.HCENTER | Graphics.TOP);
                } else if (frame < 8) {
                    bufferGraphics.drawImage(passImages[0], getWidth() >> 1, 9, Graphics.HCENTER | Graphics.TOP);
                } else if (frame < 12) {
                    bufferGraphics.drawImage(passImages[1], getWidth() >> 1, 11, Graphics.HCENTER | Graphics.TOP);
                } else if (frame < 16) {
                    bufferGraphics.drawImage(passImages[0], getWidth() >> 1, 9, Graphics.HCENTER | Graphics.TOP);
                } else {
                    bufferGraphics.drawImage(passImages[1], getWidth() >> 1, 11, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            default:
                break;
        }
        // Controls and status show from input through blast; the button of the picked direction is
        // replaced by the animated selector from selectImage.
        if ((phase >= phaseInput) && (phase < phasePass)) {
            if (pickDirection != dirLeft) {
                bufferGraphics.drawImage(circleButtonImages[0], 5, 90, 0);
            }
            if (pickDirection != dirUp) {
                bufferGraphics.drawImage(circleButtonImages[0], 81, 14, 0);
            }
            if (pickDirection != dirRight) {
                bufferGraphics.drawImage(circleButtonImages[1], 157, 90, 0);
            }
            if (pickDirection != dirDown) {
                bufferGraphics.drawImage(circleButtonImages[1], 81, 166, 0);
            }
            switch (pickDirection) {
                case dirLeft:
                    drawRegion(bufferGraphics, selectImage, 2, 84,
                            (arrowFrame + 4) * 28, 0, 28, 28,
                            Graphics.LEFT | Graphics.TOP);
                    break;
                case dirRight:
                    drawRegion(bufferGraphics, selectImage, 146, 84,
                            arrowFrame * 28, 0, 28, 28,
                            Graphics.LEFT | Graphics.TOP);
                    break;
                case dirUp:
                    drawRegion(bufferGraphics, selectImage, 74, 11,
                            (arrowFrame + 4) * 28, 0, 28, 28,
                            Graphics.LEFT | Graphics.TOP);
                    break;
                case dirDown:
                    drawRegion(bufferGraphics, selectImage, 74, 154,
                            arrowFrame * 28, 0, 28, 28,
                            Graphics.LEFT | Graphics.TOP);
                    break;
                default:
                    break;
            }
            // angleImages[0] goes with left or right, angleImages[1] with up or down.
            if ((pickDirection == dirLeft) || (pickDirection == dirRight)) {
                bufferGraphics.drawImage(angleImages[0], 22, 180, 0);
            } else {
                bufferGraphics.drawImage(angleImages[1], 22, 180, 0);
            }
            drawScore();
            drawLevelNumber();
            drawStateChar();
        }
        bufferGraphics.drawImage(retryImage, 122, 192, 0);
    }

    /**
     * Still board for input, fall and check: every value above 1, 7 included, uses its resting
     * frame, and value 1 uses region 0.
     */
    private void drawBoardSimple() {
        bufferGraphics.drawImage(blebBackImages[themeIndex], getWidth() >> 1, 22, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < levelData.width; i++) {
            for (int j = 0; j < levelData.height; j++) {
                if (board[i][j] > 1) {
                    drawBubble(
                            16 + (cellWidth >> 1) + j * cellWidth,
                            25 + i * cellHeight + cellHeight,
                            (board[i][j] - 2) * 4 + 1);
                } else if (board[i][j] == 1) {
                    drawBubble(
                            16 + (cellWidth >> 1) + j * cellWidth,
                            25 + i * cellHeight + cellHeight,
                            board[i][j] - 1);
                }
            }
        }
    }

    /**
     * Quarter-turn animation. Each non-empty cell is drawn at positions from levelData.rotationPositions:
     * sets 0 then 1 for direction 2, sets 2 then 3 for direction 1, each for half of maxPhase
     * ticks. At phase maxPhase or later, animX and animY keep their last values.
     */
    private void drawPathAnim(int direction, int phase, int maxPhase) {
        for (int i = 0; i < levelData.width; i++) {
            for (int j = 0; j < levelData.height; j++) {
                if (board[i][j] > 0) {
                    if (direction == 2) {
                        if (phase < (maxPhase >> 1)) {
                            animX = levelData.rotationPositions[0][i][j][0];
                            animY = levelData.rotationPositions[0][i][j][1];
                        } else if (phase < maxPhase) {
                            animX = levelData.rotationPositions[1][i][j][0];
                            animY = levelData.rotationPositions[1][i][j][1];
                        }
                    } else if (direction == 1) {
                        if (phase < (maxPhase >> 1)) {
                            animX = levelData.rotationPositions[2][i][j][0];
                            animY = levelData.rotationPositions[2][i][j][1];
                        } else if (phase < maxPhase) {
                            animX = levelData.rotationPositions[3][i][j][0];
                            animY = levelData.rotationPositions[3][i][j][1];
                        }
                    }
                    if (board[i][j] > 1) {
                        // drawBubble places the bottom edge at the given y, so the bubble stands
                        // 12 pixels, half a cell, below the stored y.
                        drawBubble(animX, animY + 12, (board[i][j] - 2) * 4 + 1);
                    } else if (board[i][j] == 1) {
                        drawBubble(animX, animY + 12, board[i][j] - 1);
                    }
                }
            }
        }
    }

    /**
     * Half-turn animation: five 2-tick steps through rotationPositions sets 0, 1, 4, 6, 8 (direction 2) or 2,
     * 3, 5, 7, 9 (direction 1). From tick 10 on, moveX and moveY keep their last values.
     */
    private void drawPathAnim(int direction, int phase) {
        for (int i = 0; i < levelData.width; i++) {
            for (int j = 0; j < levelData.height; j++) {
                if (board[i][j] > 0) {
                    if (direction == 2) {
                        if (phase < 2) {
                            moveX = levelData.rotationPositions[0][i][j][0];
                            moveY = levelData.rotationPositions[0][i][j][1];
                        } else if (phase < 4) {
                            moveX = levelData.rotationPositions[1][i][j][0];
                            moveY = levelData.rotationPositions[1][i][j][1];
                        } else if (phase < 6) {
                            moveX = levelData.rotationPositions[4][i][j][0];
                            moveY = levelData.rotationPositions[4][i][j][1];
                        } else if (phase < 8) {
                            moveX = levelData.rotationPositions[6][i][j][0];
                            moveY = levelData.rotationPositions[6][i][j][1];
                        } else if (phase < 10) {
                            moveX = levelData.rotationPositions[8][i][j][0];
                            moveY = levelData.rotationPositions[8][i][j][1];
                        }
                    } else if (direction == 1) {
                        if (phase < 2) {
                            moveX = levelData.rotationPositions[2][i][j][0];
                            moveY = levelData.rotationPositions[2][i][j][1];
                        } else if (phase < 4) {
                            moveX = levelData.rotationPositions[3][i][j][0];
                            moveY = levelData.rotationPositions[3][i][j][1];
                        } else if (phase < 6) {
                            moveX = levelData.rotationPositions[5][i][j][0];
                            moveY = levelData.rotationPositions[5][i][j][1];
                        } else if (phase < 8) {
                            moveX = levelData.rotationPositions[7][i][j][0];
                            moveY = levelData.rotationPositions[7][i][j][1];
                        } else if (phase < 10) {
                            moveX = levelData.rotationPositions[9][i][j][0];
                            moveY = levelData.rotationPositions[9][i][j][1];
                        }
                    }
                    if (board[i][j] > 1) {
                        drawBubble(moveX, moveY + 12, (board[i][j] - 2) * 4 + 1);
                    } else if (board[i][j] == 1) {
                        drawBubble(moveX, moveY + 12, board[i][j] - 1);
                    }
                }
            }
        }
    }

    /**
     * Landing picture: colours 2 to 6 play landing frames +2, +3 and +4 for three ticks each and
     * are back on their resting frame at tick 9, the last tick before phaseLand ends; values 1 and
     * 7 stay still.
     */
    private void drawBoardFinal() {
        bufferGraphics.drawImage(blebBackImages[themeIndex], getWidth() >> 1, 22, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < levelData.width; i++) {
            for (int j = 0; j < levelData.height; j++) {
                if (board[i][j] == 1) {
                    drawBubble(
                            16 + (cellWidth >> 1) + j * cellWidth,
                            25 + i * cellHeight + cellHeight,
                            board[i][j] - 1);
                } else if (board[i][j] == 7) {
                    drawBubble(
                            16 + (cellWidth >> 1) + j * cellWidth,
                            25 + i * cellHeight + cellHeight,
                            (board[i][j] - 2) * 4 + 1);
                } else if (board[i][j] > 1) {
                    if (frame < 3) {
                        drawBubble(
                                16 + (cellWidth >> 1) + j * cellWidth,
                                25 + i * cellHeight + cellHeight,
                                (board[i][j] - 2) * 4 + 2);
                    } else if (frame < 6) {
                        drawBubble(
                                16 + (cellWidth >> 1) + j * cellWidth,
                                25 + i * cellHeight + cellHeight,
                                (board[i][j] - 2) * 4 + 3);
                    } else if (frame < 9) {
                        drawBubble(
                                16 + (cellWidth >> 1) + j * cellWidth,
                                25 + i * cellHeight + cellHeight,
                                (board[i][j] - 2) * 4 + 4);
                    } else {
                        drawBubble(
                                16 + (cellWidth >> 1) + j * cellWidth,
                                25 + i * cellHeight + cellHeight,
                                (board[i][j] - 2) * 4 + 1);
                    }
                }
            }
        }
    }

    /**
     * Quarter-turn overlay drawn in place of the board back: the first half of maxPhase ticks and
     * the second half use different circleImages picked by direction and themeIndex. With
     * direction 2 and theme 0, circleImages[0] shows for ticks 0-2 and circleImages[1] for 3-5.
     */
    private void drawRotationHint(int direction, int phase, int maxPhase) {
        if (phase < (maxPhase >> 1)) {
            if (direction == 2) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[0], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[2], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (direction == 1) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[3], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[1], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (phase < maxPhase) {
            if (direction == 2) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[1], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[3], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (direction == 1) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[2], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[0], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Half-turn overlay in 2-tick steps: two circle steps, then for ticks 4-5 the board back of
     * the other theme, then two more circle steps. A half turn does not flip themeIndex, so the
     * picture ends on the theme it started from.
     */
    private void drawRotationHint(int direction, int phase) {
        if (phase < 2) {
            if (direction == 2) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[0], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[2], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (direction == 1) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[3], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[1], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (phase < 4) {
            if (direction == 2) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[1], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[3], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (direction == 1) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[2], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[0], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (phase < 6) {
            if (themeIndex == 0) {
                bufferGraphics.drawImage(blebBackImages[1], getWidth() >> 1, 22, Graphics.HCENTER | Graphics.TOP);
            } else if (themeIndex == 1) {
                bufferGraphics.drawImage(blebBackImages[0], getWidth() >> 1, 22, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (phase < 8) {
            if (direction == 2) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[0], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[2], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (direction == 1) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[1], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[3], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (phase < 10) {
            if (direction == 2) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[1], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[3], getWidth() >> 1, -3, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (direction == 1) {
                if (themeIndex == 0) {
                    bufferGraphics.drawImage(circleImages[0], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                } else if (themeIndex == 1) {
                    bufferGraphics.drawImage(circleImages[2], getWidth() >> 1, 7, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Shows introImage3 for 10 ticks, then saves records, stops the music and sets exitRequested, which
     * ends the run loop.
     */
    private void drawFadeOut() {
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
        // frame advances here in paint, as in drawIntro, since update has no case for this screen.
        if (frame < 10) {
            frame++;
            bufferGraphics.drawImage(
                    introImage3,
                    getWidth() >> 1,
                    (getHeight() - introImage3.getHeight()) >> 1,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
            saveRecords();
            stopMusic();
            exitRequested = true;
        }
    }

    /**
     * Returns a value from the lower bound up to, not including, the upper, whichever argument
     * that is: randomBetween(2, 7) and randomBetween(7, 2) both give 2 to 6. Equal bounds divide
     * by zero and throw ArithmeticException.
     */
    final int randomBetween(int min, int max) {
        int temp = random.nextInt();
        if (min < max) {
            return Math.abs(temp % (max - min)) + min;
        }
        return Math.abs(temp % (min - max)) + max;
    }

    final int randomBelow(int range) {
        if (range <= 0) {
            return 0;
        }
        // The unsigned shift clears the sign bit, so the remainder lies in 0 to range - 1.
        return (random.nextInt() >>> 1) % range;
    }

    /**
     * If the canvas is hidden mid-game the music stops and the game moves to the pause screen,
     * which draws pauseImage over the last game frame; the back key resumes play and playMusic
     * continues the tune from where it stopped.
     */
    protected void hideNotify() {
        if (screen == screenGame) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
            screen = screenPaused;
        }
    }

    /**
     * Loads every image from the root of the resources; an exception ends loading at the failing
     * file, leaves that field and the later ones unassigned, and is only printed.
     */
    private void loadImages() {
        try {
            introImage1 = Image.createImage("/cp.png");
            introImage2 = Image.createImage("/cp.png");
            introImage3 = Image.createImage("/cp.png");
            mainImage = Image.createImage("/main.png");
            pauseImage = Image.createImage("/pause.png");
            backImage = Image.createImage("/back0.png");
            retryImage = Image.createImage("/retry.png");
            startImage = Image.createImage("/startG.png");
            leftCharImage = Image.createImage("/kai.png");
            rightCharImage = Image.createImage("/shi.png");
            passImages = new Image[2];
            passImages[0] = Image.createImage("/pass0.png");
            passImages[1] = Image.createImage("/pass1.png");
            blebBackImages = new Image[2];
            blebBackImages[0] = Image.createImage("/blebBack0.png");
            blebBackImages[1] = Image.createImage("/blebBack1.png");
            menuImage = Image.createImage("/menu.png");
            menuTitleImage = Image.createImage("/menuTit.png");
            soundImage = Image.createImage("/sound.png");
            arrowImage = Image.createImage("/arrBack.png");
            dataImage = Image.createImage("/data.png");
            backgroundImage = Image.createImage("/background.png");
            stateCharImage = Image.createImage("/stateChar.png");
            blastImage = Image.createImage("/blast.png");
            circleImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                circleImages[i] = Image.createImage("/circ" + i + ".png");
            }
            circleButtonImages = new Image[2];
            circleButtonImages[0] = Image.createImage("/circFL0.png");
            circleButtonImages[1] = Image.createImage("/circFL1.png");
            angleImages = new Image[2];
            angleImages[0] = Image.createImage("/angle0.png");
            angleImages[1] = Image.createImage("/angle1.png");
            colorEggImage = Image.createImage("/colorEgg.png");
            selectImage = Image.createImage("/circF1.png");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a player from the MIDI resource that loops without end (loop count -1). A failure is
     * printed and leaves player null; errors while closing the stream are ignored.
     */
    public void initMusic() {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/2.mid");
            player = Manager.createPlayer(is, "audio/midi");
            player.prefetch();
            player.realize();
            player.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * True when some cell of value 2 to 6 is in a group of four or more, per the cellState
     * markGroups built.
     */
    private boolean hasMatch() {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                if ((cellState[i][j] == 1) && (board[i][j] > 1) && (board[i][j] < 7)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Keys '#'..'9' map to bits 0..22, game actions to bits 23..30.
    protected synchronized void keyPressed(int key) {
        int gameAction = 0;
        if (key == -6) {
            keysPressed |= keySoftLeftBit;
        } else if (key == -7) {
            keysPressed |= keyBackBit;
        } else if ((key - 35 >= 0) && (key - 57 <= 0)) {
            keysPressed |= 1 << key - 35;
            keysHeld |= 1 << key - 35;
        } else if (key != 0) {
            // Game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 land on bits 23, 24, 27, 28
            // and 30.
            gameAction = getGameAction(key);
            if ((gameAction - 1 >= 0) && (gameAction - 8 <= 0)) {
                keysPressed |= 1 << gameAction + 22;
                keysHeld |= 1 << gameAction + 22;
            }
        }
    }

    /**
     * For number keys and game actions only the held bit is cleared, so a quick press still
     * reaches the next tick through keysPressed; the two soft keys have no held bit and are
     * cleared from keysPressed itself, so releasing one before the tick drops the press.
     */
    protected synchronized void keyReleased(int key) {
        int gameAction = 0;
        if (key == -6) {
            keysPressed &= ~keySoftLeftBit;
        } else if (key == -7) {
            keysPressed &= ~keyBackBit;
        } else if ((key - 35 >= 0) && (key - 57 <= 0)) {
            keysHeld &= ~(1 << key - 35);
        } else if (key != 0) {
            gameAction = getGameAction(key);
            if ((gameAction - 1 >= 0) && (gameAction - 8 <= 0)) {
                keysHeld &= ~(1 << gameAction + 22);
            }
        }
    }

    /**
     * Copies level (1-based) into both board and savedBoard, so a start or retry begins from the
     * stored layout with both boards equal. The arrays are allocated height by width but indexed
     * [row][col] elsewhere, so levels must be square.
     */
    private void loadLevel(int level) {
        board = null;
        savedBoard = null;
        board = new byte[levelData.height][levelData.width];
        savedBoard = new byte[levelData.height][levelData.width];
        for (int i = 0; i < levelData.height; i++) {
            // Copying rows leaves levelData.levels unchanged by play, so a retry gets the original
            // layout back.
            System.arraycopy(levelData.levels[level - 1][i], 0, board[i], 0, levelData.levels[level - 1][i].length);
            System.arraycopy(levelData.levels[level - 1][i], 0, savedBoard[i], 0, levelData.levels[level - 1][i].length);
        }
    }

    /**
     * Composes the current screen in the back buffer and copies it out in one drawImage; any
     * exception is printed and that frame is not copied.
     */
    protected void paint(Graphics g) {
        // Resets the clip that the opening sequence may have left narrowed.
        bufferGraphics.setClip(0, 0, getWidth(), getHeight());
        try {
            switch (screen) {
                case screenIntro:
                    drawIntro();
                    break;
                case screenMenu:
                    drawMainMenu();
                    break;
                case screenGame:
                    drawGameScreen();
                    break;
                case screenSound:
                    drawSoundMenu();
                    break;
                case screenInstructions:
                    drawInstructions();
                    break;
                case screenAbout:
                    drawAboutPage();
                    break;
                case screenScores:
                    drawScores();
                    break;
                case screenPaused:
                    bufferGraphics.drawImage(
                            pauseImage,
                            getWidth() >> 1,
                            getHeight() >> 1,
                            Graphics.HCENTER | Graphics.TOP);
                    break;
                case screenFadeOut:
                    drawFadeOut();
                    break;
                case screenTitle:
                    drawTitleScreen();
                    break;
                default:
                    break;
            }
            g.drawImage(bufferImage, 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One tick of input handling for the current screen, on the loop thread; it shares a lock with
     * the key handlers, so keysPressed cannot change halfway through a tick. Intro and fade-out
     * have no case here because paint drives them.
     */
    private synchronized void update() {
        switch (screen) {
            case screenMenu:
                // frame runs 0 to 6 for the marker blink; when it wraps after a selection change,
                // the change animation ends.
                frame++;
                if (frame > 6) {
                    if (!selectReady) {
                        selectReady = true;
                        prevMenuIndex = menuIndex;
                    }
                    frame = 0;
                }
                if ((keysPressed & keyMaskFire) != 0) {
                    switch (menuIndex) {
                        case menuNewGame:
                            screen = screenStart;
                            break;
                        case menuSound:
                            screen = screenSound;
                            break;
                        case menuScores:
                            // A non-zero score is filed before the table is shown; a score already
                            // in the top six only selects its row.
                            if (score != 0) {
                                recordScore();
                            }
                            screen = screenScores;
                            break;
                        case menuInstructions:
                            screen = screenInstructions;
                            break;
                        case menuAbout:
                            screen = screenAbout;
                            break;
                        case menuQuit:
                            try {
                                // introImage3 was dropped after the intro, so it is loaded again
                                // for the fade-out screen.
                                introImage3 = null;
                                introImage3 = Image.createImage("/cp.png");
                            } catch (Exception e) {
                            }
                            screen = screenFadeOut;
                            break;
                        default:
                            break;
                    }
                    keysPressed &= ~keyMaskFire;
                } else if ((keysPressed & keyMaskUp) != 0) {
                    if (selectReady) {
                        if (menuIndex > 0)
                            menuIndex--;
                        else
                            menuIndex = 0;
                        frame = 0;
                        selectReady = false;
                    }
                    keysPressed &= ~keyMaskUp;
                } else if ((keysPressed & keyMaskDown) != 0) {
                    if (selectReady) {
                        if (menuIndex < menuQuit)
                            menuIndex++;
                        else
                            menuIndex = menuQuit;
                        frame = 0;
                        selectReady = false;
                    }
                    keysPressed &= ~keyMaskDown;
                }
                // Any other keys pressed this tick are dropped.
                keysPressed = 0;
                break;
            case screenStart:
                startGame();
                break;
            case screenGame:
                updateGame();
                break;
            case screenSound:
                if ((keysPressed & keyBackBit) != 0) {
                    screen = screenMenu;
                    keysPressed &= ~keyBackBit;
                } else if ((keysPressed & keyMaskLeft) != 0) {
                    // Left turns sound on and right turns it off; the choice reaches the store
                    // only when quitting through the fade-out.
                    soundOn = true;
                    keysPressed &= ~keyMaskUp;
                } else if ((keysPressed & keyMaskRight) != 0) {
                    soundOn = false;
                    keysPressed &= ~keyMaskDown;
                }
                keysPressed = 0;
                break;
            case screenInstructions:
                if ((keysPressed & keyBackBit) != 0) {
                    screen = screenMenu;
                    scrollTop = 0;
                    keysPressed &= ~keyBackBit;
                } else if ((keysPressed & keyMaskUp) != 0) {
                    if (scrollTop > 0)
                        scrollTop--;
                    keysPressed &= ~keyMaskUp;
                } else if ((keysPressed & keyMaskDown) != 0) {
                    // Scrolling stops at scrollTop = length - 5, leaving the last line in the
                    // fifth of six rows: 41 for the 46 instruction lines.
                    if (scrollTop <= instructionLines.length - 6)
                        scrollTop++;
                    keysPressed &= ~keyMaskDown;
                }
                keysPressed = 0;
                break;
            case screenAbout:
                if ((keysPressed & keyBackBit) != 0) {
                    screen = screenMenu;
                    scrollTop = 0;
                    keysPressed &= ~keyBackBit;
                } else if ((keysPressed & keyMaskUp) != 0) {
                    if (scrollTop > 0)
                        scrollTop--;
                    keysPressed &= ~keyMaskUp;
                } else if ((keysPressed & keyMaskDown) != 0) {
                    if (scrollTop <= aboutLines.length - 6)
                        scrollTop++;
                    keysPressed &= ~keyMaskDown;
                }
                keysPressed = 0;
                break;
            case screenScores:
                if ((keysPressed & keyBackBit) != 0) {
                    screen = screenMenu;
                    keysPressed &= ~keyBackBit;
                }
                keysPressed = 0;
                break;
            case screenPaused:
                if ((keysPressed & keyBackBit) != 0) {
                    playMusic();
                    screen = screenGame;
                    keysPressed &= ~keyBackBit;
                }
                keysPressed = 0;
                break;
            case screenTitle:
                // Any key, soft keys included, leaves the title screen.
                if (keysPressed != 0) {
                    screen = screenMenu;
                }
                keysPressed = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Runs once after each landing: markGroups rebuilds cellState and hasMatch chooses between
     * blasting and returning to input. A turn that clears one group and whose fall forms another
     * gives comboCount 1 and then 2.
     */
    private void checkMatches() {
        markGroups();
        if (hasMatch()) {
            if (lastPhase == phaseBlast) {
                comboCount++;
            } else {
                comboCount = 1;
            }
            // frame restarts so drawBoard's blast ticks and the 11-tick blast step count from
            // zero.
            frame = 0;
            phase = phaseBlast;
            lastPhase = phase;
        } else {
            phase = phaseInput;
            lastPhase = phase;
        }
    }

    /**
     * Resets level, score and theme and starts the opening sequence; the board is loaded only when
     * the opening ends.
     */
    private void startGame() {
        level = 1;
        score = 0;
        themeIndex = 0;
        frame = 0;
        pickDirection = dirLeft;
        phase = phaseOpening;
        screen = screenGame;
    }

    /**
     * Advances the game one tick by phase, then the selector animation, then drops keys not
     * handled. playMusic runs every tick, so music restarts after any stop while soundOn is true.
     */
    private void updateGame() {
        playMusic();
        switch (phase) {
            case phaseOpening:
                frame++;
                // The opening lasts 34 ticks before the level is loaded and input begins.
                if (frame > 33) {
                    frame = 0;
                    loadLevel(level);
                    comboCount = 0;
                    phase = phaseInput;
                }
                break;
            case phaseInput:
                // keyBit14 (key code 49) reloads the level from its stored layout and clears the
                // combo.
                if ((keysPressed & keyBit14) != 0) {
                    comboCount = 0;
                    loadLevel(level);
                    keysPressed &= ~keyBit18;
                } else if ((keysPressed & keyBackBit) != 0) {
                    stopMusic();
                    if (score != 0) {
                        recordScore();
                        screen = screenScores;
                    } else {
                        screen = screenMenu;
                    }
                    keysPressed &= ~keyBackBit;
                } else if ((keysPressed & keyMaskFire) != 0) {
                    phase = phaseTurn;
                    keysPressed &= ~keyMaskFire;
                } else if ((keysPressed & keyMaskUp) != 0) {
                    pickDirection = dirUp;
                    keysPressed &= ~keyMaskUp;
                } else if ((keysPressed & keyMaskDown) != 0) {
                    pickDirection = dirDown;
                    keysPressed &= ~keyMaskDown;
                } else if ((keysPressed & keyMaskLeft) != 0) {
                    pickDirection = dirLeft;
                    keysPressed &= ~keyMaskLeft;
                } else if ((keysPressed & keyMaskRight) != 0) {
                    pickDirection = dirRight;
                    keysPressed &= ~keyMaskRight;
                }
                keysPressed = 0;
                break;
            case phaseRotate:
                // Up is two direction-1 quarter turns and down two direction-2 ones; rotateBoard
                // copies its result into savedBoard, so the second call turns the first result.
                // Left and right pass pickDirection, 1 or 2, straight through.
                if (pickDirection == dirUp) {
                    rotateBoard(1);
                    rotateBoard(1);
                } else if (pickDirection == dirDown) {
                    rotateBoard(2);
                    rotateBoard(2);
                } else {
                    rotateBoard(pickDirection);
                }
                phase = phaseFall;
                frame = 0;
                break;
            case phaseTurn:
                frame++;
                // Half turns wait 10 ticks, matching the half-turn animation; quarter turns wait 6
                // and then flip themeIndex, switching the board back picture.
                if ((pickDirection != dirLeft) && (pickDirection != dirRight)) {
                    if (((pickDirection != dirUp) && (pickDirection != dirDown)) || (frame < 10)) {
                        break;
                    }
                    frame = 0;
                    phase = phaseRotate;
                    break;
                }
                if (frame >= 6) {
                    if (themeIndex == 0) {
                        themeIndex = 1;
                    } else {
                        themeIndex = 0;
                    }
                    frame = 0;
                    phase = phaseRotate;
                }
                break;
            case phaseFall:
                frame++;
                // After four ticks every tick makes a pass moving each value above 1 into an empty
                // cell below it. Scanning top to bottom lets a lone bubble drop to the bottom in
                // one pass while a stack drops more slowly: with bubbles in rows 0 and 1 over an
                // empty column, pass one moves row 1 to row 5, pass two row 0 to row 4, and pass
                // three moves nothing and ends the fall.
                if (frame > 3) {
                    cascadeMoved = false;
                    for (int i = 0; i < levelData.width - 1; i++) {
                        for (int j = 0; j < levelData.height; j++) {
                            if ((board[i][j] > 1) && (board[i + 1][j] == 0)) {
                                board[i + 1][j] = board[i][j];
                                board[i][j] = 0;
                                cascadeMoved = true;
                            }
                        }
                    }
                    if (!cascadeMoved) {
                        frame = 0;
                        phase = phaseLand;
                    }
                }
                break;
            case phaseLand:
                frame++;
                // After the landing frames savedBoard takes the settled board, so the next
                // rotation starts from it.
                if (frame > 9) {
                    for (int i = 0; i < levelData.height; i++) {
                        System.arraycopy(board[i], 0, savedBoard[i], 0, board[i].length);
                    }
                    frame = 0;
                    phase = phaseCheck;
                }
                break;
            case phaseCheck:
                checkMatches();
                break;
            case phaseBlast:
                frame++;
                // After 11 ticks the marked group cells are emptied; the completion test sees the
                // emptied board, and otherwise the remaining cells fall and are checked again.
                if (frame > 10) {
                    for (int i = 0; i < 6; i++) {
                        for (int j = 0; j < 6; j++) {
                            if ((cellState[i][j] == 1) && (board[i][j] > 1) && (board[i][j] < 7)) {
                                board[i][j] = 0;
                            }
                        }
                    }
                    frame = 0;
                    if (isLevelComplete()) {
                        phase = phasePass;
                    } else {
                        phase = phaseFall;
                    }
                }
                break;
            case phasePass:
                frame++;
                if (frame > 20) {
                    frame = 0;
                    // Each pass adds 100, so score never exceeds 5000. Only levels below 50
                    // advance; passing level 50 ends the game in the high-score table.
                    score += 100;
                    if (level < 50) {
                        level++;
                        phase = phaseOpening;
                    } else {
                        stopMusic();
                        recordScore();
                        screen = screenScores;
                    }
                }
                break;
            default:
                break;
        }
        // Runs after the phase step, so the selector uses the phase just set.
        updateAnimation(phase);
        keysPressed = 0;
    }

    /**
     * Files score in the table and sets selectedRank to its row. A score equal to one of the six
     * shown entries only selects that row; otherwise it goes into slot 6 and a bubble sort orders
     * all seven descending. {500, 300, 200, 0, 0, 0, 0} with 400 becomes {500, 400, 300, 200, 0,
     * 0, 0} and row 1 is selected. A score that ends in slot 6 leaves selectedRank as it was.
     */
    private void recordScore() {
        for (int i = 0; i < highScores.length - 1; i++) {
            if (score == highScores[i]) {
                selectedRank = i;
                return;
            }
        }
        highScores[6] = score;
        int temp = 0;
        for (int i = 0; i < highScores.length - 1; i++) {
            for (int j = 0; j < highScores.length - 1; j++) {
                if (highScores[j] < highScores[j + 1]) {
                    temp = highScores[j];
                    highScores[j] = highScores[j + 1];
                    highScores[j + 1] = temp;
                }
            }
        }
        for (int i = 0; i < highScores.length - 1; i++) {
            if (score == highScores[i]) {
                selectedRank = i;
                return;
            }
        }
    }

    /**
     * Game loop: update, then repaint and serviceRepaints so the frame is drawn before the next
     * tick is timed.
     */
    public void run() {
        while (true) {
            Thread.yield();
            long now = System.currentTimeMillis();
            lastFrameTime = now;
            update();
            // drawFadeOut sets exitRequested after saving records and stopping the music. The loop then
            // ends the MIDlet and returns.
            if (exitRequested) {
                try {
                    midlet.notifyDestroyed();
                } catch (Exception e) {
                }
                return;
            }
            repaint();
            serviceRepaints();
            // Waits out the rest of 62 ms from the tick start, about 16 ticks a second; a tick
            // that takes longer is followed at once by the next.
            while (System.currentTimeMillis() - now < 62L) {
                Thread.yield();
            }
        }
    }

    /**
     * Starts the player while sound is on; start on a player that is already running returns at
     * once, so the per-tick calls keep a single playback going.
     */
    public void playMusic() {
        if (soundOn) {
            try {
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and rewinds, so the next playMusic plays the tune from its beginning; does nothing
     * while no player exists.
     */
    public void stopMusic() {
        if (player != null) {
            try {
                player.stop();
                player.setMediaTime(0L);
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

}
