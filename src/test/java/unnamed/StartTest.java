package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    // The red frame's top edge crosses the screen's middle column at y 15 + 16 * language.
    private static int frameAt(WormsCanvas canvas, int language) {
        return Emulator.pixel(canvas, canvas.screenWidth / 2, 15 + 16 * language);
    }

    @Test
    public void theLanguageScreenShowsAndMovesItsFrame() throws Exception {
        WormsCanvas canvas = Emulator.start();
        Emulator.await(() -> canvas.ready);
        assertEquals(0, canvas.state);
        assertEquals(0xFF0000, frameAt(canvas, 0));
        assertEquals(0xEEEEEE, frameAt(canvas, 1));

        Emulator.press(canvas, -2);
        assertEquals(1, Game.selectedLanguage);
        assertEquals(0xFF0000, frameAt(canvas, 1));
        assertEquals(0xEEEEEE, frameAt(canvas, 0));

        // Up from the first wraps to the last, down from the last to the first; 2 and 8 too.
        Emulator.press(canvas, 50);
        Emulator.press(canvas, -1);
        assertEquals(4, Game.selectedLanguage);
        Emulator.press(canvas, 56);
        assertEquals(0, Game.selectedLanguage);
    }

    @Test
    public void theLoopKeepsEveryFrameToAboutThirtyFiveMs() throws Exception {
        WormsCanvas canvas = Emulator.start();
        Emulator.await(() -> canvas.ready);
        long shortest = Long.MAX_VALUE;
        for (int i = 0; i < 40; i++) {
            Thread.sleep(17);
            shortest = Math.min(shortest, canvas.frameTime);
        }
        assertTrue(shortest >= 30);
    }
}
