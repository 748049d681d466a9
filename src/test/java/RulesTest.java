/*
 * Checks the game's rules one call at a time on a stopped game that has been moved to a level with
 * towers, calling the game canvas's private methods by reflection instead of waiting for frames.
 * Each test sets the fields a rule depends on, calls the update step that applies it and reads the
 * fields back, so no frame can change them in between. tower finds the top two blocks of the first
 * tower, and shotAt puts a new shot with a chosen power on a block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules under the jobs, one step at a time on a game whose frame loop is stopped. */
public class RulesTest extends Midlet {

    /**
     * The game canvas of the current test, with its frame loop halted.
     */
    private Object game;

    /**
     * Starts on empty stores, halts the loop and moves to level 2, so the towers have blocks.
     */
    @Before
    public void startGame() throws Exception {
        start();
        game = stoppedGame();
        towers(game);
    }

    /** The top block of the first tower and the one under it. */
    private Object[] tower() {
        // Blocks at x = 10 form the first tower, and the one with the smallest y is its top.
        Object[] blocks = new Object[2];
        for (Object block : inUse(game, "sprites4", "exploded")) {
            if (num(block, "x") == 10 && (blocks[0] == null || num(block, "y") < num(blocks[0], "y"))) {
                blocks[0] = block;
            }
        }
        // The block under the top is the one exactly 6 pixels lower; if there is none, blocks[1]
        // stays null.
        for (Object block : inUse(game, "sprites4", "exploded")) {
            if (num(block, "x") == 10 && num(block, "y") == num(blocks[0], "y") + 6) {
                blocks[1] = block;
            }
        }
        return blocks;
    }

    private Object shotAt(Object block, int power) throws Exception {
        // fireShot returns the new shot, which is then given the chosen hp and centred on the
        // block.
        Object shot = call(game, "fireShot", true);
        set(shot, "hp", power);
        call(shot, "setPosition", num(block, "x"), num(block, "y"));
        return shot;
    }

    @Test
    public void shotTradesHpWithAnUncoveredBlockAndADestroyedBlockScoresItsType() throws Exception {
        Object top = tower()[0];
        Object under = tower()[1];
        int underHp = num(under, "hp");
        // A shot on a block that another block covers changes neither of them, so hp is traded
        // only with uncovered blocks.
        Object onCovered = shotAt(under, 1);
        call(game, "updateFloors");
        assertEquals(underHp, num(under, "hp"));
        assertEquals(1, num(onCovered, "hp"));
        set(onCovered, "hit", false);

        // The block's frame is its type, and it is also the number of points the block scores when
        // destroyed.
        int type = num(top, "frame");
        set(top, "hp", 3);
        // Block hp 3 against shot hp 1: the block drops to 3 - 1 = 2, and the shot to 1 - 3 = -2.
        Object shot = shotAt(top, 1);
        call(game, "updateFloors");
        assertEquals(2, num(top, "hp"));
        assertEquals(-2, num(shot, "hp"));

        set(shot, "hp", 5);
        // Now the shot has 5 against the block's 2: the block is destroyed and leaves use, and the
        // shot keeps 5 - 2 = 3.
        call(game, "updateFloors");
        assertFalse(flag(top, "hit"));
        assertEquals(3, num(shot, "hp"));
        // The score started at 0, so it now equals the block's type.
        assertEquals(type, num("ZeppelinAttack", "score"));
    }

    @Test
    public void aBlockIsCoveredOnlyByAHigherOneWithinFivePixels() throws Exception {
        Object top = tower()[0];
        Object under = tower()[1];
        // The top block covers the one under it, and nothing covers the top block.
        assertTrue((Boolean) call(game, "isCovered", under));
        assertFalse((Boolean) call(game, "isCovered", top));
        // Shifting the top block 5 pixels sideways still covers the block under it; one more
        // pixel, 6 in all, no longer does.
        call(top, "setPosition", num(top, "x") + 5, num(top, "y"));
        assertTrue((Boolean) call(game, "isCovered", under));
        call(top, "setPosition", num(top, "x") + 1, num(top, "y"));
        assertFalse((Boolean) call(game, "isCovered", under));
    }

    @Test
    public void bombsNeedAmmoAndStayWithinTheCapacity() throws Exception {
        set(game, "nShot", 1);
        // With one bomb left, the first fire uses it; the second returns null and the ammo stays
        // at 0.
        call(game, "fireShot", false);
        assertNull(call(game, "fireShot", false));
        assertEquals(0, num(game, "nShot"));

        set(game, "nShot", 10);
        // The bomb fired above is still active, so only two of these four fit within 3 active
        // shots; 10 - 2 leaves 8.
        for (int i = 0; i < 4; i++) {
            call(game, "fireShot", false);
        }
        assertEquals(3, call(game, "countActiveShots"));
        assertEquals(8, num(game, "nShot"));
    }

    @Test
    public void eachBonusKindDoesWhatItSays() throws Exception {
        // Each bonus kind is measured as the change in six values across one pickup.
        int[][] expected = new int[5][];
        for (int kind = 0; kind < 5; kind++) {
            set(game, "timeLeft", 1000);
            int[] before = snapshot();
            Object bonus = null;
            // spawnBonus can return null, so it is tried up to 1000 times.
            for (int i = 0; i < 1000 && bonus == null; i++) {
                bonus = call(game, "spawnBonus", 40, 30);
            }
            set(bonus, "hp", kind);
            Object player = get(game, "player");
            // Placing the bonus on the player and running updateEffects collects it, which takes
            // it out of use.
            call(bonus, "setPosition", num(player, "x"), num(player, "y"));
            call(game, "updateEffects");
            assertFalse(flag(bonus, "hit"));
            int[] after = snapshot();
            // Subtracting the earlier snapshot leaves only what the pickup changed.
            for (int i = 0; i < after.length; i++) {
                after[i] -= before[i];
            }
            expected[kind] = after;
        }
        // score, shot capacity, ammo, lives, shot power, time
        assertEquals("[50, 1, 10, 0, 0, 0]", java.util.Arrays.toString(expected[0]));
        // Every kind adds 50 points; kind 0 adds capacity and 10 ammo, kind 1 a life, kind 2 shot
        // power and 10 ammo, kind 3 15000 of time, and kind 4 nothing more.
        assertEquals("[50, 0, 0, 1, 0, 0]", java.util.Arrays.toString(expected[1]));
        assertEquals("[50, 0, 10, 0, 1, 0]", java.util.Arrays.toString(expected[2]));
        assertEquals("[50, 0, 0, 0, 0, 15000]", java.util.Arrays.toString(expected[3]));
        assertEquals("[50, 0, 0, 0, 0, 0]", java.util.Arrays.toString(expected[4]));
    }

    private int[] snapshot() {
        // The ZeppelinAttack statics and the game's own fields are read into one array, so a
        // single difference covers both.
        return new int[] {num("ZeppelinAttack", "score"), num(game, "nCapacity"), num(game, "nShot"),
                num("ZeppelinAttack", "livesLeft"), num(game, "nShotLevel"), num(game, "timeLeft")};
    }

    @Test
    public void explosionAndSparkPlayTheirFramesThenGo() throws Exception {
        // The new explosion is found in pool sprites5 as the sprite that is in use with its
        // falling flag set.
        call(game, "addExplosion", 40, 30, false);
        Object explosion = inUse(game, "sprites5", "falling").get(0);
        int frames = 0;
        // Update steps are counted until the effect leaves use, capped at 50 so that an effect
        // which never ends fails the test instead of looping.
        while (flag(explosion, "hit") && frames < 50) {
            call(game, "updateEffects");
            frames++;
        }
        // An explosion lasts 6 update steps, and a spark, below, lasts 8.
        assertEquals(6, frames);

        // addSpark returns the spark it added, so no search of the pool is needed.
        Object spark = call(game, "addSpark", 40, 30);
        frames = 0;
        while (flag(spark, "hit") && frames < 50) {
            call(game, "updateEffects");
            frames++;
        }
        assertEquals(8, frames);
    }

    @Test
    public void livesGoWithoutAmmoOrTimeAndNoneLeftEndsTheGame() throws Exception {
        set(game, "nShot", 0);
        // With nShot at 0, updateShots shows the out-of-ammo message and takes a life, from 3 to
        // 2.
        call(game, "updateShots");
        assertEquals("out of ammo!", get(game, "messageText").toString());
        assertEquals(2, num("ZeppelinAttack", "livesLeft"));

        set(game, "messageVisible", false);
        set(game, "timeLeft", 0);
        // The previous message is hidden first; with the timer at 0, updateTimer shows "time
        // out!", and the lives read 0 afterwards.
        call(game, "updateTimer");
        assertEquals("time out!", get(game, "messageText").toString());
        assertEquals(0, num("ZeppelinAttack", "livesLeft"));

        // A score below the table's lowest goes straight to the table.
        set("ZeppelinAttack", "score", 10);
        set(game, "keyState", 256);
        // With the key state set, updateMessage acts on the game-over message; a score of 10 is
        // under the lowest, 50, so gameState becomes 2 and the table follows without a name entry.
        call(game, "updateMessage");
        assertEquals(2, num("GameCanvas", "gameState"));
        Object menu = get("ZeppelinAttack", "game");
        waitFor("the table", () -> num("ZeppelinCanvas", "state") == SCORES && display().getCurrent() == menu);
        // The table keeps its defaults, since 10 was never added.
        assertEquals("[250, 200, 150, 100, 50]", get(menu, "scoreValues").toString());
    }

    @Test
    public void unreadableSettingsAndAMissingSavedGameFallBackToDefaults() throws Exception {
        // Record 1 of store A is overwritten with a single byte, too short to read as settings,
        // and the flags are first set opposite to their defaults so that the fallback shows.
        RecordStore settings = RecordStore.openRecordStore("A", false);
        settings.setRecord(1, new byte[] {1}, 0, 1);
        settings.closeRecordStore();
        set("ZeppelinCanvas", "soundsEnabled", true);
        set("ZeppelinCanvas", "vibrationEnabled", false);
        call("ZeppelinCanvas", "loadSettings");
        assertFalse(flag("ZeppelinCanvas", "soundsEnabled"));
        assertTrue(flag("ZeppelinCanvas", "vibrationEnabled"));

        set("ZeppelinAttack", "livesLeft", 1);
        // Loading falls back to level 0 and 3 lives, and store C holds one record afterwards.
        call(game, "loadGame");
        assertEquals(0, num("ZeppelinAttack", "level"));
        assertEquals(3, num("ZeppelinAttack", "livesLeft"));
        assertEquals(1, records("C").size());
    }

    @Test
    public void scoreTableKeepsTheTopFivePairedAndReadsThemBack() throws Exception {
        Object menu = get("ZeppelinAttack", "game");
        // Clearing the table first leaves only the seven scores below to compete for the five
        // rows.
        call(menu, "clearScores");
        String[] names = {"a", "b", "c", "d", "e", "f", "g"};
        int[] scores = {10, 70, 30, 90, 50, 20, 60};
        for (int i = 0; i < names.length; i++) {
            call(menu, "addScore", names[i], scores[i]);
        }
        // Each name moves with its score: 90 d, 70 b, 60 g, 50 e and 30 c are kept, while 20 f and
        // 10 a drop out.
        call(menu, "sortScores");
        assertEquals("[90, 70, 60, 50, 30]", get(menu, "scoreValues").toString());
        assertEquals("[d, b, g, e, c]", get(menu, "scoreNames").toString());
        assertTrue((Boolean) call(menu, "isBelowLowestScore", 30));
        assertFalse((Boolean) call(menu, "isBelowLowestScore", 29));

        // Saving, then overwriting the table with the defaults and loading again, shows that the
        // store and not memory supplies the table.
        call(menu, "saveScores");
        call(menu, "populateDefaultScores");
        call(menu, "loadScores");
        assertEquals("[90, 70, 60, 50, 30]", get(menu, "scoreValues").toString());
        assertEquals("[d, b, g, e, c]", get(menu, "scoreNames").toString());
    }
}
