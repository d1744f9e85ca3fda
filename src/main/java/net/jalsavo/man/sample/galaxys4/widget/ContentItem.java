/*
 * Entry of the table of contents. The half-open offset range [offset, maxOffset) marks where in
 * the book it applies, and chapter is null for entries built without one.
 */
package net.jalsavo.man.sample.galaxys4.widget;

public class ContentItem {

    public long offset = 0L;
    public long maxOffset = 0L;
    public String title;
    public String chapter;
    public boolean isExpanded = false;

    public ContentItem(String title,  long offset, long maxOffset) {
        this.title = title;
        this.chapter = null; // no chapter
        this.offset = offset;
        this.maxOffset = maxOffset;
    }

    /**
     * Same fields as the other constructor, but with a chapter label that the group view shows.
     */
    public ContentItem(String chapter, String title, long offset, long maxOffset) {
        this.chapter = chapter;
        this.title = title;
        this.offset = offset;
        this.maxOffset = maxOffset;
    }

}
