package com.iflytek.util;

// 录音数据回调，由使用本库的应用实现
public interface IflyRecorderListener {

	// nSize: AudioRecord.read的返回值，出错时为负数
	public void OnReceiveBytes(byte[] pData, int nSize);
}
