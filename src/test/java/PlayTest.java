/*
 * Tests play on levels 1, 2 and 4 through Host.play, which loads a level and runs its loading
 * frames, then moves keys, frames or creature fields and checks positions, captures, score and
 * menus. Walking, falls and doors check the player against the tile layout; captures use
 * Host.capture, which puts the player on the target and presses fire until the capture settles.
 * The in-game menu test runs its steps in order on one Engine: pause, music, restart, the main
 * menu, back to the game and exit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Play on the shipped levels, through Creature as the Engine drives it. Level 1 and 2 rows are 20
 * x 16 tiles of 22 pixels: the player starts on a safe floor at tile 2 of the upper walk (feet at
 * y 87), a wall closes the left, a drop is at tile 8, doors at tile 14 above and 3 below, and a pit
 * from tile 17 falls to the bottom; the lower walk has its feet at y 175.
 */
public class PlayTest
{
    @Test
    public void walkingIntoAWallStops() throws Exception
    {
        Engine e = Host.play(1);
        Creature player = e.creatures[0];
        Host.hold(e, Canvas.LEFT, 40);
        // The wall is tile 0, 22 pixels wide, so the player stops once its left edge reaches x 22;
        // posX is its centre.
        assertEquals("the left edge stops at the wall tile", 22 + player.width / 2, player.posX);
        assertEquals(87, player.posY);
    }

    @Test
    public void droppingThroughAFloorFallsAndLands() throws Exception
    {
        Engine e = Host.play(1);
        Creature player = e.creatures[0];
        // Sixty-six frames of walking right bring the player onto the drop at tile 8.
        Host.hold(e, Canvas.RIGHT, 66);
        assertTrue(player.canDropDown());
        Host.press(e, Canvas.DOWN);
        // Thirty frames cover the fall from feet at 87 to 175 on the lower walk, and the vertical
        // speed is 1 again once it has landed.
        Host.frames(e, 30);
        assertEquals(175, player.posY);
        assertEquals(1, player.verticalSpeed);
        assertTrue(player.alive);
        assertFalse(player.canDropDown());
    }

    @Test
    public void aLongFallEndsTheGame() throws Exception
    {
        Engine e = Host.play(1);
        e.keyPressed(e.getKeyCode(Canvas.RIGHT));
        // Holding right walks into the pit from tile 17; up to 400 frames are allowed for the fall
        // to end the game and bring back the start menu.
        for (int i = 0; i < 400 && e.mainMenu == null; i++)
            Host.frame(e);
        assertFalse(e.creatures[0].alive);
        assertEquals("st0", e.mainMenu.menuKey);
        // With the game over, the start menu's extra entry for going back to the game stays off.
        assertFalse(e.extraItemEnabled);
    }

    @Test
    public void aDoorLeadsToTheOtherRow() throws Exception
    {
        Engine e = Host.play(2);
        Creature player = e.creatures[0];
        // One hundred twenty-nine frames of walking right reach the door at tile 14, where fire is
        // allowed and takes the player to row 1 with feet at 87.
        Host.hold(e, Canvas.RIGHT, 129);
        assertTrue(player.canAttack());
        Host.press(e, Canvas.FIRE);
        assertEquals(1, player.row);
        assertEquals(87, player.posY);
    }

    @Test
    public void repeatedPressesCatchAWantedCreature() throws Exception
    {
        Engine e = Host.play(1);
        // wantedList[0] is the index in creatures of a wanted creature; the pending points are
        // moved into the score once the capture succeeds.
        Host.capture(e, e.wantedList[0]);
        assertTrue(e.captureSucceeded);
        assertEquals(1, e.wantedFound);
        assertEquals(1, e.wantedCount);
        assertEquals(0, e.pendingScore);
        assertTrue(e.score > 0);
    }

    @Test
    public void walkingAwayLosesTheCaptureAndItsPoints() throws Exception
    {
        Engine e = Host.play(1);
        Creature player = e.creatures[0], target = e.creatures[2];
        player.posX = target.posX;
        // The frame between the two presses lets the first press settle; after the second the
        // target is held and the score reads 17.
        Host.press(e, Canvas.FIRE);
        Host.frame(e);
        Host.press(e, Canvas.FIRE);
        assertTrue(target.isHeld);
        assertEquals(17, e.score);
        // Walking away breaks the hold: the 12 points the try added to 5 are removed and 15 more
        // are taken, leaving -10.
        Host.hold(e, Canvas.RIGHT, 2);
        assertFalse(e.captureSucceeded);
        assertFalse(target.isHeld);
        assertEquals("the try's points are taken back, less 15", 5 - 15, e.score);
        assertEquals(0, e.wantedFound);
    }

    @Test
    public void noCaptureFromASafeFloorThroughAFloorOrInTheCooldown() throws Exception
    {
        Engine e = Host.play(2);
        Creature player = e.creatures[0], target = e.creatures[1];
        // Moving the target onto the player shows that fire from the start floor holds nothing;
        // the old x is put back afterwards.
        short x = target.posX;
        target.posX = player.posX;
        assertFalse("the start is a safe floor", player.canAttack());
        Host.press(e, Canvas.FIRE);
        assertFalse(target.isHeld);
        target.posX = x;

        // Creature 4 stands on the lower walk, so sharing its x does not allow a capture.
        player.posX = e.creatures[4].posX;
        assertFalse("a target on the walk below", player.canAttack());

        Host.capture(e, 1);
        assertTrue(e.captureCooldown > 0);
        assertFalse(player.canAttack());
        // Running exactly captureCooldown frames lifts the block.
        Host.frames(e, e.captureCooldown);
        assertTrue(player.canAttack());
    }

    @Test
    public void aPatrolWalksToItsPoint() throws Exception
    {
        Engine e = Host.play(1);
        Creature guard = e.creatures[3];
        Host.frame(e);
        // The guard starts in move mode 1 and ends in mode 0 standing on patrolX, left of where it
        // started.
        assertEquals(1, guard.moveMode);
        int start = guard.posX;
        for (int i = 0; i < 400 && guard.moveMode == 1; i++)
            Host.frame(e);
        assertEquals(0, guard.moveMode);
        assertTrue(guard.posX < start);
        assertEquals(guard.patrolX, guard.posX);
    }

    @Test
    public void catchingEveryWantedOneOpensTheNextLevel() throws Exception
    {
        Engine e = Host.play(1);
        Host.capture(e, e.wantedList[0]);
        // Each capture takes the caught creature off wantedList, so index 0 names the next one;
        // level 1 has two.
        Host.capture(e, e.wantedList[0]);
        while (e.showLoading)
            Host.frame(e);
        // The next level is unlocked and saved, and its wanted count starts again from 0.
        assertEquals(2, e.level);
        assertEquals(2, e.unlockedLevels);
        assertEquals(2, Engine.savedLevel());
        assertEquals(1, e.gameState);
        assertEquals(0, e.wantedFound);

        e = Host.play(4);
        // Level 4 is the last, so once it is cleared one more frame gives the start menu instead
        // of a level 5.
        while (e.wantedCount > 0)
            Host.capture(e, e.wantedList[0]);
        Host.frame(e);
        assertNotNull("after the last level, the start menu", e.mainMenu);
    }

    @Test
    public void inGameMenuPausesAndActsOnItsEntries() throws Exception
    {
        Engine e = Host.play(1);
        Creature guard = e.creatures[3];
        // The right soft key opens the in-game menu "st1"; ten frames leave the guard in place,
        // and Fire on the first entry closes it.
        Host.key(e, Engine.SOFT_RIGHT);
        assertEquals("st1", e.activePopup.menuKey);
        int x = guard.posX;
        Host.frames(e, 10);
        assertEquals("play stops under the menu", x, guard.posX);
        Host.press(e, Canvas.FIRE);
        assertNull(e.activePopup);

        Host.key(e, Engine.SOFT_RIGHT);
        boolean music = Engine.musicOn;
        Host.press(e, Canvas.DOWN);
        Host.press(e, Canvas.FIRE);
        assertEquals(!music, Engine.musicOn);
        Host.press(e, Canvas.DOWN); // restart; vibration and dialogs are hidden here
        assertEquals(4, e.activePopup.cursor);
        // Right and left on entry 4 set and clear showAllParts without moving the cursor; Fire
        // asks to confirm, and up then Fire restarts.
        Host.press(e, Canvas.RIGHT);
        assertTrue(e.showAllParts);
        Host.press(e, Canvas.LEFT);
        assertFalse(e.showAllParts);
        Host.press(e, Canvas.FIRE);
        assertEquals(3, e.activePopup.state);
        Host.press(e, Canvas.UP);
        Host.press(e, Canvas.FIRE);
        assertTrue(e.showLoading);
        while (e.showLoading)
            Host.frame(e);

        // The creature array is kept to show that going back to the game resumes this level rather
        // than loading a new one.
        Creature[] level = e.creatures;
        Host.key(e, Engine.SOFT_RIGHT);
        for (int i = 0; i < 3; i++)
            Host.press(e, Canvas.DOWN);
        assertEquals(5, e.activePopup.cursor);
        // Entry 5 leads to the start menu after a confirmation, and the start menu then offers
        // going back to the game.
        Host.press(e, Canvas.FIRE);
        Host.press(e, Canvas.FIRE);
        assertEquals("st0", e.mainMenu.menuKey);
        assertTrue(e.extraItemEnabled);
        // This Fire answers the sound question so that entry 5, back to the game, can be selected.
        Host.press(e, Canvas.FIRE);
        MenuTest.select(e, 5);
        Host.press(e, Canvas.FIRE);
        assertNull(e.mainMenu);
        assertSame(level, e.creatures);
        assertEquals(1, e.gameState);

        Host.key(e, Engine.SOFT_RIGHT);
        // Up from the first entry wraps to entry 6, exit, and the two Fire presses confirm it.
        Host.press(e, Canvas.UP);
        assertEquals(6, e.activePopup.cursor);
        Host.press(e, Canvas.FIRE);
        Host.press(e, Canvas.FIRE);
        assertFalse(e.appActive);
    }
}
