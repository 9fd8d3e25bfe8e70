package com.jalnetia.shared;

public final class R {
	public static final class string {
		public static final  int hello=0x7f070000;
		public static final  int app_name=0x7f070001;
		public static final  int message_downloading=0x7f070002;
	}
	public static final class drawable {
		public static final  int lib_icon=0x7f0200f7;
	}
	public static final class layout {
		public static final  int main=0x7f03002c;
		public static final  int alert_activity=0x7f030017;
	}
	public static final class id {
		public static final  int AlertMessageTxt=0x7f080038;
		public static final  int AlertAcceptanceBtn=0x7f080039;
	}
}
