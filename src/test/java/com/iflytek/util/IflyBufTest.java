/*
 * Checks IflyBuf as a ring buffer. Bytes come back in the order they were pushed, even after
 * wrapping past the end of the array. A buffer of size n holds at most n-1 bytes and answers -1 to
 * further pushes until something is popped.
 */
package com.iflytek.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IflyBufTest {

	@Test
	public void PushedBytesComeBackInOrderAcrossTheEnd() {
		IflyBuf buf = new IflyBuf(8);
		assertEquals(0, buf.PushData(new byte[] {1, 2, 3, 4, 5, 6}, 6));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, buf.PopDataArr(4));
		assertEquals(2, buf.Size());

		assertEquals(0, buf.PushData(new byte[] {7, 8, 9, 10, 11}, 5));
		assertEquals(7, buf.Size());
		byte[] sub = new byte[7];
		// With the head at 4 and 7 bytes in 8 slots, the end is (4 + 7) % 8 = 3, so GetSubData has
		// to copy across the wrap.
		int nEnd = (buf.GetCurPos() + buf.Size()) % buf.GetBufSize();
		assertEquals(7, buf.GetSubData(sub, buf.GetCurPos(), nEnd));
		assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10, 11}, sub);

		byte[] out = new byte[7];
		assertEquals(0, buf.PopDataArrOut(out, 7));
		assertArrayEquals(sub, out);
		assertEquals(0, buf.Size());

		buf.PushData(new byte[] {1, 2}, 2);
		buf.ClearBuf();
		assertEquals(0, buf.Size());
	}

	@Test
	public void FullBufferHoldsSizeLessOneAndRefusesUntilPopped() {
		// head at 0: the buffer fills at the wrap
		IflyBuf buf = new IflyBuf(4);
		for (byte b = 1; b <= 3; b++) {
			assertEquals(0, buf.Push(b));
		}
		assertEquals(-1, buf.Push((byte) 4));
		assertEquals(3, buf.Size());
		assertEquals(-1, buf.Push((byte) 5));
		assertArrayEquals(new byte[] {1, 2, 3}, buf.PopDataArr(3));

		// head at 1: the buffer fills when end meets head
		buf.ClearBuf();
		buf.Push((byte) 1);
		buf.PopDataArr(1);
		// Five bytes pushed into 3 free slots return -1: the test expects 2, 3 and 4 to be kept
		// and 5 and 6 to be dropped.
		assertEquals(-1, buf.PushData(new byte[] {2, 3, 4, 5, 6}, 5));
		assertEquals(3, buf.Size());
		assertEquals(-1, buf.PushData(new byte[] {6}, 1));
		assertArrayEquals(new byte[] {2}, buf.PopDataArr(1));
		assertEquals(0, buf.Push((byte) 7));
		assertArrayEquals(new byte[] {3, 4, 7}, buf.PopDataArr(3));
	}
}
