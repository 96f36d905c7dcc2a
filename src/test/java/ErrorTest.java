import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 19: a broken saved game shows the error alert; fire then ends the MIDlet. */
public class ErrorTest {

	@Test
	public void brokenSavedGameShowsTheErrorAlert () throws Exception {
		final Phone phone = Phone.start();
		RecordStore store = RecordStore.openRecordStore ("PuzzleData", false);
		store.setRecord (3, new byte[] {2, 0, 3, 3}, 0, 4);
		store.closeRecordStore();

		phone.choose ("LOAD GAME");
		final Display display = Display.getDisplay (phone.midlet);
		phone.waitFor ("the error alert", new Phone.Condition() {
			public boolean holds () {
				return display.getCurrent() instanceof Alert;
			}
		});
		// the player closes the dialog, and the canvas waits for fire
		display.setCurrent (phone.canvas);
		Thread.sleep (300);
		assertFalse (phone.ended());
		phone.tap (Phone.FIRE);
		phone.waitFor ("the MIDlet to end", new Phone.Condition() {
			public boolean holds () {
				return phone.ended();
			}
		});
	}
}
