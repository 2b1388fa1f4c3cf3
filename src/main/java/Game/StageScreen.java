/*
 * Runs the menu scenes: timed splash images, sound and language choice, main and sub menus, level
 * grid, track and background pickers, score tally, scrolling text pages and confirm prompts. load
 * must run first: it loads the shared sprite sheet and frame data, builds the six-slot pool and
 * enters the scene named by Engine.menuPage. Each frame, update applies input or a pending timed
 * switch to the active scene, then paint draws it. setScene is the only entry to a scene: it
 * clears every per-scene visual and HUD icon, then sets the overlay, title, sprite rows and menu
 * slots for the new scene. currentScene and previousScene are static, and scenes 4 and 6 use
 * previousScene to decide whether to return to scene 9.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen
{
 public static int currentScene;
 public static int previousScene;
 private Image spriteSheet;
 /**
  * Frame data shared by every AnimatedSprite built from spriteSheet.
  */
 private int[] frameIndices;
 private Image backgroundImage;
 private Image titleImage;
 private int titleX;
 private int titleY;
 /**
  * When overlayColor is -1, paint tiles overlayImage down the screen with no fill. Otherwise it
  * fills the screen with that color and centers the image.
  */
 private Image overlayImage;
 private int overlayColor;
 private AnimatedSprite[] upperItems;
 private AnimatedSprite[] lowerItems;
 /**
  * -1 means no switch is pending. Any other value is an absolute Engine.currentTime() deadline
  * after which update calls setScene(transitionTarget).
  */
 private long transitionTime;
 private int transitionTarget;
 /**
  * Pool of six entries created once in load and reused by each scene; only the first itemCount
  * entries are live.
  */
 private MenuItem[] menuItems;
 private int selectedIndex;
 private int previousIndex;
 /**
  * Set on the first entry to a scene numbered 5 or more, which starts the music. Scene 4 clears it
  * when sound is turned back on, so its next setScene restarts the music.
  */
 private boolean introShown = false;
 private String[] textLines;
 /**
  * scrollOffset and visibleEnd bound the window of textLines that paint draws, at most 10 lines.
  */
 private int scrollOffset;
 private int visibleEnd;
 private int cursor;
 private AnimatedSprite gaugeSprite;
 /**
  * Kept static so the grid position survives leaving and re-entering scene 15. The level is
  * letterPage * 20 + letterIndex, with pages 0 to 3.
  */
 private static int letterIndex = 0;
 private static int letterPage = 0;
 private int levelChoice;
 /**
  * The saved copies hold the value on entry, so backing out can undo a previewed change.
  */
 private int savedChoice;
 private int choiceIndex;
 private int savedChoiceIndex;
 private boolean showHint;
 private AnimatedSprite entrySprite;
 /**
  * Number of score rows revealed so far in scene 10. It grows by one every 500 ms, measured from
  * lastTick.
  */
 private int entryCount;
 private long lastTick;
 private int itemCount;
 /**
  * Position of the next slot that addSlot fills, and the step added after each one.
  */
 private int slotX;
 private int slotY;
 private int stepX;
 private int stepY;
 /**
  * createSlots must come before setScene, because selectSlot and addSlot write into menuItems.
  */
 public final void load()
 {
  spriteSheet = ResourceLoader.loadImage(286);
  frameIndices = AnimatedSprite.loadFrameData(203);
  backgroundImage = Hud.getBackground();
  entrySprite = new AnimatedSprite(300, 211);
  createSlots(6);
  setScene(Engine.menuPage);
 }
 private void scheduleTransition(long delay, int target)
 {
  transitionTime = Engine.currentTime() + delay;
  this.transitionTarget = target;
 }
 private void setOverlay(Image image, int color)
 {
  this.overlayImage = image;
  overlayColor = color;
 }
 private void createUpperItems(Image image, int[] frames, int start, int count)
 {
  upperItems = new AnimatedSprite[count];
  int index = 0;
  for (; index < count; index++)
  {
   upperItems[index] = new AnimatedSprite(image, frames);
   upperItems[index].setAnimation(start + index);
  }
 }
 private void createLowerItems(Image image, int[] frames, int start, int count)
 {
  lowerItems = new AnimatedSprite[count];
  int index = 0;
  for (; index < count; index++)
  {
   lowerItems[index] = new AnimatedSprite(image, frames);
   lowerItems[index].setAnimation(start + index);
  }
 }
 private void createSlots(int count)
 {
  menuItems = new MenuItem[count];
  int index = 0;
  for (; index < count; index++)
  {
   menuItems[index] = new MenuItem();
  }
 }
 private void selectSlot(int index, int x, int y, int stepX, int stepY)
 {
  slotX = x;
  slotY = y + Engine.screenHeight - 208;
  this.stepX = stepX;
  this.stepY = stepY;
  int i = 0;
  for (; i < menuItems.length; i++)
  {
   menuItems[i].selected = false;
  }
  selectedIndex = index;
  menuItems[index].selected = true;
 }
 private void addSlot(int textId, int frame)
 {
  if (itemCount == menuItems.length)
  {
   return;
  }
  menuItems[itemCount].id = textId;
  menuItems[itemCount].label = Engine.getText(textId);
  menuItems[itemCount].frame = frame;
  menuItems[itemCount].x = slotX;
  menuItems[itemCount].y = slotY;
  itemCount++;
  slotX += stepX;
  slotY += stepY;
 }
 private void setTitle(int imageId, int x, int y)
 {
  titleImage = ResourceLoader.loadImage(imageId);
  if (x == -1)
  {
   titleX = Engine.screenWidth - titleImage.getWidth();
  }
  else
  {
   titleX = x - (titleImage.getWidth() >> 1);
  }
  if (y == -1)
  {
   titleY = Engine.screenHeight - titleImage.getHeight() - 20;
   return;
  }
  titleY = y - (titleImage.getHeight() >> 1) + (Engine.screenHeight - 208 >> 1);
 }
 private void setScene(int sceneId)
 {
  if ((!introShown) && (sceneId >= 5))
  {
   introShown = true;
   Engine.stopSound();
   Engine.playMusic(true);
  }
  // previousScene is recorded before the switch, so cases 4 and 6 can test where they came from.
  previousScene = currentScene;
  currentScene = sceneId;
  // Cancels any pending timed switch left over from the previous scene.
  transitionTime = -1L;
  titleImage = null;
  titleY = 0;
  titleX = 0;
  overlayImage = null;
  overlayColor = -1;
  upperItems = null;
  lowerItems = null;
  itemCount = 0;
  Hud.rightIcon = -1;
  Hud.leftIcon = -1;
  showHint = false;
  System.gc();
  switch (currentScene)
  {
  // Splash chain: scene 1 goes to 2, then 3, then 4 or 6, each after 2000 ms on a white fill.
  case 1:
   scheduleTransition(2000L, 2);
   setOverlay(ResourceLoader.loadImage(275), 16777215);
   break;
  case 2:
   scheduleTransition(2000L, 3);
   Image image = null;
   try
   {
    // If loading throws, image stays null and paint draws only the white fill.
    image = Image.createImage("/d.png");
   }
   catch (Exception ignored)
   {
   }
   setOverlay(image, 16777215);
   break;
  case 3:
   setOverlay(ResourceLoader.loadImage(274), 16777215);
   // When Engine.language is -1, the language scene 6 comes before the sound scene 4. Confirming
   // in scene 6 then leads to scene 4.
   if (Engine.language == -1)
   {
    scheduleTransition(2000L, 6);
   }
   else
   {
    scheduleTransition(2000L, 4);
   }
   break;
  case 4:
   setOverlay(backgroundImage, -1);
   createUpperItems(spriteSheet, frameIndices, 0, 4);
   createLowerItems(spriteSheet, frameIndices, 4, 3);
   setTitle(287, -1, -1);
   // The initial highlight reflects the current sound setting: slot 0 when on, slot 1 when off.
   selectSlot(Engine.soundOn ? 0 : 1, 116, 106, 0, 16);
   addSlot(69, 0);
   addSlot(20, 1);
   Hud.leftIcon = 0;
   // The right icon appears only when this scene was reached from scene 9, the only case where
   // update lets 0x40 go back.
   if (previousScene == 9) {
    Hud.rightIcon = 1;
   }
   break;
  case 6:
   setOverlay(backgroundImage, -1);
   createUpperItems(spriteSheet, frameIndices, 3, 1);
   createLowerItems(spriteSheet, frameIndices, 4, 1);
   setTitle(291, -1, -1);
   Hud.leftIcon = 0;
   if (previousScene == 9) {
    Hud.rightIcon = 1;
   }
   // The cursor starts on the current language, or on entry 0 when none is set.
   cursor = Engine.language;
   if (cursor == -1) {
    cursor = 0;
   }
   gaugeSprite = new AnimatedSprite(295, 204);
   break;
  case 7:
   setOverlay(backgroundImage, -1);
   createUpperItems(spriteSheet, frameIndices, 7, 6);
   createLowerItems(spriteSheet, frameIndices, 4, 2);
   setTitle(288, -1, -1);
   // Each row sits 2 px right of and 16 px below the previous one.
   selectSlot(0, 86, 92, 2, 16);
   addSlot(26, 0);
   addSlot(12, 0);
   addSlot(24, 0);
   addSlot(13, 0);
   addSlot(35, 0);
   addSlot(29, 1);
   Hud.leftIcon = 0;
   break;
  case 8:
   setOverlay(backgroundImage, -1);
   createUpperItems(spriteSheet, frameIndices, 7, 6);
   createLowerItems(spriteSheet, frameIndices, 4, 2);
   setTitle(288, -1, -1);
   selectSlot(0, 86, 92, 2, 16);
   addSlot(5, 0);
   addSlot(0, 0);
   Hud.leftIcon = 0;
   Hud.rightIcon = 1;
   break;
  case 9:
   setOverlay(backgroundImage, -1);
   createUpperItems(spriteSheet, frameIndices, 7, 6);
   createLowerItems(spriteSheet, frameIndices, 4, 2);
   setTitle(288, -1, -1);
   selectSlot(0, 86, 92, 2, 16);
   addSlot(36, 0);
   addSlot(16, 0);
   addSlot(60, 0);
   addSlot(4, 0);
   addSlot(32, 0);
   Hud.leftIcon = 0;
   Hud.rightIcon = 1;
   break;
  case 10:
   // entryCount restarts at 0, so the tally rows reappear one at a time.
   setTitle(293, -1, -1);
   Hud.leftIcon = 0;
   showHint = true;
   entryCount = 0;
   lastTick = Engine.currentTime();
   break;
  case 11:
   setTitle(293, -1, -1);
   textLines = Engine.wrapText(Engine.getText(14), 174);
   scrollOffset = 0;
   // The window starts at the top and shows up to 10 lines. Shorter texts show all their lines.
   visibleEnd = Math.min(10, textLines.length);
   Hud.leftIcon = 0;
   break;
  case 12:
   setTitle(293, -1, -1);
   // The version line comes from the MIDlet-Version application property, followed by a blank line
   // before the text.
   textLines = Engine.wrapText("v" + Engine.midlet.getAppProperty("MIDlet-Version") + "\n\n" + Engine.getText(1), 174);
   scrollOffset = 0;
   visibleEnd = Math.min(10, textLines.length);
   Hud.leftIcon = 0;
   break;
  // Scenes 13, 18 and 19 share one centered prompt layout; only the body text differs.
  case 13:
  case 18:
  case 19:
   setOverlay(backgroundImage, -1);
   createUpperItems(spriteSheet, frameIndices, 3, 1);
   setTitle(294, Engine.screenWidth + 16 >> 1, (Engine.screenHeight - 20 >> 1) + 0);
   showHint = true;
   String text;
   if (currentScene == 18) {
    text = Engine.getText(9);
   } else if (currentScene == 13) {
    text = Engine.getText(30);
   } else {
    text = Engine.getText(73);
   }
   textLines = Engine.wrapText(text, 116);
   Hud.leftIcon = 0;
   Hud.rightIcon = 4;
   break;
  case 15:
   setOverlay(backgroundImage, -1);
   createUpperItems(spriteSheet, frameIndices, 20, 6);
   createLowerItems(spriteSheet, frameIndices, 26, 2);
   // On screens 100 px tall or less there is no title, and paint fills a plain color and uses the
   // small-screen frames.
   if (Engine.screenHeight > 100) {
    setTitle(289, -1, -1);
   }
   Hud.rightIcon = 1;
   break;
  case 16:
   setOverlay(backgroundImage, -1);
   createUpperItems(spriteSheet, frameIndices, 32, 2);
   createLowerItems(spriteSheet, frameIndices, 34, 2);
   setTitle(294, Engine.screenWidth + 16 >> 1, (Engine.screenHeight - 20 >> 1) - 12);
   Hud.leftIcon = 0;
   Hud.rightIcon = 1;
   // Both start from the current track, so cancelling can restore it.
   levelChoice = (savedChoice = Hud.trackIndex);
   showHint = true;
   break;
  case 17:
   setOverlay(backgroundImage, -1);
   createUpperItems(spriteSheet, frameIndices, 28, 2);
   createLowerItems(spriteSheet, frameIndices, 30, 2);
   setTitle(292, Engine.screenWidth + 16 >> 1, (Engine.screenHeight - 20 >> 1) + 2);
   Hud.rightIcon = 1;
   // Both start from the current background, so cancelling can restore it.
   savedChoiceIndex = (choiceIndex = Hud.backgroundIndex);
   showHint = true;
  case 14:
  }
  System.gc();
 }
 // Levels 0-59 are the numbered ones, from 60 on the lettered bonus levels.
 private static boolean isLocked(int index)
 {
  boolean locked = false;
  if (index >= 60)
  {
   if (index - 60 >= LevelScreen.bestRating) {
    locked = true;
   }
  }
  else if (index >= LevelScreen.unlockedLevels) {
   locked = true;
  }
  return locked;
 }
 public final void update()
 {
  if (itemCount > 0)
  {
   previousIndex = selectedIndex;
   // keysPressed is compared with ==, so slots move only when that value alone is pressed. Both
   // directions wrap: with 6 slots, 5 + 1 becomes 0 and 0 - 1 becomes 5.
   if (Engine.keysPressed == 8)
   {
    selectedIndex += 1;
    if (selectedIndex == itemCount) {
     selectedIndex = 0;
    }
   }
   else if (Engine.keysPressed == 4)
   {
    selectedIndex -= 1;
    if (selectedIndex == -1) {
     selectedIndex = (itemCount - 1);
    }
   }
   // Flags change only when the index actually moved, leaving exactly one slot marked.
   if (previousIndex != selectedIndex)
   {
    menuItems[previousIndex].selected = false;
    menuItems[selectedIndex].selected = true;
   }
  }
  int i;
  if (upperItems != null) {
   i = 0;
   for (; i < upperItems.length; i++) {
    upperItems[i].update();
   }
  }
  if ((showHint) && (Hud.messagePanel != null)) {
   Hud.messagePanel.update();
  }
  if (transitionTime != -1L)
  {
   if (Engine.currentTime() >= transitionTime) {
    setScene(transitionTarget);
   }
   return;
  }
  switch (currentScene)
  {
  case 4: 
   lowerItems[0].update();
   if ((Engine.keysPressed == 64) && (previousScene == 9)) {
    setScene(9);
   }
   if ((Engine.keysPressed & 0x30) != 0)
   {
    if (selectedIndex == 0)
    {
     if (Engine.soundOn != true) {
      introShown = false;
     }
     Engine.setSound(true);
    }
    else
    {
     Engine.setSound(false);
    }
    Engine.saveRecord(1);
    if (previousScene == 9) {
     setScene(9);
    } else {
     setScene(7);
    }
   }
   break;
  case 6: 
   lowerItems[0].update();
   if ((Engine.keysPressed == 64) && (previousScene == 9))
   {
    setScene(9);
    return;
   }
   if ((Engine.keysPressed & 0x4) != 0)
   {
    cursor -= 1;
    if (cursor < 0) {
     cursor = 4;
    }
   }
   else if ((Engine.keysPressed & 0x8) != 0)
   {
    cursor += 1;
    if (cursor > 4) {
     cursor = 0;
    }
   }
   else if ((Engine.keysPressed & 0x30) != 0)
   {
    Engine.language = cursor;
    Engine.setLanguage(cursor);
    Engine.saveRecord(1);
    if (previousScene == 9) {
     setScene(9);
    } else {
     setScene(4);
    }
   }
   break;
  case 7: 
   lowerItems[0].update();
   if ((Engine.keysPressed & 0x30) != 0)
   {
    switch (selectedIndex)
    {
    case 2: 
     setScene(9);
     break;
    case 1: 
     setScene(15);
     break;
    case 0: 
     // Index 60 and above is a lettered level. In that case the main menu's first entry opens the
     // score tally instead of starting play.
     if (LevelScreen.currentLevel >= 60) {
      setScene(10);
     }
     else
     {
      Engine.stopSound();
      LevelScreen.gameMode = 0;
      LevelScreen.levelIndex = LevelScreen.currentLevel;
      Engine.screen = 2;
     }
     break;
    case 3: 
     setScene(8);
     break;
    case 4: 
     setScene(10);
     break;
    case 5: 
     setScene(13);
    }
   }
   break;
  case 8: 
   lowerItems[0].update();
   if ((Engine.keysPressed & 0x40) != 0) {
    setScene(7);
   }
   if ((Engine.keysPressed & 0x30) != 0) {
    // This menu dispatches on the slot's text id, not its position, so reordering addSlot calls
    // keeps each action.
    switch (menuItems[selectedIndex].id)
    {
    case 0: 
     setScene(12);
     break;
    case 5: 
     setScene(11);
     break;
    case 15:
     setScene(14);
    }
   }
   break;
  case 9: 
   lowerItems[0].update();
   if ((Engine.keysPressed & 0x40) != 0) {
    setScene(7);
   }
   if ((Engine.keysPressed & 0x30) != 0) {
    switch (menuItems[selectedIndex].id)
    {
    case 16: 
     setScene(6);
     break;
    case 4: 
     setScene(17);
     break;
    case 36: 
     setScene(4);
     break;
    case 60: 
     setScene(16);
     break;
    case 32: 
     setScene(18);
     break;
    case 35: 
     setScene(10);
    }
   }
   break;
  case 10: 
   if ((Engine.keysPressed & 0x30) != 0) {
    setScene(7);
   }
   // Reveals one more tally row every 500 ms, up to LevelScreen.scoreCounts.length.
   if (Engine.currentTime() >= lastTick + 500L)
   {
    if (entryCount < LevelScreen.scoreCounts.length) {
     entryCount += 1;
    }
    lastTick = Engine.currentTime();
   }
   break;
  case 11: 
  case 12: 
   if ((Engine.keysPressed & 0x30) != 0)
   {
    setScene(8);
   }
   else if ((Engine.keysPressed & 0x8) != 0)
   {
    // Scrolling slides the 10-line window one line at a time. For example, 14 lines allow 4 steps
    // down, ending at offset 4 and end 14. The visibleEnd > 10 test stops at the top and blocks
    // scrolling when all lines fit.
    if (visibleEnd < textLines.length)
    {
     scrollOffset += 1;
     visibleEnd += 1;
    }
   }
   else if (((Engine.keysPressed & 0x4) != 0) && (visibleEnd > 10))
   {
    scrollOffset -= 1;
    visibleEnd -= 1;
   }
   break;
  case 13: 
   if ((Engine.keysPressed & 0x40) != 0) {
    setScene(7);
   }
   if ((Engine.keysPressed & 0x30) != 0) {
    Engine.screen = 4;
   }
   break;
  case 15: 
   // The grid is 5 cells wide, so steps of 1 move within a row and steps of 5 move a whole row.
   if ((Engine.keysPressed & 0x1) != 0) {
    letterIndex -= 1;
   } else if ((Engine.keysPressed & 0x2) != 0) {
    letterIndex += 1;
   } else if ((Engine.keysPressed & 0x4) != 0) {
    letterIndex -= 5;
   } else if ((Engine.keysPressed & 0x8) != 0) {
    letterIndex += 5;
   }
   // Crossing a page edge carries into the next page. For example, page 1 index 2 minus 5 gives
   // -3, which becomes page 0 index 17. The first and last cells clamp instead.
   if (letterIndex < 0)
   {
    if (letterPage == 0)
    {
     letterIndex = 0;
    }
    else
    {
     letterPage -= 1;
     letterIndex = (20 + letterIndex);
    }
   }
   else if (letterIndex >= 20)
   {
    if (letterPage == 3)
    {
     letterIndex = 19;
    }
    else
    {
     letterPage += 1;
     letterIndex -= 20;
    }
   }
   // leftIcon doubles as the flag checked below: -1 means the highlighted level cannot be started.
   if (isLocked(letterIndex + letterPage * 20)) {
    Hud.leftIcon = -1;
   } else {
    Hud.leftIcon = 0;
   }
   if ((Engine.keysPressed & 0x40) != 0) {
    setScene(7);
   } else if ((Hud.leftIcon != -1) && ((Engine.keysPressed & 0x30) != 0)) {
    Engine.stopSound();
    LevelScreen.gameMode = 1;
    // For example, page 3 index 4 starts level 64, the fifth lettered level.
    LevelScreen.levelIndex = (letterPage * 20 + letterIndex);
    Engine.screen = 2;
   }
   break;
  case 16: 
   // The two arrow sprites show frame 1 while their bit is held.
   lowerItems[0].setFrame((Engine.keysHeld & 0x1) != 0 ? 1 : 0);
   lowerItems[1].setFrame((Engine.keysHeld & 0x2) != 0 ? 1 : 0);
   if (levelChoice >= LevelScreen.unlockedTracks) {
    Hud.leftIcon = -1;
   } else {
    Hud.leftIcon = 0;
   }
   // i is reused here as a flag meaning the previewed track changed and must be applied.
   i = 0;
   if ((Engine.keysPressed & 0x40) != 0)
   {
    setScene(9);
    // Backing out restores the saved track. The flag then reapplies it even though the scene is
    // already switching.
    if (levelChoice != savedChoice)
    {
     levelChoice = savedChoice;
     i = 1;
    }
   }
   else if ((Engine.keysPressed & 0x30) != 0)
   {
    if (Hud.leftIcon != -1)
    {
     setScene(9);
     Hud.trackIndex = levelChoice;
     Engine.saveRecord(1);
    }
   }
   else if ((Engine.keysPressed & 0x2) != 0)
   {
    // Browsing wraps over all tracks, including locked ones. Locked tracks can be previewed but
    // not confirmed.
    levelChoice += 1;
    if (levelChoice == Hud.tracks.length) {
     levelChoice = 0;
    }
    i = 1;
   }
   else if ((Engine.keysPressed & 0x1) != 0)
   {
    levelChoice -= 1;
    if (levelChoice < 0) {
     levelChoice = Hud.tracks.length - 1;
    }
    i = 1;
   }
   if (i != 0)
   {
    // Previewing applies the track and restarts the music immediately.
    Hud.setTrack(levelChoice);
    Engine.playMusic(true);
   }
   break;
  case 17: 
   lowerItems[0].setFrame((Engine.keysHeld & 0x1) != 0 ? 1 : 0);
   lowerItems[1].setFrame((Engine.keysHeld & 0x2) != 0 ? 1 : 0);
   if (choiceIndex >= LevelScreen.unlockedBackgrounds) {
    Hud.leftIcon = -1;
   } else {
    Hud.leftIcon = 0;
   }
   i = 0;
   if ((Engine.keysPressed & 0x40) != 0)
   {
    setScene(9);
    // Backing out restores the saved background. The flag then reapplies it and reloads the
    // overlay.
    if (choiceIndex != savedChoiceIndex)
    {
     choiceIndex = savedChoiceIndex;
     i = 1;
    }
   }
   else if ((Engine.keysPressed & 0x30) != 0)
   {
    if (Hud.leftIcon != -1)
    {
     setScene(9);
     Hud.backgroundIndex = choiceIndex;
     Engine.saveRecord(1);
    }
   }
   else if ((Engine.keysPressed & 0x2) != 0)
   {
    choiceIndex += 1;
    if (choiceIndex == Hud.backgrounds.length) {
     choiceIndex = 0;
    }
    i = 1;
   }
   else if ((Engine.keysPressed & 0x1) != 0)
   {
    choiceIndex -= 1;
    if (choiceIndex < 0) {
     choiceIndex = Hud.backgrounds.length - 1;
    }
    i = 1;
   }
   if (i != 0)
   {
    Hud.setBackground(choiceIndex);
    // The overlay must be refreshed from Hud, because backgroundImage was fetched before the
    // change.
    backgroundImage = Hud.getBackground();
    setOverlay(backgroundImage, -1);
   }
   break;
  case 18: 
   if ((Engine.keysPressed & 0x40) != 0) {
    setScene(9);
   }
   if ((Engine.keysPressed & 0x30) != 0)
   {
    // Confirming clears the scores and calls Engine.saveRecord(2) before returning to scene 9.
    LevelScreen.resetScores();
    Engine.saveRecord(2);
    setScene(9);
   }
  case 19:
  }
 }
 public final void paint(Graphics graphics)
 {
  int i;
  graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
  if (overlayColor != -1)
  {
   graphics.setColor(overlayColor);
   graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
  }
  if (overlayImage != null) {
   if (overlayColor != -1)
   {
    graphics.drawImage(overlayImage, Engine.screenWidth >> 1, Engine.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
   }
   else
   {
    i = 0;
    // Tiles downward from the top. For example, a 64-pixel image on a 208-pixel screen is drawn at
    // y 0, 64, 128 and 192.
    for (; i < Engine.screenHeight; i += overlayImage.getHeight()) {
     graphics.drawImage(overlayImage, Engine.screenWidth >> 1, i, Graphics.HCENTER | Graphics.TOP);
    }
   }
  }
  if (titleImage != null) {
   graphics.drawImage(titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
  }
  if (upperItems != null)
  {
   i = 0;
   for (; i < upperItems.length; i++) {
    // The offset keeps a 208-pixel layout anchored to the bottom of taller screens.
    upperItems[i].draw(graphics, 0, Engine.screenHeight - 208);
   }
  }
  if (lowerItems != null)
  {
   if (itemCount > 0)
   {
    i = 0;
    for (; i < itemCount; i++)
    {
     int itemX = menuItems[i].x;
     int itemY = menuItems[i].y;
     int frame = menuItems[i].frame;
     if (menuItems[i].selected) {
      // The selected look of a slot frame is the frame two further on.
      frame += 2;
     }
     lowerItems[1].setFrame(frame);
     lowerItems[1].draw(graphics, itemX, itemY);
     if (i == selectedIndex)
     {
      // The sound scene draws no highlight band, only the cursor sprite.
      if (currentScene != 4)
      {
       graphics.setColor(255, 235, 163);
       graphics.fillRect(itemX - 2, itemY - 12 + 2, Engine.screenWidth - itemX + 2, 12);
      }
      lowerItems[0].draw(graphics, 0, itemY);
     }
     Engine.drawText(graphics, menuItems[i].label, itemX, itemY);
    }
   }
   switch (currentScene)
   {
   case 6: 
    gaugeSprite.selectImage(0);
    int gaugeWidth = gaugeSprite.width;
    int gaugeHeight = gaugeSprite.height;
    // The gauge is centered in the right-aligned title's width. Its top is two rows of gaugeHeight
    // + 5 above the title's vertical middle, measured up from the bar.
    int gaugeX = Engine.screenWidth - (titleImage.getWidth() + gaugeWidth >> 1);
    int gaugeY = Engine.screenHeight - Hud.barHeight - (titleImage.getHeight() >> 1) - (gaugeHeight + 5 << 1);
    i = 0;
    for (; i < 5; i++)
    {
     gaugeSprite.selectImage(i);
     gaugeSprite.drawSelected(graphics, gaugeX, gaugeY);
     if (cursor == i) {
      lowerItems[0].draw(graphics, 0, gaugeY + 10);
     }
     gaugeY += gaugeHeight + 5;
    }
    break;
   case 4: 
    // lowerItems[2] shows frame 0 while the first option is selected, otherwise frame 1.
    if (menuItems[0].selected) {
     lowerItems[2].setFrame(0);
    } else {
     lowerItems[2].setFrame(1);
    }
    lowerItems[2].draw(graphics, 0, Engine.screenHeight - 208);
    break;
   case 15: 
    if (Engine.screenHeight > 100) {
     lowerItems[0].setFrame(2);
    } else {
     graphics.setColor(245, 180, 100);
     graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
     lowerItems[0].setFrame(6);
    }
    int letterWidth = lowerItems[0].width;
    int letterHeight = lowerItems[0].height;
    int letterX = titleX + 17;
    int letterY = titleY + 30;
    // Each page shows 20 cells in rows of 5. letter is the level minus 60, so negative values are
    // numbered levels. The frame starts at 2, adds 4 on small screens, 2 for lettered levels and 1
    // for the highlighted cell. A highlighted lettered cell on a small screen is therefore 2 + 4 +
    // 2 + 1 = 9.
    i = letterPage * 20;
    int j = 0;
    do
    {
     int letter = i + j - 60;
     int frame = 2;
     if (Engine.screenHeight <= 100) {
      frame += 4;
     }
     if (letter >= 0) {
      frame += 2;
     }
     if (j == letterIndex) {
      frame++;
     }
     lowerItems[0].setFrame(frame);
     lowerItems[0].draw(graphics, letterX, letterY);
     String label;
     if (letter >= 0) {
      // Lettered cells show a capital letter starting at A; numbered cells show their 1-based
      // level number.
      label = "" + (char)(65 + letter);
     } else {
      label = Engine.numberToString(i + j + 1);
     }
     Engine.drawText(graphics, label, letterX + (letterWidth - Engine.textWidth(label) >> 1), letterY + 2 + Engine.textOffsetY);
     boolean marked = false;
     // A second frame is drawn over the cell: frame 0 when locked, frame 1 when the level is
     // numbered or its bit in bonusCompleted is set.
     if (isLocked(i + j))
     {
      marked = true;
      frame = 0;
     }
     else if ((letter < 0) || ((LevelScreen.bonusCompleted & 1 << letter) != 0))
     {
      marked = true;
      frame = 1;
     }
     if (marked)
     {
      if (Engine.screenHeight <= 100) {
       frame += 4;
      }
      lowerItems[0].setFrame(frame);
      lowerItems[0].draw(graphics, letterX, letterY);
     }
     j++;
     // After every fifth cell, drawing returns to the left edge and moves down one row.
     if (j % 5 == 0)
     {
      letterX = titleX + 17;
      letterY += letterHeight + 2;
     }
     else
     {
      letterX += letterWidth + 3;
     }
    } while (j < 20);
    lowerItems[1].setFrame(0);
    // The page marker moves down 25 px per page.
    lowerItems[1].draw(graphics, titleX + 143, titleY + 34 + letterPage * 25);
    break;
   case 16: 
    int x = titleX;
    int y = titleY;
    graphics.setColor(255, 235, 163);
    graphics.fillRect(x, y + 64 - 12 + 2, titleImage.getWidth(), 12);
    lowerItems[0].draw(graphics, 0, Engine.screenHeight - 208);
    lowerItems[1].draw(graphics, 0, Engine.screenHeight - 208);
    String label = Engine.getText(60);
    Engine.drawText(graphics, label, x + 71 - (Engine.textWidth(label) >> 1), y + 28);
    label = Engine.getText(59);
    String labelNum = Engine.numberToString(levelChoice + 1);
    // A locked track shows text 17 instead of its number. The counter below still shows the
    // position, for example "3/8".
    if (levelChoice >= LevelScreen.unlockedTracks) {
     label = Engine.getText(17);
    } else {
     label = label + " #" + labelNum;
    }
    Engine.drawText(graphics, label, x + 71 - (Engine.textWidth(label) >> 1), y + 64);
    label = Engine.numberToString(Hud.tracks.length);
    label = labelNum + "/" + label;
    Engine.drawText(graphics, label, x + 118 - (Engine.textWidth(label) >> 1), y + 106);
    break;
   case 17: 
    x = titleX;
    y = titleY;
    graphics.setColor(255, 235, 163);
    graphics.fillRect(x, y + 44 - 12 + 2, titleImage.getWidth(), 12);
    lowerItems[0].draw(graphics, 0, Engine.screenHeight - 208);
    lowerItems[1].draw(graphics, 0, Engine.screenHeight - 208);
    label = Engine.getText(4);
    Engine.drawText(graphics, label, x + 72 - (Engine.textWidth(label) >> 1), y + 22);
    labelNum = Engine.numberToString(choiceIndex + 1);
    if (choiceIndex >= LevelScreen.unlockedBackgrounds) {
     label = Engine.getText(17);
    } else {
     label = Engine.getText(3) + " #" + labelNum;
    }
    Engine.drawText(graphics, label, x + 72 - (Engine.textWidth(label) >> 1), y + 44);
    label = Engine.numberToString(Hud.backgrounds.length);
    label = labelNum + "/" + label;
    Engine.drawText(graphics, label, x + 116 - (Engine.textWidth(label) >> 1), y + 82);
   }
  } else {
   switch (currentScene)
   {
   case 10: 
    int x = titleX;
    int y = titleY;
    String label = Engine.getText(10);
    Engine.drawText(graphics, label, x + 102 - (Engine.textWidth(label) >> 1), y + 32);
    // Tally rows are spaced 26 px apart, with the count drawn to the right of each icon.
    x += 88;
    y += 42;
    i = 0;
    while (true)
    {
     if (i >= entryCount) {
      break;
     }
     entrySprite.selectImage(i);
     entrySprite.drawSelected(graphics, x, y);
     int value = LevelScreen.scoreCounts[i];
     String labelNum = Engine.numberToString(value);
     Engine.drawText(graphics, "X " + labelNum, x + 26, y + 15);
     y += 26;
     i++;
    }
    break;
   case 11: 
   case 12: 
    x = titleX;
    y = titleY;
    if (currentScene == 11) {
     label = Engine.getText(5);
    } else {
     label = Engine.getText(0);
    }
    Engine.drawText(graphics, label, x + 102 - (Engine.textWidth(label) >> 1), y + 32);
    x += 16;
    y += 54;
    // Draws only the lines from scrollOffset up to visibleEnd.
    for (i = scrollOffset; i < visibleEnd; i++)
    {
     Engine.drawText(graphics, textLines[i], x, y);
     y += Engine.lineHeight;
    }
    x = titleX + 104;
    y = titleY + 184;
    // Arrows appear only when lines remain hidden below or above the window.
    if (visibleEnd < textLines.length)
    {
     Hud.arrowSprite.selectImage(2);
     int dw = Hud.arrowSprite.width >> 1;
     Hud.arrowSprite.drawSelected(graphics, x - dw - 6, y - Hud.arrowSprite.height + 0);
    }
    if (scrollOffset > 0)
    {
     Hud.arrowSprite.selectImage(3);
     int dw = Hud.arrowSprite.width >> 1;
     Hud.arrowSprite.drawSelected(graphics, x - dw + 6, y - Hud.arrowSprite.height - 0);
    }
    break;
   case 13:
   case 18:
   case 19:
    x = titleX;
    y = titleY;
    label = Engine.getText(66);
    Engine.drawText(graphics, label, x + 72 - (Engine.textWidth(label) >> 1), y + 27);
    x += 72;
    y += 46;
    i = 0;
    while (true)
    {
     if (i >= textLines.length) {
      break;
     }
     // Each prompt line is centered on x.
     Engine.drawText(graphics, textLines[i], x - (Engine.textWidth(textLines[i]) >> 1), y);
     y += Engine.lineHeight;
     i++;
    }
    break;
   }
  }
  // The splash scenes 1 to 3 are drawn without the HUD bar.
  if ((currentScene > 3) && (currentScene != 5))
  {
   if ((showHint) && (Hud.messagePanel != null)) {
    Hud.messagePanel.draw(graphics, 8, Engine.screenHeight - Hud.barHeight);
   }
   Hud.drawBar(graphics, true);
  }
 }
}
