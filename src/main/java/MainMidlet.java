import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point that owns the display and switches between the splash screen, the game canvas
 * and the invite form.
 */
public class MainMidlet extends MIDlet implements CommandListener {

    public Display display;
    public GameCanvas canvas;
    public SplashCanvas splash;
    public Form form;
    public TextField phoneField;
    public TextField messageField;
    public Command backCommand;
    public Command okCommand;
    public String phoneText;
    public String messageText;
    public boolean notStarted;

    public MainMidlet() {
        phoneText = "";
        messageText = "";
        notStarted = true;

        splash = new SplashCanvas(this);
        canvas = new GameCanvas(this);
        // The strings array must be loaded before the commands below, which take their labels from
        // its entries 1 and 6.
        canvas.strings = GameCanvas.loadLines("/myText.txt");
        try {
            // A missing icon stops the loop early, leaving later entries of buttonImages null.
            GameCanvas.buttonImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                GameCanvas.buttonImages[i] = Image.createImage("/icon" + i + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        backCommand = new Command(canvas.strings[1], Command.BACK, 1);
        okCommand = new Command(canvas.strings[6], Command.HELP, 1);
        display = Display.getDisplay(this);
    }

    /**
     * startApp runs again after every resume from pause, so notStarted makes the splash thread
     * start only on the first call.
     */
    public void startApp() throws MIDletStateChangeException {
        if (notStarted) {
            notStarted = false;

            splash.thread = new Thread(splash);
            splash.thread.start();

            display.setCurrent(splash);
        }
    }

    public void pauseApp() {
    }

    /**
     * Cancelling the timer can throw if canvas.timer was never created; the exception is only
     * printed so shutdown still continues.
     */
    public void destroyApp(boolean unconditional) {
        try {
            canvas.timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            display.setCurrent(canvas);
        } else if (c == okCommand) {
            phoneText = phoneField.getString();
            messageText = messageField.getString();
            // A blank or all-space number leaves the form on screen; a valid one switches the
            // canvas to screen 81.
            if (!phoneText.trim().equals("")) {
                canvas.changeScreen(81);
                display.setCurrent(canvas);
            }
        }
    }
}
