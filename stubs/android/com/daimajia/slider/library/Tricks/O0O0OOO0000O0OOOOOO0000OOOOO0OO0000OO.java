/*
 * Stand-in for the daimajia image slider's pager class (com.daimajia.slider.library.Tricks;
 * the library's served build does not match the obfuscated names the app uses). Only its
 * page-change listener interface is used; SliderLayout calls it.
 */
package com.daimajia.slider.library.Tricks;

public class O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO {

    /** Scroll state: the pager is at rest on a page. */
    public static final int SCROLL_STATE_IDLE = 0;
    /** Scroll state: the pager is moving to its new page. */
    public static final int SCROLL_STATE_SETTLING = 2;

    private O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO() {
    }

    /**
     * Page-change listener. On each change of the current page SliderLayout calls, in order:
     * OOO0O0OO00OOOOO00OOOOOOO0OOOO0OOOO000(new position) (page selected),
     * OO0O00000O0OOOOOO0OOO0O00OOO0O0OO0OO0(SCROLL_STATE_SETTLING) (scroll state),
     * onPageScrolled(new position, 0, 0), then
     * OO0O00000O0OOOOOO0OOO0O00OOO0O0OO0OO0(SCROLL_STATE_IDLE).
     */
    public interface OO0O0000OO0O0O00O0O0O0OO00OO000OO000O {

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /** The scroll state changed (SCROLL_STATE_IDLE or SCROLL_STATE_SETTLING). */
        void OO0O00000O0OOOOOO0OOO0O00OOO0O0OO0OO0(int state);

        /** The page at position became the current one. */
        void OOO0O0OO00OOOOO00OOOOOOO0OOOO0OOOO000(int position);
    }
}
