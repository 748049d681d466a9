/*
 * Plays whole games through MicroEmulator by key presses and by jobs run on the MIDlet's event
 * thread, then reads the game's fields back through the reflection helpers it inherits. Every test
 * begins on emptied record stores, so a save or score from one test cannot reach the next. Most
 * tests first move the game to a level with towers, then place sprites between two frames with
 * onEvents and wait for the running frame loop to produce the outcome. Only tests that use
 * stoppedGame halt that loop and call the game's methods directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** A game from the menu, played with the phone's keys. */
public class GameTest extends Midlet {

    /**
     * Runs before each test: it ends any MIDlet still running from the previous test, deletes the
     * store folder and waits for the menu.
     */
    @Before
    public void startMidlet() throws Exception {
        start();
    }

    @Test
    public void newGameBuildsLevelOne() throws Exception {
        // The frame loop is halted so that no frame changes the level-one values between the reads
        // below.
        Object game = stoppedGame();
        int hp = 0;
        // In a freshly built level each block in use is expected to have as many hit points as its
        // frame index, and the sum is kept for the ammo check.
        for (Object block : inUse(game, "sprites4", "exploded")) {
            assertEquals(num(block, "frame"), num(block, "hp"));
            hp += num(block, "hp");
        }
        // Ammo is expected to be the total block hp plus 2; for example, three blocks with hp 2, 1
        // and 3 sum to 6, so nShot must be 8.
        assertEquals(hp + 2, num(game, "nShot"));
        assertEquals(0, num("ZeppelinAttack", "level"));
        assertEquals(3, num("ZeppelinAttack", "livesLeft"));
        assertEquals(0, num("ZeppelinAttack", "score"));
        // The timer must start at 90000 and may lose under 2000 of it between the start of the
        // game and the halt of its loop.
        assertTrue(90000 - num(game, "timeLeft") < 2000);
        // hit is also the flag that inUse treats as "in use", so the player sprite is expected to
        // be live.
        assertTrue(flag(get(game, "player"), "hit"));

        // With the time and the energy at their limits, both HUD bars reach the right edge.
        set(game, "timeLeft", 90000);
        // The HUD is drawn into an off-screen 96x65 image, and the pixels at x = 95, rows 1 and 2,
        // are read back; they are the right edge of the two bars.
        Image screen = Image.createImage(96, 65);
        call(game, "drawHud", screen.getGraphics());
        int[] bars = new int[2];
        screen.getRGB(bars, 0, 1, 95, 1, 1, 2);
        // getRGB returns the alpha in the top byte, so it is masked off before the colour is
        // compared.
        assertEquals(0xFF3300, bars[0] & 0xFFFFFF);
        assertEquals(0x99FBFA, bars[1] & 0xFFFFFF);
    }

    @Test
    public void fireDropsABombAndAClearedLevelLeadsToTheNext() throws Exception {
        Object game = newGame();
        towers(game);
        int ammo = num(game, "nShot");
        // Fire is held over several frames until one bomb leaves the ammo count; a single press
        // could be released before any frame reads the key.
        hold(FIRE, "a bomb", () -> num(game, "nShot") < ammo);
        assertEquals(ammo - 1, num(game, "nShot"));
        // The bomb just dropped should be the only sprite in the sprites6 pool that is in use with
        // its paused flag set.
        assertEquals(1, inUse(game, "sprites6", "paused").size());

        // Every block is taken out of use in one job on the event thread, so no frame sees a tower
        // that is only partly cleared.
        onEvents(() -> {
            for (Object block : inUse(game, "sprites4", "exploded")) {
                set(block, "hit", false);
            }
            return null;
        });
        // With no block left in use, the level is expected to be won and its message shown.
        waitFor("success", () -> flag(game, "levelWon") && flag(game, "messageVisible"));
        assertEquals("success!", get(game, "messageText").toString());
        // Fire dismisses the message and builds the next level; towers had set level 2, so level 3
        // follows.
        hold(FIRE, "the next level", () -> !flag(game, "messageVisible"));
        assertEquals(3, num("ZeppelinAttack", "level"));
        // The new level resets the timer close to 90000.
        assertTrue(num(game, "timeLeft") > 88000);
    }

    @Test
    public void groundEnemyFiresAndABombOnItScoresFive() throws Exception {
        Object game = newGame();
        towers(game);
        Object enemy = get(game, "groundEnemy");
        // The ground enemy is moved to x = 48, and both of its delays are zeroed so that the next
        // frames do not have to wait them out.
        onEvents(() -> {
            call(enemy, "setPosition", 48, num(enemy, "y"));
            set(game, "groundEnemyDelay", 0);
            return set(game, "groundEnemyFireDelay", 0);
        });
        // An in-use collidable shot with direction 2 is taken to be the enemy's shot.
        waitFor("an enemy shot", () -> {
            for (Object shot : inUse(game, "sprites6", "collidable")) {
                if (num(shot, "direction") == 2) {
                    return true;
                }
            }
            return false;
        });

        // The bomb falls in the gap between the second and third towers, so it hits no block.
        onEvents(() -> {
            // Every collidable shot is taken out of use and the fire delay is pushed far out, so
            // no further enemy shot turns up while the bomb falls.
            for (Object shot : inUse(game, "sprites6", "collidable")) {
                set(shot, "hit", false);
            }
            set(game, "groundEnemyFireDelay", 100000);
            call(enemy, "setPosition", 36, num(enemy, "y"));
            // fireShot returns the new bomb, which is placed two pixels above the enemy, now at x
            // = 36, so that the next frames bring the two together.
            call(call(game, "fireShot", true), "setPosition", 36, num(enemy, "y") - 2);
            return set(game, "groundEnemyDelay", 0);
        });
        // A new game starts at a score of 0, so reaching 5 shows that the bomb hit the enemy and
        // scored.
        waitFor("the enemy hit", () -> num("ZeppelinAttack", "score") == 5);
    }

    @Test
    public void crashIntoABlockCostsALifeAfterItsExplosions() throws Exception {
        Object game = newGame();
        towers(game);
        onEvents(() -> {
            // The player is put on the first block in use, so the next frame detects the
            // collision.
            Object block = inUse(game, "sprites4", "exploded").get(0);
            return call(get(game, "player"), "setPosition", num(block, "x"), num(block, "y"));
        });
        // State 4 is the state the game takes during the crash; the test waits for it before
        // reading the lives.
        waitFor("the crash", () -> num(game, "state") == 4);
        // No life is taken while the crash plays out; the loss comes only once the message is
        // shown.
        assertEquals(3, num("ZeppelinAttack", "livesLeft"));
        waitFor("the life lost", () -> flag(game, "messageVisible"));
        assertEquals("life lost!", get(game, "messageText").toString());
        assertEquals(2, num("ZeppelinAttack", "livesLeft"));
        // Fire restarts the level with the player back in use and keeps the two remaining lives.
        hold(FIRE, "the level again", () -> !flag(game, "messageVisible"));
        assertTrue(flag(get(game, "player"), "hit"));
        assertEquals(2, num("ZeppelinAttack", "livesLeft"));
    }

    @Test
    public void softKeySavesTheGameAndReturnsToContinue() throws Exception {
        newGame();
        // The soft key leaves the game for the menu and saves the game on the way.
        press(SOFT_KEY);
        waitFor("the menu", () -> num("ZeppelinCanvas", "state") == MENU);
        // The menu lands on item 0, the item that MenuTest shows is reachable only when a saved
        // game exists, and the game canvas reference is dropped.
        assertEquals(0, num("ZeppelinCanvas", "menuIndex"));
        assertNull(get("ZeppelinAttack", "gameCanvas"));
        assertEquals(1, records("C").size());
    }

    @Test
    public void continueBringsBackTheSavedGame() throws Exception {
        Object game = newGame();
        towers(game);
        // Lives, score and ammo are set to values that a fresh game would not have, so the checks
        // after loading show that they came from the save.
        onEvents(() -> {
            set("ZeppelinAttack", "livesLeft", 2);
            set("ZeppelinAttack", "score", 77);
            return set(game, "nShot", 9);
        });
        // The blocks are recorded as "x,y:hp" text in pool order, so the loaded game can be
        // compared with them block by block.
        String blocks = describe(inUse(game, "sprites4", "exploded"));
        press(SOFT_KEY);
        waitFor("the menu", () -> num("ZeppelinCanvas", "state") == MENU);

        // The menu now sits on item 0, so the fire press inside newGame continues the saved game
        // instead of starting a new one.
        Object loaded = newGame();
        // Continuing builds a new canvas object from the save and does not reuse the canvas that
        // was left.
        assertTrue(loaded != game);
        assertEquals(2, num("ZeppelinAttack", "level"));
        assertEquals(2, num("ZeppelinAttack", "livesLeft"));
        assertEquals(77, num("ZeppelinAttack", "score"));
        assertEquals(9, num(loaded, "nShot"));
        assertEquals(blocks, describe(inUse(loaded, "sprites4", "exploded")));
        // Loading must also restore the player's sprite image.
        assertNotNull(get(get(loaded, "player"), "sprite"));
    }

    /**
     * Two block lists give the same text only when the positions, the hp and the order all match.
     */
    private static String describe(List<Object> blocks) {
        StringBuilder text = new StringBuilder();
        for (Object block : blocks) {
            text.append(num(block, "x")).append(',').append(num(block, "y")).append(':').append(num(block, "hp")).append(' ');
        }
        return text.toString();
    }

    @Test
    public void gameOverWithATopScoreStoresTheNameAndShowsTheTable() throws Exception {
        // With the loop halted, loseLife can be called directly without a frame racing it.
        Object game = stoppedGame();
        set("ZeppelinAttack", "livesLeft", 1);
        set("ZeppelinAttack", "score", 300);
        // With one life left, this loss ends the game.
        call(game, "loseLife", false);
        assertEquals("game over!", get(game, "messageText").toString());
        // The frame loop is restarted, so that held fire reaches the game-over message.
        resume(game);
        // A score of 300 beats the lowest default of 50, so fire leads to the name form and not
        // straight to the table.
        hold(FIRE, "the name entry", () -> display().getCurrent().getClass().getName().equals("NameEntryForm"));

        // The name is typed into the form's field and OK is sent the way a key press on the
        // command would send it.
        Object form = display().getCurrent();
        ((TextField) get(form, "nameField")).setString("Ace");
        display().commandAction(new Command("OK", Command.OK, 1), (javax.microedition.lcdui.Displayable) form);
        Object menu = get("ZeppelinAttack", "game");
        waitFor("the table", () -> num("ZeppelinCanvas", "state") == SCORES && display().getCurrent() == menu);
        // The score of 300 enters at the top of the table, and the lowest default, 50, drops out.
        assertEquals("[300, 250, 200, 150, 100]", get(menu, "scoreValues").toString());
        // substring(1, 4) skips the list's opening bracket to read the first name, which is stored
        // in lower case.
        assertEquals("ace", get(menu, "scoreNames").toString().substring(1, 4));

        // Store B holds one record per table row, each a UTF name followed by an int score.
        List<byte[]> stored = records("B");
        assertEquals(5, stored.size());
        boolean found = false;
        for (byte[] record : stored) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            found |= in.readUTF().equals("ace") && in.readInt() == 300;
        }
        assertTrue(found);
    }

    @Test
    public void phoneEndingTheMidletDuringAGameSavesItFirst() throws Exception {
        // end destroys the MIDlet as the phone does, and restart(false) keeps the stores, so the
        // game saved during that end is found at the next start.
        newGame();
        end();
        restart(false);
        assertEquals(1, records("C").size());
        assertTrue(flag("ZeppelinAttack", "canContinue"));
    }
}
