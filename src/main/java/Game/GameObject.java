package Game;

import javax.microedition.lcdui.Graphics;

/**
 * An object of the level's machine, kept in LevelScreen's ring.
 */
public final class GameObject {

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
    public byte orientation;
    public int rotation;
    public byte linkIndex;
    public GameObject link;
    public GameObject startLink;
    public int status;
    public GameObject partA;
    public GameObject partB;

    public GameObject(int type) {
        this.type = type;
    }

    public void dispose() {
        prev.next = next;
        next.prev = prev;
    }

    public void setMode(byte mode) {
    }

    public void setVariant(int variant) {
    }

    public void rotate() {
    }

    public void flip() {
    }

    public void updateParts() {
    }

    public boolean collides(GameObject other) {
        return false;
    }

    public void update() {
    }

    public void draw(Graphics g) {
    }
}
