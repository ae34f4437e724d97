/*
 * Builds two fixed lookup tables for a model picker, once per instance in the constructor: one
 * maps a brand name to the ordered list of that brand's model labels, and the other maps each
 * model label to an integer click count. The public string constants are the only keys either
 * table uses. A caller first fetches a brand's labels with getSubModelsbyBrand, then passes one of
 * those exact strings to getClicksByExactModel. Nothing changes the tables after construction, and
 * matching is by exact, case-sensitive string equality.
 */
package com.selveto.gdb;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GarageDoorModels {

    /**
     * Brand names are used only as keys of the brand-to-models table, and their spelling is
     * separate from the model labels, so BRAND_LIFTMASTER reads "LiftMaster" while its labels
     * begin with "Liftmaster".
     */
    public static final String BRAND_LINEAR = "Linear";
    public static final String BRAND_CHAMBERLAIN = "Chamberlain";
    public static final String BRAND_LIFTMASTER = "LiftMaster";
    public static final String BRAND_CRAFTSMAN = "Craftsman";
    public static final String BRAND_GENIE = "Genie";
    public static final String BRAND_STANLEY = "Stanley";
    public static final String BRAND_WAYNE_DALTON = "Wayne Dalton";
    public static final String BRAND_OVERHEAD_DOOR = "Overhead Door";


	/**
	 * Model labels are both entries of the per-brand lists and keys of the click table, so
	 * changing a label's text stays consistent inside this class but changes the exact string a
	 * caller must pass to getClicksByExactModel.
	 */
	public static final String BRAND_MODEL_CHAMBERLAIN_ORANGE = "Chamberlain (Orange/Red Learn button) '97-'05";
    public static final String BRAND_MODEL_CHAMBERLAIN_PURPLE = "Chamberlain (Purple Learn button) '05-Current";
    public static final String BRAND_MODEL_CHAMBERLAIN_GREEN = "Chamberlain (Green Learn button) '93-'96";
    public static final String BRAND_MODEL_CHAMBERLAIN_YELLOW = "Chamberlain (Yellow Learn button) '11-Current";
    public static final String BRAND_MODEL_CHAMBERLAIN_9_POS = "Chamberlain 9 position DIP Switch '90-'92";
    public static final String BRAND_MODEL_CHAMBERLAIN_9_POS_CANADA = "Chamberlain 9 position DIP Switch Canada '83-'89";
    public static final String BRAND_MODEL_CHAMBERLAIN_8_POS = "Chamberlain 8 Position DIP Switch '83-'89";
    public static final String BRAND_MODEL_CHAMBERLAIN_7_POS = "Chamberlain 7 Position DIP Switch '83-'89";

    public static final String BRAND_MODEL_LIFTMASTER_ORANGE = "Liftmaster (Orange/Red Learn button) '97-'05";
    public static final String BRAND_MODEL_LIFTMASTER_PURPLE = "Liftmaster (Purple Learn button) '05-Current";
    public static final String BRAND_MODEL_LIFTMASTER_GREEN = "Liftmaster (Green Learn button) '93-'96";
    public static final String BRAND_MODEL_LIFTMASTER_YELLOW = "Liftmaster (Yellow Learn button) '11-Current";
    public static final String BRAND_MODEL_LIFTMASTER_9_POS = "Liftmaster 9 position DIP Switch '90-'92";
    public static final String BRAND_MODEL_LIFTMASTER_9_POS_CANADA = "Liftmaster 9 position DIP Switch Canada '83-'89";
    public static final String BRAND_MODEL_LIFTMASTER_8_POS = "Liftmaster 8 Position DIP Switch '83-'89";
    public static final String BRAND_MODEL_LIFTMASTER_7_POS = "Liftmaster 7 Position DIP Switch '83-'89";

    public static final String BRAND_MODEL_CRAFTSMAN_ORANGE = "Sears Craftsman (Orange/Red Learn button) '97-'05";
    public static final String BRAND_MODEL_CRAFTSMAN_PURPLE = "Sears Craftsman (Purple Learn button) '05-Current";
    public static final String BRAND_MODEL_CRAFTSMAN_YELLOW = "Sears Craftsman (Yellow Learn button) '11-Current";
    public static final String BRAND_MODEL_CRAFTSMAN_GREEN = "Sears Craftsman (Green Learn button) '93-'96";
    public static final String BRAND_MODEL_CRAFTSMAN_9_POS = "Sears Craftsman 9 position DIP Switch '90-'92";
    public static final String BRAND_MODEL_CRAFTSMAN_9_POS_CANADA = "Sears Craftsman 9 position DIP Switch Canada '83-'89";
    public static final String BRAND_MODEL_CRAFTSMAN_8_POS = "Sears Craftsman 8 Position DIP Switch '83-'89";
    public static final String BRAND_MODEL_CRAFTSMAN_7_POS = "Sears Craftsman 7 Position DIP Switch '83-'89";

    public static final String BRAND_MODEL_LINEAR_MEGACODE = "Linear '97-Current MegaCode";
    public static final String BRAND_MODEL_LINEAR_10_POS = "Linear Multicode 10 Position DIP Switch '76";
    public static final String BRAND_MODEL_LINEAR_8_POS_MOORE_O_MATIC  = "Linear Moore-O-Matic 8 Position DIP Switch '76";

    public static final String BRAND_MODEL_GENIE_OVERHEAD_DOOR_95 = "Genie '95-Current";
    public static final String BRAND_MODEL_GENIE_OVERHEAD_DOOR_05 = "Genie '05-Current";
    public static final String BRAND_MODEL_GENIE_12_POS = "Genie 12 position DIP Switch '85";
    public static final String BRAND_MODEL_GENIE_9_POS = "Genie 9 Position DIP Switch '85";

    public static final String BRAND_MODEL_STANLEY_SECURE_CODE = "Stanley Secure Code '98";
    public static final String BRAND_MODEL_STANLEY_10_POS = "Stanley/Multicode 10 Position DIP Switch '76";

    public static final String BRAND_MODEL_DALTON_WAYNE = "Wayne Dalton Rolling Code '99";
    public static final String BRAND_MODEL_OVERHEAD_95 = "Overhead Door '95-current";
    public static final String BRAND_MODEL_OVERHEAD_05 = "Overhead Door '05-current";
    
    
    /**
     * Filled in the constructor; each value is the same list object held by the matching field
     * below, so a brand lookup returns that shared list, not a copy.
     */
    private Map<String,List<String>> _brandsToSubModels = new HashMap<String,List<String>>();   
    
    /**
     * Each list is built with Arrays.asList, so it is fixed in size: set works, but add or remove
     * throws UnsupportedOperationException. The element order given in the constructor is the
     * order getSubModelsbyBrand returns.
     */
    private  List<String> chamberlainModels;
    private  List<String> liftmasterModels;
    private  List<String> craftsmanModels;
    private  List<String> linearModels;
    private  List<String> genieModels;
    private  List<String> StanleyModels;
    private  List<String> waynesModels;
    private  List<String> overheaddoorModels;
    
    /**
     * Maps each model label to its click count; labels from different brands may share one count.
     */
    private HashMap<String,Integer> _brandsubModelsToNumOfClicks = new HashMap<String, Integer>();
    
    public GarageDoorModels(){
        // The lists must be created before the map puts below, because each put stores the list
        // reference the field holds at that moment.
        chamberlainModels = Arrays.asList(BRAND_MODEL_CHAMBERLAIN_ORANGE,
                                          BRAND_MODEL_CHAMBERLAIN_PURPLE,
                                          BRAND_MODEL_CHAMBERLAIN_GREEN,
                                          BRAND_MODEL_CHAMBERLAIN_YELLOW,
                                          BRAND_MODEL_CHAMBERLAIN_9_POS,
                                          BRAND_MODEL_CHAMBERLAIN_9_POS_CANADA,
                                          BRAND_MODEL_CHAMBERLAIN_8_POS,
                                          BRAND_MODEL_CHAMBERLAIN_7_POS);


        liftmasterModels = Arrays.asList(BRAND_MODEL_LIFTMASTER_ORANGE,
                                         BRAND_MODEL_LIFTMASTER_PURPLE,
                                         BRAND_MODEL_LIFTMASTER_GREEN,
                                         BRAND_MODEL_LIFTMASTER_YELLOW,
                                         BRAND_MODEL_LIFTMASTER_9_POS,
                                         BRAND_MODEL_LIFTMASTER_9_POS_CANADA,
                                         BRAND_MODEL_LIFTMASTER_8_POS,
                                         BRAND_MODEL_LIFTMASTER_7_POS);

        // Craftsman's list puts Green before Yellow, unlike its constant declarations, and this
        // list order is what callers see.
        craftsmanModels = Arrays.asList(BRAND_MODEL_CRAFTSMAN_ORANGE,
                                        BRAND_MODEL_CRAFTSMAN_PURPLE,
                                        BRAND_MODEL_CRAFTSMAN_GREEN,
                                        BRAND_MODEL_CRAFTSMAN_YELLOW,
                                        BRAND_MODEL_CRAFTSMAN_9_POS,
                                        BRAND_MODEL_CRAFTSMAN_9_POS_CANADA,
                                        BRAND_MODEL_CRAFTSMAN_8_POS,
                                        BRAND_MODEL_CRAFTSMAN_7_POS);

        linearModels = Arrays.asList(BRAND_MODEL_LINEAR_MEGACODE,
                                     BRAND_MODEL_LINEAR_10_POS,
                                     BRAND_MODEL_LINEAR_8_POS_MOORE_O_MATIC);

        genieModels = Arrays.asList(BRAND_MODEL_GENIE_OVERHEAD_DOOR_95,
                                    BRAND_MODEL_GENIE_OVERHEAD_DOOR_05,
                                    BRAND_MODEL_GENIE_12_POS,
                                    BRAND_MODEL_GENIE_9_POS);
        
        StanleyModels = Arrays.asList(BRAND_MODEL_STANLEY_SECURE_CODE,
                BRAND_MODEL_STANLEY_10_POS);

        waynesModels = Arrays.asList(BRAND_MODEL_DALTON_WAYNE);
        
        overheaddoorModels = Arrays.asList(BRAND_MODEL_OVERHEAD_95,
                BRAND_MODEL_OVERHEAD_05);

        //Put base Models in a map for easy retrieval
        _brandsToSubModels.put(BRAND_LINEAR, linearModels);
        _brandsToSubModels.put(BRAND_CHAMBERLAIN, chamberlainModels);
        _brandsToSubModels.put(BRAND_LIFTMASTER, liftmasterModels);
        _brandsToSubModels.put(BRAND_CRAFTSMAN, craftsmanModels);
        _brandsToSubModels.put(BRAND_GENIE, genieModels);
        _brandsToSubModels.put(BRAND_STANLEY, StanleyModels);
        _brandsToSubModels.put(BRAND_WAYNE_DALTON, waynesModels);
        _brandsToSubModels.put(BRAND_OVERHEAD_DOOR, overheaddoorModels);

        //  Number of clicks for those Brands followed by Models
        Integer orangeClicks = 2;
        // Colour-button variants get the same count in all three brand families that have them, so
        // every Purple label, whether Chamberlain, Liftmaster or Craftsman, maps to 3.
        Integer purpleClicks = 3;
        Integer greenClicks = 4;
        Integer yellowClicks = 8;

        // '97 - 05
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CHAMBERLAIN_ORANGE, orangeClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CHAMBERLAIN_PURPLE, purpleClicks);        
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CHAMBERLAIN_GREEN, greenClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CHAMBERLAIN_YELLOW, yellowClicks);
        // DIP-switch variants use the same counts in each of the three families: 9 position maps
        // to 11, its Canada variant to 12, 8 position to 15 and 7 position to 19.
        Integer ninePosClicks = 11;
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CHAMBERLAIN_9_POS, ninePosClicks);
        Integer ninePosCanadaClicks = 12;
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CHAMBERLAIN_9_POS_CANADA, ninePosCanadaClicks);
        Integer eightPosClicks = 15;
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CHAMBERLAIN_8_POS, eightPosClicks);
        Integer sevenPosClicks = 19;
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CHAMBERLAIN_7_POS, sevenPosClicks);
        
        // Liftmaster reuses the Chamberlain values variant for variant, so
        // BRAND_MODEL_LIFTMASTER_8_POS yields 15, just like BRAND_MODEL_CHAMBERLAIN_8_POS.
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_LIFTMASTER_ORANGE, orangeClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_LIFTMASTER_PURPLE, purpleClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_LIFTMASTER_GREEN, greenClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_LIFTMASTER_YELLOW, yellowClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_LIFTMASTER_9_POS, ninePosClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_LIFTMASTER_9_POS_CANADA, ninePosCanadaClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_LIFTMASTER_8_POS, eightPosClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_LIFTMASTER_7_POS, sevenPosClicks);

        // Put order does not matter for a HashMap, so Yellow appearing before Green here has no
        // effect on lookups.
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CRAFTSMAN_ORANGE, orangeClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CRAFTSMAN_PURPLE, purpleClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CRAFTSMAN_YELLOW, yellowClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CRAFTSMAN_GREEN, greenClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CRAFTSMAN_9_POS, ninePosClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CRAFTSMAN_9_POS_CANADA, ninePosCanadaClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CRAFTSMAN_8_POS, eightPosClicks);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_CRAFTSMAN_7_POS, sevenPosClicks);

        // Linear, Stanley and Wayne Dalton counts are literals that no other label shares.
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_LINEAR_MEGACODE, 1);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_LINEAR_10_POS, 14);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_LINEAR_8_POS_MOORE_O_MATIC, 18);

        // One value per era is shared by Genie and Overhead Door: both '95 labels map to 5 and
        // both '05 labels map to 6, and the Overhead Door labels are set further down.
        Integer clicks95 = 5;
        
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_GENIE_OVERHEAD_DOOR_95, clicks95);
        Integer clicks05 = 6;
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_GENIE_OVERHEAD_DOOR_05, clicks05);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_GENIE_12_POS, 13);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_GENIE_9_POS, 17);

        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_STANLEY_SECURE_CODE, 7);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_STANLEY_10_POS, 16);

        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_DALTON_WAYNE, 9);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_GENIE_12_POS, 13);

        // Reuses the Genie era values, so getClicksByExactModel returns 5 for
        // BRAND_MODEL_OVERHEAD_95 and 6 for BRAND_MODEL_OVERHEAD_05.
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_OVERHEAD_95, clicks95);
        _brandsubModelsToNumOfClicks.put(BRAND_MODEL_OVERHEAD_05, clicks05);	
    }
    
    /**
     * Looks the brand up by exact string. A name that is not one of the BRAND_ constants,
     * including a differently cased one, gives null; a known brand gives the shared fixed-size
     * list stored in the constructor.
     */
    public  List<String> getSubModelsbyBrand(String brand){
        return _brandsToSubModels.get(brand);
    }
    
    /**
     * Returns the stored count by unboxing the map value. A label not in the table makes the
     * lookup return null, and unboxing that throws NullPointerException, so only labels from
     * getSubModelsbyBrand or the BRAND_MODEL_ constants are valid input.
     */
    public int getClicksByExactModel(String model){
    	return _brandsubModelsToNumOfClicks.get(model);
    }

 
}
