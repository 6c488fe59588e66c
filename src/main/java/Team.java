/*
 * Groups one side's worms: the constructor builds a human set and a CPU set of equal size, and
 * placeWorms picks one as activeWorms for the round, which every other method then works on. It
 * spreads the worms along the terrain, cycles the current worm past dead ones, and fans out
 * updates, keys and drawing to each worm, drawing the current one last so it sits on top.
 */
import javax.microedition.lcdui.Graphics;

public class Team
{
	public Worm[] worms;
	public Worm[] cpuWorms;
	public Worm[] activeWorms;
	public int activeIndex;
	public static int teamSerial;
	public boolean red;
	public boolean humanControlled;
	public int side;
	public Team(boolean red, int side, int count)
	{

		this.side = side;
		this.red = red;
		worms = new Worm[count];
		cpuWorms = new Worm[count];
		for (int i = 0; i < count; ++i)
		{
			worms[i] = new Worm(red, side, false);
			cpuWorms[i] = new CpuWorm(red, side, true);
		}  
	}

	public void placeWorms(GameScreen game, Terrain terrain, boolean humanControlled)
	{
		this.humanControlled = humanControlled;
		int offset = 0;
		// Side 0 starts at column 105, so with two worms side 0 stands at 135 and 165 and side 1
		// at 30 and 60.
		if (this.side == 0)
			offset = 105;
		if (humanControlled)
			activeWorms = worms;
		else
			activeWorms = cpuWorms;
		for (int i = 0; i < activeWorms.length; ++i)
		{
			activeWorms[i].start(game, terrain, offset+(i+1)*30);
		}	
	}
	public void clearDamage()
	{
		for (int i = 0; i < activeWorms.length; ++i)
		{
			activeWorms[i].pendingDamage = -1;			
		}	
	}
	public void updateWorms()
	{
		for (int i = 0; i < activeWorms.length; ++i)
		{
			activeWorms[i].update();			
		}    
	}

	public void endCurrentTurn()
	{
		activeWorms[activeIndex].endTurn();
	}	
	public boolean allDead()
	{
		boolean res = true;
		for (int i = 0; i < activeWorms.length; ++i)
			if (activeWorms[i].isDead() == false)
				res = false;
		return res;
	}

	public void selectNextWorm()
	{
		// Advances cyclically from the current index, skipping dead worms; at least one worm must
		// be alive for the loop to stop.
		do
		{
			activeIndex++;
			activeIndex %= activeWorms.length;
		}
		while (activeWorms[activeIndex].isDead());
		activeWorms[activeIndex].beginTurn();		
	}

	public Worm currentWorm()
	{
		return activeWorms[activeIndex];
	}             

	public void releaseKey(int keyCode)
	{    	
		for (int i = 0; i < activeWorms.length; ++i)
		{
			activeWorms[i].keyReleased(keyCode);			
		}    	
	}

	public void pressKey(int keyCode)
	{    	
		for (int i = 0; i < activeWorms.length; ++i)
		{
			activeWorms[i].keyPressed(keyCode);			
		}    	
	}

	public void draw(Graphics g)
	{
		for (int i = 0; i < activeWorms.length; ++i)
			if (i != activeIndex)
				activeWorms[i].draw(g);
		activeWorms[activeIndex].draw(g);


	}
}
