/*
 * Draws digit strings from a sprite whose frames hold one glyph each, in glyphChars order.
 * loadFont must run first: it measures each frame's inked columns into glyphOffset and
 * glyphAdvance, which measureWidth and drawText share to step a pen along the string, with spaces
 * a fixed 4 pixels.
 */
import com.nokia.mid.ui.DirectGraphics;

public class BitmapFont
{
	public static Sprite font;
	
	public static char[] glyphChars = new char[] {
		'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'
	};
	public static int[] glyphAdvance = new int[glyphChars.length];
	public static int[] glyphOffset = new int[glyphChars.length];
	
	/**
	 * Scanning columns left to right, returns one past the first column that holds an opaque
	 * pixel, or -1 for a blank frame.
	 */
	private static int findLeftEdge(int glyphIndex)
	{
		short[] pixels = font.pixels[glyphIndex];
		
		for(int x = 0; x < font.width; x++)
		{
			for(int y = 0; y < font.height; y++)
			{
				// Pixels are row-major, and the top four bits of each short are the colour index.
				int colorIndex = (pixels[x + y * font.width] >> 12) & 15;
				if(colorIndex == Resources.OPAQUE)
				{
					return x + 1;
				}
			}
		}
		
		return -1;
	}
	
	private static int findRightEdge(int glyphIndex)
	{
		short[] pixels = font.pixels[glyphIndex];
		
		for(int x = font.width - 1; x >= 0; x--)
		{
			for(int y = 0; y < font.height; y++)
			{
				int colorIndex = (pixels[x + y * font.width] >> 12) & 15;
				if(colorIndex == Resources.OPAQUE)
				{
					return x + 1;
				}
			}
		}
		
		return -1;
	}
	
	public static void loadFont()
	{
		font = Resources.loadSprite("font.kspr");
		
		for(int i = 0; i < glyphAdvance.length; i++)
		{
			glyphOffset[i] = findLeftEdge(i);
			// This equals rightEdge minus leftEdge: opaque columns 2 to 5 in an 8-wide frame give
			// offset 3 and advance 6 - 3 = 3.
			glyphAdvance[i] = font.width
				- (glyphOffset[i] + (font.width - findRightEdge(i)));
		}
	}
	
	public static int measureWidth(String text)
	{
		int width = 0;
		
		for(int i = 0; i < text.length(); i++)
		{
			if(text.charAt(i) == ' ')
			{
				width += 4;
			}
			else
			{
				for(int j = 0; j < glyphChars.length; j++)
				{
					if(glyphChars[j] == text.charAt(i))
					{
						width += glyphAdvance[j];
						break;
					}
				}
			}
		}
		
		return width;
	}
	
	public static void drawText(DirectGraphics g, String text, int x, int y)
	{
		int x2 = x;
		
		for(int i = 0; i < text.length(); i++)
		{
			if(text.charAt(i) == ' ')
			{
				x2 += 4;
			}
			else
			{
				boolean found = false;
				
				for(int j = 0; j < glyphChars.length; j++)
				{
					if(glyphChars[j] == text.charAt(i))
					{
						// Subtracting the offset lines the glyph's inked columns up with the pen.
						font.setPosition(x2 - glyphOffset[j], y);
						font.setFrame(j);
						font.draw(null, g);
						
						x2 += glyphAdvance[j];
						
						found = true;
						break;
					}
				}
				
				if(!found)
				{
					System.out.println("Character not found: " + text.charAt(i));
				}
			}
		}
	}
}
