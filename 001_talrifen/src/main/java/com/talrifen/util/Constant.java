/*
 * Holds shared int and String constants: message and key codes, composition flags, context-menu
 * ids, selection handle kinds, gesture codes, input modes and types, configuration element and
 * attribute names, bootstrap and resource file names, layout, rotation and focus codes, fixed
 * timer ids, resource type names and request codes. The class has no state or methods. The int
 * fields and the literal-initialized Strings are compile-time constants copied into the code that
 * uses them, so callers must be rebuilt after a value changes.
 */
package com.talrifen.util;

@SuppressWarnings(value={"unused"})
public class Constant {

	// These three key message codes are consecutive, 0x0100 to 0x0102, and share one int space
	// with the composition message codes below, so a new code must not reuse any of them.
	public static final int WM_KEYDOWN              = 0x0100;
	public static final int WM_KEYUP                = 0x0101;
	public static final int WM_CHAR                 = 0x0102;

	// windows ime noti
	public static final int WM_IME_NOTIFY			= 0x0282;
	public static final int WM_IME_CHAR				= 0x0286;
	public static final int WM_IME_STARTCOMPOSITION	= 0x010D;
	public static final int WM_IME_ENDCOMPOSITION	= 0x010E;
	public static final int WM_IME_COMPOSITION		= 0x010F;

    // Each GCS_ value is a single bit, so several can be ORed into one mask and tested with &; for
    // example GCS_COMPSTR | GCS_CURSORPOS is 0x88. The bits 0x0040 and 0x0400 have no name here.
    public static final int GCS_COMPREADSTR		 =	0x0001;
    public static final int GCS_COMPREADATTR	 =	0x0002;
    public static final int GCS_COMPREADCLAUSE   = 	0x0004;
    public static final int GCS_COMPSTR		     =	0x0008;
    public static final int GCS_COMPATTR		 =	0x0010;
    public static final int GCS_COMPCLAUSE	     =	0x0020;
    public static final int GCS_CURSORPOS		 =	0x0080;
    public static final int GCS_DELTASTART	     =	0x0100;
    public static final int GCS_DELCOMPSINGTEXT  =	0x0200;
    public static final int GCS_RESULTSTR		 =	0x0800;
    public static final int GCS_RESULTCLAUSE	 =	0x1000;

	// windows vk
	public static final int VK_BACK            = 0x08;
	public static final int VK_SHIFT           = 0x10;
	public static final int VK_ESCAPE          = 0x1B;
	public static final int VK_DELETE          = 0x2E;
	public static final int VK_ENTER           = 0x0D;
	public static final int VK_SPACE           = 0x20;
	public static final int VK_LEFT            = 0x25;
	public static final int VK_RIGHT           = 0x27;
	public static final int VK_UP              = 0x26;
	public static final int VK_DOWN            = 0x28;
	public static final int VK_TAB             = 0x09;
	
	// Six consecutive ids run from 0x9C44, which is 40004, to 0x9C49. A new menu command needs a
	// value outside that range so that each id stays unique.
	public static final int CY_EDIT_CONTEXTMENU_CUT         = 0x9C44;
	public static final int CY_EDIT_CONTEXTMENU_COPY		= 0x9C45;
	public static final int CY_EDIT_CONTEXTMENU_PASTE       = 0x9C46;
	public static final int CY_EDIT_CONTEXTMENU_DELETE      = 0x9C47;
	public static final int CY_EDIT_CONTEXTMENU_SELECTALL   = 0x9C48;
	public static final int CY_EDIT_CONTEXTMENU_SELECTWORD  = 0x9C49;
	
	/** java stylus **/
	public static final int SELECTION_HANDLE_MIDDLE      = 0;
	public static final int SELECTION_HANDLE_LEFF        = 1;
	public static final int SELECTION_HANDLE_RIGHT       = 2;
	public static final int SELECTION_HANDLE_LEFF_RIGHT  = 3;
	public static final int SELECTION_HANDLE_ALL         = 4;

	// The two gesture codes differ only in the low bits, 0x1101 against 0x1102.
	public static final int DROID_GESTURE_DBTAP = 0x1101;
	public static final int DROID_GESTURE_LONGPRESS = 0x1102;

	
	// IME_MODE
	public static final int CY_IMM_NONE					= 0x00;
	public static final int CY_IMM_NATIVE				= 0x01;
	public static final int CY_IMM_ALPHA				= 0x02;
	public static final int CY_IMM_ALPHA_FULL			= 0x03;
	public static final int CY_IMM_HANGUL				= 0x04;
	public static final int CY_IMM_HANGUL_FULL			= 0x05;
	public static final int CY_IMM_KANA					= 0x06;
	public static final int CY_IMM_KANA_FULL			= 0x07;
	public static final int CY_IMM_HIRA					= 0x08;
	public static final int CY_IMM_DIRECT				= 0x09;
	public static final int CY_IMM_PASSWORD				= 0x0A;
    
	// IME_INPUT_TYPE
	public static final int CY_INPUT_NONE				= 0x00;
    public static final int CY_INPUT_NUMBER				= 0x02;	

	// Each String built with new String is a separate object from the equal literal, so these must
	// be compared with equals(); == against the literal "plugin" is false.
	public static final String PLUGIN_CONFIG	= new String("plugin-config");
	public static final String PLUGIN			= new String("plugin");
	public static final String VIEW				= new String("view");
	public static final String NAME				= new String("name");
	public static final String CLASS			= new String("class");
	
	// These names are capitalized, and matching is case-sensitive, so THEME, "Theme", and
	// THEME_LOWERCASE, "theme", are different keys.
	public static final String TYPEDEFINITION	= new String("TypeDefinition");
	public static final String UPDATE = new String("Update");
	public static final String ITEM = new String("Item");
	public static final String OS				= new String("Os");
	public static final String DEVICE			= new String("Device");
	public static final String RESOURCE			= new String("Resource");
	public static final String ERRORDEFINE		= new String("ErrorDefine");
	public static final String INFO				= new String("Info");
	public static final String CATEGORY			= new String("Category");
	public static final String DATA				= new String("Data");
	public static final String LANGUAGE			= new String("Language");
	public static final String ERRORS			= new String("Errors");
	public static final String ERROR			= new String("Error");
	public static final String WARNINGS			= new String("Warnings");
	public static final String WARNING			= new String("Warning");

	// talrifen-config attribute
	public static final String CONFIG = new String("talrifen-config");
	public static final String APPLICATION = new String("application");
	public static final String DIALOG_POSITION = new String("dialog-position");
	public static final String THEME_LOWERCASE = new String("theme");
	public static final String STYLE = new String("style");
	public static final String NOTIFICATION = new String("notification");
	public static final String ENABLE = new String("enable");
	public static final String HANDLER = new String("handler");
	public static final String UI_HANDLER = new String("ui-handler");
	public static final String PROJECT_ID = new String("project-id");
	public static final String PROJECT_NUMBER = new String("project-number");
	public static final String API_KEY = new String("api-key");
	public static final String UPDATOR = new String("updator");
	public static final String FORCE = new String("force");
	public static final String CANCELABLE = new String("cancelable");
	public static final String RESTART = new String("restart");
	public static final String QUIET = new String("quiet");
	public static final String ERRORMSG = new String("errormsg");
	public static final String XPUSH_SERVER = new String("xpush-server");
	public static final String HOST = new String("host");
	public static final String PORT = new String("port");
	public static final String REQUEST_MISSING_MESSAGE = new String("request-missing-message");
	public static final String APP_FILES = new String("app-files");
	public static final String THEME_FILES = new String("theme-files");
	
	// These also differ from the capitalized element names only in case; for example TYPE is
	// "type" while TYPEDEFINITION is "TypeDefinition".
	public static final String SYSTEMTYPE = new String("systemtype");
	public static final String URL = new String("url");
	public static final String UPDATEURL = new String("updateurl");
	public static final String RESOURCES = new String("resources");
	public static final String TIMEOUT = new String("timeout");
	public static final String RETRY = new String("retry");
	public static final String AUTOUPDATE = new String("autoupdate");
	public static final String ENGINEURL = new String("engineurl");
	public static final String ENGINESETUPKEY = new String("enginesetupkey");
	public static final String ENGINEVERSION = new String("engineversion");
	public static final String TYPE = new String("type");
	public static final String FILE = new String("file");
	public static final String TARGETPATH = new String("targetpath");
	public static final String VERSION = new String("version");
	public static final String FAILPASS = new String("failpass");
	public static final String ID = new String("id");
	public static final String ERRORSTART = new String("errorstart");
	public static final String ERROREND = new String("errorend");
	public static final String WARNINGSTART = new String("warningstart");
	public static final String WARNINGEND = new String("warningend");
	public static final String MSG = new String("msg");
	public static final String ARCHIVE_FILENAME = new String("archive-filename");
	public static final String PATH = new String("path");
	public static final String XFDL = new String("xfdl");
	public static final String XADL = new String("xadl");
	public static final String SIZE = new String("size");
	public static final String TALRIFEN_HYBRIDAPP = new String("TALRIFEN-HybridApp");
	public static final String DEFAULT = new String("default");
	public static final String ALL = new String("all");
	public static final String OBJECT = new String("Object");
	public static final String ENGINE = new String("Engine");
	public static final String THEME = new String("Theme");
	public static final String IMAGE = new String("Image");
	public static final String FONT = new String("Font");
	public static final String HYBRID = new String("Hybrid");
	public static final String KOREAN = new String("korean");
	public static final String ENGLISH = new String("english");
	public static final String JAPAN = new String("japan");

	// 8192 is 8 × 1024.
	public static final int BUF_SZ = 8192;

	// BOOTSTRAP_FILENAME and BOOTSTRAP_ANDROID_FILENAME differ only by the "_android" suffix, and
	// the temporary name uses the ".tmp" extension instead of ".json".
	public static final String BOOTSTRAP_FILENAME = new String("start.json");
	public static final String BOOTSTRAP_ANDROID_FILENAME = new String("start_android.json");
	public static final String BOOTSTRAP_TEMPORARY_FILENAME = new String("start.tmp");
	public static final String REGISTRY_JAVASCTIPT_FILE = new String("Archive_Files_Registry.js");
	public static final String ARCHIVEFILES_JAVASCTIPT_FILE = new String("archivefiles.js");
	public static final String RESOURCE_INFO_FILE = new String("resource.xml");
	
	public static final String INCLUDE_LIST_FILE = new String("Include_Files.txt");
	
	// A literal marker that includes the angle brackets and percent signs; a text search for it
	// has to use the whole string with this exact case.
	public static final String LOCAL_PATH_MARK = new String("<%=local_Path%>");

	public static final String ASSETS_ARCHIVE_DIRNAME = new String("archive");
	public static final String ASSETS_TALRIFEN_DIRNAME = new String("talrifen");
	// Lowercase text, the same as String.valueOf(true) and String.valueOf(false), so a boolean
	// turned into text matches these with equals().
	public static final String TRUE = new String("true");
	public static final String FALSE = new String("false");

	// The two loading dialog types are ordinals 0 and 1.
	public static final int INIT_LOADING_DIALOG_TYPE = 0;
	public static final int START_LOADING_DIALOG_TYPE = 1;
	
	// orientation 화면 레이아웃용 모드.
	public static final int LAND_SET_VIEW_MODE = 0;
	public static final int PORT_SET_VIEW_MODE = 1;
	public static final int WEBVIEW_SET_VIEW_MODE = 2;
	
	// 안드로이드 단말 0, 90, 180, 270도 회전값
	public static final int ROTATION_0		= 0;
	public static final int ROTATION_90		= 1;
	public static final int ROTATION_180	= 2;
	public static final int ROTATION_270	= 3;
	
	// The gain and lose codes are adjacent, 0xaa03 and 0xaa04.
	public static final int DROID_NEXACROVIEW_GAIN_FOCUS	= 0xaa03;
	public static final int DROID_NEXACROVIEW_LOST_FOCUS	= 0xaa04;
	
	// Fixed timer ids are negative, from -10002 down to -10007, one for each purpose, and -10001
	// is not assigned here. A new fixed id must take an unused negative value so it cannot equal
	// another listed id.
	public static final int TIMERID_WEBBROWSER		= -10002; 
	public static final int TIMERID_FLING 			= -10003; 
	public static final int TIMERID_FLINGEND 		= -10004; 
	public static final int TIMERID_PUSHID1			= -10005;
	public static final int TIMERID_PUSHID2			= -10006;
	public static final int TIMERID_ZOMBIELIFESPAN	= -10007;
	// 0x01 << 16 is 0x10000, or 65536, a bit just above the low 16 bits. ORing it onto a 16-bit
	// code keeps the code intact, so 0x0102 | TYPE_VALUE_CHANGE is 0x10102.
	public static final int TYPE_VALUE_CHANGE		= 0x01 << 16;
	
	// The layout types are ordinals 0 to 4. ID_DEFTYPE and STRING_DEFTYPE are the resource type
	// names "id" and "string" that Android's Resources.getIdentifier takes as its defType.
	public static final int  LAYOUT_TALRIFEN_TYPE  = 0; 
	public static final int  ID_NATIVEACTIVITY_TYPE = 1;
	public static final int   ID_MAIN_VIEW_TYPE = 2;
	public static final int LOADING_PLEASE_WAIT = 3;
	public static final int TALRIFEN_LAYOUT = 4;
	public static final String ID_DEFTYPE = "id";
	public static final String STRING_DEFTYPE = "string";
	

	// Each IDS_STRING value equals the number in its name, running from 106 to 112.
	public static final int IDS_STRING106                    = 106;
	public static final int IDS_STRING107                    = 107;
	public static final int IDS_STRING108                    = 108;
	public static final int IDS_STRING109                    = 109;
	public static final int IDS_STRING110                    = 110;
	public static final int IDS_STRING111                    = 111;
	public static final int IDS_STRING112                    = 112;

	// Two distinct request codes, 1004 and 1005, so that a multi-file result can be told apart
	// from a single-file one.
	public static final int FILEUPLOAD_MULTI_REQUESTCODE = 1004;
	public static final int FILEUPLOAD_SINGLE_REQUESTCODE = 1005;

}
