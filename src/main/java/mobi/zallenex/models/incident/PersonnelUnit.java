/*
 * Models a person assigned to an incident, filled from JSON through Gson annotations, and turns
 * lists of these people into display output. A person's display prefix and color come from
 * DispatchStatus, keyed by the person's status string. getFormattedPersonnelUnits builds one
 * colored line per person and marks the current user with a localized template.
 * getGroupedPersonnel buckets people by label and orders the buckets by status sort order.
 */
package mobi.zallenex.models.incident;

import android.content.Context;
import android.text.style.ForegroundColorSpan;

import com.google.gson.annotations.SerializedName;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mobi.zallenex.R;
import mobi.zallenex.ui.utils.FormattedText;

public class PersonnelUnit implements Comparable<PersonnelUnit> {

    @SerializedName("PersonnelID")
    String id;
    @SerializedName("PersonnelName")
    String name;
    @SerializedName("Label")
    String label;
    @SerializedName("PulsePointDispatchStatus")
    String dispatchStatus;
    @SerializedName("StatusSortOrder")
    int sortOrder;
    @SerializedName("isUser")
    int isUser;

    public PersonnelUnit(String id, String name, String label, String status, int sortOrder, int isUser) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.dispatchStatus = status;
        this.sortOrder = sortOrder;
        this.isUser = isUser;
    }

    public int getSortOrder() {return sortOrder;}

    private String getId() {return id;}

    public String getName() {return name;}

    public String getLabel() {
        return label;
    }

    public String getStatus() {
        return dispatchStatus;
    }

    public boolean isUser(){
        return this.isUser == 1;
    }

    /**
     * Changes only the label and the status. The id, name, sort order and user flag stay as they
     * were, so after an update getGroupedPersonnel still ranks this person by the old sortOrder.
     */
    public void update(String label, String status) {
        this.label = label;
        this.dispatchStatus = status;
    }

    @Override
    public int compareTo(PersonnelUnit u) {
        if (getId() != null && u.getId() != null) {
            return u.getId().compareTo(getId());
        }
        return 0;
    }

    public String getDisplayName() { return DispatchStatus.getPrefix(getStatus()) + getName(); }

    public String getDisplayInitials() { return DispatchStatus.getPrefix(getStatus()) + getId(); }

    public ForegroundColorSpan getDisplayColor() { return new ForegroundColorSpan(DispatchStatus.getColor(getStatus())); }

    public boolean isUnavailable() { return getStatus().equals("UA"); }

    public static CharSequence getFormattedPersonnelUnits(List<PersonnelUnit> list, Context context) {
        FormattedText formattedText = new FormattedText();
        if(list != null){
            int counter = 0;
            for(PersonnelUnit unit : list) {
                // The newline separator goes before every entry except the first, and it takes
                // that entry's color.
                if (counter > 0) {
                    formattedText.append("\n", unit.getDisplayColor());
                }
                if (unit.isUser()) {
                    // The display name fills the template's first argument slot, {0}, through
                    // MessageFormat.
                    String template = context.getString(R.string.PulsePoint_UsernameAsYou);
                    formattedText.append(MessageFormat.format(template, unit.getDisplayName()), unit.getDisplayColor());
                }else{
                    formattedText.append(unit.getDisplayName(), unit.getDisplayColor());
                }
                counter++;
            }
        }
        return formattedText.getFormattedText();
    }

    /**
     * Grouping uses a HashMap keyed by label, so people with equal labels share one list and keep
     * their input order within it.
     */
    public static Map<String, List<PersonnelUnit>> getGroupedPersonnel(List<PersonnelUnit> list){
        Map<String, List<PersonnelUnit>> groupedMap = new HashMap<>();
        for(PersonnelUnit model : list) {
            List<PersonnelUnit> labeledGroup = groupedMap.computeIfAbsent(model.getLabel(), k -> new ArrayList<>());
            labeledGroup.add(model);
        }
        // Each group is ranked by the sort order of its first member, so later members with other
        // sort orders do not affect the rank. For example, groups "Crew" (first member sort 2) and
        // "Lead" (sort 1) come out as Lead, then Crew. Tied groups keep the HashMap's iteration
        // order, which is unspecified.
        List<String> keys = groupedMap.keySet().stream()
                .sorted(Comparator.comparingInt(key -> groupedMap.get(key).get(0).getSortOrder()))
                .collect(Collectors.toList());
        // The LinkedHashMap preserves the sorted key order for callers that iterate the result.
        Map<String, List<PersonnelUnit>> sortedMap = new LinkedHashMap<>();
        for(String key : keys) {
            sortedMap.put(key, groupedMap.get(key));
        }
        return sortedMap;
    }

}
