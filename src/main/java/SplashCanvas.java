/*
 * Shows a splash sequence: while phase is below 4, each drawSplashFrame call clears part of the
 * shared layer-0 image to white and centers image "/l" followed by phase on it. paint then copies
 * that layer to the screen at -11, -8.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    byte phase = 0;
    boolean imageReady;

    public SplashCanvas(tribes midlet) {
        this.setFullScreenMode(true);
    }
    public final void paint(Graphics graphics) {
        graphics.drawImage(GameCanvas.layerImages[0], -11, -8, 0);
    }
    /**
     * Creates the 242 by 229 layer image and its graphics on the first call only; if an image
     * fails to load, the layer keeps what it last showed.
     */
    final void drawSplashFrame() {
        if(!imageReady) {
            imageReady = true;
            GameCanvas.layerImages[0] = Image.createImage(242, 229);
            GameCanvas.graphicsLayers[0] = GameCanvas.layerImages[0].getGraphics();
        }
        try {
            if(phase < 4) {
                GameCanvas.graphicsLayers[0].setColor(16777215);
                clearSplashArea();
                GameCanvas.graphicsLayers[0].drawImage(Image.createImage(new StringBuffer().append("/l").append(phase).toString()), 115, 112, Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (Exception e) {
        }
        repaint();
    }
    private static void clearSplashArea() {
        GameCanvas.graphicsLayers[0].fillRect(11, 8, 208, 209);
    }
    /**
     * Key presses are ignored during the splash.
     */
    protected final void keyPressed(int n) {
    }
}
