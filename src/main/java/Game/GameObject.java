package Game;

import javax.microedition.lcdui.Graphics;

/**
 * An object of the level's machine, kept in LevelScreen's ring. x and y are its centre; every
 * position, size and speed here is 8.8 fixed point. Each map type has one plain behaviour and a
 * size from TYPES. In mode 1 (the machine runs) bodies fall and roll, makers bring their helper
 * bodies and goals take the bodies whose centre enters them; mode 0 is the start state.
 */
public final class GameObject {

    /** A wall or floor; a right-triangle ramp; a falling, rolling body; a goal; a maker; type 1. */
    private static final int SOLID = 1, SLOPE = 2, BODY = 3, GOAL = 4, MAKER = 5, PLANK = 6;

    /** Per type 0-49: behaviour, width and height in pixels. */
    private static final int[] TYPES = {
        SOLID, 16, 16,  // 0 block
        PLANK, 48, 8,   // 1 plank of two parts
        SOLID, 24, 8,   // 2 a plank's part
        SOLID, 32, 8,   // 3 plank
        SOLID, 8, 32,   // 4 post
        SOLID, 48, 8,   // 5 girder
        SOLID, 8, 8,    // 6 small block
        SOLID, 24, 8,   // 7 short plank
        SOLID, 64, 8,   // 8 long girder
        SOLID, 16, 8,   // 9 brick
        SLOPE, 16, 16,  // 10 small ramp
        SLOPE, 24, 24,  // 11 ramp
        SLOPE, 32, 32,  // 12 big ramp
        SLOPE, 48, 48,  // 13 huge ramp
        MAKER, 16, 16,  // 14 ball dispenser
        BODY, 8, 8,     // 15 ball
        BODY, 12, 12,   // 16 big ball
        GOAL, 16, 16,   // 17 goal
        GOAL, 24, 16,   // 18 wide goal
        SOLID, 16, 32,  // 19 pillar
        SOLID, 40, 8,   // 20 girder
        SOLID, 8, 16,   // 21 short post
        GOAL, 32, 16,   // 22 long goal
        BODY, 10, 10,   // 23 ball
        SOLID, 24, 24,  // 24 crate
        SOLID, 8, 48,   // 25 wall
        SOLID, 32, 16,  // 26 slab
        SOLID, 80, 8,   // 27 floor
        SOLID, 96, 8,   // 28 floor
        SOLID, 8, 64,   // 29 tall wall
        BODY, 8, 8,     // 30 ball made by 14, 33, 34, 40, 41
        BODY, 8, 8,     // 31 ball made by 40
        MAKER, 16, 16,  // 32 big ball dispenser
        MAKER, 24, 16,  // 33 ball dispenser
        MAKER, 16, 24,  // 34 ball dispenser
        BODY, 12, 12,   // 35 big ball made by 32, 37
        GOAL, 16, 24,   // 36 deep goal
        MAKER, 24, 16,  // 37 big ball dispenser
        GOAL, 16, 16,   // 38 goal that also waits for its link
        SOLID, 128, 8,  // 39 floor
        MAKER, 24, 24,  // 40 dispenser of three balls
        MAKER, 16, 8,   // 41 ball dispenser
        SOLID, 112, 8,  // 42 floor
        BODY, 10, 10,   // 43 ball made by 40
        GOAL, 40, 16,   // 44 wide goal
        SOLID, 144, 8,  // 45 floor
        SOLID, 160, 8,  // 46 floor
        SLOPE, 40, 40,  // 47 ramp
        GOAL, 16, 8,    // 48 goal pad
        BODY, 6, 6,     // 49 small ball
    };

    /** In 8.8 pixels per tick: gravity (added each tick), top speed, friction on a floor (each tick). */
    private static final int GRAVITY = 32, MAX_SPEED = 768, FRICTION = 6;

    /** The three balls of type 40, one every MAKE_TICKS. */
    private static final int[] MADE_BY_40 = { 30, 31, 43 };
    /**
     * A maker's timer starts at 0, so makes happen at ticks 0, 20 and 40.
     */
    private static final int MAKE_TICKS = 20;

    public GameObject prev;
    public GameObject next;
    public int type;
    public int x;
    public int y;
    public int lastX;
    public int lastY;
    public int startX;
    public int startY;
    public int halfWidth;
    public int halfHeight;
    public AnimatedSprite shape;
    public int flags;
    public byte[] params;
    /** Bit 0: mirrored. A map may give a slope's quarter turns in bits 1-2 too. */
    public byte orientation;
    /** Quarter turns clockwise. */
    public int rotation;
    public byte linkIndex;
    public GameObject link;
    public GameObject startLink;
    public int status;
    public GameObject partA;
    public GameObject partB;

    private int kind;
    private int mode;
    private int variant;
    private int shown = -1;
    private int timer;
    private int vx;
    private int vy;
    private AnimatedSprite sprite;
    /** The plank a part belongs to. */
    private GameObject owner;

    public GameObject(int type) {
        this.type = type;
        if (type >= 0 && type < 50) {
            kind = TYPES[type * 3];
            int w = TYPES[type * 3 + 1];
            int h = TYPES[type * 3 + 2];
            // Shifting by 7 gives half the size in 8.8: a width of 16 px gives 2048, i.e. 8 px.
            halfWidth = w << 7;
            halfHeight = h << 7;
            // A sprite with no image whose one frame has the object's size.
            shape = new AnimatedSprite(null, new int[] { 1, 0, 0, w, h, -w >> 1, -h >> 1, 1, 1, 0, 0 });
            SpriteAsset asset = SpriteAsset.entries[type];
            if (asset != null) {
                asset.load();
                sprite = asset.toSprite();
            }
        }
    }

    public void dispose() {
        // Only for an object linked into the ring; it leaves its own prev and next as they were.
        prev.next = next;
        next.prev = prev;
    }

    /**
     * 0: back to the start state (and a plank makes its parts the first time); 1: the machine runs.
     */
    public void setMode(byte mode) {
        this.mode = mode;
        vx = vy = timer = 0;
        if (mode == 0) {
            status = 0;
            variant = 0;
            shown = -1;
            // Map quarter turns move into rotation only once. Later resets keep what rotate and
            // flip set.
            if ((orientation & ~1) != 0) {
                rotation = orientation >> 1 & 3;
                orientation &= 1;
            }
            if (kind == PLANK) {
                // The parts are made on the first reset only and reused after.
                if (partA == null) {
                    partA = part();
                    partB = part();
                }
                updateParts();
            }
        }
    }

    private GameObject part() {
        GameObject part = new GameObject(2);
        part.owner = this;
        Engine.levelScreen.appendObject(part);
        return part;
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    public void rotate() {
        if (kind == SLOPE && (flags & 2) != 0) {
            // Only a slope with flag 2 turns; & 3 wraps 3 back to 0.
            rotation = rotation + 1 & 3;
        }
    }

    /** Mirrors left to right. */
    public void flip() {
        if (kind == SLOPE && (flags & 5) != 0) {
            orientation ^= 1;
            // Mirroring swaps rotations 1 and 3 and keeps 0 and 2. So corner 0 becomes 3, and 1
            // becomes 2.
            rotation = 4 - rotation & 3;
        }
    }

    /** The corner of a slope's right angle: 0 bottom left, 1 top left, 2 top right, 3 bottom right. */
    private int corner() {
        return orientation * 3 + rotation & 3;
    }

    /** Keeps a plank's two parts side by side under it, the left and the right half. */
    public void updateParts() {
        if (partA != null) {
            // A quarter of the plank's width each side: the two 24 px parts of a 48 px plank sit
            // at -12 and +12 px.
            partA.x = partA.lastX = x - (halfWidth >> 1);
            partB.x = partB.lastX = x + (halfWidth >> 1);
            partA.y = partA.lastY = partB.y = partB.lastY = y;
        }
    }

    /**
     * Whether the boxes of the two overlap, other being in play; a plank is tested through its parts.
     */
    public boolean collides(GameObject other) {
        if (other.partA != null) {
            return collides(other.partA) || collides(other.partB);
        }
        if (partA != null) {
            return partA.collides(other) || partB.collides(other);
        }
        // Strict < means boxes that only touch do not collide.
        return other != this && shape != null && other.shape != null && !other.outOfPlay()
                && Math.abs(x - other.x) < halfWidth + other.halfWidth && Math.abs(y - other.y) < halfHeight + other.halfHeight;
    }

    private boolean outOfPlay() {
        // Flag 0x10 or 0x40 on the object, or on the plank owning it.
        return (flags & 0x50) != 0 || owner != null && (owner.flags & 0x50) != 0;
    }

    public void update() {
        if (kind == PLANK) {
            updateParts();
        }
        if (mode != 1) {
            return;
        }
        if (kind == BODY) {
            fall();
        } else if (kind == MAKER) {
            // Type 40 makes three bodies; every other maker makes one, at tick 0.
            if (timer % MAKE_TICKS == 0 && timer / MAKE_TICKS < (type == 40 ? 3 : 1)) {
                // Makers 32 and 37 make big ball 35; the others make ball 30.
                make(type == 40 ? MADE_BY_40[timer / MAKE_TICKS] : type == 32 || type == 37 ? 35 : 30);
            }
            timer++;
        } else if (link != null && type == 38 && ((link.flags & 0x10) != 0 || link.status == 2)) {
            link = null;
        }
    }

    /** A helper body, just below the maker, moving at once; LevelScreen's reset disposes it. */
    private void make(int helperType) {
        GameObject body = new GameObject(helperType);
        body.x = body.lastX = body.startX = x;
        // The helper's top touches the maker's bottom edge.
        body.y = body.lastY = body.startY = y + halfHeight + body.halfHeight;
        // Set directly, without setMode, because it is made while the machine runs.
        body.mode = 1;
        Engine.levelScreen.prependObject(body);
    }

    /**
     * One tick of a body: gravity, a move down then across, each pushed out of what it enters,
     * friction on a floor; then out of play below or beside the level, or into a goal.
     */
    private void fall() {
        lastX = x;
        lastY = y;
        // Gravity adds 1/8 px per tick, up to 3 px per tick.
        vy = Math.min(vy + GRAVITY, MAX_SPEED);
        y += vy;
        // Only the downward pass decides whether the body stands on something.
        boolean ground = hit(false);
        vx = Math.max(-MAX_SPEED, Math.min(vx, MAX_SPEED));
        x += vx;
        hit(true);
        if (ground) {
            // Friction moves vx toward 0 and stops at 0 instead of passing it.
            vx = vx > FRICTION ? vx - FRICTION : vx < -FRICTION ? vx + FRICTION : 0;
        }
        LevelScreen level = Engine.levelScreen;
        // A body leaves play only below the bottom or past the left or right edge; the top is not
        // tested.
        if (y - halfHeight > level.levelHeight << 8 || x + halfWidth < 0 || x - halfWidth > level.levelWidth << 8) {
            flags |= 0x10;
            return;
        }
        for (GameObject o = level.nextObjectAfter(level.objectRing); o != null; o = level.nextObjectAfter(o)) {
            // The body's centre must be strictly inside the goal's box. The first such goal in
            // ring order takes it.
            if (o.kind == GOAL && Math.abs(x - o.x) < o.halfWidth && Math.abs(y - o.y) < o.halfHeight) {
                flags |= 0x10;
                o.status = 2;
                o.variant = 1;
                return;
            }
        }
    }

    /**
     * Pushes the body out of the solids, ramps, makers and other bodies it overlaps and stops its
     * speed into them. A box pushes along the axis just moved; a ramp along the least overlap of
     * x, y and its slope's normal. Returns whether a box holds the body up.
     */
    private boolean hit(boolean across) {
        boolean ground = false;
        LevelScreen level = Engine.levelScreen;
        for (GameObject o = level.nextObjectAfter(level.objectRing); o != null; o = level.nextObjectAfter(o)) {
            // Goals never push. A plank pushes through its parts only.
            if (o == this || o.kind == GOAL || o.kind == PLANK || o.outOfPlay()) {
                continue;
            }
            int dx = x - o.x;
            int dy = y - o.y;
            int ox = halfWidth + o.halfWidth - Math.abs(dx);
            int oy = halfHeight + o.halfHeight - Math.abs(dy);
            if (ox <= 0 || oy <= 0) {
                continue;
            }
            boolean alongX = across;
            if (o.kind == SLOPE) {
                // Along the slope's outer normal (nx, ny), unscaled: the slope lies from -2 half
                // widths (its right angle) to 0, the body from s - r to s + r.
                int c = o.corner();
                int nx = c < 2 ? 1 : -1;
                int ny = c == 0 || c == 3 ? -1 : 1;
                int s = nx * dx + ny * dy;
                // 362/256 is about √2. The body counts as a circle of radius halfWidth in the
                // unscaled measure of (nx, ny).
                int r = halfWidth * 362 >> 8;
                int u = r - s;
                // Skipped when the body lies wholly outside the sloped face, or wholly beyond the
                // right-angle corner.
                if (u <= 0 || s + r + 2 * o.halfWidth <= 0) {
                    continue;
                }
                // 181/256 is about 1/√2, bringing u back to pixels. The normal push is used only
                // when it is shorter than either box overlap.
                if ((u * 181 >> 8) < Math.min(ox, oy)) {
                    // Moving k along both axes changes s by 2k, so half of u, rounded up, closes
                    // the gap.
                    u = u + 1 >> 1;
                    x += nx * u;
                    y += ny * u;
                    // |n|² is 2, so halving vn removes the speed into the face. Falling at vy 256
                    // onto a ramp with normal (1, -1) leaves vx 128, vy 128 along it.
                    int vn = vx * nx + vy * ny;
                    if (vn < 0) {
                        vx -= nx * vn / 2;
                        vy -= ny * vn / 2;
                    }
                    continue;
                }
                // Otherwise the ramp is treated as its box, pushed along the smaller overlap.
                alongX = ox < oy;
            }
            if (alongX) {
                x += dx < 0 ? -ox : ox;
                // Speed is stopped only when it points into o.
                if (vx * dx < 0) {
                    vx = 0;
                }
            } else {
                y += dy < 0 ? -oy : oy;
                if (vy * dy < 0) {
                    vy = 0;
                }
                // dy < 0 means the body is above o, since y grows downward.
                ground |= dy < 0;
            }
        }
        return ground;
    }

    /**
     * The type's sprite: animation 'corner' for a slope, 'variant' for the others (1: a full goal).
     */
    public void draw(Graphics g) {
        if (sprite == null) {
            return;
        }
        int animation = kind == SLOPE ? corner() : variant;
        // setAnimation restarts at frame 0, so it is called only when the animation changes.
        if (animation != shown) {
            shown = animation;
            sprite.setAnimation(animation);
        }
        sprite.draw(g, (x >> 8) - LevelScreen.cameraX, (y >> 8) - LevelScreen.cameraY);
    }
}
