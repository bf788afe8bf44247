/*
 * Runs one background job on its own thread, chosen by the mode byte given to the constructor.
 * Mode 0 resizes the reader view to the canvas size. Mode 2 animates loading progress, either
 * through splash frames or through progressBar.tick, and ends the owner's request through
 * handleCommand(6) and owner.finish when it runs too long. Mode 3 opens a connection and stores it
 * on owner. owner is read in modes 2 and 3, so it must be set before start. Exceptions end the job
 * silently, and an OutOfMemoryError releases THJava.memoryReserve.
 */
import javax.microedition.io.Connector;

final class BackgroundTask extends Thread {
    
    /**
     * Only 0, 2 and 3 do work; with any other value, run returns at once.
     */
    private byte mode = 0;
    private ReaderCanvas canvas = null;
    
    /**
     * The mode-2 loop test reads this, so setting it ends the loop by the end of the current pass
     * at the latest.
     */
    boolean stopped = false;
    
    Connection owner = null;
    
    /**
     * This grows only after tick has reached maxSteps, so the timeouts below count time spent at
     * the cap and not during the ramp.
     */
    private long elapsedMs = 0;
    
    private String url = "";
    
    BackgroundTask(ReaderCanvas canvas, byte mode) {
        this.canvas = canvas;
        this.mode = mode;
    }
    
    public final void run() {
        try {
            if (mode == 0) {
                canvas.resizeView(canvas.getWidth(), canvas.getHeight());
            } else if (mode == 2) {
                
                boolean animating = false;
                
                // This is decided once per run. If the splash image goes away later, the animating
                // branch breaks out rather than switching to the bar.
                if (THJava.instance.getCanvas().splashImage != null) animating = true;
                
                // The limit is 20 by default, or 10 past a positive starting tick: a tick of 5
                // gives 15.
                int maxSteps = 20;
                ProgressBar progressBar;
                long expectedStamp = 0;
                
                progressBar = THJava.instance.progressBar;
                // The loop runs only while Connection.lastTimestamp still equals this owner's
                // token. A new session ends it.
                expectedStamp = owner.requestStamp;
                
                // This reads tick before the null check below, so a null progressBar throws here.
                if (progressBar.tick > 0) maxSteps = 10 + progressBar.tick;
                
                if ((progressBar != null) && (progressBar.tick <= 0)) {
                    if (expectedStamp == Connection.lastTimestamp) progressBar.tick = 0;
                }
                
                while (!stopped && (expectedStamp == Connection.lastTimestamp)) {
                    if (!animating) progressBar.setPercent(progressBar.tick);
                    
                    if (canvas.isShown() || animating) canvas.repaint();
                    
                    if (animating) {
                        if (THJava.instance.getCanvas().splashImage != null) {
                            GraphicsUtil.pause(1000);
                            
                            if (expectedStamp == Connection.lastTimestamp) {
                                // The mask cycles splashFrame through 0, 1, 2, 3 and back to 0,
                                // one step per second.
                                ReaderCanvas.splashFrame = (byte)((ReaderCanvas.splashFrame + 1) & 3);
                            } else break;
                        } else break;
                    } else {
                        // The delay rises by 32 ms per tick: 500 ms at tick 0 and 1140 ms at tick
                        // 20.
                        sleep(500 + (progressBar.tick << 5));
                        
                        if ((expectedStamp != Connection.lastTimestamp) && !stopped) break;
                        
                        if (progressBar.tick < maxSteps) {
                            progressBar.tick++;
                        } else {
                            // A tick above maxSteps ends the loop instead of counting time.
                            if (progressBar.tick != maxSteps) break;
                            
                            // With maxSteps 20, each capped pass adds 1140, so the 30000 limit is
                            // hit on the 27th pass (30780) and the 60000 limit on the 53rd
                            // (60420).
                            elapsedMs += (500 + (progressBar.tick << 5));
                            
                            // With a splash image the limit is 30 seconds; otherwise only the
                            // 60-second check below applies.
                            if ((elapsedMs >= 30000) && (THJava.instance.getCanvas().splashImage != null)) {
                                THJava.instance.handleCommand(6);
                                
                                Connection.done = false;
                                owner.finish(false, false);
                                break;
                            }
                            
                            if (elapsedMs >= 60000) {
                                THJava.instance.handleCommand(6);
                                
                                Connection.done = false;
                                owner.finish(false, false);
                                break;
                            }
                        }
                    }
                }
            } else if (mode == 3) {
                // If open throws, the catch below swallows it and owner.connection keeps its old
                // value.
                owner.connection = Connector.open(url);
            }
        } catch (Exception e) {} catch (OutOfMemoryError e) {
            THJava.releaseMemory(THJava.memoryReserve, null);  
        }
    }
    
}
