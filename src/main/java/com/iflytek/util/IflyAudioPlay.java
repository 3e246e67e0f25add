/*
 * Plays 16-bit mono PCM at 16 kHz through one streaming AudioTrack kept in static fields, so all
 * callers share the same track, clip and run flag. InitAudioPlay must run first to create the
 * track and store the Activity that setVolume uses. Each Play method stops any current playback,
 * loads a whole clip into AudioData and starts a thread on run(). That thread feeds the track in
 * fixed chunks until the clip ends or bRun is cleared, then posts PLAY_OVER and notifies threads
 * waiting on the instance.
 */
package com.iflytek.util;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class IflyAudioPlay implements Runnable {

	private static final String TAG = "IflyAudioPlay";
	
	public static String DIR_PCMFILE = null;

	private static AudioTrack m_AudioTrack = null;
	private static int mStreamType = AudioManager.STREAM_MUSIC;
	private static int mSampleRate = 16000;
	private static int mBuffSize = 8000;
	/**
	 * 320 bytes is 160 16-bit samples, which at 16000 samples per second is 10 ms of audio per
	 * write.
	 */
	private static int m_OneSampleBytes = 320; // 采样一次的pcm字节数
	private static byte[] AudioData = null;
	private static int bufferSize = 0; // byte length of AudioData
	private static boolean bRun = false;
	private static IflyAudioPlay m_Inst = null;

	public static IflyAudioPlay getInstance() {
		if (null == m_Inst) {
			m_Inst = new IflyAudioPlay();
		}

		return m_Inst;
	}

	private Activity m_homeActivity;
	private Thread m_playThread;

	private IflyAudioPlayListener m_Listener = null;

	public void setAudioPlalyListener(IflyAudioPlayListener listener) {
		m_Listener = listener;
	}

	public static final int PLAY_OVER = 1245958;
	public static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_OVER:
				break;
			}
		}
	};

	public void Stop() {
		bRun = false;
	}

	/**
	 * 初始化AudioTrack
	 * 
	 * @param act
	 *            应用主Activity
	 * @return 0： 成功， -1 创建AudioTrack对象失败
	 */
	public int InitAudioPlay(Activity act) {

		m_homeActivity = act;

		int minBufSize = AudioTrack.getMinBufferSize(mSampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		Log.i(TAG,"InitAudioPlay::getMinBufferSize: " + minBufSize);
		// Four times the platform minimum, so a minimum of 1280 bytes gives a 5120-byte stream
		// buffer.
		mBuffSize = minBufSize * 4;
	/*
	mStreamType   输入的流类型
	sampleRateInHz   采样速率，要与录音采样速率匹配
	channelConfig   MONO单声或STEREO立体声
	audioFormat   PCM_16BIT或PCM_8BIT，表示16位或8位深
	bufferSizeInBytes   播放缓冲区大小
	mode   音频流，STREAM_MODE表示下次将持续有数据
	*/
	m_AudioTrack = new AudioTrack(mStreamType,  // 输入的流类型 AudioManager.STREAM_MUSIC
			mSampleRate, 
			AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT, 
			mBuffSize,
			AudioTrack.MODE_STREAM);

	// Only a track in STATE_INITIALIZED is usable; any other state yields -1.
	if (m_AudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
		m_AudioTrack.setStereoVolume(1.0f, 1.0f);
		
		Log.d(TAG,"  AudioTrack create ok ");
		return 0;

	} else {
		Log.d(TAG,"  AudioTrack create error ");
		return -1;
	}

  }


	public void setVolume(float v) {
		// v is a fraction of the stream maximum and is truncated: with a maximum of 15, v = 0.5
		// sets index 7.
		AudioManager audioManager = (AudioManager) m_homeActivity
				.getSystemService(Activity.AUDIO_SERVICE);
		int maxV = audioManager.getStreamMaxVolume(mStreamType);
		audioManager.setStreamVolume(mStreamType, (int) (maxV * v),
				AudioManager.FLAG_PLAY_SOUND);
	}

	// 正在播放时先停止，并等待播放线程结束，再换掉AudioData
	private void StopAndWait() {
		if (m_playThread != null) {
			Stop();
			try {
				m_playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * AudioTrack play pcm byte array
	 */
	public void PlayData(byte[] pData, int nSize) {
		StopAndWait();
		bRun = true;
		bufferSize = nSize;
		AudioData = pData;
		m_playThread = new Thread(this);
		m_playThread.start();
		
		Log.d(TAG," ----------> PlayData ok");
	}

	public void PlayStream(InputStream in) {
		StopAndWait();
		bRun = true;

		try {
			// reset() returns to the stream's mark so the same stream can be replayed; a stream
			// that cannot reset throws into the catch, which clears bRun.
			in.reset();
			bufferSize = in.available();
			AudioData = new byte[bufferSize];
			in.read(AudioData);
			m_playThread = new Thread(this);
			m_playThread.start();
			
			Log.d(TAG," ----------> PlayStream ok");
		} catch (Exception e) {
			bRun = false;
			e.printStackTrace();
			Log.d(TAG," ----------> PlayStream  Exception :" + e.toString());
		}

	}

	public synchronized int PlayFile(String Path) {

		File f = new File(Path);
		// 正在播放时先停止，并等待播放线程结束
		if (IsRun()) {
			Stop();
			try {
				// Woken by the notify() at the end of run(), which uses this same monitor;
				// PlayFile is synchronized so that it may call wait().
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// read pcm file
		if (!f.exists()) { // 判断文件是否存在
			// A missing file returns -1 before any state changes; other failures are only logged
			// and still return 0.
			return -1;
		}

		try (FileInputStream in = new FileInputStream(f)) {
			bufferSize = in.available();
			AudioData = new byte[bufferSize];
			in.read(AudioData);

			m_playThread = new Thread(this);
			bRun = true;
			m_playThread.start();
			
			Log.d(TAG," ----------> PlayFile  start thread ok!");
			
		} catch (Exception e) {
			Log.d(TAG," ----------> PlayFile  start thread error!");
		}

		return 0;

	}

	public boolean IsRun() {
		return bRun;
	}
	@Override
	public void run() {
		if (m_AudioTrack != null
				&& m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			
			Log.d(TAG," ----------> Play Thread is running");
			return; // 防止重复启动
			
		}

		Log.d(TAG," ----------> Play Thread start");
		m_AudioTrack.play();

		int i = 0;
		// Writes whole 320-byte chunks while more than one chunk remains, reporting each start
		// offset to the listener; 1000 bytes gives chunks at 0, 320 and 640, leaving i at 960.
		while (i < bufferSize - m_OneSampleBytes) {
			if (m_Listener != null) {
				m_Listener.onCurPlayPos(i);
			}
			
			m_AudioTrack.write(AudioData, i, m_OneSampleBytes);
			if (bRun == false) {
				// Stop takes effect after the current chunk: moving i past the end leaves the
				// loop.
				i = bufferSize;
			}
			i += m_OneSampleBytes;
		}
		// Writes the remaining tail, 40 bytes in the 1000-byte example, before the track is
		// stopped.
		m_AudioTrack.write(AudioData, i, bufferSize - i);
		m_AudioTrack.stop();
		bRun = false;
		
        // 播放结束通知
        Message msg =mHandler.obtainMessage(PLAY_OVER);
		// PLAY_OVER is queued to the handler's thread, where handleMessage takes no further action
		// on it.
		mHandler.sendMessageDelayed(msg,0);
		
		Log.d(TAG," ----------> Play Thread over");
		synchronized (this) {
			notify();
		}
		
	}

}
