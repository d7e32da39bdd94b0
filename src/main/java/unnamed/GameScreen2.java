package unnamed;

public class GameScreen2 extends GameScreen {
	public void hideNotify() {
		GameLoop.getInstance().paused = true;
		Engine.getInstance().stop();
		// The scene is cast to Level only in mode 1.
		if (GameLoop.mode == 1)
			((Level) GameLoop.getInstance().scene).pauseMenuOpen = true;
	}

	public void showNotify() {
		super.showNotify();
		GameLoop.getInstance().paused = false;
		// In a level the pause menu starts the music again when it closes.
		if (GameLoop.mode != 1)
			Engine.getInstance().resume();
		GameLoop.canvas.refresh();
	}
}
