package calvitec.com.game.anzhi;

import app.gfx.AnimatedSprite;
import app.gfx.AnimationData;
import app.gfx.ListMenu;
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
    public static int[][] itemTable;
    public static int[][] skillTable;
    public static int[][] effectTable;
    public static int[][] actionAnims;
    public static int[][] troopTypes;
    public static int[][][] formationMaps;
    public static int[] chestItemPool;
    // Length of one record row.
    public static int itemFieldCount;
    // The three cells in front of a unit, per direction 0..3 (up, down, left, right).
    public static int[][][] frontOffsets = new int[][][]{
            {{0, -1}, {-1, -1}, {1, -1}},
            {{0, 1}, {-1, 1}, {1, 1}},
            {{-1, 0}, {-1, -1}, {-1, 1}},
            {{1, 0}, {1, -1}, {1, 1}}};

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
    public static int chargeThreshold = 60;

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
    public static Texture[] mountTextures = new Texture[1000];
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
    // Screen 71's choices: back to the map, end the game, the bag (screen 23).
    public ListMenu exitMenu;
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
        itemTable = TableLoader.loadTable("db/Item.dat");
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
        itemFieldCount = itemTable[0].length;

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
        itemFlags = new byte[itemTable.length];
        itemCounts = new int[itemTable.length][2];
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
        // Its rows use the menu animation's choice cell (image 8), as the script choices do.
        exitMenu = new ListMenu();
        exitMenu.setFrames(menu.animation.sprites[8], null);
        exitMenu.setLabels(new String[]{"继续", "结束游戏", "背包"}, 3);

        scene = new BattleController(this);
        taskNames = new String[scene.taskTable.count];
        taskDescriptions = new String[scene.taskTable.count];
        setScreen((short) 13);
    }

    public void setScreen(short id) {
        screenId = id;
        if (id == 71) {
            exitMenu.show();
        }
        if (id == 22 || id == 23 || id == 25 || id == 30 || id == 32) {
            openTown(id);
        }
        // The gathering's text panel shows how to stop the cursor, as the chest's gauge does.
        if (id == 21) {
            UiPainter.statusText = reelHint;
        }
        // An army battle's round screen starts the round between each side's current unit.
        if (id == 27) {
            scene.startCombat(scene.unitGrid[0][scene.terrainGrid[0][2]], scene.unitGrid[1][scene.terrainGrid[1][2]], false);
        }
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
                // Once the battle is decided its result is worked out and shown until a touch.
                if (battleState > 1 && roundOver == 0) {
                    roundOver = battleState;
                    scene.battleData.computeResult();
                }
                break;
            case 25:
                scene.optionSelector.tick();
                break;
            case 39:
                if (fishingGame.update() == 1) {
                    roundOver = 1;
                    // The fish of kinds 3..8 go to the bag as items 13..18.
                    for (int kind = 3; kind <= 8; kind++) {
                        if (fishingGame.caughtByKind[kind] > 0) {
                            scene.bag.addItem(kind + 10, fishingGame.caughtByKind[kind]);
                            registerItem(kind + 10);
                        }
                    }
                }
                break;
            case 21:
                // tick() keeps reporting the stop, so the item is given once.
                if (roundOver == 0 && gatherGame.tick() == 1) {
                    roundOver = 1;
                    // The spot is used up until the map's timer (stats[8]) frees it.
                    scene.units[scene.contactIndex].stats[7] = 1;
                    scene.units[scene.contactIndex].stats[8] = 0;
                    int item = gatherGame.currentValue();
                    if (item > 0) {
                        scene.bag.addItem(item, 1);
                        registerItem(item);
                        UiPainter.showTitle(itemGainText + itemNames[item]);
                    }
                }
                break;
            case 20:
                // 1 a miss, 3 the last segment hit: the chest opens and gives itemCount of item itemId.
                int result = chestDialog.update();
                if (result == 1 || result == 3) {
                    roundOver = result;
                }
                if (result == 3) {
                    scene.releaseSlot(scene.contactIndex);
                    eventFlags[7] = 1;
                    if (chestDialog.itemId > 0) {
                        scene.bag.addItem(chestDialog.itemId, chestDialog.itemCount);
                        registerItem(chestDialog.itemId);
                        UiPainter.showTitle(obtainPrefix + chestDialog.itemCount + obtainMiddle + itemNames[chestDialog.itemId]);
                    }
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
                drawPad();
                break;
            case 71:
                scene.drawHud();
                exitMenu.drawMenu(UiPainter.batch);
                break;
            case 16:
            case 27:
                scene.battleData.render();
                scene.battleData.draw(menu);
                if (roundOver != 0) {
                    drawResult();
                }
                break;
            case 25:
                scene.drawHud();
                scene.optionSelector.draw(menu);
                choiceMenu.drawAt(UiPainter.batch, 327, 320);
                UiPainter.drawText("点击右侧增加，左侧减少", 240, 290);
                break;
            case 22:
            case 23:
            case 30:
            case 32:
                drawTown();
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
            case 2:
                // The ending: unlockAchievement's text ('&' breaks lines), else the caption of the script that ended.
                UiPainter.drawBackgroundImage();
                UiPainter.drawWrappedText(scene.endingText != null ? scene.endingText : scene.scripts.texts[scene.scripts.textIndex],
                        20, 20, UiPainter.screenWidth - 40, UiPainter.screenHeight - 40, 0, 1);
                break;
            case 24:
                // The tasks taken (getTaskNames), each with its description; a tap goes back to the map.
                UiPainter.drawBackgroundImage();
                String[] tasks = scene.getTaskNames();
                UiPainter.drawText(tasks.length > 0 ? headerText : "没有任务", 20, 20);
                for (int i = 0; i < tasks.length; i++) {
                    UiPainter.drawText(tasks[i] + "：" + taskDescriptions[scene.pendingQueue[i]], 20, 60 + i * 30);
                }
                break;
            case 42:
                // The defeat (resolveBattle has restored the hero's life); a tap goes back to the map.
                UiPainter.drawBackgroundImage();
                UiPainter.drawText("战败！全军撤回。", UiPainter.screenWidth / 2 - 80, UiPainter.screenHeight / 2 - 10);
                break;
            case 78:
                UiPainter.drawBackgroundImage();
                // A win with no loot route (focusOn not called) shows no item.
                if (focusItem > 0) {
                    drawIcon(focusItem, UiPainter.screenWidth / 2 - 24, UiPainter.screenHeight / 2 - 24);
                    UiPainter.drawText(itemNames[focusItem], UiPainter.screenWidth / 2 - 24, UiPainter.screenHeight / 2 + 30);
                }
                break;
            default:
                UiPainter.drawBackgroundImage();
                if (UiPainter.statusText != null) {
                    UiPainter.drawWrappedText(UiPainter.statusText, 20, 20, UiPainter.screenWidth - 40, UiPainter.screenHeight - 40, 0, 1);
                }
                break;
        }
        // The battle scene's render() runs its own float texts.
        if (screenId != 16 && screenId != 27) {
            UiPainter.updateFloatTexts();
        }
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
                    String name = nameEntry.text;
                    // After a game (the ending's back key leads here) everything is loaded anew, as at the first start.
                    if (scene.playerName != null) {
                        sound.stopMusic();
                        initialize();
                    }
                    // The hero is character 19 (the ending names generalNames[19] as the player).
                    scene.playerName = name;
                    generalNames[19] = name;
                    scene.selectGeneral(19);
                    scene.resetEvents();
                    scene.showIntro();
                    if (screenId == 13) {
                        setScreen((short) 15);
                    }
                }
                break;
            case 15:
                if (scene.scripts.isRunning()) {
                    scene.scripts.tickChoice(menu, x, y);
                } else if (UiPainter.abs(x - actionX) < 40 && UiPainter.abs(y - padY) < 40) {
                    scene.handleAction();
                } else if (x < 100 && y < 30) {
                    // The map's header (headerText) opens the task list.
                    setScreen((short) 24);
                } else {
                    steer(x, y);
                }
                break;
            case 71:
                int choice = exitMenu.pick(x, y);
                if (choice == 0) {
                    setScreen((short) 15);
                } else if (choice == 1) {
                    GameApp.exitGame();
                } else if (choice == 2) {
                    setScreen((short) 23);
                }
                break;
            case 25:
                // Right half raises the quantity, left half lowers it; holding repeats.
                if (choiceMenu.pick(x, y) >= 0) {
                    pressTown(x, y);
                } else if (x > UiPainter.screenWidth / 2) {
                    increaseHeld = 1;
                    scene.optionSelector.handleKey(0);
                } else {
                    decreaseHeld = 1;
                    scene.optionSelector.handleKey(1);
                }
                break;
            case 22:
            case 23:
            case 30:
            case 32:
                pressTown(x, y);
                break;
            case 39:
            case 21:
            case 20:
                // Once the round has ended, the next touch goes back to the map.
                if (roundOver != 0) {
                    roundOver = 0;
                    setScreen((short) 15);
                    sound.playMusic(cityTable[scene.currentMap][13]);
                } else if (screenId == 39) {
                    // The left and right quarters steer the swinging hook (1 left, 2 right); other
                    // taps, and those that cannot steer, start or cast (5).
                    if (fishingGame.onAction(x < UiPainter.screenWidth / 4 ? 1 : x > UiPainter.screenWidth * 3 / 4 ? 2 : 5) == 0) {
                        fishingGame.onAction(5);
                    }
                } else if (screenId == 21) {
                    gatherGame.start();
                } else {
                    chestDialog.advance();
                }
                break;
            case 16:
            case 27:
                // A touch after the battle is decided hands the result (20 won, 30 lost) to the scene.
                if (roundOver != 0) {
                    battleResult = roundOver == 2 ? 20 : 30;
                    roundOver = 0;
                    // resolveBattle names the loot won, if any, through focusOn.
                    focusItem = 0;
                    scene.resolveBattle();
                } else {
                    pressBattle(scene.battleData, x, y);
                }
                break;
            case 2:
                // The ending stays until the back key (GTS) leaves it for screen 13.
                break;
            case 40:
                // The faction's attack on the player's city is met by the city's defence battle.
                scene.startBattle(scene.playerUnit, scene.units[defenderId], 5, attackedCity);
                break;
            default:
                setScreen((short) 15);
                break;
        }
    }

    public void pressModal(int x, int y) {
        if (scene.scripts.isRunning()) {
            scene.scripts.tickChoice(menu, x, y);
        }
    }

    public void dragTo(int x, int y) {
        if (screenId == 15) {
            steer(x, y);
        }
        if ((screenId == 16 || screenId == 27) && touchKey == 1) {
            setKeys(x, y);
        }
    }

    public void release(int x, int y) {
        increaseHeld = 0;
        decreaseHeld = 0;
        // A swipe longer than chargeThreshold charges that way (dragX is positive to the left).
        if (touchKey != 0 && UiPainter.abs(dragX) > UiPainter.abs(dragY)) {
            chargeLeft = dragX;
            chargeRight = -dragX;
        }
        touchKey = 0;
        keyUp = 0;
        keyDown = 0;
        keyLeft = 0;
        keyRight = 0;
        defendKey = 0;
    }

    // 1 while a finger held on the battlefield steers the hero.
    private int touchKey;

    /**
     * Battle touches: the buttons the scene draws, the camera arrow, the auto label at the top
     * centre, else the field: its edges walk the hero, the upper centre attacks, the lower guards.
     */
    private void pressBattle(BattleScene b, int x, int y) {
        AnimatedSprite[] skills = {specialButton, skillButton1, skillButton2, skillButton3};
        for (int i = 0; i < 4; i++) {
            if (skills[i].containsPoint(x, y)) {
                b.tryCastSkill(b.heroUnit, i);
                return;
            }
        }
        AnimatedSprite[] lanes = {laneButton1, laneButton2, laneButton3, chargeButton};
        for (int i = 0; i < 4; i++) {
            if (BattleScene.sideFlags[0][i + 1] && lanes[i].containsPoint(x, y)) {
                b.issueCommand(0, i + 1);
                return;
            }
        }
        if (UiPainter.arrowLeft.containsPoint(x, y)) {
            b.cameraFollows = !b.cameraFollows;
        } else if (UiPainter.abs(x - UiPainter.screenWidth / 2) < 92 && y < 40) {
            b.autoBattle = !b.autoBattle;
        } else {
            touchKey = 1;
            setKeys(x, y);
            if (UiPainter.abs(x - UiPainter.screenWidth / 2) < 120 && UiPainter.abs(y - UiPainter.screenHeight / 2 + 40) < 40) {
                b.attack(b.heroUnit);
            }
        }
    }

    private static void setKeys(int x, int y) {
        int dx = x - UiPainter.screenWidth / 2;
        int dy = y - UiPainter.screenHeight / 2;
        boolean centre = UiPainter.abs(dx) < 120 && UiPainter.abs(dy) < 80;
        boolean across = UiPainter.abs(dx) * 3 > UiPainter.abs(dy) * 5;
        defendKey = centre && dy >= 0 ? 1 : 0;
        keyLeft = !centre && across && dx < 0 ? 1 : 0;
        keyRight = !centre && across && dx > 0 ? 1 : 0;
        keyUp = !centre && !across && dy < 0 ? 1 : 0;
        keyDown = !centre && !across && dy > 0 ? 1 : 0;
    }

    /**
     * The decided battle's result: time, hits dealt and taken, kills and the stars left.
     */
    private void drawResult() {
        int x = UiPainter.screenWidth / 2 - 150;
        int y = UiPainter.screenHeight / 2 - 90;
        UiPainter.drawPanel(x, y, 300, 180);
        UiPainter.drawText(roundOver == 2 ? "胜利" : "失败", x + 20, y + 15);
        UiPainter.drawText("时间 " + resultTime, x + 20, y + 45);
        UiPainter.drawText("命中 " + resultHits + "   受伤 " + resultHurt, x + 20, y + 75);
        UiPainter.drawText("杀敌 " + resultKills + "   星级 " + scene.battleData.starsLeft, x + 20, y + 105);
        UiPainter.drawText("点击继续", x + 20, y + 145);
    }

    // The map's direction pad is centred on padX, padY with its arrows 60 points out; the action
    // icon sits at actionX, padY.
    private static final int padX = 110;
    private static final int padY = 370;
    private static final int actionX = 760;

    /**
     * Holds the direction key of the pad arrow under the touch (none off the pad); release clears it.
     */
    private static void steer(int x, int y) {
        int dx = x - padX;
        int dy = y - padY;
        boolean on = UiPainter.abs(dx) < 90 && UiPainter.abs(dy) < 90 && UiPainter.abs(dx) + UiPainter.abs(dy) > 20;
        boolean across = UiPainter.abs(dx) > UiPainter.abs(dy);
        keyLeft = on && across && dx < 0 ? 1 : 0;
        keyRight = on && across && dx > 0 ? 1 : 0;
        keyUp = on && !across && dy < 0 ? 1 : 0;
        keyDown = on && !across && dy > 0 ? 1 : 0;
    }

    private void drawPad() {
        if (scene.scripts.isRunning()) {
            return;
        }
        drawArrow(UiPainter.arrowLeft, padX - 60, padY, 0);
        drawArrow(UiPainter.arrowRight, padX + 60, padY, 0);
        // Turned a quarter clockwise, the left arrow points up and the right one down.
        drawArrow(UiPainter.arrowLeft, padX, padY - 60, -90);
        drawArrow(UiPainter.arrowRight, padX, padY + 60, -90);
        UiPainter.drawIcon(actionX - 21, padY - 21, 0);
    }

    private static void drawArrow(AnimatedSprite arrow, int x, int y, float rotation) {
        arrow.rotation = rotation;
        arrow.setOrigin(x - arrow.width / 2, y - arrow.height / 2);
        arrow.draw(UiPainter.batch);
        arrow.rotation = 0;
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
     * An event of a kind (1 experience, 2 a unit's script, 3 task done, 4 city taken, 5/6 joined,
     * 8 promotion, 9/10 city attacked) and the id it concerns. Nothing reads a log of them, so none
     * is kept.
     */
    public static void postEvent(int kind, int id) {
    }

    // --- talk (30), city (32), shop (22), recruiting (25) and the bag (23) ---
    // Talk choices: talk, news, a task, a gift, recruit, dismiss, leave; talkChoices[mode] lists those of talk modes
    // 1-4 (1 a stranger, 2 a free general, 3 one of the faction, 4 one of the player's followers).
    public static String[] talkLabels = {"交谈", "传闻", "任务", "送礼", "招揽", "遣散", "离开"};
    public static int[][] talkChoices = {{6}, {0, 1, 2, 3, 6}, {0, 3, 4, 6}, {0, 2, 3, 4, 6}, {0, 3, 5, 6}};
    public ListMenu choiceMenu;
    public ListMenu stockMenu;
    public ListMenu bagMenu;
    // 1 while the talk screen shows the bag to pick a gift.
    public int giftStep;
    // The reserve entry picked on the bag screen, to join the lane tapped next; -1 none.
    public int reservePick = -1;

    // Lists use the menu's list row (image 9), wide enough for a name and a count at 20 points a character.
    private ListMenu listMenu(int rows) {
        ListMenu m = new ListMenu();
        m.setScrollFrames(menu.animation.sprites[9], null, menu.animation.sprites[9], menu.animation.sprites[9],
                menu.animation.sprites[9], rows);
        return m;
    }

    // Sets up the choices and lists of a town screen as it opens.
    private void openTown(int id) {
        if (choiceMenu == null) {
            choiceMenu = new ListMenu();
            choiceMenu.setFrames(menu.animation.sprites[8], null);
            stockMenu = listMenu(6);
            bagMenu = listMenu(6);
        }
        String[] labels = {"离开"};
        if (id == 25) {
            labels = new String[]{"全部", "确定", "取消"};
            scene.optionSelector.init(cityTable[scene.currentMap][28], "招募士兵（剩余" + cityTable[scene.currentMap][28] + "）");
        } else if (id == 23) {
            // The reserve shown beside the bag is tidied first.
            scene.mergeLoot();
        } else if (id == 32) {
            labels = new String[]{"进城", "离开"};
        } else if (id == 30) {
            int[] choices = talkChoices[scene.talkMode];
            labels = new String[choices.length];
            for (int i = 0; i < choices.length; i++) {
                labels[i] = talkLabels[choices[i]];
            }
        }
        choiceMenu.setLabels(labels, labels.length);
        choiceMenu.show();
        stockMenu.show();
        bagMenu.show();
        giftStep = 0;
        reservePick = -1;
        fillLists();
    }

    // The bag's rows (name and count) and the shop's stock (name and price at the discount).
    private void fillLists() {
        Spawner bag = scene.bag;
        String[] b = new String[bag.count];
        for (int i = 0; i < bag.count; i++) {
            b[i] = itemNames[bag.table[i][0]] + " x" + bag.table[i][6];
        }
        bagMenu.setLabels(b, b.length);
        Spawner stock = scene.shop.slots[0];
        String[] s = new String[stock.count];
        for (int i = 0; i < stock.count; i++) {
            s[i] = itemNames[stock.table[i][0]] + " " + stock.getTimer(i) * scene.shop.discount / 100 + "金";
        }
        stockMenu.setLabels(s, s.length);
    }

    // A scrolling list with its top and bottom strips named.
    private void drawScroll(ListMenu m, int x, int y) {
        m.drawAt(UiPainter.batch, x, y);
        UiPainter.drawText("上翻", x + 110, y + 15);
        UiPainter.drawText("下翻", x + 110, y + m.height - 35);
    }

    private void drawTown() {
        Actor p = scene.playerUnit;
        if (screenId == 22 || screenId == 23) {
            UiPainter.drawBackgroundImage();
            UiPainter.drawText("金币 " + scene.getGold(), 20, 10);
            drawScroll(bagMenu, 554, 60);
        } else {
            scene.drawHud();
            UiPainter.drawPanel(20, 20, 260, 150);
        }
        if (screenId == 22) {
            UiPainter.drawText("购买（价格" + scene.shop.discount + "%）", 60, 40);
            UiPainter.drawText("卖出（四分之一价）", 554, 40);
            drawScroll(stockMenu, 60, 60);
            choiceMenu.drawAt(UiPainter.batch, 327, 420);
        } else if (screenId == 23) {
            UiPainter.drawText("点击物品使用或装备", 554, 40);
            UiPainter.drawText("生命 " + p.xs[34] + "/" + p.xs[44] + "   精力 " + p.xs[35] + "/" + p.xs[45], 60, 80);
            UiPainter.drawText("攻击 " + p.xs[46] + "   防御 " + p.xs[47], 60, 110);
            UiPainter.drawText("士兵 " + p.frames[0], 60, 140);
            // The three lanes (frames[3+2n], frames[4+2n]) and the reserve; a reserve entry tapped, then a lane, joins it.
            for (int n = 0; n < 3; n++) {
                int id = p.frames[3 + 2 * n];
                UiPainter.drawText("第" + (n + 1) + "队：" + (id > 0 ? generalNames[id] + " x" + p.frames[4 + 2 * n] : "空"), 60, 170 + n * 30);
            }
            for (int i = 0; i < scene.pendingCount; i++) {
                UiPainter.drawText((i == reservePick ? "> " : "") + "预备：" + generalNames[scene.queuedIds[i]] + " x" + scene.queuedCounts[i], 60, 270 + i * 30);
            }
            choiceMenu.drawAt(UiPainter.batch, 100, 420);
        } else if (screenId == 30) {
            Actor u = scene.units[scene.contactIndex];
            UiPainter.drawText(generalNames[u.stats[4]], 40, 40);
            UiPainter.drawText("关系 " + u.stats[21], 40, 80);
            UiPainter.drawText("忠诚 " + u.stats[24], 40, 120);
            if (giftStep == 1) {
                UiPainter.drawText("送什么礼物？（点空白处不送）", 40, 150);
                drawScroll(bagMenu, 327, 40);
            } else {
                choiceMenu.drawMenu(UiPainter.batch);
            }
        } else if (screenId == 32) {
            int city = scene.visitedCity;
            UiPainter.drawText(cityNames[city] + " (" + factionNames[cityTable[city][2]] + ")", 40, 40);
            UiPainter.drawText("商业 " + cityTable[city][8] + "  城防 " + cityTable[city][10], 40, 80);
            UiPainter.drawText("可招士兵 " + cityTable[city][28], 40, 120);
            choiceMenu.drawMenu(UiPainter.batch);
        }
    }

    private void pressTown(int x, int y) {
        BattleController s = scene;
        int choice = choiceMenu.pick(x, y);
        int row = bagMenu.pick(x, y);
        if (screenId == 22) {
            int buy = stockMenu.pick(x, y);
            if (buy >= 0) {
                showFrame(buy);
                // The player pays the entry's price at the shop's discount, once tryPlace has put it in the bag.
                int price = s.shop.slots[0].getTimer(buy) * s.shop.discount / 100;
                int placed = s.getGold() < price ? -1 : s.shop.tryPlace(buy);
                if (placed == -1) {
                    UiPainter.showTitle("金币不足！");
                } else if (placed == 1) {
                    UiPainter.showTitle(bagFullText);
                } else if (placed == 0) {
                    s.spend(price);
                }
            } else if (row >= 0) {
                s.sellItem(s.playerUnit, row);
            }
        } else if (screenId == 23 && row >= 0) {
            // Equipment goes to its slot (3x to slot x, 44 the off hand 11, other 4x the weapon 10); the rest is used.
            int kind = s.bag.table[row][1];
            if (kind / 10 != 3 && kind / 10 != 4) {
                s.useItem(s.playerUnit, row);
            } else if (s.checkTierRequirement(s.playerUnit, row) > 0) {
                UiPainter.showTitle("还不能使用！");
            } else {
                s.equipItem(s.playerUnit, row, kind < 40 ? kind - 30 : kind == 44 ? 11 : 10);
            }
            s.refreshStats(s.playerUnit);
        } else if (screenId == 23 && x < 540 && y >= 170 && y < 260) {
            if (reservePick >= 0) {
                s.tryMergeSlot(s.playerUnit, (y - 170) / 30, reservePick);
            }
            reservePick = -1;
        } else if (screenId == 23 && x < 540 && y >= 270 && (y - 270) / 30 < s.pendingCount) {
            reservePick = (y - 270) / 30;
        } else if (screenId == 30 && giftStep == 1) {
            if (row >= 0) {
                s.boostRelation(s.contactIndex, row);
            }
            if (row >= 0 || x < bagMenu.x || x > bagMenu.x + bagMenu.width) {
                giftStep = 0;
            }
            choice = -1;
        } else if (screenId == 25 && choice >= 0) {
            // All: the selector's mode 1 takes the maximum; OK: mode 2 confirms.
            OptionSelector o = s.optionSelector;
            o.handleKey(3);
            if (choice == 0) {
                o.handleKey(4);
                o.handleKey(2);
            } else if (choice == 1 && o.handleKey(3) == 0 && o.handleKey(4) == 1 && o.index > 0) {
                s.addPending(cityTable[s.currentMap][23], o.index);
                cityTable[s.currentMap][28] -= o.index;
                soldiersRecruited += o.index;
                UiPainter.showTitle("招募了" + o.index + "名士兵");
            }
            if (choice > 0) {
                setScreen((short) 15);
            }
            return;
        }
        fillLists();
        if (choice < 0) {
            return;
        }
        if (screenId == 32 && choice == 0) {
            Actor city = s.units[s.contactIndex];
            setScreen((short) 15);
            s.travelTo(city.stats[7], city.stats[8], city.stats[9], city.stats[10]);
        } else if (screenId != 30) {
            setScreen((short) 15);
        } else {
            pressTalk(talkChoices[s.talkMode][choice]);
        }
    }

    private void pressTalk(int choice) {
        BattleController s = scene;
        Actor u = s.units[s.contactIndex];
        if (choice == 0) {
            // The unit's own script (it may ask for screen 30), else the greeting, as handleAction starts it.
            if (s.startUnitScript(s.contactIndex) == 0) {
                s.scripts.startScript(s, 1);
                s.introduceUnit(s.contactIndex);
                s.scripts.defaultSpeaker = u.stats[4];
            }
            setScreen((short) 15);
        } else if (choice == 1) {
            UiPainter.showTitle(s.getRumor());
        } else if (choice == 2) {
            // A finished task of this unit pays its reward; otherwise the unit may offer one.
            if (s.finishTask(s.contactIndex) == 0) {
                int task = s.assignTask(s.contactIndex);
                if (task > 0 && s.registerId(task) == 0) {
                    s.taskTable.markBusy(task);
                    UiPainter.showTitle(taskDescriptions[task]);
                } else {
                    UiPainter.showTitle("现在没有任务");
                }
            }
        } else if (choice == 3) {
            giftStep = 1;
        } else if (choice == 4) {
            int partySize = s.playerUnit.state;
            s.enlistUnit(s.playerUnit, s.contactIndex);
            if (s.playerUnit.state > partySize) {
                UiPainter.showTitle(generalNames[u.stats[4]] + "加入了队伍");
                setScreen((short) 15);
            } else if (!s.hasRoom(s.playerUnit)) {
                UiPainter.showTitle("队伍已满！");
            }
        } else if (choice == 5) {
            // Dismissed, he is no longer the hero's follower (stats[27]), as updateEventCountdown lets unit 30 go.
            s.removeUnit(s.playerUnit, s.contactIndex);
            u.stats[27] = 0;
            setScreen((short) 15);
        } else {
            setScreen((short) 15);
        }
    }
}
