// Stand-in for the BlueConic SDK (not served by any registry): the client calls the analytics logger makes.
package com.blueconic;

import java.util.Collection;

public interface BlueConicClient {
    String getProfileId();

    Collection<String> getProfileValues(String property);

    void setProfileValue(String property, String value);
}
