/*
 * Runs one arcade-style level loop on a fixed 96x65 canvas: a ship drifts sideways and steps down
 * at each edge, shooting down towers of blocks while two enemies drop bombs. All moving things
 * live in three fixed pools of MovingObject: sprites4 holds blocks, sprites5 holds effects and
 * bonuses, and sprites6 holds the player, both enemies, shots and bombs. A slot counts as in use
 * while its hit flag is set. Each run() call updates one frame, repaints synchronously and queues
 * the next call through waitForFrame, so the loop lasts only while gameState is PHASE_RUNNING. Key
 * presses build the keyState bit set that updatePlayer and updateMessage read. writeState and
 * saveSprites store the whole level in record store "C", and loadGame and loadSprites read it back
 * in the same order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas where game is drawn and user input handled.
 */
class GameCanvas extends FullCanvas implements Runnable {

    static final int IMAGE_SLOT_0 = 0;

    static final int IMAGE_SLOT_1 = 1;

    static final int IMAGE_SLOT_2 = 2;

    static final int IMAGE_SLOT_3 = 3;

    static final int IMAGE_SLOT_4 = 4;

    static final int IMAGE_SLOT_5 = 5;

    static final int IMAGE_SLOT_6 = 6;

    static final int IMAGE_SLOT_7 = 7;

    static final int IMAGE_SLOT_8 = 8;

    static final int IMAGE_SLOT_9 = 9;

    static final int IMAGE_SLOT_10 = 10;

    static final int IMAGE_SLOT_11 = 11;

    static final int IMAGE_SLOT_12 = 12;

    static final int IMAGE_SLOT_13 = 13;

    static final int IMAGE_SLOT_14 = 14;

    static final int IMAGE_SLOT_15 = 15;

    static final int IMAGE_SLOT_16 = 16;

    static final int IMAGE_SLOT_17 = 17;

    static final int IMAGE_SLOT_18 = 18;

    static final int IMAGE_SLOT_19 = 19;

    static final int IMAGE_SLOT_20 = 20;

    static final int IMAGE_SLOT_21 = 21;

    static final int IMAGE_SLOT_22 = 22;

    static final int IMAGE_SLOT_23 = 23;

    static final int IMAGE_SLOT_24 = 24;

    static final int IMAGE_SLOT_25 = 25;

    static final int IMAGE_SLOT_26 = 26;

    static final int IMAGE_SLOT_27 = 27;

    static final int IMAGE_SLOT_28 = 28;

    static final int IMAGE_SLOT_29 = 29;

    static final int IMAGE_SLOT_30 = 30;

    static final int IMAGE_SLOT_31 = 31;

    static final int IMAGE_SLOT_32 = 32;

    static final int IMAGE_SLOT_33 = 33;

    /**
     * Phase of the loop, one of PHASE_RUNNING, PHASE_MENU or PHASE_GAME_OVER. It is static and
     * read by run() to decide whether to update and reschedule.
     */
    static int gameState;

    /**
     * Target frame length in milliseconds. waitForFrame sleeps off whatever part of it the update
     * and repaint did not use.
     */
    private static final int FRAME_MS = 30;

    private static final int RESET_VALUE = 0;

    private static final int FLOOR_STEP_X = 10;

    /**
     * Height in pixels of the status strip at the top. The playfield is painted shifted down by
     * this amount, and groundY plus this value is the full canvas height used in the size checks.
     */
    private static final int HUD_HEIGHT = 13;

    /**
     * Full energy budget. Each frame of sideways steering costs 30 and each frame without steering
     * restores 30, so a full bar gives 100 frames of steering.
     */
    private static final int MAX_ENERGY = 3000;

    private static final int START_LIVES = 3;

    /**
     * Exclusive upper bound for random enemy appearance delays. Pickup kind 3 also adds this
     * amount to timeLeft.
     */
    private static final int LONG_ENEMY_DELAY = 15000;

    /**
     * Exclusive upper bound for the random delay before an enemy's next bomb.
     */
    private static final int SHORT_ENEMY_DELAY = 5000;

    /**
     * Lowest delay allowed when an enemy is parked off screen after leaving its zone.
     */
    private static final int MIN_ENEMY_DELAY = 5000;

    private static final int BONUS_POINTS_UNIT = 1000;

    private static final int FLOOR_SPACING = 6;

    private static final int FIRE_COOLDOWN = 5;

    private static final int START_DIRECTION = 1;

    /**
     * Starting value of nCapacity, the number of player shots allowed in flight at the same time.
     */
    private static final int SHOT_COUNT_START = 3;

    private static final int ROW_HEIGHT = 6;

    private static final int HOP_DISTANCE = 5;

    private static final int GROUND_ROW = 6;

    private static final int ENEMY_SLOTS_START = 3;

    /**
     * Shot reuse scans sprites6 from here, which skips slots 0 to 2, held by the player and the
     * two enemies.
     */
    private static final int FIRST_SHOT_SLOT = 3;

    private static final int ENEMY_SPAWN_SLOT = 3;

    private static final int PLAYER_SLOT = 2;

    private static final int SECOND_ENEMY_SLOT = 2;

    private static final int SPRITE_OFFSET = 2;

    /**
     * Bit flags ORed into keyState by keyPressed and cleared by keyReleased. Several can be set at
     * once, which is why updatePlayer checks left and right together.
     */
    public static final int KEY_UP_FLAG = 2;

    public static final int KEY_DOWN_FLAG = 64;

    public static final int KEY_LEFT_FLAG = 4;

    public static final int KEY_RIGHT_FLAG = 32;

    public static final int KEY_FIRE_FLAG = 256;

    public static final int KEY_SPARE_FLAG_1 = 512;

    public static final int KEY_SPARE_FLAG_2 = 1024;

    public static final int KEY_SPARE_FLAG_3 = 2048;

    public static final int KEY_SPARE_FLAG_4 = 4096;

    /**
     * Bit set of the direction and fire keys currently held. showMessage zeroes it, so a message
     * waits for a fresh key press.
     */
    protected int keyState = 0;

    /**
     * Set on any key press and cleared on any release.
     */
    protected boolean keyHeld = false;

    /**
     * Code of the most recent press. updateGame checks it each frame for the soft keys and clears
     * it when switching to the menu.
     */
    protected int lastKeyCode = 0;

    private static Font hudFont;

    /**
     * Reused buffer for turning HUD numbers into text. drawHud empties it after each number.
     */
    private final StringBuffer scoreText = new StringBuffer();

    /**
     * Text of the current message box, refilled by showMessage.
     */
    private final StringBuffer messageText = new StringBuffer();

    //Size of canvas area.
    private int screenWidth;

    /**
     * Bottom of the playfield, measured in playfield coordinates below the HUD. initSize sets it
     * to the canvas height minus HUD_HEIGHT, which is 52 for the fixed 65-pixel height.
     */
    private int groundY;

    /**
     * While set, updateGame skips the gameplay updates and passes each frame to updateMessage
     * instead.
     */
    private boolean messageVisible = false;

    /**
     * Set by updateFloors when no block remains. updateMessage then calls nextLevel before it
     * rebuilds the level.
     */
    private boolean levelWon = false;

    /**
     * Set by hideNotify and cleared by any key press or showNotify. While it is set, updateGame
     * passes frames to updateMessage and paint shows the pause text.
     */
    private boolean paused = false;

    /**
     * Edge detector for the fire key, so holding fire launches one shot rather than one per frame.
     */
    private boolean firePressed = false;

    /**
     * Values of gameState. run() updates and reschedules itself only in PHASE_RUNNING.
     */
    static final int PHASE_RUNNING = 0;

    static final int PHASE_MENU = 1;

    static final int PHASE_GAME_OVER = 2;

    private final Random numberGenerator = new Random();

    /**
     * Direction of the player's drift, where 0 moves right and 1 moves left. It also serves as the
     * player's animation frame.
     */
    private int shipDirection;

    /**
     * Pixels per frame of automatic drift.
     */
    private int shipSpeed;

    /**
     * Pixels the ship drops each time it turns at a screen edge.
     */
    private int dropStep;

    private int zDest;

    /**
     * Random draw from 0 to 9 made by spawnBonus, where only 0 lets a bonus appear. It is kept in
     * the save data.
     */
    private int fireSlot;

    /**
     * Remaining level time. updateTimer takes 40 off it per frame, and it sets the length of the
     * red bar in drawHud.
     */
    private int timeLeft;

    private int timeStep;

    /**
     * Steering energy, from 0 up to MAX_ENERGY in steps of 30. It is drawn as the second HUD bar.
     */
    private int energy;

    /**
     * Player crash sequence. 0 is normal flight, 1 to 3 place the explosions in updatePlayer, and
     * 4 waits for updateEffects to take the life.
     */
    private int state;

    /**
     * Power of each player shot, copied into the shot's hp as its damage. It starts at 1, kind-2
     * bonuses raise it, and it also picks the shot image through getShotImage.
     */
    private int nShotLevel;

    /**
     * Ammo left. Each shot fired takes one, and the HUD shows it at the right edge.
     */
    private int nShot;

    /**
     * Most shots allowed in flight at once. fireShot compares it with countActiveShots.
     */
    private int nCapacity;

    /**
     * Countdowns for each enemy. The plain delay decides when the enemy becomes active, and the
     * fire delay decides when it next drops a bomb. updateEnemies takes timeStep off each of them
     * every frame.
     */
    private int airEnemyDelay;

    private int groundEnemyDelay;

    private int airEnemyFireDelay;

    private int groundEnemyFireDelay;

    /**
     * Toggle between 0 and 1, flipped once per updateEffects call. Smoke advances only on frames
     * where it is 1.
     */
    private int frame = 0;

    private ZeppelinAttack midlet;

    /**
     * Wall-clock time of the last updateTimer call. It is static and only written in this class.
     */
    static long gameTime = 0L;

    /**
     * When set, the next paint first clears the whole canvas to black. A level start or a load
     * sets it.
     */
    private boolean needsRedraw;

    /**
     * When set, drawHud re-renders the numbers and icons into hudImage. Otherwise it draws the
     * cached image.
     */
    private boolean hudDirty;

    /**
     * Cached HUD image of size screenWidth by HUD_HEIGHT, created once in the constructor.
     */
    private Image hudImage;

    /**
     * Theme images loaded by initImages. The ground image's height is also used to place blocks
     * and the ground enemy.
     */
    private Image imgSky;

    private Image imgGround;

    /**
     * The three fixed sprites6 slots 0, 1 and 2 once initLevel has run. After a load they are
     * found again through their blinking, landed and bombed flags.
     */
    private MovingObject player = null;

    private MovingObject airEnemy = null;

    private MovingObject groundEnemy = null;

    /**
     * Pool of 60 floor blocks, each marked with the exploded flag.
     */
    private MovingObject[] sprites4;

    /**
     * Pool of 50 effects. The role of a slot is shown by one flag: falling for explosions, dead
     * for sparks, animated for smoke, blocked for fire and flying for bonuses.
     */
    private MovingObject[] sprites5;

    /**
     * Pool of 50 for the player, both enemies, player shots (paused flag) and bombs (collidable
     * flag).
     */
    private MovingObject[] sprites6;

    /**
     * Counts of slots taken from each pool. They are reset at level start and on load, and they
     * are not lowered when a slot is freed.
     */
    private int nSprite4;

    private int nSprite5;

    private int nSprite6;

    private Rect rSrc;

    private Rect rDest;

    private boolean messageCentered;

    /**
     * Number of times the current spark has restarted its animation. addSpark sets it to 0 and
     * updateEffects allows one restart.
     */
    private int fireCount;

    /**
     * Theme whose sky and ground images are loaded. The constructor sets -1 so that the first
     * initImages call always loads.
     */
    private int lastTheme;

    private int floorYEdge = 10;

    /**
     * Resets the shared lives, level and score, fills all three pools with idle objects, then
     * builds the first level. The pools must exist before initGame, because initLevel takes slots
     * from them. hudImage comes last because its width is set by initSize.
     */
    GameCanvas() {
        midlet = ZeppelinAttack.instance;
        rSrc = new Rect(0, 0, 0, 0);
        rDest = new Rect(0, 0, 0, 0);
        ZeppelinAttack.livesLeft = START_LIVES;
        ZeppelinAttack.level = 0;
        ZeppelinAttack.score = 0;
        lastTheme = -1;

        // Pool sizes are fixed here. findFreeSprite returns null once every slot of a pool has
        // been handed out.
        sprites4 = new MovingObject[60];
        for (int i = 0; i < sprites4.length; i++) {

            sprites4[i] = new MovingObject();
        }

        sprites5 = new MovingObject[50];
        for (int j = 0; j < sprites5.length; j++) {

            sprites5[j] = new MovingObject();
        }

        sprites6 = new MovingObject[50];
        for (int k = 0; k < sprites6.length; k++) {

            sprites6[k] = new MovingObject();
        }

        nSprite4 = 0;
        nSprite5 = 0;
        nSprite6 = 0;

        // initSize must come before initGame, because the level setup places everything from
        // screenWidth and groundY.
        initSize();
        initGame();

        hudImage = Image.createImage(screenWidth, HUD_HEIGHT);
    }

    /**
     * Drops every reference the canvas holds so images and animations can be collected. Afterwards
     * the pools are null, so paint or any update would fail on them.
     */
    void release() {
        int length = sprites4.length;
        for (int i = 0; i < length; i++) {
            sprites4[i].sprite = null;
            sprites4[i] = null;
        }
        sprites4 = null;

        int length1 = sprites5.length;
        for (int i = 0; i < length1; i++) {
            sprites5[i].sprite = null;
            sprites5[i] = null;
        }
        sprites5 = null;

        int length2 = sprites6.length;
        for (int i = 0; i < length2; i++) {
            sprites6[i].sprite = null;
            sprites6[i] = null;
        }
        sprites6 = null;

        hudImage = null;
        imgSky = null;
        imgGround = null;
        player = null;
        airEnemy = null;
        groundEnemy = null;
        System.gc();
    }

    /**
     * Returns a value from 0 to bound - 1. Masking the sign bit makes nextInt non-negative before
     * the modulo: -5 masked becomes 2147483643, and % 10 gives 3. A bound of zero throws.
     */
    private int randomInt(int bound) {
        return (numberGenerator.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * From the next frame updateGame passes control to updateMessage. Clearing keyState means the
     * box stays up until a key is newly pressed.
     */
    private void showMessage(String text, boolean centered) {
        messageVisible = true;
        messageText.setLength(0);
        messageText.append(text);
        messageCentered = centered;
        keyState = 0;
    }

    /**
     * Sleeps for whatever remains of FRAME_MS, then queues this canvas's run() on the display
     * thread, which keeps the loop going. A frame that took 12 ms sleeps 18 ms, and one that took
     * 40 ms does not sleep at all. showNotify passes 0 and 0, so it waits one full frame.
     */
    public final void waitForFrame(long startTime, long endTime) {
        long elapsed = endTime - startTime;
        if (elapsed < FRAME_MS) {
            try {
                Thread.sleep(FRAME_MS - elapsed);
            } catch (Exception ex) {
                System.err.println("Exception : " + ex.toString());
            }
        }
        Display.getDisplay(midlet).callSerially(this);
    }

    /**
     * Reads one pool in exactly the field order saveSprites writes, so a field added to one must
     * be added to the other at the same place. Each record takes a fresh slot, rebuilds its
     * Animation from the image, and restores the player and enemy references from their marker
     * flags.
     */
    private void loadSprites(MovingObject[] mobs, DataInputStream dis)
            throws IOException {

        // Retrieve the amount of sprites to create.
        int spriteCount = dis.readInt();

        for (int i = 0; i < spriteCount; i++) {

            MovingObject sprite = findFreeSprite(mobs);

            // The saved position is the x/y pair written by saveSprites, and it is applied through
            // setPosition below. The imageId field is read later.
            int posX = dis.readInt();

            int posY = dis.readInt();

            sprite.speed = dis.readInt();

            sprite.delay = dis.readInt();

            sprite.direction = dis.readInt();

            sprite.visible = dis.readBoolean();

            sprite.hp = dis.readInt();

            sprite.active = dis.readBoolean();

            sprite.frame = dis.readInt();

            sprite.hit = dis.readBoolean();

            sprite.dead = dis.readBoolean();

            sprite.exploded = dis.readBoolean();

            sprite.landed = dis.readBoolean();

            sprite.bombed = dis.readBoolean();

            sprite.blinking = dis.readBoolean();

            sprite.flying = dis.readBoolean();

            sprite.falling = dis.readBoolean();

            sprite.paused = dis.readBoolean();

            sprite.collidable = dis.readBoolean();

            sprite.animated = dis.readBoolean();

            sprite.blocked = dis.readBoolean();

            sprite.imageId = dis.readInt();

            int width = dis.readInt();

            int height = dis.readInt();

            // The Animation is rebuilt from the image id, because the Animation object itself is
            // not saved.
            Image img = ZeppelinAttack.images.getBitmap(sprite.imageId);

            // The first role flag that matches decides how the strip image is cut into frames.
            // Sparks use 5 frames, fire and smoke use 3, and explosions use 6, matching the adder
            // methods.
            if (sprite.dead) {

                sprite.sprite = new Animation(img, img.getWidth() / 5, img.getHeight());
            } else if (sprite.blocked) {

                sprite.sprite = new Animation(img, img.getWidth() / 3, img.getHeight());
            } else if (sprite.animated) {

                sprite.sprite = new Animation(img, img.getWidth() / 3, img.getHeight());
            } else if (sprite.falling) {

                sprite.sprite = new Animation(img, img.getWidth() / 6, img.getHeight());
            } else if (sprite.flying) {

                sprite.sprite = new Animation(ZeppelinAttack.images.getBitmap(sprite.imageId), width, height);

                sprite.sprite.setFrame(sprite.hp);
            } else {
                // Blocks, the player, enemies, shots and bombs use the saved frame width and
                // height directly.
                sprite.sprite = new Animation(ZeppelinAttack.images.getBitmap(sprite.imageId), width, height);
            }

            sprite.setPosition(posX, posY);

            // Pool positions are not saved, so the marker flags are how the three fixed sprites
            // are found again.
            if (sprite.blinking) {
                player = sprite;
            }

            if (sprite.landed) {
                airEnemy = sprite;
            }

            if (sprite.bombed) {
                groundEnemy = sprite;
            }

            // Marks the slot in use. paint, the updates and saveSprites all test this flag.
            sprite.hit = true;
        }
    }

    /**
     * Restores a game from record store "C": it clears the pools, reads the global fields in
     * writeState order, then reads the three pools. On any failure it writes a new record with
     * saveGame(true) and starts a fresh game at level 0 with START_LIVES. In both cases the
     * message and pause flags are cleared and the theme images are reloaded.
     */
    public void loadGame() {
        System.err.println("Game.load() - in");

        disableAllSprites(sprites4);
        disableAllSprites(sprites5);
        disableAllSprites(sprites6);

        nSprite4 = 0;
        nSprite5 = 0;
        nSprite6 = 0;

        System.gc();

        boolean loaded = true;
        RecordStore record = null;

        try {

            // Passing false means the store is not created, so a missing save throws and leads
            // into the new-game path.
            record = RecordStore.openRecordStore("C", false);

            // Only the first record the enumeration returns is read.
            byte[] dataArray = record.getRecord(record.enumerateRecords(null, null, false).nextRecordId());

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataArray));

            ZeppelinAttack.livesLeft = dis.readInt();
            ZeppelinAttack.level = dis.readInt();
            ZeppelinAttack.score = dis.readInt();
            shipDirection = dis.readInt();
            shipSpeed = dis.readInt();
            dropStep = dis.readInt();
            zDest = dis.readInt();
            fireSlot = dis.readInt();
            timeLeft = dis.readInt();
            timeStep = dis.readInt();
            energy = dis.readInt();
            state = dis.readInt();
            nShotLevel = dis.readInt();
            nShot = dis.readInt();
            nCapacity = dis.readInt();
            airEnemyDelay = dis.readInt();
            groundEnemyDelay = dis.readInt();
            airEnemyFireDelay = dis.readInt();
            groundEnemyFireDelay = dis.readInt();
            frame = dis.readInt();

            loadSprites(sprites4, dis);
            loadSprites(sprites5, dis);
            loadSprites(sprites6, dis);

        } catch (Exception ex) {
            loaded = false;

            System.err.println("Game.load() - exception : " + ex.toString());
        } finally {
            if (record != null) {
                try {
                    record.closeRecordStore();
                } catch (Exception ex2) {
                }
            }

            // After a failed read the store is created and given a record, so that later
            // saveGame(false) calls have a record to overwrite. The counters are then reset to a
            // new game.
            if (!loaded) {
                saveGame(true);

                ZeppelinAttack.livesLeft = START_LIVES;

                ZeppelinAttack.level = 0;

                ZeppelinAttack.score = 0;

                initLevel();
            }
        }

        messageVisible = false;

        levelWon = false;

        paused = false;

        firePressed = false;

        needsRedraw = true;

        // The loaded level can belong to a different theme, so the sky and ground images are
        // checked again here.
        initImages();

        System.err.println("Game.load() - out");
    }

    /**
     * Writes the count of slots in use, then the fields of each slot in use. The count must equal
     * the number of records written, since loadSprites reads exactly that many. The frame width
     * and height are stored so the Animation can be rebuilt without knowing the role.
     */
    private void saveSprites(MovingObject[] mobs, DataOutputStream dos)
            throws IOException {

        dos.writeInt(countInUse(mobs));

        int length = mobs.length;
        for (int i = 0; i < length; i++) {

            if (mobs[i].hit) {

                MovingObject sprite = mobs[i];

                dos.writeInt(sprite.x);

                dos.writeInt(sprite.y);

                dos.writeInt(sprite.speed);

                dos.writeInt(sprite.delay);

                dos.writeInt(sprite.direction);

                dos.writeBoolean(sprite.visible);

                dos.writeInt(sprite.hp);

                dos.writeBoolean(sprite.active);

                dos.writeInt(sprite.frame);

                dos.writeBoolean(sprite.hit);

                dos.writeBoolean(sprite.dead);

                dos.writeBoolean(sprite.exploded);

                dos.writeBoolean(sprite.landed);

                dos.writeBoolean(sprite.bombed);

                dos.writeBoolean(sprite.blinking);

                dos.writeBoolean(sprite.flying);

                dos.writeBoolean(sprite.falling);

                dos.writeBoolean(sprite.paused);

                dos.writeBoolean(sprite.collidable);

                dos.writeBoolean(sprite.animated);

                dos.writeBoolean(sprite.blocked);

                dos.writeInt(sprite.imageId);

                dos.writeInt(sprite.sprite.getWidth());

                dos.writeInt(sprite.sprite.getHeight());
            }
        }
    }

    /**
     * The order of these writes is the save format. loadGame and loadSprites read it back field
     * for field, so the two must change together.
     */
    private void writeState(DataOutputStream dos) throws IOException {
        System.err.println("Game.save(data) - in");

        dos.writeInt(ZeppelinAttack.livesLeft);

        dos.writeInt(ZeppelinAttack.level);

        dos.writeInt(ZeppelinAttack.score);

        dos.writeInt(shipDirection);

        dos.writeInt(shipSpeed);

        dos.writeInt(dropStep);

        dos.writeInt(zDest);

        dos.writeInt(fireSlot);

        dos.writeInt(timeLeft);

        dos.writeInt(timeStep);

        dos.writeInt(energy);

        dos.writeInt(state);

        dos.writeInt(nShotLevel);

        dos.writeInt(nShot);

        dos.writeInt(nCapacity);

        dos.writeInt(airEnemyDelay);

        dos.writeInt(groundEnemyDelay);

        dos.writeInt(airEnemyFireDelay);

        dos.writeInt(groundEnemyFireDelay);

        dos.writeInt(frame);

        saveSprites(sprites4, dos);

        saveSprites(sprites5, dos);

        saveSprites(sprites6, dos);

        System.err.println("Game.save(data) - out");
    }

    /**
     * With force set to true the store is created if missing and the state is appended as a new
     * record. With false the store must already exist and record 1 is overwritten. Any exception
     * is swallowed, so a failed save returns normally and leaves the stored data as it was.
     */
    public void saveGame(boolean force) {
        System.err.println("Game.save(" + force + ") - in");

        RecordStore record = null;
        try {

            record = RecordStore.openRecordStore("C", force);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            writeState(new DataOutputStream(baos));

            if (force) {
                record.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                record.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            }

            record.closeRecordStore();

        } catch (Exception ex) {
        } finally {
            if (record != null) {
                try {
                    record.closeRecordStore();
                } catch (Exception ex3) {
                }
            }
        }

        System.err.println("Game.save(" + force + ") - out");
    }

    /**
     * Sets a fixed 96x65 logical size rather than asking the device. groundY becomes 52, and the
     * height checks elsewhere compare groundY + HUD_HEIGHT, which is 65 here, against 80 and 148.
     */
    void initSize() {
        System.err.println("Game.initSize() - in");

        int width = 96;
        int height = 65;

        screenWidth = width;
        groundY = height - HUD_HEIGHT;

        System.err.println("Game.initSize() - out");
    }

    /**
     * Puts the player in sprites6[0], marks it with the blinking flag so a load can find it, and
     * refills capacity and energy. Its image is cut into two frames, one per shipDirection. On the
     * 65-pixel canvas the start y stays 10 and dropStep ends at 1, because 65 is at most 80.
     */
    void initPlayer() {
        System.err.println("Game.initPlayer()");

        nCapacity = SHOT_COUNT_START;
        energy = MAX_ENERGY;
        player = sprites6[0];
        player.blinking = true;

        player.imageId = 18;

        Image img = ZeppelinAttack.images.getBitmap(player.imageId);

        player.sprite = new Animation(img, img.getWidth() / 2, img.getHeight());

        int posY = 10;

        // Canvases taller than 148 pixels start the ship lower and, below, drop it faster.
        if (groundY + HUD_HEIGHT > 148) {
            posY = 50;
        }

        player.setPosition(10, posY);
        player.hit = true;

        shipDirection = 0;
        state = 0;
        player.setFrame(shipDirection);

        shipSpeed = 2;
        dropStep = 2;

        if (groundY + HUD_HEIGHT > 148) {
            dropStep = 4;
        }

        if (groundY + HUD_HEIGHT <= 80) {
            dropStep = 1;
        }
    }

    /**
     * Builds the towers of blocks in sprites4. It counts how many 9-pixel rows with 1-pixel gaps
     * fit above groundY, then places a column every step pixels, each of a random type from 1 to
     * 4. A block's type is both its hit points and its score. With groundY 52 and width 96, step
     * is 17, so columns stand at x 10, 27, 44, 61 and 78.
     */
    void initFloors() {
        System.err.println("Game.initFloors() - in 65");

        int rows = 0;
        int bottom = groundY;
        int posX = 10;
        int step = 25;
        int bottomOffset = imgGround.getHeight() / 2 + 2;
        int rightMargin = 12;
        int floorHeight = 9;

        if (screenWidth <= 120) {
            step = 23;
        }
        if (screenWidth <= 101) {
            step = 19;
        }
        if (screenWidth <= 96) {
            step = 17;
        }

        // Count how many floor rows fit above the ground.
        for (; bottom - (1 + rows) * floorHeight - rows > 0; rows++) {
        }

        // The loop ends with rows equal to the number of rows that fit, which is 5 for groundY 52,
        // and the decrement leaves one row free.
        rows--;

        for (; posX < screenWidth - rightMargin; posX += step) {

            // Tower height is the midlet's value for the row count plus 0 or 1.
            int towerHeight = midlet.applyDrag(rows) + randomInt(2);

            int type = randomInt(4) + 1;

            for (int k = 0; k < towerHeight; k++) {
                MovingObject block = findFreeSprite(sprites4);

                nSprite4++;

                block.exploded = true;

                // hp is what shots wear down. frame keeps the original type, which is used for the
                // score and to choose one or three damage effects.
                block.hp = type;

                block.frame = type;

                // The top block uses key type*10+1, and lower blocks use type*10+2 or type*10+3 at
                // random. For type 2 the keys are 21, then 22 or 23.
                if (k == towerHeight - 1) {
                    block.imageId = midlet.getFloorImage(type * 10 + 1);
                } else {
                    block.imageId = midlet.getFloorImage(type * 10 + randomInt(2) + 2);
                }

                Image img = ZeppelinAttack.images.getBitmap(block.imageId);

                block.sprite = new Animation(img, img.getWidth(), img.getHeight());

                // Blocks stack upward from the ground by ROW_HEIGHT per level, which is 6 pixels.
                block.setPosition(posX, groundY - k * ROW_HEIGHT - bottomOffset);

                block.hit = true;
            }
        }

        System.err.println("Game.initFloors() - out");
    }

    /**
     * Sets ammo to the total hit points of all live blocks plus the midlet's bomb count, so it
     * must run after initFloors. For example, five towers of three type-2 blocks give 30 plus
     * getBombCount().
     */
    void initShots() {
        System.err.println("Game.initShots() - in");

        nShot = 0;

        int length = sprites4.length;
        for (int i = 0; i < length; i++) {
            if (sprites4[i].exploded && sprites4[i].hit) {
                nShot += sprites4[i].hp;
            }
        }

        nShot += midlet.getBombCount();
        nShotLevel = 1;

        System.err.println("Game.initShots() - out");
    }

    /**
     * Takes sprites6[1] for the air enemy and sprites6[2] for the ground enemy, marking them
     * landed and bombed so a load can find them. The air enemy starts half its width beyond the
     * left edge, and the ground enemy starts a full width beyond the right edge. Their first
     * activity and first bomb wait random delays below LONG_ENEMY_DELAY and SHORT_ENEMY_DELAY.
     */
    void initEnemies() {
        System.err.println("Game.initEnemies() - in");

        airEnemy = sprites6[1];
        airEnemy.landed = true;

        airEnemy.imageId = 1;

        Image img = ZeppelinAttack.images.getBitmap(airEnemy.imageId);

        airEnemy.sprite = new Animation(img, img.getWidth(), img.getHeight());

        int posY = 10;

        if (groundY + HUD_HEIGHT > 148) {
            posY = 25;
        }

        airEnemy.setPosition(0 - airEnemy.sprite.getWidth() / 2, posY);

        airEnemy.direction = 0;

        airEnemy.setFrame(0);

        airEnemy.speed = 4;
        airEnemy.hit = true;
        airEnemyDelay = randomInt(LONG_ENEMY_DELAY);
        airEnemyFireDelay = randomInt(SHORT_ENEMY_DELAY);

        groundEnemy = sprites6[2];
        groundEnemy.bombed = true;

        groundEnemy.imageId = 17;

        Image img2 = ZeppelinAttack.images.getBitmap(groundEnemy.imageId);

        groundEnemy.sprite = new Animation(img2, img2.getWidth(), img2.getHeight());

        // The ground enemy's y is groundY minus half the ground image's height and half its own
        // height. updateEnemies uses the same offset when it parks the enemy.
        int offset = imgGround.getHeight() / 2 + groundEnemy.sprite.getHeight() / 2;

        groundEnemy.setPosition(screenWidth + groundEnemy.sprite.getWidth(), groundY - offset);

        groundEnemy.direction = 1;

        groundEnemy.setFrame(0);
        groundEnemy.hit = true;
        groundEnemyDelay = randomInt(LONG_ENEMY_DELAY);
        groundEnemyFireDelay = randomInt(SHORT_ENEMY_DELAY);

        System.err.println("Game.initEnemies() - out");
    }

    /**
     * Chooses one of three themes, changing every three levels: levels 0 to 2 use theme 0, 3 to 5
     * use 1, 6 to 8 use 2, and level 9 wraps back to 0. Images are reloaded only when the theme
     * changes.
     */
    void initImages() {

        int id = ZeppelinAttack.level / 3 % 3;

        if (lastTheme != id) {
            imgSky = ZeppelinAttack.loadImage("/b" + id + ".png");
            imgGround = ZeppelinAttack.loadImage("/f" + id + ".png");
            lastTheme = id;
        }
    }

    /**
     * Order matters here. The images must load first, because initFloors and initEnemies read the
     * ground image's height. The player must be placed before shots are counted or the enemies are
     * taken from sprites6.
     */
    void initLevel() {
        System.err.println("Game.initLevel() - in");

        // Clearing the pools also drops their Animations, so findFreeSprite sees every slot as
        // free again.
        disableAllSprites(sprites4);
        disableAllSprites(sprites5);
        disableAllSprites(sprites6);

        nSprite4 = 0;
        nSprite5 = 0;
        nSprite6 = 0;

        hudDirty = true;
        needsRedraw = true;

        initImages();
        initPlayer();
        initFloors();
        initShots();
        initEnemies();

        timeLeft = midlet.getTimeLimit();
        // timeLeft is the level's time budget. timeStep is the amount taken off each enemy
        // countdown per frame.
        timeStep = midlet.getTimeStep();

        System.gc();
        Thread.yield();

        System.err.println("Game.initLevel() - out");
    }

    /**
     * canContinue is set to true here and cleared again at game over. gameState returns to
     * PHASE_RUNNING so run() updates again.
     */
    void initGame() {
        System.err.println("Game.init() - in");

        paused = false;

        messageVisible = false;

        ZeppelinAttack.canContinue = true;

        initLevel();

        gameState = PHASE_RUNNING;

        System.err.println("Game.init() - out");
    }

    /**
     * Counts the slots whose hit flag is set. saveSprites writes this count before the records.
     */
    private int countInUse(MovingObject[] arr) {

        int count = 0;

        for (int i = 0; i < arr.length; i++) {
            if (arr[i].hit) {
                count++;
            }
        }

        return count;
    }

    /**
     * Both hit and sprite must be cleared for findFreeSprite to hand the slot out again.
     */
    void disableAllSprites(MovingObject[] mobs) {

        System.err.println("Game.disableAllFigure() - in");

        int length = mobs.length;
        for (int i = 0; i < length; i++) {
            if (mobs[i] != null) {
                mobs[i].reset();
                mobs[i].hit = false;
                mobs[i].sprite = null;
            }
        }

        System.err.println("Game.disableAllFigure() - out");
    }

    /**
     * Returns the first slot that is neither in use nor still holding an Animation, after
     * resetting it, or null when none is left. A freed slot keeps its Animation, so it is reused
     * only by the adder that searches for its role flag, and each role recycles its own slots.
     */
    private MovingObject findFreeSprite(MovingObject[] mobs) {

        int length = mobs.length;
        for (int i = 0; i < length; i++) {

            if (!mobs[i].hit && mobs[i].sprite == null) {

                mobs[i].reset();

                if (mobs == sprites5) {
                    System.err.println("Game.getUsableFigure() - using figure " + i);
                }

                return mobs[i];
            }
        }

        return null;
    }

    /**
     * One frame of the loop, run on the display thread by callSerially. In the menu or game-over
     * phase it only collects garbage and queues nothing, which ends the loop. Otherwise it
     * updates, repaints, and queues the next frame. An exception is printed and skips
     * waitForFrame, so the loop stops.
     */
    public void run() {

        long startTime = System.currentTimeMillis();

        if (gameState == PHASE_MENU || gameState == PHASE_GAME_OVER) {
            // Force the garbage collection.
            System.gc();
        } else {
            try {
                updateGame();
                requestRedraw();
                waitForFrame(startTime, System.currentTimeMillis());
            } catch (Exception ex) {
                System.err.println("exception: Game.run()");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the flag for the matching key, accepting both the number keys 2, 4, 5, 6 and 8 and the
     * device's game actions. Any press, mapped or not, marks a key as held and clears paused, so
     * any key resumes after hideNotify.
     */
    protected void keyPressed(int keyCode) {

        lastKeyCode = keyCode;

        int gameAction = getGameAction(keyCode);

        if (keyCode == KEY_NUM8 || gameAction == DOWN) {

            keyState |= KEY_DOWN_FLAG;

            keyHeld = true;

        } else if (keyCode == KEY_NUM2 || gameAction == UP) {

            keyState |= KEY_UP_FLAG;

            keyHeld = true;

        } else if (keyCode == KEY_NUM4 || gameAction == LEFT) {

            keyState |= KEY_LEFT_FLAG;

            keyHeld = true;

        } else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {

            keyState |= KEY_RIGHT_FLAG;

            keyHeld = true;

        } else if (keyCode == KEY_NUM5 || gameAction == FIRE) {

            keyState |= KEY_FIRE_FLAG;

            keyHeld = true;

        } else {

            keyHeld = true;
        }

        if (keyHeld) {

            paused = false;
        }
    }

    /**
     * Each mask has only one flag's bit off: 0xffbf clears 64 for down, 0xfffd clears 2 for up,
     * 0xfffb clears 4 for left, 0xffdf clears 32 for right, and 0xfeff clears 256 for fire.
     */
    protected void keyReleased(int keyCode) {

        int gameAction = getGameAction(keyCode);

        if (keyCode == KEY_NUM8 || gameAction == DOWN) {

            keyState &= 0xffbf;

            keyHeld = false;

        } else if (keyCode == KEY_NUM2 || gameAction == UP) {

            keyState &= 0xfffd;

            keyHeld = false;

        } else if (keyCode == KEY_NUM4 || gameAction == LEFT) {

            keyState &= 0xfffb;

            keyHeld = false;

        } else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {

            keyState &= 0xffdf;

            keyHeld = false;

        } else if (keyCode == KEY_NUM5 || gameAction == FIRE) {

            keyState &= 0xfeff;

            keyHeld = false;

        } else {
            keyHeld = false;
        }
    }

    /**
     * livesLeft is the life counter shown on the HUD. At zero the message leads to game over
     * through updateMessage. The flag only picks the message: true means the run ended with no
     * ammo.
     */
    private void loseLife(boolean validGameplay) {

        ZeppelinAttack.sounds.vibrate();
        ZeppelinAttack.livesLeft--;
        hudDirty = true;

        // While lives remain, the message is dismissed by a key press and updateMessage rebuilds
        // the level. On the last life the game-over text is shown instead.
        if (ZeppelinAttack.livesLeft > 0) {

            if (validGameplay) {
                showMessage("out of ammo!", false);
            } else {
                showMessage("life lost!", false);
            }
            return;
        }

        ZeppelinAttack.sounds.playGameOverSound();
        showMessage("game over!", false);
    }

    /**
     * Counts player shots in flight, marked by the paused flag. fireShot compares the count with
     * nCapacity, and the HUD draws one icon for each free place.
     */
    private int countActiveShots() {
        int count = 0;
        int length = sprites6.length;
        for (int i = 0; i < length; i++) {
            if (sprites6[i].paused && sprites6[i].hit) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fires from the player's position when ammo remains and fewer than nCapacity shots are in
     * flight, or always when useAnyItem is true. It reuses a freed shot slot with the current
     * level's image, or builds a new one. The shot's hp is set to nShotLevel, the damage
     * updateFloors applies. Each shot costs one ammo, and the method returns null when nothing is
     * fired.
     */
    private MovingObject fireShot(boolean useAnyItem) {

        int active = countActiveShots();

        if (nShot > 0 && active < nCapacity || useAnyItem) {
            MovingObject particle = null;

            int slot = midlet.getShotImage(nShotLevel);

            if (!useAnyItem) {
                int length = sprites6.length;
                // Starting at FIRST_SHOT_SLOT skips the player and both enemies.
                for (int i = FIRST_SHOT_SLOT; i < length && particle == null; i++) {
                    if (sprites6[i].paused && sprites6[i].imageId == slot
                            && !sprites6[i].hit) {
                        particle = sprites6[i];
                    }
                }
            }

            if (particle == null) {
                particle = findFreeSprite(sprites6);

                particle.imageId = slot;

                Image img = ZeppelinAttack.images.getBitmap(particle.imageId);

                particle.sprite = new Animation(img, img.getWidth(), img.getHeight());

                particle.paused = true;

                particle.direction = 3;

                particle.speed = 2;
            }

            particle.hp = nShotLevel;
            particle.setPosition(player.x, player.y);
            particle.hit = true;
            nShot--;
            hudDirty = true;

            return particle;
        }

        return null;
    }

    /**
     * Shows the six-frame explosion at the point. It reuses a freed explosion slot unless flag is
     * true, which always takes a new slot. Setting frame 0 restarts the animation, and
     * updateEffects frees the slot when the frames run out. It returns null, and every call here
     * ignores the result.
     */
    private MovingObject addExplosion(int posX, int posY, boolean flag) {

        MovingObject particle = null;

        if (!flag) {
            int length = sprites5.length;
            for (int j = 0; j < length && particle == null; j++) {
                if (sprites5[j].falling && !sprites5[j].hit) {
                    particle = sprites5[j];
                }
            }
        }

        if (particle == null) {
            particle = findFreeSprite(sprites5);

            nSprite5++;

            particle.falling = true;
            particle.imageId = 2;

            Image img = ZeppelinAttack.images.getBitmap(particle.imageId);

            particle.sprite = new Animation(img, img.getWidth() / 6, img.getHeight());
        }

        particle.sprite.setFrame(0);
        particle.setPosition(posX, posY);
        particle.hit = true;

        return null;
    }

    /**
     * Shows the five-frame spark for a bonus pickup, reusing a freed spark slot if there is one.
     * Resetting fireCount lets this spark restart its animation once in updateEffects.
     */
    private MovingObject addSpark(int posX, int posY) {
        System.err.println("Game.addEffect() - in");

        MovingObject particle = null;

        int length = sprites5.length;
        for (int j = 0; j < length && particle == null; j++) {
            if (sprites5[j].dead && !sprites5[j].hit) {
                particle = sprites5[j];
            }
        }

        if (particle == null) {
            particle = findFreeSprite(sprites5);

            nSprite5++;

            particle.dead = true;

            particle.imageId = 30;

            Image img = ZeppelinAttack.images.getBitmap(particle.imageId);

            particle.sprite = new Animation(img, img.getWidth() / 5, img.getHeight());
        }

        particle.sprite.setFrame(0);
        particle.setPosition(posX, posY);
        particle.hit = true;
        fireCount = 0;

        System.err.println("Game.addEffect() - out");

        return particle;
    }

    /**
     * Drops a bonus with roughly a 1 in 10 chance per call. The kind is 0-4 and is shown as the
     * frame. updateEffects applies its effect on pickup.
     */
    private MovingObject spawnBonus(int posX, int posY) {
        // Only a draw of 0 continues, so nine calls in ten return no bonus.
        fireSlot = randomInt(10);

        if (fireSlot > 0) {
            fireSlot--;
            return null;
        }

        MovingObject particle = null;

        int length = sprites5.length;
        for (int j = 0; j < length && particle == null; j++) {
            if (sprites5[j].flying && !sprites5[j].hit) {
                particle = sprites5[j];
            }
        }

        if (particle == null) {
            particle = findFreeSprite(sprites5);

            nSprite5++;

            particle.imageId = 33;

            Image img = ZeppelinAttack.images.getBitmap(particle.imageId);

            particle.sprite = new Animation(img, img.getWidth() / 5, img.getHeight());

            // updateEffects moves the bonus with update() each frame and frees it once its y is
            // smaller than HUD_HEIGHT minus its height minus 4.
            particle.direction = 2;
            particle.flying = true;
            particle.delay = 1;
        }

        // The kind from 0 to 4 is stored in hp, where updateEffects reads it to pick the reward.
        int kind = randomInt(5);

        particle.hp = kind;
        particle.sprite.setFrame(kind);
        particle.setPosition(posX, posY);
        particle.hit = true;

        fireSlot = randomInt(10);

        return particle;
    }

    /**
     * Drops a bomb from the air enemy when source is 1, and from the ground enemy otherwise. Air
     * bombs get direction 3, which updateFloors lets damage blocks and updateShots frees below the
     * canvas. Ground bombs get direction 2, which can hit the air enemy and is freed above the
     * top. Reuse starts at slot 2 to skip the player and the air enemy.
     */
    private MovingObject spawnBomb(int source) {

        MovingObject particle = null;

        int length = sprites6.length;
        for (int j = 2; j < length && particle == null; j++) {
            if (sprites6[j].collidable && !sprites6[j].hit) {
                particle = sprites6[j];
            }
        }

        if (particle == null) {
            particle = findFreeSprite(sprites6);

            nSprite6++;

            particle.imageId = 22;

            Image img = ZeppelinAttack.images.getBitmap(particle.imageId);

            particle.sprite = new Animation(img, img.getWidth(), img.getHeight());

            particle.collidable = true;
        }

        particle.hp = 1;
        particle.speed = 2;

        if (source == 1) {
            particle.direction = 3;
            particle.setPosition(airEnemy.x, airEnemy.y);
            particle.hit = true;
        } else {
            particle.direction = 2;
            particle.setPosition(groundEnemy.x, groundEnemy.y);
            particle.hit = true;
        }

        return particle;
    }

    /**
     * Places one smoke sprite showing frameIndex at the point. It reuses a freed smoke slot unless
     * flag is true.
     */
    private MovingObject addSmoke(int posX, int posY, int frameIndex, boolean flag) {

        MovingObject particle = null;

        if (!flag) {
            int length = sprites5.length;
            for (int j = 0; j < length && particle == null; j++) {
                if (sprites5[j].animated && !sprites5[j].hit) {
                    particle = sprites5[j];
                }
            }
        }

        if (particle == null) {
            particle = findFreeSprite(sprites5);
            nSprite5++;
            particle.imageId = 0;

            Image img = ZeppelinAttack.images.getBitmap(particle.imageId);

            particle.sprite = new Animation(img, img.getWidth() / 3, img.getHeight());

            particle.animated = true;
        }

        particle.setPosition(posX, posY);
        particle.hit = true;
        particle.sprite.setFrame(frameIndex);

        return particle;
    }

    /**
     * Works like addSmoke for fire, but a freed slot is reused only when its imageId matches,
     * because the two damage levels use different images. This adder does not count the slot in
     * nSprite5.
     */
    private MovingObject addFire(int posX, int posY, int frameIndex, int imageId, boolean flag) {
        System.err.println("Game.addFire() - in");

        MovingObject particle = null;

        if (!flag) {
            int length = sprites5.length;
            for (int j = 0; j < length && particle == null; j++) {
                if (sprites5[j].blocked && sprites5[j].imageId == imageId && !sprites5[j].hit) {
                    particle = sprites5[j];
                    System.err.println("Game.addFire() - reusing sprite " + j);
                }
            }
        }

        if (particle == null) {
            System.err.println("Game.addFire() - allocating sprite");

            particle = findFreeSprite(sprites5);
            particle.blocked = true;
            particle.imageId = imageId;

            Image img = ZeppelinAttack.images.getBitmap(particle.imageId);

            particle.sprite = new Animation(img, img.getWidth() / 3, img.getHeight());
        }

        particle.setPosition(posX, posY);
        particle.hit = true;
        particle.setFrame(frameIndex);

        System.err.println("Game.addFire() - out");

        return particle;
    }

    // Hides smoke and fire sprites sitting at the given spot.
    private void clearFireAt(int posX, int posY) {
        int length = sprites5.length;
        for (int i = 0; i < length; i++) {
            if (sprites5[i].animated && sprites5[i].hit) {
                MovingObject eff = sprites5[i];
                // The offsets mirror the x values updateFloors passes for its effects: x, x - 3
                // and x + 3 for both kinds, plus x - 1 for the single fire on type-3 blocks.
                if (eff.y == posY && (eff.x == posX || eff.x + 3 == posX || eff.x - 3 == posX)) {
                    eff.hit = false;
                }
            }

            if (sprites5[i].blocked && sprites5[i].hit) {
                MovingObject eff = sprites5[i];
                if (eff.y == posY && (eff.x == posX || eff.x + 1 == posX || eff.x + 3 == posX || eff.x - 3 == posX)) {
                    eff.hit = false;
                }
            }
        }
    }

    /**
     * Counts sprites that can still hit blocks: player shots and bombs with direction 3.
     * updateShots treats a zero count as the sign that nothing is left in flight.
     */
    private int countHostiles() {
        int count = 0;
        int length = sprites6.length;
        for (int i = 0; i < length; i++) {
            if (sprites6[i].hit && (sprites6[i].paused || sprites6[i].collidable && sprites6[i].direction == 3)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Moves player shots and bombs, and frees those whose hp is used up or that have left the
     * canvas. It takes a life when blocks remain, ammo is zero and nothing that can hit blocks is
     * in flight, so the last shot can land first.
     */
    private void updateShots() {

        if (messageVisible) {
            return;
        }

        int length = sprites6.length;

        // For example, with 0 ammo and one shot still moving, countHostiles is 1 and the life is
        // kept until that shot is gone.
        if (countHostiles() == 0 && getFloorCount() > 0 && nShot == 0) {
            loseLife(true);
        }

        for (int i1 = 0; i1 < length; i1++) {
            if (sprites6[i1].hit) {
                if (sprites6[i1].paused) {
                    MovingObject particle = sprites6[i1];

                    particle.update();

                    // A shot's hp drops in updateFloors by each block's hp it meets, so a zero or
                    // negative value means its damage is spent.
                    if (particle.hp <= 0) {
                        particle.hit = false;
                        hudDirty = true;
                        continue;
                    }

                    // Shots are freed once their y passes the full canvas height, groundY +
                    // HUD_HEIGHT.
                    if (particle.y > groundY + HUD_HEIGHT) {
                        particle.hit = false;
                        hudDirty = true;
                        continue;
                    }
                }

                // Bombs with direction 3 are freed below the canvas, and bombs with direction 2
                // are freed above y 0.
                if (sprites6[i1].collidable) {
                    MovingObject particle = sprites6[i1];

                    particle.update();

                    if (particle.hp <= 0) {
                        particle.hit = false;
                    } else if (particle.y > groundY + HUD_HEIGHT && particle.direction == 3) {
                        particle.hit = false;
                    } else if (particle.y < 0 && particle.direction == 2) {
                        particle.hit = false;
                    }
                }
            }
        }
    }

    /**
     * Advances each active effect by its role flag. Smoke moves every other frame, explosions
     * advance until their frames run out, fire is held still, sparks may replay once, and bonuses
     * move and are checked for pickup by the player.
     */
    private void updateEffects() {

        if (messageVisible) {
            return;
        }

        int length = sprites5.length;
        // The counter alternates 0, 1, 0, 1 across calls.
        frame = frame < 1 ? frame + 1 : 0;

        for (int i = 0; i < length; i++) {

            if (sprites5[i].hit) {
                if (sprites5[i].animated) {
                    MovingObject eff = sprites5[i];

                    // Smoke moves on every other frame. The frame counter is shared by all smoke
                    // sprites and toggles once per call.
                    if (frame < 1) {
                        continue;
                    }

                    eff.sprite.advance();
                }

                if (sprites5[i].falling) {
                    MovingObject eff = sprites5[i];

                    boolean running = false;

                    eff.sprite.advance();

                    // An explosion that ends while state is 4 takes the life. This is how the
                    // crash sequence from updatePlayer finishes.
                    if (eff.sprite.framesLeft() == 0) {
                        eff.hit = false;
                    } else {
                        running = true;
                    }

                    if (state == 4 && !running) {
                        state = 0;
                        loseLife(false);
                    }
                }

                if (sprites5[i].blocked) {
                    sprites5[i].stopMoving();
                }

                if (sprites5[i].dead) {
                    MovingObject eff = sprites5[i];

                    // While framesLeft is below 3 the spark advances. Otherwise it goes back to
                    // frame 0 once, counted by fireCount, and the next time it is freed.
                    if (eff.sprite.framesLeft() < 3) {
                        eff.sprite.advance();
                    } else if (fireCount < 1) {
                        fireCount++;
                        eff.setFrame(0);
                    } else {
                        eff.hit = false;
                    }
                }

                if (sprites5[i].flying) {
                    MovingObject eff = sprites5[i];

                    eff.update();

                    // A bonus that has risen past the HUD line is freed without a reward.
                    if (eff.y < HUD_HEIGHT - eff.sprite.getHeight() - 4) {
                        eff.hit = false;
                    } else if (eff.collidesWith(player)) {
                        addSpark(eff.x, eff.y);
                        ZeppelinAttack.sounds.playBonusSound();

                        // Every kind gives 50 points. Kind 0 adds 10 ammo and one place of
                        // capacity while lives are below 5. Kind 1 adds a life up to 5. Kind 2
                        // raises shot power and adds 10 ammo. Kind 3 adds time. Kind 4 gives only
                        // points.
                        switch (eff.hp) {
                            case 0:
                                ZeppelinAttack.score += 50;
                                if (ZeppelinAttack.livesLeft < 5) {
                                    nCapacity++;
                                }
                                nShot += 10;
                                break;

                            case 1:
                                ZeppelinAttack.score += 50;
                                if (ZeppelinAttack.livesLeft < 5) {
                                    ZeppelinAttack.livesLeft++;
                                }
                                break;

                            case 2:
                                ZeppelinAttack.score += 50;
                                nShotLevel++;
                                nShot += 10;
                                break;

                            case 3:
                                ZeppelinAttack.score += 50;
                                // Time is added only if the total stays below the limit. With a
                                // limit of 60000, 40000 left becomes 55000, but with 50000 left
                                // nothing is added.
                                if (timeLeft + LONG_ENEMY_DELAY < midlet.getTimeLimit()) {
                                    timeLeft += LONG_ENEMY_DELAY;
                                }
                                break;

                            case 4:
                                ZeppelinAttack.score += 50;
                                break;

                            default:
                                break;
                        }

                        hudDirty = true;
                        eff.hit = false;
                    }
                }
            }
        }
    }

    // A floor block can only be hit when no other block sits above it.
    private boolean isCovered(MovingObject block) {
        int length = sprites4.length;
        for (int i = 0; i < length; i++) {
            if (sprites4[i].hit && sprites4[i].exploded) {
                MovingObject other = sprites4[i];
                // A live block covers this one when its boundY is smaller, which is higher on
                // screen, and its boundX is within 5 pixels, which means the same column.
                if (other != block && other.boundY < block.boundY && Math.abs(other.boundX - block.boundX) <= 5) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getFloorCount() {
        int count = 0;
        int length = sprites4.length;
        for (int i = 0; i < length; i++) {
            if (sprites4[i].exploded && sprites4[i].hit) {
                count++;
            }
        }
        return count;
    }

    /**
     * Declares the level won once no block remains. Otherwise, each uncovered block touched by a
     * shot or a direction-3 bomb trades hit points with it, each losing the other's hp. A type-3
     * block hit by a level-1 shot drops to 2 while the shot goes to -2. A level-4 shot destroys
     * the block and keeps 1 hp for the block below.
     */
    private void updateFloors() {
        if (getFloorCount() == 0) {
            showMessage("success!", true);
            levelWon = true;
            return;
        }

        int length = sprites4.length;
        for (int i = 0; i < length; i++) {
            if (sprites4[i].exploded && sprites4[i].hit) {
                MovingObject block = sprites4[i];

                for (int j = 0; j < sprites6.length; j++) {
                    if (sprites6[j].hit && (sprites6[j].paused || sprites6[j].collidable && sprites6[j].direction == 3)) {
                        MovingObject shot = sprites6[j];

                        if (block.collidesWith(shot) && !isCovered(block)) {
                            int blockHp = block.hp;
                            block.hp -= shot.hp;
                            shot.hp -= blockHp;

                            int fireX = block.x;
                            int fireY = block.y - block.sprite.getHeight() + 6;

                            // Old fire or smoke at this spot is cleared first, so each hit
                            // replaces the earlier damage effect instead of stacking on it.
                            clearFireAt(fireX, fireY);

                            // A destroyed block scores its original type, kept in frame, and may
                            // drop a bonus. The break stops testing further shots against it.
                            if (block.hp <= 0) {
                                ZeppelinAttack.score += block.frame;
                                addExplosion(block.x, block.y, false);
                                spawnBonus(block.x, block.y);
                                block.hit = false;
                                hudDirty = true;
                                ZeppelinAttack.sounds.playBlockSound();
                                break;
                            }

                            // The remaining hp picks the effect: 1 and 2 use fire images 3 and 4,
                            // and 3 uses smoke. Blocks of original type 3 get a single effect, and
                            // the others get three placed at x - 3, x + 3 and x.
                            switch (block.hp) {
                                case 1:
                                    if (block.frame == 3) {
                                        addFire(fireX - 1, fireY, 0, 3, false);
                                        break;
                                    }
                                    fireX -= 3;
                                    addFire(fireX, fireY, 0, 3, false);
                                    fireX += 6;
                                    addFire(fireX, fireY, 1, 3, false);
                                    fireX -= 3;
                                    addFire(fireX, fireY, 2, 3, false);
                                    break;

                                case 2:
                                    if (block.frame == 3) {
                                        addFire(fireX - 1, fireY, 0, 4, false);
                                        break;
                                    }
                                    fireX -= 3;
                                    addFire(fireX, fireY, 0, 4, false);
                                    fireX += 6;
                                    addFire(fireX, fireY, 1, 4, false);
                                    fireX -= 3;
                                    addFire(fireX, fireY, 2, 4, false);
                                    break;

                                case 3:
                                    if (block.frame == 3) {
                                        addSmoke(fireX, fireY, 0, false);
                                        break;
                                    }
                                    fireX -= 3;
                                    addSmoke(fireX, fireY, 0, false);
                                    fireX += 6;
                                    addSmoke(fireX, fireY, 1, false);
                                    fireX -= 3;
                                    addSmoke(fireX, fireY, 2, false);
                                    break;

                                default:
                                    break;
                            }

                            // Only one shot is applied to a block per frame.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the crash sequence if one is under way, otherwise steers, fires and drifts the ship.
     * Steering moves one pixel less than shipSpeed, so with shipSpeed 2, holding against the drift
     * slows the ship to 1 pixel a frame, and holding with it gives 3. Touching any block or bomb
     * starts the crash at state 1, and the bomb is removed.
     */
    void updatePlayer() {

        if (messageVisible) {
            return;
        }

        // States 1 to 3 are the three crash frames, each placing one explosion around the ship.
        // State 3 hides the ship. State 4 waits for updateEffects to take the life.
        if (state == 1) {

            int posX;
            int posY;

            // The first and last explosions sit shipSpeed pixels to either side of the ship, and
            // player.direction picks which side comes first.
            if (player.direction == 1) {
                posX = player.x - shipSpeed;
                posY = player.y;
            } else {
                posX = player.x + shipSpeed;
                posY = player.y;
            }

            addExplosion(posX, posY, false);
            state++;
            return;
        }

        if (state == 2) {
            addExplosion(player.x, player.y, false);
            state++;
            return;
        }

        if (state == 3) {

            int posX;
            int posY;

            if (player.direction == 1) {
                posX = player.x + shipSpeed;
                posY = player.y;
            } else {
                posX = player.x - shipSpeed;
                posY = player.y;
            }

            addExplosion(posX, posY, false);

            // The ship disappears on the third crash step, while the last explosion is still
            // playing.
            player.hit = false;
            state++;
            return;
        }

        if (state == 4) {
            return;
        }

        // The edge checks use x from before this frame's moves, so steering does not change when
        // the turn happens.
        int startX = player.x;

        if ((keyState & KEY_LEFT_FLAG) != 0 && (keyState & KEY_RIGHT_FLAG) == 0) { // Left button.

            if (energy > 0) {
                energy -= 30;
                player.move(-shipSpeed + 1, 0);
            }

        } else if ((keyState & KEY_RIGHT_FLAG) != 0 && (keyState & KEY_LEFT_FLAG) == 0) { // Right button.

            if (energy > 0) {
                energy -= 30;
                player.move(shipSpeed - 1, 0);
            }

        } else if (energy < MAX_ENERGY) {
            energy += 30;
        }

        if ((keyState & KEY_FIRE_FLAG) != 0) { // Fire button.

            // A shot fires only on the frame fire goes down. Holding fire does nothing more until
            // it is released.
            if (!firePressed) {
                firePressed = true;
                fireShot(false);
            }
        } else {
            firePressed = false;
        }

        switch (shipDirection) { // Moving direction.

            case 0: // Move right.
                player.move(shipSpeed, 0);

                // The ship flies back and forth like in Space Invaders. At each edge it turns and
                // drops by dropStep.
                if (startX + shipSpeed > screenWidth - 1) {
                    shipDirection = 1;
                    player.move(0, dropStep);
                }
                break;

            case 1: // Move left.
                player.move(-shipSpeed, 0);

                if (startX - shipSpeed < 0) {
                    shipDirection = 0;
                    player.move(0, dropStep);
                }
                break;

            default:
                break;
        }

        player.setFrame(shipDirection);

        int length = sprites4.length;
        for (int i5 = 0; i5 < length; i5++) {

            if (sprites4[i5].exploded && sprites4[i5].hit) {

                MovingObject block = sprites4[i5];

                // A collision only sets state. The explosions start on the next frame.
                if (player.collidesWith(block)) {
                    state = 1;
                    ZeppelinAttack.sounds.playCrashSound();
                }
            }
        }

        int length1 = sprites6.length;
        for (int j5 = 0; j5 < length1; j5++) {
            if (sprites6[j5].collidable && sprites6[j5].hit) {

                MovingObject mob = sprites6[j5];

                if (player.collidesWith(mob)) {
                    state = 1;
                    ZeppelinAttack.sounds.playCrashSound();
                    mob.hit = false;
                }
            }
        }
    }

    /**
     * Takes timeStep off each enemy's delay. While the delay is negative the enemy is active every
     * frame: it moves, can be shot down, and drops bombs on its own fire countdown. An enemy found
     * outside its zone is parked off screen with a new delay of at least MIN_ENEMY_DELAY.
     */
    void updateEnemies() {

        // Shortest gap between bombs, shrinking with the level: 3000 on levels 0, 3 and 6, 2000 on
        // 1, 4 and 7, and 1000 on 2, 5 and 8.
        int minFireDelay = 1000 * (3 - ZeppelinAttack.level % 3);

        airEnemyDelay -= timeStep;

        // Check if airEnemy requires to spawn again.
        if (airEnemyDelay < 0) {

            int posY = 10;

            if (groundY + HUD_HEIGHT > 148) {
                posY = 25;
            }

            // Check if airEnemy is currently visible.
            if (airEnemy.x <= screenWidth + airEnemy.sprite.getWidth() / 2 && airEnemy.y + airEnemy.sprite.getHeight() <= player.y - player.sprite.getHeight()) {
                int length = sprites6.length;
                for (int m = 0; m < length; m++) {

                    // Player shots and ground bombs can hit it. Shooting it down gives no score
                    // and no bonus, and it is parked at the right edge with a new delay.
                    if (sprites6[m].hit && (sprites6[m].paused || sprites6[m].collidable && sprites6[m].direction == 2)) {

                        MovingObject mob2 = sprites6[m];

                        // Check if airEnemy has collided with a shot.
                        if (airEnemy.collidesWith(mob2)) {

                            ZeppelinAttack.sounds.playCrashSound();

                            // Create an explosion on airEnemy.
                            addExplosion(airEnemy.x, airEnemy.y, false);

                            airEnemyDelay = randomInt(LONG_ENEMY_DELAY);

                            airEnemy.setPosition(screenWidth + airEnemy.sprite.getWidth() / 2, posY);

                            // Destroy the shot that hit.
                            mob2.hit = false;
                        }
                    }
                }

                airEnemy.update();

                airEnemyFireDelay -= timeStep;

                // Bombs are dropped only while the enemy is more than 5 pixels inside both edges.
                if (airEnemyFireDelay < 0 && airEnemy.x > 5 && airEnemy.x < screenWidth - 5) {
                    spawnBomb(1);
                    airEnemyFireDelay = randomInt(SHORT_ENEMY_DELAY);
                    // For example, on level 1 a draw of 1200 is raised to the 2000 minimum.
                    if (airEnemyFireDelay < minFireDelay) {
                        airEnemyFireDelay = minFireDelay;
                    }
                }
            } else {

                airEnemyDelay = randomInt(LONG_ENEMY_DELAY);

                if (airEnemyDelay < MIN_ENEMY_DELAY) {
                    airEnemyDelay = MIN_ENEMY_DELAY;
                }

                airEnemy.setPosition(0 - airEnemy.sprite.getWidth() / 2, posY);
            }
        }

        int offset = imgGround.getHeight() / 2 + groundEnemy.sprite.getHeight() / 2;

        groundEnemyDelay -= timeStep;

        if (groundEnemyDelay < 0) {

            // The ground enemy stays active while x is no more than half its width past the left
            // edge, and while its y minus height is at least the player's y plus height.
            if (groundEnemy.x >= 0 - groundEnemy.sprite.getWidth() / 2
                    && groundEnemy.y - groundEnemy.sprite.getHeight() >= player.y + player.sprite.getHeight()) {
                int length = sprites6.length;
                for (int n = 0; n < length; n++) {
                    if (sprites6[n].hit && (sprites6[n].paused || sprites6[n].collidable && sprites6[n].direction == 3)) {

                        MovingObject mob3 = sprites6[n];

                        if (groundEnemy.collidesWith(mob3)) {

                            ZeppelinAttack.sounds.playCrashSound();
                            addExplosion(groundEnemy.x, groundEnemy.y, false);

                            // Only player shots score 5 and may drop a bonus. A bomb from the air
                            // enemy destroys it with no reward.
                            if (!mob3.collidable) {
                                ZeppelinAttack.score += 5;

                                spawnBonus(groundEnemy.x, groundEnemy.y);
                            }

                            groundEnemyDelay = randomInt(LONG_ENEMY_DELAY);

                            groundEnemy.setPosition(screenWidth + groundEnemy.sprite.getWidth(), groundY - offset);

                            mob3.hit = false;
                            hudDirty = true;
                        }
                    }
                }

                groundEnemy.update();

                groundEnemyFireDelay -= timeStep;

                if (groundEnemyFireDelay < 0 && groundEnemy.x > 5 && groundEnemy.x < screenWidth - 5) {
                    spawnBomb(2);
                    groundEnemyFireDelay = randomInt(SHORT_ENEMY_DELAY);
                    if (groundEnemyFireDelay < minFireDelay) {
                        groundEnemyFireDelay = minFireDelay;
                    }
                }
            } else {
                groundEnemyDelay = randomInt(LONG_ENEMY_DELAY);

                if (groundEnemyDelay < MIN_ENEMY_DELAY) {
                    groundEnemyDelay = MIN_ENEMY_DELAY;
                }

                groundEnemy.setPosition(screenWidth + groundEnemy.sprite.getWidth(), groundY - offset);
            }
        }
    }

    /**
     * Waits for a key press while a message or pause is shown. A pause is simply dismissed. With
     * no lives left it ends the run and shows a NameEntryForm when isBelowLowestScore is true, or
     * ZeppelinAttack.game otherwise. After a win it advances the level. In every other case the
     * level is rebuilt from fresh towers.
     */
    void updateMessage() {
        if (messageVisible && keyState != 0) {
            keyState = 0;

            if (paused) {
                paused = false;
                messageVisible = false;
                requestRedraw();
                return;
            }

            // Zero lives leads to game over: the menu or high-score entry is shown, and the run
            // loop ends with PHASE_GAME_OVER.
            if (ZeppelinAttack.livesLeft == 0) {
                gameState = PHASE_GAME_OVER;
                ZeppelinAttack.canContinue = false;
                ZeppelinCanvas.menuIndex = 1;
                ZeppelinAttack.canvas = ZeppelinAttack.game;
                ZeppelinCanvas.settingsCursor = 0;
                ZeppelinCanvas.state = ZeppelinCanvas.STATE_GAME_OVER;

                if (ZeppelinAttack.game.isBelowLowestScore(ZeppelinAttack.score)) {
                    NameEntryForm entry = new NameEntryForm(ZeppelinAttack.score);
                    Display.getDisplay(midlet).setCurrent(entry);
                } else {
                    Display.getDisplay(midlet).setCurrent(ZeppelinAttack.game);
                }

                ZeppelinAttack.canContinue = false;
                return;
            }

            // levelWon is cleared before nextLevel so that the next level's first message does not
            // advance again.
            if (levelWon) {
                levelWon = false;
                midlet.nextLevel();
            }

            initLevel();
            messageVisible = false;
            requestRedraw();
        }
    }

    /**
     * Each frame takes a fixed 40 off timeLeft, whatever the real frame time. gameTime is recorded
     * but does not affect the count. Running out sets lives to zero, so the message that follows
     * leads to game over.
     */
    void updateTimer() {
        if (gameTime <= 0L) {
            gameTime = System.currentTimeMillis();
        }

        if (timeLeft > 0) {
            timeLeft -= 40;
        } else {
            ZeppelinAttack.livesLeft = 0;
            showMessage("time out!", false);
        }

        gameTime = System.currentTimeMillis();
    }

    /**
     * Order of updates: shots move and are freed first, then effects advance, the player moves and
     * collides, blocks take damage and the win is checked, then the enemies and the timer run.
     * While a message or pause is up, only updateMessage runs.
     */
    final void updateGame() {
        // -6 and -7 are the soft keys; they leave the game for the menu.
        if (lastKeyCode != -6 && lastKeyCode != -7) {
            if (!messageVisible && !paused) {
                updateShots();
                updateEffects();
                updatePlayer();
                updateFloors();
                updateEnemies();
                updateTimer();
            } else {
                updateMessage();
            }
            return;
        }

        // Soft keys pause to the menu with PHASE_MENU, which stops the run loop.
        gameState = PHASE_MENU;
        keyHeld = false;
        lastKeyCode = 0;
        ZeppelinCanvas.menuIndex = 0;
        ZeppelinAttack.canvas = ZeppelinAttack.game;
        ZeppelinCanvas.settingsCursor = 0;
        // Shows ZeppelinAttack.game in its save-game state and queues its run() on the display
        // thread. This loop stops because run() no longer sees PHASE_RUNNING.
        ZeppelinCanvas.state = ZeppelinCanvas.STATE_SAVE_GAME;
        Display.getDisplay(midlet).setCurrent(ZeppelinAttack.game);
        Display.getDisplay(midlet).callSerially(ZeppelinAttack.game);
    }

    // Methods for pausing and resuming.
    protected void showNotify() {

        if (!paused) {
            waitForFrame(0L, 0L);
        }

        // Mark that the game is no longer paused.
        paused = false;
    }

    protected void hideNotify() {

        // Mark the game as paused.
        paused = true;

        System.err.println("Game.hideNotify()");
    }

    /**
     * Renders the score, lives, stage (level + 1) and ammo, plus one icon per free shot place,
     * into hudImage only when hudDirty is set. The image is drawn to the screen only on frames
     * where hudDirty is false. The time and energy bars are drawn every frame over the top 4 rows.
     */
    private void drawHud(Graphics g) {
        if (hudDirty) {
            // render HUD to an image.
            Graphics hud = hudImage.getGraphics();
            hud.setColor(0x000000);
            hud.fillRect(0, 0, this.screenWidth, HUD_HEIGHT);

            // Score
            scoreText.append(String.valueOf(ZeppelinAttack.score));
            ZeppelinAttack.drawDigits(scoreText.toString(), 1, 4, hud);
            scoreText.setLength(0);

            // Lives
            scoreText.append(String.valueOf(ZeppelinAttack.livesLeft));
            ZeppelinAttack.drawDigits(scoreText.toString(), 41, 4, hud);
            scoreText.setLength(0);

            // Stage
            scoreText.append(String.valueOf(ZeppelinAttack.level + 1));
            ZeppelinAttack.drawDigits(scoreText.toString(), 56, 4, hud);
            scoreText.setLength(0);

            // Ammo
            scoreText.append(String.valueOf(nShot));
            ZeppelinAttack.drawDigits(scoreText.toString(), screenWidth - 15, 4, hud);
            scoreText.setLength(0);

            hud.setClip(0, 0, this.screenWidth, HUD_HEIGHT);
            hud.drawImage(ZeppelinAttack.images.getBitmap(27), 33, 4, Graphics.TOP | Graphics.LEFT);
            hud.drawImage(ZeppelinAttack.images.getBitmap(29), 50, 4, Graphics.TOP | Graphics.LEFT);

            // The icon count is nCapacity minus the shots in flight. At widths up to 101 the icons
            // start at x 65 with a 2-pixel step, so they overlap.
            int shotsLeft = nCapacity - countActiveShots();

            int iconX = 70;
            int iconStep = 5;

            // If the usable width is small, draw the icons closer together.
            if (screenWidth <= 101) {
                iconX = 65;
                iconStep = 2;
            }

            for (int i = 0; i < shotsLeft; i++) {
                hud.drawImage(ZeppelinAttack.images.getBitmap(28), iconX + i * iconStep, 4, Graphics.TOP | Graphics.LEFT);
            }

            hudDirty = false;
        } else {
            g.setClip(0, 0, this.screenWidth, HUD_HEIGHT);
            g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Clear the bar area on top of the HUD.
            g.setColor(0x000000);
            // Blanks the top 4 rows where the two bars are drawn, so a shrinking bar leaves no
            // trail.
            g.fillRect(0, 0, screenWidth, 4);
        }

        g.setClip(0, 0, this.screenWidth, HUD_HEIGHT);

        // Draw time bar.
        int ray = this.screenWidth * timeLeft / midlet.getTimeLimit();

        g.setColor(0xFF3300);
        g.fillRect(0, 0, ray, 2);

        // Draw energy bar.
        ray = this.screenWidth * energy / MAX_ENERGY;

        g.setColor(0x99FBFA);
        g.fillRect(0, 2, ray, 2);
    }

    /**
     * serviceRepaints makes paint finish before this returns, so run() has drawn the frame before
     * it queues the next one.
     */
    public void requestRedraw() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws back to front in playfield coordinates shifted down by HUD_HEIGHT: sky, blocks,
     * effects, the ground image, then sprites6 so the player, enemies, shots and bombs appear over
     * the ground. The HUD follows at the top, then any message or pause text over the playfield.
     */
    public void paint(Graphics g) {

        if (needsRedraw) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, groundY + HUD_HEIGHT);
            needsRedraw = false;
        }

        g.setClip(0, 0, screenWidth, groundY + HUD_HEIGHT);

        // Move origin below the HUD.
        g.translate(0, HUD_HEIGHT);

        g.drawImage(imgSky, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < sprites4.length; i++) {
            if (sprites4[i].hit) {
                sprites4[i].paint(g);
            }
        }

        for (int i = 0; i < sprites5.length; i++) {
            if (sprites5[i].hit) {
                sprites5[i].paint(g);
            }
        }

        // The bottom edge of the ground image sits on groundY.
        g.drawImage(imgGround, 0, groundY, Graphics.BOTTOM | Graphics.LEFT);

        for (int i = 0; i < sprites6.length; i++) {
            if (sprites6[i].hit) {
                sprites6[i].paint(g);
            }
        }

        // Move origin back to default position.
        g.translate(0, -HUD_HEIGHT);

        drawHud(g);

        // The message box and pause text are clipped to a height of groundY, measured from the top
        // of the canvas.
        g.setClip(0, 0, screenWidth, groundY);

        if (messageVisible) {

            ZeppelinAttack.drawMessageBox(g, messageText.toString(), messageCentered, screenWidth, groundY, 0, 0);

            // Force the garbage collection.
            System.gc();
        }

        // Draw pause message.
        if (paused) {
            ZeppelinAttack.drawTextCentered("paused", groundY / 2 + 8, g, this);

            // Force the garbage collection.
            System.gc();
        }
    }
}
