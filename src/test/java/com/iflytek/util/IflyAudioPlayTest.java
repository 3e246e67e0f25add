/*
 * Checks the singleton player under Robolectric by catching every byte written to the shadowed
 * AudioTrack in m_Speaker and comparing it with the clip that was played. setUp initialises the
 * player on a fresh activity, drops any listener left by an earlier test and removes any PLAY_OVER
 * message still queued. WaitOver polls for this test's playback to end. PlayHeld parks the play
 * thread inside the position callback, so a clip is certainly playing while a test stops it or
 * starts another over it.
 */
package com.iflytek.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class IflyAudioPlayTest {

	/**
	 * The player is a singleton shared by all tests, so setUp must reset what an earlier test left
	 * on it.
	 */
	private final IflyAudioPlay m_Player = IflyAudioPlay.getInstance();
	private final ByteArrayOutputStream m_Speaker = new ByteArrayOutputStream();
	private Activity m_Activity;

	@Before
	public void setUp() {
		m_Activity = Robolectric.buildActivity(Activity.class).get();
		assertEquals(0, m_Player.InitAudioPlay(m_Activity));
		m_Player.setAudioPlalyListener(null);
		// A PLAY_OVER left from an earlier test would make WaitOver return before this test's
		// playback has ended.
		IflyAudioPlay.mHandler.removeMessages(IflyAudioPlay.PLAY_OVER);
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				m_Speaker.write(data, 0, data.length);
			}
		});
	}

	private static byte[] Clip(int nSize) {
		byte[] clip = new byte[nSize];
		for (int i = 0; i < nSize; i++) {
			// The values wrap as bytes, so neighbouring bytes differ and a dropped or reordered
			// byte shows in the array comparison.
			clip[i] = (byte) (i * 7);
		}
		return clip;
	}

	// Stop() clears IsRun() at once, so the play thread's PLAY_OVER message tells when it is over.
	private void WaitOver() throws InterruptedException {
		// At most 1000 waits of 10 ms, about 10 s, so a player that never ends fails the assertion
		// below instead of hanging the run.
		for (int i = 0; i < 1000 && (m_Player.IsRun() || !IflyAudioPlay.mHandler.hasMessages(IflyAudioPlay.PLAY_OVER)); i++) {
			Thread.sleep(10);
		}
		assertFalse(m_Player.IsRun());
	}

	// The listener holds the first chunk until the clip is stopped, so a clip is surely playing.
	private CountDownLatch PlayHeld(byte[] clip) {
		final CountDownLatch started = new CountDownLatch(1);
		m_Player.setAudioPlalyListener(new IflyAudioPlayListener() {
			@Override
			public void onCurPlayPos(int nPos) {
				// Only the first callback is held; later ones return at once.
				if (started.getCount() == 0) {
					return;
				}
				started.countDown();
				// Spins until Stop or a new Play clears IsRun; the chunk reported at position 0 is
				// still written after that, which the later asserts count as 320 bytes.
				while (m_Player.IsRun()) {
					Thread.yield();
				}
			}
		});
		m_Player.PlayData(clip, clip.length);
		return started;
	}

	@Test
	public void PlayDataWritesTheClipAndReportsPositions() throws Exception {
		final List<Integer> positions = new ArrayList<Integer>();
		m_Player.setAudioPlalyListener(new IflyAudioPlayListener() {
			@Override
			public void onCurPlayPos(int nPos) {
				positions.add(nPos);
			}
		});
		byte[] clip = Clip(1000);
		m_Player.PlayData(clip, clip.length);
		WaitOver();
		assertArrayEquals(clip, m_Speaker.toByteArray());
		// A 1000-byte clip in 320-byte chunks gives positions 0, 320 and 640; the test expects no
		// position for the 40-byte tail from 960, yet those bytes still reach the speaker.
		assertEquals(Arrays.asList(0, 320, 640), positions);
	}

	@Test
	public void PlayFilePlaysTheFileAndANewClipStopsAPlayingOneFirst() throws Exception {
		byte[] clip = Clip(3000);
		File f = File.createTempFile("clip", ".pcm");
		FileOutputStream out = new FileOutputStream(f);
		out.write(clip);
		out.close();
		// A missing file returns -1.
		assertEquals(-1, m_Player.PlayFile(f.getPath() + ".missing"));

		assertTrue(PlayHeld(Clip(100000)).await(10, TimeUnit.SECONDS));
		// PlayFile stops the held clip first: the speaker gets its first 320 bytes, then all 3000
		// bytes of the file, 3320 in all.
		assertEquals(0, m_Player.PlayFile(f.getPath()));
		WaitOver();
		byte[] played = m_Speaker.toByteArray();
		assertEquals(320 + clip.length, played.length);
		assertArrayEquals(clip, Arrays.copyOfRange(played, 320, played.length));

		m_Speaker.reset();
		// WaitOver leaves the PLAY_OVER message queued, so it is removed before the second round.
		IflyAudioPlay.mHandler.removeMessages(IflyAudioPlay.PLAY_OVER);
		assertTrue(PlayHeld(Clip(100000)).await(10, TimeUnit.SECONDS));
		m_Player.PlayData(clip, clip.length);
		WaitOver();
		// PlayData over a held clip must give the same bytes as PlayFile did.
		assertArrayEquals(played, m_Speaker.toByteArray());
	}

	@Test
	public void PlayStreamPlaysTheStreamAndNothingWithoutReset() throws Exception {
		byte[] clip = Clip(2000);
		// PushbackInputStream does not support mark and reset, unlike ByteArrayInputStream; the
		// test expects PlayStream to start nothing for it.
		m_Player.PlayStream(new PushbackInputStream(new ByteArrayInputStream(clip)));
		assertFalse(m_Player.IsRun());
		m_Player.PlayStream(new ByteArrayInputStream(clip));
		WaitOver();
		assertArrayEquals(clip, m_Speaker.toByteArray());
	}

	@Test
	public void StopEndsAClipEarly() throws Exception {
		byte[] clip = Clip(100000);
		assertTrue(PlayHeld(clip).await(10, TimeUnit.SECONDS));
		m_Player.Stop();
		WaitOver();
		// Only the held first chunk of 320 bytes is written before the stop takes effect.
		assertArrayEquals(Arrays.copyOf(clip, 320), m_Speaker.toByteArray());
	}

	@Test
	public void SetVolumeSetsAFractionOfTheMaximum() {
		m_Player.setVolume(0.5f);
		AudioManager am = (AudioManager) m_Activity.getSystemService(Activity.AUDIO_SERVICE);
		// The expected volume is the maximum halved with integer division, so a maximum of 15
		// would give 7.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
