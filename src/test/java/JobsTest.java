/*
 * Checks each player-facing job through MagicBlebMid as the emulator starts it. Every test takes a
 * fresh Game with an empty record store and reaches its screen with toMenu, open, newGame or
 * playLevel. It then presses keys, steps frames and reads the canvas's private fields by
 * reflection. All tests share one emulator host, and only the exit test reopens it with
 * startAgain, which keeps the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in ../shared/jobs.md, through MagicBlebMid as the host starts it. */
public class JobsTest {
    /**
     * Values of the canvas's state field on the sound, instructions, about, high-score and paused
     * screens, as the tests below observe them.
     */
    private static final int SOUND = 5;
    private static final int HELP = 6;
    private static final int CREDITS = 7;
    private static final int SCORES = 8;
    private static final int PAUSED = 11;

    @Test
    public void startShowsTheIntroThenTheSplashAndAnyKeyOpensTheMenu() throws Exception {
        Game game = Game.start();
        assertNotNull("the last image loaded", game.canvas.arrowImages[1]);
        assertEquals(1, game.num("state"));
        // The intro is state 1, and until steps frames (failing after 500) to the splash at 13.
        // Ten more frames then show that the splash waits for a key.
        game.until("state", 13);
        game.steps(10);
        assertEquals(13, game.num("state"));
        // '0' is none of Game's direction, fire or soft keys, so any key leaves the splash.
        game.press('0');
        assertEquals(Game.MENU, game.num("state"));
    }

    @Test
    public void menuMovesThroughSixItemsAndConfirmOpensOne() throws Exception {
        Game game = Game.start();
        game.toMenu();
        // Seven moves each way over six items end at 5 and at 0, so the selection stops at either
        // end instead of wrapping.
        for (int i = 0; i < 7; i++) {
            game.press(Game.DOWN);
            game.steps(8);
        }
        assertEquals(5, game.num("menuSelection"));
        for (int i = 0; i < 7; i++) {
            game.press(Game.UP);
            game.steps(8);
        }
        assertEquals(0, game.num("menuSelection"));
        game.press(Game.DOWN);
        game.steps(8);
        // The left soft key confirms as fire does, and item 1 opens the sound screen.
        game.press(Game.SOFT_LEFT);
        assertEquals(SOUND, game.num("state"));
    }

    @Test
    public void newGameOpensLevelOneFromLevelData() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.newGame();
        assertEquals(Game.PLAY, game.num("state"));
        assertEquals(1, game.canvas.level);
        // Level 1 is levels[0], so the level data is indexed from zero.
        assertArrayEquals(game.canvas.levelData.levels[0], game.canvas.grid);
    }

    @Test
    public void turnFallsAndChainsBlasts() throws Exception {
        Game game = Game.start();
        game.playLevel(10);
        assertArrayEquals(game.canvas.levelData.levels[9], game.canvas.grid);
        // One upward half turn on level 10 sets off two chained blasts that clear the whole board.
        game.turns("U");
        assertEquals(2, game.num("streak"));
        assertArrayEquals(new byte[6][6], game.canvas.grid);
    }

    @Test
    public void goalMetShowsThePassScreenAndOpensTheNextLevel() throws Exception {
        Game game = Game.start();
        game.playLevel(1);
        game.turns("L");
        assertEquals(Game.PASS, game.num("phase"));
        game.until("level", 2);
        // Passing one level scores 100 points, the amount LevelsTest counts fifty times.
        assertEquals(100, game.num("score"));
        game.until("phase", Game.INPUT);
        assertArrayEquals(game.canvas.levelData.levels[1], game.canvas.grid);
    }

    @Test
    public void keyOneRestartsTheLevel() throws Exception {
        Game game = Game.start();
        game.playLevel(13);
        // U is only the first of the two turns level 13 needs, so the board changes without
        // passing.
        game.turns("U");
        assertFalse(java.util.Arrays.deepEquals(game.canvas.levelData.levels[12], game.canvas.grid));
        game.press('1');
        assertArrayEquals(game.canvas.levelData.levels[12], game.canvas.grid);
        assertEquals(0, game.num("streak"));
    }

    @Test
    public void keyThreeSkipsToTheNextLevelNumber() throws Exception {
        Game game = Game.start();
        game.playLevel(1);
        game.press('3');
        assertEquals(2, game.canvas.level);
        assertArrayEquals(game.canvas.levelData.levels[1], game.canvas.grid);

        game = Game.start();
        game.playLevel(50);
        // At level 50 the '3' key keeps the level, and the board still passes with level 50's
        // single turn U.
        game.press('3');
        assertEquals(50, game.canvas.level);
        game.turns("U");
        assertEquals(Game.PASS, game.num("phase"));
    }

    @Test
    public void backGoesToTheMenuOrWithAScoreToTheHighlightedTable() throws Exception {
        Game game = Game.start();
        game.playLevel(1);
        // With no score yet, back leaves the game for the menu, where passLevelOne can start
        // again.
        game.press(Game.BACK);
        assertEquals(Game.MENU, game.num("state"));
        game.passLevelOne();
        // With 100 points, back records the score and shows the table with that new top row
        // highlighted.
        game.press(Game.BACK);
        assertEquals(SCORES, game.num("state"));
        int[] highScores = (int[]) game.get("highScores");
        assertEquals(100, highScores[0]);
        assertEquals(0, game.num("highlightRow"));
    }

    @Test
    public void soundScreenSwitchesTheMusicOfAGame() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.open(1);
        // Right turns the sound off, so the next game does not start the music; left later turns
        // it back on.
        game.press(Game.RIGHT);
        assertFalse((Boolean) game.get("soundOn"));
        game.press(Game.BACK);
        game.newGame();
        assertNotEquals(Player.STARTED, game.canvas.player.getState());
        game.press(Game.BACK);
        game.open(1);
        game.press(Game.LEFT);
        assertTrue((Boolean) game.get("soundOn"));
        game.press(Game.BACK);
        assertEquals(Game.MENU, game.num("state"));
        game.newGame();
        assertEquals(Player.STARTED, game.canvas.player.getState());
        game.press(Game.BACK);
        // Leaving a game with back stops the player to prefetched rather than closing it.
        assertEquals(Player.PREFETCHED, game.canvas.player.getState());
    }

    @Test
    public void highScoresOpenFromTheMenuAndGoBack() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.open(2);
        assertEquals(SCORES, game.num("state"));
        game.press(Game.BACK);
        assertEquals(Game.MENU, game.num("state"));
    }

    @Test
    public void instructionsScrollAndGoBack() throws Exception {
        scrollsAndGoesBack(3, HELP);
    }

    @Test
    public void aboutScrollsAndGoesBack() throws Exception {
        scrollsAndGoesBack(4, CREDITS);
    }

    private void scrollsAndGoesBack(int item, int state) throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.open(item);
        assertEquals(state, game.num("state"));
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.UP);
        // Two moves down and one up leave offset 1, one step per press; back then resets it to 0.
        assertEquals(1, game.num("scrollOffset"));
        game.press(Game.BACK);
        assertEquals(Game.MENU, game.num("state"));
        assertEquals(0, game.num("scrollOffset"));
    }

    @Test
    public void exitSavesScoresAndSoundDestroysTheMidletAndTheNextStartLoadsThem() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.open(1);
        game.press(Game.RIGHT);
        game.press(Game.BACK);
        game.passLevelOne();
        game.press(Game.BACK);
        game.press(Game.BACK);
        // Item 5 is exit. The loop below steps up to 20 frames until the canvas asks to exit.
        game.open(5);
        for (int i = 0; i < 20 && !(Boolean) game.get("exitRequested"); i++) {
            game.step();
        }
        RecordStore store = RecordStore.openRecordStore("DataFileM", false);
        // Record 1 holds the seven high scores as ints, then the sound flag as a boolean.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(100, in.readInt());
        for (int i = 1; i < 7; i++) {
            assertEquals(0, in.readInt());
        }
        assertFalse(in.readBoolean());
        assertNotEquals(Player.STARTED, game.canvas.player.getState());
        // The MIDlet reference that Game cleared is restored here, and exitRequested is set. One
        // more run therefore leaves the host's current MIDlet no longer this one.
        game.canvas.run();
        assertNotEquals(game.midlet, MIDletBridge.getCurrentMIDlet());

        // startAgain keeps the record store, so the new MIDlet loads the saved top score and sound
        // flag.
        Game next = Game.startAgain();
        assertEquals(100, ((int[]) next.get("highScores"))[0]);
        assertFalse((Boolean) next.get("soundOn"));
    }

    @Test
    public void hidingTheCanvasInAGamePausesItAndBackResumes() throws Exception {
        Game game = Game.start();
        game.playLevel(1);
        assertEquals(Player.STARTED, game.canvas.player.getState());
        // Hiding the canvas during play pauses the game and stops the music; five frames later,
        // back resumes both.
        game.canvas.hideNotify();
        assertEquals(PAUSED, game.num("state"));
        assertNotEquals(Player.STARTED, game.canvas.player.getState());
        game.steps(5);
        game.press(Game.BACK);
        assertEquals(Game.PLAY, game.num("state"));
        assertEquals(Player.STARTED, game.canvas.player.getState());
    }
}
