/*
 * Keeps the on-screen furniture as static state: a background image picked from a fixed table of
 * resource ids, a message panel sprite, and a bottom bar tiled across the screen with optional
 * icons in its corners. setTrack also passes a track id from its own table to Engine after the old
 * track is released. initBar has to run before setSoftkeys or drawBar, since both use barPanel and
 * barImage, and getBackground returns null until setBackground has run.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud {

    public static int backgroundIndex;
    public static Image backgroundImage;
    public static int[] backgrounds = {
        303,
        304,
        305,
        306,
        307,
        308,
        309,
        310,
        311,
        312
    };
    
    public static AnimatedSprite messagePanel;
    public static AnimatedSprite arrowSprite;
    
    public static int trackIndex;
    public static int[] tracks = {
        214,
        215,
        216,
        217,
        218,
        219,
        220,
        221,
        222,
        223,
        224
    };
    
    public static Image barImage;
    public static AnimatedSprite barPanel;
    public static int barHeight;
    
    /**
     * Frame numbers within barPanel's current animation; -1 means no icon is drawn on that side.
     */
    public static int leftIcon = -1;
    public static int rightIcon = -1;

    public static int softkeys;
    
    public Hud() {
    }

    public static void setBackground(int backgroundIndex) {
        Hud.backgroundIndex = backgroundIndex;
        // backgroundIndex indexes backgrounds, so only 0 to 9 are valid.
        backgroundImage = ResourceLoader.loadImage(backgrounds[backgroundIndex]);
    }

    public static Image getBackground() {
        return backgroundImage;
    }

    public static void initMessagePanel() {
        messagePanel = new AnimatedSprite(299, 210);
        messagePanel.setAnimation(0);
    }

    /**
     * trackIndex indexes tracks, so only 0 to 10 are valid. The playing track is released and
     * the players made ready before the new track id is set.
     */
    public static void setTrack(int trackIndex) {
        Hud.trackIndex = trackIndex;
        Engine.releaseTrack();
        Engine.initPlayers();
        Engine.setTrackId(tracks[trackIndex]);
    }

    public static void initBar() {
        barImage = ResourceLoader.loadImage(276);
        barHeight = barImage.getHeight();
        barPanel = new AnimatedSprite(298, 209);
        arrowSprite = new AnimatedSprite(296, 205);
    }

    /**
     * Selects the barPanel animation whose frames are the icons.
     */
    public static void setSoftkeys(int softkeys) {
        Hud.softkeys = softkeys;
        barPanel.setAnimation(softkeys);
    }
    
    public static void drawBar(Graphics g,boolean isLimbo){  // flag para Limbo
        // Tiles barImage along the bottom edge; for a 176-pixel screen and a 40-pixel tile, copies
        // land at x 0, 40, 80, 120 and 160, the last one running past the edge.
        for (int i = 0; i < Engine.screenWidth; i += barImage.getWidth()) {
            g.drawImage(barImage, i, Engine.screenHeight - barImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        
        // The bar itself is always drawn; the icons only when the flag is true.
        if(isLimbo == false) return;
        
        if(leftIcon != -1) {
            barPanel.setFrame(leftIcon);
            // Icons sit one pixel in from the bottom edge and from their side edge.
            barPanel.draw(g, 1, Engine.screenHeight - 1 - barPanel.height);
        }
        
        if(rightIcon != -1) {
            barPanel.setFrame(rightIcon);
            barPanel.draw(g, Engine.screenWidth - 1 - barPanel.width, Engine.screenHeight - 1 - barPanel.height);
        }
    }
    
}
