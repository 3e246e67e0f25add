/*
 * Runs every job of the library once and prints one line per step. The shadowed microphone reads
 * the input file, the recorded bytes collect in an IflyBuf, and they are played back with
 * PlayData. The file is then played with PlayFile, and once more as a stream that the position
 * callback stops past halfway. Each playback ends in WaitOver before the next one starts, so the
 * speaker byte count can be split by step, and at the end all speaker bytes are written to the out
 * file.
 */
package com.iflytek.util;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Runs each job of the library once, playing the app's part under Robolectric: the microphone
 * gives the bytes of the PCM file in, and every byte that reaches the speaker goes to out.
 * mvn -B -q test -Dtest=IflyExample -Din=<16 kHz mono 16-bit PCM file> -Dout=<file to write>
 */
@RunWith(RobolectricTestRunner.class)
public class IflyExample {

	private final ByteArrayOutputStream m_Speaker = new ByteArrayOutputStream();
	/**
	 * Number of position callbacks and the last position seen during PlayData.
	 */
	private int m_Positions = 0;
	private int m_LastPos = -1;

	// Stop() clears IsRun() at once, so the play thread's PLAY_OVER message tells when it is over.
	private int WaitOver() throws InterruptedException {
		// Unbounded wait: a playback that never ends hangs the run here.
		while (IflyAudioPlay.getInstance().IsRun() || !IflyAudioPlay.mHandler.hasMessages(IflyAudioPlay.PLAY_OVER)) {
			Thread.sleep(10);
		}
		// The message is removed so the next WaitOver waits for the next playback.
		IflyAudioPlay.mHandler.removeMessages(IflyAudioPlay.PLAY_OVER);
		// Returns the total bytes so far; callers subtract the count taken before their step.
		return m_Speaker.size();
	}

	@Test
	public void Run() throws Exception {
		String in = System.getProperty("in");
		final byte[] pcm = Files.readAllBytes(Paths.get(in));
		final ByteArrayInputStream mic = new ByteArrayInputStream(pcm);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// At the end of the file, read gives -1; it is clamped to 0, and the listener
				// below treats a read of 0 as the end.
				return Math.max(mic.read(audioData, offsetInBytes, sizeInBytes), 0);
			}
		});
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				m_Speaker.write(data, 0, data.length);
			}
		});
		Activity activity = Robolectric.buildActivity(Activity.class).get();

		final IflyAudioPlay player = IflyAudioPlay.getInstance();
		int ret = player.InitAudioPlay(activity);
		player.setVolume(0.8f);
		AudioManager am = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		System.out.println("1. InitAudioPlay " + ret + ", setVolume(0.8f): music volume "
				+ am.getStreamVolume(AudioManager.STREAM_MUSIC) + " of " + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		final IflyBuf buf = new IflyBuf();
		final IflyRecorder recorder = IflyRecorder.getInstance();
		ret = recorder.initRecoder(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, MediaRecorder.AudioSource.MIC);
		recorder.startRecoder(new IflyRecorderListener() {
			@Override
			public void OnReceiveBytes(byte[] pData, int nSize) {
				if (nSize > 0) {
					buf.PushData(pData, nSize);
				} else {
					// The first empty or failed read stops recording, which ends the polling loop
					// below.
					recorder.stopRecorder();
				}
			}
		});
		while (recorder.isRun()) {
			Thread.sleep(10);
		}
		System.out.println("2. initRecoder " + ret + ", recorded " + buf.Size() + " bytes");

		player.setAudioPlalyListener(new IflyAudioPlayListener() {
			@Override
			public void onCurPlayPos(int nPos) {
				m_Positions++;
				m_LastPos = nPos;
			}
		});
		int nSize = buf.Size();
		// PopDataArr takes every recorded byte, leaving buf empty.
		player.PlayData(buf.PopDataArr(nSize), nSize);
		System.out.println("3. PlayData: " + WaitOver() + " bytes to the speaker, " + m_Positions
				+ " positions, the last " + m_LastPos);

		int nBefore = m_Speaker.size();
		ret = player.PlayFile(in);
		System.out.println("4. PlayFile " + ret + ": " + (WaitOver() - nBefore) + " bytes to the speaker");
		// Stops playback once a reported position passes half the file, e.g. past 16000 for a
		// 32000-byte file; Stop runs on the play thread inside the callback.
		player.setAudioPlalyListener(new IflyAudioPlayListener() {
			@Override
			public void onCurPlayPos(int nPos) {
				if (nPos > pcm.length / 2) {
					player.Stop();
				}
			}
		});
		nBefore = m_Speaker.size();
		player.PlayStream(new ByteArrayInputStream(pcm));
		System.out.println("   PlayStream, stopped past half: " + (WaitOver() - nBefore) + " bytes to the speaker");

		// A missing file gives -1, as the unit test expects.
		System.out.println("5. PlayFile of a missing file: " + player.PlayFile(in + ".missing"));

		// The out path comes from the -Dout property; all speaker bytes from every step go into
		// it.
		FileOutputStream out = new FileOutputStream(System.getProperty("out"));
		m_Speaker.writeTo(out);
		out.close();
	}
}
