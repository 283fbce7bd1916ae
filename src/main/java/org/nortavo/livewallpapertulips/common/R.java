package org.nortavo.livewallpapertulips.common;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
		public static final int twitter = 0x7f070078;
		public static final int facebook = 0x7f07005e;
		public static final int googleplus = 0x7f07005f;
		public static final int icon = 0x7f070068;
	}
    public static final class id {
        private id() {}

		public static final int btnFullVersion = 0x7f080049;
		public static final int btnWebSite = 0x7f08004a;
		public static final int about_content = 0x7f080006;
    }

    public static final class layout {
        private layout() {}

		public static final int about = 0x7f0b001c;
		public static final int main = 0x7f0b0020;
    }

    public static final class string {
        private string() {}
        public static final int share_subject = 0x7f0d005a;
        public static final int app_name = 0x7f0d001d;
        public static final int select_wallpaper = 0x7f0d003b;
        public static final int about_value = 0x7f0d001c;
        public static final int full_version = 0x7f0d0027;
        public static final int about_title = 0x7f0d001b;
        public static final int setting_share_description = 0x7f0d0056;
        public static final int setting_share = 0x7f0d0055;
        public static final int site_url = 0x7f0d005c;
        public static final int share_text = 0x7f0d005b;
        public static final int web_site = 0x7f0d005e;
    }

}
