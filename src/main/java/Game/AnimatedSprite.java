package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite cut from one image. Its frame data holds the image count, then x, y, width, height
 * and draw offset x, y of each image in the sheet, then the animation count, then each
 * animation as its frame count, the ticks a frame lasts (0: it does not step) and the image of
 * each frame.
 */
public final class AnimatedSprite {

    private Image image;
    private int[] data;
    private int animation;
    private int frame;
    private int ticks;
    private int selected;
    public int width;
    public int height;

    public AnimatedSprite(int imageId, int dataId) {
        this(ResourceLoader.loadImage(imageId), loadFrameData(dataId));
    }

    public AnimatedSprite(Image image, int[] data) {
        this.image = image;
        this.data = data;
        setAnimation(0);
    }

    /**
     * Any failure to read yields null rather than an exception. The first short is the number of
     * shorts that follow.
     */
    public static int[] loadFrameData(int dataId) {
        try {
            ResourceLoader in = new ResourceLoader(dataId);
            int[] data = new int[in.readShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readShort();
            }
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public void setAnimation(int index) {
        // Animation 0 starts after the image count, six values per image and the animation count.
        // With 2 images that is 2 + 12 = 14. Each later animation starts 2 + its frame count
        // further on.
        animation = 2 + 6 * data[0];
        for (int i = 0; i < index; i++) {
            animation += 2 + data[animation];
        }
        setFrame(0);
    }

    public void setFrame(int frame) {
        this.frame = frame;
        ticks = 0;
        selectImage(data[animation + 2 + frame]);
    }

    public void update() {
        // A frame time of 0 never advances. Otherwise the frame steps once ticks reaches it,
        // wrapping from the last frame back to 0.
        if (data[animation + 1] > 0 && ++ticks >= data[animation + 1]) {
            setFrame((frame + 1) % data[animation]);
        }
    }

    public void selectImage(int index) {
        // Image 0 starts at index 1 and each image takes six values, so image 2 starts at 13.
        selected = 1 + 6 * index;
        width = data[selected + 2];
        height = data[selected + 3];
    }

    /**
     * Draws the current frame moved by its draw offset.
     */
    public void draw(Graphics g, int x, int y) {
        drawSelected(g, x + data[selected + 4], y + data[selected + 5]);
    }

    /**
     * Draws the selected image with its top left corner at x, y.
     */
    public void drawSelected(Graphics g, int x, int y) {
        GraphicsUtil.drawClippedRegion(g, image, data[selected], data[selected + 1], width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
