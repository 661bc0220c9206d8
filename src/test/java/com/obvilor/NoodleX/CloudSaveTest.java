/*
 * Checks three things about cloud slots. A string saved to a numbered slot comes back through the
 * cloud-load callback, and a slot never saved gives an empty string. A save held back within 6 s
 * of the last one is written on pause.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;

import com.obvilor.NoodleX.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {

	/**
	 * Answers are queued here so load can wait up to 10 s for each; poll gives null on timeout,
	 * which then fails the equality checks.
	 */
	private final BlockingQueue<String> loads = new LinkedBlockingQueue<String>();

	private String load(int slot) throws InterruptedException {
		NoodleXBridge.loadFromCloud(slot);
		return loads.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void savesAreLoadedBackFromTheirSlot() throws Exception {
		ActivityController<ExampleActivity> game = Game.start();
		NoodleXBridge.setCloudLoadCallback(() -> {
			loads.add(NoodleXBridge.getCloudSaveString());
			return null;
		});

		NoodleXBridge.saveToCloud(2, "bowls=3", false);
		assertEquals("bowls=3", load(2));
		assertEquals("", load(1));
		// A load closes the snapshot, so the slot can be saved and loaded again.
		NoodleXBridge.saveToCloud(2, "bowls=5", true);
		assertEquals("bowls=5", load(2));

		// Within 6 s of the last save it is kept, and pausing writes it to its own slot.
		NoodleXBridge.saveToCloud(3, "bowls=4", false);
		assertEquals("", load(3));
		game.pause();
		assertEquals("bowls=4", load(3));
		assertEquals("", load(1));
	}
}
