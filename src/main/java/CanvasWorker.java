// The worker thread that runs GameCanvas.run() (data load, then the frame loop); initGame creates it with the canvas.
final class CanvasWorker extends Thread {
    CanvasWorker(Runnable canvas) {
        super(canvas);
        start();
    }
}
