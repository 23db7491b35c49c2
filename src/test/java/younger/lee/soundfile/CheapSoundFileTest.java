/*
 * Checks that CheapSoundFile reads and cuts a bundled MP3 and a generated WAV. create measures a
 * file's length in seconds, and writeFile writes the span between two times to a new file, whose
 * length read back must equal the span. An unsupported extension gives null, and an eight-byte
 * .mp3 that isn't sound throws IOException.
 */
package younger.lee.soundfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

public class CheapSoundFileTest {
	@Test
	public void mp3WithId3TagGivesItsLengthAndCutsWholeFrames() throws IOException {
		CheapSoundFile ring = CheapSoundFile.create("src/main/assets/ring.mp3");
		assertEquals(3.0, ring.getSeconds(), 0.06);

		File part = File.createTempFile("part", ".mp3");
		ring.writeFile(part, 1.0, 2.5);
		assertEquals(1.5, CheapSoundFile.create(part.getPath()).getSeconds(), 0.03);
	}

	@Test
	public void wavGivesItsLengthAndCutsTheSamples() throws IOException {
		// 8000 Hz with 2-byte blocks and 8000*4 samples, so the file lasts 4 s.
		File wav = wav(8000, 2, 8000 * 4);
		CheapSoundFile sound = CheapSoundFile.create(wav.getPath());
		assertEquals(4.0, sound.getSeconds(), 0.0001);

		File part = File.createTempFile("part", ".wav");
		sound.writeFile(part, 0.5, 2.0);
		assertEquals(1.5, CheapSoundFile.create(part.getPath()).getSeconds(), 0.0001);
		// The 1.5 s part holds 8000*3/2 = 12000 samples of 2 bytes after a 44-byte header, so the
		// LIST chunk must not be copied into it.
		assertEquals(44 + 8000 * 3 / 2 * 2, part.length());
	}

	@Test
	public void unsupportedExtensionGivesNoFile() throws IOException {
		assertNull(CheapSoundFile.create("tone.ogg"));
	}

	@Test(expected = IOException.class)
	public void fileWithoutFramesCannotBeRead() throws IOException {
		File junk = File.createTempFile("junk", ".mp3");
		Files.write(junk.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		CheapSoundFile.create(junk.getPath());
	}

	/** A mono 16-bit WAV file, with a LIST chunk before its data as many encoders write. */
	private static File wav(int rate, int blockAlign, int samples) throws IOException {
		// The header takes 12 bytes for RIFF/WAVE, 24 for the fmt chunk, 12 for an empty LIST/INFO
		// chunk and 8 for the data chunk's head; the samples stay zero, so the sound is silent.
		ByteBuffer b = ByteBuffer.allocate(12 + 24 + 12 + 8 + samples * blockAlign)
				.order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts every byte after its own 8-byte head.
		b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
				.putInt(rate * blockAlign).putShort((short) blockAlign).putShort((short) 16);
		b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
		b.put("data".getBytes()).putInt(samples * blockAlign);
		File file = File.createTempFile("tone", ".wav");
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.array());
		out.close();
		return file;
	}
}
