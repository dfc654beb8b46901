/*
 * Checks the board rules one at a time on a game started at level 1. board turns digit strings
 * into a grid, and settle installs it and steps from a chosen phase to the next input. Each test
 * then compares the grid, streak, goal result or score table with expected values. Cells 1 stay
 * put and never blast, cells 7 fall but never blast, and other digits are colours.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the jobs rest on, run by the canvas of a started game. */
public class RulesTest {
    /**
     * Values of the canvas's phase field; settle starts from FALL or CHECK, or from INPUT when
     * nothing should move.
     */
    private static final int FALL = 5;
    private static final int SETTLE = 6;
    private static final int CHECK = 7;

    /**
     * Each of the six strings must hold six characters: '.' is an empty 0 and a digit is its
     * value, so "..23.." becomes 0,0,2,3,0,0.
     */
    private static byte[][] board(String... rows) {
        byte[][] grid = new byte[6][6];
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                char cell = rows[r].charAt(c);
                grid[r][c] = (byte) (cell == '.' ? 0 : cell - '0');
            }
        }
        return grid;
    }

    /** Puts the board on level 1 (clear every colour) and steps from the given phase to the next input. */
    private static Game settle(Game game, byte[][] grid, int phase) throws Exception {
        game.canvas.grid = grid;
        for (int r = 0; r < 6; r++) {
            System.arraycopy(grid[r], 0, game.canvas.savedGrid[r], 0, 6);
        }
        // The phase field takes a Byte, since Field.set will not narrow a boxed Integer to byte.
        game.set("phase", (byte) phase);
        // Every board keeps a colour, so level 1's goal stays unmet and the phases return to input
        // instead of passing.
        game.until("phase", Game.INPUT);
        return game;
    }

    @Test
    public void fourOfAColourBlastButThreeAndFixedAndInertCellsDoNot() throws Exception {
        Game game = Game.start();
        game.playLevel(1);
        settle(game, board(
                "......",
                "......",
                "..2...",
                "..23..",
                "112377",
                "112377"), CHECK);
        // The vertical 2s blast. The three 3s, the fixed 1s and the inert 7s stay, though each 1
        // and 7 forms a square of four.
        assertArrayEquals(board(
                "......",
                "......",
                "......",
                "...3..",
                "11.377",
                "11.377"), game.canvas.grid);
        assertEquals(1, game.num("streak"));
    }

    @Test
    public void chainedBlastsCountTheStreakAndANewTurnStartsItAgain() throws Exception {
        Game game = Game.start();
        game.playLevel(1);
        settle(game, board(
                "......",
                "......",
                "......",
                ".....4",
                ".333.4",
                "322224"), CHECK);
        // The four 2s blast, and the 3s above fall beside the 3 in column 0 and blast as a second
        // group. The three 4s stay, giving streak 2.
        assertArrayEquals(board(
                "......",
                "......",
                "......",
                ".....4",
                ".....4",
                ".....4"), game.canvas.grid);
        assertEquals(2, game.num("streak"));
        settle(game, board(
                "......",
                "......",
                "......",
                ".....4",
                ".....4",
                ".22224"), CHECK);
        // One blast here gives streak 1, not 3, so the earlier settle's count is not carried on.
        assertEquals(1, game.num("streak"));
    }

    @Test
    public void fixedCellsStayAndInertCellsFall() throws Exception {
        Game game = Game.start();
        game.playLevel(1);
        settle(game, board(
                "23....",
                "1.....",
                "......",
                "7.....",
                "......",
                "......"), FALL);
        // The 2 rests on the fixed 1 and stays; the inert 7 and the 3 drop to the bottom row.
        assertArrayEquals(board(
                "2.....",
                "1.....",
                "......",
                "......",
                "......",
                "73...."), game.canvas.grid);
    }

    @Test
    public void rotateGridTurnsAQuarterEachWayAndKeepsTheSavedCopy() throws Exception {
        Game game = Game.start();
        game.playLevel(1);
        byte[][] start = board(
                "2....3",
                "......",
                "......",
                "......",
                "......",
                "4....5");
        settle(game, start, Game.INPUT);
        // Argument 1 turns a quarter anticlockwise, so new[r][c] is old[c][5 - r] and the
        // top-right 3 moves to the top-left.
        game.call("rotateGrid", 1);
        byte[][] left = board(
                "3....5",
                "......",
                "......",
                "......",
                "......",
                "2....4");
        assertArrayEquals(left, game.canvas.grid);
        assertArrayEquals(left, game.canvas.savedGrid);
        // Argument 2 turns a quarter the other way, undoing argument 1; a second call moves the
        // top-left 2 to the top-right.
        game.call("rotateGrid", 2);
        assertArrayEquals(start, game.canvas.grid);
        game.call("rotateGrid", 2);
        assertArrayEquals(board(
                "4....2",
                "......",
                "......",
                "......",
                "......",
                "5....3"), game.canvas.grid);
    }

    @Test
    public void turnAnimationEndsAQuarterTurnWhereRotateGridPutsEachCell() {
        int[][][][] positions = new LevelData().rotationPositions;
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                // For cell (0, 0) the final positions are {148, 37} in set 4 and {28, 157} in set
                // 5.
                assertArrayEquals(new int[] {28 + 24 * (5 - r), 37 + 24 * c}, positions[4][r][c]);
                assertArrayEquals(new int[] {28 + 24 * r, 37 + 24 * (5 - c)}, positions[5][r][c]);
            }
        }
    }

    @Test
    public void checkGoalForEachKindOfGoal() throws Exception {
        Game game = Game.start();
        game.playLevel(1);
        byte[][] empty = board("......", "......", "......", "......", "1.....", "17....");
        byte[][] oneColour = board("......", "......", "......", "......", "1.....", "17.2.2");
        byte[][] twoColours = board("......", "......", "......", "......", "1.....", "17.2.3");
        // Goal 1 needs every colour gone, while goal 2 allows one colour to stay; cells 1 and 7 do
        // not count as colours.
        assertGoal(game, 1, empty, 1, true);
        assertGoal(game, 1, oneColour, 1, false);
        assertGoal(game, 2, oneColour, 1, true);
        assertGoal(game, 2, twoColours, 1, false);
        // Goal 3 is met by an empty board, or with a colour left by streak 2 but not 1. Goal 7
        // needs an empty board and streak 5; streak 4 fails.
        assertGoal(game, 3, empty, 1, true);
        assertGoal(game, 3, oneColour, 1, false);
        assertGoal(game, 3, oneColour, 2, true);
        assertGoal(game, 7, empty, 5, true);
        assertGoal(game, 7, empty, 4, false);
        assertGoal(game, 7, oneColour, 5, false);
    }

    private static void assertGoal(Game game, int goal, byte[][] grid, int streak, boolean met) throws Exception {
        byte[] goals = game.canvas.levelData.goals;
        int level = 1;
        // Takes the first level whose goal kind matches; with none, the index runs past the goals
        // array and throws.
        while (goals[level - 1] != goal) {
            level++;
        }
        game.canvas.level = level;
        game.canvas.grid = grid;
        game.set("streak", streak);
        assertEquals("goal " + goal + ", streak " + streak, met, game.call("checkGoal"));
    }

    @Test
    public void recordScoreSortsANewScoreInAndOnlyHighlightsAnEqualOne() throws Exception {
        Game game = Game.start();
        int[] highScores = (int[]) game.get("highScores");
        System.arraycopy(new int[] {600, 500, 400, 300, 200, 100, 0}, 0, highScores, 0, 7);
        game.set("score", 350);
        // 350 goes in at row 3, pushing lower rows down and dropping the 0. Then 500, already in
        // the table, changes nothing and highlights row 1.
        game.call("recordScore");
        assertArrayEquals(new int[] {600, 500, 400, 350, 300, 200, 100}, highScores);
        assertEquals(3, game.num("highlightRow"));
        game.set("score", 500);
        game.call("recordScore");
        assertArrayEquals(new int[] {600, 500, 400, 350, 300, 200, 100}, highScores);
        assertEquals(1, game.num("highlightRow"));
    }

    @Test
    public void recordStoreKeepsTheLastSave() throws Exception {
        Game game = Game.start();
        int[] highScores = (int[]) game.get("highScores");
        highScores[0] = 700;
        game.set("soundOn", false);
        assertTrue((Boolean) game.call("saveScores"));
        highScores[0] = 800;
        game.set("soundOn", true);
        assertTrue((Boolean) game.call("saveScores"));
        highScores[0] = 0;
        game.set("soundOn", false);
        // Both saves succeed, and the load brings back only the second: 800 and sound on.
        assertTrue((Boolean) game.call("loadScores"));
        assertEquals(800, highScores[0]);
        assertTrue((Boolean) game.get("soundOn"));
    }
}
