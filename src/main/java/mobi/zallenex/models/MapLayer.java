/*
 * Describes a map overlay layer as sent by the server (type, localized name, image path, pin
 * style, pin icons and minimum zoom) and offers static lookups keyed on fixed strings.
 * getPinImageResource turns a pin-style name into a bundled drawable, isUnitIcon tells whether a
 * name is one of the six unit styles, and getMinZoom gives the zoom level at which a layer type is
 * shown. The constants are static, so Gson neither reads nor writes them.
 */
package mobi.zallenex.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import mobi.zallenex.R;

public class MapLayer 
{
	/**
	 * Layer type names used by getMinZoom; matching is exact and case-sensitive.
	 */
	private transient final static String PREPLAN       = "Preplan";
	private transient final static String FIRECAMS      = "Firecams";
	private transient final static String CAMERAS       = "Cameras";
	private transient final static String STATIONS      = "Stations";
	private transient final static String UNITS         = "Units";
	private transient final static String HYDRANTS      = "Hydrants";
	/**
	 * Unit pin styles; isUnitIcon accepts exactly these six.
	 */
	private transient final static String DEFAULT_UNIT  = "default_unit";
	private transient final static String TA_UNIT       = "ta_unit";
	private transient final static String ER_UNIT       = "er_unit";
	private transient final static String DP_UNIT       = "dp_unit";
	private transient final static String OS_UNIT       = "os_unit";
	private transient final static String TR_UNIT       = "tr_unit";
	
	/**
	 * Station, preplan, camera and hydrant pin styles mapped by getPinImageResource.
	 */
	private transient final static String DEFAULT_STATION  = "default_station";
	private transient final static String DEFAULT_PREPLAN  = "default_preplan";
	private transient final static String DEFAULT_FIRECAM  = "default_firecam";
	private transient final static String DEFAULT_CAMERA   = "default_camera";
	private transient final static String HYDRANT_BLACK    = "black_hydrant";
	private transient final static String HYDRANT_BLUE     = "blue_hydrant";
	private transient final static String HYDRANT_BROWN    = "brown_hydrant";
	private transient final static String HYDRANT_GRAY     = "gray_hydrant";
	private transient final static String HYDRANT_GREEN    = "green_hydrant";
	private transient final static String HYDRANT_ORANGE   = "orange_hydrant";
	private transient final static String HYDRANT_PINK     = "pink_hydrant";
	private transient final static String HYDRANT_PURPLE   = "purple_hydrant";
	private transient final static String HYDRANT_RED      = "red_hydrant";
	private transient final static String HYDRANT_WHITE    = "white_hydrant";
		
	@SerializedName("Type")
    private String type;
	
	@SerializedName("PinStyle")
    private String pinStyle;
   
	@SerializedName("Image")
    private String image;
	
	@SerializedName("LocalizedName")
    private String localizedName;
	
	@SerializedName("PinIcons")
   private ArrayList<PinIcon>  pinIcons;
	
	/**
	 * Sent by the server as text; getMinZoom does not read it and works from the layer type
	 * instead.
	 */
	@SerializedName("MinZoomLevel")
	private String minZoomLevel;
	
	/**
	 * dir becomes the image base path that iconUrl extends.
	 */
	public MapLayer(String type, String name, String dir)
	{
		this.type = type;
		this.localizedName = name;
		this.image = dir;
	}
	
	public String getType(){
		return type;
	}
	
	public String getName(){
		return localizedName;
	}
	
	/**
	 * Appends the extension to the stored path, so an image of "layers/hydrant" yields
	 * "layers/hydrant.png".
	 */
	public String iconUrl(){
		return image + ".png";
	}
	
	/**
	 * imagePath must be non-null, since a switch on a null String throws NullPointerException; any
	 * unmatched name, including an unlisted hydrant colour, falls back to the yellow hydrant
	 * drawable.
	 */
	public static int getPinImageResource(String imagePath)
   {
      switch (imagePath)
      {
         case HYDRANT_BLACK:
            return R.drawable.hydrant_black_map;
         case HYDRANT_BLUE:
            return R.drawable.hydrant_blue_map;
         case HYDRANT_BROWN:
            return R.drawable.hydrant_brown_map;
         case HYDRANT_GRAY:
            return R.drawable.hydrant_gray_map;
         case HYDRANT_GREEN:
            return R.drawable.hydrant_green_map;
         case HYDRANT_ORANGE:
            return R.drawable.hydrant_orange_map;
         case HYDRANT_PINK:
            return R.drawable.hydrant_pink_map;
         case HYDRANT_PURPLE:
            return R.drawable.hydrant_purple_map;
         case HYDRANT_RED:
            return R.drawable.hydrant_red_map;
         case HYDRANT_WHITE:
            return R.drawable.hydrant_white_map;
         case DEFAULT_STATION:
            return R.drawable.station_map;
         case DEFAULT_PREPLAN:
            return R.drawable.pre_plan_map;
         case DEFAULT_FIRECAM:
            return R.drawable.firecam_map;
         case DEFAULT_CAMERA:
            return R.drawable.camera_map;
         case TA_UNIT:
            return R.drawable.unit_ta_map;
         case ER_UNIT:
            return R.drawable.unit_er_map;
         case DP_UNIT:
            return R.drawable.unit_dp_map;
         case OS_UNIT:
            return R.drawable.unit_os_map;
         case TR_UNIT:
            return R.drawable.unit_tr_map;
         case DEFAULT_UNIT:
           return R.drawable.unit_default_map;
         default:
            return R.drawable.hydrant_yellow_map;
      }
   }
	
	public static boolean isUnitIcon(String imagePath)
   {
      switch (imagePath)
      {
         case TA_UNIT:
         case ER_UNIT:
         case DP_UNIT:
         case OS_UNIT:
         case TR_UNIT:
         case DEFAULT_UNIT:
            return true;
         default:
            return false;
      }
   }
	
	  /**
	   * "Hydrants" gives 16 and "Units" gives 10, while any other type, even a lower-case
	   * "hydrants", gives 0; rowType must be non-null for the switch.
	   */
	  public static int getMinZoom(String rowType)
	   {
	 
	      switch (rowType)
	      {
	         case STATIONS:
	         case CAMERAS: 
	         case FIRECAMS:
	            return 12;
	         case PREPLAN: 
	         case HYDRANTS:
	            return 16;
	         case UNITS:
	            return 10;
	       
	         default:
	            return 0;
	      }
	   }

	/**
	 * Inner class holding one entry of the server's PinIcons list; Gson fills its fields, and it
	 * has no accessors here.
	 */
	class PinIcon
	{
		@SerializedName("ID")
	    private String id;
		
		@SerializedName("PinImage")
	    private String pinImage;
		
		@SerializedName("RelativeOffset")
	    private String relativeOffset;
	}
}
