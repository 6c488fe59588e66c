/*
 * Runs one match of a two-team turn-based artillery game on a 128x128 canvas. The constructor
 * loads sprites and sounds and builds two teams, resetRound lays out fresh terrain and picks the
 * starting team, and runLoop ticks roughly every 20 ms, updating worms, shots and clouds and
 * requesting a repaint. Key handlers toggle a pause menu or forward keys to the active team, while
 * endTurn only flags a turn end, which runLoop completes once every worm can act. paint draws back
 * to front using Terrain's static camera offsets.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas 
{	
	/**
	 * Stays false until runLoop's first tick, so paint shows only black before a round is laid
	 * out.
	 */
	public boolean painted = false;
	public Terrain terrain;
	public Team[] team = new Team [2];
	public int activeTeam;

	public Random r = new Random();

	public Sprite windSprite;
	public Sprite mirroredWind;

	public Sprite medic;

	public Sprite water;

	public int[] cloudsX;
	public int[] cloudsBaseX;
	public int[] cloudsY;
	public Sprite cloud;

	public Image buffer;
	public Graphics gb;
	public DirectGraphics dgb;

	public int timeLeft;

	/**
	 * Advanced once per paint call; it drives the water, cloud and wind animation and the
	 * backlight refresh.
	 */
	public static int frame;
	public boolean ending;
	/**
	 * endTurn sets it to -1, meaning the moment all worms could act has not yet been recorded.
	 */
	public long endTime;
	public boolean shortEnd;

	public Sprite waveSprite;
	public Sprite iconSprite;
	public int waveYSpeed;
	public int waveY;

	public Sprite player;

	public Sound beginSound;
	public Sound lostSound;

	public boolean paused;
	public int pauseItem;

	public int wind;

	public long startTime;
	public boolean running;
	public int state;
	public final static int STATE_INTRO = 0;
	public final static int STATE_ROUND = 1;
	public final static int STATE_IDLE = 0;
	/**
	 * -1 while the round is undecided, then 0 or 1, set either by the pause menu's first item or
	 * by which team died.
	 */
	public static int result;
	public int [] overlayX = {0,128,128,0};
	public int [] overlayY = {0,0,128,128};

	public GameScreen() 
	{	
		water = Resources.loadSprite("water.kspr");
		medic = Resources.loadSprite("medic.kspr");
		cloudsX = new int [3];
		cloudsBaseX = new int[cloudsX.length];
		cloudsY = new int[cloudsX.length];
		for (int i = 0; i < cloudsX.length; ++i)
		{
			// Cloud rows lie 41 to 80 pixels above the camera origin.
			cloudsBaseX[i] = Math.abs(r.nextInt())%Terrain.WIDTH;
			cloudsY[i] = -80+(Math.abs(r.nextInt())%40);
		}
		cloud = Resources.loadSprite("cloud.kspr");
		player = Resources.loadSprite("player.kspr");
		// Off-screen 30x6 image for the wind bar, so its clip can cut the bar to the wind
		// strength.
		buffer  = Image.createImage(30,6);
		iconSprite = Resources.loadSprite("icons.kspr");
		waveSprite = Resources.loadSprite("wwave.kspr");
		windSprite = Resources.loadSprite("wind_icon.kspr");
		mirroredWind = windSprite.copy();
		windSprite.tint(8*1+5, 0, 0, 8/2, 0, 0);
		mirroredWind.tint(8*0, 0, 8*1+5, 0, 0, 8/2);
		mirroredWind.setTransform(DirectGraphics.FLIP_HORIZONTAL);
		terrain = new Terrain();
		// index picks at random which side gets the red team; index^1 is the other side.
		int index = Math.abs(r.nextInt())%2;
		team[index] = new Team(true, index, 2);
		team[index^1] = new Team(false, index^1, 2);
		Shot.loadResources();

		beginSound = Resources.loadSound("/res/worms_jingle_gamebegin.snd");
		lostSound = Resources.loadSound("/res/worms_jingle_lost.snd");
	}

	public void keyReleased(int keyCode) {

		if (Shot.isActive()) return;


		if (!Shot.isActive() && !paused)
			team[activeTeam].releaseKey(keyCode);
	}

	public void keyPressed(int keyCode) 
	{
		// The right soft key toggles pause; on resume the paused span is added to Worms.startTime
		// so time measured from it skips the pause.
		if (Worms.contains(keyCode, Worms.rightSoftKeys))
		{
			if (paused == false)
			{
				paused = true;
				Worms.pauseStart = Worms.elapsedTime();
			}
			else
			{
				paused = false;
				Worms.startTime += Worms.elapsedTime()-Worms.pauseStart;
			}
			return;
		}		
		if (paused)
		{
			// Item 0 ends the round, giving result 1 if the current worm is red and 0 otherwise;
			// item 1 resumes.
			if (Worms.contains(keyCode, Worms.selectKeys) || Worms.contains(keyCode, Worms.leftSoftKeys))
			{
				if (pauseItem == 0)
				{
					running = false;
					if (team[activeTeam].currentWorm().red)
						result = 1;
					else
						result = 0;
				}
				if (pauseItem == 1)
				{
					paused = false;
					Worms.startTime += Worms.elapsedTime()-Worms.pauseStart;

				}	
			}

			if (Worms.contains(keyCode, Worms.rightKeys))
				if (pauseItem < 1)
					++pauseItem;
			if (Worms.contains(keyCode, Worms.leftKeys))
				if (pauseItem > 0)
					--pauseItem;				
			return;
		}



		if (Shot.isActive()) return;

		// Keys reach the active team only when it is human and no turn end is pending.
		if (!paused && team[activeTeam].humanControlled && !ending)
			team[activeTeam].pressKey(keyCode);

	}

	public void endTurn(boolean shortEnd)
	{
		if (!ending)
		{
			this.shortEnd = shortEnd;
			ending = true;
			endTime = -1;
		}
	}

	public void resetRound(boolean playerVsPlayer)
	{

		painted = false;
		result = -1;
		pauseItem = 1;
		paused = false;
		terrain.generate(team);
		ending = false;
		// Team 0 is human only in a two-player game; team 1 is always human.
		team[0].placeWorms(this, terrain, playerVsPlayer);
		team[1].placeWorms(this, terrain, true);
		activeTeam = Math.abs(r.nextInt())%team.length;
		team[activeTeam].selectNextWorm();
		// abs(nextInt) % 512 lies in 0..511, so wind ranges from -256 to 255.
		wind = Math.abs(r.nextInt())%512-256;
	}

	public boolean wasShown;
	public void runLoop()
	{
		state = STATE_IDLE;
		running = true;
		Display.getDisplay(Worms.instance).setCurrent(this);

		try
		{
			if (MainMenu.isSoundOn())
				beginSound.play(1);		
		}
		catch (Exception e)
		{}	
		
		startTime = Worms.elapsedTime();
		wasShown = false;	
		while (running)
		{	
			// Hiding the canvas simulates a right soft key press to pause; showing it again does
			// not resume.
			if (!isShown() && wasShown)
			{
				if (!paused)
					this.keyPressed(Worms.rightSoftKeys[0]);
				wasShown = false;
			}
			else if (isShown() && !wasShown)
				wasShown = true;
			terrain.applyCamera();
			try 
			{
				Thread.sleep(20);
			} 
			catch (Exception e) 
			{
			}
			// waveY animates the pause banner, cycling 1, 2, 1, 0 from its starting 0, with
			// waveYSpeed 0 counting up and 1 counting down.
			if (waveYSpeed == 0)
				++waveY;
			else
				--waveY;
			if (waveY > 2)
			{
				waveY = 1;
				waveYSpeed = 1;
			}
			if (waveY < 0)
			{
				waveY = 1;
				waveYSpeed = 0;
			}
			if (!paused)
			{
				for (int i = 0; i < team.length; ++i)
				{
					team[i].updateWorms();
				}
				Shot.update();
				for (int i = 0; i < cloudsX.length; ++i)
				{			
					// Clouds advance by frame/8, /7 or /6 with positive wind and by /8, /9 or /10
					// otherwise, wrapping over the terrain width plus cloud width plus 60 and
					// shifted 30 left; e.g. cloud 1 at frame 700 with positive wind sits 100
					// pixels past its base.
					if (wind > 0)				
						cloudsX[i] = ((cloudsBaseX[i]+(frame/(8-(i%3))))%(Terrain.WIDTH+cloud.width+60))-30;
					else
						cloudsX[i] = ((cloudsBaseX[i]+(frame/(8+(i%3))))%(Terrain.WIDTH+cloud.width+60))-30;
				}

				// check end round
				for (int i = 0; i < team.length; ++i)
					if (team[i].allDead())
					{
						running = false;
					}


				if (ending)
				{
					boolean res = true;
					for (int i = 0; i < team.length; ++i)
						for (int j = 0; j < team[i].activeWorms.length; ++j)
						{
							team[i].activeWorms[j].updateState();
							if (team[i].activeWorms[j].canAct() == false)
								res = false;			
						}
					if (res)	
					{
						if (endTime == -1)
							endTime = Worms.elapsedTime();

						// Once every worm can act, a normal end switches at once and a short end
						// waits 1000 ms from that moment.
						if (Worms.elapsedTime()-endTime > 1000 || shortEnd == false)
						{
							// The other team takes over: damage markers clear, wind is redrawn and
							// startTime restarts the 3000 ms player indicator.
							activeTeam = activeTeam^1;		
							team[activeTeam].endCurrentTurn();
							team[activeTeam].selectNextWorm();
							for (int i = 0; i < team.length; ++i)
								team[i].clearDamage();
							wind = Math.abs(r.nextInt())%512-256;
							ending = false;
							startTime = Worms.elapsedTime();
						}
					}
				}
			}

			painted = true;
			repaint();
			if (frame%15 == 0)
				DeviceControl.setLights(0, 100);

		}

		// Unless the pause menu decided it, team 1 being wiped out gives 0 and anything else 1.
		if (result == -1)
		{
			if (team[1].allDead())
				result = 0;
			else
				result = 1;
		}

		
		try 
		{
			Thread.sleep(1000);
		} 
		catch (Exception e) 
		{
		}
		
		try
		{
			if (MainMenu.isSoundOn())
				lostSound.play(1);
		}
		catch (Exception e)
		{			
		}		
	}



	public void paint(Graphics g)
	{
		if (painted == false)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
			return;
		}

		g.setClip(0, 0, 128, 128);
		gb = buffer.getGraphics();
		dgb = DirectUtils.getDirectGraphics(gb);
		if (painted == false)
		{
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 128, 128);
			return;
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		if (state == STATE_IDLE)
		{
			g.setColor(0x5DBFE3);
			g.fillRect(0, 0, 128, 128);
			terrain.render(g);
			// The back water strip scrolls at half frame speed, 6 pixels above the front strip
			// drawn after the clouds; the tile count covers the view.
			for (int i = 0; i < 270/water.width + 4; ++i)
			{
				water.setPosition(-32+Terrain.cameraX- (frame/2)%water.width + (i*water.width), Terrain.cameraY+Terrain.HEIGHT-water.height-6+10);
				water.draw(g, dg);
			}	
			for (int i = 0; i < team.length; ++i)
				if (i != activeTeam)
					team[i].draw(g);

			team[activeTeam].draw(g);

			Shot.paint(g, dg);		

			for (int i = 0; i < cloudsX.length; ++i)
			{
				cloud.setPosition(cloudsX[i]+Terrain.cameraX, cloudsY[i]+Terrain.cameraY);
				if ((i&1) == 0)
					cloud.setTransform(DirectGraphics.FLIP_HORIZONTAL);
				cloud.draw(g, dg);
			}

			for (int i = 0; i < 270/water.width + 4; ++i)
			{
				water.setPosition(-32+Terrain.cameraX- frame%water.width + (i*water.width), Terrain.cameraY+Terrain.HEIGHT-water.height+10);
				water.draw(g, dg);
			}	


			medic.setPosition(2,4);


			medic.draw(g, dg);
			BitmapFont.drawText(dg, ""+team[activeTeam].currentWorm().getHealth(), 16, 3);

			// draw the time left

			int boxWidth = 35;
			int boxHeight = 18;
			int boxX = 5;
			// boxY is 128-18-5 = 105, and the centred number's top sits at 105+1+(18-11)/2 = 109.
			int boxY = 128-boxHeight-5;
			if (!Shot.isActive() && !ending)
			{
				g.setColor(0, 0, 0);
				g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 6, 6);
				g.setColor(0, 0, 0);
				g.fillRoundRect(boxX, boxY-7, boxWidth, 9, 6, 6);
				g.setColor(128, 60, 0);
				g.drawRoundRect(boxX+2, boxY+2-7, boxWidth-4, 7, 6, 6);
				g.drawRoundRect(boxX+2, boxY+2, boxWidth-4, boxHeight-4, 6, 6);
				BitmapFont.drawText(dg, ""+timeLeft, boxX+2+(boxWidth-BitmapFont.measureWidth(""+timeLeft))/2, boxY+1+(boxHeight-11)/2);

				// draw wind
				gb.setColor(0, 0, 0);
				gb.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
				// Positive wind fills from the left, e.g. wind 128 clips to 30*128>>8 = 15 pixels;
				// negative wind fills from the right, e.g. -128 starts the clip at 30*127>>8 = 14,
				// leaving 16. Icons step by their width and scroll by frame/2.
				if (wind > 0)
				{
					int ww = (buffer.getWidth()*(wind))>>8;
					gb.setClip(0,0, ww, buffer.getHeight());
					for (int i = 0; i < buffer.getWidth()+ windSprite.width; i+=windSprite.width)
					{
						windSprite.setTransform(0);
						windSprite.setPosition(i+ (frame/2)%windSprite.width-windSprite.width, 0);
						windSprite.draw(gb, dgb);
					}
				}
				else
				{
					int ww = (buffer.getWidth()*(0xFF+wind))>>8;
					gb.setClip(ww, 0, buffer.getWidth(), buffer.getHeight());
					for (int i = buffer.getWidth()-1; i > -windSprite.width*2; i-=windSprite.width)
					{
						mirroredWind.setTransform(DirectGraphics.FLIP_HORIZONTAL);
						mirroredWind.setPosition(i - (frame/2)%mirroredWind.width + mirroredWind.width,0);
						mirroredWind.draw(gb, dgb);

					}	
				}
				g.drawImage(buffer, 8, 101, 20);			
			}
			// Indicator frame: in two-player games 0 for the red team and 1 for the other, 2 on a
			// CPU turn, otherwise 0.
			int playerFrame = 0;
			if (team[0].humanControlled && team[1].humanControlled)
			{
				playerFrame = 0;
				if (team[activeTeam].red == false)
					playerFrame = 1;
			}
			else if (team[activeTeam].humanControlled == false)
				playerFrame = 2;

			// Blinks on for the upper half of each 512 ms period, only within 3000 ms of
			// startTime.
			if (Worms.elapsedTime()%(512) > 256)
				if ((Worms.elapsedTime()-startTime) < 3000)
				{
					player.setFrame(playerFrame);
					player.setPosition(128-player.width-2, 128-player.height-2);
					player.draw(g, dg);
				}


			if (paused)
			{
				// Icon frame 1 on the left is item 0, which ends the round, and frame 0 on the
				// right is item 1; the current worm's crosshair marks the choice 10 pixels up and
				// left of its icon.
				dg.fillPolygon(overlayX, 0, overlayY, 0, 4, 0x88000000);
				waveSprite.setFrame(waveY);
				waveSprite.setPosition((128-waveSprite.width)/2, 30);
				waveSprite.draw(g, dg);

				iconSprite.setFrame(1);
				iconSprite.setPosition((128-iconSprite.width)/2-(iconSprite.width-4), 70);
				iconSprite.draw(g, dg);
				Sprite arrow = team[activeTeam].currentWorm().crosshairSprite;
				if (pauseItem == 0)
					arrow.setPosition(iconSprite.x-10,iconSprite.y-10);
				iconSprite.setFrame(0);
				iconSprite.setPosition((128-iconSprite.width)/2+(iconSprite.width-4), 70);
				iconSprite.draw(g, dg);
				if (pauseItem == 1)
					arrow.setPosition(iconSprite.x-10,iconSprite.y-10);
				arrow.draw(g, dg);
			}

		}

		frame++;
	}
}
