package net.jalsavo.man.sample.galaxys4;

public final class R {
    public static final class attr {
        public static final int font=0x7f010000;
        public static final int fontSize=0x7f010001;
    }
    public static final class color {
        public static final int contents_chapter=0x7f040005;
        public static final int contents_chapter_1_focus_bg=0x7f040006;
        public static final int contents_chapter_1_selected_text=0x7f040007;
        public static final int contents_chapter_2_focus_bg=0x7f040008;
        public static final int contents_chapter_2_selected_text=0x7f040009;
        public static final int contents_subtitle=0x7f040004;
        public static final int contents_title=0x7f040003;
        public static final int contentxview_cell_line=0x7f040002;
        public static final int contentsview_cell_text_normal=0x7f040000;
        public static final int contentsview_cell_text_selected=0x7f040001;
        public static final int contents_chapter_1_item_subtitle_text=0x7f04000a;
        public static final int contents_chapter_1_item_title_text=0x7f04000b;
        public static final int contents_chapter_2_item_subtitle_text=0x7f04000c;
        public static final int contents_chapter_2_item_title_text=0x7f04000d;
        public static final int contentsview_cell_text_color_selector=0x7f04000e;
    }
    public static final class dimen {
        public static final int main_btn_y=0x7f050000;
        public static final int main_content_btn_x=0x7f050001;
        public static final int main_reading_btn_x=0x7f050002;
        public static final int main_btn_width=0x7f050003;
        public static final int main_btn_height=0x7f050004;
        public static final int contentsview_margin_top=0x7f050005;
        public static final int contentsview_width=0x7f050006;
        public static final int contentsview_height=0x7f050007;
        public static final int contentsview_tab_height=0x7f050008;
        public static final int contentsview_logo_margin_left=0x7f050009;
        public static final int contentsview_chapter=0x7f05000a;
        public static final int contentsview_title=0x7f05000b;
        public static final int contentsview_subtitle=0x7f05000c;
        public static final int contentsview_chapter_6=0x7f05000d;
        public static final int contentsview_title_6=0x7f05000e;
        public static final int contentsview_subtitle_6=0x7f05000f;
        public static final int contentsview_chapter_10=0x7f050010;
        public static final int contentsview_title_10=0x7f050011;
        public static final int contentsview_subtitle_10=0x7f050012;
        public static final int contentsview_tab_button_y=0x7f050013;
        public static final int contentsview_list_item_width=0x7f050014;
        public static final int bookcontents_tab_height=0x7f050015;
        public static final int bookcontents_chapter=0x7f050016;
        public static final int bookcontents_title=0x7f050017;
        public static final int bookcontents_subtitle=0x7f050018;
        public static final int book_page_contents_tab_height=0x7f050019;
        public static final int contentsview_title_item_height=0x7f05001a;
        public static final int contentsview_subtitle_item_height=0x7f05001b;
        public static final int object_play_btn_width=0x7f05001c;
        public static final int object_play_btn_height=0x7f05001d;
    }
    public static final class drawable {
        public static final int book_content_line_1=0x7f020000;
        public static final int book_content_line_2=0x7f020001;
        public static final int bookview_contents_bg=0x7f020002;
        public static final int contents_chapter_1_subtitle_selector=0x7f02000e;
        public static final int contents_chapter_1_title_selector=0x7f02000f;
        public static final int contents_chapter_2_subtitle_selector=0x7f020010;
        public static final int contents_chapter_2_title_selector=0x7f020011;
        public static final int bookview_toolbar_bg=0x7f020003;
        public static final int bookview_toolbar_content_btn=0x7f020004;
        public static final int bookview_toolbar_content_btn_down=0x7f020005;
        public static final int bookview_toolbar_content_btn_selector=0x7f020006;
        public static final int bookview_toolbar_home_btn=0x7f020007;
        public static final int bookview_toolbar_home_btn_down=0x7f020008;
        public static final int bookview_toolbar_home_btn_selector=0x7f020009;
        public static final int bookview_toolbar_scroll_bg=0x7f02000a;
        public static final int bookview_toolbar_scroll_thumb=0x7f02000b;
        public static final int btn_pause1=0x7f02000c;
        public static final int btn_play1=0x7f02000d;
        public static final int ic_launcher=0x7f020012;
        public static final int movie_thumb_play_btn=0x7f020013;
    }
    public static final class id {
        public static final int bookScroll=0x7f08000f;
        public static final int bookView=0x7f080001;
        public static final int chapterText=0x7f08000d;
        public static final int contentsButton=0x7f080010;
        public static final int homeButton=0x7f08000e;
        public static final int itemArrow=0x7f080011;
        public static final int itemLayout=0x7f08000b;
        public static final int layout=0x7f080007;
        public static final int line=0x7f08000a;
        public static final int mainLayout=0x7f080000;
        public static final int pageBackground=0x7f080004;
        public static final int playPauseButton=0x7f080009;
        public static final int tagImage=0x7f080006;
        public static final int titleImage=0x7f080005;
        public static final int titleText=0x7f08000c;
        public static final int toolbar=0x7f080003;
        public static final int toolbar_parent=0x7f080002;
        public static final int videoView=0x7f080008;
    }
    public static final class layout {
        public static final int activity_bookview=0x7f030000;
        public static final int activity_content_movieplayer=0x7f030001;
        public static final int activity_movieplayer=0x7f030002;
        public static final int bookcontents_subtitle_list_item=0x7f030003;
        public static final int bookcontents_title_list_item=0x7f030004;
        public static final int bookview_toolbar=0x7f030005;
        public static final int contentsview_part2_layout=0x7f030006;
        public static final int contentsview_subtitle_list_item=0x7f030007;
        public static final int contentsview_title_list_item=0x7f030008;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int menu_settings=0x7f060001;
        public static final int font_arial=0x7f060002;
        public static final int font_arialbd=0x7f060003;
        public static final int dialog_title_notice=0x7f060004;
        public static final int dialog_msg_quit=0x7f060005;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class styleable {
        public static final int[] TextFontAttr = {
            0x7f010000, 0x7f010001
        };
        public static final int TextFontAttr_font = 0;
        public static final int TextFontAttr_fontSize = 1;
    }
}
