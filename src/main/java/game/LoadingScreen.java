/*
 * Drives three screens chosen by MainCanvas.currentState: a diagonal black-cell wipe (state 2), a
 * sound on/off prompt (state 5), and a loading screen (state 6) that shows a logo animation or a
 * progress bar. enter, draw and exit are called around each state, and draw runs once per frame,
 * advancing its own counters. The progress bar drives the loading work. After the first advance,
 * even progress values start a ServiceTask thread with that value as the mode, and odd values wait
 * until onTaskFinished marks the task done. Task state lives in static fields touched through
 * synchronized methods, and reaching 100 moves the host to level 5.
 */
package game;

import mbox.client.ui.T9TextInput;
import app.game.creature.RoleSoundPlayer;
import app.resource.Resource;
import app.text.GameCanvas;
import app.text.ServiceTask;
import app.text.SoundManager;
import app.text.TextPanel;
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen {
   private static MainCanvas host;
   private static Resource loadingResource = null;
   /**
    * Counts draw calls in state 6; negative values give blank black frames before anything else is
    * drawn.
    */
   private int frame = 0;
   /**
    * In state 2 this is the wipe counter; in state 6 a value of 0 selects the logo animation and
    * any other value the progress bar.
    */
   private int step = 0;
   /**
    * Reset to 0 by each new instance; set to -100 once loading completes, after which
    * runPendingMode no longer enters modes.
    */
   private static int loadState = 0;
   private RoleSoundPlayer soundPlayer;
   // screen offsets: x in the low 16 bits, y in the high bits
   private int[] offsets;
   /**
    * Same packing as offsets, used for a part whose bit 8+part is set in the current frame mask.
    */
   private int[] altOffsets;
   // per three frames: bits 0-3 show a part, 4-7 pick its image set,
   // 8-11 pick the alternate offset, 12+ two bits per part into frameIndices
   private int[] frameMasks;
   /**
    * Packed like offsets: entry 0 places image 2, entries 1 and 2 images 3 and 4, and entries 3
    * and 4 the blinking images 5 and 6 (read as blink - 2).
    */
   private int[] logoOffsets;
   // four packed 4-bit frame numbers
   private int frameIndices;
   /**
    * Mode handed to host.enterMode by runPendingMode; set by startTask and cleared to -1 by
    * onTaskFinished.
    */
   private static int pendingMode = 0;
   private static boolean taskDone = true;
   private static ServiceTask task;
   /**
    * Progress percentage that doubles as the mode passed to each task; starts at -1 on entering
    * state 6 and grows by 5 per advance.
    */
   private static int progress = 0;

   public LoadingScreen(MainCanvas canvas) {
      this.offsets = new int[]{5898289, 2293861, 1835040, 4259920};
      this.altOffsets = new int[]{5374004, 2424927, 2293796, 4259913};
      this.frameMasks = new int[]{360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575};
      this.logoOffsets = new int[]{3801145, 3932220, 5111869, 2752585, 2490440};
      this.frameIndices = 12816;
      host = canvas;
      loadState = 0;
   }

   /**
    * Prepares the state just entered. State 5 plays sound 3 for the prompt. State 6 loads the
    * "load" image set; if that throws, loadingResource keeps its old value, which is null after
    * exit.
    */
   public final void enter() {
      switch(MainCanvas.currentState) {
      case 5:
         this.soundPlayer = new RoleSoundPlayer();
         this.soundPlayer.playSound(3);
         break;
      case 6:
         T9TextInput.logInfo("Change to loading.", (byte)1);
         this.frame = 0;
         this.step = 1;

         try {
            loadingResource = Resource.loadResource("load", 5);
         } catch (Exception e) {
            // the progress bar is drawn without these images
         }

         // Two blank frames come first; progress -1 makes the first advance skip starting a task,
         // because -1 % 2 is -1 in Java.
         this.frame = -2;
         progress = -1;
      }

   }

   /**
    * Draws one frame for the current state and advances that state's counters, so it must be
    * called once per frame.
    */
   public final void draw() {
      switch(MainCanvas.currentState) {
      case 2:
         GameCanvas.fillScreen(16777215);
         GameCanvas.graphics.setColor(0);
         int finished = 1;

         for(int col = 0; col < 9; ++col) {
            for(int row = 0; row < 11; ++row) {
               // Each 30x32 cell shrinks around its centre as step grows, starting from the
               // top-left. For example, cell (0,0) gets width 33 - step, clamped to 30, and
               // vanishes once step reaches 34.
               int width = col + row + 30 - this.step + 3;
               int height = col + row + 32 - this.step + 3;
               if (width >= 0 && height >= 0) {
                  if (width > 30) {
                     width = 30;
                  }

                  if (height > 32) {
                     height = 32;
                  }

                  GameCanvas.graphics.fillRect(col * 30 + (30 - width >> 1), (row << 5) + (32 - height >> 1), width, height);
                  finished = 0;
               }
            }
         }

         ++this.step;
         // The wipe ends on the first frame that draws no cell. The last cell (8,10) has width 51
         // - step, so this happens when step is 52.
         if (finished != 0) {
            host.setLevel(1);
         }
         return;
      case 5:
         GameCanvas.fillScreen(0);
         // Keys are read before drawing, and either answer leaves the prompt through setLevel(1):
         // key -7 (under the right-side "否" label) mutes, and -6, -5 or '5' (53) set volume 40.
         switch(GameCanvas.previousKey) {
         case -7:
            host.setLevel(1);
            SoundManager.setVolume(0, 0);
            break;
         case -6:
         case -5:
         case 53:
            host.setLevel(1);
            SoundManager.setVolume(40, 40);
            break;
         default:
            break;
         }

         GameCanvas.graphics.setColor(16777215);
         GameCanvas.graphics.drawString("开启声音？", 120, 160, 33);
         MainCanvas.drawRightText("否", 16777215);
         MainCanvas.drawLeftText("是", 16777215);
         break;
      case 6:
         GameCanvas.fillScreen(0);
         Graphics g = GameCanvas.graphics;
         if (this.frame < 0) {
            GameCanvas.fillScreen(0);
            ++this.frame;
            break;
         }

         if (this.step == 0) {
            GameCanvas.fillScreen(0);
            if (this.frame < 22) {
               for(int part = 0; part < 4; ++part) {
                  // frame / 3 picks a mask, so frames 0 to 21 use masks 0 to 7.
                  if ((this.frameMasks[this.frame / 3] >> part & 1) != 0) {
                     // The frame number is a nibble of frameIndices chosen by two mask bits. For
                     // mask 360449 (0x58001), part 0 is shown, image set 0 is used, and bits 12-13
                     // are 0, so nibble 0 of 0x3210 gives frame 0.
                     loadingResource.getImage(this.frameMasks[this.frame / 3] >> part + 4 & 1, (byte)(this.frameIndices >> ((this.frameMasks[this.frame / 3] >> 12 + (part << 1) & 3) << 2) & 15));
                     int offset = (this.frameMasks[this.frame / 3] >> part + 8 & 1) == 0 ? this.offsets[part] : this.altOffsets[part];
                     // Anchor 3 centres the image. offsets[0] = 5898289 unpacks to x 49 and y 90,
                     // so the image is centred at (107, 172).
                     g.drawImage(loadingResource.currentImage, 58 + (offset & '\uffff'), 82 + (offset >> 16) & '\uffff', 3);
                  }
               }
            } else {
               loadingResource.getImage(2);
               g.drawImage(loadingResource.currentImage, 58 + (this.logoOffsets[0] & '\uffff'), 82 + (this.logoOffsets[0] >> 16 & '\uffff'), 3);
               // The else branch only runs from frame 22 on, so this whites out the screen after
               // the logo is drawn, exactly once, as a flash.
               if (this.frame <= 22) {
                  GameCanvas.fillScreen(16777215);
               }

               if (this.frame > 22) {
                  // The blink image alternates every three frames. For example, frame 24 gives 24
                  // / 3 = 8, which is even, so image 5 is placed by logoOffsets[3].
                  int blink = this.frame / 3 % 2 == 0 ? 5 : 6;
                  loadingResource.getImage(blink);
                  g.drawImage(loadingResource.currentImage, 58 + (this.logoOffsets[blink - 2] & '\uffff'), 82 + (this.logoOffsets[blink - 2] >> 16 & '\uffff'), 3);
                  loadingResource.getImage(3);
                  g.drawImage(loadingResource.currentImage, 58 + (this.logoOffsets[1] & '\uffff'), 82 + (this.logoOffsets[1] >> 16 & '\uffff'), 3);
                  loadingResource.getImage(4);
                  g.drawImage(loadingResource.currentImage, 58 + (this.logoOffsets[2] & '\uffff'), 82 + (this.logoOffsets[2] >> 16 & '\uffff'), 3);
               }
            }

            ++this.frame;
            // After frame 36 the animation hands over to the progress bar by setting step to 1.
            if (this.frame > 36) {
               this.frame = 0;
               this.step = 1;
               break;
            }
         } else {
            GameCanvas.graphics.setColor(598825);
            GameCanvas.graphics.fillRect(70, 216, 100, 4);
            GameCanvas.graphics.setColor(281460);
            GameCanvas.graphics.drawRect(69, 215, 102, 6);
            GameCanvas.graphics.setColor(3066306);
            int shown;
            // The bar width is clamped to 1..100 pixels, so the starting value -1 still draws a
            // 1-pixel bar.
            if ((shown = progress) <= 0) {
               shown = 1;
            }

            if (shown > 100) {
               shown = 100;
            }

            GameCanvas.graphics.fillRect(70, 216, shown * 100 / 100, 5);
            GameCanvas.graphics.setColor(1278093);
            GameCanvas.graphics.fillRect(70, 219, shown * 100 / 100, 2);
            // The advance runs after drawing, so each frame shows the value from before its own
            // advance.
            advanceProgress();
         }
         return;
      default:
         break;
      }

   }

   /**
    * Releases the "load" images when leaving state 6; the null check covers a failed load. The
    * case falls into an empty default.
    */
   public final void exit() {
      switch(MainCanvas.previousState) {
      case 6:
         if (loadingResource != null) {
            loadingResource.reset();
            loadingResource = null;
            System.gc();
         }
      default:
      }
   }

   /**
    * Clamps the percentage to 0..100, then draws it centred horizontally with its bottom at (120,
    * 160) (anchor 33).
    */
   public static void drawLoadProgress(int percent) {
      if (percent < 0) {
         percent = 0;
      }

      if (percent > 100) {
         percent = 100;
      }

      TextPanel.drawShadowedText("加载中.." + percent + "%", 16759282, 7930113, 120, 160, 33);
   }

   public static void drawPaused() {
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, 0, 240, 320);
      GameCanvas.graphics.setColor(16777215);
      GameCanvas.graphics.drawString("游戏暂停中...", 120, 151, 17);
      MainCanvas.drawLeftText("继续游戏", 1048575);
   }

   /**
    * Records the mode before the thread starts and clears taskDone, so the next odd-progress
    * advance waits for onTaskFinished.
    */
   private static synchronized void startTask(int mode) {
      pendingMode = mode;
      taskDone = false;
      task = new ServiceTask();
      new Thread(task).start();
   }

   public static synchronized void onTaskFinished() {
      taskDone = true;
      pendingMode = -1;
      task = null;
   }

   /**
    * Does nothing once loadState has been set to -100. Exceptions from enterMode are printed and
    * not passed to the caller.
    */
   public static final synchronized void runPendingMode() {
      if (loadState >= -1) {
         try {
            host.enterMode(pendingMode);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * A worked trace: -1 is odd and taskDone is true, so progress becomes 4. At 4 a task starts and
    * progress becomes 9. At 9 the method returns until the task finishes, then progress becomes
    * 14. Tasks start at 4, 14, and so on up to 104, where progress is at least 100, so level 5 is
    * set and loadState becomes -100.
    */
   private static void advanceProgress() {
      try {
         if (progress % 2 == 0) {
            startTask(progress);
         } else if (!taskDone) {
            return;
         }
      } catch (Exception e) {
         T9TextInput.logError("loading err:", e.getMessage(), (byte)3);
      }

      if (progress >= 100) {
         host.setLevel(5);
         loadState = -100;
      }

      progress += 5;
   }
}
