/*
 * Runs one of several UI jobs on a Timer or the display thread, picked by a mode number: sliding
 * the soft-key bar down, a single repaint, repeating a canvas action, a delayed key command, or
 * waking a thread that waits on the THJava instance. handleKey turns the # key into a one-second
 * window in which a second key changes the text size or runs command 102. drawClock paints a
 * 12-hour clock on the bar. The static fields are shared by every task.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 *
 * Timer scheduled tasks
 */
final class ActionTask extends TimerTask {

  /**
   * Picks the job in run(): 0, 1, 3, 8 or 9; any other value makes run() do nothing.
   */
  private int mode = 0;
  /**
   * Pixels the bar moves on each 10 ms step of mode 0.
   */
  private static int scrollStep = 3;
  /**
   * Mode 0 keeps sliding only while bit 0 is set, so clearing it stops the slide at its next step.
   */
  static byte scrollEnabled = 1;
  private static Calendar calendar = Calendar.getInstance();
  private static Date date = new Date();
  private ReaderCanvas canvas = null;
  public int action = 0;
  /**
   * Dispatched instead of action while an overlay is shown.
   */
  private int overlayAction = -100000;
  int iterations = 0;
  /**
   * Pending timer from handleKey; non-null means the one-second # window is open.
   */
  public static Timer timer = null;


  ActionTask(int newMode) {
    mode = newMode;
  }


  ActionTask(ReaderCanvas canvas, int action, int overlayAction) {
    this.canvas = canvas;
    this.action = action;
    this.overlayAction = overlayAction;
    mode = 3;
  }


  public final void run() {
    try {
      ActionTask self = this;

      if (mode == 0) {
        while (1 == (1 & scrollEnabled)) {
          // Slides until barTop reaches 4 px above the canvas height; for a height of 320 the
          // slide ends once barTop is 316 or more.
          if (SoftKeys.barTop < THJava.instance.getCanvas().canvasHeight - 4) {

            // Any focus, start page or overlay stops the slide and shows the soft keys instead.
            if ((EventDispatcher.focused != null) ||
                (THJava.startPageShown) ||
                (ReaderCanvas.overlay != null)) {
              THJava.showSoftKeys();
              return;
            }

            SoftKeys.barTop += scrollStep;
            THJava.instance.getCanvas().repaint();
            GraphicsUtil.pause(10);
          } else {
            break;
          }

        }
      } else if (self.mode == 1) {
        THJava.instance.getCanvas().repaint();
      } else if (self.mode == 3) {
        // Both conditions are checked again on every 50 ms pass, so the repeat ends once action is
        // 0 or less or the canvas is hidden.
        while ((self.action > 0) && self.canvas.isShown()) {

          if (ReaderCanvas.overlay != null) {
            self.canvas.dispatchAction(self.overlayAction);
          } else {
            self.canvas.dispatchAction(self.action);
            // Counts only plain dispatches, not overlay ones.
            self.iterations++;
          }

          self.canvas.checkIdle();
          GraphicsUtil.pause(50);
        }
      } else if (self.mode == 8) {

        // The first run happens on the timer thread. It drops the timer so handleKey sees the
        // window closed, then queues this same task with callSerially; on that second run timer is
        // null and the branch below runs on the display thread.
        if (timer != null) {
          timer.cancel();
          timer = null;
          Display.getDisplay(THJava.instance).callSerially(self);
          return;
        }

        // Runs command 102 only while no progress bar is shown and the current page's loadState is
        // 0 or 1, the same test handleKey applies.
        if (!ProgressBar.visible && (ProtocolHandler.currentPage != null) &&
            ((ProtocolHandler.currentPage.loadState == 0) ||
            (ProtocolHandler.currentPage.loadState == 1))) {
          THJava.instance.handleCommand(102);
        }
      } else if (self.mode == 9) {
        // notify needs the monitor held; it wakes one thread waiting on THJava.instance.
        synchronized (THJava.instance) {
          THJava.instance.notify();
        }
      }
    } catch (Exception ex) {
    } catch (OutOfMemoryError err) {
      // Errors end the task quietly; on out of memory the reserve is released.
      THJava.releaseMemory(THJava.memoryReserve, null);
    }
  }


  /**
   * Returns true when the key is consumed. # with no timer opens a one-second window. Any key
   * inside that window cancels the timer: 2 calls changeTextSize with the current size when it is
   * below 5, 8 calls it with the size minus 2 when above 1, and # runs command 102 at once. Other
   * keys close the window and return false.
   */
  public static boolean handleKey(int key) {
    if (!ProgressBar.visible && (ProtocolHandler.currentPage != null) &&
        ((ProtocolHandler.currentPage.loadState == 0) ||
        (ProtocolHandler.currentPage.loadState == 1))) {

      if ((key == Canvas.KEY_POUND) && (timer == null)) {
        timer = new Timer();
        // If no key comes, the mode 8 task runs command 102 after 1000 ms.
        timer.schedule(new ActionTask(8), 1000L);
        return true;
      }

      if (null != timer) {
        timer.cancel();
        timer = null;

        if (key == Canvas.KEY_NUM2) {
          if (Settings.textSize < 5) {
            THJava.instance.changeTextSize("", Settings.textSize);
          }
          return true;
        } else if (key == Canvas.KEY_NUM8) {
          if (Settings.textSize > 1) {
            THJava.instance.changeTextSize("", Settings.textSize - 2);
          }
          return true;
        } else if (key == Canvas.KEY_POUND) {
          if (!ProgressBar.visible) {
            THJava.instance.handleCommand(102);
          }
          return true;
        }
      }
    }

    return false;
  }


  static void drawClock(Graphics graphics) {
    // Drawn only when barY equals barTop.
    if (SoftKeys.barY == SoftKeys.barTop) {
      date.setTime(GraphicsUtil.currentTimeMillis());
      calendar.setTime(date);
      String label = "";

      int hour;
      // Calendar.HOUR runs from 0 to 11, so 0 becomes 12; at 15:07 the hour is 3 and the label is
      // "03:07".
      if ((hour = calendar.get(Calendar.HOUR)) == 0) {
        hour = 12;
      }

      if (hour < 10) {
        label = label + "0";
      }

      label = label + hour;
      label = label + ":";
      int minute;
      if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
        label = label + "0";
      }

      label = label + minute;
      // Four white copies offset one pixel left, right, up and down, then a black copy on top,
      // give black text with a white outline.
      graphics.setColor(16777215);
      graphics.drawString(label, SoftKeys.clockX - 1, SoftKeys.barY + 4, 0);
      graphics.drawString(label, SoftKeys.clockX + 1, SoftKeys.barY + 4, 0);
      graphics.drawString(label, SoftKeys.clockX, SoftKeys.barY + 4 - 1, 0);
      graphics.drawString(label, SoftKeys.clockX, SoftKeys.barY + 4 + 1, 0);
      graphics.setColor(0);
      graphics.drawString(label, SoftKeys.clockX, SoftKeys.barY + 4, 0);
    }
  }
}
