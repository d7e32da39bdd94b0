/*
 * Draws the in-game status HUD, the cover and text screens, the pause menu, the loading bar and
 * modal dialogs on a 240x320 canvas, and runs the blocking input loops behind them. Drawing goes
 * through GameScreen.drawClippedRegion, which cuts pieces from images set up by loadCoverImages,
 * loadUiImages or loadLoadBar, so those loaders must run before the matching draw calls.
 * runMainMenu and the prompts (askQuit, confirmDialog, runOptionMenu, showTextPage, drawGameOver
 * and the typewriter routines) each spin their own loop of GameScreen.updateKeys, canvas refresh
 * and wait until input or a counter ends it. Menu navigation shares the static cursor fields
 * selectedRow, cursorIndex, itemCount and maxIndex, and text layout shares wrapCursorX,
 * wrapCursorY and textColor with the markup parsers.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {

    /**
     * Sprite sheet for the cover menu buttons, their labels, the corner icons and the scroll
     * arrows; null until loadCoverImages reaches it and again after releaseCoverImages.
     */
    public static Image coverImage;

    /**
     * Full-screen backdrop for the cover-style screens; each of them fills the screen black
     * instead when this is null, so a failed load still leaves a drawable screen.
     */
    public static Image coverBgImage;

    /**
     * HUD sheet: drawStatusPanel and drawRadar cut the status frame, stamina pips, weapon and
     * secondary icons, action buttons and the radar quarter from it by fixed source rectangles.
     */
    public static Image uiImage;

    /**
     * Digit strip read by drawNumber, where digit d sits at source x d*eleWidth; drawStatusPanel
     * also draws the glyph at source x 80, just past the ten 8px digits.
     */
    public static Image numbersImage;

    /**
     * Source of the corner pieces that drawFrameWindow places at the four corners of every dialog
     * frame.
     */
    public static Image dialogPanelImage;

    /**
     * Pause-menu sheet holding tab buttons, row highlights, the equipped marker, stat pips, volume
     * cells and the two corner icons drawn each menu frame.
     */
    public static Image menuImage;

    /**
     * Assigned by both loadCoverImages and loadUiImages; drawCategoryTabs builds the whole
     * pause-panel background out of its top-left 89x115 region.
     */
    public static Image menuBgImage;

    /**
     * Part icon grid of 20px cells, read by drawPartDetail with the column chosen by part grade
     * and the row by part slot.
     */
    public static Image menuWeaponPartImage;

    /**
     * Holds the three tab labels (rows 11px apart from y 22) and the four stat labels (12px
     * columns at y 66).
     */
    public static Image textImage;

    /**
     * First visible line for both drawScrollingText and drawScrollableList; those methods move it
     * with the up and down keys, and runMainMenu resets it to 0 when opening the help page.
     */
    public static int listScrollOffset;

    /**
     * Current state of the runMainMenu loop; the state numbers are listed in the runMainMenu
     * comment.
     */
    public static int menuState = 0;

    /**
     * Tab index recorded when a tab is entered from state 0, so a back press from states 1, 2 or 4
     * puts the tab cursor back on it.
     */
    public static int savedTab = 0;

    /**
     * Which list state 5 shows: 0 reads weaponList, 1 secondaryIds and 2 equipmentIds;
     * drawWeaponList switches on the same value.
     */
    public static int selectedCategory = 0;

    /**
     * Weapon being assembled in state 6; drawPartDetail and the part-equip step read its category
     * and slots, and it is null when fire hits an empty weapon-type list.
     */
    public static Loadout selectedWeapon;

    /**
     * Horizontal selection whose meaning depends on menuState: the tab in state 0, the weapon type
     * in state 2 and the part index inside the current slot in state 6.
     */
    public static int selectedRow;

    /**
     * Vertical selection within the current list; state 2 sets it to -1 when the chosen weapon
     * type has no weapons.
     */
    public static int cursorIndex;

    /**
     * Upper bound passed to stepSelectionHorizontal, so selectedRow stays in 0..itemCount-1.
     */
    public static int itemCount;

    /**
     * Upper bound passed to stepSelectionVertical, and in state 5 the length of the list, which
     * the fire check compares against.
     */
    public static int maxIndex;

    /**
     * Increments once per pause-menu frame and drives drawHelpList scrolling; loadTextLines sets
     * it to -20, which holds new text still for 20 frames before it starts moving.
     */
    public static int textScrollTimer;

    public static final int lineHeight = GameScreen.lineHeight;

    /**
     * Flat copy of every owned weapon in category order, built at the start of runMainMenu and
     * nulled when it returns, so drawWeaponList and state 5 may only read it inside that loop.
     */
    public static Loadout[] weaponList = null;

    /**
     * Copy of the first Player.secondaryCount secondary ids, taken when the pause menu opens and
     * dropped when it closes.
     */
    public static byte[] secondaryIds = null;

    /**
     * Copy of the first Player.equipmentCount equipment ids, with the same lifetime as
     * secondaryIds.
     */
    public static byte[] equipmentIds = null;

    /**
     * Owned parts grouped by [weapon category][slot], rebuilt each time the pause menu opens;
     * state 6 and drawPartDetail index it with selectedWeapon.category and the slot cursor.
     */
    public static ObjectPool[][] partSlots = null;

    /**
     * Wrapped lines shown in the help box: 150px wide when set through loadTextLines, 130px for
     * the help page opened from the options list.
     */
    public static String[] textLines = null;

    /**
     * Indices 0 and 1 belong to the first two tabs; indices 2 to 4 belong to the three equip slot
     * rows, reached as tipTexts[cursorIndex + 2].
     */
    public static final String[] tipTexts = {"\u53d8\u66f4\u81ea\u5df1\u8eab\u4e0a\u7684\u6b66\u5668\u4ee5\u53ca\u88c5\u5907\u3002",
            "\u5bf9\u6b66\u5668\u8fdb\u884c\u7ec4\u88c5\u3002", "\u53d8\u66f4\u4e3b\u6b66\u5668\u3002",
            "\u53d8\u66f4\u526f\u6b66\u5668\u3002", "\u53d8\u66f4\u88c5\u5907\u3002"};

    /**
     * Labels for the three rows drawn by drawEquipSlots, in the same order as the selectedCategory
     * values.
     */
    public static final String[] equipSlotNames = {"\u4e3b\u6b66\u5668", "\u526f\u6b66\u5668", "\u88c5\u5907"};

    public static final int tabHeight = GameScreen.lineHeight;

    /**
     * One label per weapon category 0..2, in the order of the first index of Player.weapons.
     */
    public static final String[] weaponTypeNames = {"\u624b\u67aa", "\u51b2\u950b\u67aa", "\u6563\u5f39\u67aa"};

    public static final int partRowHeight = GameScreen.lineHeight;

    public static final int slotRowHeight = GameScreen.lineHeight;

    /**
     * Five labels whose index matches UnitType.slot and the second index of partSlots.
     */
    public static final String[] partSlotNames = {"\u67aa\u7ba1", "\u60ac\u6302", "\u63e1\u628a", "\u5f39\u5939", "\u649e\u9488"};

    public static final int menuItemHeight = GameScreen.lineHeight;

    /**
     * Option rows in the order handled by state 4: index 0 saves, 1 opens the sound slider, 2
     * opens the help page and 3 asks to quit.
     */
    public static final String[] optionNames = {"\u8bb0\u5f55\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e",
            "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};

    public static final int optionRowHeight = GameScreen.lineHeight;

    /**
     * Three lines shown by showLinksMenu, stacked so the last one lands on y 160.
     */
    public static final String[] linkTexts = {"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
            "wap.example"};

    public static int highlightColor = 15654848;

    public static int alertColor = 16711680;

    /**
     * Current text color; a '$' markup sequence overwrites it and the value persists across calls,
     * read by showDialogText and by the unselected rows of runOptionMenu.
     */
    public static int textColor = 0;

    public static int whiteColor = 16777215;

    /**
     * Width still free on the current line (or, for vertical text, the columns still free);
     * parseMarkupChar sets it low on '|' so the next character's width check forces a wrap.
     */
    public static int wrapCursorX = 0;

    /**
     * Height still free on the current page (or in the current column for vertical text); the
     * drawing loops start a new page when it runs short.
     */
    public static int wrapCursorY = 0;

    /**
     * Wait passed to GameLoop.waitForKeyCode at each page end of showDialogText; every call
     * overwrites it with durationSec * 80.
     */
    public static int textDelayMillis = 10000;

    /**
     * Copied from GameScreen.instance once, when this class is initialized; a later change to that
     * field is not seen here.
     */
    public static GameScreen canvas = GameScreen.instance;

    /**
     * drawDialogButtons draws only entries 0 and 1.
     */
    public static final String[] dialogButtonTexts = {"\u786e\u5b9a", "\u53d6\u6d88", "\u8fd4\u56de"};

    /**
     * Loading tips; drawLoadProgress picks one at random when progress reaches 45 and keeps
     * showing it.
     */
    public static final String[] helpTexts = {"\u6253\u5f00\u754c\u9762\u53ef\u4ee5\u7ec4\u67aa",
            "\u6b66\u5668\u5206\u4e3a\u4e3b\u526f\u4e24\u79cd", "\u88c5\u5907\u5f88\u6709\u7528",
            "\u7279\u6b8a\u52a8\u4f5c\u6d88\u8017\u4f53\u529b", "\u4f53\u529b\u80fd\u6162\u6162\u6062\u590d",
            "\u6ce8\u610f\u6d3b\u7528\u63a9\u4f53", "\u7ffb\u6eda\u53ef\u4ee5\u77ac\u95f4\u56de\u907f",
            "\u77ac\u6740\u6d88\u8017\u4f53\u529b\u6700\u591a",
            "\u5b50\u5f39\u65f6\u95f4\u8ba9\u654c\u4eba\u53d8\u6162",
            "\u9690\u8eab\u7528\u6765\u56de\u907f\u654c\u4eba", "\u6b66\u5668\u6027\u80fd\u5404\u6709\u4e0d\u540c",
            "\u6b66\u5668\u652f\u6301\u8fde\u53d1", "\u67aa\u652f\u8d8a\u8f7b\u4f53\u529b\u8d8a\u591a"};

    /**
     * Tile image for the loading bar; loadLoadBar must have set it before drawLoadProgress runs,
     * since that method reads its width.
     */
    public static Image loadBarImage;

    /**
     * Index into helpTexts, kept between drawLoadProgress calls so the same tip stays on screen
     * for the rest of the load.
     */
    public static int helpIndex = 0;

    /**
     * Paints the HUD from Player's static fields; it returns at once when the level has no
     * priority object and otherwise casts that object to Player. It draws the frame, health bar
     * and stamina grid, then either the target-practice counters or the weapon, secondary,
     * action-button and radar group.
     */
    public static final void drawStatusPanel(final Graphics g, final Level level) {

        if (level.priorityObject == null) {
            return;
        }

        Player player = (Player) level.priorityObject;

        GameScreen.drawClippedRegion(g, uiImage, 0, 0, 117, 45, 0, 0, 0, 0);

        g.setColor(15890307);
        // Multiplying before dividing keeps small ratios from truncating to zero: health 30 of
        // maxHealth 60 gives 30*49/60 = 24 of the 49 pixels.
        g.fillRect(52, 12, Player.health * 49 / Player.maxHealth, 3);

        // Pips run 10 per row, 7px apart, with rows 11px apart; pip 13 lands at (43+3*7, 21+11) =
        // (64, 32), and pips below Player.stamina use the filled cell at source y 8.
        for (int i = 0; i < Player.maxStamina; i++) {
            if (Player.stamina > i) {
                GameScreen.drawClippedRegion(g, uiImage, 118, 8, 6, 8, 0, 43 + i % 10 * 7, 21 + i / 10 * 11, 0);
            } else {
                GameScreen.drawClippedRegion(g, uiImage, 118, 0, 6, 8, 0, 43 + i % 10 * 7, 21 + i / 10 * 11, 0);
            }
        }

        if (level.targetPractice == 1) {
            // In target practice (targetPractice 1), a count readout replaces the weapon HUD.
            drawNumber(g, numbersImage, 0, 0, 235, 5, 8, 8, 20, 3, Graphics.TOP | Graphics.RIGHT, true);
            GameScreen.drawClippedRegion(g, numbersImage, 80, 0, 8, 8, 0, 211, 5, Graphics.TOP | Graphics.RIGHT);
            drawNumber(g, numbersImage, 0, 0, 203, 5, 8, 8, GameData.eventTable[20], 2, Graphics.TOP | Graphics.RIGHT, true);
        } else {
            GameScreen.drawClippedRegion(g, uiImage, 0, 114, 84, 30, 0, 16, 285, 0);
            // Weapon icons sit in 45px columns by category, so category 2 reads from source x 90.
            GameScreen.drawClippedRegion(g, uiImage, 0 + Player.currentWeapon.category * 45, 45, 45, 25, 0, 21, 285, 0);
            // Reserve ammo for the current category ends at x 97 in three forced digits and the
            // magazine count ends at x 65 in two, with the strip glyph between them at x 73.
            drawNumber(g, numbersImage, 0, 0, 97, 300, 8, 8, Player.ammo[Player.currentWeapon.category], 3,
                    Graphics.TOP | Graphics.RIGHT, true);
            GameScreen.drawClippedRegion(g, numbersImage, 80, 0, 8, 8, 0, 73, 300, Graphics.TOP | Graphics.RIGHT);
            drawNumber(g, numbersImage, 0, 0, 65, 300, 8, 8, Player.currentWeapon.magazine, 2, Graphics.TOP | Graphics.RIGHT, true);

            // Blinks on 3 of every 6 frames while the magazine is empty.
            if (level.frameIndex % 6 < 3 && Player.currentWeapon.magazine <= 0) {
                GameScreen.drawClippedRegion(g, uiImage, 0, 143, 36, 13, 0, 36, 296, Graphics.HCENTER | Graphics.VCENTER);
            }
            GameScreen.drawClippedRegion(g, uiImage, 84, 120, 38, 24, 0, 100, 291, 0);
            // Secondary icons sit in 20px columns indexed by the secondary weapon id.
            GameScreen.drawClippedRegion(g, uiImage, 0 + Player.secondaryWeapon * 20, 94, 20, 20, 0, 101, 292, 0);
            GameScreen.drawClippedRegion(g, uiImage, 126, 112, 12, 12, 0, 100, 286, 0);

            drawNumber(g, numbersImage, 0, 0, 125, 300, 8, 8, Player.secondaryAmmo[Player.secondaryWeapon], 1,
                    Graphics.TOP | Graphics.LEFT, true);

            // For each of the three actions the lit cell at source x i*24 is shown when stamina
            // covers staminaCosts[i], otherwise the dim cell 72px to its right; the action icon is
            // then laid over it.
            for (int i = 0; i < 3; i++) {
                if (Player.stamina >= Player.staminaCosts[i]) {
                    GameScreen.drawClippedRegion(g, uiImage, 0 + i * 24, 69, 24, 25, 0, 152 + i * 24, 290, 0);
                } else {
                    GameScreen.drawClippedRegion(g, uiImage, 72 + i * 24, 69, 24, 25, 0, 152 + i * 24, 290, 0);
                }
                GameScreen.drawClippedRegion(g, uiImage, 100 + i * 14, 96, 14, 14, 0, 152 + i * 24, 285, 0);
            }

            // The corner icon sits at the bottom-right corner when the layout is mirrored and at
            // the bottom-left otherwise.
            if (GameScreen.mirrored) {
                GameScreen.drawClippedRegion(g, uiImage, 124, 127, 13, 16, 0, 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                GameScreen.drawClippedRegion(g, uiImage, 124, 127, 13, 16, 0, 1, 319, Graphics.BOTTOM | Graphics.LEFT);
            }

            // The radar appears only while equipment id 5 is worn.
            if (Player.equipment == 5) {
                drawRadar(g, level);
            }
        }
    }

    /**
     * Builds a 54x54 dial from one 27x27 quarter drawn four times, each anchored by a different
     * corner on (213,27) with a swapDirection transform, then plots a red 2x2 dot for each Enemy2
     * among the first objectCount level objects.
     */
    public static final void drawRadar(final Graphics g, final Level level) {
        GameScreen.drawClippedRegion(g, uiImage, 118, 17, 27, 27, 0, 213, 27, 0);
        GameScreen.drawClippedRegion(g, uiImage, 118, 17, 27, 27, GameScreen.swapDirection(1), 213, 27,
                Graphics.TOP | Graphics.RIGHT);
        GameScreen.drawClippedRegion(g, uiImage, 118, 17, 27, 27, GameScreen.swapDirection(2), 213, 27,
                Graphics.BOTTOM | Graphics.LEFT);
        GameScreen.drawClippedRegion(g, uiImage, 118, 17, 27, 27, GameScreen.swapDirection(3), 213, 27,
                Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(0xFF0000);
        for (int i = 0; i < level.objectCount; ++i) {
            Sprite a = level.objects[i];
            if (!(a instanceof Enemy2)) {
                continue;
            }
            // Offsets are taken from the priority object; an enemy 150 units right and 80 up gives
            // 22500+6400 = 28900, inside the 40000 limit, so the dot is placed at (213+15, 27-8) =
            // (228, 19).
            int vX = a.posX - level.priorityObject.posX;
            int vY = a.posY - level.priorityObject.posY;
            // only enemies within 200 units are shown, scaled down by 10
            if (vX * vX + vY * vY <= 40000) {
                g.fillRect(213 + vX / 10, 27 + vY / 10, 2, 2);
            }
        }
    }

    /**
     * An IOException skips the remaining assignments, so images after the failing one keep their
     * previous value; only coverBgImage has a fallback in the draw code.
     */
    public static void loadCoverImages() {
        try {
            menuBgImage = Image.createImage("/menu_bg.png");
            coverImage = Image.createImage("/cover.png");
            coverBgImage = Image.createImage("/cover_bg.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only drops the references, because these images were created directly with Image.createImage
     * rather than through the GameLoop image cache.
     */
    public static void releaseCoverImages() {
        menuBgImage = null;
        coverImage = null;
        coverBgImage = null;
    }

    /**
     * Draws seven 130x28 buttons 32px apart from y 48, each with its 11px label row cut from
     * source y 57+11*i; selectedItem 2 highlights the button at y 112, and a value outside 0..6
     * highlights none.
     */
    public static void drawCoverMenu(final Graphics g, final int selectedItem) {
        g.setClip(0, 0, 240, 320);
        if (coverBgImage != null) {
            g.drawImage(coverBgImage, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        GameScreen.drawClippedRegion(g, coverImage, 0, 57, 57, 145, 0, 160, 150, 0);

        for (int i = 0; i < 7; i++) {
            if (i == selectedItem) {
                GameScreen.drawClippedRegion(g, coverImage, 0, 0, 130, 28, 0, 14, 48 + i * 32, 0);
            } else {
                GameScreen.drawClippedRegion(g, coverImage, 0, 28, 130, 28, 0, 14, 48 + i * 32, 0);
            }

            GameScreen.drawClippedRegion(g, coverImage, 83, 57 + i * 11, 47, 11, 0, 64, 48 + i * 32 + 1, 0);
        }

        // The corner icon goes to the bottom-right when mirrored and the bottom-left otherwise.
        if (GameScreen.mirrored) {
            GameScreen.drawClippedRegion(g, coverImage, 72, 182, 18, 18, 0, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            GameScreen.drawClippedRegion(g, coverImage, 72, 182, 18, 18, 0, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        }
        GameScreen.drawClippedRegion(g, coverImage, 75, 152, 23, 28, 0, 188, 36, 0);
        GameScreen.drawClippedRegion(g, coverImage, 75, 152, 23, 28, 0, 35, 240, 0);
    }

    /**
     * Shows the given lines centered, bottom-anchored, the first at y 160 and each next one
     * lineHeight lower, with no scrolling; a null array draws only the background and the two
     * corner icons.
     */
    public static void drawTextPanel(final Graphics g, final String[] _text) {
        g.setClip(0, 0, 240, 320);
        if (coverBgImage != null) {
            g.drawImage(coverBgImage, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }

        // The two 18x18 corner icons at source x 72 and 90 trade screen corners when the layout is
        // mirrored.
        if (GameScreen.mirrored) {
            GameScreen.drawClippedRegion(g, coverImage, 72 + 18, 182, 18, 18, 0, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
            GameScreen.drawClippedRegion(g, coverImage, 72, 182, 18, 18, 0, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            GameScreen.drawClippedRegion(g, coverImage, 72, 182, 18, 18, 0, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
            GameScreen.drawClippedRegion(g, coverImage, 72 + 18, 182, 18, 18, 0, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        }

        if (_text == null) {
            return;
        }

        g.setColor(0xFFFFFF);

        for (int i = 0; i < _text.length; ++i) {
            g.drawString(_text[i], 120, 160 + i * lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws one page of text in a 240px-tall window from y 40 and also handles the page-up and
     * page-down keys, so the caller must invoke it once per frame after updating keys.
     */
    public static void drawScrollingText(final Graphics g, final String[] _text) {

        g.setClip(0, 0, 240, 320);
        if (coverBgImage != null) {
            g.drawImage(coverBgImage, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }

        if (GameScreen.mirrored) {
            GameScreen.drawClippedRegion(g, coverImage, 72 + 18, 182, 18, 18, 0, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
            GameScreen.drawClippedRegion(g, coverImage, 72, 182, 18, 18, 0, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            GameScreen.drawClippedRegion(g, coverImage, 72, 182, 18, 18, 0, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
            GameScreen.drawClippedRegion(g, coverImage, 72 + 18, 182, 18, 18, 0, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        }

        if (_text == null) {
            return;
        }

        final int textPosX = 30;
        final int textPosY = 40;
        // Arrow marks sit just above and below the window; the lower one is flipped with
        // swapDirection(2).
        GameScreen.drawClippedRegion(g, coverImage, 109, 140, 11, 7, 0, 120, textPosY - 5, Graphics.BOTTOM | Graphics.HCENTER);
        GameScreen.drawClippedRegion(g, coverImage, 109, 140, 11, 7, GameScreen.swapDirection(2), 120, textPosY + 240 + 5,
                Graphics.TOP | Graphics.HCENTER);

        // A line height of 16 gives 15 lines per page; paging moves by 14 so one line carries over
        // between pages.
        final int iShowCount = 240 / lineHeight;
        int iStartIndex = listScrollOffset;

        g.setColor(0xFFFFFF);
        for (int i = iStartIndex; i < iStartIndex + iShowCount; ++i) {
            // Returning here when the text runs out also skips the key handling below, so the
            // offset changes only while a full page is on screen.
            if (i >= _text.length) {
                return;
            }
            g.drawString(_text[i], textPosX, textPosY + lineHeight * (i - iStartIndex), Graphics.TOP | Graphics.LEFT);
        }

        if (GameScreen.isJustPressed(1)) {
            listScrollOffset -= iShowCount - 1;
            listScrollOffset = Math.max(0, listScrollOffset);
        } else if (GameScreen.isJustPressed(16)) {
            listScrollOffset += iShowCount - 1;
            // Clamps to the last full page: 40 lines at 15 per page allow offsets up to 25.
            listScrollOffset = Math.min(listScrollOffset, _text.length - iShowCount);
        }
    }

    /**
     * Loads the HUD and pause-menu images into GameLoop cache group 1, stepping the loading bar
     * through 89, 91, 93 and 95 percent; each step redraws and waits 60ms, so loadBarImage must be
     * loaded already.
     */
    public static void loadUiImages() {
        uiImage = GameLoop.getImage(1, "/UI.png");
        numbersImage = GameLoop.getImage(1, "/numbers.png");
        drawLoadProgress(89);
        dialogPanelImage = GameLoop.getImage(1, "/dialog_panel.png");
        menuImage = GameLoop.getImage(1, "/menu.png");
        drawLoadProgress(91);
        menuBgImage = GameLoop.getImage(1, "/menu_bg.png");
        drawLoadProgress(93);
        menuWeaponPartImage = GameLoop.getImage(1, "/menu_weapon_part.png");
        textImage = GameLoop.getImage(1, "/wenzi.png");
        drawLoadProgress(95);
    }

    /**
     * Each reference is cleared and its cache entry removed by the same path and group used in
     * loadUiImages; the two lists must stay in step.
     */
    public static void releaseUiImages() {
        uiImage = null;
        GameLoop.removeImage("/UI.png", 1);

        numbersImage = null;
        GameLoop.removeImage("/numbers.png", 1);

        dialogPanelImage = null;
        GameLoop.removeImage("/dialog_panel.png", 1);

        menuImage = null;
        GameLoop.removeImage("/menu.png", 1);

        menuBgImage = null;
        GameLoop.removeImage("/menu_bg.png", 1);

        menuWeaponPartImage = null;
        GameLoop.removeImage("/menu_weapon_part.png", 1);

        textImage = null;
        GameLoop.removeImage("/wenzi.png", 1);
    }

    /**
     * Keeps the result in 0..count-1 and moves at most one step per frame; key bit 64 is tested
     * first, so it wins over key bit 4. A count of 0 never increments, and selection 2 with count
     * 3 stays at 2 on key 4.
     */
    public static int stepSelectionHorizontal(int selection, final int count) {
        if (GameScreen.isJustPressed(64)) {
            if (selection > 0) {
                --selection;
            }
        } else if (GameScreen.isJustPressed(4)) {
            if (selection < count - 1) {
                ++selection;
            }
        }
        return selection;
    }

    /**
     * Same clamping as stepSelectionHorizontal, but driven by the up and down key bits.
     */
    public static int stepSelectionVertical(int selection, final int count) {
        if (GameScreen.isJustPressed(1)) {
            if (selection > 0) {
                --selection;
            }
        } else if (GameScreen.isJustPressed(16)) {
            if (selection < count - 1) {
                ++selection;
            }
        }
        return selection;
    }

    /**
     * Wraps at 150px, treating '|' as a forced break, and sets the scroll timer to -20 so
     * drawHelpList holds the new text still for 20 frames.
     */
    public static void loadTextLines(final String text) {
        textLines = GameUtils.wrapText(text, GameScreen.smallFont, '|', 150);
        textScrollTimer = -20;
    }

    /**
     * Runs the pause menu as its own blocking loop until level.pauseMenuOpen is cleared. States: 0 tab
     * bar, 1 equip slot list, 2 weapon list by type, 4 options, 5 item list for an equip slot, 6
     * part assembly, 7 sound, 8 help text.
     */
    public static void runMainMenu(final Graphics g, final Level level) {

        // Without a priority object the menu returns at once, leaving level.pauseMenuOpen
        // untouched.
        if (level.priorityObject == null) {
            return;
        }

        Player player = (Player) level.priorityObject;

        // Two passes over weaponCounts: the first sizes the array, the second copies each category
        // in order. Counts {2,1,0} give a length of 3 laid out as [type0 #0, type0 #1, type1 #0].
        int count = 0;
        for (int i = 0; i < Player.weaponCounts.length; ++i) {
            count += Player.weaponCounts[i];
        }
        weaponList = new Loadout[count];

        count = 0;
        for (int i = 0; i < Player.weaponCounts.length; ++i) {
            System.arraycopy(Player.weapons[i], 0, weaponList, count, Player.weaponCounts[i]);
            count += Player.weaponCounts[i];
        }

        secondaryIds = new byte[Player.secondaryCount];
        System.arraycopy(Player.secondaryIds, 0, secondaryIds, 0, Player.secondaryCount);

        equipmentIds = new byte[Player.equipmentCount];
        System.arraycopy(Player.equipmentIds, 0, equipmentIds, 0, Player.equipmentCount);

        // Parts are grouped by [weapon category][slot]. This assumes every pooled part has category
        // < 3 and slot < 5.
        partSlots = new ObjectPool[3][5];
        for (int i = 0; i < partSlots.length; ++i) {
            for (int j = 0; j < partSlots[i].length; ++j) {
                partSlots[i][j] = new ObjectPool();
            }
        }

        // The three owned-part lists merge into one grid, each part filed by its own category and
        // slot fields rather than by the list it came from.
        for (int i = 0; i < Player.pistolParts.size(); ++i) {
            UnitType ut = (UnitType) Player.pistolParts.get(i);
            partSlots[ut.category][ut.slot].add(ut);
        }

        for (int i = 0; i < Player.smgParts.size(); ++i) {
            UnitType ut = (UnitType) Player.smgParts.get(i);
            partSlots[ut.category][ut.slot].add(ut);
        }

        for (int i = 0; i < Player.shotgunParts.size(); ++i) {
            UnitType ut = (UnitType) Player.shotgunParts.get(i);
            partSlots[ut.category][ut.slot].add(ut);
        }

        // Starts on the first of the three tabs with the vertical cursor unused.
        selectedRow = 0;
        itemCount = 3;
        cursorIndex = 0;
        maxIndex = 0;

        menuState = 0;

        // The timer is cleared first, and loadTextLines then sets it to -20, so the first tip also
        // pauses before scrolling.
        textScrollTimer = 0;
        MenuScreen.loadTextLines(tipTexts[selectedRow]);

        // Each pass reads keys once, runs one state, draws the corner icons, refreshes, clears
        // released keys, waits 60ms and advances the scroll timer; every fire or back check
        // therefore sees only this frame's input.
        while (level.pauseMenuOpen) {
            GameScreen.updateKeys();

            switch (menuState) {
                case 0: {
                    int prevSelection = selectedRow;
                    selectedRow = stepSelectionHorizontal(selectedRow, itemCount);
                    // Only tabs 0 and 1 have tip text; moving to tab 2 keeps the old lines, which
                    // that tab does not draw.
                    if (prevSelection != selectedRow && selectedRow < 2) {
                        MenuScreen.loadTextLines(tipTexts[selectedRow]);
                    }
                    MenuScreen.drawCategoryTabs(g, selectedRow);
                    switch (selectedRow) {
                        case 0:
                            MenuScreen.drawHelpList(g, textLines, textScrollTimer);
                            // Passing -1 shows the slot rows as an unhighlighted preview until the
                            // tab is entered.
                            MenuScreen.drawEquipSlots(g, -1);
                            if (GameScreen.isFirePressed()) {
                                menuState = 1;
                                savedTab = selectedRow;
                                selectedRow = 0;
                                cursorIndex = 0;
                                // The equip list has three rows, and their tips sit at
                                // tipTexts[2..4].
                                maxIndex = 3;
                                MenuScreen.loadTextLines(tipTexts[cursorIndex + 2]);
                            }
                            break;
                        case 1:
                            MenuScreen.drawHelpList(g, textLines, textScrollTimer);
                            MenuScreen.drawWeaponTypeTabs(g, -1);
                            MenuScreen.drawWeaponsOfType(g, 0, -1);
                            if (GameScreen.isFirePressed()) {
                                menuState = 2;
                                savedTab = selectedRow;
                                selectedRow = 0;
                                itemCount = 3;
                                // selectedRow now stands for weapon type 0, and the vertical bound
                                // is that type's weapon count.
                                maxIndex = Player.weaponCounts[selectedRow];
                                if (maxIndex > 0) {
                                    cursorIndex = 0;
                                } else {
                                    // A cursor of -1 marks an empty weapon list.
                                    // stepSelectionVertical with a count of 0 leaves it at -1.
                                    cursorIndex = -1;
                                }
                                // Column 1 of a Loadout.weapons entry feeds the help box; the
                                // lists draw column 0 as the label.
                                MenuScreen.loadTextLines(maxIndex > 0 ? Loadout.weapons[Player.weapons[selectedRow][cursorIndex].presetIndex][1] : "");
                            }
                            break;
                        case 2:
                            MenuScreen.drawOptionsMenu(g, -1);
                            if (GameScreen.isFirePressed()) {
                                // The options list uses only vertical movement over its four rows.
                                menuState = 4;
                                savedTab = selectedRow;
                                selectedRow = 0;
                                itemCount = 0;
                                cursorIndex = 0;
                                maxIndex = 4;
                            }
                            break;
                        default:
                            break;
                    }

                    // Back on the tab bar closes the menu and resumes the sound engine; the loop
                    // ends at its next condition check.
                    if (GameScreen.isBackPressed()) {
                        level.pauseMenuOpen = false;
                        Engine.getInstance().resume();
                    }
                    break;
                }
                case 1: {
                    MenuScreen.drawCategoryTabs(g, 0);
                    MenuScreen.drawHelpList(g, MenuScreen.textLines, MenuScreen.textScrollTimer);
                    MenuScreen.drawEquipSlots(g, cursorIndex);
                    int prevSelection = cursorIndex;
                    // The tip follows the cursor over the three slot rows through
                    // tipTexts[cursorIndex + 2].
                    MenuScreen.cursorIndex = stepSelectionVertical(cursorIndex, maxIndex);
                    if (prevSelection != cursorIndex) {
                        MenuScreen.loadTextLines(tipTexts[cursorIndex + 2]);
                    }
                    if (GameScreen.isFirePressed()) {
                        menuState = 5;
                        // Records the slot so that state 5 and drawWeaponList read the matching
                        // array.
                        selectedCategory = cursorIndex;
                        cursorIndex = 0;
                        switch (selectedCategory) {
                            case 0:
                                maxIndex = MenuScreen.weaponList.length;
                                MenuScreen.loadTextLines(maxIndex > 0 ? Loadout.weapons[weaponList[cursorIndex].presetIndex][1] : "");
                                break;
                            case 1:
                                maxIndex = MenuScreen.secondaryIds.length;
                                MenuScreen.loadTextLines(maxIndex > 0 ? Loadout.secondaries[secondaryIds[cursorIndex]][1] : "");
                                break;
                            case 2:
                                maxIndex = MenuScreen.equipmentIds.length;
                                MenuScreen.loadTextLines(maxIndex > 0 ? Loadout.equipment[equipmentIds[cursorIndex]][1] : "");
                                break;
                            default:
                                break;
                        }
                        // Leaving the case here skips the back check for this frame.
                        break;
                    }
                    if (GameScreen.isBackPressed()) {
                        menuState = 0;
                        // savedTab returns the tab cursor to the tab that was opened.
                        selectedRow = savedTab;
                        itemCount = 3;
                        if (selectedRow < 2) {
                            MenuScreen.loadTextLines(tipTexts[selectedRow]);
                        }
                    }
                    break;
                }
                // Weapon types change horizontally and weapons within the type vertically.
                case 2: {
                    MenuScreen.drawCategoryTabs(g, 1);
                    MenuScreen.drawWeaponTypeTabs(g, selectedRow);
                    MenuScreen.drawHelpList(g, MenuScreen.textLines, MenuScreen.textScrollTimer);
                    MenuScreen.drawWeaponsOfType(g, selectedRow, cursorIndex);
                    int prevSelection = selectedRow;
                    int prevSelection2 = MenuScreen.cursorIndex;
                    MenuScreen.selectedRow = stepSelectionHorizontal(selectedRow, itemCount);
                    // A type change resets the cursor before the vertical step, so a vertical
                    // press in the same frame applies to the new type's list.
                    if (prevSelection != selectedRow) {
                        maxIndex = Player.weaponCounts[selectedRow];
                        if (maxIndex > 0) {
                            MenuScreen.cursorIndex = 0;
                        } else {
                            MenuScreen.cursorIndex = -1;
                        }
                    }
                    MenuScreen.cursorIndex = stepSelectionVertical(MenuScreen.cursorIndex, maxIndex);
                    // The help text is reloaded only on an actual change, so the scroll timer is
                    // not reset every frame.
                    if (prevSelection != selectedRow || prevSelection2 != MenuScreen.cursorIndex) {
                        if (maxIndex > 0) {
                            MenuScreen.loadTextLines(Loadout.weapons[Player.weapons[selectedRow][cursorIndex].presetIndex][1]);
                        } else {
                            MenuScreen.loadTextLines("");
                        }
                    }

                    if (GameScreen.isFirePressed()) {
                        if (MenuScreen.cursorIndex >= 0) {
                            MenuScreen.selectedWeapon = Player.weapons[selectedRow][MenuScreen.cursorIndex];
                        } else {
                            MenuScreen.selectedWeapon = null;
                        }
                        // Enters assembly: the vertical cursor picks one of five slots,
                        // selectedRow picks a part inside it, and itemCount starts as the number
                        // of owned parts in slot 0.
                        if (MenuScreen.selectedWeapon != null) {
                            selectedRow = 0;
                            MenuScreen.cursorIndex = 0;
                            itemCount = partSlots[selectedWeapon.category][0].size();
                            maxIndex = 5;
                            menuState = 6;
                            break;
                        }
                        // The message stays up for up to 15 throttled passes, and the menu then
                        // remains in state 2.
                        MenuScreen.showTextPage(g, "\u76ee\u524d\u6682\u65e0\u8be5\u7c7b\u578b\u67aa\u68b0", 15, 0);
                        break;
                    }
                    if (GameScreen.isBackPressed()) {
                        menuState = 0;
                        selectedRow = savedTab;
                        itemCount = 3;
                    }
                    break;
                }
                case 4: {
                    MenuScreen.drawCategoryTabs(g, 2);
                    MenuScreen.drawOptionsMenu(g, MenuScreen.cursorIndex);
                    MenuScreen.cursorIndex = stepSelectionVertical(MenuScreen.cursorIndex, maxIndex);
                    if (GameScreen.isFirePressed()) {
                        switch (cursorIndex) {
                            case 0:
                                // confirmDialog blocks until answered; on yes the record is
                                // written with accessRecord(0, 1) and a confirmation shown.
                                if (confirmDialog(g, "\u786e\u8ba4\u8bb0\u5f55\u5230\u5f53\u524d\u573a\u666f\uff1f")) {
                                    GameLoop.getInstance().accessRecord(0, 1);
                                    showTextPage(g, "\u8bb0\u5f55\u6210\u529f", 15, 0);
                                }
                                break;
                            case 1:
                                menuState = 7;
                                cursorIndex = 0;
                                maxIndex = 0;
                                selectedRow = 0;
                                itemCount = 0;
                                break;
                            case 2:
                                menuState = 8;
                                cursorIndex = 0;
                                maxIndex = 0;
                                selectedRow = 0;
                                itemCount = 0;
                                // The help page is wrapped at 130px and shown from its first line
                                // by drawScrollableList in state 8.
                                textLines = GameUtils.wrapText(
                                        GameLoop.infoTexts[0],
                                        GameScreen.smallFont, '|', 130);

                                listScrollOffset = 0;
                                break;
                            case 3:
                                // On yes the menu flag is cleared and the pending state, set to
                                // all -1, is applied at once; the loop stops after finishing this
                                // frame.
                                if (confirmDialog(g, "\u786e\u8ba4\u9000\u51fa\uff1f")) {
                                    level.pauseMenuOpen = false;
                                    GameLoop.setPending(-1, -1, -1, -1);
                                    GameLoop.getInstance().applyPendingState();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (GameScreen.isBackPressed()) {
                        menuState = 0;
                        selectedRow = savedTab;
                        itemCount = 3;
                    }
                    break;
                }
                // State 5 lists the entries of the slot chosen in state 1, with the tip following
                // the cursor.
                case 5: {
                    MenuScreen.drawCategoryTabs(g, 0);
                    MenuScreen.drawHelpList(g, MenuScreen.textLines, MenuScreen.textScrollTimer);
                    MenuScreen.drawWeaponList(g, MenuScreen.cursorIndex);
                    int prevSelection = MenuScreen.cursorIndex;
                    MenuScreen.cursorIndex = stepSelectionVertical(MenuScreen.cursorIndex, maxIndex);
                    if (prevSelection != cursorIndex) {
                        switch (selectedCategory) {
                            case 0:
                                MenuScreen.loadTextLines(Loadout.weapons[weaponList[cursorIndex].presetIndex][1]);
                                break;
                            case 1:
                                MenuScreen.loadTextLines(Loadout.secondaries[secondaryIds[cursorIndex]][1]);
                                break;
                            case 2:
                                MenuScreen.loadTextLines(Loadout.equipment[equipmentIds[cursorIndex]][1]);
                                break;
                            default:
                                break;
                        }
                    }
                    // The bound check keeps an empty list, where maxIndex is 0 and the cursor 0,
                    // from equipping anything.
                    if (GameScreen.isFirePressed() && cursorIndex < maxIndex) {
                        switch (selectedCategory) {
                            case 0:
                                // After swapping weapons the stats are reloaded and the reload
                                // timer is set to the full reload time.
                                player.equipWeapon(MenuScreen.weaponList[cursorIndex]);
                                player.loadWeaponStats();
                                Player.reloadTimer = Player.reloadTime;
                                break;
                            case 1:
                                Player.secondaryWeapon = MenuScreen.secondaryIds[cursorIndex];
                                break;
                            case 2:
                                Player.equipment = MenuScreen.equipmentIds[cursorIndex];
                                break;
                            default:
                                break;
                        }
                        MenuScreen.showTextPage(g, "\u88c5\u5907\u6210\u529f", 15, 0);
                        break;
                    }
                    // Back returns to the slot list with the cursor on the slot that was open.
                    if (GameScreen.isBackPressed()) {
                        menuState = 1;
                        cursorIndex = MenuScreen.selectedCategory;
                        maxIndex = 3;
                        MenuScreen.loadTextLines(MenuScreen.tipTexts[MenuScreen.cursorIndex + 2]);
                    }
                    break;
                }
                case 6: {
                    MenuScreen.drawCategoryTabs(g, 1);
                    MenuScreen.drawPartDetail(g, MenuScreen.selectedRow, MenuScreen.cursorIndex);
                    int prevSelection = cursorIndex;
                    MenuScreen.cursorIndex = MenuScreen.stepSelectionVertical(MenuScreen.cursorIndex, maxIndex);
                    if (prevSelection != MenuScreen.cursorIndex) {
                        // A slot change recounts that slot's parts and resets the part index, so
                        // drawPartDetail never reads past the new slot's pool next frame.
                        itemCount = partSlots[MenuScreen.selectedWeapon.category][MenuScreen.cursorIndex].size();
                        selectedRow = 0;
                    }
                    selectedRow = stepSelectionHorizontal(selectedRow, itemCount);
                    if (GameScreen.isFirePressed()) {
                        // An empty slot has itemCount 0, which keeps selectedRow at 0, so this
                        // test fails and the no-parts message is shown.
                        if (selectedRow < partSlots[selectedWeapon.category][MenuScreen.cursorIndex].size()) {
                            selectedWeapon.equip((UnitType) partSlots[selectedWeapon.category][MenuScreen.cursorIndex].get(selectedRow));
                            MenuScreen.showTextPage(g, "\u7ec4\u88c5\u6210\u529f", 15, 0);
                            // Stats are reloaded only if the assembled weapon is the one in hand.
                            if (MenuScreen.selectedWeapon == Player.currentWeapon) {
                                player.loadWeaponStats();
                            }
                            break;
                        }
                        MenuScreen.showTextPage(g, "\u76ee\u524d\u65e0\u96f6\u4ef6", 15, 0);
                        break;
                    }
                    if (GameScreen.isBackPressed()) {
                        menuState = 2;
                        // Back lands on the weapon-type tab of the assembled weapon with its first
                        // weapon selected.
                        selectedRow = MenuScreen.selectedWeapon.category;
                        itemCount = 3;
                        cursorIndex = 0;
                        maxIndex = Player.weaponCounts[MenuScreen.selectedWeapon.category];
                    }
                    break;
                }
                case 7: {
                    MenuScreen.drawCategoryTabs(g, 2);
                    MenuScreen.drawSoundSlider(g);

                    // Each press lowers the volume by 20, clamped at 0; from 100 it takes five
                    // presses, and reaching 0 also disables the engine.
                    if (GameScreen.isJustPressed(64)) {
                        int vol = Engine.getInstance().getVolume();
                        vol -= 20;
                        vol = Math.max(vol, 0);
                        Engine.getInstance().setVolume(vol);
                        if (vol == 0) {
                            Engine.getInstance().disable();
                        }
                        break;
                    }
                    if (GameScreen.isJustPressed(4)) {
                        int vol = Engine.getInstance().getVolume();
                        // Raising from 0 first re-enables the engine and restarts the background
                        // track on the current track before adding 20, clamped at 100.
                        if (vol == 0) {
                            Engine.getInstance().enable();
                            Engine.getInstance().play("/sound_bg.bin", Engine.getInstance().getTrack());
                            Engine.getInstance().resume();
                        }
                        vol += 20;
                        vol = Math.min(vol, 100);
                        Engine.getInstance().setVolume(vol);
                        break;
                    }
                    if (GameScreen.isFirePressed() || GameScreen.isBackPressed()) {
                        // Returns to the options list with the cursor on the sound row.
                        menuState = 4;
                        selectedRow = 0;
                        itemCount = 0;
                        cursorIndex = 1;
                        maxIndex = 4;
                    }
                    break;
                }
                case 8: {
                    MenuScreen.drawCategoryTabs(g, 2);
                    MenuScreen.drawScrollableList(g, MenuScreen.textLines);
                    if (GameScreen.isFirePressed() || GameScreen.isBackPressed()) {
                        menuState = 4;
                        selectedRow = 0;
                        itemCount = 0;
                        // Returns to the options list with the cursor on the help row.
                        cursorIndex = 2;
                        maxIndex = 4;
                    }
                    break;
                }
                default:
                    break;
            }
            // The full-screen clip lets the corner icons reach the bottom screen corners; the
            // panel clip is then restored for the next frame's drawing.
            g.setClip(0, 0, 240, 320);

            if (GameScreen.mirrored) {
                GameScreen.drawClippedRegion(g, menuImage, 18, 0, 18, 18, 0, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                GameScreen.drawClippedRegion(g, menuImage, 0, 0, 18, 18, 0, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                GameScreen.drawClippedRegion(g, menuImage, 0, 0, 18, 18, 0, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                GameScreen.drawClippedRegion(g, menuImage, 18, 0, 18, 18, 0, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
            }
            g.setClip(32, 56, 176, 208);

            GameLoop.canvas.refresh();
            GameScreen.clearReleased();
            GameLoop.busyWait(60L);

            ++textScrollTimer;
        }

        // The snapshots are dropped once the menu closes, so code that reads them must run inside
        // the loop.
        MenuScreen.weaponList = null;
        MenuScreen.secondaryIds = null;
        MenuScreen.equipmentIds = null;
        MenuScreen.partSlots = null;
    }

    /**
     * Fills the 176x208 pause panel from one 89x115 background piece drawn at all four panel
     * corners, three of them transformed, then draws three tabs 38px apart with the given index
     * highlighted; the parameter hides the field of the same name.
     */
    public static void drawCategoryTabs(final Graphics g, final int selectedCategory) {
        g.setClip(32, 56, 176, 208);
        final int width = 89;
        final int height = 115;
        GameScreen.drawClippedRegion(g, menuBgImage, 0, 0, width, height, GameScreen.swapDirection(1), 208, 56,
                Graphics.TOP | Graphics.RIGHT);
        GameScreen.drawClippedRegion(g, menuBgImage, 0, 0, width, height, GameScreen.swapDirection(2), 32, 264,
                Graphics.BOTTOM | Graphics.LEFT);
        GameScreen.drawClippedRegion(g, menuBgImage, 0, 0, width, height, GameScreen.swapDirection(3), 208, 264,
                Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(menuBgImage, 32, 56, 0);
        for (int i = 0; i < 3; ++i) {
            if (selectedCategory == i) {
                GameScreen.drawClippedRegion(g, menuImage, 87, 21, 43, 18, 0, 62 + i * 38, 62, 0);
            } else {
                GameScreen.drawClippedRegion(g, menuImage, 87, 39, 43, 18, 0, 62 + i * 38, 62, 0);
            }
            GameScreen.drawClippedRegion(g, textImage, 0, 22 + 11 * i, 24, 11, 0, 62 + i * 38 + 19, 65,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the help box at (40,194), 160x55, then the text inside a 150x45 area inset by 5px,
     * scrolled by the timer; null or empty text leaves just the box, and the panel clip is
     * restored before returning.
     */
    public static void drawHelpList(final Graphics g, final String[] text, final int timer) {
        g.setClip(32, 56, 176, 208);

        int xStart = 40;
        int yStart = 194;
        int boxWidth = 160;
        int boxHeight = 55;
        g.setColor(20, 43, 24);
        g.fillRect(xStart, yStart, boxWidth, boxHeight);

        g.setColor(19, 80, 53);
        g.drawRect(xStart, yStart, boxWidth - 1, boxHeight - 1);
        if (text == null) {
            return;
        } else if (text.length == 0) {
            return;
        }
        xStart = 45;
        yStart = 199;
        boxWidth = 150;
        boxHeight = 45;
        g.setClip(xStart, yStart, boxWidth, boxHeight);
        g.setColor(0xFFFFFF);
        int n = lineHeight;
        // the text scrolls up two pixels per tick once it is taller than the box
        int i2 = timer * -2;
        int iTop = 0;
        // With a line height of 15, five lines are 75px against the 45px box, so iTop =
        // max(-2*timer, -30) reaches the bottom after 15 ticks and stays there; text that fits, or
        // a negative timer, stays at 0.
        if (text.length * n > boxHeight && timer >= 0) {
            iTop = Math.max(i2, boxHeight - text.length * n);
        }
        for (int i3 = 0; i3 < text.length; ++i3) {
            g.drawString(text[i3], xStart, yStart + iTop + i3 * n, 0);
        }
        g.setClip(32, 56, 176, 208);
    }

    /**
     * Three rows 29px apart from y 94, with the label inside each row; a selection of -1
     * highlights none.
     */
    public static void drawEquipSlots(final Graphics g, final int selection) {
        for (int i = 0; i < 3; ++i) {
            if (selection == i) {
                GameScreen.drawClippedRegion(g, menuImage, 0, 18, 86, 20, 0, 77, 94 + 29 * i, Graphics.LEFT | Graphics.TOP);
            } else {
                GameScreen.drawClippedRegion(g, menuImage, 0, 38, 86, 20, 0, 77, 94 + 29 * i, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(0xFFFFFF);
            g.drawString(MenuScreen.equipSlotNames[i], 102, 94 + 29 * i + 20 - 4, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Shows a window of three rows that depends only on selection: selection 4 gives start 2,
     * showing rows 2 to 4 with the third highlighted. Rows past the list end draw only their
     * frame, and the in-use entry gets the equipped marker.
     */
    public static void drawWeaponList(final Graphics g, final int selection) {
        int start = 0;
        int i4 = 0;
        if (selection < start) {
            start = selection;
        } else if (selection >= start + 3) {
            start = selection - 2;
        }
        int stop = start + 3;
        for (int i = start; i < stop; ++i) {
            if (selection == i) {
                GameScreen.drawClippedRegion(g, menuImage, 0, 18, 86, 20, 0, 77, 94 + 29 * (i - start), 0);
            } else {
                GameScreen.drawClippedRegion(g, menuImage, 0, 38, 86, 20, 0, 77, 94 + 29 * (i - start), 0);
            }
            g.setColor(0xFFFFFF);
            switch (MenuScreen.selectedCategory) {
                case 0:
                    if (i < MenuScreen.weaponList.length) {
                        g.drawString(Loadout.weapons[MenuScreen.weaponList[i].presetIndex][0], 102, 94 + 29 * (i - start) + 20 - 4,
                                Graphics.BOTTOM | Graphics.LEFT);
                        if (MenuScreen.weaponList[i] == Player.currentWeapon) {
                            GameScreen.drawClippedRegion(g, menuImage, 112, 8, 7, 12, 0, 80, 94 + 29 * (i - start) + 2,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case 1:
                    if (i < secondaryIds.length) {
                        g.drawString(Loadout.secondaries[secondaryIds[i]][0], 102, 94 + 29 * (i - start) + 20 - 4,
                                Graphics.BOTTOM | Graphics.LEFT);
                        if (MenuScreen.secondaryIds[i] == Player.secondaryWeapon) {
                            GameScreen.drawClippedRegion(g, menuImage, 112, 8, 7, 12, 0, 80, 94 + 29 * (i - start) + 2,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case 2:
                    if (i < MenuScreen.equipmentIds.length) {
                        g.drawString(Loadout.equipment[equipmentIds[i]][0], 102, 94 + 29 * (i - start) + 20 - 4,
                                Graphics.BOTTOM | Graphics.LEFT);
                        if (MenuScreen.equipmentIds[i] == Player.equipment) {
                            GameScreen.drawClippedRegion(g, menuImage, 112, 8, 7, 12, 0, 80, 94 + 29 * (i - start) + 2,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Three 54px tabs from x 39 at y 80, with each label centered at 66+54*i one pixel above the
     * tab bottom.
     */
    public static void drawWeaponTypeTabs(final Graphics g, final int selection) {
        g.setClip(32, 56, 176, 208);
        for (int i = 0; i < 3; ++i) {
            if (selection == i) {
                g.setColor(118, 183, 33);
                g.fillRect(39 + i * 54, 80, 54, MenuScreen.tabHeight);
                g.setColor(187, 224, 95);
                g.drawRect(39 + i * 54, 80, 53, MenuScreen.tabHeight - 1);
            } else {
                g.setColor(70, 134, 120);
                g.fillRect(39 + i * 54, 80, 54, MenuScreen.tabHeight);
                g.setColor(103, 158, 141);
                g.drawRect(39 + i * 54, 80, 53, MenuScreen.tabHeight - 1);
            }
            g.setColor(0xFFFFFF);
            g.drawString(MenuScreen.weaponTypeNames[i], 66 + i * 54, 80 + MenuScreen.tabHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Always draws four fixed rows from y 104, so only weapons 0 to 3 of the category get labels;
     * a selection of -1 highlights none.
     */
    public static void drawWeaponsOfType(final Graphics g, final int category, final int selection) {
        int j = 0;
        int stop = 4;

        for (int i = j; i < stop; ++i) {
            if (selection == i) {
                g.setColor(40, 165, 41);
                g.fillRect(80, 104 + i * MenuScreen.partRowHeight, 80, MenuScreen.partRowHeight);
                g.setColor(180, 206, 183);
                g.drawRect(80, 104 + i * MenuScreen.partRowHeight, 79, MenuScreen.partRowHeight - 1);
            } else {
                g.setColor(23, 89, 39);
                g.fillRect(80, 104 + i * MenuScreen.partRowHeight, 80, MenuScreen.partRowHeight);
                g.setColor(180, 206, 183);
                g.drawRect(80, 104 + i * MenuScreen.partRowHeight, 79, MenuScreen.partRowHeight - 1);
            }
            if (i < Player.weaponCounts[category]) {
                g.setColor(0xFFFFFF);
                g.drawString(Loadout.weapons[Player.weapons[category][i].presetIndex][0], 120, 104 + (i + 1) * MenuScreen.partRowHeight - 1,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the five slot rows, four stat bars previewing the highlighted part, and a strip of up
     * to three part icons for the slot. When the slot has parts, partIndex must be below their
     * count; runMainMenu keeps it there.
     */
    public static void drawPartDetail(final Graphics g, final int partIndex, final int slot) {

        int count = partSlots[selectedWeapon.category][slot].size();
        UnitType part = null;
        if (count > 0) {
            part = (UnitType) partSlots[selectedWeapon.category][slot].get(partIndex);
        }

        for (int i = 0; i < 5; ++i) {
            if (slot == i) {
                g.setColor(40, 165, 41);
                g.fillRect(47, 80 + i * slotRowHeight, 60, slotRowHeight);
                g.setColor(180, 206, 183);
                g.drawRect(47, 80 + i * slotRowHeight, 59, slotRowHeight - 1);
            } else {
                g.setColor(23, 89, 39);
                g.fillRect(47, 80 + i * slotRowHeight, 60, slotRowHeight);
                g.setColor(180, 206, 183);
                g.drawRect(47, 80 + i * slotRowHeight, 59, slotRowHeight - 1);
            }
            g.setColor(0xFFFFFF);
            g.drawString(MenuScreen.partSlotNames[i], 77, 80 + (i + 1) * slotRowHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // stat bars show the weapon's values with the highlighted part swapped in
        Loadout loadout = selectedWeapon;
        for (int i = 0; i < 4; ++i) {
            GameScreen.drawClippedRegion(g, MenuScreen.menuImage, 87, 7, 24, 14, 0, 112, 106 + i * 14, 0);
            GameScreen.drawClippedRegion(g, MenuScreen.textImage, 0 + i * 12, 66, 12, 11, 0, 115, 106 + i * 14 + 1,
                    Graphics.TOP | Graphics.LEFT);

            switch (i) {
                case 0: {
                    // The preview swaps the installed part's change for the highlighted one: power
                    // 45 with an installed +10 and a highlighted +20 gives 45-10+20 = 55, an empty
                    // slot just adds the change, and highlighting the installed part leaves the
                    // value as it is.
                    int power = loadout.power;
                    if (part != null && loadout.slots[part.slot] != null) {
                        power = power - loadout.slots[part.slot].powerChange + part.powerChange;
                    } else if (part != null && loadout.slots[part.slot] == null) {
                        power += part.powerChange;
                    }
                    // Pips are value/10+1 capped at 12: 55 gives 6, 0 to 9 gives 1, 110 and above
                    // gives 12, and -15 gives 0.
                    int pips = Math.min(power / 10 + 1, 12);
                    for (int j = 0; j < pips; ++j) {
                        GameScreen.drawClippedRegion(g, MenuScreen.menuImage, 120, 9, 6, 8, 0, 138 + j * 5, 110 + i * 14, 0);
                    }
                    break;
                }
                case 1: {
                    int accuracy = loadout.accuracy;
                    if (part != null && loadout.slots[part.slot] != null) {
                        accuracy = accuracy - loadout.slots[part.slot].accuracyChange + part.accuracyChange;
                    } else if (part != null && loadout.slots[part.slot] == null) {
                        accuracy += part.accuracyChange;
                    }
                    int pips = Math.min(accuracy / 10 + 1, 12);
                    for (int j = 0; j < pips; ++j) {
                        GameScreen.drawClippedRegion(g, MenuScreen.menuImage, 120, 9, 6, 8, 0, 138 + j * 5, 110 + i * 14, 0);
                    }
                    break;
                }
                case 2: {
                    int stability = loadout.stability;
                    if (part != null && loadout.slots[part.slot] != null) {
                        stability = stability - loadout.slots[part.slot].stabilityChange + part.stabilityChange;
                    } else if (part != null && loadout.slots[part.slot] == null) {
                        stability += part.stabilityChange;
                    }
                    int pips = Math.min(stability / 10 + 1, 12);
                    for (int j = 0; j < pips; ++j) {
                        GameScreen.drawClippedRegion(g, MenuScreen.menuImage, 120, 9, 6, 8, 0, 138 + j * 5, 110 + i * 14, 0);
                    }
                    break;
                }
                case 3: {
                    int mobility = loadout.mobility;
                    if (part != null && loadout.slots[part.slot] != null) {
                        mobility = mobility - loadout.slots[part.slot].mobilityChange + part.mobilityChange;
                    } else if (part != null && loadout.slots[part.slot] == null) {
                        mobility += part.mobilityChange;
                    }
                    int pips = Math.min(mobility / 10 + 1, 12);
                    for (int j = 0; j < pips; ++j) {
                        GameScreen.drawClippedRegion(g, MenuScreen.menuImage, 120, 9, 6, 8, 0, 138 + j * 5, 110 + i * 14, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        g.setColor(19, 80, 53);
        g.fillRect(60, 204, 120, 40);

        g.setColor(24, 51, 54);
        g.drawRect(60, 204, 119, 39);
        // The part strip uses the same three-item window as drawWeaponList, with 40px cells from x
        // 60; the installed part gets the marker and the highlighted part a green frame.
        int start = 0;
        int iTextColor = 0;
        if (partIndex < start) {
            start = partIndex;
        } else if (partIndex >= start + 3) {
            start = partIndex - 2;
        }
        int stop = start + 3;
        for (int i = start; i < stop; ++i) {
            if (count > i) {
                UnitType slotUnit = (UnitType) partSlots[selectedWeapon.category][slot].get(i);
                // The icon cell is chosen by grade for the column and slot for the row, 20px each.
                GameScreen.drawClippedRegion(g, MenuScreen.menuWeaponPartImage, 0 + slotUnit.grade * 20, 0 + slotUnit.slot * 20,
                        20, 20, 0, 60 + (i - start) * 40 + 20, 224, Graphics.HCENTER | Graphics.VCENTER);
                if (slotUnit == selectedWeapon.slots[slotUnit.slot]) {
                    GameScreen.drawClippedRegion(g, MenuScreen.menuImage, 112, 8, 7, 12, 0, 60 + (i - start) * 40 + 5,
                            204, Graphics.LEFT | Graphics.TOP);
                }
                if (i == partIndex) {
                    g.setColor(65280);
                    g.drawRect(60 + (i - start) * 40, 204, 39, 39);
                }
            }
        }
    }

    /**
     * Four rows spaced menuItemHeight+10 apart from y 96; a selection of -1 highlights none.
     */
    public static void drawOptionsMenu(final Graphics g, final int selection) {
        for (int i = 0; i < 4; ++i) {
            if (selection == i) {
                g.setColor(118, 183, 33);
                g.fillRect(80, 96 + (menuItemHeight + 10) * i, 80, menuItemHeight);
                g.setColor(187, 224, 95);
                g.drawRect(80, 96 + (menuItemHeight + 10) * i, 79, menuItemHeight - 1);
            } else {
                g.setColor(70, 134, 120);
                g.fillRect(80, 96 + (menuItemHeight + 10) * i, 80, menuItemHeight);
                g.setColor(103, 158, 141);
                g.drawRect(80, 96 + (menuItemHeight + 10) * i, 79, menuItemHeight - 1);
            }
            g.setColor(0xFFFFFF);
            g.drawString(MenuScreen.optionNames[i], 120, 96 + menuItemHeight + (menuItemHeight + 10) * i - 1,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Shows volume/20 lit cells out of five: volume 60 lights three; lit cells come from source x
     * 16*i and unlit ones from 80+16*i.
     */
    public static void drawSoundSlider(final Graphics g) {
        g.setColor(118, 183, 33);
        g.fillRect(80, 116, 80, optionRowHeight);
        g.setColor(187, 224, 95);
        g.drawRect(80, 116, 79, optionRowHeight - 1);
        g.setColor(0xFFFFFF);

        g.drawString("\u58f0\u97f3\u8bbe\u7f6e", 120, 116 + MenuScreen.optionRowHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        int volSteps = Engine.getInstance().getVolume() / 20;
        for (int i = 0; i < 5; ++i) {
            if (volSteps > i) {
                GameScreen.drawClippedRegion(g, MenuScreen.menuImage, 0 + i * 16, 58, 16, 32, 0, 80 + i * 16, 176, 0);
            } else {
                GameScreen.drawClippedRegion(g, MenuScreen.menuImage, 80 + i * 16, 58, 16, 32, 0, 80 + i * 16, 176, 0);
            }
        }
    }

    /**
     * Same paging as drawScrollingText but inside the pause panel, 150px tall from (55,85), with
     * no background or arrows; it too reads the scroll keys itself.
     */
    public static void drawScrollableList(final Graphics g, final String[] _text) {
        g.setClip(32, 56, 176, 208);
        if (_text == null) {
            return;
        }
        final int textPosX = 55;
        final int textPosY = 85;

        int iShowCount = 150 / lineHeight;
        int iStartIndex = listScrollOffset;
        g.setColor(0xFFFFFF);
        for (int i = iStartIndex; i < iStartIndex + iShowCount; ++i) {
            if (i >= _text.length) {
                return;
            }
            g.drawString(_text[i], textPosX, textPosY + lineHeight * (i - iStartIndex), Graphics.TOP | Graphics.LEFT);
        }

        if (GameScreen.isJustPressed(1)) {
            listScrollOffset -= iShowCount - 1;
            listScrollOffset = Math.max(0, listScrollOffset);
        } else if (GameScreen.isJustPressed(16)) {
            listScrollOffset += iShowCount - 1;
            listScrollOffset = Math.min(listScrollOffset, _text.length - iShowCount);
        }
    }

    /**
     * Blocks on a game-over screen with 100ms frames, starting the cue before the loop and
     * clearing bit 0 of level.effectMask; the prompt shows on 4 of every 8 frames, and any key
     * ends the loop and releases the engine.
     */
    public static void drawGameOver(final Graphics g, final Level level) {
        boolean waiting = true;
        long i = 0L;
        // Plays the cue once, starting it before the wait loop. The engine is released
        // when any key leaves the screen.
        Engine.getInstance().play("/sound_bg.bin", 4);
        if (Engine.getInstance().getPlayer() != null) {
            Engine.getInstance().getPlayer().setLoopCount(1);
        }
        Engine.getInstance().resume();
        level.effectMask &= ~(1 << 0);
        while (waiting) {
            GameScreen.updateKeys();
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("\u6e38\u620f\u5931\u8d25", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            if (i % 8L < 4L) {
                g.setColor(0xFFFFFF);
                g.drawString("\u4efb\u610f\u952e\u7ee7\u7eed", 120, 240, Graphics.TOP | Graphics.HCENTER);
            }
            if (GameScreen.isAnyJustPressed()) {
                waiting = false;
            }

            GameLoop.canvas.refresh();
            GameScreen.clearReleased();
            GameLoop.busyWait(100L);

            ++i;
        }
        Engine.getInstance().release();
    }

    /**
     * Scrolls the wrapped text through a 180x240 box centered at (30,40) via drawClippedTextLines,
     * using the frame count as timer; it ends once the count passes 200 (about 16 seconds at 80ms
     * frames) or on fire, then releases the engine.
     */
    public static void drawEndingScreen(final Graphics g, final Level level, final String text) {

        boolean tick = true;
        int i = 0;
        final int dWidth = 180;
        final int dHeight = 240;
        final int dOffX = (240 - dWidth) / 2;
        final int dOffY = (320 - dHeight) / 2;

        Engine.getInstance().play("/sound_bg.bin", 3);
        if (Engine.getInstance().getPlayer() != null) {
            Engine.getInstance().getPlayer().setLoopCount(1);
        }
        Engine.getInstance().resume();

        final String[] lines = GameUtils.wrapText(text, GameScreen.smallFont, '|', dWidth);

        while (tick) {
            GameScreen.updateKeys();

            g.setColor(0);
            g.fillRect(0, 0, 240, 320);

            drawClippedTextLines(g, lines, dOffX, dOffY, dWidth, dHeight, i, true);

            g.setColor(0xFFFFFF);

            if (i > 200 || GameScreen.isFirePressed()) {
                tick = false;
            }

            // Both button labels are drawn at the screen's bottom corners, since neither id is -1.
            drawDialogButtons(g, 0, 0, 240, 320, 0, 1);

            ++i;

            GameScreen.updateKeys();
            GameLoop.canvas.refresh();

            GameLoop.busyWait(80L);
        }
        Engine.getInstance().release();
    }

    /**
     * Blocks until key code 4096, which returns false, or key code 8192, which returns true; each
     * pass redraws the prompt and waits 100ms.
     */
    public static boolean askQuit(final Graphics g) {
        boolean wait = true;
        while (wait) {
            GameScreen.updateKeys();
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("\u5426", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("\u662f", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
            if (GameScreen.isJustPressed(4096)) {
                return false;
            }
            if (GameScreen.isJustPressed(8192)) {
                return true;
            }

            GameLoop.canvas.refresh();
            GameScreen.clearReleased();
            GameLoop.busyWait(100L);
        }
        return false;
    }

    /**
     * Key code 4096 returns true and 8192 returns false here, the reverse of askQuit.
     */
    public static boolean showLinksMenu(final Graphics g) {
        boolean wait = true;
        while (wait) {
            GameScreen.updateKeys();
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            for (int j = 0; j < MenuScreen.linkTexts.length; ++j) {
                // Line j sits (2-j) rows above y 160, so with three lines the last one is on 160.
                g.drawString(MenuScreen.linkTexts[j], 120, 160 - (2 - j) * (GameScreen.lineHeight + 2), Graphics.TOP
                        | Graphics.HCENTER);
            }
            g.drawString("\u786e\u8ba4", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("\u9000\u51fa", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
            if (GameScreen.isJustPressed(4096)) {
                return true;
            }
            if (GameScreen.isJustPressed(8192)) {
                return false;
            }

            GameLoop.canvas.refresh();
            GameScreen.clearReleased();
            GameLoop.busyWait(100L);
        }
        return false;
    }

    public static boolean confirmChannelVisit(final Graphics g) {
        boolean wait = true;
        // The prompt is wrapped at 220px and stacked like the link lines, so a fourth wrapped line
        // would fall below y 160.
        final String[] txt = GameUtils.wrapText("\u4f60\u786e\u8ba4\u9000\u51fa\u6e38\u620f\u5e76\u4e14\u8bbf\u95ee\u6e38\u620f\u9891\u9053\uff1f",
                GameScreen.smallFont, '|', 220);
        while (wait) {
            GameScreen.updateKeys();
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            for (int j = 0; j < txt.length; ++j) {
                g.drawString(txt[j], 120, 160 - (2 - j) * (GameScreen.lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
            }
            g.drawString("\u786e\u8ba4", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("\u8fd4\u56de", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
            if (GameScreen.isJustPressed(4096)) {
                return true;
            }
            if (GameScreen.isJustPressed(8192)) {
                return false;
            }

            GameLoop.canvas.refresh();
            GameScreen.clearReleased();
            GameLoop.busyWait(100L);
        }
        return false;
    }

    /**
     * Clips to the box and draws the lines either centered or left-aligned, scrolling 2px per tick
     * once they overflow: 20 lines of 15px against 240px scroll to -60 after 30 ticks. It ends
     * with the full-screen clip set, not the caller's.
     */
    public static void drawClippedTextLines(final Graphics g, final String[] text, final int x, final int y, final int w, final int h,
            final int timer, final boolean center) {
        if (text == null) {
            return;
        } else if (text.length == 0) {
            return;
        }
        g.setClip(x, y, w, h);
        g.setColor(0xFFFFFF);
        final int n = lineHeight;
        final int i2 = timer * -2;
        int iTop = 0;
        if (text.length * n > h && timer >= 0) {
            iTop = Math.max(i2, h - text.length * n);
        }

        if (center) {
            for (int i3 = 0; i3 < text.length; ++i3) {
                g.drawString(text[i3], x + w / 2, y + iTop + i3 * n, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            for (int i3 = 0; i3 < text.length; ++i3) {
                g.drawString(text[i3], x, y + iTop + i3 * n, 0);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws num digit by digit from the image strip, least significant first, each placed one cell
     * left of the previous one; only the lowest digitCount digits appear, so 1234 in three digits
     * shows 234.
     */
    public static final void drawNumber(final Graphics g, final Image image, final int x, final int y, final int anchorX,
            final int anchorY, final int eleWidth, final int eleHeight, final int num, final int digitCount, final int anchor,
            final boolean forceLength) {

        int width;
        int height;
        int col = 0;
        int row = 0;
        // The sign is dropped, so a negative value shows as its magnitude.
        int tempNum = Math.abs(num);
        int countNum = tempNum;

        int drawCount = digitCount;

        // Without forceLength the digit count is found by dividing: 42 with digitCount 3 ends with
        // drawCount 2, and 0 gives 1, so zero still prints one digit.
        if (!forceLength) {
            for (int i = 0; i < digitCount; ++i) {
                countNum /= 10;
                if (countNum == 0) {
                    drawCount = i + 1;
                    break;
                }
            }
        }

        // col shifts the starting point so the anchor describes the whole digitCount field; for
        // TOP|RIGHT with three 8px digits, col is 16.
        switch (anchor) {
            case Graphics.TOP | Graphics.HCENTER:
                col = digitCount * eleWidth / 2;
                break;
            case Graphics.TOP | Graphics.LEFT:
                break;
            case Graphics.TOP | Graphics.RIGHT:
                col = (digitCount - 1) * eleWidth;
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                col = digitCount * eleWidth / 2;
                row = eleHeight;
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                row = eleHeight;
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                col = (digitCount - 1) * eleWidth;
                row = eleHeight;
                break;
            default:
                col = 0;
                row = 0;
                break;
        }

        // Continuing that example with anchorX 235, width starts at 235-16+24 = 243, so the first
        // digit lands at 235 and the next ones at 227 and 219, giving 007 for 7.
        width = anchorX - col + digitCount * eleWidth;
        height = anchorY - row;

        // digits are drawn right to left, least significant first
        int tempNum2 = 0;
        for (int i = 0; i < drawCount; i++) {

            tempNum2 = tempNum % 10;
            tempNum /= 10;

            width -= eleWidth;
            GameScreen.drawClippedRegion(g, image, x + tempNum2 * eleWidth, y, eleWidth, eleHeight, 0, width, height, anchor);

            // Without forceLength the loop stops after the highest nonzero digit, leaving the
            // number right-justified in its field.
            if (tempNum == 0 && !forceLength) {
                break;
            }
        }
    }

    /**
     * Handles a markup character: '|' breaks the line, '$' followed by six hex digits sets the text color,
     * '%' and '^' are placeholders. Returns how many characters were consumed, or 0 for plain text.
     */
    private static int parseMarkupChar(final String text, final int orientation, final int fontWidth, final int fontLineHeight,
            final int index) {
        int skip = 0;

        char ch = text.charAt(index);
        if (ch == '|') {
            if (orientation == 0) {
                // Setting the free space one below the given width makes the next width check
                // fail, so the following character starts a new line, or a new column when
                // vertical.
                MenuScreen.wrapCursorX = fontWidth - 1;
            } else {
                MenuScreen.wrapCursorY = fontLineHeight - 1;
            }
            skip = 1;
        } else if (ch == '$') {
            // The color persists for later text; fewer than six characters after '$' throw
            // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
            MenuScreen.textColor = Integer.parseInt(text.substring(index + 1, index + 7), 16);
            skip = 7;
        } else if (ch == '%') {
            skip = 2;
        } else if (ch == '^') {
            skip = 3;
        }
        return skip;
    }

    private static int parseMarkupCharAlt(final String text, final int orientation, final int fontWidth, final int fontLineHeight,
            final int index) {
        // Follows the same rules as parseMarkupChar; drawTypewriterTextCleared calls this one and
        // acts on its return values 2 and 3.
        int skip = 0;

        char ch = text.charAt(index);
        if (ch == '|') {
            if (orientation == 0) {
                MenuScreen.wrapCursorX = fontWidth - 1;
            } else {
                MenuScreen.wrapCursorY = fontLineHeight - 1;
            }
            skip = 1;
        } else if (ch == '$') {
            MenuScreen.textColor = Integer.parseInt(text.substring(index + 1, index + 7), 16);
            skip = 7;
        } else if (ch == '%') {
            skip = 2;
        } else if (ch == '^') {
            skip = 3;
        }
        return skip;
    }

    public static void drawFrameWindow(final Graphics g, final int x, final int y, final int width, final int height,
            final boolean inflated) {
        // The 7x21 top corner pieces and 36x7 bottom pieces are each drawn twice, the right-hand
        // copy flipped with swapDirection(1) and anchored to the right edge.
        GameScreen.drawClippedRegion(g, MenuScreen.dialogPanelImage, 37, 0, 7, 21, 0, x, y, 0);
        GameScreen.drawClippedRegion(g, MenuScreen.dialogPanelImage, 37, 0, 7, 21, GameScreen.swapDirection(1), x + width, y,
                Graphics.TOP | Graphics.RIGHT);
        GameScreen.drawClippedRegion(g, MenuScreen.dialogPanelImage, 0, 0, 36, 7, 0, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        GameScreen.drawClippedRegion(g, MenuScreen.dialogPanelImage, 0, 0, 36, 7, GameScreen.swapDirection(1), x + width,
                y + height, Graphics.BOTTOM | Graphics.RIGHT);
        // The clip set here stays in force after return, so a caller drawing outside the window
        // must reset it.
        g.setClip(x, y, width, height);
        g.setColor(1118493);
        // The top band is five one-pixel lines between the top corner pieces, and the bottom band
        // five lines between the 36px bottom pieces.
        g.drawLine(x + 7, y, x + width - 7, y);
        g.setColor(15400185);
        g.drawLine(x + 7, y + 1, x + width - 7, y + 1);
        g.setColor(10076861);
        g.drawLine(x + 7, y + 2, x + width - 7, y + 2);
        g.setColor(5795954);
        g.drawLine(x + 7, y + 3, x + width - 7, y + 3);
        g.setColor(1118493);
        g.drawLine(x + 7, y + 4, x + width - 7, y + 4);
        g.setColor(1118493);
        g.drawLine(x + 36, y + height - 7, x + width - 36, y + height - 7);
        g.setColor(15400185);
        g.drawLine(x + 36, y + height - 7 + 1, x + width - 36, y + height - 7 + 1);
        g.setColor(10076861);
        g.drawLine(x + 36, y + height - 7 + 2, x + width - 36, y + height - 7 + 2);
        g.setColor(5795954);
        g.drawLine(x + 36, y + height - 7 + 3, x + width - 36, y + height - 7 + 3);
        g.setColor(1118493);
        g.drawLine(x + 36, y + height - 7 + 4, x + width - 36, y + height - 7 + 4);
        g.setColor(1118493);
        // Each side edge is six one-pixel columns from y+21, below the top corner piece, down to
        // the bottom band.
        g.drawLine(x + 7 - 1, y + 21, x + 7 - 1, y + height - 7);
        g.setColor(10076861);
        g.drawLine(x + 7 - 2, y + 21, x + 7 - 2, y + height - 7);
        g.setColor(328965);
        g.drawLine(x + 7 - 3, y + 21, x + 7 - 3, y + height - 7);
        g.setColor(5795954);
        g.drawLine(x + 7 - 4, y + 21, x + 7 - 4, y + height - 7);
        g.drawLine(x + 7 - 5, y + 21, x + 7 - 5, y + height - 7);
        g.setColor(1118493);
        g.drawLine(x + 7 - 6, y + 21, x + 7 - 6, y + height - 7);
        g.setColor(1118493);
        g.drawLine(x + width - 7, y + 21, x + width - 7, y + height - 7);
        g.setColor(10076861);
        g.drawLine(x + width - 7 + 1, y + 21, x + width - 7 + 1, y + height - 7);
        g.setColor(328965);
        g.drawLine(x + width - 7 + 2, y + 21, x + width - 7 + 2, y + height - 7);
        g.setColor(5795954);
        g.drawLine(x + width - 7 + 3, y + 21, x + width - 7 + 3, y + height - 7);
        g.drawLine(x + width - 7 + 4, y + 21, x + width - 7 + 4, y + height - 7);
        g.setColor(1118493);
        g.drawLine(x + width - 7 + 5, y + 21, x + width - 7 + 5, y + height - 7);
        g.setColor(12112038);
        // The interior fill starts below the top band and stops above the bottom band, so it does
        // not cover them.
        g.fillRect(x + 7, y + 5, width - 14, height - 5 - 7);
    }

    /**
     * Only draws the sound question; the caller reads the keys. The two answer labels trade
     * corners when mirrored.
     */
    public static void drawSoundPrompt(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (coverBgImage != null) {
            g.drawImage(coverBgImage, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        g.setColor(0xFFFFFF);
        g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
        if (GameScreen.mirrored) {
            g.drawString("\u5426", 3, 317, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("\u662f", 237, 317, Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            g.drawString("\u662f", 3, 317, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("\u5426", 237, 317, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * An id of -1 hides that label; label 0 sits at the bottom-left and label 1 at the
     * bottom-right, swapped when mirrored, both inset 8px from the box corner, in the current
     * color.
     */
    public static void drawDialogButtons(final Graphics g, final int dialogX, final int dialogY, final int dialogWidth,
            final int dialogHeight, final int optionIdA, final int optionIdB) {
        final int a = 8;
        if (GameScreen.mirrored) {
            if (optionIdA != -1) {
                g.drawString(MenuScreen.dialogButtonTexts[0], dialogX + dialogWidth - a, dialogY + dialogHeight - a,
                        Graphics.RIGHT | Graphics.BOTTOM);
            }
            if (optionIdB != -1) {
                g.drawString(MenuScreen.dialogButtonTexts[1], dialogX + a, dialogY + dialogHeight - a, Graphics.LEFT | Graphics.BOTTOM);
            }
        } else {
            if (optionIdA != -1) {
                g.drawString(MenuScreen.dialogButtonTexts[0], dialogX + a, dialogY + dialogHeight - a, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (optionIdB != -1) {
                g.drawString(MenuScreen.dialogButtonTexts[1], dialogX + dialogWidth - a, dialogY + dialogHeight - a,
                        Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    public static void loadLoadBar() {
        try {
            // Any exception is printed and leaves loadBarImage as it was.
            MenuScreen.loadBarImage = GameLoop.getImage(1, "/loadzidan.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a full loading frame for progress i in percent, using the canvas back buffer, then
     * refreshes and waits 60ms.
     */
    public static void drawLoadProgress(final int i) {
        Graphics g = GameLoop.canvas.getBufferGraphics();

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        if (i == 45) {
            MenuScreen.helpIndex = GameUtils.randomUpTo(MenuScreen.helpTexts.length - 1);
        }

        g.setColor(0xFFFFFF);
        g.drawString(MenuScreen.helpTexts[MenuScreen.helpIndex], 120, 106, Graphics.TOP | Graphics.HCENTER);

        g.setColor(143, 129, 32);
        g.drawLine(0, 272, 240, 272);
        g.setColor(230, 158, 18);
        g.drawLine(0, 274, 240, 274);

        // the bar image covers only the part not yet loaded
        int j = i * 240 / 100;
        g.setClip(j, 272, 240 - j, 26);
        int k = MenuScreen.loadBarImage.getWidth();
        // The tile count truncates, so when 240 is not a multiple of the tile width the rightmost
        // sliver stays empty.
        int stop = 240 / k;
        for (int index = 0; index < stop; ++index) {
            g.drawImage(MenuScreen.loadBarImage, index * k, 272, 0);
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(230, 158, 18);
        g.drawLine(0, 298, 240, 298);
        g.setColor(143, 129, 32);
        g.drawLine(0, 300, 240, 300);

        GameLoop.canvas.refresh();

        GameLoop.busyWait(60L);
    }

    /**
     * Blocks until the back key gives false or fire gives true. If both are pressed in one
     * frame, fire wins because it is checked last.
     */
    private static boolean waitForConfirm(final boolean forceInput) {
        boolean result = false;
        boolean done = false;
        // One key update runs before the loop starts; each pass after that clears released keys
        // and throttles.
        GameScreen.updateKeys();
        while (!done) {
            GameScreen.updateKeys();
            if (GameScreen.isBackPressed()) {
                done = true;
                result = false;
            }
            if (GameScreen.isFirePressed()) {
                done = true;
                result = true;
            }
            GameScreen.clearReleased();
            GameLoop.throttle();
        }
        return result;
    }

    /**
     * Draws the frame and the text wrapped to dialogWidth-25, with lines from dialogY+20 spaced
     * 22px apart, either centered or 10px from the left edge; it does not refresh.
     */
    private static void drawMessageBox(final Graphics g, final String text, final int dialogX, final int dialogY, final int dialogWidth,
            final int dialogHeight, final boolean center) {
        MenuScreen.drawFrameWindow(g, dialogX, dialogY, dialogWidth, dialogHeight, true);

        if (text != null) {
            g.setColor(0);
            String[] laststr = GameUtils.wrapText(text, GameScreen.smallFont, '|', dialogWidth - 25);

            for (int i2 = 0; i2 < laststr.length; ++i2) {
                if (center) {
                    GameScreen.drawAlignedString(g, laststr[i2], dialogX + dialogWidth / 2, dialogY + 11 + 9 + i2 * 22,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    GameScreen.drawAlignedString(g, laststr[i2], dialogX + 10, dialogY + 11 + 9 + i2 * 22,
                            Graphics.LEFT | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * The 176x128 box sits at (32,96); it is drawn once, then the method blocks in waitForConfirm
     * without redrawing.
     */
    public static boolean confirmDialog(final Graphics g, final String text) {

        final int dialogX = (240 - 176) / 2;
        final int dialogY = (320 - 128) / 2;
        final int dialogWidth = 176;
        final int dialogHeight = 128;

        MenuScreen.drawMessageBox(g, text, dialogX, dialogY, dialogWidth, dialogHeight, true);
        drawDialogButtons(g, dialogX, dialogY, dialogWidth, dialogHeight, 0, 1);

        canvas.refresh();
        return waitForConfirm(false);
    }

    public static int runOptionMenu(final Graphics g, final String title, final String[] options, final boolean allowCancel,
            final boolean showTabs) {
        // Shows at most four rows: six options with a title give a height of 4*24+60 = 156.
        final int dialogWidth = 150;
        final int optionHeight = 24;

        final int maxVisibleOptions = Math.min(4, options.length);

        final int dialogHeight = maxVisibleOptions * optionHeight + (title != null && title.length() > 0 ? 60 : 18);

        final int dialogX = (240 - dialogWidth) / 2;
        // Shift binds looser than subtraction, so this is (320-dialogHeight)/2, which is 82 for a
        // height of 156.
        final int dialogY = 320 - dialogHeight >> 1;
        final int[] optionColors = {9126164, 12342546};
        // Without a title the rows move up 20px into the space a title would take.
        int textY = title != null && title.length() > 0 ? dialogY : dialogY - 20;

        int selectedIndex = 0;
        int scrollOffset = 0;

        boolean chosen = false;
        while (!chosen) {

            GameScreen.updateKeys();

            // Held-key checks move one row per frame while held, and the else-if chain means fire
            // counts only when no direction key is down that frame.
            if (GameScreen.isDown(1)) {
                // The window follows the selection: moving up from index 2 with offset 2 sets
                // offset 1, and moving down to index 4 with offset 0 and four visible sets offset
                // 1.
                if (selectedIndex > 0 && --selectedIndex < scrollOffset) {
                    --scrollOffset;
                }
            } else if (GameScreen.isDown(16)) {
                if (selectedIndex < options.length - 1) {
                    ++selectedIndex;
                    if (selectedIndex >= scrollOffset + maxVisibleOptions) {
                        ++scrollOffset;
                    }
                }
            } else if (GameScreen.isFirePressed()) {
                chosen = true;
            } else if (allowCancel && GameScreen.isBackPressed()) {
                return -1;
            }

            drawFrameWindow(g, dialogX, dialogY, dialogWidth, dialogHeight, true);

            if (title != null && title.length() > 0) {
                GameUtils.drawStringOutline(g, title, 120, textY + 10, 16041596, 3551526, Graphics.TOP | Graphics.HCENTER);
            }

            for (int optionSlot = 0; optionSlot < maxVisibleOptions; ++optionSlot) {
                int optionIndex = optionSlot + scrollOffset;
                if (selectedIndex == optionIndex) {
                    GameUtils.drawStringOutline(g, options[optionIndex], 120, textY + optionHeight * optionSlot + 40, 7546642,
                            MenuScreen.whiteColor, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(MenuScreen.textColor);
                    GameScreen.drawAlignedString(g, options[optionIndex], 120, textY + optionHeight * optionSlot + 40,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            // The button labels are drawn only when there is a title, and the cancel label only
            // when cancel is allowed.
            if (title != null && title.length() > 0) {
                if (allowCancel) {
                    drawDialogButtons(g, dialogX, dialogY, dialogWidth, dialogHeight, 0, 1);
                } else {
                    drawDialogButtons(g, dialogX, dialogY, dialogWidth, dialogHeight, 0, -1);
                }
            }

            GameScreen.clearReleased();

            canvas.refresh();
            GameLoop.throttle();
        }
        return selectedIndex;
    }

    /**
     * Shows each wrapped line in turn in a 176x30 box at (32,116), optionally over the rendered
     * scene when the last argument is 1, waiting per line according to delaySeconds, which counts
     * throttled passes.
     */
    public static void showTextPage(final Graphics g, final String text, final int delaySeconds, final int bGame_ScreenBehind) {
        if (text == null || text.length() == 0) {
            return;
        }

        final int dialogHeight = 30;
        final int dialogX = 32;
        final int dialogY = 116;
        final int dialogWidth = 176;

        final String[] laststr = GameUtils.wrapText(text, GameScreen.smallFont, '|', 140);

        if (bGame_ScreenBehind == 1) {
            GameLoop.getInstance().scene.render(g);
        }

        for (int j = 0; j < laststr.length; ++j) {
            int tick = 0;

            drawFrameWindow(g, dialogX, dialogY, dialogWidth, dialogHeight, true);
            g.setColor(0);
            GameScreen.drawAlignedString(g, laststr[j], 120, 131, Graphics.HCENTER | Graphics.VCENTER);
            canvas.refresh();

            // a negative delay waits for the fire key only
            while (tick++ < delaySeconds || delaySeconds < 0) {
                GameScreen.updateKeys();

                // With a positive delay, fire is accepted only after tick passes 5, so a delay of
                // 15 keeps each line up for 5 to 15 passes; a delay of 0 skips the loop entirely.
                if (GameScreen.isFirePressed() && (delaySeconds <= 0 || tick > 5)) {
                    break;
                }
                GameScreen.clearReleased();
                GameLoop.throttle();
            }
        }
    }

    /**
     * Types dialogText inside a frame at (x,y), with an optional speaker box above it and an
     * optional sprite portrait, honoring '|' and '$' markup and waiting for a key or timeout at
     * each full page and at the end.
     */
    public static void showDialogText(final Graphics g, final String speakerName, final String dialogText, final int durationSec,
            final Sprite who, final int x, final int y, final int width, final int height, final boolean shadow) {

        if (dialogText == null || dialogText.length() == 0) {
            return;
        }

        // It returns without drawing when the box is shorter than a line or narrower than the
        // first character.
        if (height < g.getFont().getHeight()) {
            return;
        }
        if (width < g.getFont().charWidth(dialogText.charAt(0))) {
            return;
        }

        textDelayMillis = durationSec * 80;

        drawFrameWindow(g, x, y, width, height, true);

        if (speakerName != null && speakerName.length() > 0) {
            final int nameWidth = 86;
            // The speaker box is 86x22 and sits one pixel above the main window, with the name
            // centered at x+43.
            drawFrameWindow(g, x, y - 1 - 21, nameWidth, 22, false);
            g.setColor(0);
            GameScreen.drawAlignedString(g, speakerName, x + 43, y - 8, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (null != who) {
            // The portrait is drawn on the back buffer at a fixed (200,267), whatever the window
            // position, and advances one frame per call.
            who.animation.draw(canvas.getBufferGraphics(), 200, 267, false, false, who.frameId);
            who.advanceFrame();
        }

        // The free width and height keep 12px of margin in total, and text starts 8px in from the
        // window corner.
        wrapCursorX = width - 12;
        wrapCursorY = height - 12;

        final int fontLineHeight = g.getFont().getHeight();
        int tx = x + 6 + 2;
        int ty = y + 6 + 2;
        boolean immClear = true;

        for (int i = 0; i < dialogText.length(); i++) {
            GameScreen.updateKeys();
            if (GameScreen.isFirePressed()) {
                immClear = true;
            }
            int charWidth = g.getFont().charWidth(dialogText.charAt(i));
            // The current character's width goes to the parser, so after '|' the free width is one
            // less than the width of '|' itself.
            int charSkipCount = parseMarkupChar(dialogText, 0, charWidth, fontLineHeight, i);
            if (charSkipCount != 0) {
                i += charSkipCount - 1;
            } else {
                // Each character costs its width plus 2px; a 176px window gives 164px per line,
                // and a character wider than what remains moves to the next line.
                if (wrapCursorX < charWidth) {
                    wrapCursorY -= fontLineHeight + 2;
                    wrapCursorX = width - 12;
                    tx = x + 6 + 2;
                    ty += fontLineHeight + 2;
                }
                // When the free height is down to one line or less, the page waits for key mask
                // 12544 or the timeout, the frame is redrawn to clear it, and typing restarts at
                // the top-left.
                if (wrapCursorY <= fontLineHeight) {
                    immClear = true;
                    canvas.refresh();
                    GameLoop.waitForKeyCode(textDelayMillis, 12544);
                    drawFrameWindow(g, x, y, width, height, true);
                    wrapCursorY = height - 12;
                    wrapCursorX = width - 12;
                    tx = x + 6 + 2;
                    ty = y + 6 + 2;
                }
                // The slow path clips to the character cell, draws it, refreshes and waits 80ms
                // per character.
                if (!immClear) {
                    GameScreen.pushClip(g, tx, ty, charWidth + 2, fontLineHeight + 2);
                    g.setColor(MenuScreen.textColor);
                    g.drawChar(dialogText.charAt(i), tx, ty, 0);
                    GameScreen.popClip(g);
                    canvas.refresh();
                    GameLoop.busyWait(80L);
                } else {
                    // The fast path draws without refreshing; the characters appear at the next
                    // page-end or final refresh.
                    g.setColor(MenuScreen.textColor);
                    g.drawChar(dialogText.charAt(i), tx, ty, 0);
                }
                tx += charWidth + 2;
                wrapCursorX -= charWidth + 2;
            }
        }

        canvas.refresh();
        GameLoop.waitForKeyCode(textDelayMillis, 12544);
    }

    /**
     * Types text into fixed cells of lineWidth by lineHeight, in rows when orientation is 0 or in
     * columns when it is 1. It waits for any key at each full page and at the end, and redraws the
     * level between pages to wipe the old text.
     */
    public static void drawTypewriterText(final Level level, final Graphics g, final String dialogText, final int direction,
            final int orientation, final int dialogX, final int dialogY, final int dialogWidth, final int dialogHeight, final int lineWidth,
            final int lineHeight) {

        if (dialogText == null) {
            return;
        }
        if (dialogHeight < g.getFont().getHeight()) {
            System.out.println("Error: not enough HEIGHT to draw.");
            return;
        }
        if (dialogWidth < g.getFont().charWidth(dialogText.charAt(0))) {
            System.out.println("Error: not enough WIDTH to draw.");
            return;
        }

        // The budgets here use the whole dialog size with no margin, unlike showDialogText.
        wrapCursorX = dialogWidth;
        wrapCursorY = dialogHeight;

        int tx = dialogX;
        int ty = dialogY;

        // orientation 1 writes vertical columns from right to left
        if (orientation == 1) {
            tx = dialogX + dialogWidth - lineWidth;
        }

        boolean immClear = false;
        for (int i = 0; i < dialogText.length(); i++) {
            int charSkipCount = parseMarkupChar(dialogText, orientation, lineWidth, lineHeight, i);
            if (charSkipCount != 0) {
                i += charSkipCount - 1;
                continue;
            }

            if (charSkipCount != 2 && charSkipCount != 3) {
                if (orientation == 0) {
                    // With a width of 200 and 20px cells, a row holds 10 characters before ty
                    // steps down one line.
                    if (wrapCursorX < lineWidth) {
                        wrapCursorY -= lineHeight;
                        wrapCursorX = dialogWidth;
                        tx = dialogX;
                        ty += lineHeight;
                    }
                    // A full page waits for a key, re-renders the level over the text and restarts
                    // at the top; immClear is reset so the next page types slowly again.
                    if (wrapCursorY < lineHeight) {
                        immClear = false;
                        canvas.refresh();
                        GameLoop.waitForAnyKey();
                        level.render(g);
                        wrapCursorY = dialogHeight;
                        wrapCursorX = dialogWidth;
                        tx = dialogX;
                        ty = dialogY;
                    }
                } else {
                    // A full column moves one cell left and back to the top.
                    if (wrapCursorY < lineHeight) {
                        wrapCursorX -= lineWidth;
                        wrapCursorY = dialogHeight;
                        ty = dialogY;
                        tx -= lineWidth;
                    }
                    // When no column is left, the page ends in the same way as in the horizontal
                    // case.
                    if (wrapCursorX < lineWidth) {
                        immClear = false;
                        canvas.refresh();
                        GameLoop.waitForAnyKey();
                        level.render(g);
                        wrapCursorY = dialogHeight;
                        wrapCursorX = dialogWidth;
                        tx = dialogX + dialogWidth - lineWidth;
                        ty = dialogY;
                    }
                }
            }

            GameScreen.updateKeys();
            // Keys are read once per character; fire switches to instant drawing for the rest of
            // the current page.
            if (GameScreen.isFirePressed()) {
                immClear = true;
            }
            GameScreen.clearReleased();

            int colorA = 16765952;
            int colorB = 9712389;

            // Slow typing clips to the cell, draws the outlined character, refreshes and then
            // waits up to 100ms or until a key.
            if (!immClear) {
                GameScreen.pushClip(g, tx - 1, ty - 1, lineWidth, lineHeight + 2);
                GameUtils.drawStringOutline(g, dialogText.substring(i, i + 1), tx, ty, colorB, colorA, 0);
                GameScreen.popClip(g);

                canvas.refresh();
                GameLoop.waitForAnyKeyTimeout(100L);
            } else {
                GameUtils.drawStringOutline(g, dialogText.substring(i, i + 1), tx, ty, colorB, colorA, 0);
            }

            if (orientation == 0) {
                tx += lineWidth;
                wrapCursorX -= lineWidth;
            } else {
                ty += lineHeight;
                wrapCursorY -= lineHeight;
            }
        }

        canvas.refresh();
        GameLoop.waitForAnyKey();
    }

    /**
     * Types like drawTypewriterText but clears the screen to black first, waits 200ms per slow
     * character, uses a clip two pixels wider, draws '%' and '^' as underscore marks, and returns
     * without a final key wait.
     */
    public static void drawTypewriterTextCleared(final Level level, final Graphics g, final String dialogText, final int direction,
            final int orientation, final int dialogX, final int dialogY, final int dialogWidth, final int dialogHeight, final int lineWidth,
            final int lineHeight) {

        if (dialogText == null) {
            return;
        }
        if (dialogHeight < g.getFont().getHeight()) {
            System.out.println("Error: not enough HEIGHT to draw.");
            return;
        }
        if (dialogWidth < g.getFont().charWidth(dialogText.charAt(0))) {
            System.out.println("Error: not enough WIDTH to draw.");
            return;
        }

        wrapCursorX = dialogWidth;
        wrapCursorY = dialogHeight;

        int tx = dialogX;
        int ty = dialogY;

        if (orientation == 1) {
            tx = dialogX + dialogWidth - lineWidth;
        }

        boolean immClear = false;

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < dialogText.length(); i++) {
            int charSkipCount = parseMarkupCharAlt(dialogText, orientation, lineWidth, lineHeight, i);
            // Only '|' and '$' sequences are skipped here; the marker characters fall through to
            // the drawing code.
            if (charSkipCount != 0 && charSkipCount != 2 && charSkipCount != 3) {
                i += charSkipCount - 1;
                continue;
            }

            if (orientation == 0) {
                if (wrapCursorX < lineWidth) {
                    wrapCursorY -= lineHeight;
                    wrapCursorX = dialogWidth;
                    tx = dialogX;
                    ty += lineHeight;
                }
                if (wrapCursorY < lineHeight) {
                    immClear = false;
                    canvas.refresh();
                    GameLoop.waitForAnyKey();
                    level.render(g);
                    wrapCursorY = dialogHeight;
                    wrapCursorX = dialogWidth;
                    tx = dialogX;
                    ty = dialogY;
                }
            } else {
                if (wrapCursorY < lineHeight) {
                    wrapCursorX -= lineWidth;
                    wrapCursorY = dialogHeight;
                    ty = dialogY;
                    tx -= lineWidth;
                }
                if (wrapCursorX < lineWidth) {
                    immClear = false;
                    canvas.refresh();
                    GameLoop.waitForAnyKey();
                    level.render(g);
                    wrapCursorY = dialogHeight;
                    wrapCursorX = dialogWidth;
                    tx = dialogX + dialogWidth - lineWidth;
                    ty = dialogY;
                }
            }

            GameScreen.updateKeys();
            if (GameScreen.isFirePressed()) {
                immClear = true;
            }
            GameScreen.clearReleased();

            int colorA = 16765952;
            int colorB = 9712389;

            if (!immClear) {
                GameScreen.pushClip(g, tx - 1, ty - 1, lineWidth + 2, lineHeight + 2);

                // '%' and '^' draw a cursor mark without advancing
                if (charSkipCount != 2 && charSkipCount != 3) {
                    GameUtils.drawStringOutline(g, dialogText.substring(i, i + 1), tx, ty, colorB, colorA, 0);
                } else if (charSkipCount == 2) {
                    GameUtils.drawStringOutline(g, "_", tx, ty, colorB, colorA, 0);
                } else if (charSkipCount == 3) {
                    GameUtils.drawStringOutline(g, "_", tx, ty, 0, 0, 0);
                }

                GameScreen.popClip(g);

                canvas.refresh();

                GameLoop.waitForAnyKeyTimeout(200L);
            } else if (charSkipCount != 2 && charSkipCount != 3) {
                GameUtils.drawStringOutline(g, dialogText.substring(i, i + 1), tx, ty, colorB, colorA, 0);
            }

            if (charSkipCount != 2 && charSkipCount != 3) {
                if (orientation == 0) {
                    tx += lineWidth;
                    wrapCursorX -= lineWidth;
                } else {
                    ty += lineHeight;
                    wrapCursorY -= lineHeight;
                }
            }
        }
    }
}
