/*
 * Gives each kind of data exchanged between a probe and the central a fixed int code. Senders tag
 * a payload with one of these codes and receivers register for a code, as EEDataACKListener does
 * with DATA_ACK. It registers under that code, reports it as its module ID and sends its status
 * answers with it. The codes fall into numbered bands rather than one sequence, and every value
 * declared here is distinct. Only the int goes with the data, so two names sharing a value could
 * not be told apart by the receiver.
 */
package com.me.opmanager.extranet.remote.communication.fw;

public interface DataTransferID
{
    /**
     * Codes 0 to 29 run without a gap; the other bands start at 218 and reach 5001, with numbers
     * left out between them in this interface.
     */
    public static final int ID_REQUEST = 0;
    public static final int TOPOLOGY = 1;
    public static final int EVENT = 2;
    public static final int COLLECT_DATA = 3;
    public static final int APPLN_DATA = 4;
    public static final int CONFIG = 5;
    public static final int COMMAND = 6;
    public static final int COLLECTED_INFO = 7;
    public static final int CONF_UPDATE = 8;
    public static final int REGIONAL_SHUTDOWN = 9;
    public static final int SYSLOG = 10;
    public static final int POLLED_DATA = 11;
    public static final int INETSERVICE = 12;
    public static final int DOWNLOAD_REQUEST = 13;
    public static final int PATCH_VERSION = 14;
    public static final int MIBBROWSER = 15;
    public static final int PROBE_STATUS = 16;
    /**
     * The acknowledgement listener uses this one code in three places: to register for
     * notifications on both probe and central, as its getModuleID value, and as the code of the
     * status map the central sends back to a probe. Changing it changes all three at once.
     */
    public static final int DATA_ACK = 17;
    public static final int DOWNLOAD_AT_STARTUP = 18;
    public static final int DATADICTIONARY = 19;
    public static final int DATA_ARCHIVES = 20;
    public static final int LICENSE_CHECK = 21;
    public static final int NETWORKSHARE_CHECK = 22;
    public static final int MSP_REQUEST = 23;
    public static final int MSP_RESPONSE = 24;
    public static final int MSP_DEVICE_SCHEDULER = 25;
    public static final int WEB_SOCKET_CONNECTION = 26;
    public static final int SYNC_CENTRAL_USERENTITIES = 27;
    public static final int REPORTS = 28;
    public static final int LAMA = 29;
    /**
     * Codes 30 to 217 are skipped. In this band, 226 and 227 are not declared.
     */
    public static final int EE_SETTINGS = 218;
    public static final int DEVICETEMPLATE_CONFIG_EDITDELETE = 219;
    public static final int SYSLOG_EDIT = 220;
    public static final int EVENTLOGEDIT = 221;
    public static final int TRAPEDIT = 222;
    public static final int CATEGORYADDITION = 223;
    public static final int CATEGORYDELETION = 224;
    public static final int CENTRALSTANDBYDETAILS = 225;
    /**
     * Declared ahead of 228 though its value is higher, so declaration order is not numeric order;
     * check the whole interface before choosing a new number.
     */
    public static final int SCRIPTMONITORUPDATE = 229;
    public static final int SCRIPTMONITORDELETE = 228;
    public static final int PPM_DOWNLOAD_REQUEST = 230;
    /**
     * Mostly the *_MICKEY_DATAOBJECT and monitor-data codes; in 318 to 389, the numbers 327, 343,
     * 344, 346 to 348, 351 and 352 are not declared.
     */
    public static final int MICKEY_DATAOBJECT = 318;
    public static final int DEVICETEMPLATE_CONFIG_ADD = 319;
    public static final int DEVICETEMPLATE_CONFIG_GRAPHADDITION = 320;
    public static final int CUSTOMFIELD_ADD = 321;
    public static final int SYSLOG_ADDDELETE = 322;
    /**
     * Kept though deprecated, so 323 and 324 stay taken; EVENTLOG_ADDITION and EVENTLOG_DELETION
     * below are separate codes (362 and 363), not aliases of these.
     */
    @Deprecated
    public static final int EVENTLOGADDITION = 323;
    @Deprecated
    public static final int EVENTLOGDELETION = 324;
    public static final int TRAPADDITION = 325;
    public static final int TRAPDELETION = 326;
    public static final int SERVICEDATA = 328;
    public static final int NTSERVICEDATA = 329;
    public static final int PROCESSTEMPLATEDATA = 330;
    public static final int FILEFOLDERTEMPLATEDATA = 331;
    public static final int IPSLA_MONITOR_DATA = 332;
    public static final int PROCESS_MONITOR_DATA = 333;
    /**
     * Deprecated but still holds 334; WINDOWS_SERVICES_MONITOR_DATA is the distinct value 361.
     */
    @Deprecated
    public static final int NTSERVICES_MONITOR_DATA = 334;
    public static final int FILEFOLDER_MONITOR_DATA = 335;
    public static final int ADMSSQLEXCHANGESERVICE_MONITOR_DATA = 336;
    public static final int CUSTOMFIELDDATA = 337;
    public static final int INTF_THRESHOLD_DATA = 338;
    public static final int VMWARE_MONITOR_DATA = 339;
    public static final int DEVICETEMPLATE_VI_VMWARE_EDIT = 340;
    public static final int SCRIPTMONITORADD = 341;
    public static final int HARDWARE_DATA = 342;
    public static final int PERF_GET_MAX_ID = 345;
    public static final int UCS_DATA = 350;
    public static final int DATACENTER_DELETE = 353;
    public static final int ADVANCE_MODE = 354;
    public static final int INSERT_QUERY = 355;
    public static final int DEFAULT_INTERFACE = 356;
    /**
     * Out of numeric order: 349 falls between PERF_GET_MAX_ID (345) and UCS_DATA (350), yet it is
     * declared after 356.
     */
    public static final int RERUN_ARCHIVE = 349;
    public static final int CENTRAL_DETAILS_UPDATE = 357;
    public static final int ADD_UPDATE_MICKEY = 358;
    public static final int UPDATE_INTERFACETEMPLATE = 359;
    public static final int UPDATE_QUERY = 360;
    public static final int WINDOWS_SERVICES_MONITOR_DATA = 361;
    public static final int EVENTLOG_ADDITION = 362;
    public static final int EVENTLOG_DELETION = 363;
    public static final int XEN_MICKEY_DATAOBJECT = 364;
    public static final int NUTANIX_MICKEY_DATAOBJECT = 365;
    public static final int IPMI_MICKEY_DATAOBJECT = 366;
    public static final int HYPERV_MICKEY_DATAOBJECT = 367;
    public static final int DEVICES_FIREWALL_MICKEY_DATAOBJECT = 368;
    public static final int INTERFACE_MICKEY_DATAOBJECT = 369;
    public static final int DEVICE_MICKEY_DATAOBJECT = 370;
    public static final int UCS_MICKEY_DATAOBJECT = 371;
    public static final int SWITCH_STACK_MICKEY_DATAOBJECT = 372;
    public static final int WIRELESS_MICKEY_DATAOBJECT = 373;
    public static final int HARDWARE_MICKEY_DATAOBJECT = 374;
    public static final int SDN_MICKEY_DATAOBJECT = 375;
    public static final int STORAGE_MICKEY_DATAOBJECT = 376;
    public static final int VIRTUALIZATION_MICKEY_DATAOBJECT = 377;
    public static final int VMWARE_MICKEY_DATAOBJECT = 378;
    public static final int NWPATH_MICKEY_DATAOBJECT = 379;
    public static final int RCA_MICKEY_DATAOBJECT = 380;
    public static final int PERFGROUP_MICKEY_DATAOBJECT = 381;
    public static final int MERAKI_MICKEY_DATAOBJECT = 382;
    public static final int WLC_MICKEY_DATAOBJECT = 383;
    public static final int SUPPRESS_ALARM_MICKEY_DATAOBJECT = 384;
    public static final int AGENT_MICKEY_DATAOBJECT = 385;
    public static final int FILE_ARCHIVING_SYNC = 386;
    public static final int AVAILABILITY_MICKEY_DATAOBJECT = 387;
    public static final int REST_API_MICKEY_DATAOBJECT = 388;
    public static final int SWITCH_STACK_MICKEY_DATAOBJECT_SYNC = 389;
    public static final int USER_MGMT_USER = 400;
    public static final int USER_MGMT_UPDATE_CONTACT = 401;
    public static final int AD_DETAILS = 402;
    public static final int RADIUS_DETAILS = 403;
    public static final int USER_MGMT_CHANGE_PASSWORD = 404;
    public static final int EXTERNAL_KEYS = 405;
    public static final int TRUSTED_CERTS = 406;
    public static final int ROLE_MGMNT = 407;
    public static final int SYNC_DATA = 408;
    public static final int PERFORMANCE_MONITOR_ASSOCIATION = 409;
    /**
     * 450 is declared inside the 400 band, whose codes continue at 410 to 414 and 420 to 423.
     */
    public static final int MO_UPDATE = 450;
    public static final int MAIL_SERVER_SETTINGS = 410;
    public static final int SMS_SETTINGS = 411;
    public static final int PROXY_SERVER_SETTINGS = 412;
    public static final int REBRANDING_SETTINGS = 413;
    public static final int OAUTH_PROVIDER = 414;
    public static final int EE_USER_SYNC_MIGRATION = 420;
    public static final int EE_USER_ENTITIES_MIGRATION = 421;
    public static final int USER_MGMT_ENTITIES = 422;
    public static final int USER_MODULES_SYNC=423;
    /**
     * The 530 to 582 range is nearly contiguous; 538 to 549 and 558 are not declared.
     */
    public static final int MSP_EDITION = 530;
    public static final int REBRAND_CUSTOMER = 531;
    public static final int IMMEDIATE_REQUEST = 532;
    public static final int DELETE_DOMAIN = 533;
    public static final int UPDATE_DOMAIN = 534;
    public static final int USER_MGMT_UPDATE_PASSWORD_POLICY = 535;
    public static final int USER_MGMT_UPDATE_LANGUAGE = 536;
    public static final int CUSTOMER_LICENSE_COUNT_UPDATE = 537;
    public static final int BUSINESSVIEW_ADD = 550;
    public static final int BUSINESSVIEW_UPDATE = 551;
    public static final int BUSINESSVIEW_DELETE = 552;
    public static final int BUSINESSVIEW_SAVE = 553;
    public static final int GROUP_ADD = 554;
    public static final int GROUP_UPDATE = 555;
    public static final int GROUP_DELETE = 556;
    public static final int NAT_UPDATE = 557;
    public static final int HYPERV_CENTRAL_SYNC = 559;
    public static final int PERFGROUP_MONITOR_ASSOCIATION = 560;
    public static final int URL_MONITOR_DATA = 561;
    public static final int LAMA_GROUPNAMES = 562;
    public static final int ALARMPROFILE = 563;
    public static final int DBANALYZER_ADD = 564;
    public static final int PERFORMANCEMONITOR_GRAPH_TO_DEVICETEMPLATE_ASSOCIATION = 565;
    public static final int KEMPCHILD_MO_ADDITION = 566;
    public static final int KEMPCHILD_MAPPING_ID = 567;
    public static final int INSTANCEDATA_UPDATE = 568;
    public static final int CUSTOMFIELD_MONITOR_ASSOCIATION = 569;
    public static final int ADAPTIVETHRESHOLDS_DISABLE = 570;
    public static final int UPDATE_POLLED_DATA = 571;
    public static final int UPGRADE_HEALTH_CHECK_REQUEST = 572;
    public static final int RESTART_SERVICE_REQUEST = 573;
    public static final int PPM_DOWNLOAD_STOP_REQUEST = 574;
    public static final int PPM_DOWNLOAD_REFRESH_REQUEST = 575;
    public static final int UPGRADE_MANAGER_ADDITIONAL_DETAILS = 576;
    public static final int RETRY_PPM_DOWNLOAD = 577;
    public static final int SKIP_FAILOVER_SWITCH_ACTION = 578;
    public static final int MSP_LIN_HOST_UPDATE = 579;
    public static final int FORECASTALERT_RULE_UPDATE = 580;
    public static final int FORECASTALERT_RULE_GLOBALSETTINGS_UPDATE = 581;
    public static final int FORECASTALERT_RULE_POPULATION = 582;
    /**
     * OPUTILS_SPM and OPUTILS_IPAM keep 700 and 701 while deprecated; the *_SYNC codes are the
     * different values 1501 and 1502.
     */
    @Deprecated
    public static final int OPUTILS_SPM = 700;
    @Deprecated
    public static final int OPUTILS_IPAM = 701;
    public static final int OPUTILS_SPM_SYNC = 1501;
    public static final int OPUTILS_IPAM_SYNC = 1502;
    public static final int OPUTILS_DATA = 1503;
    /**
     * From here the codes sit in wide bands by name prefix: NCM at 2600 to 2611, then single codes
     * at 3101, 4100 and 5001.
     */
    public static final int NCM_DEVICE_DETAILS = 2600;
    public static final int NCM_START_UP_DOWNLOAD = 2601;
    public static final int NCM_SETTINGS_DATA_TOPROBES = 2602;
    public static final int NCM_DEVICE_TEMPLATE_TRANSFER = 2603;
    public static final int NCM_PROBE_STATUS_UPDATE = 2604;
    public static final int NCM_INVENTORY_DATA_DISTRIBUTION = 2605;
    public static final int NCM_REPORTS_DATA_DISTRIBUTION = 2606;
    public static final int NCM_FIRMWARE_VULNERABILITY_DATA_DISTRIBUTION = 2607;
    public static final int NCM_START_UP_UPDATE = 2608;
    public static final int NCM_INTEGRATION_DATA_DISTRIBUTION = 2609;
    public static final int NCM_DEVICE_SYNC = 2610;
    public static final int NCM_CONFIGLET_DISTRIBUTION = 2611;
    public static final int NFA_DEVICE_DETAILS = 3101;
    public static final int FWA_INVENTORY = 4100;
    public static final int APM_PLUGIN = 5001;
    
}
