/*
 * An Agency whose agencyId may be absent, checked through hasAgency.
 */
package mobi.zallenex.models;

import mobi.zallenex.utils.Util;

public class RoamingAgency extends Agency {

    public boolean hasAgency(){
        return !Util.isNullOrEmpty(agencyId);
    }

}
