/*
 * Tile-based movement, collision and camera logic for side-view sprites on a GameMap, plus loading
 * of the stage tables that pick a map and the starting roles. loadMap must run first, since most
 * other methods read the map's cell sizes and cell values. In each frame a caller sets intent with
 * applyAction. resolveCollision then trims the role's velocity against ladders, ceilings, floors
 * and slopes, clampToBounds pushes the role out of walls and map limits, and the panCamera methods
 * scroll the map to follow it. Drawing goes through renderMap and drawSprites, which offset every
 * sprite by the shared GameMap scroll minus the map's view origin.
 */
package app.game.physics;

import app.game.creature.Creature;
import app.game.creature.Player2;
import app.game.creature.Role;
import app.ui.tiles.GameMap;
import app.ui.tiles.MapLayer;
import app.text.GameCanvas;
import app.text.TextPanel;
import game.GameScene;
import game.GameState;
import game.MainCanvas;
import game.Rect;
import game.ScriptRunner;

public final class SpritePhysics {
   /**
    * Replaced by each loadMap call; the collision, drawing and camera methods all read its cell
    * sizes and cell values.
    */
   public GameMap map;
   private boolean dirty = false;
   /**
    * Two integers per line of text frame 14, filled by loadConfig together with labels and indexed
    * the same way.
    */
   private int[][] tileRanges;
   /**
    * Third field of each line of text frame 14, one entry per line.
    */
   public String[] labels;
   /**
    * Map ids per stage index. loadStage subtracts mapIdShift to compare one with an entry number;
    * for example, stage 4 gives 72 - 58 = 14.
    */
   public static final int[] stageMapBase = new int[]{59, 63, 67, 58, 72, 76, 80, 84, 87, 90, 93, 96};
   /**
    * Field 6 of the loaded stage entry, cast to byte.
    */
   public byte startKind = 0;
   /**
    * Set to 0, 29 or 1 by loadStage, according to the leading text of field 1 of the stage entry.
    */
   public byte charId = 0;
   public boolean useLastRole = false;
   /**
    * Three ints from fields 3 to 5 of the stage entry; the array is allocated on the first
    * loadStage and reused after that.
    */
   public int[] rolesPresent;
   /**
    * Added to the map number in loadMap, so loadMap(1) loads map 59, which is the first
    * stageMapBase entry.
    */
   public int mapIdShift = 58;
   /**
    * View-sized rectangle created on the first renderMap and moved to the scroll position on every
    * call.
    */
   public Rect bounds;

   /**
    * Builds a fresh GameMap for map mapId + mapIdShift in set 0, with floor offset 1. The floor
    * offset is subtracted from cell bottoms wherever roles are later snapped onto floors.
    */
   public final void loadMap(int mapId) {
      this.map = new GameMap();
      this.map.loadMap(0, mapId + this.mapIdShift);
      this.map.setFloorOffset(1);
      this.dirty = false;
   }

   /**
    * Creates layer 97 of set 0 from the current map, so loadMap must have run first.
    */
   public final MapLayer getBattleBackdrop(int index) {
      return this.map.createLayer(0, 97);
   }

   /**
    * Parses text frame 14 only while either table is still null, so later calls keep the first
    * result. Each line is cut at the "|" separator into two integers and a label, and a
    * non-numeric integer field throws NumberFormatException. If opening the frame throws, the
    * trace is printed and the tables are sized from whatever line count source then reports.
    */
   public final void loadConfig() {
      if (this.tileRanges == null || this.labels == null) {
         TextPanel source = new TextPanel();
         TextPanel line = new TextPanel();

         try {
            source.loadText(MainCanvas.rawResources.openFrameStream(14));
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.tileRanges = new int[source.getLineCount()][2];
         this.labels = new String[source.getLineCount()];

         for(int index = 0; index < source.getLineCount(); ++index) {
            line.setText(source.getLine(index));
            line.setWrappedText(240, "|");
            this.tileRanges[index][0] = Integer.parseInt(line.getLine(0));
            this.tileRanges[index][1] = Integer.parseInt(line.getLine(1));
            this.labels[index] = line.getLine(2);
         }

      }
   }

   /**
    * Reads one entry of a stage text frame and fills charId, useLastRole, rolesPresent and
    * startKind from its "|"-separated fields.
    */
   public final void loadStage(int stage, int entry) {
      if (this.rolesPresent == null) {
         this.rolesPresent = new int[3];
      }

      TextPanel source = new TextPanel();
      TextPanel fields = new TextPanel();

      try {
         // Frame 1 is used only for a stage below GameState.step once step is beyond 4; in every
         // other case frame 0 is used.
         if (stage < GameState.step && GameState.step > 4) {
            source.loadText(MainCanvas.rawResources.openFrameStream(1));
         } else {
            source.loadText(MainCanvas.rawResources.openFrameStream(0));
         }

         System.out.println((new StringBuffer()).append(" ").append(source.getLine(entry + 1)).toString());
         fields.setText(source.getLine(entry + 1));
         fields.setWrappedText(10000, "|");
      } catch (Exception e) {
         e.printStackTrace();
      }

      byte id;
      // The leading text of field 1 picks charId: one prefix gives 0, another gives 29, and
      // anything else gives 1.
      if (fields.getLine(1).startsWith("多啦")) {
         id = 0;
      } else if (fields.getLine(1).startsWith("大助")) {
         id = 29;
      } else {
         id = 1;
      }

      this.charId = id;
      this.useLastRole = Integer.parseInt(fields.getLine(2)) == 1;
      // The entry that matches this stage's base map never reuses the last role. For example,
      // stage 0 with entry 1 (59 - 58) forces useLastRole to false, whatever field 2 holds.
      if (stageMapBase[stage] - this.mapIdShift == entry) {
         this.useLastRole = false;
      }

      // Fields 3, 4 and 5 fill rolesPresent in order.
      for(int index = 0; index < 3; ++index) {
         this.rolesPresent[index] = Integer.parseInt(fields.getLine(index + 3));
      }

      this.startKind = (byte)Integer.parseInt(fields.getLine(6));
   }

   /**
    * Draws map objects, the exit door and NPCs, all offset by the shared scroll minus the view
    * origin, and passes advance through to each draw. Once the map reports finished, hidden
    * objects are drawn too, and the door appears only from then on.
    */
   private void drawEntities(boolean advance) {
      int index;
      if (this.map.objects != null) {
         for(index = 0; index < this.map.objects.length; ++index) {
            if (this.map.objects[index] != null && (this.map.isFinished() || !this.map.objects[index].isHidden())) {
               this.map.objects[index].draw(GameMap.getScrollX() - this.map.getViewX(), GameMap.getScrollY() - this.map.getViewY(), advance);
            }
         }
      }

      if (this.map.exitDoor != null && this.map.isFinished()) {
         this.map.exitDoor.draw(GameMap.getScrollX() - this.map.getViewX(), GameMap.getScrollY() - this.map.getViewY(), advance);
      }

      // NPCs are drawn only while the script runner allows it.
      if (this.map.npcs != null && ScriptRunner.areNpcsShown()) {
         for(index = 0; index < this.map.npcs.length; ++index) {
            if (this.map.npcs[index] != null) {
               this.map.npcs[index].draw(GameMap.getScrollX() - this.map.getViewX(), GameMap.getScrollY() - this.map.getViewY(), advance);
            }
         }
      }

   }

   public final void renderMap() {
      // Skips drawing while the script runner hides the scene or before any map has been loaded.
      if (!ScriptRunner.isVisible()) {
         return;
      }
      if (this.map == null) {
         return;
      }
      // bounds is sized once, from the first map's view; later maps keep that size.
      if (this.bounds == null) {
         this.bounds = new Rect(0, 0, this.map.getViewWidth(), this.map.getViewHeight());
      }
      this.bounds.setPosition(GameMap.getScrollX(), GameMap.getScrollY());
      this.map.draw();
   }

	/**
	 * Turns a direction code into facing, state and velocity for one role. Codes 1 and 2 first
	 * raise action type 0 to 1 and then fall through to the default path. Codes 3 and 4 act only
	 * while the type is 7, moving the role and the camera together up or down by at most 4 pixels
	 * per call.
	 */
	public final void applyAction(Role role, int action) {
		int speed = role.getWalkSpeed();
		role.getWalkSpeed();
      Role actor = role;
      SpritePhysics self = this;
      boolean handled = false;
      switch(action) {
      // Walking left or right from type 0 starts walking type 1 before the shared handling below.
      case 1:
      case 2:
         if (actor.isActionType(0)) {
            actor.setActionType(1);
         }
      default:
         // Code 0 keeps the previous state but still sets facing 0, which clears horizontal speed
         // further down.
         if (action != 0) {
            actor.setState(action);
         }

         actor.setFacing(action);
         // Only types 1, 6 and 7 go on to the velocity step; any other type returns with only
         // facing and state changed.
         switch(actor.getActionType()) {
         case 1:
            int tile = self.tileAt(actor, 0, 0);
            if (isSolid(tile)) {
               if (isSlope(tile)) {
                  // On a slope, the walk speed is split into x and y parts using sin and cos of
                  // the 20-by-20 diagonal from GameCanvas.atan, each divided by 1000.
                  // steerAroundTile then turns these into a velocity along the slope, and the
                  // facing-based velocity below is skipped.
                  self.steerAroundTile(actor, actor.getWalkSpeed() * GameCanvas.sin(GameCanvas.atan(20, 20)) / 1000, actor.getWalkSpeed() * GameCanvas.cos(GameCanvas.atan(20, 20)) / 1000);
                  return;
               }

               boolean climbable = false;
               // Tiles 41 to 43 skip the edge test and go straight to the facing-based velocity.
               switch(tile) {
               case 41:
               case 42:
               case 43:
                  climbable = true;
               }

               if (climbable) {
                  System.out.println(" 123131");
                  break;
               }

               // Probes one walk step ahead in the facing direction. An empty cell (-1) there
               // means the role has walked off an edge, so it switches to type 6 with zero
               // vertical speed and is pushed 1 pixel down.
               int offset;
               if (actor.isFacing(2)) {
                  offset = speed;
               } else {
                  offset = -speed;
               }

               if (self.tileAt(actor, offset, 0) == -1) {
                  actor.setActionType(6);
                  actor.setVelocityY(0);
                  actor.setPosY(actor.getPosY() + 1);
               }
            }
            break;
         case 6:
         case 7:
            break;
         default:
            return;
         }

         // Facing 1 moves left and facing 2 moves right at walk speed; facing 0 stops.
         switch(actor.getFacing()) {
         case 0:
            actor.setVelocityX(0);
            break;
         case 1:
            actor.setVelocityX(-speed);
            return;
         case 2:
            actor.setVelocityX(speed);
            return;
         default:
            break;
         }
         break;
      case 3: {
         // The upward climb probes up to 4 pixels above the head, measured from posY minus
         // bounds.height.
         if (actor.getActionType() == 7) {
            for(int step = 0; step < 4; ++step) {
               int tile = self.tileAt(actor, 0, -step - actor.bounds.height);
               // Tile 99 stops the climb just below it, moving the role only by the pixels already
               // probed.
               if (tile == 99) {
                  actor.setPosY(actor.getPosY() - step);
                  return;
               }

               // Tiles 2 and 3 end the climb: the role is placed on its row's bottom minus the
               // floor offset and returned to type 0. With 16-pixel cells and floor offset 1, a
               // probe in row 4 puts posY at 4*16 + 16 - 1 = 79.
               if (tile == 2) {
                  actor.setPosY(self.getColumn(actor.getPosY() - step - actor.bounds.height) * self.map.getCellWidth() + self.map.getCellWidth() - self.map.getFloorOffset());
                  actor.setActionType(0);
                  return;
               }

               if (tile == 3) {
                  actor.setPosY(self.getColumn(actor.getPosY() - step - actor.bounds.height) * self.map.getCellWidth() + self.map.getCellWidth() - self.map.getFloorOffset());
                  actor.setActionType(0);
                  return;
               }
            }

            // Nothing stopped the climb within 4 pixels, so the role and the camera move up
            // together by the full 4.
            actor.setPosY(actor.getPosY() - 4);
            self.moveCamera(0, -4);
         }
         break;
      }
      case 4: {
         if (actor.getActionType() == 7) {
            // The downward climb probes the 4 pixels from the feet downward.
            for(int step = 0; step < 4; ++step) {
               int tile = self.tileAt(actor, 0, step);
               // An empty cell ends the climb as type 6, falling from rest and no longer grounded.
               // break leaves the probe loop.
               if (tile == -1) {
                  actor.setPosY(actor.getPosY() + step);
                  actor.setActionType(6);
                  actor.setOnGround(false);
                  actor.setVelocityX(0);
                  actor.setVelocityY(0);
                  handled = true;
                  break;
               }

               // Tile 99 below makes the role step one cell sideways, left in state 2 and right
               // otherwise. It then stands 1 pixel above the probed row's top, grounded, as type
               // 0.
               if (tile == 99) {
                  int posX = actor.getPosX();
                  if (actor.isState(2)) {
                     posX += -self.map.getCellHeight();
                  } else {
                     posX += self.map.getCellHeight();
                  }

                  actor.setPosX(posX);
                  actor.setPosY(self.getColumn(actor.getPosY() + step) * self.map.getCellWidth() - 1);
                  actor.setActionType(0);
                  actor.setOnGround(true);
                  handled = true;
                  break;
               }
            }

            // Role and camera move 4 pixels down only when nothing was hit.
            if (!handled) {
               actor.setPosY(actor.getPosY() + 4);
               self.moveCamera(0, 4);
            }
         }
         break;
      }
      }

   }

	/**
	 * Adjusts a role's velocity for the coming move against ladders, ceilings and floors, then
	 * handles side contact with slope faces. posY is read as the feet and posY - bodyHeight as the
	 * head. Roles in state 1 or 2 test columns across bodyWidth on both sides of posX; other roles
	 * test only the column of posX. velX and velY are captured on entry for the ground-slide step
	 * near the end.
	 */
	public final void resolveCollision(Role role) {
		int velX = role.getVelocityX();
		int velY = role.getVelocityY();

		Role actor = role;
		final SpritePhysics self = this;
		int col1;
		int col2;
		if (actor.isState(2)) {
			col1 = (actor.getPosX() - actor.bodyWidth) / self.map.getCellHeight();
			col2 = (actor.getPosX() + actor.bodyWidth) / self.map.getCellHeight();
		} else if (actor.isState(1)) {
			col1 = (actor.getPosX() - actor.bodyWidth) / self.map.getCellHeight();
			col2 = (actor.getPosX() + actor.bodyWidth) / self.map.getCellHeight();
		} else {
			col1 = actor.getPosX() / self.map.getCellHeight();
			col2 = col1;
		}
		// The loop below runs from row1 down to row2, so it visits cells only when the move does
		// not end in a lower row.
		int row1 = (actor.getPosY()) / self.map.getCellWidth();
		int row2 = (actor.getPosY() + actor.getVelocityY()) / self.map.getCellWidth();

		// Ladder tiles 41/42 start a climb for action 29.
		for (int i = row1; i >= row2; i--) {
			for (int j = col1; j <= col2; j++) {
				int tile = self.tileIdAt(i, j);
				// The cast requires any role that reaches a 41 or 42 cell here to be a Player2.
				// With action 29, a 41 cell while facing 2, or a 42 cell in state 1, starts type 7
				// with x at that cell's left edge plus 12, and the rest of the method is skipped.
				if ((tile == 41 || tile == 42) && ((Player2) actor).getAction() == 29) {
					if (tile == 41 && actor.isFacing(2)) {
						actor.setActionType(7);
						actor.setPosX((j * self.map.getCellHeight()) + 12);
						System.out.println(" jump right " + actor.getPosX());
						System.out.println(" x1=" + col1 + " x2=" + col2 + " " + self.getRow(actor.getPosX()));
						return;
					}
					if (tile == 42 && actor.isState(1)) {
						System.out.println(" jump left " + actor.getPosX() + "  " + j);
						System.out.println(" x1=" + col1 + " x2=" + col2 + " " + self.getRow(actor.getPosX()));
						actor.setActionType(7);
						actor.setPosX((j * self.map.getCellHeight()) + 12);
						return;
					}
				}
			}
		}

		// Rising roles have the head's path checked against ceilings.
		if (role.getVelocityY() < 0) {
			if (role.isState(2)) {
				col1 = (role.getPosX() - role.bodyWidth) / map.getCellHeight();
				col2 = (role.getPosX() + role.bodyWidth) / map.getCellHeight();
			} else if (role.isState(1)) {
				col1 = (role.getPosX() - role.bodyWidth) / map.getCellHeight();
				col2 = (role.getPosX() + role.bodyWidth) / map.getCellHeight();
			} else {
				col1 = role.getPosX() / map.getCellHeight();
				col2 = col1;
			}

			row1 = (role.getPosY() - role.bodyHeight) / map.getCellWidth();
			row2 = (role.getPosY() - role.bodyHeight + role.getVelocityY()) / map.getCellWidth();
			for (int i = row1; i >= row2; i--) {
				for (int j = col1; j <= col2; j++) {
					int tile = tileIdAt(i, j);
					// Tiles 97 to 99 act as ceilings: the head is put one pixel below that row and
					// vertical speed is cleared. break leaves only the column loop, so higher rows
					// are still visited.
					if (tile == 99 || tile == 98 || tile == 97) {
						role.setPosY((i + 1) * map.getCellWidth() + role.bodyHeight + 1);
						role.setVelocityY(0);
						break;
					}
					// True when the role's own cell is neither 41 nor 42.
					boolean offLadder = tileAt(role, 0, 0) != 42 && tileAt(role, 0, 0) != 41;
					if (tile == 41 || tile == 42) {
						// Without action 29, tiles 41 and 42 stop the head like a ceiling.
						if (((Player2) role).getAction() != 29) {
							role.setPosY((i + 1) * map.getCellWidth() + role.bodyHeight + 1);
							role.setVelocityY(0);
							break;
						}
						// With action 29 and outside a ladder cell, the role is stopped only if
						// two more cells are also outside the ladder tiles. The first is the cell
						// half its width to the side (right in state 1, left otherwise); the
						// second is the cell at its previous position, which must be empty.
						if (offLadder) {
							if (tileAt(role, role.isState(1) ? role.bounds.width / 2 : -role.bounds.width / 2, 0) != 42
									&& tileAt(role, role.isState(1) ? role.bounds.width / 2 : -role.bounds.width / 2, 0) != 41
									&& tileIdAt(getColumn(((Player2) role).getPrevY()), getRow(((Player2) role).getPrevX())) == -1) {
								role.setPosY((i + 1) * map.getCellWidth() + role.bodyHeight + 1);
								role.setVelocityY(0);
							}
							break;
						}
					}
				}
			}
		} else {
			// Falling or level roles have only the column of posX checked, from the feet's row
			// down to the row after the move.
			int column = getRow(role.getPosX());
			row1 = role.getPosY() / map.getCellWidth();
			row2 = (role.getPosY() + role.getVelocityY()) / map.getCellWidth();
			for (int i = row1; i <= row2; i++) {
				int tile = tileIdAt(i, column);
				// Non-solid tiles, including 23 and 26, let the role pass in this branch.
				if (isSolid(tile)) {
					if (isSlope(tile)) {
						// Each slope case works out the surface height under posX. If the move
						// crosses that surface, vy is shortened to land on it exactly and the role
						// halts. tileX is the left edge of the slope run, found by stepping back
						// getSlopeOffset columns.
						switch (tile) {
						// Tile 21: within floorOffset pixels of the run's start, the surface sits
						// floorOffset above the row bottom; further right it rises one pixel per
						// pixel of offset.
						case 21: {
							int tileX = (column - getSlopeOffset(i, column)) * map.getCellHeight();
							int height = map.getFloorOffset();
							if (role.getPosX() - tileX > height) {
								int offset = role.getPosX() - tileX;
								if (role.getPosY() + role.getVelocityY() >= (i + 1) * map.getCellWidth() - offset
										&& role.getPosY() <= (i + 1) * map.getCellWidth() - offset) {
									role.setVelocityY((i + 1) * map.getCellWidth() - offset - role.getPosY());
									if (offset == 0) {
										role.setVelocityY(role.getVelocityY() - 1);
									}
									halt(role);
								}
								break;
							}
							if (role.getPosY() + role.getVelocityY() >= (i + 1) * map.getCellWidth() - map.getFloorOffset()
									&& role.getPosY() <= (i + 1) * map.getCellWidth() - map.getFloorOffset()) {
								role.setVelocityY((i + 1) * map.getCellWidth() - map.getFloorOffset() - role.getPosY());
								halt(role);
							}
							break;
						}
						// Tile 22: the surface rises with offset while offset stays below
						// cellHeight - (cellWidth - floorOffset); past that it lies floorOffset
						// above the bottom.
						case 22: {
							int tileX = (column - getSlopeOffset(i, column)) * map.getCellHeight();
							int gap = map.getCellWidth() - map.getFloorOffset();
							if (role.getPosX() - tileX < map.getCellHeight() - gap) {
								int offset = role.getPosX() - tileX;
								if (role.getPosY() + role.getVelocityY() >= (i + 1) * map.getCellWidth() - offset
										&& role.getPosY() <= (i + 1) * map.getCellWidth() - offset) {
									role.setVelocityY((i + 1) * map.getCellWidth() - offset - role.getPosY());
									if (offset == 0) {
										role.setVelocityY(role.getVelocityY() - 1);
									}
									halt(role);
								}
								break;
							}
							if (role.getPosY() + role.getVelocityY() >= (i + 1) * map.getCellWidth() - map.getFloorOffset()
									&& role.getPosY() <= (i + 1) * map.getCellWidth() - map.getFloorOffset()) {
								role.setVelocityY((i + 1) * map.getCellWidth() - map.getFloorOffset() - role.getPosY());
								halt(role);
							}
							break;
						}
						// Tile 24: more than cellWidth - floorOffset pixels into the run, the
						// surface is the row top plus offset, falling to the right; before that it
						// lies floorOffset above the bottom.
						case 24: {
							int tileX = (column - getSlopeOffset(i, column)) * map.getCellHeight();
							int gap = map.getCellWidth() - map.getFloorOffset();
							if (role.getPosX() - tileX > gap) {
								int offset = role.getPosX() - tileX;
								if (role.getPosY() + role.getVelocityY() >= i * map.getCellWidth() + offset
										&& role.getPosY() <= i * map.getCellWidth() + offset) {
									role.setVelocityY(i * map.getCellWidth() + offset - role.getPosY());
									halt(role);
								}
								break;
							}
							if (role.getPosY() + role.getVelocityY() >= (i + 1) * map.getCellWidth() - map.getFloorOffset()
									&& role.getPosY() <= (i + 1) * map.getCellWidth() - map.getFloorOffset()) {
								role.setVelocityY((i + 1) * map.getCellWidth() - map.getFloorOffset() - role.getPosY());
								halt(role);
							}
							break;
						}
						// Tile 25 uses the same falling surface while offset is below cellHeight -
						// floorOffset.
						case 25: {
							int tileX = (column - getSlopeOffset(i, column)) * map.getCellHeight();
							int height = map.getFloorOffset();
							if (role.getPosX() - tileX < map.getCellHeight() - height) {
								int offset = role.getPosX() - tileX;
								if (role.getPosY() + role.getVelocityY() >= i * map.getCellWidth() + offset
										&& role.getPosY() <= i * map.getCellWidth() + offset) {
									role.setVelocityY(i * map.getCellWidth() + offset - role.getPosY());
									halt(role);
								}
								break;
							}
							if (role.getPosY() + role.getVelocityY() >= (i + 1) * map.getCellWidth() - map.getFloorOffset()
									&& role.getPosY() <= (i + 1) * map.getCellWidth() - map.getFloorOffset()) {
								role.setVelocityY((i + 1) * map.getCellWidth() - map.getFloorOffset() - role.getPosY());
								halt(role);
							}
							break;
						}
						// Full rising slopes: the surface is the row bottom minus offset. With
						// 16-pixel cells, tile 32 in column 5, row 3 has slope offset 1, so tileX
						// is 64. At posX 84 the offset is 20 and the surface is at 64 - 20 = 44,
						// so feet at 40 moving 6 get vy 4. At offset 0 the landing is one pixel
						// higher.
						case 31:
						case 32:
						case 33: {
							int offset = role.getPosX() - (column - getSlopeOffset(i, column)) * map.getCellHeight();
							if (role.getPosY() + role.getVelocityY() >= (i + 1) * map.getCellWidth() - offset
									&& role.getPosY() <= (i + 1) * map.getCellWidth() - offset) {
								role.setVelocityY((i + 1) * map.getCellWidth() - offset - role.getPosY());
								if (offset == 0) {
									role.setVelocityY(role.getVelocityY() - 1);
								}
								halt(role);
							}
							break;
						}
						// Full falling slopes: the surface is the row top plus offset.
						case 36:
						case 37:
						case 38: {
							int offset = role.getPosX() - (column - getSlopeOffset(i, column)) * map.getCellHeight();
							if (role.getPosY() + role.getVelocityY() >= i * map.getCellWidth() + offset
									&& role.getPosY() <= i * map.getCellWidth() + offset) {
								role.setVelocityY(i * map.getCellWidth() + offset - role.getPosY());
								halt(role);
							}
							break;
						}
						default:
							break;
						}
					} else {
						// Flat solid tile: lift is how far the floor stands above the row bottom.
						// Tiles 101 to 120 give cell - 100, so 103 lifts by 3. Other tiles start
						// at floorOffset, and the slope ids reshape it.
						int posX = role.getPosX();
						int y = i * map.getCellWidth();
						int cellRow = getColumn(y);
						int cellColumn = getRow(posX);
						int cell = tileIdAt(cellRow, cellColumn);
						int lift;
						if (cell >= 101 && cell <= 120) {
							lift = cell - 101 + 1;
						} else {
							int tileX = (cellColumn - getSlopeOffset(cellRow, cellColumn)) * map.getCellHeight();
							int height = map.getFloorOffset();
							switch (cell) {
							case 21:
								if (posX - tileX > map.getFloorOffset()) {
									height = posX - tileX;
								}
								break;
							case 22: {
								int gap = map.getCellWidth() - map.getFloorOffset();
								if (posX - tileX < map.getCellHeight() - gap) {
									height = posX - tileX;
								}
								break;
							}
							case 24:
								if (posX - tileX > map.getCellWidth() - map.getFloorOffset()) {
									height = map.getCellWidth() - (posX - tileX);
								}
								break;
							case 25: {
								int slope = map.getFloorOffset();
								if (posX - tileX < map.getCellHeight() - slope) {
									height = map.getCellWidth() - (posX - tileX);
								}
								break;
							}
							case 31:
							case 32:
							case 33:
								height = posX - tileX;
								break;
							case 36:
							case 37:
							case 38:
								height = map.getCellWidth() - (posX - tileX);
								break;
							default:
								break;
							}
							lift = height;
						}

						// Same crossing test as for slopes. With 16-pixel cells, row 3 and lift 4,
						// the floor is at 60, so feet at 58 moving 5 get vy 2 and stop there.
						if (role.getPosY() + role.getVelocityY() >= (i + 1) * map.getCellWidth() - lift
								&& role.getPosY() <= (i + 1) * map.getCellWidth() - lift) {
							role.setVelocityY((i + 1) * map.getCellWidth() - lift - role.getPosY());
							halt(role);
						}
					}
				}
			}
		}

		// A grounded role moving sideways off a slope gets its x speed scaled by how much vy was
		// trimmed: gx = vy * velX / velY, with velY 0 taken as 1. For example, velX 4, velY 8 and
		// a trimmed vy of 2 give gx 1. gx is kept only if the cell at that offset is solid flat
		// ground.
		if (role.isOnGround()) {
			if (velX == 0) {
				return;
			}
			int tile1 = tileAt(role, 0, role.getVelocityY());
			if (isSlope(tile1)) {return;}
			if (velY == 0) {
				velY = 1;
			}
			int gx = (role.getVelocityY() * velX) / velY;
			int tile2 = tileAt(role, gx, role.getVelocityY());
			if (isSolid(tile2) && !isSlope(tile2)) {
				role.setVelocityX(gx);
			}
			return;
		}

		// Airborne roles: the cell at the predicted position is tested for slope faces hit from
		// the side. edgeX, edgeY is the foot of the slope run. If the predicted point lies past
		// the diagonal while the current x is still short of it, x is set onto the diagonal at the
		// predicted height and the role halts.
		int nextX = role.getPosX() + role.getVelocityX();
		int nextY = role.getPosY() + role.getVelocityY();
		int tileColumn = nextX / map.getCellHeight();
		int tileRow = nextY / map.getCellWidth();
		int tileX = tileColumn * map.getCellHeight();
		int tileY = tileRow * map.getCellWidth();
		switch (tileIdAt(tileRow, tileColumn)) {
		case 21:
		case 31:
		case 32:
		case 33: {
			int edgeX = tileX - map.getCellHeight() * getSlopeOffset(tileRow, tileColumn);
			int edgeY = tileY + map.getCellWidth();
			if (nextX - edgeX >= Math.abs(nextY - edgeY) && role.getPosX() - edgeX < Math.abs(nextY - edgeY)) {
				role.setPosX(edgeX + Math.abs(nextY - edgeY));
				halt(role);
				return;
			}
			break;
		}
		case 22: {
			int edgeX = tileX - map.getCellHeight() * getSlopeOffset(tileRow, tileColumn);
			int edgeY = tileY + map.getCellWidth();
			// Tile 22 counts side contact only within floorOffset pixels of the row bottom.
			if (Math.abs(nextY - edgeY) < map.getFloorOffset() && nextX - edgeX >= Math.abs(nextY - edgeY)
					&& role.getPosX() - edgeX < Math.abs(nextY - edgeY)) {
				role.setPosX(edgeX + Math.abs(nextY - edgeY));
				halt(role);
				return;
			}
			break;
		}
		case 23:
			// Tile 23: coming from the left, from further away than the vertical distance to the
			// cell top, the role is placed one pixel inside the column's left edge and one pixel
			// above its top, at rest.
			if (role.getPosX() < tileColumn * map.getCellHeight() && tileX - role.getPosX() > Math.abs(nextY - tileY)) {
				role.setPosX(tileColumn * map.getCellHeight() + 1);
				role.setPosY(tileRow * map.getCellWidth() - 1);
				role.setVelocityY(0);
				halt(role);
				return;
			}
			break;
		case 24: {
			// Falling runs are anchored at their right end: the cell's left edge plus one cell,
			// minus the slope offset in cells.
			int edgeX = tileX + map.getCellHeight() * (1 - getSlopeOffset(tileRow, tileColumn));
			int edgeY = tileY + map.getCellWidth();
			if (Math.abs(nextY - edgeY) < map.getFloorOffset() && edgeX - nextX >= Math.abs(nextY - edgeY)
					&& edgeX - role.getPosX() < Math.abs(nextY - edgeY)) {
				role.setPosX(edgeX - Math.abs(nextY - edgeY));
				halt(role);
				return;
			}
			break;
		}
		case 25:
		case 36:
		case 37:
		case 38: {
			int edgeX = tileX + map.getCellHeight() * (1 - getSlopeOffset(tileRow, tileColumn));
			int edgeY = tileY + map.getCellWidth();
			if (edgeX - nextX >= Math.abs(nextY - edgeY) && edgeX - role.getPosX() < Math.abs(nextY - edgeY)) {
				role.setPosX(edgeX - Math.abs(nextY - edgeY));
				halt(role);
				return;
			}
			break;
		}
		// Tile 26: from beyond the right edge, the role is placed on the cell's top-right corner
		// with vy cleared.
		case 26: {
			int edgeX = tileX + map.getCellHeight();
			if (role.getPosX() > tileColumn * map.getCellHeight() && role.getPosX() - edgeX > Math.abs(nextY - tileY)) {
				role.setPosX((tileColumn + 1) * map.getCellHeight());
				role.setPosY(tileRow * map.getCellWidth());
				role.setVelocityY(0);
				halt(role);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Divides a y value by the cell width and clamps the result to 0..getColumnCount()-1. Callers
	 * use it as a row index; for example, y 40 with 16-pixel cells gives 2.
	 */
	public final int getColumn(int val) {
		int row = val / map.getCellWidth();
		if (row < 0) {
			row = 0;
		}
		if (row >= map.getColumnCount()) {
			row = map.getColumnCount() - 1;
		}
		return row;
	}

	/**
	 * Divides an x value by the cell height and clamps the result to 0..getRowCount()-1. Callers
	 * use it as the column index for tileIdAt.
	 */
	public final int getRow(int val) {
		int col = val / map.getCellHeight();
		if (col < 0) {
			col = 0;
		}
		if (col >= map.getRowCount()) {
			col = map.getRowCount() - 1;
		}
		return col;
	}

  /**
   * Sets a role's velocity so that a move of about speedX by speedY follows the slope under it.
   * The tile and whether the role is in state 1 pick a shape code from 1 to 6, and the slope
   * offset goes into the tens digit, so tile 32 in state 1 gives 2 + 10 = 12. On a non-slope tile
   * the code stays at -1, matching no shape case, so the velocity is left unchanged.
   */
  private void steerAroundTile(Role role, int speedX, int speedY) {
     int slopeType = -1;

     int row = getRowAt(role, 0);
     int column = getColumnAt(role, 0);
     int tile = tileIdAt(row, column);
     switch(tile) {
     case 21:
        if (!role.isState(1)) {
           slopeType = 1;
        } else {
           slopeType = 6;
        }
        break;
     case 22:
        if (role.isState(1)) {
           slopeType = 2;
        } else {
           slopeType = 5;
        }
        break;
     case 24:
        if (role.isState(1)) {
           slopeType = 5;
        } else {
           slopeType = 3;
        }
        break;
     case 25:
        if (role.isState(1)) {
           slopeType = 4;
        } else {
           slopeType = 6;
        }
        break;
     case 31:
     case 32:
     case 33:
        if (role.isState(1)) {
           slopeType = 2;
        } else {
           slopeType = 1;
        }
        break;
     case 36:
     case 37:
     case 38:
        if (role.isState(1)) {
           slopeType = 4;
        } else {
           slopeType = 3;
        }
     }

     // Units digit: slope shape, tens digit: slope offset.
     slopeType = slopeType + getSlopeOffset(row, column) * 10;
     int dy = speedY;
     int dx = speedX;
     Role actor = role;
     int kind = slopeType;
     SpritePhysics self = this;
     int tileColumn = actor.getPosX() / self.map.getCellHeight();
     int tileRow = actor.getPosY() / self.map.getCellWidth();
     // edgeX and edgeY start at the top-left of the role's cell and are then shifted per shape to
     // the corner the diagonal passes through.
     int edgeX = tileColumn * self.map.getCellHeight();
     int edgeY = tileRow * self.map.getCellWidth();
     switch(kind % 10) {
     case 1:
        edgeX -= self.map.getCellHeight() * (kind / 10);
        edgeY += self.map.getCellWidth();
        // Shape 1 is anchored at the bottom of the run's left end. Equal x and y distances put the
        // role on the diagonal, so it moves dx right and dy up. Extra x distance is taken off dx.
        // Otherwise vy covers only the part that reaches the line, or is 0 if dx does not get
        // there.
        if (Math.abs(actor.getPosX() - edgeX) == Math.abs(actor.getPosY() - edgeY)) {
           actor.setVelocityX(dx);
           actor.setVelocityY(-dy);
        } else if (Math.abs(actor.getPosX() - edgeX) > Math.abs(actor.getPosY() - edgeY)) {
           int excess = Math.abs(actor.getPosX() - edgeX) - Math.abs(actor.getPosY() - edgeY);
           actor.setVelocityX(dx - excess);
           actor.setVelocityY(-dy);
        } else {
           actor.setVelocityX(dx);
           if (Math.abs(actor.getPosX() - edgeX) + dx < Math.abs(actor.getPosY() - edgeY)) {
              actor.setVelocityY(0);
           } else {
              actor.setVelocityY(Math.abs(actor.getPosY() - edgeY) - Math.abs(actor.getPosX() - edgeX) - dy);
           }
        }

        // A result landing exactly on a cell corner is nudged one pixel right and one pixel up.
        if ((actor.getPosX() + actor.getVelocityX()) % self.map.getCellHeight() == 0 && (actor.getPosY() + actor.getVelocityY()) % self.map.getCellWidth() == 0) {
           actor.setVelocityX(actor.getVelocityX() + 1);
           actor.setVelocityY(actor.getVelocityY() - 1);
           return;
        }
        break;
     // Shape 2 mirrors shape 1: anchored on the cell top at the run's right end, it moves left,
     // with dy downward.
     case 2:
        edgeX += self.map.getCellHeight() * (1 - kind / 10);
        if (Math.abs(actor.getPosX() - edgeX) == Math.abs(actor.getPosY() - edgeY)) {
           actor.setVelocityX(-dx);
           actor.setVelocityY(dy);
        } else if (Math.abs(actor.getPosX() - edgeX) > Math.abs(actor.getPosY() - edgeY)) {
           actor.setVelocityX(Math.abs(actor.getPosX() - edgeX) - Math.abs(actor.getPosY() - edgeY) - dx);
           actor.setVelocityY(dy);
        } else {
           actor.setVelocityX(-dx);
           if (Math.abs(actor.getPosX() - edgeX) + dx < Math.abs(actor.getPosY() - edgeY)) {
              actor.setVelocityY(0);
           } else {
              actor.setVelocityY(dy - (Math.abs(actor.getPosY() - edgeY) - Math.abs(actor.getPosX() - edgeX)));
           }
        }

        if ((actor.getPosX() + actor.getVelocityX()) % self.map.getCellHeight() == 0 && (actor.getPosY() + actor.getVelocityY()) % self.map.getCellWidth() == 0) {
           actor.setVelocityX(actor.getVelocityX() - 1);
           actor.setVelocityY(actor.getVelocityY() + 1);
           return;
        }
        break;
     // Shape 3 is anchored on the cell top at the run's left end and moves right and down.
     case 3:
        edgeX -= self.map.getCellHeight() * (kind / 10);
        if (Math.abs(actor.getPosX() - edgeX) == Math.abs(actor.getPosY() - edgeY)) {
           actor.setVelocityX(dx);
           actor.setVelocityY(dy);
        } else if (Math.abs(actor.getPosX() - edgeX) > Math.abs(actor.getPosY() - edgeY)) {
           actor.setVelocityX(dx - (Math.abs(actor.getPosX() - edgeX) - Math.abs(actor.getPosY() - edgeY)));
           actor.setVelocityY(dy);
        } else {
           actor.setVelocityX(dx);
           if (Math.abs(actor.getPosX() - edgeX) + dx < Math.abs(actor.getPosY() - edgeY)) {
              actor.setVelocityY(0);
           } else {
              actor.setVelocityY(dy - (Math.abs(actor.getPosY() - edgeY) - Math.abs(actor.getPosX() - edgeX)));
           }
        }
        break;
     // Shape 4 is anchored at the bottom of the run's right end and moves left and up.
     case 4:
        edgeX += self.map.getCellHeight() * (1 - kind / 10);
        edgeY = edgeY + self.map.getCellWidth();
        if (Math.abs(actor.getPosX() - edgeX) == Math.abs(actor.getPosY() - edgeY)) {
           actor.setVelocityX(-dx);
           actor.setVelocityY(-dy);
        } else if (Math.abs(actor.getPosX() - edgeX) > Math.abs(actor.getPosY() - edgeY)) {
           actor.setVelocityX(Math.abs(actor.getPosX() - edgeX) - Math.abs(actor.getPosY() - edgeY) - dx);
           actor.setVelocityY(-dy);
        } else {
           actor.setVelocityX(-dx);
           if (Math.abs(actor.getPosX() - edgeX) + dx < Math.abs(actor.getPosY() - edgeY)) {
              actor.setVelocityY(0);
           } else {
              actor.setVelocityY(Math.abs(actor.getPosY() - edgeY) - Math.abs(actor.getPosX() - edgeX) - dy);
           }
        }
        break;
     // Shapes 5 and 6 move right, or left in state 1. Shape 5 rises by dy until it is within
     // floorOffset of the cell bottom, then only to that line.
     case 5:
        edgeY = edgeY + self.map.getCellWidth();
        actor.setVelocityX(actor.isState(1) ? -dx : dx);
        if (Math.abs(actor.getPosY() - edgeY) + dy < self.map.getFloorOffset()) {
           actor.setVelocityY(-dy);
        } else {
           actor.setVelocityY(Math.abs(actor.getPosY() - edgeY) - self.map.getFloorOffset());
        }
        break;
     // Shape 6 descends by dy until it is cellWidth - floorOffset below the cell top, then stops
     // at that line.
     case 6:
        actor.setVelocityX(actor.isState(1) ? -dx : dx);
        if (Math.abs(actor.getPosY() - edgeY) + dy < self.map.getCellWidth() - self.map.getFloorOffset()) {
           actor.setVelocityY(dy);
        } else {
           actor.setVelocityY(self.map.getCellWidth() - self.map.getFloorOffset() - Math.abs(actor.getPosY() - edgeY));
        }
        break;
     default:
        break;
     }

  }

  /**
   * Returns how many cells a slope tile is from the start of its run. For 31 to 33 and 36 to 38
   * the offset comes from the id itself (0 to 2). The end pieces read a neighbour: 21 looks right
   * and a 33 there gives 1; 22 looks left and a 31 there gives 1; 24 and 25 do the same with 37/38
   * and 36/37. Non-slope tiles give 0.
   */
  private int getSlopeOffset(int row, int column) {
     int offset = 0;

     int tile;
     switch(tile = this.tileIdAt(row, column)) {
     case 21: {
        int next = this.tileIdAt(row, column + 1);
        int base;
        if (next > 31 && next < 34) {
           base = next - 1;
        } else {
           base = 31;
        }
        offset = base - 31;
        break;
     }
     case 22: {
        int next = this.tileIdAt(row, column - 1);
        int base;
        if (next >= 31 && next < 33) {
           base = next + 1;
        } else {
           base = 31;
        }
        offset = base - 31;
        break;
     }
     case 24: {
        int next = this.tileIdAt(row, column + 1);
        int base;
        if (next > 36 && next < 39) {
           base = next - 1;
        } else {
           base = 36;
        }
        offset = base - 36;
        break;
     }
     case 25: {
        int next = this.tileIdAt(row, column - 1);
        int base;
        if (next >= 36 && next < 38) {
           base = next + 1;
        } else {
           base = 36;
        }
        offset = base - 36;
        break;
     }
     case 31:
     case 32:
     case 33:
        offset = tile - 31;
        break;
     case 36:
     case 37:
     case 38:
        offset = tile - 36;
        break;
     default:
        break;
     }

     return offset;
  }

	/**
	 * Stops horizontal motion and marks the role grounded. Vertical velocity is left as the caller
	 * set it, so the landing move still happens.
	 */
	private static void halt(Role role) {
		role.setVelocityX(0);
		role.setOnGround(true);
	}

	/**
	 * Tiles that support standing. Every id that isSlope accepts is also here, while 23, 26 and 97
	 * to 99 are not.
	 */
	private static boolean isSolid(int tileId) {
		boolean rVal = false;
		switch (tileId) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 21:
		case 22:
		case 24:
		case 25:
		case 31:
		case 32:
		case 33:
		case 36:
		case 37:
		case 38:
		case 41:
		case 42:
		case 101:
		case 102:
		case 103:
		case 108:
		case 112:
		case 119:
		case 120:
			rVal = true;
			break;
		default:
			rVal = false;
			break;
		}
		return rVal;
	}

	/**
	 * Slope ids; resolveCollision and steerAroundTile handle each of them by its shape.
	 */
	private static boolean isSlope(int item) {
		boolean rVal = false;
		switch (item) {
		case 31:
		case 32:
		case 33:
		case 36:
		case 37:
		case 38:
		case 21:
		case 22:
		case 24:
		case 25:
			rVal = true;
			break;
		default:
			rVal = false;
			break;
		}
		return rVal;
	}

	/**
	 * Row index of posY + y, clamped like getColumn.
	 */
	public final int getRowAt(Role role, int y) {
		int col = (role.getPosY() + y) / map.getCellWidth();
		if (col < 0) {
			col = 0;
		}
		if (col >= map.getColumnCount()) {
			col = map.getColumnCount() - 1;
		}
		return col;
	}

	/**
	 * Column index of posX + x, clamped like getRow.
	 */
	private int getColumnAt(Role role, int x) {
		int row = (role.getPosX() + x) / map.getCellHeight();
		if (row < 0) {
			row = 0;
		}
		if (row >= map.getRowCount()) {
			row = map.getRowCount() - 1;
		}
		return row;
	}

	/**
	 * Cell value at the role's position shifted by x and y pixels. Clamping keeps lookups at the
	 * map edge inside the grid.
	 */
	public final int tileAt(Role role, int x, int y) {
		return map.getCellValue(getRowAt(role, y), getColumnAt(role, x));
	}

	/**
	 * Unclamped lookup; the arguments are the row first, then the column.
	 */
	private int tileIdAt(int tileY, int tileX) {
		return map.getCellValue(tileY, tileX);
	}

	/**
	 * Pushes a role back out of walls after a horizontal move, and keeps a Player2 inside the x
	 * limits held in map attributes 0 and 1. A null role is ignored.
	 */
	public final void clampToBounds(Role role) {
		if (role == null) {
			return;
		}
		if (role instanceof Player2) {
			// Half the hitbox must stay right of attribute 0; with limit 0, hitbox 20 and posX 5,
			// the role moves to 10. A grounded role on a slope is pushed through steerAroundTile
			// instead, so it also moves along the surface.
			if (role.getPosX() - (role.hitboxWidth >> 1) < map.getAttr(0)) {
				if (role.isOnGround() && isSlope(tileAt(role, 0, 0))) {
					role.setVelocityX(map.getAttr(0) + (role.hitboxWidth >> 1) - role.getPosX());
					this.steerAroundTile(role, Math.abs(role.getVelocityX()), Math.abs(role.getVelocityX()));
					role.setPosX(role.getPosX() + role.getVelocityX());
					role.setPosY(role.getPosY() + role.getVelocityY());
				} else {
					role.setPosX(map.getAttr(0) + (role.hitboxWidth >> 1));
				}
			}
			// Right limit, mirrored: half the hitbox must stay left of attribute 1.
			if (role.getPosX() + (role.hitboxWidth >> 1) > map.getAttr(1)) {
				if (role.isOnGround() && isSlope(tileAt(role, 0, 0))) {
					role.setVelocityX(map.getAttr(1) - (role.hitboxWidth >> 1) - role.getPosX());
					this.steerAroundTile(role, Math.abs(role.getVelocityX()), Math.abs(role.getVelocityX()));
					role.setPosX(role.getPosX() + role.getVelocityX());
					role.setPosY(role.getPosY() + role.getVelocityY());
				} else {
					role.setPosX(map.getAttr(1) - (role.hitboxWidth >> 1));
				}
			}
		}
		// Rows from the feet up to the head, scanned from bottom to top.
		int tile = role.getPosY() / map.getCellWidth();
		int tile2 = (role.getPosY() - role.bodyHeight) / map.getCellWidth();
		switch (role.getFacing()) {
		// Facing left, the columns between the current leading edge and where it was before the
		// move (posX - vx) are scanned, so walls crossed during the move are found.
		case 1:
			int x2_tile;
			int x1_tile;
			if (role.isState(2)) {
				x1_tile = (role.getPosX() - role.bodyWidth) / map.getCellHeight();
				x2_tile = (role.getPosX() - role.getVelocityX() - role.bodyWidth) / map.getCellHeight();
			} else {
				x1_tile = (role.getPosX() + role.bodyWidth - role.hitboxWidth) / map.getCellHeight();
				x2_tile = (role.getPosX() - role.getVelocityX() + role.bodyWidth - role.hitboxWidth) / map.getCellHeight();

			}
			for (int step = tile; step >= (tile2); step--) {
				for (int ii = x1_tile; ii <= x2_tile; ii++) {
					int tile5 = tileIdAt(step, ii);
					// Tiles 97 and 42 block leftward motion: the role is placed one pixel right of
					// that cell, adjusted for its body and hitbox widths. A Player2 with action 29
					// at a 42 cell in state 1 instead centres on the cell and climbs as type 7. If
					// tile 3 is one row above, it is set to type 0, floorOffset above this row's
					// top.
					if (tile5 == 97 || tile5 == 42) {
						if (role instanceof Player2 && ((Player2) role).getAction() == 29
								&& tile5 == 42) {
							if (role.isState(1)) {
								role.setPosX((ii * map.getCellHeight()) + (map.getCellHeight() / 2));
								int above = tileAt(role, 0, -map.getCellWidth());
								if (!(above == 3)) {
									role.setActionType(7);
									return;
								} else {
									role.setActionType(0);
									role.setPosY(step * map.getCellWidth() - map.getFloorOffset());
								}
							} else {
								role.setPosX(((ii + 1) * map.getCellHeight()) + role.bodyWidth + 1);
							}
						} else {
							if (role.isState(2)) {
								role.setPosX(((ii + 1) * map.getCellHeight()) + role.bodyWidth + 1);
							} else {
								role.setPosX(((ii + 1) * map.getCellHeight()) + role.hitboxWidth - role.bodyWidth + 1);
							}
						}
						break;
					} else if (tile5 == 3) {
						if (role.getPosY() > (step + 1) * map.getCellWidth() - map.getFloorOffset()) {
							if (role.isState(2)) {
								role.setPosX(((ii + 1) * map.getCellHeight()) + role.bodyWidth + 1);
							} else {
								if (!role.isActionType(7)) {
									role.setPosX(((ii + 1) * map.getCellHeight()) + role.hitboxWidth - role.bodyWidth + 1);
								}
							}
							break;
						}
					}
				}

			}
			break;
		// Facing right mirrors the left case: tiles 98 and 41 block, 41 starts a climb, and tile 2
		// blocks near the floor. Columns are scanned from the current edge back toward the
		// previous one.
		case 2:
			if (role.isState(2)) {
				x1_tile = (role.getPosX() - role.getVelocityX()
						- role.bodyWidth + role.hitboxWidth)
						/ map.getCellHeight();
				x2_tile = (role.getPosX() - role.bodyWidth + role.hitboxWidth) / map.getCellHeight();
			} else {
				x1_tile = (role.getPosX() - role.getVelocityX() + role.bodyWidth) / map.getCellHeight();
				x2_tile = (role.getPosX() + role.bodyWidth) / map.getCellHeight();
			}
			for (int step = tile; step >= (tile2); step--) {
				for (int ii = x2_tile; ii >= x1_tile; ii--) {
					int tile5 = tileIdAt(step, ii);
					if (tile5 == 98 || tile5 == 41) {
						if (role instanceof Player2 && ((Player2) role).getAction() == 29
								&& tile5 == 41) {
							role.setPosX((ii * map.getCellHeight()) + (map.getCellHeight() / 2));
							if (role.isState(2)) {
								int above = tileAt(role, 0, -map.getCellWidth());
								if (!(above == 2)) {
									role.setActionType(7);
									return;
								} else {
									role.setActionType(0);
									role.setPosY(step * map.getCellWidth() - map.getFloorOffset());
								}
							} else {
								role.setPosX((ii * map.getCellHeight()) - role.hitboxWidth + role.bodyWidth - 1);
							}
						} else {
							if (role.isState(2)) {
								role.setPosX((ii * map.getCellHeight()) - role.hitboxWidth + role.bodyWidth - 1);
							} else {
								role.setPosX((ii * map.getCellHeight()) - role.bodyWidth - 1);
							}
						}
						break;
					} else if (tile5 == 2) {
						if (role.getPosY() > (step + 1) * map.getCellWidth() - map.getFloorOffset()) {
							if (role.isState(2)) {
								role.setPosX((ii * map.getCellHeight()) - role.hitboxWidth + role.bodyWidth - 1);
							} else {
								role.setPosX((ii * map.getCellHeight()) - role.bodyWidth - 1);
							}
							break;
						}
					}
				}

			}
			return;
		default:
			break;
		}
	}

	/**
	 * Scrolls the map horizontally by at most 5 pixels per call, toward keeping the role 80 pixels
	 * from one view edge: the right edge in state 1, the left edge in state 2. For example, in
	 * state 2 with scroll 100 and posX 190, the role is 90 from the left, 10 too far, so the map
	 * scrolls 5 right and the next call covers the rest.
	 */
	public final void panCameraX(Role role, boolean advance) {
		switch (role.getState()) {
		case 1:
				if (GameMap.getScrollX() + map.getViewWidth()
						- role.getPosX() != 80) {
					if (GameMap.getScrollX() + map.getViewWidth()
							- role.getPosX() < 80) {
						map.scroll(Math.abs((role.getPosX() + 80)
								- map.getViewWidth()
								- GameMap.getScrollX()) < 5 ? Math
								.abs((role.getPosX() + 80)
										- map.getViewWidth()
										- GameMap.getScrollX()) : 5, 0);
					} else {
						map.scroll(-(Math.abs((role.getPosX() + 80)
								- map.getViewWidth()
								- GameMap.getScrollX()) < 5 ? Math
								.abs((role.getPosX() + 80)
										- map.getViewWidth()
										- GameMap.getScrollX()) : 5), 0);
					}
				}
			break;
		case 2:
				if (role.getPosX() - GameMap.getScrollX() != 80) {
					if (role.getPosX() - GameMap.getScrollX() < 80) {
						map.scroll(-(Math.abs((role.getPosX() - 80) - GameMap.getScrollX()) < 5 ? Math.abs((role.getPosX() - 80) - GameMap.getScrollX()) : 5), 0);
					} else {
						map.scroll(Math.abs((role.getPosX() - 80) - GameMap.getScrollX()) < 5 ? Math.abs((role.getPosX() - 80) - GameMap.getScrollX()) : 5, 0);
					}
				}
			break;
		}
	}

	/**
	 * Draws entities and the fished item with animation advancing, then the player only while the
	 * script runner shows it, then particles, all at the same scroll offset.
	 */
	public final void drawSprites(Role role) {
		this.drawEntities(true);
		if (GameScene.fishedItem != null) {
			GameScene.fishedItem.draw(GameMap.getScrollX() - map.getViewX(), GameMap.getScrollY() - map.getViewY(), true);
		}
		if (role instanceof Player2 && ScriptRunner.isPlayerShown()) {
			((Player2) role).draw(GameMap.getScrollX() - map.getViewX(), GameMap.getScrollY() - map.getViewY());
		}
		Creature.drawParticles(GameMap.getScrollX() - map.getViewX(), GameMap.getScrollY() - map.getViewY());
	}

	/**
	 * Passes advance through to every draw, and draws a Player2 whatever the script runner's
	 * player flag says.
	 */
	public final void drawSprites(Role role, boolean advance) {
		this.drawEntities(advance);
		if (GameScene.fishedItem != null) {
			GameScene.fishedItem.draw(GameMap.getScrollX() - map.getViewX(), GameMap.getScrollY() - map.getViewY(), advance);
		}
		if (role instanceof Player2) {
			((Player2) role).draw(GameMap.getScrollX() - map.getViewX(), GameMap.getScrollY() - map.getViewY(), advance);
		}
		Creature.drawParticles(GameMap.getScrollX() - map.getViewX(), GameMap.getScrollY() - map.getViewY());
	}

	/**
	 * Scrolls the map by raw x and y; climbing in applyAction uses this.
	 */
	public final void moveCamera(int x, int y) {
		map.scroll(x, y);
	}

	/**
	 * Scrolls the map after a role has moved, using its start position (pos minus velocity). When
	 * a move crosses the 80-pixel margin line toward the view's centre side, only the part past
	 * the line is scrolled. For example, in state 2 a start 75 pixels from the left edge moving
	 * right by 8 scrolls 3. In the other cases the whole vx is scrolled.
	 */
	public final void panCameraToSprite(Role role) {
		int startX = role.getPosX() - role.getVelocityX();
		int startY = role.getPosY() - role.getVelocityY();
		switch (role.getState()) {
		case 1:
			if (role.getVelocityX() != 0) {
				if (GameMap.getScrollX() + map.getViewWidth() - startX < 80) {
					if (role.isFacing(1)) {
						if (Math.abs(role.getVelocityX()) > Math.abs((GameMap.getScrollX() + map.getViewWidth()) - startX - 80)) {
							map.scroll(role.getVelocityX() / Math.abs(role.getVelocityX()) * (Math.abs(Math.abs(role.getVelocityX()) - Math.abs((GameMap.getScrollX() + map.getViewWidth()) - startX - 80))), 0);
						}
						break;
					}
				} else {
					if ((GameMap.getScrollX() + map.getViewWidth()) - startX > 80) {
						if (role.isFacing(2)) {
							if (Math.abs(role.getVelocityX()) > Math.abs((GameMap.getScrollX() + map.getViewWidth()) - startX - 80)) {
								map.scroll(role.getVelocityX() / Math.abs(role.getVelocityX()) * (Math.abs(Math.abs(role.getVelocityX()) - Math.abs((GameMap.getScrollX() + map.getViewWidth()) - startX - 80))), 0);
							}
							break;
						}
					}
				}
				map.scroll(role.getVelocityX(), 0);
			}

			break;
		case 2:
			if (role.getVelocityX() != 0) {
				if (startX - GameMap.getScrollX() < 80) {
					if (role.isFacing(2)) {
						if (Math.abs(role.getVelocityX()) > Math.abs(startX - GameMap.getScrollX() - 80)) {
							map.scroll(role.getVelocityX() / Math.abs(role.getVelocityX()) * (Math.abs(Math.abs(role.getVelocityX()) - Math.abs(startX - GameMap.getScrollX() - 80))), 0);
						}
						break;
					}
				} else {
					if (startX - GameMap.getScrollX() > 80) {
						if (role.isFacing(1)) {
							if (Math.abs(role.getVelocityX()) > Math.abs(startX - GameMap.getScrollX() - 80)) {
								map.scroll(role.getVelocityX() / Math.abs(role.getVelocityX()) * (Math.abs(Math.abs(role.getVelocityX()) - Math.abs(startX - GameMap.getScrollX() - 80))), 0);
							}
							break;
						}
					}
				}
				map.scroll(role.getVelocityX(), 0);
			}

			break;
		}

		// Vertically, the role's centre (posY minus half the hitbox height) is held at the middle
		// of the view: moving up from below the middle, or down from above it, scrolls only the
		// part past the middle.
		if (role.getVelocityY() != 0) {
			if (role.getVelocityY() < 0) {
				if (startY - (role.hitboxHeight >> 1) - GameMap.getScrollY() > (map.getViewHeight() >> 1)) {
					if (Math.abs(role.getVelocityY()) > Math.abs(startY - (role.hitboxHeight >> 1) - GameMap.getScrollY() - (map.getViewHeight() >> 1))) {
						map.scroll(0, role.getVelocityY() / Math.abs(role.getVelocityY()) * (Math.abs(Math.abs(role.getVelocityY()) - Math.abs(startY - (role.hitboxHeight >> 1) - GameMap.getScrollY() - (map.getViewHeight() >> 1)))));
					}
					return;
				}
			} else {
				if (startY - (role.hitboxHeight >> 1) - GameMap.getScrollY() < (map.getViewHeight() >> 1)) {
					if (Math.abs(role.getVelocityY()) > Math.abs(startY - (role.hitboxHeight >> 1) - GameMap.getScrollY() - (map.getViewHeight() >> 1))) {
						map.scroll(0, role.getVelocityY() / Math.abs(role.getVelocityY()) * (Math.abs(Math.abs(role.getVelocityY()) - Math.abs(startY - (role.hitboxHeight >> 1) - GameMap.getScrollY() - (map.getViewHeight() >> 1)))));
					}
					return;
				}
			}
			map.scroll(0, role.getVelocityY());
		}
	}

	/**
	 * Vertical part of panCameraToSprite for a player alone; it returns at once when there is no
	 * vertical motion. With view height 160, a centre starting 85 pixels below the scroll top and
	 * moving up 8 scrolls up by 3.
	 */
	public final void panCameraVertical(Player2 player) {
		if (player.getVelocityY() == 0) {
			return;
		}
		int startY = player.getPosY() - player.getVelocityY();
		if (player.getVelocityY() < 0) {
			if (startY - (player.hitboxHeight >> 1) - GameMap.getScrollY() > (map.getViewHeight() >> 1)) {
				if (Math.abs(player.getVelocityY()) > Math.abs(startY - (player.hitboxHeight >> 1) - GameMap.getScrollY() - (map.getViewHeight() >> 1))) {
					map.scroll(0, player.getVelocityY() / Math.abs(player.getVelocityY()) * (Math.abs(Math.abs(player.getVelocityY()) - Math.abs(startY - (player.hitboxHeight >> 1) - GameMap.getScrollY() - (map.getViewHeight() >> 1)))));
				}
				return;
			}
		} else {
			if (startY - (player.hitboxHeight >> 1) - GameMap.getScrollY() < (map.getViewHeight() >> 1)) {
				if (Math.abs(player.getVelocityY()) > Math.abs(startY - (player.hitboxHeight >> 1) - GameMap.getScrollY() - (map.getViewHeight() >> 1))) {
					map.scroll(0, player.getVelocityY() / Math.abs(player.getVelocityY()) * (Math.abs(Math.abs(player.getVelocityY()) - Math.abs(startY - (player.hitboxHeight >> 1) - GameMap.getScrollY() - (map.getViewHeight() >> 1)))));
				}
				return;
			}
		}
		map.scroll(0, player.getVelocityY());
	}

}
