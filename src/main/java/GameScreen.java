/*
 * Runs the whole game on one full-screen canvas. A background thread calls updateState and then
 * repaints, about once every 100 ms. Both paint and updateState dispatch on two bytes: mode
 * chooses the scene drawn underneath (map, battle or intro) and state chooses the overlay and the
 * logic that runs on top of it. ScriptRunner drives the game through the public methods, which
 * usually set a state and set scriptRunner.state to 1; when that activity ends, updateState puts
 * scriptRunner.state back to 0 so the script can go on. Key events only latch flags in GameUtil,
 * and updateState reads them and clears them through resetFlags. Map tiles are prerendered into a
 * wrapping tileImage that scrollCamera updates piece by piece, menus report picks back through
 * onMenuSelect, and saveGame and loadGame read and write SaveStore slots.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {

	/**
	 * Read once in the constructor and used for all layout. The canvas size is not read again
	 * later.
	 */
	public final int screenWidth;
	public final int screenHeight;

	/**
	 * Indexed by the command of the music-level menu (state 27). Command 3 gives volume 0, and
	 * onMenuSelect also turns autoplay off for it.
	 */
	private final int[] volumeLevels = new int[] { 100, 50, 20, 0 };
	
	/**
	 * Scene painted before the state overlay: 1 is the map with its units sorted by depth, 2 is
	 * the battle backdrop with both fighters, and 3 is the intro picture reveal. Any other value
	 * leaves the black clear only.
	 */
	private byte mode;
	/**
	 * Selects both the overlay drawn after the mode scene and the branch updateState runs. 100 is
	 * the idle value, and in that state map walking is handled when mode is 1.
	 */
	private byte state;
	
	/**
	 * Restored after many nested menus.
	 */
	private byte savedMode;
	/**
	 * Many menu and detail states go back to savedState when the back key is pressed, so it must
	 * be set before one of them is entered.
	 */
	private byte savedState;
	/**
	 * Restored after the pause screen.
	 */
	private byte pauseMode;
	/**
	 * Written only by hideNotify, and only when the game is not already paused, so a second hide
	 * cannot overwrite it with the pause state itself.
	 */
	private byte pauseState;
	/**
	 * Read by restoreState. loadMap sets this pair to map walking (1, 100) and setIntro sets it to
	 * the intro with the title menu.
	 */
	private byte resumeMode;
	private byte resumeState;
	/**
	 * showMessage stores the current mode and state here, and state 102 restores them when fire is
	 * pressed. Callers overwrite messageState afterwards to chain a follow-up, such as the
	 * level-up step 35 or the return to map 33.
	 */
	private byte messageMode;
	private byte messageState;

	/**
	 * Battle menu choice picked with the arrows in state 110: 0 up attacks, 1 left opens skills, 2
	 * down opens items and 3 right tries to escape.
	 */
	private byte battleSelection = 0;

	/**
	 * Tile sheet whose frame grid has the map's tile size. renderTiles draws its frames into
	 * tileImage.
	 */
	private Sprite map;

	/**
	 * Map buffer from loadMapData. Each layer is stored column-major, so the tile at column c and
	 * row r of layer 1 is at 6 + c * rows + r, and layer 2 follows at an extra columns * rows.
	 */
	private byte[] mapData;
	/**
	 * Same layout as mapData. It is rendered into tileImage by startBattle and drawn as the battle
	 * background.
	 */
	private byte[] backdropData;
	
	/**
	 * The camera offset is zero or negative: scrollCamera clamps it between the screen size minus
	 * the map's pixel size and 0, and world-to-screen drawing adds it.
	 */
	private int cameraX = 0;
	private int cameraY = 0;

	/**
	 * The map unit that the keys move. It is also an element of units, and selectUnit, loadGame
	 * and loadMap set or re-add it.
	 */
	private Unit hero;
	
	/**
	 * Holds the stats used in battle and on the status screen. It is a separate object from hero,
	 * which is only the map sprite.
	 */
	private Actor player;

	/**
	 * Units on the current map, including the hero. findUnit and replaceUnit search it by id, and
	 * loadMap rebuilds it.
	 */
	private Vector units = new Vector(1, 1);
	private Vector enemies = new Vector(1, 1);
	/**
	 * Holds either Item or Equipment objects depending on the type fillChoices was called with.
	 * States 103 and 3 cast them as Item, and states 10 and 4 cast them as Equipment.
	 */
	private Vector shopItems = new Vector(1, 1);
	/**
	 * Owned items. addItem merges entries by id into one entry whose count is capped at 99.
	 */
	private Vector inventory = new Vector(1, 1);
	private Vector equipment = new Vector(1, 1);
	
	/**
	 * The equipped piece is taken out of the equipment list, and its bonuses are added straight
	 * into player.attack and player.defense, so replacing it must subtract them again.
	 */
	private Equipment weapon;
	private Equipment armor;

	/**
	 * Current menu. Several paint states create it lazily when it is null, so setting it to null
	 * makes the next paint build a fresh one.
	 */
	private Menu menu;
	
	/**
	 * Parallel arrays read from the map file's event table. Entry i fires eventScripts[i] when the
	 * hero steps onto tile (eventX[i], eventY[i]).
	 */
	private byte[] eventX;
	private byte[] eventY;
	private String[] eventScripts;
	private ScriptRunner scriptRunner;
	/**
	 * Set by checkEvent and started on a later idle tick, once the hero has finished its step.
	 */
	private String pendingScript;
	
	/**
	 * Wrapped text shared by the dialog, message, fade and credits states, so only one text screen
	 * can be active at a time.
	 */
	private String[] lines;

	/**
	 * Unit id used both for the dialog portrait and name tag (state 101) and for the unit moved in
	 * state 19.
	 */
	private int targetId;
	/**
	 * Index of the first of the two dialog lines on screen. It advances by 2 on each fire press.
	 */
	private int lineOffset;
	private int scrollY;
	private byte scrollSpeed;
	/**
	 * Loading bar percentage from 0 to 100, drawn in state 16.
	 */
	private byte progress;
	
	/**
	 * Gray level of the fading text. Adding 0x111111 raises all three channels together, so a fade
	 * from 0 to 0xFFFFFF takes 15 steps.
	 */
	private int fadeColor;
	
	/**
	 * Pixels the camera pans per tick in state 18.
	 */
	private byte stepX;
	private byte stepY;
	/**
	 * In state 18 this counts camera ticks; in state 19 it counts whole tiles, because it is
	 * decremented only when the unit lands on a tile.
	 */
	private int stepsLeft;
	private byte moveDir;
	/**
	 * True for moveHero, so the camera follows the moving unit in state 19.
	 */
	private boolean followCamera;
	
	private int blinkDir = 1;
	/**
	 * 16 means the battle panels are collapsed toward the centre and the stats panel is pushed 32
	 * pixels down; 0 means they are fully open. State 111 slides them open and state 112 closes
	 * them.
	 */
	private int slideOffset = 16;
	/**
	 * Pulls the player toward the centre for the single synchronous lunge frame of state 113.
	 */
	private int attackX = 0;
	private int attackTargetX = 0;
	/**
	 * Shake offsets that flip between +1 and -1 each tick while the enemy takes a hit in state
	 * 115.
	 */
	private int enemyBounceX = 0;
	private int enemyBounceY = 0;
	private int playerBounceX = 0;
	private int playerBounceY = 0;
	/**
	 * Counts shake ticks. It also lifts the floating damage or heal numbers by one pixel per tick.
	 */
	private int bounceTimer = 0;
	/**
	 * When 1, the player is drawn after the enemy so it overlaps it. The value is also passed to
	 * Actor.draw as its second argument.
	 */
	private byte playerOnTop = 0;
	private byte enemyOnTop = 0;
	
	/**
	 * Resource names of the item and equipment tables. setItemData and setEquipData accept the
	 * first name only.
	 */
	private String itemData;
	private String equipData;
	
	private Image splashImage;
	private Image introImage;
	private Image introBackground;
	 
	/**
	 * Percent from 0 to 100 that a step leaves a random battle pending. It is clamped in
	 * setEncounterChance and reset to 0 by loadMap.
	 */
	private int encounterChance;
	/**
	 * Set by checkEvent and consumed on the next idle tick once the hero stands on a tile.
	 */
	private boolean battlePending;
	private Actor enemy;
	/**
	 * Name of the script that was running when loadMap was called. It is saved, and loadGame runs
	 * it again to rebuild the map.
	 */
	private String mapName;
	public String playerFile;
	private MidiPlayer sound;
	/**
	 * Number of intro picture rows already shown. Paint raises it by 5 each frame.
	 */
	private int introReveal;
	/**
	 * Remembered so that keyPressed can restart the music after the pause screen.
	 */
	private String musicFile;
	
	/**
	 * One flag per entry of MenuText.skillNames, in the same order as the skill cost and price
	 * arrays and the save file.
	 */
	private boolean[] learnedSkills = new boolean[MenuText.skillNames.length];
	private Image skillEffectImage;
	/**
	 * Particles of the running skill animation, or null when none is running. Clearing them ends
	 * the animation and starts the enemy hit.
	 */
	private EffectSprite[] effectSprites;
	private int skillTargetId;
	private String skillTargetText;
	/**
	 * Skill numbers starting at 1 that the pending dialog needs; requireSkillsCheck subtracts 1 to
	 * index learnedSkills.
	 */
	private int[] skillRequirements;
	/**
	 * Script started by returnToMap after the battle, with endingType 0 for a win, 1 for a defeat
	 * and 2 for an escape.
	 */
	private String endScript;
	private int endingType;
	private boolean waitKey;
	
	/**
	 * Graphics of tileImage. renderTiles draws tile frames through it.
	 */
	public Graphics mapGraphics;
	public Image tileImage; 
	/**
	 * Screen position of tileImage's top-left corner. scrollCamera keeps it between minus the
	 * image size and 0, so four copies cover the screen.
	 */
	public int tileOffsetX;
	public int tileOffsetY;
	/**
	 * Amounts actually restored by the last useItem after capping. They are shown in the message
	 * and, during battle, in state 117.
	 */
	private int hpGain;
	private int mpGain;
	 
	public GameScreen() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		sound = new MidiPlayer();
		
		// A stored volume of zero or below turns autoplay off instead of setting a volume.
		int vol = SaveStore.loadVolume();
		if (vol <= 0) sound.setAutoPlay(false);
		else sound.setVolume(vol);
		
		// Starts the game loop in run.
		new Thread(this).start();
		
		scriptRunner = new ScriptRunner(this);
	}
	
	/**
	 * Draws the text in black at the eight one-pixel offsets around the position, then once in the
	 * given colour on top. The result is a one-pixel outline that stays readable over any
	 * backdrop.
	 */
	private final void drawOutlinedText(Graphics g, String text, int color, int x, int y, int anchor) {
		g.setColor(0x000000);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y, anchor);
		
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Clears the screen to black, draws the mode scene and then the state overlay. Some branches
	 * also create menus or change state while painting.
	 */
	public final void paint(Graphics g) {
		GameUtil.setSmallFont(g);
		g.setColor(0x000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);

		switch (mode) {
			case 1: {
				drawMapTiles(g);

				// indices holds each unit's y as the sort key, and order holds the matching
				// position in units.
				int[] indices = new int[units.size()];
				int[] order = new int[units.size()];

				for (int i = 0; i < order.length; i++) {
					try {
						Unit u = (Unit) units.elementAt(i);
						indices[i] = u.y;
						order[i] = i;
					} catch (Exception err) { }
				}

				// sort by y so that lower units are drawn on top
				for (int i = 0; i < order.length - 1; i++) {
					// An exchange sort that swaps keys and positions together, so order ends
					// sorted by ascending y. Units further down are therefore drawn later and
					// appear in front.
					for (int j = i + 1; j < order.length; j++) {
						if (indices[i] > indices[j]) {
							int t = indices[i];
							indices[i] = indices[j];
							indices[j] = t;

							t = order[i];
							order[i] = order[j];
							order[j] = t;
						}
					}
				}

				for (int i = 0; i < order.length; i++) {
					try {
						Unit u = (Unit) units.elementAt(order[i]);
						// Units outside the camera area or hidden are skipped.
						if (isOnScreen(u) && !u.isHidden())
							u.draw(g, cameraX, cameraY);
					} catch (Exception err) { }
				}
				break;
			}
			case 2:
				drawBackdrop(g);
				
				// The player is anchored 10 pixels from the right edge, moved left by the lunge
				// offset and the shake.
				player.screenX = screenWidth - player.width - attackX 
						- playerBounceX - 10;
				// The shake flips between +1 and -1 each tick, so subtracting it on every paint
				// makes the sprite jitter around its base row.
				player.screenY -= playerBounceY;
				
				if (playerOnTop == 0) 
					player.draw(g, playerOnTop);
				
				// A defeated enemy is not drawn. A live one stands 10 pixels from the left,
				// shifted by its shake and lunge offsets.
				if (enemy != null && enemy.hp > 0) {
					enemy.screenX = 10 + enemyBounceX + attackTargetX;
					enemy.screenY -= enemyBounceY;
					enemy.draw(g, enemyOnTop);
				}
				
				if (playerOnTop == 1) 
					player.draw(g, playerOnTop);
				
				break;
			case 3: {
				g.drawImage(introBackground, 0, 0, 0);

				int frameW = introImage.getWidth();
				int frameH = introImage.getHeight();
				// The intro picture is revealed 5 pixels lower on each paint. Once fully shown,
				// the placeholder state 100 switches to the title menu, state 15.
				if (introReveal >= frameH) {
					g.setClip(124, 8, frameW, frameH);
					g.drawImage(introImage, 124, 8, 0);

					if (state == 100)
						state = 15;
					break;
				}

				state = 100;
				// The clip height grows with introReveal, so only the top rows of the picture show
				// until it is fully revealed.
				g.setClip(124, 8, frameW, introReveal);
				g.drawImage(introImage, 124, 8, 0);
				introReveal += 5;
				break;
			}
		}

		switch (state) {
			case 10:
				drawCopperBox(g);
				drawMenuDetail(g, menu, 4);
				break;
			case 11:
				drawMenuDetail(g, menu, 2);
				break;
			case 12:
				// The sell menu is built here if a script entered state 12 without one.
				if (menu == null)
					showSellMenu();
				
				menu.draw(g, 
					(screenWidth - menu.width()) >> 1,
					(screenHeight - menu.height()) >> 1);
				break;
			case 13:
				drawCopperBox(g);
				drawMenuDetail(g, menu, 5);
				break;
			case 14:
				drawCopperBox(g);
				drawMenuDetail(g, menu, 6);
				break;
			case 15:
				// The first paint in state 15 only creates the title menu; it is drawn from the
				// next frame on.
				if (menu == null) {
					menu = new Menu(MenuText.titleMenu);
					menu.columns = 1;
					menu.listener = this;
				}
				else {
					menu.draw(g, 
						(screenWidth - menu.width()) >> 1,
						screenHeight - menu.height() - 10);
				}
				break;
			case 16:
				// The bar is inset 10 pixels from each side and sits 30 pixels above the bottom
				// edge.
				drawBar(g, 10, screenHeight - 30, screenWidth - 1 - 20, 20, progress);
				break;
			case 17:
				for (int i = 0; i < lines.length; i++) {
					// Lines are spaced fontHeight + 1 apart, starting at scrollY. Lines fully
					// inside the screen are white and the others gray.
					int y = i * (GameUtil.fontHeight() + 1) + scrollY;

					if (y >= 0 && y <= screenHeight - GameUtil.fontHeight()) 
						g.setColor(0xFFFFFF);
					else
						g.setColor(0x555555);

					g.drawString(lines[i], screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
				}
				break;
			case 20:
				if (menu == null) {
					menu = new Menu(MenuText.systemMenu);
					menu.columns = MenuText.systemMenu.length;
					menu.listener = this;
				}
				menu.draw(g, 
					(screenWidth - menu.width()) >> 1,
					(screenHeight - menu.height()) >> 1);
				break;
			case 22:
			// The save (21) and load (22) states share the slot menu; onMenuSelect tells them
			// apart by state.
			case 21:
				if (menu == null) {
					menu = new Menu(MenuText.slotMenu);
					menu.columns = MenuText.slotMenu.length;
					menu.listener = this;
				}
				menu.draw(g, 
					(screenWidth - menu.width()) >> 1,
					(screenHeight - menu.height()) >> 1);
				break;
			case 23:
			case 24:
			case 25:
				// Fade in (23), hold (24) and fade out (25) all draw the centred lines in the
				// current fadeColor.
				drawMenuLines(g, lines, fadeColor);
				break;
			case 26:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// The splash is drawn centred on white. showSplash paints this state once,
				// synchronously.
				g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 27:
				if (menu == null) {
					menu = new Menu(MenuText.musicLevels);
					menu.columns = MenuText.musicLevels.length;
					menu.listener = this;
				}
				menu.draw(g, 
					(screenWidth - menu.width()) >> 1,
					(screenHeight - menu.height()) >> 1);
				break;
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				// The skill animation states all draw the shared effect image at each live
				// particle.
				drawEffectSprites(g, skillEffectImage);
				break;
			case 34:
				drawWisdomBox(g);
				drawMenuDetail(g, menu, 8);
				break;
			case 36:
				g.setColor(0xFFFFFF);
				// The pause screen set up by hideNotify. keyPressed leaves it on any key.
				g.drawString("任意键继续", screenWidth >> 1,
					(screenHeight - GameUtil.fontHeight()) >> 1,
					Graphics.HCENTER | Graphics.TOP);
				break;
			case 100:
				break;
			case 101: {
				// The panel is two text lines plus 8 pixels high. Text starts at x 25, leaving a
				// 25-pixel column for the speaker's sprite.
				int panelH = (GameUtil.fontHeight() + 1) * 2 + 8;
				GameUtil.drawPanel(g, 0, screenHeight - panelH, 
					screenWidth, panelH);
				
				g.setColor(0x608060);
				for (int i = 0; i < 2; i++) {
					try {
						// With an odd number of lines the last page has one line, so the second
						// index runs past the end; the exception skips it.
						g.drawString(lines[lineOffset + i], 25,
							screenHeight - panelH + 4 + i * 
							(GameUtil.fontHeight() + 1),
							Graphics.LEFT | Graphics.TOP);
					} catch (Exception err) { }
				}
				
				int labelY = screenHeight - GameUtil.fontHeight() - panelH;
				// The speaker's name tag sits just above the panel, and its sprite is centred in
				// the left column.
				drawNameTag(g, targetId, 0, labelY - 4);
				drawUnitSprite(g, targetId, 0, screenHeight - panelH, 25, panelH);
				break;
			}
			case 102: {
				// The message box is sized to the widest line and the line count and centred;
				// drawMenuLines centres the text inside it.
				int w = GameUtil.maxWidth(lines) + 8;
				int h = (GameUtil.fontHeight() + 1) * lines.length + 8;
				GameUtil.drawPanel(g, (screenWidth - w) >> 1,
					(screenHeight - h) >> 1, w, h);
				drawMenuLines(g, lines, 0x608060);
				break;
			}

			case 103:
				drawCopperBox(g);
				drawMenuDetail(g, menu, 3);
				break;
			case 105:
				drawMenuDetail(g, menu, 7);
				break;
			case 107:
				if (menu == null) {
					menu = new Menu(MenuText.fieldMenu);
					menu.columns = MenuText.fieldMenu.length;
					menu.listener = this;
				}
				menu.draw(g, 
					(screenWidth - menu.width()) >> 1,
					(screenHeight - menu.height()) >> 1);
				break;
			case 108: {
				drawCopperBox(g);
				int panelW = screenWidth;
				GameUtil.drawPanel(g, 0, 23, panelW, screenHeight - 25);

				g.setColor(0x608060);
				String text = "等级：" + player.level;
				g.drawString(text, 10, 28, Graphics.LEFT | Graphics.TOP);

				text = "经验：" + player.exp;
				int ty = 28 + (GameUtil.fontHeight() + 1);
				g.drawString(text, 10, ty, Graphics.LEFT | Graphics.TOP);
				
				text = "生命：" + player.hp + "/" + player.maxHp;
				ty += (GameUtil.fontHeight() + 1);
				g.drawString(text, 10, ty, Graphics.LEFT | Graphics.TOP);
				
				text = "内力：" + player.mp + "/" + player.maxMp;
				ty += (GameUtil.fontHeight() + 1);
				g.drawString(text, 10, ty, Graphics.LEFT | Graphics.TOP);
				
				text = "悟性：" + player.wisdom;
				ty += (GameUtil.fontHeight() + 1);
				g.drawString(text, 10, ty, Graphics.LEFT | Graphics.TOP);
				
				text = "武器：" + weaponName();
				ty += (GameUtil.fontHeight() + 1);
				g.drawString(text, 10, ty, Graphics.LEFT | Graphics.TOP);
				
				text = "护甲：" + armorName();
				ty += (GameUtil.fontHeight() + 1);
				g.drawString(text, 10, ty, Graphics.LEFT | Graphics.TOP);
				
				text = "攻击：" + player.attack;
				ty += (GameUtil.fontHeight() + 1);
				g.drawString(text, 10, ty, Graphics.LEFT | Graphics.TOP);
				
				text = "防御：" + player.defense;
				ty += (GameUtil.fontHeight() + 1);
				g.drawString(text, 10, ty, Graphics.LEFT | Graphics.TOP);
				
				// The hero's sprite is drawn at the panel's top right, 10 pixels in from the edge.
				hero.draw(g, panelW - hero.width - 10, 28, 0);
				break;
			}

			case 109:
				drawMenuDetail(g, menu, 1);
				break;
			case 110:
			case 111:
			case 112: {
				int centerX = screenWidth >> 1;
				int centerY = screenHeight >> 1;

				int w = GameUtil.stringWidth(MenuText.battleMenu[0]);
				int h = GameUtil.fontHeight() + 1;

				int left = centerX - (w >> 1);
				int top = centerY - (h >> 1);

				// Four panels form a cross around the centre. slideOffset moves each one toward
				// the centre, so 16 collapses them and 0 spreads them to their places.
				GameUtil.drawPanel(g, left - 4, 
					top - h - 8 + slideOffset, w + 8, h + 8);
				GameUtil.drawPanel(g, left - 8 - w + slideOffset, 
					top - 4, w + 8, h + 8);
				GameUtil.drawPanel(g, left - 4, 
					centerY + (h >> 1) - slideOffset, w + 8, h + 8);
				GameUtil.drawPanel(g, centerX + (w >> 1) - slideOffset, 
					top - 4, w + 8, h + 8);

				g.setClip(0, 0, screenWidth, screenHeight);

				// The selected option gets a random colour on every frame, which makes it flicker.
				if (battleSelection == 0)
					g.setColor(GameUtil.randomRange(0x000000, 0xFFFFFF));
				else
					g.setColor(0x608060);
				g.drawString(MenuText.battleMenu[0], left, 
					top - h - 4 + slideOffset, Graphics.LEFT | Graphics.TOP);

				if (battleSelection == 1)
					g.setColor(GameUtil.randomRange(0x000000, 0xFFFFFF));
				else
					g.setColor(0x608060);
				g.drawString(MenuText.battleMenu[1], left - w - 4 + slideOffset, 
					top, Graphics.LEFT | Graphics.TOP);

				if (battleSelection == 2)
					g.setColor(GameUtil.randomRange(0x000000, 0xFFFFFF));
				else
					g.setColor(0x608060);
				g.drawString(MenuText.battleMenu[2], left, 
					centerY + (h >> 1) + 4 - slideOffset, 
					Graphics.LEFT | Graphics.TOP);

				if (battleSelection == 3)
					g.setColor(GameUtil.randomRange(0x000000, 0xFFFFFF));
				else
					g.setColor(0x608060);
				g.drawString(MenuText.battleMenu[3], centerX + (w >> 1) + 4 - 
					slideOffset, top, Graphics.LEFT | Graphics.TOP);

				// The HP and MP panel at the bottom slides twice as far as the cross panels.
				int panelH = (GameUtil.fontHeight() * 2) + 12;
				GameUtil.drawPanel(g, 0, screenHeight - panelH + 
					slideOffset * 2, screenWidth, panelH);

				g.setColor(0x608060);
				g.drawString("生命：" + player.hp + "/" + player.maxHp, 10,
					screenHeight - panelH + 4 + slideOffset * 2, 
					Graphics.LEFT | Graphics.TOP);

				g.drawString("内力：" + player.mp + "/" + player.maxMp, 10,
					screenHeight - panelH / 2 + slideOffset * 2,
					Graphics.LEFT | Graphics.TOP);

				break;
			}

			case 115:
				g.setClip(0, 0, screenWidth, screenHeight);
				// The enemy's damage is drawn in red at its left edge, rising one pixel per shake
				// tick.
				drawOutlinedText(g, "-" + enemy.damage, 0xFF0000,
					enemy.screenX, 
					enemy.screenY - bounceTimer, Graphics.LEFT | Graphics.TOP);
				break;
			case 116:
				g.setClip(0, 0, screenWidth, screenHeight);
				drawOutlinedText(g, "-" + player.damage, 0xFF0000,
					player.screenX + player.width,
					player.screenY - bounceTimer, Graphics.RIGHT | Graphics.TOP);
				break;
			case 117: {
				g.setClip(0, 0, screenWidth, screenHeight);
				
				// Healing shows in green for HP above blue for MP, right-aligned to the player's
				// right edge. A gain of zero is not drawn.
				if (hpGain > 0) {
					drawOutlinedText(g, "+" + hpGain, 0x00FF00,
						player.screenX + player.width,
						player.screenY - GameUtil.fontHeight() - bounceTimer, 
						Graphics.RIGHT | Graphics.TOP);
				}
				
				if (mpGain > 0) {
					drawOutlinedText(g, "+" + mpGain, 0x0000FF,
						player.screenX + player.width,
						player.screenY - bounceTimer, Graphics.RIGHT | Graphics.TOP);
				}
				
				break;
			}
		}
	}

	/**
	 * Draws the same image at each live particle and skips null slots and particles whose life has
	 * run out.
	 */
	public final void drawEffectSprites(Graphics g, Image image) {
		if (effectSprites == null) return;
		
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < effectSprites.length; i++) {
			if (effectSprites[i] == null) continue;
			if (effectSprites[i].life > 0) {
				g.drawImage(image, effectSprites[i].x, 
					effectSprites[i].y, 0);
			}
		}
	}

	/**
	 * The block of lines is centred vertically. For example, 3 lines with font height 12 take 39
	 * pixels and start at (screenHeight - 39) / 2.
	 */
	private final void drawMenuLines(Graphics g, String[] lines, int color) {
		for (int i = 0; i < lines.length; i++) {
			int x = screenWidth >> 1;
			int y = (screenHeight - 
				lines.length * (GameUtil.fontHeight() + 1)) >> 1;
			y += i * (GameUtil.fontHeight() + 1);

			g.setColor(color);
			g.drawString(lines[i], x, y, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private final void drawBar(Graphics g, int x, int y, int w, int h, 
		int progress) {
		
		// The fill width is proportional: w 200 at progress 50 gives 100, and the hero walks at
		// its tip.
		int width = (w * progress) / 100;
		g.setColor(0x0000FF);
		g.fillRect(x, y, width, h);

		g.setColor(0xFFFF55);
		g.drawRect(x, y, w, h);

		if (hero != null) {
			// The hero is centred on the tip of the fill. For example, frameCount 4 and column 1
			// give frame 13, and update advances its animation on every paint of the bar.
			int px = x + width - (hero.width >> 1);
			int py = y + (h >> 1) - (hero.height >> 1);
			int frame = (3 * hero.frameCount) + hero.column;
			hero.draw(g, px, py, frame);
			hero.update();
		}
	}

	/**
	 * Returns the fixed placeholder text when nothing is equipped.
	 */
	private final String weaponName() {
		if (weapon == null) return "无";
		return weapon.name;
	}

	private final String armorName() {
		if (armor == null) return "无";
		return armor.name;
	}

	/**
	 * kind selects the help line under the menu: 1 items to use, 2 equipment, 3 shop items, 4 shop
	 * equipment, 5 and 6 sell prices, 7 skill MP cost, 8 skill learning cost. Cases 1, 2, 5, 6 and
	 * 7 leave the state and return without drawing when their list is empty.
	 */
	private final void drawMenuDetail(Graphics g, Menu list, int kind) {
		String text = "";

		switch (kind) {
			case 1:
				if (isEmptyList(inventory)) {
					// The state is reverted before showMessage, so the message records savedState
					// as the place to return to.
					state = savedState;
					showMessage("没有任何物品", -1);
					return;
				}

				int hp = ((Item) inventory
						.elementAt(list.selected)).hpBonus;
				int mp = ((Item) inventory
						.elementAt(list.selected)).mpBonus;

				if (hp != 0) {
					text += ("生命 + " + hp + " ");
				}

				if (mp != 0) {
					text += ("内力 + " + mp + " ");
				}

				break;
			case 2:
				if (isEmptyList(equipment)) {
					state = savedState;
					showMessage("没有任何装备", -1);
					return;
				}

				text = "增加";

				int atk = ((Equipment) equipment
						.elementAt(list.selected)).attackBonus;
				int def = ((Equipment) equipment
						.elementAt(list.selected)).defenseBonus;

				if (atk != 0)
					text += ("攻击" + atk + "点");

				if (def != 0)
					text += ("防御" + def + "点");

				break;
			case 3:
				hp = ((Item) shopItems.elementAt(list.selected)).hpBonus;
				mp = ((Item) shopItems.elementAt(list.selected)).mpBonus;

				if (hp != 0) {
					text += ("生命 + " + hp + " ");
				}

				if (mp != 0) {
					text += ("内力 + " + mp + " ");
				}

				break;
			case 4:
				text = "增加";

				atk = ((Equipment) shopItems
						.elementAt(list.selected)).attackBonus;
				def = ((Equipment) shopItems
						.elementAt(list.selected)).defenseBonus;

				if (atk != 0)
					text += "攻击" + atk + "点";

				if (def != 0)
					text += "防御" + def + "点";

				break;
			case 5:
				if (isEmptyList(inventory)) {
					// While selling, an empty list goes back to the sell menu state instead of
					// savedState.
					state = 12;
					showMessage("没有任何物品", -1);
					return;
				}

				// Sells for half the price by a right shift, so a price of 25 gives 12.
				text = "售价" + (((Item) inventory
						.elementAt(list.selected)).price >> 1) + "文";
				break;
			case 6:
				if (isEmptyList(equipment)) {
					state = 12;
					showMessage("没有任何装备", -1);
					return;
				}

				text = "售价" + (((Equipment) equipment
						.elementAt(list.selected)).price >> 1) + "文";
				break;
			case 7:
				if (noSkillsLearned()) {
					state = savedState;
					showMessage("未学会任何招式", -1);
					return;
				}

				text = "消耗内力" + skillCost(list.selected) + "点";
				break;
			case 8:
				text = "需要" + priceOf(list.selectedSkill()) + 
					"点" + "悟性";
				break;
		}

		list.draw(g, (screenWidth - list.width()) >> 1,
				(screenHeight - list.height()) >> 1);
		GameUtil.drawPanel(g, 0, 
			screenHeight - GameUtil.fontHeight() - 10,
				screenWidth, GameUtil.fontHeight() + 10);
		
		g.setColor(0x608060);
		g.drawString(text, 5, screenHeight - GameUtil.fontHeight() - 5,
			Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Looks up the wisdom cost by name. A name that matches no entry falls back to index 0.
	 */
	private final int priceOf(String name) {
		int index = indexOfName(name);
		return MenuText.skillPrices[index];
	}

	private final int indexOfName(String name) {
		int index = 0;
		for (int i = 0; i < MenuText.skillNames.length; i++) {
			if (MenuText.skillNames[i].compareTo(name) == 0) {
				index = i;
				break;
			}
		}
		
		return index;
	}

	private final int skillCost(int selected) {
		int index = skillIndexAt(selected);
		if (index >= 0) {
			return MenuText.skillCosts[index];
		}
		
		return 0;
	}
	
	/**
	 * Maps a position in the learned-only skill menu to an index in the full skill list. With
	 * flags {false, true, false, true}, position 1 returns 3; a position past the learned count
	 * returns -1.
	 */
	private final int skillIndexAt(int selected) {
		int count = -1;
		
		for (int i = 0; i < learnedSkills.length; i++) {
			if (learnedSkills[i])
				count++;
			
			if (count == selected) {
				return i;
			}
		}
		
		return -1;
	}

	private final boolean noSkillsLearned() {
		for (int i = 0; i < learnedSkills.length; i++)
			if (learnedSkills[i])
				return false;
		
		return true;
	}

	/**
	 * A panel at the top left showing the player's wisdom, sized to the label plus 60 pixels.
	 */
	private final void drawWisdomBox(Graphics g) {
		GameUtil.drawPanel(g, 0, 0, 
			GameUtil.stringWidth("悟性：") + 60,
				GameUtil.fontHeight() + 10);
		
		g.setColor(0x608060);
		String s = "悟性：" + player.wisdom;
		g.drawString(s, 5, 5, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * The same panel at the top left, showing the player's copper for shop screens.
	 */
	private final void drawCopperBox(Graphics g) {
		GameUtil.drawPanel(g, 0, 0, GameUtil.stringWidth("铜钱：") 
			+ 60, GameUtil.fontHeight() + 10);
		
		g.setColor(0x608060);
		String s = "铜钱：" + player.copper + "文";
		g.drawString(s, 5, 5, Graphics.LEFT | Graphics.TOP);
	}

	private final void drawTileLayer(Graphics g, byte[] data, int startIndex, 
		int col, int startRow, int row, int x, int y) {
		
		// The screen is drawn from tileImage at four positions. With its top-left offset kept
		// between minus the image size and 0, these copies cover the wrapped area on screen.
		g.setClip(0, 0, screenWidth, screenHeight);
		
		int startX = tileOffsetX;
		int startY = tileOffsetY;
		
		// the prerendered tile image wraps around, so draw it four times
		g.drawImage(tileImage, startX, startY, 0);
		startX += tileImage.getWidth();
		g.drawImage(tileImage, startX, startY, 0);
		startY += tileImage.getHeight();
		g.drawImage(tileImage, startX, startY, 0);
		startX -= tileImage.getWidth();
		g.drawImage(tileImage, startX, startY, 0);
	}

	private final void drawMapTiles(Graphics g) {
		// Nothing is drawn before a map has been loaded.
		if (mapData != null)
			drawTileLayer(g, mapData, cameraTileX(), mapData[4],
				cameraTileY(), mapData[5], cameraX, cameraY);
	}
	
	private final void drawBackdrop(Graphics g) {
		// Battle draws the same tileImage, which startBattle filled from backdropData.
		drawTileLayer(g, backdropData, 0, backdropData[2], 0, backdropData[3], 0, 0);
	}

	/**
	 * Draws the unit's name in a padded panel. An unknown id throws and nothing is drawn.
	 */
	private final void drawNameTag(Graphics g, int index, int x, int y) {
		try {
			Unit u = findUnit(index);

			int w = GameUtil.stringWidth(u.name) + 8;
			int h = GameUtil.fontHeight() + 6;
			GameUtil.drawPanel(g, x, y, w, h);
			
			g.setColor(0x608060);
			g.drawString(u.name, x + 4, y + 3, 
				Graphics.LEFT | Graphics.TOP);
		}
		catch (Exception err) {}
	}

	private final void drawUnitSprite(Graphics g, int index, int x, int y, 
		int w, int h) {
		
		try {
			Unit u = findUnit(index);
			u.draw(g, x + ((w - u.width) >> 1), y + ((h - u.height) >> 1), 0);
		} catch (Exception err) { }
	}

	/**
	 * Tests the unit against the visible world rectangle, built from the camera offsets, with one
	 * sprite width or height of margin.
	 */
	private final boolean isOnScreen(Unit n) {
		if ((n.x + n.width) > GameUtil.abs(cameraX) 
				&& (n.y + n.height) > GameUtil.abs(cameraY) 
				&& (n.x - n.width) < GameUtil.abs(cameraX) + screenWidth
				&& (n.y - n.height) < GameUtil.abs(cameraY) + screenHeight)
			return true;

		return false;
	}

	/**
	 * First tile column at the left screen edge. For example, cameraX -50 with 16-pixel tiles
	 * gives 3.
	 */
	private final int cameraTileX() {
		return GameUtil.abs(cameraX) / mapData[0];
	}

	private final int cameraTileY() {
		// A tile height of zero or below returns row 0 so the division is skipped.
		if (mapData[1] <= 0)
			return 0;
		
		return GameUtil.abs(cameraY) / mapData[1];
	}

	/**
	 * On losing the display, the current scene is stored, the pause screen state 36 is entered and
	 * the sound is reset.
	 */
	public final void hideNotify() {
		if (state != 36) {
			pauseMode = mode;
			pauseState = state;
			mode = 0;
			state = 36;
			sound.reset();
		}
	}

	public final void showNotify() { }

	public final void keyPressed(int keyCode) {
		// Any key leaves the pause screen, restores the stored scene and restarts the remembered
		// music; the key itself is not latched.
		if (state == 36) {
			mode = pauseMode;
			state = pauseState;
			sound.play(musicFile);
			return;
		}

		// The negative codes are the device's soft-key and arrow codes, and the digit keys 2, 4,
		// 6, 8 and 5 act as arrows and fire.
		switch (keyCode) {
			case -6:
			case -5:
			case '5':
				GameUtil.keyFire = true;
				break;
			case -7:
				GameUtil.keyBack = true;
				break;
			case -1:
			case '2':
				GameUtil.keyUp = true;
				break;
			case -2:
			case '8':
				GameUtil.keyDown = true;
				break;
			case -3:
			case '4':
				GameUtil.keyLeft = true;
				break;
			case -4:
			case '6':
				GameUtil.keyRight = true;
				break;
		}

		// Key -6 sets both fire and menu, and the idle map logic uses that pair to open the field
		// menu rather than talk.
		if (keyCode == -6)
			GameUtil.keyMenu = true;

		// Digit keys 1 to 8 are also latched into digitKeys, indexed by digit.
		if (keyCode > '0' && keyCode < '9')
			GameUtil.digitKeys[keyCode - '0'] = true;
	}

	/**
	 * Clears the same flags keyPressed set, so a held key stays latched until it is released or
	 * resetFlags runs.
	 */
	public final void keyReleased(int keyCode) {
		switch (keyCode) {
			case -6:
			case -5:
			case '5':
				GameUtil.keyFire = false;
				break;
			case -7:
				GameUtil.keyBack = false;
				break;
			case -1:
			case '2':
				GameUtil.keyUp = false;
				break;
			case -2:
			case '8':
				GameUtil.keyDown = false;
				break;
			case -3:
			case '4':
				GameUtil.keyLeft = false;
				break;
			case -4:
			case '6':
				GameUtil.keyRight = false;
				break;
		}

		if (keyCode == -6)
			GameUtil.keyMenu = false;

		if (keyCode > '0' && keyCode < '9')
			GameUtil.digitKeys[keyCode - '0'] = false;
	}

	private final void scrollCamera(int targetX, int targetY) {
		int oldX = cameraX;
		int oldY = cameraY;
		
		// This amounts to cameraX = screenWidth / 2 - targetX, which centres the target. For
		// example, width 176 and target 200 give -112 before clamping.
		cameraX += (screenWidth >> 1) - cameraX - targetX;
		cameraY += (screenHeight >> 1) - cameraY - targetY;

		// Clamped so that the map never scrolls past its edges; the lower limit is the screen size
		// minus the map's pixel size.
		if (cameraX > 0)
			cameraX = 0;
		else if (cameraX < screenWidth 
				- (mapData[2] * mapData[0]))
			cameraX = screenWidth 
				- (mapData[2] * mapData[0]);

		if (cameraY > 0)
			cameraY = 0;
		else if (cameraY < screenHeight 
				- (mapData[3] * mapData[1]))
			cameraY = screenHeight
				- (mapData[3] * mapData[1]);
			
		int deltaX = cameraX - oldX;
		int deltaY = cameraY - oldY;
		// When the clamp leaves the camera where it was, neither the tile offsets nor tileImage
		// change.
		if (deltaX == 0 && deltaY == 0) return; 
		
		// tileImage moves with the camera, then its offset is wrapped back between minus the image
		// size and 0.
		tileOffsetX += deltaX;
		tileOffsetY += deltaY;

		// A jump larger than the image keeps only the remainder of the movement.
		if (GameUtil.abs(deltaX) > tileImage.getWidth())
			tileOffsetX = deltaX % tileImage.getWidth();
		
		if ((tileOffsetX + tileImage.getWidth()) < 0)
			tileOffsetX += tileImage.getWidth();
		
		if (tileOffsetX>0)
			tileOffsetX -= tileImage.getWidth();

		if (GameUtil.abs(deltaY) > tileImage.getHeight())
			tileOffsetY = deltaY % tileImage.getHeight();
		
		if ((tileOffsetY + tileImage.getHeight()) < 0)
			tileOffsetY += tileImage.getHeight();
		
		if (tileOffsetY>0)
			tileOffsetY -= tileImage.getHeight();

		// only the newly exposed column/row needs redrawing unless the jump is larger than a tile
		int rows = deltaX == 0 ? mapData[4] : 1;
		int cols = deltaY == 0 ? mapData[5] : 1;

		// A move of one whole tile or more on either axis redraws the whole visible block.
		if ((GameUtil.abs(deltaX) / mapData[0]) >= 1
				|| (GameUtil.abs(deltaY) / mapData[1]) >= 1) {
			rows = mapData[4];
			cols = mapData[5];
		}

		if (rows == 0 || cols == 0) return;
		
		renderTiles(mapData, deltaX, deltaY, 
			cameraTileX(), cameraTileY(), rows, cols);
	}

	private final int cameraCenterX() {
		// World x shown at the screen centre. State 18 pans by re-centring on this plus the step.
		return (screenWidth >> 1) - cameraX;
	}
	
	private final int cameraCenterY() {
		return (screenHeight >> 1) - cameraY;
	}

	/**
	 * Tests the tile the unit faces. It fails outside the map, on a blocking tile, or when another
	 * standing unit occupies it.
	 */
	private final boolean canMoveTo(Unit n) {
		int x = unitTileX(n);
		int y = unitTileY(n);

		if (x < 0 || y < 0 || x == mapData[2] || y == mapData[3])
			return false;

		// second layer holds the blocking tiles
		if (mapData[mapData[2] * mapData[3] + 6 + x 
				* mapData[3] + y] >= 0)
			return false;

		if (findUnitAt(n) != -1)
			return false;

		return true;
	}

	/**
	 * Checks the tile the hero is stepping onto. An event there is queued in preference to an
	 * encounter roll.
	 */
	private final void checkEvent(Unit n) {
		int x = unitTileX(n);
		int y = unitTileY(n);
		
		for (int i = 0; i < eventScripts.length; i++)
			if (eventX[i] == x && eventY[i] == y) {
				pendingScript = eventScripts[i];
				return;
			}

		// random encounter
		int chance = encounterChance;
		// A battle becomes pending when encounterChance is at least the roll between 1 and 100, so
		// 0 disables encounters.
		if (chance >= GameUtil.randomRange(1, 100))
			battlePending = true;
	}

	/**
	 * The unit's x is the centre of its tile, so dividing gives its column; facing left (1) or
	 * right (3) moves the result to the neighbouring column.
	 */
	private final int unitTileX(Unit n) {
		int x = n.x / mapData[0];
		
		switch (n.dir) {
			case 1:
				x--;
				break;
			case 3:
				x++;
				break;
		}
		
		return x;
	}
	
	private final int unitTileY(Unit n) {
		// The unit's y is the bottom of its tile. For example, 16-pixel tiles at y 64 give (64 - 1
		// - 8) / 16 = 3; facing down (0) or up (2) shifts the row.
		int y = (n.y - 1 - (mapData[1] >> 1)) / mapData[1];
		
		switch (n.dir) {
			case 0:
				y++;
				break;
			case 2:
				y--;
				break;
		}
		
		return y;
	}

	/**
	 * Returns the index in units of another unit standing on the tile nRef faces, or -1. Units
	 * that are mid-step are ignored.
	 */
	private final int findUnitAt(Unit nRef) {
		int targetX = unitTileX(nRef);
		int targetY = unitTileY(nRef);

		for (int i = 0; i < units.size(); i++) {
			Unit n = (Unit) units.elementAt(i);
			if (n.equals(nRef) || !n.onTile) continue;
			
			int tileX = n.x / mapData[0];
			// With y 64 and 16-pixel tiles, (64 - 1) / 16 gives row 3, the same row placeUnit
			// used.
			int tileY = (n.y - 1) / mapData[1];

			if (targetX == tileX && targetY == tileY)
				return i;
		}
		
		return -1;
	}

	public final void run() {
		// Each frame runs the logic and then a synchronous repaint, and sleeps only for what
		// remains of 100 ms. Frames that take longer start the next one at once.
		while (true) {
			long elapsed = System.currentTimeMillis();
			updateState();
			repaintNow();
			elapsed = System.currentTimeMillis() - elapsed;
			
			if (elapsed < 100) {
				try {
					synchronized (this) {
						Thread.sleep(100 - elapsed);
					}
				} catch (Exception err) { }
			}
		}
	}

	private final void updateState() {
		// flush is set whenever a branch consumed input, so resetFlags clears the latched keys and
		// one press cannot act on two ticks.
		boolean flush = false;
		
		switch (state) {
			case 10:
			case 12:
			case 13:
			case 14:
			case 34:
			case 103:
				flush = true;
				
				// Back closes a shop or skill-learning menu, returns to idle and releases the
				// waiting script.
				if (GameUtil.keyBack) {
					menu = null;
					
					if (state == 34) {
						skillTargetText = null;
						skillRequirements = null;
					}
					
					state = 100;
					scriptRunner.state = 0;
				} else {
					menu.update();
				}

				break;
			case 11:
			case 105:
			case 109:
				flush = true;
				
				if (GameUtil.keyBack) {
					menu = null;
					state = savedState;
				} else {
					menu.update();
				}
				break;
			case 15:
				flush = true;
				
				if (menu != null)
					menu.update();
				break;
			case 17:
				// Credits end on fire or back, or once every line has scrolled above the top edge,
				// and then restore the stored scene.
				if (GameUtil.keyFire || GameUtil.keyBack
						|| scrollY < -(lines.length * 
							(GameUtil.fontHeight() + 1))) {
						
					flush = true;
					lines = null;
					mode = savedMode;
					state = savedState;
					scriptRunner.state = 0;
				} else {
					scrollY -= scrollSpeed;
				}
				break;
			case 18:
				// Re-centring on the current centre plus the step pans by that step, still within
				// the clamp.
				scrollCamera(cameraCenterX() + stepX,
					cameraCenterY() + stepY);

				stepsLeft--;
				
				if (stepsLeft <= 0) {
					state = 100;
					scriptRunner.state = 0;
				}
				break;
			case 19:
				try {
					Unit n = findUnit(targetId);
					n.move(moveDir);
					
					if (followCamera)
						scrollCamera(n.x, n.y);
					
					// Steps are counted only when the unit lands on a tile, so stepsLeft counts
					// tiles rather than ticks.
					if (n.onTile) stepsLeft--;
				} catch (Exception err) { }

				if (stepsLeft <= 0) {
					state = 100;
					scriptRunner.state = 0;
				}
				break;
			case 20:
			case 21:
			case 22:
			case 27:
			case 107:
				if (GameUtil.keyBack) {
					// The chosen volume is written to the store when the music menu is left.
					if (state == 27)
						SaveStore.saveVolume(sound.getVolume());
					
					flush = true;
					menu = null;
					
					if (state == 107) {
						state = 100;
					} else {
						state = savedState;
					}
				} else {
					menu.update();
				}

				break;
			case 23:
				// Adding 0x111111 fifteen times reaches 0xFFFFFF; the extra step past it clamps
				// and moves on to the hold state.
				fadeColor += 0x111111;
				if (fadeColor > 0xFFFFFF) {
					fadeColor = 0xFFFFFF;
					state = 24;
				}
				break;
			case 24:
				if (GameUtil.keyFire) {
					flush = true;
					state = 25;
				}
				break;
			case 25:
				// Fading out lowers all channels together until the value drops below zero, then
				// restores the stored scene and releases the script.
				fadeColor -= 0x111111;
				
				if (fadeColor < 0) {
					mode = savedMode;
					state = savedState;
					scriptRunner.state = 0;
				}
				break;
			case 28:
			case 29:
			case 30:
			case 31:
				updateEffect();
				break;
			case 32: {
				// Only the first activeCount particles move. The count kept on particle 0 grows by
				// one per tick up to 40, so particles are released one after another.
				for (int i = 0; i < effectSprites[0].activeCount; i++) {
					effectSprites[i].x += effectSprites[i].dx;
					effectSprites[i].y += effectSprites[i].dy;
					effectSprites[i].life--;

					// A particle's vertical speed reverses at half of its lifespan, which gives
					// each one an arc.
					if ((effectSprites[i].lifespan / 2) 
							== effectSprites[i].life) {
						effectSprites[i].dy = -effectSprites[i].dy;
					}

					// Particles that leave the screen are killed at once.
					if (effectSprites[i].x + skillEffectImage.getWidth() > 0 
							&& effectSprites[i].x <= screenWidth
							&& effectSprites[i].y + skillEffectImage.getHeight() > 0
							&& effectSprites[i].y <= screenHeight)
						continue;

					effectSprites[i].life = 0;
				}

				if (effectSprites[0].activeCount < 40) effectSprites[0].activeCount++;
				updateEffectSprites();
				break;
			}
			case 33:
				returnToMap();
				break;
			case 35: {
				// The old values are kept so the message can show each change. At level 2 the exp
				// cost is 2 * 2 * 50 = 200, and maxHp 100 grows by 15 percent to 115.
				int level = player.level;
				int hp = player.maxHp;
				int mp = player.maxMp;
				int attack = player.attack;
				int defense = player.defense;
				
				player.level++;
				player.exp -= level * level * 50;
				player.maxHp += player.maxHp * 15 / 100;
				player.maxMp += player.maxMp * 5 / 100;
				player.hp = player.maxHp;
				player.mp = player.maxMp;
				player.attack += 2;
				player.defense++;

				StringBuffer text = new StringBuffer();
				text.append("等级提升");
				text.append("|");
				text.append("等级");
				text.append(level);
				text.append(" - ");
				text.append(player.level);
				text.append("|");

				text.append("攻击");
				text.append(attack);
				text.append(" - ");
				text.append(player.attack);
				text.append("|");

				text.append("防御");
				text.append(defense);
				text.append(" - ");
				text.append(player.defense);
				text.append("|");

				text.append("生命");
				text.append(hp);
				text.append(" - ");
				text.append(player.maxHp);
				text.append("|");

				text.append("内力");
				text.append(mp);
				text.append(" - ");
				text.append(player.maxMp);

				showMessage(text.toString(), -1);
				// After the message is dismissed, state 33 runs returnToMap with the map scene.
				messageMode = 1;
				messageState = 33;

				break;
			}
			case 100:
				if (mode == 1) {
					// Other active units on a tile that are visible have a 10 percent chance per
					// tick to face a random direction and step if the tile is free. Units mid-step
					// keep moving.
					for (int i = 0; i < units.size(); i++) {
						Unit n = (Unit) units.elementAt(i);
						if (!n.active || n == hero) continue;
						
						if (n.onTile) {
							if (GameUtil.randomRange(0, 100) < 10 
									&& isOnScreen(n)) {
								n.dir = (byte) GameUtil.randomRange(0, 4);
								
								if (canMoveTo(n))
									n.move(n.dir);
							}
						} else {
							n.move(n.dir);
						}
					}

					if (hero != null) {
						// A hero that is mid-step finishes the step and the camera follows; input
						// waits until it stands on a tile.
						if (!hero.onTile) {
							hero.move(hero.dir);
							scrollCamera(hero.x, hero.y);
							break;
						}
						
						// A queued event script and then a pending battle take priority over
						// player input.
						if (pendingScript != null) {
							scriptRunner.startScript(pendingScript);
							pendingScript = null;
							return;
						}
						
						if (battlePending) {
							// The enemy is drawn at random from those added for this map.
							enemy = (Actor) enemies.elementAt(
								GameUtil.randomRange(0, enemies.size()));
							startBattle();
							battlePending = false;
							return;
						}
						
						// No walking while a script is running.
						if (scriptRunner.running) return;
						
						// When several arrows are held, right wins, then left, down and up.
						if (GameUtil.keyRight) {
							hero.dir = 3;
							if (canMoveTo(hero)) {
								hero.move(hero.dir);
								scrollCamera(hero.x, hero.y);
								checkEvent(hero);
							}
						} else if (GameUtil.keyLeft) {
							hero.dir = 1;
							if (canMoveTo(hero)) {
								hero.move(hero.dir);
								scrollCamera(hero.x, hero.y);
								checkEvent(hero);
							}
						} else if (GameUtil.keyDown) {
							hero.dir = 0;
							if (canMoveTo(hero)) {
								hero.move(hero.dir);
								scrollCamera(hero.x, hero.y);
								checkEvent(hero);
							}
						} else if (GameUtil.keyUp) {
							hero.dir = 2;
							if (canMoveTo(hero)) {
								hero.move(hero.dir);
								scrollCamera(hero.x, hero.y);
								checkEvent(hero);
							}
						} else {
							// Column 0 is the standing frame when no arrow is held.
							hero.column = 0;
						}

						// Fire talks to the unit standing on the tile the hero faces.
						if (GameUtil.keyFire && !GameUtil.keyMenu) {
							flush = true;
							
							// Starts the talk script of the unit on the tile the hero faces, if
							// there is one.
							int index = findUnitAt(hero);
							if (index != -1)
								scriptRunner.startScript(((Unit) units.elementAt(index))
									.talkScript);
						}

						if (GameUtil.keyMenu) {
							flush = true;
							state = 107;
						}
					}
				}
				break;
			case 101:
				blinkDir = -blinkDir;
				
				if (GameUtil.keyFire) {
					flush = true;
					
					// Each fire press shows the next two lines. Running past the end closes the
					// dialog and releases the script.
					lineOffset += 2;
					if (lineOffset >= lines.length) {
						lineOffset = 0;
						lines = null;
						state = 100;
						scriptRunner.state = 0;
					}
				}
				break;
			case 102:
				if (GameUtil.keyFire) {
					flush = true;
					mode = messageMode;
					state = messageState;
					
					// Only messages started by showWaitMessage hand control back to the script
					// runner when dismissed.
					if (waitKey) {
						scriptRunner.state = 0;
						waitKey = false;
					}
				}
				break;
			case 108:
				if (GameUtil.keyBack) {
					flush = true;
					state = savedState;
				}
				break;
			case 110:
				flush = true;

				if (GameUtil.keyUp)
					battleSelection = 0;
				if (GameUtil.keyLeft)
					battleSelection = 1;
				if (GameUtil.keyDown)
					battleSelection = 2;
				if (GameUtil.keyRight)
					battleSelection = 3;
				
				if (GameUtil.keyFire) {
					switch (battleSelection) {
						case 0:
							// An attack computes the damage at base stats, then closes the panels
							// (112) before the lunge in 113.
							setBattleStats(player.attack, 
								player.defense, enemy.attack, 
								enemy.defense);
							
							savedState = 113;
							state = 112;
							break;
						case 1:
							showSkillMenu();
							// Back from the skill or item menu returns to the battle menu through
							// savedState.
							savedState = 110;
							state = 105;
							break;
						case 2:
							showItemMenu();
							savedState = state;
							state = 109;
							break;
						case 3:
							// chance in percent to escape
							int escapeChance = 80;
							// A successful escape ends the battle with endingType 2 through state
							// 33; a failure lets the enemy strike (114).
							if (escapeChance >= GameUtil.randomRange(1, 100)) {
								endingType = 2;
								mode = 1;
								state = 33;
								break;
							}
							
							showMessage("逃跑失败", 500);
							setBattleStats(player.attack, 
								player.defense, enemy.attack, 
								enemy.defense);
							state = 114;
							slideOffset = 16;
							break;
					}
				}
				break;
			case 111:
				slideOffset -= 2;
				if (slideOffset < 0) {
					slideOffset = 0;
					state = 110;
				}
				break;
			case 112:
				slideOffset += 2;
				if (slideOffset > 16) {
					slideOffset = 16;
					state = 113;
				}
				break;
			case 113:
				// For one synchronous repaint the player is drawn at mid-screen on top of the
				// enemy, then put back, which makes a one-frame lunge.
				attackX = screenWidth >> 1;
				playerOnTop = 1;
				repaintNow();
				playerOnTop = 0;
				attackX = 0;
				state = 115;
				break;
			case 114:
				// The enemy is shifted next to the player for its one-frame lunge.
				attackTargetX = player.screenX + player.width - enemy.width - 10;
				enemyOnTop = 1;
				repaintNow();
				enemyOnTop = 0;
				attackTargetX = 0;
				state = 116;
				break;
			case 115:
				// Each tick flips the shake; after 10 ticks the damage computed by setBattleStats
				// is applied.
				enemyBounceX = enemyBounceX > 0 ? -1 : 1;
				enemyBounceY = enemyBounceY > 0 ? -1 : 1;
				bounceTimer++;
				
				if (bounceTimer >= 10) {
					bounceTimer = 0;
					enemyBounceX = 0;
					enemyBounceY = 0;
					enemy.hp -= enemy.damage;
					
					if (enemy.hp <= 0) {
						// A win adds the enemy's copper, wisdom and exp, and lists them in one
						// message.
						player.copper += enemy.copper;
						player.wisdom += enemy.wisdom;
						player.exp += enemy.exp;
						endingType = 0;

						StringBuffer text = new StringBuffer();
						text.append("战斗胜利！");
						text.append("|");
						text.append("得到");
						text.append("铜钱");
						text.append(enemy.copper);
						text.append("文");
						text.append("|");

						text.append("得到");
						text.append("悟性");
						text.append(enemy.wisdom);
						text.append("点");
						text.append("|");

						text.append("得到");
						text.append("经验");
						text.append(enemy.exp);
						text.append("点");

						showMessage(text.toString(), -1);

						// The level-up threshold is level * level * 50, so level 3 needs 450 exp.
						// A level-up shows state 35 before the return to the map.
						if (player.exp >= player.level * player.level * 50) {
							messageState = 35;
						} else {
							messageMode = 1;
							messageState = 33;
						}
						
						break;
					}
					
					// If the enemy survives, it strikes back.
					state = 114;
				}
				break;
			case 116:
				playerBounceX = playerBounceX > 0 ? -1 : 1;
				playerBounceY = playerBounceY > 0 ? -1 : 1;
				bounceTimer++;
				
				if (bounceTimer >= 10) {
					bounceTimer = 0;
					playerBounceX = 0;
					playerBounceY = 0;
					player.hp -= player.damage;
					
					// A defeat leaves the player at 1 HP and returns to the map with endingType 1.
					if (player.hp <= 0) {
						player.hp = 1;
						endingType = 1;
						mode = 1;
						returnToMap();
						break;
					}
					
					// After the enemy's strike, the battle menu slides open again.
					state = 111;
				}
				break;
			case 117:
				bounceTimer++;
				
				// The heal numbers rise for 11 ticks, and using an item costs the turn, so the
				// enemy strikes next.
				if (bounceTimer > 10) {
					bounceTimer = 0;
					state = 114;
				}
				break;
		}

		if (flush) GameUtil.resetFlags();
	}

	/**
	 * Moves every particle by its velocity and shortens its life, then ends the animation if none
	 * is alive.
	 */
	private final void updateEffect() {
		for (int i = 0; i < effectSprites.length; i++) {
			effectSprites[i].x += effectSprites[i].dx;
			effectSprites[i].y += effectSprites[i].dy;
			effectSprites[i].life--;

			if (state == 32 && (effectSprites[i].lifespan / 2) 
							== effectSprites[i].life) {
				effectSprites[i].dy = -effectSprites[i].dy;
			}
		}

		updateEffectSprites();
	}

	/**
	 * Returns while any particle is still alive; once all have expired, the skill animation is
	 * finished.
	 */
	private final void updateEffectSprites() {
		for (int i = 0; i < effectSprites.length; i++) {
			if (effectSprites[i].life > 0) return;
		}
		
		clearEffectSprites();
	}

	/**
	 * Drops the particles and the effect image, and moves to state 115 so the enemy takes the
	 * damage setBattleStats computed with the skill bonus.
	 */
	private final void clearEffectSprites() {
		for (int i = 0; i < effectSprites.length; i++)
			effectSprites[i] = null;
		effectSprites = null;
		
		playerOnTop = 0;
		state = 115;
		skillEffectImage = null;
	}

	private final void startBattle() {
		enemyBounceX = 0;
		enemyBounceY = 0;
		
		// Both fighters stand on the line three quarters of the way down the screen.
		enemy.screenY = (screenHeight * 3 / 4) - enemy.height;
		player.screenY = (screenHeight * 3 / 4) - player.height;
		
		enemy.hp = enemy.maxHp;
		slideOffset = 16;
		
		// The exp reward is (level * 2 + 1) / 2, which is the player's level, plus the enemy's
		// level and a roll from 10 to 20. For example, levels 3 and 2 with a roll of 15 give 20.
		int exp = (player.level * 2 + 1) / 2;
		exp += enemy.level + GameUtil.randomRange(10, 20);
		
		enemy.exp = exp;
		// The backdrop is rendered into the shared tileImage, which returnToMap later refills with
		// map tiles.
		renderTiles(backdropData, 0, 0, 0, 0, backdropData[4], backdropData[5]);
		mode = 2;
		state = 111;
	}

	/**
	 * Ends a battle: runs the pending end script with endingType, drops the enemy and re-renders
	 * the map tiles that the backdrop replaced.
	 */
	private final void returnToMap() {
		state = 100;
		
		if (endScript != null) {
			scriptRunner.startScript(endScript, endingType);
			endScript = null;
			scriptRunner.state = 0;
		}
		
		enemy = null;
		renderTiles(mapData, 0, 0, cameraTileX(), cameraTileY(), mapData[4], 
			mapData[5]);

		repaintNow();
	}

	/**
	 * Puts the unit at the centre of the tile horizontally and at the tile's bottom edge
	 * vertically. With 16-pixel tiles, tile (2, 3) gives x 40 and y 64.
	 */
	private final void placeUnit(Unit unit, int tileX, int tileY) {
		unit.x = (mapData[0] >> 1) + tileX * mapData[0];
		unit.y = mapData[1] + tileY * mapData[1];
	}

	/**
	 * enemy.damage is what the enemy takes and player.damage what the player takes, each attack *
	 * 4 - defense * 2. Attack 10 against defense 8 gives 24, and a negative result becomes a roll
	 * from 0 to 10.
	 */
	public final void setBattleStats(int playerAttack, int playerDefense, 
		int enemyAttack, int enemyDefense) {
		
		enemy.damage = playerAttack * 4 - enemyDefense * 2;
		player.damage = enemyAttack * 4 - playerDefense * 2;
		
		if (enemy.damage < 0) enemy.damage = GameUtil.randomRange(0, 10); 
		if (player.damage < 0) player.damage = GameUtil.randomRange(0, 10);
	}

	public final Unit findUnit(int index) {
		for (int i = 0; i < units.size(); i++) {
			Unit n = (Unit) units.elementAt(i);
			if (n.id == index) return n;
		}
		
		return null;
	}

	public final Actor findEnemy(int index) {
		for (int i = 0; i < enemies.size(); i++)
			if (((Actor) enemies.elementAt(i)).id == index)
				return (Actor) enemies.elementAt(i);

		return null;
	}

	/**
	 * Every entry whose id matches is replaced, not only the first.
	 */
	public final void replaceUnit(Unit n) {
		for (int i = 0; i < units.size(); i++)
			if (((Unit) units.elementAt(i)).id == n.id)
				units.setElementAt(n, i);
	}

	/**
	 * Reads the name from offset 3 with length data[2], then a length-prefixed sprite name, then
	 * width, height, frameCount and the walk cycle bytes. Any failure returns an empty Unit.
	 */
	public final Unit loadUnit(String fileName) {
		try {
			byte[] data = GameUtil.loadResBytes(fileName);
			Unit result = new Unit();

			result.name = new String(data, 3, data[2], 
				"UTF-8").trim();

			int index = 1 + data[0];

			String spriteName = GameUtil.bytesToString(data, 
				index + 1, data[index]);

			index += data[index] + 1;
			
			result.width = data[index++];
			result.height = data[index++];
			result.frameCount = data[index++];
			result.walkCycle = new byte[data[index++]];

			for (int i = 0; i < result.walkCycle.length; i++)
				result.walkCycle[i] = data[index++];

			result.loadSprite(spriteName);
			result.fileName = fileName;
			return result;
		} catch (Exception err) {
			return new Unit();
		}
	}

	// layout: [0] tile width, [1] tile height, [2] columns, [3] rows,
	// [4]/[5] visible columns/rows, then the two tile layers
	private final byte[] loadMapData(String fileName, boolean toEnd) {
		byte[] data = null;

		byte[] fileData = GameUtil.loadResBytes(fileName);
		int end = 0;

		try {
			// The buffer is 6 header bytes plus both layers. The file's 4 header bytes are copied,
			// and the visible counts are computed from the screen size.
			data = new byte[2 + (2 * fileData[2] * fileData[3]) + 4];

			for (int i = 0; i < 4; i++)
				data[i] = fileData[i];

			// A map narrower than the screen shows all its columns. Otherwise one extra column is
			// kept for partial tiles, plus one more when the width does not divide evenly: 176
			// over 16 gives 12, and 180 over 16 gives 13.
			if (data[2] * data[0] < screenWidth)
				data[4] = data[2];
			else if (screenWidth % data[0] == 0)
				data[4] = (byte) (screenWidth / data[0] + 1);
			else
				data[4] = (byte) (screenWidth / data[0] + 1 + 1);

			if (data[3] * data[1] < screenHeight)
				data[5] = data[3];
			else if (screenHeight % data[1] == 0)
				data[5] = (byte) (screenHeight / data[1] + 1);
			else
				data[5] = (byte) (screenHeight / data[1] + 1 + 1);

			// The layers start at file offset 4 and are copied to buffer offset 6.
			for (int i = 6; i < data.length; i++)
				data[i] = fileData[i - 2];

			// Because the file header is 2 bytes shorter than the buffer's, data.length - 2 is the
			// file offset right after the layers, where the event count sits. Each event follows
			// as x, y, a length byte and the script text.
			end = data.length - 2;

			if (toEnd) {
				byte count = fileData[end];
				eventX = new byte[count];
				eventY = new byte[count];
				eventScripts = new String[count];
				end++;
				
				for (int i = 0; i < count; i++) {
					eventX[i] = fileData[end++];
					eventY[i] = fileData[end++];
					byte len = fileData[end];
					end++;
					eventScripts[i] = GameUtil.bytesToString(fileData, end, len);
					end += len;
				}
			}
		} catch (Exception err) { }
		
		return data;
	}

	public final void loadMap(String fileName, String tileBlock) {
		// The old backdrop, units, enemies and map buffer are released, with a collection after
		// each, before the new map is loaded.
		backdropData = null;
		System.gc();

		// The hero survives map changes. Every other unit is disposed and the hero is added to
		// the new map again below.
		for (int i = 0; i < units.size(); i++) {
			Unit n = (Unit) units.elementAt(i);
			if (n != hero) n.dispose();
		}

		units.removeAllElements();
		units = null;
		System.gc();
		units = new Vector(0, 1);

		for (int i = 0; i < enemies.size(); i++)
			((Actor) enemies.elementAt(i)).release();

		enemies.removeAllElements();
		enemies = null;
		System.gc();
		enemies = new Vector(0, 1);

		encounterChance = 0;
		GameUtil.resetFlags();
		// The running script's name is recorded so that saveGame can store it and loadGame can run
		// it again.
		mapName = scriptRunner.scriptName;

		mapData = null;
		System.gc();
		mapData = loadMapData(fileName, true);
		cameraX = 0;
		cameraY = 0;

		// The tile sheet is rebuilt when none exists or its path is a different String object
		// (reference comparison). The grid divides the sheet into tiles of the map's tile size.
		if (map == null || map.path != tileBlock) {
			map = null;
			System.gc();
			
			map = new Sprite(tileBlock);
			map.setFrameGrid(map.imageWidth / mapData[0], 
				map.imageHeight / mapData[1]);
		}

		refreshMapLayers();
		
		if (hero != null) {
			units.addElement(hero);
			// The hero carried over from the last map is re-added and the camera re-centred on it.
			scrollCamera(hero.x, hero.y);
		}
		
		resumeMode = 1;
		resumeState = 100;
	}

	/**
	 * tileImage is created once, sized from the first map's visible area; later maps reuse it.
	 * Each call blanks it and renders the whole visible block from the origin.
	 */
	private final void refreshMapLayers() {
		if (tileImage == null)
			tileImage = Image.createImage(mapData[4] * mapData[0],
				mapData[5] * mapData[1]);
		
		mapGraphics = tileImage.getGraphics();
		mapGraphics.setColor(0x000000);
		mapGraphics.fillRect(0, 0, tileImage.getWidth(), 
			tileImage.getHeight());

		tileOffsetX = 0;
		tileOffsetY = 0;
		renderTiles(mapData, 0, 0, 0, 0, mapData[4], mapData[5]);
	}

	/**
	 * For each column i and row j, picks a world tile counted from the start, or from the far end
	 * of the visible block when the delta is negative, and draws both layers at its wrapped spot
	 * in tileImage.
	 */
	private final void renderTiles(byte[] data, int deltaX, int deltaY, 
		int startCol, int startRow, int rows, int cols) {
		
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				int tileCol;
				int tileRow;
				
				if (deltaX >= 0)
					tileCol = i + startCol;
				else
					tileCol = startCol + (data[4] - i - 1);
				
				if (deltaY >= 0)
					tileRow = j + startRow;
				else
					tileRow = startRow + (data[5] - j - 1);

				byte tileIndex1;
				byte tileIndex2;
				
				int offset = 6 + (tileCol * data[3] + tileRow);
				
				// Offsets past the first layer give -1, so nothing is drawn there.
				if (offset < 6 + (data[2] * data[3])) {
					tileIndex1 = data[offset];
					tileIndex2 = data[offset + data[2] * data[3]];
				} else {
					tileIndex1 = -1;
					tileIndex2 = -1;
				}

				try {
					// tileOffsetX is zero or negative, so -offsetCol is how many columns the image
					// has wrapped. Positions at the image width or beyond wrap back to the left
					// part.
					int offsetCol = tileOffsetX / data[0];
					int offsetRow = tileOffsetY / data[1];									
					int px;
					int py;
					
					if (deltaX >= 0) {
						px = -offsetCol + i;
						if (px >= data[4])
							px = i - (data[4] + offsetCol);
					} else {
						px = -offsetCol + data[4] - i - 1;
						if (px >= data[4])
							px = -offsetCol - i - 1;
					}

					if (deltaY >= 0) {
						py = -offsetRow + j;
						if (py >= data[5])
							py = j - (data[5] + offsetRow);
					} else {
						py = -offsetRow + data[5] - j - 1;
						if (py >= data[5])
							py = -offsetRow - j - 1;
					}

					px *= data[0];
					py *= data[1];
					
					// Negative tile indices mark empty cells and are skipped in both layers.
					if (tileIndex1 >= 0)
						map.drawFrame(mapGraphics, px, py, tileIndex1);
					if (tileIndex2 >= 0)
						map.drawFrame(mapGraphics, px, py, tileIndex2);
				} catch (Exception err) { }
			}			
		}
	}

	public final void addUnit(String fileName, int id, int x, int y) {
		Unit n = loadUnit(fileName);
		n.id = id;
		placeUnit(n, x, y);
		// Speed is the tile size divided by moveFrames, so a step takes moveFrames ticks: 16-pixel
		// tiles and 4 frames give 4 pixels per tick.
		n.speedX = (byte) (mapData[0] / n.moveFrames);
		n.speedY = (byte) (mapData[1] / n.moveFrames);
		units.addElement(n);
		System.gc();
	}

	public final void selectUnit(int index) {
		try {
			hero = findUnit(index);
			scrollCamera(hero.x, hero.y);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public final void setUnitDirection(int index, String direction) {
		try {
			Unit n = findUnit(index);

			// U, D, L and R, in any case, map to directions 2, 0, 1 and 3. Any other text leaves
			// dir unchanged.
			if (direction.toUpperCase().compareTo("U") == 0)
				n.dir = 2;
			else if (direction.toUpperCase().compareTo("D") == 0)
				n.dir = 0;
			else if (direction.toUpperCase().compareTo("L") == 0)
				n.dir = 1;
			else if (direction.toUpperCase().compareTo("R") == 0)
				n.dir = 3;

			replaceUnit(n);
		} catch (Exception err) { }
	}

	public final void setTalkScript(int index, String talkScript) {
		try {
			Unit n = findUnit(index);
			n.talkScript = talkScript;
			replaceUnit(n);
		} catch (Exception err) { }
	}
	
	public final void showDialog(int id, String text) {
		targetId = id;
		lines = null;
		// Wrapped 25 pixels narrower to leave room for the speaker's sprite column.
		lines = GameUtil.wrapText(text, screenWidth - 25);
		lineOffset = 0;
		state = 101;
		scriptRunner.state = 1;
	}

	public final void setUnitTile(int id, int x, int y) {
		try {
			Unit n = findUnit(id);
			n.x = (mapData[0] >> 1) + x * mapData[0];
			// One pixel higher than placeUnit, so (y - 1) / tile height still gives the intended
			// row.
			n.y = mapData[1] - 1 + y * mapData[1];
			replaceUnit(n);
		} catch (Exception err) { }
	}

	public final void showWaitMessage(String text) {
		scriptRunner.state = 1;
		waitKey = true;
		showMessage(text, -1);
	}

	/**
	 * Stores the current scene for state 102 to restore. A positive duration paints the message
	 * once synchronously and restores the scene straight away.
	 */
	public final void showMessage(String text, int duration) {
		messageMode = mode;
		messageState = state;
		
		lines = GameUtil.wrapText(text, screenWidth - 8);
		state = 102;
		
		if (duration > 0) {
			repaintNow();
			mode = messageMode;
			state = messageState;
			repaintNow();
		}
	}

	/**
	 * Scales HP, attack, defense and copper by the level, so maxHp 50 at level 3 becomes 150. Exp
	 * and wisdom are not scaled, and hp keeps the file value until startBattle refills it.
	 */
	public final void addEnemy(String fileName, int id, int level) {
		Actor a = loadActor(fileName);
		a.level = level;
		a.id = id;
		a.maxHp *= a.level;
		a.attack *= a.level;
		a.defense *= a.level;
		a.copper *= a.level;
		
		enemies.addElement(a);
		System.gc();
	}

	/**
	 * The file is a length-prefixed name followed by seven 4-byte ints: attack, defense, exp,
	 * copper, HP, wisdom and MP. Any failure returns null.
	 */
	private final Actor loadActor(String fileName) {
		try {
			byte[] data = GameUtil.loadResBytes(fileName);
			int index = 0;
			Actor result = new Actor();
			result.setName(GameUtil.bytesToString(data, 1, data[index]));
			index += (data[index] + 1);

			int[] values = new int[7];
			for (int i = 0; i < values.length; i++) {
				values[i] = GameUtil.readInt(new byte[] {
					data[index],
					data[index + 1],
					data[index + 2],
					data[index + 3]
				});
				
				index += 4;
			}
			
			result.attack = values[0];
			result.defense = values[1];
			result.exp = values[2];
			result.copper = values[3];
			result.hp = result.maxHp = values[4];
			result.wisdom = values[5];
			result.mp = result.maxMp = values[6];
			result.level = 1;
			return result;
		} catch (Exception err) { }
		
		return null;
	}

	public final Item loadItem(int itemIndex) {
		try {
			byte[] data = GameUtil.loadResBytes(itemData);
			byte len = data[0];
			int index = 1;
			Item result = new Item();
			
			// Records that do not match are skipped by their length byte plus 13 fixed bytes. A
			// match reads the name and then HP bonus, MP bonus and price as 4-byte ints; an id
			// that is not found returns an empty Item.
			for (int i = 0; i < len; i++) {
				if (data[index] != itemIndex) {
					index++;
					index += (data[index] + 11 + 2);
				} else {
					result = new Item();
					result.id = data[index];
					index++;
					result.name = new String(data, 3 + index, data[2 + index], 
						"UTF-8").trim();

					index += (data[index] + 1);
					result.hpBonus = GameUtil.readIntAt(data, index);
					index += 4;
					result.mpBonus = GameUtil.readIntAt(data, index);
					index += 4;
					result.price = GameUtil.readIntAt(data, index);
					
					break;
				}
			}
			
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public final Equipment loadEquip(int equipmentIndex) {
		try {
			byte[] data = GameUtil.loadResBytes(equipData);
			byte len = data[0];
			int index = 1;
			Equipment result = new Equipment();
			
			// Equipment records are one byte longer than item records (14 instead of 13) because a
			// slot byte follows the price: 1 is weapon and 2 is armor.
			for (int i = 0; i < len; i++) {
				if (data[index] != equipmentIndex) {
					index++;
					index += (data[index] + 12 + 2);
				} else {
					result = new Equipment();
					result.id = data[index];
					index++;
					result.name = new String(data, 3 + index, data[2 + index], 
						"UTF-8").trim();

					index += (data[index] + 1);
					result.attackBonus = GameUtil.readIntAt(data, index);
					index += 4;
					result.defenseBonus = GameUtil.readIntAt(data, index);
					index += 4;
					result.price = GameUtil.readIntAt(data, index);
					index += 4;
					result.slot = data[index];
					
					break;
				}
			}
			
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Handles picks from the current menu only, dispatching on the state that opened it.
	 */
	public final void onMenuSelect(Menu m, byte command) {
		if (m == menu) {
			switch (state) {
				case 10:
					buyEquip(loadEquip(
						((Equipment) shopItems.elementAt(
							command)).id));
					return;
				case 11:
					if (isEmptyList(equipment)) return;
					
					byte oldState = savedState;
					showMessage("装备了" + ((Equipment) equipment
						.elementAt(command)).name, -1);
					
					savedState = oldState;
					// Equips the chosen piece and rebuilds the list, since its count or presence
					// may have changed.
					equipItem(command);
					showEquipMenu();
					return;
				case 12:
					switch (command) {
						case 0:
							showItemMenu();
							state = 13;
							break;
						case 1:
							showEquipMenu();
							state = 14;
							break;
					}
					return;
				case 13:
					sellItem(menu.selected);
					return;
				case 14:
					sellEquip(menu.selected);
					return;
				case 15:
					switch (command) {
						case 0:
							// A new game clears everything, loads the player's stats from
							// playerFile and runs the start script.
							menu = null;
							mode = 0;
							state = 100;
							resetGame();
							player = loadActor(playerFile);
							scriptRunner.runStartScript();
							break;
						case 1:
							menu = null;
							state = 22;
							break;
						case 2:
							menu = null;
							state = 27;
							break;
						case 3:
							scriptRunner.startScript("help.s");
							break;
						case 4:
							scriptRunner.startScript("about.s");
							break;
						case 5:
							sound.release();
							resetGame();
							Main.instance.exitApp();
							break;
					}
					return;
				case 20:
					switch (command) {
						case 0:
							menu = null;
							state = 21;
							break;
						case 1:
							menu = null;
							state = 22;
							break;
						case 2:
							menu = null;
							state = 27;
							break;
						case 3:
							resetGame();
							try {
								mode = 0;
								state = 100;
								menu = null;
								scriptRunner.startScript("title.s");
							} catch (Exception err) {
								Main.instance.exitApp();
							}
							break;
					}
					return;
				case 21:
					// If saving fails, the slot menu stays open.
					if (!saveGame(command)) break;
					
					state = 100;
					showMessage("进度保存成功", -1);
					menu = null;
					return;
				case 22:
					if (!loadGame(command)) {
						oldState = savedState;
						showMessage("此进度尚未使用", -1);
						savedState = oldState;
						menu = null;
						return;
					}
					
					state = 100;
					savedState = 100;
					menu = null;
					return;
				case 27:
					sound.setVolume(volumeLevels[command]);
					// Choosing the silent level turns autoplay off; any other level turns it back
					// on if it was off.
					if (command == 3) {
						sound.setAutoPlay(false);
						return;
					} else if (!sound.autoPlay) {
						sound.setAutoPlay(true);
						break;
					}
					break;
				case 34:
					learnSkill(menu.selectedSkill());
					break;
				case 103:
					buyItem(loadItem(((Item) shopItems.elementAt(command)).id));
					return;
				case 105:
					// Skills only have an effect in battle. The MP cost is checked and paid before
					// the animation starts.
					if (mode != 2) {
						showMessage("没有任何效果", -1);
						return;
					}

					int cost = skillCost(command);
					if (player.mp < cost) {
						showMessage("内力不足", -1);
						return;
					}

					player.mp -= cost;
					menu = null;

					// Each skill loads its effect image, sets up particles, enters one of states
					// 28 to 32, and computes damage with an attack bonus from 15 up to 30.
					switch (skillIndexAt(command)) {
						case 0:
							skillEffectImage = GameUtil.loadPng("skill1.png");
							effectSprites = new EffectSprite[1];
							effectSprites[0] = new EffectSprite();
							effectSprites[0].x = player.screenX;
							effectSprites[0].y = player.screenY + player.height - 
								skillEffectImage.getHeight();
							effectSprites[0].dx = -10;
							effectSprites[0].life = 10;
							
							playerOnTop = 1;
							state = 28;
							setBattleStats(player.attack + 15, player.defense, 
								enemy.attack, enemy.defense);
							
							slideOffset = 16;
							break;
						case 1:
							skillEffectImage = GameUtil.loadPng("skill2.png");
							effectSprites = new EffectSprite[5];
							for (int i = 0; i < effectSprites.length; i++) {
								effectSprites[i] = new EffectSprite();
								effectSprites[i].x = GameUtil.randomRange(0, screenWidth >> 1);
								effectSprites[i].y = enemy.screenY - enemy.height;
								effectSprites[i].dy = GameUtil.randomRange(10, 20);
								effectSprites[i].life = 10;
							}
							playerOnTop = 1;
							state = 29;
							setBattleStats(player.attack + 20, player.defense, 
								enemy.attack, enemy.defense);
							slideOffset = 16;
							break;
						case 2:
							skillEffectImage = GameUtil.loadPng("skill3.png");
							effectSprites = new EffectSprite[50];
							for (int i = 0; i < effectSprites.length; i++) {
								effectSprites[i] = new EffectSprite();
								effectSprites[i].x = enemy.screenX + (enemy.width >> 1);
								effectSprites[i].y = enemy.screenY + (enemy.height >> 1);
								effectSprites[i].dx = 5 - GameUtil.randomRange(0, 10);
								effectSprites[i].dy = 5 - GameUtil.randomRange(0, 10);
								effectSprites[i].life = 20;
							}
							playerOnTop = 1;
							state = 30;
							setBattleStats(player.attack + 22, player.defense,
								enemy.attack, enemy.defense);
							slideOffset = 16;
							break;
						case 3:
							skillEffectImage = GameUtil.loadPng("skill5.png");
							effectSprites = new EffectSprite[40];
							for (int i = 0; i < effectSprites.length; i++) {
								effectSprites[i] = new EffectSprite();
								effectSprites[i].x = GameUtil.randomRange(0, screenWidth);
								effectSprites[i].y = -GameUtil.randomRange(0, 20);
								effectSprites[i].dx = 2 - GameUtil.randomRange(0, 4);
								effectSprites[i].dy = GameUtil.randomRange(2, 6);
								effectSprites[i].life = 40;
							}
							playerOnTop = 1;
							state = 31;
							setBattleStats(player.attack + 26, player.defense,
								enemy.attack, enemy.defense);
							slideOffset = 16;
							break;
						case 4:
							skillEffectImage = GameUtil.loadPng("skill4.png");
							effectSprites = new EffectSprite[40];
							for (int i = 0; i < effectSprites.length; i++) {
								effectSprites[i] = new EffectSprite();
								effectSprites[i].x = enemy.screenX + (enemy.width >> 1);
								effectSprites[i].y = enemy.screenY + enemy.height;
								effectSprites[i].dx = 2 - GameUtil.randomRange(0, 4);
								effectSprites[i].dy = -GameUtil.randomRange(2, 5);
								// The lifespan is doubled to keep it even, so life reaches exactly
								// half and the dy reversal in state 32 fires.
								effectSprites[i].lifespan = GameUtil.randomRange(5, 20) * 2;
								effectSprites[i].life = effectSprites[i].lifespan;
								effectSprites[i].activeCount = 1;
							}
							playerOnTop = 1;
							state = 32;
							setBattleStats(player.attack + 30, player.defense,
								enemy.attack, enemy.defense);
							slideOffset = 16;
							break;
					}
					return;
				case 107:
					switch (command) {
						case 0:
							savedState = state;
							state = 108;
							break;
						case 1:
							showItemMenu();
							savedState = state;
							state = 109;
							break;
						case 2:
							showEquipMenu();
							savedState = state;
							state = 11;
							break;
						case 3:
							showSkillMenu();
							savedState = state;
							state = 105;
							break;
						case 4:
							menu = null;
							savedState = state;
							state = 20;
							break;
					}
					return;
				case 109:
					if (isEmptyList(inventory)) return;
					
					oldState = savedState;
					StringBuffer text = new StringBuffer();
					text.append("使用了");
					text.append(((Item) inventory
						.elementAt(command)).name);
					
					// useItem sets hpGain and mpGain to the amounts actually restored, and the
					// message lists only those above zero.
					useItem(command);

					if (hpGain > 0) {
						text.append("|");
						text.append("生命");
						text.append("增加");
						text.append(hpGain);
						text.append("点");
					}

					if (mpGain > 0) {
						text.append("|");
						text.append("内力");
						text.append("增加");
						text.append(mpGain);
						text.append("点");
					}

					showMessage(text.toString(), -1);
					savedState = oldState;
					showItemMenu();
					
					// Using an item in battle closes the menu and goes to the heal display, after
					// which the enemy strikes.
					if (mode == 2) {
						menu = null;
						setBattleStats(player.attack, player.defense, 
							enemy.attack, enemy.defense);
						state = 117;
						return;
					}
					break;
			}
		}
	}

	/**
	 * Drops the map, lists, equipment, images and skills, resets the script variables and sound,
	 * and returns to the idle state with no scene.
	 */
	private final void resetGame() {
		if (map != null) map.unload();
		
		map = null;
		equipment.removeAllElements();
		inventory.removeAllElements();
		enemies.removeAllElements();
		shopItems.removeAllElements();
		units.removeAllElements();
		
		hero = null;		
		mapName = null;		
		weapon = null;
		armor = null;
		backdropData = null;
		menu = null;
		mapData = null;
		enemy = null;
		
		introImage = null;
		introBackground = null;
		scriptRunner.resetVariables();
		
		if (player != null) player.release();
		player = null;
		
		for (int i = 0; i < learnedSkills.length; i++)
			learnedSkills[i] = false;
		
		sound.reset();
		
		mode = 0;
		state = 100;
		System.gc();
	}

	/**
	 * Writes, in order: the hero file and id, the skill flags, the script variables, the map name,
	 * the player stats, the hero position, the worn pieces, equipment, inventory and the music
	 * file. Returns false on any exception.
	 */
	private final boolean saveGame(int slot) {
		SaveStore store = new SaveStore();
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeByte(hero.fileName.length());
			dos.write(hero.fileName.getBytes());
			dos.writeInt(hero.id);

			for (int i = 0; i < learnedSkills.length; i++)
				dos.writeBoolean(learnedSkills[i]);

			int len = scriptRunner.getVariableCount();
			dos.writeShort(len);
			for (int i = 0; i < len; i++)
				dos.writeInt(scriptRunner.getVariableValue(i));

			dos.writeByte(mapName.length());
			dos.write(mapName.getBytes());

			dos.writeShort(player.level);
			dos.writeInt(player.exp);
			dos.writeInt(player.copper);
			dos.writeInt(player.wisdom);
			dos.writeInt(player.hp);
			dos.writeInt(player.maxHp);
			dos.writeInt(player.mp);
			dos.writeInt(player.maxMp);
			dos.writeInt(player.attack);
			dos.writeInt(player.defense);

			dos.writeShort(hero.x);
			dos.writeShort(hero.y);
			dos.writeByte(hero.dir);

			if (weapon == null) dos.writeBoolean(false);
			else {
				dos.writeBoolean(true);
				writeEquip(weapon, dos);
			}
			
			if (armor == null) dos.writeBoolean(false);
			else {
				dos.writeBoolean(true);
				writeEquip(armor, dos);
			}
			
			dos.writeShort(equipment.size());
			for (int i = 0; i < equipment.size(); i++)
				writeEquip((Equipment) equipment.elementAt(i), dos);
			
			dos.writeShort(inventory.size());
			for (int i = 0; i < inventory.size(); i++) {
				Item item = (Item) inventory.elementAt(i);
				dos.writeByte(item.id);
				dos.writeByte(item.count);
			}
			
			dos.writeByte(sound.fileName.length());
			dos.write(sound.fileName.getBytes());

			byte[] bytes = baos.toByteArray();
			store.write(bytes, slot);
			
			dos.close();
			store.close();
			
			System.gc();
		} catch (Exception ex) {
			return false;
		}
		
		return true;
	}

	/**
	 * Reads fields in exactly the order saveGame wrote them and advances the loading bar between
	 * groups. Returns false on any exception.
	 */
	public final boolean loadGame(int slot) {
		try {
			SaveStore store = new SaveStore();
			byte[] bytes = store.read(slot);
			ByteArrayInputStream bais = new 
				ByteArrayInputStream(bytes);
			
			DataInputStream dis = new DataInputStream(bais);
			resetGame();
			
			mode = 0;
			state = 16;
			progress = 0;
			repaintNow();
			
			byte[] buffer = new byte[dis.readByte()];
			dis.read(buffer);
			
			String fileName = new String(buffer);
			hero = loadUnit(fileName);
			hero.fileName = fileName;
			hero.id = dis.readInt();
			
			for (int i = 0; i < learnedSkills.length; i++)
				learnedSkills[i] = dis.readBoolean();
			
			progress = 10;
			repaintNow();
			
			short count = dis.readShort();
			
			for (int i = 0; i < count; i++)
				scriptRunner.setVariableValue(i, dis.readInt());
			
			progress = 20;
			repaintNow();
			
			buffer = new byte[dis.readByte()];
			dis.read(buffer);
			
			mapName = new String(buffer);
			// Running the saved map name through the script runner loads that map before the
			// player stats are restored.
			scriptRunner.startScript(mapName);
			// The map script must finish before the stats and position are applied, since loading
			// the map resets units and the camera.
			scriptRunner.waitForFinish();
			mode = 0;
			state = 16;
			progress = 50;
			repaintNow();
			
			if (player == null) 
				player = loadActor(playerFile);
			
			player.level = dis.readShort();
			player.exp = dis.readInt();
			player.copper = dis.readInt();
			player.wisdom = dis.readInt();
			player.hp = dis.readInt();
			player.maxHp = dis.readInt();
			player.mp = dis.readInt();
			player.maxMp = dis.readInt();
			player.attack = dis.readInt();
			player.defense = dis.readInt();
			
			hero.x = dis.readShort();
			hero.y = dis.readShort();
			hero.dir = dis.readByte();
			
			progress = 60;
			repaintNow();
			
			weapon = null;
			if (dis.readBoolean())
				weapon = readEquip(dis);
			
			progress = 65;
			repaintNow();
			
			armor = null;
			if (dis.readBoolean())
				armor = readEquip(dis);
			
			progress = 70;
			repaintNow();
			
			count = dis.readShort();
			
			equipment.removeAllElements();
			
			for (int i = 0; i < count; i++)
				equipment.addElement(readEquip(dis));
			
			progress = 80;
			repaintNow();

			count = dis.readShort();

			inventory.removeAllElements();
			
			for (int i = 0; i < count; i++) {
				int id = dis.readByte();
				byte num = dis.readByte();

				Item p = loadItem(id);
				p.count = num;
				inventory.addElement(p);
			}
			
			progress = 80;
			repaintNow();
			
			sound.reset();

			byte[] data = new byte[dis.readByte()];
			dis.read(data);
			sound.play(new String(data));
			
			dis.close();
			store.close();
			System.gc();
			
			progress = 100;
			repaintNow();
			
			scriptRunner.waitForFinish();
			// Step speeds are recomputed from the loaded map's tile size.
			hero.speedX = (byte) (mapData[0] / hero.moveFrames);
			hero.speedY = (byte) (mapData[1] / hero.moveFrames);
			
			// The first call clamps the camera to the top-left, so centring on the hero starts
			// from there.
			scrollCamera(0, 0);
			scrollCamera(hero.x, hero.y);
			mode = 1;
			state = 100;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Repaints the whole screen and waits for the paint to finish, so the game thread can change
	 * state right after a frame.
	 */
	private final void repaintNow() {
		try {
			repaint(0, 0, screenWidth, screenHeight);
			serviceRepaints();
		} catch (Exception err) { }
	}

	/**
	 * Only the id and count are stored; readEquip reloads the other fields from the equipment
	 * table.
	 */
	private final void writeEquip(Equipment e, DataOutputStream dos) 
		throws IOException {
		
		dos.writeByte(e.id);
		dos.writeByte(e.count);
	}

	private final Equipment readEquip(DataInputStream dis) 
		throws IOException {
		
		byte id = dis.readByte();
		byte count = dis.readByte();
		Equipment result = loadEquip(id);
		result.count = count;
		return result;
	}

	/**
	 * Sells one unit for half price and drops the entry when its count reaches zero, then rebuilds
	 * the menu.
	 */
	private final void sellItem(int index) {
		Item p = (Item) inventory.elementAt(index);
		player.copper += (p.price >> 1);
		p.count--;
		
		if (p.count <= 0)
			inventory.removeElement(p);
		
		showItemMenu();
	}

	private final void sellEquip(int index) {
		Equipment o = (Equipment) equipment.elementAt(index);
		player.copper += (o.price >> 1);
		o.count--;
		
		if (o.count <= 0) equipment.removeElement(o);
		
		showEquipMenu();
	}

	private final boolean isEmptyList(Vector v) {
		return v == null || v.size() == 0;
	}

	private final void showItemMenu() {
		// An empty list leaves menu null, and the detail states react to that.
		if (isEmptyList(inventory)) {
			menu = null;
			return;
		}

		String[] strs = new String[inventory.size()];
		for (int i = 0; i < strs.length; i++) {
			strs[i] = formatLine(((Item) 
				inventory.elementAt(i)).name, 28, 
					String.valueOf(((Item) 
						inventory.elementAt(i)).count));
		}

		menu = new Menu(strs);
		menu.listener = this;
	}
	
	private final void showEquipMenu() {
		if (isEmptyList(equipment)) {
			menu = null;
			return;
		}
		
		String[] strs = new String[equipment.size()];
		for (int i = 0; i < strs.length; i++) {
			strs[i] = formatLine(((Equipment) 
				equipment.elementAt(i)).name, 28, 
					String.valueOf(((Equipment)
						equipment.elementAt(i)).count));
		}

		menu = new Menu(strs);
		menu.listener = this;
	}

	private final void showSkillMenu() {
		Vector vec = new Vector(1, 1);
		for (int i = 0; i < learnedSkills.length; i++)
			if (learnedSkills[i])
				vec.addElement(MenuText.skillNames[i]);

		if (isEmptyList(vec)) {
			menu = null;
			return;
		}

		String[] strs = new String[vec.size()];
		for (int i = 0; i < strs.length; i++)
			strs[i] = ((String) vec.elementAt(i));

		vec.removeAllElements();
		menu = new Menu(strs);
		menu.listener = this;
	}

	/**
	 * Heals with capping, spends one unit and removes the entry when none remain.
	 */
	private final void useItem(int itemIndex) {
		Item n = (Item) inventory.elementAt(itemIndex);
		hpGain = restoreHp(n.hpBonus);
		mpGain = restoreMp(n.mpBonus);
		n.count--;

		if (n.count <= 0)
			inventory.removeElementAt(itemIndex);
	}

	private final void equipItem(int index) {
		Equipment eq = (Equipment) equipment.elementAt(index);
		
		// Slot 1 replaces the weapon and slot 2 the armor; the old piece's bonuses are taken back
		// and it returns to the list. Other slots only spend the unit.
		switch (eq.slot) {
			case 1:
				if (weapon != null) {
					player.attack -= weapon.attackBonus;
					player.defense -= weapon.defenseBonus;
					addEquip(weapon);
				}
				
				weapon = eq;
				player.attack += weapon.attackBonus;
				player.defense  += weapon.defenseBonus;
				break;
			case 2:
				if (armor != null) {
					player.attack -= armor.attackBonus;
					player.defense -= armor.defenseBonus;
					addEquip(armor);
				}
				
				armor = eq;
				player.attack += armor.attackBonus;
				player.defense += armor.defenseBonus;
				break;
		}
		
		eq.count--;
		
		if (eq.count <= 0)
			equipment.removeElement(eq);
	}

	/**
	 * Caps at maxHp and returns the amount actually gained: 90 of 100 plus 30 returns 10.
	 */
	private final int restoreHp(int amount) {
		if (player.hp + amount <= player.maxHp) {
			player.hp += amount;
		} else {
			amount = player.maxHp - player.hp;
			player.hp = player.maxHp;
		}
		
		return amount;
	}

	private final int restoreMp(int amount) {
		if (player.mp + amount <= player.maxMp) {
			player.mp += amount;
		} else {
			amount = player.maxMp - player.mp;
			player.mp = player.maxMp;
		}
		
		return amount;
	}

	/**
	 * Buys one unit if the player has enough copper; otherwise shows the fixed shortage message.
	 */
	private final void buyItem(Item p) {
		if (player.copper >= p.price) {
			player.copper -= p.price;
			addItem(p);
		} else {
			showMessage("金钱不够", -1);
		}
	}

	private final void buyEquip(Equipment o) {
		if (player.copper >= o.price) {
			player.copper -= o.price;
			addEquip(o);
		} else {
			showMessage("金钱不够", -1);
		}
	}

	/**
	 * Spends wisdom to mark the skill learned, then re-checks the pending requirements. Setting
	 * messageState to 34 returns to the learning menu after the message.
	 */
	private final void learnSkill(String skill) {
		int cost = priceOf(skill);
		
		if (player.wisdom >= cost) {
			player.wisdom -= cost;
			learnedSkills[indexOfName(skill)] = true;
			
			showMessage("学会" + skill, -1);
			messageState = 34;
			
			requireSkillsCheck();
		} else {
			showMessage("悟性不足", -1);
		}
	}

	/**
	 * A known id raises the count up to 99. A new entry starts at count 1.
	 */
	private final void addItem(Item p) {
		for (int i = 0; i < inventory.size(); i++) {
			if (p.id == ((Item) inventory.elementAt(i)).id) {
				if (((Item) inventory.elementAt(i)).count < 99)
					((Item) inventory.elementAt(i)).count++;
				
				return;
			}
		}
		
		p.count = 1;
		inventory.addElement(p);
	}

	private final void addEquip(Equipment o) {
		for (int i = 0; i < equipment.size(); i++) {
			if (o.id == ((Equipment) equipment.elementAt(i)).id) {
				if (((Equipment) equipment.elementAt(i)).count < 99)
					((Equipment) equipment.elementAt(i)).count++;
				
				return;
			}
		}
		
		o.count = 1;
		equipment.addElement(o);
	}

	public final void showItemChoices(int[] indexes) {
		fillChoices(indexes, 1);
		state = 103;
		scriptRunner.state = 1;
	}

	/**
	 * Pads with maxLength - 4 * str.length() - 2 * part.length() spaces. A 3-character name and
	 * the part "50" with 28 give 12 spaces.
	 */
	public final String formatLine(String str, int maxLength, String part) {
		String result = str + GameUtil.spaces(maxLength 
			- (str.length() * 4) - (part.length() * 2)) + part;
		
		return result;
	}

	public final void showEquipChoices(int[] indexes) {
		fillChoices(indexes, 2);
		state = 10;
		scriptRunner.state = 1;
	}

	/**
	 * Replaces shopItems with items (type 1) or equipment (type 2) loaded by index, and builds a
	 * menu of names and prices.
	 */
	public final void fillChoices(int[] indexes, int type) {
		shopItems = new Vector(1, 1);
		
		for (int i = 0; i < indexes.length; i++) {
			switch (type) {
				case 1:
					shopItems.addElement(loadItem(indexes[i]));
					break;
				case 2:
					shopItems.addElement(loadEquip(indexes[i]));
					break;
			}
		}

		String[] options = new String[shopItems.size()];
		for (int i = 0; i < options.length; i++) {
			String part1 = "";
			String part2 = "";
			
			switch (type) {
				case 1:
					part1 = ((Item) shopItems.elementAt(i)).name;
					part2 = String.valueOf(((Item) shopItems.elementAt(
						i)).price);
					
					break;
				case 2:
					part1 = ((Equipment) 
						shopItems.elementAt(i)).name;
					
					part2 = String.valueOf(((Equipment) 
						shopItems.elementAt(i)).price);
					
					break;
			}
			
			options[i] = formatLine(part1, 25, part2);
		}

		menu = new Menu(options);
		menu.listener = this;
	}

	public final void showSellMenu() {
		menu = new Menu(MenuText.sellMenu);
		menu.columns = MenuText.sellMenu.length;
		menu.listener = this;
		state = 12;
		scriptRunner.state = 1;
	}

	/**
	 * Values above 100 become 100 and negative values become 0.
	 */
	public final void setEncounterChance(int amount) {
		if (amount > 100) amount = 100;
		if (amount < 0) {
			this.encounterChance = 0;
			return;
		}
		
		this.encounterChance = amount;
	}

	public final void setBackdrop(String fileName) {
		backdropData = loadMapData(fileName, false);
	}

	/**
	 * The tile count becomes ticks: 3 tiles of 16 pixels at speed 4 take 12 ticks. A direction
	 * that matches none of U, D, L or R keeps the previous step and tick values.
	 */
	public final void panCamera(String direction, int steps, int speed) {
		if (steps < 0) steps = 0;
		if (speed < 1) {
			speed = 1;
		} else if (speed > 16) {
			speed = 16;
		}
		
		if (direction.toUpperCase().compareTo("U") == 0) {
			stepX = 0;
			stepY = (byte) -speed;
			stepsLeft = (steps * mapData[1]) / speed;
		} else if (direction.toUpperCase().compareTo("D") == 0) {
			stepX = 0;
			stepY = (byte) speed;
			stepsLeft = (steps * mapData[1]) / speed;
		} else if (direction.toUpperCase().compareTo("L") == 0) {
			stepX = (byte) -speed;
			stepY = 0;
			stepsLeft = (steps * mapData[0]) / speed;
		} else if (direction.toUpperCase().compareTo("R") == 0) {
			stepX = (byte) speed;
			stepY = 0;
			stepsLeft = (steps * mapData[0]) / speed;
		}
		
		state = 18;
		scriptRunner.state = 1;
	}

	/**
	 * Clamps the value to 0 to 100 and shows the loading bar on a blank scene.
	 */
	public final void setProgress(int percent) {
		if (percent < 0) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}

		progress = (byte) percent;
		mode = 0;
		state = 16;
	}

	public final void restoreState() {
		mode = resumeMode;
		state = resumeState;
	}

	public final void moveUnit(int id, String direction, int steps) {
		startMoveAction(id, direction, steps, false);
	}

	private final void startMoveAction(int id, String direction, int steps, 
		boolean followCamera) {
		
		// Negative steps become 0, which ends state 19 on its first tick.
		if (steps < 0) steps = 0;
		
		this.stepsLeft = steps;
		this.followCamera = followCamera;
		this.targetId = id;
		
		if (direction.toUpperCase().compareTo("U") == 0) {
			moveDir = 2;
		} else if (direction.toUpperCase().compareTo("D") == 0) {
			moveDir = 0;
		} else if (direction.toUpperCase().compareTo("L") == 0) {
			moveDir = 1;
		} else if (direction.toUpperCase().compareTo("R") == 0) {
			moveDir = 3;
		}
		
		state = 19;
		scriptRunner.state = 1;
	}

	public final void setEquipData(String file) {
		if (equipData == null) equipData = file;
	}

	public final void setItemData(String file) {
		if (itemData == null) itemData = file;
	}

	public final void removeUnit(int index) {
		try {
			units.removeElement(findUnit(index));
		} catch (Exception ex) { }
	}

	public final void setUnitActive(int index) {
		try {
			Unit n = findUnit(index);
			n.active = true;
		} catch (Exception err) { }
	}
	
	public final void playMusic(String file) {
		this.musicFile = file;
		sound.play(this.musicFile);
	}

	public final void stopMusic() {
		sound.reset();
	}

	public final void placeHero(int x, int y) {
		if (hero != null) {
			placeUnit(hero, x, y);
			scrollCamera(hero.x, hero.y);
		}
	}

	public final void scrollTiles(int offsetX, int offsetY) {
		scrollCamera(offsetX * mapData[0], offsetY * mapData[1]);
	}

	public final void refreshCamera() {
		scrollCamera(hero.x, hero.y);
	}

	/**
	 * Loads both intro images and starts the reveal.
	 */
	public final void setIntro(String imageFile, String backgroundFile) {
		introImage = GameUtil.loadPng(imageFile);
		introBackground = GameUtil.loadPng(backgroundFile);
		// The saved state, the resume state and the current state all point at the intro with the
		// title menu.
		mode = savedMode = resumeMode = 3;
		state = savedState = resumeState = 15;
	}

	public final void setUnitColors(int index, int[] oldColors, 
		int[] newColors) {
		
		Unit n = findUnit(index);
		n.setImage(recolorImage(
			n.spriteName(), oldColors, newColors));
	}
	
	public final void setEnemyColors(int index, int[] oldColors, 
		int[] newColors) {
		
		Actor a = findEnemy(index);
		a.setImage(recolorImage(
			a.spriteName(), oldColors, newColors));
	}
	
	/**
	 * Each colour in oldColors is replaced by the colour at the same index in newColors.
	 */
	private final Image recolorImage(String spriteName, int[] oldColors, 
		int[] newColors) {
		
		ImageBuilder builder = ImageBuilder.create(
			GameUtil.loadPngBytes(spriteName));
		
		for (int i = 0; i < oldColors.length; i++)
			builder.replaceColor(oldColors[i], newColors[i]);
		
		return builder.build();
	}

	public final void setUnitName(int id, String name) {
		Unit n = findUnit(id);
		n.name = name;
	}

	/**
	 * Shows the splash for one synchronous frame, then drops the image.
	 */
	public final void showSplash(String file, int duration) {
		splashImage = null;
		splashImage = GameUtil.loadPng(file);
		mode = 0;
		state = 26;
		repaintNow();
		splashImage = null;
	}

	/**
	 * Stores the current scene, then fades the text in from black. States 23 to 25 restore the
	 * scene afterwards.
	 */
	public final void startFadeText(String text) {
		lines = GameUtil.wrapText(text, screenWidth);
		fadeColor = 0;
		savedMode = mode;
		savedState = state;
		mode = 0;
		state = 23;
		scriptRunner.state = 1;
	}

	/**
	 * The text starts just below the screen and scrolls up by the clamped speed of 1 to 16 pixels
	 * per tick.
	 */
	public final void scrollCredits(String text, int speed) {
		lines = GameUtil.wrapText(text, screenWidth);
		scrollY = screenHeight;
		scrollSpeed = (byte) speed;
		
		if (scrollSpeed < 1) {
			scrollSpeed = 1;
		} else if (scrollSpeed > 16) {
			scrollSpeed = 16;
		}

		savedMode = mode;
		savedState = state;
		mode = 0;
		state = 17;
		scriptRunner.state = 1;
	}

	public final void moveHero(String direction, int steps) {
		if (hero == null) return;
		
		startMoveAction(hero.id, direction, steps, true);
	}

	/**
	 * These gain methods use showWaitMessage, so the script waits until the message is dismissed.
	 */
	public final void gainCopper(int num) {
		player.copper += num;
		showWaitMessage("得到铜钱" + num + "文");
	}

	public final void gainItem(int index) {
		Item p = loadItem(index);
		addItem(p);
		showWaitMessage("得到" + p.name);
	}

	public final void gainEquip(int index) {
		Equipment o = loadEquip(index);
		addEquip(o);
		showWaitMessage("得到" + o.name);
	}

	/**
	 * Turns the hero's direction into a letter and moves one tile that way with the camera
	 * following.
	 */
	public final void stepForward() {
		String direction = null;
		switch (hero.dir) {
			case 0:
				direction = "D";
				break;
			case 1:
				direction = "L";
				break;
			case 2:
				direction = "U";
				break;
			case 3:
				direction = "R";
				break;
		}
		
		setUnitDirection(hero.id, direction);
		moveHero(direction, 1);
	}

	/**
	 * Stores the dialog that is shown once the listed skills are learned, and holds the script
	 * until then.
	 */
	public final void requireSkills(int id, String text, int[] indexes) {
		skillTargetId = id;
		skillTargetText = text;
		skillRequirements = indexes;
		scriptRunner.state = 1;
		requireSkillsCheck();
	}
	
	private final void requireSkillsCheck() {
		Vector vec = new Vector(1, 1);
		for (int i = 0; i < skillRequirements.length; i++)
			if (!learnedSkills[skillRequirements[i] - 1])
				vec.addElement(MenuText.skillNames[
					skillRequirements[i] - 1]);

		if (vec.isEmpty()) {
			menu = null;
			showDialog(skillTargetId, skillTargetText);
		} else {
			String[] options = new String[vec.size()];
			for (int i = 0; i < vec.size(); i++)
				options[i] = (String) vec.elementAt(i);
			
			menu = new Menu(options);
			menu.listener = this;
			
			if (state != 102) state = 34;
		}
		
		vec.removeAllElements();
	}

	/**
	 * Starts a battle against the enemy with the given id and runs text as the end script. An
	 * unknown id does nothing.
	 */
	public final void fightEnemy(int index, String text) {
		for (int i = 0; i < enemies.size(); i++) {
			if (((Actor) enemies.elementAt(i)).id == index) {
				enemy = ((Actor) enemies.elementAt(i));
				endScript = text;
				startBattle();
				scriptRunner.state = 1;
				return;
			}
		}
	}

}
