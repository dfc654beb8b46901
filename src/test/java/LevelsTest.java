/*
 * Plays all fifty levels in one game, each with its listed turns. It checks that every level opens
 * from its level data and passes, and that the last pass ends the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class LevelsTest {
    // The turns that pass each level: L and R quarter turns, U and D half turns
    private static final String[] TURNS = {
            "L", "L", "L", "L", "L", "L", "L", "L", "U", "U", "L", "L", "UL", "RR", "U", "UR", "LL", "UR",
            "LR", "U", "RL", "UR", "LL", "U", "LL", "RR", "RL", "U", "UL", "U", "ULL", "ULL", "RLL", "LLL",
            "U", "RRL", "U", "URL", "U", "U", "LLL", "RRR", "RRL", "LRR", "U", "URR", "U", "LLL", "U", "U"
    };

    @Test
    public void everyLevelPassesWithItsTurnsAndOpensTheNext() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.newGame();
        for (int level = 1; level <= 50; level++) {
            game.until("phase", Game.INPUT);
            assertEquals(level, game.canvas.level);
            assertArrayEquals(game.canvas.levelData.levels[level - 1], game.canvas.grid);
            game.turns(TURNS[level - 1]);
            assertEquals("level " + level + " passes", Game.PASS, game.num("phase"));
            // Twenty-one frames move on from the pass screen; the next round's until then waits
            // for the next level's input phase.
            game.steps(21);
        }
        assertEquals(50, game.canvas.level);
        // Fifty passes at 100 points each; the game then sits on the high-score screen with the
        // music stopped.
        assertEquals(5000, game.num("score"));
        assertEquals("the last pass ends the game in the high scores", 8, game.num("state"));
        assertEquals(5000, ((int[]) game.get("highScores"))[0]);
        assertNotEquals(Player.STARTED, game.canvas.player.getState());
    }
}
