/*
 * Keeps one book for the whole process and builds a two-level table of contents from its sections.
 * getBook creates and loads the book on its first call only, but rebuilds the group and child
 * lists on every call. The two list getters return whatever the latest getBook built, so they
 * return null until getBook has run once.
 */
package net.jalsavo.man.sample.galaxys4;

import android.app.Application;

import java.util.ArrayList;

import net.jalsavo.man.sample.galaxys4.book.ManObjectViewFactory;
import net.jalsavo.man.sample.galaxys4.widget.ContentItem;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.sbml.Section;

public class SharedInfo extends Application {
	private static PapyrusBook sBook;
	
	private static ArrayList<ContentItem> sArrGroupItems;
	private static ArrayList<ArrayList<ContentItem>> sArrChildItems;
	
	static {
		// Runs when the class is first initialized, so the native library is present before any
		// book is created.
		System.loadLibrary("sbml");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public static PapyrusBook getBook() {
		if(sBook == null ) {
			sBook = new PapyrusBook("GalaxyS4Sample", true, new ManObjectViewFactory());
			// 서지 정보 로딩
			sBook.load();
		}
		
		// 콘텐츠 아이템 생성
		setContentsItem();
		return sBook;
	}
	
	private static void setContentsItem() {
		// TOC 정보 가져오기
		int tocCnt = sBook.getTocSectionCount();
		Section[] sections = new Section[tocCnt];
		
		for(int i=0 ; i < tocCnt ; i++) {
			sections[i] = sBook.getTocSectionAt(i);
		}
		
		int gIdx = -1;
		sArrGroupItems = new ArrayList<ContentItem>();
		sArrChildItems = new ArrayList<ArrayList<ContentItem>>();
		
		for(int i=0 ; i < tocCnt; i++) {
			Section section = sections[i];
			String[] titles = section.getProperty("toc").split("_");
			long offset = section.getOffset();
			// Each entry spans from its own offset to the next section's offset; the last entry
			// ends at the book's volume.
			long nextOffset = (i + 1 >= tocCnt) ? sBook.getVolume() : sections[i+1].getOffset();
			
			// A toc value such as "Intro_Basics" starts a new group titled "Intro" and "Basics"; a
			// value with no underscore becomes a child of the most recently started group.
			if(titles.length > 1) {
				sArrGroupItems.add(new ContentItem(titles[0], titles[1], offset, nextOffset));
				sArrChildItems.add(new ArrayList<ContentItem>());
				gIdx++;
			} else {
				sArrChildItems.get(gIdx).add(new ContentItem(titles[0], offset, nextOffset));
			}
		}
	}
	
	
	public static ArrayList<ContentItem> getContentGroupItems() {
		return sArrGroupItems;
	}
	
	public static ArrayList<ArrayList<ContentItem>> getContentChildItems() {
		return sArrChildItems;
	}
}
