/*
 * Runs a full-screen game as a state machine driven by its own thread. run calls update and then
 * repaints, and both update and paint switch on the shared static state code. Key events become
 * fourteen slots in keyStates, with pendingKeyStates holding changes that arrive within one frame,
 * and updateKeys ages those slots at the end of update. Loading is spread across frames: states 22
 * and 23 advance loadStep by one per update, loading one batch of images, the level or music per
 * step and drawing a bar, until step 21 switches to play or the title menu. Each screen pairs a
 * draw method called from paint with an update method called from update, and helpers wrap,
 * outline or page text and read bytes and big-endian shorts from streams.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor calls init, so a new canvas starts in state 20 with running set; nothing is
 * updated until startThread runs the loop.
 */
public class GameCanvas extends FullCn implements Runnable
{
  /**
   * Copies messageShown in paint: true while a triggered message is on screen, and back to false
   * once it closes.
   */
  public boolean transitionDone = false;
  public static int colorDarkBrown = 6697779;
  public static int colorDarkRed = 3342336;
  public static int colorGold = 16763904;
  public static int colorPale = 16777113;
  public static int colorCyan = 13434879;
  public static int colorTan = 13408563;
  public static int colorGray = 10066329;
  public int previousState = 0;
  public String[] controlHelpTexts = { "2 прыжок / на лестницу", "8 пригнуться/ вниз по  лестнице", "Влево/4 идти влево", "Право / идти вправо 6", "Кнопка 5 /аттака", "Супер удар /закладка взрывчатки 0" };

  public String[] contactInfoTexts = { "Сетевое подключение создается как обычно, вручную!", "Веб сайт:", "www.gamestudio.example", "Электронная почта:", "service@gamestudio.example", "Линия обслуживания:", "00000000000" };
  public int selectedIndex = 0;
  public static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  /**
   * When set, drawWrappedText draws only lines whose top y lies between clipTop and clipBottom and
   * clips to that band; otherwise it uses the whole 240 by 320 screen.
   */
  public static boolean clipEnabled = false;
  public static int clipTop = 0;
  public static int clipBottom = 128;
  public static int spare = 0;
  public InfoForm messageBox = new InfoForm();
  public static String[] mainMenuItems = { "Вернутся в игру", "Начать заново", "Настройки игры", "Помощь по игре", "О нас", "Назад на интерфейс" };
  public int storyPage = 0;
  /**
   * Start time for the game-over pause: updateGameOver leaves state 8 once 1500 ms have passed
   * since this value, so it must be set when state 8 is entered.
   */
  public static long timerStart = 0L;
  public String[] confirmTexts = { "Просмотр прогресса", "Есть сохранение вашей игры", "Пожалуйста выберите, действительно ли вы хотите", "играть сначала?", "Все ваши сохранения будут потеряны.", "\"Да\", начать заново", "\"Нет\", продолжить игру" };

  public static int textScroll = 0;
  public long lastTime = 0L;
  // per-key state: 0 idle, 1 just pressed, 2 held, 3 repeated press, -1 released
  public static byte[] keyStates = new byte[14];

  /**
   * Holds a change that arrives while its slot still shows a one-frame value, so a press and a
   * release inside one frame are both seen; updateKeys copies a non-zero entry into keyStates and
   * clears it.
   */
  public static byte[] pendingKeyStates = new byte[14];
  public LevelManager gameWorld = null;

  public Image[] splashImages = null;

  public Image storyImage = null;

  public Image[] menuImages = null;

  public static Font titleFont = null;

  /**
   * Step counter for the staged loaders. It must be reset to 0 before entering state 22 or 23,
   * because each loader increments it first and then acts on step numbers 1 to 21.
   */
  public static int loadStep;

  public static byte[] readBuffer = new byte[4];
  public static int[] scratchInts = new int[8];
  public static boolean musicEnabled = true;
  public static boolean debugFlag = false;
  public static String[] stringsCache = null;
  public static int spriteSize = 16;
  public static int noneIndex = -1;
  public static Random random = new Random();
  public static boolean keyDebounce = false;
  public static long keyDebounceStart = 0L;
  public static long frameElapsed;
  public static long frameStart;
  /**
   * Target frame length in ms: run sleeps frameDelay minus the frame's time, so a 20 ms frame
   * sleeps 40 ms and a frame of 60 ms or more does not sleep.
   */
  public static long frameDelay = 60L;
  public static Graphics screenGraphics;
  /**
   * Screen code read by both update and paint: 0 play, 1 title menu, 2 sound menu, 5 confirm
   * dialog, 6 in-game menu, 7 story pages, 8 game over, 20 and 21 splash, 22 level loading, 23
   * menu loading.
   */
  public static int state = 0;

  private int unusedLimit = 0; private byte running = 0;
  private Thread gameThread = null;
  /**
   * Level to load. loadLevelAssets picks map and music by pairs (1-2, 3-4, 5-6), and update saves
   * this value to progressStore on each state-22 frame.
   */
  public static int selectedLevel = 1;

  /**
   * While false, KEYPRESSED and KEYRELEASED ignore all keys. Menus clear it when loading starts,
   * and the loaders set it again at step 21.
   */
  public static boolean inputEnabled = true;
  /**
   * Counts updates since the last new key press. updateKeys increments it, a new press or
   * clearKeys resets it, and state 21 uses it as a 40-frame splash timeout.
   */
  public static int idleFrames;

  /**
   * Slot of the last new press, or -1 after clearKeys. A repeat of the same slot within 4 frames
   * is recorded as state 3 instead of 1.
   */
  public static int currentKey = -1;
  public static int previousKey = -1;
  public int extraCounterW = 0;

  public int extraCounterX = 0;

  public int idleTicks = 0;

   /**
    * Each row pairs a sprite data file with an image file. loadSpriteSheet reads column 0 and
    * loadLevelAssets loads column 1 into levelImages at the same index. Rows 3 and 4 share one
    * data file but use different images.
    */
   private static String[][] assetPaths = {
     { "/prince.bin", "/prince.png" },
     { "/kulou.bin", "/kulou.png" }, 
     { "/store_ren.bin", "/store_ren.png" }, 
     { "/red_slm.bin", "/red_slm.png" }, 
     { "/red_slm.bin", "/blue_slm.png" }, 
     { "/ball.bin", "/ball.png" }, 
     { "/blood.bin", "/blood.png" }, 
     { "/boom.bin", "/boom.png" }, 
     { "/door_blue.bin", "/door_blue.png" }, 
     { "/door_red.bin", "/door_red.png" }, 
     { "/gun.bin", "/gun.png" }, 
     { "/key.bin", "/key.png" }, 
     { "/stone.bin", "/stone.png" }, 
     { "/switch_gre.bin", "/switch_gre.png" }, 
     { "/switch_red.bin", "/switch_red.png" }, 
     { "/cup.bin", "/cup.png" }
   };

  /**
   * One image per assetPaths row. releaseImages replaces each entry with a 2 by 2 placeholder
   * rather than leaving it null.
   */
  public static Image[] levelImages = new Image[16];

  public static boolean loaded = false;

  public static SoundPlayer music = null;

  public static Image[] menuBarImages = new Image[2];

  public static Image mapImage = null;

  /**
   * True while a triggered help message overlays play. paint stores drawPagedText's result here,
   * so a scroll index past the last page clears it.
   */
  public static boolean messageShown = false;

  public SaveStore progressStore = null;

  public GameCanvas()
  {
    try
    {
      init();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Marks the canvas running and sets state 20 with loadStep 0, so the first update loads the
   * splash images. The game thread is started separately by startThread.
   */
  public void init() throws Exception {
    this.running = 1;
    loadStep = 0;
    state = 20;
    setFullScreenMode(true);
    GameMap.createBuffers(240, 320);

    this.progressStore = new SaveStore();
  }

  /**
   * Clears the whole 240 by 320 screen to black, then draws the screen for the current state.
   * Nothing is drawn until init has set running.
   */
  public void paint(Graphics g) {
    if (this.running == 0) {
      return;
    }
    screenGraphics = g;
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 240, 320);
    switch (state) {
    case 0:
      GameMap.updateView(LevelManager.viewX, LevelManager.viewY);
      this.gameWorld.drawActors();
      drawProgressBar(LevelManager.player.health, LevelManager.player.maxHealth);

      // The message box is paged by textScroll. textScroll is reset to 0 whenever no message is
      // showing, so the next message starts at its first page.
      if (messageShown) {
        this.transitionDone = messageShown;
        messageShown = drawPagedText(titleFont, 0, 16777215, 240, 50, 0, 0, LevelManager.triggeredIndex, textScroll);

      }
      else {
        textScroll = 0;
        if (this.transitionDone != messageShown) {
          this.transitionDone = messageShown;
        }
      }

      // drawProgressBar and drawPagedText set their own clips, so the full-screen clip is restored
      // before the icon is drawn.
      screenGraphics.setClip(0, 0, 240, 320);

      // The icon moves down 1 px for the first half of every second, so it blinks.
      screenGraphics.drawImage(menuBarImages[1], 3, 320 + (System.currentTimeMillis() % 1000L >= 500L ? 0 : 1), Graphics.BOTTOM | Graphics.LEFT);
      break;
    case 1:
      drawMenu(selectedIndex);
      break;
    case 2:
      drawSoundMenu();
      break;
    case 6:
      drawMainMenu(selectedIndex);
      break;
    case 7:
      drawStoryPage(storyPage);
      break;
    case 8:
      drawGameOver();
      break;
    // State 20 only shows a white screen; its images are loaded in update during the same frame.
    case 20:
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, 240, 320);

      break;
    case 21:
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.clipRect(0, 0, 240, 320);
      screenGraphics.setColor(16777215);

      screenGraphics.fillRect(0, 0, 240, 320);
      // Shows the first splash image while it exists. update nulls it after the first timeout, so
      // the second image shows next.
      if (this.splashImages[0] == null) {
        screenGraphics.drawImage(this.splashImages[1], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      }
      else {
        screenGraphics.drawImage(this.splashImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      }
      break;
    case 5:
      drawConfirmDialog();
      break;
    case 22:
      drawCenteredText("Загрузка игры", 50, colorPale);

      // loadStep reaches 21 only on the step that leaves the loading state, so the bar covers
      // steps 0 to 20 out of 21.
      if (loadStep <= 20) {
        drawLoadingBar(loadStep, 21);
      }

      break;
    case 23:
      drawCenteredText("Смотрите картинку...", 50, colorPale);

      if (loadStep <= 20) {
        drawLoadingBar(loadStep, 21);
      }

    }
  }

  /**
   * Each pass runs update, then repaint with serviceRepaints, so painting finishes before the
   * frame time is measured. While the canvas is not shown, the loop still sleeps but skips both
   * calls. The loop ends when running is 0 or when startThread has replaced gameThread, so
   * starting a new thread retires the old one at its next check.
   */
  public void run()
  {
    Thread currentThread = Thread.currentThread();
    while ((this.running != 0) && (this.gameThread == currentThread)) {
      frameStart = System.currentTimeMillis();

      if (isShown()) {
        update();

        repaint();
        serviceRepaints();
      }

      try
      {
        frameElapsed = System.currentTimeMillis() - frameStart;
        // A negative elapsed time, as when the clock moves back, skips the sleep.
        if ((frameElapsed >= 0L) && (frameElapsed < frameDelay)) {
          Thread.sleep(frameDelay - frameElapsed);
        }
      }
      catch (Exception localException)
      {
      }
    }
  }

  public void startThread() {
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  /**
   * Stops the music before telling the MIDlet to finish.
   */
  public void exitGame() {
    if (music != null) {
      music.stop();
    }

    ActMIDlet.instance.notifyDestroyed();
    ActMIDlet.instance.destroyApp(true);
  }

  /**
   * Maps a key code to a slot and records a press. Presses within 300 ms of resetKeyDebounce are
   * dropped, so a key held while a screen changes does not act on the new screen.
   */
  public void KEYPRESSED(int keycode) {
    int value = -1;

    if (!inputEnabled) {
      return;
    }

    if (keyDebounce) {
      if (System.currentTimeMillis() - keyDebounceStart <= 300L)
        return;
      keyDebounce = false;
      keyDebounceStart = 0L;
    }

    // Both device keycodes and the digit keys map to the same slot. For example, -4 and KEY_NUM6
    // both map to slot 3.
    switch (keycode)
    {
    case -4:
    case KEY_NUM6:
      value = 3;
      break;
    case -3:
    case KEY_NUM4:
      value = 2;
      break;
    case -2:
    case KEY_NUM8:
      value = 1;
      break;
    case -1:
    case KEY_NUM2:
      value = 0;
      break;
    case -5:
    case KEY_NUM5:
      value = 4;
      break;
    case -6:
      value = 6;
      break;
    case -7:
      value = 5;
      break;
    case KEY_NUM1:
      value = 8;
      break;
    case KEY_NUM3:
      value = 9;
      break;
    case KEY_NUM7:
      value = 10;
      break;
    case KEY_NUM9:
      value = 11;
      break;
    case 58:
      value = 12;
      break;
    case 59:
      value = 13;
      break;
    case KEY_NUM0:
      value = 7;
      break;
    default:
      break;
    }

    // Pressing the same slot again within 4 frames of its last new press, for example at frames 0
    // and 2, marks it 3; idleFrames and currentKey stay unchanged.
    if ((value > -1) && (currentKey == value) && (idleFrames < 4)) {
      keyStates[value] = 3;
      return;
    }
    if (value > -1) {
      idleFrames = 0;
      previousKey = currentKey;
      currentKey = value;
      // If the slot still shows a release this frame, the press is queued so the next updateKeys
      // shows it, instead of overwriting the release.
      if (keyStates[value] == -1) {
        pendingKeyStates[value] = 1;
      }
      else {
        keyStates[value] = 1;
        pendingKeyStates[value] = 0;
      }
    }
  }

  /**
   * Uses the same key-to-slot mapping as KEYPRESSED; the two switches must stay in step.
   */
  public void KEYRELEASED(int keycode)
  {
    int value = -1;

    if (!inputEnabled)
      return;
    switch (keycode)
    {
    case -4:
    case KEY_NUM6:
      value = 3;
      break;
    case -3:
    case KEY_NUM4:
      value = 2;
      break;
    case -2:
    case KEY_NUM8:
      value = 1;
      break;
    case -1:
    case KEY_NUM2:
      value = 0;
      break;
    case -5:
    case KEY_NUM5:
      value = 4;
      break;
    case -6:
      value = 6;
      break;
    case -7:
      value = 5;
      break;
    case KEY_NUM1:
      value = 8;
      break;
    case KEY_NUM3:
      value = 9;
      break;
    case KEY_NUM7:
      value = 10;
      break;
    case KEY_NUM9:
      value = 11;
      break;
    case 58:
      value = 12;
      break;
    case 59:
      value = 13;
      break;
    case KEY_NUM0:
      value = 7;
      break;
    default:
      break;
    }

    // A release of a press that update has not seen yet is queued, so update still reads 1 once.
    // Trace: press sets 1, release queues -1, update reads 1, updateKeys copies -1, and the next
    // updateKeys turns -1 into 0.
    if (value > -1)
      if (keyStates[value] == 1) {
        pendingKeyStates[value] = -1;
      }
      else {
        keyStates[value] = -1;
        pendingKeyStates[value] = 0;
      }
  }

  /**
   * Ages the held-key slots 0 to 4: 1 becomes 2 and -1 becomes 0, unless a pending value replaces
   * it. Slots 5 to 13 are zeroed on each call, so they read non-zero for at most the one update
   * after a press.
   */
  public static void updateKeys()
  {
    idleFrames += 1;

    for (int i = 0; i <= 4; i++)
    {
      if (pendingKeyStates[i] == 0) {
        if (keyStates[i] == 1)
          keyStates[i] = 2;
        else if (keyStates[i] == -1)
          keyStates[i] = 0;
      }
      else {
        keyStates[i] = pendingKeyStates[i];
        pendingKeyStates[i] = 0;
      }

    }

    for (int i = 5; i <= 13; i++)
      keyStates[i] = 0;
  }

  /**
   * Drops all current and queued key states and resets repeat tracking. A key that is down during
   * a screen change must be pressed again to act.
   */
  public static void clearKeys()
  {
    idleFrames = 0;
    currentKey = -1;

    for (int i = 0; i < keyStates.length; i++) {
      keyStates[i] = 0;
      pendingKeyStates[i] = 0;
    }
  }

  /**
   * Runs one frame of logic for the current state, then ages keys. In play, a press on slot 6
   * opens the in-game menu and returns before the world update; clearKeys has already reset the
   * keys.
   */
  public void update() {
    switch (state) {
    case 0:
      this.idleTicks += 1;

      if (keyStates[6] >= 1) {
        state = 6;
        clearKeys();
        return;
      }

      this.gameWorld.update(LevelManager.viewX, LevelManager.viewY);
      break;
    case 7:
      updateStoryPage();
      break;
    case 6:
      updateMainMenu();
      break;
    case 2:
      updateSoundMenu();
      break;
    // Loads both splash images and the title menu art in one frame, then moves to state 21 with
    // debounce set, so an early key press does not skip the splash.
    case 20:
      this.splashImages = new Image[2];
      this.splashImages[0] = ImageLoader.loadImage("/cmcc.png");
      this.splashImages[1] = ImageLoader.loadImage("/sp.png");
      loadStoryImages();
      inputEnabled = true;
      titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      state = 21;
      resetKeyDebounce();
      break;
    case 21:
      // Each splash stays until 40 updates pass or a key is pressed. clearKeys then resets both
      // counters for the next splash.
      if ((idleFrames < 40) && (currentKey == -1)) break;
      clearKeys();
      resetKeyDebounce();

      // The order matters: the first pass nulls image 0 and stays in state 21, and the second pass
      // nulls image 1 and opens the title menu. If image 0 failed to load, the first pass clears
      // image 1 straight away.
      if ((this.splashImages[0] == null) && (this.splashImages[1] != null)) this.splashImages[1] = null;
      if (this.splashImages[0] != null) this.splashImages[0] = null;
      if ((this.splashImages[0] == null) && (this.splashImages[1] == null)) {
        state = 1;
        inputEnabled = true;
        System.gc();
      }

      break;
    case 8:
      updateGameOver();
      break;
    // Each update in state 22 performs one loading step, and the music stop and the save are
    // repeated on every step.
    case 22:
      if (music != null) music.stop();
      this.progressStore.saveValue(selectedLevel);
      loadLevelAssets(selectedLevel);
      clearKeys();
      break;
    case 23:
      if (music != null) music.stop();
      loadGameAssets();
      clearKeys();
      break;
    case 1:
      updateMenu();
      break;
    case 5:
      updateConfirmDialog();
      break;
    }

    updateKeys();
  }

  public static void resetKeyDebounce() {
    keyDebounce = true;
    keyDebounceStart = System.currentTimeMillis();
  }

  /**
   * Centres text horizontally at x 120, with y as the top of the text.
   */
  public static void drawCenteredText(String text, int y, int color) {
    screenGraphics.setColor(color);
    screenGraphics.drawString(text, 120, y, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Draws the left label at the left edge and the right label right-aligned 2 px from the right
   * edge, both on the last font line of the screen. A null label is skipped.
   */
  public static void drawSoftKeys(Font font, String leftLabel, String rightLabel) {
    if (leftLabel != null) {
      screenGraphics.setColor(16777215);
      screenGraphics.drawString(leftLabel, 1, 320 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    if (rightLabel != null) {
      screenGraphics.setColor(16777215);
      screenGraphics.drawString(rightLabel, 240 - font.stringWidth(rightLabel) - 2, 320 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Fills progress*143/total pixels of the 143 px inner bar; for example, step 10 of 21 fills
   * 1430/21 = 68 px.
   */
  private void drawLoadingBar(int progress, int total)
  {
    screenGraphics.drawString("Пожалуйста подождите...", 48, 183, Graphics.TOP | Graphics.LEFT);
    screenGraphics.setColor(16711680);
    screenGraphics.drawRect(48, 213, 144, 6);
    if (progress > 0)
      screenGraphics.fillRect(49, 214, progress * 143 / total, 5);
  }

  /**
   * Calls close on the music player, replaces the level images and the map with 2 by 2
   * placeholders, clears music and requests garbage collection, so the next assets load into freed
   * memory.
   */
  public void releaseImages()
  {
    if ((music != null) && (music.player != null)) music.player.close();
    for (int i = 0; i < levelImages.length; i++) {
      levelImages[i] = null;
      levelImages[i] = Image.createImage(2, 2);

      mapImage = null;
      mapImage = Image.createImage(2, 2);
      music = null;
    }
    System.gc();
  }

  /**
   * Reloads the title menu art with one image per frame. Steps 9 to 20 only advance the bar, and
   * step 21 opens the title menu with input on and debounce set.
   */
  public void loadGameAssets()
  {
    loadStep += 1;

    switch (loadStep) {
    case 1:
      releaseImages();
      break;
    case 2:
      this.storyImage = ImageLoader.loadImage("/story.png");
      break;
    case 3:
      this.menuImages = new Image[5];
      break;
    case 4:
      this.menuImages[0] = ImageLoader.loadImage("/menu_0.png");
      break;
    case 5:
      this.menuImages[1] = ImageLoader.loadImage("/menu_1.png");
      break;
    case 6:
      this.menuImages[2] = ImageLoader.loadImage("/menu_2.png");
      break;
    case 7:
      this.menuImages[3] = ImageLoader.loadImage("/menu_3.png");
      break;
    case 8:
      this.menuImages[4] = ImageLoader.loadImage("/menu_4.png");
      break;
    case 21:
      state = 1;
      inputEnabled = true;
      resetKeyDebounce();
    }
  }

  /**
   * Loads a level one step per update: release, map and world, player image, enemy images, shared
   * item images, music and menu bar. Steps without a case only advance the bar. Step 21 enters
   * play and starts music, so levelIndex must be 1 to 6 for step 13 to have set music.
   */
  public void loadLevelAssets(int levelIndex)
  {
    loadStep += 1;

    switch (loadStep) {
    case 1:
      releaseImages();
      break;
    case 2:
      switch (levelIndex) {
      case 1:
      case 2:
        mapImage = ImageLoader.loadImage("/map01.png");
        break;
      case 3:
      case 4:
        mapImage = ImageLoader.loadImage("/map23.png");
        break;
      case 5:
      case 6:
        mapImage = ImageLoader.loadImage("/map45.png");
      }
      this.gameWorld = new LevelManager(levelIndex);
      break;
    case 3:
      this.gameWorld = new LevelManager(levelIndex);
      break;
    case 4:
      levelImages[0] = ImageLoader.loadImage(assetPaths[0][1]);
      break;
    case 5:
      // Images 1 to 4 load only when hasActorKind finds an actor of that kind; otherwise the
      // placeholder from step 1 stays.
      if (hasActorKind(1)) {
        levelImages[1] = ImageLoader.loadImage(assetPaths[1][1]);
      }
      break;
    case 6:
      if (hasActorKind(2)) {
        levelImages[2] = ImageLoader.loadImage(assetPaths[2][1]);
      }
      break;
    case 7:
      if (hasActorKind(3)) {
        levelImages[3] = ImageLoader.loadImage(assetPaths[3][1]);
      }
      break;
    case 8:
      if (hasActorKind(4)) {
        levelImages[4] = ImageLoader.loadImage(assetPaths[4][1]);
      }
      break;
    case 9:
      // Rows 5 to 15 are loaded for every level.
      for (int i = 5; i <= 15; i++)
        levelImages[i] = ImageLoader.loadImage(assetPaths[i][1]);
      break;
    case 11:
      System.gc();
      break;
    case 13:
      switch (levelIndex) {
      case 1:
      case 2:
        music = new SoundPlayer("0.mid", "MIDI");
        break;
      case 3:
      case 4:
        music = new SoundPlayer("1.mid", "MIDI");
        break;
      case 5:
      case 6:
        music = new SoundPlayer("2.mid", "MIDI");
      }

      break;
    case 14:
      // The menu bar images load once and are then kept, because releaseImages does not touch
      // menuBarImages.
      if (menuBarImages[0] == null) loadMenuImages();
      break;
    case 15:
      System.gc();
      break;
    case 21:
      state = 0;
      music.play();
      inputEnabled = true;
      resetKeyDebounce();
    }
  }

  /**
   * Scans gameWorld.actors and skips null entries. It needs gameWorld, so it is called only after
   * step 2 has built it.
   */
  public boolean hasActorKind(int kind)
  {
    for (int i = 0; i < this.gameWorld.actors.length; i++) {
      if (this.gameWorld.actors[i] == null) continue; if (this.gameWorld.actors[i].kind == kind)
        return true;
    }
    return false;
  }

  /**
   * Sheets are cached in LevelManager.sheets, created with 20 slots, but index must stay below
   * the 16 entries of assetPaths. The sheet is stored before loading, so after a failed load later
   * calls return that same entry.
   */
  public static SpriteSheet loadSpriteSheet(int index, int imageIndex)
  {
    if (LevelManager.sheets == null) {
      LevelManager.sheets = new SpriteSheet[20];
    }

    if (LevelManager.sheets[index] != null)
    {
      return LevelManager.sheets[index];
    }

    try {
      LevelManager.sheets[index] = new SpriteSheet();
      InputStream stream = "a".getClass().getResourceAsStream(assetPaths[index][0]);
      LevelManager.sheets[index].load(stream);
      // The image index is set after load, and only when load and the stream succeed.
      LevelManager.sheets[index].imageIndex = imageIndex;
      stream.close();
    }
    catch (Exception exception) {
      exception.printStackTrace();
      System.out.println("MainCanvas.loadingBaseImageClip() error");
    }
    return LevelManager.sheets[index];
  }

  /**
   * Reads length bytes one by one into buffer from offset and returns length. A -1 from read at
   * the end of the stream is stored as the byte -1; the method returns -1 only when read throws.
   */
  public static int readBytes(InputStream is, byte[] buffer, int offset, int length)
  {
    try {
      for (int i = 0; i < length; i++) {
        buffer[(offset + i)] = (byte)is.read();
      }

      return length;
    }
    catch (Exception ex) {
    }
    return -1;
  }

  public static int readByte(InputStream input)
  {
    try {
      return input.read();
    }
    catch (Exception ex) {
    }
    return -1;
  }

  /**
   * Decodes two bytes as an unsigned big-endian value. For bytes 0x01 and 0xFF: tmp is 1, num is
   * 256 + (-1) = 255, then +256 gives 511 = 0x01FF.
   */
  public static final int readShort(byte[] data, int offset)
  {
    int tmp = data[(offset++)];
    if (tmp < 0) {
      tmp += 256;
    }
    int num = (tmp << 8) + data[offset];
    if (data[offset] < 0) {
      num += 256;
    }

    return num;
  }

  /**
   * Reads two bytes into the shared readBuffer and decodes them with readShort. It returns -1 only
   * if read throws.
   */
  public static int readStreamShort(InputStream is)
  {
    try {
      for (int i = 0; i < 2; i++) {
        readBuffer[i] = (byte)is.read();
      }

      return readShort(readBuffer, 0);
    }
    catch (Exception ex) {
    }
    return -1;
  }

  /**
   * Returns a value from min to max inclusive. For min 2 and max 5, abs(nextInt() % 4) is 0 to 3,
   * so the result is 2 to 5. When max is not above min, the result is -1.
   */
  public static int randomRange(int min, int max)
  {
    try
    {
      if (max - min <= 0) {
        return -1;
      }

      return Math.abs(random.nextInt() % (max - min + 1)) + min;

    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }return (-1);
  }

  public static void drawImageRegion(Image sourceImage, int x, int y, int width, int height, int transform, int destX, int destY, int anchor)
  {
    screenGraphics.drawRegion(sourceImage, x, y, width, height, transform, destX, destY, anchor);
  }

  // Draws text split into lines at '&'; returns whether the text still fits above two line heights
  public static boolean drawWrappedText(String text, int startX, int startY, Graphics g, int align, int lineHeight, int fillColor, int borderColor, int flag, Font font)
  {
    int i = 0;
    int j = 0;
    int x = startX;
    int y = startY;

    if (lineHeight < 1) {
      lineHeight = 12;
    }

    while (true) {
      // Scans j forward to the next '&' or the end. The text from i to j is one line, and the '&'
      // itself is never drawn.
      if ((j < text.length()) && (text.charAt(j) != '&')) {
        j++;
        continue;
      }
      String sub = text.substring(i, j);

      if (clipEnabled) {
        if ((clipTop <= y) && (y <= clipBottom)) {
          g.setClip(0, clipTop, 240, clipBottom - clipTop);

          int anchor;
          // Align 2 centres each line at x 120 and ignores startX; align 1 anchors lines at their
          // right edge, and any other value anchors them at their left.
          if (align == 2) {
            anchor = Graphics.TOP | Graphics.HCENTER;
            x = 120;
          } else {
            anchor = align == 1 ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT;
          }

          if (flag == 1)
            drawOutlinedText(sub, x, y, g, fillColor, borderColor, anchor, 1, font);
          else {
            drawOutlinedText(sub, x, y, g, fillColor, borderColor, anchor, 0, font);
          }
        }
      }
      else if ((0 <= y) && (y <= 320)) {
        g.setClip(0, 0, 240, 320);

        int anchor;
        if (align == 2) {
          anchor = Graphics.TOP | Graphics.HCENTER;
          x = 120;
        } else {
          anchor = align == 1 ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT;
        }

        if (flag == 1)
          drawOutlinedText(sub, x, y, g, fillColor, borderColor, anchor, 1, font);
        else {
          drawOutlinedText(sub, x, y, g, fillColor, borderColor, anchor, 0, font);
        }
      }

      y += lineHeight;
      j++;
      i = j;
      if (j >= text.length()) {
        // y is already past the last line here. With start -30 and height 20, a one-line text
        // gives y -10, which is below 39, so the result is true.
        return y < lineHeight * 2 - 1;
      }
    }
  }

  /**
   * Style 1 draws the text four times in borderColor, offset 1 px left, right, up and down, then
   * once in fillColor on top, giving a 1 px outline. Other styles draw only in fillColor.
   */
  public static void drawOutlinedText(String text, int x, int y, Graphics g, int fillColor, int borderColor, int anchor, int style, Font font) {
    g.setFont(font);

    switch (style) {
    case 1:
      g.setColor(borderColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(fillColor);
      g.drawString(text, x, y, anchor);
      break;
    default:
      g.setColor(fillColor);
      g.drawString(text, x, y, anchor);
    }
  }

  /**
   * Draws the title background and only the selected menu image, at y 145 plus selectedIndex times
   * (image height + 4), so each item has its own row.
   */
  public void drawMenu(int selectedIndex) {
    screenGraphics.drawImage(this.storyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawImage(this.menuImages[selectedIndex], 8, 145 + selectedIndex * (this.menuImages[selectedIndex].getHeight() + 4), Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Up or left moves the selection back, and down or right moves it forward, wrapping over the
   * menu images. Slot 4 or 6 activates the item. Only a fresh press (state 1) counts, so holding a
   * key moves one step.
   */
  public void updateMenu()
  {
    if ((keyStates[0] == 1) || (keyStates[2] == 1)) {
      this.selectedIndex -= 1;
      if (this.selectedIndex < 0)
        this.selectedIndex = (this.menuImages.length - 1);
    }
    if ((keyStates[1] == 1) || (keyStates[3] == 1)) {
      this.selectedIndex += 1;
      if (this.selectedIndex == this.menuImages.length)
        this.selectedIndex = 0;
    }
    if ((keyStates[4] == 1) || (keyStates[6] == 1)) {
      switch (this.selectedIndex) {
      case 0:
        int savedLevel;
        try {
          // A saved level above 1 goes through the confirm dialog. A level of 1 or less, or a
          // store that throws, starts level 1 loading at once.
          savedLevel = this.progressStore.loadLastValue();

        }
        catch (Exception localException) {
          savedLevel = 1;
        }

        if (savedLevel > 1) {
          selectedLevel = savedLevel;
          state = 5;
        }
        else {
          selectedLevel = 1;
          loadStep = 0;
          state = 22;
          inputEnabled = false;
          releaseStoryImages();
          this.selectedIndex = 0;
        }
        break;
      case 1:
        previousState = state;
        state = 2;
        break;
      case 2:
        this.messageBox.showInfo("Помощь");
        break;
      case 3:
        this.messageBox.showInfo("Включено");
        break;
      case 4:
        exitGame();
      }
    }
  }

  /**
   * Draws the six items 25 px apart from y 15, using the outline colour to mark the selected one.
   */
  public void drawMainMenu(int selectedIndex)
  {
    for (int menuY = 0; menuY < mainMenuItems.length; menuY++) {
      int menuSubY = 15 + menuY * 25;
      int textcolor = menuY == selectedIndex ? colorTan : colorGray;
      drawOutlinedText(mainMenuItems[menuY], 120, menuSubY, screenGraphics, colorPale, textcolor, Graphics.TOP | Graphics.HCENTER, 1, bodyFont);
    }

    screenGraphics.setClip(0, 0, 240, 320);

    drawSoftKeys(titleFont, "Решение", "");
  }

  /**
   * Uses the same wrapping navigation as updateMenu over mainMenuItems, and slot 5 returns to
   * play. Keys are cleared at the end of every call, so each press acts once.
   */
  public void updateMainMenu() {
    if ((keyStates[0] == 1) || (keyStates[2] == 1)) {
      this.selectedIndex -= 1;
      if (this.selectedIndex < 0)
        this.selectedIndex = (mainMenuItems.length - 1);
    }
    if ((keyStates[1] == 1) || (keyStates[3] == 1)) {
      this.selectedIndex += 1;
      if (this.selectedIndex > mainMenuItems.length - 1) {
        this.selectedIndex = 0;
      }
    }

    if (keyStates[5] == 1) {
      state = 0;
    }

    if ((keyStates[4] == 1) || (keyStates[6] == 1)) {
      switch (this.selectedIndex) {
      case 0:
        state = 0;
        break;
      case 1:
        state = 22;
        inputEnabled = false;
        loadStep = 0;
        break;
      case 2:
        previousState = state;
        state = 2;
        break;
      case 3:
        this.messageBox.showInfo("Помощь");
        break;
      case 4:
        this.messageBox.showInfo("Включено");
        break;
      case 5:
        // Returning to the title reloads the menu art through state 23 and stops the music.
        state = 23;
        inputEnabled = false;
        loadStep = 0;
        this.selectedIndex = 0;
        music.stop();
      }

    }

    clearKeys();
  }

  /**
   * Wraps the page text to 160 px and draws the lines centred, 18 px apart from y 20.
   */
  public void drawStoryPage(int pageIndex) {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 240, 320);
    screenGraphics.setColor(colorPale);
    Vector lines = wrapText(LevelManager.endTexts[pageIndex], titleFont, 160, "");
    for (int i = 0; i < lines.size(); i++) {
      screenGraphics.drawString(String.valueOf(lines.elementAt(i)), 120, 20 + i * 18, Graphics.TOP | Graphics.HCENTER);
    }
    screenGraphics.setClip(0, 0, 240, 320);
    drawSoftKeys(titleFont, "Решение", "");
  }

  /**
   * Slot 4 or 6 moves to the next page. After the last page, the title art is reloaded through
   * state 23 and storyPage goes back to 0.
   */
  public void updateStoryPage() {
    if ((keyStates[4] == 1) || (keyStates[6] == 1)) {
      this.storyPage += 1;
    }

    if (this.storyPage >= LevelManager.endTexts.length) {
      state = 23;
      inputEnabled = false;
      loadStep = 0;
      this.selectedIndex = 0;
      this.storyPage = 0;
    }
  }

  public void drawGameOver() {
    drawOutlinedText("Конец игры", 120, 160, screenGraphics, 16777215, 16763955, Graphics.TOP | Graphics.HCENTER, 1, bodyFont);
  }

  /**
   * Waits for 1500 ms from timerStart. If timerStart is 1000, the first update at 2500 or later
   * releases the level images and starts the state-23 reload.
   */
  public void updateGameOver()
  {
    if (System.currentTimeMillis() - timerStart >= 1500L) {
      releaseImages();
      state = 23;
      inputEnabled = false;
      loadStep = 0;
      this.selectedIndex = 0;
    }
  }

  /**
   * Draws the seven confirm lines centred, 30 px apart from y 25, with the two soft-key labels.
   */
  public void drawConfirmDialog()
  {
    screenGraphics.setFont(titleFont);
    screenGraphics.setColor(16777215);

    for (int textIndex = 0; textIndex < this.confirmTexts.length; textIndex++) {
      screenGraphics.drawString(this.confirmTexts[textIndex], 120, 25 + textIndex * 30, Graphics.TOP | Graphics.HCENTER);
    }

    drawSoftKeys(titleFont, "Да", "Нет");
  }

  /**
   * Slot 5 keeps the saved level stored in selectedLevel, and slot 6 resets it to 1. Either one
   * releases the title art and starts state-22 loading from step 0.
   */
  public void updateConfirmDialog() {
    if (keyStates[5] == 1) {
      loadStep = 0;
      state = 22;
      inputEnabled = false;
      releaseStoryImages();
      this.selectedIndex = 0;
    }

    if (keyStates[6] == 1) {
      selectedLevel = 1;
      loadStep = 0;
      state = 22;
      inputEnabled = false;
      releaseStoryImages();
      this.selectedIndex = 0;
    }
  }

  /**
   * The label names the opposite of the current SoundPlayer.enabled value. Align 2 centres it, so
   * the 240 x argument has no effect.
   */
  public void drawSoundMenu() {
    String label = SoundPlayer.enabled ? "<Выключить>" : "<Включить>";
    String fullLabel = "Звук" + label;

    drawWrappedText(fullLabel, 240, 70, screenGraphics, 2, 20, colorPale, colorTan, 0, bodyFont);

    screenGraphics.setClip(0, 0, 240, 320);
    drawSoftKeys(titleFont, "Возврат", "");
  }

  /**
   * Slot 5 or 6 returns to previousState. Left or right toggles sound, and music is stopped or
   * played only when the menu was opened from the in-game menu (previousState 6).
   */
  public void updateSoundMenu() {
    if ((keyStates[6] == 1) || (keyStates[5] == 1)) {
      state = previousState;
    }
    if ((keyStates[2] == 1) || (keyStates[3] == 1)) {
      SoundPlayer.enabled = !SoundPlayer.enabled;

      if (previousState == 6) {
        if (!SoundPlayer.enabled)
          music.stop();
        else
          music.play();
      }
    }
  }

  private void loadMenuImages()
  {
    try {
      menuBarImages[0] = ImageLoader.loadImage("/mainbar.png");
      menuBarImages[1] = ImageLoader.loadImage("/menu.png");

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Draws the bar image, then a red fill 43*current/max pixels wide; for example, health 50 of 100
   * gives 21 px. max must be non-zero.
   */
  private void drawProgressBar(int current, int max) {
    screenGraphics.setClip(0, -10, 240, 320);
    screenGraphics.drawImage(menuBarImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    screenGraphics.setColor(16711680);
    screenGraphics.fillRect(26, 8, 43 * current / max, 5);
  }

  /**
   * Wraps the chosen help text to areaWidth-6 and shows one page in a box at the bottom. With font
   * height 12 and areaHeight 50, lineHeight is 15, so there are 3 lines per page, a top offset of
   * 50%15/2 = 2, and 3 pages for 7 lines.
   */
  private boolean drawPagedText(Font font, int bgColor, int textColor, int areaWidth, int areaHeight, int borderColor, int paddingX, int messageIndex, int pageIndex)
  {
    Vector lines = wrapText(LevelManager.helpTexts[messageIndex], font, areaWidth - 6, "");

    int lineHeight = font.getHeight() + 3;
    int linesPerPage = areaHeight / lineHeight;
    int pageCount = lines.size() / linesPerPage + (lines.size() % linesPerPage > 0 ? 1 : 0);

    // An out-of-range page returns false, which paint stores in messageShown and so ends the
    // message overlay.
    if ((pageIndex >= pageCount) || (pageIndex < 0)) {
      return false;
    }
    screenGraphics.setClip(0, 0, 240, 340);
    screenGraphics.setColor(bgColor);
    screenGraphics.fillRect(0, 320 - areaHeight, 240, 50);

    screenGraphics.setColor(16763955);
    screenGraphics.drawRect(0, 320 - areaHeight - 1, 239, areaHeight);

    int verticalOffset = areaHeight % lineHeight / 2;

    screenGraphics.setFont(font);

    for (int lineIdx = 0; (lineIdx < linesPerPage) && 
      (pageIndex * linesPerPage + lineIdx < lines.size()); lineIdx++) {
      screenGraphics.setColor(textColor);
      String lineText = String.valueOf(lines.elementAt(pageIndex * linesPerPage + lineIdx));
      screenGraphics.drawString(lineText, 3, 320 - areaHeight + verticalOffset + font.getHeight() * lineIdx + 3 * lineIdx, Graphics.TOP | Graphics.LEFT);
    }

    return true;
  }

  /**
   * Breaks text into lines no wider than maxWidth, preferring a newline when the text before it
   * fits. Exceptions end the loop, and the lines found so far are returned.
   */
  public Vector wrapText(String fullText, Font font, int maxWidth, String breakChars)
  {
    Vector wrappedLines = new Vector();
    String subString = fullText;
 int subStringLength = 1; int lastIndex = 0; int offset = 0;

    try {
      while (!subString.equals("")) {
        offset = subString.indexOf("\n");

        // A newline is the break point only if the text before it fits. A newline at index 0 gives
        // an empty line, and the newline is then dropped below.
        if (offset > 0) {
          String previewText = subString.substring(0, offset - 1);

          if (font.stringWidth(previewText) >= maxWidth) {
            offset = -1;
          }
        }

        if (offset == -1)
        {
          // The search starts at the previous line's length and moves one character at a time,
          // down while too wide and up while it fits, until the piece fits but one more character
          // would not, or the end is reached.
          if (subStringLength > subString.length()) {
            offset = subString.length();
          }
          else {
            offset = subStringLength;
            int offsetStep = font.stringWidth(subString.substring(0, offset)) > maxWidth ? -1 : 1;

            if (offset < subString.length()) {
              do {
                String currentPiece = subString.substring(0, offset);
                String nextPiece = subString.substring(0, offset + 1);

                if ((font.stringWidth(currentPiece) <= maxWidth) && (font.stringWidth(nextPiece) > maxWidth))
                  break;
                offset += offsetStep;
              }

              while (offset != subString.length());
            }
          }

          // With break characters, the cut moves back to just after the last one found, and if
          // none is found the width cut is kept. The callers here pass an empty string.
          if (!breakChars.equals("")) {
            int fallbackOffset = offset;

            if (offset < subString.length()) {
              do {
                String charNow = subString.substring(offset - 1, offset);

                if (breakChars.indexOf(charNow) != -1) break;
                offset--;
              }

              while (offset != 0);

              if (offset == 0) {
                offset = fallbackOffset;
              }
            }
          }
        }

        subStringLength = offset;
        String line = subString.substring(0, offset);
        wrappedLines.addElement(line);
        if (offset == subString.length()) {
          subString = "";
        }
        else {
          subString = subString.substring(offset);

          String firstChar = subString.substring(0, 1);

          // A newline that ended the line is removed so the next line does not start with it.
          if (firstChar.equals("\n")) {
            subString = subString.substring(1);
          }
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("getSubsection:" + e);
    }
    return wrappedLines;
  }

  /**
   * Loads the title background and the five menu images in one call, the same set that
   * loadGameAssets loads across several steps.
   */
  public void loadStoryImages()
  {
    this.storyImage = ImageLoader.loadImage("/story.png");
    this.menuImages = new Image[5];

    for (int i = 0; i < this.menuImages.length; i++) {
      this.menuImages[i] = ImageLoader.loadImage("/menu_" + i + ".png");
    }
  }

  /**
   * Drops the title art before level loading. menuImages must already exist, because the loop
   * reads its length.
   */
  public void releaseStoryImages() {
    this.storyImage = null;
    for (int i = 0; i < this.menuImages.length; i++) {
      this.menuImages[i] = null;
    }
    System.gc();
  }
}
