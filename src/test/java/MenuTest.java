/*
 * Drives the menu and the screens it opens by keys alone, then checks the ZeppelinCanvas statics
 * and the menu canvas through reflection. press waits until the MIDlet has handled each key, so
 * every assertion reads settled state. Tests that need a saved game or saved settings restart the
 * MIDlet on the same record stores and check what it reads at start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The menu and the screens it leads to, driven by keys as a player would. */
public class MenuTest extends Midlet {

    @Before
    public void startMidlet() throws Exception {
        start();
    }

    @Test
    public void startLoadsImagesAndShowsMenuWithDefaultScores() {
        // The loader counts 34 images, and its progress must reach that total before the menu
        // shows.
        assertEquals(34, num("ZeppelinAttack", "loadTotal"));
        assertEquals(34, num("ZeppelinAttack", "loadProgress"));
        // Without a saved game the menu starts on item 1, new game.
        assertEquals(1, num("ZeppelinCanvas", "menuIndex"));
        Object menu = get("ZeppelinAttack", "game");
        assertEquals(menu, display().getCurrent());
        // Empty stores give the default table, 250 down to 50 in steps of 50, with every name
        // "pilot".
        assertEquals("[250, 200, 150, 100, 50]", get(menu, "scoreValues").toString());
        assertEquals("[pilot, pilot, pilot, pilot, pilot]", get(menu, "scoreNames").toString());
    }

    @Test
    public void leftAndRightStepAndWrapReachingContinueOnlyWithSavedGame() throws Exception {
        // Starting from 1, right steps to 2, 3, 4 and 5 and then wraps to 1, skipping 0 when there
        // is no save, so six presses give 2, 3, 4, 5, 1, 2.
        int[] seen = new int[6];
        for (int i = 0; i < 6; i++) {
            press(RIGHT);
            seen[i] = num("ZeppelinCanvas", "menuIndex");
        }
        assertArrayEquals(new int[] {2, 3, 4, 5, 1, 2}, seen);
        // From 2, the first left goes to 1 and the second wraps round to 5.
        press(LEFT, LEFT);
        assertEquals(5, num("ZeppelinCanvas", "menuIndex"));

        // A saved game makes "continue" reachable at the next start.
        press(LEFT, LEFT, LEFT, LEFT);
        // The four lefts above took the menu from 5 back to 1, so fire here starts a new game,
        // which the soft key then saves.
        newGame();
        press(SOFT_KEY);
        waitFor("the menu", () -> num("ZeppelinCanvas", "state") == MENU);
        // The stores are kept, so the MIDlet finds the saved game when it starts again.
        restart(false);
        // Even with a save the menu starts on 1; left now reaches 0, left again wraps to 5, and
        // right wraps from 5 back to 0.
        press(LEFT);
        assertEquals(0, num("ZeppelinCanvas", "menuIndex"));
        press(LEFT);
        assertEquals(5, num("ZeppelinCanvas", "menuIndex"));
        press(RIGHT);
        assertEquals(0, num("ZeppelinCanvas", "menuIndex"));
    }

    @Test
    public void settingsRowsChangeAndSavedSettingsAreReadAtNextStart() throws Exception {
        // Only the flip of the sounds flag is checked, so its value at start is read first.
        boolean sounds = flag("ZeppelinCanvas", "soundsEnabled");
        // Right moves to item 2, and fire opens the settings.
        press(RIGHT, FIRE);
        assertEquals(SETTINGS, num("ZeppelinCanvas", "state"));
        // vibration, music, music vol., sounds, sounds vol., save
        press(FIRE, DOWN, LEFT, DOWN, RIGHT, DOWN, RIGHT, DOWN, LEFT, DOWN, FIRE);
        assertEquals(MENU, num("ZeppelinCanvas", "state"));

        // The settings are read back from the store at the next start, so they must have been
        // written to it.
        restart(false);
        assertFalse(flag("ZeppelinCanvas", "vibrationEnabled"));
        assertFalse(flag("ZeppelinCanvas", "musicEnabled"));
        assertEquals(55, num("ZeppelinCanvas", "musicVolume"));
        assertEquals(!sounds, flag("ZeppelinCanvas", "soundsEnabled"));
        assertEquals(45, num("ZeppelinCanvas", "soundVolume"));
    }

    @Test
    public void instructionsScrollToTheirEndAndBack() throws Exception {
        Object menu = get("ZeppelinAttack", "game");
        // Three lefts from 1 reach 3 (1 to 5 to 4 to 3), the instructions item.
        press(LEFT, LEFT, LEFT);
        pressAndPaint(FIRE);
        assertEquals(INSTRUCTIONS, num("ZeppelinCanvas", "state"));
        // textTop is the top edge of the text; scrolling down moves it up, so it falls.
        int top = num(menu, "textTop");
        // At most 100 presses are made, so text that never reaches its end fails the check below
        // instead of hanging the test.
        for (int i = 0; i < 100 && !flag(menu, "atEndOfText"); i++) {
            pressAndPaint(DOWN);
        }
        assertTrue(flag(menu, "atEndOfText"));
        int end = num(menu, "textTop");
        assertTrue(end < top);
        // At the end, a further down leaves textTop unchanged.
        pressAndPaint(DOWN);
        assertEquals(end, num(menu, "textTop"));
        // A hundred presses of up are enough to come back, and scrolling stops at the starting
        // top.
        for (int i = 0; i < 100; i++) {
            pressAndPaint(UP);
        }
        assertEquals(top, num(menu, "textTop"));
        press(FIRE);
        assertEquals(MENU, num("ZeppelinCanvas", "state"));
    }

    @Test
    public void topScoreTableShowsAllFiveRows() throws Exception {
        Object menu = get("ZeppelinAttack", "game");
        // Two lefts from 1 reach 4 (1 to 5 to 4), the top-score item.
        press(LEFT, LEFT, FIRE);
        assertEquals(SCORES, num("ZeppelinCanvas", "state"));

        // Each row's name is drawn at the left; the middle of the row stays veiled background.
        Image screen = Image.createImage(96, 65);
        // The table is drawn into an off-screen image so single pixels can be read back from it.
        call(menu, "drawHighScores", screen.getGraphics(), false);
        int[] left = new int[1];
        int[] middle = new int[1];
        for (int row = 0; row < 5; row++) {
            // Rows are 10 pixels apart starting at y = 2, so the middle of row r is at 2 + 10r +
            // 5; for row 3 (r = 2) that is y = 27.
            int y = 2 + row * 10 + 5;
            screen.getRGB(left, 0, 1, 4, y, 1, 1);
            screen.getRGB(middle, 0, 1, 48, y, 1, 1);
            // x = 4 falls on the name and x = 48 on the row's background, so different pixels show
            // that the row was drawn.
            assertNotEquals("row " + (row + 1), middle[0], left[0]);
        }
        press(FIRE);
        assertEquals(MENU, num("ZeppelinCanvas", "state"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // From 1, left wraps to 5, the exit item.
        press(LEFT);
        assertEquals(5, num("ZeppelinCanvas", "menuIndex"));
        // No event is handled after the MIDlet ends, so the key is not waited for.
        display().keyPressed(FIRE);
        // Waits until running() no longer sees the MIDlet that this harness started as the current
        // one.
        waitFor("the MIDlet to end", () -> !running());
    }
}
