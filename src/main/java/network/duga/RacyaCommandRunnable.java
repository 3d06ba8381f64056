/*
 * Packs one int argument and a mode selector into a Runnable so one class can defer any of five
 * RacyaBle calls; run dispatches modes 0 to 3 to static methods, and any other mode goes to
 * potokSoketa on RacyaBle.INSTANCE.
 */
package network.duga;

public final class RacyaCommandRunnable implements Runnable {

  public final int mode;
  public final int value;

  /**
   * Arguments arrive as (value, mode), so new RacyaCommandRunnable(5, 2) calls useMtu(5).
   */
  public RacyaCommandRunnable(int value, int mode) {
    this.mode = mode;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        RacyaBle.endScan(value);
        break;
      }
      case 1: {
        RacyaBle.scheduleReconnect(value);
        break;
      }
      case 2: {
        RacyaBle.useMtu(value);
        break;
      }
      case 3: {
       RacyaBle.writeNextChunk(value);
       break;
      }
      default: {
        RacyaBle.INSTANCE.potokSoketa(value);
      }
    }
  }

}
