/*
 * Runs a scrolling text menu over one of the game's two menu tables: menuKey "st1" uses
 * game.gameMenuTexts, and any other key uses game.mainMenuTexts. The constructor copies the table
 * through buildMenu and marks entries that should not show with the UNAVAILABLE sentinel. It also
 * loads the arrow sprite sheet and frame table and sizes the rows from the font and screen. Each
 * frame, paint draws the group indexed by state, skipping hidden entries, and turns touch presses,
 * releases and drags into cursor and scrollTop changes. Navigation goes through selectNext,
 * selectPrevious, confirm, selectBack and the two option methods, which return command strings to
 * the caller; state 30 turns the screen into a scrollable text page built by wrapDescription.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{

    // Marks menu entries that are hidden.
    private static final String UNAVAILABLE = "!!!";

    /**
     * Group-major table: state picks the group shown and cursor the entry. An entry is hidden when
     * it holds the UNAVAILABLE object itself.
     */
    String[][] menuItems;
    public String menuKey;
    /**
     * Index into menuItems[state] of the highlighted entry. The selection methods skip hidden
     * entries, and paint frames the row whose index equals it.
     */
    public short cursor;
    public short state;
    /**
     * Index of the first entry in the row window. paint copies scrollTop into it each frame and
     * moves it over hidden entries while drawing. The selection methods and confirm adjust it, and
     * confirm copies it back into scrollTop on return.
     */
    short firstVisible;
    /**
     * Visible entries in group 0 for st1, or in group 1 otherwise, counted once in the
     * constructor. selectNext and selectPrevious cap the window size with it, whatever group is
     * current.
     */
    private short selectableCount;
    /**
     * Index of the first entry paint shows. clampScroll keeps cursor between it and it plus
     * visibleCount.
     */
    short scrollTop = 0;
    /**
     * Largest scrollTop that still leaves entries below. buildMenu and paint start from group
     * length minus visibleCount and lower it by one for each hidden entry they meet. paint draws
     * the down arrow while scrollTop is under it.
     */
    short maxScroll;
    /**
     * Row height and row spacing in pixels: the font height and half of it, each doubled on touch
     * screens. Their sum is the row pitch used for layout, hit tests and drag steps.
     */
    private short itemHeight;
    private short itemGap;
    private short textOffset;
    private String selectedLabel;
    short[][] arrowFrames;
    Image arrowSheet;
    private short maxTextWidth;
    short[][] itemLayout;

    short listTop;
    short listBottom;
    String textKey;
    private Engine game;
    String[] wrappedLines;
    private short screenWidth, screenHeight;
    /**
     * In paint, scrollVelocity decays toward zero from its start value, alternating sign. While it
     * is nonzero, scrollBoost climbs by 2 per frame up to 10. beginSelection restarts both.
     */
    private byte scrollVelocity, scrollBoost;
    boolean hasDescription;
    private TextFont font;
    private short pageLines;
    short contentHeight;
    private short marginX;
    /**
     * Most rows shown at once. It starts at 4, and the constructor lowers it when fewer rows fit
     * the screen height.
     */
    short visibleCount = 4;
    byte[] cursorAnim;
    private short listOffsetY;
    /**
     * lastSelected holds the cursor from the last beginSelection call. frameTick counts paint
     * frames up to frameDelay, and the velocity changes only on the frame it wraps to 0, so with
     * frameDelay 1 it changes every second frame.
     */
    private byte lastSelected, frameDelay, frameTick;
    short scale;
    /**
     * True until the first wrapDescription call, which centres textOffset once.
     */
    boolean firstLayout;
    short viewX;
    /**
     * Vertical bounds of the tappable row band in pixels. paint resets them to the inverted pair
     * height and 0, and drawRow widens them to the centres of the outermost rows drawn.
     */
    int clipTop, clipBottom;
    byte tapSide;
    /**
     * Cycles 0, 1, 2 once per row drawn, and nudges the scroll arrows by that many pixels.
     */
    byte blinkFrame;
    /**
     * Horizontal swing of the arrows beside the highlighted row, and its step direction. The title
     * arrows on the text page also read arrowOffset.
     */
    byte arrowOffset, arrowDirection;
    /**
     * Touch drag tracking. lastDragY is the previous drag y, or -1 when no drag is under way.
     * scrollRemainder is the drag distance in pixels not yet turned into row steps.
     */
    int lastDragY;
    int scrollRemainder;
    short highlightBottom;
    short topMargin, bottomMargin, textPadding;
    /**
     * Group and entry that opened a yes/no question (state 7 on st0, state 3 on st1), so confirm
     * can tell what a yes answer does.
     */
    byte prevIndex, prevMenu;
    /**
     * Per-group cursor and firstVisible, indexed by state and stored and loaded by saveCursor.
     * Values are cast to byte when stored.
     */
    byte[] savedScroll, savedCursor;

    /**
     * w and h bound all drawing and clip tests. The setup order matters. buildMenu needs font,
     * screenWidth and the initial visibleCount of 4. The sentinel counts and skipHiddenItems need
     * the built table, and listOffsetY needs the final visibleCount and the frame table.
     */
    public MenuScreen(short w, short h, String menu, Engine g)
    {
        scrollVelocity = scrollBoost = 0;
        lastSelected = -1;

        hasDescription = false;
        scrollVelocity = 5;

        frameDelay = 1;
        frameTick = 0;

        viewX = 0;

        blinkFrame = 0;

        firstLayout = true;

        itemLayout = null;

        prevMenu = prevIndex = 0;

        scale = 1;

        topMargin = bottomMargin = textPadding = 1;

        clipTop = clipBottom = 0;

        tapSide = 0;
        arrowOffset = 0;
        arrowDirection = -1;

        lastDragY = -1;

        scrollRemainder = 0;
        highlightBottom = 0;

        menuKey = menu;
        game = g;

        game.menuMode = 3;

        cursorAnim = Animator.create(0, 0, game.spacing, 1, 1, false, 0, 3);

        // Heights of the title and footer bars. With screenProfile 4 they are 50 and 32. Otherwise
        // a width under 170 gives 23 and 12, and a width of 176 gives 33 and 17.
        topMargin = (short) (game.screenProfile == 4 ? 50 : game.width < 170 ? 23 : 33);
        bottomMargin = (short) (game.screenProfile == 4 ? 32 : game.width < 170 ? 12 : 17);
        // textPadding reads scale while it still holds 1 from above, because scale is recomputed
        // on the next line. Spacing 2 gives 5.
        textPadding = (short) ((game.spacing * 2) + scale);
        // Scale steps with width: 240 gives 3, 176 gives 2, and 170 or less gives 1.
        scale = (byte) (game.width > 222 ? 3 : (game.width > 170) ? 2 : 1);

        font = game.mainFont;

        this.screenWidth = w;
        this.screenHeight = h;

        buildMenu();

        arrowSheet = null;

        // Up to three tries to load the sprite sheet, 7 ms apart. Load errors, including
        // OutOfMemoryError, are dropped, and arrowSheet may stay null; drawSprite then draws
        // nothing.
        for (byte p = 0; p < 3; p++)
        {
            if (arrowSheet == null)
            {
                try
                {
                    if (arrowSheet == null)
                    {
                        arrowSheet = ResourceLoader.loadImage("/c9.png");
                    }
                }
                catch (OutOfMemoryError error)
                {
                }
                catch (Exception exception)
                {
                }
                if (arrowSheet == null)
                {
                    try
                    {
                        Thread.sleep(7);
                    }
                    catch (Exception exception)
                    {
                    }
                }
            }
        }

        // sprite frame table: four rows of shorts
        byte[] data = ResourceLoader.reader.readBytes("cm.png", -1);
        int length = data.length / 4;
        this.arrowFrames = new short[4][length];

        // A failed read only sets the debug text. Construction goes on with the table as
        // readShorts left it.
        if (!Engine.readShorts(4, length, data, arrowFrames, 0))
            game.debugText = "Error read Level!!!";

        // One saved position per group. State 30 lies beyond the table, and saveCursor ignores it.
        savedCursor = new byte[menuItems.length];
        savedScroll = new byte[menuItems.length];

        marginX = (short) game.spacing;

        // Half the height of both bars plus twice the spacing, for example (33 + 17 + 2 * 2) >> 1
        // = 27. wrapDescription adds a centring offset to it once.
        textOffset = (short) ((topMargin + bottomMargin + game.spacing * 2) >> 1);

        cursor = 0;
        state = 0;
        firstVisible = 0;

        // With a 16-pixel font, rows are 16 pixels high without touch and 32 with it.
        itemHeight = (short) (((font.getHeight() * (Engine.touchScreen ? 2 : 1))));

        // menuKey is compared by reference here and throughout, so a key matches only when it is
        // the same literal object. st1 starts in group 0 at cursor 0; any other key starts in
        // group 0 at cursor 1 and counts group 1.
        if (menuKey == "st1")
        {
            viewX = 0;

            selectableCount = (short) (menuItems[0]).length;
            for (byte i = 0; i < (menuItems[0]).length; i++)
                if (menuItems[0][i] == UNAVAILABLE)
                    selectableCount--;
        }
        else
        {
            cursor = 1;

            selectableCount = (short) (menuItems[1]).length;
            for (byte i = 0; i < (menuItems[1]).length; i++)
                if (menuItems[1][i] == UNAVAILABLE)
                    selectableCount--;
        }

        itemGap = (short) ((font.getHeight() >> 1) * (Engine.touchScreen ? 2 : 1));
        // Rows that fit the height. With h 320, gap 16 and height 32 this is (320 - 16) / 48 = 6,
        // capped to 4; with h 128 it is 112 / 48 = 2.
        visibleCount = (short) Math.min(visibleCount, (h - itemGap) / (itemGap + itemHeight));

        // listOffsetY centres the visible rows. Screen height 320, 4 rows, itemGap 8 and
        // itemHeight 16 give (320 - 32 - 64) >> 1 = 112. Other menus double it and subtract twice
        // spacing and the height of sprite frame 0.
        if (menuKey == "st1")
            listOffsetY = (short) ((screenHeight - itemGap * visibleCount - itemHeight * visibleCount) >> 1);
        else
        {
            listOffsetY = (short) ((screenHeight - itemGap * visibleCount - itemHeight * visibleCount) >> 1);
            listOffsetY += listOffsetY - (game.spacing << 1) - arrowFrames[3][0];
        }

        viewX = 0;

        listTop = 0;
        listBottom = screenHeight;

        // Text pages get blank padding lines when the game flag is set at construction. confirm
        // clears both this flag and game.padDescription when leaving a page.
        hasDescription = game.padDescription;

        // Moves the starting cursor off a hidden entry of group 0.
        skipHiddenItems();

        // Default width of the right-hand touch strip, used only if the game has not set one. With
        // a row pitch of 48 it is 48 * 3 >> 1 = 72.
        if (game.touchPanelWidth == 0)
            game.touchPanelWidth = (itemHeight + itemGap) * 3 >> 1;

    }

    /**
     * Called before each move. It sets scrollVelocity to 3, so the decay in paint runs 3, -2, 1,
     * 0.
     */
    private final void beginSelection(short i)
    {
        scrollBoost = 0;
        lastSelected = (byte) i;
        scrollVelocity = 3;
    }


    /**
     * Draws the row of entry index centred at y = centerY and rowWidth wide, framed when
     * highlighted. Touch input for the row is handled here while drawing.
     */
    private void drawRow(int centerY, int rowWidth, boolean highlighted, javax.microedition.lcdui.Graphics g, int index)
    {
        // Touch hit tests apply only to entries longer than one character. paint draws
        // one-character entries as selectedLabel plus a suffix.
        if (Engine.touchScreen && (menuItems[state][index].length()) > 1)
        {
            int offset = 0;
            // Menus other than st0 keep a strip of touchPanelWidth on the right out of row hits.
            if (menuKey != "st0")
                offset = game.touchPanelWidth;

            if (highlighted)
                highlightBottom = (short) (centerY + (itemHeight >> 1));
            {
                int d = itemHeight + itemGap;
                // y0 is the top of this row's pitch, so y0 + (d >> 1) equals centerY. After all rows
                // are drawn, clipTop and clipBottom hold the centres of the top and bottom rows,
                // which bound the drag area in paint.
                int y0 = centerY - (d >> 1);
                if (clipTop > y0)
                    clipTop = y0 + (d >> 1);
                if (clipBottom < y0 + d)
                    clipBottom = y0 + (d >> 1);
                if (Engine.pointerX < game.width - offset)
                {
                    // A press anywhere in the row's pitch only moves the highlight. A release
                    // there also sets game.itemTapped, which paint reads to suppress the above and
                    // below tap flags.
                    if (Engine.isPressInRow(y0, d))
                        cursor = (short) index;
                    if (Engine.isReleaseInRow(y0, d))
                    {
                        // The release side picks the direction: left half -1, right half 1.
                        // confirm reads tapSide on the volume entry to choose between muz-- and
                        // muz++.
                        if (Engine.pointerX < (game.width >> 1))
                            tapSide = -1;
                        else
                            tapSide = 1;
                        cursor = (short) index;
                        game.itemTapped = 1;
                    }
                }
            }
        }

        // Clears any clip left by earlier text or sprites so the panel draws in full.
        g.setClip(0, 0, game.width, game.height);

        g.setColor(0);
        int rowX = (game.width - rowWidth) >> 1;
        // With font height 16, rowH below is 16 + 8 = 24 and rowY is centerY - 12, so the row is
        // centred on centerY.
        int rowY = centerY - (font.getHeight() >> 1) - (font.getHeight() >> 2);

        int rowH = ((font.getHeight() >> 1) << 1) + ((font.getHeight() >> 2) << 1);

        if (Engine.touchScreen)
        {
            // On touch screens the panel fills the whole itemHeight, for example 32 pixels centred
            // on centerY.
            rowH = itemHeight;

            rowY = centerY - (rowH >> 1);
        }

        game.drawPanel(g, rowX, rowY, rowWidth - 1, rowH - 1, 0, 150);
        // The height drops by one so the frames below match the panel as drawn.
        rowH--;

        if (highlighted)
        {
            // highlighted row: nested frames
            g.setColor(0x567F9A);
            g.drawRect(rowX + 1, rowY, rowWidth - 1 - (2), rowH - 1);
            g.setColor(0x3D5B6E);
            g.drawRect(rowX + 2, rowY, rowWidth - 1 - (4), rowH - 1);
            g.setColor(0x2B3F4D);
            g.drawRect(rowX + 3, rowY, rowWidth - 1 - (6), rowH - 1);
            g.setColor(0x18242C);
            g.drawRect(rowX + 4, rowY, rowWidth - 1 - (8), rowH - 1);
            g.setColor(0x7AB5DC);
            // Four inner frames inset 1 to 4 pixels on each side, darkening inward, then the outer
            // frame on the row bounds.
            g.drawRect(rowX, rowY, rowWidth - 1, rowH - 1);

            byte swing = game.spacing;
            // The offset moves one pixel per frame and turns at the ends, so with spacing 3 it
            // swings between -3 and 3.
            arrowOffset += arrowDirection;
            if (arrowOffset < -swing + 1 || arrowOffset > swing - 1)
                arrowDirection = (byte) -arrowDirection;

            // The left arrow (frame 2) sits just inside the row's left edge and the right arrow
            // (frame 3) mirrors it from the right. They move in opposite directions by arrowOffset
            // and are centred vertically on the row.
            int rowLeft = (screenWidth >> 1) - (rowWidth >> 1);
            drawSprite(g, 2, rowLeft - arrowFrames[2][2] + game.spacing + arrowOffset, (centerY - (arrowFrames[3][2] >> 1)), arrowFrames, arrowSheet);
            drawSprite(g, 3, game.width - rowLeft - game.spacing - arrowOffset, (centerY - (arrowFrames[3][3] >> 1)), arrowFrames, arrowSheet);
        }
    }

    public final void buildMenu()
    {
        // Each group array is copied, so the sentinel writes below change only this screen's table
        // and not the game's text arrays.
        String[][] labels = menuKey == "st1" ? game.gameMenuTexts : game.mainMenuTexts;
        menuItems = new String[labels.length][];
        for (int i = 0; i < labels.length; i++)
        {
            menuItems[i] = new String[labels[i].length];
            for (int j = 0; j < labels[i].length; j++)
                menuItems[i][j] = labels[i][j];
        }
        // Uses group 0 and the initial visibleCount. paint recomputes it for the current group
        // every frame.
        maxScroll = (short) ((menuItems[0]).length - visibleCount);

        if (menuKey == "st0")
        {
            // one entry per unlocked level, followed by the original last entry
            String levelPrefix = menuItems[3][0];
            String lastLevelItem = menuItems[3][1];
            menuItems[3] = null;
            // With unlockedLevels 3 the group becomes prefix+1, prefix+2, prefix+3 and then the
            // old second entry. With 0 it holds only that entry. confirm case 3 treats the last
            // index as the way back.
            menuItems[3] = new String[game.unlockedLevels + 1];
            for (byte q = 1; q < game.unlockedLevels + 1; q++)
                menuItems[3][q - 1] = levelPrefix + q;
            menuItems[3][game.unlockedLevels] = lastLevelItem;
        }

        if (menuKey == "st0")
        {
            if (!game.extraItemEnabled)
            {
                // Each failed condition hides one entry by storing the sentinel object. Every
                // check in the screen compares by reference, so a string with the same text from
                // elsewhere does not count as hidden.
                menuItems[1][5] = UNAVAILABLE;
                maxScroll--;
            }

            if (Engine.savedLevel() <= 0)
            {
                menuItems[1][1] = UNAVAILABLE;
                maxScroll--;
            }
            if (game.unlockedLevels <= 0 && Engine.savedLevel() <= 0)
            {
                menuItems[1][2] = UNAVAILABLE;
                maxScroll--;
            }

            if (!game.loadEnabled)
            {
                menuItems[1][3] = UNAVAILABLE;
                maxScroll--;
            }
            // Restricted mode hides entries 1 and 2 of group 1, whatever the checks above decided.
            if (game.restrictedMode)
            {
                menuItems[1][1] = UNAVAILABLE;
                maxScroll--;
                menuItems[1][2] = UNAVAILABLE;
                maxScroll--;
            }

            if (!game.linkEnabled)
            {
                menuItems[1][4] = UNAVAILABLE;
                maxScroll--;
            }
            if (!(game.soundSupported && game.soundLoaded))
            {
                menuItems[2][2] = UNAVAILABLE;
            }
            // Without audio, entries 0 to 2 of group 2 are all hidden, whatever the sound check
            // decided.
            if (!game.audioEnabled)
            {
                menuItems[2][0] = UNAVAILABLE;
                menuItems[2][1] = UNAVAILABLE;
                menuItems[2][2] = UNAVAILABLE;
            }
            if (!game.vibraSupported)
            {
                Engine.vibrationOn = false;
                menuItems[2][3] = UNAVAILABLE;
            }
            boolean unavailable = true;
            for (int i = 0; i < menuItems[2].length; i++)
            {
                if (menuItems[2][i] != UNAVAILABLE)
                {
                    unavailable = false;
                    break;
                }
            }

            if (unavailable)
                menuItems[1][5] = UNAVAILABLE;

        }
        else
        {
            // On st1, entry 3 of group 0 is always hidden. Entries 2 and 1 depend on the vibration
            // and audio flags.
            menuItems[0][3] = UNAVAILABLE;

            if (!game.canVibrate)
            {
                menuItems[0][2] = UNAVAILABLE;
            }
            if (!game.audioEnabled)
            {
                menuItems[0][1] = UNAVAILABLE;
            }
        }

        // Tracking is set to 0 before any width is measured.
        font.tracking = 0;

        maxTextWidth = screenWidth;
        short widest = 0;
        short rowPadding = (short) (game.spacing * 2);

        // widest entry, including the width of its value text
        for (byte group = 0; group < menuItems.length; group++)
        {
            for (byte entry = 0; entry < menuItems[group].length; entry++)
            {
                // valueWidth reserves room for the value text paint appends to an option. The
                // groups read here (5, 12 and 13 on st0, 2 on st1) are the ones paint takes values
                // from. The texts must therefore hold those groups, and group 12 at least nine
                // entries.
                short valueWidth = 0;

                if (menuKey == "st0")
                {
                    if (group == 2)
                    {
                        if (entry == 0 || entry == 3)
                            valueWidth = (short) Math.max(font.stringWidth(menuItems[5][0]), font.stringWidth(menuItems[5][1]));
                        if (entry == 2)
                            valueWidth = (short) Math.max(font.stringWidth(menuItems[13][0]), font.stringWidth(menuItems[13][1]));

                        if (entry == 1)
                            valueWidth = (short) font.stringWidth(menuItems[12][8]);
                    }
                    else valueWidth = (short) font.stringWidth("?");

                }
                else
                {
                    if (group == 0 && (entry == 1 || entry == 2))
                        valueWidth = (short) Math.max(font.stringWidth(menuItems[2][0]), font.stringWidth(menuItems[2][1]));
                }

                if ((font.stringWidth(menuItems[group][entry]) + rowPadding + valueWidth) > (widest))
                {
                    widest = (short) (font.stringWidth(menuItems[group][entry]) + rowPadding + valueWidth);
                }
            }
        }

        maxTextWidth = widest;
        // Room for two more characters is added to the widest measure. drawRow uses the result as
        // the width of every row panel.
        maxTextWidth += (font.stringWidth("!!"));

    }

    private final void wrapDescription()
    {

        // The text comes from the resource reader by key. The wrap width leaves marginX on each
        // side and then subtracts textPadding.
        String text = ResourceLoader.reader.getText(textKey);
        // textKey is compared by reference; confirm sets it only from the literals "hl", "cr"
        // and "hb".
        if (textKey == "hb")
            text += game.linkUrl;

        String[] desc = ResourceLoader.reader.wrap(text, font, screenWidth - marginX * 2 - textPadding, true);

        if (hasDescription)
        {
            // blank lines before and after the text
            int diff = (game.height * Engine.lineScale[font.getHeight()] >> 16) - 2;
            // Example: if the screen holds 20 lines, diff is 18, and 18 blank lines go before the
            // text and 18 after it.
            wrappedLines = new String[desc.length + diff * 2];
            for (short u = 0; u < diff; u++)
                wrappedLines[u] = " ";
            for (int u = diff; u < wrappedLines.length - diff; u++)
                wrappedLines[u] = desc[u - diff];
            for (int u = wrappedLines.length - diff; u < wrappedLines.length; u++)
                wrappedLines[u] = " ";

        }
        else
        {
            wrappedLines = new String[desc.length];
            for (short u = 0; u < wrappedLines.length; u++)
                wrappedLines[u] = desc[u];
        }
        // pageLines is the number of lines that fit between textOffset at the top and at the
        // bottom. contentHeight below is the same amount in pixels.
        pageLines = (short) ((screenHeight - textOffset * 2) * Engine.lineScale[font.getHeight()] >> 16);

        // Only the first text page centres textOffset: the space left after pageLines rows and
        // both bars is halved and added. Later pages keep that offset.
        if (firstLayout)
        {
            firstLayout = false;
            textOffset += ((screenHeight - pageLines * font.getHeight() - (bottomMargin) - (topMargin)) >> 1);
        }

        contentHeight = (short) (pageLines * font.getHeight());

        // Lays out wrappedLines in a box between the bars, inset by marginX and game.padding.
        // textBox.draw and textBox.scroll use the resulting itemLayout.
        itemLayout = game.textBox.layout(marginX, topMargin + game.padding, game.width - marginX * 2,
                game.height - topMargin - bottomMargin - game.padding * 2,
                game.width, wrappedLines.length, font, null, null, null, topMargin + game.padding, bottomMargin + game.padding, Math.min(topMargin, bottomMargin) >> 2, true, false, true);
        // The animator is recreated with a last argument of 10, where the constructor used 3.
        // paint steps it, and the title arrows move by its first value.
        cursorAnim = Animator.create(0, 0, game.spacing, 1, 1, false, 0, 10);

        game.menuMode = 3;

    }

    /**
     * Moves cursor forward, wrapping to 0, until it reaches a visible entry in the current group.
     * The group needs at least one visible entry for the loop to end.
     */
    private void skipHiddenItems()
    {
        while (menuItems[state][cursor] == UNAVAILABLE)
            if (cursor < menuItems[state].length - 1)
                cursor++;
            else cursor = 0;
    }

    public final void paint(javax.microedition.lcdui.Graphics g)
    {
        // Steps the animator once per frame, on text pages and on lists alike.
        Animator.step(cursorAnim);

        int stripWidth = 0;

        if (menuKey != "st0")
            stripWidth = game.touchPanelWidth;

        tapSide = 0;
        // Inverted bounds: drawRow pulls clipTop down and clipBottom up, so after the loop they
        // span the rows drawn. With no rows drawn the band stays empty.
        clipTop = game.height;
        clipBottom = 0;

        // state 30 shows a text page
        boolean help = state == 30;

        if (help)
        {

            // A text page with no wrapped text draws nothing this frame.
            if (wrappedLines == null)
                return;
            // When drawBackground returns false, plain bars are filled into the top and bottom
            // margins instead.
            if (!game.drawBackground((short) 0, (short) 0, screenWidth, screenHeight, g))
            {
                g.setClip(0, 0, (game.width), game.height);
                g.setColor(0x0E304D);
                g.fillRect(0, 0, (game.width), topMargin);
                g.fillRect(0, (game.height) - bottomMargin, (game.width), bottomMargin);
            }

            {
                short barY = topMargin;

                // cx is the left edge of the centred title. The arrows sit outside it by twice the
                // spacing and swing with arrowOffset and the animator value.
                int cx = (screenWidth >> 1) - (font.stringWidth(selectedLabel) >> 1);
                drawSprite(g, 2, cx - arrowFrames[2][2] - (game.spacing << 1) + arrowOffset - cursorAnim[0], (barY >> 1) - (arrowFrames[3][2] >> 1), arrowFrames, arrowSheet);
                drawSprite(g, 3, (game.width) - cx + (game.spacing << 1) - arrowOffset + cursorAnim[0], (barY >> 1) - (arrowFrames[3][3] >> 1), arrowFrames, arrowSheet);

                g.setClip(0, 0, screenWidth, screenHeight);

                // title
                font.drawString(g, selectedLabel, cx, (barY >> 1) - (font.getHeight() >> 1) + (font.baselineShift >> 1), javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                // bottom bar text
                font.drawString(g, menuItems[4][0], game.spacing, (screenHeight) - (bottomMargin >> 1) - (font.getHeight() >> 1) + (font.baselineShift >> 1), javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            }
            if (hasDescription && itemLayout != null)
                itemLayout[0][3] = 3;
            game.textBox.draw(itemLayout, null, null, null, font, wrappedLines, null, 4, null, null, true, true, 0);


            return;
        }

        // Recomputed for the current group each frame. The row loop below lowers it by one for
        // each hidden entry it skips.
        maxScroll = (short) ((menuItems[state]).length - visibleCount);

        {
            // Decay: every frameDelay + 1 frames, v becomes -v - 1 when negative and 1 - v when
            // positive, so a start of 5 runs 5, -4, 3, -2, 1, 0.
            if (scrollVelocity != 0)
            {
                if (scrollBoost < 10)
                    scrollBoost += 2;
                if (frameTick < frameDelay)
                    frameTick++;
                else
                {
                    frameTick = 0;
                    if (scrollVelocity < 0) scrollVelocity -= (1 + 2 * scrollVelocity);
                    else if (scrollVelocity > 0) scrollVelocity -= (-1 + 2 * scrollVelocity);
                }
            }
        }

        // Counts hidden entries skipped while drawing, so firstVisible can be moved back to
        // scrollTop afterwards.
        byte compensate = 0;
        try
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (menuKey != "st1")
                game.drawBackground(viewX, listTop, screenWidth, (short) (listBottom - listTop), g);

            // Rows drawn: visibleCount, or fewer when the group is shorter.
            short size = (short) ((visibleCount < menuItems[state].length) ? visibleCount : menuItems[state].length);
            g.setClip(viewX, 0, screenWidth, screenHeight);
            // Each frame starts the window at scrollTop. firstVisible then grows by one for each
            // hidden entry skipped, so row i shows entry firstVisible + i.
            firstVisible = scrollTop;
            for (short i = 0; i < size; i++)
            {
                // Hidden entries are skipped; when they run to the end of the group, the rows stop.
                while (menuItems[state].length > firstVisible + i && menuItems[state][firstVisible + i] == UNAVAILABLE)
                {
                    maxScroll--;
                    firstVisible++;
                    compensate++;

                }
                if (firstVisible + i >= menuItems[state].length)
                    break;
                // value text shown after an option's label
                String pre = "";
                // Value text comes from other groups. On st1 group 0, entries 1 and 2 show an
                // on/off word from group 2, and entry 3 shows a word from group 1 picked by
                // game.dialogMode. On st0 group 2, entries 0 and 3 use group 5 and entry 2 uses
                // group 13.
                if (menuKey == "st1")
                {
                    if (state == 0)
                    {
                        if (firstVisible + i == 1)
                            pre += menuItems[2][((Engine.musicOn ? 0 : 1))];

                        if (firstVisible + i == 2)
                            pre += menuItems[2][((Engine.vibrationOn ? 0 : 1))];
                        if (firstVisible + i == 3)
                            pre += menuItems[1][(game.dialogMode)];
                    }
                }
                else
                {

                    if (state == 2)
                    {
                        if (firstVisible + i == 2)
                            pre += menuItems[13][(game.soundOn ? 0 : 1)];

                        if (firstVisible + i == 3)
                            pre += menuItems[5][(Engine.vibrationOn ? 0 : 1)];
                        // Volume words are indexed by musicVolume - 1, so volume 3 shows
                        // menuItems[12][2].
                        if (firstVisible + i == 1)
                            pre += menuItems[12][(game.musicVolume - 1)];
                        if (firstVisible + i == 0)
                            pre += menuItems[5][(Engine.musicOn ? 0 : 1)];
                    }

                }
                // With a value, the row reads label, then a separator word (group 4 on st1, group
                // 9 on st0), then the value. Without one it reads just the label.
                if (pre != UNAVAILABLE)
                    if (pre != "")
                        pre = menuItems[state][firstVisible + i] + (menuKey == "st1" ? menuItems[4][0] : menuItems[9][0]) + pre;
                    else pre = menuItems[state][firstVisible + i];


                // Top of the text of row i. Example: listTop 0, itemGap 8, listOffsetY 112,
                // itemHeight 16, font 16, row 1 gives 0 + 4 + 112 + 24 + 8 - 8 = 140.
                short ly = (short) (listTop + (itemGap >> 1) + listOffsetY + (itemGap + itemHeight) * i + (itemHeight >> 1) - (font.getHeight() >> 1));

                blinkFrame++;
                if (blinkFrame > 2)
                    blinkFrame = 0;


                // The up arrow appears above the first row while entries are scrolled off the top.
                // blinkFrame raises it by up to 2 pixels.
                if (i == 0 && scrollTop > 0)
                {
                    short arrowY = (short) (ly - (arrowFrames[3][0] >> 1) + (font.getHeight() >> 1) - (game.spacing));
                    drawSprite(g, 0, (game.width >> 1) - (arrowFrames[2][0] >> 1), (arrowY - game.spacing - arrowFrames[3][0] - blinkFrame), arrowFrames, arrowSheet);
                }
                // The down arrow appears below the last row slot while scrollTop is under
                // maxScroll. It is drawn only if the loop reaches row visibleCount - 1.
                if (i == (visibleCount - 1) && scrollTop < maxScroll)
                {
                    short arrowY = (short) (ly + (arrowFrames[3][0] >> 1) + font.getHeight() - (font.getHeight() >> 1) + (game.spacing));
                    drawSprite(g, 1, (game.width >> 1) - (arrowFrames[2][1] >> 1), (arrowY + game.spacing + blinkFrame), arrowFrames, arrowSheet);
                }


                // The row centre is ly plus the rounded-up half font height, for example 15 - 7 =
                // 8 for a 15-pixel font. The row is framed when its index equals cursor.
                drawRow(ly + font.getHeight() - (font.getHeight() >> 1), maxTextWidth, ((firstVisible) + i) == cursor, g, firstVisible + i);

                // One-character entries are drawn as selectedLabel plus a suffix word (group 5 on
                // st1, group 10 on st0) instead of their own text.
                if (menuItems[state][firstVisible + i].length() != 1)
                {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    font.drawString(g, pre, (game.width >> 1) - (font.stringWidth(pre) >> 1), ly + (font.baselineShift >> 1), javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                }
                else
                {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    String label = (selectedLabel) + (menuKey == "st1" ? menuItems[5][0] : menuItems[10][0]);
                    font.drawString(g, label, (game.width >> 1) - (font.stringWidth(label) >> 1), ly + (font.baselineShift >> 1), javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                }
            }
            // Undoes the skips, so firstVisible again equals scrollTop for the selection methods.
            // compensate is zeroed so the correction after the try does nothing.
            firstVisible -= compensate;
            compensate = 0;

            // dragging over the list moves the selection row by row
            if (!Engine.isDragInRect(0, clipTop, game.width - stripWidth, clipBottom - clipTop) && Engine.dragX < game.width - stripWidth)
                scrollRemainder = 0;
            if (Engine.isDragInRect(0, clipTop, game.width - stripWidth, clipBottom - clipTop) && Engine.dragX < game.width - stripWidth)
            {
                int d = itemHeight + itemGap;
                // A negative lastDragY marks the first sample of a drag, which only records the
                // position. Moving the finger up 30 pixels adds 30 to scrollRemainder.
                if (lastDragY >= 0)
                {
                    int delta = lastDragY - Engine.dragY;
                    scrollRemainder += delta;
                }
                lastDragY = Engine.dragY;


                // stepsLeft caps the selection steps at 50 per frame, so a list that cannot scroll
                // further does not spin. The remainder is cut by d - 1 on every pass either way,
                // which ends the outer loop.
                int stepsLeft = 50;
                // With a row pitch of 48, a remainder over 24 starts a pass, and each pass removes
                // 47. A 60-pixel upward drag gives one forward pass and leaves 13.
                while (Math.abs(scrollRemainder) > d >> 1)
                {
                    stepsLeft--;
                    short startCursor = cursor;
                    short startTop = scrollTop;
                    // Each pass keeps stepping the selection until scrollTop moves. A step that
                    // wraps to the other end of the group moves scrollTop the wrong way, so
                    // scrollTop and firstVisible are put back to startTop and the pass ends.
                    while (stepsLeft > 0 && startTop == scrollTop)
                    {
                        stepsLeft--;
                        if (scrollRemainder > 0)
                        {
                            // highlightBottom holds the bottom edge of the highlighted row, as set
                            // in drawRow. Forward steps happen only while the drag point is above
                            // it, backward steps only while it is below.
                            if (Engine.dragY < highlightBottom)
                                selectNext();

                            if (startTop <= scrollTop)
                                continue;
                            scrollTop = startTop;
                            firstVisible = startTop;
                        }
                        else
                        {
                            if (Engine.dragY > highlightBottom)
                                selectPrevious();
                            if (startTop >= scrollTop)
                                continue;
                            scrollTop = startTop;
                            firstVisible = startTop;
                        }
                        break;
                    }
                    if (scrollRemainder > d >> 1 && Math.abs(scrollRemainder) > d >> 1)
                        scrollRemainder -= (d - 1);
                    if (scrollRemainder < -(d >> 1) && Math.abs(scrollRemainder) > d >> 1)
                        scrollRemainder += (d - 1);
                    // The highlight goes back to where it was, so each pass shifts the window
                    // while cursor keeps its index.
                    cursor = startCursor;

                }
            }
            else
            {
                // Outside the band the drag state is cleared, so the next drag starts from a fresh
                // sample.
                lastDragY = -1;
                scrollRemainder = 0;
            }

            if (Engine.touchScreen)
            {

                // Taps above or below the row band, left of the strip, are flagged for the game
                // only when no row was released this frame.
                if (game.itemTapped == 0)
                {
                    if (Engine.isTapInRect(0, 0, game.width - stripWidth, clipTop))
                    {
                        game.tapAbove = 1;
                    }
                    if (Engine.isTapInRect(0, clipBottom, game.width - stripWidth, game.height - clipBottom))
                    {
                        game.tapBelow = 1;
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
        // Normally zero here. If drawing threw inside the loop, this undoes the skips counted so
        // far.
        firstVisible -= compensate;
    }

    /**
     * Moves scrollTop by the least amount that puts cursor inside a window of visibleCount rows.
     * When the window moved down, each hidden entry between cursor and the new scrollTop lets it
     * move back up one, since paint skips hidden entries. Example: visibleCount 4, cursor 5 and
     * scrollTop 0 give scrollTop 2 and hid 2. With entry 3 hidden it ends at 1, and paint shows
     * entries 1, 2, 4 and 5.
     */
    private void clampScroll()
    {
        int hid = 0;
        while (cursor < scrollTop)
        {
            scrollTop--;
        }
        while (cursor >= scrollTop + visibleCount)
        {
            scrollTop++;
            hid++;
        }
        // entries hidden above the cursor do not take up rows
        if (hid > 0)
            for (int r = cursor; r >= scrollTop && scrollTop > 0 && hid > 0; r--)
            {
                if (menuItems[state][r] == UNAVAILABLE)
                {
                    scrollTop--;
                    hid--;
                }
            }
    }

    /**
     * In list states, moves the highlight forward with wrap-around, skipping hidden and
     * one-character entries, and shifts firstVisible and scrollTop to keep it on screen. On a text
     * page it scrolls the text one step down.
     */
    public final void selectNext()
    {

        if (state == 30)
        {
            game.textBox.scroll(itemLayout, 1);
            return;
        }

        beginSelection(cursor);
        // The window size is capped by selectableCount from the constructor. A group of 6 entries
        // with 5 visible in the counted group gives 5.
        short size = (short) ((selectableCount < menuItems[state].length) ? selectableCount : menuItems[state].length);
        cursor = (short) ((cursor + 1) == (menuItems[state].length) ? 0 : cursor + 1);

        byte hid = 0;
        while (menuItems[state][cursor] == UNAVAILABLE && menuItems[state].length > cursor)
        {
            cursor++;
        }
        // hid counts hidden entries before the cursor, so cursor - hid is the cursor's row
        // position as paint lays rows out. Example: size 4, firstVisible 0 and cursor 5 with one
        // hidden entry before it give row 4, which is past 3, so firstVisible becomes 1.
        for (byte g = 0; g < cursor; g++)
            if (menuItems[state][g] == UNAVAILABLE)
                hid++;
        // Wrapping to entry 0 resets the window to the top.
        if (cursor == 0)
            firstVisible = 0;
        else if (cursor - hid > (firstVisible + ((size - 1))))
        {
            firstVisible = (short) ((cursor - hid - (size - 1)));
        }
        // A one-character entry is stepped over by one more index. clampScroll then brings
        // scrollTop to the final cursor.
        if (menuItems[state][cursor].length() == 1)
            cursor++;

        clampScroll();
    }

    /**
     * Acts on the highlighted entry of the current group. Returns a command for the caller, or ""
     * when the change stays inside this screen. Moves between groups save the old group's position
     * with saveCursor(true) before state changes. They restore the new group's position with
     * saveCursor(false) after, which overrides the cursor and firstVisible just assigned whenever
     * state indexes a group. Each return hands firstVisible to scrollTop, where paint starts.
     */
    public final String confirm()
    {

        String cmd = "";
        // firstVisible starts equal to scrollTop, so branches that stay in the same group leave
        // the window unchanged.
        firstVisible = scrollTop;
        game.menuClicked = true;
        if (menuKey == "st0")
        {
            // st0 restarts the scroll animation with no cursor, so lastSelected becomes -1.
            beginSelection((short) -1);

            switch (state)
            {
                // Confirming in group 0 moves to group 1 with music switched on. Entry 1 returns
                // muz_on_of_s to the caller; any other entry stops the music, with soundFeedback
                // off during the stop.
                case 0:
                    state = 1;

                    Engine.musicOn = true;
                    if (cursor == 1)
                    {
                        cmd = "muz_on_of_s";
                    }
                    if (cmd == "")
                    {
                        Engine.soundFeedback = false;
                        Engine.stopMusic();
                        Engine.soundFeedback = true;
                    }
                    cursor = 0;

                    // Group 1 starts on entry 1 when that entry is visible, and on entry 0
                    // otherwise.
                    if (menuItems[1][1] != UNAVAILABLE)
                        cursor = 1;

                    break;
                case 1:


                    // Entry 0 opens the question page (state 7), titled with the entry's text. Its
                    // cursor starts on entry 2 when levels are unlocked and restricted mode is
                    // off, and on entry 1 otherwise.
                    if (cursor == 0)
                    {
                        saveCursor(true);
                        selectedLabel = menuItems[state][cursor];

                        firstVisible = 0;
                        prevIndex = (byte) (cursor);
                        prevMenu = (byte) state;
                        state = 7;

                        cursor = 1;
                        if ((game.restrictedMode) || game.unlockedLevels <= 0)
                            cursor = 1;
                        else
                            cursor = 2;
                    }
                    else if (cursor == 1)
                    {
                        saveCursor(true);

                        selectedLabel = menuItems[state][cursor];

                        firstVisible = 0;
                        prevIndex = (byte) (cursor);
                        prevMenu = (byte) state;
                        state = 7;

                        cursor = 1;
                    }
                    else if (cursor == 2)
                    {
                        // Entry 2 opens the level list with the current level highlighted (level 3
                        // puts cursor on index 2) and returns UpDown to the caller.
                        saveCursor(true);
                        firstVisible = 0;
                        state = 3;
                        cursor = (byte) (game.level - 1);
                        cmd = "UpDown";
                    }
                    else if (cursor == 3)
                    {
                        openLoadingScreen();
                    }
                    else if (cursor == 5)
                    {
                        goBack();
                    }
                    else if (cursor == 6)
                    {
                        // Entry 6 opens the primary link directly when group 16's third entry
                        // holds the sentinel text, compared here with equals. Otherwise it shows
                        // group 16.
                        if (menuItems[16][2].equals(UNAVAILABLE))
                        {
                            game.openPrimaryLink();
                            return "";
                        }
                        selectedLabel = menuItems[1][cursor];
                        saveCursor(true);

                        firstVisible = 0;
                        state = 16;
                        cursor = 0;
                    }
                    else if (cursor == 7)
                    {
                        // Entry 7 opens settings group 2, and returns UpDown when audio is
                        // disabled.
                        saveCursor(true);

                        firstVisible = 0;
                        state = 2;

                        cursor = 0;
                        if (!game.audioEnabled)
                            cmd = "UpDown";
                    }
                    else if (cursor == 8 || cursor == 9 || cursor == 4)
                    {

                        if (cursor == 8)
                        {
                            textKey = "hl";
                            selectedLabel = menuItems[1][cursor];
                        }
                        if (cursor == 9)
                        {
                            textKey = "cr";
                            selectedLabel = menuItems[1][cursor];
                        }

                        if (cursor == 4)
                        {
                            // the text page is shown only if the link could not be opened
                            boolean failed = openUrl();
                            // openUrl returns false when the request went through, and in that
                            // case no page is shown.
                            if (!failed)
                                return "";
                            textKey = "hb";
                            selectedLabel = menuItems[1][cursor];

                        }
                        // Entries 8, 9 and 4 show a text page: the game is told through
                        // setTextScreen, the position is saved, the text for textKey is wrapped,
                        // and state becomes 30.
                        game.setTextScreen(true);
                        scrollVelocity = 0;
                        saveCursor(true);

                        wrapDescription();
                        firstVisible = 0;
                        state = 30;
                    }
                    else if (cursor == 10)
                    {
                        // Entry 10 also opens the question page, and a yes there returns end.
                        saveCursor(true);

                        selectedLabel = menuItems[state][cursor];

                        firstVisible = 0;
                        prevIndex = (byte) (cursor);
                        prevMenu = (byte) state;
                        state = 7;

                        cursor = 1;
                    }
                    break;
                case 2:
                    // Settings entries 0 to 3 return commands for the caller to toggle or step.
                    // Entry 4 goes back to group 1 at its saved position.
                    if (cursor == 0)
                    {
                        cmd = "muz_on_of_m";
                    }
                    else if (cursor == 1)
                    {
                        // tapSide is set by a touch release in drawRow and is 0 when no row was
                        // released this frame.
                        if (tapSide > 0)
                            cmd = "muz++";
                        else if (tapSide < 0)
                            cmd = "muz--";
                        else
                            cmd = "muz++(-)";
                    }
                    else if (cursor == 2)
                    {
                        cmd = "Sound_global_on_of";
                    }
                    else if (cursor == 3)
                    {
                        cmd = "vibrator_on_of";
                    }
                    else if (cursor == 4)
                    {
                        firstVisible = 0;
                        state = 1;
                        cursor = 0;
                        if (menuItems[1][1] != UNAVAILABLE)
                            cursor = 1;
                        saveCursor(false);
                    }
                    break;
                case 30:
                    // Leaving a text page drops the text and title, restores group 1's saved
                    // position, and switches padding off both here and in the game.
                    game.menuMode = 3;
                    game.setTextScreen(false);
                    scrollVelocity = 0;

                    firstVisible = 0;
                    wrappedLines = null;
                    state = 1;
                    cursor = 0;
                    selectedLabel = null;
                    saveCursor(false);


                    hasDescription = false;

                    game.padDescription = false;

                    break;

                case 3:

                    // Any entry before the last sets level cursor + 1 and returns start_game,
                    // leaving the screen on the question state. With unlockedLevels 3, indices 0
                    // to 2 give levels 1 to 3, and index 3 goes back to group 1.
                    if (cursor + 1 < menuItems[3].length)
                    {
                        game.level = (byte) (cursor + 1);
                        saveCursor(true);
                        selectedLabel = menuItems[state][cursor];
                        firstVisible = 0;
                        prevIndex = (byte) (cursor);
                        prevMenu = (byte) state;
                        state = 7;
                        cmd = "start_game";
                        cursor = 1;
                    }
                    else
                    {
                        firstVisible = 0;
                        state = 1;
                        if (menuItems[1][1] != UNAVAILABLE)
                            cursor = 1;
                        cursor = 0;
                        selectedLabel = null;
                        saveCursor(false);
                    }
                    break;
                case 16:
                    // Group 16: entries 0 and 1 open links, and in restricted mode entry 1 opens
                    // the loading screen instead. Entry 2 goes back to group 1.
                    if (cursor == 0)
                    {
                        game.openPrimaryLink();
                    }
                    if (cursor == 1)
                    {

                        if (game.restrictedMode)
                        {
                            openLoadingScreen();
                            return "";
                        }
                        else game.openSecondaryLink();
                    }

                    if (cursor == 2)
                    {
                        firstVisible = 0;
                        state = 1;

                        cursor = 0;
                        saveCursor(false);
                    }
                    break;
                case 7:
                    // On the question page, entry 1 answers yes and acts on the stored origin.
                    // Entry 2 answers no and goes back to the origin group, except for group 20,
                    // where it returns without change. Entry 0 opens the primary link.
                    if (cursor == 1)
                    {
                        selectedLabel = null;
                        if (prevIndex == 0 && prevMenu == 1)
                        {
                            // New game: the level becomes 1, and unlockedLevels becomes 1 when
                            // nothing was unlocked or saved, before resetGame.
                            game.level = 1;
                            if (game.unlockedLevels <= 0 && Engine.savedLevel() <= 0)
                                game.unlockedLevels = game.level;
                            game.resetGame();
                            cmd = "start_game";
                        }
                        else if (prevIndex == 1 && prevMenu == 1)
                        {
                            cmd = "continue";
                        }
                        else if (prevIndex == 10 && prevMenu == 1)
                        {
                            cmd = "end";
                        }
                        else if (prevMenu == 20)
                        {
                            selectedLabel = null;
                            firstVisible = 0;
                            state = 4;
                            cursor = 2;
                            saveCursor(false);
                        }
                    }
                    else if (cursor == 2)
                    {
                        if (prevMenu == 20)
                        {
                            return "";
                        }
                        firstVisible = 0;
                        state = prevMenu;
                        cursor = 0;
                        selectedLabel = null;
                        saveCursor(false);

                    }
                    else if (cursor == 0)
                    {
                        game.openPrimaryLink();
                    }
                    break;
                case 4:
                    // In group 4 only entry 2 acts, going back to the level list.
                    switch (cursor)
                    {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            firstVisible = 0;
                            state = 3;
                            cursor = 0;
                            saveCursor(false);
                            break;
                    }
                    break;
                case 20:
                    return increaseOption();
            }

        }
        else
        {
            // st1 group 0: entries 0 to 3 return commands. Entries 4, 5 and 6 open question state
            // 3 with the cursor preset to 2, 1 and 1, and return at once after copying
            // firstVisible, which is 0, into scrollTop.
            if (state == 0)
            {
                if (cursor == 0)
                    cmd = "exit_menu";
                else
                    if (cursor == 1)
                        cmd = "muz_on_of";
                    else
                        if (cursor == 2)
                            cmd = "vibrator_on_of";
                if (cursor == 3)
                    cmd = "dialog++(-)";
                if (cursor == 4)
                {
                    saveCursor(true);
                    selectedLabel = menuItems[state][cursor];
                    firstVisible = 0;
                    prevMenu = (byte) state;
                    state = 3;
                    prevIndex = (byte) (cursor);
                    cursor = 2;
                    cmd = "";

                    scrollTop = firstVisible;
                    return cmd;
                }
                if (cursor == 5)
                {
                    saveCursor(true);
                    selectedLabel = menuItems[state][cursor];
                    firstVisible = 0;
                    prevMenu = (byte) state;
                    state = 3;
                    prevIndex = (byte) (cursor);
                    cursor = 1;
                    cmd = "";

                    scrollTop = firstVisible;
                    return cmd;
                }
                if (cursor == 6)
                {
                    saveCursor(true);

                    selectedLabel = menuItems[state][cursor];

                    firstVisible = 0;
                    prevMenu = (byte) state;
                    state = 3;
                    prevIndex = (byte) (cursor);
                    cursor = 1;
                    cmd = "";

                    scrollTop = firstVisible;
                    return cmd;
                }
            }
            // state 3 is the yes/no question for the entry stored in prevMenu/prevIndex
            if (state == 3)
            {

                if (cursor == 1)
                {
                    // A yes from entry 5 stops any playing music and returns open_start_menu. From
                    // entry 4 it returns start_game, and from the last entry of group 0 it returns
                    // end. Any other origin just goes back.
                    if (prevIndex == 5 && prevMenu == 0)
                    {
                        saveCursor(false);

                        if (Engine.musicOn)
                        {
                            Engine.stopMusic();
                        }

                        return "open_start_menu";
                    }

                    if (prevIndex == 4 && prevMenu == 0)
                    {
                        saveCursor(false);
                        return "start_game";
                    }

                    if (prevIndex == (menuItems[prevMenu].length - 1) && prevMenu == 0)
                    {
                        saveCursor(false);
                        return "end";
                    }

                    firstVisible = 0;
                    state = prevMenu;
                    cursor = 0;
                    saveCursor(false);
                }
                else
                    if (cursor == 2)
                    {
                        firstVisible = 0;
                        state = prevMenu;
                        cursor = 0;
                        saveCursor(false);
                    }
            }
        }
        scrollTop = firstVisible;
        return cmd;

    }

    /**
     * Moves to the group's back entry and returns SelectedEnter to the caller. In group 0 that is
     * the last entry on st0 and entry 0 on st1.
     */
    public final String selectBack()
    {
        String cmd = "";

        switch (state)
        {
            case 0:
                if (menuKey == "st0")
                    cursor = (short) (byte) (menuItems[0].length - 1);
                else
                    cursor = 0;

                cmd = "SelectedEnter";
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                // In groups 1, 2, 3, 4 and 7 the cursor goes to the last entry, then one step back
                // and one step forward. The selection methods thereby skip hidden entries and set
                // the window as for ordinary moves.
                cursor = (short) (byte) (menuItems[state].length - 1);

                selectPrevious();
                selectNext();
                cmd = "SelectedEnter";
                break;
            case 30:
                break;
            case 20:
                // Group 20 instead opens the question page, titled with group 8's first entry.
                selectedLabel = menuItems[8][0];

                firstVisible = 0;
                prevMenu = (byte) state;
                state = 7;
                cmd = "";
                cursor = 1;
                break;
        }

        return cmd;
    }

    /**
     * Returns a decrease command for the adjustable entries: st1 group 0 entries 3 and 4, and st0
     * group 2 entry 1. On a text page it scrolls three steps up.
     */
    public final String decreaseOption()
    {

        String cmd = "";
        switch (state)
        {
            case 0:


                if (cursor == 4)
                {
                    cmd = "";
                    if (menuKey == "st1")
                        cmd = "graph--";
                }

                if (cursor == 3)
                {
                    cmd = "";
                    if (menuKey == "st1")
                        cmd = "dialog--";
                }


                break;
            case 2:
                if (cursor == 1)
                    if (menuKey == "st0")
                        cmd = "muz--";
                break;
            case 30:


                game.textBox.scroll(itemLayout, -1);
                game.textBox.scroll(itemLayout, -1);
                game.textBox.scroll(itemLayout, -1);

                break;
        }

        return cmd;
    }

    /**
     * Returns an increase command for the same entries as decreaseOption. On a text page it
     * scrolls three steps down.
     */
    public final String increaseOption()
    {

        String cmd = "";
        switch (state)
        {
            case 0:


                if (cursor == 4)
                {
                    cmd = "";
                    if (menuKey == "st1")
                        cmd = "graph++";
                }

                if (cursor == 3)
                {
                    cmd = "";
                    if (menuKey == "st1")
                        cmd = "dialog++";
                }


                break;
            case 2:
                if (cursor == 1)
                    if (menuKey == "st0")
                        cmd = "muz++";
                break;
            case 30:


                game.textBox.scroll(itemLayout, 1);
                game.textBox.scroll(itemLayout, 1);
                game.textBox.scroll(itemLayout, 1);

                break;
        }

        return cmd;
    }

    /**
     * Moves the highlight back with wrap-around, skipping hidden entries, and moves firstVisible
     * and scrollTop to keep it on screen. On a text page it scrolls one step up.
     */
    public final void selectPrevious()
    {
        if (state == 30)
        {
            game.textBox.scroll(itemLayout, -1);
            return;
        }
        beginSelection(cursor);
        short size = (short) ((selectableCount < menuItems[state].length) ? selectableCount : menuItems[state].length);

        // Wrap point: a group whose entry 0 is one character wraps from entry 1, so this step
        // never lands on entry 0. Other groups wrap from entry 0 to the last entry.
        cursor = (short) ((menuItems[state][0].length() == 1 ? cursor == 1 : cursor == 0) ? menuItems[state].length - 1 : cursor - 1);
        while (menuItems[state][cursor] == UNAVAILABLE && menuItems[state].length > cursor)
        {
            cursor--;
            if (cursor < 0)
                cursor = (short) (byte) (menuItems[state].length - 1);
        }
        byte hid = 0;
        for (byte b = 0; b < cursor; b++)
        {
            if (menuItems[state][b] == UNAVAILABLE)
                hid++;
        }

        // Landing on the last entry puts the window at the end of the group. Length 6, size 4 and
        // one hidden entry before it give firstVisible 1.
        if (cursor == (menuItems[state].length - 1))
            firstVisible = (short) (menuItems[state].length - size - hid);
        else if (cursor < firstVisible)
            firstVisible = cursor;

        clampScroll();
    }

    /**
     * With save true it stores cursor and firstVisible for the current group; otherwise it loads
     * them, giving 0 and 0 for a group never saved. States beyond the table, such as 30, are
     * ignored.
     */
    private void saveCursor(boolean save)
    {

        if (state < menuItems.length)
        {
            if (save)
            {
                savedCursor[state] = (byte) cursor;
                savedScroll[state] = (byte) firstVisible;
            }
            else
            {
                cursor = savedCursor[state];
                firstVisible = savedScroll[state];
            }
        }


    }


    /**
     * Flags the loading screen in the game, opens it through Navigator and sets the loading stage
     * to 1.
     */
    private final void openLoadingScreen()
    {
        game.showLoading = true;
        Navigator.openLoading();
        game.loadingStage = 1;
    }

    /**
     * Delegates to Navigator. confirm calls it for entry 5 of group 1.
     */
    private static void goBack()
    {
        Navigator.goBack();
    }

    /**
     * Asks the platform to open game.linkUrl. Returns true only when an exception was thrown, and
     * confirm then shows the link text page instead.
     */
    private final boolean openUrl()
    {
        try
        {
            boolean cheat = Engine.cheat;

            NET_Lizard.instance.platformRequest(game.linkUrl);
            if (!cheat)
            {
                // Polls every 7 ms until netState reaches 2, Engine.cheat is set, or 999 ms pass.
                long time = System.currentTimeMillis();
                // wait up to about a second for the request to be taken up
                while (!Engine.cheat && System.currentTimeMillis() < time + 999)
                {
                    Thread.sleep(7);
                    if (NET_Lizard.netState == 2) break;

                }
            }
            // If the state never reached 2, the game is marked inactive.
            if (!Engine.cheat && NET_Lizard.netState != 2)
                game.appActive = false;
        }
        catch (Exception ignored)
        {
            return true;
        }
        return false;
    }

    /**
     * The frames rows hold, per frame, the x and y of the frame within the sheet, then its width
     * and height. The clip is the frame's on-screen rectangle, and the sheet is drawn shifted so
     * only that frame shows. Nothing is drawn while the sheet is not loaded.
     */
    private void drawSprite(final Graphics g, final int frame, int x, int y,
            final short[][] frames, final Image sheet)
    {
        if (sheet == null)
            return;
        // x2 and y2 are the far edges of the frame on screen, from its width and height in rows 2
        // and 3.
        short x2 = (short) (x + frames[2][frame]);
        short y2 = (short) (y + frames[3][frame]);
        // draw only when the frame lies at least partly on screen
        if (x <= screenWidth && y <= screenHeight && x2 >= 0 && y2 >= 0)
        {
            if (x2 > screenWidth)
                x2 = screenWidth;
            if (y2 > screenHeight)
                y2 = screenHeight;

            short x0 = (short) x;
            short y0 = (short) y;
            if (x0 < 0)
            {
                x2 += x0;
                x0 = 0;
            }
            if (y0 < 0)
            {
                y2 += y0;
                y0 = 0;
            }
            // The clip covers only the on-screen part. Example: x -5 and width 20 give x2 15, then
            // 10 after the shift with x0 0, so the clip width is 10 - (-5) = 15, covering 0 to 15.
            g.setClip(x0, y0, x2 - x, y2 - y);

            // Shifting by the frame's position in the sheet puts that frame's top-left corner at
            // x, y.
            g.drawImage(sheet,
                    x - frames[0][frame],
                    y - frames[1][frame],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

}
