/*
 * Runs one stage of a side-scrolling minigame. The player stays at a fixed screen x, and three
 * rows of scene objects, built from per-level layout tables, are shifted past by changing their x
 * each frame. Four buttons drawn on a panel are mapped to movement through a reshuffled
 * buttonOrder, and key -5 starts a swing when the left hand is in holdingState. updateLogic runs
 * handleObject on on-screen objects and steps the catch, grab, hit and release animations through
 * shared flags such as busy, grabbing, catching, phase and activeTarget, while drawObjects is
 * where object x values actually change. enterScene must load sprites before resetLevel builds
 * objects, and evaluateOutcome reports a win only when the track is covered with bonus at or above
 * the level goal.
 */
package com.al.startv.minigame.watermelon;

import com.studio.startv.StarTVCanvas;
import com.al.startv.minigame.MiniGameScreen;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class WatermelonGame extends MiniGameScreen {

    /**
     * One placed item in a row. x and y are screen pixels, type comes from the layout table, and
     * active is cleared once an item is used or broken. Type-0 stacks also keep a tile count and
     * tile width. Ids come from the outer objectIndex counter, which only ever grows, so every
     * object built during this screen's life has a distinct id even across level rebuilds.
     */
    private final class SceneObject {
        private int id, row, x, y, timer;
        private int type = -1;
        private boolean active = true;
        private int count = 0;
        private int tileWidth = 0;

        public int getX() {
            return x;
        }

        /**
         * Counts one landed hit on a melon and stops at zero, so once isTimerRunning turns false
         * it stays false until setType is called again.
         */
        public void tickTimer() {
            if (timer > 0) {
                timer--;
            }
        }

        public void setActive(boolean val) {
            active = val;
        }

        public boolean isActive() {
            return active;
        }

        public int getY() {
            return y;
        }

        public int getType() {
            return type;
        }

        public int getRow() {
            return row;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        public void setRow(int row) {
            this.row = row;
        }

        /**
         * Setting the type also re-arms the hit counter: type 2 starts at 4, type 5 at 8 and every
         * other type at 0. buildObjectRow therefore sets the type after the object exists and
         * before it can be hit, and calling this again restarts the count.
         */
        public void setType(int type) {
            // melons need several hits: small ones melonHits[0], big ones melonHits[1]
            if (type == 2) {
                timer = melonHits[0];
            } else if (type == 5) {
                timer = melonHits[1];
            } else {
                timer = 0;
            }

            this.type = type;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public boolean isTimerRunning() {
            if (timer <= 0) {
                return false;
            }
            return true;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public void setTileWidth(int tileWidth) {
            this.tileWidth = tileWidth;
        }

        public int getTileWidth() {
            return tileWidth;
        }

        /**
         * Pixel length of a stack, for example 12 tiles of 10 px give 120. The hand-overlap test
         * in handleObject and isOnScreen both rely on it, and it matches what drawObjectStack
         * paints whenever count is at least 2.
         */
        public int getTotalWidth() {
            return count * tileWidth;
        }

        public int getTimer() {
            return timer;
        }
    }

    private Sprite rodSprite;
    private Sprite hitSprite;
    private Sprite headsSprite;
    private Sprite torchSprite;
    private Sprite lightSprite;
    private Image markerImage;
    private Sprite groundSprite;
    private Sprite[] walkSprites;
    private Sprite digitSprite;
    private Sprite flashSprite;
    private Sprite[] itemSprites;
    private Sprite playerSprite;
    private Sprite handSprite;
    private Sprite pressSprite;
    private Sprite panelSprite;
    private Sprite pitcherSprite;
    private int playerOffset = 0;
    /**
     * Seeded with the clock, so button shuffles and panel intervals differ between runs.
     */
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Pixels before the level length at which drawPlayer and pressButton treat the player as
     * having reached the end zone.
     */
    private int stopMargin = 70;

    /**
     * Pixels of scrolling needed to finish the level: the level length minus the player's fixed x
     * and sprite width, set once in resetLevel.
     */
    private int trackLength;
    private int remainingDistance;
    /**
     * Level lengths in pixels, indexed by stage; they feed trackLength and the end-zone checks.
     */
    private final int[] levelLengths = new int[] { 3400, 2700, 3200, 3350, 3500, 3500 };

    private boolean levelPaused;
    /**
     * Sign used to shift objects. moveSide always sets it to the opposite of direction, so facing
     * right (1) moves the world left (-1).
     */
    private int dirSign = 1;
    private boolean throwing = false;
    /**
     * While set, drawObjects draws the hitScore bar for hitFlashDuration + 1 frames after a swing,
     * counting with hitFlashTimer.
     */
    private boolean hitFlash;
    private int hitFlashTimer;
    private int hitFlashDuration;
    /**
     * Tile counts for the type-0 entries of layoutGroup0, one array per level. They are consumed
     * in order, so the n-th type-0 entry of a level takes the n-th count.
     */
    private int[][] stackLengths0 = {
            { 15, 12, 8, 10, 5, 5, 5 },
            { 9, 9, 9, 9, 9 },
            { 8, 8, 8, 12, 5, 5, 5, 8, 5 },
            { 9, 12 },
            { 8, 20, 10, 8 },
            { 14, 9, 12, 9 } };
    /**
     * Row-0 placement for each level, with every entry as {row, x, type}. x is the starting screen
     * x before any scrolling. type picks sprite, y offset and behaviour: 0 a tiled stack that
     * grabs, 1 an item that starts the catch sequence, 2 and 5 melons, 3 a pickup that refills
     * hitScore and 4 a pickup that adds bonusTimer.
     */
    private int[][][] layoutGroup0 = {
        { { 0, 200, 2 },
            { 0, 300, 0 },
            { 0, 650, 2 },
            { 0, 1000, 0 },
            { 0, 1300, 5 },
            { 0, 1500, 0 },
            { 0, 1750, 0 },
            { 0, 2400, 5 },
            { 0, 2600, 2 },
            { 0, 2700, 5 },
            { 0, 3000, 2 } },
        { { 0, 200, 2 },
            { 0, 300, 0 },
            { 0, 460, 1 },
            { 0, 700, 0 },
            { 0, 920, 5 },
            { 0, 1080, 2 },
            { 0, 1250, 2 },
            { 0, 1400, 0 },
            { 0, 1600, 0 },
            { 0, 1760, 1 },
            { 0, 1900, 1 },
            { 0, 1960, 0 },
            { 0, 2200, 2 },
            { 0, 2400, 1 } },
        { { 0, 300, 0 },
            { 0, 500, 0 },
            { 0, 650, 3 },
            { 0, 900, 0 },
            { 0, 1150, 0 },
            { 0, 1500, 2 },
            { 0, 1650, 2 },
            { 0, 1720, 0 },
            { 0, 1900, 2 },
            { 0, 2050, 0 },
            { 0, 2200, 5 },
            { 0, 2350, 0 },
            { 0, 2550, 0 },
            { 0, 2760, 2 },
            { 0, 2900, 2 } },
        { { 0, 500, 2 },
            { 0, 800, 2 },

            { 0, 1000, 2 },
            { 0, 1600, 3 },
            { 0, 1800, 5 },
            { 0, 2000, 0 },
            { 0, 2250, 2 },
            { 0, 2400, 2 },
            { 0, 2500, 0 },
            { 0, 2720, 3 },
            { 0, 2850, 2 } },
        { { 0, 200, 5 },
            { 0, 350, 0 },
            { 0, 700, 2 },
            { 0, 840, 0 },
            { 0, 1300, 2 },
            { 0, 1700, 2 },
            { 0, 2037, 2 },
            { 0, 2237, 2 },
            { 0, 2600, 5 },
            { 0, 2750, 2 },
            { 0, 2850, 0 },
            { 0, 3100, 2 } },
        { { 0, 300, 2 },
            { 0, 600, 2 },
            { 0, 800, 2 },
            { 0, 1100, 2 },
            { 0, 1250, 5 },
            { 0, 1450, 3 },
            { 0, 1540, 0 },
            { 0, 1800, 4 },
            { 0, 2000, 2 },
            { 0, 2200, 4 },
            { 0, 2400, 3 },
            { 0, 2550, 0 },
            { 0, 2910, 3 },
            { 0, 3200, 5 } }
    };
    /**
     * Stack tile counts for row 1, used the same way as stackLengths0.
     */
    private int[][] stackLengths1 = {
            { 21, 12, 12, 20 },
            { 15, 12, 6 },
            { 12, 8, 12, 12, 12 },
            { 8, 20, 10, 8 },
    {20, 12, 12, 12, 15},
    {8, 8, 8, 12, 5, 5, 5, 8, 5}};

    /**
     * Row-1 placements per level, in the same {row, x, type} form; the row value is always 1 here.
     */
    private int[][][] layoutGroup1 = {
        { { 1, 400, 5 },
            { 1, 900, 2 },
            { 1, 1100, 0 },
            { 1, 1500, 2 },
            { 1, 1600, 0 },
            { 1, 1850, 0 },
            { 1, 2100, 5 },
            { 1, 2650, 0 },
            { 1, 3100, 5 } },
        { { 1, 350, 0 },
            { 1, 720, 2 },
            { 1, 800, 0 },
            { 1, 1016, 1 },
            { 1, 1600, 1 },
            { 1, 1740, 0 },
            { 1, 1850, 5 },
            { 1, 2500, 2 } },
        { { 1, 400, 2 },
            { 1, 500, 0 },
            { 1, 800, 0 },
            { 1, 1200, 0 },
            { 1, 1600, 0 },
            { 1, 2200, 0 },
            { 1, 2500, 5 },
            { 1, 2650, 3 } },
        { { 1, 200, 5 },
            { 1, 350, 0 },
            { 1, 700, 2 },
            { 1, 840, 0 },
            { 1, 1300, 2 },
            { 1, 1700, 2 },
            { 1, 2037, 2 },
            { 1, 2137, 2 },
            { 1, 2600, 5 },
            { 1, 2850, 0 },
            { 1, 3100, 2 } },
        { { 1, 400, 0 },
            { 1, 770, 3 },
            { 1, 900, 0 },
            { 1, 1250, 2 },
            { 1, 1330, 0 },
            { 1, 1600, 0 },
            { 1, 2020, 3 },
            { 1, 2500, 0 } },
        { { 1, 300, 0 },
            { 1, 500, 0 },
            { 1, 650, 3 },
            { 1, 750, 4 },
            { 1, 900, 0 },
            { 1, 1150, 0 },
            { 1, 1500, 2 },
            { 1, 1650, 2 },
            { 1, 1720, 0 },
            { 1, 1900, 2 },
            { 1, 2050, 0 },
            { 1, 2200, 5 },
            { 1, 2350, 0 },
            { 1, 2560, 2 },
            { 1, 2700, 0 },
            { 1, 2900, 2 }, }

    };

    /**
     * Stack tile counts for row 2, consumed in order by buildObjectRow.
     */
    private int[][] stackLengths2 = {
            { 12, 12 },
            { 9, 12, 12, 9 },
            { 14, 9, 12, 9 },
            { 20, 12, 12, 12, 15 },
            { 9, 12 },
            { 12, 8, 12, 12, 12 }
    };
    /**
     * Row-2 placements per level, in the same {row, x, type} form with row 2.
     */
    private int[][][] layoutGroup2 = {
        { { 2, 300, 2 },
            { 2, 440, 0 },
            { 2, 1200, 2 },
            { 2, 1400, 2 },
            { 2, 1600, 2 },
            { 2, 1800, 2 },
            { 2, 2200, 0 },
            { 2, 2450, 2 },
            { 2, 2550, 2 },
            { 2, 2650, 2 } },
        { { 2, 280, 2 },
            { 2, 450, 0 },
            { 2, 900, 2 },
            { 2, 1400, 0 },
            { 2, 1700, 0 },
            { 2, 2100, 2 },
            { 2, 2400, 0 },
            { 2, 2570, 1 } },
        { { 2, 600, 2 },
            { 2, 800, 2 },
            { 2, 1100, 2 },
            { 2, 1250, 5 },
            { 2, 1450, 3 },
            { 2, 1540, 0 },
            { 2, 2000, 2 },
            { 2, 2200, 2 },
            { 2, 2400, 3 },
            { 2, 2550, 0 },
            { 2, 2900, 5 } },
        { { 2, 400, 0 },
            { 2, 770, 3 },
            { 2, 900, 0 },
            { 2, 1180, 2 },
            { 2, 1330, 0 },
            { 2, 1600, 0 },
            { 2, 1820, 3 },
            { 2, 2500, 0 } },
        { { 2, 300, 2 },
            { 2, 500, 2 },
            { 2, 800, 2 },
            { 2, 1000, 2 },

            { 2, 1600, 3 },
            { 2, 1800, 5 },
            { 2, 2000, 0 },
            { 2, 2400, 2 },
            { 2, 2500, 0 },
            { 2, 2720, 3 } },
        { { 2, 200, 4 },
            { 2, 400, 2 },
            { 2, 500, 0 },
            { 2, 800, 0 },
            { 2, 1200, 0 },
            { 2, 1500, 4 },
            { 2, 1600, 0 },
            { 2, 2200, 0 },
            { 2, 2500, 5 } }

    };
    /**
     * Bonus needed per level to win, for example 1300 on level 0. evaluateOutcome compares bonus
     * against it, and resetScreen inserts it into the K[] text.
     */
    private int[] bonusGoals = new int[] { 1300, 500, 900, 900, 900, 900 };
    private int baseY = 22 + StarTVCanvas.popupTop;
    private int levelIndex;

    /**
     * Scene objects indexed [row][position]; buildObjects rebuilds it on every level reset.
     */
    private SceneObject[][] objects = null;
    private int scrollX = 0;
    /**
     * Fixed screen x of the player and the starting y. The player never moves horizontally; the
     * world scrolls instead.
     */
    private final int[] playerPos = { 15, 57 };
    private int playerY = playerPos[1];
    /**
     * Clamp for playerY: baseY + 20 up to baseY + 70, a 50 px band that moveUpDown crosses in 3 px
     * steps.
     */
    private final int[] yLimits = { 100 + baseY - 80, 150 + baseY - 80 };
    private boolean idle = true;
    private int catchOffset = 40;
    /**
     * playerY + catchHeight is the player's foot line. It is tested against the 20 px row bands
     * for collision and turned into a lane by getLane.
     */
    private int catchHeight = 108;
    private int walkFrame = 1;
    /**
     * Each walk frame appears twice, so the three-frame walk cycle advances every second render.
     */
    private int[] walkFrames = new int[] { 0, 0, 1, 1, 2, 2, 1, 1 };
    private boolean needsReset = true;
    /**
     * Top of row 0 in screen pixels (120 + baseY). rowY adds 20 px per row, so row 2 starts 40 px
     * lower.
     */
    private int rowBaseY = 200 + baseY - 80;
    /**
     * Nine arm poses for the catch sequence; tickCatchAnim walks armAnimFrame from 0 to 8, so the
     * index never leaves this array.
     */
    private final int[] armFrames = new int[] { 0, 1, 2, 3, 2, 3, 2, 3, 0 };
    private int armAnimFrame = 0;
    private int armOffsetRight = 2;
    private int armOffsetLeft = 22;
    private int armTick = 0;
    private int armTickLimit = 1;
    private boolean catching = false;
    private int armOffsetY;
    private boolean armRaised = false;
    /**
     * True until the first frame a type-1 item is touched; on that frame handleObject computes the
     * one-shot grabOffset.
     */
    private boolean firstContact = true;
    /**
     * Id of the melon that was already the active target on the previous pass. drawObject uses it
     * to pick the release-animation frame and to place the hit effect.
     */
    private int lastTargetId;
    /**
     * Melon currently in range, or null. Together with grabLocked and grabType it freezes
     * scrolling and some movement while the player stands against it.
     */
    private SceneObject targetMelon = null;
    /**
     * Extra speed added to the base 4 px while grabbing, giving 9 px per frame in scrollBy and
     * applyOffset.
     */
    private int throwPower = 5;
    private boolean grabbing = false;
    private int fireTick = 0;
    private int fireTickLimit = 2;
    private int fireFrame = 0;
    private int fireFrames = 2;
    /**
     * hitFrameIndex walks 0..2 through this table during a swing; -1 means no swing frame is
     * active.
     */
    private int[] hitFrames = new int[] { 0, 1, 2 };
    private int hitFrameIndex = -1;
    /**
     * Length of the current button interval in ms, drawn from timeRanges by shuffleButtons;
     * startTime is when it began.
     */
    private long levelDuration = 0;
    private long startTime = 0;
    /**
     * Per-level {min, max} in ms for the interval between button reshuffles.
     */
    private final int[][] timeRanges = { { 5000, 7000 }, { 8000, 10000 }, { 11000, 13000 }, { 8000, 10000 }, { 8000, 10000 }, { 8000, 10000 } };
    private boolean timerStart = true;
    /**
     * Maps a pressed button slot to an action: 0 up, 1 down, 2 side -1, 3 side +1. Slots are
     * reshuffled, so the same physical button changes meaning.
     */
    private int[] buttonOrder = new int[4];
    private boolean showPanel = false;
    private int panelTimer = 0;
    private int direction = 1;
    private int[] panelPos;
    private int[] barPos = new int[] { (playerY + StarTVCanvas.popupTop), (playerY + StarTVCanvas.popupTop) };
    private int[][] barRects = new int[][] { { playerPos[0] + 30, barPos[0] }, { playerPos[0] + 45, barPos[1] } };
    private int pressedButton;
    private int grabType;
    private boolean busy = false;
    private boolean timerRunning = false;
    /**
     * Counters for level 3's panel cycle in updateTimer: intervalTicks counts ticks up to
     * intervalLimit, phaseCount counts cycles up to phaseLimit, and phaseStart with phaseDuration
     * time the last phase in ms.
     */
    private int intervalTicks;
    private int intervalLimit;
    private int phaseCount;
    private int phaseLimit;
    private long phaseStart;
    private long phaseDuration;
    private boolean buttonsShown;
    private int objectIndex;
    private int activeTarget;
    private boolean finished;
    private boolean stopped;
    private int grabOffset;
    private boolean caught;
    private long elapsed;
    private boolean frozen;
    private int startDistance;
    /**
     * Two x offsets from playerPos[0] at which handleObject probes for overlap; handIndex picks
     * the row, and updateLogic sets it to 0 each tick.
     */
    private int[][] handOffsets;
    private int handIndex;
    private int progress;
    private int startX;
    private int milestone;
    private int bonus;
    /**
     * Score and bonus steps: -20 penalty from applyBonus, +50 for breaking a type-2 melon and +150
     * for a type-5 melon.
     */
    private int[] bonusSteps;
    private boolean pendingBonus;
    /**
     * Level time limits in ms, passed to startTimer and divided by 1000 for the K[] text, so
     * 150000 appears as 150.
     */
    private final int[] levelTimes = { 150000, 100000, 130000, 150000, 230000, 230000 };
    private int waveFrame;
    private int waveOffset;
    private int bgOffset;
    /**
     * leftState, rightState and extraState each hold one of idleState, holdingState, torchState or
     * hammerState. Only leftState == holdingState allows a swing; rightState == torchState adds
     * the torch overlay; extraState picks the beam size.
     */
    private byte leftState;
    private byte rightState;
    private byte extraState;
    private byte idleState;
    private byte holdingState;
    private byte torchState;
    private byte hammerState;
    /**
     * phase is either phaseIdle or phaseHit. phaseHit blocks the idle logic in updateLogic until
     * advanceHitFrame returns it to idle.
     */
    private byte phase;
    private byte phaseIdle;
    private byte phaseHit;
    private boolean hitPending;
    private int[] phaseOrder;
    private int phaseIndex;
    private boolean animating;
    private int hitScore;
    private int hitValue;
    private int bonusTimer;
    private int bonusValue;
    /**
     * Two {height, width} beam sizes passed to drawBeam: the narrow 80 px one while extraState is
     * idle, and the 150 px one otherwise.
     */
    private int[][] gaugePos;
    private int lastGrabTarget;
    private boolean grabLocked;
    /**
     * Hits needed to break a type-2 melon (4) and a type-5 melon (8); they seed SceneObject timers
     * and scale the vertical hit bar.
     */
    private final int[] melonHits;
    private int grabSide;

    /**
     * Only scalar state is set up here and stage and mode are handed to the base screen; sprites
     * and objects are created later by enterScene and resetLevel.
     */
    public WatermelonGame(int stage, int mode) {
        super("Watermelon" + System.currentTimeMillis(), 6);
        intervalTicks = 0;
        intervalLimit = 8;
        phaseCount = 0;
        phaseLimit = 4;
        phaseStart = 0L;
        phaseDuration = 1500L;
        buttonsShown = false;
        objectIndex = 0;
        activeTarget = -1;
        finished = false;
        stopped = false;
        grabOffset = 0;
        caught = false;
        elapsed = 0L;
        frozen = false;
        handOffsets = new int[][] { { 10, 42 }, { 42, 10 } };
        handIndex = 0;
        progress = 0;
        milestone = 0;
        bonus = 0;
        bonusSteps = new int[] { -20, 50, 150 };
        pendingBonus = true;
        waveFrame = 0;
        waveOffset = 0;
        bgOffset = 0;
        leftState = 0;
        rightState = 0;
        extraState = 0;
        idleState = 0;
        holdingState = 1;
        torchState = 2;
        hammerState = 3;
        phaseIdle = 0;
        phaseHit = 1;
        hitPending = false;
        phaseOrder = new int[] { 0, 1, 2, 3 };
        phaseIndex = 0;
        animating = false;
        hitScore = 0;
        hitValue = 19;
        bonusTimer = 0;
        bonusValue = 250;
        gaugePos = new int[][] { { 100, 80 }, { 100, 150 } };
        lastGrabTarget = -1;
        grabLocked = false;
        melonHits = new int[] { 4, 8 };
        levelIndex = stage;
        setStage(stage);
        setPracticeMode(mode);
    }

    /**
     * Loads every image, splitting each strip into frames by dividing its width or height. For
     * example, the digit strip is cut into 11 frames and the melon images into 2x2 frames, which
     * gives the four release-animation frames. setProgress reports loading progress between
     * groups. resetLevel runs last because buildObjects needs itemSprites[0] and trackLength needs
     * playerSprite. A failed load leaves the remaining sprites null.
     */
    protected final void enterScene() {
        super.enterScene();
        try {
            Image.createImage("/crab.png");
            Image.createImage("/sand_tower.png");

            walkSprites = new Sprite[2];
            Image img = Image.createImage("/walking_ani_02.png");

            walkSprites[0] = new Sprite(img, img.getWidth() / 3, img.getHeight());

            img = Image.createImage("/walking_ani_01.png");
            walkSprites[1] = new Sprite(img, img.getWidth() / 3, img.getHeight());

            img = Image.createImage("/number.png");
            digitSprite = new Sprite(img, img.getWidth() / 11, img.getHeight());

            markerImage = Image.createImage("/310.png");
            img = Image.createImage("/414.png");
            flashSprite = new Sprite(img, img.getWidth(), img.getHeight());

            img = Image.createImage("/heads.png");
            headsSprite = new Sprite(img, img.getWidth() / 3, img.getHeight() / 2);
            setProgress(20);

            img = Image.createImage("/402.png");
            groundSprite = new Sprite(img, img.getWidth(), img.getHeight());

            img = Image.createImage("/hit.png");
            hitSprite = new Sprite(img, img.getWidth() / 3, img.getHeight());
            img = Image.createImage("/light_effect.png");
            lightSprite = new Sprite(img, img.getWidth(), img.getHeight());
            setProgress(30);

            itemSprites = new Sprite[6];
            img = Image.createImage("/407.png");
            itemSprites[0] = new Sprite(img, img.getWidth() / 3, img.getHeight());

            img = Image.createImage("/408.png");
            itemSprites[1] = new Sprite(img, img.getWidth(), img.getHeight());

            img = Image.createImage("/rod03.png");
            itemSprites[3] = new Sprite(img, img.getWidth(), img.getHeight());

            img = Image.createImage("/battery.png");
            itemSprites[4] = new Sprite(img, img.getWidth(), img.getHeight());
            img = Image.createImage("/watermelon_small.png");
            itemSprites[2] = new Sprite(img, img.getWidth() / 2, img.getHeight() / 2);

            img = Image.createImage("/watermelon_big.png");
            itemSprites[5] = new Sprite(img, img.getWidth() / 2, img.getHeight() / 2);
            setProgress(60);

            img = Image.createImage("/torch03.png");
            torchSprite = new Sprite(img, img.getWidth(), img.getHeight() / 3);

            img = Image.createImage("/rod01.png");
            rodSprite = new Sprite(img, img.getWidth() / 2, img.getHeight());

            img = Image.createImage("/walking.png");
            playerSprite = new Sprite(img, img.getWidth() / 3, img.getHeight());

            img = Image.createImage("/406.png");
            handSprite = new Sprite(img, img.getWidth() / 2, img.getHeight() / 2);
            setProgress(99);

            img = Image.createImage("/404.png");
            pitcherSprite = new Sprite(img, img.getWidth() / 2, img.getHeight());

            img = Image.createImage("/412.png");
            panelSprite = new Sprite(img, img.getWidth(), img.getHeight());

            img = Image.createImage("/413.png");
            pressSprite = new Sprite(img, img.getWidth() / 4, img.getHeight() / 2);
        } catch (Exception e) {
        }
        resetLevel();
    }

    /**
     * Prepares a level from getStage(): loads the hit sound, restarts the level timer, clears
     * every interaction flag, rebuilds the objects and sets the per-level equipment. onNextStage
     * reuses it for later stages, so nothing here may assume a fresh instance.
     */
    private void resetLevel() {
        loadSound("/hit_watermelon.wav");
        loadTrack();
        hitFlash = false;
        hitFlashTimer = 0;
        hitFlashDuration = 8;
        caught = false;
        levelPaused = false;
        bonus = 0;
        phase = phaseIdle;
        levelIndex = getStage();
        startTimer(levelTimes[levelIndex]);
        hitScore = 0;
        bonusTimer = 0;
        grabbing = false;
        catching = false;
        armRaised = false;
        firstContact = true;
        needsReset = true;
        busy = false;
        timerRunning = false;
        finished = false;
        stopped = false;
        grabOffset = 0;
        caught = false;
        elapsed = 0;
        frozen = false;
        busy = false;
        timerRunning = false;
        buttonsShown = false;
        targetMelon = null;
        activeTarget = -1;
        lastGrabTarget = -1;
        grabLocked = false;
        // Outside level 3, drawReward shows the button panel whenever timerRunning is set, so it
        // starts visible. Level 3 starts with it off and lets updateTimer run the panel cycle.
        timerRunning = levelIndex != 3;
        progress = 0;
        milestone = 0;
        pendingBonus = true;
        // The objects must exist before the next lines, because startDistance and startX are both
        // read from the first row-0 object.
        buildObjects();
        startDistance = objects[0][0].getX();
        startX = objects[0][0].getX();
        // For example, on level 0 with a 40 px player frame: 3400 - 15 - 40 = 3345 px of scrolling
        // to finish.
        trackLength = levelLengths[levelIndex] - playerPos[0] - playerSprite.getWidth();
        remainingDistance = trackLength;
        playerSprite.setPosition(playerPos[0], playerPos[1] + StarTVCanvas.popupTop);
        playerY = playerPos[1];
        shuffleButtons();
        timerStart = true;
        startTime = 0;
        // Per-level equipment. Level 3 starts with empty hands. Levels 0 and 1 hold a tool from
        // the start. Levels 4 and 5 carry the torch, and level 4 also starts with the wide beam.
        // Level 2 starts empty and needs a type-3 pickup before it can swing.
        if (levelIndex == 3) {
            showPanel = true;
            rightState = leftState = idleState;
        } else {
            if (levelIndex == 0 || levelIndex == 1) {
                // A hitScore of -1 makes swings free, because handleObject spends hitScore only
                // while it is 0 or more.
                hitScore = -1;
                leftState = holdingState;
                rightState = idleState;
            } else if (levelIndex == 4 || levelIndex == 5) {
                leftState = idleState;
                rightState = torchState;
                extraState = (levelIndex == 4 ? hammerState : idleState);
            } else {
                leftState = idleState;
                rightState = idleState;
            }
            showPanel = false;
        }
        // Panel anchor: horizontally centred, 22 px from the top; the panel, its flash and the
        // four buttons are all drawn relative to it.
        panelPos = new int[2];
        panelPos[0] = getScreenWidth() / 2;
        panelPos[1] = 22;

    }

    /**
     * Builds the three rows for the current level. Each row array is sized from its layout table
     * and filled by buildObjectRow with that row's stack counts.
     */
    private void buildObjects() {
        objects = new SceneObject[3][];
        objects[0] = new SceneObject[layoutGroup0[levelIndex].length];
        objects[1] = new SceneObject[layoutGroup1[levelIndex].length];
        objects[2] = new SceneObject[layoutGroup2[levelIndex].length];
        buildObjectRow(objects[0], layoutGroup0[levelIndex], stackLengths0[levelIndex]);
        buildObjectRow(objects[1], layoutGroup1[levelIndex], stackLengths1[levelIndex]);
        buildObjectRow(objects[2], layoutGroup2[levelIndex], stackLengths2[levelIndex]);

    }

    /**
     * Turns layout entries into objects. The y offset depends on type: for example, a type-2 melon
     * in row 1 sits at rowY(1) - 20 = rowBaseY, and a type-5 melon 58 px above its row top. Type-0
     * stacks also take tile width and count. objectIndex is shared across all rows and levels,
     * which keeps ids distinct.
     */
    private void buildObjectRow(SceneObject[] row, int[][] layout, int[] stackLengths) {
        int stackIndex =  0;
        SceneObject obj = null;
        for (int i = 0; i < layout.length; i++) {
            obj = new SceneObject();
            obj.setId(objectIndex);
            obj.setRow(layout[i][0]);
            obj.setX(layout[i][1]);
            obj.setType(layout[i][2]);
            if (obj.getType() == 0) {
                // stacks without a length entry are skipped entirely
                if (stackIndex >= stackLengths.length) continue;
                obj.setY(rowY(obj.getRow()) - 2);
                obj.setTileWidth(itemSprites[0].getWidth());
                obj.setCount(stackLengths[stackIndex]);
                stackIndex++;
            } else if (obj.getType() == 1) {
                obj.setY(rowY(obj.getRow()));
            } else if (obj.getType() == 2) {
                obj.setY(rowY(obj.getRow()) - 20);
            } else if (obj.getType() == 4) {
                obj.setY(rowY(obj.getRow()));
            } else if (obj.getType() == 5) {
                obj.setY(rowY(obj.getRow()) - 58);
            }
            else if (obj.getType() == 3) {
                obj.setY(rowY(obj.getRow()));
            }
            row[i] = obj;
            objectIndex++;
        }
    }


    /**
     * Top pixel of a row band; each band is 20 px high.
     */
    private int rowY(int row) {
        return rowBaseY + 20 * row;
    }

    /**
     * Drops every sprite, image, object and layout reference so the screen's memory can be
     * reclaimed, then stops the music and hints a collection.
     */
    protected final void releaseResources() {
        super.releaseResources();
        torchSprite = null;
        rodSprite = null;
        markerImage = null;
        groundSprite = null;
        headsSprite = null;
        hitSprite = null;
        lightSprite = null;
        for (int i = 0; i < walkSprites.length; i++) {
            walkSprites[i] = null;
        }
        walkSprites = null;
        flashSprite = null;
        for (int i = 0; i < itemSprites.length; i++) {
            itemSprites[i] = null;
        }
        itemSprites = null;
        playerSprite = null;
        handSprite = null;
        pressSprite = null;
        panelSprite = null;
        pitcherSprite = null;
        for (int i = 0; i < objects.length; i++) {
            for (int j = 0; j < objects[i].length; j++) {
                objects[i][j] = null;
            }
            objects[i] = null;
        }
        objects = null;
        targetMelon = null;
        layoutGroup0 = null;
        layoutGroup1 = null;
        layoutGroup2 = null;
        buttonOrder = null;
        panelPos = null;
        clearMusic();
        System.gc();
    }

    /**
     * Sends a release of key -1 first, so idle and throwing are cleared (unless busy) and no held
     * direction keeps walking after the screen returns, then pauses updateLogic.
     */
    public final void onHide() {
        super.onHide();
        onKeyReleased(-1, 0L);
        levelPaused = true;
    }

    /**
     * Moves startTime forward by the paused span, so the button interval continues from the same
     * elapsed value instead of counting the pause.
     */
    public final void resumeFromPause() {
        super.resumeFromPause();
        startTime = System.currentTimeMillis() - elapsed;
        levelPaused = false;
    }

    /**
     * Picks the next interval from the level's range, for example level 0 gives |r| % 2000 + 5000,
     * so 5000..6999 ms. It then draws a fresh permutation for buttonOrder, retrying slots 1 and 2
     * until they differ from the earlier ones.
     */
    private void shuffleButtons() {
        levelDuration = Math.abs(random.nextInt()) % (timeRanges[levelIndex][1] - timeRanges[levelIndex][0]) + timeRanges[levelIndex][0];
        for (int i = 0; i < buttonOrder.length; i++) {
            buttonOrder[i] = -1;
        }
        // shuffle the four buttons into a random permutation of 0..3
        for (int i = 0; i < buttonOrder.length; i++) {
            if (i == 3) {
                // The four values 0..3 sum to 6, so the last slot is whatever is left: drawing 2,
                // 0, 3 leaves 6 - 5 = 1.
                buttonOrder[3] = 6 - buttonOrder[0] - buttonOrder[1] - buttonOrder[2];
            } else {
                buttonOrder[i] = Math.abs(random.nextInt()) % buttonOrder.length;
                if (i == 1) {
                    while (buttonOrder[1] == buttonOrder[0]) {
                        buttonOrder[1] = Math.abs(random.nextInt()) % buttonOrder.length;
                    }
                } else if (i == 2) {
                    while (buttonOrder[2] == buttonOrder[1] || buttonOrder[2] == buttonOrder[0]) {
                        buttonOrder[2] = Math.abs(random.nextInt()) % buttonOrder.length;
                    }
                }
            }
        }
    }

    /**
     * Per-tick logic, only in state 2 and while not paused. It handles the button interval,
     * progress and remaining distance, collision for the current target, level extras, and then
     * exactly one animation driver (release, grab, catch or hit). Each driver returns early, so
     * only one of them advances in a tick.
     */
    protected final void updateLogic() {
        if (getState() == 2) {
            if (levelPaused) {
                return;
            }
            if (timerStart) {
                startTime = System.currentTimeMillis();
                timerStart = false;
            }
            elapsed = System.currentTimeMillis() - startTime;
            // When an interval ends, the panel is forced on. Once renderContent has counted
            // panelTimer past 20, the buttons are reshuffled and the interval restarts from the
            // next tick, so the reshuffle happens once per interval.
            if (elapsed > levelDuration) {
                showPanel = true;
                timerRunning = true;
                if (panelTimer > 20) {
                    shuffleButtons();
                    timerStart = true;
                }
            }
            updateProgress();
            // For example, a trackLength of 3345 after the first object has moved 1000 px left
            // shows 2345; the value is clamped at 0 past the end.
            remainingDistance = Math.max(0, trackLength - ((startDistance - objects[0][0].getX())));
            // Freezing (set on timeout) stops all collision handling.
            if (!frozen) {
                handIndex = 0;
                updateObjects();
            }
            if (levelIndex == 3) {
                updateTimer();
                // In level 3, the two bar rectangles follow the player, sitting one third and two
                // thirds of the way from the panel top to playerY.
                barRects[1][1] = panelPos[1] + ((playerY - panelPos[1]) / 3) + StarTVCanvas.popupTop;
                barRects[0][1] = panelPos[1] + ((playerY - panelPos[1]) / 3) * 2 + StarTVCanvas.popupTop;
            }

            // Level 5 keeps the wide beam only while bonusTimer, filled by type-4 pickups, is
            // counting down; at zero the narrow beam returns. Level 4 never counts it down.
            if (levelIndex == 5) {
                if (bonusTimer > 0) {
                    bonusTimer--;
                } else {
                    extraState = idleState;
                }
            }

            if (phase == phaseIdle) {
                // During a melon's release animation, scrolling, the end check and grab/catch
                // handling all wait until advanceReleaseAnim finishes.
                if (animating) {
                    advanceReleaseAnim();
                    return;
                }
                // Covering more than trackLength ends the level. busy and stopped block further
                // input, the level timer stops, and caught tells evaluateOutcome to judge the
                // bonus.
                if (startX - objects[0][0].getX() > trackLength) {
                    busy = true;
                    stopped = true;
                    throwing = false;
                    timerRunning = false;
                    showPanel = false;
                    getTimer().stop();
                    caught = true;
                    finished = false;
                    idle = true;
                    return;
                }
                // Grabbing only scrolls the background and animates the pitcher sprite here; the
                // objects themselves are pushed in applyOffset.
                if (grabbing) {
                    scrollBy(throwPower, 1);
                    tickFire();
                    return;
                } else if (catching) {
                    if (armAnimFrame == 0) {
                        scrollBy(grabOffset, dirSign);
                    }
                    tickCatchAnim();
                    return;
                }
            } else if (phase == phaseHit) {
                advanceHitFrame();
                return;
            }
        }
    }

    /**
     * Counts tenths of the track covered. For example, with trackLength 3345 a step is 334, so
     * progress 700 raises milestone from 0 to 1 on one tick and to 2 on the next, because only one
     * step is added per tick, up to 10.
     */
    private void updateProgress() {
        int step = trackLength / 10;
        progress = startX - objects[0][0].getX();
        if (milestone < 10) {
            if (progress >= step * (milestone + 1)) {
                milestone++;
            }
        }
    }

    /**
     * True when the first row-0 object lies right of its starting x, meaning the player has moved
     * back past the start. moveSide and drawObjects use it to stop further movement in direction
     * -1.
     */
    private boolean isMovedPastStart() {
        if (objects[0][0].getX() > startDistance) {
            return true;
        }
        return false;
    }

    /**
     * Draws a number string from the 11-frame digit strip, mapping '0'..'9' to frames 0..9. A
     * space is drawn as text at full frame spacing and skipped.
     */
    public final void drawDigits(Graphics graphics, String text, int[] pos) {
        int i;
        if (digitSprite == null) return;
        for (i = 0; i < text.length(); i++) {
            char ch = 0;
            if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                ch = text.charAt(i);

            } else {
                if (text.charAt(i) == ' ') {
                    graphics.drawString(" ", pos[0] + i * digitSprite.getWidth(), pos[1], Graphics.TOP | Graphics.LEFT);
                    continue;
                } else if (text.charAt(i) == 'm') {
                    // the frame after '9' in the digit strip is the "m" glyph
                    ch = ':';
                }
            }
            digitSprite.setFrame(ch - '0');
            // Digits overlap to 3/4 of a frame width: with 12 px frames they sit at x, x+9, x+18.
            digitSprite.setPosition(pos[0] + ((digitSprite.getWidth() * i) * 3) / 4, pos[1]);
            digitSprite.paint(graphics);
        }
    }

    /**
     * Advances the pitcher frame once every four calls: fireTick counts 0..3, and the call after
     * it passes fireTickLimit flips fireFrame between 0 and 1.
     */
    private void tickFire() {
        if (fireTick > fireTickLimit) {
            fireFrame = ++fireFrame % fireFrames;
            fireTick = 0;
        } else {
            fireTick++;
        }
    }

    /**
     * A swing shows hitFrames 0, 1 and 2 over three ticks. The fourth tick sets the index back to
     * -1 and returns phase to idle.
     */
    private void advanceHitFrame() {
        if (hitFrameIndex >= hitFrames.length - 1) {
            hitFrameIndex = -1;
            phase = phaseIdle;
        } else {
            hitFrameIndex++;
        }
    }

    /**
     * Steps the catch arm every third call. On the call after armAnimFrame reaches 8, the arm is
     * lowered and catching, busy and throwing are cleared, which gives input back to the player.
     */
    private void tickCatchAnim() {
        if (armTick > armTickLimit) {
            armAnimFrame++;
            armTick = 0;
        } else {
            armTick++;
            if (armAnimFrame < armFrames.length - 1) {
                if (armAnimFrame > 8) {
                    scrollBy(itemSprites[1].getWidth() / 2, 1);
                    if (!armRaised) {
                        armOffsetY = -30;
                        armRaised = true;
                    }
                }
            } else {
                armAnimFrame = 0;
                armOffsetY = 0;
                armRaised = false;
                catching = false;
                busy = false;
                throwing = false;
                idle = true;
            }
        }
    }

    /**
     * Draws the scene in a fixed order: background, walkers and objects (through drawHud), the
     * reward panel except in level 3, the panel timers, then the top bar, score box and clock over
     * everything.
     */
    protected final void renderContent(Graphics graphics) {
        if (finished) {
            showPanel = false;
        }
        drawHud(graphics);
        if (levelIndex != 3) {
            drawReward(graphics);
        }
        // panelTimer counts render frames while the panel is up in state 2, and the panel closes
        // after 40. In level 3 the count is held at 0 while updateTimer runs. When the cycle ends,
        // the count is jumped to 50 so the panel closes at once and a new interval is armed.
        if (showPanel) {
            if (getState() == 2) {
                panelTimer++;
            }
            if (levelIndex == 3) {
                drawPanel(graphics);
                if (timerRunning) {
                    panelTimer = 0;
                } else {
                    panelTimer = 50;
                    timerStart = true;
                    buttonsShown = false;
                }
            }
            if (panelTimer > 40) {
                showPanel = false;
                panelTimer = 0;
            }
        }
        ((StarTVCanvas) getCanvas()).drawTopBar(graphics);
        drawScoreBox(graphics);
        drawClock(graphics, true);
    }

    private int getLane() {
        return Math.min(2, Math.max(0, (playerY + catchHeight - rowBaseY) / 20));
    }

    /**
     * One penalty per contact: pendingBonus is re-armed only when the player leaves a type-1 item
     * or a melon. The 20-point cut never takes bonus below zero: a bonus of 100 loses 20 points,
     * while a bonus of 15 loses only 15 and becomes 0.
     */
    private void applyBonus() {
        if (pendingBonus) {
            if (-bonusSteps[0] >= bonus) {
                addScore(-bonus);
                bonus = 0;
            } else {
                addScore(bonusSteps[0]);
                bonus += bonusSteps[0];
            }
            vibrate(500);
            pendingBonus = false;
        }
    }

    /**
     * Collision for one object. It sets the interaction flags that updateLogic and drawObjects act
     * on, and locks activeTarget to the object in use so updateObjects stops handling the others.
     * Leaving an object clears activeTarget back to -1.
     */
    private void handleObject(SceneObject obj) {
        int top = rowBaseY + 20 * obj.getRow();
        int bottom = top + 20;
        // Type 1 is missed when neither hand point (playerPos[0] plus 42 or plus 10) falls within
        // the item's width, or when the foot line is outside its row band; missing re-arms the
        // penalty and the first-contact offset.
        if (obj.getType() == 1) {
            if ((((playerPos[0] + handOffsets[handIndex][1] < obj.getX()) ||
                    (playerPos[0] + handOffsets[handIndex][1] > obj.getX() + itemSprites[1].getWidth()))
                    &&
                    ((playerPos[0] + handOffsets[handIndex][0] < obj.getX()) ||
                        (playerPos[0] + handOffsets[handIndex][0] > obj.getX() + itemSprites[1].getWidth())))
                    || !(playerY + catchHeight >= top && playerY + catchHeight < bottom)) {
                pendingBonus = true;
                firstContact = true;
                activeTarget = -1;
                return;
            }
            catching = true;
            busy = true;
            applyBonus();
            activeTarget = obj.getId();
            // On first contact, the world is shifted once so the item lines up with the player.
            // For example, facing right with the item at x 40 gives grabOffset 15 - 40 = -25,
            // which moves its left edge onto playerPos[0]. Facing left lines its right edge up
            // with playerPos[0] + 40.
            if (firstContact) {
                if (direction == 1) {
                    grabOffset =  playerPos[0] - obj.getX();
                } else {

                    grabOffset=  playerPos[0] + catchOffset - (obj.getX() + itemSprites[1].getWidth());
                }
                firstContact = false;
                return;
            }
            return;
        } else if (obj.getType() == 0) {
            // Stack probes with handIndex 0 sit at x 52 and 45. The foot line must be at least 3
            // px inside the stack's top and bottom. Stacks are ignored while a catch is running.
            int dir = (handIndex == 0) ? 1 : -1;
            if (catching) {
                return;
            }
            if ((((playerPos[0] + handOffsets[handIndex][1] - 5 * dir >= obj.getX() &&
                    playerPos[0] + handOffsets[handIndex][1] - 5 * dir <= obj.getX() + obj.getTotalWidth()) ||
                    (playerPos[0] + handOffsets[handIndex][0] + 20 * dir >= obj.getX() &&
                            playerPos[0] + handOffsets[handIndex][0] + 20 * dir <= obj.getX() + obj.getTotalWidth()
                   ))
                    && (playerY + catchHeight >= obj.getY() + 3
                            && playerY + catchHeight < obj.getY() + itemSprites[0].getHeight() - 3))) {
                grabbing = true;
                activeTarget = obj.getId();
            } else {
                activeTarget = -1;
                grabbing = false;
            }
            return;
        } else if (obj.getType() == 3) {
            if (((playerPos[0] + 55 >= obj.getX()) && (playerPos[0] <= obj.getX() + itemSprites[3].getWidth()))
                    &&
                    (playerY + catchHeight >= top && playerY + catchHeight < top + 20)
                    &&
                    (obj.isActive())) {
                hitScore += hitValue;
                obj.setActive(false);
                leftState = holdingState;
            }
            return;
        } else if (obj.getType() == 4) {
            if (((playerPos[0] + 55 >= obj.getX()) && (playerPos[0] <= obj.getX() + itemSprites[obj.getType()].getWidth()))
                    &&
                    (playerY + catchHeight >= top && playerY + catchHeight < top + 20)
                    &&
                    (obj.isActive())) {
                bonusTimer += bonusValue;
                obj.setActive(false);
                extraState = hammerState;
            }
            return;
        } else if (obj.getType() == 2 || obj.getType() == 5) {
            lastTargetId = activeTarget;
            activeTarget = obj.getId();
            targetMelon = obj;
            if ((playerPos[0] + 55 >= obj.getX())
                    &&
                    (playerPos[0] <= obj.getX() + itemSprites[obj.getType()].getWidth()) &&
                    (playerY + catchHeight >= top - 3 && playerY + catchHeight < bottom)) {
                // Standing closer (player x + 35 to + 15 overlapping the melon) records the
                // direction button that brought the player in as lastGrabTarget. That lock stops
                // scrolling and movement in that same direction until a different button is
                // pressed or the player leaves the melon.
                if ((playerPos[0] + 35 >= obj.getX())
                        &&
                        (playerPos[0] + 15 <= obj.getX() + itemSprites[obj.getType()].getWidth()) &&
                        (playerY + catchHeight >= top - 3 && playerY + catchHeight < bottom)) {
                    if (!grabLocked) {
                        lastGrabTarget = grabType;
                        grabLocked = true;
                    }
                } else {
                    grabLocked = false;
                }
                if (hitPending) {
                    if (!obj.isActive()) {
                        hitPending = false;
                        return;
                    }
                    // which side of the melon the player stands on decides whether the swing lands
                    grabSide = (playerPos[0] + playerSprite.getWidth()
                            - (obj.getX() + itemSprites[obj.getType()].getWidth())) / 2 >= 0 ? 1 : 0;
                    // The swing lands only from the side the player faces. For example, with the
                    // player's right edge at 55 and the melon's at 60, grabSide is (55 - 60) / 2 =
                    // -2, so 0, and it lands while facing right.
                    if ((direction == 1 && grabSide == 0)
                            || (direction == -1 && grabSide == 1)) {
                        obj.tickTimer();
                        // Each landed swing spends one hitScore; at 0 the left hand goes idle and
                        // the fire key stops working until another type-3 pickup.
                        if (hitScore >= 0) {
                            hitScore = (hitScore == 0 ? 0 : --hitScore);
                            leftState = hitScore == 0 ? idleState : holdingState;
                        }
                        // The swing that empties the melon's counter breaks it: the release
                        // animation starts and 50 (small) or 150 (big) is added to both score and
                        // bonus; the melon is then inactive, so it is scored once.
                        if (obj.isActive() && !obj.isTimerRunning()) {
                            animating = true;
                            addScore(bonusSteps[(obj.getType() == 2) ? 1 : 2]);
                            bonus += bonusSteps[(obj.getType() == 2) ? 1 : 2];
                            obj.setActive(false);
                        }
                    }
                }
                hitPending = false;
                return;
            } else {
                grabLocked = false;
                pendingBonus = true;
                firstContact = true;
                targetMelon = null;
                activeTarget = -1;
            }
        }
    }

    /**
     * Visits on-screen objects row by row. While activeTarget is set, only that object is handled;
     * because handleObject can set it mid-pass, later objects in the same pass are skipped unless
     * they are the new target.
     */
    private void updateObjects() {
        for (int i = 0; i < objects.length; i++) {
            for (int j = 0; j < objects[i].length; j++) {
                if (isOnScreen(objects[i][j])) {
                    if (objects[i][j].getId() == activeTarget || activeTarget == -1) {
                        handleObject(objects[i][j]);
                    }
                }
            }
        }
    }

    /**
     * Plays the four melon frames, one per tick, then clears lastTargetId so the broken melon is
     * no longer drawn.
     */
    private void advanceReleaseAnim() {
        if (phaseIndex < phaseOrder.length - 1) {
            phaseIndex++;
        } else {
            animating = false;
            phaseIndex = 0;
            lastTargetId = -1;
        }
    }

    /**
     * Runs once after each level reset, on the first drawObjects; it clears only the first flag
     * that is set, in the order throwing, catching, finished, grabbing.
     */
    private void clearTransientFlags() {
        if (needsReset) {
            if (throwing) {
                throwing = false;
            } else if (catching) {
                catching = false;
            } else if (finished) {
                finished = false;
            } else if (grabbing) {
                grabbing = false;
            }
            needsReset = false;
        }
    }

    /**
     * Grab pose: the pitcher sprite alternates with fireFrame, and the rod and torch offsets are
     * chosen per frame and per facing, so they move with the body.
     */
    private void drawGrabbing(Graphics g) {
        setFacing(pitcherSprite, direction);
        pitcherSprite.setFrame(fireFrame);
        pitcherSprite.setPosition(playerPos[0], playerY + 4);
        if (leftState == holdingState) {
            int[][] rodOffsets = new int[][] { { -16, -18 }, { 67, 69 } };
            int[] rodY = new int[] { 18, 9 };
            setFacing(rodSprite, direction);
            drawSprite(g, rodSprite, pitcherSprite.getX() +
                    rodOffsets[(direction == 1 ? 0 : 1)][fireFrame], pitcherSprite.getY() + rodY[fireFrame], 1);
        }
        pitcherSprite.paint(g);
        if (rightState == torchState) {
            int[] torchX = new int[] { 27, 27 };
            int[] torchY = new int[] { 5, 5 };
            setFacing(torchSprite, direction);
            drawSprite(g, torchSprite, pitcherSprite.getX() +
                    torchX[fireFrame], pitcherSprite.getY() + torchY[fireFrame], 2);
        }
    }

    /**
     * A stack is drawn as a start cap, count - 2 middle tiles and an end cap. For example, count 5
     * with 10 px tiles puts frame 0 at x, frame 1 at x+10..x+30 and frame 2 at x+40, 50 px in all,
     * matching getTotalWidth.
     */
    private void drawObjectStack(Graphics g, SceneObject obj) {
        int count = obj.getCount() - 2;
        int x = obj.getX();
        int y = obj.getY();
        int i = 0;
        itemSprites[0].setFrame(0);
        itemSprites[0].setPosition(x, y);
        itemSprites[0].paint(g);
        for (i = 1; i <= count; i++) {
            itemSprites[0].setFrame(1);
            itemSprites[0].setPosition(x + obj.getTileWidth() * i, y);
            itemSprites[0].paint(g);
        }
        itemSprites[0].setFrame(2);
        itemSprites[0].setPosition(x + obj.getTileWidth() * i, y);
        itemSprites[0].paint(g);
    }

    /**
     * Moves only the background, wave and ground offsets, by 4 + speed pixels times dir and
     * direction. For example, speed 5 facing right adds 9. Object positions are changed separately
     * in applyOffset.
     */
    private void scrollBy(int speed, int dir) {
        int delta = dir * direction;
        scrollX += (4 + speed) * delta;
        bgOffset += (4 + speed) * delta;
        waveOffset += (4 + speed) * delta;
    }

    /**
     * The arm is drawn at its lane's height, 80 px above that row's band, plus armOffsetY, with a
     * facing-dependent x so the mirrored sprite lines up.
     */
    private void drawArm(Graphics g) {
        setFacing(handSprite, direction);
        int lane = getLane();
        int row = rowBaseY - 80;
        int y = row + 20 * lane + armOffsetY;
        handSprite.setFrame(armFrames[armAnimFrame]);
        if (direction == 1) {
            handSprite.setPosition(playerPos[0] - armOffsetRight, y);
        } else if (direction == -1) {
            handSprite.setPosition(playerPos[0] - armOffsetLeft, y);
        }
        handSprite.paint(g);
    }

    /**
     * While catching, only the arm is shown. In the end zone, a finished player stands still on
     * frame 0, otherwise they keep walking. Grabbing uses the pitcher pose, and idle or walking
     * uses the walk cycle. During a swing, the hit sprite and torch follow hitFrames.
     */
    private void drawPlayer(Graphics g) {
        if (phase == phaseIdle) {
            if (catching) {
                drawArm(g);
            } else {
                if (playerPos[0] + handOffsets[handIndex][1] >= levelLengths[levelIndex] - stopMargin) {
                    if (caught) {
                        playerSprite.setPosition(playerPos[0] + playerOffset, playerY);
                        playerSprite.setFrame(0);
                        playerSprite.paint(g);
                        return;
                    }
                    drawPlayerSprite(g, playerSprite, walkFrames[walkFrame]);
                    walkFrame = (walkFrame + 1) % walkFrames.length;
                    return;
                }
                if (grabbing) {
                    drawGrabbing(g);
                    return;
                }
                if (idle) {
                    drawPlayerSprite(g, playerSprite, 0);
                } else {
                    drawPlayerSprite(g, playerSprite, walkFrames[walkFrame]);
                    walkFrame = (walkFrame + 1) % walkFrames.length;
                }
            }
        } else if (phase == phaseHit) {
            int[] hitOffset;
            setFacing(hitSprite, direction);
            hitOffset = new int[] { -14, -24 };
            drawSprite(g, hitSprite, playerPos[0] + playerOffset + hitOffset[direction == 1 ? 0 : 1],
                    playerY - 12, hitFrames[hitFrameIndex]);
            if (rightState == torchState) {
                hitOffset = new int[] { 30, 38 };
                setFacing(torchSprite, direction);
                drawSprite(g, torchSprite,
                        hitSprite.getX() +
                                hitOffset[(direction == 1 ? 0 : 1)],
                        hitSprite.getY() + 23,
                        hitFrames[hitFrameIndex]);
            }
        }
    }

    /**
     * The rod is painted before the body so it appears behind it, and the torch after so it
     * appears in front; both use the same facing as the body.
     */
    private void drawPlayerSprite(Graphics g, Sprite sprite, int frame) {
        int dir = direction;
        setFacing(sprite, dir);
        sprite.setPosition(playerPos[0], playerY);
        sprite.setFrame(frame);
        if (leftState == holdingState) {
            int[] rodOffset = new int[] { 38, -12 };
            setFacing(rodSprite, dir);
            drawSprite(g, rodSprite, sprite.getX() +
                    rodOffset[(dir == 1 ? 0 : 1)], sprite.getY() + 24, 0);
        }
        sprite.paint(g);
        if (rightState == torchState) {
            int[] torchOffset = new int[] { 16, 16 };
            setFacing(torchSprite, dir);
            drawSprite(g, torchSprite, sprite.getX() + torchOffset[(dir == 1 ? 0 : 1)],
                    sprite.getY() + 8, 2);
        }
    }

    private void setFacing(Sprite sprite, int dir) {
        if (dir == 1) {
            sprite.setTransform(Sprite.TRANS_NONE);
            sprite.setPosition(sprite.getX(), sprite.getY());
        } else {
            sprite.setTransform(Sprite.TRANS_MIRROR);
            sprite.setPosition(sprite.getX(), sprite.getY());
        }
    }

    /**
     * Moves and draws every object, and draws the player inside its lane so rows below paint over
     * it. Objects are not moved while frozen, while moving back past the start, or while the melon
     * lock holds. It ends by clearing the one-frame grabOffset.
     */
    private void drawObjects(Graphics g) {
        for (int i = 0; i < objects.length; i++) {
            for (int j = 0; j < objects[i].length; j++) {
                SceneObject obj = objects[i][j];
                if (!frozen && !(isMovedPastStart() && direction == -1)) {
                    if (!(targetMelon != null && targetMelon.isActive() && grabType == lastGrabTarget && grabLocked)) {
                        applyOffset(obj);
                    }
                }
                drawObject(g, obj);
            }
            // In levels 4 and 5 the beam and darkness are repainted after every row, so the last
            // pass covers objects from all three rows, and the player is painted on top
            // afterwards.
            if (levelIndex == 4 || levelIndex == 5) {
                drawBeam(g, playerPos[0] + catchOffset, playerY + 16, gaugePos[(extraState == idleState ? 0 : 1)][0],
                        gaugePos[(extraState == idleState ? 0 : 1)][1]);
            } else if (getLane() == i) {
                if (!catching) {
                    g.drawImage(markerImage, playerPos[0], playerY + catchHeight - markerImage.getHeight() / 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                drawPlayer(g);
            }
        }
        if (levelIndex == 4 || levelIndex == 5) {
            drawPlayer(g);
        }
        // The swing bar is hitScore wide inside a frame at least hitValue wide, centred over the
        // player and shown from level 2 on.
        if (hitFlash) {
            int barLevel = hitScore >= hitValue ? hitScore : hitValue;
            if (levelIndex > 1) {
                drawBar(g, playerPos[0] + playerSprite.getWidth() / 2 - barLevel / 2, playerY - 10,
                        hitScore, barLevel, 1);
            }
            if (hitFlashTimer >= hitFlashDuration) {
                hitFlash = false;
                hitFlashTimer = 0;
            } else {
                hitFlashTimer++;
            }
        }
        clearTransientFlags();
        grabOffset = 0;
    }

    /**
     * Draws one visible object. Melons use lastTargetId and phaseIndex to show the release frames,
     * stay visible while they are still animating after breaking, and show the hit feedback.
     * Pickups are drawn only while active, and type 1 is drawn on every pass.
     */
    private void drawObject(Graphics g, SceneObject obj) {
        int x = obj.getX();
        int type = obj.getType();
        int y = obj.getY();
        if (!isOnScreen(obj)) {
            return;
        }
        if (type == 0) {
            drawObjectStack(g, obj);
            return;
        }
        if (type == 2 || type == 5) {
            int frame = (lastTargetId != obj.getId()) ? 0 : phaseIndex;
            if (obj.isActive() || (lastTargetId == obj.getId() && animating)) {
                // On the last swing frame a landed hit draws the melon 2 px lower.
                if (hitFrameIndex != -1 && hitFrameIndex == hitFrames.length - 1 && lastTargetId == obj.getId()
                        &&
                        ((direction == 1 && grabSide == 0)
                                || (direction == -1 && grabSide == 1))) {
                    drawSprite(g, itemSprites[type], x, y + 2, frame);
                } else {
                    drawSprite(g, itemSprites[type], x, y, frame);
                }
                if (phase == phaseHit && lastTargetId == obj.getId()
                        &&
                        ((direction == 1 && grabSide == 0)
                        || (direction == -1 && grabSide == 1))) {
                    // Sound, vibration and the vertical hit bar all fire on swing frame 1, with
                    // the bar showing the hits left out of 4 or 8.
                    if (hitFrameIndex == 1) {
                        playAlert("/hit_watermelon.wav");
                        vibrate(100);
                        drawBar(g, direction == 1 ? obj.getX() + 12
                                : obj.getX() + itemSprites[type].getWidth() - 12,
                                obj.getY(), obj.getTimer(), melonHits[(type == 2 ? 0 : 1)], 0);
                    }
                }
            }
        } else if (type == 3 || type == 4) {
            if (obj.isActive()) {
                drawSprite(g, itemSprites[type], x, y, 0);
            }
            return;
        } else {
            itemSprites[type].setPosition(x, y);
            itemSprites[type].paint(g);
        }
    }

    /**
     * Horizontal visibility only: an object counts as on screen if any part of its width lies in
     * 0..screen width; stacks use their full tiled width.
     */
    private boolean isOnScreen(SceneObject obj) {
        if (obj.getType() == 0) {
            if (obj.getX() + obj.getTotalWidth() < 0 || obj.getX() > getScreenWidth()) {
                return false;
            }
        } else {
            if (obj.getX() + itemSprites[obj.getType()].getWidth() < 0 || obj.getX() > getScreenWidth()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Lights a cone from (x, y) with the given height and width and blacks out the rest. For
     * example, height 100 and width 150 facing right leave a wedge that reaches from x+20 to x+150
     * at its bottom edge. Facing left mirrors it, shifted 24 px further left.
     */
    private void drawBeam(Graphics g, int x, int y, int height, int width) {
        int shift = direction == 1 ? 0 : width + 24;
        int rows = height / lightSprite.getHeight() + 1;
        int columns = width / lightSprite.getWidth() + 1;
        g.setColor(0);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int x2 = x - shift + column * lightSprite.getWidth();
                drawSprite(g, lightSprite, x2, y + row * lightSprite.getHeight(), 0);
            }
        }
        // darken everything outside the light cone
        if (direction == 1) {
            g.fillRect(0, 0, x, getScreenHeight());
            g.fillRect(x, 0, getScreenWidth() - x, y);
            g.fillRect(x + width, 0, getScreenWidth() - x - width, getScreenHeight());
            g.fillRect(x, y + height, getScreenWidth() - x, getScreenHeight() - y - height);
            g.fillTriangle(x, y, x + width, y, x + width, y + height);
            g.fillTriangle(x, y, x, y + height, x + height / 5, y + height);
        } else {
            g.fillRect(x - width - 24, 0, width + getScreenWidth() - x, y);
            g.fillRect(x - 24, 0, getScreenWidth() + 24 - x, getScreenHeight());
            g.fillRect(x - width - 24, y + height, width + getScreenWidth() - x, getScreenHeight() - y - height);
            g.fillTriangle(x - 24, y, x - width - 24, y, x - width - 24, y + height);
            g.fillTriangle(x - 24, y, x - 24, y + height, x - 24 - height / 5, y + height);
        }
    }

    /**
     * Moves one object for the current frame. Grabbing adds 9 px times dirSign, plus 4 more when
     * the last side button was pressed, so -13 while facing right. A catch pushes by the item
     * width after arm frame 7, and walking sideways moves 4 px. The one-frame grabOffset is added
     * last.
     */
    private void applyOffset(SceneObject obj) {
        if (levelPaused) {
            return;
        }
        int x = obj.getX();
        if (grabbing) {
            x += (4 + throwPower) * dirSign;
            if (grabType == 2 || grabType == 3) {
                x += 4 * dirSign;
            }
        } else if (catching) {
            int dist = direction == 1 ? 0 : 10;
            if (armAnimFrame > 7) {
                x += (itemSprites[1].getWidth() + dist) * dirSign;
            }
        } else if (throwing && (grabType == 2 || grabType == 3)) {
            x += 4 * dirSign;
        }
        obj.setX(x + grabOffset);
    }

    /**
     * Tiles the ground twice. The second copy sits one screen width on the side the first has left
     * uncovered: with a 240 px screen and scrollX -30, the copies start at 30 and -210. drawHud
     * wraps scrollX.
     */
    private void drawBackground(Graphics g, int y) {
        int width = getScreenWidth();
        int tileWidth = groundSprite.getWidth();
        int count = width / tileWidth + 1;
        for (int j = 0; j < 2; j++) {
            int sign = ((-scrollX) > 0 ? -1 : 1);
            for (int i = 0; i < count; i++) {
                groundSprite.setPosition((-scrollX) + getScreenWidth() * sign * j + tileWidth * i, y);
                groundSprite.paint(g);
            }
        }
    }

    /**
     * Draws a red fill in a black frame. Horizontally the fill is val px wide in a max + 2 px
     * frame. Vertically each unit is 5 px from the bottom up: 5 of 8 gives a 25 px fill starting
     * 15 px down in a 42 px frame.
     */
    private void drawBar(Graphics g, int x, int y, int val, int max, int direction) {
        if (direction == 0) {
            g.setColor(0xFF0000);
            g.fillRect(x, y + (max - val) * 5, 3, val * 5);
            g.setColor(0);
            g.drawRect(x - 1, y - 1, 4, max * 5 + 1);
        } else {
            g.setColor(0xFF0000);
            g.fillRect(x, y, val, 3);
            g.setColor(0);
            g.drawRect(x - 1, y - 1, max + 1, 4);
        }
    }

    private void drawSprite(Graphics g, Sprite sprite, int x, int y, int frame) {
        sprite.setFrame(frame);
        sprite.setPosition(x, y);
        sprite.paint(g);
    }

    /**
     * Draws three walkers with heads on a loop that repeats every screen width, cycles their three
     * frames every call, and wraps waveOffset once it reaches a full screen.
     */
    private void drawWaves(Graphics g) {
        int[][][] waveOffsets = { { { -5, -24 }, { -2, -6 }, }, { { 0, 30 },
                { 0, 90 }, { 0, 150 } } };
        int[] waveY = { 70, 50 };
        int sign = waveOffset < 0 ? -1 : 1;
        for (int screen = 0; screen < 2; screen++) {
            for (int i = 0; i < waveOffsets[1].length; i++) {
                drawSprite(g, walkSprites[waveOffsets[1][i][0]],
                        waveOffsets[1][i][1] + sign * screen * getScreenWidth() - waveOffset,
                        waveY[waveOffsets[1][i][0]] + StarTVCanvas.popupTop, waveFrame);
                headsSprite.setFrame(i);
                headsSprite.setPosition(
                        walkSprites[waveOffsets[1][i][0]].getX() +
                                waveOffsets[0][waveOffsets[1][i][0]][0],
                        walkSprites[waveOffsets[1][i][0]].getY() +
                                waveOffsets[0][waveOffsets[1][i][0]][1]);
                headsSprite.paint(g);
            }
        }
        waveFrame = ++waveFrame % 3;
        if (Math.abs(waveOffset) >= getScreenWidth()) {
            waveOffset = 0;
        }
    }

    /**
     * The distance is drawn after the objects so it stays on top; scrollX and bgOffset wrap after
     * a full screen width so the tiling in drawBackground keeps working.
     */
    private void drawHud(Graphics g) {
        drawBackground(g, 0);
        drawWaves(g);
        drawObjects(g);
        drawDigits(g, "" + remainingDistance + "m",
                new int[] { 0, 42 });
        if (Math.abs(scrollX) >= getScreenWidth()) {
            scrollX = 0;
        }
        if (Math.abs(bgOffset) >= getScreenWidth()) {
            bgOffset = 0;
        }
    }

    /**
     * Freezes the world so updateLogic and drawObjects stop moving or handling objects after the
     * time runs out.
     */
    private void resetPlayerState() {
        idle = true;
        throwing = false;
        frozen = true;
    }

    /**
     * Timeout loses (-1) and freezes the scene. Reaching the end wins (1) only when bonus meets
     * the goal, for example 1300 on level 0. Anything else means play goes on (0).
     */
    protected final int evaluateOutcome() {
        if (getTimer().getRemainingTime() == 0L) {
            resetPlayerState();
            return -1;
        }
        if (caught) {
            idle = true;
            if (bonus >= bonusGoals[levelIndex]) {
                return 1;
            }
            return -1;
        }

        return 0;
    }

    /**
     * Key -5 starts a swing only in the idle phase, with a tool held and no release animation
     * running. handleObject then resolves hitPending against a melon in range.
     */
    protected final void handleKeyAction(int key, long time) {
        super.handleKeyAction(key, time);
        if (getState() == 2) {
            if (busy || grabbing) {
                return;
            }
            if (key == -5 && phase == phaseIdle) {
                if (leftState == holdingState && !animating) {
                    phase = phaseHit;
                    hitPending = true;
                    hitFlash = true;
                    hitFlashTimer = 0;
                }
            }
        }
    }

    /**
     * Key -7 also unpauses before the base screen handles the command.
     */
    protected final void handleCommand(int key, String label) {
        if (key == -7) {
            if (levelPaused) {
                levelPaused = false;
            }
        }
        super.handleCommand(key, label);
    }

    /**
     * Turns and walks, unless this would move back past the start or push into a locked melon in
     * the direction that locked it. Turning also flips dirSign, which reverses object movement in
     * applyOffset.
     */
    private void moveSide(int dir) {
        if ((isMovedPastStart() && dir == -1) || (targetMelon != null && targetMelon.isActive() &&
                grabType == lastGrabTarget && grabLocked &&
                ((lastGrabTarget == 2 && direction == -1) || (lastGrabTarget == 3 && direction == 1)))) {
            return;
        }
        direction = dir;
        dirSign = -dir;
        scrollX += 4 * dir;
        bgOffset += 4 * dir;
        waveOffset += 4 * dir;
    }

    /**
     * Moves 3 px per press, clamped to yLimits, and is blocked while the melon lock taken by the
     * same press type holds.
     */
    private void moveUpDown(int dir) {
        if (targetMelon != null && targetMelon.isActive() &&
                grabType == lastGrabTarget && grabLocked) {
            return;
        }
        playerY = Math.min(yLimits[1], Math.max(yLimits[0], playerY + 3 *
                dir));
    }

    /**
     * Records the pressed slot for one frame of highlight, then runs the action that buttonOrder
     * assigns to that slot. Once stopped, up and down do nothing; while grabbing, only a side
     * press in the current facing is accepted.
     */
    private void pressButton(int button) {
        pressedButton = button;
        if (playerPos[0] + handOffsets[handIndex][1] >= levelLengths[levelIndex] - stopMargin) {
            return;
        }
        // buttons are shuffled, so the pressed slot is mapped through buttonOrder
        switch (buttonOrder[button]) {
            case 0:
                grabType = 0;
                if (stopped) {
                    return;
                }
                moveUpDown(-1);
                return;
            case 1:
                grabType = 1;
                if (stopped) {
                    return;
                }
                moveUpDown(1);
                break;
            case 2:
                if (direction == 1 && grabbing) {
                    return;
                }
                throwing = true;
                grabType = 2;
                moveSide(-1);
                return;
            case 3:
                if (direction == -1 && grabbing) {
                    return;
                }
                throwing = true;
                grabType = 3;
                moveSide(1);
                return;
            default:
                break;
        }
    }

    /**
     * Only the first of actions 12..15 that is set is handled each call, and any press leaves idle
     * so the walk cycle plays; busy blocks all of them.
     */
    protected final void onActions(boolean[] keyActions) {
        if (getState() == 2) {
            if (busy) {
                return;
            }
            if (keyActions[12]) {
                pressButton(0);
                idle = false;
                return;
            }
            if (keyActions[13]) {
                pressButton(1);
                idle = false;
                return;
            }
            if (keyActions[14]) {
                pressButton(2);
                idle = false;
                return;
            }
            if (keyActions[15]) {
                pressButton(3);
                idle = false;
                return;
            }
        }
    }

    /**
     * Releasing key -1 to -4 stops walking, except during a catch or after the end, when busy
     * holds input.
     */
    protected final void onKeyReleased(int key, long time) {
        if (getState() == 2) {
            if (busy) {
                return;
            }
            if (key == -1 || key == -3 || key == -4 || key == -2) {
                idle = true;
                throwing = false;
            }
        }
    }

    /**
     * Fills the stage texts from the stored strings, replacing xxx and yyy with the bonus goal,
     * the time limit in seconds, the score or the bonus. The store is closed even if a read fails.
     */
    protected final void resetScreen() {
        com.al.bpgamedev.util.Storage store = getCanvas().getMidlet().getStorage();
        try {
            store.open("-watermelon");
            setTexts(
                    store.getString("P[" + levelIndex + "]"),
                    StarTVCanvas.replaceAll(StarTVCanvas.replaceAll(
                            store.getString("K[" + levelIndex + "]"),
                            "xxx",
                            String.valueOf(bonusGoals[levelIndex])),
                            "yyy",
                            String.valueOf(levelTimes[levelIndex] / 1000)),
                    StarTVCanvas.replaceAll(store.getString("W[1]"),
                            "xxx",
                            String.valueOf(getScore())),
                    StarTVCanvas.replaceAll(store.getString("W[2]"),
                            "xxx",
                            String.valueOf(getScore())),
                    StarTVCanvas.replaceAll(
                            StarTVCanvas.replaceAll(store.getString("W[0]"),
                                    "xxx",
                                    String.valueOf(bonus)),
                            "yyy",
                            String.valueOf(getScore())),
                    (store.getString("R[" + levelIndex + "]")));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            store.close();
        }
        System.gc();
    }

    /**
     * Drops the old objects and rebuilds the whole level from the new stage number.
     */
    protected final void onNextStage() {
        for (int i = 0; i < objects.length; i++) {
            for (int j = 0; j < objects[i].length; j++) {
                objects[i][j] = null;
            }
            objects[i] = null;
        }
        objects = null;
        resetLevel();
    }

    /**
     * Level 3 panel cycle: phaseCount rises every 9 ticks (8 counting plus one rollover). On
     * reaching 3 it records phaseStart, waits 1500 ms, jumps to phaseLimit, and then the next
     * rollover resets to 0 and stops the cycle.
     */
    private void updateTimer() {
        long elapsed = 0;
        if (!timerRunning) {
            return;
        }
        if (intervalTicks >= intervalLimit) {
            if (phaseCount >= phaseLimit) {
                phaseCount = 0;
                phaseStart = 0;
                timerRunning = false;
            } else {
                phaseCount++;
            }
            if (phaseCount >= phaseLimit - 1) {
                phaseStart = System.currentTimeMillis();
            }
            intervalTicks = 0;
        } else {
            if (phaseCount >= phaseLimit - 1) {
                elapsed = System.currentTimeMillis() - phaseStart;
                if (elapsed >= phaseDuration) {
                    intervalTicks = intervalLimit;
                    phaseCount = phaseLimit;
                }
            } else {
                intervalTicks++;
            }
        }

    }

    /**
     * Shows nothing for phaseCount 0 and 1, the panel with its flash at 2, and from 3 on also the
     * buttons, which are reshuffled once per cycle through buttonsShown.
     */
    private void drawPanel(Graphics g) {
        if (!timerRunning || finished) {
            return;
        }
        if (phaseCount == phaseLimit - 2) {
            panelSprite.setPosition(panelPos[0], panelPos[1]);
            panelSprite.paint(g);
            flashSprite.setPosition(panelSprite.getX() + 18, 38);
            flashSprite.paint(g);
        } else if (phaseCount > phaseLimit - 2) {
            if (!buttonsShown) {
                shuffleButtons();
                buttonsShown = true;
            }
            panelSprite.setPosition(panelPos[0], panelPos[1]);
            panelSprite.paint(g);
            flashSprite.setPosition(panelSprite.getX() + 18, 38);
            flashSprite.paint(g);
            drawButtons(g);
        }
    }

    /**
     * Outside level 3, the panel and buttons are drawn whenever timerRunning is set.
     */
    private void drawReward(Graphics g) {
        if (!timerRunning) {
            return;
        }
        panelSprite.setPosition(panelPos[0], panelPos[1]);
        panelSprite.paint(g);
        drawButtons(g);
    }

    /**
     * Slots sit at top, bottom, left and right of the panel. Each shows its action's frame, and
     * the pressed slot uses the frame four later. pressedButton is reset after drawing, so the
     * highlight lasts one render.
     */
    private void drawButtons(Graphics g) {
        int[][] positions = new int[][] { { 24, 3 }, { 24, 48 }, { 3, 26 }, { 46, 26 } };
        for (int i = 0; i < positions.length; i++) {
            drawButton(panelPos[0] + positions[i][0], panelPos[1] + positions[i][1],
                    buttonOrder[i] + (pressedButton == i ? 4 : 0), pressSprite, g);
        }
        pressedButton = -1;
    }

    private void drawButton(int x, int y, int frame, Sprite sprite, Graphics g) {
        sprite.setFrame(frame);
        sprite.setPosition(x, y);
        sprite.paint(g);
    }
}
