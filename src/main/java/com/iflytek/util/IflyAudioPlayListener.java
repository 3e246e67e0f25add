package com.iflytek.util;

// 播放位置回调，由使用本库的应用实现
public interface IflyAudioPlayListener {

	// nPos: 即将写入AudioTrack的数据在整段pcm中的字节位置
	public void onCurPlayPos(int nPos);
}
