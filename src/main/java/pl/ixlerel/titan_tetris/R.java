package pl.ixlerel.titan_tetris;

public final class R {

	private R() {}

	public static final class color {

		private color() {}

		public static int app_background = 0x7f020002;

	}

	public static final class drawable {

		private drawable() {}

		public static int ic_avatar_camera = 0x7f040000;
		public static int ic_avatar_gallery = 0x7f040001;

	}

	public static final class mipmap {

		private mipmap() {}

		public static int ic_launcher = 0x7f080000;
		public static int launch_image = 0x7f080001;

	}

	public static final class style {

		private style() {}

		public static int AppTheme = 0x7f0a0000;

	}

	public static final class xml {

		private xml() {}

		public static int avatar_file_paths = 0x7f0c0000;
		public static int update_file_paths = 0x7f0c0001;

	}

}
