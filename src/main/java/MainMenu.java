/*
 * Runs the game's menu flow on MIDP screens, with this list itself as the first screen, a language
 * picker. Picking a language loads strings and builds every other screen through createScreens.
 * All of those screens share this object as their command listener, so commandAction dispatches on
 * which screen raised the command. The game thread calls showAndWait, which shows a screen and
 * polls until commandAction records a play mode in selectionMade and playerVsPlayer. Sound and
 * vibration choices live in the static optionFlags, which isSoundOn and isVibrationOn read and
 * which are written to RecordStorage when the options screen is left.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class MainMenu extends List implements CommandListener
{
	/**
	 * Set from Worms.instance in the constructor, and each screen switch looks up the Display
	 * through it.
	 */
	public MIDlet midlet;
	
	public List mainMenu;
	public List playModeMenu;
	/**
	 * Kept as a field so commandAction can tell Back apart from a list selection on playModeMenu.
	 * The other screens' Back commands are not kept because any command on them leads to the same
	 * result.
	 */
	public Command backCommand;
	public List optionsMenu;
	public Form instructionsForm;
	public Form aboutForm;
	/**
	 * Index 0 announces a red team win and index 1 a blue team win. showAndWait picks one with
	 * GameScreen.result, so that value must be 0 or 1 after a game.
	 */
	public Form[] resultForms = new Form[2];
	
	/**
	 * Index 0 is sound and index 1 vibration, matching the order of the options list, and both
	 * default to on. The array is passed directly to setSelectedFlags and getSelectedFlags, so its
	 * length must not fall below the list's two entries.
	 */
	public static boolean[] optionFlags = new boolean[] {true, true};
	
	/**
	 * Set from playModeMenu: true for the first entry, false for the second. It only has meaning
	 * once selectionMade is true.
	 */
	public boolean playerVsPlayer;
	
	/**
	 * Written by commandAction and polled by showAndWait, it is the only signal that ends the
	 * wait.
	 */
	public boolean selectionMade = false;
	/**
	 * Decides whether showAndWait opens on the language list or on a result form.
	 */
	public boolean firstShow = true;
	
	public static boolean isSoundOn() { return optionFlags[0]; }
	public static boolean isVibrationOn() { return optionFlags[1]; }
	
	public MainMenu()
	{
		// IMPLICIT lists fire the select command when an entry is chosen, so picking a language
		// reaches commandAction directly.
		super("Language", List.IMPLICIT);
		
		midlet = Worms.instance;
		
		// The entry order gives the index handed to Language.setLanguage in commandAction.
		append("English", null);
		append("\u0420\u0443\u0441\u0441\u043A\u0438\u0439", null);
		append("Espanol", null);
		append("Deutsch", null);
		
		setCommandListener(this);
	}
	
	public void commandAction(Command command, Displayable screen)
	{
		if(screen == this)
		{
			// Strings must be loaded before createScreens, which reads every label through
			// Language.get.
			Language.setLanguage(getSelectedIndex());
			Language.loadStrings();
			
			createScreens();
			
			Display.getDisplay(midlet).setCurrent(mainMenu);
		}
		else if(screen == mainMenu)
		{
			int selectedItem = mainMenu.getSelectedIndex();
			// The five checks follow the append order in createScreens: Start, Options,
			// Instructions, About, Exit.
			if(selectedItem == 0)
			{
				Display.getDisplay(midlet).setCurrent(playModeMenu);
			}
			if(selectedItem == 1)
			{
				Display.getDisplay(midlet).setCurrent(optionsMenu);
			}
			if(selectedItem == 2)
			{
				Display.getDisplay(midlet).setCurrent(instructionsForm);
			}
			if(selectedItem == 3)
			{
				Display.getDisplay(midlet).setCurrent(aboutForm);
			}
			if(selectedItem == 4)
			{
				// Passing null asks the device to put the application in the background before
				// destroyApp(true) ends it.
				Display.getDisplay(midlet).setCurrent(null);
				Worms.instance.destroyApp(true);
			}
		}
		else if(screen == optionsMenu)
		{
			// The options list carries only a Back command, so any command here means leaving it.
			// The ticked boxes are copied into optionFlags and saved as 1 or 0 under the sound and
			// vibration keys.
			Display.getDisplay(midlet).setCurrent(mainMenu);
			
			optionsMenu.getSelectedFlags(optionFlags);
			
			getSelectedIndex();
			
			if(optionFlags[0])
				RecordStorage.setInt("worms.setup.sound", 1);
			else
				RecordStorage.setInt("worms.setup.sound", 0);
			
			if(optionFlags[1])
				RecordStorage.setInt("worms.setup.vibration", 1);
			else
				RecordStorage.setInt("worms.setup.vibration", 0);
			
			RecordStorage.save();
		}
		else if(screen == instructionsForm)
		{
			// The instructions form, the about form and both result forms carry only Back, so any
			// command returns to the main menu.
			Display.getDisplay(midlet).setCurrent(mainMenu);
		}
		else if(screen == aboutForm)
		{
			Display.getDisplay(midlet).setCurrent(mainMenu);
		}
		else if(screen == resultForms[0])
		{
			Display.getDisplay(midlet).setCurrent(mainMenu);
		}
		else if(screen == resultForms[1])
		{
			Display.getDisplay(midlet).setCurrent(mainMenu);
		}
		else if(screen == playModeMenu)
		{
			// Both the list's select command and Back arrive here, so the command object decides
			// whether to leave or start a game.
			if(command == backCommand)
			{
				Display.getDisplay(midlet).setCurrent(mainMenu);
			}
			else
			{
				int selectedItem = playModeMenu.getSelectedIndex();

				if(selectedItem == 0)
					playerVsPlayer = true;
				else if(selectedItem == 1)
					playerVsPlayer = false;
				
				// Setting this releases the loop in showAndWait, and this listener does not switch
				// the display itself.
				selectionMade = true;
			}
		}
	}
	
	/**
	 * Blocks the caller in 50 ms sleeps until selectionMade turns true. The first call shows the
	 * language list, and later calls show the form for GameScreen.result, from which the user goes
	 * back through the main menu to pick a play mode.
	 */
	public void showAndWait()
	{
		if(firstShow)
			Display.getDisplay(Worms.instance).setCurrent(this);
		else
			Display.getDisplay(Worms.instance).setCurrent(resultForms[GameScreen.result]);
		
		firstShow = false;
		
		// Cleared after the screen is set, so that a selection from a previous round does not end
		// this wait at once.
		selectionMade = false;
		
		// blocks until a play mode is chosen in commandAction
		while(!selectionMade)
		{
			try { Thread.sleep(50); } catch (Exception e) { }
		}
	}
	
	/**
	 * Builds every screen once the language is set, with all labels taken through Language.get.
	 * The long instruction and about texts are chosen by language code, and any other code leaves
	 * both forms empty.
	 */
	private void createScreens()
	{
		// mainMenu
		mainMenu = new List("Worms", List.IMPLICIT);
		mainMenu.append(Language.get("Start"), null);
		mainMenu.append(Language.get("Options"), null);
		mainMenu.append(Language.get("Instructions"), null);
		mainMenu.append(Language.get("About"), null);
		mainMenu.append(Language.get("Exit"), null);
		mainMenu.setCommandListener(this);
		
		// playModeMenu
		playModeMenu = new List(Language.get("Start"), List.IMPLICIT);
		playModeMenu.append(Language.get("Player vs. Player"), null);
		playModeMenu.append(Language.get("Player vs. Phone"), null);
		playModeMenu.setCommandListener(this);
		backCommand = new Command(Language.get("Back"), Command.BACK, 1);
		playModeMenu.addCommand(backCommand);
		
		// optionsMenu
		optionsMenu = new List(Language.get("Options"), List.MULTIPLE);
		optionsMenu.append(Language.get("Sound"), null);
		optionsMenu.append(Language.get("Vibration"), null);
		// Starts the check boxes from the current optionFlags, so reopening options shows the
		// values last chosen.
		optionsMenu.setSelectedFlags(optionFlags);
		optionsMenu.setCommandListener(this);
		optionsMenu.addCommand(new Command(Language.get("Back"), Command.BACK, 1));
		
		// instructionsForm
		instructionsForm = new Form(Language.get("Instructions"));
		instructionsForm.addCommand(new Command(Language.get("Back"), Command.BACK, 1));
		instructionsForm.setCommandListener(this);
		
		// aboutForm
		aboutForm = new Form(Language.get("About"));
		aboutForm.addCommand(new Command(Language.get("Back"), Command.BACK, 1));
		aboutForm.setCommandListener(this);
		
		// Each branch fills both forms for one language code, and the code comes from
		// Language.getLanguage, not from the list index directly.
		if(Language.getLanguage().equals("en"))
		{
			instructionsForm.append("" +
				"You command a platoon of Worms who inhabit a randomly generated " +
			"terrain. It's time to do or die, put up or shut up.");
			instructionsForm.append("" +
				"Navigate the menus by using the navigation keys. Press the left " +
					"soft key for selections.");
			instructionsForm.append("" +
				"While playing you can control the worms with the navigation keys. " +
					"Use the left soft key for launching your weapon.  Use the right " +
					"soft key to surrender and quit.");
			
			aboutForm.append("" +
					"\u00A9 2003 Acme Mobile Global S.a.r.l. Worms \u00A91995 " +
					"Bluefield Studios. Worms and Bluefield are registered or trademarks of " +
					"Bluefield Studios Limited. Original concept Alex Sample.");
			aboutForm.append("" +
					"Developed by Nordbyte ApS. Nordbyte is a trademark or a registered " +
					"trademark of Nordbyte ApS. All rights Reserved. Published by Acme " +
					"Mobile Global S.a.r.l. Acme, Acme Mobile, Acme Mobile " +
					"Global and their respective logos are trademarks and/or " +
					"registered trademarks of Acme Inc. All rights reserved. All other " +
					"trademarks, logos and copyrights are property of their " +
					"respective owners.");
		}
		else if(Language.getLanguage().equals("ru"))
		{
			instructionsForm.append("" +
			"\u0412\u044B \u043A\u043E\u043C\u0430\u043D\u0434" +
			"\u0443\u0435\u0442\u0435 \u043A\u043E\u043C\u0430\u043D\u0434\u043E" +
			"\u0439 \u0447\u0435\u0440\u0432\u0435\u0439, \u043A\u043E\u0442\u043E\u0440" +
			"\u044B\u0435 \u0431\u0435\u0441\u043F\u043E\u0440\u044F\u0434\u043E\u0447" +
			"\u043D\u043E \u043D\u0430\u0441\u0435\u043B\u044F\u044E\u0442 \u043B\u0430" +
			"\u043D\u0434\u0448\u0430\u0444\u0442. "+
			"\u0412\u0441\u0435\u0433\u043E 4 \u0447\u0435\u0440\u0432" +
			"\u044F - 2 \u0412\u0430\u0448\u0438\u0445 \u0438 2 \u043F\u0440\u043E\u0442\u0438" +
			"\u0432\u043D\u0438\u043A\u0430. \u0412 \u0438\u0433\u0440\u0435 \u0435\u0434" +
			"\u0438\u043D\u0441\u0442\u0432" +
			"\u0435\u043D\u043D\u043E\u0435 \u043E\u0440\u0443\u0436\u0438\u0435 - \u0431\u0430" +
			"\u0437\u0443\u043A\u0430.");

			instructionsForm.append("" +
				"\u0418\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0439\u0442\u0435 \u043C" +
				"\u0435\u043D\u044E \u043F\u0440\u0438 \u043F\u043E\u043C\u043E\u0449\u0438 " +
				"\u043D\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u043E\u043D\u043D\u044B" +
				"\u0445 \u043A\u043B\u0430\u0432\u0438\u0448. \u041D\u0430\u0436\u043C\u0438" +
				"\u0442\u0435 " +
				"5 \u0438\u043B\u0438 \u0434\u0436\u043E\u0439\u0441\u0442\u0438\u043A \u0434" +
				"\u043B\u044F \u0432\u044B\u0431\u043E\u0440\u0430.\r\n" +
				"\u0418\u0433\u0440\u0430\u044F \u0412\u044B \u043C\u043E\u0436\u0435\u0442 " +
				"\u0443\u043F\u0440\u0430\u0432\u043B\u044F\u0442\u044C \u0447\u0435\u0440" +
				"\u0432\u044F\u043C\u0438 " +
				"\u043A\u043B\u0430\u0432\u0438\u0448\u0430\u043C\u0438. " +
				"\u0418\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0439\u0442\u0435 " +
				"\u043A\u043B\u0430\u0432\u0438\u0448\u0438 2 \u0438 5 \u0438\u043B\u0438 " +
				"\u0432\u0432\u0435\u0440\u0445 " +
				"\u0438 \u0432\u043D\u0438\u0437, \u0447\u0442\u043E" +
				"\u0431\u044B \u043D\u0430\u0447\u0430\u0442\u044C " +
				"\u043E\u0433\u043E\u043D\u044C. " +
				"\u0418\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0439\u0442\u0435 \u043F" +
				"\u0440\u0430\u0432\u0443\u044E " +
				"\u0441\u043E\u0444\u0442 \u043A\u043B\u0430\u0432\u0438\u0448\u0443, " +
				"\u0447\u0442\u043E\u0431\u044B " +
				"\u0441\u0434\u0430\u0442\u044C\u0441\u044F \u0438 \u0443\u0439\u0442\u0438.");
			
			aboutForm.append("" +
				"\u00A9 2003 Acme Mobile Global S.a.r.l. Worms \u00A91995 " +
				"Bluefield Studios. Worms and Bluefield are registered or trademarks of " +
				"Bluefield Studios Limited. Original concept Alex Sample.\r\n" +
				"\u00A9 2008 \u0420\u0443\u0441\u0438\u0444\u0438\u0446\u0438\u0440\u043E\u0432\u0430\u043B Sam Example.\r\n" +
				"http://www.localization.example");
		}
		else if(Language.getLanguage().equals("es"))
		{
			instructionsForm.append("" +
				"Estas al mando de un peloton de gusanos que habitan un terreno " +
				"generado al azar. Es la hora de vencer o morir. Destruye o huye.");
			instructionsForm.append("" +
				"Para recorrer los menus, usa los botones de navegacion. Pulsa la " +
				"softkey izquierda para seleccionar. Durante el juego, controla a " +
				"los gusanos con los botones de navegacion. Usa la softkey izquierda " +
				"para disparar el arma. Usa la softkey derecha para rendirte y salir.");

			aboutForm.append("" +
				"\u00A9 2003 Acme Mobile Global S.a.r.l. Worms \u00A91995 " +
				"Bluefield Studios. Worms y Bluefield son marcas registradas o marcas " +
				"comerciales de Bluefield Studios Limited. Concepto original Alex " +
				"Sample. Desarrollado por Nordbyte Ltd. Nordbyte es una marca comercial o " +
				"marca registrada de Nordbyte Ltd. Todos los derechos reservados. " +
				"Distribuido por Acme Mobile Global S.a.r.l. Acme, Acme " +
				"Mobile, Acme Mobile Global y sus respectivos logotipos son " +
				"marcas comerciales y/o marcas registradas de Acme Inc. Todos los " +
				"derechos reservados. Todas las demas marcas comerciales, logotipos y " +
				"derechos de autor son propiedad de sus respectivos duenos.");
		}
		else if(Language.getLanguage().equals("de"))
		{
			instructionsForm.append("" +
				"Du kommandierst eine Kolonne Worms, die ein zufallig entstandenes " +
				"Gebiet bewohnen. Jetzt aber drauf haun oder abhaun, handeln oder " +
				"hangen!");
			instructionsForm.append("" +
				"Navigiere mit den Navigationstasten durchs Menu. Drucke die " +
				"linke Taste fur Auswahlmoglichkeiten. Wahrend des Spiels steuerst " +
				"du die Worms mit den Navigationstasten. Mit der linken Taste " +
				"feuerst du deine Waffe ab. Rechte Taste: Aufgeben und Spiel beenden.");

			aboutForm.append("" +
				"\u00A9 2003 Acme Mobile Global S.a.r.l. Worms \u00A91995 Bluefield " +
				"Studios. Worms und Bluefield sind eingetragene Marken oder Marken " +
				"von Bluefield Studios Limited. Original-Konzept Alex Sample. " +
				"Entwickelt von Nordbyte Ltd. Nordbyte ist eine Marke oder eingetragene " +
				"Marke von Nordbyte Ltd. Alle Rechte vorbehalten. Herausgegeben von Acme " +
				"Mobile Global S.a.r.l. Acme, Acme Mobile, Acme Mobile " +
				"Global und ihre jeweiligen Logos sind Marken und/oder " +
				"eingetragene Marken von Acme Inc. Alle Rechte vorbehalten. Alle " +
				"anderen Marken, Logos und Copyrights sind Eigentum ihrer jeweiligen " +
				"Inhaber.");
		}
		
		// Built in the order that GameScreen.result indexes them in showAndWait.
		resultForms[0] = new Form("Worms");
		resultForms[0].append(Language.get("Red team won!"));
		resultForms[0].setCommandListener(this);
		resultForms[0].addCommand(new Command(Language.get("Back"), Command.BACK, 1));
		
		resultForms[1] = new Form("Worms");
		resultForms[1].append(Language.get("Blue team won!"));
		resultForms[1].setCommandListener(this);
		resultForms[1].addCommand(new Command(Language.get("Back"), Command.BACK, 1));
	}
}
