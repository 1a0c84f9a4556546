/**
 * Switches the Engine's screen.
 */
public final class Navigator
{
    static Engine game;

    /** Shows the loading screen, which loads level game.level in stages and then plays it. */
    static void openLoading()
    {
        game.mainMenu = null;
        game.activePopup = null;
        game.gameState = 0;
        game.showLoading = true;
        game.loadingStage = 1;
    }

    /** Returns from the start menu to the game left with "open_start_menu". */
    static void goBack()
    {
        game.mainMenu = null;
    }
}
