package net.jalsavo.papyrus;

import java.util.LinkedList;

/**
 * Ring of page views with the current one in the middle; moving rotates the list instead of
 * rebuilding it. All access locks on this.
 */
public class PageViewBuffer<T>
{
	//----------------------------------------------------------
	// Instance Variables
	//----------------------------------------------------------
	private LinkedList<T>	listBuffer;
	private int				centerIndex;
	private int				bufferSize;
	private int				curPage;
	
	//----------------------------------------------------------
	// Constructors
	//----------------------------------------------------------
	public PageViewBuffer()
	{
		// 초기화
		this.listBuffer = new LinkedList<T>();
		
		clear();
	}

	//----------------------------------------------------------
	// Public Methods
	//----------------------------------------------------------
	public void clear()
	{
		synchronized (this) {
			listBuffer.clear();
			centerIndex	= -1;
			bufferSize	= 0;
			curPage		= 0;
		}
	}
	
	public int getCurPage()
	{
		synchronized (this) {
			return curPage;
		}
	}
	
	public void setCurPage(int newPage)
	{
		synchronized (this) {
			curPage = newPage;
		}
	}
	
	public void pushView(T view)
	{
		synchronized (this) {
			// 1. Buffer 에 Push 한다.
			listBuffer.add(view);
			
			// 2. 사이즈를 늘린다.
			bufferSize++;
			
			// 3. 중앙 위치를 구한다.
			centerIndex = (int)(bufferSize / 2.0);
		}
	}
	
	public void moveToNext()
	{
		synchronized (this) {
			// 1. Prev <= Cur <= Next
			// 2. First 를 Last 로 붙인다.
			if (bufferSize >= 1) {
				// The view that falls off the front is reused as the new last slot, so the caller
				// must refill it for the next page.
				listBuffer.addLast(listBuffer.removeFirst());

				// 현재 페이지 정보를 갱신
				curPage++;
			}
		}
	}
	
	public void moveToPrev()
	{
		synchronized (this) {
			// 1. Prev <= Cur <= Next
			// 2. Last 를 First 로 붙인다.
			if (bufferSize >= 1) {
				// The view that falls off the back is reused as the new first slot, so the caller
				// must refill it for the previous page.
				listBuffer.addFirst(listBuffer.removeLast());

				// 현재 페이지 정보를 갱신
				curPage--;
			}
		}
	}
	
	/**
	 * index is relative to the center: -1 is previous, 0 is current and 1 is next. Out of range
	 * gives null.
	 */
	public T getView(int index)
	{
		synchronized (this) {
			// 1. 내 인덱스
			index += centerIndex;
			if (index >= 0 && index < bufferSize) {
				return listBuffer.get(index);
			}
			return null;
		}
	}
	
	public T getViewByAbsIndex(int index)
	{
		synchronized (this) {
			if (index >= 0 && index < bufferSize) {
				return listBuffer.get(index);
			}
			return null;
		}
	}

}
