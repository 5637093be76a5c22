/*
 * Reads the profile identifier and gets or sets named profile values.
 */
package fi.selbenix.blueconicanalytics;

public interface BlueConicAccess {
    public String getProfileId();

    public String getProfileValue(String property);
    public void setProfileValue(String property, String value);
}
