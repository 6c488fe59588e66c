import javax.microedition.lcdui.Graphics;

public class Team
{
	public Worm[] worms;
	public Worm[] altWorms;
	public Worm[] activeWorms;
	public int activeIndex;
	public static int teamSerial;
	public boolean playerControlled;
	public boolean turnActive;
	public int side;
	public Team(boolean playerControlled, int side, int count)
	{

		this.side = side;
		this.playerControlled = playerControlled;
		worms = new Worm[count];
		altWorms = new Worm[count];
		for (int i = 0; i < count; ++i)
		{
			worms[i] = new Worm(playerControlled, side, false);
			altWorms[i] = new CpuWorm(playerControlled, side, true);
		}  
	}

	public void beginTurn(GameScreen game, Terrain terrain, boolean active)
	{
		turnActive = active;
		int offset = 0;
		if (this.side == 0)
			offset = 105;
		if (active)
			activeWorms = worms;
		else
			activeWorms = altWorms;
		for (int i = 0; i < activeWorms.length; ++i)
		{
			activeWorms[i].start(game, terrain, offset+(i+1)*30);
		}	
	}
	public void clearTimers()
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

	public void activateCurrent()
	{
		activeWorms[activeIndex].stopCharge();
	}	
	public boolean allFinished()
	{
		boolean res = true;
		for (int i = 0; i < activeWorms.length; ++i)
			if (activeWorms[i].isDead() == false)
				res = false;
		return res;
	}

	public void selectNextWorm()
	{
		do
		{
			activeIndex++;
			activeIndex %= activeWorms.length;
		}
		while (activeWorms[activeIndex].isDead());
		activeWorms[activeIndex].launch();		
	}

	public Worm currentWorm()
	{
		return activeWorms[activeIndex];
	}             

	public void releaseKey(int keyCode)
	{    	
		for (int i = 0; i < activeWorms.length; ++i)
		{
			activeWorms[i].handleKeysPressed(keyCode);			
		}    	
	}

	public void pressKey(int keyCode)
	{    	
		for (int i = 0; i < activeWorms.length; ++i)
		{
			activeWorms[i].handleKeysHeld(keyCode);			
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
