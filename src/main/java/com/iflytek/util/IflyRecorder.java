/*
 * Wraps one shared AudioRecord: initRecoder creates it once with a minimum-size buffer,
 * startRecoder starts capture and a reader thread, and that thread hands each filled buffer to the
 * listener until stopRecorder clears m_bRun.
 */
package com.iflytek.util;

import android.media.AudioRecord;

// 对AudioRecord类的简单封装
public class IflyRecorder implements Runnable  {
	
	private static IflyRecorder m_Inst = null;
	
	private boolean m_bRun;
	private IflyRecorderListener m_Listener;
	private byte[] m_Buf;
	private int m_Inbytes;
	
	private AudioRecord m_recorder = null;
	
	public static IflyRecorder getInstance()
	{
		if (null == m_Inst)
		{
			m_Inst = new IflyRecorder();
			m_Inst.m_bRun = false;
		}
		
		return m_Inst;
	}
	
	/*
	 * 注意需要权限  <uses-permission android:name="android.permission.RECORD_AUDIO" />
	 */
	
	/**
	* audioSource   音频采集来源
    * sampleRateInHz  采样率
    * channelConfig   声道配置
    * audioFormat   量化位数
    * 缓冲区大小取AudioRecord的最小缓冲区大小
	 * @return 0：成功， AudioRecord.ERROR_BAD_VALUE：参数错误， -1：已初始化
	 */
	public int initRecoder(int sampleRateInHz, int channelConfig, int audioFormat, int audioSource)
	{
		int bufferSizeInBytes = 0;
		//取得最小缓冲区大小
		bufferSizeInBytes = AudioRecord.getMinBufferSize(
				sampleRateInHz, 
				channelConfig, 
				audioFormat);
		m_Inbytes =  bufferSizeInBytes;
	
		if(AudioRecord.ERROR_BAD_VALUE == bufferSizeInBytes)
		{
			return AudioRecord.ERROR_BAD_VALUE;
		}
			
		// Only one recorder is ever created; later calls return -1.
		if (null != m_recorder)
		{
			return -1;
		}
		
		m_Buf = new byte[bufferSizeInBytes];
		
		m_recorder = new AudioRecord(
				audioSource, 
				sampleRateInHz, 
				channelConfig, 
				audioFormat, 
				bufferSizeInBytes);
		
		return 0;
	}
	
	public void startRecoder(IflyRecorderListener listener)
	{
		m_Listener = listener;
		// A repeated start only replaces the listener; no second thread is started.
		if (m_bRun)
		{
			return;
		}
		m_bRun = true;
		m_recorder.startRecording();
		new Thread(this).start();
	}
	
	public boolean isRun()
	{
		return m_bRun;
	}
	
	// 该接口只能停止录音，并没有释放资源
	public void stopRecorder()
	{
		m_recorder.stop();
		m_bRun = false;
	}
	
    @Override
    public void run()
    {
    	int realsize = 0;
	    while (m_bRun)
	    {
	    	// The same m_Buf is reused on each pass, so the listener must consume or copy the
	    	// bytes before returning.
	    	realsize = m_recorder.read(m_Buf, 0, m_Inbytes);

	    	// 必须保证实际读取到的字节数
	    	m_Listener.OnReceiveBytes(m_Buf, realsize);
	    	
	    }
    }
	
}
