/*
 * Holds the scanner module's resource ids as public static int constants, with one nested holder
 * class per resource type, and none of these classes can be instantiated. Within each holder the
 * ids run in ascending order. The last holder pairs an array of attribute ids with index constants
 * 0 through 9, so a value read in that array's order can be picked out by a named index rather
 * than a bare number.
 */
package com.google.zxing.client.android;

/**
 * Resource ids of the scanner module, grouped by resource type.
 */
public final class O0OO0OO00OO00O00000O00OO00000O00O0O00 {
    /**
     * Private so the outer holder is never instantiated; each nested holder repeats the same
     * private constructor, leaving only static members to use.
     */
    private O0OO0OO00OO00O00000O00OO00000O00O0O00() {
    }

    /**
     * Two consecutive ids, 2130771996 and 2130771997, named for the scan activity's bottom-in and
     * bottom-out transitions.
     */
    public static final class OO0OO00OO0OO0OOOOOO0OOO000O00OOO000O0 {
        public static final int mn_scan_activity_bottom_in = 2130771996;
        public static final int mn_scan_activity_bottom_out = 2130771997;

        private OO0OO00OO0OO0OOOOOO0OOO000O00OOO000O0() {
        }
    }

    /**
     * Ten consecutive attribute ids, 2130969133 through 2130969142, which are the decimal forms of
     * the ten entries of the int array in the last nested holder, in the same order.
     */
    public static final class OOOO0000O0O0000OOOOO00O000O00O0OO0O0O {
        public static final int mn_barColor = 2130969133;
        public static final int mn_barSpinCycleTime = 2130969134;
        public static final int mn_barWidth = 2130969135;
        public static final int mn_circleRadius = 2130969136;
        public static final int mn_fillRadius = 2130969137;
        public static final int mn_linearProgress = 2130969138;
        public static final int mn_progressIndeterminate = 2130969139;
        public static final int mn_rimColor = 2130969140;
        public static final int mn_rimWidth = 2130969141;
        public static final int mn_spinSpeed = 2130969142;

        private OOOO0000O0O0000OOOOO00O000O00O0OO0O0O() {
        }
    }

    public static final class O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO {
        public static final int mn_scan_viewfinder_laser = 2131099836;
        public static final int mn_scan_viewfinder_mask = 2131099837;

        private O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO() {
        }
    }

    /**
     * Ten consecutive ids for the scan screen's icons, dialog background, seekbar images and zoom
     * background.
     */
    public static final class O0OO0OO00OO00O00000O00OO00000O00O0O00_2 {
        public static final int mn_icon_scan_close = 2131230989;
        public static final int mn_icon_scan_flash_light_off = 2131230990;
        public static final int mn_icon_scan_flash_light_on = 2131230991;
        public static final int mn_scan_dialog_bg = 2131230992;
        public static final int mn_scan_icon_thumb = 2131230993;
        public static final int mn_scan_icon_zoom_in = 2131230994;
        public static final int mn_scan_icon_zoom_out = 2131230995;
        public static final int mn_scan_seekbar_thumb = 2131230996;
        public static final int mn_scan_seekbar_zoom = 2131230997;
        public static final int mn_scan_zoom_bg = 2131230998;

        private O0OO0OO00OO00O00000O00OO00000O00O0O00_2() {
        }
    }

    /**
     * Ids in this group are ascending but not consecutive, for example 2131296398 is followed by
     * 2131296407, so no id here can be inferred from its neighbours' values.
     */
    public static final class OOO0O00O0OO00OO00O0O00O0000OOO0O00O00 {
        public static final int btn_close = 2131296397;
        public static final int btn_dialog_bg = 2131296398;
        public static final int btn_photo = 2131296407;
        public static final int btn_scan_light = 2131296409;
        public static final int decode = 2131296496;
        public static final int decode_failed = 2131296497;
        public static final int decode_succeeded = 2131296498;
        public static final int ivScreenshot = 2131296682;
        public static final int iv_scan_light = 2131296683;
        public static final int iv_scan_zoom_in = 2131296684;
        public static final int iv_scan_zoom_in_vertical = 2131296685;
        public static final int iv_scan_zoom_out = 2131296686;
        public static final int iv_scan_zoom_out_vertical = 2131296687;
        public static final int ll_room_controller = 2131296796;
        public static final int ll_room_controller_vertical = 2131296797;
        public static final int preview_view = 2131296933;
        public static final int progress_wheel = 2131296941;
        public static final int quit = 2131296946;
        public static final int restart_preview = 2131296963;
        public static final int seek_bar_zoom = 2131297011;
        public static final int seek_bar_zoom_vertical = 2131297012;
        public static final int tv_scan_light = 2131297184;
        public static final int viewfinder_view = 2131297206;

        private OOO0O00O0OO00OO00O0O00O0000OOO0O00O00() {
        }

    }

    public static final class OOOO0O0O0000O0OOO000000O0O0O0OO0OO000 {
        public static final int mn_scan_capture = 2131492955;

        private OOOO0O0O0000O0OOO000000O0O0O0OO0OO000() {
        }
    }

    public static final class OO0OO0000O0O00O0OOOO00000O0O00OOO0O00 {
        public static final int mn_scan_beep = 2131755008;

        private OO0OO0000O0O00O0OOOO00000O0O00OOO0O00() {
        }
    }

    public static final class O00O0O00OO0OO00OOO0O0OOOOOO00O0O0O00O {
        public static final int mn_scan_hint_text = 2131820844;

        private O00O0O00OO0OO00OOO0O0OOOOOO00O0O0O00O() {
        }
    }

    public static final class OO0O0000OO0O0O00O0O0O0OO00OO000OO000O {
        public static final int MNScanAnimation = 2131886327;
        public static final int MNScanCaptureTheme = 2131886328;

        private OO0O0000OO0O0O00O0O0O0OO00OO000OO000O() {
        }
    }

    public static final class O0000OO00O00OO00O00000OO00O000OO0OO00 {
        /**
         * Indices into the array below: each ScanProgressWheel_mn_* constant is the position of
         * the matching mn_* attribute id, so 0 selects mn_barColor and 9 selects mn_spinSpeed.
         */
        public static final int ScanProgressWheel_mn_barColor = 0x00000000;
        public static final int ScanProgressWheel_mn_barSpinCycleTime = 0x00000001;
        public static final int ScanProgressWheel_mn_barWidth = 0x00000002;
        public static final int ScanProgressWheel_mn_circleRadius = 0x00000003;
        public static final int ScanProgressWheel_mn_fillRadius = 0x00000004;
        public static final int ScanProgressWheel_mn_linearProgress = 0x00000005;
        public static final int ScanProgressWheel_mn_progressIndeterminate = 0x00000006;
        public static final int ScanProgressWheel_mn_rimColor = 0x00000007;
        public static final int ScanProgressWheel_mn_rimWidth = 0x00000008;
        public static final int ScanProgressWheel_mn_spinSpeed = 0x00000009;
        /**
         * Attribute ids in the order the index constants above assume: entry 0, 0x7f04022d, equals
         * 2130969133 (mn_barColor), and entry 9, 0x7f040236, equals 2130969142 (mn_spinSpeed);
         * reordering or inserting an entry without shifting those indices would make a lookup by
         * ScanProgressWheel_mn_barColor read a different attribute.
         */
        public static final int[] O0O0OO00OOOOO00O00OOO00OO0OOOOO0OO000 = {
                0x7f04022d, 0x7f04022e, 0x7f04022f, 0x7f040230,
                0x7f040231, 0x7f040232, 0x7f040233, 0x7f040234,
                0x7f040235, 0x7f040236
        };

        private O0000OO00O00OO00O00000OO00O000OO0OO00() {
        }
    }
}
