/*
 * Runs one game scene as a numbered state machine covering play, the ring menu and its pages, map
 * loading, battles, item pick-ups, the stage-clear screen and the result screen. requestState only
 * queues a state. The next tick applies it, runs that state's setup, and then runs the per-state
 * update unless a script is ready to run. updateState reads keys for play and the menu pages.
 * render draws each state and also reads keys and moves between states. The static fields hold the
 * player's hearts, energy, ammo, score, skills and flags across maps, and resetGame restores them.
 */
package game;

import app.game.creature.BattleRole;
import app.game.creature.Creature;
import app.game.creature.Player2;
import app.game.creature.Role;
import app.game.physics.SpritePhysics;
import app.ui.tiles.GameMap;
import app.ui.tiles.MapBlock;
import app.script.InputHandler;
import app.render.ImageDrawer;
import app.resource.Resource;
import app.text.GameCanvas;
import app.text.MenuDialog;
import app.text.SoundManager;
import app.text.TextPanel;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
   /**
    * Current state number; only tick assigns it, copying the value queued by requestState.
    */
   public int state;
   /**
    * State that was active before the last switch, or -1 before any switch; tick uses it to clear
    * battle data after leaving state 12.
    */
   private int prevState = -1;
   /**
    * Pending state queued by requestState; -1 means no switch is waiting.
    */
   private int stateToRun = -1;
   /**
    * Slot in world.map.objects whose pick-up animation state 13 is showing; set together with
    * requestState(13).
    */
   private int hitIndex;
   /**
    * Type of the object at hitIndex, copied by render each frame while the slot is filled, so it
    * is still known after updateHits nulls the slot.
    */
   private int hitItemType = 0;
   public static MainCanvas engine;
   public static MainScreen menu;
   /**
    * While true, a state switch runs the per-state setup in tick; requestState sets it each time.
    */
   private boolean stateInitEnabled = true;
   /**
    * Frames spent in state 14; render enters the map's exit target once it passes 10.
    */
   private int flightEndTick = 0;
   /**
    * Phase of the stage-clear screen: 0 while the clear animation plays, 1 while waiting for key
    * 5.
    */
   private int stageClearFrame;
   /**
    * Frame counter passed to Role.drawStageClear; reset when the phase changes.
    */
   private int stageClearTick;
   /**
    * Map being loaded or played; enterMap sets it for any target other than 100.
    */
   public static int mapId = 0;
   /**
    * Progress of the state 10 loading sequence, starting at 0 and raised by 5 per tick; only steps
    * 30, 40, 50, 55 and 100 do work.
    */
   private static int loadStep;
   public static int stage;
   /**
    * 1 on maps 23 to 25, where updatePlayer moves the camera and the player 6 px right every
    * frame; 0 elsewhere.
    */
   private int autoScroll = 0;
   SpritePhysics world;
   Player2 player;
   /**
    * Set once the vine hint has been triggered on the current map; loading step 100 clears it.
    */
   private static boolean vineHintShown = false;
   /**
    * Frames left for the vine hint text; render counts it down.
    */
   private static int vineHintTimer = 0;
   /**
    * Last x where the player stood or walked on tile type 1; respawn returns a non-flying player
    * here.
    */
   private int savedX;
   private int savedY;
   /**
    * Item pulled out by fishing when no map object was in reach; updatePlayer animates it until
    * its move count reaches 10, then applies and clears it.
    */
   public static BattleRole fishedItem;
   /**
    * Set during a fishing check when a map object was caught, so the random catch is skipped in
    * that frame.
    */
   private boolean hitFlag = false;
   /**
    * Skill slots of role index 0; an entry of 1 makes that skill available to drawHud and the
    * skill keys.
    */
   public static int [] firstRoleSkills = new int[3];
   /**
    * Skill slots of role index 1; slot 1 gates key 9, slot 2 gates key 7, and drawHud shows slots
    * 0 and 1.
    */
   public static int [] secondRoleSkills = new int[3];
   public static final int [] FIRST_ROLE_SKILL_ICONS = new int[]{8, 10, 7};
   public static final int [] SECOND_ROLE_SKILL_ICONS = new int[]{4, 16, 1};
   /**
    * Heart capacity in half-hearts; clampStats caps it at 12.
    */
   public static int maxHearts = 6;
   public static int maxEnergy = 20;
   /**
    * Current half-hearts; clampStats keeps it at or below maxHearts, and respawn refills it.
    */
   public static int hearts = 6;
   public static int energy = 20;
   /**
    * Throwing ammo of role 0; a fire-key skill of that role needs at least 1, and clampStats caps
    * it at 99.
    */
   public static int ammo = 0;
   /**
    * Starts at 10000 here, but resetGame sets it to 0.
    */
   public static int score = 10000;
   public static int level = 1;
   public static int levelProgress;
   public static int collected;
   public static int extraCount;
   /**
    * Flag counters; index 7 enables hasFastRun and index 2 enables hasArmor.
    */
   public static int [] flags = new int[8];
   /**
    * Vertical HUD offset, kept between -55 (hidden above the screen) and 5 (shown).
    */
   private int hudOffsetY = 5;
   /**
    * Animation counter of the ring menu, raised by 2 per frame; the open or close animation
    * finishes after about five frames.
    */
   private int menuAnim = 0;
   /**
    * True while the ring menu plays its closing animation; play resumes at the end of it.
    */
   private boolean menuClosing = false;
   /**
    * True once the opening animation is done; only then does key -7 start closing the menu.
    */
   private boolean menuReady = false;
   /**
    * Highlighted button of the ring menu, 0 to 4, indexing menuLabels.
    */
   private int menuCursor = 4;
   private final String [] menuLabels = new String[]{"石板", "任务", "甲虫", "道具", "角色"};
   /**
    * Role indices in HUD slot order starting from the active role; setRoleOrder rebuilds it as a
    * rotation.
    */
   private int [] roleOrder = new int[]{0, 1, 2};
   /**
    * HUD icon frame for each role index.
    */
   private int [] roleIconFrames = new int[]{7, 5, 6};
   /**
    * Y offset of each HUD icon slot; slot 0 is the front icon and slots 1 and 2 sit 15 px higher.
    */
   private final int [] roleIconOffsetY = new int[]{0, -15, -15};
   /**
    * X offset of each HUD icon slot; during a switch each icon slides toward the next slot's
    * offset.
    */
   private final int [] roleIconOffsetX = new int[]{13, 3, 23};
   /**
    * Frame of the role-switch slide, counted up to switchFrames.
    */
   private int switchFrame = 0;
   private int switchFrames = 3;
   /**
    * True while the role icons slide; roleIndex changes only when the slide ends.
    */
   private boolean switching = false;
   /**
    * Active role as an index into roleIds and roleOrder.
    */
   private int roleIndex = 0;
   /**
    * Player action id for each role index; loading step 50 maps the player's action back to
    * roleIndex through this table.
    */
   private byte[] roleIds = new byte[]{0, 1, 29};
   /**
    * Number of role indices to advance when the current slide ends; more than 1 when absent roles
    * were skipped.
    */
   private int switchStep = 0;

   public static void setScore(int a) {
      score = a;
   }

   /**
    * Stores the canvas and a new MainScreen in static fields, so the latest scene replaces both.
    * The player is created later, on the first state switch in tick.
    */
   public GameScene(MainCanvas a) {
      engine = a;
      this.world = new SpritePhysics();
      menu = new MainScreen(this);
   }

   /**
    * Queues state 12 before setting up the battle; the switch happens on the next tick, and
    * leaving state 12 later clears both battle cards.
    */
   public final void startBattle(int enemy) {
      this.requestState(12);
      menu.startBattle(enemy);
      StageLogic.numberKeyTip = false;
   }

   /**
    * A stage above 0 needs billing item 0 to be complete; without it the call only requests that
    * purchase and nothing is loaded. Otherwise the saved state or a fresh game is loaded, and the
    * stage's first map is entered.
    */
   public final void startStage(int var1) {
      if(var1 > 0 && !MainCanvas.billing.isItemComplete(0)) {
         MainCanvas.billing.buyItem(0);
      } else {
         stage = var1;
         if(GameState.isSaved()) {
            GameState.loadState(0);
         } else {
            GameState.resetGame();
         }

         // The first map id is the stage's base entry minus the world's shift; loading starts in
         // state 10 on the next tick.
         this.enterMap(SpritePhysics.stageMapBase[var1] - this.world.mapIdShift);
         StageLogic.reset();
      }

   }

   /**
    * Target 100 ends the stage instead of loading a map. Stages 3 and 11 go straight to level
    * select (11) and all others to the stage-clear screen (15). Progress only ever rises to stage
    * + 1, and slot 0 is saved in both cases.
    */
   public final void enterMap(int target) {
      if(target == 100) {
         this.requestState(stage != 3 && stage != 11?15:11);
         // For example, clearing stage 2 with step 2 sets step to 3 and reloads the config;
         // replaying an earlier stage leaves step as it is.
         if(GameState.step < stage + 1) {
            GameState.step = stage + 1;
            this.world.loadConfig();
         }

         GameState.saveState(0);
         if(stage == 9) {
            Mission.incrementProgress(6);
         }
      } else {
         // Any other target restarts the loading sequence at step 0.
         mapId = target;
         loadStep = 0;
         this.requestState(10);
      }

   }

   /**
    * Only queues the state; if it is called more than once before the next tick, the last request
    * wins.
    */
   public final void requestState(int newState) {
      this.stateInitEnabled = true;
      this.stateToRun = newState;
   }

   /**
    * Adds 1 and wraps past max to min: with range 4 to 8, state 8 becomes 4, and a stone value of
    * 3 in range 0 to 3 becomes 0.
    */
   private static int wrapIncrement(int value, int min, int max, boolean wrap) {
      return ++value > max?min:value;
   }

   /**
    * Subtracts 1 and wraps below min to max: with range 4 to 8, state 4 becomes 8.
    */
   private static int wrapDecrement(int value, int min, int max, boolean wrap) {
      return --value < min?max:value;
   }

   /**
    * Reads keys for play (1), the menu pages 4 to 7 and the stone grid (8). Digit keys use their
    * character codes (50, 56, 52, 54 for 2, 8, 4, 6) and are paired with -1 to -4, where -3 or 4
    * means left (action 1, state 1) and -4 or 6 means right (action 2, state 2).
    */
   public final void updateState() {
      switch(this.state) {
      case 1:
         if(!MenuDialog.isActive()) {
            // While a scripted input sequence runs, a walking player is stopped and no keys are
            // read.
            if(InputHandler.isRunning()) {
               if(this.player.isActionType(1)) {
                  this.player.setActionType(0);
               }

               return;
            }

            // Kind 1 flies freely while hearts remain: 6 px per frame up, down and right, and 8 px
            // left. The player is then kept 20 px inside the sides of the view and between 80 px
            // below its top and its bottom edge.
            if(this.player.getKind() == 1) {
               if(hearts > 0) {
                  if(MainCanvas.isKeyDown(-1) || MainCanvas.isKeyDown(50)) {
                     this.player.setPosY(this.player.getPosY() - 6);
                  }

                  if(MainCanvas.isKeyDown(-2) || MainCanvas.isKeyDown(56)) {
                     this.player.setPosY(this.player.getPosY() + 6);
                  }

                  if(MainCanvas.isKeyDown(-3) || MainCanvas.isKeyDown(52)) {
                     this.player.setPosX(this.player.getPosX() - 8);
                  }

                  if(MainCanvas.isKeyDown(-4) || MainCanvas.isKeyDown(54)) {
                     this.player.setPosX(this.player.getPosX() + 6);
                  }

                  if(this.player.getPosX() < GameMap.getScrollX() + 20) {
                     this.player.setPosX(GameMap.getScrollX() + 20);
                  }

                  if(this.player.getPosX() > GameMap.getScrollX() + this.world.map.getViewWidth() - 20) {
                     this.player.setPosX(GameMap.getScrollX() + this.world.map.getViewWidth() - 20);
                  }

                  if(this.player.getPosY() > GameMap.getScrollY() + this.world.map.getViewHeight()) {
                     this.player.setPosY(GameMap.getScrollY() + this.world.map.getViewHeight());
                  }

                  if(this.player.getPosY() < GameMap.getScrollY() + 80) {
                     this.player.setPosY(GameMap.getScrollY() + 80);
                  }
               }
            } else {
               // Ground and air control by action type: 0 standing, 1 walking, 6 airborne, 7 moved
               // with up and down. A jump sets the upward speed to -24, and updatePlayer then adds
               // 4 per frame.
               switch(this.player.getActionType()) {
               case 0:
                  // Holding key 42 blocks all standing input.
                  if(!MainCanvas.isKeyDown(42)) {
                     // Kind 2 jumps with the fire key in its facing direction.
                     if((MainCanvas.isKeyDown(53) || MainCanvas.isKeyDown(-5)) && this.player.getKind() == 2) {
                        this.player.setActionType(6);
                        this.player.setVelocityY(-24);
                        this.world.applyAction(this.player, this.player.getState());
                        break;
                     }

                     // Keys 2, 1 and 3 jump straight up, up-left and up-right. When 1 and 3 are
                     // both held, the key pressed last chooses the side. A jump whose last key was
                     // -1 or 2 gets no sideways push.
                     if(MainCanvas.isKeyDown(-1) || MainCanvas.isKeyDown(50) || MainCanvas.isKeyDown(49) || MainCanvas.isKeyDown(51)) {
                        this.player.setActionType(6);
                        this.player.setVelocityY(-24);
                        if(MainCanvas.isKeyDown(51)) {
                           if(MainCanvas.isKeyDown(49)) {
                              if(GameCanvas.previousKey == 51) {
                                 this.world.applyAction(this.player, 2);
                              } else if(GameCanvas.previousKey == 49) {
                                 this.world.applyAction(this.player, 1);
                              } else if(GameCanvas.previousKey != -1 && GameCanvas.previousKey != 50) {
                                 this.world.applyAction(this.player, this.player.getState());
                              }
                           } else if(GameCanvas.previousKey != -1 && GameCanvas.previousKey != 50) {
                              this.world.applyAction(this.player, 2);
                           }
                        } else if(MainCanvas.isKeyDown(49) && GameCanvas.previousKey != -1 && GameCanvas.previousKey != 50) {
                           this.world.applyAction(this.player, 1);
                        }
                        break;
                     }

                     // Pressing the opposite direction only turns the player this frame and does
                     // not move them.
                     if(this.player.isState(2) && (MainCanvas.isKeyDown(-3) || MainCanvas.isKeyDown(52))) {
                        this.player.setState(1);
                        break;
                     }

                     if(this.player.isState(1) && (MainCanvas.isKeyDown(-4) || MainCanvas.isKeyDown(54))) {
                        this.player.setState(2);
                        break;
                     }

                     // No direction held leaves the player standing.
                     if(!MainCanvas.isKeyDown(-4) && !MainCanvas.isKeyDown(54) && !MainCanvas.isKeyDown(-3) && !MainCanvas.isKeyDown(52)) {
                        break;
                     }

                     // Only one held direction moves the player; holding both moves nothing.
                     if(!MainCanvas.isKeyDown(-4) && !MainCanvas.isKeyDown(54)) {
                        this.world.applyAction(this.player, 1);
                     } else if(!MainCanvas.isKeyDown(-3) && !MainCanvas.isKeyDown(52)) {
                        this.world.applyAction(this.player, 2);
                     }
                  }
                  break;
               // A walking player stops when all keys are released or when both directions are
               // held. Jump keys work as they do when standing.
               case 1:
                  if((MainCanvas.isKeyDown(53) || MainCanvas.isKeyDown(-5)) && this.player.getKind() == 2) {
                     this.player.setActionType(6);
                     this.player.setVelocityY(-24);
                     this.world.applyAction(this.player, this.player.getState());
                     break;
                  }

                  if(!MainCanvas.isKeyDown(-1) && !MainCanvas.isKeyDown(50) && !MainCanvas.isKeyDown(49) && !MainCanvas.isKeyDown(51)) {
                     if(!MainCanvas.isKeyDown(-4) && !MainCanvas.isKeyDown(54) && !MainCanvas.isKeyDown(-3) && !MainCanvas.isKeyDown(52)) {
                        this.player.setActionType(0);
                        break;
                     }

                     if(!MainCanvas.isKeyDown(-4) && !MainCanvas.isKeyDown(54)) {
                        this.world.applyAction(this.player, 1);
                        break;
                     }

                     if(!MainCanvas.isKeyDown(-3) && !MainCanvas.isKeyDown(52)) {
                        this.world.applyAction(this.player, 2);
                        break;
                     }

                     this.player.setActionType(0);
                     break;
                  }

                  this.player.setActionType(6);
                  this.player.setVelocityY(-24);
                  if(MainCanvas.isKeyDown(51)) {
                     if(MainCanvas.isKeyDown(49)) {
                        if(GameCanvas.previousKey == 51) {
                           this.world.applyAction(this.player, 2);
                        } else if(GameCanvas.previousKey == 49) {
                           this.world.applyAction(this.player, 1);
                        } else if(GameCanvas.previousKey != -1 && GameCanvas.previousKey != 50) {
                           this.world.applyAction(this.player, this.player.getState());
                        }
                     } else if(GameCanvas.previousKey != -1 && GameCanvas.previousKey != 50) {
                        this.world.applyAction(this.player, 2);
                     }
                     break;
                  }

                  if(MainCanvas.isKeyDown(49)) {
                     if(GameCanvas.previousKey != -1 && GameCanvas.previousKey != 50) {
                        this.world.applyAction(this.player, 1);
                     }
                     break;
                  }

                  // A straight-up jump from walking continues in the current facing direction.
                  if(GameCanvas.previousKey != -1 && GameCanvas.previousKey != 50) {
                     break;
                  }

                  if(GameCanvas.previousKey == -3 || GameCanvas.previousKey == 52) {
                     this.player.setState(1);
                  } else if(GameCanvas.previousKey == -4 || GameCanvas.previousKey == 54) {
                     this.player.setState(2);
                  }

                  this.world.applyAction(this.player, this.player.getState());
                  break;
               case 6:
                  // In the air only the key pressed last counts, not held keys. Left and right
                  // steer, and keys 2, 1 and 3 start a second jump when canDoubleJump allows it.
                  switch(GameCanvas.previousKey) {
                  case -4:
                  case 54:
                     this.world.applyAction(this.player, 2);
                     break;
                  case -3:
                  case 52:
                     this.world.applyAction(this.player, 1);
                     break;
                  case -1:
                  case 50:
                     if(this.player.canDoubleJump()) {
                        this.player.setActionType(6);
                        this.player.setVelocityY(-24);
                        if(GameCanvas.previousKey == -3 || GameCanvas.previousKey == 52) {
                           this.player.setState(1);
                           this.world.applyAction(this.player, 1);
                        } else if(GameCanvas.previousKey == -4 || GameCanvas.previousKey == 54) {
                           this.player.setState(2);
                           this.world.applyAction(this.player, 2);
                        } else {
                           this.world.applyAction(this.player, 0);
                        }
                     }
                     break;
                  case 49:
                     if(this.player.canDoubleJump()) {
                        this.player.setActionType(6);
                        this.player.setVelocityY(-24);
                        this.world.applyAction(this.player, 1);
                     }
                     break;
                  case 51:
                     if(this.player.canDoubleJump()) {
                        this.player.setActionType(6);
                        this.player.setVelocityY(-24);
                        if(GameCanvas.previousKey == -3 || GameCanvas.previousKey == 52) {
                           this.player.setState(1);
                        } else if(GameCanvas.previousKey == -4 || GameCanvas.previousKey == 54) {
                           this.player.setState(2);
                        }

                        this.world.applyAction(this.player, 2);
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               case 7:
                  // In action type 7, down and up apply actions 4 and 3. Key 3 or 1 leaps off to
                  // the right or left unless the tile at that side is 98 or 97.
                  if(MainCanvas.isKeyDown(-2) || MainCanvas.isKeyDown(56)) {
                     this.world.applyAction(this.player, 4);
                  } else if(MainCanvas.isKeyDown(-1) || MainCanvas.isKeyDown(50)) {
                     this.world.applyAction(this.player, 3);
                  } else if(GameCanvas.previousKey == 51) {
                     if(this.world.tileAt(this.player, this.world.map.getCellHeight() / 2, 0) != 98) {
                        this.player.setActionType(6);
                        this.player.setVelocityY(-24);
                        // A player facing right is pushed 20 px before the leap and one facing
                        // left 12 px, so the new position clears the current one.
                        this.player.setPosX(this.player.isState(2)?this.player.getPosX() + 20:this.player.getPosX() + 12);
                        this.world.applyAction(this.player, 2);
                     }
                  } else if(GameCanvas.previousKey == 49 && this.world.tileAt(this.player, -this.world.map.getCellHeight(), 0) != 97) {
                     this.player.setActionType(6);
                     this.player.setVelocityY(-24);
                     this.player.setPosX(this.player.isState(1)?this.player.getPosX() - 13 - this.player.hitboxWidth:this.player.getPosX() - 12);
                     this.world.applyAction(this.player, 1);
                  }
                  break;
               default:
                  break;
               }

               // Skills work while standing, walking or airborne, but never on map 0, while an
               // effect is active, or outside the normal form.
               switch(this.player.getActionType()) {
               case 0:
               case 1:
               case 6:
                  if(mapId != 0 && Player2.effectCount <= 0 && this.player.isNormalForm()) {
                     if(GameCanvas.previousKey == 53 || GameCanvas.previousKey == -5) {
                        if(this.player.getAction() == 0) {
                           // Role action 0 needs ammo to use its fire skill; with none the key
                           // does nothing, and each use raises the throw counter.
                           if(ammo <= 0) {
                              break;
                           }

                           ++StageLogic.throwCount;
                        }

                        if(this.player.getAction() == 1) {
                           ++StageLogic.attackCount;
                        }

                        this.player.useSkill(GameCanvas.previousKey);
                     }

                     // Key 9 uses the second skill of role action 1 only once that skill is
                     // unlocked.
                     if(GameCanvas.previousKey == 57 && secondRoleSkills[1] == 1 && this.player.getAction() == 1) {
                        this.player.useSkill(GameCanvas.previousKey);
                     }

                     // Key 7 needs the third skill of role action 1 and a standing player.
                     if(GameCanvas.previousKey == 55 && secondRoleSkills[2] == 1 && this.player.isActionType(0) && this.player.getAction() == 1) {
                        this.player.useSkill(GameCanvas.previousKey);
                     }
                  }
                  break;
               default:
                  break;
               }
            }
         }

         return;
      case 4:
      case 5:
      case 6:
      case 7:
         // Keys 1 and 3 cycle through pages 4 to 8 with wrap, and -7 returns to play.
         if(!MenuDialog.isActive()) {
            if(GameCanvas.previousKey == 49) {
               this.requestState(wrapDecrement(this.state, 4, 8, true));
            }

            if(GameCanvas.previousKey == 51) {
               this.requestState(wrapIncrement(this.state, 4, 8, true));
            }

            if(GameCanvas.previousKey == -7) {
               this.requestState(1);
            }

            // On page 6, key -6 requests billing item 3.
            if(GameCanvas.previousKey == -6 && this.state == 6) {
               MainCanvas.billing.buyItem(3);
            }
         }
         break;
      case 8:
         // The stone grid has 9 slots in rows of 3, so up and down move by 3. The first confirm
         // picks up a stone at the cursor, and a second confirm swaps it with the cursor slot, or
         // drops it if the cursor has not moved.
         if(menu.selecting) {
            switch(GameCanvas.previousKey) {
            case -7:
               menu.selecting = false;
               break;
            case -6:
            case -5:
            case 53:
               if(menu.selectedIndex == -1 && MainScreen.stones[menu.cursorIndex] != null) {
                  menu.selectedIndex = menu.cursorIndex;
               } else {
                  if(menu.selectedIndex != menu.cursorIndex) {
                     MainScreen.swapStones(menu.selectedIndex, menu.cursorIndex);
                  }

                  menu.selectedIndex = -1;
               }
               break;
            case -4:
            case 54:
               ++menu.cursorIndex;
               break;
            case -3:
            case 52:
               --menu.cursorIndex;
               break;
            case -2:
            case 56:
               menu.cursorIndex += 3;
               break;
            case -1:
            case 50:
               menu.cursorIndex -= 3;
               break;
            case 49:
               // Keys 1 and 3 change the picked stone's value within 0 to 3 with wrap, and only
               // while the cursor is on that stone.
               if(MainScreen.stones[menu.cursorIndex] != null && menu.selectedIndex == menu.cursorIndex) {
                  MainScreen.stones[menu.cursorIndex].setValue(wrapDecrement(MainScreen.stones[menu.cursorIndex].getValue(), 0, 3, true));
               }
               break;
            case 51:
               if(MainScreen.stones[menu.cursorIndex] != null && menu.selectedIndex == menu.cursorIndex) {
                  MainScreen.stones[menu.cursorIndex].setValue(wrapIncrement(MainScreen.stones[menu.cursorIndex].getValue(), 0, 3, true));
               }
               break;
            default:
               // codes 1000..1020 select a slot directly
               if(GameCanvas.inRange(GameCanvas.previousKey, 1000, 1020)) {
                  // Touching an empty selection picks up the stone under the cursor. With a stone
                  // picked, touching another slot first moves the cursor there, and touching the
                  // same slot again swaps.
                  if(menu.selectedIndex == -1 && MainScreen.stones[menu.cursorIndex] != null) {
                     menu.selectedIndex = menu.cursorIndex;
                     break;
                  }

                  if(menu.selectedIndex != menu.cursorIndex) {
                     if(menu.cursorIndex != GameCanvas.previousKey - 1000) {
                        menu.cursorIndex = GameCanvas.previousKey - 1000;
                        break;
                     }

                     MainScreen.swapStones(menu.selectedIndex, menu.cursorIndex);
                  }

                  menu.selectedIndex = -1;
               }
               break;
            }

            // The cursor is clamped, not wrapped: slot 7 plus 3 rows gives 10, which becomes 8.
            if(menu.cursorIndex > 8) {
               menu.cursorIndex = 8;
            }

            if(menu.cursorIndex < 0) {
               menu.cursorIndex = 0;
            }
         } else {
            // Outside selection, confirm or touching the slot already under the cursor enters
            // selection mode; touching another slot only moves the cursor.
            if(GameCanvas.previousKey == 53 || GameCanvas.previousKey == -6 || GameCanvas.previousKey == -5) {
               menu.selecting = true;
            }

            if(GameCanvas.inRange(GameCanvas.previousKey, 1000, 1020)) {
               if(menu.cursorIndex != GameCanvas.previousKey - 1000) {
                  menu.cursorIndex = GameCanvas.previousKey - 1000;
               } else {
                  menu.selecting = true;
               }
            }

            if(!MenuDialog.isActive() && !menu.selecting) {
               if(GameCanvas.previousKey == 49) {
                  this.requestState(wrapDecrement(this.state, 4, 8, true));
               }

               if(GameCanvas.previousKey == 51) {
                  this.requestState(wrapIncrement(this.state, 4, 8, true));
               }

               // From the stone page, -7 returns to the ring menu (3), while pages 4 to 7 return
               // straight to play.
               if(GameCanvas.previousKey == -7) {
                  this.requestState(3);
               }
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Each frame, applies any queued state and runs its setup, then lets scripts check their waits.
    * The per-state update runs only when ScriptRunner.canRun() is false, and ScriptRunner.onEvent
    * runs after it.
    */
   public final void tick() {
      if(this.stateToRun >= 0) {
         this.prevState = this.state;
         this.state = this.stateToRun;
         this.stateToRun = -1;
         if(this.stateToRun < 0) {
            if(!this.stateInitEnabled) {
               this.stateInitEnabled = true;
            } else {
               switch(this.prevState) {
               // Leaving a battle drops both battle cards and resets the script runner.
               case 12:
                  menu.playerCard = null;
                  menu.enemyCard = null;
                  ScriptRunner.reset();
                  break;
               default:
                  break;
               }

               // The player exists only after the first state switch; updatePlayer and the play
               // render depend on it.
               if(this.player == null) {
                  this.player = new Player2();
               }

               // The timer starts on any switch while it is stopped, and entering state 1 or 12
               // stops it and adds the elapsed time. Within this class, playTime therefore adds up
               // time spent in states other than play and battle.
               if(!GameTimer.running) {
                  GameTimer.running = true;
                  GameTimer.startTime = System.currentTimeMillis();
               }

               KeyHandler.playMusic(this);
               switch(this.state) {
               case 1:
               case 12:
                  if(GameTimer.running) {
                     GameTimer.running = false;
                     GameTimer.playTime += System.currentTimeMillis() - GameTimer.startTime;
                  }
                  break;
               case 2:
                  menu.releaseMenus();
                  menu.initPauseMenu();
                  break;
               case 3:
                  this.menuAnim = 0;
                  this.menuClosing = false;
                  this.menuReady = false;
                  break;
               case 4:
                  menu.initRoleScreen();
                  break;
               case 5:
               case 9:
                  menu.initShop();
                  break;
               case 6:
                  menu.initPlayerCard();
                  break;
               case 7:
                  menu.loadQuestText();
                  break;
               case 8:
                  menu.resetStoneSelection();
                  break;
               case 10:
                  ScriptRunner.autoRun = false;
                  break;
               // Level select reloads the world config first, because its labels feed the level
               // menu.
               case 11:
                  this.world.loadConfig();
                  menu.initLevelMenu(this.world.labels);
                  break;
               case 14:
                  this.flightEndTick = 0;
                  break;
               case 15:
                  this.stageClearFrame = 0;
                  this.stageClearTick = 0;
                  break;
               case 16:
                  BattleRole.setResultType(3);
                  break;
               case 18:
                  GameState.loadGame();
                  break;
               default:
                  break;
               }
            }
         }
      }

      // Script waits are checked and scripts updated before the state update, so a script that
      // becomes ready pauses the scene in the same frame.
      ScriptRunner.checkWait(this);
      engine.updateScripts();
      if(!ScriptRunner.canRun()) {
         switch(this.state) {
         case 1:
            this.updatePlayer();
            ScriptRunner.tickDelay();
            // slide the HUD up while the player is near the top of the screen
            if(GameMap.toScreenY(this.player.getPosY()) < 100) {
               if(this.hudOffsetY > -55) {
                  this.hudOffsetY -= 10;
                  if(this.hudOffsetY < -55) {
                     this.hudOffsetY = -55;
                  }
               }
            } else {
               if(this.hudOffsetY < 5) {
                  this.hudOffsetY += 10;
               }

               if(this.hudOffsetY > 5) {
                  this.hudOffsetY = 5;
               }
            }

            Mission.checkCompletion();
            MainScreen.flushMessage();
            break;
         case 10:
            // The loading sequence takes 21 frames from step 0 to 100, giving the progress bar a
            // frame per step. Resources are freed at 30, the stage loads at 40, the map and player
            // position at 50, scripts at 55, and play starts at 100.
            switch(loadStep) {
            case 30:
               Player2.clearEffects();
               if(Creature.particles != null) {
                  // All particles are dropped before the map's resources are freed, so none
                  // outlive the old map.
                  for(int i = 0; i < Creature.particles.length; ++i) {
                     if(Creature.particles[i] != null) {
                        Creature.particles[i] = null;
                     }
                  }
               }

               Role.releaseRoleImages();
               MapBlock.releaseResources();
               ResourceCache.releaseAll();
               ScriptRunner.sceneData = null;
               break;
            case 40:
               this.world.loadStage(stage, mapId);
               break;
            case 50:
               this.world.loadMap(mapId);
               this.player.setPos(this.world.map.spawnX, this.world.map.spawnY);
               // The map's start role replaces the player's action unless the map keeps the role
               // from the previous map.
               if(!this.world.useLastRole) {
                  this.player.setAction(this.world.charId);
               }

               System.out.println(" gamelogic.startRole=" + this.world.charId + "  gamelogic.useLastGuankaRole=" + this.world.useLastRole);

               // Finds the role index whose id matches the player's action; if none matches,
               // roleIndex keeps its previous value.
               for(int i = 0; i < this.roleIds.length; ++i) {
                  if(this.roleIds[i] == this.player.getAction()) {
                     this.roleIndex = i;
                     break;
                  }
               }

               this.setRoleOrder(this.roleIndex);
               System.out.println(" playerType=" + this.roleIndex + "  " + this.player.getAction());
               this.player.setKind(this.world.startKind);
               // (cell index of spawnY + 1) times the cell size is the lower edge of the spawn
               // cell; subtracting the floor offset stands the player on it.
               int groundY = (this.world.getColumn(this.world.map.spawnY) + 1) * this.world.map.getCellWidth();
               this.player.setPosY(groundY - this.world.map.getFloorOffset());
               this.player.setVelocityX(0);
               this.player.setVelocityY(0);
               // Moves the camera so it starts 120 px left of and 160 px above the player.
               this.world.moveCamera(this.player.getPosX() - 120, this.player.getPosY() - 160);
               this.player.setActionType(0);
               this.player.setOnGround(true);
               break;
            case 55:
               System.out.println("mapID ==== " + mapId);
               if(mapId == 0) {
                  if(mapId == 1) {
                     System.out.println(" Record.script01_havebshow=" + GameState.running);
                     if(GameState.running) {
                        break;
                     }
                  }

                  // Finds the script whose map id matches by a linear scan; -1 means the map has
                  // none.
                  int scriptIndex = -1;

                  for(int i = 0; i < ScriptRunner.scriptMapIds.length; ++i) {
                     if(ScriptRunner.scriptMapIds[i] == mapId) {
                        scriptIndex = i;
                        break;
                     }
                  }

                  System.out.println("脚本  mapid=" + mapId + "  temp=" + scriptIndex);
                  if(scriptIndex > -1 && engine.scriptRunner.loadScript(scriptIndex)) {
                     // The scene script runs only while GameState.step is at or below stage, so a
                     // cleared stage skips it. The area data loads either way.
                     if(GameState.step <= stage) {
                        System.out.println("执行脚本 " + "scene_" + ScriptRunner.formatTwoDigit(scriptIndex) + "()");
                        ScriptRunner.startScript("scene_" + ScriptRunner.formatTwoDigit(scriptIndex) + "()");
                     }

                     ScriptRunner.loadArea(scriptIndex);
                  }
               }
               break;
            case 100:
               this.requestState(1);
               this.autoScroll = 0;
               // Flight maps 23 to 25 switch the player to kind 1 with auto-scrolling and replace
               // the map's creatures with a two-slot array holding one creature.
               if(mapId == 23 || mapId == 24 || mapId == 25) {
                  this.player.setKind(1);
                  this.autoScroll = 1;
                  this.world.map.npcs = new Creature[2];
                  this.world.map.npcs[0] = new Creature(8, -150, 20, this.world.map);
                  this.world.map.npcs[0].setAttackState(2);
               }

               if(mapId == 1) {
                  StageLogic.startTip(0);
               }

               if(stage == 11) {
                  Mission.incrementProgress(7);
               }

               vineHintShown = false;
               break;
            default:
               break;
            }

            loadStep += 5;
            break;
         case 11:
            menu.handleLevelInput();
            break;
         case 12:
            ScriptRunner.tickDelay();
            break;
         case 13:
            this.updateHits();
            break;
         // State 19 only moves the player on from a standing pose; while standing, render draws
         // the tip through StageLogic.
         case 19:
            // play waits for the tip: a walking player stops (as while a script runs), else 0 never switches
            if(this.player.isActionType(1)) {
               this.player.setActionType(0);
            }

            if(!this.player.isActionType(0)) {
               this.updatePlayer();
            }
            break;
         default:
            break;
         }

         ScriptRunner.onEvent(this);
      }
   }

   public final void render(Graphics g) {
      // Clears the screen to white first. Then draws the current state; for states 1, 3 and 13 to
      // 16, render also reads keys and requests the next state.
      GameCanvas.fillScreen(16777215);
      switch(this.state) {
      case 1:
         this.world.renderMap();
         this.world.drawSprites(this.player);
         if(!ScriptRunner.isEnding()) {
            this.drawHud(maxHearts, hearts, maxEnergy);
         }

         StageLogic.updateAndDraw(this.player.getPosX(), this.player.getPosY(), this);
         // Outside scripted input, -7 opens the ring menu and -6 opens the pause menu.
         if(!InputHandler.isRunning()) {
            if(GameCanvas.previousKey == -7) {
               this.requestState(3);
            }

            if(GameCanvas.previousKey == -6) {
               this.requestState(2);
            }
         }

         if(!MenuDialog.isActive() && !InputHandler.isRunning()) {
            if(!vineHintShown) {
               // look ahead for vine tiles to show the climbing hint
               int step = 0;
               // Checks up to six points 20 px apart in the facing direction, 10 px up, and stops
               // at the first point off the 240 px screen. Tile 41 or 42 starts a 100-frame hint
               // once per map.
               while(step < 6) {
                  int tile = this.world.tileAt(this.player, this.player.isState(1)?-step * 20:step * 20, -10);
                  int lookX = this.player.getPosX() + (this.player.isState(1)?-step * 20:step * 20);
                  int screenX = GameMap.toScreenX(lookX);
                  if(screenX > 240 || screenX < 0) {
                     break;
                  }

                  if(tile != 42 && tile != 41) {
                     ++step;
                     continue;
                  }

                  if(!vineHintShown) {
                     vineHintTimer = 100;
                     vineHintShown = true;
                  }
                  break;
               }
            }

            // The timer is decremented before the test, so the text shows two frames of every
            // four. Only stage 2 and stages above 4 have a hint text.
            if(vineHintTimer > 0 && --vineHintTimer / 2 % 2 == 0) {
               if(stage == 2) {
                  TextPanel.drawShadowedText("只有【大助】才能攀爬藤蔓！", 16711680, 16777215, 120, 100, 33);
               }

               if(stage > 4) {
                  // Role action 29 gets the text without the switching hint.
                  TextPanel.drawShadowedText(this.player.getAction() == 29?"3键可攀爬藤蔓哦！":"0键切换为大助，\n3键可攀爬藤蔓哦！", 16711680, 16777215, 120, 100, 33);
               }
            }
         }

         engine.drawScripts();
         return;
      case 2:
         menu.handlePauseMenuInput();
         this.world.renderMap();
         menu.paintMenus();
         return;
      case 3:
         this.world.renderMap();
         this.world.drawSprites(this.player);
         this.drawHud(maxHearts, hearts, maxEnergy);
         // Holds the picked button, or -1 when no button is picked this frame.
         int chosen = -1;
         switch(GameCanvas.previousKey) {
         case -7:
            // Closing can start only once the opening animation has finished.
            if(this.menuReady) {
               this.menuClosing = true;
               this.menuAnim = 0;
               this.menuReady = false;
               SoundManager.playEffect(14);
            }
            break;
         case -5:
         case 53:
            chosen = this.menuCursor;
            SoundManager.playEffect(14);
            break;
         case -4:
         case 54:
            // Right moves the cursor down and left moves it up, each wrapping over the 5 buttons.
            this.menuCursor = GameCanvas.wrapDecrement(this.menuCursor, 5, true);
            SoundManager.playEffect(13);
            break;
         case -3:
         case 52:
            this.menuCursor = GameCanvas.wrapIncrement(this.menuCursor, 5, true);
            SoundManager.playEffect(13);
            break;
         default:
            if(GameCanvas.inRange(GameCanvas.previousKey, 1000, 1020)) {
               if(this.menuCursor != GameCanvas.previousKey - 1000) {
                  this.menuCursor = GameCanvas.previousKey - 1000;
                  break;
               }

               chosen = this.menuCursor;
            }
            break;
         }

         // Buttons in menuLabels order open states 8, 7, 6, 5 and 4.
         switch(chosen) {
         case 0:
            this.requestState(8);
            return;
         case 1:
            this.requestState(7);
            return;
         case 2:
            this.requestState(6);
            return;
         case 3:
            this.requestState(5);
            return;
         case 4:
            this.requestState(4);
            return;
         default:
            return;
         }
      case 4:
         this.world.renderMap();
         menu.drawRoleScreen(g, maxHearts, hearts, 2, maxEnergy / 10);
         return;
      case 5:
         this.world.renderMap();
         menu.drawShop(g);
         return;
      case 6:
         this.world.renderMap();
         menu.drawBeetleInfo();
         return;
      case 7:
         this.world.renderMap();
         menu.drawQuest(g);
         return;
      case 8:
         this.world.renderMap();
         menu.drawStones(g);
         return;
      case 9:
         this.world.renderMap();
         menu.drawShop(g);
         break;
      case 10:
         MainCanvas.drawBackdrop();
         LoadingScreen.drawLoadProgress(loadStep);
         Resource loadingBank;
         (loadingBank = ResourceCache.get(5)).getImage(3);
         // Draws the stage title from a strip of 22 px rows at stage * 22, moved 10 px left for
         // stage 7.
         ImageDrawer.drawAnchored(loadingBank.currentImage, 115 + (stage == 7?-10:0), 317, 0, stage * 22, 105, 22, 36);
         // Stages 3 and 11 show no map number.
         if(stage != 3 && stage != 11) {
            loadingBank.getImage(4);
            MainCanvas.drawNumber(loadingBank.currentImage, 212, 297, 5, 20, 6);
            // The map number within the stage is mapId minus the stage base plus the shift,
            // floored at 0; for example, base 10, shift 0 and mapId 12 give 2.
            MainCanvas.drawNumber(loadingBank.currentImage, 225, 297, mapId - SpritePhysics.stageMapBase[stage] + this.world.mapIdShift > 0?mapId - SpritePhysics.stageMapBase[stage] + this.world.mapIdShift:0, 20, 6);
         }

         MainScreen.drawOutlinedLabel("正在前往：", 130, 295, 36, 7930113, 16759074, 16777215);
         return;
      case 11:
         menu.paintMenus();
         return;
      case 12:
         menu.drawBattle();
         engine.drawScripts();
         return;
      case 13:
         this.world.renderMap();
         this.world.drawSprites(this.player, false);
         this.drawHud(maxHearts, hearts, maxEnergy);
         // Once updateHits has removed the picked object and the sparkle has finished, types 8 and
         // 9 hand over to their tips, type 6 starts tip 6 and returns to play, and any other type
         // returns to play.
         if(this.world.map.objects[this.hitIndex] == null) {
            if(BattleRole.sparkleSprite.isFinished()) {
               if(this.hitItemType == 6) {
                  StageLogic.startTip(6);
               } else {
                  if(this.hitItemType == 8) {
                     StageLogic.triggerTip(8, this);
                     return;
                  }

                  if(this.hitItemType == 9) {
                     StageLogic.triggerTip(9, this);
                     return;
                  }
               }

               this.requestState(1);
               return;
            }
            break;
         }

         this.hitItemType = this.world.map.objects[this.hitIndex].getType();
         return;
      case 14:
         this.world.renderMap();
         this.world.drawSprites(this.player, false);
         this.drawHud(maxHearts, hearts, maxEnergy);
         // The exit is entered on the 12th frame, when the counter reaches 11.
         if(this.flightEndTick > 10) {
            this.enterMap(this.world.map.exitTarget);
         }

         ++this.flightEndTick;
         return;
      case 15:
         this.world.renderMap();
         this.world.drawSprites(this.player, false);
         this.drawHud(maxHearts, hearts, maxEnergy);
         // Phase 0 runs the clear animation until drawStageClear reports it done. Phase 1 then
         // waits for key 5 or -5 to open level select.
         boolean cleared = Role.drawStageClear(this.stageClearFrame, this.stageClearTick);
         if(this.stageClearFrame == 1) {
            TextPanel.drawShadowedText("按5键继续", 16773120, 16777215, 120, 290, 33);
            if(53 == GameCanvas.previousKey || GameCanvas.previousKey == -5) {
               this.requestState(11);
            }

            ++this.stageClearTick;
            break;
         }

         if(this.stageClearFrame == 0 && cleared) {
            this.stageClearFrame = 1;
            this.stageClearTick = 0;
         }

         ++this.stageClearTick;
         return;
      case 16:
         this.world.renderMap();
         this.world.drawSprites(this.player, false);
         this.drawHud(maxHearts, hearts, maxEnergy);
         // After the result finishes, a restart dialog is shown. Yes restarts the same stage
         // through startStage, and no opens level select; the dialog is closed and its results are
         // cleared in both cases.
         if(BattleRole.drawResult()) {
            if(MenuDialog.isActive()) {
               if(MenuDialog.isConfirmed()) {
                  this.startStage(stage);
                  MenuDialog.close();
                  MenuDialog.clearResults();
                  return;
               }

               if(MenuDialog.isCancelled()) {
                  this.requestState(11);
                  MenuDialog.close();
                  MenuDialog.clearResults();
                  return;
               }
               break;
            }

            MenuDialog.showConfirm("是否重新开始？", "是", "否");
            return;
         }
         break;
      case 17:
         return;
      case 18:
         return;
      case 19:
         this.world.renderMap();
         if(!this.player.isActionType(0)) {
            this.world.drawSprites(this.player, true);
            this.drawHud(maxHearts, hearts, maxEnergy);
            return;
         }

         this.world.drawSprites(this.player, false);
         this.drawHud(maxHearts, hearts, maxEnergy);
         StageLogic.updateAndDraw(this.player.getPosX(), this.player.getPosY(), this);
         return;
      default:
         break;
      }

   }

   /**
    * Tests target against every live, unfinished effect box. A creature takes damage of 1000 from
    * effect type 0 (5 if it tracks edges) or 1 from other types, pushed toward the effect's
    * facing, and the effect finishes with code 1. A selectable item hit by type 101 starts flying
    * from its screen position, and the effect finishes with code 2. Returns true at the first hit,
    * except that an item of type 0 lets the scan go on.
    */
   private boolean hitByEffect(Role target) {
      if(Player2.effectBoxes == null) {
         return false;
      } else {
         for(int i = 0; i < Player2.effectBoxes.length; ++i) {
            if(Player2.effectBoxes[i] != null && !Player2.effectDone[i] && Rect.intersects(Player2.effectBoxes[i], target.bounds)) {
               if(target instanceof Creature) {
                  ((Creature)target).takeDamage(Player2.effectTypes[i] == 0?(((Creature)target).isTracksEdge()?5:1000):1, Player2.effectFacingRight[i]?2:1);
                  if(((Creature)target).getHealth() <= 0 && Player2.effectTypes[i] == 0) {
                     // A creature killed by effect type 0 counts toward mission 2.
                     Mission.incrementProgress(2);
                  }

                  Player2.finishEffect(i, 1);
                  return true;
               }

               if(target instanceof BattleRole && Player2.effectTypes[i] == 101 && ((BattleRole)target).isSelectable()) {
                  ((BattleRole)target).beginMove(target.getPosX() - GameMap.getScrollX(), target.getPosY() - GameMap.getScrollY());
                  Player2.finishEffect(i, 2);
                  if(((BattleRole)target).getType() != 0) {
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Updates each map object that is shown, or every object once the map is finished. A resting
    * selectable object touching the player flies to 30 px above the player's screen position; a
    * nonzero type opens the pick-up state (13), while type 0 only plays a sound. An object hit by
    * an effect also opens state 13.
    */
   private void updateHits() {
      if(this.world.map.objects != null) {
         for(int i = 0; i < this.world.map.objects.length; ++i) {
            if(this.world.map.objects[i] != null && (this.world.map.isFinished() || !this.world.map.objects[i].isHidden())) {
               this.world.map.objects[i].updateMove();
               if(this.world.map.objects[i].isSelectable()) {
                  if(!this.world.map.objects[i].isMoving()) {
                     if(Rect.intersects(this.player.bounds, this.world.map.objects[i].bounds)) {
                        this.world.map.objects[i].beginMove(this.player.getPosX() - GameMap.getScrollX(), this.player.getPosY() - GameMap.getScrollY() - 30);
                        if(this.world.map.objects[i].getType() != 0) {
                           this.requestState(13);
                           this.hitIndex = i;
                           this.player.playAnimation();
                           StageLogic.showItemMessage(this.world.map.objects[i].getType());
                           // Picking up types 6 to 9 counts toward mission 4.
                           switch(this.world.map.objects[i].getType()) {
                           case 6:
                           case 7:
                           case 8:
                           case 9:
                              Mission.incrementProgress(4);
                              break;
                           default:
                              break;
                           }
                        } else {
                           SoundManager.playEffect(16);
                        }
                     } else if(this.hitByEffect(this.world.map.objects[i])) {
                        this.requestState(13);
                        this.hitIndex = i;
                        this.player.playAnimation();
                     }
                  } else if(this.world.map.objects[i].getMoveCount() >= 10) {
                     this.world.map.objects[i].performAction();
                     GameState.markDone(this.world.map.objects[i].getType());
                     this.world.map.objects[i] = null;
                  }
               }
            }
         }

      }
   }

   /**
    * Refills hearts and returns the player to a checkpoint. A flying player is put 180 px right of
    * the view's left edge and 160 px down; any other player goes back to the last saved ground
    * position. Every creature is then reset.
    */
   public final void respawn() {
      hearts = maxHearts;
      if(this.player.getKind() == 1) {
         this.player.setPos(GameMap.getScrollX() + 240 - 60, GameMap.getScrollY() + 160);
      } else {
         this.player.setPos(this.savedX, this.savedY);
      }

      this.player.setActionType(0);
      this.player.setBlinkTimer(25);
      this.player.setVelocityY(0);
      this.player.setVelocityX(0);
      this.player.setBlinkTimer(0);
      // Facing right (state 2) scrolls so the player is 80 px from the left edge; facing left puts
      // them 80 px from the right edge. Vertically the player sits 213 px below the top.
      this.world.map.scroll(this.player.getPosX() + (this.player.getState() == 2?-80:80 - this.world.map.getViewWidth()) - GameMap.getScrollX(), this.player.getPosY() - 213 - GameMap.getScrollY());
      if(this.world.map.npcs != null) {
         for(int i = 0; i < this.world.map.npcs.length; ++i) {
            if(this.world.map.npcs[i] != null) {
               this.world.map.npcs[i].reset();
            }
         }
      }

   }

   /**
    * Runs one play frame in order: checkpoint, fall-out check, fishing, gravity, player update,
    * particles and effects, pick-ups, creatures and platforms, exit checks, clamping and camera,
    * then resetState.
    */
   private void updatePlayer() {
      if(this.world.tileAt(this.player, 0, 0) == 1 && (this.player.isActionType(0) || this.player.isActionType(1))) {
         this.savedX = this.player.getPosX();
         this.savedY = this.player.getPosY();
      }

      // Below the map's lower limit, the player respawns, unless billing item 0 is complete, in
      // which case purchase of item 2 is requested instead.
      if(this.player.getPosY() > this.world.map.getWidth()) {
         if(MainCanvas.billing.isItemComplete(0)) {
            MainCanvas.billing.buyItem(2);
         } else {
            this.respawn();
         }
      }

      if(fishedItem != null) {
         fishedItem.updateMove();
         if(fishedItem.isMoving() && fishedItem.getMoveCount() >= 10) {
            fishedItem.performAction();
            GameState.markDone(fishedItem.getType());
            fishedItem = null;
         }
      } else {
         this.hitFlag = false;
         if(this.player.getActionType() == 8) {
            // While fishing (action type 8), the rod tip is 17 px right or 27 px left of the
            // player. At full charge, the first selectable, nonzero-type object within 20 px of
            // the tip horizontally and 0 to 50 px below the player is pulled in.
            int rodX = this.player.getPosX() + (this.player.isState(2)?17:-27);
            if(this.player.isFullCharge()) {
               if(this.world.map.objects != null) {
                  for(int i = 0; i < this.world.map.objects.length; ++i) {
                     if(this.world.map.objects[i] != null && this.world.map.objects[i].getType() != 0 && this.world.map.objects[i].isSelectable() && Math.abs(this.world.map.objects[i].getPosX() - rodX) < 20 && GameCanvas.inRange(this.world.map.objects[i].getPosY() - this.player.getPosY(), 0, 50)) {
                        this.world.map.objects[i].beginMove(this.player.getPosX() - GameMap.getScrollX(), this.player.getPosY() - GameMap.getScrollY() - 30);
                        this.hitFlag = true;
                        this.requestState(13);
                        this.hitIndex = i;
                        this.player.playAnimation();
                        Mission.incrementProgress(3);
                        break;
                     }
                  }
               }

               // With no object caught, a roll below 30 on 0 to 99 creates a fished item, and each
               // catch counts toward mission 3.
               if(!this.hitFlag && GameCanvas.nextInt(0, 99) < 30) {
                  (fishedItem = new BattleRole(0, 0, 0)).beginMove(this.player.getPosX() - GameMap.getScrollX(), this.player.getPosY() - GameMap.getScrollY() - 30);
                  Mission.incrementProgress(3);
               }
            }
         }
      }

      switch(this.player.getActionType()) {
      // In action type 5, a flying player recovers at once while hearts remain, or else falls 4 px
      // per frame faster. On the ground a player recovers on landing, and collisions are resolved
      // only while hearts remain, so a dead player falls through.
      case 5:
         if(this.player.getKind() == 1) {
            if(hearts > 0) {
               this.player.setActionType(0);
               break;
            }

            this.player.setVelocityY(this.player.getVelocityY() + 4);
            break;
         }

         if(this.player.isOnGround()) {
            this.player.setActionType(0);
            break;
         }

         this.player.setVelocityY(this.player.getVelocityY() + 4);
         if(hearts > 0) {
            this.world.resolveCollision(this.player);
         }
         break;
      case 6:
         if(this.player.isOnGround()) {
            this.player.setActionType(0);
         } else {
            this.player.setVelocityY(this.player.getVelocityY() + 4);
            this.world.resolveCollision(this.player);
         }
         break;
      default:
         break;
      }

      this.player.update();
      if(Creature.particles != null) {
         for(int i = 0; i < Creature.particles.length; ++i) {
            if(Creature.particles[i] != null) {
               Creature.particles[i].step(this.world, this.player);
               // A particle is dropped once it is done and older than the duration for its effect
               // type.
               if(Creature.particles[i].isDone() && Creature.particles[i].getAge() > Player2.effectDuration(Creature.particles[i].getEffectType())) {
                  Creature.particles[i] = null;
               }
            }
         }
      }

      Player2.tickEffects();
      this.updateHits();
      // set while the player rides a moving platform this frame
      boolean onPlatform = false;
      if(this.world.map.npcs != null) {
         for(int i = 0; i < this.world.map.npcs.length; ++i) {
            if(this.world.map.npcs[i] != null && this.world.map.npcs[i].isAlive()) {
               this.world.map.npcs[i].update(this.world, this.player);
               switch(this.world.map.npcs[i].getKind()) {
               // Kinds 25 and 39 are platforms, and a lives value of 6 marks a player riding one.
               // A rider moves by the platform's speed in its facing direction. A falling jumper
               // whose previous y was at or above the platform top lands 2 px below it.
               case 25:
               case 39:
                  if(Rect.intersects(this.player.bounds, this.world.map.npcs[i].attackBox)) {
                     if(this.player.getLives() == 6) {
                        onPlatform = true;
                        this.player.setPosX(this.player.getPosX() + (this.world.map.npcs[i].isFacing(2)?this.world.map.npcs[i].speed:-this.world.map.npcs[i].speed));
                        break;
                     }

                     if(this.player.getPrevY() <= this.world.map.npcs[i].attackBox.y && this.player.isActionType(6) && this.player.getVelocityY() > 0) {
                        this.player.setActionType(0);
                        this.player.setPosY(this.world.map.npcs[i].attackBox.y + 2);
                        this.player.setVelocityX(0);
                        this.player.setLives(6);
                        onPlatform = true;
                        this.world.map.npcs[i].setActionType(1);
                     }
                  }
                  break;
               default:
                  // Other creatures take effect hits when hittable. While alive, they take 1
                  // damage from a jumping kind-2 player's attack box and deal their damage through
                  // their own attack box and, unless the player is kind 2, through body contact.
                  if(this.world.map.npcs[i].isAttackable()) {
                     if(this.world.map.npcs[i].isHittable()) {
                        this.hitByEffect(this.world.map.npcs[i]);
                     }

                     if(this.world.map.npcs[i].getHealth() > 0) {
                        if(this.player.isActionType(6) && this.player.getKind() == 2 && Rect.intersects(this.player.attackBox, this.world.map.npcs[i].bounds)) {
                           this.world.map.npcs[i].takeDamage(1, this.player.getState());
                        }

                        if(this.world.map.npcs[i].attackBox != null && Rect.intersects(this.player.bounds, this.world.map.npcs[i].attackBox)) {
                           this.player.takeDamage(this.world.map.npcs[i].damage, this.world.map.npcs[i].getState());
                        }

                        if(this.player.getKind() != 2 && Rect.intersects(this.player.bounds, this.world.map.npcs[i].bounds)) {
                           this.player.takeDamage(this.world.map.npcs[i].damage, this.world.map.npcs[i].getState());
                        }
                     }
                  }
                  break;
               }
            }
         }
      }

      // A player marked as riding who touched no platform this frame starts falling from rest.
      if(this.player.getLives() == 6 && !onPlatform) {
         this.player.setActionType(6);
         this.player.setVelocityY(0);
      }

      Player2.updateEffects(this.world);
      // Exits work only on a finished map and outside scripted input; an area trigger that fires
      // takes precedence and ends the frame.
      if(this.world.map.exitDoor != null && this.world.map.isFinished() && !InputHandler.isRunning()) {
         if(this.world.map.isSpecialPresent() && ScriptRunner.checkAreaTrigger()) {
            return;
         }

         if(Rect.intersects(this.player.bounds, this.world.map.exitDoor.bounds)) {
            if(ScriptRunner.checkAreaTrigger()) {
               return;
            }

            this.enterMap(this.world.map.exitTarget);
         }

         // On flight maps, passing getHeight() - 240 starts the flight end state (14) instead of
         // going through a door.
         if((mapId == 23 || mapId == 24 || mapId == 25) && this.player.getPosX() > this.world.map.getHeight() - 240) {
            if(ScriptRunner.checkAreaTrigger()) {
               return;
            }

            this.requestState(14);
         }
      }

      this.world.clampToBounds(this.player);
      // Auto-scroll moves the camera and the player 6 px right together, keeping the player's
      // screen position; otherwise the camera follows unless the player is in action type 7.
      if(this.autoScroll == 1) {
         if(!InputHandler.isRunning()) {
            this.world.moveCamera(6, 0);
            this.world.panCameraVertical(this.player);
            this.player.setPosX(this.player.getPosX() + 6);
         }
      } else if(!this.player.isActionType(7) && !InputHandler.isRunning()) {
         this.world.panCameraToSprite(this.player);
         this.world.panCameraX(this.player, false);
      }

      this.player.resetState();
   }

   /**
    * Restores new-game stats with only the first skill of each role unlocked, a score of 0, and
    * nine empty stone slots.
    */
   public static void resetGame() {
      (firstRoleSkills = new int[3])[0] = 1;
      (secondRoleSkills = new int[3])[0] = 1;
      flags = new int[8];
      maxHearts = 6;
      hearts = 6;
      maxEnergy = 20;
      energy = 20;
      ammo = 0;
      score = 0;
      level = 1;
      levelProgress = 0;
      collected = 0;
      extraCount = 0;
      MainScreen.stones = new Slot[9];
      MainScreen.stoneCount = 0;
   }

   public static boolean hasFastRun() {
      return flags[7] >= 1;
   }

   public static boolean hasArmor() {
      return flags[2] >= 1;
   }

   /**
    * Caps stats from above only; negative values are left as they are.
    */
   public static void clampStats() {
      if(maxHearts > 12) {
         maxHearts = 12;
      }

      if(hearts > maxHearts) {
         hearts = maxHearts;
      }

      if(energy > maxEnergy) {
         energy = maxEnergy;
      }

      if(ammo > 99) {
         ammo = 99;
      }

   }

   public static boolean isKeyPressed(int keyCode) {
      return MainCanvas.isKeyDown(keyCode);
   }

   /**
    * Draws the HUD at hudOffsetY: heart containers and filled hearts, a low-hearts warning, the
    * energy bar, role icons and their slide, the ring menu in state 3, the score and skill icons.
    * It also starts a role switch on key 0.
    */
   private void drawHud(int heartCap, int heartCount, int energyCap) {
      Resource ui = ResourceCache.get(0);
      int hudY = this.hudOffsetY;
      ui.getCachedImage(34, (byte)-1);
      ui.drawFrame(0, hudY, 20);
      ui.getImage(30);
      ui.drawFrame(33, hudY, 20);
      ui.getImage(20);
      int heartX = 0;

      int i;
      // Each entry is a half-heart: even entries draw the left 8 px of the frame and odd entries
      // the right 9 px. For 6 entries the x offsets are 0, 8, 17, 25, 34 and 42, and the end cap
      // lands at 71 + 51.
      for(i = 0; i < heartCap; ++i) {
         if(i > 0) {
            heartX += i % 2 == 0?9:8;
         }

         ImageDrawer.drawAnchored(ui.currentImage, heartX + 71, hudY + 3, 0 + (i % 2 == 0?0:8), 0, i % 2 == 0?8:9, 17, 20);
      }

      ui.getImage(32);
      ui.drawFrame(heartX + 71 + ((heartCap - 1) % 2 == 0?8:9), hudY + 2, 20);
      heartX = 0;
      ui.getImage(19);

      for(i = 0; i < heartCount; ++i) {
         if(i > 0) {
            heartX += i % 2 == 0?9:8;
         }

         ImageDrawer.drawAnchored(ui.currentImage, heartX + 71, hudY + 3, 0 + (i % 2 == 0?0:8), 0, i % 2 == 0?8:9, 17, 20);
      }

      // At 2 half-hearts or fewer, a warning frame blinks every two ticks.
      if(heartCount <= 2 && MainCanvas.tickCount / 2 % 2 == 1) {
         ui.getImage(22);
         ui.drawFrame(71, hudY + 3, 20);
      }

      Resource menuBank = ResourceCache.get(1);
      if(this.roleIndex == 1) {
         // Only role index 1 shows energy, as one cell per 10 points 13 px apart; for example,
         // capacity 20 and energy 15 draw 2 cells with 1 filled.
         for(i = 0; i < energyCap / 10; ++i) {
            menuBank.getImage(35);
            menuBank.drawFrame(68 + i * 13, hudY + 20, 20);
            if(i < energy / 10) {
               menuBank.getImage(36);
               menuBank.drawFrame(68 + i * 13, hudY + 20, 20);
            }
         }

         menuBank.getImage(42);
         menuBank.drawFrameClip(65, hudY + 20, 20, 2);
         menuBank.drawFrame(68 + energyCap / 10 * 13, hudY + 20, 20);
      }

      int currentRole = this.roleIndex;
      boolean switchingNow = this.switching;
      int iconBaseY = hudY + 5;
      Resource iconUi = ResourceCache.get(0);

      int j;
      // Icons are drawn from slot 2 down to slot 0, so the front slot is drawn last and on top.
      // Absent roles are skipped.
      for(i = 2; i >= 0; --i) {
         j = i;
         if(switchingNow && this.switchFrame > 2) {
            j = GameCanvas.wrapIncrement(j, 3, true);
         }

         if(this.world.rolesPresent[this.roleOrder[j]] != 0) {
            iconUi.getImage(this.roleIconFrames[this.roleOrder[j]]);
            Image icon = iconUi.currentImage;
            int iconX = 0 + this.roleIconOffsetX[j];
            int slideX;
            if(switchingNow) {
               int spanX;
               switch(j) {
               case 0:
                  spanX = this.roleIconOffsetX[2] - this.roleIconOffsetX[0];
                  break;
               case 1:
                  spanX = this.roleIconOffsetX[0] - this.roleIconOffsetX[1];
                  break;
               case 2:
                  spanX = this.roleIconOffsetX[1] - this.roleIconOffsetX[2];
                  break;
               default:
                  spanX = 0;
                  break;
               }

               // Each icon slides toward the position of the slot ahead of it; for example, slot
               // 1's x span is 13 - 3 = 10, so at frame 2 of 3 it has moved 6 px.
               slideX = spanX * this.switchFrame / this.switchFrames;
            } else {
               slideX = 0;
            }

            iconX += slideX;
            int iconY = iconBaseY + 27 + this.roleIconOffsetY[j];
            int slideY;
            if(switchingNow) {
               int spanY;
               switch(j) {
               case 0:
                  spanY = this.roleIconOffsetY[2] - this.roleIconOffsetY[0];
                  break;
               case 1:
                  spanY = this.roleIconOffsetY[0] - this.roleIconOffsetY[1];
                  break;
               case 2:
                  spanY = this.roleIconOffsetY[1] - this.roleIconOffsetY[2];
                  break;
               default:
                  spanY = 0;
                  break;
               }

               slideY = spanY * this.switchFrame / this.switchFrames;
            } else {
               slideY = 0;
            }

            // The active role draws the left half of its frame and the other roles draw the right
            // half.
            ImageDrawer.drawAnchored(icon, iconX, iconY + slideY, this.roleOrder[j] == currentRole?0:iconUi.getFrameWidth(this.roleIconFrames[this.roleOrder[j]]) / 2, 0, iconUi.getFrameWidth(this.roleIconFrames[this.roleOrder[j]]) / 2, iconUi.getFrameHeight(this.roleIconFrames[this.roleOrder[j]]), 6);
         }
      }

      // When the slide ends, roleIndex advances by switchStep modulo 3 and the slot order is
      // rebuilt.
      if(switchingNow) {
         ++this.switchFrame;
         if(this.switchFrame >= this.switchFrames) {
            this.switching = false;
            this.roleIndex += this.switchStep;
            if(this.roleIndex > 2) {
               this.roleIndex -= 3;
            }

            this.setRoleOrder(this.roleIndex);
         }
      }

      // Key 0 switches roles only for a standing kind-0 player. The next present role is searched
      // in order, and its action is set at once, before the slide ends. If no other role is
      // present after two steps, the switch is cancelled.
      if(GameCanvas.previousKey == 48 && !this.switching && this.player.isActionType(0) && this.player.getKind() == 0) {
         this.switchFrame = 0;
         this.switching = true;
         this.switchStep = 1;
         i = GameCanvas.wrapIncrement(this.roleIndex, 3, true);

         while(true) {
            if(this.world.rolesPresent[i] != 0) {
               this.player.setAction(this.roleIds[i]);
               break;
            }

            i = GameCanvas.wrapIncrement(i, 3, true);
            ++this.switchStep;
            if(this.switchStep > 2) {
               this.switching = false;
               System.out.println("不能切换角色！！！");
               break;
            }
         }
      }

      ui.getImage(18);
      if(this.state == 1) {
         ui.drawFrame(5, 315, 36);
      }

      if(this.state == 3) {
         Resource ringUi = ResourceCache.get(0);
         if(this.menuClosing) {
            ringUi.getCachedImage(2, (byte)-1);
            if(this.menuAnim < 9) {
               ringUi.drawFrame(240, 320, 40);
            }

            ringUi.getImage(3);
            if(this.menuAnim < 9) {
               for(i = 0; i < 5; ++i) {
                  // While closing, button i slides back from 32*i px left toward its start; it is
                  // hidden from menuAnim 9 on, and play resumes the frame after menuAnim reaches
                  // 10.
                  j = (i << 5) - (i * this.menuAnim << 5) / 10;
                  ringUi.getImage(3);
                  ringUi.drawFrame(225 - j, 320, 40);
                  ringUi.getImage(17 - (i << 1));
                  ringUi.drawFrame(225 - j - 18 + 2, 306, 3);
               }
            }

            ++this.menuAnim;
            if(this.menuAnim < 10) {
               ++this.menuAnim;
            } else {
               this.requestState(1);
            }
         } else {
            ringUi.getCachedImage(2, (byte)-1);
            ringUi.drawFrame(240, 320, 40);

            for(i = 0; i < 5; ++i) {
               // While opening, button i moves left by i * menuAnim * 32 / 10 px, capped at 32*i;
               // for example, i = 2 with menuAnim 4 gives 25.
               j = (i * this.menuAnim << 5) / 10;
               if(j > i << 5) {
                  j = i << 5;
               }

               ringUi.getImage(i == this.menuCursor && this.menuReady?4:3);
               ringUi.drawFrame(225 - j, 320, 40);
               ringUi.getImage(17 - (i << 1) + (i == this.menuCursor?-1:0));
               ringUi.drawFrame(225 - j - 18 + 2, 306, 3);
               TextPanel.drawFontOutlinedText(this.menuLabels[i], 16512451, 5715467, 225 - j - 18 + 2, 290, 33);
               // The stone button shows a blinking badge while StageLogic.stoneUnseen is set.
               if(i == 0 && MainCanvas.tickCount / 4 % 2 == 1 && StageLogic.stoneUnseen) {
                  TextPanel.drawFontOutlinedText("新", 16711680, 16777215, 225 - j - 18 + 2, 316, 33);
               }
            }

            ++this.menuAnim;
            if(this.menuAnim < 10) {
               ++this.menuAnim;
            } else {
               this.menuReady = true;
            }
         }
      }

      ui.getImage(18);
      ui.drawFrameClip(240, 315, 40, 4);
      Resource scoreBank;
      (scoreBank = ResourceCache.get(1)).getImage(4);
      scoreBank.drawFrame(190, 10, 20);
      scoreBank.getImage(24);
      MainCanvas.drawNumber(scoreBank.currentImage, 213, 15, score, 20, 10);
      Resource bank = ResourceCache.get(2);
      // Skill icons sit 45 px below the HUD offset.
      i = hudY + 24 + 21;
      if(this.roleIndex == 0) {
         bank.getImage(7);
         if(firstRoleSkills[2] == 1) {
            bank.drawFrame(106, i, 3);
         }

         // The ammo icon is requested with flag 100 instead of -1 when there is no ammo or an
         // effect is active; the count shifts right when below 10.
         bank.getImage(8, ammo > 0 && Player2.effectCount <= 0?(byte)-1:(byte)100);
         bank.drawFrame(77, i, 3);
         (bank = ResourceCache.get(1)).getImage(24);
         MainCanvas.drawNumber(bank.currentImage, ammo < 10?80:75, i, ammo, 20, 10);
      }

      if(this.roleIndex == 1) {
         bank.getImage(4);
         if(secondRoleSkills[0] == 1) {
            bank.drawFrame(77, i, 3);
         }

         bank.getImage(16);
         if(secondRoleSkills[1] == 1) {
            bank.drawFrame(106, i, 3);
         }
      }

      if(Player2.dustSprite != null && !Player2.dustSprite.isFinished()) {
         // The dust sprite sits after the last full heart: heartCount / 2 rounded up, times 17;
         // for example, 5 half-hearts give 99 + 51 - 25 = 125.
         Player2.dustSprite.draw(99 + 17 * (heartCount / 2 + (heartCount % 2 == 1?1:0)) - 25, hudY + 6, 20, 0, -1);
         Player2.dustSprite.advance();
      }

      if(BattleRole.sparkleSprite != null && !BattleRole.sparkleSprite.isFinished()) {
         BattleRole.sparkleSprite.draw(BattleRole.sparkleX, BattleRole.sparkleY, 20, 0, -1);
         BattleRole.sparkleSprite.advance();
      }

   }

   /**
    * Rotates the three role indices so the given role comes first; any other value leaves the
    * order unchanged.
    */
   private void setRoleOrder(int role) {
      switch(role) {
      case 0:
         this.roleOrder = new int[]{0, 1, 2};
         return;
      case 1:
         this.roleOrder = new int[]{1, 2, 0};
         return;
      case 2:
         this.roleOrder = new int[]{2, 0, 1};
         break;
      default:
         break;
      }
   }

   /**
    * Returns the state active before the last switch, or -1 before any switch.
    */
   public final int getPrevState() {
      return this.prevState;
   }
}
