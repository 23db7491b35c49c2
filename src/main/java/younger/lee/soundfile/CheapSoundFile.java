package younger.lee.soundfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a sound file that the app can cut into its frames: the MPEG audio (Layer III) frames that
 * follow an optional ID3v2 tag, or the samples of a WAV file's data chunk. It knows the file's
 * length and writes the part between two times to a new file: whole frames for an MP3, a new header
 * and the samples for a WAV.
 */
public class CheapSoundFile
{
	// Layer III bit rates in kbit/s by the header's bit rate index; MPEG 2 and 2.5 share one table.
	private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	/**
	 * Index 0 is the free format and is skipped in readMp3, so it never divides a frame length.
	 */
	private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
	// MPEG 1 sample rates; MPEG 2 halves them and MPEG 2.5 quarters them.
	private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};

	private final byte[] mData;
	private final boolean mIsWav;
	private int mSampleRate;
	// MP3: each frame's offset, length in bytes and number of samples.
	private final List<int[]> mFrames = new ArrayList<int[]>();
	private long mSamples;
	// WAV: the whole fmt chunk, the bytes of one sample frame and where the samples start.
	private byte[] mFormatChunk;
	private int mBlockAlign;
	private int mDataOffset;

	public static String[] getSupportedExtensions()
	{
		return new String[] {"mp3", "wav"};
	}

	/**
	 * Reads the file, or returns null when its extension is not one of getSupportedExtensions().
	 * Throws IOException when the file can't be read or holds no frames.
	 */
	public static CheapSoundFile create(String fileName) throws IOException
	{
		// Takes the text after the last '.' and compares it in lower case, so "A.MP3" is read as
		// mp3.
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		if (!extension.equals("mp3") && !extension.equals("wav"))
			return null;
		InputStream in = new FileInputStream(fileName);
		try
		{
			// The whole file is held in memory; frames and samples are offsets into it.
			return new CheapSoundFile(in.readAllBytes(), extension.equals("wav"));
		}
		finally
		{
			in.close();
		}
	}

	private CheapSoundFile(byte[] data, boolean isWav) throws IOException
	{
		mData = data;
		mIsWav = isWav;
		if (isWav)
			readWav();
		else
			readMp3();
		// This rule keeps getSeconds from dividing by zero.
		if (mSamples <= 0 || mSampleRate <= 0)
			throw new IOException("No audio frames found");
	}

	private void readMp3()
	{
		int pos = 0;
		// An ID3v2 tag: "ID3", version, flags, then a size of four 7-bit bytes; flag 0x10 adds a footer.
		if (mData.length >= 10 && mData[0] == 'I' && mData[1] == 'D' && mData[2] == '3')
		{
			// Each size byte carries 7 bits. For example, size bytes 00 00 02 01 give 2·128+1 =
			// 257, so the frames start at 267.
			pos = 10 + ((mData[6] & 0x7f) << 21 | (mData[7] & 0x7f) << 14 | (mData[8] & 0x7f) << 7 | (mData[9] & 0x7f));
			if ((mData[5] & 0x10) != 0)
				pos += 10;
		}
		while (pos + 4 <= mData.length)
		{
			int header = readInt(pos, true);
			int version = (header >> 19) & 3;   // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
			int layer = (header >> 17) & 3;     // 1: Layer III
			int bitrateIndex = (header >> 12) & 15;
			int rateIndex = (header >> 10) & 3;
			// The first 11 bits must be set. Version 1, bit rate index 15 and rate index 3 are
			// reserved, and index 0 is the free format. On any of these the scan moves one byte on
			// to find the next sync.
			if ((header & 0xffe00000) != 0xffe00000 || version == 1 || layer != 1
					|| bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
			{
				pos++;
				continue;
			}
			// MPEG 2 halves the rate and MPEG 2.5 quarters it: 44100 becomes 22050 and 11025.
			int sampleRate = MPEG1_SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
			int samples = version == 3 ? 1152 : 576;
			int bitrate = (version == 3 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex] * 1000;
			// For MPEG 1, 1152/8 = 144, so 144·128000/44100 = 417 bytes, plus 1 when the padding
			// bit is set. MPEG 2 and 2.5 use 72. The product stays within an int: 144·320000 =
			// 46,080,000.
			int length = samples / 8 * bitrate / sampleRate + ((header >> 9) & 1);
			// A truncated last frame ends the scan.
			if (pos + length > mData.length)
				break;
			// An encoder's Xing or Info frame at the start describes the file and holds no sound.
			String start = new String(mData, pos + 4, Math.min(length - 4, 40), StandardCharsets.ISO_8859_1);
			// Only the first frame is checked for Xing or Info. The length check above keeps this
			// peek inside mData.
			if (!mFrames.isEmpty() || !(start.contains("Xing") || start.contains("Info")))
			{
				mFrames.add(new int[] {pos, length, samples});
				mSamples += samples;
				// The rate of the last frame read wins.
				mSampleRate = sampleRate;
			}
			pos += length;
		}
	}

	private void readWav()
	{
		// The RIFF header is "RIFF", a size, then "WAVE"; the chunks follow at 12.
		if (mData.length < 12 || !chunkId(0).equals("RIFF") || !chunkId(8).equals("WAVE"))
			return;
		int pos = 12;
		while (pos + 8 <= mData.length)
		{
			String id = chunkId(pos);
			int size = readInt(pos + 4, false);
			// A size past 2^31 reads as negative and ends the scan.
			if (size < 0)
				return;
			if (id.equals("fmt ") && size >= 16 && pos + 8 + size <= mData.length)
			{
				mFormatChunk = new byte[8 + size];
				System.arraycopy(mData, pos, mFormatChunk, 0, mFormatChunk.length);
				// The sample rate sits 12 bytes into the chunk and the block align sits 20 bytes
				// in, since both offsets count the 8-byte chunk header.
				mSampleRate = readInt(pos + 12, false);
				mBlockAlign = (mData[pos + 20] & 0xff) | (mData[pos + 21] & 0xff) << 8;
			}
			else if (id.equals("data") && mFormatChunk != null && mBlockAlign > 0)
			{
				mDataOffset = pos + 8;
				// A data chunk longer than the file is cut to the bytes present.
				mSamples = Math.min(size, mData.length - mDataOffset) / mBlockAlign;
				return;
			}
			// Chunks are padded to an even length.
			pos += 8 + size + (size & 1);
		}
	}

	/** The length of the sound in seconds. */
	public double getSeconds()
	{
		return (double) mSamples / mSampleRate;
	}

	/** Writes the part between startSeconds and endSeconds to outFile. */
	public void writeFile(File outFile, double startSeconds, double endSeconds) throws IOException
	{
		OutputStream out = new FileOutputStream(outFile);
		try
		{
			if (mIsWav)
			{
				// Both ends are clamped to [0, mSamples], and last to no less than first, so a
				// reversed range writes no samples.
				long first = Math.max(0, Math.min(mSamples, Math.round(startSeconds * mSampleRate)));
				long last = Math.max(first, Math.min(mSamples, Math.round(endSeconds * mSampleRate)));
				int length = (int) (last - first) * mBlockAlign;
				out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
				// The size counts "WAVE", the fmt chunk with its header, the data header and the
				// samples. For example, 4 + 24 + 8 + 4000 = 4036.
				out.write(littleEndian(4 + mFormatChunk.length + 8 + length));
				out.write("WAVE".getBytes(StandardCharsets.US_ASCII));
				out.write(mFormatChunk);
				out.write("data".getBytes(StandardCharsets.US_ASCII));
				out.write(littleEndian(length));
				out.write(mData, mDataOffset + (int) first * mBlockAlign, length);
			}
			else
			{
				// Every frame that starts inside the part is written whole.
				long startSample = Math.round(startSeconds * mSampleRate);
				long endSample = Math.round(endSeconds * mSampleRate);
				long sample = 0;
				for (int[] frame : mFrames)
				{
					if (sample >= startSample && sample < endSample)
						out.write(mData, frame[0], frame[1]);
					sample += frame[2];
				}
			}
		}
		finally
		{
			out.close();
		}
	}

	private String chunkId(int pos)
	{
		return new String(mData, pos, 4, StandardCharsets.US_ASCII);
	}

	/**
	 * MP3 headers are read big-endian and RIFF sizes little-endian.
	 */
	private int readInt(int pos, boolean bigEndian)
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
			value |= (mData[pos + i] & 0xff) << (bigEndian ? 24 - 8 * i : 8 * i);
		return value;
	}

	private static byte[] littleEndian(int value)
	{
		return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
	}
}
