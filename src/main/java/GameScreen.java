/*
 * Runs the arena game, where the player draws paths to claim territory. A serial frame loop (run,
 * then updateGame, refreshScreen and throttleFrame, which queues run again through callSerially)
 * advances enemies, bullets, player movement, path tracking, bonus pickup and timers, then paints.
 * The path is kept in the SegmentPath board. When territory.trackCell reports a closed path, the
 * two candidate sides are compared, one side is copied into the Territory and drawn into the back
 * buffer, and the score is raised. Lives, level and score live in static BabesShuttleMidlet
 * fields. While messageActive or paused is set, updates stop and key presses go to onStateChange.
 * Progress is stored in the record store "C" as three ints.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//--------------------------------------------------------------------------------
//
//   GameScreen
//
//  Hlavní herní obrazovka: herní smyčka, stav hráče a nepřátel, střely,
//  bonusy, časovače, výpočet obsazeného území a vykreslování arénového pole.
//--------------------------------------------------------------------------------
class GameScreen extends FullCanvas implements Runnable {

   /**
    * Values for gameState. This class assigns only MODE_INTRO, MODE_LOAD and MODE_PAUSE, and run()
    * stops the frame loop in MODE_LOAD and MODE_PAUSE.
    */
   static final int MODE_INTRO          = 0;
   static final int MODE_LOAD           = 1;
   static final int MODE_PAUSE          = 2;
   static final int MODE_SCORE          = 3;
   static final int MODE_OVER           = 4;
   static final int MODE_WIN            = 5;
   static final int MODE_MENU           = 6;
   static final int MODE_LEVEL          = 7;
   static final int MODE_HELP           = 8;
   static final int MODE_SETTINGS       = 9;
   static final int MODE_EXIT           = 10;
   //   
   static int gameState;
   //
   private boolean        clearPending;
   //
   //--------------------------------------------------------------------------------
   //
   //   key flags
   //
   public static final int KEY_UP      = 0x0002;
   /**
    * Bits in keyMask, one per key, so two held directions can be seen at once. keyPressed never
    * sets the SPARE bits.
    */
   public static final int KEY_DOWN    = 0x0040;
   public static final int KEY_LEFT    = 0x0004;
   public static final int KEY_RIGHT   = 0x0020;
   public static final int KEY_FIRE    = 0x0100;
   public static final int KEY_SPARE_1 = 0x0200;
   public static final int KEY_SPARE_2 = 0x0400;
   public static final int KEY_SPARE_3 = 0x0800;
   public static final int KEY_SPARE_4 = 0x1000;
   //
   protected int              keyMask    = 0;
   /**
    * Set true by any press and false by any release, so it reflects only the latest key event, not
    * whether some other key is still down.
    */
   protected boolean          keyHeld    = false;
   /**
    * Raw code of the latest press. updateGame reacts to the soft key codes -6 and -7 and zeroes it
    * after acting.
    */
   protected int              lastKey    = 0;
   //
   private boolean        messageActive  = false;
   /**
    * levelWon and endOfGame choose what onStateChange does once the shown message is dismissed.
    * messageActive and paused stop all per-frame updates.
    */
   private boolean        levelWon       = false;
   private boolean        endOfGame      = false;
   private boolean        paused         = false;
   private boolean        messageCentered = false;
   //texts
   private final StringBuffer messageText = new StringBuffer();
   /**
    * Scratch buffer reused by drawHud for each number, emptied after every use.
    */
   private final StringBuffer scoreText = new StringBuffer();
   //
   static final int HEADING_UP    = 0;
   /**
    * Heading codes passed to player.updateAnimation. Moving right uses Character.DIR_RIGHT instead
    * of a constant from this class.
    */
   static final int HEADING_LEFT  = 1;
   static final int HEADING_DOWN  = 2;
   /**
    * resetSpawnTimer draws from this range and raises anything below a third of it, so a timer
    * starts at 5000 or more.
    */
   private static final int SPAWN_RANGE = 15000;
   private static final int HEADING_START = HEADING_UP;
   private static final int DEFAULT_STEP  = 2;
   /**
    * fireBullet uses the slot index as the flight direction, so the boss's eight shots occupy all
    * eight slots, one per direction.
    */
   private static final int BULLET_POOL_SIZE = 8;
   /**
    * The last slot is reserved for the shooting enemy. The regular enemies use the slots before
    * it.
    */
   private static final int ENEMY_COUNT = 12;
   private static final int POPUP_POOL_SIZE = 10;
   /**
    * Full time per life or level in milliseconds. Time bonuses are added only while the total
    * stays below this.
    */
   private static final int LEVEL_TIME_MS = 90000;
   /**
    * Amount taken off spawnTimer on every frame, not real time. For example, a timer of 9000 runs
    * out after 200 frames, about 4 seconds at the 20 ms frame target.
    */
   private static final int TIMER_STEP_SECONDS = 45;
   //
   private int            heading      = HEADING_START;
   //
   private int            stepX        = DEFAULT_STEP;
   /**
    * Pixels moved per frame on each axis. Usually 2, but reduced near the bottom and right edges
    * so the player lands exactly on the border.
    */
   private int            stepY        = DEFAULT_STEP;
   /**
    * Step sizes captured when a new path starts, restored by cancelPath.
    */
   private int            savedStepX   = DEFAULT_STEP;
   private int            savedStepY   = DEFAULT_STEP;
   /**
    * 128 * 114 = 14592. Percentages divide by arenaArea / 100 = 145, so 2900 pixels count as 20%.
    */
   private int            arenaArea;
   /**
    * Counts down by timerDecrement per frame. At zero, the bonus is toggled between shown and
    * hidden.
    */
   private int            spawnTimer;
   /**
    * Milliseconds left for this life. updateTimer subtracts real elapsed time, and running out
    * costs a life.
    */
   private int            levelTimeLeft;
   private int            timerDecrement;
   /**
    * Score written by saveGame. It is updated only on load and when a level is won, so saving
    * mid-level stores the score from the start of the level.
    */
   private int            savedScore;
   private int            spareCounter = 0;
   private int            spareTimer   = 0;
   private int            spareIndex;
   //
   private Image          backBuffer;
   /**
    * Level picture, copied into the back buffer inside each claimed rectangle and shown whole
    * during introStage 1.
    */
   private Image          frameImage;
   /**
    * 128x14 off-screen status bar, redrawn only when hudDirty is set and then copied every frame.
    */
   private Image          hudImage;
   //
   private Character       player = null;
   /**
    * Its energy field holds the bonus type 0 to 3, which checkBonusPickup switches on.
    */
   private Character       bonusItem = null;
   private Character[]     enemies;
   private Character[]     bullets;
   private FloatingText[]  popups;
   /**
    * Two-press sequence after a won level or game end. At 0 the message is shown. The first key
    * sets 1, which makes paint show the whole level picture without the message. The second key
    * moves on.
    */
   private int            introStage;
   //
   private SegmentPath    board;
   private Territory      territory;
   //
   private boolean        needRedraw;
   private boolean        hudDirty;
   //
   private AnimatedImage  hudIcons;
   //
   private static final int TILE_WIDTH   = 65;
   /**
    * Dirty-tile size. Two tiles per axis (130 pixels) cover the 128x114 arena.
    */
   private static final int TILE_HEIGHT  = 65;
   //
   private static int cellsY;
   /**
    * Dimensions of the cells dirty grid, fixed at 2x2 by the constructor.
    */
   private static int cellsX;
   //
   private static char[][] cells;
   //
   static long lastTickTime       = 0;
   /**
    * Milliseconds measured by the latest updateTimer, passed to tick methods on the next frame. A
    * lastTickTime of 0 makes updateTimer restart its measurement.
    */
   static long elapsedMs    = 0;
   //
   private Rect enemyRect;
   //
   private int lastFrameIndex;
   //
   protected GameScreen() {
      clearPending     = true;
      // Scratch rectangle reused for every enemy hit-box test, so no rectangles are allocated per
      // frame.
      enemyRect        = new Rect( 0, 0, 0, 0 );
      //
      hudImage = Image.createImage( 128, 14 );
      // Each sprite atlas is cut into square frames whose side is the image height.
      final Image bulletImage = BabesShuttleMidlet.images.getImage( 9 );
      bullets = new Character[ BULLET_POOL_SIZE ];
      for(int i = 0; i < bullets.length; i++) {
         bullets[ i ] = new Character();
         bullets[ i ].active = true;
         bullets[ i ].animation = new AnimatedImage( bulletImage, bulletImage.getHeight(), bulletImage.getHeight() );
         bullets[ i ].yOffset = 14;
         bullets[ i ].setHitBox( 0, 0, bulletImage.getHeight(), bulletImage.getHeight() );
         // All eight bullets are created once and reused. fireBullet only repositions a slot and
         // makes it visible.
         bullets[ i ].speed = 2;
      }
      enemies = new Character[ ENEMY_COUNT ];
      final Image enemyImage = BabesShuttleMidlet.getEnemyImage( 0 );
      final int bodySize = enemyImage.getHeight();
      // Stops one slot short. The last slot is filled with the shooting enemy below.
      for (int i = 0; i < enemies.length - 1; i++) {
         enemies[ i ] = new Character();
         enemies[ i ].animation = new AnimatedImage( enemyImage, bodySize, bodySize );
         enemies[ i ].yOffset = 14;
         enemies[ i ].setHitBox( 1, 1, bodySize - 2, bodySize - 2 );
      }
      final Image bossImage = BabesShuttleMidlet.getBossImage( 0 );
      // The boss hit box is inset by an eighth of its size on every side. For example, a 32-pixel
      // boss gets inset 4 and a 24x24 box.
      final int hitBoxInset = bossImage.getHeight() / 8;
      enemies[ enemies.length - 1 ] = new Character();
      enemies[ enemies.length - 1 ].animation = new AnimatedImage( bossImage, bossImage.getHeight(), bossImage.getHeight() );
      enemies[ enemies.length - 1 ].yOffset = 14;
      enemies[ enemies.length - 1 ].setHitBox( hitBoxInset, hitBoxInset, bossImage.getHeight() - 2 * hitBoxInset, bossImage.getHeight() - 2 * hitBoxInset );
      // timed marks the enemy that alternates shooting and roaming in updateEnemies.
      enemies[ enemies.length - 1 ].timed = true;
      popups = new FloatingText[ POPUP_POOL_SIZE ];
      for (int i = 0; i < popups.length; i++) {
         popups[ i ] = new FloatingText();
      }
      bonusItem = new Character();
      final Image bonusAtlas = BabesShuttleMidlet.images.getImage( 8 );
      bonusItem.animation = new AnimatedImage( bonusAtlas, bonusAtlas.getHeight(), bonusAtlas.getHeight() );
      bonusItem.yOffset = 14;
      bonusItem.setHitBox( 1, 1, bonusAtlas.getHeight() - 2, bonusAtlas.getHeight() - 2 );
      final Image hudIconAtlas = BabesShuttleMidlet.images.getImage( 10 );
      hudIcons = new AnimatedImage( hudIconAtlas, hudIconAtlas.getHeight(), hudIconAtlas.getHeight() );
      board = new SegmentPath();
      territory = new Territory();
      // 2x2 dirty-tile grid matching the 65-pixel tiles. paint and markCell read it.
      cellsX = 2;
      cellsY = 2;
      cells = new char[ cellsX ][];
      for (int i = 0; i < cells.length; i++) {
         cells[ i ] = new char[ cellsY ];
      }
      // Must come after all pools above exist, since resetLevel deactivates, repositions and
      // respawns them.
      initGame();
   }
   //
   void releaseResources() {
      //trocha memory gaborkovania
      for(int i = 0; i < bullets.length; i++) {
         // Drops references so the images and arrays can be collected. paint and updateGame
         // dereference these fields, so neither may run after this.
         bullets[ i ].animation = null;
         bullets[ i ] = null;
      }
      bullets = null;
      for (int i = 0; i < enemies.length - 1; i++) {
         enemies[ i ].animation = null;
         enemies[ i ] = null;
      }
      enemies = null;
      for (int i = 0; i < popups.length; i++) {
         popups[ i ] = null;
      }
      popups = null;
      for (int i = 0; i < cells.length; i++) {
         cells[ i ] = null;
      }
      cells = null;
      bonusItem.animation = null;
      bonusItem = null;
      hudIcons = null;
      board = null;
      territory = null;
      messageText.setLength(0);
      scoreText.setLength(0);
      backBuffer = null;
      hudImage = null;
      System.gc();
   }

   //
   //   setting texts to display
   private void showMessage( final String text, final boolean centered ) {
      //now show the new message
      messageActive    = true;
      // The old text is replaced in place, keeping the one buffer.
      messageText.setLength( 0 );
      messageText.append( text );
      messageCentered  = centered;
      // Clearing keyMask means a key still held when the message appears does not dismiss it at
      // once, because onStateChange acts only when keyMask is non-zero.
      keyMask          = 0;
   }
   //
   //   load game
   public void loadGame() {
      System.gc();
      //
      boolean ok = true;
      RecordStore rs = null;
      try {
         // Opened without creating. On a first run this throws, which sets ok to false and leads
         // to defaults plus a new store.
         rs = RecordStore.openRecordStore( "C", false );
         //create a read stream from the first record...
         byte[] input = rs.getRecord( rs.enumerateRecords( null, null, false ).nextRecordId() );
         final DataInputStream dio = new DataInputStream( new ByteArrayInputStream( input ) );
         //
         BabesShuttleMidlet.lives = dio.readInt();
         BabesShuttleMidlet.level = dio.readInt();
         BabesShuttleMidlet.score = dio.readInt();
         // Kept so a later saveGame writes back the loaded score, not points gained since.
         savedScore = BabesShuttleMidlet.score;
         //
          input = null;
      } catch( final Exception e ) {
         ok = false;
      } finally {
         if(null != rs) {
            try {
               rs.closeRecordStore();
            } catch( final Exception e ){
            }
         }
         // if it failed (first run), create the store and start from scratch
         if( !ok ) {
            // Defaults for a new game. saveGame(true) creates the store so the next load finds a
            // record.
            BabesShuttleMidlet.lives = BabesShuttleMidlet.START_LIVES;
            BabesShuttleMidlet.level = 1;
            BabesShuttleMidlet.score = 0;
            saveGame( true );
         }
      }
      // Builds the arena for whatever level was just loaded or defaulted, then clears the message
      // and pause flags.
      resetLevel();
      messageActive   = false;
      levelWon        = false;
      endOfGame       = false;
      paused          = false;
   }
   //
   //   save game
   public void saveGame( final boolean create ) {
      RecordStore rs = null;
      //
      try {
         // create is true only from loadGame's first-run path. Otherwise a missing store throws,
         // the exception is caught, and nothing is written.
         rs = RecordStore.openRecordStore( "C", create );
         //create a write stream...
         final ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream( );
         final DataOutputStream dio = new DataOutputStream( streamBuffer );
         //
         dio.writeInt( BabesShuttleMidlet.lives );
         //
         dio.writeInt( BabesShuttleMidlet.level );
         // Writes savedScore, not the live score, so points from an unfinished level are not
         // stored.
         dio.writeInt( savedScore );
         //
         // write the buffered data to the RMS: over the record that loadGame reads, or as the first
         final byte[] record = streamBuffer.toByteArray();
         if( rs.getNumRecords() > 0 ) {
            // Overwrites the record loadGame reads, so the store keeps a single save instead of
            // growing.
            rs.setRecord( rs.enumerateRecords( null, null, false ).nextRecordId(), record, 0, record.length );
         } else {
            rs.addRecord( record, 0, record.length );
         }
         //and close everything
         rs.closeRecordStore();
         System.gc();
      } catch( final Exception ignored ) {        // on error do nothing
      } finally {
         if(null != rs) {
            try {
               rs.closeRecordStore();
            } catch( final Exception e ){
            }
         }
      }
   }
   //
   //   setup new level - walls, etc.
   void initArena() {
      //
      //   clear
      board.clearSegments();
      territory.clear();
      //   make border
      board.addRectangle( 0, 0, 127, 113 );
      territory.addFrameRects( 0, 0, 128, 114, 0, 0 );
      // Endpoint 1 at 64,113 is the bottom-middle point where resetPlayer places the player, so
      // the first path starts there.
      board.setEndpoint( 1, 64, 113 );
      //whole arena area
      arenaArea = 128 * 114;
   }
   //
   //   reset player sprite
   void resetPlayer() {
      player = null;
      // The old sprite is released and collected before its replacement and image wrapper are
      // allocated.
      System.gc();
      //initialize it again
      player = new Character();
      final Image playerAtlas = BabesShuttleMidlet.images.getImage( 7 );
      final int bodySize = playerAtlas.getHeight();
      // Hit box inset by a fifth of the frame size. For example, a 15-pixel frame gives inset 3
      // and a 9x9 box.
      final int hitBoxInset = bodySize / 5;
      player.yOffset = 14;
      player.animation = new AnimatedImage( playerAtlas, bodySize, bodySize );
      player.setHitBox( hitBoxInset, hitBoxInset, bodySize - 2 * hitBoxInset, bodySize - 2 * hitBoxInset );
      player.setPosition( 64, 113 );
      heading  = HEADING_START;
      player.updateAnimation( heading );
      player.visible = true;
      //
      stepX = player.x % 2;
      if( stepX != 0 ) {
         player.x--;
      }
      stepX = 2;
      savedStepX = stepX;
      //
      stepY = player.y % 2;
      if( stepY == 0 ) {
         stepY = 2;
      }
      savedStepY = stepY;
   }
   //
   //   spawn enemies
   void spawnEnemies() {
      //previous enemies => false
      deactivateSprites( enemies );
      //frames
      final Image enemyAtlas = BabesShuttleMidlet.getEnemyImage( 0 );
      // The value from getNextLevel is used as the number of regular enemies placed from slot 0
      // upward.
      final int enemyCount = BabesShuttleMidlet.getNextLevel();
      for (int i = 0; i < enemyCount; i++) {
         //spawn point and direction
         final int posX = Math.abs( BabesShuttleMidlet.randomBelow( 128 - 2 * ( enemyAtlas.getHeight() + 1 ) ) ) + enemyAtlas.getHeight() / 2 + 1;
         final int posY = Math.abs( BabesShuttleMidlet.randomBelow( 114 - 2 * ( enemyAtlas.getHeight() + 1 ) ) ) + enemyAtlas.getHeight() / 2 + 1;
         // One of the direction codes 4 to 7, given to Character as the enemy's starting
         // direction.
         final int facing = Math.abs( BabesShuttleMidlet.randomBelow( 4 ) ) + 4;
         final Character enemy = enemies[ i ];
         enemy.animation = new AnimatedImage( enemyAtlas, enemyAtlas.getHeight(), enemyAtlas.getHeight() );
         enemy.yOffset = 14;
         enemy.setPosition( posX, posY );
         enemy.direction = facing;
         enemy.visible = true;
      }
      //every third level adds the shooting enemy
      if( ( BabesShuttleMidlet.level - 1 ) % 3 + 1 == 3 ) {
         final Image bossAtlas = BabesShuttleMidlet.getBossImage( 0 );
         final int posX = Math.abs( BabesShuttleMidlet.randomBelow( 128 - 2 * ( bossAtlas.getHeight() + 1 ) ) ) + bossAtlas.getHeight() / 2 + 1;
         final int posY = Math.abs( BabesShuttleMidlet.randomBelow( 114 - 2 * ( bossAtlas.getHeight() + 1 ) ) ) + bossAtlas.getHeight() / 2 + 1;
         final int facing = Math.abs( BabesShuttleMidlet.randomBelow( 4 ) ) + 4;
         final Character enemy = enemies[ enemies.length - 1 ];
         enemy.yOffset = 14;
         enemy.animation = new AnimatedImage( bossAtlas, bossAtlas.getHeight(), bossAtlas.getHeight() );
         enemy.timed = true;
         enemy.setPosition( posX, posY );
         enemy.direction = facing;
         enemy.visible = true;
      }
   }
   //
   //   redraw background
   void redrawBackground() {
      //get rid of old stuff
      backBuffer = null;
      System.gc();
      //
      final int frameIndex = ( BabesShuttleMidlet.level - 1 ) % 7;
      if( lastFrameIndex != frameIndex ) {
         frameImage = BabesShuttleMidlet.loadBackground( frameIndex );
         lastFrameIndex = frameIndex;
      }
      if( null == backBuffer ) {
         backBuffer = Image.createImage( 128, 114 );
      }
      final Graphics backGraphics = backBuffer.getGraphics();
      //
      backGraphics.setColor( 0x00333333 );
      backGraphics.fillRect( 0, 0, 128, 114 );
      //
      needRedraw = true;
   }
   //
   void spawnBonus() {
      //what to spawn... simple random again
      final int bonusType = Math.abs( BabesShuttleMidlet.randomBelow( 4 ) );
      //
      int spawnX = 0;
      int spawnY = 0;
      //
      for (int i = 0; i < enemies.length && spawnX == 0; i++) {
         if( enemies[ i ].visible ) {
            spawnX = enemies[ i ].x;
            spawnY = enemies[ i ].y;
         }
      }
      bonusItem.energy = bonusType;
      //set animation frame
      bonusItem.animation.setCurrentFrame( bonusType );
      bonusItem.setPosition( spawnX, spawnY );
      bonusItem.visible = true;
   }
   //
   //   reset spawn timer
   void resetSpawnTimer() {
      spawnTimer = Math.abs( BabesShuttleMidlet.randomBelow( SPAWN_RANGE ) );
      // Raises short draws to a third of the range, so a bonus toggles no sooner than 5000/45 ≈
      // 111 frames.
      if( spawnTimer < SPAWN_RANGE / 3 ) {
         spawnTimer = SPAWN_RANGE / 3;
      }
   }
   //
   void resetLevel() {
      //background redraw
      redrawBackground();
      //setup arena
      initArena();
      deactivateSprites( enemies );
      deactivateSprites( bullets );
      //float text popups
      clearPopups();
      resetPlayer();
      spawnEnemies();
      hudDirty = true;
      bonusItem.visible = false;
      //reset spawn timer
      resetSpawnTimer();
      // Each new life or level gets the full time again, counted from its first frame.
      levelTimeLeft    = LEVEL_TIME_MS;
      // A lastTickTime of 0 makes updateTimer measure from the next frame, so loading or message
      // time is not charged.
      lastTickTime     = 0;
      timerDecrement   = TIMER_STEP_SECONDS;
      introStage       = 0;
      endOfGame        = false;
   }
   //
   //   initialize game
   void initGame() {
      BabesShuttleMidlet.lives = BabesShuttleMidlet.START_LIVES;
      BabesShuttleMidlet.level = 1;
      BabesShuttleMidlet.score = 0;
      // -1 never matches a frame index, so redrawBackground loads the first picture.
      lastFrameIndex = -1;
      //
      resetLevel();
      //
      gameState      = MODE_INTRO;
      paused         = false;
      messageActive  = false;
      BabesShuttleMidlet.running = true;
   }
   //
   //   units alive
   private int countAlive( final Character[] units ) {
      int alive = 0;
      // Iterates every slot, including the boss slot, so all slots must be non-null, as the
      // constructor ensures.
      for( final Character unit : units ) {
         if( unit.visible ) {
            alive++;
         }
      }
      return alive;
   }
   //
   void clearPopups() {
      for (int i = 0; i < popups.length; i++) {
         popups[ i ].active = false;
      }
   }
   //
   void deactivateSprites( final Character[] sprites ) {
      final int count = sprites.length;
      for (int i = 0; i < count; i++) {
         // Tolerates empty slots, unlike countAlive.
         if( sprites[ i ] != null ) {
            sprites[ i ].visible = false;
         }
      }
   }
   //
   public final void throttleFrame( final long startTime, final long doneTime ) {
      // 20ms/50fps
      final long frameDuration = doneTime - startTime;
      if( frameDuration < 20 ) {
         try{
            Thread.sleep( 20 - frameDuration );
         } catch( final Exception e ){
         }
      }
      final Display display = Display.getDisplay( BabesShuttleMidlet.midlet );
      // Queuing run again is what keeps the loop going. If an exception skips this call, the loop
      // stops until showNotify queues it.
      display.callSerially( this );
   }

   public void run() {
      final long startTime = System.currentTimeMillis();
      // In these modes run returns without requeuing itself, so the loop ends while the menu is
      // shown.
      if( gameState == MODE_LOAD || gameState == MODE_PAUSE ) {
         System.gc();
      } else {
         // Any exception from updating or painting is swallowed. Because throttleFrame is inside
         // the try, such a frame also ends the loop.
         try {
            updateGame();				// update data
            refreshScreen();
            throttleFrame( startTime, System.currentTimeMillis() );
         } catch( final Exception exe ) {
         }
      }
   }

   protected void keyPressed( final int keyCode ) {
      lastKey = keyCode;// the action is taken place in updateGame
      //
      final int action = getGameAction( keyCode );
      // Directions and fire set their KEY_ bits in keyMask. Any key, even one without a bit,
      // unpauses and forces a full redraw.
      if( keyCode == KEY_NUM8 || action == DOWN ) {
         keyMask |= KEY_DOWN;
         keyHeld = true;
      } else if( keyCode == KEY_NUM2 || action == UP ) {
         keyMask |= KEY_UP;
         keyHeld = true;
      } else if( keyCode == KEY_NUM4 || action == LEFT ) {
         keyMask |= KEY_LEFT;
         keyHeld = true;
      } else if( keyCode == KEY_NUM6 || action == RIGHT ) {
         keyMask |= KEY_RIGHT;
         keyHeld = true;
      } else if( keyCode == KEY_NUM5 || action == FIRE ) {
         keyMask |= KEY_FIRE;
         keyHeld = true;
      } else {
         keyHeld = true;
      }
      //
      if( keyHeld ) {
         paused = false;
         needRedraw = true;
         hudDirty = true;
      }
   }

   protected void keyReleased( final int keyCode ) {
      final int action = getGameAction( keyCode );
      // Clears only the released key's bit, so another direction still held keeps working.
      if( keyCode == KEY_NUM8 || action == DOWN ) {
         keyMask &= ~KEY_DOWN;
         keyHeld = false;
      } else if( keyCode == KEY_NUM2 || action == UP ) {
         keyMask &= ~KEY_UP;
         keyHeld = false;
      } else if( keyCode == KEY_NUM4 || action == LEFT ) {
         keyMask &= ~KEY_LEFT;
         keyHeld = false;
      } else if( keyCode == KEY_NUM6 || action == RIGHT ) {
         keyMask &= ~KEY_RIGHT;
         keyHeld = false;
      } else if( keyCode == KEY_NUM5 || action == FIRE ) {
         keyMask &= ~KEY_FIRE;
         keyHeld = false;
      } else {
         keyHeld = false;
      }
   }
   //
   private void loseLife( final boolean timeUp ) {
      // timeUp true means the level time ran out; it changes only the message text.
      BabesShuttleMidlet.soundPlayer.onLifeLost();
      // The level is rebuilt only after the player dismisses the message, through onStateChange
      // and resetLevel. At zero lives, onStateChange leaves for the menu instead.
      BabesShuttleMidlet.lives--;
      //
      hudDirty = true;
      //
      if( BabesShuttleMidlet.lives > 0 ) {
         showMessage( ( timeUp ? "cas skoncil!" : "ztratils zivot!" ), false );
      } else { //  losing all lives => game over
         BabesShuttleMidlet.soundPlayer.onGameOver();
         showMessage( "konec hry!", false );
      }
   }
   //
   private void fireBullet( final Character source, final int slot ) {
      // The slot also serves as the direction code 0 to 7. A slot already in flight is restarted
      // at the source's position.
      final Character shot = bullets[ slot ];
      shot.x = source.x;
      shot.y = source.y;
      shot.direction = slot;
      shot.visible = true;
   }
   //
   //--------------------------------------------------------------------------------
   //   move bullets
   //--------------------------------------------------------------------------------
   private void moveBullets() {
      if( messageActive ) {
         return;
      }
      final int bulletCount = bullets.length;
      for (int i = 0; i < bulletCount; i++) {
         if( bullets[ i ].visible ) {
            //
            final Character shot = bullets[ i ];
            shot.step();
            final int shotX = shot.x;
            final int shotY = shot.y;
            // Hides bullets that leave the arena. Positions of exactly 128 or 114 still count as
            // inside.
            if( shotX < 0 || shotX > 128 || shotY < 0 || shotY > 114 ) {
               shot.visible = false;
               repaint();
            } else if( !player.boosted && player.collidesWith( shot ) ) {
               loseLife( false );
               return;
            }
         }
      }
   }
   //
   //   spawn primary scoretext
   private void showPopup( final int popX, final int popY, final String popText ) {
      // Takes the first free slot. With all ten active, the popup is silently not shown.
      for (int i = 0; i < popups.length; i++) {
         if( !popups[ i ].active ) {
            //bound check : text height is 10
            final int popWidth = BabesShuttleMidlet.measureText( popText );
            final int popHeight = 10;
            final FloatingText popup = popups[ i ];
            if( popX < 0 ) {
               popup.posX = 0;
            } else {
               popup.posX = popX;
            }
            if( popY < popHeight ) {
               popup.posY = popHeight;
            } else {
               popup.posY = popY;
            }
            //right bound
            if( popup.posX + popWidth > 128 ) {
               popup.posX = 128 - popWidth;
            }
            //bottom
            if( popup.posY + popHeight > 114 ) {
               popup.posY = 114 - popHeight;
            }
            //
            popup.textWidth = 0;
            popup.text = popText;
            //set lifetime
            popup.timeLeft = 500;
            //this object is now no more available from the pool
            popup.active = true;
            return;
         }
      }
   }
   //
   //   update scoretext position, etc
   private void updatePopups() {
      if( messageActive ) {
         return;
      }
      for (int i = 0; i < popups.length; i++) {
         if( popups[ i ].active ) {
            final FloatingText popup = popups[ i ];
            popup.tick( elapsedMs );
            // Frees the slot as soon as the popup leaves the top or its lifetime is spent.
            if( popup.posY < 0 || popup.timeLeft <= 0 ) {
               popup.active = false;
            }
         }
      }
   }
   //
   //   move enemies
   private void updateEnemies() {
      if( messageActive ) {
         return;
      }
      for (int i = 0; i < enemies.length; i++) {
         if( enemies[ i ].visible ) {
            final Character enemy = enemies[ i ];
            enemy.tick( elapsedMs );
            if( enemy.timed ) {
               //alternate between a short shooting phase and a longer pause
               if( enemy.moveTimer <= 0 ) {
                  if( enemy.movementMode == Character.STATE_ROAM ) {
                     enemy.moveTimer = 1000;
                     enemy.movementMode = Character.STATE_SHOOT;
                     // shoot in all directions
                     fireBullet( enemy, 0 );
                     fireBullet( enemy, 1 );
                     fireBullet( enemy, 2 );
                     fireBullet( enemy, 3 );
                     fireBullet( enemy, 4 );
                     fireBullet( enemy, 5 );
                     fireBullet( enemy, 6 );
                     fireBullet( enemy, 7 );
                  } else {
                     enemy.moveTimer = Character.DEFAULT_TIMER;
                     enemy.movementMode = Character.STATE_ROAM;
                  }
               }
            }
            final int enemyX = enemy.x;
            final int enemyY = enemy.y;
            //
            enemyRect.setBoundsFrom( enemy.hitBox );
            enemyRect.left += enemy.left;
            enemyRect.top += enemy.top;
            enemyRect.right += enemy.left;
            enemyRect.bottom += enemy.top;
            // When board.hasStrokeIn reports the enemy's box, a life is lost unless the player
            // is boosted. The return skips the remaining enemies this frame.
            if( !player.boosted && board.hasStrokeIn( enemyRect ) ) {
               loseLife( false );
               return;
            }
            //
            final int crossCount = board.countSegmentsIn( enemyRect );
            // Touching more than one segment reverses the enemy. Touching exactly one turns it
            // diagonally, and whether that segment is horizontal chooses the turn.
            if( crossCount > 0 ) {
               if( crossCount > 1 ) {
                  enemy.reverseDirection();
               } else {
                  enemy.rotateDiagonal( board.isSegmentHorizontalIn( enemyRect ) );
               }
            }
            //
            enemy.advanceFrame();
            enemy.step();
         }
      }
      // Clearing every enemy also wins the level, with the same steps as reaching the coverage
      // threshold in updateFrame.
      if( countAlive( enemies ) == 0 ) {
         showMessage( "uspesne!", true );
         levelWon    = true;
         // Only now does the score become the one saveGame writes.
         savedScore  = BabesShuttleMidlet.score;
         // Level 7 is the last. Winning it ends the game after the message.
         endOfGame   = BabesShuttleMidlet.level >= 7;
         BabesShuttleMidlet.menuCanvas.saveGalleryState( false );
         return;
      }
   }
   //
   private void checkBonusPickup() {
      if( messageActive ) {
         return;
      }
      //if there is the bonus currently avail
      if( bonusItem.visible ) {
         final int playerX = player.x;
         final int playerY = player.y;
         // Collected either by touch or when the bonus's point falls inside claimed territory, for
         // example after enclosing it.
         if( player.collidesWith( bonusItem ) || bonusItem.collidesWith( player ) || territory.isOccupied( bonusItem.x, bonusItem.y ) ) {
            //
            switch( bonusItem.energy ) {
               //
               case 0:
                  BabesShuttleMidlet.score += 500;
                  hudDirty = true;
                  showPopup( playerX, playerY, "+500" );
                  break;
               case 1: //extra life
                  // Lives are capped at 9, but the 50 points are always added.
                  if( BabesShuttleMidlet.lives < 9 ) {
                     BabesShuttleMidlet.lives++;
                  }
                  BabesShuttleMidlet.score += 50;
                  hudDirty = true;
                  break;
               case 2:
                  player.boost();
                  BabesShuttleMidlet.score += 50;
                  hudDirty = true;
                  showPopup( playerX, playerY, "+50" );
                  break;
               case 3:
                  //extra time, if it stays under the level time
                  if( levelTimeLeft + 15000 < LEVEL_TIME_MS ) {
                     levelTimeLeft += 15000;
                  }
                  BabesShuttleMidlet.score += 50;
                  hudDirty = true;
                  showPopup( playerX, playerY, "+50" );
                  break;
               default:
                  break;
            }
            BabesShuttleMidlet.soundPlayer.onBonusCollected();
            bonusItem.visible = false;
         }
      }
   }
   //
   //--------------------------------------------------------------------------------
   //   move player
   //--------------------------------------------------------------------------------
   //
   void movePlayer() {
      if( messageActive ) {
         return;
      }
      //
      final int lastHeading = heading;
      //
      final int prevX = player.x;
      final int prevY = player.y;
      player.tick( elapsedMs );
      //
      if( ( keyMask & KEY_UP ) != 0 && ( keyMask & KEY_DOWN ) == 0 ) {
         heading = HEADING_UP;
         //
         if( lastHeading != heading ) {
            // Records the turning point before moving, so the path gets a corner where the heading
            // changed.
            board.extendSegment( prevX, prevY );
         }
         //
         player.updateAnimation( heading );
         // Stops at the top border. stepY goes back to 2 after any reduced step.
         if( prevY > 0 ) {
            player.move( 0, -stepY );
            stepY = 2;
         }
         //
      } else if( ( keyMask & KEY_LEFT ) != 0 && ( keyMask & KEY_RIGHT ) == 0 ) {
         heading = HEADING_LEFT;
         //
         if( lastHeading != heading ) {
            board.extendSegment( prevX, prevY );
         }
         //
         player.updateAnimation( heading );
         if( prevX > 0 ) {
            player.move( -stepX, 0 );
            stepX = 2;
         }
         //
      } else if( ( keyMask & KEY_DOWN ) != 0 && ( keyMask & KEY_UP ) == 0 ) {
         heading = HEADING_DOWN;
         //
         if( lastHeading != heading ) {
            board.extendSegment( prevX, prevY );
         }
         //
         player.updateAnimation( heading );
         if( prevY < 113 ) {
            // Near the bottom the step is cut so the player lands on 113. From y 112, delta is -1,
            // so stepY becomes 1 and the player moves to 113.
            final int delta = 113 - ( prevY + 2 );
            if( delta < 0 && delta < 2 ) {
               stepY = delta * -1;
            }
            //
            player.move( 0, stepY );
         }
         //
      } else if( ( keyMask & KEY_RIGHT ) != 0 && ( keyMask & KEY_LEFT ) == 0 ) {
         heading = Character.DIR_RIGHT;
         //
         if( lastHeading != heading ) {
            board.extendSegment( prevX, prevY );
         }
         //
         player.updateAnimation( heading );
         if( prevX < 127 ) {
            // Same edge rule on the right. From x 126, delta is -1, so stepX becomes 1 and the
            // player stops on 127.
            final int delta = 127 - ( prevX + 2 );
            if( delta < 0 && delta < 2 ) {
               stepX = delta * -1;
            }
            //
            player.move( stepX, 0 );
         }
         //
      } else {
         //no key held: keep moving while a path is being drawn
         if( board.getFirstPoint() != null ) {
            //
            switch( heading ) {
               case HEADING_UP:
                  player.move( 0, -stepY );
                  stepY = 2;
                  break;
               case HEADING_LEFT:
                  player.move( -stepX, 0 );
                  stepX = 2;
                  break;
               case HEADING_DOWN:
                  final int delta = 113 - ( prevY + 2 );
                  if( delta < 0 && delta < 2 ) {
                     stepY = delta * -1;
                  }
                  player.move( 0, stepY );
                  break;
               case Character.DIR_RIGHT:
                  final int delta2= 127 - ( prevX + 2 );
                  if( delta2 < 0 && delta2 < 2 ) {
                     stepX = delta2 * -1;
                  }
                  player.move( stepX, 0 );
                  break;
               default:
                  break;
            }
         }
      }
   }
   //
   //
   //--------------------------------------------------------------------------------
   //   state changed
   //--------------------------------------------------------------------------------
   //
   void onStateChange() {
      // Runs only while a message or pause is shown and some key bit is set. Clearing keyMask
      // makes each press advance just one step.
      if( messageActive
            && ( keyMask != 0 ) ) {
         keyMask = 0;
         //
         if( paused ) {
            // Dismissing a pause resumes play without rebuilding the level.
            paused      = false;
            messageActive  = false;
            needRedraw     = true;
            refreshScreen();
            return;
         }
         //
         if( endOfGame ) {
            // The first press after the final win shows the full picture through introStage 1. The
            // next press continues below.
            if( introStage == 0 ) {
               introStage = 1;
               return;
               //
            } else if( introStage == 1 ) {
               introStage = 2;
            }
            //
            gameState                     = MODE_PAUSE;
            levelWon                      = false;
            BabesShuttleMidlet.running    = false;
            MenuCanvas.menuIndex             = 1;
            BabesShuttleMidlet.loadingCanvas = BabesShuttleMidlet.menuCanvas;
            BabesShuttleMidlet.loadedCount   = 0;
            MenuCanvas.state = MenuCanvas.STATE_GAME_ENDED;
            //
            // offer name entry when the score makes it into the high scores
            if( BabesShuttleMidlet.menuCanvas.canEnterScore( BabesShuttleMidlet.score ) ) {
               final NameEntryForm nameForm = new NameEntryForm( BabesShuttleMidlet.score );
               Display.getDisplay( BabesShuttleMidlet.midlet ).setCurrent( nameForm );
            } else {
               Display.getDisplay( BabesShuttleMidlet.midlet ).setCurrent( BabesShuttleMidlet.menuCanvas );
            }
            //
            BabesShuttleMidlet.running = false;
            return;
            //
         } else if( BabesShuttleMidlet.lives == 0 ) {
            //
            gameState         = MODE_PAUSE;
            BabesShuttleMidlet.running    = false;
            MenuCanvas.menuIndex             = 1;
            BabesShuttleMidlet.loadingCanvas = BabesShuttleMidlet.menuCanvas;
            BabesShuttleMidlet.loadedCount   = 0;
            MenuCanvas.state              = MenuCanvas.STATE_GAME_ENDED;
            //
            // offer name entry when the score makes it into the high scores
            if( BabesShuttleMidlet.menuCanvas.canEnterScore(  BabesShuttleMidlet.score ) ) {
               final NameEntryForm nameForm = new NameEntryForm( BabesShuttleMidlet.score );
               Display.getDisplay( BabesShuttleMidlet.midlet ).setCurrent( nameForm );
            } else {
               Display.getDisplay( BabesShuttleMidlet.midlet ).setCurrent( BabesShuttleMidlet.menuCanvas );
            }
            //
            BabesShuttleMidlet.running = false;
            return;
            //          
         } else if( levelWon ) {
            // Same two-press picture stage as at game end, then the next level is set up.
            if( introStage == 0 ) {
               introStage = 1;
               return;
            } else if( introStage == 1 ) {
               introStage = 2;
            }

            //set next level
            levelWon = false;
            BabesShuttleMidlet.advanceLevel();
         }
         //
         resetLevel();
         needRedraw = true;
         hudDirty = true;
         messageActive = false;        
         refreshScreen();
      }
   }
   //
   void cancelPath() {
      // The first point is where the current path began. Without one there is nothing to undo.
      final Point point = board.getFirstPoint();
      if( null != point ) {
         board.resetRecording();
         board.setHighlighted( true );
         // Puts the player back at the path start with the step sizes saved there, so the even
         // grid alignment is kept.
         player.setPosition( point.x, point.y );
         player.updateBounds();
         stepX = savedStepX;
         stepY = savedStepY;
      }
   }
   //
   //--------------------------------------------------------------------------------
   //   count enemies in the given list
   //--------------------------------------------------------------------------------
   private int countHitsIn( final Vector rects ) {
      int count = 0;
      for (int i = 0; i < enemies.length; i++) {
         if( enemies[ i ].visible ) {
            //
            final Character enemy = enemies[ i ];
            // Unlike updateEnemies, this offsets the box by the sprite's x and y.
            enemyRect.setBoundsFrom( enemy.hitBox );
            enemyRect.left += enemy.x;
            enemyRect.top += enemy.y;
            enemyRect.right += enemy.x;
            enemyRect.bottom += enemy.y;
            // Counts each enemy at most once, however many rectangles its box overlaps.
            if( Territory.overlapsAny( rects, enemyRect ) ) {
               count++;
            }
         }
      }
      return count;
   }
   //
   //--------------------------------------------------------------------------------
   //   track the player's path and claim enclosed areas
   //--------------------------------------------------------------------------------
   void updateFrame() {
      if( messageActive ) {
         return;
      }
      //
      final int playerX = player.x;
      final int playerY = player.y;
      // Recording stays on only while trackCell returns 0. Both 1 and -1 stop it and reset the
      // path start.
      final int status = territory.trackCell( playerX, playerY );
      // Touching the path's own stroke sets highlighted. A highlighted path reaching -1 is dropped
      // instead of claimed.
      if( board.touchesStroke( playerX, playerY ) ) {
         board.setHighlighted( true );
      }
      if( status == 0 ) {
         board.setRecording( true );
      } else {
         board.setRecording( false );
      }
      if( status == -1 ) {
         if( !board.isHighlighted() ) {
            board.setEndpoint( 2, playerX, playerY );
            //
            final Vector firstPath = new Vector();
            final Vector secondPath = new Vector();
            // Fills the two candidate outlines that the closed path splits the free area into.
            board.buildPaths( firstPath, secondPath );
            //
            board.clearSegments();
            //
            final int rectCountBefore = territory.rects.size();
            int cellArea     = 0;
            //
            final Vector firstRegions = Territory.computeRegions( firstPath );
            final Vector secondRegions = Territory.computeRegions( secondPath );
            final Vector chosenRegions;
            final Vector chosenPath;
            // claim the side with fewer enemies, or the smaller one on a tie
            final int firstAlive = countHitsIn( firstRegions );
            final int secondAlive = countHitsIn( secondRegions );
            // The side holding fewer enemies is claimed. On a tie, the smaller total area is
            // claimed. The outline of the other side becomes the new board.
            if( firstAlive == secondAlive ) {
               chosenRegions = Territory.totalArea( firstRegions ) < Territory.totalArea( secondRegions ) ? firstRegions : secondRegions;
               chosenPath     = chosenRegions == firstRegions ? secondPath : firstPath;
            } else {
               chosenRegions = firstAlive < secondAlive ? firstRegions : secondRegions;
               chosenPath     = chosenRegions == firstRegions ? secondPath : firstPath;
            }
            //
            territory.copyRects( chosenRegions );
            board.chainSegments( chosenPath );
            //
            BabesShuttleMidlet.soundPlayer.onAreaClaimed();
            //
            //now draw all the new rectangles into the background
            final Graphics backGraphics = backBuffer.getGraphics();
            //
            for(int i = rectCountBefore; i < territory.rects.size(); i++) {
               final Rect bounds = (Rect)territory.rects.elementAt( i );
               backGraphics.setClip( bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top );
               backGraphics.drawImage( frameImage, 0, 0, Graphics.TOP | Graphics.LEFT );
               //
               cellArea += bounds.getArea();
            }
            //
            needRedraw = true;
            hudDirty = true;
            //
            firstRegions.removeAllElements();
            secondRegions.removeAllElements();
            firstPath.removeAllElements();
            secondPath.removeAllElements();
            //
            final int areaPercent = cellArea / ( arenaArea / 100 );
            final int coverPercent = territory.getFilledArea() / ( arenaArea / 100 );
            //5 points per 1% of new land plus a geometric bonus for every 5%
            int currentScore = areaPercent * 5;
            // A 20% claim scores 20 * 5 = 100 plus a bonus of 2 doubled three times (16), so 116.
            // A 7% claim scores 35 + 2 = 37.
            if( areaPercent / 5 >= 1 ) {
               int geomPoints = 2;
               for (int i = 1; i < areaPercent / 5; i++) {
                  geomPoints *= 2;
               }
               currentScore += geomPoints;
            }
            //
            BabesShuttleMidlet.score += currentScore;
            //   enemies caught inside the claimed area are removed
            for (int i = 0; i < enemies.length; i++) {
               // Enemies whose position point now lies in claimed land are removed, each worth 50.
               if( enemies[ i ].visible && territory.isOccupied( enemies[ i ].x, enemies[ i ].y ) ) {
                  BabesShuttleMidlet.soundPlayer.onEnemyKilled();
                  BabesShuttleMidlet.score += 50;
                  showPopup( enemies[ i ].x, enemies[ i ].y, "+50" );
                  hudDirty = true;
                  enemies[ i ].visible = false;
               }
            }
            //
            int threshold = 90;
            // Levels with the shooting enemy need only 80% coverage instead of 90%.
            if( ( BabesShuttleMidlet.level - 1 ) % 3 + 1 == 3 ) {
               threshold = 80;
            }
            if( coverPercent >= threshold ) {
               // Called before showMessage, because checkBonusPickup does nothing while a message
               // is active, so a bonus just enclosed is still collected.
               checkBonusPickup();
               showMessage( "uspesne!", true );
               levelWon          = true;
               savedScore        = BabesShuttleMidlet.score;
               endOfGame         = BabesShuttleMidlet.level >= 7;
               BabesShuttleMidlet.menuCanvas.saveGalleryState( false );
               return;
            }
           
         } else {
            // The path is dropped and restarted from the player's position as endpoint 1. The
            // current step sizes are saved for cancelPath.
            board.resetRecording();
            if( board.isHighlighted() ) {
               board.setHighlighted( false );
            }
            //            
            board.setEndpoint( 1, playerX, playerY );
            savedStepX = stepX;
            savedStepY = stepY;
         }
         //
      } else if( status == 1 ) {
         // Status 1 restarts the path at the current position and stores the steps for cancelPath.
         if( board.isHighlighted() ) {
            board.setHighlighted( false );
         }
         board.setEndpoint( 1, playerX, playerY );
         savedStepX = stepX;
         savedStepY = stepY;
      }
      // Adds the position every frame. Only frames with recording on presumably extend the stroke,
      // which is decided inside SegmentPath.
      board.addPoint( playerX, playerY );
   }
   //
   void updateTimer() {
      //not initialized yet
      if( lastTickTime <= 0 ) {
         lastTickTime = System.currentTimeMillis();
      }
      //
      final long timePassed = System.currentTimeMillis() - lastTickTime;
      // For example, 90000 less a 40 ms frame leaves 89960.
      levelTimeLeft = (int)( levelTimeLeft - timePassed );
      //
      elapsedMs     = timePassed;
      lastTickTime   = System.currentTimeMillis();
      //
      if( levelTimeLeft <= 0 ) {
         //
         loseLife( true );
         return;
      }
   }
   //
   void updateSpawnTimer() {
      // Fixed decrement per frame, independent of real elapsed time.
      spawnTimer -= timerDecrement;
      if( spawnTimer <= 0 ){ //ready to spawn
         // Each expiry toggles the bonus, so a shown bonus stays for one full timer period before
         // vanishing.
         if( bonusItem.visible ) {
            bonusItem.visible = false;
         } else {
            spawnBonus();
         }
         resetSpawnTimer();
      }
   }
   //
   final void updateGame() {
      //left soft key returns to the menu
      if( lastKey == -6 ) {
         gameState      = MODE_LOAD;
         keyHeld        = false;
         lastKey        = 0;
         MenuCanvas.menuIndex = 0;
         BabesShuttleMidlet.loadingCanvas = BabesShuttleMidlet.menuCanvas;
         BabesShuttleMidlet.loadedCount   = 0;
         MenuCanvas.state = MenuCanvas.STATE_BACK_TO_MENU;
         Display.getDisplay( BabesShuttleMidlet.midlet ).setCurrent( BabesShuttleMidlet.menuCanvas );
         return;
      } else if( lastKey == -7 ) { // right soft key toggles pause
         // Right soft key toggles pause. The pause text is drawn by paint while paused is set.
         paused   = !paused;
         keyHeld        = false;
         lastKey        = 0;
      }
      //
      if( messageActive || paused ) {
         // Time spent on the pause or a message is not taken off the level clock.
         lastTickTime = 0;
         onStateChange();
     } else {
         // Enemies are tested against the path before the player moves and updateFrame adds the
         // new point. updateTimer runs near the end, so its elapsedMs is used by the next frame's
         // ticks.
         updateEnemies();
         moveBullets();
         movePlayer();
         updateFrame();
         checkBonusPickup();
         updateSpawnTimer();
         updateTimer();
         updatePopups();
      }
   }
   //
   protected void showNotify() {
      // Requeues the loop unless paused, then clears paused and forces a full repaint of the arena
      // and status bar.
      if( !paused ) {
         final Display display = Display.getDisplay( BabesShuttleMidlet.midlet );
         display.callSerially( this );
      }
      repaint();
      needRedraw = true;
      hudDirty = true;
      paused = false;
   }
   //
   protected void hideNotify() {
      // Freezes updates and, through lastTickTime, the level clock while another screen is shown.
      paused = true;
   }
   //
   private void drawHud(final Graphics graphics) {
      if( hudDirty ) {
         final Graphics hudGraphics = hudImage.getGraphics();
         // The width of one character is the layout unit. With 6 pixels, the level digits start at
         // 128 - 93 = 35.
         final int w = BabesShuttleMidlet.measureText( "A" );
         hudGraphics.setColor( 0x00000000 );
         hudGraphics.fillRect( 0, 0, 128, 14 );
         hudGraphics.setColor( 0xFFFF00 );
         // Digits are drawn in yellow at y 5, each followed by its icon frame from hudIcons.
         scoreText.append( String.valueOf( BabesShuttleMidlet.score ) );
         BabesShuttleMidlet.drawDigits( scoreText.toString(), 1, 5, hudGraphics );
         hudIcons.setCurrentFrame( 1 );
         hudIcons.setPos( 128 - w * 17, 8 );
         hudIcons.drawFrame( hudGraphics );
         scoreText.setLength( 0 );
         //
         final int statusLevel = BabesShuttleMidlet.level;
         scoreText.append( String.valueOf( statusLevel ) );
         BabesShuttleMidlet.drawDigits( scoreText.toString(), 128 - w * 15 - 3, 5, hudGraphics );
         hudIcons.setCurrentFrame( 0 );
         hudIcons.setPos( 128 - w * 11, 8 );
         hudIcons.drawFrame( hudGraphics );
         scoreText.setLength( 0 );
         scoreText.append( String.valueOf( BabesShuttleMidlet.lives ) );
         BabesShuttleMidlet.drawDigits( scoreText.toString(), 128 - w * 9, 5, hudGraphics );
         hudIcons.setCurrentFrame( 3 );
         hudIcons.setPos( 128 - w * 6, 8 );
         hudIcons.drawFrame( hudGraphics );
         scoreText.setLength( 0 );
         // Coverage percent, computed the same way as in updateFrame.
         scoreText.append( String.valueOf( territory.getFilledArea() / ( arenaArea / 100 ) ) );
         BabesShuttleMidlet.drawDigits( scoreText.toString(), 128 - w * 4, 5, hudGraphics );
         scoreText.setLength( 0 );
         hudDirty = false;
         System.gc();
      }
      // draw statusbar
      graphics.drawImage( hudImage, 0, 0, Graphics.TOP | Graphics.LEFT );
      graphics.setColor( 0x00000000 );
      // Clears the top four rows, where the time bar and boost bar are drawn every frame.
      graphics.fillRect( 0, 0, 128, 4 );
      graphics.setClip( 0, 0, 128, 14 );
      //
      // remaining level time bar
      final int lengthTime = 128 * ( levelTimeLeft % 89999 ) / LEVEL_TIME_MS;
      graphics.setColor( 0x00FF3300 );
      graphics.fillRect( 0, 0, lengthTime, 2 );
      //
      if( player.boosted ) { // remaining boost time bar
         // Boost bar on a Character.TIMER_MAX (10000 ms) scale, e.g. 5000 gives 64.
         final int lengthSpare = 128 * ( player.invincibleTimer % 9999 ) / Character.TIMER_MAX;
         graphics.setColor( 0x0099FBFA );
         graphics.fillRect( 0, 2, lengthSpare, 2 );
      }
   }
   //
   //--------------------------------------------------------------------------------
   //   screen rendering
   //--------------------------------------------------------------------------------
   public void refreshScreen() {
      repaint();
      serviceRepaints();
   }
   //
   //   mark the cells covered by the area for redraw
   private void markArea( final int x, final int y, final int w, final int h ) {
      // Marks the tiles under all four corners. Since a tile is wider than any sprite, this covers
      // every tile the sprite touches. For example, a box at 60,10 of size 8x8 marks tiles 0,0 and
      // 1,0.
      markCell( x / TILE_WIDTH, y / TILE_HEIGHT );
      markCell( ( x + w ) / TILE_WIDTH, y / TILE_HEIGHT );
      markCell( ( x + w ) / TILE_WIDTH, ( y + h ) / TILE_HEIGHT );
      markCell( x / TILE_WIDTH, ( y + h ) / TILE_HEIGHT );
   }
   //
   private void markCell( int cx, int cy ) {
      if( cx < 0 ) {
         cx = 0;
      }
      // Clamping to cellsX still allows index 2, which is outside the 2-element arrays. Such marks
      // are dropped by the catch below, for example x 130 giving 130 / 65 = 2.
      if( cx > cellsX ) {
         cx = cellsX;
      }
      if( cy < 0 ) {
         cy = 0;
      }
      if( cy > cellsY ) {
         cy = cellsY;
      }
      try {
         cells[ cx ][ cy ] = 1;
      } catch( final ArrayIndexOutOfBoundsException aioobe ) {
      }
   }
   //
   public void paint( final Graphics graphics ) {
      //
      // basic initialization
      //
      if( clearPending ) {
         //
         graphics.setColor( 0 );
         graphics.fillRect( 0, 0, 128, 128 );
         //
         clearPending = false;
      }
      //________________________________________________________________________________
      //
      // redraw... blank field and borders
      //________________________________________________________________________________
      if( needRedraw ) {
         //
         graphics.drawImage( backBuffer, 0, 14, Graphics.TOP | Graphics.LEFT );
         //
         needRedraw = false;
      }
      //
      graphics.translate( 0, 14 );
      //
      //   redraw the background under marked cells, merging neighbours
      for (int cx = 0; cx < cells.length; cx++) {
         for (int cy = 0; cy < cells[ cx ].length; cy++) {
            // Marks come from the previous paint, so this restores the background where sprites
            // were last frame before drawing them at their new places. A marked tile is merged
            // with its marked right or lower neighbour into one clip.
            if( cells[ cx ][ cy ] == 1 ) {
               final int clipX = cx * TILE_WIDTH;
               final int clipY = cy * TILE_HEIGHT;
               int clipW = TILE_WIDTH;
               int clipH = TILE_HEIGHT;
               if( cx < cells.length - 1
                     && cells[ cx + 1 ][ cy ] == 1 ) {
                  cells[ cx + 1 ][ cy ] = 0;
                  clipW += TILE_WIDTH;
               }
               if( cy < cells[ cx ].length - 1
                     && cells[ cx ][ cy + 1 ] == 1 ) {
                  cells[ cx ][ cy + 1 ] = 0;
                  clipH += TILE_HEIGHT;
                  //
                  if( clipW > TILE_WIDTH ) {
                     // With both neighbours merged, the clip is 2x2 tiles and already covers the
                     // diagonal tile.
                     cells[ cx + 1 ][ cy + 1 ] = 0;
                  }
               }
               graphics.setClip( clipX, clipY, clipW, clipH );
               graphics.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
            }
            // Every tile is cleared after the pass, so only marks made by this paint's sprites
            // carry into the next frame.
            cells[ cx ][ cy ] = 0;
         }
      }
      graphics.setClip( 0, 0, 128, 128 );
      //
      final int basePathColor = 0xC52101;
      graphics.setColor( basePathColor );
      //
      board.drawSegments( graphics );
      //
      graphics.setColor( 0xFFFFFF );
      if( player.boosted ) {
         graphics.setStrokeStyle( Graphics.DOTTED );
         graphics.setColor( 0x00C0C0 );
      }
      board.drawStroke( graphics );
      if( player.boosted ) {
         graphics.setStrokeStyle( Graphics.SOLID );
      }
      graphics.setColor( basePathColor );
      // Border redrawn last so tile restoration never leaves gaps in it.
      graphics.drawRect( 0, 0, 127, 113 );
      //
      //________________________________________________________________________________
      //
      // objects
      //________________________________________________________________________________
      //
      if( bonusItem.visible ) {
         bonusItem.draw( graphics );
         // Each drawn sprite marks its tiles, so the next paint restores the background there.
         markArea( bonusItem.left, bonusItem.top, bonusItem.width, bonusItem.height );
      }
      //
      final int enemyCount = enemies.length;
      for (int i = 0; i < enemyCount; i++) {
         if( enemies[ i ].visible ) {
            enemies[ i ].draw( graphics );
            markArea( enemies[ i ].left, enemies[ i ].top, enemies[ i ].width, enemies[ i ].height );
         }
      }
      final int bulletCount = bullets.length;
      for (int i = 0; i < bulletCount; i++) {
         if( bullets[ i ].visible ) {
            final Character bullet = bullets[ i ];
            bullet.draw( graphics );
            markArea( bullet.left, bullet.top, bullet.width, bullet.height );
         }
      }
      //
      player.draw( graphics );
      markArea( player.left, player.top, player.width, player.height );
      //
      //   draw score popups
      final int popupCount = popups.length;
      for (int i = 0; i < popupCount; i++) {
         if( popups[ i ].active ) {
            final FloatingText popup = popups[ i ];
            popup.draw( graphics );
            // Steps across the area the popup last drew, one tile at a time, marking each tile.
            for (int x = popup.lastX; x < popup.lastX + popup.lastWidth; x += TILE_WIDTH) {
               for (int y = popup.lastY; y < popup.lastY + popup.lastHeight; y += TILE_HEIGHT) {
                  markArea( x, y, TILE_WIDTH, TILE_HEIGHT );
               }
            }
         }
      }
      //
      if( introStage == 1 ) {
         graphics.setClip( 0, 0, 128, 128 );
         graphics.drawImage( frameImage, 0, 0, Graphics.TOP | Graphics.LEFT );
      }
      // Undo the translation so the status bar is drawn at the top of the screen.
      graphics.translate( 0, -14 );
      graphics.setClip( 0, 0, 128, 114 );
      drawHud( graphics );
      graphics.setClip( 0, 0, 128, 114 );
      // The message box is hidden during the picture stage so the image is unobscured.
      if( messageActive
            && introStage != 1 ) {
         BabesShuttleMidlet.drawButton( graphics, messageText.toString(), 128, 114, 0, 14, messageCentered );
         System.gc();
      }
      if( paused ) {
         // The pause label is drawn over everything else while paused.
         BabesShuttleMidlet.drawTextCentered( "pauza", 65, graphics, this );
         System.gc();
      }
   }
}
