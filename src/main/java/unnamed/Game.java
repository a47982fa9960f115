/*
 * Runs the whole game on one MIDP Canvas. run() is the game thread: it loads the assets, then
 * drives the title menu, map selection and level loops. Each loop reads the key flags, updates the
 * game, calls repaint() and serviceRepaints(), and sleeps off the rest of a 125 ms frame. The key
 * callbacks only set static flags and lastKey, which the loops read and clear. Each loop sets
 * screenState before it repaints, and paint dispatches on that value, drawing into an offscreen
 * image when the device is not double buffered. Sprites are rebuilt into PNG files from one packed
 * resource, and the map, the unit tables and both AiPlayer armies live in static fields that other
 * classes read.
 */
package unnamed;

import arg.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and public, so any second instance would share it and overwrite it;
 * the constructor reinitialises armies, rng, audio and the fonts.
 */
public final  class Game extends Canvas implements Runnable {
    /**
     * Decoded in wad order by loadWad, so the same index also selects this sprite's draw offset in
     * spriteOffsetX and spriteOffsetY; tileImages, frameTable and cursorSprite all refer to sprites
     * by this index.
     */
    public static Image[] sprites;
    /**
     * Indexed by unit id: map units take ids 0 to unitStart-1 and units built during play take
     * unitStart to unitEnd-1; tileUnits stores these ids.
     */
    public static Board[] units;
    /**
     * Runs parallel to units. addUnit and loadGame set both arrays, but tickUnits walks only this
     * one, so a unit stored only in units is not ticked.
     */
    public static Board[] tickedUnits;
    /**
     * Per-sprite drawing offsets, read from the header of each wad record.
     */
    public static byte[] spriteOffsetX, spriteOffsetY;
    /**
     * Ids of the kind 5 map units, filled by buildUnitIndex; loadMap searches them for a unit to
     * put at the start of the camera.
     */
    public static short[] baseIds;
    /**
     * Offsets of the five overlay images, copied from the matching sprites' offsets.
     */
    public static byte[] overlayOffsetX, overlayOffsetY;
    /**
     * Eight rows of four sprite indices, set in loadWad; drawPartGrid uses column 0 of row k as
     * the picture for part cell k.
     */
    public static byte[][] frameTable;
    /**
     * tileImages is indexed by the low five bits of a tile byte and overlayImages by the top three
     * bits minus one; both hold entries of sprites, not copies.
     */
    public static Image[] tileImages, overlayImages;

    private static Image brickTile = null;
    private static Image titleImage = null;
    private static Image splashImage = null;

    /**
     * Cursor of the title menu; it is static, so the menu reopens on the item chosen last.
     */
    private static int menuIndex = 0;
    /**
     * Cursor of the building screen, 0 to 9 (eight part cells, then two buttons); previousSlot keeps
     * last frame's cursor so that its highlight can be redrawn in the plain colour.
     */
    private static byte selectedSlot = 0;
    private static byte previousSlot = 0;
    /**
     * menuCursor is the option currently shown by the select menu; scrollPhase counts 0 to 7 and
     * scrolls that menu's background.
     */
    private static byte menuCursor = 0;
    private static byte scrollPhase = 0;
    /**
     * panelDirty is set when a part is fitted, so that drawInfoPanel redraws its numbers;
     * previewHeading is the preview heading in 16.16 fixed point.
     */
    private static boolean panelDirty = false;
    private static int previewHeading = 0;

    /**
     * Part pools shown and spent on the building screen, copied from the player army's counters in
     * runBuildScreen; stockChanged marks the pools whose number must be redrawn.
     */
    private static short[] stock = new short[]{0, 0, 0, 0, 0, 0};
    private static boolean[] stockChanged = new boolean[]{true, true, true, true, true, true};
    private static boolean useSystemFont = false;

    /**
     * Title menu. Entry 1 is filled with the sound label in initGame and again when sound is
     * toggled, and run() switches on the chosen index.
     */
    private static String[] menuItems = new String[]{"START", null, "HELP", "EXIT"};

    /**
     * Maps an action menu index to a command code for setCommand; runLevel and runDirectControl
     * handle indexes 2, 3 and 8 themselves and look up only the others here.
     */
    private static final byte[] actionCodes = {3, 1, 7, 0, 4, 5, 2, 0, 0};
    /**
     * One display name per map, indexed by mapIndex in the same order as mapFileIds; pickMap lists
     * entries 0 to maxLevel.
     */
    private static final String[] mapNames = new String[]{"\u040e\u00ae\u00ab\u043c\u0438\u00ae\u0490 \u00ae\u00a7\u0490\u0430\u00ae",
                                                          "\u00ac\u00ae\u0431\u0432\u043b",
                                                          "\u00a4\u0430\u0490\u00ac\u0433\u0437\u0401\u00a9 \u00ab\u0490\u0431",
                                                          "\u00a0\u0430\u00a7\u00a0\u00ac\u00a0\u0431",
                                                          "\u045e\u00ae\u0490\u00ad\u00ad\u043b\u00a9 \u0407\u00ae\u00ab\u0401\u0408\u00ae\u00ad",
                                                          "\u0404\u00a0\u00ad\u00a0\u00ab\u043b",
                                                          "\u00a0\u043d\u0430\u00ae\u00a4\u0430\u00ae\u00ac",
                                                          "\u0407\u00ae\u0431\u00ab\u0490\u00a4\u00ad\u0401\u00a9 \u0433\u00a4\u00a0\u0430"};

    /**
     * Options of the action menu opened on a kind 12 unit; the chosen index goes through
     * actionCodes.
     */
    private static final String[] actionNames = new String[]{"\u00ab\u0401\u0404\u045e\u0401\u00a4.\u0430\u00ae\u040e\u00ae\u0432\u00ae\u045e",
                                                             "\u00a7\u00a0\u0435\u045e\u00a0\u0432 \u00a7\u00a0\u045e\u00ae\u00a4\u00ae\u045e",
                                                             "\u0433\u0407\u0430\u00a0\u045e\u00ab\u0490\u00ad\u0401\u0490",
                                                             "\u040e\u00ae\u00ac\u040e\u00a0",
                                                             "\u00ab\u0401\u0404\u045e\u0401\u00a4.\u00a7\u00a0\u045e\u00ae\u00a4\u043b",
                                                             "\u00ab\u0401\u0404\u045e\u0401\u00a4.\u040e\u00a0\u00a7\u043b",
                                                             "\u00a7\u00a0\u0435\u045e\u00a0\u0432 \u040e\u00a0\u00a7",
                                                             "\u00ae\u0435\u0430\u00a0\u00ad\u043f\u0432\u043c",
                                                             "\u045e\u043b\u0435\u00ae\u00a4"};

    /**
     * Single-entry option arrays, so runSelectMenu can show a message whose only choice dismisses
     * it.
     */
    private static final String[] loadErrorMsg = new String[]{"\u00ae\u0438\u0401\u040e\u0404\u00a0 \u00a7\u00a0\u0407\u0401\u0431\u0401!"};

    private static final String[] saveErrorMsg = new String[]{"\u00ae\u0438\u0401\u040e\u0404\u00a0 \u0437\u0432\u0490\u00ad\u0401\u043f!"};

    private static final String[] saveOkMsg = new String[]{"\u0401\u0408\u0430\u00a0 \u0431\u00ae\u0435\u0430\u00a0\u00ad\u0490\u00ad\u00a0"};

    private static final String[] loadOkMsg = new String[]{"\u0401\u0408\u0430\u00a0 \u00a7\u00a0\u0408\u0430\u0433\u00a6\u0490\u00ad\u00a0"};
    private static final String[] noSaveMsg = new String[]{"\u00ad\u0490\u0432 \u00a7\u00a0\u0407\u0401\u0431\u0490\u00a9"};

    /**
     * Pause menu shown during a level; runLevel switches on indexes 0 to 3.
     */
    private static final String[] pauseMenuItems = new String[]{"\u0404\u00a0\u0430\u0432\u00a0",
                                                               "\u00a7\u00a0\u0408\u0430\u0433\u00a7\u0401\u0432\u043c \u0401\u0408\u0430\u0433",
                                                               "\u0431\u00ae\u0435\u0430\u00a0\u00ad\u0401\u0432\u043c \u0401\u0408\u0430\u0433",
                                                               "\u0407\u00ae\u0404\u0401\u00ad\u0433\u0432\u043c \u0401\u0408\u0430\u0433",
                                                               "\u045e\u043b\u0435\u00ae\u00a4"};

    /**
     * Two-entry menu used by runOverview, where choosing index 1 ends the overview.
     */
    private static final String[] confirmItems = new String[]{"\u0407\u0430\u00ae\u00a4\u00ae\u00ab\u00a6\u0401\u0432\u043c",
                                                              "\u045e\u043b\u0435\u00ae\u00a4"};
    /**
     * Labels drawn on the two button cells of the building screen, slots 8 and 9.
     */
    private static final String[] slotLabels = new String[]{"\u00a4\u00a0", "\u00ad\u0490\u0432"};
    private static String soundOnLabel = "SOUND ON";
    private static String soundOffLabel = "SOUND OFF";
    private static String footerText = "www.studio.example";
    private static String loadingText = "loading";

    /**
     * Name of the record store that holds one saved game, always in record 1.
     */
    private static String recordStoreName = "argmap";
    /**
     * Text drawn by screen state 7, set by showMessage.
     */
    private static String messageText;
    /**
     * Resource names appended to /arg/Map/ by runLevel, indexed like mapNames.
     */
    private static String mapFileIds[] = new String[] { "1", "2", "3", "4", "5", "6", "7", "8" };

    /**
     * The tank being assembled on the building screen; null outside runBuildScreen and after a
     * successful build.
     */
    private static Tank draftTank = null;
    /**
     * Last string built by padNumber; drawNumber reads this field back instead of using the return
     * value.
     */
    private static String numberText;
    private static String mapName;
    private static String titleText;
    private static String[] menuOptions;
    private static String menuTitle;
    /**
     * Values shown in the info panel, indexed by the tank's chassisType when that is 0 or more.
     */
    private static byte[] costTable = new byte[]{40, 30, 20};
    /**
     * soundOn stays true only while audio reports that a player is available; most playback calls
     * check it first.
     */
    public static boolean soundOn = false;
    public static SoundPlayer audio = null;
    public static String credits = "2005 John Doe";
    private static Font smallFont = null, largeFont = null;
    /**
     * Held-key flags, set by keyPressed and cleared by keyReleased or resetKeys; the loops poll
     * them once per frame.
     */
    public static boolean moveLeft = false, moveRight = false;
    public static boolean moveUp = false, moveDown = false;
    public static boolean actionPressed = false, menuPressed = false;

    /**
     * doubleBuffered holds the device's answer; when it is false, drawing goes to backBuffer
     * through offscreenGraphics and render copies the result to the screen. canPaint stays false
     * until the constructor ends, so an early paint draws nothing, and render draws only while
     * paintPending is set.
     */
    private static boolean doubleBuffered = false;
    private static boolean paintPending = false;
    private static boolean canPaint = false;

    /**
     * Logical screen size, fixed at 132 by 176 in the constructor whatever the device reports.
     */
    public static short screenWidth = 0, screenHeight = 0;

    /**
     * The current clip, cached so that paint can apply it to the Graphics before render runs.
     */
    public static short clipY = 0, clipW = 0;
    public static short clipX = 0, clipH = 0;

    /**
     * Running screen position of the tile being drawn in drawMap.
     */
    public static short isoX = 0, isoY = 0;
    /**
     * Shake offset that drawScene adds to the camera.
     */
    public static short shakeX = 0, shakeY = 0;

    /**
     * Shake amount in 16.16 fixed point, counted down by updateShake; shakeDir flips the sign
     * every tick.
     */
    private static int shakeTimer = 0;
    private static boolean shakeDir = false;

    /**
     * Offset from the camera to the view centre, computed once in initGame as unshearX and
     * unshearY of (64, 64), which gives 25 and 76.
     */
    private static int camOffsetX, camOffsetY;
    /**
     * Colour last set through setColor; it is restored after the black passes in drawGlyph,
     * drawShadowed and drawOutlined.
     */
    private static short colorR, colorG, colorB;
    /**
     * Last key code or game action seen by keyPressed; resetKeys sets -666, which matches no case
     * in the menu switches.
     */
    private static int lastKey = 0;

    /**
     * Graphics used by every draw helper; it is set only while paint runs and is null the rest of
     * the time.
     */
    public static Graphics activeGraphics = null;
    public static Graphics offscreenGraphics = null;
    /**
     * Forces a full redraw of the current screen; the draw methods clear it when done and
     * otherwise redraw only what changed.
     */
    public static boolean needsRepaint = false;

    /**
     * Map size in tiles and in 16-pixel units, plus the camera limits that readMapHeader derives
     * from them.
     */
    public static int mapCols, mapRows, mapPixelW, mapPixelH;
    public static int maxCamX, maxCamY;
    /**
     * Size of the minimap window in tiles (at most 60) and the pixel offset that centres a smaller
     * map in the 120-pixel box.
     */
    private static short viewCols, viewRows;
    private static short viewOffX, viewOffY;
    /**
     * Tile bytes indexed [x][y]: the low five bits pick the ground image and the top three bits an
     * overlay kind, where 0 means none.
     */
    public static byte   tileTypes[][];
    /**
     * Id of the unit on each tile, or -1.
     */
    public static short  tileUnits[][];
    /**
     * Both are reset to 0 in readMapHeader; baseCount sets the size of baseIds.
     */
    public static short   productionCount, baseCount;
    public static Random   rng;
    private static Image backBuffer = null;
    private static Image bgImage = null;

    /**
     * Target frame length: the loops sleep for whatever part of 125 ms their work did not use, so
     * play runs at no more than 8 frames a second.
     */
    public static long frameMillis = 125, frameStart;
    public static long sleepMillis;

    /**
     * Counts the calls to tickUnits.
     */
    public static int tickCount = 0;
    /**
     * Camera position used by drawMap; wherever it is set it is clamped to 0..maxCamX and
     * -24..maxCamY.
     */
    public static int camX = 0, camY = 0;
    /**
     * Top-left tile of the minimap window, moved by runOverview.
     */
    public static short viewTileX = 0, viewTileY = 0;
    /**
     * Chooses what render draws: 1 map, 2 splash, 3 title, 4 loading bar, 5 building screen, 6 select
     * menu, 7 message, 8 mission intro, 9 minimap, 10 help text. paint resets it to -1, so every
     * loop sets it again before each repaint.
     */
    private static short screenState = 0;
    /**
     * CRC lookup table: loadWad allocates it, initCrcTable fills it on first use, and loadWad
     * drops it once loading ends.
     */
    public static long[] crcTable = null;
    public static boolean crcReady = false;
    /**
     * Fixed PNG pieces that loadWad and readImage copy into the rebuild buffer; unlike most fields
     * they belong to the instance.
     */
    public final byte[] pngIend = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    public final byte[] pngIhdr = new byte[]{0, 0, 0, 13, 73, 72, 68, 82};
    public final byte[] pngPlte = new byte[]{0, 0, 3, 0, 80, 76, 84, 69};
    public final byte[] pngTrns = new byte[]{0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    public final byte[] pngIdat = new byte[]{73, 68, 65, 84};
    /**
     * Offset of the image data chunk inside the rebuild buffer; it is 826 once loadWad has laid
     * out the header.
     */
    private static int writePos = 0;
    /**
     * Loading bar state: loadDone steps out of loadTotal.
     */
    private static int loadDone = 0, loadTotal = 0;

    /**
     * Indexed by side number. Slot 0 stays null, so sides 1 and 2 index the array directly.
     */
    public static AiPlayer[] armies = new AiPlayer[3];
    /**
     * Ids below unitStart belong to map units; unitEnd is unitStart plus 32 free slots for units
     * built in play.
     */
    public static short unitStart = 0, unitEnd = 0;

    /**
     * Top-left corner of the 128-pixel panel used by the building screen and the select menu;
     * panelY centres the panel vertically.
     */
    private static short panelX = 0, panelY = 0;

    /**
     * Cursor position on screen, kept inside the min and max cursor limits by runLevel; cursorStep
     * is the number of pixels it moves per frame.
     */
    public static short cursorX, cursorY;
    public static short   minCursorY   , minCursorX   , maxCursorY;
    public static short   maxCursorX   , cursorUnit       , cursorStep;
    /**
     * Sprite index drawn as the cursor, or -1 for none.
     */
    public static short cursorSprite;
    /**
     * panning marks a frame in which a direction is held; panSpeed is the cursor speed in 16.16
     * fixed point.
     */
    private  boolean  panning       ;
    private  int      panSpeed      ;
    /**
     * Side number of the player's army, or 0 when the map gives none.
     */
    public static byte   playerSide;
    /**
     * Forces drawArmyBar on the next map or minimap paint; drawArmyBar clears it.
     */
    public static boolean hudDirty = false;
    /**
     * maxLevel is the highest map that pickMap offers; runLevel raises it, never past mapCount-1.
     */
    public static byte   maxLevel = 0, mapIndex = 0, mapCount = 8;
    private static String mapMenu[];
    /**
     * Text cell size in pixels. A glyph bitmap of glyphCols by glyphRows dots is drawn with each
     * dot pixelSize square, all set by setFontSize.
     */
    public static byte   cellH = 5, cellW = 6;
    private static byte   glyphCols = 5, glyphRows = 6, pixelSize = 1;
    /**
     * Rows and columns of text cells that fit on the screen, computed by drawHelpPage.
     */
    public static short   textRows, textCols;
    /**
     * textIndex is the character where the help page being drawn starts; pageEnd is where the last
     * drawn page ended.
     */
    private static short   textIndex = 0, pageEnd = 0;
    /**
     * Five rows per glyph, one short per row, with bit 0x80 as the leftmost dot; drawGlyph maps
     * each character code to the row offset of its glyph.
     */
    public static final short[] glyphBitmaps = new short[]{120, 104, 120, 104, 104, 120, 96, 120, 104, 120, 112, 80, 120, 104, 120, 120, 104, 96, 96, 96, 56, 40, 40, 124, 100, 120, 96, 112, 96, 120, 120, 96, 112, 96, 120, 84, 124, 56, 124, 84, 120, 24, 48, 24, 120, 100, 100, 108, 116, 100, 100, 100, 108, 116, 100, 80, 80, 120, 104, 104, 56, 104, 104, 104, 104, 124, 84, 84, 84, 84, 104, 104, 120, 104, 104, 120, 88, 88, 88, 120, 120, 104, 104, 104, 104, 120, 104, 120, 96, 96, 120, 104, 96, 104, 120, 120, 48, 48, 48, 48, 88, 88, 120, 24, 120, 124, 84, 124, 16, 16, 104, 104, 48, 104, 104, 104, 104, 104, 104, 124, 88, 88, 120, 24, 24, 84, 84, 84, 84, 124, 84, 84, 84, 84, 126, 112, 48, 60, 52, 60, 68, 68, 116, 84, 116, 96, 96, 120, 104, 120, 120, 24, 120, 24, 120, 92, 84, 116, 84, 92, 120, 88, 120, 56, 88};
    /**
     * Ten glyphs of five rows each, for codes 48 to 57 in order.
     */
    public static final short[] digitBitmaps = new short[]{240, 176, 176, 176, 240, 48, 48, 48, 48, 48, 240, 48, 240, 192, 240, 240, 48, 112, 48, 240, 176, 176, 240, 48, 48, 240, 192, 240, 48, 240, 240, 192, 240, 208, 240, 240, 48, 48, 48, 48, 240, 176, 240, 176, 240, 240, 176, 240, 48, 240};
    /**
     * Five rows per glyph, with glyphs starting at offsets 0, 5, 10, 15 and 20.
     */
    public static final short[] symbolBitmaps = new short[]{16, 16, 16, 0, 16, 0, 16, 0, 16, 0, 0, 0, 0, 0, 16, 0, 0, 0, 16, 32, 0, 0, 24, 0, 0};

    /**
     * Screen positions of the six three-digit counters on the army bar.
     */
    private static final short[] panelXs = {58, 83, 83, 58, 109, 109};
    private static final short[] panelYs = {145, 155, 145, 155, 145, 155};
    /**
     * Screen positions of the three two-digit counters (counters 6 to 8) on the army bar.
     */
    private static final short[] iconXs = {30, 17, 17};
    private static final short[] iconYs = {152, 155, 145};

    /**
     * Ids returned by audio.loadSound; they stay -1 until loadSounds runs.
     */
    public static byte songMenuId = -1, sndWinId = -1, sndLoseId = -1, sndBoomId = -1;
    public static byte sndRangedId = -1, sndFrontShotId = -1, sndTwinShotId = -1, sndSelectId = -1;
    public static byte sndBuildId = -1, sndNukeId = -1;

    /**
     * Help text paged by drawHelpPage: a tab anywhere in a line centres that line in white, and
     * each newline ends a line.
     */
    private static final String HELP_TEXT = "\n\t\u0407\u00ae\u00ac\u00ae\u0439\u043c: \n\u00a4\u00ab\u043f \u0407\u00ae\u040e\u0490\u00a4\u043b \u00ad\u0490\u00ae\u040e\u0435\u00ae\u00a4\u0401\u00ac\u00ae \u0433\u00ad\u0401\u0437\u0432\u00ae\u00a6\u0401\u0432\u043c \u045e\u0431\u0490 \u045e\u0430\u00a0\u00a6\u0490\u0431\u0404\u0401\u0490 \u00ae\u040e\u043a\u0490\u0404\u0432\u043b. \u045e\u00ad\u00a0\u0437\u00a0\u00ab\u0490  \u0401\u0408\u0430\u043b \u045e\u00a0\u00ac \u00a4\u00a0\u0490\u0432\u0431\u043f \u00ae\u00a4\u00ad\u00a0 \u040e\u00a0\u00a7\u00a0, \u0408\u00a4\u0490 \u00ac\u00ae\u00a6\u00ad\u00ae \u0404\u00ae\u00ad\u0431\u0432\u0430\u0433\u0401\u0430\u00ae\u045e\u00a0\u0432\u043c \u0430\u00ae\u040e\u00ae\u0432\u00ae\u045e \u0401\u00a7 \u00ad\u0490\u0431\u0404\u00ae\u00ab\u043c\u0404\u0401\u0435 \u0437\u00a0\u0431\u0432\u0490\u00a9: \u0438\u00a0\u0431\u0431\u0401, \u045e\u00ae\u00ae\u0430\u0433\u00a6\u0490\u00ad\u0401\u0490, \u043d\u00ab\u0490\u0404\u0432\u0430\u00ae\u00ad\u0401\u0404\u00a0. \u0407\u00ae\u0431\u00ab\u0490 \u045e\u043b\u0407\u0433\u0431\u0404\u00a0 \u0430\u00ae\u040e\u00ae\u0432\u00a0, \u0490\u0408\u00ae \u00ac\u00ae\u00a6\u00ad\u00ae \u00a7\u00a0\u0407\u0430\u00ae\u0408\u0430\u00a0\u00ac\u00ac\u0401\u0430\u00ae\u045e\u00a0\u0432\u043c \u00ad\u00a0 \u045e\u043b\u0407\u00ae\u00ab\u00ad\u0490\u00ad\u0401\u0490 \u00ad\u0490\u0431\u0404\u00ae\u00ab\u043c\u0404\u0401\u0435 \u045e\u0401\u00a4\u00ae\u045e \u00a7\u00a0\u00a4\u00a0\u0437: \u0433\u00ad\u0401\u0437\u0432\u00ae\u00a6\u0490\u00ad\u0401\u0490 \u045e\u0430\u00a0\u00a6\u0490\u0431\u0404\u0401\u0435 \u0430\u00ae\u040e\u00ae\u0432\u00ae\u045e, \u00a7\u00a0\u0435\u045e\u00a0\u0432 \u00a7\u00a0\u045e\u00ae\u00a4\u00ae\u045e, \u00a7\u00a0\u0435\u045e\u00a0\u0432 \u040e\u00a0\u00a7, \u0433\u00ad\u0401\u0437\u0432\u00ae\u00a6\u0490\u00ad\u0401\u0490 \u045e\u0430\u00a0\u00a6\u0490\u0431\u0404\u0401\u0435 \u00a7\u00a0\u045e\u00ae\u00a4\u00ae\u045e, \u0433\u00ad\u0401\u0437\u0432\u00ae\u00a6\u0490\u00ad\u0401\u0490 \u045e\u0430\u00a0\u00a6\u0490\u0431\u0404\u0401\u0435 \u040e\u00a0\u00a7, \u00ae\u0435\u0430\u00a0\u00ad\u00a0 \u00ae\u040e\u043a\u0490\u0404\u0432\u00a0. \u0437\u0490\u00ac \u040e\u00ae\u00ab\u043c\u0438\u0490 \u0433 \u045e\u00a0\u0431 \u00a7\u00a0\u045e\u00ae\u00a4\u00ae\u045e, \u0432\u0490\u00ac \u040e\u00ae\u00ab\u043c\u0438\u0490 \u0430\u00ae\u040e\u00ae\u0432\u00ae\u045e \u045e\u043b \u0431\u00ac\u00ae\u00a6\u0490\u0432\u0490 \u0431\u00ae\u00a7\u00a4\u00a0\u0432\u043c, \u0401 \u0432\u0490\u00ac \u0431\u00a0\u00ac\u043b\u00ac \u045e\u043b \u040e\u00ae\u00ab\u043c\u0438\u0490 \u0433\u045e\u0490\u00ab\u0401\u0437\u0401\u0432\u0490 \u0431\u045e\u00ae\u0401 \u0438\u00a0\u00ad\u0431\u043b \u00ad\u00a0 \u0407\u00ae\u040e\u0490\u00a4\u0433.\n\t \u0433\u0407\u0430\u00a0\u045e\u00ab\u0490\u00ad\u0401\u0490:\n2-\u045e\u045e\u0490\u0430\u0435;\n8-\u045e\u00ad\u0401\u00a7;\n4-\u045e\u00ab\u0490\u045e\u00ae;\n6-\u045e\u0407\u0430\u00a0\u045e\u00ae;\n5-\u00ae\u0408\u00ae\u00ad\u043c \u0401\u00ab\u0401 \u045e\u043b\u040e\u00ae\u0430;\n3-\u045e\u043b\u00a7\u00ae\u045e \u00ac\u0490\u00ad\u043e;";

    /**
     * Armies 1 and 2 must exist before resetWorld runs, because it resets them. The screen size is
     * fixed here, an offscreen image of that size is made when the canvas is not double buffered,
     * and canPaint is set last so that paint ignores any earlier call.
     */
    public Game() {
        armies[0] = null;
        armies[2] = new AiPlayer();
        armies[1] = new AiPlayer();
        rng = new Random(System.currentTimeMillis());
        audio = new SoundPlayer();
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        resetWorld();
        screenWidth = 0x84;
        screenHeight = 0xb0;
        setFullScreenMode(true);
        doubleBuffered = false;
        doubleBuffered = isDoubleBuffered();
        if (!doubleBuffered) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = backBuffer.getGraphics();
        }
        paintPending = true;
        canPaint = true;
    }

    /**
     * Runs a collection whenever Main reports 8192 bytes of free memory or less; most frame loops
     * call it at the start of each frame.
     */
    public static final void collectIfLowMemory() {
        if (Main.getFreeMemory() <= 8192L) {
            Main.collectGarbage();
        }
    }

    /**
     * Fills the 256-entry table for the standard reflected CRC-32 polynomial, one entry per byte
     * value, shifting it through eight bit steps; crcTable must already be allocated, which
     * loadWad does.
     */
    public final void initCrcTable() {
        int n = 0;
        while (n < 256) {
            long c = n;
            int k = 0;
            while (k < 8) {
                if ((c & 1L) == 1L)
                    c = 0xedb88320L ^ (c >> 1);
                else
                    c >>= 1;
                k++;
            }
            crcTable[n] = c;
            n++;
        }
        crcReady = true;
    }

    /**
     * Folds len bytes starting at data[off] into a running CRC with one table lookup per byte,
     * building the table on first use.
     */
    public final long crcUpdate(long crc, byte[] data, int off, int len) {
        long result = crc & 0xffffffffL;
        if (!crcReady)
            initCrcTable();
        int i = 0;
        while (i < len) {
            // Indexes the table with the low byte of the CRC xor the next byte, then xors in the
            // CRC shifted down eight bits; the mask keeps the long within 32 bits.
            result = (crcTable[(int)((result ^ (0xff & data[off + i])) & 0xffL)] ^ (result >> 8)) & 0xffffffffL;
            i++;
        }
        return result;
    }

    /**
     * Standard CRC-32: starts from all ones and inverts the result, as PNG chunk checksums
     * require.
     */
    public final long crc32(byte[] data, int off, int len) {
        return crcUpdate(4294967295L, data, off, len) ^ 4294967295L;
    }

    /**
     * Writes the low 32 bits of value big-endian at buf[off..off+3]; for example 0x30C gives the
     * bytes 00 00 03 0C.
     */
    public final void putIntBE(byte[] buf, int off, long value) {
        buf[off + 3] = (byte)(0xff & value);
        long v1 = value >> 8;
        buf[off + 2] = (byte)(0xff & v1);
        long v2 = v1 >> 8;
        buf[off + 1] = (byte)(0xff & v2);
        buf[off] = (byte)(0xff & (v2 >> 8));
    }

    /**
     * Swaps the two bytes of a short, turning a little-endian value read by readShort into its
     * real value: the bytes 34 12 read as 0x3412 and become 0x1234.
     */
    public static final short swapBytes(short v) {
        return (short)(((v & 0xff) << 8) | ((v >> 8) & 0xff));
    }

    /**
     * Calls read until len bytes have arrived at buf[off] or the stream ends, since a single read
     * may return fewer bytes than asked for.
     */
    public static final void readFully(DataInputStream stream, byte[] buf, int off, int len) throws Exception {
        int total = 0;
        int read;
        do {
            read = stream.read(buf, off + total, len - total);
            total += read;
        } while (read != -1 && total < len);
    }

    /**
     * Reads the shared palette record: a little-endian length, then that many bytes into the
     * buffer at 41, and stores the CRC of bytes 37 to 808 at 809. It runs once, before the first
     * readImage, so every rebuilt image reuses this data. Read errors are ignored.
     */
    public final void readPalette(byte[] buf, DataInputStream stream) throws Exception {
        try {
            readFully(stream, buf, 41, swapBytes(stream.readShort()));
            putIntBE(buf, 809, crc32(buf, 37, 772));
        } catch (Exception e) { }
    }

    // Rebuilds one PNG around the stored image data and decodes it
    public final Image readImage(int index, byte[] buf, DataInputStream stream) throws Exception {
        int length = 0;
        try {
            // The record length counts the four header bytes that follow as well as the image
            // data.
            short chunkLen = swapBytes(stream.readShort());
            // Only the low byte of the width and height fields is set, so each image can be at
            // most 255 pixels on a side.
            buf[19] = stream.readByte();
            buf[23] = stream.readByte();
            spriteOffsetX[index] = stream.readByte();
            spriteOffsetY[index] = stream.readByte();
            short dataLen = (short)(chunkLen - 4);
            // The header chunk's CRC covers bytes 12 to 28, its type plus thirteen data bytes, and
            // is written at 29.
            putIntBE(buf, 29, crc32(buf, 12, 17));
            // Data chunk: the length goes at writePos, the type is already at writePos+4, the data
            // starts at writePos+8, and the CRC follows the data.
            putIntBE(buf, writePos, dataLen);
            readFully(stream, buf, writePos + 8, dataLen);
            // Example: 300 data bytes fill 834 to 1133, the CRC goes at 1134 and the end chunk at
            // 1138, giving a 1150-byte PNG; a 2000-byte buffer therefore fits at most 1150 data
            // bytes.
            length = writePos + dataLen + 8;
            putIntBE(buf, length, crc32(buf, writePos + 4, dataLen + 4));
            length += 4;
            System.arraycopy(pngIend, 0, buf, length, pngIend.length);
        } catch (Exception e) { }
        return Image.createImage(buf, 0, length + pngIend.length);
    }

    /**
     * Registers each MIDI resource with the audio player and keeps the returned id as a byte; the
     * ids are later passed to audio.queueSlot.
     */
    private final void loadSounds() {
        songMenuId = (byte)audio.loadSound(null, "/arg/Res/s_1.mid", 5, -1);
        sndWinId = (byte)audio.loadSound(null, "/arg/Res/s_3.mid", 5, 1);
        sndLoseId = (byte)audio.loadSound(null, "/arg/Res/s_2.mid", 5, 1);
        sndBoomId = (byte)audio.loadSound(null, "/arg/Res/boom.mid", 4, 1);
        sndRangedId = (byte)audio.loadSound(null, "/arg/Res/r_shoot.mid", 3, 1);
        sndFrontShotId = (byte)audio.loadSound(null, "/arg/Res/p_shoot.mid", 3, 1);
        sndTwinShotId = (byte)audio.loadSound(null, "/arg/Res/g_shoot.mid", 2, 1);
        sndSelectId = (byte)audio.loadSound(null, "/arg/Res/part_choose.mid", 5, 1);
        sndBuildId = (byte)audio.loadSound(null, "/arg/Res/mech_create.mid", 5, 1);
        sndNukeId = (byte)audio.loadSound(null, "/arg/Res/nuke_boom.mid", 5, 1);
    }

    /**
     * Loads the full-screen picture drawn behind the map and the minimap; if it fails, bgImage
     * stays null.
     */
    public final void loadLevelImage() {
        try {
            bgImage = Image.createImage("/arg/Res/p132x176.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a PNG skeleton once in a 2000-byte buffer, then turns each wad record into an Image
     * by filling in only the parts that change. Layout: signature at 0, header chunk at 8 to 32,
     * palette chunk at 33 to 812, the pngTrns chunk at 813 to 825, and image data from 826 on.
     * After decoding, it maps sprites into the tile, overlay and frame tables. Any error stops
     * loading silently, and the method always returns 0.
     */
    public final int loadWad() throws Exception {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/arg/Res/wad"));
        byte[] buf = new byte[2000];
        crcTable = new long[256];
        crcReady = false;
        writePos = 0;
        System.arraycopy(pngSignature, 0, buf, writePos, pngSignature.length);
        writePos = 8;
        System.arraycopy(pngIhdr, 0, buf, writePos, pngIhdr.length);
        // Bit depth 8 and colour type 3 (indexed colour) go in the header chunk, the same for
        // every image.
        buf[24] = 8;
        buf[25] = 3;
        writePos = 33;
        System.arraycopy(pngPlte, 0, buf, writePos, pngPlte.length);
        writePos = 813;
        System.arraycopy(pngTrns, 0, buf, writePos, pngTrns.length);
        writePos = 826;
        // Only the chunk type is written now; readImage writes the length in front of it for each
        // image.
        System.arraycopy(pngIdat, 0, buf, writePos + 4, pngIdat.length);

        try {
            // The first word is the record count: one palette record followed by recordCount-1
            // image records. The bar is drawn after each image and once more after the stream is
            // closed.
            short recordCount = swapBytes(stream.readShort());
            int total = recordCount + 1;
            needsRepaint = true;
            setLoadProgress(0, total);
            short imageCount = (short)(recordCount - 1);
            sprites = new Image[imageCount];
            spriteOffsetX = new byte[imageCount];
            spriteOffsetY = new byte[imageCount];
            readPalette(buf, stream);
            short idx = 0;
            while (idx < imageCount) {
                sprites[idx] = readImage(idx, buf, stream);
                setLoadProgress(idx, total);
                idx++;
            }
            stream.close();
            setLoadProgress(idx + 1, total);

            // The CRC table is needed only while images are rebuilt, so it is freed here before
            // the lookup tables are made.
            crcTable = null;
            Runtime.getRuntime().gc();

            // These tables hold entries of sprites rather than copies, and the indices are fixed
            // by the order of records in the wad.
            tileImages = new Image[15];
            overlayImages = new Image[5];
            overlayOffsetX = new byte[5];
            overlayOffsetY = new byte[5];
            tileImages[0] = sprites[1];
            tileImages[1] = sprites[5];
            tileImages[2] = sprites[7];
            tileImages[3] = sprites[9];
            tileImages[4] = sprites[6];
            tileImages[5] = sprites[8];
            tileImages[6] = sprites[11];
            tileImages[7] = sprites[12];
            tileImages[8] = sprites[13];
            tileImages[9] = sprites[14];
            tileImages[10] = sprites[15];
            tileImages[11] = sprites[18];
            tileImages[12] = sprites[17];
            tileImages[13] = sprites[19];
            tileImages[14] = sprites[16];
            overlayImages[0] = sprites[10];
            overlayImages[1] = sprites[20];
            overlayImages[2] = sprites[21];
            overlayImages[3] = sprites[25];
            overlayImages[4] = sprites[23];
            overlayOffsetX[0] = spriteOffsetX[10];
            overlayOffsetX[1] = spriteOffsetX[20];
            overlayOffsetX[2] = spriteOffsetX[21];
            overlayOffsetX[3] = spriteOffsetX[25];
            overlayOffsetX[4] = spriteOffsetX[23];
            overlayOffsetY[0] = spriteOffsetY[10];
            overlayOffsetY[1] = spriteOffsetY[20];
            overlayOffsetY[2] = spriteOffsetY[21];
            overlayOffsetY[3] = spriteOffsetY[25];
            overlayOffsetY[4] = spriteOffsetY[23];
            // Each row lists four sprite indices; rows 0, 6 and 7 repeat one index four times.
            frameTable = new byte[8][4];
            frameTable[0][0] = 32;
            frameTable[0][1] = 32;
            frameTable[0][2] = 32;
            frameTable[0][3] = 32;
            frameTable[1][0] = 30;
            frameTable[1][1] = 31;
            frameTable[1][2] = 30;
            frameTable[1][3] = 31;
            frameTable[2][0] = 28;
            frameTable[2][1] = 29;
            frameTable[2][2] = 28;
            frameTable[2][3] = 29;
            frameTable[3][0] = 34;
            frameTable[3][1] = 37;
            frameTable[3][2] = 36;
            frameTable[3][3] = 35;
            frameTable[4][0] = 38;
            frameTable[4][1] = 40;
            frameTable[4][2] = 39;
            frameTable[4][3] = 41;
            frameTable[5][0] = 43;
            frameTable[5][1] = 42;
            frameTable[5][2] = 43;
            frameTable[5][3] = 42;
            frameTable[6][0] = 24;
            frameTable[6][1] = 24;
            frameTable[6][2] = 24;
            frameTable[6][3] = 24;
            frameTable[7][0] = 33;
            frameTable[7][1] = 33;
            frameTable[7][2] = 33;
            frameTable[7][3] = 33;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Clears every held-key flag, so a key still held from the previous screen has no effect until
     * it is pressed again; the loops call it after reading their input each frame.
     */
    public final void resetKeys() {
        moveLeft = moveRight = moveUp = moveDown = actionPressed = menuPressed = false;
        lastKey = -666;
    }

    /**
     * Number keys are matched by their character codes ('1' to '8', except '7'); any other key
     * goes through getGameAction. Each direction clears its opposite so that only one of a pair is
     * set, '1' clears every flag, and '3' sets menuPressed alone.
     */
    public final void keyPressed(int key) {
        lastKey = key;
        switch (key) {
            case KEY_NUM1:
                menuPressed = false;
                actionPressed = false;
                moveDown = false;
                moveUp = false;
                moveRight = false;
                moveLeft = false;
                return;
            case KEY_NUM2:
                moveUp = true;
                moveDown = false;
                menuPressed = false;
                return;
            case KEY_NUM3:
                menuPressed = true;
                actionPressed = false;
                moveDown = false;
                moveUp = false;
                moveRight = false;
                moveLeft = false;
                return;
            case KEY_NUM4:
                moveLeft = true;
                moveRight = false;
                menuPressed = false;
                return;
            case KEY_NUM5:
                actionPressed = true;
                menuPressed = false;
                return;
            case KEY_NUM6:
                moveLeft = false;
                moveRight = true;
                menuPressed = false;
                return;
            case KEY_NUM8:
                moveDown = true;
                moveUp = false;
                menuPressed = false;
                return;
            default:
                try {
                    // getGameAction may throw for a code the device does not map; the raw code is
                    // then kept.
                    key = getGameAction(key);
                } catch (Exception e) {
                }

                // lastKey holds the game action from here on, which is why the menu loops test
                // both the game actions and the number key codes.
                lastKey = key;
                switch (key) {
                    case UP:
                        moveUp = true;
                        moveDown = false;
                        return;
                    case LEFT:
                        moveLeft = true;
                        moveRight = false;
                        menuPressed = false;
                        return;
                    case RIGHT:
                        moveLeft = false;
                        moveRight = true;
                        menuPressed = false;
                        return;
                    case DOWN:
                        moveDown = true;
                        moveUp = false;
                        menuPressed = false;
                        return;
                    case FIRE:
                        actionPressed = true;
                        menuPressed = false;
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Clears the flag of the released key, with other keys mapped through getGameAction as in
     * keyPressed; releasing '1' clears nothing, and lastKey is left alone.
     */
    public final void keyReleased(int key) {
        switch (key) {
            case KEY_NUM2:
                moveUp = false;
                return;
            case KEY_NUM3:
                menuPressed = false;
                return;
            case KEY_NUM4:
                moveLeft = false;
                return;
            case KEY_NUM5:
                actionPressed = false;
                return;
            case KEY_NUM6:
                moveRight = false;
                return;
            case KEY_NUM8:
                moveDown = false;
                return;
            default:
                try {
                    key = getGameAction(key);
                } catch (Exception e) {
                }

                switch (key) {
                    case UP:
                        moveUp = false;
                        return;
                    case LEFT:
                        moveLeft = false;
                        return;
                    case RIGHT:
                        moveRight = false;
                        return;
                    case DOWN:
                        moveDown = false;
                        return;
                    case FIRE:
                        actionPressed = false;
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Sets the colour and remembers it, so that helpers which draw in black first can switch back.
     */
    public static final void setColor(int r, int g, int b) {
        colorR = (short)r;
        colorG = (short)g;
        colorB = (short)b;
        activeGraphics.setColor(r, g, b);
    }

    /**
     * Size 0 gives a 6 by 5 cell drawn with 1-pixel dots; size 1 gives a 12 by 10 cell that draws
     * the same 6 by 5 bitmap with 2-pixel dots. Any other size leaves the settings as they are.
     */
    public static final void setFontSize(int size) {
        switch (size) {
            case 0:
                cellW = 6;
                cellH = 5;
                glyphCols = cellW;
                glyphRows = cellH;
                pixelSize = 1;
                return;
            case 1:
                cellW = 12;
                cellH = 10;
                glyphCols = (byte)(cellW >> 1);
                glyphRows = (byte)(cellH >> 1);
                pixelSize = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Finds the bitmap table and first row for a character code, then fills one dot for each set
     * bit, reading bit 0x80 of each row as the leftmost dot and shifting left for each column.
     * Codes with no entry, such as space, draw nothing, not even the background. Unless
     * transparent is set, the cell is filled black first.
     */
    private static final void drawGlyph(int code, int x, int y, boolean transparent) {
        short offset = 0;
        short[] table = glyphBitmaps;
        switch (code) {
            case 33:
                table = symbolBitmaps;
                break;
            case 44:
                table = symbolBitmaps;
                offset = 15;
                break;
            case 45:
                table = symbolBitmaps;
                offset = 20;
                break;
            case 46:
                table = symbolBitmaps;
                offset = 10;
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                table = digitBitmaps;
                // Digit glyphs are stored one after another, so '7' starts at row 35.
                offset = (short)((code - 48) * glyphRows);
                break;
            case 58:
                table = symbolBitmaps;
                offset = 5;
                break;
            case 160:
                offset = 0;
                break;
            case 164:
                offset = 20;
                break;
            case 166:
                offset = 35;
                break;
            case 167:
                offset = 40;
                break;
            case 169:
                offset = 50;
                break;
            case 171:
                offset = 60;
                break;
            case 172:
                offset = 65;
                break;
            case 173:
                offset = 70;
                break;
            case 174:
                offset = 75;
                break;
            case 1025:
                offset = 45;
                break;
            case 1028:
                offset = 55;
                break;
            case 1031:
                offset = 80;
                break;
            case 1032:
                offset = 15;
                break;
            case 1038:
                offset = 5;
                break;
            case 1072:
                offset = 85;
                break;
            case 1073:
                offset = 90;
                break;
            case 1074:
                offset = 95;
                break;
            case 1075:
                offset = 100;
                break;
            case 1076:
                offset = 105;
                break;
            case 1077:
                offset = 110;
                break;
            case 1078:
                offset = 115;
                break;
            case 1079:
                offset = 120;
                break;
            case 1080:
                offset = 125;
                break;
            case 1081:
                offset = 130;
                break;
            case 1082:
                offset = 135;
                break;
            case 1083:
                offset = 140;
                break;
            case 1084:
                offset = 145;
                break;
            case 1085:
                offset = 150;
                break;
            case 1086:
                offset = 155;
                break;
            case 1087:
                offset = 160;
                break;
            case 1118:
                offset = 10;
                break;
            case 1168:
                offset = 25;
                break;
            default:
                return;
        }
        if (!transparent) {
            activeGraphics.setColor(0, 0, 0);
            activeGraphics.fillRect(x, y, cellW, cellH);
        }

        activeGraphics.setColor(colorR, colorG, colorB);

        // Each pass uses one row short. x then steps back by cellW to the cell's left edge, which
        // equals glyphCols times pixelSize in both font sizes.
        byte row = 0;
        while (row < glyphRows) {
            short bits = table[offset];
            byte col = 0;
            while (col < glyphCols) {
                if ((bits & 0x80) == 128)
                    activeGraphics.fillRect(x, y, pixelSize, pixelSize);
                col++;
                x += pixelSize;
                bits = (short)(bits << 1);
            }
            row++;
            y += pixelSize;
            offset++;
            x -= cellW;
        }
    }

    /**
     * Draws each character in its own cell and advances a full cell width, so a string of n
     * characters spans n*cellW pixels, which the centring code elsewhere relies on.
     */
    public static final void drawText(String text, int x, int y, boolean transparent) {
        byte i = 0;
        while (i < text.length()) {
            drawGlyph(text.charAt(i), x, y, transparent);
            i++;
            x += cellW;
        }
    }

    /**
     * Adds leading zeros until the number has digits characters, up to six; longer numbers are
     * never cut. Example: (7, 3) gives 007 and (1234, 3) gives 1234.
     */
    public static final String padNumber(int value, int digits) {
        numberText = "";
        if (value < 100000 && digits >= 6)
            numberText = new StringBuffer().append(numberText).append("0").toString();
        if (value < 10000 && digits >= 5)
            numberText = new StringBuffer().append(numberText).append("0").toString();
        if (value < 1000 && digits >= 4)
            numberText = new StringBuffer().append(numberText).append("0").toString();
        if (value < 100 && digits >= 3)
            numberText = new StringBuffer().append(numberText).append("0").toString();
        if (value < 10 && digits >= 2)
            numberText = new StringBuffer().append(numberText).append("0").toString();
        numberText = new StringBuffer().append(numberText).append(value).toString();
        return numberText;
    }

    /**
     * Digits are spaced cellW-1 apart, one pixel tighter than drawText.
     */
    public static final void drawNumber(int x, int y, int value, int digits, boolean transparent) {
        padNumber(value, digits);
        byte i = 0;
        while (i < numberText.length()) {
            drawGlyph(numberText.charAt(i), x, y, transparent);
            i++;
            x += cellW - 1;
        }
    }

    public static final void drawRect(int x, int y, int w, int h) {
        activeGraphics.drawRect(x, y, w, h);
    }

    public static final void drawPlain(String text, int x, int y) {
        activeGraphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a black copy 3 pixels down and to the right, then the text in the remembered colour.
     */
    public static final void drawShadowed(String text, int x, int y) {
        activeGraphics.setColor(0, 0, 0);
        activeGraphics.drawString(text, x + 3, y + 3, Graphics.LEFT | Graphics.TOP);
        activeGraphics.setColor(colorR, colorG, colorB);
        activeGraphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Four black copies, each shifted one pixel in one direction, form a one-pixel outline around
     * the text.
     */
    public static final void drawOutlined(String text, int x, int y) {
        activeGraphics.setColor(0, 0, 0);
        activeGraphics.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        activeGraphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        activeGraphics.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        activeGraphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        activeGraphics.setColor(colorR, colorG, colorB);
        activeGraphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The clip is cached so that paint can restore it at the start of the next frame.
     */
    public static final void setClip(int x, int y, int w, int h) {
        clipX = (short)x;
        clipY = (short)y;
        clipW = (short)w;
        clipH = (short)h;
        activeGraphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Forces a full redraw once the canvas is shown again.
     */
    public final void showNotify() {
        needsRepaint = true;
    }

    public final void hideNotify() {
    }

    /**
     * The background frame is drawn only on a full redraw. The map is redrawn every time inside
     * its own clip, shifted by the current shake, and the army bar only when it or the frame has
     * changed.
     */
    private final void drawScene() {
        if (needsRepaint) {
            setClip(0, 0, screenWidth, screenHeight);
            activeGraphics.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        drawMap(camX + shakeX, camY + shakeY);
        if (hudDirty || needsRepaint)
            drawArmyBar();
        needsRepaint = false;
    }

    /**
     * Dispatches on screenState into activeGraphics, then, without device double buffering, copies
     * the finished backBuffer to the real Graphics. Any exception during drawing is swallowed,
     * leaving the previous picture on screen.
     */
    private synchronized void render(Graphics graphics) {
        try {
            if (paintPending) {
                paintPending = false;
                switch (screenState) {
                    case 1:
                        drawScene();
                        break;
                    case 2:
                        activeGraphics.setColor(0, 0, 0);
                        activeGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (splashImage != null) {
                            // The image is centred with (size - image size) >> 1, since >> binds
                            // more loosely than -.
                            activeGraphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    case 3:
                        drawTitle();
                        break;
                    case 4:
                        drawLoading();
                        break;
                    case 5:
                        drawBuildScreen();
                        break;
                    case 6:
                        drawSelectMenu();
                        break;
                    case 7:
                        // States 7 and 8 draw only on a full redraw, which their loop requests
                        // once, so later frames leave the picture unchanged.
                        if (needsRepaint) {
                            drawScene();
                            setClip(0, 0, screenWidth, screenHeight);
                            setColor(255, 255, 255);
                            // Centres the message over the 128-pixel map area; with the small
                            // font, y = (128 - 5) >> 1 = 61.
                            drawText(messageText, screenWidth - messageText.length() * cellW >> 1, 128 - cellH >> 1, false);
                            needsRepaint = false;
                        }
                        break;
                    case 8:
                        if (needsRepaint) {
                            drawScene();
                            setColor(255, 255, 255);
                            setClip(6, 6, 120, 120);
                            drawText(titleText, screenWidth - titleText.length() * cellW >> 1, 58, false);
                            setColor(255, 255, 0);
                            drawText(mapName, screenWidth - mapName.length() * cellW >> 1, 78, false);
                            needsRepaint = false;
                        }
                        break;
                    case 9:
                        drawMinimap();
                        if (hudDirty || needsRepaint) {
                            drawArmyBar();
                        }
                        needsRepaint = false;
                        break;
                    case 10:
                        drawHelpPage();
                        break;
                    default:
                        break;
                }
                if (!doubleBuffered) {
                    graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Chooses the target Graphics, restores the cached clip and draws. Afterwards screenState is
     * set to -1, so a paint the system starts on its own draws nothing until a loop sets a state
     * again.
     */
    public final void paint(Graphics graphics) {
        if (!canPaint)
            return;
        activeGraphics = (doubleBuffered ? graphics : offscreenGraphics);
        activeGraphics.setClip(clipX, clipY, clipW, clipH);
        render(graphics);
        screenState = -1;
        activeGraphics = null;
        paintPending = true;
    }

    /**
     * The text and footer are drawn only on a full redraw; the bar outline and fill are drawn on
     * every call. The fill is 60 * loadDone / loadTotal pixels wide, for example 14 for 10 of 41.
     */
    private final void drawLoading() {
        int y = screenHeight - smallFont.getHeight() >> 1;
        int x = screenWidth - smallFont.stringWidth(loadingText) >> 1;
        setClip(0, 0, screenWidth, screenHeight);
        if (needsRepaint) {
            setColor(0, 0, 0);
            activeGraphics.fillRect(0, 0, screenWidth, screenHeight);
            setColor(255, 255, 255);
            drawPlain(loadingText, x, y);
        }
        setColor(255, 255, 255);
        int barY = y + smallFont.getHeight();
        int barX = screenWidth - 60 >> 1;
        drawRect(barX - 1, barY - 1, 61, 11);
        int barFill = 60 * loadDone / loadTotal;
        setColor(255, 0, 0);
        activeGraphics.fillRect(barX, barY, barFill, 10);
        int urlY = screenHeight - smallFont.getHeight();
        int urlX = screenWidth - smallFont.stringWidth(footerText) >> 1;
        if (needsRepaint) {
            setColor(255, 255, 255);
            drawPlain(footerText, urlX, urlY);
            needsRepaint = false;
        }
    }

    /**
     * repaint followed by serviceRepaints finishes the paint before this returns, so the bar
     * updates even though the loading thread never yields.
     */
    private final void setLoadProgress(int done, int total) {
        screenState = 4;
        loadDone = done;
        loadTotal = total;
        repaint();
        serviceRepaints();
    }

    /**
     * Sets values that depend on the fixed screen size: panelY = (176 - 128) >> 1 = 24, cursor
     * limits of 10 to 122, camera offsets of 25 and 76, and panSpeed as the starting step of 2 in
     * 16.16.
     */
    private final void initGame() {
        clipY = 0;
        clipX = 0;
        clipW = screenWidth;
        clipH = screenHeight;
        menuItems[1] = soundOn ? soundOnLabel : soundOffLabel;
        panelX = 2;
        panelY = (short)(screenHeight - 128 >> 1);
        // Each call adds the prefix again, and run calls initGame only once.
        credits = new StringBuffer().append("\u00a9").append(credits).toString();
        cursorUnit = -1;
        minCursorX = 10;
        minCursorY = 10;
        maxCursorY = (short)(minCursorY + 120 - 8);
        maxCursorX = (short)(minCursorX + 120 - 8);
        camOffsetX = unshearX(64, 64);
        camOffsetY = unshearY(64, 64);
        cursorStep = 2;
        panSpeed = cursorStep << 16;
        cursorX = (short)(maxCursorX >> 1);
        cursorY = 60;
        setFontSize(0);
    }

    /**
     * Shear used by drawMap: shearX is x + y/2 and shearY is y - x/2, so (40, 20) gives 50 and
     * 0.
     */
    public static final int shearX(int x, int y) {
        return x + (y >> 1);
    }

    public static final int shearY(int x, int y) {
        return y - (x >> 1);
    }

    /**
     * Maps a point by (4x - 2y)/5 and (4y + 2x)/5; (64, 64) gives 25 and 76, the camera offsets.
     */
    public static final int unshearX(int x, int y) {
        return ((x << 2) - (y << 1)) / 5;
    }

    public static final int unshearY(int x, int y) {
        return ((y << 2) + (x << 1)) / 5;
    }

    /**
     * Pixel offset of tile (x, y): 16 per column plus 8 per row across, and 16 per row minus 8 per
     * column down.
     */
    public static final int isoOffsetX(int x, int y) {
        return (x << 4) + (y << 3);
    }

    public static final int isoOffsetY(int x, int y) {
        return (y << 4) - (x << 3);
    }

    /**
     * Maps back to tiles with (2x - y)/40 and (2y + x)/40; drawMap applies it to the view corners
     * to bound the tiles it draws. Integer division truncates toward zero, so small negative
     * results become 0.
     */
    public static final int screenToTileX(int x, int y) {
        return ((x << 1) - y) / 40;
    }

    public static final int screenToTileY(int x, int y) {
        return ((y << 1) + x) / 40;
    }

    /**
     * On a full redraw, covers the screen with 16-pixel brick tiles, then draws the top picture
     * and the outlined credit line. The menu items are redrawn every frame so that the highlight
     * can move.
     */
    private final void drawTitle() {
        setClip(0, 0, screenWidth, screenHeight);
        if (needsRepaint) {
            // Enough tiles to cover the screen, rounding a partial tile up: 9 columns and 11 rows
            // for 132 by 176.
            short tilesX = (short)(screenWidth >> 4);
            short tilesY = (short)(screenHeight >> 4);
            if ((screenWidth & 0xf) != 0)
                tilesX++;
            if ((screenHeight & 0xf) != 0)
                tilesY++;
            int row = 0;
            while (row < tilesY) {
                int col = 0;
                while (col < tilesX) {
                    activeGraphics.drawImage(brickTile, col << 4, row << 4, Graphics.LEFT | Graphics.TOP);
                    col++;
                }
                row++;
            }
            activeGraphics.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, 0, Graphics.LEFT | Graphics.TOP);
            setColor(240, 240, 240);
            drawOutlined(credits, screenWidth - smallFont.stringWidth(credits) >> 1, screenHeight - smallFont.getHeight());
            needsRepaint = false;
        }
        // Centres the whole item list vertically: (176 - 4 * item height) >> 1.
        int baseY = screenHeight - largeFont.getHeight() * menuItems.length >> 1;
        int i = 0;
        while (i < menuItems.length) {
            if (i == menuIndex) {
                setColor(255, 255, 0);
            } else {
                setColor(128, 128, 128);
            }
            drawOutlined(menuItems[i], screenWidth - largeFont.stringWidth(menuItems[i]) >> 1, baseY);
            i++;
            baseY += largeFont.getHeight();
        }
    }

    /**
     * Draws the visible part of the isometric map into the 120 by 120 view at (6, 6). It shears
     * the camera into screen space and bounds the tile rows and columns by mapping the view
     * corners back to tiles. It then walks rows from firstRow down and, within a row, columns from
     * maxCol down to minCol, moving (-16, +8) per column and (+8, +16) per row so nearer tiles are
     * drawn over farther ones.
     */
    private final void drawMap(int x, int y) {
        boolean clipped = false;
        setClip(6, 6, 120, 120);

        // The first row comes straight from y/16, while the column range and the last row come
        // from the view corners.
        short firstRow = (short)(y >> 4);
        short sx = (short)shearX(x, y);
        short sy = (short)shearY(x, y);
        // isoX and isoY become the screen position of tile (0, 0), shifted by 4 pixels.
        isoX = (short)(-sx + 4);
        isoY = (short)(-sy - 4);
        short bottom = (short)(sy + 128);
        short right = (short)(sx + 128);
        short minCol = (short)screenToTileX(sx, bottom);
        short maxCol = (short)screenToTileX(right, sy);
        short lastRow = (short)screenToTileY(right, bottom);
        // If any bound had to be clamped to the map, part of the view lies outside it, so the view
        // is cleared to black first to hide last frame's picture there.
        if (firstRow < 0) {
            firstRow = 0;
            clipped = true;
        }
        if (lastRow >= mapRows) {
            lastRow = (short)(mapRows - 1);
            clipped = true;
        }
        if (minCol < 0) {
            minCol = 0;
            clipped = true;
        }
        if (maxCol >= mapCols) {
            maxCol = (short)(mapCols - 1);
            clipped = true;
        }

        if (clipped) {
            activeGraphics.setColor(0, 0, 0);
            activeGraphics.fillRect(6, 6, 120, 120);
        }

        isoX += 2;
        isoY += 2;
        short firstIsoX = isoX;
        short firstIsoY = isoY;
        // Moves to tile (maxCol, firstRow), where each row's walk begins.
        isoX += (maxCol << 4) + (firstRow << 3);
        isoY += -(maxCol << 3) + (firstRow << 4);
        short rowStartX = isoX;
        short rowStartY = isoY;

        // ground tiles and tall overlays
        short ty = firstRow;
        while (ty <= lastRow) {
            short colX = isoX;
            short colY = isoY;
            short tx = maxCol;
            while (tx >= minCol) {
                // Masked to 0..255, so the overlay kind in the top bits comes out as 0..7.
                short type = (short)(0xff & tileTypes[tx][ty]);
                activeGraphics.drawImage(tileImages[type & 0x1f], colX, colY, Graphics.LEFT | Graphics.TOP);
                short overlay;
                // Overlay kinds 2 and above are drawn here with the ground; kind 1 waits for the
                // second pass so it is ordered together with the units.
                if ((overlay = (short)(type >> 5)) > 1) {
                    short overlayIndex = (short)(overlay - 1);
                    activeGraphics.drawImage(overlayImages[overlayIndex], colX + overlayOffsetX[overlayIndex], colY + overlayOffsetY[overlayIndex], Graphics.LEFT | Graphics.TOP);
                }
                tx--;
                colX -= 16;
                colY += 8;
            }
            ty++;
            isoX += 8;
            isoY += 16;
        }

        // first overlay kind and units
        isoX = rowStartX;
        isoY = rowStartY;
        short ty2 = firstRow;
        while (ty2 <= lastRow) {
            short colX = isoX;
            short colY = isoY;
            short tx2 = maxCol;
            while (tx2 >= minCol) {
                short overlay;
                // This byte is not masked, so a byte with its top bit set shifts to a negative
                // value and is skipped; only kind 1 matches.
                if ((overlay = (short)(tileTypes[tx2][ty2] >> 5)) == 1) {
                    short overlayIndex = (short)(overlay - 1);
                    activeGraphics.drawImage(overlayImages[overlayIndex], colX + overlayOffsetX[overlayIndex], colY + overlayOffsetY[overlayIndex], Graphics.LEFT | Graphics.TOP);
                }
                // Units receive the origin saved before the walk, not the running tile position.
                if (tileUnits[tx2][ty2] != -1)
                    units[tileUnits[tx2][ty2]].draw(firstIsoX, firstIsoY);
                tx2--;
                colX -= 16;
                colY += 8;
            }
            ty2++;
            isoX += 8;
            isoY += 16;
        }
        // The cursor sprite is drawn last, over everything else in the view.
        if (cursorSprite != -1)
            activeGraphics.drawImage(sprites[cursorSprite], cursorX + spriteOffsetX[cursorSprite], cursorY + spriteOffsetY[cursorSprite], Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Takes the first free id from unitStart up to unitEnd and stores the unit in both tables;
     * returns -1 when all 32 slots are in use.
     */
    public final short addUnit(Tank unit) {
        for (short i = unitStart; i < unitEnd; i++) {
            if (units[i] == null) {
                units[i] = unit;
                tickedUnits[i] = unit;
                return i;
            }
        }
        return -1;
    }

    /**
     * Calls update() once per frame on every unit in tickedUnits, skipping empty slots.
     */
    public final void tickUnits() {
        int i = 0;
        while (i < unitEnd) {
            if (tickedUnits[i] != null) {
                tickedUnits[i].update();
            }
            i++;
        }
        tickCount++;
    }

    /**
     * Hits a 12 by 12 tile square from (x-6, y-6) to (x+5, y+5), skipping tiles off the map. Each
     * unit in it gets takeDamage(owner, -1); an empty tile with an overlay becomes -91, which
     * drawMap reads as ground image 5 with overlay kind 5. It then starts a screen shake.
     */
    public static final void damageArea(int x, int y, int damage) {
        int dy = -6;
        int ty = y - 6;
        while (dy < 6) {
            int dx = -6;
            int tx = x - 6;
            while (dx < 6) {
                if (tx >= 0 && tx < mapCols && ty >= 0 && ty < mapRows) {
                    if (tileUnits[tx][ty] != -1) {
                        units[tileUnits[tx][ty]].takeDamage(damage, -1);
                    } else if ((tileTypes[tx][ty] & 0xe0) != 0) {
                        tileTypes[tx][ty] = -91;
                    }
                }
                dx++;
                tx++;
            }
            dy++;
            ty++;
        }
        // 3 << 16. updateShake uses it up in 23 ticks: an amplitude of 2 for eight ticks, 1 for
        // eight, then 0.
        shakeTimer = 196608;
    }

    /**
     * Opens the store without creating it; a missing store throws and counts as false, as does a
     * store with no records.
     */
    private boolean recordStoreExists() {
        boolean exists = false;
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
            if (store.getNumRecords() > 0)
                exists = true;
            store.closeRecordStore();
        } catch (Exception e) { }
        return exists;
    }

    /**
     * Writes the session into one record: camera, cursor, map index, the map name padded to 20
     * bytes, a side byte and six counters per army, the map size, the tile bytes row by row, the
     * level 1 map units, and the tanks. The new record replaces record 1 when the store already
     * has one. Any exception is printed and returns false.
     */
    private boolean saveGame() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(camX);
            out.writeInt(camY);
            out.writeShort(cursorX);
            out.writeShort(cursorY);
            out.writeByte(mapIndex);
            // The name is written as its first length() bytes and padded with zeros to 20, the
            // fixed size that readMapHeader skips.
            out.write(mapName.getBytes(), 0, mapName.length());
            short k = (short)mapName.length();
            while (k < 20) {
                out.writeByte(0);
                k++;
            }
            // Written as 0 for the player's side and 1 otherwise; readMapHeader adds one and
            // treats 1 as the player's side, so the value survives a save and load.
            out.writeByte(playerSide == 1 ? 0 : 1);
            k = 0;
            while (k < 6) {
                out.writeShort(armies[1].counters[k]);
                k++;
            }
            out.writeByte(playerSide == 2 ? 0 : 1);
            k = 0;
            while (k < 6) {
                out.writeShort(armies[2].counters[k]);
                k++;
            }
            out.writeShort(mapCols);
            out.writeShort(mapRows);
            short y = 0;
            while (y < mapRows) {
                short x = 0;
                while (x < mapCols) {
                    out.writeByte(tileTypes[x][y]);
                    x++;
                }
                y++;
            }
            short liveCount = 0;
            short i = 0;
            while (i < unitStart) {
                if (units[i] != null && units[i].getState() == 1)
                    liveCount++;
                i++;
            }
            // loadGame's readMapHeader reads unitStart back, so the saved ids keep their places;
            // then comes the count of map units whose getState() is 1.
            out.writeShort(unitStart);
            out.writeShort(liveCount);
            short mapUnitId = 0;
            while (mapUnitId < unitStart) {
                if (units[mapUnitId] != null && units[mapUnitId].getState() == 1) {
                    out.writeShort(units[mapUnitId].getGridX());
                    out.writeShort(units[mapUnitId].getGridY());
                    out.writeShort(units[mapUnitId].getHealth());
                    out.writeByte(units[mapUnitId].getKind());
                    // Kinds 0 to 3 store a copies byte and the unit id; other kinds store a copies
                    // byte, getUid, the side and two known flags. loadGame reads fields at
                    // these same byte positions.
                    switch (units[mapUnitId].getKind()) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            out.writeByte(((Enemy)units[mapUnitId]).copies);
                            out.writeShort(mapUnitId);
                            break;
                        default:
                            out.writeByte(((Tower)units[mapUnitId]).copies);
                            out.writeInt(units[mapUnitId].getUid());
                            out.writeByte(units[mapUnitId].getSide());
                            out.writeBoolean(units[mapUnitId].getKnownFlag(1));
                            out.writeBoolean(units[mapUnitId].getKnownFlag(2));
                            break;
                    }
                }
                mapUnitId++;
            }
            short tankCount = 0;
            short builtId = unitStart;
            while (builtId < unitEnd) {
                if (units[builtId] != null && units[builtId].getState() == 1)
                    tankCount++;
                builtId++;
            }
            out.writeShort(tankCount);
            short tankId = unitStart;
            while (tankId < unitEnd) {
                // Only kind 12 units are written, each as five weapon bytes, getPixelX, getPixelY,
                // health, count, side, direction, two known flags, command and targetUid.
                if (units[tankId] != null && units[tankId].getKind() == 12 && units[tankId].getState() == 1) {
                    short w = 0;
                    while (w < 5) {
                        out.writeByte(((Tank)units[tankId]).weaponAt((byte)w));
                        w++;
                    }
                    out.writeShort(units[tankId].getPixelX());
                    out.writeShort(units[tankId].getPixelY());
                    out.writeShort(units[tankId].getHealth());
                    out.writeInt(units[tankId].getUid());
                    out.writeByte(units[tankId].getSide());
                    out.writeByte(((Tank)units[tankId]).getDirection());
                    out.writeBoolean(units[tankId].getKnownFlag(1));
                    out.writeBoolean(units[tankId].getKnownFlag(2));
                    out.writeByte(((Tank)units[tankId]).command);
                    out.writeInt(((Tank)units[tankId]).targetUid);
                }
                tankId++;
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            out.close();
            return true;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Er=").append(e.getMessage()).toString());
            try {
                store.closeRecordStore();
            } catch (Exception closed) { }
            return false;
        }
    }

    /**
     * Lists the kind 5 map units in baseIds, then calls spreadGroupId(x, y, id) for every unit of
     * kinds 5 to 11 found on the tile grid.
     */
    private final void buildUnitIndex() {
        baseIds = new short[baseCount];
        short n = 0;
        for (short i = 0; i < unitStart; i++) {
            if (tickedUnits[i] != null && tickedUnits[i].getKind() == 5) {
                baseIds[n] = i;
                n++;
            }
        }

        for (short y = 0; y < mapRows; y++) {
            for (short x = 0; x < mapCols; x++) {
                short id;
                if ((id = tileUnits[x][y]) != -1) {
                    switch (units[id].getKind()) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            units[id].spreadGroupId(x, y, id);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True when some kind 12 unit of the given side has a targetUid equal to unit.getUid();
     * updateArmies uses this to avoid calling queueTarget twice for the same target.
     */
    private final boolean isTargetedByTankOf(Board target, byte side) {
        for (short i = 0; i < unitEnd; i++) {
            if (units[i] != null && units[i].getKind() == 12 && units[i].getSide() == side && ((Tank)units[i]).targetUid == target.getUid())
                return true;
        }
        return false;
    }

    /**
     * For each unit of kinds 5 to 11 and each side that does not own it, calls
     * armies[side].queueTarget when isKnownBy(side) is true and isTargetedByTankOf finds no tank
     * already on it; kind 12 units get act(). Side 2 is tried before side 1.
     */
    private final void updateArmies() {
        byte[] sides = new byte[]{2, 1};
        for (short i = 0; i < unitEnd; i++) {
            if (units[i] != null) {
                switch (units[i].getKind()) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        for (short s = 0; s < sides.length; s++) {
                            byte side = sides[s];
                            if (units[i].getSide() != side && units[i].isKnownBy(side) && !isTargetedByTankOf(units[i], side)) {
                                armies[side].queueTarget(i, units[i].getUid());
                            }
                        }
                        break;
                    case 12:
                        ((Tank)units[i]).act();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Mirror of saveGame: clears the world, rebuilds the map and armies through readMapHeader,
     * recreates map units as Enemy or Tower objects and tanks as Tank objects at the ids found in
     * their data, then rebuilds the index and the army assignments. It also returns true when the
     * store has no record; any read error returns false.
     */
    private boolean loadGame() {
        resetWorld();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, false);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                camX = in.readInt();
                camY = in.readInt();
                cursorX = in.readShort();
                cursorY = in.readShort();
                mapIndex = in.readByte();
                readMapHeader(in);
                // readMapHeader took unitStart from the word after the tiles; the map units saved
                // follow their count.
                short liveCount = in.readShort();
                for (short i = 0; i < liveCount; i++) {
                    short x = in.readShort();
                    short y = in.readShort();
                    short health = in.readShort();
                    byte kind = in.readByte();
                    byte copies = in.readByte();
                    switch (kind) {
                        case 0:
                        case 1:
                        case 2:
                        case 3: {
                            short slot = in.readShort();
                            units[slot] = new Enemy();
                            ((Enemy)units[slot]).restore(x, y, kind, copies, slot, health);
                            break;
                        }
                        default: {
                            int uid = in.readInt();
                            byte owner = in.readByte();
                            boolean known1 = in.readBoolean();
                            boolean known2 = in.readBoolean();
                            // The unit's slot id is the low 16 bits of its stored uid.
                            short id = (short)(uid & 0xffff);
                            units[id] = new Tower();
                            ((Tower)units[id]).restore(x, y, kind, copies, owner, id, uid, health, known1, known2);
                            break;
                        }
                    }
                }
                short tankCount = in.readShort();
                short tankIndex = 0;
                while (tankIndex < tankCount) {
                    Tank tank = new Tank();
                    short w = 0;
                    while (w < 5) {
                        short weapon = in.readByte();
                        if (weapon != -1)
                            tank.equip(weapon);
                        w++;
                    }
                    short x = in.readShort();
                    short y = in.readShort();
                    short health = in.readShort();
                    int uid = in.readInt();
                    byte side = in.readByte();
                    byte direction = in.readByte();
                    boolean known1 = in.readBoolean();
                    boolean known2 = in.readBoolean();
                    byte command = in.readByte();
                    int targetUid = in.readInt();
                    short id = (short)(uid & 0xffff);
                    units[id] = tank;
                    tickedUnits[id] = tank;
                    ((Tank)units[id]).restore(x, y, direction, side, uid, command, known1, known2, id, health, targetUid);
                    // Each restored tank is counted again by its army, the same way a build in
                    // runBuildScreen is.
                    armies[side].addTank();
                    tankIndex++;
                }
                in.close();
                buildUnitIndex();
                updateArmies();
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closed) { }
            return false;
        }
    }

    /**
     * Reads the layout shared by map resources and saved games: a 20-byte name area, two army
     * blocks each holding a mode byte and six stock shorts, the map width and height, one byte per
     * tile row by row, and the unit count. From these it sizes every map table and the minimap
     * view, starts both armies, and leaves units and tickedUnits empty with 32 spare slots. An
     * exception stops reading silently, leaving later fields as they were.
     */
    private final void readMapHeader(DataInputStream in) {
        byte[] header = new byte[20];
        short[] stockA = new short[6];
        short[] stockB = new short[6];
        try {
            in.read(header, 0, 20);
            playerSide = 0;
            // A stored 0 becomes mode 1, which marks the player's army; if neither block holds 0,
            // playerSide stays 0.
            byte modeA = (byte)(in.readByte() + 1);
            for (short s = 0; s < 6; s++) {
                stockA[s] = in.readShort();
            }
            byte modeB = (byte)(in.readByte() + 1);
            for (short s = 0; s < 6; s++) {
                stockB[s] = in.readShort();
            }
            if (modeA == 1)
                playerSide = 1;
            if (modeB == 1)
                playerSide = 2;
            mapCols = in.readShort();
            mapRows = in.readShort();
            mapPixelW = mapCols << 4;
            mapPixelH = mapRows << 4;
            // The camera limits keep the view over the map; for example 64 columns give mapPixelW
            // 1024 and maxCamX 964.
            maxCamX = mapPixelW - 60;
            maxCamY = mapPixelH - 120;
            // The minimap shows at most 60 by 60 tiles at 2 pixels each. A smaller map is centred:
            // 40 columns give viewOffX = (120 - 80) >> 1 = 20.
            viewCols = 60;
            viewRows = 60;
            if (viewCols <= mapCols) {
                viewOffX = 0;
            } else {
                viewCols = (short)mapCols;
                viewOffX = (short)(120 - (viewCols << 1) >> 1);
            }
            if (viewRows <= mapRows) {
                viewOffY = 0;
            } else {
                viewRows = (short)mapRows;
                viewOffY = (short)(120 - (viewRows << 1) >> 1);
            }
            tileTypes = new byte[mapCols][mapRows];
            tileUnits = new short[mapCols][mapRows];
            // The armies receive the map size in blocks of 16 tiles.
            armies[2].start(2, modeB, mapCols >> 4, mapRows >> 4, stockB);
            armies[1].start(1, modeA, mapCols >> 4, mapRows >> 4, stockA);
            short y = 0;
            while (y < mapRows) {
                short x = 0;
                while (x < mapCols) {
                    tileTypes[x][y] = in.readByte();
                    tileUnits[x][y] = -1;
                    x++;
                }
                y++;
            }
            Runtime.getRuntime().gc();

            unitStart = in.readShort();
            // Leaves 32 slots after the map units for units built during play.
            unitEnd = (short)(unitStart + 32);
            units = new Board[unitEnd];
            tickedUnits = new Board[unitEnd];
            createTank();
            productionCount = 0;
            baseCount = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Loads a map resource: the header through readMapHeader, then three bytes per map unit,
     * namely x, y and a packed byte whose top three bits give the copies and low five bits a type
     * code. Returns false on any exception, including a missing resource.
     */
    public final boolean loadMap(String path) {
        resetWorld();
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            readMapHeader(in);
            short i = 0;
            while (i < unitStart) {
                short x = (short)(0xff & in.readByte());
                short y = (short)(0xff & in.readByte());
                int kind;
                byte packed;
                byte copies = (byte)(((packed = in.readByte()) & 0xe0) >> 5);
                int owner = 0;
                // Codes 0 to 3 make an Enemy with the code as its kind. Codes 4 to 24 come in
                // groups of three that make a Tower of kind 5 to 11 (19 to 21 give 11 and 22 to 24
                // give 10), with the owner as the position within the group. Example: packed byte
                // 0x47 means 2 copies and code 7, so kind 6 with owner 0.
                switch (kind = packed & 0x1f) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        owner = 0;
                        units[i] = new Enemy();
                        break;
                    case 4:
                    case 5:
                    case 6:
                        owner = kind - 4;
                        kind = 5;
                        units[i] = new Tower();
                        break;
                    case 7:
                    case 8:
                    case 9:
                        owner = kind - 7;
                        kind = 6;
                        units[i] = new Tower();
                        break;
                    case 10:
                    case 11:
                    case 12:
                        owner = kind - 10;
                        kind = 7;
                        units[i] = new Tower();
                        break;
                    case 13:
                    case 14:
                    case 15:
                        owner = kind - 13;
                        kind = 8;
                        units[i] = new Tower();
                        break;
                    case 16:
                    case 17:
                    case 18:
                        owner = kind - 16;
                        kind = 9;
                        units[i] = new Tower();
                        break;
                    case 19:
                    case 20:
                    case 21:
                        owner = kind - 19;
                        kind = 11;
                        units[i] = new Tower();
                        break;
                    case 22:
                    case 23:
                    case 24:
                        owner = kind - 22;
                        kind = 10;
                        units[i] = new Tower();
                        break;
                    default:
                        break;
                }
                // A code above 24 leaves units[i] null, so this call throws and loadMap returns
                // false.
                units[i].init(x, y, kind, copies, owner, i);
                i++;
            }
            in.close();
            buildUnitIndex();
            short found = -1;
            // The camera starts on the last listed kind 5 unit owned by the player, or at (0, 0)
            // when there is none.
            if (playerSide != 0) {
                short s = 0;
                while (s < baseCount) {
                    short id = baseIds[s];
                    if (units[id].getSide() == playerSide)
                        found = id;
                    s++;
                }
            }
            if (found != -1) {
                // Puts the unit at the view centre, then clamps the camera the same way runLevel
                // does.
                camX = units[found].getPixelX() - camOffsetX;
                camY = units[found].getPixelY() - camOffsetY;
                if (camX < 0)
                    camX = 0;
                if (camX >= maxCamX)
                    camX = maxCamX;
                if (camY < -24)
                    camY = -24;
                if (camY >= maxCamY)
                    camY = maxCamY;
            } else {
                camX = 0;
                camY = 0;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows a two-step loading bar around loading the title images; a failure leaves them null.
     */
    private final void loadMenuImages() {
        needsRepaint = true;
        try {
            setLoadProgress(0, 2);
            brickTile = Image.createImage("/arg/Res/brick.png");
            titleImage = Image.createImage("/arg/Res/m128x128.png");
            setLoadProgress(1, 2);
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the title images and collects before a level, making room for the level background.
     */
    private final void unloadMenuImages() {
        titleImage = null;
        brickTile = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Frees the level background before the title images are loaded again.
     */
    private final void unloadLevelImage() {
        bgImage = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Up and down move the highlight, wrapping at both ends, and fire, '3' or '5' returns the
     * highlighted index. lastKey is read and then cleared each frame, so each press moves exactly
     * one step.
     */
    public final int runMainMenu() {
        int result = 0;
        resetKeys();
        needsRepaint = true;
        do {
            frameStart = System.currentTimeMillis();
            switch (lastKey) {
                case UP:
                case KEY_NUM2:
                    menuIndex--;
                    if (menuIndex < 0)
                        menuIndex = menuItems.length - 1;
                    break;
                case DOWN:
                case KEY_NUM8:
                    menuIndex++;
                    if (menuIndex >= menuItems.length)
                        menuIndex = 0;
                    break;
                case FIRE:
                case KEY_NUM3:
                case KEY_NUM5:
                    result = 1;
                    break;
                default:
                    break;
            }
            resetKeys();
            collectIfLowMemory();
            screenState = 3;
            repaint();
            serviceRepaints();
            if (soundOn)
                audio.updatePlayback();
            // Sleeps for what is left of the frame; a frame that ran long does not sleep at all.
            sleepMillis = frameMillis - (System.currentTimeMillis() - frameStart);
            if (sleepMillis > 0L)
                Main.sleep(sleepMillis);
        } while (result == 0);
        return menuIndex;
    }

    /**
     * Draws the building screen's grid of 2 columns by 5 rows at a 30-pixel pitch: eight 28-pixel
     * part cells (k 0 to 7) and two 28 by 8 buttons (k 8 and 9). Pictures and costs are drawn only
     * on a full redraw and stock numbers when their pool changed. Borders are drawn on a full
     * redraw, in bright green for the selected cell, and in dark green for the cell selected last
     * frame, which erases its old highlight.
     */
    private final void drawPartGrid() {
        byte cell = 0;
        boolean highlighted = false;
        int y = panelY + 1;
        short i = 0;
        while (i < 5) {
            int x = panelX + 68;
            short j = 0;
            while (j < 2) {
                switch (cell) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (needsRepaint) {
                            setClip(x + 1, y + 1, 27, 27);
                            // Centres the sprite in the cell with x + ((28 - width) >> 1).
                            activeGraphics.drawImage(sprites[frameTable[cell][0]], x + (28 - sprites[frameTable[cell][0]].getWidth() >> 1), y + (28 - sprites[frameTable[cell][0]].getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                            setClip(0, 0, screenWidth, screenHeight);
                            setColor(255, 255, 255);
                            drawNumber(x + 17, y + 2, Tank.weaponCosts[cell], 2, false);
                        }
                        if (needsRepaint || stockChanged[AiPlayer.poolOfWeapon[cell]]) {
                            setColor(0, 255, 255);
                            // Cells share stock pools through AiPlayer.poolOfWeapon, so one pool
                            // change redraws every cell that uses that pool.
                            drawNumber(x + 12, y + 22, stock[AiPlayer.poolOfWeapon[cell]], 3, false);
                        }
                        setColor(0, 128, 0);
                        if (cell == selectedSlot) {
                            setColor(128, 255, 0);
                            highlighted = true;
                        } else if (cell == previousSlot) {
                            highlighted = true;
                        }
                        if (!needsRepaint && !highlighted) {
                            break;
                        }
                        drawRect(x, y, 28, 28);
                        highlighted = false;
                        break;
                    case 8:
                    case 9: {
                        short button = (short)(cell - 8);
                        setColor(0, 128, 0);
                        if (cell == selectedSlot) {
                            setColor(128, 255, 0);
                            highlighted = true;
                        } else if (cell == previousSlot) {
                            highlighted = true;
                        }
                        if (!needsRepaint && !highlighted) {
                            break;
                        }
                        drawRect(x, y, 28, 8);
                        // Centres the label within a 30-pixel span.
                        drawText(slotLabels[button], x + (30 - cellW * slotLabels[button].length() >> 1), y + 2, true);
                        highlighted = false;
                        break;
                    }
                    default:
                        break;
                }
                j++;
                x += 30;
                cell++;
            }
            i++;
            y += 30;
        }
        // overlapping copy clears every flag
        stockChanged[0] = false;
        System.arraycopy(stockChanged, 0, stockChanged, 1, stock.length - 1);
    }

    /**
     * The labels are drawn on a full redraw; the five values of the tank being built are redrawn
     * when panelDirty is set, and skipped while there is no tank.
     */
    private final void drawInfoPanel() {
        int x = panelX + 3;
        int y = panelY + 91;
        if (needsRepaint) {
            setColor(0, 128, 0);
            drawRect(x - 2, y, 65, 38);
            setColor(0, 255, 0);
            drawText("\u045e\u0490\u0431:", x, y + 2, false);
            drawText("\u040e\u0430\u00ae\u00ad\u043f:", x, y + 10, false);
            drawText("\u00ac\u00ae\u0439\u043c:", x, y + 18, false);
            drawText("\u0431\u0404\u00ae\u0430.:", x, y + 24, false);
            drawText("\u0436\u0490\u00ad\u00a0:", x, y + 32, false);
        }
        if ((needsRepaint || panelDirty) && draftTank != null) {
            setColor(0, 255, 255);
            x += 46;
            drawNumber(x, y + 2, draftTank.getWeightFrom(0), 3, false);
            drawNumber(x, y + 10, draftTank.getTotalHealth(), 3, false);
            drawNumber(x, y + 18, draftTank.getTotalDamage(), 3, false);
            // A negative chassisType shows 0 instead of indexing costTable.
            if (draftTank.chassisType >= 0) {
                drawNumber(x, y + 24, costTable[draftTank.chassisType], 3, false);
            } else {
                drawNumber(x, y + 24, 0, 3, false);
            }
            drawNumber(x, y + 32, draftTank.getTotalCost(), 3, false);
            panelDirty = false;
        }
    }

    /**
     * Screen state 5, used by runBuildScreen: tiles an 8 by 11 grid of sprite 56 every frame as the
     * preview background, lets the tank draw itself at (5, 5), frames it, and draws both panels.
     */
    private final void drawBuildScreen() {
        setClip(0, 0, screenWidth, screenHeight);
        if (needsRepaint) {
            setColor(0, 0, 0);
            activeGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        int y = panelY + 1;
        short i = 0;
        while (i < 11) {
            int x = panelX + 1;
            short j = 0;
            while (j < 8) {
                activeGraphics.drawImage(sprites[56], x, y, Graphics.LEFT | Graphics.TOP);
                j++;
                x += 8;
            }
            i++;
            y += 8;
        }
        if (draftTank != null) {
            if (draftTank.hasSpecial()) {
                setColor(0, 255, 0);
                drawText("\u0401\u0401", panelX + 4, panelY + 4, true);
            }
            draftTank.draw(5, 5);
        }
        setColor(0, 128, 0);

        drawRect(panelX + 1, panelY + 1, 65, 88);
        drawRect(panelX + 2, panelY + 2, 63, 86);
        drawPartGrid();
        drawInfoPanel();
        needsRepaint = false;
    }

    /**
     * A build needs nonzero values from getWeightFrom(0) and getWeightFrom(1).
     */
    private boolean canBuild(Tank tank) {
        if (tank.getWeightFrom(0) != 0 && tank.getWeightFrom(1) != 0)
            return true;
        return false;
    }

    /**
     * Places the tank in pixels just below the base: x = gridX*16 + 8 and y = (gridY+2)*16 + 14,
     * so 10 and 5 give 168 and 126. The free-tile test takes 16.16 values, and init
     * runs only once a free id is found; returns false if the spot is taken or every id is in use.
     */
    public final boolean trySpawn(short baseId, Tank tank, short startCommand) {
        int x = (units[baseId].getGridX() << 4) + 8;
        int y = (units[baseId].getGridY() + 2 << 4) + 14;
        short id;
        if (tank.isTileFree(x << 16, y << 16)
                && (id = addUnit(tank)) >= 0) {
            units[id].init(x, y, 3, units[baseId].getSide(), startCommand, id);
            return true;
        }
        return false;
    }

    /**
     * Factory for a new Tank.
     */
    public static final Tank createTank() {
        return new Tank();
    }

    /**
     * Clears the 120-pixel box and draws a 2 by 2 dot for each occupied tile in the window: red
     * for kind 12 units of side 2, blue for other kind 12 units, grey for everything else. Tiles
     * without units stay black.
     */
    public final void drawMinimap() {
        if (needsRepaint) {
            setClip(0, 0, screenWidth, screenHeight);
            activeGraphics.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        activeGraphics.setColor(0, 0, 0);
        short rowX = (short)(viewOffX + 6);
        short rowY = (short)(viewOffY + 6);
        setClip(6, 6, 120, 120);
        activeGraphics.fillRect(6, 6, 120, 120);

        int row = 0;
        while (row < viewRows) {
            short x = rowX;
            int col = 0;
            while (col < viewCols) {
                short unit;
                if ((unit = tileUnits[viewTileX + col][viewTileY + row]) != -1 && units[unit] != null) {
                    if (units[unit].getKind() == 12) {
                        if (units[unit].getSide() == 2) {
                            activeGraphics.setColor(255, 0, 0);
                        } else {
                            activeGraphics.setColor(0, 0, 255);
                        }
                    } else {
                        activeGraphics.setColor(192, 192, 192);
                    }
                    activeGraphics.fillRect(x, rowY, 2, 2);
                }
                col++;
                x += 2;
            }
            row++;
            rowY += 2;
        }
    }

    /**
     * Minimap overview. The window starts centred on the tile at the view centre, moves 4 tiles
     * per frame with the direction keys and stays inside the map. It ends when the exit menu is
     * confirmed or either army's counters clear, and the game keeps ticking meanwhile.
     */
    public final void runOverview() {
        int done = 0;
        // The tile at the view centre, (camX + 25) / 16, minus half the window.
        viewTileX = (short)((camX + camOffsetX >> 4) - (viewCols >> 1));
        viewTileY = (short)((camY + camOffsetY >> 4) - (viewRows >> 1));
        if (viewTileX < 0)
            viewTileX = 0;
        if (viewTileY < 0)
            viewTileY = 0;
        // When the window is as large as the map, this clamps it to 0.
        if (viewTileX + viewCols >= mapCols)
            viewTileX = (short)(mapCols - viewCols);
        if (viewTileY + viewRows >= mapRows)
            viewTileY = (short)(mapRows - viewRows);
        resetKeys();
        do {
            collectIfLowMemory();
            frameStart = System.currentTimeMillis();
            if (moveLeft) {
                viewTileX -= 4;
                if (viewTileX < 0)
                    viewTileX = 0;
            } else if (moveRight) {
                viewTileX += 4;
                if (viewTileX + viewCols >= mapCols)
                    viewTileX = (short)(mapCols - viewCols);
            }
            if (moveUp) {
                viewTileY -= 4;
                if (viewTileY < 0)
                    viewTileY = 0;
            } else if (moveDown) {
                viewTileY += 4;
                if (viewTileY + viewRows >= mapRows)
                    viewTileY = (short)(mapRows - viewRows);
            }
            if (menuPressed && runSelectMenu("\u045e\u043b\u040e\u00ae\u0430:", confirmItems) == 1)
                done = 1;
            screenState = 9;
            repaint();
            serviceRepaints();
            updateShake();
            tickUnits();
            armies[2].onTick();
            armies[1].onTick();
            if (soundOn)
                audio.updatePlayback();
            if (armies[2].areCountersClear() || armies[1].areCountersClear())
                done = 1;
            sleepMillis = frameMillis - (System.currentTimeMillis() - frameStart);
            if (sleepMillis > 0L)
                Main.sleep(sleepMillis);
        } while (done == 0);
    }

    /**
     * Building screen for a kind 5 unit owned by the player; it returns at once for any other
     * side. Each frame it paints, moves the cursor, applies fire to the cell under it, turns the
     * preview and ticks the game. It ends after a build, on the button in slot 9, or when the
     * target's slot becomes null.
     */
    private final void runBuildScreen(short baseId) {
        int done = 0;
        if (playerSide != units[baseId].getSide())
            return;
        System.arraycopy(armies[playerSide].counters, 0, stock, 0, stock.length);
        stockChanged[0] = true;
        System.arraycopy(stockChanged, 0, stockChanged, 1, stock.length - 1);
        // Preview position in 16.16: 2.0 across and 64.0 down.
        int previewX = 0x20000;
        int previewY = 0x400000;
        selectedSlot = 0;
        previousSlot = 0;
        previewHeading = 0;
        draftTank = createTank();
        resetKeys();
        needsRepaint = true;
        do {
            collectIfLowMemory();
            frameStart = System.currentTimeMillis();
            screenState = 5;
            repaint();
            serviceRepaints();
            // Remembers this frame's cursor before moving it, so the next paint can clear that
            // highlight.
            previousSlot = selectedSlot;
            // Cells sit two per row: left and right move by 1, up and down by 2, and the limits
            // keep the cursor within 0 to 9. Left from the start of a row moves to the end of the
            // row above.
            if ((lastKey == KEY_NUM4 || lastKey == LEFT) && selectedSlot > 0)
                selectedSlot--;
            if ((lastKey == KEY_NUM2 || lastKey == UP) && selectedSlot > 1)
                selectedSlot -= 2;
            if ((lastKey == KEY_NUM6 || lastKey == RIGHT) && selectedSlot <= 8)
                selectedSlot++;
            if ((lastKey == KEY_NUM8 || lastKey == DOWN) && selectedSlot <= 7)
                selectedSlot += 2;
            if (lastKey == KEY_NUM5 || lastKey == FIRE) {
                switch (selectedSlot) {
                    case 8:
                        // A build needs getTankCount below 16, parts that pass canBuild, and a
                        // free spot; only then is the cost applied and the tank released from the
                        // panel.
                        if (armies[playerSide].getTankCount() < 16 && canBuild(draftTank) && trySpawn(baseId, draftTank, (short)6)) {
                            armies[playerSide].applyCost(draftTank);
                            armies[playerSide].addTank();
                            draftTank = null;
                            if (soundOn)
                                audio.queueSlot(sndBuildId);
                            done = 1;
                        }
                        break;
                    case 9:
                        done = 1;
                        break;
                    default: {
                        // oldWeapon and oldCost describe the part already fitted where the new one
                        // would go, and the check counts its refund. Example with one shared pool:
                        // pool 10, fitted part worth 5, new part costing 12; 10 + 5 >= 12, so the
                        // part is fitted and the pool becomes 15 - 12 = 3.
                        short oldWeapon = (short)draftTank.getWeaponAt(Tank.slotForWeapon[selectedSlot]);
                        short oldCost = (short)draftTank.getCostAt(Tank.slotForWeapon[selectedSlot]);
                        if (stock[AiPlayer.poolOfWeapon[selectedSlot]] + oldCost >= Tank.weaponCosts[selectedSlot] && draftTank.equip(selectedSlot)) {
                            if (oldWeapon != -1) {
                                stock[AiPlayer.poolOfWeapon[oldWeapon]] += oldCost;
                                stockChanged[AiPlayer.poolOfWeapon[oldWeapon]] = true;
                            }
                            stock[AiPlayer.poolOfWeapon[selectedSlot]] -= draftTank.getCostAt(Tank.slotForWeapon[selectedSlot]);
                            stockChanged[AiPlayer.poolOfWeapon[selectedSlot]] = true;
                            panelDirty = true;
                            if (soundOn)
                                audio.queueSlot(sndSelectId);
                        }
                        break;
                    }
                }
            }
            resetKeys();
            if (draftTank != null) {
                draftTank.setPositionAndHeading(previewX, previewY, previewHeading);
                draftTank.markDirty();
            }
            // The heading advances 1/8 per frame and wraps after 3.875, so the preview turns in 32
            // steps.
            previewHeading += 8192;
            if (previewHeading >> 16 > 3)
                previewHeading = 0;
            tickUnits();
            armies[2].onTick();
            armies[1].onTick();
            if (soundOn)
                audio.updatePlayback();
            // A null base slot closes the screen.
            if (units[baseId] == null)
                done = 1;
            sleepMillis = frameMillis - (System.currentTimeMillis() - frameStart);
            if (sleepMillis > 0L)
                Main.sleep(sleepMillis);
        } while (done == 0);
        draftTank = null;
        needsRepaint = true;
    }

    /**
     * Draws the player army's counters in the bar under the map: counters 0 to 5 as three digits
     * on a full redraw or when changed, and counters 6 to 8 as two digits on every call. Nothing
     * is drawn when playerSide is 0, but hudDirty is still cleared.
     */
    private final void drawArmyBar() {
        if (playerSide != 0) {
            boolean[] dirty = armies[playerSide].dirtyFlags;
            short[] counters = armies[playerSide].counters;
            setClip(5, 141, 120, 20);
            if (needsRepaint) {
                setColor(192, 192, 192);
                for (byte b = 0; b < 6; b++) {
                    drawNumber(panelXs[b], panelYs[b], counters[b], 3, false);
                    dirty[b] = false;
                }
                for (byte b = 6, pos = 0; b < 9; pos++, b++) {
                    drawNumber(iconXs[pos], iconYs[pos], counters[b], 2, false);
                    dirty[b] = false;
                }
            } else {
                setColor(192, 192, 192);
                for (byte b = 0; b < 6; b++) {
                    if (dirty[b]) {
                        drawNumber(panelXs[b], panelYs[b], counters[b], 3, false);
                        dirty[b] = false;
                    }
                }
                for (byte b = 6, pos = 0; b < 9; pos++, b++) {
                    drawNumber(iconXs[pos], iconYs[pos], counters[b], 2, false);
                    dirty[b] = false;
                }
            }
        }
        hudDirty = false;
    }

    /**
     * Draws the select menu for runSelectMenu: a background of sprite 56 tiles shifted up and left
     * by scrollPhase so it scrolls, a double frame, the title and the current option only. When
     * useSystemFont is set it uses the system font with shadows instead of the bitmap font.
     */
    private final void drawSelectMenu() {
        if (needsRepaint) {
            setClip(0, 0, screenWidth, screenHeight);
            setColor(0, 0, 0);
            activeGraphics.fillRect(0, 0, screenWidth, screenHeight);
            needsRepaint = false;
        }
        setClip(panelX, panelY + 16, 128, 96);
        setColor(0, 128, 0);
        // The extra row and column cover the 0 to 7 pixel shift; the clip hides whatever spills
        // over.
        int y = panelY - scrollPhase + 16;
        short row = 0;
        while (row < 13) {
            int x = panelX - scrollPhase;
            short col = 0;
            while (col < 17) {
                activeGraphics.drawImage(sprites[56], x, y, Graphics.LEFT | Graphics.TOP);
                col++;
                x += 8;
            }
            row++;
            y += 8;
        }
        drawRect(panelX, panelY + 16, 127, 95);
        drawRect(panelX + 1, panelY + 17, 125, 93);
        setColor(255, 255, 255);
        if (useSystemFont) {
            drawShadowed(menuTitle, screenWidth - smallFont.stringWidth(menuTitle) >> 1, panelY + 24);
            setColor(0, 255, 0);
            drawShadowed(menuOptions[menuCursor], screenWidth - smallFont.stringWidth(menuOptions[menuCursor]) >> 1, panelY + 64);
            return;
        }
        drawText(menuTitle, screenWidth - menuTitle.length() * cellW >> 1, panelY + 24, true);
        setColor(0, 255, 0);
        drawText(menuOptions[menuCursor], screenWidth - menuOptions[menuCursor].length() * cellW >> 1, panelY + 64, true);
    }

    /**
     * Opens with the first option selected.
     */
    private final int runSelectMenu(String title, String[] options) {
        return runSelectMenu(title, options, (byte)0);
    }

    /**
     * Modal menu loop: shows one option at a time, up and down wrap through the options, and fire,
     * '3' or '5' returns the index. Nothing cancels it, so callers treat one entry as the way out.
     * Units and armies are not ticked while it is open, and needsRepaint is set on return so the
     * caller's screen is redrawn in full.
     */
    private final int runSelectMenu(String title, String[] options, byte startCursor) {
        int done = 0;
        resetKeys();
        menuCursor = startCursor;
        scrollPhase = 0;
        menuOptions = options;
        menuTitle = title;
        needsRepaint = true;
        do {
            collectIfLowMemory();
            frameStart = System.currentTimeMillis();
            screenState = 6;
            repaint();
            serviceRepaints();
            switch (lastKey) {
                case UP:
                case KEY_NUM2:
                    if (menuCursor > 0) {
                        menuCursor--;
                    } else {
                        menuCursor = (byte)(options.length - 1);
                    }
                    break;
                case DOWN:
                case KEY_NUM8:
                    if (menuCursor < options.length - 1) {
                        menuCursor++;
                    } else {
                        menuCursor = 0;
                    }
                    break;
                case FIRE:
                case KEY_NUM3:
                case KEY_NUM5:
                    if (soundOn)
                        audio.queueSlot(sndSelectId);
                    done = 1;
                    break;
                default:
                    break;
            }
            resetKeys();
            if (soundOn)
                audio.updatePlayback();
            scrollPhase++;
            // scrollPhase wraps at 8, matching the 8-pixel background tiles.
            scrollPhase = (byte)(scrollPhase & 7);
            sleepMillis = frameMillis - (System.currentTimeMillis() - frameStart);
            if (sleepMillis > 0L)
                Main.sleep(sleepMillis);
        } while (done == 0);
        needsRepaint = true;
        return menuCursor;
    }

    /**
     * Direct control of one tank. Each frame the camera centres on it, a held direction calls
     * advanceToward with a 16.16 heading (left 0, up 1.0, right 2.0, down 3.0), and fire requests
     * a shot. The action menu can request a special or give another command, which ends direct
     * control. It also ends when either army's counters clear or the tank's slot becomes null.
     */
    private void runDirectControl(short tankId) {
        int done = 0;
        cursorSprite = -1;
        do {
            frameStart = System.currentTimeMillis();
            collectIfLowMemory();
            cursorUnit = -1;
            screenState = 1;
            repaint();
            serviceRepaints();
            // The camera follows the tank each frame and is clamped the same way as the cursor
            // camera.
            camX = units[tankId].getPixelX() - camOffsetX;
            camY = units[tankId].getPixelY() - camOffsetY;
            if (camX < 0) {
                camX = 0;
            } else if (camX >= maxCamX) {
                camX = maxCamX;
            }
            if (camY < -24) {
                camY = -24;
            } else if (camY >= maxCamY) {
                camY = maxCamY;
            }
            // Only one direction is applied per frame, checked in the order left, right, up, down.
            if (moveLeft) {
                ((Tank)units[tankId]).advanceToward(0);
            } else if (moveRight) {
                ((Tank)units[tankId]).advanceToward(131072);
            } else if (moveUp) {
                ((Tank)units[tankId]).advanceToward(65536);
            } else if (moveDown) {
                ((Tank)units[tankId]).advanceToward(196608);
            }
            if (actionPressed) {
                ((Tank)units[tankId]).requestFire();
            }
            if (menuPressed) {
                short choice = (short)runSelectMenu("\u0407\u0430\u0401\u0404\u00a0\u00a7:", actionNames);
                // The tank may be destroyed while the menu is open, so its slot is checked again.
                if (units[tankId] != null) {
                    switch (choice) {
                        case 2:
                        case 8:
                            break;
                        case 3:
                            ((Tank)units[tankId]).requestSpecial();
                            break;
                        default: {
                            ((Tank)units[tankId]).setCommand(actionCodes[choice]);
                            done = 1;
                            break;
                        }
                    }
                }
            }
            updateShake();
            tickUnits();
            armies[2].onTick();
            armies[1].onTick();
            if (armies[2].areCountersClear() || armies[1].areCountersClear())
                done = 1;
            if (soundOn)
                audio.updatePlayback();
            if (units[tankId] == null)
                break;
            sleepMillis = frameMillis - (System.currentTimeMillis() - frameStart);
            if (sleepMillis > 0L)
                Main.sleep(sleepMillis);
        } while (done == 0);
        needsRepaint = true;
    }

    /**
     * Drops all map and unit tables and resets both armies before a new map or a load; the
     * constructor also calls it, after creating the armies.
     */
    private final void resetWorld() {
        units = null;
        tickedUnits = null;
        tileTypes = null;
        tileUnits = null;
        baseIds = null;
        armies[2].reset();
        armies[1].reset();
        Runtime.getRuntime().gc();
    }

    /**
     * While the timer exceeds 8192, takes 1/8 off it each tick and uses its whole-pixel part as
     * the offset, flipping the sign each tick, with shakeY the negative of shakeX. Once the timer
     * is spent, both offsets return to 0.
     */
    private final void updateShake() {
        if (shakeTimer > 8192) {
            shakeTimer -= 8192;
            shakeX = (short)(shakeTimer >> 16);
            if (shakeDir)
                shakeX = (short)-shakeX;
            shakeY = (short)-shakeX;
            shakeDir = !shakeDir;
        } else {
            shakeX = 0;
            shakeY = 0;
        }
    }

    /**
     * Shows text over the map until fire is pressed or 10 seconds pass; the resetKeys call first
     * makes a fire press left over from the previous screen count for nothing.
     */
    private final void showMessage(String text) {
        resetKeys();
        messageText = text;
        long start = System.currentTimeMillis();
        needsRepaint = true;
        do {
            collectIfLowMemory();
            frameStart = System.currentTimeMillis();
            screenState = 7;
            repaint();
            serviceRepaints();
            if (soundOn)
                audio.updatePlayback();
            if (System.currentTimeMillis() - start >= 10000L)
                return;
            if (actionPressed)
                return;
            sleepMillis = frameMillis - (System.currentTimeMillis() - frameStart);
            if (sleepMillis > 0L)
                Main.sleep(sleepMillis);
        } while (true);
    }

    /**
     * On a full redraw, draws one page of help text: 16 lines on every second row of cells, 22
     * cells wide, breaking at the right edge regardless of words. The footer shows which of two
     * strings fits, depending on whether text remains.
     */
    private final void drawHelpPage() {
        if (!needsRepaint) {
            return;
        }
        short y = 0;
        setClip(0, 0, screenWidth, screenHeight);
        activeGraphics.setColor(0, 0, 0);
        activeGraphics.fillRect(0, 0, screenWidth, screenHeight);
        // With the small font this gives (176 - 16) / 5 = 32 rows and 132 / 6 = 22 columns.
        textRows = (short)((screenHeight - 16) / cellH);
        textCols = (short)(screenWidth / cellW);
        short line = 0;
        // Only half the rows are used, leaving a blank row between lines.
        while (line < textRows >> 1) {
            short lineStart = textIndex;
            int centred = 0;
            short lineLen = 0;
            short col = 0;
            // measure the line first, a tab marks a centred heading
            while (col < textCols) {
                switch (HELP_TEXT.charAt(textIndex)) {
                    case '\t':
                        centred = 1;
                        break;
                    case '\n':
                        col = textCols;
                        break;
                    default:
                        lineLen++;
                        col++;
                        break;
                }
                textIndex++;
                if (textIndex >= HELP_TEXT.length()) {
                    break;
                }
            }
            short x;
            if (centred != 0) {
                setColor(255, 255, 255);
                x = (short)(screenWidth - lineLen * cellW >> 1);
            } else {
                setColor(0, 255, 0);
                x = 0;
            }
            // Rewinds to the start of the line for the drawing pass, in which tabs are skipped
            // without drawing.
            textIndex = lineStart;
            short drawCol = 0;
            while (drawCol < textCols) {
                switch (HELP_TEXT.charAt(textIndex)) {
                    case '\t':
                        break;
                    case '\n':
                        drawCol = textCols;
                        break;
                    default:
                        drawGlyph(HELP_TEXT.charAt(textIndex), x, y, true);
                        drawCol++;
                        x += cellW;
                        break;
                }
                textIndex++;
                if (textIndex >= HELP_TEXT.length()) {
                    // Reaching the end of the text ends the page early.
                    line = textRows;
                    break;
                }
            }
            line++;
            y += cellH << 1;
        }
        // runHelp starts the next page from here.
        pageEnd = textIndex;
        setColor(255, 255, 255);
        if (pageEnd >= HELP_TEXT.length()) {
            drawText("\u0404\u00ae\u00ad\u0490\u0436", screenWidth - "\u0404\u00ae\u00ad\u0490\u0436".length() * cellW >> 1, screenHeight - cellH, true);
        } else {
            drawText("\u00a4\u00a0\u00ab\u0490\u0490...", screenWidth - "\u00a4\u00a0\u00ab\u0490\u0490...".length() * cellW >> 1, screenHeight - cellH, true);
        }
        needsRepaint = false;
    }

    /**
     * Pages through the help text: any direction, fire or menu key shows the next page, and once
     * the last page is on screen the next key returns.
     */
    private final void runHelp() {
        resetKeys();
        needsRepaint = true;
        textIndex = 0;
        pageEnd = 0;
        do {
            frameStart = System.currentTimeMillis();
            collectIfLowMemory();
            // Flags are cleared after each page turn, so one press turns exactly one page.
            if (moveLeft || moveRight || moveUp || moveDown || actionPressed || menuPressed) {
                if (pageEnd >= HELP_TEXT.length())
                    return;
                textIndex = pageEnd;
                needsRepaint = true;
                resetKeys();
            }
            screenState = 10;
            repaint();
            serviceRepaints();
            if (soundOn)
                audio.updatePlayback();
            sleepMillis = frameMillis - (System.currentTimeMillis() - frameStart);
            if (sleepMillis > 0L)
                Main.sleep(sleepMillis);
        } while (true);
    }

    /**
     * Shows the mission title and map name over the map for up to 10 seconds or until fire is
     * pressed; the number is mapIndex + 1 padded to two digits, so map 0 shows 01.
     */
    private final void runMissionIntro() {
        resetKeys();
        long start = System.currentTimeMillis();
        titleText = new StringBuffer().append("\u0433\u0430\u00ae\u045e\u0490\u00ad\u043c ").append(padNumber(mapIndex + 1, 2)).toString();
        cursorSprite = -1;
        needsRepaint = true;
        do {
            frameStart = System.currentTimeMillis();
            collectIfLowMemory();
            screenState = 8;
            repaint();
            serviceRepaints();
            if (soundOn)
                audio.updatePlayback();
            if (System.currentTimeMillis() - start >= 10000L)
                return;
            if (actionPressed)
                return;
            sleepMillis = frameMillis - (System.currentTimeMillis() - frameStart);
            if (sleepMillis > 0L)
                Main.sleep(sleepMillis);
        } while (true);
    }

    /**
     * Offers maps 0 to maxLevel, numbered from 1, with the cursor starting on the highest one;
     * returns the chosen index.
     */
    private final byte pickMap() {
        mapMenu = new String[maxLevel + 1];
        for (short i = 0; i <= maxLevel; i++) {
            mapMenu[i] = new StringBuffer().append(i + 1).append(".").append(mapNames[i]).toString();
        }
        return (byte)runSelectMenu("\u0433\u0430\u00ae\u045e\u0490\u00ad\u043c:", mapMenu, maxLevel);
    }

    /**
     * Plays one map from selection to its end: loads it, shows the intro, then runs the frame
     * loop. In that loop the cursor moves and scrolls the camera at the edges, fire on a unit
     * opens the building screen or the tank menu, and the menu key opens the pause menu.
     * Afterwards it shows the result message and returns true only when maxLevel was raised and
     * the map played was not the last one.
     */
    private final boolean runLevel() {
        int done = 0;
        boolean advanced = false;
        shakeTimer = 0;
        cursorSprite = 57;
        try {
            mapIndex = pickMap();
            mapName = mapNames[mapIndex];
            loadMap(new StringBuffer().append("/arg/Map/").append(mapFileIds[mapIndex]).toString());
            runMissionIntro();
            resetKeys();
            needsRepaint = true;
            do {
                frameStart = System.currentTimeMillis();
                collectIfLowMemory();
                cursorUnit = -1;
                screenState = 1;
                repaint();
                serviceRepaints();
                // Cursor sprite 58 when this frame's paint set cursorUnit, otherwise 57.
                cursorSprite = (short)(cursorUnit != -1 ? 58 : 57);
                panning = false;
                if (moveLeft) {
                    // The cursor moves freely between its limits; at an edge it stops and the
                    // camera scrolls by the same step instead.
                    cursorX -= cursorStep;
                    if (cursorX < minCursorX) {
                        cursorX = minCursorX;
                        camX -= cursorStep;
                        if (camX < 0)
                            camX = 0;
                    }
                    panning = true;
                }
                if (moveRight) {
                    cursorX += cursorStep;
                    if (cursorX >= maxCursorX) {
                        cursorX = (short)(maxCursorX - 1);
                        camX += cursorStep;
                        if (camX >= maxCamX)
                            camX = maxCamX;
                    }
                    panning = true;
                }
                if (moveUp) {
                    cursorY -= cursorStep;
                    if (cursorY < minCursorY) {
                        cursorY = minCursorY;
                        camY -= cursorStep;
                        if (camY < -24)
                            camY = -24;
                    }
                    panning = true;
                }
                if (moveDown) {
                    cursorY += cursorStep;
                    if (cursorY >= maxCursorY) {
                        cursorY = (short)(maxCursorY - 1);
                        camY += cursorStep;
                        if (camY >= maxCamY)
                            camY = maxCamY;
                    }
                    panning = true;
                }
                if (actionPressed) {
                    if (cursorUnit != -1 && units[cursorUnit] != null) {
                        // Kind 5 opens the building screen and kind 12 the tank action menu; fire
                        // does nothing on other kinds.
                        switch (units[cursorUnit].getKind()) {
                            case 5:
                                runBuildScreen(cursorUnit);
                                break;
                            case 12: {
                                short choice = (short)runSelectMenu("\u0407\u0430\u0401\u0404\u00a0\u00a7:", actionNames);
                                if (units[cursorUnit] != null) {
                                    switch (choice) {
                                        // Option 2 sets the tank to command 7 and hands it over to
                                        // direct control.
                                        case 2:
                                            ((Tank)units[cursorUnit]).setCommand(7);
                                            if (soundOn)
                                                audio.queueSlot(sndSelectId);
                                            runDirectControl(cursorUnit);
                                            break;
                                        case 3:
                                            ((Tank)units[cursorUnit]).requestSpecial();
                                            break;
                                        case 8:
                                            break;
                                        default: {
                                            ((Tank)units[cursorUnit]).setCommand(actionCodes[choice]);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } else if (menuPressed) {
                    // Pause menu: 0 opens the minimap overview, 1 loads, 2 saves, and 3 leaves the
                    // level; a failed load or save also ends the level.
                    switch (runSelectMenu("\u0407\u00a0\u0433\u00a7\u00a0", pauseMenuItems)) {
                        case 0:
                            runOverview();
                            break;
                        case 1:
                            if (recordStoreExists()) {
                                if (!loadGame()) {
                                    runSelectMenu("\u00ae\u0438\u0401\u040e\u0404\u00a0:", loadErrorMsg);
                                    done = 1;
                                } else {
                                    runSelectMenu("\u0431\u00ae\u00ae\u040e\u0439\u0490\u00ad\u0401\u0490:", loadOkMsg);
                                }
                            } else {
                                runSelectMenu("\u0431\u00ae\u00ae\u040e\u0439\u0490\u00ad\u0401\u0490:", noSaveMsg);
                            }
                            break;
                        case 2:
                            if (!saveGame()) {
                                runSelectMenu("\u00ae\u0438\u0401\u040e\u0404\u00a0:", saveErrorMsg);
                                done = 1;
                            } else {
                                runSelectMenu("\u0431\u00ae\u00ae\u040e\u0439\u0490\u00ad\u0401\u0490:", saveOkMsg);
                            }
                            break;
                        case 3:
                            done = 1;
                            break;
                        default:
                            break;
                    }
                }
                // cursor speeds up while a direction is held
                if (panning) {
                    // Adds 0xC028, about 0.75 pixel, per held frame, up to 10 pixels; on release
                    // the value 132072 gives a step of 2. Held from rest, the step goes 2, 3, 4
                    // and reaches 10 on the eleventh frame.
                    panSpeed += 0xC028;
                    if (panSpeed > 655360) {
                        panSpeed = 655360;
                    }
                } else {
                    panSpeed = 132072;
                }
                cursorStep = (short)(panSpeed >> 16);
                updateShake();
                tickUnits();
                armies[2].onTick();
                armies[1].onTick();
                if (soundOn)
                    audio.updatePlayback();
                if (armies[2].areCountersClear() || armies[1].areCountersClear())
                    done = 1;
                sleepMillis = frameMillis - (System.currentTimeMillis() - frameStart);
                if (sleepMillis > 0L)
                    Main.sleep(sleepMillis);
            } while (done == 0);
            if (soundOn)
                audio.stopCurrent();
            // With a player side set, the first branch runs when the player's counters clear and
            // the second when the other army's do; only the second raises maxLevel, and only on the
            // highest unlocked map.
            if (playerSide != 0) {
                int other = playerSide == 2 ? 1 : 2;
                if (armies[playerSide].areCountersClear()) {
                    audio.queueSlot(sndLoseId);
                    showMessage("\u0432\u043b \u0407\u0430\u00ae\u0401\u0408\u0430\u00a0\u00ab!");
                } else if (armies[other].areCountersClear()) {
                    audio.queueSlot(sndWinId);
                    showMessage("\u0432\u043b \u0407\u00ae\u040e\u0490\u00a4\u0401\u00ab!");
                    if (mapIndex == maxLevel)
                        maxLevel++;
                    // Keeps maxLevel below mapCount, so pickMap never lists a map that does not
                    // exist.
                    if (maxLevel >= mapCount) {
                        maxLevel = (byte)(mapCount - 1);
                    }
                    advanced = mapIndex < (byte)(mapCount - 1);
                }
            } else if (armies[2].areCountersClear()) {
                audio.queueSlot(sndLoseId);
                showMessage("\u0404\u0430\u00a0\u0431\u00ad\u043b\u0490 \u0430\u00a0\u00a7\u040e\u0401\u0432\u043b!");
            } else if (armies[1].areCountersClear()) {
                audio.queueSlot(sndLoseId);
                showMessage("\u0431\u0401\u00ad\u0401\u0490 \u0430\u00a0\u00a7\u040e\u0401\u0432\u043b!");
            }
            if (soundOn)
                audio.stopCurrent();
        } catch (Exception e) {
        }
        return advanced;
    }

    /**
     * Shows the splash picture centred on black for about 3 seconds, then frees it; if the image
     * is missing, the splash is skipped.
     */
    private final void showSplash() {
        try {
            splashImage = Image.createImage("/arg/Res/l132x176.png");
            long start = System.currentTimeMillis();
            do {
                frameStart = System.currentTimeMillis();
                screenState = 2;
                repaint();
                serviceRepaints();
                sleepMillis = frameMillis - (System.currentTimeMillis() - frameStart);
                if (sleepMillis > 0L)
                    Main.sleep(sleepMillis);
            } while (System.currentTimeMillis() - start <= 3000L);
            splashImage = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Game thread. It loads the settings, screen values, splash, sprites, title images and sounds
     * in that order, and gives up if any step throws. It then loops on the title menu: 0 plays
     * levels, swapping the title images for the level background and back; 1 toggles sound when a
     * player is available; 2 shows help; 3 quits the application.
     */
    public final void run() {
        int quit = 0;
        try {
            Main.loadSettings();
            initGame();
            showSplash();
            loadWad();
            loadMenuImages();
            // Keeps soundOn only if audio reports that a player is available.
            soundOn = soundOn && audio.isPlayerAvailable();
            audio.init();
            loadSounds();
        } catch (Exception e) {
            return;
        }
        do {
            if (soundOn)
                audio.queueSlot(songMenuId);
            needsRepaint = true;
            switch (runMainMenu()) {
                case 0:
                    try {
                        if (soundOn)
                            audio.stopCurrent();
                        unloadMenuImages();
                        loadLevelImage();
                        // Each true result from runLevel goes back to map selection; any other
                        // result leaves the loop.
                        while (runLevel()) { }
                        unloadLevelImage();
                        loadMenuImages();
                        if (soundOn)
                            audio.stopCurrent();
                    } catch (Exception e) {
                        quit = 1;
                    }
                    break;
                case 1:
                    // The label is refreshed so the title menu shows the new sound state.
                    soundOn = !soundOn;
                    soundOn = soundOn && audio.isPlayerAvailable();
                    audio.stopCurrent();
                    menuItems[1] = soundOn ? soundOnLabel : soundOffLabel;
                    break;
                case 2:
                    runHelp();
                    break;
                case 3:
                    quit = 1;
                    break;
                default:
                    break;
            }
        } while (quit == 0);
        Main.exitApp();
    }
}
