/*
 * Keeps one process-wide Settings object that mirrors the user's preferences held on the
 * PulsePoint server, and pushes changes back to it. The private get() creates that object lazily,
 * and every static accessor and setter goes through it, so all callers share the same state.
 * initSettings merges server values in, uploads only when the app version differs, and refreshes
 * the app's verified-agency IDs. Each individual setter changes one or more fields and then calls
 * uploadSettings, which queues the whole object on a single background thread. Agency lists are
 * kept as comma-separated ID strings and parsed with entries().
 */
package mobi.zallenex.managers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.models.Settings;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.KnownResponderAgency;

import retrofit.RetrofitError;

/**
 * Manages all settings related to those which are stored in the pulsepoint server
 *
 */public class ServerSettingsManager
{

   /**
    * The shared state; it stays null until the first get() and is replaced wholesale by
    * resetSettings.
    */
   private static Settings settings;

   /**
    * Not instantiable; every member is static.
    */
   private ServerSettingsManager()
   {
      // do nothing
   }

   /**
    * Creates the shared Settings on first use, so accessors never see a null object.
    */
   private static Settings get()
   {
      if (settings == null)
      {
         settings = new Settings();
      }

      return settings;
   }

   /**
    * Discards all current values by swapping in a fresh Settings and returns it; uploads already
    * queued keep the object they captured, because uploadSettings binds the instance at call time.
    */
   public static Settings resetSettings()
   {
      settings = new Settings();
      return settings;
   }

   /**
    * Copies each alert flag, the agency lists, the responder record and the notification ID from
    * appSettings into the shared object; the app version is not among the copied fields, so the
    * comparison below sets the incoming version against the one the shared object already holds.
    */
   public static void initSettings(Settings appSettings)
   {
      get().setCPR(appSettings.isCPR());
      get().setStructureFire(appSettings.isStructureFire());
      get().setWorkingStructureFire(appSettings.isWorkingStructureFire());
      get().setVegetationFire(appSettings.isVegetationFire());
      get().setWorkingVegetationFire(appSettings.isWorkingVegetationFire());
      get().setTrafficAccident(appSettings.isTrafficAccident());
      get().setExpandedTrafficAccident(appSettings.isExpandedTrafficAccident());
      get().setNews(appSettings.isNews());
      get().setCERT(appSettings.isCERT());
      get().setDisaster(appSettings.isDisaster());
      get().setHazardousMaterial(appSettings.isHazardousMaterial());
      get().setAutoAid(appSettings.isAutoAid());
      get().setMultiCasualty(appSettings.isMultiCasualty());
      get().setRescue(appSettings.isRescue());
      get().setWaterRescue(appSettings.isWaterRescue());
      get().setTechnicalRescue(appSettings.isTechnicalRescue());
      get().setNaturalDisaster(appSettings.isNaturalDisaster());
      get().setUtilityEmergency(appSettings.isUtilityEmergency());
      get().setFlooding(appSettings.isFlooding());
      get().setAircraftEmergency(appSettings.isAircraftEmergency());
      get().setAgenciesIds(appSettings.getAgenciesIds());
      get().setAgenciesWithNotificationsEnabled(appSettings.getAgenciesWithNotificationsEnabled());
      get().setVerifiedAgencies(appSettings.getVerifiedAgencies());
      get().setKnownResponder(appSettings.getKnownResponder());
      get().setNotificationServiceID(appSettings.getNotificationServiceID());
      // appSettings.getAppVersion() must be non-null because equals is called on it; on a mismatch
      // the merged state is pushed to the server.
      if (!appSettings.getAppVersion().equals(get().getAppVersion()))
      {
         //only push settings if the app version differs from the server's
         uploadSettings();
      }

      // re-init the values in the app
      PulsepointApp.setVRAgencies(getVerifiedAgencyIds());

   }

   public static boolean isCPREnabled()
   {
      return get().isCPR();
   }

   public static String getGCMRegistrationID()
   {
      return get().getNotificationServiceID();
   }

   public static ArrayList<KnownResponderAgency> getVerifiedAgencies()
   {
      return get().getVerifiedAgencies();
   }

   /**
    * Projects the verified agencies onto their IDs in list order, so agencies with IDs A1 and B2
    * give [A1, B2]; initSettings hands this list to the app.
    */
   private static ArrayList<String> getVerifiedAgencyIds()
   {
      ArrayList<String> verifiedAgencies = new ArrayList<String>();
      for (KnownResponderAgency kra : getVerifiedAgencies())
      {
         verifiedAgencies.add(kra.getAgencyID());
      }
      return verifiedAgencies;
   }

   /**
    * Linear scan that returns the first agency whose ID equals agencyId, or null when no ID
    * matches.
    */
   public static KnownResponderAgency getVerifiedAgencyById(String agencyId)
   {
      for (KnownResponderAgency agency : getVerifiedAgencies())
      {
         if (agency.getAgencyID().equals(agencyId))
         {
            return agency;
         }
      }
      return null;
   }

   public static boolean isStructureFire()
   {
      return get().isStructureFire();
   }

   public static boolean isWorkingStructureFire()
   {
      return get().isWorkingStructureFire();
   }

   public static boolean isVegetationFire()
   {
      return get().isVegetationFire();
   }

   public static boolean isWorkingVegetationFire()
   {
      return get().isWorkingVegetationFire();
   }

   public static boolean isTrafficAccident()
   {
      return get().isTrafficAccident();
   }

   public static boolean isExpandedTrafficAccident()
   {
      return get().isExpandedTrafficAccident();
   }

   public static boolean isHazardousMaterial()
   {
      return get().isHazardousMaterial();
   }

   public static boolean isNews()
   {
      return get().isNews();
   }

   public static boolean isCERT()
   {
      return get().isCERT();
   }

   public static boolean isDisaster()
   {
      return get().isDisaster();
   }

   public static boolean isAircraftEmergency()
   {
      return get().isAircraftEmergency();
   }

   public static boolean isFlooding()
   {
      return get().isFlooding();
   }

   public static boolean isUtilityEmergency()
   {
      return get().isUtilityEmergency();
   }

   public static boolean isNaturalDisaster()
   {
      return get().isNaturalDisaster();
   }

   public static boolean isRescue()
   {
      return get().isRescue();
   }

   public static boolean isTechnicalRescue()
   {
      return get().isTechnicalRescue();
   }

   public static boolean isWaterRescue()
   {
      return get().isWaterRescue();
   }

   public static boolean isMultiCasualty()
   {
      return get().isMultiCasualty();
   }

   public static boolean isAutoAid()
   {
      return get().isAutoAid();
   }

   /**
    * Rebuilds the followed-agency string from scratch, replacing any earlier value, then uploads.
    */
   public static void setFollowedAgencies(List<Agency> followedAgencies)
   {
      StringBuilder agencies = new StringBuilder();
      for (Agency a : followedAgencies)
      {
         // Every ID gets a leading comma, so [A, B] builds ",A,B" and the substring below turns it
         // into "A,B".
         agencies.append(",").append(a.getAgencyId());
      }
      // An empty list leaves the builder empty, and an empty string is stored rather than null.
      if (agencies.length() > 0)
      {
         get().setAgenciesIds(agencies.substring(1));//remove first comma
      }
      else
      {
         get().setAgenciesIds("");
      }
      uploadSettings();
   }

   /**
    * Builds initials from the responder name: the first character plus the first character after
    * the last space, so " Engine Company 5 " trims to "Engine Company 5" and yields "E5". A name
    * without spaces is returned whole and untrimmed, and a missing responder or name yields an
    * empty string.
    */
   public static String getKnownResponderInitials()
   {
      String initials = "";
      if (get().getKnownResponder() != null && get().getKnownResponder().getResponserName() != null)
      {
         String orgName = get().getKnownResponder().getResponserName().trim();
         if (orgName.contains(" "))
         {
            initials = orgName.substring(0, 1) + (orgName.substring(orgName.lastIndexOf(" ") + 1, orgName.lastIndexOf(" ") + 2));
         }
         else
         {
            initials = get().getKnownResponder().getResponserName();
         }
      }
      return initials;
   }

   /**
    * Returns an empty string when no responder record exists; otherwise the name as stored, which
    * may itself be null.
    */
   public static String getKnownResponderName()
   {
      if (get().getKnownResponder() == null)
      {
         return "";
      }
      return get().getKnownResponder().getResponserName();
   }

   /**
    * Same guard as getKnownResponderName, returning the badge identifier from the responder
    * record.
    */
   public static String getKnownResponderBadgeID()
   {
      if (get().getKnownResponder() == null)
      {
         return "";
      }
      return get().getKnownResponder().getEEID();
   }

   /**
    * Enabling CPR also stamps a local subscription date (disabling records no date) and mirrors
    * the flag into local settings before the upload is queued.
    */
   public static void setCPR(boolean enabled)
   {
      get().setCPR(enabled);
      if (enabled)
      {
         PulsepointApp.LocalSettings.setCPRSubscriptionDate();
      }
      PulsepointApp.LocalSettings.setCPREnabled(enabled);
      uploadSettings();
   }

   public static void setStructureFire(boolean enabled)
   {
      get().setStructureFire(enabled);
      uploadSettings();
   }

   public static void setWorkingStructureFire(boolean enabled)
   {
      get().setWorkingStructureFire(enabled);
      uploadSettings();
   }

   public static void setVegetationFire(boolean enabled)
   {
      get().setVegetationFire(enabled);
      uploadSettings();
   }

   public static void setWorkingVegetationFire(boolean enabled)
   {
      get().setWorkingVegetationFire(enabled);
      uploadSettings();
   }

   public static void setTrafficAccident(boolean enabled)
   {
      get().setTrafficAccident(enabled);
      uploadSettings();
   }

   public static void setExpandedTrafficAccident(boolean enabled)
   {
      get().setExpandedTrafficAccident(enabled);
      uploadSettings();
   }

   public static void setHazardousMaterial(boolean enabled)
   {
      get().setHazardousMaterial(enabled);
      uploadSettings();
   }

   public static void setNews(boolean enabled)
   {
      get().setNews(enabled);
      uploadSettings();
   }

   public static void setCERT(boolean enabled)
   {
      get().setCERT(enabled);
      uploadSettings();
   }

   public static void setDisaster(boolean enabled)
   {
      get().setDisaster(enabled);
      uploadSettings();
   }

   public static void setAircraftEmergency(boolean enabled)
   {
      get().setAircraftEmergency(enabled);
      uploadSettings();
   }

   public static void setFlooding(boolean enabled)
   {
      get().setFlooding(enabled);
      uploadSettings();
   }

   public static void setUtilityEmergency(boolean enabled)
   {
      get().setUtilityEmergency(enabled);
      uploadSettings();
   }

   public static void setNaturalDisaster(boolean enabled)
   {
      get().setNaturalDisaster(enabled);
      uploadSettings();
   }

   /**
    * Turning rescue on or off also sets water rescue and technical rescue to the same value; the
    * two setters below change only their own flag.
    */
   public static void setRescue(boolean enabled)
   {
      get().setRescue(enabled);
      get().setWaterRescue(enabled);
      get().setTechnicalRescue(enabled);
      uploadSettings();
   }

   public static void setTechnicalRescue(boolean enabled)
   {
      get().setTechnicalRescue(enabled);
      uploadSettings();
   }

   public static void setWaterRescue(boolean enabled)
   {
      get().setWaterRescue(enabled);
      uploadSettings();
   }

   public static void setMultiCasualty(boolean enabled)
   {
      get().setMultiCasualty(enabled);
      uploadSettings();
   }

   public static void setAutoAid(boolean enabled)
   {
      get().setAutoAid(enabled);
      uploadSettings();
   }

   // SETTINGS METHODS
   public static void setGCMRegistrationID(String gcmRegID)
   {
      get().setNotificationServiceID(gcmRegID);
      // Tells local settings that a registration ID has been set, then queues the upload of the
      // new ID.
      PulsepointApp.LocalSettings.setGCMRegistrationID();
      uploadSettings();
   }

   /** Uploads go out one at a time, so the server gets them in the order they are made. */
   private static final ExecutorService UPLOADS = Executors.newSingleThreadExecutor();

   /**
    * Captures the shared Settings reference now and sends it later on the single upload thread, so
    * the server receives whatever the object holds when the task runs, not the values at this
    * call. Retrofit errors are swallowed, so a failed upload is neither retried nor reported; the
    * next call to this method sends the full object again.
    */
   public static void uploadSettings()
   {
      Settings settings = get();
      UPLOADS.execute(() ->
      {
         try
         {
            RestClient.getPulsePointApiClient().updateSettings(settings);
         }
         catch (RetrofitError error)
         {
            // do nothing silently
         }
      });
   }

   /**
    * A null ID and an empty ID both count as absent.
    */
   public static boolean hasGCMRegistrationID()
   {
      return getGCMRegistrationID() != null && !getGCMRegistrationID().isEmpty();
   }

   public static boolean hasVerifiedAgencies()
   {
      return get().getVerifiedAgencies().size() > 0;
   }

   /**
    * A null agency, or one without an ID, counts as unverified; otherwise the check is delegated
    * to the ID lookup.
    */
   public static boolean isVerifiedForAgency(Agency agency)
   {
      if (agency == null || agency.getAgencyId() == null)
      {
         return false;
      }
      return isVerifiedForAgencyID(agency.getAgencyId());
   }

   /**
    * True when any verified agency's ID equals agencyID; a null ID is rejected before the scan.
    */
   public static boolean isVerifiedForAgencyID(String agencyID)
   {
      if (agencyID == null)
      {
         return false;
      }
      for (KnownResponderAgency kra : get().getVerifiedAgencies())
      {
         if (kra.getAgencyID().equals(agencyID))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Uses the first verified agency with a matching ID and returns that agency's own permission
    * flag; unknown or null IDs give false.
    */
   public static boolean canSetRespondingStatusforAgency(String agencyId)
   {
      if (agencyId == null)
      {
         return false;
      }
      for (KnownResponderAgency kra : get().getVerifiedAgencies())
      {
         if (kra.getAgencyID().equals(agencyId))
         {
            return kra.canSetRespondingStatus();
         }
      }
      return false;
   }

   /**
    * True if at least one verified agency, whichever it is, is of the professional type.
    */
   public static boolean hasProfessionalVRType()
   {
      for (KnownResponderAgency kra : get().getVerifiedAgencies())
      {
         if (kra.isProfessionalVRType())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Looks the agency up among verified ones by ID; an agency that is not verified is neither
    * professional nor community, so this method and isCommunityVRType can both return false for
    * it.
    */
   public static boolean isProfessionalVRType(Agency a)
   {
      if (a == null)
      {
         return false;
      }
      for (KnownResponderAgency kra : get().getVerifiedAgencies())
      {
         if (kra.getAgencyID().equals(a.getAgencyId()))
         {
            return kra.isProfessionalVRType();
         }
      }
      return false;
   }

   /**
    * Counterpart of isProfessionalVRType that reads the community flag of the first matching
    * verified agency.
    */
   public static boolean isCommunityVRType(Agency a)
   {
      if (a == null)
      {
         return false;
      }
      for (KnownResponderAgency kra : get().getVerifiedAgencies())
      {
         if (kra.getAgencyID().equals(a.getAgencyId()))
         {
            return kra.isCommunityVRType();
         }
      }
      return false;
   }

   /** The entries of a comma-separated list of agency IDs. */
   private static List<String> entries(String ids)
   {
      // A null string gives an empty list, while an empty string gives one empty entry because
      // "".split(",") returns [""]. The result is copied into an ArrayList because Arrays.asList
      // is fixed-size and removeFollowedAgencyFromNotifyList removes from it.
      return ids == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split(",")));
   }

   public static boolean followedAgencyHasNotificationsEnabled(String agencyID)
   {
      // Matches whole entries, so in "12,345" the ID "34" is not found, though a plain substring
      // test would find it.
      return entries(get().getAgenciesWithNotificationsEnabled()).contains(agencyID);
   }

   /**
    * An agency is added only if it is already followed and not yet in the list, so the list stays
    * a duplicate-free subset of the followed IDs; nothing is uploaded when nothing changes.
    */
   public static void addFollowedAgencyToNotifyList(String agencyID)
   {
      if (!followedAgencyHasNotificationsEnabled(agencyID))
      {
         if (entries(get().getAgenciesIds()).contains(agencyID))
         {
            String agenciesWithNotifyEnabled = get().getAgenciesWithNotificationsEnabled();
            // A null or empty list starts with the bare ID, so "" plus "B" gives "B"; otherwise
            // the ID is appended, so "A" becomes "A,B".
            if(agenciesWithNotifyEnabled == null || agenciesWithNotifyEnabled.length() == 0)
            {
               get().setAgenciesWithNotificationsEnabled(agencyID);
            }
            else
            {
               get().setAgenciesWithNotificationsEnabled(agenciesWithNotifyEnabled + "," + agencyID);
            }
            uploadSettings();
         }
      }
   }

   /** Removes the entry, so "A,B,C" minus "B" becomes "A,C". */
   public static void removeFollowedAgencyFromNotifyList(String agencyID)
   {
      // List.remove(Object) drops only the first equal entry, and a one-entry list "B" minus "B"
      // joins to an empty string, not null.
      if (followedAgencyHasNotificationsEnabled(agencyID))
      {
         List<String> agenciesWithNotifyEnabled = entries(get().getAgenciesWithNotificationsEnabled());
         agenciesWithNotifyEnabled.remove(agencyID);
         get().setAgenciesWithNotificationsEnabled(String.join(",", agenciesWithNotifyEnabled));
         uploadSettings();
      }
   }
}
