/*
 * Wraps a list of agencies and answers as a single Agency. Ids, agency ids, short names, initials
 * and names join every member's value. Time zone, logo, coordinates and the unit legend come from
 * the first member. Radio feeds are merged, radio availability needs any one member, and CPR-only
 * needs all of them. With a null or empty list, the ids fall back to "-2", text values to "", and
 * coordinates to 0. The list-taking constructor stores the caller's list itself, so later changes
 * to that list show through. Getters that are not overridden read this object's own unset fields.
 */
package mobi.zallenex.models.agency;

import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.utils.Util;

@SuppressWarnings("unused")
public class RoamingAgency extends Agency {

    /**
     * May be null when the second constructor is given null; hasAgency guards each use.
     */
    List<Agency> agencyList;

    public RoamingAgency() {
        agencyList = new ArrayList<>();
    }

    public RoamingAgency(List<Agency> agencyList) {
        this.agencyList = agencyList;
    }

    public boolean hasAgency() {
        return !Util.isNullOrEmpty(agencyList);
    }

    /**
     * True only for two or more members; a single member takes the plain first-agency paths below.
     */
    public boolean hasMultipleAgencies() {
        return hasAgency() && agencyList.size() > 1;
    }

    public List<Agency> getAgencyList() {
        return agencyList;
    }

    @Override
    public String getTimezone() {
        if (hasAgency()) {
            Agency agency = agencyList.get(0);
            return agency.getTimezone();
        }
        return "";
    }

    @Override
    public String getId() {
        if (hasMultipleAgencies()) {
            StringBuilder builder = new StringBuilder();
            for (Agency a : agencyList) {
                builder.append(a.getId()).append(",");
            }
            // Ids are joined by a bare comma and the last one is dropped, e.g. members "12" and
            // "34" build "12,34," and return "12,34".
            return builder.substring(0, builder.length() - 1);
        }
        if (hasAgency()) {
            Agency agency = agencyList.get(0);
            return agency.getId();
        }
        // Same value OnDutyFeedAgency assigns as its id.
        return "-2";
    }

    @Override
    public String getAgencyId() {
        if (hasMultipleAgencies()) {
            StringBuilder builder = new StringBuilder();
            for (Agency agency : agencyList) {
                builder.append(agency.getAgencyId()).append(",");
            }
            return builder.substring(0, builder.length() - 1);
        }
        if (hasAgency()) {
            Agency agency = agencyList.get(0);
            return agency.getAgencyId();
        }
        return "-2";
    }

    @Override
    public String getShortName() {
        if (hasMultipleAgencies()) {
            StringBuilder builder = new StringBuilder();
            for (Agency agency : agencyList) {
                builder.append(agency.getShortName()).append(", ");
            }
            // The separator here is ", ", so two characters are trimmed: "A, B, " becomes "A, B".
            return builder.substring(0, builder.length() - 2);
        }
        if (hasAgency()) {
            Agency agency = agencyList.get(0);
            return agency.getShortName();
        }
        return "";
    }

    @Override
    public String getInitial() {
        if (hasMultipleAgencies()) {
            StringBuilder builder = new StringBuilder();
            for (Agency a : agencyList) {
                builder.append(a.getInitial()).append(", ");
            }
            return builder.substring(0, builder.length() - 2);
        }
        if (hasAgency()) {
            Agency agency = agencyList.get(0);
            return agency.getInitial();
        }
        return "";
    }

    @Override
    public String getAgencyName() {
        if (hasMultipleAgencies()) {
            StringBuilder builder = new StringBuilder();
            for (Agency a : agencyList) {
                builder.append(a.getAgencyName()).append(", ");
            }
            return builder.substring(0, builder.length() - 2);
        }
        if (hasAgency()) {
            Agency agency = agencyList.get(0);
            return agency.getAgencyName();
        }
        return "";
    }

    @Override
    public String getAgencyLogo() {
        if (hasAgency()) {
            Agency agency = agencyList.get(0);
            return agency.getAgencyLogo();
        }
        return "";
    }

    @Override
    public boolean canPlayRadio() {
        // With several members, one member with radio is enough.
        if (hasMultipleAgencies()) {
            for (Agency a : agencyList) {
                if (a.canPlayRadio()) {
                    return true;
                }
            }
        } else if (hasAgency()) {
            Agency a = agencyList.get(0);
            return a.canPlayRadio();
        }
        return false;
    }

    @Override
    public List<RadioFeed> getRadioFeeds() {
        // Several members give a fresh merged list, one member gives that member's own list
        // (possibly null), and none gives an empty list.
        List<RadioFeed> feedsList = new ArrayList<>();
        if (hasMultipleAgencies()) {
            for (Agency agency : agencyList) {
                // agencies without live radio have no feed list
                if (agency.getRadioFeeds() != null) {
                    feedsList.addAll(agency.getRadioFeeds());
                }
            }
            return feedsList;
        }
        return hasAgency() ? agencyList.get(0).getRadioFeeds() : feedsList;
    }

    @Override
    public boolean isCprOnly() {
        // CPR-only only when every wrapped agency is.
        if (!hasAgency()) {
            return false;
        }
        for (Agency a : agencyList) {
            if (!a.isCprOnly()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public double getLatitude() {
        // Only the first agency's point is used, even when several are wrapped.
        return hasAgency() ? agencyList.get(0).getLatitude() : 0;
    }

    @Override
    public double getLongitude() {
        return hasAgency() ? agencyList.get(0).getLongitude() : 0;
    }

    @Override
    public boolean hasUnitLegend() {
        // Only the first agency's legend counts, as for its logo.
        return hasAgency() && agencyList.get(0).hasUnitLegend();
    }

    /**
     * Returns the first wrapped agency itself, not a copy, or null when the list is empty.
     */
    public static Agency clone(RoamingAgency o) {
        if (o.hasAgency()) {
            return o.getAgencyList().get(0);
        }
        return null;
    }
}
