/*
 * Checks the downloader against a local ToneServer: getInfo reads the size of the served asset and
 * a file name from the URL, then HttpGetThread writes the same bytes to a temp file and reports
 * them all downloaded.
 */
package younger.lee.httpdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class HttpGetTest {
	@Test
	public void readsSizeAndNameThenSavesInTheBackground() throws Exception {
		ToneServer server = new ToneServer();
		byte[] ring = Files.readAllBytes(Paths.get("src/main/assets/ring.mp3"));
		HttpGet get = new HttpGet();
		get.setURL(server.url("ring.mp3"));
		get.getInfo();
		assertEquals(ring.length, get.getFileSize());
		assertEquals("ring.mp3", get.getDefFilename());

		File saved = File.createTempFile("ring", ".mp3");
		HttpGetThread thread = new HttpGetThread(get);
		thread.setDesFile(saved.getPath());
		thread.startDownload();
		// Waits at most 10 s, so a stuck download fails the byte check instead of hanging.
		thread.join(10000);
		assertArrayEquals(ring, Files.readAllBytes(saved.toPath()));
		assertEquals(ring.length, get.getCurDownloaded());
		server.stop();
	}
}
