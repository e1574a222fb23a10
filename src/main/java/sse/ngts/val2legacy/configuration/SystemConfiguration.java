package sse.ngts.val2legacy.configuration;

/**
 * System switches, read from the same configuration file.
 */
public class SystemConfiguration {
  private static SystemConfiguration instance = new SystemConfiguration();

  public static SystemConfiguration getInstance() {
    return instance;
  }

  /** setting HKEX.SysTransferBcan: the order tables carry the bcan column */
  public boolean isSysTransferBcan() {
    return Boolean.parseBoolean(Configuration.getInstance().get("HKEX.SysTransferBcan", "false"));
  }
}
