package com.evmelio.pdks.webapp;

public final class R {
	private R() {}

	public static final class drawable {
		public static int ster_icon = 0x7f040021;

		private drawable() {}
	}

	public static final class string {
		public static int gcm_defaultSenderId = 0x7f090013;
		public static int google_api_key = 0x7f090014;
		public static int google_app_id = 0x7f090015;
		public static int google_storage_bucket = 0x7f090016;
		public static int project_id = 0x7f090017;

		private string() {}
	}
}
