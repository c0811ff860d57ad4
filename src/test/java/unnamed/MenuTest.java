/*
 * Walks the MIDlet from the language screen through loading, the splashes, the title, the menu,
 * the info list, the help pages, the pause and the exit. It uses one emulator and tests that run
 * in name order, each starting where the last left off. Most checks sample colours that
 * Emulator.screen paints off-screen rather than reading fields.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// From the language screen to the title, the menu, its screens and the exit, in one emulator, in order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * TITLE is the colour sampled in the title art; RED is the colour of menu frames and scroll
     * arrows.
     */
    private static final int TITLE = 0x2F5D8A;
    private static final int RED = 0xFF0000;
    private static WormsCanvas canvas;

    private static void press(int... codes) throws InterruptedException {
        Emulator.press(canvas, codes);
    }

    // The red frame of menu item or language row n crosses the middle column at y 15 + 16 n.
    private static boolean framed(int row) {
        // For example, row 3 is sampled at y 63.
        return Emulator.pixel(canvas, canvas.screenWidth / 2, 15 + 16 * row) == RED;
    }

    /**
     * Scroll arrows are sampled in column 60 only.
     */
    private static boolean arrow(int y) {
        return Emulator.pixel(canvas, 60, y) == RED;
    }

    // Whether the eighth row of a list, the last one shown, holds a line in its white box.
    private static boolean eighthRow() {
        // y 108 crosses the eighth row's box; any white pixel there counts as a line of text.
        int[] screen = Emulator.screen(canvas);
        for (int x = 0; x < canvas.screenWidth; x++) {
            if (screen[108 * canvas.screenWidth + x] == 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_eachLanguageFileHoldsItsTextsAndInfoList() {
        String[] names = {"ENGLISH", "FRAN\u00c7AIS", "ITALIANO", "DEUTSCH", "ESPA\u00d1OL"};
        String[] menus = new String[5];
        for (int language = 0; language < 5; language++) {
            // applyLanguage runs directly for each of the five languages. texts[0] must be the
            // language's own name, and the first 27 texts must be non-empty. The menu text
            // texts[7] must differ across all five languages, so no two files share it.
            Game.selectedLanguage = language;
            Game.applyLanguage();
            assertEquals(names[language], Game.texts[0]);
            for (int i = 0; i < 27; i++) {
                assertFalse(Game.texts[i].length() == 0);
            }
            assertTrue(Game.infoLines.length > 8);
            menus[language] = Game.texts[7];
        }
        assertEquals(5, Arrays.stream(menus).distinct().count());
    }

    @Test
    public void b_confirmingLoadsThenShowsTheSplashesAndTheTitle() throws Exception {
        canvas = Emulator.start();
        Emulator.await(() -> canvas.ready);
        // Starting from row 0, one press of -2 moves to row 1, and -7 confirms it, which is
        // French.
        Game.selectedLanguage = 0;
        press(-2, -7);
        assertEquals("FRAN\u00c7AIS", Game.texts[0]);
        // In state 5 the resources are loaded and a splash paints white at 1, 1. By state 8 the
        // first splash has been released.
        Emulator.await(() -> canvas.state == 5);
        assertNotNull(Game.titleSprite);
        assertNotNull(Game.weaponIcon5);
        assertNotNull(Game.splashThird);
        assertEquals(0xFFFFFF, Emulator.pixel(canvas, 1, 1));
        Emulator.await(() -> canvas.state == 8);
        assertNull(Game.splashFirst);
        assertEquals(TITLE, Emulator.pixel(canvas, canvas.screenWidth / 2, 50));
    }

    @Test
    public void c_theTitleTogglesTheExitQuestionAndSelectOpensTheMenu() throws Exception {
        // -6 shows the exit question, which turns the middle pixel at y 113 black; a second -6
        // restores the title colour there. -5 opens the menu and frees the title sprite.
        press(-6);
        assertEquals(0, Emulator.pixel(canvas, canvas.screenWidth / 2, 113));
        press(-6);
        assertEquals(TITLE, Emulator.pixel(canvas, canvas.screenWidth / 2, 113));
        press(-5);
        assertNull(Game.titleSprite);
        assertTrue(framed(0));
    }

    @Test
    public void d_theMenuWraps() throws Exception {
        // Up from item 0 wraps to item 3, the last of four, and 56 wraps back down.
        press(-1);
        assertTrue(framed(3));
        assertFalse(framed(0));
        press(56);
        assertTrue(framed(0));
    }

    @Test
    public void e_theInfoListScrollsAndGoesBack() throws Exception {
        // Two presses of -2 and a select open item 2, the info list, on a black background. At
        // first only the lower arrow shows. One press of -2 per info line is enough to reach the
        // end, where only the upper arrow shows.
        press(-2, -2, -5);
        assertEquals(0, Emulator.pixel(canvas, 1, 1));
        assertTrue(arrow(canvas.screenHeight - 18));
        assertFalse(arrow(37));
        for (int i = 0; i < Game.infoLines.length; i++) {
            press(-2);
        }
        assertFalse(arrow(canvas.screenHeight - 18));
        assertTrue(arrow(37));
        assertTrue(eighthRow());
        press(-6);
        assertTrue(framed(0));
    }

    @Test
    public void f_theHelpPagesTurnAndScroll() throws Exception {
        // Item 1 holds the help pages. Scrolling shows the upper arrow, and turning a page with -4
        // removes it again, so each page opens at its top. Two more presses of -4 give back the
        // first page pixel for pixel, so there are three pages in a cycle; -3 turns the other way.
        press(-1, -5);
        int[] first = Emulator.screen(canvas);
        assertFalse(arrow(25));
        assertTrue(arrow(canvas.screenHeight - 18));
        press(-2);
        assertTrue(arrow(25));
        press(-4);
        assertFalse(arrow(25));
        int[] second = Emulator.screen(canvas);
        assertNotEquals(Arrays.hashCode(first), Arrays.hashCode(second));
        press(-4, -4);
        assertArrayEquals(first, Emulator.screen(canvas));
        press(-3);
        assertNotEquals(Arrays.hashCode(first), Arrays.hashCode(Emulator.screen(canvas)));
        for (int i = 0; i < 20; i++) {
            press(-2);
        }
        assertFalse(arrow(canvas.screenHeight - 18));
        assertTrue(eighthRow());
        press(-6);
        assertTrue(framed(0));
    }

    @Test
    public void g_hidingTheCanvasPausesTheMenuUntilTheRightSoftKey() throws Exception {
        // hideNotify pauses and hides the menu frame; -5 and -6 leave the pause in place, and only
        // -7 lifts it.
        canvas.hideNotify();
        assertTrue(WormsCanvas.paused);
        assertFalse(framed(0));
        press(-5, -6);
        assertTrue(WormsCanvas.paused);
        press(-7);
        assertFalse(WormsCanvas.paused);
        assertTrue(framed(0));
    }

    @Test
    public void h_confirmingTheExitQuestionEndsTheMidlet() throws Exception {
        // Here, -6 followed by 53 confirms the exit, so the current MIDlet is no longer the one
        // that Emulator.start launched.
        press(-6, 53);
        Emulator.await(() -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
    }
}
