/*
 * Holds the SQL and lookup tables that build and seed the app's local SQLite store. The first
 * group is seven CREATE TABLE statements. The second is four region lists of nine entries each:
 * 16-byte key arrays, enable flags, display names and gateway endpoints. The third is two seed
 * scripts that insert rows into the setting table. The seed scripts only work once the setting
 * table from createTableSql exists, since every row they insert targets it. Each seeded row's
 * conf_value_type picks which one of conf_int_value, conf_str_value or conf_ft_value receives its
 * value. Numeric defaults are taken from ThresholdDefaults rather than written inline.
 */
package app.model;

import java.util.Arrays;
import java.util.List;

/**
 * Has only static final fields and no methods. The ThresholdDefaults values are boxed Integer and
 * Float objects, not compile-time constants, so both seed strings are built when this class
 * initializes, and that first initializes ThresholdDefaults. Each number is written in its
 * toString form: 70 becomes '70' and 13.0f becomes '13.0'. SQLite column affinity then stores the
 * quoted '170' in conf_int_value as the integer 170, and '3.8' in conf_ft_value as the real 3.8.
 * KT_HIGH, which equals UA_LOW, is seeded as '0.6'.
 */
public class HealthDbSchema {
    /**
     * Seven statements, one per table. No column declares a reference to another table, so they
     * can run in any order. IF NOT EXISTS makes each statement a no-op when its table is already
     * there, so rerunning them is harmless, but it never adds columns to an existing table. In
     * medical_record, value_1 to value_4 are NOT NULL with default 0, while value_5 to value_8 may
     * hold NULL. m_datetime, type1, type2 and meter_profile_id are NOT NULL without defaults, so
     * every insert must supply them. conf_name in setting and device_mac in both profile tables
     * are UNIQUE, so a repeated name or MAC raises a constraint error.
     */
    public static final String[] createTableSql = new String[]{
        " CREATE TABLE IF NOT EXISTS medical_record ( " +
                "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                "m_type INTEGER          NOT NULL DEFAULT 0,                        " +
                "m_datetime INTEGER          NOT NULL,                                  " +
                "value_1 REAL             NOT NULL DEFAULT 0,                        " +
                "value_2 REAL             NOT NULL DEFAULT 0,                        " +
                "value_3 REAL             NOT NULL DEFAULT 0,                        " +
                "value_4 REAL             NOT NULL DEFAULT 0,                        " +
                "value_5 REAL             DEFAULT 0,                                 " +
                "value_6 REAL             DEFAULT 0,                                 " +
                "value_7 REAL             DEFAULT 0,                                 " +
                "value_8 REAL             DEFAULT 0,                                 " +
                "type1 INTEGER          NOT NULL,                                  " +
                "type2 INTEGER          NOT NULL,                                  " +
                "measure_slot INTEGER,                                                    " +
                "meter_profile_id INTEGER          NOT NULL,                                  " +
                "raw_data TEXT,                                                       " +
                "rec_status INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
		        "rec_status2 INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
		        "data_sys_id TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
				"gid TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
				"pid TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
				"isdemo INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
		        "extension_id INTEGER          NOT NULL DEFAULT 1,\t\t                   " +
		        "content TEXT);" ,

         " CREATE TABLE IF NOT EXISTS hba1c ( " +
    		 "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
    		 "m_datetime INTEGER          NOT NULL,                                  " +
    		 "value REAL             NOT NULL DEFAULT 0,\t\t\t\t\t\t" +
				 "isdemo INTEGER          NOT NULL DEFAULT 0);",

         " CREATE TABLE IF NOT EXISTS setting ( " +
        	"_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
        	"conf_name TEXT             NOT NULL UNIQUE,                           " +
        	"conf_value_type INTEGER          NOT NULL,                                  " +
        	"conf_int_value INTEGER,                                                    " +
        	"conf_str_value TEXT,                                                       " +
        	"conf_ft_value REAL,                                                       " +
        	"conf_byte_value BLOB " +
        ");                                                     ",
        
        " CREATE TABLE IF NOT EXISTS medical_record_note ( " +
        	"_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
        	"medical_record_id INTEGER          NOT NULL,                                  " +
        	"category INTEGER          NOT NULL,                                  " +
				"isdemo INTEGER          NOT NULL DEFAULT 0,\t\t                " +
        	"content TEXT             NOT NULL " +
        ");\t                            ",
        //Save Meter_profile info
        " CREATE TABLE IF NOT EXISTS meter_profile ( " +
        	"_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
        	"device_type TEXT             NOT NULL,                                  " +
        	"device_id TEXT             NOT NULL,                                  " +
        	"device_mac TEXT             NOT NULL UNIQUE,                           " +
        	"last_import BLOB " +
        ");                                                     ",

		" CREATE TABLE IF NOT EXISTS demo_meter_profile ( " +
		"_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
		"device_type TEXT             NOT NULL,                                  " +
		"device_id TEXT             NOT NULL,                                  " +
		"device_mac TEXT             NOT NULL UNIQUE,                           " +
		"last_import BLOB " +
		");                                                     ",

		//tele_health_system_url table
		" CREATE TABLE IF NOT EXISTS tele_health_system_url ( " +
			 "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
			 "site_name TEXT             NOT NULL,                                  " +
			 "url TEXT             NOT NULL,                                  " +
			 "encryption INTEGER          NOT NULL DEFAULT 1,                        " +
			 "encryption_key BLOB " +
		 ");"
    };

    /**
     * Nine entries, one for each position of regionEnabled, regionNames and gatewayUrls, and each
     * non-null entry is a 16-byte array. Positions 2, 4, 5 and 6 hold null, and those are exactly
     * the positions where regionEnabled is 0, so reading a key only for a region flagged 1 never
     * yields null. Arrays.asList returns a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<byte[]> keyBytes = Arrays.asList(
            new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00},
            new byte[] {0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11},
            null,
            new byte[] {0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22},
            null,
            null,
            null,
            new byte[] {0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22},
            new byte[] {0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11}
    );
    /**
     * One flag per region, in the same order as regionNames and gatewayUrls. Five of the nine are
     * 1, at positions 0, 1, 3, 7 and 8. A region flagged 0 still keeps its name, key and URL slot,
     * so removing or reordering an entry here must be matched in the other three lists, or every
     * later index would point at a different region.
     */
    public static final int[] regionEnabled = new int[] {
      1,  // US
      1,  // Suisse
      0,  // Canada
		  1, 	// Taiwan
      0,  // UAE
      0,  // ZA
      0,   // KSA
      1,        // Hong Kong
	  1  // Demo
    };
    /**
     * Names indexed like regionEnabled. For example, position 3 pairs HealthSite Taiwan with the
     * fourth gatewayUrls entry, the fourth key in keyBytes and the Taiwan flag in regionEnabled.
     */
    public static final String[] regionNames = new String[] {
        "HealthSite US",
        "HealthSite Suisse",
        "HealthSite Canada",
		    "HealthSite Taiwan",
        "HealthSite UAE",
        "HealthSite ZA",
        "HealthSite KSA",
        "HealthSite Hong Kong",
		  "HealthSite Demo"
    };
    /**
     * Nine endpoints in the same region order. All share one path and differ only in the host
     * part, so an entry is selected purely by the position it shares with regionNames.
     */
    public static final String[] gatewayUrls = new String[] {
        "https://telehealth-us.example/DeliverData/GatewayAPI.aspx",
        "https://telehealth-ch.example/DeliverData/GatewayAPI.aspx",
        "https://telehealth-ca.example/DeliverData/GatewayAPI.aspx",
				"https://telehealth-tw.example/DeliverData/GatewayAPI.aspx",
        "https://telehealth-ae.example/DeliverData/GatewayAPI.aspx",
        "https://telehealth-za.example/DeliverData/GatewayAPI.aspx",
        "https://telehealth-sa.example/DeliverData/GatewayAPI.aspx",
				"https://telehealth-tw.example/DeliverData/GatewayAPI.aspx",
				"http://203.0.113.23/demosite/DeliverData/GatewayAPI.aspx"
    };
	//type : 0 int, 1 string, 2 float
    public static final String insertSettingsSql = " " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'HEIGHT', 0, '170'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GENDER_TYPE', 1, '0'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_UNIT', 1, '1'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_EMAIL', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_PHONE', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_FIRSTNAME', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('INIT_LASTNAME', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('USERNAME', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('PASSWORD', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('METER', 1, ''); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('REGISTER_EXTENSION', 1, ''); " +

			"INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('INITIALIZED', 0, '0'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('KT_HIGH', 2, '" + ThresholdDefaults.KT_HIGH + "'); " +
            
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('HCT_LOW', 0, '" + ThresholdDefaults.HCT_LOW + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('HCT_HIGH', 0, '" + ThresholdDefaults.HCT_HIGH + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('HB_LOW', 2, '" + ThresholdDefaults.HB_LOW + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('HB_HIGH', 2, '" + ThresholdDefaults.HB_HIGH + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('CHOL_HIGH', 0, '" + ThresholdDefaults.CHOL_HIGH + "'); " +
            
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('UA_LOW', 2, '" + ThresholdDefaults.UA_LOW + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('UA_HIGH', 2, '" + ThresholdDefaults.UA_HIGH + "'); " +
			
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('AC_TARGET_LOW', 0, '" + ThresholdDefaults.AC_TARGET_LOW + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('AC_TARGET_HIGH', 0, '" + ThresholdDefaults.AC_TARGET_HIGH + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('PC_TARGET_LOW', 0, '" + ThresholdDefaults.PC_TARGET_LOW + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('PC_TARGET_HIGH', 0, '" + ThresholdDefaults.PC_TARGET_HIGH + "'); " +
            
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('NIGHT_TARGET_LOW', 0, '" + ThresholdDefaults.NIGHT_TARGET_LOW + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('NIGHT_TARGET_HIGH', 0, '" + ThresholdDefaults.NIGHT_TARGET_HIGH + "'); " +
            
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('SLEEP_TARGET_LOW', 0, '" + ThresholdDefaults.SLEEP_TARGET_LOW + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('SLEEP_TARGET_HIGH', 0, '" + ThresholdDefaults.SLEEP_TARGET_HIGH + "'); " +
            
            
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('AC_TARGET_LOW2', 2, '" + ThresholdDefaults.AC_TARGET_LOW2 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('AC_TARGET_HIGH2', 2, '" + ThresholdDefaults.AC_TARGET_HIGH2 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('PC_TARGET_LOW2', 2, '" + ThresholdDefaults.PC_TARGET_LOW2 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('PC_TARGET_HIGH2', 2, '" + ThresholdDefaults.PC_TARGET_HIGH2 + "'); " +
            
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('NIGHT_TARGET_LOW2', 2, '" + ThresholdDefaults.NIGHT_TARGET_LOW2 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('NIGHT_TARGET_HIGH2', 2, '" + ThresholdDefaults.NIGHT_TARGET_HIGH2 + "'); " +
            
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('SLEEP_TARGET_LOW2', 2, '" + ThresholdDefaults.SLEEP_TARGET_LOW2 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('SLEEP_TARGET_HIGH2', 2, '" + ThresholdDefaults.SLEEP_TARGET_HIGH2 + "'); " +
            
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GET_UP_TIME', 1, '" + "07:00" + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('BREAKFAST_TIME', 1, '" + "08:00" + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('LUNCH_TIME', 1, '" + "12:00" + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('DINNER_TIME', 1, '" + "18:00" + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SLEEP_TIME', 1, '" + "23:00" + "'); " +
            
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GATEWAY_TYPE', 1, '" + "TDLink" + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GATEWAY_ID', 1, '" + "1122334455667788" + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('TELEHEALTH_URL', 1, '" + "" + "'); " +

            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SHEALTH_SW', 1, '" + "0" + "'); " +

            "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SHEALTH_AUTO_SW', 1, '" + "0" + "');";

    /**
     * Repeats exactly the eight float target rows that insertSettingsSql already inserts, the
     * *_LOW2 and *_HIGH2 names with conf_value_type 2. Because conf_name is UNIQUE, running this
     * script on a setting table already filled by insertSettingsSql fails on its first row. It
     * only succeeds where those eight names are absent. The values track ThresholdDefaults:
     * AC_TARGET_LOW2, 3.8f, is written as '3.8', and NIGHT_TARGET_HIGH2, which chains back to
     * AC_TARGET_HIGH2, is written as '5.5'.
     */
    public static final String floatSettingsSql = " " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('AC_TARGET_LOW2', 2, '" + ThresholdDefaults.AC_TARGET_LOW2 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('AC_TARGET_HIGH2', 2, '" + ThresholdDefaults.AC_TARGET_HIGH2 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('PC_TARGET_LOW2', 2, '" + ThresholdDefaults.PC_TARGET_LOW2 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('PC_TARGET_HIGH2', 2, '" + ThresholdDefaults.PC_TARGET_HIGH2 + "'); " +
            
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('NIGHT_TARGET_LOW2', 2, '" + ThresholdDefaults.NIGHT_TARGET_LOW2 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('NIGHT_TARGET_HIGH2', 2, '" + ThresholdDefaults.NIGHT_TARGET_HIGH2 + "'); " +
            
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('SLEEP_TARGET_LOW2', 2, '" + ThresholdDefaults.SLEEP_TARGET_LOW2 + "'); " +
            "INSERT INTO setting ( conf_name, conf_value_type, conf_ft_value)  VALUES('SLEEP_TARGET_HIGH2', 2, '" + ThresholdDefaults.SLEEP_TARGET_HIGH2 + "');";

}
