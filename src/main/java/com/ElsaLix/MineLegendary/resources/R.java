package com.ElsaLix.MineLegendary.resources;

public final class R {
private R() {

}

	public static final class string {

		// Id of the app title/name
		public static final int app_name = 2131361821;

		// Prevent instantiation
		private string() {
		}
	}

	public static final class xml {

		// Id of the file paths XML resource
		public static final int file_paths = 2131558400;

		// Prevent instantiation
		private xml() {
		}
	}


}
