/*
 * Checks the recorder singleton against a shadowed microphone that is fed from a 20000-byte array.
 * An input setup with an output channel mask is refused, and a valid setup succeeds only the first
 * time. Every byte read reaches the listener in order until the source runs dry, and stopping
 * clears isRun at once.
 */
package com.iflytek.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class IflyRecorderTest {

	// The only test that sets up the singleton, so no other test's order matters.
	@Test
	public void RecordsTheMicrophoneBytesUntilStopped() throws Exception {
		byte[] pcm = new byte[20000];
		for (int i = 0; i < pcm.length; i++) {
			// The values repeat every 256 bytes, so a dropped or reordered block shows in the
			// final comparison.
			pcm[i] = (byte) i;
		}
		final ByteArrayInputStream mic = new ByteArrayInputStream(pcm);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// read returns -1 once the array is used up; it is clamped to 0, which reaches the
				// listener as nSize 0, the test's end signal.
				return Math.max(mic.read(audioData, offsetInBytes, sizeInBytes), 0);
			}
		});

		IflyRecorder recorder = IflyRecorder.getInstance();
		// CHANNEL_OUT_5POINT1 is an output mask, so the test expects AudioRecord.ERROR_BAD_VALUE,
		// and the failed setup does not block the next one.
		assertEquals(AudioRecord.ERROR_BAD_VALUE, recorder.initRecoder(16000, AudioFormat.CHANNEL_OUT_5POINT1,
				AudioFormat.ENCODING_PCM_16BIT, MediaRecorder.AudioSource.MIC));
		assertEquals(0, recorder.initRecoder(16000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, MediaRecorder.AudioSource.MIC));
		// A second setup of the already prepared singleton is expected to return -1.
		assertEquals(-1, recorder.initRecoder(16000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, MediaRecorder.AudioSource.MIC));

		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		final CountDownLatch usedUp = new CountDownLatch(1);
		recorder.startRecoder(new IflyRecorderListener() {
			@Override
			public void OnReceiveBytes(byte[] pData, int nSize) {
				if (nSize > 0) {
					got.write(pData, 0, nSize);
				} else {
					usedUp.countDown();
				}
			}
		});
		assertTrue(recorder.isRun());
		// The latch opens on the first non-positive read, by which time every byte must have been
		// delivered.
		assertTrue(usedUp.await(10, TimeUnit.SECONDS));
		recorder.stopRecorder();
		// stopRecorder is expected to clear isRun before it returns.
		assertFalse(recorder.isRun());
		assertArrayEquals(pcm, got.toByteArray());
	}
}
