import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class tribes extends MIDlet implements Runnable
{
  SplashScreen splash;
  GameCanvas game;
  Display display;

	/**
	 * An interrupt just ends the wait early and is not passed on.
	 */
	static void sleep(int delay)
	{
		try
		{
			Thread.sleep(delay);
		}
		catch (InterruptedException ex)
		{
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (game != null)
    {
      game.release();
		}
	}

	public void pauseApp()
	{
		if (game != null)
    {
      game.pause();
		}
	}

  public void run()
  {
		System.gc();
		Thread.yield();

		// Loading splash screen...
		splash = new SplashScreen(this);
		splash.update();
		splash.stage = 0;
		display.setCurrent(splash);
		sleep(1000);
		splash.update();
		sleep(2000);
		splash.stage = 1;
		splash.update();
		System.gc();
		Thread.yield();
		sleep(2000);
		splash.stage = 2;
		splash.update();
		Thread.yield();
		splash.stage = 5;

		// Splash screen loaded, initialize game canvas
		game = new GameCanvas(this);
		game.load();
  }

	public void startApp()
	{
		// Later calls after pauseApp resume the existing game. The first call fetches the display
		// before starting the loader thread, because run needs it.
		if (game != null)
    {
			// Game canvas already created, just resume it
      game.resume();
		}
		else
    {
      // Initialize the game
			display = Display.getDisplay(this);
			(new Thread(this)).start();
		}
	}
}
