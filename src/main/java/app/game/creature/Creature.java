/*
 * Runs one non-player creature: it builds its animations and combat numbers from the `stats` row
 * for its `kind`, then advances a per-frame state machine keyed on `actionType` (0 stands, 1
 * walks, 3 attacks, 5 is the hit reaction, 6 leaps). `update` moves local copies of the position,
 * handles turning, attacking, landing and gravity, then clamps to the map limits and commits.
 * Bounds and attack boxes are re-anchored to the feet position after every move. Ranged attacks go
 * into one static `Projectile` pool shared by all creatures. Kind 8 follows a separate scripted
 * path, and dead creatures either respawn or stop updating once they leave `physics.bounds`.
 */
package app.game.creature;

import app.script.InputHandler;
import app.sprite.anim.SimpleSequence;
import app.text.GameCanvas;
import app.text.SoundManager;
import app.ui.tiles.GameMap;
import app.game.physics.SpritePhysics;
import game.GameScene;
import game.Rect;
import game.ScriptRunner;
import game.StageLogic;
import game.Trig;

public final class Creature extends Role {

   /**
    * The map is kept so that `reset` can run `configure` again without being passed a map.
    */
   private GameMap level;
   /**
    * These hold the raw constructor coordinates from before `configure` shifts them, so `reset`
    * re-applies the same offsets from the same base.
    */
   private int startX;
   private int startY;
   /**
    * When true and the creature is outside `physics.bounds`, `update` raises the stage's left or
    * right arrow flag.
    */
   private boolean tracksEdge;
   public int damage;
   /**
    * Taken from stats column 11. A value of 0 turns off edge turning, and 1 together with
    * `!canFall` makes the creature alternate timed standing and walking.
    */
   private int behavior;
   /**
    * For chasers this is the farthest distance from `anchorX` that walking may reach before the
    * creature turns back.
    */
   private int sightRange; 
   /**
    * The attack trigger distance is this value plus a third of the bounds width; a value of zero
    * or less never triggers an attack.
    */
   private int attackRange;
   public int speed;
   /**
    * When true, standing switches straight to walking and the hit reaction pushes the creature
    * back 2 px per frame.
    */
   private boolean turnsAtEdge=true;
   private boolean chasesPlayer=false;
   private boolean alive = true;
   private boolean canFall=true;
   private boolean respawns=false;
   public Rect attackBox;
   /**
    * The centred x after `configure`. It is the patrol centre for chasers and the respawn x.
    */
   private int anchorX;
   /**
    * This is the snapped feet y. On respawn, `posY` is set to this minus stats column 18, so
    * `configure` adds it back. With a cell width of 32 and `groundY` 94: 94-10 gives 84, 84/32
    * gives 2, and (2+1)*32-2 gives 94 again.
    */
   private int groundY;
   /**
    * These are per-frame offsets for kind 3's attack box, indexed by the current frame, so its
    * attack sequence must stay within 7 frames.
    */
   private final int attackOffsetsX[] = { 20,20,36,51,36,20,20 };
   private final int attackOffsetsY[] = { -100,-100,-78,-43,-78,-100,-100 };
   /**
    * One countdown serves several uses: the stand and walk pauses, the attack cooldown, and kind
    * 8's start delay and rest.
    */
   private int actionTimer = 0;
   private SimpleSequence currentAnim;
   /**
    * This pool of 50 slots is shared by every creature and created on first spawn. `spawnParticle`
    * fills only empty slots.
    */
   public static Projectile[] particles;
   /** 当前生命值 (可变) */
   private int health;
   /**
    * Only kind 8 uses this. The states are: -1 waits out `actionTimer`, 0 catches up with the
    * scroll, 1 aligns vertically, 2 attacks, and 3 rests.
    */
   private int attackState = -1;
   /**
    * There is one sequence per action type 0 to 8, each chosen by stats columns 0 to 8.
    */
   private SimpleSequence animations[];
   private int kind;
   
//==========================================================================
    public Creature(int kind, int x, int y, GameMap level) {
        // `kind` must be set first because `setActionType` reads `stats[kind]`. At this point
        // `animations` is still null, so the frame reset in `setActionType` is skipped.
        this.kind = kind;
		setWalkSpeed(10);
		setActionType(0);	//stand
		
		initAnimations();
        
        
        this.posX = x;
        this.posY = y;
        
        // `configure` moves `posX` and `posY`, so the start point is recorded afterwards from the
        // untouched `x` and `y`.
        configure(level);
        this.startX = x;
        this.startY = y;
        this.level = level;
    }
  //==========================================================================
    public void reset(){
		// Only kind 39 can be reset; for any other kind the call does nothing. `configure` also
		// restores health.
		if (kind!=39) return;
	    setWalkSpeed(10);
		setActionType(0);	//stand
        this.posX = startX;
        this.posY = startY;
        
        configure(level);
	}
  //==========================================================================
  // 构造函数 (初始化可变数据)
  public Creature(int type, int x, int y) {
      this.kind = type;
      setWalkSpeed(10);
      setActionType(0);	//stand
      
      initAnimations();
      
      
      this.posX = x;
      this.posY = y;     
  }
  
  
 //==========================================================================
  private void configure(GameMap level)
  {
    
    
    // Stats column 9 gives the health; a negative entry becomes 10000.
    health=stats[kind][9];
    if (health<0) health = 10000;
    damage = stats[kind][10];
    behavior = stats[kind][11];
    sightRange = stats[kind][12];
    attackRange = stats[kind][13];
    speed = stats[kind][15];
    // Half of column 17 moves `posX` to the horizontal centre, and column 18 moves `posY` down to
    // the feet.
    posX += stats[kind][17] / 2;
    anchorX = posX;
    posY += stats[kind][18];
    chasesPlayer = stats[kind][19] == 1;
    canFall = stats[kind][20]!=1;
    int fw = stats[kind][17], fh = stats[kind][18];
    posY-=10;
    // Snaps the feet to 2 px above the next cell boundary. With a cell width of 32 and `posY` 70:
    // 70-10 gives 60, 60/32 gives 1, and 2*32-2 gives 62.
    posY = (posY/level.getCellWidth()+1)*level.getCellWidth()-2;
    groundY = posY;
    // The box is centred on `posX` and rises `fh` above the feet; kinds 7, 33, 8 and 21 replace it
    // below.
    bounds = new Rect(posX - fw / 2, posY - fh, fw, fh);

    switch (kind)
    {
      // Kind 3 places its box ahead of the current state using the frame-0 offsets: left for state
      // 1, right otherwise.
      case 3:
        attackBox = new Rect(posX + (isState(1) ? -attackOffsetsX[0]-10-20 : attackOffsetsX[0]+10), (posY + attackOffsetsY[0]), 23, 20);
        break;
      case 25:
    	  turnsAtEdge = false;
       
    	  attackBox = new Rect(posX + (isState(1) ? -20 : 20), (posY - fh), 40, fh);       	  
       
          break;
      case 39:
    	  turnsAtEdge = false;
    	  
    	  attackBox = new Rect(posX-fw / 2, (posY - fh+5), fw , fh);
    	  
          break;
      case 7:
      case 33:
          bounds = new Rect(posX - 40, (posY - 60), 80, 80);
          break;
      case 8:
          // Kind 8's boxes sit right of and below its position, using the same offsets `update`
          // reapplies every frame.
          bounds = new Rect(posX + 130, (posY + 60), 70, 48);

          attackBox = new Rect(posX + 100, (posY + 20), 54, 40);
          actionTimer = 25;
          break;
      case 21:
          bounds = new Rect(posX - fw / 2-5, (posY - fh / 2), fw - 10, fh / 2);

          break;
          case 38:
              respawns=true;
              break;
    }
    // A behavior of 0 cancels edge turning even for kinds that set it above.
    if(behavior==0) turnsAtEdge = false;
    }
  

  //==========================================================================
  public final void setActionType(int actionType)
  {
    // The request is silently ignored when the kind has no positive stats entry for that action,
    // and the current action carries on.
    if (actionType < 0) return;
    if (stats[kind][actionType] <= 0) return;
    this.actionType  = actionType;
    if (actionType==1) setFacing(state);
    // Horizontal velocity is cleared on every switch; only cases 5, 6 and 3 set a new value.
    velocityX = 0;
    currentAnim = null;
    
  
    switch (actionType)
    {
      case 5:
        // `update` adds `velocityX` when the state is 2, so -2 moves the creature backward. A
        // creature with no health left is also thrown upward at -10.
        setVelocityX(turnsAtEdge ? -2 : 0);
        setVelocityY(health <= 0 ? -10 : 0);
        break;
      case 6:
    	  if (kind == 4) {
    		  // Kind 4 leaps at four times its walking speed, starting 15 px per frame upward.
    		  setVelocityX(speed<<2);
    		  setVelocityY(-15);
    		  setFacing(state);
    	  }
    	  break;
      case 3:
    	  if (kind == 4) {
    		  setVelocityX(speed<<2);
    		  setVelocityY(-15);
    		  setFacing(state);
    	  }
    	  
    	  else 
    		  if (kind == 22) {
    			  // Kind 22 builds a fresh 20x8 box from the current bounds at the start of each
    			  // attack.
    			  attackBox = new Rect(bounds.x , bounds.y+8, 20, 8);
    	  }
          break;
    }
    // Restarts the new action's sequence from frame 0.
    if (getSprite() != null) {
      getSprite().currentFrame = 0;
      getSprite().setTick(0);
    }
  }

  /**
   * Takes the first free slot and returns; when all 50 are taken, nothing spawns and no sound
   * plays. Types 1 and 2 aim at the player's vertical centre with speeds 8 and 15, type 2 gets an
   * extra +6 on x, and type 3 stays still.
   */
  private static void spawnParticle(int particleID, int x, int y, Player2 thePlayer, int damage) {
      if (particles == null) {
          particles = new Projectile[50];
      }
      
      for (int i = 0; i < particles.length; i++) {
          if (particles[i] == null) {
              particles[i] = new Projectile(particleID, x, y);
              
              particles[i].setDamage(damage);

              if (particleID == 1) {
            	  
            	  int angle = Trig.angle((thePlayer.posX - x), ((thePlayer.posY - (thePlayer.bounds.height / 2)) - y));
                  particles[i].setVelocityX(Trig.sin(angle, 8));
                  particles[i].setVelocityY(Trig.cos(angle, 8));
              }
              
              if (particleID == 2) {
            	  
            	  int angle = Trig.angle((thePlayer.posX - x), ((thePlayer.posY - (thePlayer.bounds.height / 2)) - y));
                  particles[i].setVelocityX(6 + Trig.sin(angle, 15));
                  particles[i].setVelocityY(Trig.cos(angle, 15));
                  
              }
              
              
              if (particleID == 3) {
                  particles[i].setVelocityX(0);
                  particles[i].setVelocityY(0);
              }
              
              SoundManager.playEffect(19);
      		
              return;
          }
      }
  }
  /**
   * Draws each occupied slot with the camera offset, and does nothing before the first spawn.
   */
  public static void drawParticles(int dx, int dy) {
      if (particles == null) {
          return;
      }

      for (int i = 0; i < particles.length; i++) {
          Projectile particle = particles[i];

          if (particle != null) {
              particle.draw(dx, dy);
          }
      }
  }
  
//==========================================================================
  // Offset that rises towards the middle of the sequence and falls again
  private static int frameOffset(int cur, int max2, int sk)
  {
    // The offset peaks mid-sequence. With `max2` 6, the current frames 2, 3 and 4 give 28, 42 and
    // 28.
    if (cur > (max2 / 2)) { return 14 * (max2 - cur); }
    return 14 * cur;
  };
//==========================================================================
  public final void update(SpritePhysics physics, Player2 thePlayer)
  {
    // Frozen or removed creatures skip the whole update, including gravity.
    if (!alive) return;
    if (ScriptRunner.areCreaturesFrozen()) return;
    
    // Kind 8 ignores tiles, map limits and gravity, and returns before the shared logic.
    if (kind==8) {
    	if (InputHandler.isRunning()) return;
    	 if (alive)
         {
           // With no hearts left, kind 8 is forced back to state 0 every frame and, because of the
           // check below, never leaves it.
           if (GameScene.hearts <= 0)
           {
             attackState = 0;
           }
           switch (attackState)
           {
             case -1:
               actionTimer--;
               if (actionTimer <= 0)
               {
                 attackState = 0;
               }
               break;
             case 0:
               if (posX < (GameMap.getScrollX() - 50))
               {
                 // Closes a third of the gap to 50 px left of the scroll, at least 9 px. With a
                 // scroll of 500 and `posX` 300 it moves 50.
                 int dist = (GameMap.getScrollX() - 50 - posX) / 3; if (dist < 9) dist = 9;
                 posX+=(dist);
               }
               else
               {
                 posX += 6;
                 if (GameScene.hearts > 0) attackState = 1;
               }
               break;
             case 1:
               posX += 6;
               // Moves 4 px at a time until `posY` lies between 160 and 80 above the player, then
               // starts attacking.
               if (posY > (thePlayer.getPosY() - 80))
               {
                 posY -= 4;
               }
               else
               if (posY < (thePlayer.getPosY() - 160))
               {
                 posY += 4;
               }
               else
               {
                 setActionType(3);
                 attackState = 2;
               }
               break;
             case 2:
               if (getActionType() == 3)
               {
                 SimpleSequence sq = getSprite();
                 // Firing only on tick 1 of frame 1 gives one projectile per attack.
                 if (sq.currentFrame == 1 && getSprite().getTick() == 1)
                 {
                 	spawnParticle(2, posX + 165, posY + 30, thePlayer, damage);
                 }
               }
               if (getSprite().isFinished())
               {
                 setActionType(1);
                 actionTimer = GameCanvas.nextInt(15,30);
                 attackState = 3;
               }
               break;
             case 3:
               if (actionTimer > 0)
               {
                 actionTimer--;
               }
               else
               {
                 attackState = 0;
               }
               break;
           }
           bounds.setPosition((posX+120), (posY+60));
           attackBox.setPosition((posX+100), (posY+20));
         }
    	return;}
    
    // The changes are worked on copies and committed only after the map clamp below.
    int x = posX; 
    int y = posY;
    // Tile value 1 is treated as ground for landing in cases 5 and 6.
    int tile = physics.tileAt(this, 0, 0);
  
    switch (actionType)
    {
      case 5:
        x += (isState(2) ? velocityX : -velocityX);
        if (kind == 38)
        {
          SimpleSequence sq = getSprite();
          if (sq.currentFrame == 1 && getSprite().getTick() == 0)
          {
        	    spawnParticle(3, posX + (isState(2) ? 13 : -13), posY, thePlayer, damage);
          }
        }
        
        // Chasers never land. A living one leaves the hit reaction once its sequence ends, and a
        // dead one keeps falling.
        if (chasesPlayer)
        {
          if (health <= 0)
          {
            y +=  velocityY;
            break;
          }
          if (getSprite().isFinished())
          {
            setActionType(0);
          }
        }
        else
        {
          y += velocityY;
          if ((velocityY >= 0) && (health > 0))
          {
            if (tile == 1)
            {
              // Puts the feet 2 px above the bottom of the row below, the same rule `configure`
              // uses.
              y=((physics.getRowAt(this, 0) + 1) * physics.map.getCellWidth()) - 2;
              if (getSprite().isFinished() && tile == 1)
              {
                setActionType(0);
                setVelocityX(0);
                setVelocityY(0);
              }
            }
          }
        }
        break;
      case 0:
        // Stands for a random 15 to 100 frames, then walks.
        if (behavior == 1 && !canFall)
        {
          if (actionTimer > 0) actionTimer--; else
          {
            actionTimer = GameCanvas.nextInt(15,100);
            setActionType(1);
          }
        }
        else if (turnsAtEdge)
        {
          setActionType(1);
        }
        else if (kind == 22)
        {
          // Kind 22 attacks from standing when the player is within range horizontally and within
          // 30 px vertically.
          if ((Math.abs(x - thePlayer.posX) < ((attackRange + (bounds.width / 3)) > 0 ?  (attackRange  + (bounds.width / 3)) : 0)) && ((attackRange) > 0) && (Math.abs(y - thePlayer.posY) < 30) ) setActionType(3);
        }
        break;
      case 1:
        x += isFacing(2) ? speed : -speed;
        // Map attributes 0 and 1 act as the left and right x limits; the creature turns when it
        // reaches the limit it is heading toward.
        if ((x - (bounds.width / 2)) <= physics.map.getAttr(0) && (isFacing(1) && isState(1)))
        {
          setState(2);
          setFacing(state);
          break;
        }
        else
        if ((x + (bounds.width / 2)) >= physics.map.getAttr(1) && (isFacing(2) && isState(2)))
        {
          setState(1);
          setFacing(state);
          break;
        }
        else if (chasesPlayer)
        {
          // The creature patrols around `anchorX`. With `anchorX` 400 and `sightRange` 100, it
          // turns left beyond 500 and right below 300.
          if ((x - anchorX) > sightRange)
          {
            setState(1);
            setFacing(state);
          }
          if ((anchorX - x) > sightRange)
          {
            setState(2);
            setFacing(state);
          }
        }
        else {
          if (kind == 39) {
        	         // Probes the tile half a width ahead. Kind 39 turns at any value other than
        	         // -1, while other kinds turn wherever the tile there is not 1.
        	         if (physics.tileAt(this, (isFacing(2) ? bounds.width / 2 : -bounds.width / 2), 0) != -1)
        	          {
        	            setState(isState(2) ? 1 : 2);
        	            setFacing(state);
        	          }
        	  
          }
          else { 
          if (physics.tileAt(this, (isFacing(2) ? bounds.width / 2 : -bounds.width / 2), 0) != 1)
          {
            setState(isState(2) ? 1 : 2);
            setFacing(state);
          }
        }
          
        }
        // Once the timer expires, timed walkers stand for 5 to 20 frames. Others check for an
        // attack every frame while the timer stays at 0.
        if (actionTimer > 0) actionTimer--; else
        {
          if (behavior == 1 && !canFall)
          {
            actionTimer = GameCanvas.nextInt(5,20);
            setActionType(0);
          }
          else
          {
        	 if (kind != 4)
        	 {
               if ((Math.abs(x - thePlayer.posX) < ((attackRange + (bounds.width / 3)) > 0?(attackRange  + (bounds.width / 3)) : 0)) && (((attackRange)) > 0) )
               {
                 int diff = (x - thePlayer.posX);
                 // The attack needs the creature to face the player. In state 2 the factor is -20,
                 // so `diff` must be negative, meaning the player is to the right. In state 1 the
                 // factor is +20, meaning the player is to the left.
                 if ((20 * (1 + (-2 * (isState(2) ? 1 : 0)))) * diff > 0)
                 {
                   setActionType(3);
                 }
               }
        	 }
        	 else
        	 {
        		 // Kind 4 also needs the player within 20 px vertically before it leaps.
        		 if ((Math.abs(x - thePlayer.posX) < ((attackRange + (bounds.width / 3)) > 0 ? (attackRange  + (bounds.width / 3)) : 0)) && (attackRange > 0))
        		 {
        		if (Math.abs(y - thePlayer.posY) < 20) {	 
        		if (isState(2) && thePlayer.getPosX() > x ) {
        			setActionType(3);
        			
        		  }
        		
        		if (isState(1) && thePlayer.getPosX() < x)
        		{
        			setActionType(3);
        		  }
        		}
        		 }
                 
        	 }


          }
        }
        break;
      case 3:
        if (kind == 3)
        {
          SimpleSequence sq = getSprite();
          int diff = frameOffset(sq.currentFrame, sq.frameCount(), 14);
          attackBox.x = (bounds.x - diff);
          // Facing right, the box is at the frame offset plus 10. Facing left, it is at -33 minus
          // the offset, where 33 is the box width of 23 plus 10, which mirrors it.
          attackBox.setPosition((posX + (isState(2) ? attackOffsetsX[(getSprite().currentFrame)] + 10 : -33 - attackOffsetsX[(getSprite().currentFrame)])), posY + attackOffsetsY[(getSprite().currentFrame)]);
          if (getSprite().isFinished())
          {
            setActionType(0);
          }
          break;
        }
        else
        if (kind == 22)
        {
          SimpleSequence sq = getSprite();
          int diff = frameOffset(sq.currentFrame, sq.frameCount(), 14);
          attackBox.x = (bounds.x - diff);
          if (getSprite().isFinished())
          {
            setActionType(0);
          }
          break;
        }
        else if (kind == 4)
        {
          x += (isFacing(2) ? velocityX : -velocityX);
           y += velocityY;
           // The leap ends on landing: the creature walks again after a 10-frame pause, snapped
           // using the row 20 px ahead.
           if((velocityY > 0) && tile == 1)
           {
             setActionType(1);
             setVelocityX(0);
             setVelocityY(0);
             y =(physics.getRowAt(this, 20) * physics.map.getCellWidth()) - 2;
             actionTimer = 10;
           }
           break;
        }
        else
        if ((kind == 5) || (kind == 6))
        {
          SimpleSequence sq = getSprite();
          // Fires one aimed type-1 projectile per attack, then falls through to the end-of-attack
          // check below.
          if ((sq.currentFrame == 1) && (getSprite().getTick() == 0))
          {
            spawnParticle(1, posX + (isState(2) ? 20 : -20), posY + 71-180, thePlayer, damage);
          }
        }
        else if ((kind == 7) || (kind == 33))
        {
          SimpleSequence sq = getSprite();
          if ((sq.currentFrame == 2) && (getSprite().getTick() == 0))
          {
            spawnParticle(1, posX + (isState(2) ? 40 : -40), posY - 140, thePlayer, damage);
          }
        }
        // Shooters rest 30 frames after an attack, and others rest a random 10 to 20. Kinds 3 and
        // 22 stand instead, and kind 4 ends by landing.
        if (getSprite().isFinished())
        {
          setActionType(1);
          if(kind == 7 || kind == 33 || kind == 5 || kind == 6) {
        	  actionTimer = 30;
          }
          else
          {
            actionTimer = GameCanvas.nextInt(10,20);
          }
        }
        break;
      case 6:
        x += (isFacing(2) ? velocityX : -velocityX);
        y += velocityY;
        if((velocityY > 0) && tile == 1)
        {
          setActionType(1);
          setVelocityX(0);
          setVelocityY(0);
          y=(physics.getRowAt(this, 20) * physics.map.getCellWidth()) - 2;
          actionTimer = 10;
        }
        break;
    }
    // Kind 38 is not clamped, so its respawn position beyond the edge is kept.
    if (kind != 38)
    {
      if ((x - (bounds.width / 2)) <= physics.map.getAttr(0))
      {
        x = (physics.map.getAttr(0) + (bounds.width / 2));
      }
      if ((x + (bounds.width / 2)) >= physics.map.getAttr(1))
      {
        x = (physics.map.getAttr(1) - (bounds.width / 2));
      }
    }
    posX = x; posY = y;
    // Re-anchors the bounds bottom-centre on the feet.
    bounds.setPosition((posX - (bounds.width / 2)), (posY - bounds.height));
    if (attackBox != null)
    {
      if (kind == 25) {
        attackBox.setPosition((posX - 20), (posY - bounds.height));
      }
      if (kind == 39) {
          attackBox.setPosition((posX - (bounds.width / 2)), (posY - bounds.height+5));
        }
      // Outside an attack, kind 3's box returns to its frame-0 position.
      if (kind == 3 && getActionType() != 3)
      {
        attackBox.setPosition((posX + (isState(1) ? -attackOffsetsX[(0)] - 10 - 23 : attackOffsetsX[(0)] + 10)), posY + attackOffsetsY[(0)]);
      }
    }
    // Gravity adds 4 each frame. Living creatures are capped at 15, while dead ones keep
    // accelerating.
    if (health <= 0)
    {
      velocityY += 4;
    }
    else // normal creatures
    {
      velocityY += 4;
      if (velocityY > 15) velocityY = 15;
    }
    // Only ever sets the arrow flags to true here.
    if (tracksEdge && !Rect.intersects(physics.bounds,bounds))
    {
      if (posX < GameMap.getScrollX()) { StageLogic.showLeftArrow = true; }
      if (posX > (GameMap.getScrollX() + physics.map.getViewWidth())) { StageLogic.showRightArrow = true; }
    }
    // A dead creature is handled only once it is outside `physics.bounds`, so its fall stays
    // visible.
    if (isDead() && !Rect.intersects(bounds, physics.bounds))
    {    
      if (respawns)
      {
        posX = anchorX;
        posY = (groundY - stats[kind][18]);
        // Running `configure` again restores health and the boxes. Then a random side is chosen: x
        // becomes the map height plus 40 to 100 with state 2, or -40 to -100 with state 1.
        configure(physics.map);
        boolean b = GameCanvas.nextInt(1,2) == 1;
        setPosX((b ? physics.map.getHeight() + GameCanvas.nextInt(40,100) : -GameCanvas.nextInt(40,100)));
        setState(1 + (b ? 1 : 0));
      }
      else
      {
        alive = false;
        if (kind == 10)
        {
          for (int l = 0; l < physics.map.npcs.length; l++)
          {
            if (!physics.map.npcs[l].isDead())
            {
              // The death of kind 10 finishes every other living NPC: health 1 minus 10 damage
              // leaves it dead, and respawn is turned off so it is removed once off-screen.
              physics.map.npcs[l].health = 1;
              physics.map.npcs[l].takeDamage(10, physics.map.npcs[l].state);
              physics.map.npcs[l].respawns = false;
            }
          }
        }
      }
    }
  }
  //==========================================================================
  public final boolean isHittable() { return (actionType != 5) && health > 0; }
  
  
  //==========================================================================
    /** 受击逻辑: 传入伤害值，扣减血量，反转方向 */
  public final void takeDamage(int amount, int dir)
  {
    // Dead creatures ignore further hits, so the death reaction is not restarted.
    if (health <= 0) {
      return;
    }
    health -= amount;
    // The state is set opposite to `dir`. If the kind has no hit animation, `setActionType`
    // refuses, but the health is still reduced.
    setState(dir == 2 ? 1 : 2);
    setActionType(5); // 切换到“挨打”状态 (actionType = 5)
    SoundManager.playEffect(17);   
  }
        
        public final int getKind() {
    		return kind;
    	}
        
        private void initAnimations()
        {
        	// The tables must be loaded before the `stats` row is read.
        	loadTables();
            animations = new SimpleSequence[9];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = sequenceLoader.get(Role.roleIdBase[0] + stats[kind][i], Role.spriteIdBase[0]);
            }
        }
        
        public final SimpleSequence getSprite() {
            // Returns null while `animations` is still being built, which `setActionType` relies
            // on during construction.
            if (animations == null) {
                return null;
            }

            return animations[actionType];
        }
  
  //==========================================================================
  public final void draw(int dx, int dy,boolean advance)
  {
    if (!alive) return;
    int theFacing = isState(2) ? 0 : 2;
    if (getSprite() != null)
    {
      getSprite().draw(getPosX()-dx, getPosY()-dy, 20, theFacing, -1);
      // Standing and walking loop forever; other sequences stop on their last frame, so
      // `isFinished` stays true for `update` to see.
      if ((actionType == 0 || actionType == 1 || !getSprite().isFinished()) && advance)
      {
        getSprite().advance();
      }
    }
  }
  //==========================================================================
  private boolean isDead()
  {
          
    // Health at zero or below only means dying; `alive` stays true until the creature leaves the
    // view in `update`.
    return health <= 0;
  }
  //==========================================================================
  public final boolean isAlive() { return alive; }
  //==========================================================================
  public final boolean isCanFall() { return canFall; }
  //==========================================================================
  public final boolean isAttackable() { return !isDead(); }
  //==========================================================================
  public final void setAttackState(int attackState) { this.attackState = attackState; }
  //==========================================================================
  public final void setBehavior(int behavior) { this.behavior = behavior; }
  //==========================================================================
  public final int getHealth() { return health; }

  //==========================================================================

public boolean isTracksEdge()
{
	return tracksEdge;
}

public void setTracksEdge(boolean tracksEdge)
{
	this.tracksEdge = tracksEdge;
}
}
