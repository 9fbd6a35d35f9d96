/*
 * Holds a mutable record of one entry's name, path, default flag and profile type, each set and
 * read through plain accessors; the nested ProfileType turns a profile name string into one of
 * three types.
 */
package com.ibm.cf.panels;

public class WSInfo {

  private String Name = null;
  private String Path = null;
  private boolean IsDefault = false;
  private ProfileType Type = ProfileType.OTHER;

  public void setName(String name) {
    this.Name = name;
  }

  public String getName() {
    return this.Name;
  }

  public void setPath(String path) {
    this.Path = path;
  }

  public String getPath() {
    return this.Path;
  }

  public void setDefault(boolean isDefault) {
    this.IsDefault = isDefault;
  }

  public boolean isDefault() {
    return this.IsDefault;
  }

  public void setType(ProfileType type) {
    this.Type = type;
  }

  public ProfileType getType() {
    return this.Type;
  }

  enum ProfileType {
    DEPLOYMENTMANAGER, BASE, OTHER;

    public static ProfileType getProfileType(String profileName) {
      // Matching is exact and case-sensitive, so "base" yields OTHER; a null name throws
      // NullPointerException because equals is called on it.
      if (profileName.equals("BASE")) {
        return BASE;
      }
      else if (profileName.equals("DEPLOYMENTMANAGER")) {
        return DEPLOYMENTMANAGER;
      }
      else {
        return OTHER;
      }
    }
  }
}
