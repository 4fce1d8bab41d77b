package app.alnera.test;

public final class R {
  private R() {}

  public static final class drawable { private drawable() {}

    public static int alnera = 0x7F010000;
  }
}
