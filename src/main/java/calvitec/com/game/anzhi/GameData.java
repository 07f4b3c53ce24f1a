package calvitec.com.game.anzhi;

import app.gfx.AnimatedSprite;
import app.gfx.AnimationData;
import app.gfx.SoundPlayer;
import app.gfx.TableLoader;
import app.gfx.UiPainter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;

/**
 * The game object and the static store of the game's tables, names, textures, sound, input state
 * and counters. GameApp creates it, calls initialize() once and then update() and draw() each frame.
 */
public class GameData {

    // 0 before the game object exists, 1 until initialize has run, 2 while running.
    public static int loadState;
    public static GameApp host;
    public static int frameCount;
    public static int platformFlag;
    public static short screenId;
    public static int nextState;
    public static int needsRefresh;
    public static int mapChanged;
    public static int sceneType;
    public static String sceneTitle;
    public static int delayCounter;
    public static int busyCount;
    public static int overlayDepth;
    public static int overlayFrame;
    public static int currentEvent;
    public static int attackedCity;
    public static int defenderId;
    public static int enemyActorId;
    public static int enemyUnitId;
    public static int battleState;
    public static int battleResult;
    public static int chestMode;

    // Image files are read with this suffix.
    public static String imageExt = ".png";

    // Tables under db/ (TableLoader format, row 0 is the header row).
    public static int[][] cityTable;
    public static int[][] factionTable;
    public static int[][] characterTable;
    public static int[][] recordTable;
    public static int[][] skillTable;
    public static int[][] effectTable;
    public static int[][] actionAnims;
    public static int[][] troopTypes;
    public static int[][][] formationMaps;
    public static int[] chestItemPool;
    // Length of one record row.
    public static int itemFieldCount;
    // The three cells in front of a unit, per direction 0..3 (up, right, down, left).
    public static int[][][] frontOffsets = new int[][][]{
            {{0, -1}, {-1, -1}, {1, -1}},
            {{1, 0}, {1, -1}, {1, 1}},
            {{0, 1}, {-1, 1}, {1, 1}},
            {{-1, 0}, {-1, -1}, {-1, 1}}};

    // Name lists under db/, one line per id.
    public static String[] cityNames;
    public static String[] factionNames;
    public static String[] generalNames;
    public static String[] itemNames;
    public static String[] rankNames;
    public static String[] titles;
    public static String[] traitTexts;
    public static String[] greetings;
    public static String[] taskNames;
    public static String[] taskDescriptions;

    // Message lines from db/Text.txt, in this order.
    public static String foodGainText;
    public static String expGainText;
    public static String goldGainText;
    public static String itemGainText;
    public static String usedUpText;
    public static String bagFullText;
    public static String obtainPrefix;
    public static String obtainMiddle;
    public static String msgNoMana;
    public static String msgSkillCooling;
    public static String reelHint;
    public static String headerText;
    public static String specialMessage;

    // Battle result lines.
    public static String resultTime;
    public static String resultHits;
    public static String resultHurt;
    public static String resultKills;

    // Counters kept for the whole game.
    public static int victoryCount;
    public static int defeatCount;
    public static int duelCount;
    public static int enemiesKilled;
    public static int soldiersRecruited;
    public static int[] idCounts;
    public static EventState eventState;
    public static EventState varBank;
    public static int[] eventFlags;
    public static byte[] itemFlags;
    public static int[][] itemCounts;
    public static int[][] unitSlots;
    public static int[][] unitFlags;
    public static int[][] unitCounters;
    public static int specialFlag;

    // Input state.
    public static int touchX;
    public static int touchY;
    public static int touchStartX;
    public static int touchStartY;
    public static int touching;
    public static int dragX;
    public static int dragY;
    public static int increaseHeld;
    public static int decreaseHeld;
    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    public static int keyPressed;
    public static int defendKey;
    public static int chargeLeft;
    public static int chargeRight;
    public static int chargeThreshold;

    // View.
    public static int scrollX;
    public static int scrollY;
    public static int viewOffset;
    public static int effectX;
    public static int effectY;

    // Textures and sprites; the per-id arrays fill on first use.
    public static Texture[] bodyTextures = new Texture[1000];
    public static Texture[] battleBodyTextures = new Texture[1000];
    public static Texture[] headTextures = new Texture[1000];
    public static Texture[] helmTextures = new Texture[1000];
    public static Texture[] shieldTextures = new Texture[1000];
    public static Texture[] weaponTextures = new Texture[1000];
    public static AnimatedSprite[] portraits;
    public static Texture commonTexture;
    public static Texture itemIcons;
    public static Texture[] skillIconSheets;
    public static AnimatedSprite[] commandBanners;
    public static AnimatedSprite[] skillBanners;
    public static AnimatedSprite startBanner;
    public static AnimatedSprite chargeButton;
    public static AnimatedSprite specialButton;
    public static AnimatedSprite skillButton1;
    public static AnimatedSprite skillButton2;
    public static AnimatedSprite skillButton3;
    public static AnimationData effectSprite;
    public static AnimationData effectAnim;
    public static AnimatedSprite laneButton1;
    public static AnimatedSprite laneButton2;
    public static AnimatedSprite laneButton3;

    public static SoundPlayer sound;

    public BattleController scene;
    public MenuAnimation menu;
    public SpriteEmitter weather;
    public FishingGame fishingGame;
    public FishingRound gatherGame;
    public ReelGauge chestDialog;
    public NameEntry nameEntry;
    // The item shown by the loot screen and the shop entry shown by the shop screen.
    public int focusItem;
    public int shopFrame;
    // Nonzero once a mini-game round has reported its end.
    public int roundOver;

    public GameData() {
        loadState = 1;
    }

    private static String[] loadNames(String path) {
        return UiPainter.splitLines(UiPainter.readTextFile(path));
    }

    /**
     * Loads the tables, names, pictures and sounds, builds the parts and the scene, and shows the
     * first screen.
     */
    public void initialize() {
        cityTable = TableLoader.loadTable("db/City.dat");
        factionTable = TableLoader.loadTable("db/Force.dat");
        characterTable = TableLoader.loadTable("db/General.dat");
        recordTable = TableLoader.loadTable("db/Item.dat");
        skillTable = TableLoader.loadTable("db/Skill.dat");
        effectTable = TableLoader.loadTable("db/Effect.dat");
        actionAnims = TableLoader.loadTable("db/Action.dat");
        troopTypes = TableLoader.loadTable("db/Troop.dat");
        chestItemPool = TableLoader.loadTable("db/Chest.dat")[0];
        // Formation f is rows f*15 .. f*15+14 of the file.
        int[][] rows = TableLoader.loadTable("db/Formation.dat");
        formationMaps = new int[rows.length / 15][15][];
        for (int i = 0; i < rows.length / 15 * 15; i++) {
            formationMaps[i / 15][i % 15] = rows[i];
        }
        itemFieldCount = recordTable[0].length;

        cityNames = loadNames("db/CityName.txt");
        factionNames = loadNames("db/ForceName.txt");
        generalNames = loadNames("db/GeneralName.txt");
        itemNames = loadNames("db/ItemName.txt");
        rankNames = loadNames("db/RankName.txt");
        titles = loadNames("db/Title.txt");
        traitTexts = loadNames("db/Trait.txt");
        greetings = loadNames("db/Greeting.txt");
        String[] text = loadNames("db/Text.txt");
        foodGainText = text[0];
        expGainText = text[1];
        goldGainText = text[2];
        itemGainText = text[3];
        usedUpText = text[4];
        bagFullText = text[5];
        obtainPrefix = text[6];
        obtainMiddle = text[7];
        msgNoMana = text[8];
        msgSkillCooling = text[9];
        reelHint = text[10];
        headerText = text[11];
        specialMessage = text[12];

        idCounts = new int[characterTable.length];
        portraits = new AnimatedSprite[characterTable.length];
        itemFlags = new byte[recordTable.length];
        itemCounts = new int[recordTable.length][2];
        unitSlots = new int[1500][16];
        unitFlags = new int[1500][16];
        unitCounters = new int[1500][16];
        eventFlags = new int[32];
        eventState = new EventState();
        varBank = new EventState();
        loadProgress();

        commonTexture = UiPainter.loadTexture("man/common" + imageExt);
        itemIcons = UiPainter.loadTexture("res/item" + imageExt);
        skillIconSheets = new Texture[]{UiPainter.loadTexture("res/skill0" + imageExt), UiPainter.loadTexture("res/skill1" + imageExt)};
        effectSprite = new AnimationData();
        effectSprite.setTexture(0, UiPainter.loadTexture("res/effect" + imageExt));
        effectSprite.load("res/effect.anu");
        effectAnim = new AnimationData();
        effectAnim.setTexture(0, UiPainter.loadTexture("res/mark" + imageExt));
        effectAnim.load("res/mark.anu");

        commandBanners = new AnimatedSprite[5];
        for (int i = 0; i < commandBanners.length; i++) {
            commandBanners[i] = loadSprite("res/cmd" + i, 0, 0);
        }
        skillBanners = new AnimatedSprite[16];
        for (int i = 0; i < skillBanners.length; i++) {
            skillBanners[i] = loadSprite("res/skb" + i, 0, 0);
        }
        startBanner = loadSprite("res/start", 0, 0);
        // Battle buttons: lanes down the left edge, skills along the bottom right.
        int w = UiPainter.screenWidth;
        int h = UiPainter.screenHeight;
        laneButton1 = loadSprite("res/lane1", 0, h - 270);
        laneButton2 = loadSprite("res/lane2", 0, h - 180);
        laneButton3 = loadSprite("res/lane3", 0, h - 90);
        chargeButton = loadSprite("res/charge", w - 90, h - 270);
        specialButton = loadSprite("res/special", w - 90, h - 180);
        skillButton1 = loadSprite("res/skill1b", w - 360, h - 90);
        skillButton2 = loadSprite("res/skill2b", w - 270, h - 90);
        skillButton3 = loadSprite("res/skill3b", w - 180, h - 90);

        sound = new SoundPlayer(loadNames("db/Sound.txt"), loadNames("db/Music.txt"));
        menu = new MenuAnimation();
        menu.loadMenu("res/menu.anu", "res/title" + imageExt, "res/icon" + imageExt);
        weather = new SpriteEmitter();
        fishingGame = new FishingGame();
        gatherGame = new FishingRound();
        chestDialog = new ReelGauge();
        nameEntry = new NameEntry();
        nameEntry.resetText(4, nameEntry.buildName());

        scene = new BattleController(this);
        taskNames = new String[scene.scoreboard.count];
        taskDescriptions = new String[scene.scoreboard.count];
        setScreen((short) 13);
    }

    public void setScreen(short id) {
        screenId = id;
    }

    /**
     * Runs the part of the screen on show for one frame.
     */
    public void update() {
        sound.tickCooldown();
        switch (screenId) {
            case 15:
                scene.update();
                weather.update();
                break;
            case 16:
            case 27:
                scene.battleData.update();
                break;
            case 25:
                scene.optionSelector.tick();
                break;
            case 39:
                if (fishingGame.update() == 1) {
                    roundOver = 1;
                }
                break;
            case 21:
                if (gatherGame.tick() == 1) {
                    roundOver = 1;
                }
                break;
            case 20:
                // 1 a miss, 3 the last segment hit.
                int r = chestDialog.update();
                if (r == 1 || r == 3) {
                    roundOver = r;
                }
                break;
        }
    }

    public void draw() {
        UiPainter.clearScreen(0);
        UiPainter.batch.begin();
        switch (screenId) {
            case 13:
                UiPainter.drawBackgroundImage();
                nameEntry.draw(menu);
                break;
            case 15:
                scene.drawHud();
                break;
            case 16:
            case 27:
                scene.battleData.render();
                scene.battleData.draw(menu);
                break;
            case 25:
                scene.drawHud();
                scene.optionSelector.draw(menu);
                break;
            case 39:
                fishingGame.draw();
                break;
            case 21:
                gatherGame.draw(menu);
                break;
            case 20:
                chestDialog.draw(menu);
                break;
            case 78:
                UiPainter.drawBackgroundImage();
                drawIcon(focusItem, UiPainter.screenWidth / 2 - 24, UiPainter.screenHeight / 2 - 24);
                UiPainter.drawText(itemNames[focusItem], UiPainter.screenWidth / 2 - 24, UiPainter.screenHeight / 2 + 30);
                break;
            default:
                UiPainter.drawBackgroundImage();
                if (UiPainter.statusText != null) {
                    UiPainter.drawWrappedText(UiPainter.statusText, 20, 20, UiPainter.screenWidth - 40, UiPainter.screenHeight - 40, 0, 1);
                }
                break;
        }
        UiPainter.updateFloatTexts();
        UiPainter.updateEffect();
        UiPainter.updateTitle();
        UiPainter.updateToast();
        UiPainter.batch.end();
    }

    /**
     * A touch at virtual 854x480 coordinates, handed to the part of the screen on show.
     */
    public void press(int x, int y) {
        switch (screenId) {
            case 13:
                if (nameEntry.handleInput(menu, x, y) == 0) {
                    scene.playerName = nameEntry.text;
                    scene.showIntro();
                    if (screenId == 13) {
                        setScreen((short) 15);
                    }
                }
                break;
            case 15:
                if (scene.battle.isRunning()) {
                    scene.battle.tickChoice(menu, x, y);
                }
                break;
            case 25:
                // Right half raises the quantity, left half lowers it; holding repeats.
                if (x > UiPainter.screenWidth / 2) {
                    increaseHeld = 1;
                    scene.optionSelector.handleKey(0);
                } else {
                    decreaseHeld = 1;
                    scene.optionSelector.handleKey(1);
                }
                break;
            case 22:
                scene.shop.tryPlace(shopFrame);
                break;
            case 39:
            case 21:
            case 20:
                // Once the round has ended, the next touch goes back to the map.
                if (roundOver != 0) {
                    roundOver = 0;
                    setScreen((short) 15);
                } else if (screenId == 39) {
                    fishingGame.onAction(5);
                } else if (screenId == 21) {
                    gatherGame.start();
                } else {
                    chestDialog.advance();
                }
                break;
            case 16:
            case 27:
                // A touch after the battle is decided hands the result (20 won, 30 lost) to the scene.
                if (battleState > 1) {
                    battleResult = battleState == 2 ? 20 : 30;
                    scene.resolveBattle();
                }
                break;
            default:
                setScreen((short) 15);
                break;
        }
    }

    public void pressModal(int x, int y) {
        if (scene.battle.isRunning()) {
            scene.battle.tickChoice(menu, x, y);
        }
    }

    public void dragTo(int x, int y) {
    }

    public void release(int x, int y) {
        increaseHeld = 0;
        decreaseHeld = 0;
    }

    private static AnimatedSprite loadSprite(String name, int x, int y) {
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.loadTexture(name + imageExt);
        sprite.setOrigin(x, y);
        return sprite;
    }

    /**
     * Loads the portrait of character id into portraits[id] once.
     */
    public void loadPortrait(int id) {
        if (portraits[id] != null) {
            return;
        }
        portraits[id] = new AnimatedSprite();
        portraits[id].loadTexture("man/tx" + String.valueOf(id) + imageExt);
    }

    /**
     * Item icons sit in rows of 10 cells of 48x48 in res/item.
     */
    public void drawIcon(int id, int x, int y) {
        UiPainter.drawTextureRegion(itemIcons, id % 10 * 48, id / 10 * 48, 48, 48, x, y);
    }

    /**
     * Marks an item as obtained once; scripts test the mark through itemFlags.
     */
    public void registerItem(int id) {
        itemFlags[id] = 1;
    }

    public void focusOn(int id) {
        focusItem = id;
    }

    public void showFrame(int id) {
        shopFrame = id;
    }

    /**
     * Keeps the game-wide counters and marks in the app's preferences.
     */
    public void saveProgress() {
        Preferences p = Gdx.app.getPreferences("progress");
        p.putInteger("victoryCount", victoryCount);
        p.putInteger("defeatCount", defeatCount);
        p.putInteger("duelCount", duelCount);
        p.putInteger("enemiesKilled", enemiesKilled);
        p.putInteger("soldiersRecruited", soldiersRecruited);
        for (int i = 0; i < eventState.unlocked.length; i++) {
            p.putInteger("unlocked" + i, eventState.unlocked[i]);
            p.putInteger("counter" + i, eventState.counters[i]);
            p.putInteger("flag" + i, eventState.flags[i]);
        }
        p.flush();
    }

    private void loadProgress() {
        Preferences p = Gdx.app.getPreferences("progress");
        victoryCount = p.getInteger("victoryCount");
        defeatCount = p.getInteger("defeatCount");
        duelCount = p.getInteger("duelCount");
        enemiesKilled = p.getInteger("enemiesKilled");
        soldiersRecruited = p.getInteger("soldiersRecruited");
        for (int i = 0; i < eventState.unlocked.length; i++) {
            eventState.unlocked[i] = p.getInteger("unlocked" + i);
            eventState.counters[i] = p.getInteger("counter" + i);
            eventState.flags[i] = p.getInteger("flag" + i);
        }
    }

    /**
     * Adds one entry to the event log: kind (1 experience, 3 task done, 4 city taken, 5/6 joined,
     * 8 promotion, 9/10 city attacked) and the id it concerns.
     */
    public static void postEvent(int kind, int id) {
        eventLog[eventCount % eventLog.length][0] = kind;
        eventLog[eventCount % eventLog.length][1] = id;
        eventCount++;
    }

    public static int[][] eventLog = new int[150][2];
    public static int eventCount;

    // --- members added for other files ---
}
