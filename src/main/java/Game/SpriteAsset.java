/*
 * Holds a fixed table of image and frame-data resource id pairs, where each entry lazily loads its
 * image and frame data into its own fields and can then build AnimatedSprite instances from them.
 * Entries are looked up by position, and position 2 and the last position are null. load must come
 * before toSprite, since an unloaded entry hands a null image and null frame data to the sprite.
 */
package Game;

import javax.microedition.lcdui.Image;

public final class SpriteAsset {

    public static final SpriteAsset[] entries = {
        new SpriteAsset(271, 200),
        new SpriteAsset(272, 201),
        null,
        new SpriteAsset(225, 154),
        new SpriteAsset(226, 155),
        new SpriteAsset(273, 202),
        new SpriteAsset(227, 156),
        new SpriteAsset(228, 157),
        new SpriteAsset(229, 158),
        new SpriteAsset(230, 159),
        new SpriteAsset(231, 160),
        new SpriteAsset(269, 198),
        new SpriteAsset(270, 199),
        new SpriteAsset(265, 194),
        new SpriteAsset(266, 195),
        new SpriteAsset(232, 161),
        new SpriteAsset(233, 162),
        new SpriteAsset(267, 196),
        new SpriteAsset(234, 163),
        new SpriteAsset(235, 164),
        new SpriteAsset(236, 165),
        new SpriteAsset(237, 166),
        new SpriteAsset(247, 176),
        new SpriteAsset(238, 167),
        new SpriteAsset(248, 177),
        new SpriteAsset(262, 191),
        new SpriteAsset(263, 192),
        new SpriteAsset(239, 168),
        new SpriteAsset(240, 169),
        new SpriteAsset(264, 193),
        new SpriteAsset(241, 170),
        new SpriteAsset(249, 178),
        new SpriteAsset(242, 171),
        new SpriteAsset(243, 172),
        new SpriteAsset(250, 179),
        new SpriteAsset(244, 173),
        new SpriteAsset(251, 180),
        new SpriteAsset(252, 181),
        new SpriteAsset(253, 182),
        new SpriteAsset(254, 183),
        new SpriteAsset(255, 184),
        new SpriteAsset(256, 185),
        new SpriteAsset(257, 186),
        new SpriteAsset(258, 187),
        new SpriteAsset(259, 188),
        new SpriteAsset(260, 189),
        new SpriteAsset(261, 190),
        new SpriteAsset(245, 174),
        new SpriteAsset(246, 175),
        new SpriteAsset(268, 197),
        null,
    };    // aqui acaba a lista dos Sprites


    
    
    /**
     * Image resource id handed to ResourceLoader.loadImage; dataId is the frame data id handed to
     * AnimatedSprite.loadFrameData.
     */
    public final int imageId;
    public final int dataId;       
    
    /**
     * Filled together by load and cleared together by unload; image doubles as the loaded flag.
     */
    public Image image;
    public int[] frameData;
    
    
    /**
     * Private, so the entries table is the only source of instances.
     */
    private SpriteAsset(int imageId, int dataId) {
        this.imageId = imageId;
        this.dataId = dataId;
    }
    
    public final void load() {
        // Repeat calls do nothing while an image is held; after unload the next call reads both
        // resources again.
        if(image == null) {
            image = ResourceLoader.loadImage(imageId);
            frameData = AnimatedSprite.loadFrameData(dataId);
        }
    }
    
    public final void unload(){
        image = null;
        frameData = null;
    }
    
    /**
     * Each call builds a new sprite from whatever image and frameData are held at that moment.
     */
    public final AnimatedSprite toSprite(){
        return new AnimatedSprite(image, frameData);
    }
    
}
