/*
 * Paints a white full-screen splash with a centered logo and a progress bar. As a Runnable, it
 * calls the game canvas's changeScreen(10) on its own thread. advanceProgress moves the bar 10
 * pixels at a time up to 100, the width of the bar's inner area.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen; its thread loads the game canvas while advanceProgress fills the bar.
 */
public final class SplashCanvas extends Canvas implements Runnable {

    public MainMidlet midlet;
    public int progress;
    public Image logo;
    public Thread thread;

    public SplashCanvas(MainMidlet midlet) {
        progress = 0;

        this.midlet = midlet;
        try {
            logo = Image.createImage("/CompanyLogo.i");
        } catch (Exception e) {
            System.out.println("logo image not found\n" + e);
        }
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 240, 320);

        // Anchor 33 is HCENTER | BOTTOM, so putting the bottom at 160 + h/2 centers the logo
        // vertically.
        g.drawImage(logo, 120, 160 + logo.getHeight() / 2, 33);

        g.setColor(0, 0, 0);
        g.drawRect(0, 0, 240 - 1, 320 - 1);

        g.fillRect(240 / 2 - 52, (320 / 2 - 15) + 320 / 2, 104, 9);
        g.setColor(255, 255, 255);
        g.fillRect(240 / 2 - 51, (320 / 2 - 15) + 320 / 2 + 1, 102, 7);
        g.setColor(155, 155, 155);
        g.fillRect(240 / 2 - 50, (320 / 2 - 15) + 320 / 2 + 2, progress, 5);
    }

    public final void run() {
        midlet.canvas.changeScreen(10);
        System.gc();
    }

    public final void advanceProgress() {
        if (progress < 100) {
            progress += 10;
        }

        repaint();
        // serviceRepaints blocks until paint finishes, so each step is shown even while the
        // calling thread stays busy.
        serviceRepaints();
    }
}
