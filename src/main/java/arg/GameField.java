package arg;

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

final class GameField extends Canvas implements Runnable
{
  public static Image[] spriteImages;
  public static Board[] units;
  public static Board[] unitsByIndex;
  public static byte[] spriteOffsetX;
  public static byte[] spriteOffsetY;
  public static short[] baseIndices;
  public static byte[] turretOffsetX;
  public static byte[] turretOffsetY;
  public static byte[][] turretFrames;
  public static Image[] wallImages;
  public static Image[] turretImages;
  private static Image brickImage = null;
  private static Image logoImage = null;
  private static int mainMenuIndex = 0;
  private static byte buildCursor = 0;
  private static byte lastBuildCursor = 0;
  private static byte menuIndex = 0;
  private static byte menuFrame = 0;
  private static boolean infoDirty = false;
  private static int buildTick = 0;
  private static short[] resources = new short[]{0, 0, 0, 0, 0, 0};
  private static boolean[] menuEnabled = new boolean[]{true, true, true, true, true, true};
  private static boolean showTitleText = true;
  private static String[] menuItems = new String[]{"START", null, "HELP", "EXIT"};
  private final static byte[] orderCodes = 
    {3, 1, 7, 0, 4, 5, 2, 0, 0};
  private final static String[] levelNames = new String[]{"big lake", "bridges", "deep forest", "arzamas",
    "military polygon", "channels", "arrange", "final strike"};
  private final static String[] orderNames = new String[]{"DESTROY MECH",
    "CAPTURE PLANT", "DIRECT CONTROL", "BOMB ACTIVATE", "DESTROY PLANT",
    "DESTROY BASE", "CAPTURE BASE", "STAY AND DEFEND", "EXIT"};
  private final static String [] loadErrorMsg = new String[]{"LOAD ERROR!"};
  private final static String [] saveErrorMsg = new String[]{"SAVE ERROR"};
  private final static String [] mapSavedMsg = new String[]{"MAP IS SAVED"};
  private final static String [] mapLoadedMsg = new String[]{"MAP IS LOADED"};
  private final static String [] noRecordsMsg = new String[]{"NO RECORDS"};
  private final static String [] pauseMenu = new String[]{"SHOW MAP", "LOAD GAME",
    "SAVE GAME", "ABORT GAME", "EXIT"};
  private final static String [] continueMenu = new String[]{"CONTINUE", "EXIT"};
  private static String[] confirmButtons = new String[]{"ok", "exit"};
  private static String armorLabel = "armor:";
  private static String weightLabel = "weight:";
  private static String damageLabel = "damage:";
  private static String speedLabel = "speed:";
  private static String costLabel = "cost:";
  private static String aiLabel = "ai";
  private static String redDefeatedMsg = "Red was defeated";
  private static String blueDefeatedMsg = "Blue was defeated";
  private static String winnerMsg = "You are winner!";
  private static String defeatedMsg = "You are defeated!";
  private static String constructionBaseTitle = "The contruction base";
  private static String soundOnLabel = "SOUND ON";
  private static String soundOffLabel = "SOUND OFF";
  private static String siteUrl = "www.studio.example";
  private static String loadingText = "loading";
  private static String saveRecordName = "argmap";
  private static String messageText;
  private static String[] mapFileNames = new String[]{"1", "2", "3", "4", "5", "6", "7", "8"};
  private static Unit selectedMech = null;
  private static String textBuffer;
  private static String levelName;
  private static String levelTitle;
  private static String[] menuOptions;
  private static String menuTitle;
  private static byte[] statValues = new byte[]{40, 30, 20};
  public static boolean soundEnabled = false;
  public static SoundPlayer soundPlayer = null;
  static String copyrightText = "2005 Jane Roe";

  private static Font largeFont = null;
  private static Font smallFont = null;
  public static boolean leftHeld;
  public static boolean rightHeld;
  public static boolean upHeld;
  public static boolean downHeld;
  public static boolean fireHeld;
  public static boolean selectHeld;
  private static boolean doubleBuffered;
  private static boolean needsPaint;
  private static boolean paintEnabled;
  public static short viewWidth;
  public static short viewHeight;
  public static short clipY;
  public static short clipW;
  public static short clipX;
  public static short clipH;
  public static short mapDrawX;
  public static short mapDrawY;
  public static short shakeX;
  public static short shakeY;
  private static int shakeAmount;
  private static boolean shakeDir;
  public static short screenOffsetX;
  public static short screenOffsetY;
  public static short screenW;
  public static short screenH;
  private static int camOffsetXValue;
  private static int camOffsetYValue;
  private static short drawR;
  private static short drawG;
  private static short drawB;
  private static int lastKeyCode;
  public static Graphics activeGraphics;
  public static Graphics offscreenGraphics;
  public static boolean needsRedraw;
  public static int mapWidth;
  public static int mapHeight;
  public static int pixelW;
  public static int pixelH;
  public static int maxCamX;
  public static int maxCamY;

  private static short viewCols;
  private static short viewRows;
  private static short viewOffX;
  private static short viewOffY;
  public static byte[][] terrainTypes;
  public static short[][] cellUnit;
  public static short lastSpawnIndex;
  public static short baseCount;
  public static Random random;
  private static Image offscreenImage = null;
  private static Image backgroundImage = null;
  static long frameDelayMillis = 125L;
  static long frameStartMillis;
  static long sleepMillis;

  public static int gameTicks = 0;
  static int camX = 0;
  static int camY = 0;
  static short viewStartX = 0;
  static short viewStartY = 0;
  private static short screenState = 0;
  static long[] crcTable = null;
  static boolean crcTableReady = false;

  final byte[] pngIend = {0, 0, 0, 0, 73, 69, 78, 68, (byte)174, 66, 96, (byte)130};
  final byte[] pngSignature = {(byte)137, 80, 78, 71, 13, 10, 26, 10};
  final byte[] pngIhdr = {0, 0, 0, 13, 73, 72, 68, 82};
  final byte[] pngPlte = {0, 0, 3, 0, 80, 76, 84, 69};
  final byte[] pngTrns = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, (byte)230, (byte)216, 102};
  final byte[] pngIdat = {73, 68, 65, 84};
  private static int writePos = 0;

  private static int progressValue = 0;
  private static int progressMax = 0;
  public static GridPlacer[] placers = new GridPlacer[3];
  public static short unitCount = 0;
  public static short unitCapacity = 0;
  private static short panelX = 0;
  private static short panelY = 0;
  public static short cursorX;
  public static short cursorY;
  public static short cursorImage;
  public static short cursorMinY;
  public static short cursorMinX;
  public static short cursorMaxY;
  public static short cursorMaxX;
  public static short hoverUnit;
  public static short scrollStep;
  private boolean cursorMoved;
  private int scrollAccum;
  public static byte playerSide;
  public static boolean selectionDirty = false;
  public static byte maxLevel = 0;
  public static byte currentLevel = 0;
  public static byte levelCount = 8;
  private static String[] levelMenu;
  public static byte charH = 5;
  public static byte charW = 6;
  private static byte glyphCols = 5;
  private static byte glyphRows = 6;
  private static byte pixelScale = 1;
  public static short textLines;
  public static short textCols;
  private static short textPos = 0;
  private static short textEnd = 0;
  public final static short[] letterGlyphs = new short[]{
      0xf0, 0xd0, 0xf0, 0xd0, 0xd0, 0xe0, 0xa0, 0xf0, 0xd0, 0xf0, 
			0xf0, 0xd0, 0xc0, 0xd0, 0xf0, 0xf0, 0xd0, 0xd0,
      0xd0, 0xf0, 0xf0, 0xc0, 0xe0, 0xc0, 0xf0, 0xf0, 
			0xc0, 0xe0, 0xc0, 0xc0, 0xf0, 0xc0, 0xd0, 0xd0, 
			0xf0, 0xd0, 0xd0, 0xf0, 0xd0, 0xd0, 0xf0, 0x60,
      0x60, 0x60, 0xf0, 0x70, 0x30, 0x30, 0xb0, 0xf0,
      0xa0, 0xa0, 0xf0, 0xd0, 0xd0, 0xc0, 0xc0, 0xc0, 
			0xc0, 0xf0, 0xfc, 0xd4, 0xd4, 0xd4, 0xd4, 0xf0,
      0xd0, 0xd0, 0xd0, 0xd0, 0xf0, 0xb0, 0xb0, 0xb0, 
			0xf0, 0xf0, 0xd0, 0xf0, 0xc0, 0xc0, 0xf0, 0xb0,
      0xb0, 0xb0, 0xf8, 0xe0, 0xa0, 0xf0, 0xd0, 0xd0, 
			0xf0, 0xc0, 0xf0, 0x30, 0xf0, 0xf0, 0x60, 0x60,
      0x60, 0x60, 0xd0, 0xd0, 0xd0, 0xd0, 0xf0, 0xd0, 
			0xd0, 0xd0, 0xd0, 0x70, 0xd4, 0xd4, 0xd4, 0xd4,
      0xfc, 0xd0, 0xd0, 0x60, 0xd0, 0xd0, 0xd0, 0xd0, 
			0xf0, 0x60, 0x60, 0xf0, 0x30, 0x60, 0xc0, 0xf0};
  public final static short[] digitGlyphs = new short[]{
      0xf0, 0xb0, 0xb0, 0xb0, 0xf0, 0x30, 0x30, 0x30, 
			0x30, 0x30, 0xf0, 0x30, 0xf0, 0xc0, 0xf0, 0xf0,
      0x30, 0x70, 0x30, 0xf0, 0xb0, 0xb0, 0xf0, 0x30, 
			0x30, 0xf0, 0xc0, 0xf0, 0x30, 0xf0, 0xf0, 0xc0,
      0xf0, 0xd0, 0xf0, 0xf0, 0x30, 0x30, 0x30, 0x30, 
			0xf0, 0xb0, 0xf0, 0xb0, 0xf0, 0xf0, 0xb0, 0xf0,
      0x30, 0xf0};
  public final static short[] punctuationGlyphs = new short[]{
      0x10, 0x10, 0x10, 0x00, 0x10, 
			0x00, 0x10, 0x00, 0x10, 0x00, 
			0x00, 0x00, 0x00, 0x00, 0x10, 
			0x00, 0x00, 0x00, 0x10, 0x20, 
			0x00, 0x00, 0x18, 0x00, 0x00
  };
  private final static short[] resourceX = new short[]{0x8f, 0xad, 0xad, 0x8f, 
		0xcb, 0xcb};
  private final static short[] resourceY = new short[]{0xea, 0xf4, 0xea, 0xf4,
    0xea, 0xf4};
  private final static short[] tallyX = new short[]{64, 36, 36};
  private final static short[] tallyY = new short[]{0xf0, 0xea, 0xf4};
  public static byte musicTitle = -1;
  public static byte musicVictory = -1;
  public static byte musicDefeat = -1;
  public static byte soundBoom = -1;
  public static byte soundRocketShot = -1;
  public static byte soundPlasmaShot = -1;
  public static byte soundGunShot = -1;
  public static byte soundPartChoose = -1;
  public static byte soundMechCreate = -1;
  public static byte soundNukeBoom = -1;

  public GameField()
  {
    placers[0] = null;
    placers[2] = new GridPlacer();
    placers[1] = new GridPlacer();
    random = new Random(System.currentTimeMillis());
    soundPlayer = new SoundPlayer();
    largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    clearGameData();
    setFullScreenMode(true);
    repaint();
    serviceRepaints();
    doubleBuffered = false;
    doubleBuffered = isDoubleBuffered();

    screenW = (short)getWidth();
    screenH = (short)getHeight();
    viewWidth = 240;
    viewHeight = 262;
    screenOffsetX = (short)(screenW - viewWidth >> 1);
    screenOffsetY = (short)(screenH - viewHeight >> 1);
    if (!doubleBuffered)
    {
      offscreenImage = Image.createImage(screenW, screenH);
      offscreenGraphics = offscreenImage.getGraphics();
    }
    needsPaint = true;
    paintEnabled = true;
  }

  private static void checkMemory()
  {
    if (Main.freeMemory2() <= 8192L)
    {
      Main.collectGarbage();
    }
  }

  private static void buildCrcTable()
  {
    for (int i = 0; i < 256; i++)
    {
      long crc = i;
      for (int n = 0; n < 8; n++)
      { crc = (crc & 1L) == 1L ? crc >> 1 ^ 3988292384L : crc >> 1; }
      crcTable[i] = crc;
    }
    crcTableReady = true;
  }

  private long updateCrc(long crc, byte[] buf, int off, int len)
  {
    long c = crc & 4294967295L;
    if (!crcTableReady) buildCrcTable();
    for (int n = 0; n < len; n++)
    { c = (crcTable[(int)((c ^ (255 & buf[off + n])) & 255L)] ^ c >> 8) & 4294967295L; }
    return c;
  }

  private long computeCrc(byte[] buf, int off, int len)
  { return updateCrc(4294967295L, buf, off, len) ^ 4294967295L; }

  private static void writeCrcBigEndian(byte[] buf, int pos, long crc)
  {
    buf[pos + 3] = (byte)(crc & 255L);
    long v = crc >> 8;
    buf[pos + 2] = (byte)(v & 255L);
    v >>= 8;
    buf[pos + 1] = (byte)(v & 255L);
    v >>= 8;
    buf[pos] = (byte)(v & 255L);
  }

  private static short swapShortBytes(short v)
  { int lo = v & 255; int hi = v >> 8 & 255; return (short)(lo << 8 | hi); }

  private static void readFully(DataInputStream in, byte[] buf, int off, int len) throws Exception
  {
    int total = 0;
    int got = 0;
    do { got = in.read(buf, off + total, len - total); total += got; }
    while (got != -1 & total < len);
  }

  // Reads the shared palette data into the PNG template and fixes its CRC.
  private void readHeaderChunk(byte[] buf, DataInputStream in) throws Exception
  {
    try
    {
      int len = swapShortBytes(in.readShort());
      readFully(in, buf, 41, len);
      long crc = computeCrc(buf, 37, 772);
      writeCrcBigEndian(buf, 809, crc);
    }
    catch (Exception e)
    {}
  }

  // Rebuilds a complete PNG from a packed sprite record and decodes it.
  private Image readSpriteChunk(int idx, byte[] buf, DataInputStream in) throws Exception
  {
    int n = 0;
    try
    {
      short len = swapShortBytes(in.readShort());
      buf[19] = in.readByte();
      buf[23] = in.readByte();
      spriteOffsetX[idx] = in.readByte();
      spriteOffsetY[idx] = in.readByte();
      short dataLen = (short)(len - 4);
      writeCrcBigEndian(buf, 29, computeCrc(buf, 12, 17));
      writeCrcBigEndian(buf, writePos, dataLen);
      readFully(in, buf, writePos + 8, dataLen);
      n = writePos + dataLen + 8;
      writeCrcBigEndian(buf, n, computeCrc(buf, writePos + 4, dataLen + 4));
      n += 4;
      System.arraycopy(pngIend, 0, buf, n, pngIend.length);
    }
    catch (Exception e)
    {}
    return Image.createImage(buf, 0, n + pngIend.length);
  }

  private static void loadSoundEffects()
  {
    musicTitle = (byte)soundPlayer.load(null, "/arg/Res/s_1.mid", 5, -1);
    musicVictory = (byte)soundPlayer.load(null, "/arg/Res/s_3.mid", 5, 1);
    musicDefeat = (byte)soundPlayer.load(null, "/arg/Res/s_2.mid", 5, 1);
    soundBoom = (byte)soundPlayer.load(null, "/arg/Res/boom.mid", 4, 1);
    soundRocketShot = (byte)soundPlayer.load(null, "/arg/Res/r_shoot.mid", 3, 1);
    soundPlasmaShot = (byte)soundPlayer.load(null, "/arg/Res/p_shoot.mid", 3, 1);
    soundGunShot = (byte)soundPlayer.load(null, "/arg/Res/g_shoot.mid", 2, 1);
    soundPartChoose = (byte)soundPlayer.load(null, "/arg/Res/part_choose.mid", 5, 1);
    soundMechCreate = (byte)soundPlayer.load(null, "/arg/Res/mech_create.mid", 5, 1);
    soundNukeBoom = (byte)soundPlayer.load(null, "/arg/Res/nuke_boom.mid", 5, 1);
  }

  private static void loadBackgroundImage()
  {
    try { backgroundImage = Image.createImage("/arg/Res/p240x262.png"); }
    catch (Exception e) {}
  }

  private int loadMapResources() throws Exception
  {
    short idx = 0;
    short first = 0;
    DataInputStream in = 
      new DataInputStream(getClass().getResourceAsStream("/arg/Res/wad"));
    byte[] buf = new byte[2000];
    crcTable = new long[256];
    crcTableReady = false;
    writePos = 0;
    System.arraycopy(pngSignature, 0, buf, writePos, pngSignature.length);
    writePos = 8;
    System.arraycopy(pngIhdr, 0, buf, writePos, pngIhdr.length);
    buf[24] = 8; buf[25] = 3;
    writePos = 33;
    System.arraycopy(pngPlte, 0, buf, writePos, pngPlte.length);
    writePos = 813;
    System.arraycopy(pngTrns, 0, buf, writePos, pngTrns.length);
    writePos = 826;
    System.arraycopy(pngIdat, 0, buf, writePos + 4, pngIdat.length);
    try
    {
      short cnt = swapShortBytes(in.readShort());
      int total = cnt + 1;
      needsRedraw = true;
      showProgress(0, total);
      short spriteCount = (short)(cnt - 1);
      spriteImages = new Image[spriteCount];
      spriteOffsetX = new byte[spriteCount];
      spriteOffsetY = new byte[spriteCount];
      readHeaderChunk(buf, in);
      for (idx = 0; idx < spriteCount; idx = (short)(idx + 1))
      {
        spriteImages[idx] = readSpriteChunk(idx, buf, in);
        showProgress(idx, total);
      }
      in.close();
      showProgress(idx + 1, total);
      crcTable = null;
      Runtime.getRuntime().gc();
      wallImages = new Image[15];
      turretImages = new Image[5];
      turretOffsetX = new byte[5];
      turretOffsetY = new byte[5];
      wallImages[0] = spriteImages[1];
      wallImages[1] = spriteImages[5];
      wallImages[2] = spriteImages[7];
      wallImages[3] = spriteImages[9];
      wallImages[4] = spriteImages[6];
      wallImages[5] = spriteImages[8];
      wallImages[6] = spriteImages[11];
      wallImages[7] = spriteImages[12];
      wallImages[8] = spriteImages[13];
      wallImages[9] = spriteImages[14];
      wallImages[10] = spriteImages[15];
      wallImages[11] = spriteImages[18];
      wallImages[12] = spriteImages[17];
      wallImages[13] = spriteImages[19];
      wallImages[14] = spriteImages[16];
      turretImages[0] = spriteImages[10];
      turretImages[1] = spriteImages[20];
      turretImages[2] = spriteImages[21];
      turretImages[3] = spriteImages[25];
      turretImages[4] = spriteImages[23];
      turretOffsetX[0] = spriteOffsetX[10];
      turretOffsetX[1] = spriteOffsetX[20];
      turretOffsetX[2] = spriteOffsetX[21];
      turretOffsetX[3] = spriteOffsetX[25];
      turretOffsetX[4] = spriteOffsetX[23];
      turretOffsetY[0] = spriteOffsetY[10];
      turretOffsetY[1] = spriteOffsetY[20];
      turretOffsetY[2] = spriteOffsetY[21];
      turretOffsetY[3] = spriteOffsetY[25];
      turretOffsetY[4] = spriteOffsetY[23];
      turretFrames = new byte[8][4];
      turretFrames[0][0] = 32; turretFrames[0][1] = 32;
      turretFrames[0][2] = 32; turretFrames[0][3] = 32;
      turretFrames[1][0] = 30; turretFrames[1][1] = 31;
      turretFrames[1][2] = 30; turretFrames[1][3] = 31;
      turretFrames[2][0] = 28; turretFrames[2][1] = 29;
      turretFrames[2][2] = 28; turretFrames[2][3] = 29;
      turretFrames[3][0] = 34; turretFrames[3][1] = 37;
      turretFrames[3][2] = 36; turretFrames[3][3] = 35;
      turretFrames[4][0] = 38; turretFrames[4][1] = 40;
      turretFrames[4][2] = 39; turretFrames[4][3] = 41;
      turretFrames[5][0] = 43; turretFrames[5][1] = 42;
      turretFrames[5][2] = 43; turretFrames[5][3] = 42;
      turretFrames[6][0] = 24; turretFrames[6][1] = 24;
      turretFrames[6][2] = 24; turretFrames[6][3] = 24;
      turretFrames[7][0] = 33; turretFrames[7][1] = 33;
      turretFrames[7][2] = 33; turretFrames[7][3] = 33;
    }
    catch (Exception e)
    {}
    return first;
  }

  private static void resetInputFlags()
  {
    leftHeld = false;
    rightHeld = false;
    upHeld = false;
    downHeld = false;
    fireHeld = false;
    selectHeld = false;
    lastKeyCode = -666;
  }

  protected final void keyPressed(int keyCode)
  {
    lastKeyCode = keyCode;
    switch (keyCode)
    {
      case 49: // 1
        selectHeld = false;
        fireHeld = false;
        downHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
        break;
      case 50: // 2
        upHeld = true;
        downHeld = false;
        selectHeld = false;
        break;
      case 51: // 3
        selectHeld = true;
        fireHeld = false;
        downHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
        break;
      case 52: // 4
        leftHeld = true;
        rightHeld = false;
        selectHeld = false;
        break;
      case 53: // 5
        fireHeld = true;
        selectHeld = false;
        break;
      case 54: // 6
        rightHeld = true;
        leftHeld = false;
        selectHeld = false;
        break;
      case 56: // 8
        downHeld = true;
        upHeld = false;
        selectHeld = false;
        break;
      default:
       try{ keyCode = getGameAction(keyCode); }catch (Exception ex) {}
       lastKeyCode = keyCode;
      switch (keyCode)
      {
        case Canvas.UP:
          upHeld = true;
          downHeld = false;
          return;
        case Canvas.LEFT:
          leftHeld = true;
          rightHeld = false;
          break;
        case Canvas.RIGHT:
          rightHeld = true;
          leftHeld = false;
          break;
        case Canvas.DOWN:
          downHeld = true;
          upHeld = false;
          break;
        case Canvas.FIRE:
          fireHeld = true;
          break;
        default:
          return;
      }
      selectHeld = false;
    }
  }

  protected final void keyReleased(int keyCode)
  {
    switch (keyCode)
    {
      case 50: // 2
        upHeld = false;
        break;
      case 51: // 3
        selectHeld = false;
        break;
      case 52: // 4
        leftHeld = false;
        break;
      case 53: // 5
        fireHeld = false;
        break;
      case 54: // 6
        rightHeld = false;
        break;
      case 56: // 8
        downHeld = false;
        break;
      default:
                        try{
                        keyCode = getGameAction(keyCode);
                        }catch (Exception ex) {}

        switch (keyCode)
        {
        case Canvas.UP:
          upHeld = false;
          break;
        case Canvas.DOWN:
          downHeld = false;
          break;
        case Canvas.LEFT:
          leftHeld = false;
          break;
        case Canvas.RIGHT:
          rightHeld = false;
          break;
        case Canvas.FIRE:
          fireHeld = false;
          break;
        }
    }
  }

  private static void setDrawColor(int r, int g, int b)
  {
    drawR = (short)r;
    drawG = (short)g;
    drawB = (short)b;
    activeGraphics.setColor(r, g, b);
  }

  // Selects the bitmap font scale: 0 = normal, 1 = double size.
  private static void setFontSize(int size)
  {
    byte scale = 0;
    switch (size)
    {
      case 0:
        charW = 6;
        charH = 5;
        glyphCols = charW;
        glyphRows = charH;
        scale = 1;
        break;
      case 1:
        charW = 12;
        charH = 10;
        glyphCols = (byte)(charW >> 1);
        glyphRows = (byte)(charH >> 1);
        scale = 2;
        break;
      default:
        return;
    }
    pixelScale = scale;
  }

  private final static void drawGlyph(int ch, int x, int y, boolean transparent)
  {
    short dataIdx = 0;
    short[] bitmap = letterGlyphs;
    switch(ch)
        {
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
            bitmap = digitGlyphs; dataIdx = (short)((ch - 48) * glyphRows); break;
          case 44:
            bitmap = punctuationGlyphs; dataIdx = 15; break;
          case 46:
            bitmap = punctuationGlyphs; dataIdx = 10; break;
          case 45:
            bitmap = punctuationGlyphs; dataIdx = 20; break;
          case 33:
            bitmap = punctuationGlyphs; break;
          case 58:
            bitmap = punctuationGlyphs; dataIdx = 5; break;
          case 97:
          case 98:
          case 99:
          case 100:
          case 101:
          case 102:
          case 103:
          case 104:
          case 105:
          case 106:
          case 107:
          case 108:
          case 109:
          case 110:
          case 111:
          case 112:
          case 113:
          case 114:
          case 115:
          case 116:
          case 117:
          case 118:
          case 119:
          case 120:
          case 121:
          case 122:
            dataIdx = (short)((ch - 97) * glyphRows); break;
          default:
            return;
        }
    if (!transparent)
    {
      activeGraphics.setColor(0, 0, 0);
      activeGraphics.fillRect(x, y, charW, charH);
    }
    activeGraphics.setColor(drawR, drawG, drawB);
    for (int row = 0; row < glyphRows; dataIdx = (short)(dataIdx + 1))
    {
      short bits = bitmap[dataIdx];
      int col = 0;
      while (col < glyphCols)
      {
        if (((bits & 128) == 128) ) activeGraphics.fillRect(x, y, pixelScale, pixelScale);
        col++; x += pixelScale; bits <<= 1;
      }
      row++; y += pixelScale; x -= charW;
    }
  }

  private static void drawText(String s, int px, int py, boolean transparent)
  {
    for (int i = 0; i < s.length(); i++)
    {
      drawGlyph(s.charAt(i), px, py, transparent);
      px += charW;
    }
  }

  private static String padNumber(int num, int digits)
  {
    textBuffer = "";
    for (; (num < 100000) & (digits >= 6);)
    { textBuffer = textBuffer + "0"; break;}
    for (; (num < 10000) & (digits >= 5);)
    { textBuffer = textBuffer + "0"; break;}
    for (; (num < 1000) & (digits >= 4);)
    { textBuffer = textBuffer + "0"; break;}
    for (; (num < 100) & (digits >= 3);)
    { textBuffer = textBuffer + "0"; break;}
    for (; (num < 10) & (digits >= 2);)
    { textBuffer = textBuffer + "0"; break;}
    textBuffer = textBuffer + num;
    return textBuffer;
  }

  private static void drawNumber(int px, int py, int num, int digits, boolean transparent)
  {
    String txt = padNumber(num, digits);
    for (int i = 0; i < txt.length(); i++)
    {
      drawGlyph(txt.charAt(i), px, py, transparent);
      px += charW - 1;
    }
  }

  private static void drawRectOutline(int x, int y, int w, int h)
  { activeGraphics.drawRect(x, y, w, h); }

  private static void drawPlainText(String s, int px, int py)
  { activeGraphics.drawString(s, px, py, 20); }

  private static void drawShadowText(String s, int px, int py)
  {
    activeGraphics.setColor(0, 0, 0);
    activeGraphics.drawString(s, px + 3, py + 3, 20);
    activeGraphics.setColor(drawR, drawG, drawB);
    activeGraphics.drawString(s, px, py, 20);
  }

  private static void drawOutlinedText(String s, int px, int py)
  {
    activeGraphics.setColor(0, 0, 0);
    activeGraphics.drawString(s, px - 1, py, 20);
    activeGraphics.drawString(s, px + 1, py, 20);
    activeGraphics.drawString(s, px, py - 1, 20);
    activeGraphics.drawString(s, px, py + 1, 20);
    activeGraphics.setColor(drawR, drawG, drawB);
    activeGraphics.drawString(s, px, py, 20);
  }

  private static void setClipRect(int cx, int cy, int cw, int ch)
  {
    clipX = (short)cx;
    clipY = (short)cy;
    clipW = (short)cw;
    clipH = (short)ch;
    activeGraphics.setClip(clipX, clipY, clipW, clipH);
  }

  protected final void showNotify() { needsRedraw = true; }

  protected final void hideNotify() {}

  private final void drawGameFrame()
  {
    if (needsRedraw)
    {
      activeGraphics.translate(-activeGraphics.getTranslateX(), -activeGraphics.getTranslateY());
      setClipRect(0, 0, screenW, screenH);
      activeGraphics.setColor(0, 0, 0);
      activeGraphics.fillRect(0, 0, screenW, screenH);
      activeGraphics.translate(screenOffsetX, screenOffsetY);
    }
    if (needsRedraw)
    {
      setClipRect(0, 0, viewWidth, viewHeight);
      activeGraphics.drawImage(backgroundImage, 0, 0, 20);
    }
    drawMap(camX + shakeX, camY + shakeY);
    if (selectionDirty | needsRedraw)
    drawSelectionOverlay();
    needsRedraw = false;
    }

  private synchronized void paintScreen(Graphics g)
    {
    try
    {
      if (needsPaint)
      {
        needsPaint = false;
        switch(screenState)
        {
          case 3: drawMenuScreen(); break;
          case 1: drawGameFrame(); break;
          case 9: drawOverviewMap(); if (selectionDirty | needsRedraw)
          drawSelectionOverlay(); needsRedraw = false; break;
          case 4: drawLoadingScreen(); break;
          case 10: drawHelpText(); break;
          case 5: drawConstructionScreen(); break;
          case 6: drawMenuPanel(); break;
          case 7:
            if (needsRedraw)
            {
          drawGameFrame();
          setClipRect(0, 0, viewWidth, viewHeight);
          setDrawColor(255, 255, 255);
          drawOutlinedText(messageText, viewWidth - smallFont.stringWidth(messageText) >> 1, 208 - smallFont.getHeight() >> 1);
          setFontSize(1);
          setFontSize(0);
          needsRedraw = false;
            }
             break;
          case 8:
          if (needsRedraw)
          {
            drawGameFrame();
            setDrawColor(255, 255, 255);
            setClipRect(20, 20, 200, 200);
           setFontSize(1);
            drawText(levelTitle, viewWidth - levelTitle.length() * charW >> 1, 105, false);
            setDrawColor(255, 255, 0);
            drawText(levelName, viewWidth - levelName.length() * charW >> 1, 135, false);
           setFontSize(0);
            needsRedraw = false;
          }
            break;
         default:;
        }
       if (!doubleBuffered) g.drawImage(offscreenImage, 0, 0, 20);
      }
    }
    catch (Exception e)
    {}
  }

  protected final void paint(Graphics g)
  {
    if (!paintEnabled) return;
    activeGraphics = doubleBuffered ? g : offscreenGraphics;
    activeGraphics.translate(-activeGraphics.getTranslateX(), -activeGraphics.getTranslateY());
    activeGraphics.translate(screenOffsetX, screenOffsetY);
    activeGraphics.setClip(clipX, clipY, clipW, clipH);
    paintScreen(g);
    screenState = -1;
    activeGraphics = null;
    needsPaint = true;
 }

  private static void drawLoadingScreen()
  {
    int textW = 0;
    int gap = largeFont.getHeight();
    int textY = viewHeight - gap >> 1;
    int textX = 0;
    textW = largeFont.stringWidth(loadingText);
    textX = viewWidth - textW >> 1;
    if (needsRedraw)
    {
      activeGraphics.translate(-activeGraphics.getTranslateX(), -activeGraphics.getTranslateY());
      setClipRect(0, 0, screenW, screenH);
      activeGraphics.setColor(0, 0, 0);
      activeGraphics.fillRect(0, 0, screenW, screenH);
      activeGraphics.translate(screenOffsetX, screenOffsetY);
    }
    setClipRect(0, 0, viewWidth, viewHeight);
    if (needsRedraw)
    {
      setDrawColor(255, 255, 255);
      drawPlainText(loadingText, textX, textY);
    }
    setDrawColor(255, 255, 255);
    int barY = 0;
    int barX = 0;
    barY = textY + gap;
    barX = viewWidth - 60 >> 1;
    drawRectOutline(barX - 1, barY - 1, 61, 11);
    int fillW = 60 * progressValue / progressMax;
    setDrawColor(255, 0, 0);
    activeGraphics.fillRect(barX, barY, fillW, 10);
    int siteY = viewHeight - largeFont.getHeight();
    int siteX = viewWidth - largeFont.stringWidth(siteUrl) >> 1;
    if (needsRedraw)
    {
      setDrawColor(255, 255, 255);
      drawPlainText(siteUrl, siteX, siteY);
      needsRedraw = false;
    }
  }

  private final void showProgress(int value, int max)
  {
    screenState = 4;
    progressValue = value;
    progressMax = max;
    repaint();
    serviceRepaints();
  }

  private final void initGameState()
  {
    clipY = 0;
    clipX = 0;
    clipW = viewWidth;
    clipH = viewHeight;
    menuItems[1] = soundEnabled ? soundOnLabel : soundOffLabel;
    panelX = 0;
    panelY = (short)(viewHeight - 128 >> 1);
    copyrightText = "\u00a9" + copyrightText;
    hoverUnit = -1;
    cursorMinX = 24;
    cursorMinY = 24;
    cursorMaxY = (short)(cursorMinY + 200 - 8);
    cursorMaxX = (short)(cursorMinX + 200 - 8);
    camOffsetXValue = offsetX(104, 104);
    camOffsetYValue = offsetY(104, 104);
    scrollStep = 2;
    scrollAccum = scrollStep << 16;
    cursorX = (short)(cursorMaxX >> 1);
    cursorY = 100;
    setFontSize(0);
  }

  private static int centerX(int x, int y)
  { return x + (y >> 1); }

  private static int centerY(int x, int y)
  { return y - (x >> 1); }

  private static int offsetX(int x, int y)
  { return ((x << 2) - (y << 1)) / 5; }

  private static int offsetY(int x, int y)
  { return ((y << 2) + (x << 1)) / 5; }

  public final static int isoX(int a, int b)
  { return (a << 4) + (b << 3); }

  public final static int isoY(int a, int b)
  { return (b << 4) - (a << 3); }

  private static int tileX(int x, int y)
  { return ((x << 1) - y) / 40; }

  private static int tileY(int x, int y)
  { return ((y << 1) + x) / 40; }

  private static void drawMenuScreen()
  {
    short cols = 0; short rows = 0; int y = 0;
    if (needsRedraw)
    {
      activeGraphics.translate(-activeGraphics.getTranslateX(), -activeGraphics.getTranslateY());
      setClipRect(0, 0, screenW, screenH);
      activeGraphics.setColor(0, 0, 0);
      activeGraphics.fillRect(0, 0, screenW, screenH);
      activeGraphics.translate(screenOffsetX, screenOffsetY);
    }
    int lineH;
    setClipRect(0, 0, viewWidth, viewHeight);
    if (needsRedraw)
    {
      cols = (short)(viewWidth >> 4);
      rows = (short)(viewHeight >> 4);
      if ((viewWidth & 15) != 0) cols = (short)(cols + 1);
      if ((viewHeight & 15) != 0) rows = (short)(rows + 1);
      for (int ty = 0; ty < rows; ty++)
      {
        for (int tx = 0; tx < cols; tx++) activeGraphics.drawImage(brickImage, tx << 4, ty << 4, 20);
      }
      activeGraphics.drawImage(logoImage, viewWidth - logoImage.getWidth() >> 1, 0, 20);
      setDrawColor(240, 240, 240);
      drawOutlinedText(copyrightText, viewWidth - largeFont.stringWidth(copyrightText) >> 1, viewHeight - largeFont.getHeight());
      needsRedraw = false;
    }
    lineH = smallFont.getHeight();
    y = viewHeight - lineH * menuItems.length >> 1;
    for (int i = 0; i < menuItems.length; i++)
    {
      int rc = 0; int gc = 0; int bc = 0;
      if (i == mainMenuIndex) {rc = 255; gc = 255; bc = 0;}
      else { rc = 128; gc = 128; bc = 128; }
      setDrawColor(rc, gc, bc);
      drawOutlinedText(menuItems[i], viewWidth - smallFont.stringWidth(menuItems[i]) >> 1, y);
      y += lineH;
    }
  }

  // Draws the visible part of the isometric map, then units and the cursor.
  private static void drawMap(int x, int y)
  {
    boolean clipped = false;
    setClipRect(20, 20, 200, 200);
    short firstRow = (short)(y >> 4);
    short left = (short)centerX(x, y);
    short top = (short)centerY(x, y);
    mapDrawX = (short)(-left + 4);
    mapDrawY = (short)(-top - 4);
    short bottom = (short)(top + 208);
    short right = (short)(left + 208);
    short firstCol = (short)tileX(left, bottom);
    short lastCol = (short)tileX(right, top);
    short lastRow = (short)tileY(right, bottom);
    if (firstRow < 0)
    {
      firstRow = 0; clipped = true;
    }
    if (lastRow >= mapHeight)
    {
      lastRow = (short)(mapHeight - 1); clipped = true;
    }
    if (firstCol < 0)
    {
      firstCol = 0; clipped = true;
    }
    if (lastCol >= mapWidth)
    {
      lastCol = (short)(mapWidth - 1); clipped = true;
    }
    if (clipped)
    {
      activeGraphics.setColor(0, 0, 0);
      activeGraphics.fillRect(20, 20, 200, 200);
    }
    mapDrawX += 16; mapDrawY += 16;
    short originX = mapDrawX;
    short originY = mapDrawY;
    mapDrawX += (lastCol << 4) + (firstRow << 3);
    mapDrawY += -(lastCol << 3) + (firstRow << 4);
    short startX = mapDrawX;
    short startY = mapDrawY;
    for (short row = firstRow; row <= lastRow; row = (short)(row + 1))
    {
      short screenX = mapDrawX; short screenY = mapDrawY;
      for (short col = lastCol; col >= firstCol; col = (short)(col - 1))
      {
        short cell = (short)(255 & terrainTypes[col][row]);
        activeGraphics.drawImage(wallImages[cell & 31], screenX, screenY, 20);
        short turret = (short)(cell >> 5);
        if (turret > 1)
        {
          short turretIdx = (short)(turret - 1);
          activeGraphics.drawImage(turretImages[turretIdx], screenX + turretOffsetX[turretIdx], screenY + turretOffsetY[turretIdx], 20);
        }
        screenX -= 16; screenY += 8;
      }
      mapDrawX += 8;
      mapDrawY += 16;
    }
    mapDrawX = startX;
    mapDrawY = startY;
    for (short row = firstRow; row <= lastRow; row = (short)(row + 1))
    {
      short screenX = mapDrawX; short screenY = mapDrawY;
      for (short col = lastCol; col >= firstCol; col = (short)(col - 1))
      {
        short turret = (short)(terrainTypes[col][row] >> 5);
        if (turret == 1)
        {
          short turretIdx = (short)(turret - 1);
          activeGraphics.drawImage(turretImages[turretIdx], screenX + turretOffsetX[turretIdx], screenY + turretOffsetY[turretIdx], 20);
        }
        if (cellUnit[col][row] != -1) units[cellUnit[col][row]].draw(originX, originY);
        screenX -= 16; screenY += 8;
      }
      mapDrawX += 8;
      mapDrawY += 16;
    }
    if (cursorImage != -1) activeGraphics.drawImage(spriteImages[cursorImage], cursorX + spriteOffsetX[cursorImage], cursorY + spriteOffsetY[cursorImage], 20);
  }

  private static short addUnit(Unit board)
  {
    for (short n = unitCount; n < unitCapacity; n = (short)(n + 1))
    {
      if (units[n] == null)
      {
        units[n] = board;
        unitsByIndex[n] = board;
        return n;
      }
    }
    return -1;
  }

  private static void tickUnits()
  {
    for (int i = 0; i < unitCapacity; i++)
    {
      if (unitsByIndex[i] != null) unitsByIndex[i].update();
    }
    gameTicks++;
  }

  public final static void explode(int tx, int ty, int damage)
  {
    int y = ty - 6;
    for (int dy = -6; dy < 6; dy++, y++)
    {
      int x = tx - 6;
      for (int dx = -6; dx < 6; dx++, x++)
      {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
          if (cellUnit[x][y] != -1) units[cellUnit[x][y]].damage(damage, -1);
          else if ((terrainTypes[x][y] & 0xE0) != 0) terrainTypes[x][y] = -91;
        }
      }
    }
    shakeAmount = 196608;
  }

  private static boolean loadRecordExists()
  {
    boolean exists = false;
    try
    {
      RecordStore rs = RecordStore.openRecordStore(saveRecordName, false);
      if (rs.getNumRecords() > 0) exists = true;
      rs.closeRecordStore();
    }
    catch (Exception e)
    {}
    return exists;
  }

  private static boolean saveGame()
  {
    RecordStore rs = null;
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);
      out.writeInt(camX);
      out.writeInt(camY);
      out.writeShort(cursorX);
      out.writeShort(cursorY);
      out.writeByte(currentLevel);
      out.write(levelName.getBytes(), 0, levelName.length());
      for (int n = 0; n < 20 - levelName.length(); n = (short)(n + 1)) out.writeByte(0);
      byte sideId = playerSide == 1 ? (byte)0 : (byte)1;
      out.writeByte(sideId);
      for (short n = 0; n < 6; n = (short)(n + 1))
      {
        out.writeShort(placers[1].counts[n]);
      }
      sideId = playerSide == 2 ? (byte)0 : (byte)1;
      out.writeByte(sideId);
      for (short n = 0; n < 6; n = (short)(n + 1))
      {
        out.writeShort(placers[2].counts[n]);
      }
      out.writeShort(mapWidth);
      out.writeShort(mapHeight);
      for (short y = 0; y < mapHeight; y = (short)(y + 1))
      {
        for (short x = 0; x < mapWidth; x = (short)(x + 1))
        {
          out.writeByte(terrainTypes[x][y]);
        }
      }
      short count = 0;
      for (short n = 0; n < unitCount; n = (short)(n + 1))
      {
        if ((units[n] != null && units[n].getState() == 1)) count = (short)(count + 1);
      }
      out.writeShort(unitCount);
      out.writeShort(count);
      for (short n = 0; n < unitCount; n = (short)(n + 1))
      {
        if ((units[n] != null && units[n].getState() == 1))
        {
        out.writeShort(units[n].getTileX());
        out.writeShort(units[n].getTileY());
        out.writeShort(units[n].getHealth());
        out.writeByte(units[n].getKind());
          switch (units[n].getKind())
          {
            case 0 : case 1 : case 2 : case 3:
              out.writeByte(((Creep) units[n]).count);
              out.writeShort(n);
              break;
            default:
              out.writeByte(((Tower) units[n]).count);
              out.writeInt(units[n].getKey());
              out.writeByte(units[n].getSide());
              out.writeBoolean(units[n].isTargeted(1));
              out.writeBoolean(units[n].isTargeted(2));
              break;
          }
        }
      }
      count = 0;
      for (short n = unitCount; n < unitCapacity; n = (short)(n + 1))
      {
        if ((units[n] != null && units[n].getState() == 1)) count = (short)(count + 1);
      }
      out.writeShort(count);
      for (short n = unitCount; n < unitCapacity; n = (short)(n + 1))
      {
        if ((units[n] != null && units[n].getKind() == 12 && units[n].getState() == 1))
  {
          for (short w = 0; w < 5; w = (short)(w + 1))
          {
            out.writeByte(((Unit) units[n]).getWeapon((byte)w));
          }
          out.writeShort(units[n].getX());
          out.writeShort(units[n].getY());
          out.writeShort(units[n].getHealth());
          out.writeInt(units[n].getKey());
          out.writeByte(units[n].getSide());
          out.writeByte(((Unit) units[n]).getDirIndex());
          out.writeBoolean(units[n].isTargeted(1));
          out.writeBoolean(units[n].isTargeted(2));
          out.writeByte(((Unit) units[n]).targetLink);
          out.writeInt(((Unit) units[n]).targetKey);
  }
      }
      byte[] data = baos.toByteArray();
      rs = RecordStore.openRecordStore(saveRecordName, true);
      if (rs.getNumRecords() > 0)
      {
        rs.setRecord(1, data, 0, data.length);
      }
      else
      {
        rs.addRecord(data, 0, data.length);
      }
      rs.closeRecordStore();
      out.close();
      return true;
    }
    catch (Exception e)
    {
      System.out.println("Er=" + e.getMessage());
      try { rs.closeRecordStore(); } catch (Exception closed) {}
    }
    return false;
  }

  private static void linkUnitsToTerrain()
  {
    short n = 0; short idx = 0; short x = 0; short y = 0;
    baseIndices = new short[baseCount];
    for (n = 0; n < unitCount; n = (short)(n + 1))
    {
      if ((unitsByIndex[n] != null && unitsByIndex[n].getKind() == 5))
      {
        baseIndices[idx] = n;
        idx = (short)(idx + 1);
      }
    }
    for (y = 0; y < mapHeight; y = (short)(y + 1))
    {
      for (x = 0; x < mapWidth; x = (short)(x + 1))
      {
        n = cellUnit[x][y];
        if (n == -1) continue;
        switch (units[n].getKind())
        {
          case 5: case 6: case 7: case 8:
          case 9: case 10: case 11:
            units[n].linkConnected(x, y, n);
            break;
          default:;
        }
      }
    }
  }

  private static boolean isTakenBy(Board who, byte side)
  {
    for (short id = 0; id < unitCapacity; id = (short)(id + 1))
    {
      if ((units[id] != null && units[id].getKind() == 12 && units[id].getSide() == side && ((Unit) units[id]).targetKey == who.getKey()))
  {
        return true;
      }
    }
    return false;
  }

  private final void refreshSides()
  {
    byte[] sides = new byte[]{2, 1};
    for (short n = 0; n < unitCapacity; n = (short)(n + 1))
    {
      if (units[n] != null)
      {
        switch (units[n].getKind())
        {
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
            for (short i = 0; i < sides.length; i = (short)(i + 1))
            {
              byte side = sides[i];
              if (units[n].getSide() != side && units[n].hasFlag(side) && !isTakenBy(units[n], side))
              {
                placers[side].assign(n, units[n].getKey());
              }
            }
            break;
          case 12:
            ((Unit) units[n]).reconsider();
            break;
          default:;
        }
      }
    }
  }

  private boolean loadGame()
  {
    clearGameData();
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore(saveRecordName, false);
      if (rs.getNumRecords() > 0)
      {
        byte[] buf = rs.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream in = new DataInputStream(bais);
        camX = in.readInt();
        camY = in.readInt();
        cursorX = in.readShort();
        cursorY = in.readShort();
        currentLevel = in.readByte();
        readMapHeader(in);
        short liveCount = in.readShort();
        for (short n = 0; n < liveCount; n = (short)(n + 1))
      {
        short x = in.readShort();
        short y = in.readShort();
        short value = in.readShort();
        byte kind = in.readByte();
        byte stackCount = in.readByte();
        switch (kind)
        {
          case 0: case 1: case 2: case 3:
          {
            short id = in.readShort();
            units[id] = new Creep();
            ((Creep) units[id]).placeWithHealth(x, y, kind, stackCount, id, value);
            break;
          }
          default:
          {
        int key = in.readInt();
        byte side = in.readByte();
        boolean targetedBy1 = in.readBoolean();
        boolean targetedBy2 = in.readBoolean();
            short bid = (short)(key & 65535);
            units[bid] = new Tower();
            ((Tower) units[bid]).placeTower(x, y, kind, stackCount, side, bid, key, value, targetedBy1, targetedBy2);
            break;
          }
          }
        }
        short mechTotal = in.readShort();
        for (short n = 0; n < mechTotal; n = (short)(n + 1))
      {
        Unit unit = new Unit();
          for (short w = 0; w < 5; w = (short)(w + 1))
          {
            short weapon = in.readByte();
            if (weapon != -1) unit.equipWeapon(weapon);
          }
        short xi = in.readShort();
        short yi = in.readShort();
        short value = in.readShort();
        int key = in.readInt();
        byte side = in.readByte();
        byte dir = in.readByte();
        boolean targetedBy1 = in.readBoolean();
        boolean targetedBy2 = in.readBoolean();
        byte link = in.readByte();
        int targetKey = in.readInt();
          short id = (short)(key & 65535);
          units[id] = unit;
          unitsByIndex[id] = unit;
          ((Unit) units[id]).spawnWithStats(xi, yi, dir, side, key, link, targetedBy1, targetedBy2, id, value, targetKey);
          placers[side].mechCreated();
        }
        in.close();
        linkUnitsToTerrain();
        refreshSides();
        }
      rs.closeRecordStore();
      return true;
    }
    catch (Exception e)
    {
      try { rs.closeRecordStore(); } catch (Exception closed) {}
      return false;
    }
  }

  private static void readMapHeader(DataInputStream in)
  {
    byte[] name = new byte[20];
    short n = 0;
    short[] resA = new short[6];
    short[] resB = new short[6];
    try
    {
      in.read(name, 0, 20);
      playerSide = 0;
      byte sideA = (byte)(in.readByte() + 1);
      for (n = 0; n < 6; n = (short)(n + 1)) resA[n] = in.readShort();
      byte sideB = (byte)(in.readByte() + 1);
      for (n = 0; n < 6; n = (short)(n + 1)) resB[n] = in.readShort();
      if ((sideA == 1)) playerSide = 1;
      if ((sideB == 1)) playerSide = 2;
      mapWidth = in.readShort();
      mapHeight = in.readShort();
      pixelW = mapWidth << 4;
      pixelH = mapHeight << 4;
      maxCamX = pixelW - 100;
      maxCamY = pixelH - 200;
      viewCols = 100;
      viewRows = 100;
      if (viewCols <= mapWidth)
      {
        viewOffX = 0;
      }
      else
      {
        viewCols = (short)mapWidth;
        viewOffX = (short)(200 - (viewCols << 1) >> 1);
      }
      if (viewRows <= mapHeight)
      {
        viewOffY = 0;
      }
      else
      {
        viewRows = (short)mapHeight;
        viewOffY = (short)(200 - (viewRows << 1) >> 1);
      }
      terrainTypes = new byte[mapWidth][mapHeight];
      cellUnit = new short[mapWidth][mapHeight];
      placers[2].configure(2, sideB, mapWidth >> 4, mapHeight >> 4, resB);
      placers[1].configure(1, sideA, mapWidth >> 4, mapHeight >> 4, resA);
      for (short y = 0; y < mapHeight; y = (short)(y + 1))
      {
        for (short x = 0; x < mapWidth; x = (short)(x + 1))
        {
          terrainTypes[x][y] = in.readByte();
          cellUnit[x][y] = -1;
        }
      }
      Runtime.getRuntime().gc();
      unitCount = in.readShort();
      unitCapacity = (short)(unitCount + 32);
      units = new Board[unitCapacity];
      unitsByIndex = new Board[unitCapacity];
      createMech();
      lastSpawnIndex = 0;
      baseCount = 0;
    }
    catch (Exception e) {}
  }

  private boolean loadMapFile(String path)
  {
    int side = 0;
    short foundBase = -1;
    clearGameData();
    try
    {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      readMapHeader(in);
      short idx = 0; short x = 0; short y = 0;
      for (short n = 0; n < unitCount; n = (short)(n + 1))
      {
        x = (short)(in.readByte() & 255);
        y = (short)(in.readByte() & 255);
        byte data = in.readByte();
        byte stackCount = (byte)((data & 224) >> 5);
        int kind = data & 31;
        switch (kind)
        {
          case 0:
          case 1:
          case 2:
          case 3:
            side = 0;
            units[n] = new Creep();
            break;
          case 4:
          case 5:
          case 6:
            side = kind - 4;
            kind = 5;
            units[n] = new Tower();
            break;
          case 7:
          case 8:
          case 9:
            side = kind - 7;
            kind = 6;
            units[n] = new Tower();
            break;
          case 10:
          case 11:
          case 12:
            side = kind - 10;
            kind = 7;
            units[n] = new Tower();
            break;
          case 13:
          case 14:
          case 15:
            side = kind - 13;
            kind = 8;
            units[n] = new Tower();
            break;
          case 16:
          case 17:
          case 18:
            side = kind - 16;
            kind = 9;
            units[n] = new Tower();
            break;
          case 19: case 20: case 21:
            side = kind - 19;
            kind = 11;
            units[n] = new Tower();
            break;
          case 22: case 23: case 24:
            side = kind - 22;
            kind = 10;
            units[n] = new Tower();
            break;
          default:
            break;
        }
        units[n].initBoard(x, y, kind, stackCount, side, n);
      }
      in.close();
      linkUnitsToTerrain();
      if ((playerSide != 0))
      {
        for (short m = 0; m < baseCount; m = (short)(m + 1))
        {
          idx = baseIndices[m];
          if ((units[idx].getSide() == playerSide))
          {
            foundBase = idx;
          }
        }
      }
      if ((foundBase != -1))
      {
        camX = units[foundBase].getX() - camOffsetXValue;
        camY = units[foundBase].getY() - camOffsetYValue;
        if (camX < 0) camX = 0;
        if (camX >= maxCamX) camX = maxCamX;
        if (camY < -24) camY = -24;
        if (camY >= maxCamY) camY = maxCamY;
        return true;
      }
      camX = 0;
      camY = 0;
      return true;
    }
    catch (Exception e) {}
    return false;
  }

  private final void loadBrickImages()
  {
    needsRedraw = true;
    try
    {
      showProgress(0, 2);
      brickImage = Image.createImage("/arg/Res/brick.png");
      logoImage = Image.createImage("/arg/Res/m128x128.png");
      showProgress(1, 2);
      }
    catch (Exception e) {}
    }

  private static void releaseBrickImages()
  {
    logoImage = null;
    brickImage = null;
    Runtime.getRuntime().gc();
  }

  private static void releaseBackground()
  {
    backgroundImage = null;
    Runtime.getRuntime().gc();
  }

  private int runMenuLoop()
  {
    boolean stop = false;
    resetInputFlags();
    needsRedraw = true;
    for (;;)
    {
      frameStartMillis = System.currentTimeMillis();
      switch(lastKeyCode)
      {
        case Canvas.UP:
        case 50: // 2
          mainMenuIndex = (byte)(mainMenuIndex - 1);
          if ((mainMenuIndex < 0)) mainMenuIndex = (byte)(menuItems.length - 1);
          break;
        case Canvas.DOWN:
        case 56: // 8
          mainMenuIndex = (byte)(mainMenuIndex + 1);
          if ((mainMenuIndex >= menuItems.length)) mainMenuIndex = 0;
          break;
        case Canvas.FIRE:
        case 53: // 5
        case 51: // 3
          stop = true;
          break;
      }
      resetInputFlags();
      checkMemory();
      screenState = 3;
      repaint();
      serviceRepaints();
      sleepMillis = frameDelayMillis - (System.currentTimeMillis() - frameStartMillis);
      if (sleepMillis > 0L) Main.pause(sleepMillis);
      if (stop) return mainMenuIndex;
  }
  }

  private static void drawPanelButtons()
  {
    byte tab = 0;
    boolean highlight = false;
    int cellY = panelY + 1;
    for (short row = 0; row < 5; row = (short)(row + 1))
    {
      int cellX = panelX + 116;
      for (short col = 0; col < 2; col = (short)(col + 1))
      {
        switch(tab)
        {
        case 0: case 1: case 2: case 3: case 4:
        case 5: case 6: case 7:
          if (needsRedraw)
          {
              setClipRect(cellX + 1, cellY + 1, 27, 27);
              activeGraphics.drawImage(spriteImages[turretFrames[tab][0]], cellX + (28 - spriteImages[turretFrames[tab][0]].getWidth() >> 1), cellY + (28 - spriteImages[turretFrames[tab][0]].getHeight() >> 1), 20);
              setClipRect(0, 0, viewWidth, viewHeight);
              setDrawColor(255, 255, 255);
            drawNumber(cellX + 17, cellY + 2, Unit.partCosts[tab], 2, false);
          }
          if ((needsRedraw || menuEnabled[GridPlacer.countIndex[tab]]))
          {
            setDrawColor(0, 255, 255);
            drawNumber(cellX + 12, cellY + 22, resources[GridPlacer.countIndex[tab]], 3, false);
          }
          setDrawColor(0, 128, 0);
          if ((tab == buildCursor))
          {
            setDrawColor(128, 255, 0);
            highlight = true;
          }
          else if ((tab == lastBuildCursor)) highlight = true;
          if (needsRedraw || highlight)
        {
           drawRectOutline(cellX, cellY, 28, 28);
           highlight = false;
        }
          break;
          case 8:
          case 9:
          {
          short k = (short)(tab - 8);
          setDrawColor(0, 128, 0);
          if ((tab == buildCursor))
          {
            setDrawColor(128, 255, 0);
            highlight = true;
          }
          else if ((tab == lastBuildCursor)) highlight = true;
          if (needsRedraw || highlight)
          {
           drawRectOutline(cellX, cellY, 28, 8);
           drawText(confirmButtons[k], cellX + (30 - charW * confirmButtons[k].length() >> 1), cellY + 2, true);
           highlight = false;
          }
          break;
          }
          default:;
        }
        cellX += 30;
        tab = (byte)(tab + 1);
      }
      cellY += 30;
    }
    menuEnabled[0] = false;
    System.arraycopy(menuEnabled, 0, menuEnabled, 1, resources.length - 1);
  }

  private static void drawInfoPanel()
  {
    int innerX = panelX + 3;
    int innerY = panelY + 91;
    if (needsRedraw)
    {
      setDrawColor(0, 128, 0);
      drawRectOutline(innerX - 2, innerY, 113, 38);
      setDrawColor(0, 255, 0);
      drawText(weightLabel, innerX, innerY + 2, false);
      drawText(armorLabel, innerX, innerY + 10, false);
      drawText(damageLabel, innerX, innerY + 18, false);
      drawText(speedLabel, innerX, innerY + 24, false);
      drawText(costLabel, innerX, innerY + 32, false);
    }
    if ((needsRedraw || infoDirty))
    {
      if ((selectedMech != null))
      {
        setDrawColor(0, 255, 255);
        innerX += 94;
        drawNumber(innerX, innerY + 2, selectedMech.sumCostFrom(0), 3, false);
        drawNumber(innerX, innerY + 10, selectedMech.getUpgradeCost(), 3, false);
        drawNumber(innerX, innerY + 18, selectedMech.getTotalCost(), 3, false);
        drawNumber(innerX, innerY + 24, (selectedMech.chassis >= 0) ? statValues[selectedMech.chassis] : 0, 3, false);
        drawNumber(innerX, innerY + 32, selectedMech.getArmor(), 3, false);
        infoDirty = false;
      }
    }
  }

  private final void drawConstructionScreen()
  {
    if (needsRedraw)
    {
      activeGraphics.translate(-activeGraphics.getTranslateX(), -activeGraphics.getTranslateY());
      setClipRect(0, 0, screenW, screenH);
      activeGraphics.setColor(0, 0, 0);
      activeGraphics.fillRect(0, 0, screenW, screenH);
      activeGraphics.translate(screenOffsetX, screenOffsetY);
    }
    activeGraphics.translate(viewWidth - 176 >> 1, 0);
    setClipRect(0, 0, viewWidth, viewHeight);
    if (needsRedraw)
    {
      setDrawColor(0, 255, 0);
      drawPlainText(constructionBaseTitle, 176 - smallFont.stringWidth(constructionBaseTitle) >> 1, panelY - smallFont.getHeight());
    }
    int gridY = panelY + 1;
    for (short row = 0; row < 11; row = (short)(row + 1))
    {
      int gridX = panelX + 1;
      for (short col = 0; col < 14; col = (short)(col + 1))
      {
        activeGraphics.drawImage(spriteImages[56], gridX, gridY, 20);
        gridX += 8;
      }
      gridY += 8;
    }
    if ((selectedMech != null))
    {
      if (selectedMech.isFullyArmed())
      {
        setDrawColor(0, 255, 0);
        drawText(aiLabel, panelX + 4, panelY + 4, true);
      }
      selectedMech.draw(30, 50);
    }
    setDrawColor(0, 128, 0);
    drawRectOutline(panelX + 1, panelY + 1, 113, 88);
    drawRectOutline(panelX + 2, panelY + 2, 111, 86);
    drawPanelButtons();
    drawInfoPanel();
    needsRedraw = false;
  }

  private static boolean canBuild(Unit unit)
  {
    if ((unit.sumCostFrom(0) == 0)) return false;
    return !(unit.sumCostFrom(1) == 0);
  }

  public final boolean tryBuildMech(short unitIdx, Unit mech, short order)
  {
    int cx = (units[unitIdx].getTileX() << 4) + 8;
    int cy = (units[unitIdx].getTileY() + 2 << 4) + 14;
    short id;
    if (mech.canMoveTo(cx << 16, cy << 16) && (id = addUnit(mech)) >= 0)
    {
      units[id].initBoard(cx, cy, 3, units[unitIdx].getSide(), order, id);
      return true;
    }
    return false;
  }

  public final static Unit createMech()
  { return new Unit(); }

  private static void drawOverviewMap()
  {
    int originX = 0; int originY = 0;
    if (needsRedraw)
    {
      activeGraphics.translate(-activeGraphics.getTranslateX(), -activeGraphics.getTranslateY());
      setClipRect(0, 0, screenW, screenH);
      activeGraphics.setColor(0, 0, 0);
      activeGraphics.fillRect(0, 0, screenW, screenH);
      activeGraphics.translate(screenOffsetX, screenOffsetY);
    }
    if (needsRedraw)
    {
      setClipRect(0, 0, viewWidth, viewHeight);
      activeGraphics.drawImage(backgroundImage, 0, 0, 20);
    }
    activeGraphics.setColor(0, 0, 0);
    originX = viewOffX + 20;
    originY = viewOffY + 20;
    setClipRect(20, 20, 200, 200);
    activeGraphics.fillRect(20, 20, 200, 200);
    for (short row = 0; row < viewRows; row = (short)(row + 1))
    {
      int rx = originX;
      for (short col = 0; col < viewCols; col = (short)(col + 1))
      {
        short idx = cellUnit[viewStartX + col][viewStartY + row];
        if (idx != -1 && units[idx] != null)
        {
          if ((units[idx].getKind() == 12))
        {
            if ((units[idx].getSide() == 2))
          {
              activeGraphics.setColor(255, 0, 0);
            }
            else
            {
              activeGraphics.setColor(0, 0, 255);
            }
          }
          else
          {
            activeGraphics.setColor(192, 192, 192);
          }
          activeGraphics.fillRect(rx, originY, 2, 2);
        }
        rx += 2;
      }
      originY += 2;
    }
  }

  private void runMapView()
  {
    boolean done = false;
    viewStartX = (short)((camX + camOffsetXValue >> 4) - (viewCols >> 1));
    viewStartY = (short)((camY + camOffsetYValue >> 4) - (viewRows >> 1));
    if (viewStartX < 0) viewStartX = 0;
    if (viewStartY < 0) viewStartY = 0;
    if (viewStartX + viewCols >= mapWidth) viewStartX = (short)(mapWidth - viewCols);
    if (viewStartY + viewRows >= mapHeight) viewStartY = (short)(mapHeight - viewRows);
    resetInputFlags();
    do
    {
      checkMemory();
      frameStartMillis = System.currentTimeMillis();
      if (leftHeld)
      {
        viewStartX = (short)(viewStartX - 4);
        if (viewStartX < 0) viewStartX = 0;
      }
      else if (rightHeld)
      {
        viewStartX = (short)(viewStartX + 4);
        if (viewStartX + viewCols >= mapWidth) viewStartX = (short)(mapWidth - viewCols);
      }
      if (upHeld)
      {
        viewStartY = (short)(viewStartY - 4);
        if (viewStartY < 0) viewStartY = 0;
      }
      else if (downHeld)
      {
        viewStartY = (short)(viewStartY + 4);
        if (viewStartY + viewRows >= mapHeight) viewStartY = (short)(mapHeight - viewRows);
      }
      if ((selectHeld && showMenu("CHOOSE:", continueMenu) == 1)) done = true;
      screenState = 9;
      repaint();
      serviceRepaints();
      updateShake();
      tickUnits();
      placers[2].tick();
      placers[1].tick();
      if ((placers[2].isDefeated() || placers[1].isDefeated())) done = true;
      sleepMillis = frameDelayMillis - (System.currentTimeMillis() - frameStartMillis);
      if (sleepMillis > 0L) Main.pause(sleepMillis);
    } while (!done);
  }

  // Construction base screen: picks parts for a new mech and builds it.
  private final void runConstructionBase(short unitIdx)
  {
    boolean done = false;
    if (playerSide != units[unitIdx].getSide()) return;
    System.arraycopy(placers[playerSide].counts, 0, resources, 0, resources.length);
    menuEnabled[0] = true;
    System.arraycopy(menuEnabled, 0, menuEnabled, 1, resources.length - 1);
    int previewX = 131072;
    int previewY = 4194304;
    buildCursor = 0;
    lastBuildCursor = 0;
    buildTick = 0;
    selectedMech = createMech();
    resetInputFlags();
    needsRedraw = true;
    do
    {
      checkMemory();
      frameStartMillis = System.currentTimeMillis();
      screenState = 5;
      repaint();
      serviceRepaints();
      lastBuildCursor = buildCursor;
      if ((lastKeyCode == 52 || lastKeyCode == 2) && buildCursor > 0) buildCursor--;
      if ((lastKeyCode == 50 || lastKeyCode == 1) && buildCursor > 1) buildCursor -= 2;
      if ((lastKeyCode == 54 || lastKeyCode == 5) && buildCursor <= 8) buildCursor++;
      if ((lastKeyCode == 56 || lastKeyCode == 6) && buildCursor <= 7) buildCursor += 2;
      if (lastKeyCode == 53 || lastKeyCode == 8)
      {
        switch (buildCursor)
        {
          case 8:
            if (placers[playerSide].getMechCount() < 16 && canBuild(selectedMech) && tryBuildMech(unitIdx, selectedMech, (short)6))
            {
              placers[playerSide].spendOn(selectedMech);
              placers[playerSide].mechCreated();
              selectedMech = null;
              if (soundEnabled) SoundPlayer.play(soundMechCreate);
              done = true;
            }
            break;
          case 9:
            done = true;
            break;
          default:
          {
            short installed = (short)selectedMech.getInstalledPart(Unit.partIds[buildCursor]);
            short value = (short)selectedMech.getPartValue(Unit.partIds[buildCursor]);
            if (resources[GridPlacer.countIndex[buildCursor]] + value >= Unit.partCosts[buildCursor] && selectedMech.equipWeapon(buildCursor))
            {
              if (installed != -1)
              {
                resources[GridPlacer.countIndex[installed]] += value;
                menuEnabled[GridPlacer.countIndex[installed]] = true;
              }
              resources[GridPlacer.countIndex[buildCursor]] -= selectedMech.getPartValue(Unit.partIds[buildCursor]);
              menuEnabled[GridPlacer.countIndex[buildCursor]] = true;
              infoDirty = true;
              if (soundEnabled) SoundPlayer.play(soundPartChoose);
            }
            break;
          }
        }
      }
      resetInputFlags();
      if (selectedMech != null)
      {
        selectedMech.setPreviewPose(previewX, previewY, buildTick);
        selectedMech.updatePreview();
      }
      buildTick += 8192;
      if (buildTick >> 16 > 3) buildTick = 0;
      tickUnits();
      placers[2].tick();
      placers[1].tick();
      if (units[unitIdx] == null) done = true;
      sleepMillis = frameDelayMillis - (System.currentTimeMillis() - frameStartMillis);
      if (sleepMillis > 0L) Main.pause(sleepMillis);
    } while (!done);
    selectedMech = null;
    needsRedraw = true;
  }

  private static void drawSelectionOverlay()
  {
    if (playerSide != 0)
    {
      boolean[] changed = placers[playerSide].countChanged;
      short[] counts = placers[playerSide].counts;
      setClipRect(20, 231, 219, 251);
      if (needsRedraw)
      {
        setDrawColor(192, 192, 192);
        for (byte n = 0; n < 6; n++)
        {
          drawNumber(resourceX[n], resourceY[n], counts[n], 3, false);
          changed[n] = false;
        }
        for (byte n = 6, k = 0; n < 9; n++, k++)
        {
          drawNumber(tallyX[k], tallyY[k], counts[n], 2, false);
          changed[n] = false;
        }
        selectionDirty = false;
        return;
      }
      setDrawColor(192, 192, 192);
      for (byte n = 0; n < 6; n++)
      {
        if (changed[n])
        {
          drawNumber(resourceX[n], resourceY[n], counts[n], 3, false);
          changed[n] = false;
        }
      }
      for (byte n = 6, k = 0; n < 9; n++, k++)
      {
        drawNumber(tallyX[k], tallyY[k], counts[n], 2, false);
        changed[n] = false;
      }
    }
    selectionDirty = false;
  }

  private static void drawMenuPanel()
  {
    if (needsRedraw)
    {
      activeGraphics.translate(-activeGraphics.getTranslateX(), -activeGraphics.getTranslateY());
      setClipRect(0, 0, screenW, screenH);
      activeGraphics.setColor(0, 0, 0);
      activeGraphics.fillRect(0, 0, screenW, screenH);
      activeGraphics.translate(screenOffsetX, screenOffsetY);
    }
    setClipRect(panelX, panelY + 16, viewWidth, 96);
    setFontSize(1);
    setDrawColor(0, 128, 0);
    int rowY = panelY - menuFrame + 16;
    for (short row = 0; row < 13; row = (short)(row + 1))
    {
      int colX = panelX - menuFrame;
      for (short col = 0; col < 30; col = (short)(col + 1))
      {
        activeGraphics.drawImage(spriteImages[56], colX, rowY, 20);
        colX += 8;
      }
      rowY += 8;
    }
    drawRectOutline(panelX, panelY + 16, 239, 95);
    drawRectOutline(panelX + 1, panelY + 17, 237, 93);
    setDrawColor(255, 255, 255);
    if (showTitleText)
    {
      drawShadowText(menuTitle, viewWidth - largeFont.stringWidth(menuTitle) >> 1, panelY + 24);
      setDrawColor(0, 255, 0);
      drawShadowText(menuOptions[menuIndex], viewWidth - largeFont.stringWidth(menuOptions[menuIndex]) >> 1, panelY + 64);
    }
    else
    {
      drawText(menuTitle, viewWidth - menuTitle.length() * charW >> 1, panelY + 24, true);
      setDrawColor(0, 255, 0);
      drawText(menuOptions[menuIndex], viewWidth - menuOptions[menuIndex].length() * charW >> 1, panelY + 64, true);
    }
    setFontSize(0);
  }

  private final int showMenu(String title, String[] options)
  { return showMenu(title, options, (byte)0); }

  private final int showMenu(String title, String[] options, byte start)
  {
    boolean done = false;
    resetInputFlags();
    menuIndex = start;
    menuFrame = 0;
    menuOptions = options;
    menuTitle = title;
    needsRedraw = true;
    do
    {
      checkMemory();
      frameStartMillis = System.currentTimeMillis();
      screenState = 6;
      repaint();
      serviceRepaints();
      switch (lastKeyCode)
      {
        case Canvas.UP:
        case 50: // 2
          if (menuIndex > 0) menuIndex--;
          else menuIndex = (byte)(options.length - 1);
          break;
        case Canvas.DOWN:
        case 56: // 8
          if (menuIndex < options.length - 1) menuIndex++;
          else menuIndex = 0;
          break;
        case Canvas.FIRE:
        case 51: // 3
        case 53: // 5
          if (soundEnabled) SoundPlayer.play(soundPartChoose);
          done = true;
          break;
        default:
          break;
      }
      resetInputFlags();
      menuFrame++;
      menuFrame &= 7;
      sleepMillis = frameDelayMillis - (System.currentTimeMillis() - frameStartMillis);
      if (sleepMillis > 0L) Main.pause(sleepMillis);
    } while (!done);
    needsRedraw = true;
    return menuIndex;
  }

  private final void runUnitOrders(short u)
  {
    boolean done = false;
    cursorImage = -1;
    do
    {
      frameStartMillis = System.currentTimeMillis();
      checkMemory();
      hoverUnit = -1;
      screenState = 1;
      repaint();
      serviceRepaints();
      camX = units[u].getX() - camOffsetXValue;
      camY = units[u].getY() - camOffsetYValue;
      if (camX < 0) camX = 0;
      else if (camX >= maxCamX) camX = maxCamX;
      if (camY < -24) camY = -24;
      else if (camY >= maxCamY) camY = maxCamY;
      if (leftHeld) ((Unit) units[u]).setHeading(0);
      else if (rightHeld) ((Unit) units[u]).setHeading(131072);
      else if (upHeld) ((Unit) units[u]).setHeading(65536);
      else if (downHeld) ((Unit) units[u]).setHeading(196608);
      if (fireHeld) ((Unit) units[u]).orderAttack();
      if (selectHeld)
      {
        short order = (short)showMenu("GIVE ORDER:", orderNames);
        if (units[u] != null)
        {
          switch (order)
          {
            case 2:
            case 8:
              break;
            case 3:
              ((Unit) units[u]).orderRetreat();
              break;
            default:
              ((Unit) units[u]).setMode(orderCodes[order]);
              done = true;
              break;
          }
        }
      }
      updateShake();
      tickUnits();
      placers[2].tick();
      placers[1].tick();
      if ((placers[2].isDefeated() || placers[1].isDefeated())) done = true;
      if (units[u] == null) break;
      sleepMillis = frameDelayMillis - (System.currentTimeMillis() - frameStartMillis);
      if (sleepMillis > 0L) Main.pause(sleepMillis);
    } while (!done);
    needsRedraw = true;
  }

  private static void clearGameData()
  {
    units = null;
    unitsByIndex = null;
    terrainTypes = null;
    cellUnit = null;
    baseIndices = null;
    placers[2].clear();
    placers[1].clear();
    Runtime.getRuntime().gc();
  }

  private static void updateShake()
  {
    if (shakeAmount > 8192)
    {
      shakeAmount -= 8192;
      shakeX = (short)(shakeAmount >> 16);
      if (shakeDir) shakeX = (short)-shakeX;
      shakeY = (short)-shakeX;
      shakeDir = !shakeDir;
    }
    else { shakeX = 0; shakeY = 0;}
  }

  private final void showMessage(String message)
  {
    long start = 0L;
    resetInputFlags();
    messageText = message;
    start = System.currentTimeMillis();
    needsRedraw = true;
    for (;;)
      {
      checkMemory();
      frameStartMillis = System.currentTimeMillis();
      screenState = 7;
      repaint();
      serviceRepaints();
      if ((System.currentTimeMillis() - start >= 10000L)) break;
      if ((fireHeld)) break;
      sleepMillis = frameDelayMillis - (System.currentTimeMillis() - frameStartMillis);
      if (sleepMillis > 0L) Main.pause(sleepMillis);
    }
  }

private final static String helpText = "\n\t help:\n the more plants you have conquered, the more robots you can construct and the more chances to defeat the enemy you have. after a war unit is created, it can be programmed to complete one of the following tasks 1) search and termination of enemy war units, 2) search and destruction of enemy plants, 3)  search and destruction of" +
    "enemy bases, 4) search and capture of bases, 5) stand and patrol the nearby area, 6) direct manual control by player. to win the game, you need to destroy the last enemy unit. to locate your position in the game, use the map.\n\t controls:\n2-move up;\n8-move down;\n4-move left;\n6-move right;\n5-fire or choose;\n3-enter to menu.";

  // Draws one page of the help text; lines starting with a tab are centered headings.
  private static void drawHelpText()
  {
    if (!needsRedraw) return;
    short lineY = 0;
    activeGraphics.translate(-activeGraphics.getTranslateX(), -activeGraphics.getTranslateY());
    setClipRect(0, 0, screenW, screenH);
    activeGraphics.setColor(0, 0, 0);
    activeGraphics.fillRect(0, 0, screenW, screenH);
    activeGraphics.translate(screenOffsetX, screenOffsetY);
    textLines = (short)((viewHeight - 16) / charH);
    textCols = (short)(viewWidth / charW);
    for (short row = 0; row < textLines >> 1; row = (short)(row + 1))
    {
      short lineStart = textPos;
      boolean isIndented = false;
      short lineWidth = 0;
      short col = 0;
      while (col < textCols)
      {
        switch (helpText.charAt(textPos))
        {
          case '\t': isIndented = true; break;
          case '\n': col = textCols; break;
          default:
            lineWidth = (short)(lineWidth + 1); col = (short)(col + 1); break;
        }
        textPos = (short)(textPos + 1);
        if (textPos >= helpText.length()) break;
      }
      short lineX;
      if (isIndented)
      {
        setDrawColor(255, 255, 255);
        lineX = (short)(viewWidth - lineWidth * charW >> 1);
      }
      else
      {
        setDrawColor(0, 255, 0);
        lineX = 0;
      }
      textPos = lineStart;
      short i = 0;
      while (i < textCols)
      {
        char ch = helpText.charAt(textPos);
        switch (ch)
        {
           case '\t': break;
           case '\n': i = textCols; break;
           default:
             drawGlyph(ch, lineX, lineY, true);
             i = (short)(i + 1); lineX += charW;
             break;
        }
        textPos = (short)(textPos + 1);
        if ((textPos >= helpText.length())) { row = textLines; break;}
      }
      lineY += charH << 1;
    }
    textEnd = textPos;
    setDrawColor(255, 255, 255);
    String label = "";
      if (textEnd >= helpText.length())
      label = "the end";
    else
        label = "more...";
    int labelX = viewWidth - label.length() * charW >> 1;
    drawText(label, labelX, viewHeight - charH, true);
    needsRedraw = false;
  }

  private final void runHelpLoop()
  {
    resetInputFlags();
    needsRedraw = true;
    textPos = 0;
    textEnd = 0;
    setFontSize(1);
    for (;;)
      {
      frameStartMillis = System.currentTimeMillis();
      checkMemory();
      if ((leftHeld | rightHeld | upHeld | downHeld | fireHeld | selectHeld))
      {
        if ((textEnd >= helpText.length()))
        {
          setFontSize(0);
          break;
        }
        else
        {
          textPos = textEnd;
          needsRedraw = true;
          resetInputFlags();
       }
      }
      screenState = 10;
      repaint();
      serviceRepaints();
      sleepMillis = frameDelayMillis - (System.currentTimeMillis() - frameStartMillis);
      if (sleepMillis > 0L) Main.pause(sleepMillis);
    }
  }

  private final void showLevelIntro()
  {
    long start = 0L;
    resetInputFlags();
    start = System.currentTimeMillis();
    levelTitle = "level " + padNumber(currentLevel + 1, 2);
    cursorImage = -1;
    needsRedraw = true;
    for (;;)
      {
      frameStartMillis = System.currentTimeMillis();
      checkMemory();
      screenState = 8;
      repaint();
      serviceRepaints();
      if ((System.currentTimeMillis() - start >= 10000L)) break;
      if ((fireHeld)) break;
      sleepMillis = frameDelayMillis - (System.currentTimeMillis() - frameStartMillis);
      if (sleepMillis > 0L) Main.pause(sleepMillis);
    }
  }

  private final byte chooseLevel()
  {
    levelMenu = new String[maxLevel + 1];
    for (int L = 0; L <= maxLevel; L++) levelMenu[L] = (L + 1) + "." + levelNames[L];
    int idx = showMenu("CHOOSE LEVEL:", levelMenu, maxLevel);
    return (byte)idx;
  }

  private final boolean runCampaignLevel()
  {
    boolean done = false;
    boolean won = false;
    shakeAmount = 0;
    cursorImage = 57;
    try
    {
      currentLevel = chooseLevel();
      levelName = levelNames[currentLevel];
      loadMapFile("/arg/Map/" + mapFileNames[currentLevel]);
      showLevelIntro();
      resetInputFlags();
      needsRedraw = true;
      do
      {
        frameStartMillis = System.currentTimeMillis();
        checkMemory();
        hoverUnit = -1;
        screenState = 1;
        repaint();
        serviceRepaints();
        cursorImage = hoverUnit != -1 ? (short)58 : (short)57;
            cursorMoved = false;
        if (leftHeld)
            {
          cursorX = (short)(cursorX - scrollStep);
          if (cursorX < cursorMinX)
          {
            cursorX = cursorMinX;
            camX -= scrollStep;
            if (camX < 0) camX = 0;
          }
          cursorMoved = true;
        }
        if (rightHeld)
          {
          cursorX = (short)(cursorX + scrollStep);
          if (cursorX >= cursorMaxX)
          {
            cursorX = (short)(cursorMaxX - 1);
            camX += scrollStep;
            if (camX >= maxCamX) camX = maxCamX;
          }
          cursorMoved = true;
        }
        if (upHeld)
            {
          cursorY = (short)(cursorY - scrollStep);
          if (cursorY < cursorMinY)
          {
            cursorY = cursorMinY;
            camY -= scrollStep;
            if (camY < -24) camY = -24;
          }
          cursorMoved = true;
        }
        if (downHeld)
          {
          cursorY = (short)(cursorY + scrollStep);
          if (cursorY >= cursorMaxY)
          {
            cursorY = (short)(cursorMaxY - 1);
            camY += scrollStep;
            if (camY >= maxCamY) camY = maxCamY;
          }
        cursorMoved = true;
        }
        if (fireHeld)
          {
          if ((hoverUnit != -1 && (units[hoverUnit] != null)))
              {
            switch (units[hoverUnit].getKind())
            {
              case 5:
                runConstructionBase(hoverUnit);
                break;
              case 12:
              {
                short choice = (short)showMenu("GIVE ORDER:", orderNames);
                if (units[hoverUnit] != null)
              {
                  switch (choice)
                  {
                    case 2:
                      ((Unit) units[hoverUnit]).setMode(7);
                      if (soundEnabled) SoundPlayer.play(soundPartChoose);
                      runUnitOrders(hoverUnit);
                      break;
                    case 3:
                      ((Unit) units[hoverUnit]).orderRetreat();
                      break;
                    case 8:
                      break;
                    default:
                      ((Unit) units[hoverUnit]).setMode(orderCodes[choice]);
                      break;
                  }
                }
                break;
              }
              default:
                break;
              }
            }
            }
        else if (selectHeld)
          {
          switch (showMenu("PAUSE:", pauseMenu))
          {
            case 0:
              runMapView();
              break;
            case 1:
              if (loadRecordExists())
              {
                if (!loadGame())
                    {
                  showMenu("ERROR:", loadErrorMsg);
                  done = true;
                }
                else
                {
                  showMenu("MESSAGE:", mapLoadedMsg);
                }
              }
              else
              {
                showMenu("MESSAGE:", noRecordsMsg);
              }
              break;
            case 2:
              if (!saveGame())
                    {
                showMenu("ERROR:", saveErrorMsg);
                done = true;
              }
              else
              {
                showMenu("MESSAGE:", mapSavedMsg);
              }
              break;
            case 3:
              done = true;
              break;
            default:
              break;
          }
        }
        if (cursorMoved)
        {
          scrollAccum += 49192;
          if (scrollAccum > 655360) scrollAccum = 655360;
        }
        else
        {
          scrollAccum = 132072;
        }
        scrollStep = (short)(scrollAccum >> 16);
      updateShake();
      tickUnits();
      placers[2].tick();
      placers[1].tick();
      if ((placers[2].isDefeated() || placers[1].isDefeated())) done = true;
      sleepMillis = frameDelayMillis - (System.currentTimeMillis() - frameStartMillis);
      if (sleepMillis > 0L) Main.pause(sleepMillis);
      } while (!done);
      if (soundEnabled) soundPlayer.stop();
      if ((playerSide != 0))
        {
        byte enemy = playerSide == 2 ? (byte)1 : (byte)2;
        if (!placers[playerSide].isDefeated())
          {
          if ((placers[enemy].isDefeated()))
          {
            if (soundEnabled) SoundPlayer.play(musicVictory);
            showMessage(winnerMsg);
            if (currentLevel == maxLevel) maxLevel = (byte)(maxLevel + 1);
            if ((maxLevel >= levelCount)) maxLevel = (byte)(levelCount - 1);
            won = currentLevel < (byte)(levelCount - 1);
          }
        }
        else
        {
          if (soundEnabled) SoundPlayer.play(musicDefeat);
          showMessage(defeatedMsg);
        }
      }
      else if ((placers[2].isDefeated()))
      {
        if (soundEnabled) SoundPlayer.play(musicDefeat);
        showMessage(redDefeatedMsg);
      }
      else if ((placers[1].isDefeated()))
      {
        if (soundEnabled) SoundPlayer.play(musicDefeat);
        showMessage(blueDefeatedMsg);
      }
      if (soundEnabled) soundPlayer.stop();
      }
    catch (Exception e) {}
    return won;
  }

  public final void run()
  {
    boolean exitApp = false;
    try
    {
      Main.loadSettings();
      initGameState();
      loadMapResources();
      loadBrickImages();
      soundEnabled = soundEnabled && SoundPlayer.isSupported();
      soundPlayer.initialize();
      loadSoundEffects();
   }
    catch (Exception e)
    {
      return;
    }
    do
      {
      if (soundEnabled) SoundPlayer.play(musicTitle);
      needsRedraw = true;
      switch (runMenuLoop())
      {
        case 0:
          try
          {
          if (soundEnabled) soundPlayer.stop();
            releaseBrickImages();
            loadBackgroundImage();
            while (runCampaignLevel()) {}
            releaseBackground();
            this.loadBrickImages();
          if (soundEnabled) soundPlayer.stop();
        }
          catch (Exception e) {exitApp = true;}
          break;
        case 1:
        soundEnabled = !soundEnabled;
          soundEnabled = soundEnabled && SoundPlayer.isSupported();
        soundPlayer.stop();
          menuItems[1] = soundEnabled ? soundOnLabel : soundOffLabel;
          break;
          case 2:
            runHelpLoop();
            break;
          case 3:
            exitApp = true;
            break;
          default:
            break;
          }
      } while (!exitApp);
    Main.exitApp();
}
}
