/*
 * Exposes localized UI and error strings as static fields filled from a message bundle when the
 * class is first loaded.
 */
package com.ibm.cf.panels.internal;

import org.eclipse.osgi.util.NLS;

public class Messages {

  private static final String BUNDLE_NAME = "com.ibm.cf.panels.internal.messages";

  static {
    // NLS assigns each public static String field the bundle value whose key matches the field
    // name, so renaming a field breaks its lookup.
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  public static String PanelName;
  public static String LicensePanelName;
  public static String LicensePanelHeading;
  public static String WASProfileNotSelected;
  public static String WASProfileList;
  public static String WAS_Server_UI_WASInstalledDir;
  public static String WAS_Server_UI_Browser;
  public static String WASPanelName;
  public static String Util_Error_SomethingWrongGetProfiles;
  public static String noLicenseSelected;
  public static String incorrectLicenseSelected;
  public static String WASPathNotSelected;
  public static String WASPathNotBrowsed;
  public static String WASPathNotCorrect;
  public static String TAGLocationUnavailable;

  private Messages() {
    // cannot be instantiated
  }
}
