package network.duga;

public final class R {

  public static final class color {
  }

  public static final class mipmap {
  }

  public static final class style {
  }

  public static final class xml {
  }
}
