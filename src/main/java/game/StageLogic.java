/*
 * Runs the in-game tutorial tips and the item pickup messages. At most one tip is active, held in
 * currentTip. startTip activates a tip only the first time, recording it in tipsShown, while a
 * negative value clears the active tip. updateAndDraw runs each frame with a map position. It
 * draws any requested edge arrows, auto-starts tips from the ammo, throw and attack counters when
 * none is active, checks the active tip's end condition against the last key, the scene state or
 * the player's action, counts tipTimer, and draws the tip. reset clears the counters and the
 * active tip but keeps tipsShown.
 */
package game;

import app.ui.tiles.GameMap;
import app.script.InputHandler;
import app.resource.Resource;
import app.text.GameCanvas;
import app.text.MenuDialog;
import app.text.TextPanel;

public final class StageLogic {
   /**
    * Any negative value means no tip is active; otherwise it indexes tipsShown, so it stays below
    * 15.
    */
   private static int currentTip = -1;
   /**
    * Tips 8 and 9 have two phases: 0 asks to switch character, 1 asks to use the tool.
    */
   private static int tipPhase = 0;
   /**
    * Counts updates since the tip or its phase started; most tips end once it passes 55 or 60.
    */
   private static int tipTimer = 0;
   /**
    * Allocated when tip 0 starts, with one flag per key that tip asks for, indexed as in its key
    * checks.
    */
   private static boolean[] keysPressed = null;
   /**
    * A value of 1 marks a tip as shown, and startTip never reactivates such a tip; reset leaves
    * this array alone.
    */
   public static int[] tipsShown = new int[15];
   public static int dumplingsReceived = 0;
   public static int eventCount = 0;
   public static boolean stoneUnseen = false;
   /**
    * Read only while no tip is active: three or more throws start tip 2, and three or more attacks
    * start tip 4.
    */
   public static int throwCount = 0;
   public static int attackCount = 0;
   public static boolean numberKeyTip = false;
   /**
    * Callers set the arrow flags per frame, because updateAndDraw draws the arrows and then clears
    * both flags.
    */
   public static boolean showRightArrow = false;
   public static boolean showLeftArrow = false;

   /**
    * Shows the pickup message for items 1 to 9; other values show nothing. Only item 4 also
    * changes state, setting dumplingsReceived.
    */
   public static void showItemMessage(int item) {
      switch(item) {
      case 1:
         MenuDialog.showMessage("获得“小铜锣烧”，回复了部分生命值！", -1);
         return;
      case 2:
         MenuDialog.showMessage("获得“大铜锣烧”，大家的最大生命值提高了！", -1);
         return;
      case 3:
         MenuDialog.showMessage("大雄的体力槽提高了！", -1);
         return;
      case 4:
         MenuDialog.showMessage("哆啦A梦 获得 “桃太郎牌驯服丸子*5”！", -1);
         dumplingsReceived = 1;
         return;
      case 5:
         MenuDialog.showMessage("获得 1个“神秘石板”！可在菜单的石板界面查看。", -1);
         return;
      case 6:
         MenuDialog.showMessage("获得 “空中靴子”！哆啦A梦 可以进行2段跳了！", -1);
         return;
      case 7:
         MenuDialog.showMessage("获得了“操虫杆”，可以在草原地带乘坐蜻蜓了！", -1);
         return;
      case 8:
         MenuDialog.showMessage("获得了大雄专用的“土中钓鱼竿”！", -1);
         return;
      case 9:
         MenuDialog.showMessage("获得了大雄专用的“魔术手”！", -1);
      default:
      }
   }

   public static void reset() {
      throwCount = 0;
      attackCount = 0;
      currentTip = -1;
      tipPhase = 0;
      tipTimer = 0;
      ScriptRunner.areaTriggered = false;
   }

   /**
    * A tip already marked in tipsShown is ignored, leaving the current tip, phase and timer
    * untouched.
    */
   public static void startTip(int tip) {
      if (tip < 0) {
         currentTip = tip;
      } else if (tipsShown[tip] != 1) {
         currentTip = tip;
         tipPhase = 0;
         tipTimer = 0;
         // Only tip 0 tracks keys, so it gets a fresh key array each time it starts.
         if (tip == 0) {
            keysPressed = new boolean[5];
         }

         tipsShown[tip] = 1;
      }
   }

   /**
    * The switch reads currentTip after startTip, so if tip was already shown it acts on whichever
    * tip is still active. For tips 8 and 9, when the player's action is not 1 the scene goes to
    * state 19 and phase 0 remains; otherwise state 1 is requested and phase 1 begins at once.
    */
   public static void triggerTip(int tip, GameScene scene) {
      startTip(tip);
      switch(currentTip) {
      case 8:
      case 9:
         if (scene.player.getAction() != 1) {
            scene.requestState(19);
            return;
         }

         scene.requestState(1);
         tipPhase = 1;
         break;
      case 10:
         numberKeyTip = true;
         return;
      default:
         break;
      }
   }

   public static void updateAndDraw(int x, int y, GameScene scene) {
      // While InputHandler is running only tip 10 is drawn, at the raw x and y. The method then
      // returns before arrows, timers and other tips are handled.
      if (InputHandler.isRunning()) {
         switch(currentTip) {
         case 10:
            Resource prompt = ResourceCache.get(10);
            prompt.getImage(20);
            // If the prompt image is missing, text is drawn in its place, 9 pixels higher.
            if (prompt.currentImage != null) {
               prompt.drawFrame(x + 18, y, 6);
            } else {
               TextPanel.drawShadowedText("按下数字键", 16759282, 7930113, x + 18, y - 9, 20);
            }
         default:
            return;
         }
      }

      if (showRightArrow) {
         drawArrows(236, 160, true);
      }

      if (showLeftArrow) {
         drawArrows(4, 160, false);
      }

      showRightArrow = false;
      showLeftArrow = false;
      // Tips are checked in order; tip 1 starts on the first frame with ammo.
      if (currentTip < 0) {
         if (GameScene.ammo > 0 && tipsShown[1] != 1) {
            startTip(1);
         } else if (throwCount >= 3) {
            startTip(2);
         } else if (attackCount >= 3) {
            startTip(4);
         }
      } else {
         switch(currentTip) {
         case 0:
            // Each check accepts an alternative code or a digit key; '6' (54), '4' (52), '3', '2'
            // and '1' use codes 48 to 57.
            if (GameCanvas.previousKey == -4 || GameCanvas.previousKey == 54) {
               keysPressed[0] = true;
            }

            if (GameCanvas.previousKey == -3 || GameCanvas.previousKey == 52) {
               keysPressed[1] = true;
            }

            if (GameCanvas.previousKey == 51) {
               keysPressed[2] = true;
            }

            if (GameCanvas.previousKey == -1 || GameCanvas.previousKey == 50) {
               keysPressed[3] = true;
            }

            if (GameCanvas.previousKey == 49) {
               keysPressed[4] = true;
            }

            int allPressed = 1;

            for(int key = 0; key < keysPressed.length; ++key) {
               if (!keysPressed[key]) {
                  allPressed = 0;
                  break;
               }
            }

            // The tip ends when every key has been pressed or on timeout. For example, with no
            // keys pressed, tipTimer reaches 61 on the 62nd update and the tip ends.
            if (allPressed != 0 || tipTimer > 60) {
               startTip(-1);
            }
            break;
         case 1:
            // Tip 1 ends on '5' (53), code -5, or timeout.
            if (53 == GameCanvas.previousKey || GameCanvas.previousKey == -5 || tipTimer > 55) {
               startTip(-1);
            }
            break;
         case 2:
         case 4:
         case 6:
            if (tipTimer > 55) {
               startTip(-1);
            }
            break;
         case 3:
            // Tip 3 ends on '0' (48) or timeout.
            if (tipTimer > 55 || 48 == GameCanvas.previousKey) {
               startTip(-1);
            }
            break;
         case 7:
            // Tip 7 ends when the scene reaches state 3 or on timeout.
            if (tipTimer > 55 || scene.state == 3) {
               startTip(-1);
            }
            break;
         case 8:
            // Phase 0 waits for action 1, then requests scene state 1 and restarts the timer for
            // phase 1.
            if (tipPhase == 0) {
               if (scene.player.getAction() == 1) {
                  tipPhase = 1;
                  scene.requestState(1);
                  tipTimer = 0;
               }
               break;
            }

            // Tip 8 ends on action type 8, tip 9 on type 4, or after 60 updates of phase 1.
            if (tipTimer > 60 || scene.player.isActionType(8)) {
               startTip(-1);
            }
            break;
         case 9:
            if (tipPhase == 0) {
               if (scene.player.getAction() == 1) {
                  tipPhase = 1;
                  scene.requestState(1);
                  tipTimer = 0;
               }
               break;
            }

            if (tipTimer > 60 || scene.player.isActionType(4)) {
               startTip(-1);
            }
            break;
         default:
            break;
         }

         // The timer only advances while a tip is active.
         ++tipTimer;
      }

      switch(currentTip) {
      case 0:
         Resource keys = ResourceCache.get(10);

         // Keys 0 to 4 use images 9 to 13 from the "teach" set, placed around the position's
         // screen point and bobbing with MainCanvas.bobOffset.
         for(int key = 0; key < 5; ++key) {
            if (!keysPressed[key]) {
               keys.getImage(key + 9);
               if (key == 0) {
                  keys.drawFrame(GameMap.toScreenX(x) + 30 + MainCanvas.bobOffset(), GameMap.toScreenY(y) - 20, 6);
               }

               if (key == 1) {
                  keys.drawFrame(GameMap.toScreenX(x) - 30 - MainCanvas.bobOffset(), GameMap.toScreenY(y) - 20, 10);
               }

               if (key == 2) {
                  keys.drawFrame(GameMap.toScreenX(x) + 30 + MainCanvas.bobOffset(), GameMap.toScreenY(y) - 50 - MainCanvas.bobOffset(), 36);
               }

               if (key == 3) {
                  keys.drawFrame(GameMap.toScreenX(x), GameMap.toScreenY(y) - 50 - MainCanvas.bobOffset(), 33);
               }

               if (key == 4) {
                  keys.drawFrame(GameMap.toScreenX(x) - 30 - MainCanvas.bobOffset(), GameMap.toScreenY(y) - 50 - MainCanvas.bobOffset(), 40);
               }
            }
         }
         break;
      case 1:
         TextPanel.drawShadowedText("按5键扔出丸子", 16759282, 7930113, 120, 70, 17);
         TextPanel.drawShadowedText("攻击敌人", 16759282, 7930113, 120, 88, 17);
         break;
      case 2:
         // tickCount / 2 % 2 flashes the text, drawing it for two ticks and hiding it for the next
         // two.
         if (MainCanvas.tickCount / 2 % 2 == 0) {
            TextPanel.drawFontOutlinedText("丸子威力大，但数量有限！", 3349513, 16771775, 75, 64, 17);
         }
         break;
      case 3:
         TextPanel.drawShadowedText("按0键交换角色", 16759282, 7930113, 120, 70, 17);
         break;
      case 4:
         if (MainCanvas.tickCount / 2 % 2 == 0) {
            TextPanel.drawFontOutlinedText("大雄的攻击,会消耗体力！", 3349513, 16771775, 75, 64, 17);
         }
         break;
      case 5:
      default:
         break;
      case 6:
         TextPanel.drawShadowedText("多啦A梦二段跳", 16759282, 7930113, 120, 70, 17);
         TextPanel.drawShadowedText("空中按2键", 16759282, 7930113, 120, 88, 17);
         break;
      case 7:
         if (MainCanvas.tickCount / 2 % 2 == 0) {
            TextPanel.drawFontOutlinedText("右软键打开菜单", 16512451, 5715467, 230, 317, 40);
         }
         break;
      case 8:
      case 9:
         // The text switches to the tool hint once phase 1 begins: key 7 for tip 8, key 9 for tip
         // 9.
         TextPanel.drawShadowedText(tipPhase == 0 ? "0键交换大雄" : (currentTip == 8 ? "7键使用钓鱼杆" : "9键使用魔术手"), 16759282, 7930113, 120, 70, 17);
      }

   }

   // y is not used; the arrows are always drawn at height 160
   private static void drawArrows(int x, int y, boolean right) {
      // The phase tickCount / 2 % 2 alternates between 0 and 1 every two ticks. It nudges image 14
      // sideways and image 15 down, and image 0 only shows while it is 1. For x 236, image 14 sits
      // at x 236 or 237 and image 15 at 220.
      Resource arrows = ResourceCache.get(10);
      if (right) {
         arrows.getImage(14);
         arrows.drawFrame(x + MainCanvas.tickCount / 2 % 2, 160, 10);
         int arrowY = 160 + MainCanvas.tickCount / 2 % 2;
         arrows.getImage(15);
         arrows.drawFrame(x - 16, arrowY, 10);
         arrows.getImage(0);
         if (MainCanvas.tickCount / 2 % 2 == 1) {
            arrows.drawFrame(x - 16 - 4, arrowY - 16, 33);
         }
      } else {
         arrows.getImage(14);
         arrows.drawFrameClip(x + MainCanvas.tickCount / 2 % 2, 160, 6, 2);
         int arrowY = 160 + MainCanvas.tickCount / 2 % 2;
         arrows.getImage(15);
         arrows.drawFrame(x + 16, arrowY, 6);
         arrows.getImage(0);
         if (MainCanvas.tickCount / 2 % 2 == 1) {
            arrows.drawFrame(x + 16 + 4, arrowY - 16, 33);
         }
      }

   }
}
