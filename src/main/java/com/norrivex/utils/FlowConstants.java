/*
 * Holds only static final constants shared across the application: database connection names,
 * numeric status and type codes, SimpleDateFormat patterns, date bounds, envelope tag strings and
 * audit action codes. Several groups reuse the same small integers with different meanings, so a
 * value only has meaning within its group, and two groups are bit flags that can be combined.
 */
package com.norrivex.utils;

import java.util.Date;

/**
 * Most constants used by FLOW Functionary.
 */
public class FlowConstants
{
    // Name of main WEB app.
    public static final String MAIN_WEBAPP_NAME = "flow";

    // EJB constants
    

    // database connection names

    public static final String EJB_CONNECTION = "dbConn";

    /**
     * Transactional counterpart of EJB_CONNECTION; the four names pair plain and Tx variants for
     * the main and master connections.
     */
    public static final String EJB_TX_CONNECTION = "dbTxConn";

    public static final String EJB_MASTER_CONNECTION = "dbMasterConn";

    public static final String EJB_MASTER_TX_CONNECTION = "dbMasterTxConn";

    // Access key validation failure codes
    public static final int PK_VALIDATE_OK = 0;

    /**
     * PK_VALIDATE_OK is 0 and each failure reason is a distinct non-zero code, so a result can be
     * checked against 0 first.
     */
    public static final int PK_VALIDATE_INVALID = 1;

    public static final int PK_VALIDATE_INUSE = 2;

    public static final int PK_VALIDATE_WRONG_WEBAPP = 3;

    public static final int PK_VALIDATE_OUTOFDATE = 4;
    
    // Time conversion 
    public static final long MILLISECONDS_DAY = 86400000;

    /**
     * SECONDS_DAY is 24 * 60 * 60 = 86400, and MILLISECONDS_DAY above is that times 1000.
     */
    public static final long SECONDS_DAY = 86400;

    // Back button types for NavigationControl
    public static final int NC_BACK_TYPE_DEFAULT = 0;

    /**
     * Back and next button types share the values 0, 1 and 2 for default, URL and post.
     */
    public static final int NC_BACK_TYPE_URL = 1;

    public static final int NC_BACK_TYPE_POST = 2;

    // Next button types for NavigationControl
    public static final int NC_NEXT_TYPE_DEFAULT = 0;

    public static final int NC_NEXT_TYPE_URL = 1;

    public static final int NC_NEXT_TYPE_POST = 2;

    // History marker URL
    public static final String URL_DUMMY_HISTORY = "/DummyHistoryMarker";
    
    // Date variable format
    public static final String DATE_VARIABLE_FORMAT_STR = "dd/MM/yyyy";

    // Date variable display format
    public static final String DATE_VARIABLE_DISPLAY_FORMAT = "dd MMM yyyy";
    
    // Alternative Date variable formats
    public static final String DATE_VARIABLE_FORMAT_STR_ALT = "yyyy-MM-dd";
    /**
     * Matches the text produced by java.util.Date.toString: weekday, month name, day, time, zone
     * and year.
     */
    public static final String DATE_VARIABLE_FORMAT_STR_ALT1 = "EEE MMM dd HH:mm:ss zzz yyyy";
    /**
     * Puts the time with milliseconds before the day/month/year date, the reverse of the order in
     * SQL_SERVER_DATETIME_FORMAT.
     */
    public static final String DATE_VARIABLE_FORMAT_STR_ALT2 = "HH:mm:ss.SSS dd/MM/yyyy";    
    
    // Date & time formatting for document variables
    public static final String SYSTEM_CONTEXT_LONG_FORMAT = "dd MMMM yyyy";
    /**
     * HH is the 24-hour clock field, so afternoon times appear as 13 to 23 with no AM/PM marker.
     */
    public static final String SYSTEM_CONTEXT_TIME_FORMAT = "HH:mm";    
    
    // SQL date and date with time formats
    public static final String SQL_SERVER_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Year first, with a space before the time and no milliseconds.
     */
    public static final String SQL_SERVER_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";    
    
    // Max and min core dates.
    public static final Date CORE_MAX_DATE = new Date( (new Long("253402300799000")).longValue());
    /**
     * Both bounds are milliseconds from the epoch, parsed from strings as longs; the minimum is
     * negative, so it falls before the epoch.
     */
    public static final Date CORE_MIN_DATE = new Date( (new Long("-2366755200000")).longValue());

    // Illegal characters
    public static final String[] ILLEGAL_CHARS = {".", "/", ";", ":", "@", "#", "~", "[", "]", "{", "}", "<", ">", "?", "!", "\"", "Ł", "$", "%", "^", "&", "*", "(", ")", "\\", "|", "-", "_", "+", "=", "`", "¬"}; 
    
    // Status of user account
    public static final int USER_STATUS_ENABLED = 0;
    /**
     * Enabled is 0 while incomplete is 2; the purchase statuses below use 0 for incomplete
     * instead.
     */
    public static final int USER_STATUS_DISABLED = 1;
    public static final int USER_STATUS_INCOMPLETE = 2;

    // Purchase Status of user account
    public static final int PURCHASE_STATUS_INCOMPLETE = 0;
    /**
     * Complete is 1 here, the opposite of ORG_STATUS, where complete is 0.
     */
    public static final int PURCHASE_STATUS_COMPLETE = 1;
    
    // User titles
    public static final int USER_TITLE_MR = 0;

    public static final int USER_TITLE_MRS = 1;

    public static final int USER_TITLE_MS = 2;

    public static final int USER_TITLE_MISS = 3;

    public static final int USER_TITLE_DR = 4;

    public static final int USER_TITLE_PROF = 5;

    /**
     * OTHER is 9, not 6, so titles are not a contiguous range: 0 to 5 plus 9.
     */
    public static final int USER_TITLE_OTHER = 9;
    
    // Status of a business entitiy
    public static final int ORG_STATUS_COMPLETE = 0;

    /**
     * Complete is 0 and incomplete 1, reversed from the purchase status codes.
     */
    public static final int ORG_STATUS_INCOMPLETE = 1;

    // Status of an employee
    public static final int EMP_STATUS_CURRENT = 0;
    /**
     * For employees, notes and benefits, 0 is the live state and 1 the deleted or invalid one.
     */
    public static final int EMP_STATUS_DELETED = 1;
    
    // Status of an employee's note
    public static final int EMPNOTE_STATUS_VALID = 0;
    public static final int EMPNOTE_STATUS_DELETED = 1;
    
    // Status of an employee benefit
    public static final int EMP_BENEFIT_VALID = 0;
    public static final int EMP_BENEFIT_INVALID = 1;
    
    // Employee contact types
    public static final int EMP_CONTACTTYPE_SELF = 0;
    /**
     * Contact type 0 is the employee's own details, 1 an emergency contact.
     */
    public static final int EMP_CONTACTTYPE_EMERGENCY = 1;
    
    // Relationship categories
    public static final int EMP_RELATIONSHIP_DOCTOR = 1;
    /**
     * Relationship categories start at 1; no constant in this group uses 0.
     */
    public static final int EMP_RELATIONSHIP_PARENT = 2;
    public static final int EMP_RELATIONSHIP_SPOUSE = 3;
    public static final int EMP_RELATIONSHIP_PARTNER = 4;
    public static final int EMP_RELATIONSHIP_FRIEND = 5;
    public static final int EMP_RELATIONSHIP_OTHER = 6;
    
    // Salary period types
    public static final int EMP_PERIOD_HOUR = 1;
    /**
     * Salary periods run 1 to 5 from hour to year in increasing length.
     */
    public static final int EMP_PERIOD_DAY = 2;
    public static final int EMP_PERIOD_WEEK = 3;
    public static final int EMP_PERIOD_MONTH = 4;
    public static final int EMP_PERIOD_YEAR = 5;
    
    // Absence types
    public static final int EMP_ABSENCE_UNPAID = 0;
    /**
     * Absence types are 0 unpaid and 1 paid.
     */
    public static final int EMP_ABSENCE_PAID = 1;
    
    // Organisation types
    public static final String ORG_TYPE_PLC = "Public Limited Company (PLC)";
    /**
     * Organisation types are full display strings, so a comparison against them matches on the
     * exact text, case and punctuation included.
     */
    public static final String ORG_TYPE_LTD = "Private Limited";
    
    // Number of variables per row
    public static final int VARIABLES_PER_ROW = 400;    
    
    // Flow Variable XML encoding type designations
    public static final String FLOW_XML_VARIABLES = "VARIABLES";

    /**
     * Paired element names, plural and singular, for the flow variable XML encoding.
     */
    public static final String FLOW_XML_VARIABLE = "VARIABLE";
    
    // CaseStudy Output Filetype bit values
    public static final int CS_OUTPUT_PDF = 1;
    /**
     * Output types are powers of two so several can be OR-ed into one int: PDF | HTML is 1 | 4 =
     * 5, and a type is present when value & flag is non-zero.
     */
    public static final int CS_OUTPUT_RTF = 2;
	public static final int CS_OUTPUT_HTML = 4;
    public static final int CS_OUTPUT_PCL = 8;    
    
    // Status of a CaseStudy
    public static final int CS_STATUS_EDITABLE = 0;
    /**
     * Case study statuses run 0 to 3, with deleted between editable and finalised, so the values
     * are codes, not an ordering.
     */
    public static final int CS_STATUS_DELETED = 1;
    public static final int CS_STATUS_FINALISED = 2; 
    public static final int CS_STATUS_COMPLETE = 3;
    
    // Supported document types
    public static final int FLOW_TYPE_AUTHOR = 1;
    public static final int FLOW_TYPE_ADVISOR = 2;
    /**
     * BOTH is 3, equal to AUTHOR | ADVISOR (1 | 2), so the type can also be tested as bit flags.
     */
    public static final int FLOW_TYPE_BOTH = 3;
    
    // Default xsl document ID
    public static final String XSL_XML_APP = "BEP";
    /**
     * The XSL identifiers are strings, including the instance number "0".
     */
    public static final String XSL_XML_DOCFORM_INST = "0";
    public static final String XSL_XML_DOLINK0 = "dolink0";        
    
    //USAGE Audit codes
    public static final int USAGE_AUDIT_ACTION_NEW = 1;
    /**
     * Audit action codes are consecutive from 1 to 30 with no gaps, so the next free number is 31.
     */
    public static final int USAGE_AUDIT_ACTION_EDIT = 2;
    public static final int USAGE_AUDIT_ACTION_CLONE = 3;
    public static final int USAGE_AUDIT_ACTION_FINALISE = 4;
    public static final int USAGE_AUDIT_ACTION_LOGIN = 5;
    public static final int USAGE_AUDIT_ACTION_INCPWD = 6;
    public static final int USAGE_AUDIT_ACTION_ACCDISBD = 7;
    public static final int USAGE_AUDIT_ACTION_REGISTRATION = 8;
    public static final int USAGE_AUDIT_ACTION_UPGRADE_FROM_EVAL = 9;
    public static final int USAGE_AUDIT_ACTION_ORG_RENEWAL = 10;
    public static final int USAGE_AUDIT_ACTION_UPGRADE_COMBO = 11;
    public static final int USAGE_AUDIT_ACTION_RESELLER_SUB_ENDS = 12;
    public static final int USAGE_AUDIT_ACTION_RESELLER_PURCHASE = 13;
    public static final int USAGE_AUDIT_ACTION_REQUEST_LIVE_KEY = 14;
    public static final int USAGE_AUDIT_ACTION_REQUEST_EVAL_KEY = 15;
    public static final int USAGE_AUDIT_ACTION_REQUEST_FLOW_KEY = 16;
    public static final int USAGE_AUDIT_ACTION_PURCH_KEY_MANUAL_ADJUSTMENT = 17;
    public static final int USAGE_AUDIT_ACTION_USED_KEY_MANUAL_ADJUSTMENT = 18;    
    public static final int USAGE_AUDIT_ACTION_PURCH_KEY_CARRIED_FORWARD = 19;   
    public static final int USAGE_AUDIT_ACTION_IMPORT_DOCUMENT = 20;
    public static final int USAGE_AUDIT_ACTION_RECEIVED_OUTPUTS = 21;
    public static final int USAGE_AUDIT_ACTION_RECEIVED_GUIDANCE = 22;
    public static final int USAGE_AUDIT_ACTION_ADMIN_CONSOLE = 23;
    public static final int USAGE_AUDIT_ACTION_BUSINESSCLUB_LINK = 24;
    public static final int USAGE_AUDIT_ACTION_LAPSE_COMBOORG = 25;
    public static final int USAGE_AUDIT_ACTION_UPGRADE_SUPERBUNDLE = 26;
    
    public static final int USAGE_AUDIT_ACTION_PAYROLL_REGISTRATION = 27;
    public static final int USAGE_AUDIT_ACTION_PAYROLL_LOGINACCESS = 28;
    public static final int USAGE_AUDIT_ACTION_PROMO_CODE_ENTERED = 29;
    public static final int USAGE_AUDIT_ACTION_UPGRADE_EQPD = 30;
       
    // Finalised document email stages
    public static final String EMAIL_STAGE_DRAFT = "draft";
    /**
     * Stage values are lower-case strings; "both" is a third value of its own beside draft and
     * finalised, not a combination of them.
     */
    public static final String EMAIL_STAGE_BOTH = "both";
    public static final String EMAIL_STAGE_FINALISED = "finalised";
    
    // Envelope and document status
    public static final int ENVELOPE_NOT_SENT = -2;
    /**
     * The two not-sent and sent states are negative and the outcomes 0 or above; no constant uses
     * 4, so parked pending is 5.
     */
    public static final int ENVELOPE_SENT = -1;
    public static final int ENVELOPE_ACCEPTED = 0;
    public static final int ENVELOPE_REJECTED = 1;
    public static final int ENVELOPE_ACCEPTED_WITH_CHANGES = 2;
    public static final int ENVELOPE_PENDING = 3; 
    public static final int ENVELOPE_PARKED_PENDING = 5;

    // Envelope processor tags
    // Document status
    public static final String ENV_TAG_INCORPORATION_NUMBER = "1000";
    /**
     * Tags are numeric strings, not ints; document tags sit in the 1000 range.
     */
    public static final String ENV_TAG_DOCUMENT_NUMBER = "1004";
    public static final String ENV_TAG_DOCUMENT_STATUS = "1006";
    public static final String ENV_TAG_COMPANY_NAME = "1010";
    public static final String ENV_TAG_COMPANY_AUTH_CODE = "1011";
    // Envelope tags
    public static final String ENV_TAG_PRESENTER_ID = "6100";
    /**
     * Envelope tags run in the 6100 range, with 6199 marking the end of an envelope.
     */
    public static final String ENV_TAG_ENVELOPE_NUMBER = "6103";
    public static final String ENV_TAG_ENVELOPE_CREATE_DATE = "6104";
    public static final String ENV_TAG_ENVELOPE_CREATE_TIME = "6105";
    public static final String ENV_TAG_ENVELOPE_NUM_FORMS = "6106";
    public static final String ENV_TAG_RESPONSE_NUM_FORMS = "6107";
    public static final String ENV_TAG_RESPONSE_CREATE_DATE = "6108";
    public static final String ENV_TAG_RESPONSE_CREATE_TIME = "6109";
    public static final String ENV_TAG_ENVELOPE_TYPE = "6110";
    public static final String ENV_TAG_HEADER_PROTOCOL_VERS = "6111";
    public static final String ENV_TAG_PRESENTER_AUTH_CODE = "6112";
    public static final String ENV_TAG_MESSAGE_OF_DAY = "6113";
    public static final String ENV_TAG_EXCEPTION_CODE = "6114";
    public static final String ENV_TAG_EXCEPTION_TEXT = "6115";
    public static final String ENV_TAG_END_ENVELOPE = "6199";
    
 
    // Reseller Contact States
    public static final int RESELLER_CONTACT_ACTIVE = 0;
    /**
     * Reseller contact states are 0 active, 1 deleted, 2 disabled.
     */
    public static final int RESELLER_CONTACT_DELETED = 1;
    public static final int RESELLER_CONTACT_DISABLED = 2;
    
    
    // ENUMS for date ranges 
    public static final int ONE_WEEK = 1;
    /**
     * Date-range choices are ordinal codes 1 to 7, not lengths: ONE_MONTH is 3 and ALL_DATES 7.
     */
    public static final int TWO_WEEKS = 2;
    public static final int ONE_MONTH = 3;
    public static final int THREE_MONTHS = 4;
    public static final int SIX_MONTHS = 5;
    public static final int TWELVE_MONTHS = 6;
    public static final int ALL_DATES = 7;
    
    // Discount types
    public static final int DISCOUNTTYPE_PERCENTAGE = 0;
    /**
     * Discount type 0 is a percentage, 1 a currency amount.
     */
    public static final int DISCOUNTTYPE_CURRENCY  = 1;
    
    //ProductKey levels
    public static final int PRODUCT_KEY_LEVEL_LIVE_HELPLINE = 0;
    /**
     * Product key levels 0 and 1 are live keys with and without helpline, 2 and 3 evaluation keys.
     */
    public static final int PRODUCT_KEY_LEVEL_LIVE_NO_HELPLINE = 1;
    public static final int PRODUCT_KEY_LEVEL_EVAL_UNRESTRICTED = 2;
    public static final int PRODUCT_KEY_LEVEL_EVAL_RESTRICTED = 3;
    
}
