package io.github.brinelio.morseskimmer4android;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int allow_microphone = 0x7f040002;
    public static int app_name = 0x7f040003;
    public static int app_settings = 0x7f040004;
    public static int browser_unavailable = 0x7f040006;
    public static int capture_error = 0x7f040007;
    public static int clear_decoded_text = 0x7f040008;
    public static int clear_text = 0x7f040009;
    public static int close = 0x7f04000a;
    public static int copyright_attribution = 0x7f04000b;
    public static int decoder_error = 0x7f04000c;
    public static int frequency = 0x7f04000e;
    public static int frequency_none = 0x7f04000f;
    public static int input_unavailable = 0x7f040010;
    public static int back = 0x7f040005;
    public static int about = 0x7f040000;
    public static int about_details = 0x7f040001;
    public static int follow_device = 0x7f04000d;
    public static int landscape = 0x7f040011;
    public static int license = 0x7f040012;
    public static int license_heading = 0x7f040013;
    public static int license_unavailable = 0x7f040014;
    public static int permission_blocked = 0x7f040015;
    public static int permission_needed = 0x7f040016;
    public static int plot_both = 0x7f040017;
    public static int plot_display = 0x7f040018;
    public static int plot_spectrum = 0x7f040019;
    public static int plot_waterfall = 0x7f04001a;
    public static int portrait = 0x7f04001b;
    public static int retry = 0x7f04001c;
    public static int scan_hint = 0x7f04001d;
    public static int screen_orientation = 0x7f04001e;
    public static int settings = 0x7f04001f;
    public static int snr = 0x7f040020;
    public static int source_code = 0x7f040021;
    public static int speed = 0x7f040022;
    public static int waiting_hint = 0x7f040023;
    public static int website = 0x7f040024;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher = 0x7f010000;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 0x7f050000;
  }

  public static final class font {
    private font() {
    }

    public static int jetbrains_mono_regular = 0x7f020000;
  }

  public static final class id {
    private id() {
    }

    public static int settings_content = 0x7f030000;
  }
}
