package ru.fenlevex.nativeapp;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131099713;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131230836;

    public static int web_brand_logo = 2131230856;

    private drawable() {
    }
  }

  public static final class font {
    public static int manrope_regular = 2131296256;

    public static int manrope_semibold = 2131296257;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    private mipmap() {
    }
  }

  public static final class style {
    public static int Theme_FenleVex = 2131755275;

    public static int Widget_FenleVex_Button = 2131755360;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    private xml() {
    }
  }
}
