import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Main game screen that runs the frame loop and handles key input. */
final class GameScreen extends FullCanvas implements Runnable {

	public GameScreen () {
		setFullScreenMode (true);
		// Sets the backlight to full brightness.
		DeviceControl.setLights (0, 100);
	}

	// RUNNABLE //////////////////////////////////////////////////////////////
	
	public final synchronized void start () {
		runner = new Thread (this);
		runner.start ();
	}

	public final synchronized void stop () {
		// Clearing runner ends the loop; notify wakes it if it is paused or waiting out the frame
		// delay.
		runner = null;
		notify ();
	}

	public final synchronized void pause () {
		paused = true;
		FixedMath.pauseGame ();
		
		// stop moving
		keys = 0;
	}

	public final synchronized void resume () {
		paused = false;
		notify ();
	}

	public final synchronized void paint (final Graphics g) {
		FixedMath.paint (g);
	}

	public static final int getFrameDelay () {
		// About 12 frames per second: 83 ms per frame after integer division.
		return 1000 / 12;
	}

	public final void run () {
		final Thread currentThread;
		long currentTime, time, frameTime;
		currentThread = Thread.currentThread ();
		
		time = System.currentTimeMillis ();
		while (currentThread == runner) {
			// wait while paused; the test is made under the lock, so a resume or stop cannot slip in
			// between it and the wait
			synchronized (this) {
				while (paused && currentThread == runner) {
					try {
						wait ();
					} catch (final Exception err) {}
				}
			}
			
			// if got stopped when paused
			if (paused) {
				// Back at the loop test, a stopped thread exits here instead of updating.
				continue;
			}
			
			// calculate elapsed time
			currentTime = System.currentTimeMillis ();
			// Measured from the previous frame start, so it includes the last frame's wait.
			elapsed = (int) (currentTime - time);
			FixedMath.update ();

			// reset timer
			time = currentTime;
			
			// Stop may happen during update; this check skips painting a frame after that.
			if (currentThread != runner) {
				break;
			}

			repaint ();
			serviceRepaints ();

			// limit the frame rate to getFrameDelay ()
			frameTime = System.currentTimeMillis () - currentTime;
			// Example: a 30 ms frame waits 53 ms; wait is used instead of sleep so stop() can wake
			// it early.
			if (frameTime < getFrameDelay ()) {
				try {
					synchronized (this) {
						wait (getFrameDelay () - frameTime);
					}
				} catch (final Exception e) {}
			}
			else {
				// An over-budget frame only yields so other threads still get to run.
				Thread.yield ();
			}
		}
	}
	
	// EVENT HANDLERS (receiving) ///////////////////////////////////////////

	public static final int toKeyMask (final int keyCode) {
		int gameAction = FixedMath.gameView.getGameAction (keyCode);
	
		if (gameAction == Canvas.UP) {
			// Bits: up 1, down 2, left 4, right 8, fire 16; several can be held together in keys.
			return 1;
		}
		
		if (gameAction == Canvas.DOWN) {
			return 2;
		}
		
		if (gameAction == Canvas.RIGHT) {
			return 8;
		}
		
		if (gameAction == Canvas.LEFT) {
			return 4;
		}
		
		if (gameAction == Canvas.FIRE) {
			return 16;
		}
		
		return 0;
	}

	public final synchronized void keyPressed (final int keyCode) {
		// -6 and -7 are the Nokia soft key codes; soft keys are not added to keys and not passed
		// to handleKey.
		if (keyCode == -6) {
			// left softkey
			FixedMath.handleSoftKey (0);
		}
		else if (keyCode == -7) {
			// right softkey
			FixedMath.handleSoftKey (1);
		}
		else {
			keys |= toKeyMask (keyCode);
			
			// pass the key press to the game
			FixedMath.handleKey (keyCode);
		}
	}

	public final void keyReleased (final int keyCode) {
		keys &= ~toKeyMask (keyCode);
	}

	public final synchronized void hideNotify () {
		pause ();
	}

	public final synchronized void showNotify () {
		resume ();
	}

	// GLOBAL VARIABLES //////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	
	// frame timing
	private static int elapsed;

	/** Milliseconds between the last two frame starts, as run measures them. */
	static int elapsed () {
		return elapsed;
	}
	public static int keys;

	// pause
	private static volatile Thread runner;
	private static volatile boolean paused;
	
	private static boolean flag = false;
	
}
