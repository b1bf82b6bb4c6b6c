/*
 * Holds one AED location as Gson decodes it from the server's field names, plus display state the
 * app sets later: a loaded image, an opening-hours string and a flag recording that hours were
 * requested. Coordinates arrive as one "lat,lng" string that also serves as the ID. The co-located
 * supplies arrive as "1" flags, which getColocatedText turns into a translated, comma-separated
 * label.
 */
package mobi.zallenex.models;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;

public class AED implements MapItem
{

   private static final long serialVersionUID = 2763030392764863801L;
   @SerializedName ("LatitudeLongitude")
   String                   latLng;
   @SerializedName ("AEDLocationName")
   String                   name;
   @SerializedName ("AEDLocationDescription")
   String                   description;
   @SerializedName ("AEDIsPrivate")
   boolean                  isPrivate;
   @SerializedName ("AEDImage")
   String                   imageStr;
   @SerializedName ("GooglePlaceID")
   String                   placesID;
   @SerializedName ("AccessCode")
   String                   accessCode;
   /**
    * Each supply flag counts as present only when it equals the string "1"; null or any other text
    * means absent.
    */
   @SerializedName ("HasEpinephrine")
   String                   hasEpinephrine;
   @SerializedName ("HasNaloxone")
   String                   hasNaloxone;
   @SerializedName ("HasBleedingControlKit")
   String                   hasBleedingControlKit;

   private Bitmap           imageBitmap;
   private String           openStr;
   /**
    * False until setHoursRequested is called; nothing in this class clears it.
    */
   private boolean          hoursRequested = false;

   public String getId()
   {
      return latLng;
   }

   public String getName()
   {
      return name;
   }

   public String getDescription()
   {
      return description;
   }

   /**
    * Parses the second part of latLng, so "34.05,-118.24" gives -118.24; it throws when latLng is
    * null or has no comma.
    */
   public double getLongitude()
   {
      String[] latlng = latLng.split(",");
      return Double.valueOf(latlng[1]);
   }

   /**
    * Index 0 of the same split, 34.05 in that example.
    */
   public double getLatitude()
   {
      String[] latlng = latLng.split(",");
      return Double.valueOf(latlng[0]);
   }

   public boolean isPrivate()
   {
      return isPrivate;
   }

   public String getImageStr()
   {
      return imageStr;
   }

   public String getPlacedID()
   {
      return placesID;
   }

   public String getOpenStr()
   {
      return openStr;
   }

   public Bitmap getImageBitmap()
   {
      return imageBitmap;
   }

   public void setImageBitmap(Bitmap imageBitmap)
   {
      this.imageBitmap = imageBitmap;
   }

   public void setOpenStr(String openStr)
   {
      this.openStr = openStr;
   }

   public void setHoursRequested()
   {
      hoursRequested = true;
   }


   public boolean hoursRequested()
   {
      return hoursRequested;
   }

   public boolean hasBleedingControlKit()
   {
      return hasBleedingControlKit != null && hasBleedingControlKit.equals("1");
   }

   /**
    * Any non-null code counts, even an empty string.
    */
   public boolean hasAccessCode()
   {
      return accessCode != null;
   }

   public String getAccessCode()
   {
      return accessCode;
   }

   private boolean hasEpinephrine()
   {
      return hasEpinephrine != null && hasEpinephrine.equals("1");
   }

   private boolean hasNaloxone()
   {
      return hasNaloxone != null && hasNaloxone.equals("1");
   }

   public boolean isColocated()
   {
      return hasBleedingControlKit() || hasEpinephrine() || hasNaloxone();
   }

   /**
    * Call only when isColocated() is true. Each present item adds its label plus ", ", and the
    * final substring cuts at the last comma, so bleeding control and naloxone give "label1,
    * label2"; with no item, lastIndexOf returns -1 and substring throws.
    */
   public String getColocatedText()
   {
      StringBuilder sb = new StringBuilder();

      if (hasBleedingControlKit())
      {
         sb.append(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_BleedingControl)).append(", ");
      }
      if (hasEpinephrine())
      {
         sb.append(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_Epinephrine)).append(", ");
      }
      if (hasNaloxone())
      {
         sb.append(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_Naloxone)).append(", ");
      }

      return sb.substring(0, sb.lastIndexOf(","));
   }
}
