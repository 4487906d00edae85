package com.brarerio.claudereader;

public final class R {

    private R() {}

    public static final class anim {
        public static int drawer_in = 0x7f010000;
        public static int drawer_out = 0x7f010001;
        public static int menu_in = 0x7f010002;
        public static int menu_out = 0x7f010003;
        public static int sheet_in = 0x7f010004;
        public static int sheet_out = 0x7f010005;
        public static int side_in = 0x7f010006;
        public static int side_out = 0x7f010007;

        private anim() {}
    }

    public static final class color {
        public static int accent = 0x7f030000;
        public static int accent_ripple = 0x7f030001;
        public static int accent_wash = 0x7f030002;
        public static int accent_wash_edge = 0x7f030003;
        public static int bar = 0x7f030006;
        public static int bar_icon = 0x7f030007;
        public static int button = 0x7f030008;
        public static int button_edge = 0x7f030009;
        public static int button_icon = 0x7f03000a;
        public static int field = 0x7f030018;
        public static int field_edge = 0x7f030019;
        public static int fill_button = 0x7f03001a;
        public static int fill_text = 0x7f03001b;
        public static int icon_background = 0x7f03001c;
        public static int ink = 0x7f03001d;
        public static int line = 0x7f03001e;
        public static int logo = 0x7f03001f;
        public static int logo_text = 0x7f030020;
        public static int muted = 0x7f030021;
        public static int on_bar = 0x7f030024;
        public static int page = 0x7f030025;
        public static int panel = 0x7f030026;
        public static int reply_hint = 0x7f030027;
        public static int reply_icon = 0x7f030028;
        public static int reply_text = 0x7f030029;
        public static int session_text = 0x7f03002a;
        public static int stripe = 0x7f03002b;
        public static int surface = 0x7f03002c;
        public static int switch_on = 0x7f03002d;
        public static int talk = 0x7f03002e;
        public static int talk_icon = 0x7f03002f;
        public static int title_text = 0x7f030030;

        private color() {}
    }

    public static final class dimen {
        public static int stripe = 0x7f040016;

        private dimen() {}
    }

    public static final class drawable {
        public static int btn_filled = 0x7f050000;
        public static int btn_outline = 0x7f050001;
        public static int btn_round = 0x7f050002;
        public static int card_missed = 0x7f050003;
        public static int field_pill = 0x7f050017;
        public static int ic_add = 0x7f05001a;
        public static int ic_all = 0x7f05001b;
        public static int ic_archive = 0x7f05001c;
        public static int ic_away = 0x7f05001d;
        public static int ic_back = 0x7f05001e;
        public static int ic_bars_1 = 0x7f05001f;
        public static int ic_bars_2 = 0x7f050020;
        public static int ic_bars_3 = 0x7f050021;
        public static int ic_bars_moving = 0x7f050022;
        public static int ic_bars_paused = 0x7f050023;
        public static int ic_block = 0x7f050024;
        public static int ic_camera = 0x7f05002b;
        public static int ic_cancel = 0x7f05002c;
        public static int ic_chat = 0x7f05002d;
        public static int ic_check_circle = 0x7f05002e;
        public static int ic_checklist = 0x7f05002f;
        public static int ic_chevron_down = 0x7f050030;
        public static int ic_chevron_right = 0x7f050031;
        public static int ic_chevron_up = 0x7f050032;
        public static int ic_circle = 0x7f050033;
        public static int ic_clock = 0x7f050034;
        public static int ic_close = 0x7f050035;
        public static int ic_compare = 0x7f050036;
        public static int ic_copy = 0x7f050037;
        public static int ic_critique = 0x7f050038;
        public static int ic_delete = 0x7f050039;
        public static int ic_desktop = 0x7f05003a;
        public static int ic_edit = 0x7f05003b;
        public static int ic_edit_note = 0x7f05003c;
        public static int ic_expand = 0x7f05003d;
        public static int ic_expand_new = 0x7f05003e;
        public static int ic_fast_forward = 0x7f05003f;
        public static int ic_file = 0x7f050040;
        public static int ic_folder = 0x7f050041;
        public static int ic_gauge = 0x7f050042;
        public static int ic_help = 0x7f050043;
        public static int ic_image = 0x7f050044;
        public static int ic_launcher_foreground = 0x7f050045;
        public static int ic_mic = 0x7f050046;
        public static int ic_minimize = 0x7f050047;
        public static int ic_more = 0x7f050048;
        public static int ic_more_horiz = 0x7f050049;
        public static int ic_muted = 0x7f05004a;
        public static int ic_newest = 0x7f05004b;
        public static int ic_open = 0x7f05004c;
        public static int ic_pause = 0x7f05004d;
        public static int ic_people = 0x7f05004e;
        public static int ic_phone_small = 0x7f05004f;
        public static int ic_pin = 0x7f050050;
        public static int ic_play = 0x7f050051;
        public static int ic_power = 0x7f050052;
        public static int ic_quote = 0x7f050053;
        public static int ic_repeat = 0x7f050054;
        public static int ic_reply = 0x7f050055;
        public static int ic_retry = 0x7f050056;
        public static int ic_robot = 0x7f050057;
        public static int ic_search = 0x7f050058;
        public static int ic_send = 0x7f050059;
        public static int ic_settings = 0x7f05005a;
        public static int ic_share = 0x7f05005b;
        public static int ic_shield = 0x7f05005c;
        public static int ic_skip = 0x7f05005d;
        public static int ic_speaker = 0x7f05005e;
        public static int ic_stop = 0x7f05005f;
        public static int ic_sun = 0x7f050060;
        public static int ic_swap = 0x7f050061;
        public static int ic_sweep = 0x7f050062;
        public static int ic_terminal = 0x7f050063;
        public static int ic_thumb_up = 0x7f050064;
        public static int ic_thumb_up_outline = 0x7f050065;
        public static int ic_tune = 0x7f050066;
        public static int ic_volume = 0x7f050067;
        public static int side_btn = 0x7f050075;
        public static int side_logo = 0x7f050076;

        private drawable() {}
    }

    public static final class id {
        public static int attach = 0x7f060029;
        public static int attachRow = 0x7f06002a;
        public static int attachScroll = 0x7f06002b;
        public static int autoStart = 0x7f06002d;
        public static int battery = 0x7f06002e;
        public static int bubble = 0x7f060030;
        public static int catchUp = 0x7f060031;
        public static int chat = 0x7f060032;
        public static int chatEmpty = 0x7f060033;
        public static int crewSelect = 0x7f060035;
        public static int darkMode = 0x7f060037;
        public static int ding = 0x7f060039;
        public static int dingSound = 0x7f06003a;
        public static int dingSoundName = 0x7f06003b;
        public static int dingSoundTry = 0x7f06003c;
        public static int finishedAlert = 0x7f06003e;
        public static int handsFree = 0x7f060040;
        public static int key = 0x7f060047;
        public static int last3 = 0x7f060048;
        public static int mic = 0x7f06004c;
        public static int missedBox = 0x7f06004d;
        public static int missedText = 0x7f06004e;
        public static int mute = 0x7f06004f;
        public static int overlay = 0x7f060055;
        public static int pause = 0x7f060056;
        public static int pcPermissions = 0x7f060057;
        public static int pcReadNow = 0x7f060058;
        public static int pcTalkNow = 0x7f060059;
        public static int pictureRoom = 0x7f06005a;
        public static int pictureRoomNote = 0x7f06005b;
        public static int preview = 0x7f06005c;
        public static int refresh = 0x7f06005d;
        public static int replyKey = 0x7f06005e;
        public static int replyText = 0x7f06005f;
        public static int retention = 0x7f060060;
        public static int save = 0x7f060063;
        public static int sayWho = 0x7f060064;
        public static int send = 0x7f060065;
        public static int session = 0x7f060066;
        public static int sideMinimize = 0x7f060067;
        public static int sideMore = 0x7f060068;
        public static int sideViews = 0x7f060069;
        public static int skip = 0x7f06006a;
        public static int skipMissed = 0x7f06006b;
        public static int solDingSound = 0x7f06006c;
        public static int solDingSoundName = 0x7f06006d;
        public static int solDingSoundTry = 0x7f06006e;
        public static int solPreview = 0x7f06006f;
        public static int solVoice = 0x7f060070;
        public static int speed = 0x7f060071;
        public static int speedLabel = 0x7f060072;
        public static int status = 0x7f060074;
        public static int url = 0x7f060086;
        public static int vibrate = 0x7f060087;
        public static int voice = 0x7f06008a;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f080000;
        public static int activity_settings = 0x7f080001;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        public static int relay_default_url = 0x7f0b001c;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        public static int BarButton = 0x7f0c0001;
        public static int BarButton_Side = 0x7f0c0002;
        public static int DrawerAnim = 0x7f0c0003;
        public static int MenuAnim = 0x7f0c0004;
        public static int PillButton = 0x7f0c0005;
        public static int PillButton_Filled = 0x7f0c0006;
        public static int PillButton_Outline = 0x7f0c0007;
        public static int SheetAnim = 0x7f0c0008;
        public static int SideDrawerAnim = 0x7f0c0009;
        public static int ThemeBase = 0x7f0c000f;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0e0000;

        private xml() {}
    }
}
