import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the GameScreen once and shows it. GameScreen's frame loop calls quit()
 * when the engine asks to exit.
 */
public class GameMIDlet extends MIDlet {
  public static GameMIDlet instance;
  GameScreen screen;

  public GameMIDlet() {
    instance = this;
  }

  protected void startApp() {
    if (this.screen == null) {
      this.screen = new GameScreen(this);
    }

    Display.getDisplay(this).setCurrent(this.screen);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  public static void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
