/*
 * Wraps the agency search results and edits the list in place. addAgency appends an agency-typed
 * entry built from an Agency, removeAgency drops the first entry with the same id, and sort orders
 * entries by title. The constructor keeps the caller's list, so these edits also show in that
 * list, and the list must be modifiable.
 */
package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.zallenex.models.agency.Agency;

/**
 * <p/>
 * Container Class for agency search results
 */
public class SearchAgencyList {

    @SerializedName("searchagencies")
    public List<AgencySearchResult> searchAgencies;

    public SearchAgencyList(List<AgencySearchResult> searchAgencies) {
        this.searchAgencies = searchAgencies;
    }

    public List<AgencySearchResult> getSearchAgencies() {
        return searchAgencies;
    }

    public boolean contains(String id) {
        for(AgencySearchResult agency : searchAgencies) {
            if(agency.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type is stored as AGENCY.toString(), which is "AGENCY", and getType maps it back. No
     * duplicate check is made, so two calls for one id add two entries unless contains is checked
     * first.
     */
    public void addAgency(Agency agency) {
        searchAgencies.add(new AgencySearchResult(AgencySearchResult.Type.AGENCY.toString(),
                agency.getShortName(),
                Agency.getServedCitiesAsString(agency),
                agency.getId()));
    }

    /**
     * Stops after the first match, because continuing the for-each after remove would throw
     * ConcurrentModificationException.
     */
    public void removeAgency(Agency agency) {
        for(AgencySearchResult comp : searchAgencies) {
            if(comp.getId().equals(agency.getId())) {
                searchAgencies.remove(comp);
                break;
            }
        }
    }

    /**
     * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; titles that compare
     * equal keep their order.
     */
    public void sort() {
        Collections.sort(searchAgencies, new Comparator<AgencySearchResult>() {
            @Override
            public int compare(AgencySearchResult s1, AgencySearchResult s2) {
                return s1.getTitle().compareTo(s2.getTitle());
            }
        });
    }

    public int size() {
        return searchAgencies.size();
    }
}
