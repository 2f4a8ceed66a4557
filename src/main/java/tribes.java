import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class tribes extends MIDlet implements Runnable
{
  SplashCanvas splash;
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
      game.quitGame();
		}
	}

	public void pauseApp()
	{
		if (game != null)
    {
      game.pauseGame();
		}
	}

  public void run()
  {
		System.gc();
		Thread.yield();

		// Loading splash screen...
		splash = new SplashCanvas(this);
		splash.drawSplashFrame();
		splash.phase = 0;
		display.setCurrent(splash);
		sleep(1000);
		splash.drawSplashFrame();
		sleep(2000);
		splash.phase = 1;
		splash.drawSplashFrame();
		System.gc();
		Thread.yield();
		sleep(2000);
		splash.phase = 2;
		splash.drawSplashFrame();
		Thread.yield();
		splash.phase = 5;

		// Splash screen loaded, initialize game canvas
		game = new GameCanvas(this);
		game.initGame();
  }

	public void startApp()
	{
		// Later calls after pauseApp resume the existing game, or leave the loader running. The
		// first call fetches the display before starting the loader thread, because run needs it.
		if (game != null)
    {
			// Game canvas already created, just resume it
      game.resumeGame();
		}
		else if (display == null)
    {
      // Initialize the game
			display = Display.getDisplay(this);
			(new Thread(this)).start();
		}
	}
}
