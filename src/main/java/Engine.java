/*
 * A Canvas that runs on its own thread and drives the whole game: run calls tick and then repaints
 * about every 60 ms. tick either advances the staged loader or, during play, moves the player from
 * held keys or touch, updates every creature, counts down timers, fires a queued event, places the
 * camera and ends the level on death or when every wanted target is found. Key and pointer
 * handlers feed the menus through handle, which maps MenuScreen command strings to music,
 * settings, loading and exit. Creatures call the world-rule methods for tile, drop, door and
 * target queries. The saved level and unlocked count live in record 1 of the "save" store, which
 * is read at construction and written after each load.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game: screens, loop, input, level, world rules, drawing helpers, settings and saving.
 */
public final class Engine extends Canvas implements Runnable
{
    /**
     * tick moves on to the next level only while level is below this; after the last level it
     * returns to the start menu.
     */
    static final byte LEVELS = 4;
    /**
     * Soft-key codes are matched directly, and for them keyPressed and keyReleased use action 0
     * instead of asking getGameAction.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Tile types, row 9 of tileData. */
    static final byte WALL = 1, DROP = 2, DOOR = 3, SAFE = 4;

    // screen and menus
    short width, height, screenWidth, screenHeight;
    byte screenProfile, spacing;
    /**
     * A press at or to the right of width - touchPanelWidth hits the three-button strip; paintGame
     * also shifts the found counter left by this width.
     */
    int padding, touchPanelWidth;
    /**
     * Pointer state is static so the static isPressInRow/isTapInRect queries can read it; pressed
     * holds from press to release, and released holds from release until the end of the next
     * paint.
     */
    static boolean touchScreen;
    static int pointerX, pointerY, dragX, dragY;
    private static boolean pressed, released;
    /**
     * paintMenu acts on the first of these that is nonzero (tapped row, tap above, tap below) and
     * then clears all three.
     */
    int itemTapped, tapAbove, tapBelow;
    String[][] mainMenuTexts, gameMenuTexts;
    TextFont mainFont = new TextFont();
    TextBox textBox = new TextBox();
    /**
     * lineScale[h] is 65536 / h, a 16.16 reciprocal for h from 1 to 63; entry 0 stays 0.
     */
    static int[] lineScale = new int[64];
    int menuMode;
    boolean menuClicked;
    String debugText;
    boolean padDescription;
    private boolean textScreen;
    Image background;
    MenuScreen mainMenu, activePopup;

    // menu flags and settings
    boolean extraItemEnabled, loadEnabled = true, restrictedMode, linkEnabled;
    boolean soundSupported, soundLoaded, audioEnabled, vibraSupported, canVibrate;
    /**
     * level is 1-based and picks the resource "l" + level; unlockedLevels only grows, in load.
     */
    byte unlockedLevels, level = 1, dialogMode;
    /**
     * Kept between 1 and the number of entries in mainMenuTexts[12], which also sets the volume
     * scale.
     */
    int musicVolume = 5;
    static boolean soundOn = true, musicOn, vibrationOn = true, soundFeedback = true, cheat;
    private static byte savedLevelNumber;
    private static Player music;
    String linkUrl;
    boolean appActive = true, showLoading;
    int loadingStage;

    // level
    Creature[] creatures;
    /**
     * Filled once at loading stage 1; tileData row 9 gives the tile type of each tile id, and rows
     * 0 to 3 are its frame table.
     */
    short[][] creatureStats, animationParts, spriteFrames, tileData;
    Image[] spriteImages, flippedImages, itemImages, emoteImages;
    int gameState, gameMode;
    /**
     * grids[row][ty][tx] holds tile ids; a door moves the player to the next row.
     */
    private short[][][] grids;
    int[] mapRows, mapColumns;
    int tileSize, tileHeight, tileScaleX, tileScaleY, mapOffsetY, floorY, worldWidth, edgeMargin, edgeOffset;

    // targets, score and capture state
    int captureCooldown;
    private static int actionWait;
    static boolean dropEnabled = true;
    short score, pendingScore, lastCapturedIndex, specialCreature;
    boolean pointsLocked, bonusEarned, captureSucceeded, statusChanged, redrawNeeded;
    byte captureVariant, captureState;
    int captureCount, streak, pendingItem;
    int[] stats = new int[2];
    long statusTime;
    int[] wantedList;
    /**
     * companionIndex is -1 when no spawn has flag 2.
     */
    int wantedCount, wantedFound, wantedTotal, wantedRowA, wantedRowB, companionIndex = -1;

    // events
    private String eventText;
    private int eventIndex, queuedIndex, queuedId;
    private long eventEnd, queuedTime;

    private final Random random = new Random();
    static int[] spreadTable = { 8192, 16384, 26214, 39321, 52428 };

    // drawing
    int cameraX, cameraY, itemOffsetY, bobOffset, sinkOffset;
    boolean showAllParts;

    // fields the world rules read that keep their defaults here
    boolean frozen, inputLocked, dropBlocked, gravityPaused, keepAlive, variantsLocked, cutscene, playerFalling;
    int cutsceneIndex = -1, highlightIndex = -1, playerAnimLock = -1, playerHold;
    short clearWidth, playerTileX, playerTileY;
    long vibrateTime, currentTime;

    /** Held keys: 1 left, 2 right; touchDirection is a press left (-1) or right (1) of the player. */
    private int keys, touchDirection;

    public Engine()
    {
        setFullScreenMode(true);
        Navigator.game = this;
        width = screenWidth = (short) getWidth();
        height = screenHeight = (short) getHeight();
        // Screens 320 or more wide get profile 4 and 40-pixel tiles, all others 22-pixel tiles.
        screenProfile = (byte) (width >= 320 ? 4 : 1);
        spacing = (byte) (width > 200 ? 3 : 2);
        padding = spacing;
        tileSize = tileHeight = screenProfile == 4 ? 40 : 22;
        // 16.16 reciprocal of the tile size, e.g. 65536 / 40 = 1638.
        tileScaleX = tileScaleY = 65536 / tileSize;
        touchScreen = hasPointerEvents();
        // Starts at 1 so that 65536 / h never divides by zero.
        for (int h = 1; h < lineScale.length; h++)
            lineScale[h] = 65536 / h;
        mainMenuTexts = menuTable("st0");
        gameMenuTexts = menuTable("st1");
        background = ResourceLoader.loadImage("/bg.png");
        linkUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
        linkEnabled = linkUrl != null;
        try
        {
            // If the media API is absent, the throw skips all audio setup; soundSupported is set
            // once the player exists and soundLoaded once it is realized.
            audioEnabled = Class.forName("javax.microedition.media.Manager") != null;
            music = Manager.createPlayer(getClass().getResourceAsStream("/m.mid"), "audio/midi");
            soundSupported = true;
            music.realize();
            // A loop count of -1 makes the tune repeat without end.
            music.setLoopCount(-1);
            soundLoaded = true;
        }
        catch (Throwable e)
        {
        }
        // vibrate(0) turns vibration off and returns whether the device can vibrate.
        vibraSupported = canVibrate = Display.getDisplay(NET_Lizard.instance).vibrate(0);
        // Kept as level 0 and nothing unlocked when the store is empty or cannot be read.
        byte[] data = { 0, 0 };
        try
        {
            // Record 1 is the first record id in a record store, the same one that save writes.
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0)
                data = rs.getRecord(1);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        savedLevelNumber = data[0];
        unlockedLevels = data[1];
        mainMenu = new MenuScreen(width, height, "st0", this);
    }

    /** The groups of a menu table: one line a group, entries split at '|'. */
    private static String[][] menuTable(String key)
    {
        // E.g. "a|b\nc" gives the groups {"a", "b"} and {"c"}.
        String[] groups = split(ResourceLoader.reader.getText(key), '\n');
        String[][] table = new String[groups.length][];
        for (int i = 0; i < groups.length; i++)
            table[i] = split(groups[i], '|');
        return table;
    }

    private static String[] split(String s, char c)
    {
        // Counts the separators to size the array: "a||b" with '|' gives n = 3 and the parts "a",
        // "" and "b"; a trailing separator adds an empty last part, and an empty string gives one
        // empty part.
        int n = 1;
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, i + 1))
            n++;
        String[] parts = new String[n];
        for (int i = 0, start = 0; i < n; i++)
        {
            // The last part runs to the end of the string; each other part ends at the next
            // separator at or after start.
            int end = i == n - 1 ? s.length() : s.indexOf(c, start);
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    public void run()
    {
        while (appActive)
        {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Pads each frame to about 60 ms but sleeps at least 5 ms: a 40 ms tick sleeps 20, and
            // a 58 ms tick sleeps 5, not 2.
            long rest = 60 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 5 ? rest : 5);
            }
            catch (InterruptedException e)
            {
            }
        }
        // Reached once appActive is cleared by the "end" command or by destroyApp.
        NET_Lizard.instance.notifyDestroyed();
    }

    /** One frame of the loading screen or of play. */
    synchronized void tick()
    {
        // Timestamp shared by this frame's event timing, queued events and the event text in
        // paintGame.
        currentTime = System.currentTimeMillis();
        if (showLoading)
        {
            load();
            return;
        }
        // No world update while a menu or popup is open or play has not started.
        if (mainMenu != null || activePopup != null || gameState != 1)
            return;
        Creature player = creatures[0];
        // Left wins when both left and right are held or touched.
        if ((keys & 1) != 0 || touchDirection < 0)
            player.moveLeft();
        else if ((keys & 2) != 0 || touchDirection > 0)
            player.moveRight();
        // Index 0, the player, is updated here too, after its move.
        for (int i = 0; i < creatures.length; i++)
        {
            creatures[i].updateAI();
            creatures[i].updateFrame(true);
        }
        if (captureCooldown > 0)
            captureCooldown--;
        if (actionWait > 0)
            actionWait--;
        // queuedId 0 means nothing is waiting; the event fires on the first tick at or after its
        // time.
        if (queuedId != 0 && queuedTime <= currentTime)
        {
            triggerEvent(queuedIndex, queuedId);
            queuedId = 0;
        }
        // vibrateTime is taken as a length in ms and is consumed every frame, even while vibration
        // is switched off.
        if (vibrateTime > 0)
        {
            if (vibrationOn)
                Display.getDisplay(NET_Lizard.instance).vibrate((int) vibrateTime);
            vibrateTime = 0;
        }
        // Centres the camera on the player and clamps it to the world, e.g. width 240 and posX 100
        // give -20, clamped to 0; a world narrower than the screen also gives 0.
        cameraX = Math.max(0, Math.min(player.posX - (width >> 1), worldWidth - width));
        cameraY = Math.max(0, Math.min(player.posY - (height >> 1), floorY - height));
        if (!player.alive)
        {
            // Death returns to a start menu without the extra item, since openStartMenu(false)
            // clears extraItemEnabled.
            gameState = 0;
            openStartMenu(false);
        }
        else if (wantedTotal > 0 && wantedFound >= wantedTotal)
        {
            gameState = 0;
            if (level < LEVELS)
            {
                level++;
                Navigator.openLoading();
            }
            else
                openStartMenu(false);
        }
    }

    /** One stage of the loading screen: the tables, the sheets, the level, then its creatures. */
    private void load()
    {
        // loadingStage starts at 1 in Navigator.openLoading and rises once per tick, so stages 1
        // to 3 load and the fourth tick finishes.
        switch (loadingStage++)
        {
            case 1:
                // The null checks make tables and images load only once, however many levels are
                // played.
                if (creatureStats == null)
                {
                    creatureStats = table("cs", 29);
                    animationParts = table("ap", 57);
                    spriteFrames = table("sf", 4);
                    tileData = table("td", 10);
                }
                break;
            case 2:
                if (spriteImages == null)
                {
                    Image sheet = ResourceLoader.loadImage("/s.png");
                    // The second image is a mirrored copy of the sheet, used by drawSpriteFlipped.
                    spriteImages = flippedImages = new Image[] { sheet, Image.createImage(sheet, 0, 0,
                            sheet.getWidth(), sheet.getHeight(), Sprite.TRANS_MIRROR) };
                    itemImages = new Image[] { ResourceLoader.loadImage("/t.png") };
                    emoteImages = new Image[11];
                    // Loads e1.png to e11.png.
                    for (int i = 0; i < emoteImages.length; i++)
                        emoteImages[i] = ResourceLoader.loadImage("/e" + (i + 1) + ".png");
                }
                break;
            case 3:
                loadLevel();
                break;
            default:
                showLoading = false;
                gameState = 1;
                // Finishing a load records this level for "continue" and unlocks it before saving.
                savedLevelNumber = level;
                if (unlockedLevels < level)
                    unlockedLevels = level;
                save();
        }
    }

    private static short[][] table(String name, int rows)
    {
        byte[] data = ResourceLoader.reader.readBytes(name, -1);
        // Each row gets data.length / rows entries and leftover bytes are dropped, e.g. 59 bytes
        // in 29 rows give 2 columns.
        short[][] t = new short[rows][data.length / rows];
        readShorts(rows, data.length / rows, data, t, 0);
        return t;
    }

    /**
     * Level file: rows, columns, tile rows, player row, tile x and y, wantedRowA, wantedRowB and
     * the spawn count; a grid a row; then spawns of row, spawn type, tile x, tile y, kind and flag
     * (1 wanted, 2 companion).
     */
    private void loadLevel()
    {
        // A 9-byte header is followed by rows * tileRows * columns grid bytes and then 6 bytes a
        // spawn; e.g. 2 rows of 10 by 30 put the grids at 9 and the spawns at 609.
        byte[] data = ResourceLoader.reader.readBytes("l" + level, -1);
        short[][] head = new short[1][9];
        readShorts(1, 9, data, head, 0);
        int rows = head[0][0], columns = head[0][1], tileRows = head[0][2], count = head[0][8];
        // Every row shares the same tile rows and columns.
        grids = new short[rows][tileRows][columns];
        mapRows = new int[rows];
        mapColumns = new int[rows];
        for (int r = 0; r < rows; r++)
        {
            readShorts(tileRows, columns, data, grids[r], 9 + r * tileRows * columns);
            mapRows[r] = tileRows;
            mapColumns[r] = columns;
        }
        short[][] spawns = new short[count][6];
        readShorts(count, 6, data, spawns, 9 + rows * tileRows * columns);
        worldWidth = columns * tileSize;
        floorY = tileRows * tileHeight;
        wantedRowA = head[0][6];
        wantedRowB = head[0][7];
        wantedList = new int[count];
        wantedCount = wantedFound = 0;
        companionIndex = -1;
        captureCooldown = captureState = 0;
        pendingScore = 0;
        queuedId = 0;
        eventText = null;
        // Slot 0 is the player, so spawn i becomes creature i + 1 and the wanted and companion
        // indexes refer to creatures.
        creatures = new Creature[count + 1];
        // x is the tile's centre and y is one pixel above row ty, e.g. tileHeight 22 and ty 5 give
        // 109, the bottom pixel of tile row 4.
        creatures[0] = new Creature(head[0][3], 0, (short) (head[0][4] * tileSize + (tileSize >> 1)),
                (short) (head[0][5] * tileHeight - 1), (short) 0, (byte) 0, this);
        for (int i = 0; i < count; i++)
        {
            short[] s = spawns[i];
            creatures[i + 1] = new Creature(s[0], s[1], (short) (s[2] * tileSize + (tileSize >> 1)),
                    (short) (s[3] * tileHeight - 1), s[4], (byte) (i + 1), this);
            // Flag 1 adds the creature to the wanted list; flag 2 marks the companion, and a later
            // one replaces an earlier one.
            if (s[5] == 1)
                wantedList[wantedCount++] = i + 1;
            if (s[5] == 2)
                companionIndex = i + 1;
        }
        wantedTotal = wantedCount;
    }

    /** dest[r][i] = the unsigned byte data[offset + r * length + i]; false when data is too short. */
    static boolean readShorts(int rows, int length, byte[] data, short[][] dest, int offset)
    {
        // The caller's dest keeps whatever it held when the data is too short.
        if (data == null || data.length < offset + rows * length)
            return false;
        for (int r = 0; r < rows; r++)
            for (int i = 0; i < length; i++)
                dest[r][i] = (short) (data[offset + r * length + i] & 0xFF);
        return true;
    }

    // ---- menus and commands ----

    private void openStartMenu(boolean keepGame)
    {
        activePopup = null;
        // Only "open_start_menu" passes true, which enables the menu's extra item.
        extraItemEnabled = keepGame;
        mainMenu = new MenuScreen(width, height, "st0", this);
    }

    /** Acts on a command of MenuScreen. */
    void handle(String cmd)
    {
        // The start menu takes precedence over the in-game popup.
        MenuScreen menu = mainMenu != null ? mainMenu : activePopup;
        if (cmd == "SelectedEnter")
            handle(menu.confirm());
        else if (cmd == "muz_on_of_s")
            playMusic();
        else if (cmd == "muz_on_of_m" || cmd == "muz_on_of")
        {
            if (musicOn)
                stopMusic();
            else
            {
                musicOn = true;
                playMusic();
            }
        }
        else if (cmd == "muz++" || cmd == "muz--" || cmd == "muz++(-)")
        {
            int volumes = mainMenuTexts[12].length;
            // With 5 volume entries: "muz++(-)" at 5 wraps to 1, "muz++" at 5 stays 5, and "muz--"
            // at 1 stays 1.
            musicVolume += cmd == "muz--" ? -1 : 1;
            if (cmd == "muz++(-)" && musicVolume > volumes)
                musicVolume = 1;
            musicVolume = Math.max(1, Math.min(volumes, musicVolume));
            playMusic();
        }
        else if (cmd == "Sound_global_on_of")
        {
            soundOn = !soundOn;
            // Toggling sound starts or stops the music through playMusic's test.
            playMusic();
        }
        else if (cmd == "vibrator_on_of")
            vibrationOn = !vibrationOn;
        else if (cmd == "start_game")
            Navigator.openLoading();
        else if (cmd == "continue")
        {
            // "continue" plays the level recorded by the last completed load.
            level = savedLevelNumber;
            Navigator.openLoading();
        }
        else if (cmd == "exit_menu")
            activePopup = null;
        else if (cmd == "open_start_menu")
            openStartMenu(true);
        else if (cmd == "end")
            appActive = false;
        else if (cmd == "graph++" || cmd == "graph--")
            showAllParts = cmd == "graph++";
    }

    /** Starts the music when it and sound are on, at musicVolume; stops it otherwise. */
    private void playMusic()
    {
        try
        {
            // Music plays only when both music and sound are on.
            if (!musicOn || !soundOn)
            {
                music.stop();
                return;
            }
            VolumeControl volume = (VolumeControl) music.getControl("VolumeControl");
            if (volume != null)
                volume.setLevel(musicVolume * 100 / mainMenuTexts[12].length);
            music.start();
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Also sets musicOn false, so playMusic stays silent until music is switched back on, then
     * plays a short tone as feedback when feedback and sound are on.
     */
    static void stopMusic()
    {
        musicOn = false;
        try
        {
            music.stop();
        }
        catch (Throwable e)
        {
        }
        try
        {
            if (soundFeedback && soundOn)
                Manager.playTone(72, 100, 60);
        }
        catch (Throwable e)
        {
        }
    }

    static int savedLevel()
    {
        return savedLevelNumber;
    }

    private void save()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // Two bytes: the saved level, then the unlocked count; the first save adds the record
            // and later ones overwrite it.
            byte[] data = { savedLevelNumber, unlockedLevels };
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, 2);
            else
                rs.addRecord(data, 0, 2);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    void resetGame()
    {
        score = pendingScore = 0;
        stats = new int[2];
        captureCount = streak = 0;
    }

    void setTextScreen(boolean open)
    {
        textScreen = open;
    }

    void openPrimaryLink()
    {
        openLink("Link-1");
    }

    void openSecondaryLink()
    {
        openLink("Link-2");
    }

    /**
     * Reads the application property of that name and passes its value to platformRequest; any
     * failure is ignored.
     */
    private static void openLink(String setting)
    {
        try
        {
            NET_Lizard.instance.platformRequest(NET_Lizard.instance.getAppProperty(setting));
        }
        catch (Exception e)
        {
        }
    }

    // ---- input ----

    protected synchronized void keyPressed(int key)
    {
        int action = key == SOFT_LEFT || key == SOFT_RIGHT ? 0 : getGameAction(key);
        MenuScreen menu = mainMenu != null ? mainMenu : activePopup;
        // Keys are ignored while loading.
        if (showLoading)
            return;
        if (menu != null)
        {
            if (action == UP)
                menu.selectPrevious();
            else if (action == DOWN)
                menu.selectNext();
            else if (action == FIRE || key == SOFT_LEFT)
                handle(menu.confirm());
            else if (action == LEFT)
                handle(menu.decreaseOption());
            else if (action == RIGHT)
                handle(menu.increaseOption());
            else if (key == SOFT_RIGHT)
                handle(textScreen ? menu.confirm() : menu.selectBack());
        }
        else if (gameState == 1)
        {
            // In play, right soft opens the "st1" pause popup.
            if (key == SOFT_RIGHT)
                activePopup = new MenuScreen(width, height, "st1", this);
            else if (action == FIRE)
                action();
            else if (action == DOWN)
                creatures[0].jumpDown();
            // Sets bit 1 for left and bit 2 for right; tick reads them each frame until
            // keyReleased clears them.
            keys |= action == LEFT ? 1 : action == RIGHT ? 2 : 0;
        }
    }

    protected synchronized void keyReleased(int key)
    {
        int action = key == SOFT_LEFT || key == SOFT_RIGHT ? 0 : getGameAction(key);
        keys &= ~(action == LEFT ? 1 : action == RIGHT ? 2 : 0);
    }

    /** The action key: attackTarget, then the repeat interval starts again. */
    private void action()
    {
        creatures[0].attackTarget();
        // isActionReady returns true again after two ticks have counted this down.
        actionWait = 2;
    }

    static boolean isActionReady()
    {
        return actionWait <= 0;
    }

    protected synchronized void pointerPressed(int x, int y)
    {
        pointerX = dragX = x;
        pointerY = dragY = y;
        pressed = true;
        if (mainMenu != null || activePopup != null || gameState != 1)
            return;
        if (x >= width - touchPanelWidth)
        {
            // Splits the strip into thirds from the top, e.g. height 320: y 100 gives 0 (pause), y
            // 150 gives 1 (action), y 250 gives 2 (drop).
            int button = y * 3 / height;
            if (button == 0)
                activePopup = new MenuScreen(width, height, "st1", this);
            else if (button == 1)
                action();
            else
                creatures[0].jumpDown();
        }
        else
            touchDirection = x + cameraX < creatures[0].posX ? -1 : 1;
    }

    protected synchronized void pointerDragged(int x, int y)
    {
        dragX = x;
        dragY = y;
    }

    protected synchronized void pointerReleased(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pressed = false;
        released = true;
        // Lifting the finger stops touch movement.
        touchDirection = 0;
    }

    /**
     * Rows and rectangles are half-open: y0 counts as inside and y0 + h does not.
     */
    static boolean isPressInRow(int y0, int h)
    {
        return pressed && pointerY >= y0 && pointerY < y0 + h;
    }

    static boolean isReleaseInRow(int y0, int h)
    {
        return released && pointerY >= y0 && pointerY < y0 + h;
    }

    static boolean isDragInRect(int x, int y, int w, int h)
    {
        return pressed && dragX >= x && dragX < x + w && dragY >= y && dragY < y + h;
    }

    static boolean isTapInRect(int x, int y, int w, int h)
    {
        return released && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    // ---- world rules ----

    int tileIndex(int row, int tx, int ty)
    {
        // tx and ty must lie within that row's grid.
        return grids[row][ty][tx];
    }

    /** The tile id at a pixel, 0 outside the map or on an empty cell. */
    int tileAt(int x, int y, int kind, int row)
    {
        // x < 0 is tested on its own because integer division truncates toward zero, so x = -5
        // would give tx 0.
        int tx = x / tileSize, ty = (y + mapOffsetY) / tileHeight;
        if (x < 0 || y + mapOffsetY < 0 || tx >= mapColumns[row] || ty >= mapRows[row])
            return 0;
        return tileIndex(row, tx, ty);
    }

    boolean isPassable(int x, int y, int kind, int row)
    {
        // Anything outside the row's map is impassable; inside it, every tile type but WALL
        // passes.
        return x >= 0 && y + mapOffsetY >= 0 && x < mapColumns[row] * tileSize
                && y + mapOffsetY < mapRows[row] * tileHeight && tileData[9][tileAt(x, y, kind, row)] != WALL;
    }

    boolean isSafeAt(int x, int y, int kind, int row)
    {
        return tileData[9][tileAt(x, y, kind, row)] == SAFE;
    }

    short scaleSpeed(short speed)
    {
        // Speeds are given for 22-pixel tiles, e.g. speed 11 becomes 20 with 40-pixel tiles.
        return (short) (speed * tileSize / 22);
    }

    /**
     * True when creature index stands on a drop tile with room under it. Unless test, it sets the
     * climb calls that pass one tile and a climbing state (climb does nothing while idle).
     */
    boolean tryDrop(int x, int row, int index, boolean test)
    {
        Creature c = creatures[index];
        // Needs a DROP tile just under the feet and a passable point one tile height below that.
        if (tileData[9][tileAt(x, c.posY + 1, c.kind, row)] != DROP || !isPassable(x, c.posY + 1 + tileHeight, c.kind, row))
            return false;
        if (!test)
        {
            int climbLimit = creatureStats[4][c.kind + 1];
            // One climb step a call, rounded up, plus one, e.g. tileHeight 22 and a climb limit of
            // 5 give 5 + 1 = 6.
            c.pendingDelay = (byte) ((tileHeight + climbLimit - 1) / climbLimit + 1);
            c.stunned = true;
            c.animState = 25;
            c.frameIndex = 0;
            c.frameTick = 0;
        }
        return true;
    }

    /** True when the player stands at a door; unless test, it moves the player to the next row. */
    boolean interactAt(int x, boolean test)
    {
        Creature player = creatures[0];
        // Checks the tile at the player's feet in the player's current row.
        if (tileData[9][tileAt(x, player.posY, 0, player.row)] != DOOR)
            return false;
        if (!test)
            player.row = (byte) ((player.row + 1) % grids.length);
        return true;
    }

    /** The nearest free target of kind 3 or 4 in that row at the player's height covering x. */
    short findTargetAt(int x, int row, boolean strict)
    {
        // A radius of -1 makes findTarget use half the target's width, or a quarter when strict,
        // and a vertical range of one tile.
        return findTarget(x, creatures[0].posY, -1, row, strict);
    }

    /** The nearest free target of kind 3 or 4 in that row within radius of x, y. */
    short findTargetInRange(int x, int y, int radius, int row, boolean test, boolean unused)
    {
        return findTarget(x, y, radius, row, false);
    }

    private short findTarget(int x, int y, int radius, int row, boolean strict)
    {
        short best = -1;
        int bestDistance = Integer.MAX_VALUE;
        // Starts at 1 to skip the player; returns -1 when nothing matches, and on equal distance
        // the lower index wins since the test is strict.
        for (short i = 1; i < creatures.length; i++)
        {
            Creature c = creatures[i];
            int dx = Math.abs(c.posX - x), dy = Math.abs(c.posY - y);
            int reach = radius >= 0 ? radius : strict ? c.width >> 2 : c.width >> 1;
            if (c.row == row && (c.kind == 3 || c.kind == 4) && c.alive && !c.isHeld && dx <= reach
                    && dy < (radius >= 0 ? radius + 1 : tileHeight) && dx + dy < bestDistance)
            {
                best = i;
                bestDistance = dx + dy;
            }
        }
        return best;
    }

    void addScore(int n)
    {
        score += n;
        statusChanged = true;
    }

    /**
     * Returns 0 to n - 1; nextInt requires n to be positive.
     */
    int random(int n)
    {
        return random.nextInt(n);
    }

    int nextRandom()
    {
        return random(256);
    }

    byte randomByte(byte n)
    {
        return (byte) random(n);
    }

    /** Shows text "e" + id over creature index for three seconds. */
    void triggerEvent(int index, int id)
    {
        // A new event replaces any text still shown.
        eventText = ResourceLoader.reader.getText("e" + id);
        eventIndex = index;
        eventEnd = currentTime + 3000;
    }

    /** The same after delay ms; false while another one is waiting. */
    boolean queueEvent(int index, int id, int delay)
    {
        // Only one event can wait at a time; tick clears queuedId when it fires.
        if (queuedId != 0)
            return false;
        queuedId = id;
        queuedIndex = index;
        queuedTime = currentTime + delay;
        return true;
    }

    /** The tile-table frame of item 1 to 6. */
    static short itemSprite(int item)
    {
        // E.g. item 1 is tile frame 6.
        return (short) (5 + item);
    }

    // ---- drawing ----

    void drawImage(Graphics g, int x, int y, Image img)
    {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** One frame of a frame table (x, y, w, h rows) from images[n], clipped to the frame. */
    void drawSprite(Graphics g, int sprite, int x, int y, short[][] frames, Image[] images, int n)
    {
        // frames rows 0 to 3 hold x, y, width and height; the column is the sprite number.
        drawFrame(g, x, y, frames[2][sprite], frames[3][sprite], frames[0][sprite], frames[1][sprite], images[n]);
    }

    /** The same from the mirrored sheet, where the frame stands mirrored. */
    void drawSpriteFlipped(Graphics g, int sprite, int x, int y, short[][] frames, Image[] images, int n)
    {
        // The frame's x is mirrored in the flipped sheet, e.g. sheet width 200, x 10, w 30 give
        // 160.
        drawFrame(g, x, y, frames[2][sprite], frames[3][sprite],
                images[n].getWidth() - frames[0][sprite] - frames[2][sprite], frames[1][sprite], images[n]);
    }

    private void drawFrame(Graphics g, int x, int y, int w, int h, int sheetX, int sheetY, Image sheet)
    {
        // Resetting the clip before clipRect limits the frame to its own rectangle, and resetting
        // it afterwards leaves the screen clip for later drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(x, y, w, h);
        g.drawImage(sheet, x - sheetX, y - sheetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** A bar over the creature at x, y (feet) whose height row is h. */
    void drawChargeBar(Graphics g, int h, int x, int y, int charge, int max)
    {
        // A 4-pixel bar one tile wide, centred on x; e.g. tileSize 40, charge 3 of 4 fills 30
        // pixels, and it turns green when full.
        int left = x - cameraX - tileSize / 2, top = y - cameraY - tileHeight - h / 2;
        g.setColor(0x202020);
        g.fillRect(left, top, tileSize, 4);
        g.setColor(charge >= max ? 0x40E040 : 0xE0C020);
        g.fillRect(left, top, tileSize * charge / max, 4);
    }

    /** Draws the menu background into the rectangle; false when it is not loaded. */
    boolean drawBackground(short x, short y, short w, short h, Graphics g)
    {
        if (background == null)
            return false;
        g.setClip(x, y, w, h);
        // Tiles the image from x, y and leaves the clip set to the rectangle.
        for (int by = y; by < y + h; by += background.getHeight())
            for (int bx = x; bx < x + w; bx += background.getWidth())
                g.drawImage(background, bx, by, Graphics.TOP | Graphics.LEFT);
        return true;
    }

    /** A rectangle of colour at that alpha (0 to 255). */
    void drawPanel(Graphics g, int x, int y, int w, int h, int colour, int alpha)
    {
        if (w <= 0 || h <= 0)
            return;
        // One ARGB row is built once and drawn h times with alpha blending on.
        int[] line = new int[w];
        for (int i = 0; i < w; i++)
            line[i] = alpha << 24 | colour & 0xFFFFFF;
        for (int i = 0; i < h; i++)
            g.drawRGB(line, 0, w, x, y + i, w, 1, true);
    }

    protected synchronized void paint(Graphics g)
    {
        // TextBox draws into the Graphics of the current paint.
        textBox.graphics = g;
        g.setClip(0, 0, width, height);
        if (showLoading)
        {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            // The bar grows by an eighth of the width a stage, e.g. width 240 at stage 2 gives 60
            // pixels.
            drawPanel(g, width >> 2, height >> 1, (width >> 1) * loadingStage / 4, 6, 0x7AB5DC, 255);
        }
        else if (mainMenu != null)
            paintMenu(g, mainMenu);
        else if (creatures != null)
        {
            paintGame(g);
            if (activePopup != null)
                paintMenu(g, activePopup);
        }
        if (debugText != null)
            mainFont.drawString(g, debugText, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Clearing this after the frame makes a release count as a tap for exactly one paint.
        released = false;
    }

    /** The menu, then its taps: a tapped row is confirmed, a tap above or below moves the selection. */
    private void paintMenu(Graphics g, MenuScreen menu)
    {
        // Painting comes first because the tap fields are read after it.
        menu.paint(g);
        if (itemTapped != 0)
            handle(menu.confirm());
        else if (tapAbove != 0)
            menu.selectPrevious();
        else if (tapBelow != 0)
            menu.selectNext();
        itemTapped = tapAbove = tapBelow = 0;
    }

    private void paintGame(Graphics g)
    {
        Creature player = creatures[0];
        g.setColor(0x6A8CA8);
        g.fillRect(0, 0, width, height);
        // Draws only the tiles that fall in view; tile id 0 is empty, and tileData serves as the
        // frame table for the tile sheet.
        for (int ty = Math.max(0, cameraY / tileHeight); ty < mapRows[player.row] && ty * tileHeight < cameraY + height; ty++)
            for (int tx = cameraX / tileSize; tx < mapColumns[player.row] && tx * tileSize < cameraX + width; tx++)
                if (tileIndex(player.row, tx, ty) != 0)
                    drawSprite(g, tileIndex(player.row, tx, ty), tx * tileSize - cameraX,
                            ty * tileHeight - mapOffsetY - cameraY, tileData, itemImages, 0);
        // Drawn from last to first, so the player, index 0, ends up on top; only creatures in the
        // player's row are shown.
        for (int i = creatures.length - 1; i >= 0; i--)
            if (creatures[i].row == player.row)
                creatures[i].render(g);
        // Restores the full-screen clip after the creatures draw.
        g.setClip(0, 0, width, height);
        // The text is centred over the creature, two tiles above its feet, until eventEnd.
        if (eventText != null && currentTime < eventEnd && creatures[eventIndex].row == player.row)
        {
            Creature c = creatures[eventIndex];
            mainFont.drawString(g, eventText, c.posX - cameraX - (mainFont.stringWidth(eventText) >> 1),
                    c.posY - cameraY - tileHeight * 2 - mainFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        String found = wantedFound + "/" + wantedTotal;
        mainFont.drawString(g, String.valueOf(score), spacing, spacing, Graphics.TOP | Graphics.LEFT);
        // The found count is right-aligned just left of the button strip.
        mainFont.drawString(g, found, width - touchPanelWidth - spacing - mainFont.stringWidth(found), spacing,
                Graphics.TOP | Graphics.LEFT);
        // the strip at the right edge: pause, action while canAttack, drop while canDropDown
        int third = height / 3;
        // The pause panel always shows, while the action and drop panels show only when they are
        // available.
        boolean[] shown = { true, player.canAttack(), player.canDropDown() };
        for (int i = 0; i < 3; i++)
            if (shown[i])
                drawPanel(g, width - touchPanelWidth + spacing, i * third + spacing, touchPanelWidth - spacing * 2,
                        third - spacing * 2, i == 0 ? 0x000000 : i == 1 ? 0xC03030 : 0x3060C0, 150);
    }
}
