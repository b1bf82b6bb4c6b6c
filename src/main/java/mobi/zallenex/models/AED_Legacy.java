/*
 * Same AED location record as AED but bound to different server keys: the name, description and
 * privacy fields use "Name", "Description" and "Private", and privacy arrives as text instead of a
 * boolean. Coordinates and supply flags are read as in AED, and the display state (image, hours
 * text, hours-requested flag) is filled in by the app after decoding.
 */
package mobi.zallenex.models;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;

public class AED_Legacy implements MapItem
{

   private static final long serialVersionUID = 2763030392764863861L;
   @SerializedName ("LatitudeLongitude")
   String                   latLng;
   @SerializedName ("Name")
   String                   name;
   @SerializedName ("Description")
   String                   description;
   /**
    * Stored as text; isPrivate treats only "1" as private.
    */
   @SerializedName ("Private")
   String                   isPrivate;
   @SerializedName ("AEDImage")
   String                   imageStr;
   @SerializedName ("GooglePlaceID")
   String                   placesID;
   @SerializedName ("AccessCode")
   String                   accessCode;
   @SerializedName ("HasEpinephrine")
   String                   hasEpinephrine;
   @SerializedName ("HasNaloxone")
   String                   hasNaloxone;
   @SerializedName ("HasBleedingControlKit")
   String                   hasBleedingControlKit;
   

   private Bitmap           imageBitmap;
   private String           openStr;
   /**
    * False until setHoursRequested is called; nothing in this class resets it.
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
    * Splits latLng and parses index 1, so "34.05,-118.24" gives -118.24; it throws when latLng is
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

   /**
    * Null, "0" or any text other than "1" means the AED is public.
    */
   public boolean isPrivate()
   {
      return isPrivate != null && isPrivate.equals("1");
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
   
   /**
    * Private here, unlike in AED, so callers see the kit only through isColocated and
    * getColocatedText.
    */
   private boolean hasBleedingControlKit()
   {      
      return hasBleedingControlKit != null && hasBleedingControlKit.equals("1");
   }
   
   /**
    * A non-null code counts even when it is empty.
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
    * Requires isColocated() to be true: labels are joined with ", " and the text is cut at the
    * last comma, so epinephrine alone gives just its label; with no label, lastIndexOf is -1 and
    * substring throws.
    */
   public String getColocatedText()
   {
      StringBuilder sb = new StringBuilder();
      
      if(hasBleedingControlKit())
      {
         sb.append(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_BleedingControl)).append(", ");
      }
      if(hasEpinephrine())
      {
         sb.append(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_Epinephrine)).append(", ");
      }
      if(hasNaloxone())
      {
         sb.append(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_Naloxone)).append(", ");
      }
      
      return sb.substring(0, sb.lastIndexOf(","));
   }
}
