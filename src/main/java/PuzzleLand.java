import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PuzzleLand extends MIDlet {
	public Display display; //이 midlet이 사용할 display
	private PuzzleCanvas game; //게임 화면 Canvas
	//게임 Canvas를 실행하는 스레드
	private Thread gameThread = null;
	
	public PuzzleLand() {
		display = Display.getDisplay(this);
		game = new PuzzleCanvas(this);
	}
	
	public final void startApp() {
		display.setCurrent(game);
		// startApp runs again after every resume, so the null check keeps one game thread.
		if (gameThread == null) {
			gameThread = new Thread(game);
			gameThread.start();
		}
	}
	
	public final void pauseApp() {
	}
	
	/**
	 * This only raises the flag and does not wait for the game thread.
	 */
	public final void destroyApp(boolean unconditional) {
		//게임 루프에 종료를 알림
		game.stopped = true;
	}
	
	
}
