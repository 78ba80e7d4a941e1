package com.telledex.tvguopal;

  /**
   * Command-line entry point that only calls dump() on the LanderelPal singleton.
   */
  public class DumpLanderelPal {

    public static void main(String[] args) {
        LanderelPal.getInstance().dump();
    }
}
