/*
 * Fixed-size circular byte queue: Push and PushData append at end, the Pop methods consume from
 * head, and the full flag tells a full buffer from an empty one. It holds at most size minus one
 * bytes.
 */
package com.iflytek.util;

public class IflyBuf {
	
	private int m_bufSize = 2880000;
	
	private  byte[] data ; 

	private int head,end;

	private boolean full = false;
	
	public IflyBuf()
	{
	   data = new byte[m_bufSize];
	   end = 0;
	   head = 0;
	}
	 
	public IflyBuf(int nSize)
	{
	   m_bufSize = nSize;
		   
	   data = new byte[m_bufSize];
	   end = 0;
	   head = 0;
	}
	
	public void SetBufSize(int nSize)
	{
	   m_bufSize = nSize;
		   
	   data = new byte[m_bufSize];
	   end = 0;
	   head = 0;
	}
	
	public synchronized void  ClearBuf()
	{
		end = 0;
		head = 0;
		full = false;
	}

	public int Size(){

		// Adding m_bufSize keeps the result non-negative after wrap-around: size 10, head 7, end 2
		// gives (2 - 7 + 10) % 10 = 5.
		int size=(end-head+m_bufSize)%m_bufSize;
		return size;

	}

	/*
	 * 返回值： 0:推入数据成功  -1：推入数据失败
	 */
	public int Push(byte au){

		if(full)
		{return -1;
		}

		data[end++] = au;
		// Reaching head would make the buffer look empty, so end steps back and the push reports
		// failure.
		if(end == head) 
		{
			full = true; //满，缓冲区写入数据为bufSize-1
			end -= 1;
			return -1;
		}

		if( end >= m_bufSize)
		{
			end = 0;        
			if(end == head) 
			{
				full = true;
				end = m_bufSize-1;//满，缓冲区写入数据为bufSize-1
				return -1;
			}
		}
		return 0;

	}

    public int PushData(byte[] au, int size)
    {
    	int ret = 0;
    	for (int i = 0; i < size; i++)
    	{
    		ret = Push(au[i]);
    		if (ret == -1)
    		{
    			// Stops at the first failed byte; bytes before it stay queued.
    			return -1;
    		}
    	}
		return 0;
    }
	
	/*
	 * 取出nSize个字节，返回新数组
	 */
	public synchronized byte[] PopDataArr(int nSize){

		byte[] nOut = new byte[nSize];

		for(int i = 0; i < nSize; i++)
		{
			nOut[i] = data[head];
			head++;
			if(head >= m_bufSize)
			{
				head = 0;
			}
		}
		
		full = false; //未满状态

		return nOut;

	}
	
	
	/*
	 * 返回: 0:成功取出数据， -1：pOut为null
	 */
	public synchronized int PopDataArrOut(byte[] pOut, int nSize){

	   // 避免创建新数组
		if(pOut == null)
			return -1;

		for(int i = 0; i < nSize; i++)
		{
			pOut[i] = data[head];
			head++;
			if(head >= m_bufSize)
			{
				head = 0;
			}
		}
		
		full = false; //未满状态

		return 0;

	}

	public int GetSubData(byte[] pData, int nStart, int nEnd)
	{
		   int index = 0;
		   // Copies the circular span from nStart up to but excluding nEnd; equal indices copy
		   // nothing.
		   while (nStart != nEnd)
		   {
			   pData[index++] = data[nStart];      
			   nStart++;
			   nStart %= m_bufSize; 
		   }

		   return index;
	}
	
	public int GetCurPos()
	{
		return head;
	}
	
	public int GetBufSize()
	{
		return m_bufSize;
	}
	
	public byte[] GetInBuf()
	{
		return data;
	}
}
