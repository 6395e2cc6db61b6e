/*
 * Builds a file chooser screen entirely in code, lists the folders and files under the app's files
 * area or external storage, and reports the user's choice as a JSON "_onclose" event through
 * Native.SendDeviceEvent. onCreate builds the view tree in layoutStart, then init reads the Intent
 * extras, picks a row layout per open mode, parses the filter string with setFilter, fills the
 * list with getFile and narrows it with filterStart. Row taps go through fileClickListener, which
 * enters folders or marks rows, and button taps go through onClick, which navigates or sends the
 * result and closes the screen. filelistArray and filelistPath are parallel lists shared by the
 * adapter, the click handler, the filter and sendJson, so every insertion or removal must hit both
 * at the same index. Pathchange and PathChangeReal convert between real paths and the "/home/" or
 * "/sd_card/" labels in the path bar, and that label is the source of the current folder when a
 * result is sent.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrifen.Native;
import com.talrifen.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDialogActivity extends Activity implements OnClickListener
{
	/**
	 * Static, so its value is shared by every instance of this activity in the process; init sets
	 * it to true in SAVE mode, and the row click handler then copies each tapped path into
	 * fileEditPath.
	 */
	private static boolean textviewEditMode = false;	// FileName입력 가능 모드 : true, 기본 : false
	/**
	 * True only in SELFOLDER mode: getFile then lists folders only, and the OK button sends the
	 * folder shown in the path bar.
	 */
	private boolean   selFolder = false;
	private FileDialogAdapter m_fileda;
	private FileDialogFilterAdapter m_filedafilter;
	/**
	 * Read from the Intent with a default of true; in SAVE mode it makes onClick append the
	 * current filter's first extension to a typed name that has no extension or ends with a dot.
	 */
	private boolean defaultextension;
	
	// Layout 
	private LinearLayout m_rootLiLayout; // 최상위 LinearLayout	
	private LinearLayout m_linearTop;	 // title, 취소, 확인 버튼 및 기타	
	private LinearLayout m_linearMovelabel;	// Bar 구성
	private LinearLayout m_linearPathlabel; // 현재 경로를 보여주기 위한 text뷰 
	private LinearLayout m_linearCenter; 	// 파일(폴더) 리스트 뷰 출력	
	private LinearLayout m_filterLinear;	// Filter 구성
	private LinearLayout m_editboxLinear;	// EditText

	// TextView 
	private TextView  m_tvTitle;	 	// 최상단 title 
	private TextView  m_tvMoveLabel;	// 이동 label text
	private TextView  m_tvPathLabel;	// 현재경로 보여주기 위한 text 
	private TextView  m_tvFilterLabel;	// 필터 종류 보여주는 text
	
	//EditText 
	private EditText   m_edtFilter;		// 필터 EditText
	private ListView   m_fileListView; 	// 폴더 및 파일 출력 ListView
	
	// 구성 요소 Button 
	private Button    m_btCanel;	// 취소, 돌아가기 버튼
	private Button    m_btFolderup;	// 상위 폴더로 이동 버튼
	private Button    m_btUserapp;	// 어플리케이션 루트 디렉토리로 이동 버튼
	private Button    m_btSdcard;	// SD CARD로 이동 버튼
	private Button    m_btSend;		// 파일 선택 후 선택한 파일 path send to Talrifen
	private Button    m_btFilter; 	// 필터 button
	
	private int constOpenMode;		// 전달받은 OpenMode 
	private int filterindex;		// 전달받은 filter index
	/**
	 * Passed to FileDialogAdapter; init replaces it with a checked or multiple-choice row layout
	 * depending on the open mode, and other modes keep this plain layout.
	 */
	private int listViewMode = android.R.layout.simple_list_item_1;	// 리스트 아이템 layout
	
	/**
	 * Name of the row last chosen through selList or the MULTILOAD branch; in SAVE mode onClick
	 * compares it with the typed name to ask before replacing a file.
	 */
	public String m_strListName = ""; //Click item
	/**
	 * Label of the filter currently chosen, set by setFilter and by the filter popup.
	 */
	public String m_strfillterList = "";                //Click fillter item
	
	/**
	 * MULTILOAD toggles names in and out of this list on each file tap; navigation, filter changes
	 * and sending all clear it.
	 */
	public ArrayList<String> ListNameArrayList = new ArrayList<String>(); //Multi Select Arraylist
	/**
	 * Extension part of each filter pair, index-aligned with the labels in FilterArrayListCopy;
	 * the pair "Text|*.txt" adds "txt" here and "Text" there.
	 */
	private ArrayList<String> FilterArrayList = new ArrayList<String>(); //Filter ArrayList
	private ArrayList<String> FilterArrayListCopy = new ArrayList<String>(); //Filter Arraylist Copy
	/**
	 * Object id taken from the Intent and passed as the first argument of every SendDeviceEvent
	 * call, so the receiver can tell which dialog closed.
	 */
	public static String _id = null;				// 오브젝트 ID 저장
	/**
	 * Row texts shown by the adapter; folder names carry a trailing "/" so the row and filterStart
	 * can tell them from files.
	 */
	private ArrayList<String> filelistArray = new ArrayList<String>(); // 폴더 및 파일 목록을 가지고 있는 ArrayList
	/**
	 * Full path for each row of filelistArray at the same index, built after sorting so the two
	 * lists stay aligned.
	 */
	private ArrayList<String> filelistPath = new ArrayList<String>();  // 폴더 및 파일의 path정보를 가지고 있는 ArrayList
	/**
	 * Folder currently listed; getFile overwrites it on every call, and the filter popup relists
	 * it.
	 */
	private String filePath;  // FileDialog Path 현재 경로
	private String filter;    // Filter 정보
	/**
	 * Extension string currently applied to the listing; "*" means no filtering, and filterStart
	 * overwrites it with whatever it is given.
	 */
	private String saveFilter = ""; // Filter 정보 확장자만 분리하여 저장
	/**
	 * Default name from the Intent, put back into the edit box whenever SAVE mode navigates to
	 * another folder.
	 */
	private String saveFileName = ""; // Save파일 다이얼로그 호출 시 전달받은 file 이름 저장 변수 
	
	/**
	 * In SAVE mode this starts as filePath plus saveFileName, is replaced by each tapped path, and
	 * is finally rebuilt from the path bar and the typed name before sendJson.
	 */
	private String fileEditPath;  // file path edit
	/**
	 * Set by fileClickOnTouchListener, which runs before the item click, so onItemClick sees where
	 * the current tap landed.
	 */
	private boolean bCheck = false;	// true: 폴더선택모드에서 리스트 우측(체크 영역)을 터치한 경우
	
	// Dialog 변수 
	private PopupWindow FilterPopup;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {        	
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, and layoutStart must run
        // before init because init wires listeners onto the views it creates.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        layoutStart();
        setContentView(m_rootLiLayout);
        init();
    }
    
    /**
     * Creates the six horizontal bars stacked top to bottom: cancel/title/OK, move buttons,
     * current path, file list, filter, and the name edit box. Only views and layout are set here;
     * init attaches the listeners.
     */
    public void layoutStart(){
  
    	// adjust = 현 위치의 view 크기를 1.0으로 하고 연결된 layout subview를 상대적으로 조절한다.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        // The weight of 1.0 lets the title and labels take the width left over between the
        // fixed-width buttons.
        ViewGroup.LayoutParams paramsTop = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f );    

        // 최상단 - title
        m_tvTitle = new TextView( this );     
        m_tvTitle.setPaintFlags(m_tvTitle.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
        m_tvTitle.setTextColor( Color.BLACK );
        m_tvTitle.setGravity(Gravity.CENTER);
        m_tvTitle.setLayoutParams( paramsTop );
        
        // OK convert
        m_btSend = new Button( this );
        // The button text is looked up by resource name at runtime; getIdentifier returns 0 when
        // no string of that name exists in the app package.
        m_btSend.setText( getResources().getIdentifier("fd_ok", "string", getPackageName()) );
        m_btSend.setTextSize( 13 );
        m_btSend.setWidth( 100 );
        
        // Cancel Button convert
        m_btCanel = new Button( this );
        m_btCanel.setText( getResources().getIdentifier("fd_cancel", "string", getPackageName()) );
        m_btCanel.setTextSize( 13 );
        m_btCanel.setWidth( 100 );
        
        // title Bar
        m_linearTop = new LinearLayout( this );
        m_linearTop.setLayoutParams( layoutParams );
        m_linearTop.setBackgroundColor( Color.parseColor( "#808080" ) );
        m_linearTop.setGravity( Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL );
        m_linearTop.addView( m_btCanel );
        m_linearTop.addView( m_tvTitle );
        m_linearTop.addView( m_btSend );
        
        // 이동 Text
        m_tvMoveLabel = new TextView(this);
        m_tvMoveLabel.setPaintFlags(m_tvMoveLabel.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
        m_tvMoveLabel.setText(getResources().getIdentifier("move", "string", getPackageName()));
        m_tvMoveLabel.setTextColor( Color.BLACK);
        m_tvMoveLabel.setGravity(Gravity.CENTER);
        m_tvMoveLabel.setLayoutParams( paramsTop );
        
        // UP button convert
        m_btFolderup = new Button( this );
        m_btFolderup.setText(getResources().getIdentifier("upper", "string", getPackageName()));
        m_btFolderup.setTextSize( 13 );
        m_btFolderup.setWidth( 130 );
        // userapp Button convert
        m_btUserapp = new Button( this );
        m_btUserapp.setText( getResources().getIdentifier("home", "string", getPackageName()));
        m_btUserapp.setTextSize( 13 );
        m_btUserapp.setWidth( 130 );
        // SD CARD Button convert
        m_btSdcard = new Button( this );
        m_btSdcard.setText("SD_CARD");
        m_btSdcard.setTextSize( 13 );
        m_btSdcard.setWidth( 130 );
        
        // title Bar 아래의 Bar LINEAR
        m_linearMovelabel = new LinearLayout( this );
        m_linearMovelabel.setLayoutParams( layoutParams );
        m_linearMovelabel.setBackgroundColor( Color.parseColor( "#A0A0A0" ) );
        m_linearMovelabel.setGravity( Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL );
        m_linearMovelabel.addView( m_tvMoveLabel );
        m_linearMovelabel.addView( m_btFolderup );
        m_linearMovelabel.addView( m_btUserapp );
        m_linearMovelabel.addView( m_btSdcard );
        
        // 현재 경로 Path
        m_tvPathLabel = new TextView( this );
        // A marquee only scrolls on a single-line view that is selected, so the next two calls are
        // needed for long paths to scroll instead of being cut.
        m_tvPathLabel.setEllipsize( TruncateAt.MARQUEE ); // 화면크기에 맞게 text숨기기
        m_tvPathLabel.setSingleLine( true );
        m_tvPathLabel.setSelected( true );
        m_tvPathLabel.setTextSize( 14 );
        m_tvPathLabel.setTextColor( Color.BLACK );
        m_tvPathLabel.setGravity( Gravity.LEFT );
        m_tvPathLabel.setLayoutParams( paramsTop );
        
        // Path View LINEAR 
        m_linearPathlabel = new LinearLayout( this );
        m_linearPathlabel.setLayoutParams( layoutParams );
        m_linearPathlabel.setBackgroundColor( Color.parseColor( "#BEBEBE" ) );
        m_linearPathlabel.addView( m_tvPathLabel );
        
        // ListView View LINEAR
        m_linearCenter = new LinearLayout( this );
        // The weight of 3.0, against 1.0 for the bars, gives the list most of the height that
        // remains.
        ViewGroup.LayoutParams paramsCenter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 3.0f );       
        m_linearCenter.setLayoutParams( paramsCenter );
        
        // 파일 및 폴더 Listview
        m_fileListView = new ListView( this );
        m_fileListView.setLayoutParams( layoutParams );
        // Both listeners are attached: the touch listener records the x position first and returns
        // false, so the list still delivers the item click.
        m_fileListView.setItemsCanFocus(false);
        m_fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  //set single selected
        m_fileListView.setOnItemClickListener( fileClickListener );
        m_fileListView.setOnTouchListener(fileClickOnTouchListener);
        m_linearCenter.addView( m_fileListView );
        
        // Filter Title
        m_tvFilterLabel = new TextView( this );
        m_tvFilterLabel.setTextSize( 20 );
        m_tvFilterLabel.setEllipsize( TruncateAt.MARQUEE );
        m_tvFilterLabel.setSingleLine( true );
        m_tvFilterLabel.setSelected( true );
        m_tvFilterLabel.setTextColor( Color.BLACK );
        m_tvFilterLabel.setGravity( Gravity.CENTER );
        m_tvFilterLabel.setLayoutParams( paramsTop );
        
        // Filter Button Convert
        m_btFilter = new Button( this );
        m_btFilter.setText( getResources().getIdentifier("filter", "string", getPackageName()) );
        m_btFilter.setGravity( Gravity.CENTER );
        m_btFilter.setTextSize( 13 );
        m_btFilter.setWidth( 120 );
        
        // Filter Title Bar
        m_filterLinear = new LinearLayout( this );
        m_filterLinear.setLayoutParams( layoutParams );
        m_filterLinear.setBackgroundColor( Color.parseColor( "#808080" ) );
        m_filterLinear.setGravity( Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL );
        m_filterLinear.addView( m_tvFilterLabel );
        m_filterLinear.addView( m_btFilter );
        
        // EditText
        m_edtFilter = new EditText( this );
        m_edtFilter.setSingleLine( true );
        m_edtFilter.setSelected( true );
        m_edtFilter.setTextSize( 13 );
        m_edtFilter.setTextColor( Color.BLACK );
        
        // Full width with weight 1.0 so the name field stretches across its bar.
        ViewGroup.LayoutParams paramsBottom =  new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f );
        m_edtFilter.setLayoutParams( paramsBottom );
        m_edtFilter.setHint("Save Filename");
        
        // EditText View LINEAR
        m_editboxLinear = new LinearLayout( this );
        m_editboxLinear.setLayoutParams( layoutParams );
        m_editboxLinear.addView( m_edtFilter );

        // Rootlayout
        m_rootLiLayout = new LinearLayout( this );
        m_rootLiLayout.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
        m_rootLiLayout.setBackgroundColor(Color.WHITE);
        // Vertical orientation
        m_rootLiLayout.setOrientation(LinearLayout.VERTICAL);
        
        // add layout
        m_rootLiLayout.addView( m_linearTop );
        m_rootLiLayout.addView( m_linearMovelabel );
        m_rootLiLayout.addView( m_linearPathlabel );
        m_rootLiLayout.addView( m_linearCenter );
        m_rootLiLayout.addView( m_filterLinear );
        m_rootLiLayout.addView( m_editboxLinear );
    }
   
	/**
	 * Dialog 초기화 함수 
	 */
	public void init() {
		m_rootLiLayout.setFocusable(true);
		m_rootLiLayout.setFocusableInTouchMode(true);
		
		m_btSend.setOnClickListener(this);
		m_btCanel.setOnClickListener(this);
		m_btFolderup.setOnClickListener(this);
		m_btSdcard.setOnClickListener(this);
		m_btUserapp.setOnClickListener(this);
		m_btFilter.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) { // Filter button - popup_menu
				Popup_menu();
			}
		});

		m_edtFilter.setFocusable(true);
		
				
		// Callers must supply the filePath and filter extras, since both are dereferenced below
		// without a null check; a missing filterindex or constOpenMode defaults to 0.
		Intent intent = getIntent();
		
		m_tvTitle.setText(intent.getStringExtra("title"));  // set title
		
		filePath = intent.getStringExtra("filePath");
		defaultextension = intent.getBooleanExtra("defaultextension", true);
		filter = intent.getStringExtra("filter");
		filterindex = intent.getIntExtra("filterindex", 0);
		constOpenMode = intent.getIntExtra("constOpenMode", 0 );
		saveFileName = intent.getStringExtra("saveFileName");
		_id = intent.getStringExtra("objectid");
		
		// Shows the starting folder as a label, for example the app root as "/home/".
		String temp = Pathchange(filePath, true);
		m_tvPathLabel.setText(temp);
		
		// Load/ Save Mode
		if( constOpenMode == FileDialog.LOAD ){
			listViewMode = android.R.layout.simple_list_item_checked;
			m_editboxLinear.setVisibility(View.GONE);
		}else if (constOpenMode == FileDialog.SAVE ){
			m_edtFilter.setFocusable(true); 
			m_edtFilter.setText(saveFileName);
			fileEditPath =  filePath + saveFileName;
			textviewEditMode = true;
			listViewMode = android.R.layout.simple_list_item_checked;
		}else if (constOpenMode == FileDialog.MULTILOAD ){
			m_fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listViewMode = android.R.layout.simple_list_item_multiple_choice;
			m_editboxLinear.setVisibility(View.GONE);
		}else if(constOpenMode == FileDialog.SELFOLDER){
			listViewMode = android.R.layout.simple_list_item_checked;
			selFolder = true;
			m_editboxLinear.setVisibility(View.GONE);
			m_filterLinear.setVisibility(View.GONE);
		}
		
		// The adapter holds the same filelistArray object, so getFile and filterStart change it in
		// place and only need notifyDataSetChanged.
		m_fileda = new FileDialogAdapter( this , listViewMode , filelistArray, constOpenMode );		
		m_fileListView.setAdapter(m_fileda);		
				
		// setFilter must run first so saveFilter holds the extension for filterindex when
		// filterStart narrows the listing that getFile just built.
		setFilter(filter, filterindex);		
				
		getFile(filePath,null,false);  //Display file choice
		
		filterStart(saveFilter);       //File Filter Start
		
		// The up button starts disabled, whatever folder the dialog opened in.
		m_btFolderup.setEnabled(false);
	}	
	
	/**
	 * Parses label|pattern pairs separated by "|", stepping two parts at a time, so the string
	 * must have an even number of parts or the i+1 access goes past the array.
	 * "Images|*.png;*.jpg|All|*.*" gives labels "Images" and "All" and extensions "png;*.jpg" and
	 * "*"; only the text after the first "*." is kept, and filterStart handles the rest.
	 */
	public void setFilter(String filter, int index){		
		String [] splitfilter = null; // Filter 정보 , / split 기준 
		
		// Without any "|" both filter lists stay empty and the label and saveFilter keep their
		// previous values.
		if(filter.indexOf("|") >= 0){
			splitfilter = filter.split("\\|");
			for(int i = 0; i< splitfilter.length; i++, i++ ) {
				FilterArrayListCopy.add(splitfilter[i]);	
				// If a pattern has no "*.", pos is -1 and the substring starts at index 1,
				// dropping the pattern's first character.
				int pos = splitfilter[i+1].indexOf("*." ); // 확장자 값이 들어있으면 *. 값 추출 
				String resultFIlter = splitfilter[i+1].substring(pos+2, splitfilter[i+1].length());	

				// i/2 is the pair number, so the pair matching the requested index sets the label
				// and the active extension.
				if(i/2 == index) {
				     m_tvFilterLabel.setText(FilterArrayListCopy.get(index));
				     m_strfillterList = FilterArrayListCopy.get(index);				
				     saveFilter = resultFIlter;				
				}			
				FilterArrayList.add(resultFIlter);				
			}
		}
	}
	
	/**
	 * Returns true as soon as one child is a folder; a null listing, as for a plain file or an
	 * unreadable folder, gives false. SELFOLDER mode uses this to decide between entering a folder
	 * and selecting it.
	 */
	private boolean isDir_subFolder(File mfileList){  // 전달받은 경로의 폴더 확인 함수 
		
		File []files = mfileList.listFiles(); // 현재 폴더 경로의 filelist를 가져온다.
		int i;
		if(files != null){
			for(i = 0; i< files.length; i++){
				if(files[i].isDirectory()){
					return true;
				}
			}
		}
		return false;
	}
   
	/**
	 * In single-choice mode the list has already checked the tapped row, so this reads that
	 * position, unchecks the positions 0 to getChildCount()-1, rechecks it and returns it for the
	 * caller to index filelistPath.
	 */
	private int selList(String FileName) { // single select check list 
		int check = m_fileListView.getCheckedItemPosition();
		
		for (int i = 0; i < m_fileListView.getChildCount(); i++) {
        	m_fileListView.setItemChecked(i, false)	;			
		}			
		m_fileListView.setItemChecked(check, true);
		m_strListName = FileName;
		return check;
	}
    
    /**
     * Replaces the listing with the contents of _filePath. Both lists are cleared first. If
     * listFiles returns null (unreadable or not a folder), they stay empty and the adapter is
     * notified of the empty listing.
     */
    private void getFile(String _filePath,String filter, boolean allFlag){  // 폴더 및 파일 목록 가져오기 함수 		
		// filePath is updated before the listing is tried, so a failed listing still moves the
		// current folder.
		filePath = _filePath;
		filelistArray.clear();
		filelistPath.clear();
		File fileList = new File(filePath);
		File[] files = null;
		
		if(null != fileList.listFiles()){
			if (fileList.exists()) {
				int i = 0;
				if (fileList.isDirectory()) {
					files = fileList.listFiles();
					for (i = 0; i < files.length; i++) {
						if (files[i].isDirectory()) {
							// Folders get a trailing "/" while files are added only when not
							// picking a folder.
							filelistArray.add( files[i].getName() + "/");
						} else if  (!selFolder) {
							if (files[i].isFile()) {
								filelistArray.add( files[i].getName());
							}
						}
					}
				} else {
					filelistArray.add(fileList.getName());
					if(allFlag){
						getFile( fileList.getParent() , null , true);
					}
				}
			} else {
				m_edtFilter.setFocusable(true);
			} 	
			// Clears stale checkmarks, since row positions change with the new listing.
			for (int i = 0; i < m_fileListView.getChildCount(); i++) {   // 리스트 선택 list Init
				m_fileListView.setItemChecked(i, false);
			}
			
			// String natural order compares UTF-16 code units, so "B.txt" sorts before "a/" and
			// folders are mixed in with files.
			Collections.sort(filelistArray); // array list 파일 정렬
	
			// 파일의 path 정보를 뽑는다.
			for(String fileNm : filelistArray ){
				fileNm = _filePath +"/" + fileNm.replaceAll("/", "");
				File file = new File(fileNm);
				filelistPath.add(file.getPath());
			}		
			m_fileda.notifyDataSetChanged();
		} else {
			m_fileda.notifyDataSetChanged();
		}
	}
    
    // ONTOUCH EVENT
    OnTouchListener fileClickOnTouchListener = new OnTouchListener() {
		
		// Only SELFOLDER mode uses the touch: a tap within the last 50 pixels of the display
		// width, where the checkmark sits, sets bCheck so the click selects the folder instead of
		// entering it. On a 1080-pixel-wide display that means x above 1030. The x is relative to
		// the list, which fills the width.
		public boolean onTouch(View v, MotionEvent event) {
			int pos_x = (int)event.getX();
			int pos_y = (int)event.getY(); // if drag방식으로 선택할때 사용
			
			if( constOpenMode == FileDialog.SELFOLDER ) {
				int height = 0;
				int weight = 0;
				
				// getSize is used on newer releases; older ones fall back to the display's
				// getWidth and getHeight.
				if(11 < Build.VERSION.SDK_INT){
					Point OutSize = new Point();
					getWindowManager().getDefaultDisplay().getSize(OutSize);
					height = OutSize.y;
					weight = OutSize.x;
				}else{
					height = getWindowManager().getDefaultDisplay().getHeight();
					weight = getWindowManager().getDefaultDisplay().getWidth();
				}
				if(pos_x > weight-50 && pos_x < weight+10) {
					bCheck = true;	
				} else {
					bCheck = false;
				}
			}
			// Returning false leaves the event unconsumed so the list still performs the click.
			return false;
		}
	};
	
    /**************************************
     * 리스트뷰 아이템 클릭리스너
     * @param parent		ListView
     * @param view			View
     * @param position		현재 선택된 아이템의 position값 
     * @param id     		현재 선택된 아이템의 id값
     */ 
    OnItemClickListener fileClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			// position indexes filelistPath because both lists are built in row order.
			String sel_FilelistPath = filelistPath.get(position);
			CheckedTextView _tvFileName = (CheckedTextView) view;
			m_fileda.notifyDataSetChanged();
			if(textviewEditMode){fileEditPath = sel_FilelistPath;}
			File fileList = new File(sel_FilelistPath); // selected file path
			Log.i("HJ", "filepath => "+sel_FilelistPath + "fileEditPath => "+fileEditPath );
			// Taps on paths under "/mnt/sdcard" are ignored while external storage is not mounted.
			if(sel_FilelistPath.startsWith("/mnt/sdcard") && !availableSDCard() ){ //sdcard강제분리 알림 
				Log.i("HJ", "unmounted!!!");
				return;
			}
			// This block only updates the path bar and choices; the folder itself is listed
			// further down. A folder with subfolders, or any folder outside SELFOLDER mode, is
			// entered unless the checkmark area was touched, in which case it is selected via
			// selList and shown in the path bar without listing it.
			if( fileList.isDirectory() ){ // 현재 위치가 폴더이면 하위폴더가 있는지 체크하여 있으면 하위경로로 이동하고 없으면 해당폴더까지 선택!
				if(isDir_subFolder(fileList) || constOpenMode != FileDialog.SELFOLDER ) {
					if(bCheck) {
						String temp = Pathchange(filelistPath.get(selList((String)_tvFileName.getText())), true);						
						Log.i("HJ", "temp=>"+temp);
						m_tvPathLabel.setText( temp );
						if(!temp.equals("/home/") || !temp.equals("/sd_card/")) { m_btFolderup.setEnabled(true); }
					} else {
						ListNameArrayList.clear();
						String temp = Pathchange(sel_FilelistPath, true);	
						Log.i("HJ", "temp=>"+temp);
						m_tvPathLabel.setText(temp);
				    	if(!temp.equals("/home/") || !temp.equals("/sd_card/")) { m_btFolderup.setEnabled(true); }
				    	m_fileListView.clearChoices();
					}
				} else { // 하위 디렉토리가 없는 폴더 (바로선택모드)
					String temp = Pathchange(filelistPath.get(selList((String)_tvFileName.getText())), true);	
					Log.i("HJ", "temp=>"+temp);
					m_tvPathLabel.setText(temp);
					if(!temp.equals("/home/") || !temp.equals("/sd_card/")) { m_btFolderup.setEnabled(true); }
				}
			}else if(fileList.isFile() && constOpenMode != FileDialog.MULTILOAD) {
				selList((String)_tvFileName.getText());
			}else if(fileList.isFile() && constOpenMode == FileDialog.MULTILOAD ){ // File를 클릭하였을 경우 filename에 입력		
				m_strListName = (String)_tvFileName.getText();
				//MultiSelected
				if(ListNameArrayList.size()>0){ //Array size over zero
					boolean state = false;
					for(int i = 0 ; i<ListNameArrayList.size() ; i++){
						if ( m_strListName.equals(ListNameArrayList.get(i)) ){
							Log.e("CM","선택한 아이템 해제....");
							state = true;
							ListNameArrayList.remove(i);
							break;
						}
					}
					if(!state) {
						ListNameArrayList.add(m_strListName);						
					}
				}else{ //Array size zero 
					ListNameArrayList.add(m_strListName);
				}				
			}
			// 폴더선택모드로 들어왔을때의 작업 
			if(constOpenMode == FileDialog.SELFOLDER) { // 하위디렉토리가 없는 폴더는 선택한 것으로 정의된다.
				if(!isDir_subFolder(fileList)) {
		    		String str = sel_FilelistPath;
					int nPos = str.lastIndexOf("/");
			    	String _filename = str.substring(nPos+1, str.length());
			    	m_edtFilter.setText(_filename);        // 선택한 FileName
				} else if(bCheck) {
					String str = sel_FilelistPath;
					int nPos = str.lastIndexOf("/");
		    		String _filename = str.substring(nPos+1, str.length());
		    		m_edtFilter.setText(_filename);        // 선택한 FileName
				} else {
		    		if( selFolder ) { // 디렉토리 선택 할 경우 경로명 edittext전달
		    			m_edtFilter.setText(sel_FilelistPath);
		    		}else{
		    			m_edtFilter.setText( _tvFileName.getText() ); // 선택한 FileName
		    		}  		
					// getParent is null only for the filesystem root, so the root is never
					// relisted from here.
					if( fileList.getParent()!= null ) {  // 현재 위치가 디렉토리					
						getFile(sel_FilelistPath,null, false);
						// A "*" filter is skipped because filterStart would only relist the folder
						// getFile has just listed.
						if(!saveFilter.equals("*")) {filterStart(saveFilter);}
					}					
				}				
			}else{ // 선택모드가 아닐때 이전, 이후 선택 파일의 이름 출력
				// Outside SELFOLDER a file tap copies its name into the edit box, which is the
				// save name in SAVE mode, and a folder tap lists the folder and reapplies the
				// active filter.
				if( !fileList.isDirectory() ){ // 해당 파일의 filename 뽑기					
					String str = sel_FilelistPath;		
					int nPos = str.lastIndexOf("/");
					String _filename = str.substring(nPos+1, str.length());					
					m_edtFilter.setText(_filename);					
				}else{  // 현재 위치가 디렉토리					
					if( fileList.getParent()!= null ) {					
						getFile(sel_FilelistPath,null, false);
						if(!saveFilter.equals("*")) {filterStart(saveFilter);} //Directory 이동 시 filter적용함						
					}	
				}
			}					
		}
	};
		
	/**
	 * 선택파일이 없을 경우 우리가 임의로 지정해준 json값 전달 
	 * 예) reason = 0, virtualfiles = "", path = ""
	 */
	public void sendJsonNoItem() {
		// Sends reason 0 with empty fields, clears the selection state, and leaves through
		// onBackPressed, which finishes the activity by default.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("reason", 0);
			jsonObject.put("virtualfiles", "");
			jsonObject.put("path", "");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}				
		Native.SendDeviceEvent(_id, "_onclose", jsonObject.toString());
		
		ListNameArrayList.clear();
		m_strListName = "";

		onBackPressed();
	}

	/**
	 * openmode가 savefile,selfolder일 경우에 file명 전달 
	 * 예) filename, fullpath, path
	 * @param constOpenMode
	 * @param fullPath
	 */
	public void sendJson(int constOpenMode, String fullPath){ // SEND JSON STRING FORMAT BELOW
		// Passes a null id array, so sendJson takes the SAVE or SELFOLDER branch depending on the
		// mode.
		sendJson(constOpenMode, null, fullPath);
	}
	
	/**
	 * openmode가 loadfile,multiloadfile일 경우에 file명 전달 
	 * 예) filename, fullpath, path
	 * @param constOpenMode
	 * @param checkID
	 * @param fullPath
	 */
	public void sendJson(int constOpenMode, long[] checkID, String fullPath){ // SEND JSON STRING FORMAT BELOW
		
		// reason carries the open mode. For LOAD and MULTILOAD each checked id is used as an index
		// into filelistPath, so the adapter's item ids must equal row positions. If external
		// storage is "/storage/emulated/0", the file "/storage/emulated/0/docs/a.txt" becomes
		// filename "a.txt", fullpath "%SD_CARD%docs/a.txt" and path "%SD_CARD%docs".
		JSONObject jsonObject = new JSONObject();	
		JSONArray jsonArray = new JSONArray();

		int nPos = 0;
		String _path = "";
		String _filename = "";		

		try {
			jsonObject.put("reason", constOpenMode);
			if(checkID != null){
				for(long id : checkID) {			
					String str = filelistPath.get((int) id);
					nPos = str.lastIndexOf("/");
					_path = str.substring(0, nPos);
					String temp="";
					_filename = str.substring(nPos+1, str.length());
					JSONObject obj = new JSONObject();			
	
					obj.put("filename", _filename);
					
					str = Pathchange(str, false);
					obj.put("fullpath", str);
					
					temp = Pathchange(_path, false);				
					obj.put("path", temp);
					jsonArray.put(obj);
				} 
			}else if(fullPath != null && constOpenMode == FileDialog.SAVE){ //파일을 선택하지 않고 editbox에 파일명 입력할경우
				String str = fullPath;
				nPos = str.lastIndexOf("/");
				_path = str.substring(0, nPos);
				String temp="";
				_filename = str.substring(nPos+1, str.length());
				JSONObject obj = new JSONObject();	
				
				obj.put("filename", _filename);
				
				str = Pathchange(str, false);
				obj.put("fullpath", str);
				
				temp = Pathchange(_path, false);				
				obj.put("path", temp);
				jsonArray.put(obj);
			}else if(fullPath != null && constOpenMode == FileDialog.SELFOLDER){ //폴더 선택했을 경우
				String str = fullPath;
				_path = str;
			}
            _path = Pathchange(_path,false);
			// Only SELFOLDER sends an empty string for virtualfiles and a converted path; every
			// other mode sends the array and "undefined" as path.
			jsonObject.put( "virtualfiles" , (constOpenMode != FileDialog.SELFOLDER ? jsonArray : "") );
			if(constOpenMode == FileDialog.SELFOLDER){
				jsonObject.put("path", _path);
			}else{
				jsonObject.put("path", "undefined");
			}
			
			Native.SendDeviceEvent(_id, "_onclose", jsonObject.toString());
		
			m_strListName = "";
			ListNameArrayList.clear();
			
			// The activity closes only after the event is sent; if a JSONException is thrown,
			// nothing is sent and the dialog stays open.
			finish();
				
		} catch (JSONException e) {}
	} 

	/*
	 * Filter Popup Menu
	 */
	public void Popup_menu() {		 	  	
		// A new adapter over the filter labels is built on every open, so the popup always shows
		// the list parsed by setFilter.
		m_filedafilter = new FileDialogFilterAdapter( this , android.R.layout.simple_list_item_checked , FilterArrayListCopy );		
		
		ListView popList = new ListView( this );	
		popList.setAdapter( m_filedafilter );
		popList.setCacheColorHint(Color.BLACK);
		popList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		popList.setBackgroundColor( Color.WHITE );
		// Click Listener
		popList.setOnItemClickListener(new OnItemClickListener() {						
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {	
				String indexFilter;
				CheckedTextView FillterName = (CheckedTextView) view;
				m_fileListView.clearChoices();
				// The folder is relisted before filtering so rows removed by the previous filter
				// come back.
				getFile(filePath, null, false);	 //Directory 체크 setting  
				indexFilter = FilterArrayList.get(position);
				String temp = FilterArrayListCopy.get(position);
				m_tvFilterLabel.setText(temp);   //get choice filter value get text save

				filterStart(indexFilter);               //Advance Filter
				m_strfillterList = (String)FillterName.getText(); // fillter choice
			    FilterPopup.dismiss();
				// filterindex is updated so SAVE mode's default extension follows the chosen
				// filter.
				filterindex = position;
			    ListNameArrayList.clear();
			    m_strListName = "";
			}
		});		
		 
		FilterPopup = new PopupWindow( this );
		FilterPopup.setTouchable(true);
		FilterPopup.setFocusable(true);
		FilterPopup.setOutsideTouchable(true);
		FilterPopup.setWidth( ViewGroup.LayoutParams.FILL_PARENT );
		// The height is 240 dp converted to pixels, while the -240 offset passed to showAsDropDown
		// is taken in raw pixels.
		FilterPopup.setHeight(PixelFromDP(this, 240));

		FilterPopup.setContentView( popList );

		FilterPopup.showAsDropDown(m_btFilter, 0, -240);
	}

	/**
	 * Walks the rows from the end so removing one never shifts rows not yet visited. A row is
	 * removed only when it is a file, meaning it has no "/", and both del and _del end up true. A
	 * part without "*." is matched as a suffix and only sets del, unless it is the only part; a
	 * part with "*." is matched on the text after it and sets _del. For "png;*.jpg", "x.gif" is
	 * removed while "x.png" and "x.jpg" stay, and a lone "txt" removes every file not ending in
	 * "txt".
	 */
	public void filterStart(String _s){
		saveFilter = _s;
		if( !_s.equals("*") ){
			String s = "";		  

			for(int size=filelistArray.size()-1; size >=0 ; size-- ){
				boolean del = false;
				boolean _del = false;
				s = filelistArray.get(size);             //filename
				String[] splitfilter = _s.split(";");    //filter split
				int index = s.lastIndexOf("/");          //get Directory Str
				for(int i = 0 ; i < splitfilter.length ;  i++) {
					int pos = splitfilter[i].indexOf("*." );
					String str = null;
					if(pos < 0) {
						str = splitfilter[i];
						if( !s.endsWith(str) && !s.equals("../")) { // 확장자가 아닐경우에.....
							del = true;
							if(splitfilter.length == 1){
								_del = true;
							}
						} else {
							del = false;
						}
					} else {
						str = splitfilter[i].substring(pos+2, splitfilter[i].length());
						if( !s.endsWith(str) && !s.equals("../") ) { // 확장자가 아닐경우에.....
							_del = true;
						} else {
							del = false;
						}
					}	  
				}		  
				
				// index is lastIndexOf("/"), which is -1 for a file and positive for any folder
				// row, so folders always survive the filter.
				if(index <= 0 && del && _del){
					filelistArray.remove(size);
					filelistPath.remove(size);
				}     	
			}
		}else if(_s.equals("*")){
 			 // "*" restores the full listing of the current folder, undoing any earlier filtering.
 			 getFile(filePath, null, false);
		}
	}
	
	/**
	 * Multiplies by the display density and truncates, so 240 dp at density 2.0 gives 480 pixels.
	 */
	public static int PixelFromDP(Context context, int DP) {
	    float scale = context.getResources().getDisplayMetrics().density;  // 밀도 구하기
	                                              // 밀도 단위 값을 pixel 값으로 환산한 값.
	    return (int) (DP*scale);
	}

	/**
	 * @param s
	 * 메시지를 전달받아 토스트메시지를 보여줌
	 */
	public void ToastShow(String s){ 
		// Uses the application context, so the toast does not depend on this activity staying
		// alive.
		Toast.makeText(this.getApplicationContext(), s, Toast.LENGTH_SHORT).show();    
	}  
   
	/**
	 * sd 카드 외부저장 여부 가용 여부
	 * @return
	 */
	public boolean availableSDCard() {
        // Only the MEDIA_MOUNTED state counts, so storage mounted read-only is treated as
        // unavailable.
        boolean ret = true;
        String sdcardState = Environment.getExternalStorageState();
        ret = sdcardState.contentEquals(Environment.MEDIA_MOUNTED);
        return ret;
	}
	
	// 버튼 클릭시 호출됨
	public void onClick(View viewId){
		// extendtion is captured before spaces are removed from the box, so the extension checks
		// below see the text as typed.
		String extendtion = m_edtFilter.getText().toString(); // 입력창 extension
		m_edtFilter.setText(m_edtFilter.getText().toString().replaceAll("\\p{Space}", "")); // space delete
		String dot = ".";
		int indexPos = extendtion.lastIndexOf("."); 

		if( viewId == m_btSend ){
			if( constOpenMode == FileDialog.SAVE ){
				// An empty or all-space name in SAVE mode shows an alert and sends nothing.
				if(m_edtFilter.getText().toString().replaceAll("\\p{Space}", "").length() == 0 ){
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setMessage(getResources().getIdentifier("nofilename", "string", getPackageName()));
					alert.setPositiveButton(getResources().getIdentifier("ok", "string", getPackageName()),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							return;
						}
					});
					alert.show();
					return;
				}

				// With default extensions on, a name with no dot or ending in a dot gets the first
				// ";" part of the current filter: with "txt", "report" becomes "report.txt" and
				// "report." becomes "report.txt", while "a.b" is left alone and a "*" filter adds
				// nothing.
				if (defaultextension && (indexPos == -1 || indexPos+1 == extendtion.length())) {
					String ftStr = FilterArrayList.get(filterindex).split(";")[0];
					if (!ftStr.equals("*") && (indexPos+1 == extendtion.length())) {
						m_edtFilter.setText(extendtion + ftStr);
					} else if (!ftStr.equals("*")) {
						m_edtFilter.setText(extendtion + dot + ftStr);
					}
				}

				String inputTextName = m_edtFilter.getText().toString();
				if( !inputTextName.equals("") ){
					// A typed name equal to the last chosen row means an existing file, so the
					// user confirms before the path is sent.
					if(inputTextName.equals(m_strListName)){
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setMessage(getResources().getIdentifier("wantreplace", "string", getPackageName()));
						alert.setPositiveButton( getResources().getIdentifier("ok", "string", getPackageName()),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								String temp = PathChangeReal(  (String)m_tvPathLabel.getText() );
								fileEditPath = temp+"/"+m_edtFilter.getText().toString();
								sendJson(constOpenMode, fileEditPath);
							}
						});
						alert.setNegativeButton( getResources().getIdentifier("cancel", "string", getPackageName()),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } 
						});
						alert.show();
						return;
					} else {
						String temp = null;
						// In either branch the folder comes from the path bar, not from the stored
						// fileEditPath.
						if( fileEditPath != null){
							temp = PathChangeReal(  (String)m_tvPathLabel.getText() );
							fileEditPath = temp+"/"+inputTextName;
							sendJson(constOpenMode, fileEditPath);
						} else {
							temp = PathChangeReal(  (String)m_tvPathLabel.getText() );
							fileEditPath = temp+"/"+inputTextName;
							sendJson(constOpenMode, fileEditPath);
						}
					}
				}
			}

			// In SELFOLDER mode the path bar is turned back into a real path and sent as the
			// chosen folder.
			if(selFolder){	//false면 파일열기, true면 폴더선택모드
				String fullPathName = m_tvPathLabel.getText().toString();
				fullPathName = PathChangeReal(fullPathName);
				if(m_fileListView.getChildCount() >= 0){
					sendJson(constOpenMode, fullPathName);
				}
			}else if(constOpenMode == FileDialog.MULTILOAD || constOpenMode == FileDialog.LOAD){
				// 체크된 아이템의 id 목록을 가져온다
				long[] checkID = m_fileListView.getCheckItemIds();
				Log.d("CM", "checkID.length : "+checkID.length);
				// Nothing checked sends the no-selection event instead of an empty list.
				if(checkID.length > 0) {
					sendJson(constOpenMode, checkID, null);
				} else {
					Log.d("CM", "선택한 아이템이 없음..");
					sendJsonNoItem();
				}
			}
		} else if ( viewId == m_btCanel  ){ // Cancel button - 그냥 창 종료
			sendJsonNoItem();
		} else if( viewId == m_btFolderup ){ // Upper Directory button - 선택한 파일의 상위경로 
			// Directory Listview clear			
			m_fileListView.clearChoices();
			m_strListName = "";
			ListNameArrayList.clear();
			//Current Directory Path
			String path = (String)m_tvPathLabel.getText();
			// At either root label the up button only shows a toast and does not leave the area.
			if( path.equals("/home/") || path.equals("/sd_card/") ){ //상위폴더 접근 불가 설정
				Toast.makeText(getApplicationContext(), "접근할 수 없습니다", Toast.LENGTH_SHORT).show();
			} else{						
				// The label is turned into a real path, its parent is taken and turned back into a
				// label; from "/sd_card/docs" the parent is the storage root, which becomes
				// "/sd_card/" and disables the up button.
				String temp = PathChangeReal(path);
				File fileList = new File(temp);					
				String temp1 = Pathchange(fileList.getParent(), true);	
				if( temp1.equals("/home/") || temp1.equals("/sd_card/") ){
					m_btFolderup.setEnabled(false);
				}			
				m_tvPathLabel.setText(temp1);
				getFile(fileList.getParent(), null, false);
				if(!saveFilter.equals("*")) {filterStart(saveFilter);}
			}
			// Navigating in SAVE mode resets the name field to the name given by the caller.
			if( constOpenMode == FileDialog.SAVE ){
				m_edtFilter.setText(saveFileName);
			}
		}else if( viewId == m_btSdcard ){				
			// When storage is not mounted the button does nothing; otherwise it lists the storage
			// root and reapplies the saved filter.
			if(availableSDCard()) {
				if( constOpenMode == FileDialog.SAVE  ){ m_edtFilter.setText(saveFileName); }
				m_fileListView.clearChoices();
				m_strListName = "";
				ListNameArrayList.clear();
				
				String temp = Environment.getExternalStorageDirectory().getAbsolutePath();
				Log.i("HJ", "sdcard path=>["+temp+"]");
				String temp1 = Pathchange(temp, true);
				m_tvPathLabel.setText(temp1);
	
				m_btFolderup.setEnabled( false );   //setting folder upper 
				getFile(temp , null, false);
				filterStart(saveFilter);
			}
		}else if( viewId == m_btUserapp ){				
			if( constOpenMode == FileDialog.SAVE ){
				m_edtFilter.setText(saveFileName);
			}
			m_fileListView.clearChoices();
			m_strListName = "";
			ListNameArrayList.clear();
			
			// The app area root is "TALRIFEN" inside getFilesDir(), which Pathchange shows as
			// "/home/".
			String temp = getFilesDir()+"/TALRIFEN";
			String temp1 = Pathchange(temp, true);
			m_tvPathLabel.setText(temp1);
			
			m_btFolderup.setEnabled(false);
			getFile(temp, null, false);			
			filterStart(saveFilter);
		}		
	}
	
	// BACK BUTTON ENENT
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The no-selection JSON is built for every key, but only the back key sends it; other keys
		// go to the default handling.
		JSONObject jsonObject = new JSONObject();	
		
		try{
			jsonObject.put("reason", 0);
			jsonObject.put("path", "");
			jsonObject.put("virtualfiles", "");
		} catch(JSONException e) {
			e.printStackTrace();
		}

		// 백키 예외처리 추가 
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			/**백키로 종료시 
			 * 선택된 리스트 데이터 및 선턱한 아이템 포지션 초기화
			 */
			Native.SendDeviceEvent(_id, "_onclose", jsonObject.toString());
			ListNameArrayList.clear();
			m_strListName = "";
			onBackPressed();
			return true;
		}
		// Other keys go to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	// header type
	public String Pathchange(String path ,boolean pathlabel){
		String tempPath = "";
		String PathString = "";
		boolean state = false;
		if(path.startsWith("/data/")){
			tempPath = getFilesDir()+"/TALRIFEN";
		}else{
			tempPath =  Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		if ( path.length() > tempPath.length() )
			state = false;
		else
			state = true;
		
		if(pathlabel){
			if(path.startsWith("/data/")){
				if(state){
					PathString = "/home/"+path.substring(tempPath.length(), path.length());
				}else{
					PathString = "/home/"+path.substring(tempPath.length()+1, path.length());
				}							
			}else{
				if(state){
					PathString = "/sd_card/"+path.substring(tempPath.length(), path.length());
				}else{
					PathString = "/sd_card/"+path.substring(tempPath.length()+1, path.length());
				}		
			}
		}else{
			if(path.startsWith("/data/")){
				if(state){
					PathString = "%USERAPP%"+path.substring(tempPath.length(), path.length());
				}else{
					PathString = "%USERAPP%"+path.substring(tempPath.length()+1, path.length());
				}			
			}else{
				if(state){
					PathString = "%SD_CARD%"+path.substring(tempPath.length(), path.length());
				}else{
					PathString = "%SD_CARD%"+path.substring(tempPath.length()+1, path.length());
				}					
			}
			
		}
		
		return PathString;
	}
	
	// TOP path change real
	public String PathChangeReal(String path){
		String realPath = "";
		if(path.startsWith("/home/")){
			// 6 is the length of "/home/". "/home/docs" becomes getFilesDir()+"/TALRIFEN/docs", and
			// "/home/" becomes that root plus a trailing slash.
			realPath = getFilesDir()+"/TALRIFEN/"+path.substring(6, path.length());
		}else{
			// Any other label is taken as external storage: 9 is the length of "/sd_card/", so
			// "/sd_card/music" becomes the storage root plus "/music".
			realPath =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+path.substring(9, path.length());
		}
		return realPath;
	}
}
