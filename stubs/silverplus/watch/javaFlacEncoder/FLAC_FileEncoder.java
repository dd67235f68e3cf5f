/*
 * Replacement, not the original: the stream-taking FLAC file encoder VoicemailService uses (a
 * modified copy of javaFlacEncoder that no registry serves). It reads the PCM WAV that
 * VoicemailService writes and hands the samples on to the served java-flac-encoder
 * (net.sourceforge.javaflacencoder), which writes the FLAC file.
 */
package silverplus.watch.javaFlacEncoder;

import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACFileOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FLAC_FileEncoder {

	public enum Status { FULL_ENCODE, GENERAL_ERROR, INTERNAL_ERROR, UNSUPPORTED_FILE, FILE_IO_ERROR,
		UNSUPPORTED_SAMPLE_SIZE, OUTPUT_FILE_ERROR, OK }

	private static final int BLOCK = 4096;

	/** Encodes a 16-bit PCM WAV stream into a FLAC file. */
	public Status encode(InputStream wav, File flac) {
		DataInputStream in = new DataInputStream(wav);
		int channels = 0, rate = 0, bits = 0;
		long dataLength;
		try {
			byte[] riff = new byte[12];
			in.readFully(riff);
			if (!new String(riff, 0, 4, "US-ASCII").equals("RIFF") || !new String(riff, 8, 4, "US-ASCII").equals("WAVE"))
				return Status.UNSUPPORTED_FILE;
			while (true) {
				byte[] id = new byte[4];
				in.readFully(id);
				long size = littleEndian(in, 4);
				String chunk = new String(id, "US-ASCII");
				if (chunk.equals("fmt ")) {
					int format = (int) littleEndian(in, 2);
					channels = (int) littleEndian(in, 2);
					rate = (int) littleEndian(in, 4);
					littleEndian(in, 6);
					bits = (int) littleEndian(in, 2);
					in.skipBytes((int) size - 16);
					if (format != 1) return Status.UNSUPPORTED_FILE;
				} else if (chunk.equals("data")) {
					dataLength = size;
					break;
				} else {
					in.skipBytes((int) size);
				}
			}
		} catch (IOException e) {
			return Status.UNSUPPORTED_FILE;
		}
		if (bits != 16 || channels < 1) return Status.UNSUPPORTED_SAMPLE_SIZE;

		FLACEncoder encoder = new FLACEncoder();
		if (!encoder.setStreamConfiguration(new StreamConfiguration(channels, StreamConfiguration.MIN_BLOCK_SIZE, BLOCK, rate, bits)))
			return Status.UNSUPPORTED_FILE;
		FLACFileOutputStream out;
		try {
			out = new FLACFileOutputStream(flac);
			encoder.setOutputStream(out);
			encoder.openFLACStream();
		} catch (IOException e) {
			return Status.OUTPUT_FILE_ERROR;
		}
		try {
			int[] samples = new int[BLOCK * channels];
			long remaining = dataLength / 2;
			while (remaining > 0) {
				int count = 0;
				try {
					while (count < samples.length && remaining > 0) {
						samples[count++] = (short) littleEndian(in, 2);
						remaining--;
					}
				} catch (EOFException e) {
					remaining = 0;
				}
				int frames = count / channels;
				encoder.addSamples(samples, frames);
				encoder.encodeSamples(frames, remaining <= 0);
			}
			out.close();
		} catch (IOException e) {
			return Status.FILE_IO_ERROR;
		}
		return Status.FULL_ENCODE;
	}

	private static long littleEndian(DataInputStream in, int bytes) throws IOException {
		long value = 0;
		for (int i = 0; i < bytes; i++) value |= (long) in.readUnsignedByte() << (8 * i);
		return value;
	}
}
