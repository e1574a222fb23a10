package sse.ngts.val2legacy.configuration;

/**
 * The program's version, setting Version of the configuration file.
 */
public class Version {
  private static Version instance = new Version();

  public static Version instance() {
    return instance;
  }

  public String getVersionAttr() {
    return Configuration.getInstance().get("Version", "");
  }
}
