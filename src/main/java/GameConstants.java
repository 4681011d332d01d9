/**
 * Holds the game's shared numeric codes: states, speeds, layers, tile ids, item ids, score steps
 * and single-bit flags. Most are bytes, so they compare directly with byte fields and map cells.
 * Several names share one value, so code cannot tell those names apart by value alone.
 */
public class GameConstants {

    public static final byte NONE = -1;
    public static final byte EMPTY = 0;
    public static final byte ITEM_FIRST = 1;

    public static final byte DIR_NONE = 0;
    public static final byte MODE_ONE = 1;

    public static final byte SPEED_SLOW = 3;
    public static final byte SPEED_FAST = 2;
    public static final byte SPEED_NORMAL = 4;
    public static final byte SPEED_MAX = 8;
    public static final byte LIMIT_MAX = 39;

    /**
     * STATE_IDLE and STATE_DIE are both 5, STATE_STAND and STATE_RUN both 1, and STATE_FALL and
     * STATE_CLIMB both 4, so a test against one name also matches its twin.
     */
    public static final byte STATE_IDLE = 5;
    public static final byte STATE_NONE = 0;
    public static final byte STATE_RUN = 1;
    public static final byte STATE_JUMP = 2;
    public static final byte STATE_WALK = 3;
    public static final byte STATE_DIE = 5;
    public static final byte STATE_STAND = 1;
    public static final byte STATE_FALL = 4;
    public static final byte STATE_CLIMB = 4;
    public static final byte STATE_HIT = 8;

    public static final byte LAYER_A = 1;
    public static final byte LAYER_B = 0;
    public static final byte LAYER_C = 3;
    public static final byte LAYER_D = 2;

    public static final byte LAYER_E = 5;
    public static final byte LAYER_F = 11;
    public static final byte LAYER_G = 15;

    /**
     * Walker ends a scan row at tile 94 or 125 (TILE_LADDER, TILE_FLAG) and writes 88 (TILE_STONE)
     * into an empty map cell when a walker dies.
     */
    public static final byte TILE_LADDER = 94;
    public static final byte TILE_LADDER_TOP = 95;
    public static final byte TILE_LADDER_BASE = 96;
    public static final byte TILE_FLAG = 125;
    public static final byte TILE_PLATFORM = 89;

    /**
     * 128 is above the byte maximum of 127, so both score constants are shorts.
     */
    public static final short SCORE_STEP = 128;
    public static final short SCORE_BIG = 128;

    public static final byte TILE_SOLID_A = 13;
    public static final byte TILE_SOLID_B = 14;
    public static final byte TILE_GRASS = 6;
    public static final byte TILE_SAND = 7;
    public static final byte TILE_DOOR = 87;

    public static final byte TILE_PIPE = 86;
    /**
     * TILE_PILLAR and TILE_GRASS share the value 6.
     */
    public static final byte TILE_PILLAR = 6;
    public static final byte TILE_BRIDGE = 90;
    public static final byte TILE_SPIKE = 91;
    public static final byte TILE_BLOCK = 99;
    public static final byte TILE_CRATE = 92;
    public static final byte TILE_BARREL = 93;
    public static final byte TILE_WATER = 80;
    public static final byte TILE_STONE = 88;
    public static final byte TILE_SAND_TOP = 97;
    public static final byte TILE_GRASS_TOP = 82;
    public static final byte TILE_GLASS = 103;
    public static final byte TILE_TREE = 112;
    public static final byte TILE_BUSH = 113;

    /**
     * Item ids run from 1 to 16 and repeat: COIN and RING are both 12, and KEY, MASK and LAMP are
     * all 16, so a check by value cannot tell these apart.
     */
    public static final byte ITEM_COIN = 12;
    public static final byte ITEM_GEM = 7;
    public static final byte ITEM_KEY = 16;
    public static final byte ITEM_HEART = 4;
    public static final byte ITEM_STAR = 2;
    public static final byte ITEM_SHIELD = 8;
    public static final byte ITEM_BOOST = 6;
    public static final byte ITEM_SPRING = 9;
    public static final byte ITEM_BOMB = 8;
    public static final byte ITEM_TORCH = 4;
    public static final byte ITEM_ORB = 11;
    public static final byte ITEM_RING = 12;
    public static final byte ITEM_CHEST = 7;
    public static final byte ITEM_MASK = 16;
    public static final byte ITEM_LEAF = 1;
    public static final byte ITEM_FLOWER = 14;
    public static final byte ITEM_ROCK = 15;
    public static final byte ITEM_SEED = 2;
    public static final byte ITEM_CLOUD = 13;
    public static final byte ITEM_CACTUS = 10;
    public static final byte ITEM_BELL = 3;
    public static final byte ITEM_HAT = 5;
    public static final byte ITEM_ROPE = 9;
    public static final byte ITEM_LAMP = 16;

    // Bit flags
    public static final int FLAG_A = 2;
    /**
     * Each flag is a distinct power of two, so flags combine with | and test with &; FLAG_A |
     * FLAG_C is 10, and 10 & FLAG_C is nonzero. The 1 bit and the bits from 131072 to 8388608 are
     * not used.
     */
    public static final int FLAG_B = 4;
    public static final int FLAG_C = 8;
    public static final int FLAG_D = 16;
    public static final int FLAG_E = 32;
    public static final int FLAG_F = 64;
    public static final int FLAG_G = 128;
    public static final int FLAG_H = 256;
    public static final int FLAG_I = 512;
    public static final int FLAG_J = 1024;
    public static final int FLAG_K = 32768;
    public static final int FLAG_L = 8192;
    public static final int FLAG_M = 33554432;
    public static final int FLAG_N = 65536;
    public static final int FLAG_O = 2048;
    public static final int FLAG_P = 4096;
    public static final int FLAG_Q = 16777216;
    public static final int FLAG_R = 16384;
}
