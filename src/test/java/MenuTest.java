/*
 * Tests the start menu by driving an Engine through Host, where each key press or tap also runs
 * one frame, and assertions read the menu's state, cursor, scroll and items. mainMenu, select and
 * openSettings are shared steps, and PlayTest reuses select. Most tests begin from Host.engine,
 * which clears saved progress. The first test instead checks the Engine the MIDlet itself made,
 * and the progress test saves a level through play before building new Engines.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Test;

/** The start menu and its entries, driven through the Engine's keys and taps. */
public class MenuTest
{
    /** Answers the sound question with yes: group 1, the main menu, opens. */
    static Engine mainMenu() throws Exception
    {
        Engine e = Host.engine();
        // Fire confirms the preselected "Yes" of the sound question.
        Host.press(e, Canvas.FIRE);
        return e;
    }

    static void select(Engine e, int entry)
    {
        // Twenty presses are enough to cycle the whole group, so an entry that is hidden fails the
        // assertion instead of looping forever.
        for (int i = 0; i < 20 && e.mainMenu.cursor != entry; i++)
            Host.press(e, Canvas.DOWN);
        assertEquals(entry, e.mainMenu.cursor);
    }

    /** Builds the start menu again for flags set by the test, answers yes and opens Settings. */
    static void openSettings(Engine e)
    {
        // The menu reads the Engine's flags when it is built, so a new one is needed for flags set
        // after Host.engine.
        e.mainMenu = new MenuScreen(e.width, e.height, "st0", e);
        Host.press(e, Canvas.FIRE);
        // Entry 7 of group 1 is Settings, which opens group 2.
        select(e, 7);
        Host.press(e, Canvas.FIRE);
    }

    @Test
    public void midletShowsTheStartMenuOnItsFirstGroup() throws Exception
    {
        Host.start();
        Engine e = NET_Lizard.instance.engine;
        // The MIDlet sets its Engine as current on its own thread, so this waits up to 100 × 50 ms
        // for it.
        for (int i = 0; i < 100 && Display.getDisplay(NET_Lizard.instance).getCurrent() != e; i++)
            Thread.sleep(50);
        assertSame(e, Display.getDisplay(NET_Lizard.instance).getCurrent());
        assertEquals("st0", e.mainMenu.menuKey);
        assertEquals(0, e.mainMenu.state);
        assertEquals("Yes", e.mainMenu.menuItems[0][e.mainMenu.cursor]);
    }

    @Test
    public void soundQuestionTurnsMusicOnOrOff() throws Exception
    {
        Engine e = mainMenu();
        assertTrue(Engine.musicOn);
        assertEquals(1, e.mainMenu.state);

        e = Host.engine();
        // The right soft key answers the sound question with no.
        Host.key(e, Engine.SOFT_RIGHT);
        assertFalse(Engine.musicOn);
        assertEquals(1, e.mainMenu.state);
    }

    @Test
    public void upAndDownSkipHiddenEntriesAndWrap() throws Exception
    {
        Engine e = mainMenu();
        // no progress and no game: continue (1), select level (2) and back to game (5) are hidden
        assertEquals(0, e.mainMenu.cursor);
        // From 0 one press lands on 3, skipping the hidden 1 and 2; the next two go 4 then 6,
        // skipping 5.
        Host.press(e, Canvas.DOWN);
        assertEquals(3, e.mainMenu.cursor);
        Host.press(e, Canvas.DOWN);
        Host.press(e, Canvas.DOWN);
        assertEquals(6, e.mainMenu.cursor);
        Host.press(e, Canvas.UP);
        Host.press(e, Canvas.UP);
        Host.press(e, Canvas.UP);
        assertEquals(0, e.mainMenu.cursor);
        // Up from the first entry wraps to the last, 10, and down from 10 wraps back to 0.
        Host.press(e, Canvas.UP);
        assertEquals(10, e.mainMenu.cursor);
        Host.press(e, Canvas.DOWN);
        assertEquals(0, e.mainMenu.cursor);
    }

    @Test
    public void settingsChangeMusicVolumeAndSound() throws Exception
    {
        Engine e = mainMenu();
        select(e, 7);
        Host.press(e, Canvas.FIRE);
        assertEquals(2, e.mainMenu.state);
        assertEquals(0, e.mainMenu.cursor);
        assertEquals("the group opens at its top", 0, e.mainMenu.scrollTop);

        // The first Settings entry flips music on each press.
        Host.press(e, Canvas.FIRE);
        assertFalse(Engine.musicOn);
        Host.press(e, Canvas.FIRE);
        assertTrue(Engine.musicOn);

        Host.press(e, Canvas.DOWN);
        int volume = e.musicVolume;
        Host.press(e, Canvas.RIGHT);
        assertEquals(volume + 1, e.musicVolume);
        // Twelve presses are more than the range needs, showing that the volume stops at 1 going
        // down and at 9 going up.
        for (int i = 0; i < 12; i++)
            Host.press(e, Canvas.LEFT);
        assertEquals(1, e.musicVolume);
        for (int i = 0; i < 12; i++)
            Host.press(e, Canvas.RIGHT);
        assertEquals(9, e.musicVolume);
        Host.press(e, Canvas.FIRE); // up, wrapping to the first
        assertEquals(1, e.musicVolume);

        // The third entry flips sound; the second press restores it for later tests, since the
        // flag is static.
        Host.press(e, Canvas.DOWN);
        boolean sound = Engine.soundOn;
        Host.press(e, Canvas.FIRE);
        assertEquals(!sound, Engine.soundOn);
        Host.press(e, Canvas.FIRE);

        Host.key(e, Engine.SOFT_RIGHT);
        assertEquals(1, e.mainMenu.state);
    }

    @Test
    public void vibrationEntryFollowsTheHost() throws Exception
    {
        Engine e = Host.engine();
        // In group 2 the vibration entry is the "!!!" item exactly when the host cannot vibrate.
        assertEquals(e.vibraSupported, e.mainMenu.menuItems[2][3] != "!!!");
        e.vibraSupported = e.canVibrate = true;
        Engine.vibrationOn = true;
        openSettings(e);
        // With vibration supported, three presses from 0 reach it as entry 3.
        for (int i = 0; i < 3; i++)
            Host.press(e, Canvas.DOWN);
        assertEquals(3, e.mainMenu.cursor);
        Host.press(e, Canvas.FIRE);
        assertFalse(Engine.vibrationOn);
        Host.press(e, Canvas.FIRE);
        assertTrue(Engine.vibrationOn);
    }

    @Test
    public void settingsWithoutAudioStillTakeTaps() throws Exception
    {
        Engine e = Host.engine();
        e.audioEnabled = false;
        e.vibraSupported = e.canVibrate = true;
        openSettings(e);
        // With audio off, one press goes straight from the start to entry 3.
        Host.press(e, Canvas.DOWN);
        assertEquals(3, e.mainMenu.cursor);
        // A tap at the bottom edge moves the selection one entry down, here to 4.
        Host.tap(e, e.width / 4, e.height - 1);
        assertEquals(4, e.mainMenu.cursor);
    }

    @Test
    public void helpAndAboutPagesScrollAndClose() throws Exception
    {
        Engine e = mainMenu();
        select(e, 8);
        Host.press(e, Canvas.FIRE);
        assertEquals(30, e.mainMenu.state);
        short[] lines = e.mainMenu.itemLayout[1];
        // The second layout row holds the first shown line, the lines per page and the line count.
        assertTrue("the help text is longer than a page", lines[2] > lines[1] + 4);
        // Down scrolls one line; right then moves a page, from 1 to 4, up goes back one line, and
        // left with up clamps at 0.
        Host.press(e, Canvas.DOWN);
        assertEquals(1, lines[0]);
        Host.press(e, Canvas.RIGHT);
        assertEquals(4, lines[0]);
        Host.press(e, Canvas.UP);
        assertEquals(3, lines[0]);
        Host.press(e, Canvas.LEFT);
        Host.press(e, Canvas.UP);
        assertEquals(0, lines[0]);
        Host.key(e, Engine.SOFT_RIGHT);
        assertEquals(1, e.mainMenu.state);

        select(e, 9);
        Host.press(e, Canvas.FIRE);
        assertEquals(30, e.mainMenu.state);
        // Entry 9 shows the About text, whose first wrapped line is checked; Fire closes it.
        assertEquals("Lizard", e.mainMenu.wrappedLines[0]);
        Host.press(e, Canvas.FIRE);
        assertEquals(1, e.mainMenu.state);
    }

    @Test
    public void linkAsksThePlatformAndEndsTheGame() throws Exception
    {
        Engine e = mainMenu();
        assertEquals("http://localhost/", e.linkUrl);
        select(e, 4);
        // Entry 4 hands the link to the platform and the game stops.
        Host.press(e, Canvas.FIRE);
        assertFalse(e.appActive);
        assertEquals(1, e.mainMenu.state);
    }

    @Test
    public void moreGamesOpensBothLinksAndGoesBack() throws Exception
    {
        Engine e = mainMenu();
        select(e, 6);
        Host.press(e, Canvas.FIRE);
        assertEquals(16, e.mainMenu.state);
        // In state 16 each Fire opens one link, and the last entry returns to group 1 while the
        // game keeps running.
        Host.press(e, Canvas.FIRE);
        Host.press(e, Canvas.DOWN);
        Host.press(e, Canvas.FIRE);
        Host.press(e, Canvas.DOWN);
        Host.press(e, Canvas.FIRE);
        assertEquals(1, e.mainMenu.state);
        assertTrue(e.appActive);
    }

    @Test
    public void exitAsksFirst() throws Exception
    {
        Engine e = mainMenu();
        select(e, 10);
        Host.press(e, Canvas.FIRE);
        assertEquals(7, e.mainMenu.state);
        // In the exit question, down selects no, which goes back; Fire on the default yes ends the
        // game.
        Host.press(e, Canvas.DOWN);
        Host.press(e, Canvas.FIRE);
        assertEquals(1, e.mainMenu.state);
        assertTrue(e.appActive);

        select(e, 10);
        Host.press(e, Canvas.FIRE);
        Host.press(e, Canvas.FIRE);
        assertFalse(e.appActive);
    }

    @Test
    public void progressIsSavedForContinueAndTheLevelList() throws Exception
    {
        // Playing level 2 saves it as progress, which the new Engine reads.
        Host.play(2);
        Engine e = new Engine();
        assertEquals(2, Engine.savedLevel());
        Host.press(e, Canvas.FIRE);
        assertEquals("continue is shown and selected", 1, e.mainMenu.cursor);
        // The level list offers one entry per unlocked level plus a back entry, so level 2 shows
        // three items.
        assertEquals(3, e.mainMenu.menuItems[3].length);
        assertEquals("Level 2", e.mainMenu.menuItems[3][1]);

        // Down from Continue reaches Select level; its first entry loads level 1.
        Host.press(e, Canvas.DOWN);
        Host.press(e, Canvas.FIRE);
        assertEquals(3, e.mainMenu.state);
        assertEquals(0, e.mainMenu.cursor);
        Host.press(e, Canvas.FIRE);
        assertTrue(e.showLoading);
        assertEquals(1, e.level);

        e = new Engine();
        // Pressing only Fire answers the sound question and then keeps taking the preselected
        // entries until the loading screen for the saved level 2 shows.
        Host.press(e, Canvas.FIRE);
        Host.press(e, Canvas.FIRE);
        Host.press(e, Canvas.FIRE);
        assertTrue(e.showLoading);
        assertEquals(2, e.level);
    }

    @Test
    public void tapsConfirmRowsAndMoveTheSelection() throws Exception
    {
        Engine e = Host.engine();
        // One frame first lets paint set highlightBottom before it is used as a tap target.
        Host.frame(e);
        // A tap inside the highlighted row confirms it, here the "Yes" of the sound question.
        Host.tap(e, e.width / 4, e.mainMenu.highlightBottom - 2);
        assertEquals(1, e.mainMenu.state);
        assertTrue(Engine.musicOn);

        // Taps at the bottom and top edges move the selection down to 3 and back up to 0.
        Host.tap(e, e.width / 4, e.height - 1);
        assertEquals(3, e.mainMenu.cursor);
        Host.tap(e, e.width / 4, 1);
        assertEquals(0, e.mainMenu.cursor);
    }
}
