package com.lanbevo.app;

public final class R {
	private R() {}
	public static final class drawable {
		private drawable() {}
		public static int ic_launcher = 2130771968;
		public static int ic_notify = 2130771969;
	}
	public static final class style {
		private style() {}
		public static int AppTheme = 2130837504;
	}
}
