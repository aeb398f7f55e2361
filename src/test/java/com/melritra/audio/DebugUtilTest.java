/*
 * Checks that DebugUtil.log appends a timestamped line to debugLog under DEBUG_PATH, and that
 * logSource writes raw bytes to the named file there.
 */
package com.melritra.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugUtilTest {
	
	@Test
	public void logAndLogSource() throws Exception {
		// DEBUG_PATH is the phone's; mkdir makes only its last folder.
		new File("/sdcard").mkdir();
		
		DebugUtil.log("tag", "msg");
		List<String> lines = Files.readAllLines(new File(DebugUtil.DEBUG_PATH, "debugLog").toPath());
		// Only the last line is checked, since the file may hold entries from earlier runs. Each
		// field is two digits, with two spaces around each bar.
		assertTrue(lines.get(lines.size() - 1).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  \\|  tag  \\|  msg"));
		
		DebugUtil.logSource(new byte[] {1, 2, 3}, "/raw.bin");
		assertArrayEquals(new byte[] {1, 2, 3},
				Files.readAllBytes(new File(DebugUtil.DEBUG_PATH, "raw.bin").toPath()));
	}
}
