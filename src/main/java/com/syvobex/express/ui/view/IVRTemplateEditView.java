/*
 * Edits a message template whose text holds {param} placeholders. The template's params and values
 * arrays drive a coloured HTML preview with inline icons, and one input row per supported param
 * (time, place, city, goods, number, receiver) writes edits back into the values array. Control
 * runs updateTemplate, then renderTemplate, then updateCompany; each text watcher calls
 * updateParamValue, which stores the new value and calls renderTemplate again. Two checkboxes
 * toggle previews of a follow-up message and a deposit message built from Globel's template lists,
 * and the two *Params methods turn the current field values into a comma-separated string that
 * starts with the chosen template's id.
 */
package com.syvobex.express.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.StringUtil;

import java.util.Date;

import unnamed.ChoiceListPopup;
import unnamed.EditTextPopup;
import unnamed.PlaceEditPopup;
import unnamed.ResultCallback;

public class IVRTemplateEditView extends LinearLayout implements View.OnClickListener 
{
	RelativeLayout templateRegion;
	LinearLayout timeRegion;
	EditText timeEdit;
	LinearLayout placeRegion;
	EditText placeEdit;
	LinearLayout fromCityRegion;
	EditText fromCityEdit;
	LinearLayout goodsRegion;
	EditText goodsEdit;
	LinearLayout numberRegion;
	EditText numberEdit;
	LinearLayout receiverRegion;
	EditText receiverEdit;
	
	/**
	 * Holds the part of a place value after its "|" separator; renderTemplate shows it as a
	 * bracketed note, and updateParamValue and updateCompany use whether it is empty to decide if
	 * the deposit message applies.
	 */
	TextView hiddenFlag;
	
	TextView contentView;
	TextView headerView;
	ImageView typeIcon;
	ImageView typeLogo;
	CheckBox failMessageCheckBox;
	TextView failMessageView;
	CheckBox despoitCheckBox;
	TextView despoitMessageView;
	
	
	/**
	 * Null until updateTemplate runs; renderTemplate, updateCompany and updateParamValue change
	 * its values array in place, so the caller's object sees every edit.
	 */
	IVRTemplate template;
	
	/**
	 * Set by updateTemplate and cleared on the first touch release in any input, so setText calls
	 * made while a new template loads are not written back as user edits.
	 */
	boolean updating = false;
	
	ResultCallback callback;
	
	/**
	 * Builds and wires all child views at once, but no template exists yet, so anything that reads
	 * template must wait until updateTemplate has been called.
	 */
	public IVRTemplateEditView(Context context,ResultCallback callback)
	{
		super(context);
		
		this.callback = callback;
		
		initViews( );
	}
	
	public IVRTemplate getIVRTemplate( )
	{
		return template;
	}
	/**
	 * Returns the header text that updateCompany last filled in; it is empty if the template has
	 * no header.
	 */
	public String getWelcomeContent( )
	{
		return headerView.getText().toString( );
	}
	
	/**
	 * The flag must be raised before renderTemplate fills the inputs, or every setText there would
	 * fire a watcher and overwrite the values being loaded.
	 */
	public void updateTemplate( IVRTemplate template )
	{
		updating = true;
		
		this.template = template;
		
		failMessageView.setText(getFailMessage( ));
		
		renderTemplate( );
	}
	
	/**
	 * Returns only the visible place text; the flag part after "|" lives in hiddenFlag, not here.
	 */
	public String getGroupName( )
	{
		return placeEdit.getText( ).toString( );
	}
	
	public boolean isSendFailMessage( )
	{
		return failMessageCheckBox.isChecked( );
	}
	
	public boolean isSendDespoitMessage( )
	{
		return despoitCheckBox.isChecked( );
	}
	
	private void initViews( )
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// attachToRoot is true, so the layout's children become children of this view and the
		// findViewById calls below can resolve them.
		inflater.inflate( R.layout.view_ivr_edit, this, true );

		
		contentView = (TextView) this.findViewById( R.id.tvContent );
		headerView = (TextView) this.findViewById( R.id.tvHeader );
		
		templateRegion = (RelativeLayout) findViewById( R.id.rlTemplateShowRegion );
		templateRegion.setBackgroundColor( Color.parseColor( "#e6f2a1" ) );
		
		typeIcon = (ImageView)findViewById(R.id.ivIVRType);
		typeLogo = (ImageView) findViewById( R.id.ivTypeLogo );
		typeLogo.setImageResource( R.drawable.his_phone );
		
		failMessageCheckBox = (CheckBox)findViewById(R.id.cbFailSendMessage);
		failMessageView = (TextView) findViewById( R.id.tvSelectMessage );;
		
		// Checking fills and shows the follow-up preview row; unchecking clears its text and tag
		// and hides the row.
		failMessageCheckBox.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener( ) {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if( isChecked )
				{
					failMessageView.setText( getFailMessage( ) );
					
					((View)failMessageView.getParent( )).setVisibility( View.VISIBLE );
					
				}else
				{
					failMessageView.setText( "" );
					failMessageView.setTag( null );
					
					((View)failMessageView.getParent( )).setVisibility( View.GONE );
					
					// Unchecking also resets MainActivity's currentTab to 0, so this listener
					// depends on MainActivity.getInstance() returning a live instance.
					MainActivity.getInstance( ).currentTab = 0;
				}
			}
		} );
		
		((View)failMessageCheckBox.getParent( )).setOnClickListener( new View.OnClickListener( ) {
			
			@Override
			public void onClick(View v) 
			{
				// performClick toggles the box and fires the listener above, so a tap anywhere on
				// the row acts like a tap on the checkbox.
				failMessageCheckBox.performClick( );
			}
		} );
		
		despoitCheckBox = (CheckBox) findViewById( R.id.cbSendDespoitMessage );
		despoitMessageView = (TextView) findViewById( R.id.tvDespoitMessage );
		// Same show and hide pattern as the follow-up box, filled from getDespoitMessage.
		despoitCheckBox.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener( ) {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if( isChecked )
				{
					despoitMessageView.setText( getDespoitMessage( ) );
					
					((View)despoitMessageView.getParent( )).setVisibility( View.VISIBLE );
				}else
				{
					despoitMessageView.setText( "" );
					despoitMessageView.setTag( null );
					
					((View)despoitMessageView.getParent( )).setVisibility( View.GONE );
				}
			}
		} );
		
		((View)despoitCheckBox.getParent( )).setOnClickListener( new View.OnClickListener( ) {
			
			@Override
			public void onClick(View v) 
			{
				despoitCheckBox.performClick( );
			}
		} );
		
		timeRegion = (LinearLayout) findViewById( R.id.llTimeRegion );
		timeEdit = (EditText) findViewById( R.id.etTime );
		placeRegion = (LinearLayout) findViewById( R.id.llPlaceRegion );
		placeEdit = (EditText) findViewById( R.id.etPlace );
		fromCityRegion = (LinearLayout) findViewById( R.id.llFromCityRegion );
		fromCityEdit = (EditText) findViewById( R.id.etFromCity );
		goodsRegion = (LinearLayout) findViewById( R.id.llGoodsRegion );
		goodsEdit = (EditText) findViewById( R.id.etGoods );
		numberRegion = (LinearLayout) findViewById( R.id.llNumberRegion );
		numberEdit = (EditText) findViewById( R.id.etNumber );
		receiverRegion = (LinearLayout) findViewById( R.id.llReceiverRegion );
		receiverEdit = (EditText) findViewById( R.id.etReceiver );
		hiddenFlag = (TextView) findViewById( R.id.tvHiddenFlag );
		
		
		// Each input's tag is the param name that updateParamValue matches against
		// template.getParams(), so it must equal the placeholder key exactly.
		timeEdit.setTag( "time" );
		timeEdit.setOnTouchListener( new OnTouchListener( ) {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Reacts only to the release of a touch; the press and move events are still
				// consumed by the return below.
				if( event.getAction( ) == MotionEvent.ACTION_UP )
				{
					updating = false;
					
					ChoiceListPopup.show( (Activity)getContext( ) , "选择送达时间" , Globel.timeOptions , -1 , new ResultCallback( ) {
						
						@Override
						public void execute(String param, Object value) 
						{
							// Param "1" is taken as a confirmed choice, and value then carries the
							// chosen index as an Integer.
							if( "1".equals( param ) )
							{
								int which = (Integer)value;
								
								// The last option in Globel.timeOptions opens free-text entry
								// instead. With four options, indices 0 to 2 copy their text
								// straight into the field and index 3 opens the editor.
								if( which < ( Globel.timeOptions.length - 1 ) )
								{
									timeEdit.setText( Globel.timeOptions[which] );
									
								}else
								{
									EditTextPopup.show( (Activity)getContext( ) , "编辑时间" , "如:20分钟内,10点半以前"  , "" , 7  , null , new ResultCallback( ) {
										
										@Override
										public void execute(String param, Object value) 
										{
											timeEdit.setText( (String)value );
										}
									} );
								}
							}
							
						}
					} );
				}
				
				// Returning true consumes the touch, so the field never takes direct typing; text
				// arrives only through the popups.
				return true;
			}
		} );
		timeEdit.addTextChangedListener( new TextWatcher( ) {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				// Writes back only after a touch has cleared updating; until then, text set during
				// loading stays local to the view.
				if( updating == false )
				{
					updateParamValue( timeEdit );	
				}
			}
		} );
		
		placeEdit.setTag( "place" );
		placeEdit.setOnTouchListener( new OnTouchListener( ) {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if( event.getAction( ) == MotionEvent.ACTION_UP)
				{
					updating = false;
					
					// The popup starts from the current place text and returns the place in param
					// and the flag in value.
					PlaceEditPopup.show( (Activity)getContext( ) , placeEdit.getText( ).toString( ) , new ResultCallback( ) {
						
						@Override
						public void execute(String param, Object value) 
						{
							// hiddenFlag must be set before placeEdit, because setting placeEdit
							// fires the watcher, and updateParamValue reads hiddenFlag to build
							// the stored "place|flag" value.
							hiddenFlag.setText( (String)value );
							
							placeEdit.setText( param );
						}
					} );
				}
				
				return true;
			}
		} );
		placeEdit.addTextChangedListener( new TextWatcher( ) {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				if( updating == false )
				{
					updateParamValue( placeEdit );	
				}
			}
		} );
		
		fromCityEdit.setTag( "city" );
		fromCityEdit.setOnTouchListener( new OnTouchListener( ) {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if( event.getAction( ) == MotionEvent.ACTION_UP)
				{
					updating = false;
				}
				
				// Returning false leaves normal editing in place; the only side effect is clearing
				// updating so typed text is written back.
				return false;
			}
		} );
		fromCityEdit.addTextChangedListener( new TextWatcher( ) {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				if( updating == false )
				{
					updateParamValue( fromCityEdit );	
				}
			}
		} );
		
		numberEdit.setTag( "number" );
		numberEdit.setOnTouchListener( new OnTouchListener( ) {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if( event.getAction( ) == MotionEvent.ACTION_UP)
				{
					updating = false;
				}
				
				return false;
			}
		} );
		numberEdit.addTextChangedListener( new TextWatcher( ) {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				if( updating == false )
				{
					updateParamValue( numberEdit );	
				}
			}
		} );
		
		goodsEdit.setTag( "goods" );
		goodsEdit.setOnTouchListener( new OnTouchListener( ) {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if( event.getAction( ) == MotionEvent.ACTION_UP)
				{
					updating = false;
				}
				
				return false;
			}
		} );
		goodsEdit.addTextChangedListener( new TextWatcher( ) {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				if( updating == false )
				{
					updateParamValue( goodsEdit );	
				}
			}
		} );
		
		receiverEdit.setTag( "receiver" );
		receiverEdit.setOnTouchListener( new OnTouchListener( ) {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if( event.getAction( ) == MotionEvent.ACTION_UP)
				{
					updating = false;
				}
				
				return false;
			}
		} );
		receiverEdit.addTextChangedListener( new TextWatcher( ) {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				if( updating == false )
				{
					updateParamValue( receiverEdit );	
				}
			}
		} );
		
		((View)timeEdit.getParent( ) ).setVisibility( View.GONE );
		((View)placeEdit.getParent( ) ).setVisibility( View.GONE );
		((View)fromCityEdit.getParent( ) ).setVisibility( View.GONE );
		((View)goodsEdit.getParent( ) ).setVisibility( View.GONE );
		((View)numberEdit.getParent( ) ).setVisibility( View.GONE );
		((View)receiverEdit.getParent( ) ).setVisibility( View.GONE );
	}
	
	/**
	 * Needs template set and its values array at least as long as its params array, since
	 * values[i] is read for every non-empty param.
	 */
	private void renderTemplate( )
	{
		// Type 1 gets one direction icon and every other type the other; the same test picks the
		// time wording in updateParamValue.
		if( 1 == template.getType( ) )
			typeIcon.setImageResource(R.drawable.sms_post );
		else
			typeIcon.setImageResource(R.drawable.sms_get );
		
		
		// Visibility follows getHeader, while the header text itself is filled later by
		// updateCompany from getTemplateHeader.
		if( StringUtil.isNullorEmpty( template.getHeader( ) ) )
		{
			headerView.setVisibility( View.GONE );
			headerView.setText( "" );
		}else
		{
			headerView.setVisibility( View.VISIBLE );
		}
		
		String content = template.getTemplateContent( );
		
		if( template.getParams( ) != null )
		{
			for( int i = 0 ; i < template.getParams().length ; i++ )
			{
				String param = template.getParams()[i];
				
				if( !StringUtil.isNullorEmpty( param ) )
				{
					// Default colour for a param with no colour rule below, such as "what" or
					// "people".
					String lightColor = "#191970";
					
					if( !StringUtil.isNullorEmpty( template.getValues( )[i ] ) )
					{
						
						
						if( "what".equals( param ) )
						{
						}else if( "place".equals( param ) )
						{
							// The split needs "|" after at least one character. For "Gate 3|Locker
							// A", the field gets "Gate 3" and hiddenFlag gets "Locker A"; a value
							// like "|Locker A" is not split.
							if( template.getValues()[i] .indexOf( "|" ) > 0 )
							{
								// Fills the input only while it is empty, so re-rendering after an
								// edit never overwrites what the user typed.
								if( StringUtil.isNullorEmpty(  placeEdit.getText( ).toString( ) ) )
								{
									placeEdit.setText( template.getValues()[i].substring( 0 , template.getValues()[i].indexOf( "|" ) ) );
								}
								
								hiddenFlag.setText( template.getValues()[i].substring( template.getValues()[i].indexOf( "|" ) + 1 ) );
							}else
							{
								if( StringUtil.isNullorEmpty(  placeEdit.getText( ).toString( ) ) )
								{
									placeEdit.setText( template.getValues()[i] );
								}
								
								hiddenFlag.setText( "" );
							}
							
							lightColor = "#ff6600";
						}else if( "time".equals( param ) )
						{
							if( StringUtil.isNullorEmpty(  timeEdit.getText( ).toString( ) ) )
							{
								// Strips the phrases added around the time, so the field shows
								// only the time itself, e.g. "20 minutes".
								timeEdit.setText( template.getValues()[i]
										.replace( "预计在" , "" )
										.replace( "为您送达" , "" )
										.replace( "请在" , "" )
										.replace( "来取件" , "" ) 
									);
							}
							lightColor = "#3b9c0d";
						}else if( "people".equals( param ) )
						{
						}else if( "city".equals( param ) )
						{
							// setText runs only when the value differs, so when this render was
							// started by updateParamValue, the field already matches and no
							// watcher fires again.
							if( template.getValues()[i] .equals( fromCityEdit.getText( ).toString( ) ) == false )
							{
								fromCityEdit.setText( template.getValues()[i]);
								lightColor = "#BB453B";
							}
						}else if( "goods".equals( param ) )
						{
							if( template.getValues()[i] .equals( goodsEdit.getText( ).toString( ) ) == false )
							{
								goodsEdit.setText( template.getValues()[i]);
								lightColor = "#BB453B";
							}
						}else if( "number".equals( param ) )
						{
							if( template.getValues()[i] .equals( numberEdit.getText( ).toString( ) ) == false )
							{
								numberEdit.setText( template.getValues()[i]);
								lightColor = "#BB453B";
							}
						}else if( "receiver".equals( param ) )
						{
							if( template.getValues()[i] .equals( receiverEdit.getText( ).toString( ) ) == false )
							{
								receiverEdit.setText( template.getValues()[i]);
								lightColor = "#75C9FE";
							}
						}
						
					}
					
					// These colours apply whether or not the value is empty, so an empty place or
					// time placeholder still gets its own colour; goods and number need none
					// because they render as "*".
					if( "what".equals( param ) )
					{
					}else if( "place".equals( param ) )
					{
						lightColor = "#ff6600";
					}else if( "time".equals( param ) )
					{
						lightColor = "#3b9c0d";
					}else if( "people".equals( param ) )
					{
					}else if( "city".equals( param ) )
					{
						lightColor = "#BB453B";
					}else if( "receiver".equals( param ) )
					{
						lightColor = "#75C9FE";
					}
					
					// A null value renders as empty text rather than the word "null".
					String value = ( template.getValues( )[i ] == null ? "" : template.getValues( )[i ] );
					
					// Only the part before "|" goes into the preview; the flag is added once at
					// the end.
					if( value.indexOf( "|" ) > 0 )
					{
						value = value.substring( 0 , value.indexOf( "|" ) );
					}
					
					if( "company".equals( param ) || "company2".equals( param ) )
					{
						// The company name comes from preferences, with a fixed default, and is
						// also stored back into values so the template carries the resolved name.
						content = content.replace( "{" + param + "}" , PrefUtil.read(getContext(), "userCompany" , "快递公司" ) );
						
						template.getValues( )[i ] = PrefUtil.read(getContext(), "userCompany" , "快递公司" );
					}else if( "courier".equals( param ) )
					{
						// The courier name comes from Globel.courier and becomes empty when no
						// courier is set.
						content = content.replace( "{" + param + "}" , Globel.courier != null ? Globel.courier.getUname( ) : "" );
						
						template.getValues( )[i ] = Globel.courier != null ? Globel.courier.getUname( ) : "" ;
					}else if( "flag".equals( param ) )
					{
						content = content.replace( "{" + param + "}" , "" );
					}
					
					if( "company".equals( param ) || "company2".equals( param ) || "courier".equals( param ) )
					{
						content = content.replace( "{" + param + "}" , ""+  value );
					}else if( "goods".equals( param ) )
					{
						content = content.replace( "{" + param + "}" , "*" );
					}else if( "number".equals( param ) )
					{
						content = content.replace( "{" + param + "}" , "*" );
					}else
					{
						// Puts in an img tag whose src is the param name, which the ImageGetter
						// below maps to an icon, then the coloured value. Param "time" with value
						// "20min" gives " <img alt='' src='time' /> <font
						// color='#3b9c0d'>20min</font> ".
						content = content.replace( "{" + param + "}" , " <img alt='' src='" + param + "' /> <font color='" + lightColor + "'>" + value + "</font> " );
					}
				}
				
				// Rows start hidden in initViews, and this pass shows the row for each param the
				// template uses; nothing here hides a row again.
				if( "place".equals( param ) )
				{
					((View)placeEdit.getParent( ) ).setVisibility( View.VISIBLE );
				}
				if( "time".equals( param ) )
				{
					((View)timeEdit.getParent( ) ).setVisibility( View.VISIBLE );
				}
				if( "city".equals( param ) )
				{
					((View)fromCityEdit.getParent( ) ).setVisibility( View.VISIBLE );
				}
				if( "goods".equals( param ) )
				{
					((View)goodsEdit.getParent( ) ).setVisibility( View.VISIBLE );
				}
				if( "number".equals( param ) )
				{
					((View)numberEdit.getParent( ) ).setVisibility( View.VISIBLE );
				}
				if( "receiver".equals( param ) )
				{
					((View)receiverEdit.getParent( ) ).setVisibility( View.VISIBLE );
				}
			}
		}
		
		String flag = "";
		
		if( !StringUtil.isNullorEmpty( hiddenFlag.getText( ).toString( ) ) )
		{
			// The flag is appended after every placeholder is replaced, in a smaller font and
			// wrapped in brackets.
			flag = "【<span style='font-size:9pt;'>寄存地点:" + hiddenFlag.getText( ).toString( ) + "</span>】";
		}
		
		Spanned html = Html.fromHtml( content + flag, new Html.ImageGetter(){ 	
			
            @Override  
        	public Drawable getDrawable(String source) { 
            	Drawable drawable  = null;
            	
            	
        		if("what".equals(source)){
        			drawable = getContext( ).getResources().getDrawable(R.drawable.icon_what);    
        			// setBounds gives the drawable its own size; a drawable with empty bounds
        			// would take no space in the text.
        			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
        		} else if("place".equals(source)){
        			drawable = getContext( ).getResources().getDrawable(R.drawable.icon_place_2);    
        			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
        		} else if("time".equals(source)){
        			drawable = getContext( ).getResources().getDrawable(R.drawable.icon_clock_2);    
        			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        		} else if("people".equals(source)){
        			drawable = getContext( ).getResources().getDrawable(R.drawable.icon_people);    
        			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        		} else if("city".equals(source)){
        			drawable = getContext( ).getResources().getDrawable(R.drawable.icon_fromplace2);    
        			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        		} else if("receiver".equals(source)){
        			drawable = getContext( ).getResources().getDrawable(R.drawable.icon_frompeople2);    
        			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        		}
                // Sources with no branch above, such as "company", get a null drawable.
                return  drawable;    
            }
        }, null ); 
		
		contentView.setText( html );
		
		// Runs after every render, so the header and both message previews follow each edit.
		updateCompany( );
	}
	
	/**
	 * Uses the first feedback template whose type matches the current template; if none matches,
	 * content stays "" and the result is empty. Needs template to be set.
	 */
	public String getFailMessage( )
	{
		if( Globel.ivrFeedbackTemplates != null && Globel.ivrFeedbackTemplates.size( ) > 0 )
		{
			String content = "";
			
			for( IVRTemplate t : Globel.ivrFeedbackTemplates )
			{
				if( t.getType( ) == template.getType( )  )
				{
					content = t.getContent( );
					break;
				}
			}
			
			content = content.replace( "{company}" , PrefUtil.read(getContext(), "userCompany" , "快递公司" ) );
			content = content.replace( "{courier}" , "" );
			// Place and time become fixed bracketed labels rather than the entered values; the
			// real values go out through getFailMessageParams.
			content = content.replace( "{phone}" , Globel.courier != null ? Globel.courier.mphone : "" );
			content = content.replace( "{place}" , "[地点]" );
			content = content.replace( "{time}" , "[时间]" );
			content = content.replace( "{what}" , "" );
			content = content.replace( "{people}" , "" );
			
			return content;
			
		}else
		{
			return "";
		}
	}
	
	/**
	 * Builds the template id followed by one comma-separated entry per recognised param, in params
	 * order. For params ["place","time","phone"] it gives "id,Gate 3,20min,<phone>"; "what" and
	 * "people" add nothing and "courier" adds an empty entry.
	 */
	public String getFailMessageParams( )
	{
		if( Globel.ivrFeedbackTemplates != null && Globel.ivrFeedbackTemplates.size( ) > 0 )
		{
			IVRTemplate ivrTemplate = null;
			
			for( IVRTemplate t : Globel.ivrFeedbackTemplates )
			{
				if( t.getType( ) == template.getType( )  )
				{
					ivrTemplate = t;
					break;
				}
			}
			
			if( ivrTemplate == null )
				return "";
			
			String params[] = ivrTemplate.getParams( );
			
			String result = ivrTemplate.getId( );
			
			for( int i = 0 ; i < params.length ; i++ )
			{
				String param = params[i];
				
				if( !StringUtil.isNullorEmpty( param ) )
				{
					if( "what".equals( param ) )
					{
					}else if( "place".equals( param ) )
					{
						result += "," + placeEdit.getText( ).toString( );
					}else if( "time".equals( param ) )
					{
						result += "," + timeEdit.getText( ).toString( );
					}else if( "people".equals( param ) )
					{
					}else if( "city".equals( param ) )
					{
						result += "," + fromCityEdit.getText( ).toString( );
					}else if( "goods".equals( param ) )
					{
						result += "," + goodsEdit.getText( ).toString( );
					}else if( "number".equals( param ) )
					{
						result += "," + numberEdit.getText( ).toString( );
					}else if( "receiver".equals( param ) )
					{
						result += "," + receiverEdit.getText( ).toString( );
					}else if( "phone".equals( param ) )
					{
						result +=  "," + (Globel.courier != null ? Globel.courier.mphone : "");
					}else if( "company".equals( param ) || "company2".equals( param ) )
					{
						result += "," + PrefUtil.read(getContext(), "userCompany" , "快递公司" );
					}else if( "courier".equals( param ) )
					{
						result += "," ;
					}else if( "flag".equals( param ) )
					{
						Date now = new Date( );
						
						// Hours are not padded and minutes are padded to two digits, so 9:05 gives
						// "9:05" and 14:30 gives "14:30"; Date reads the device's local time.
						result +=  "," + now.getHours( ) + ":" + ( now.getMinutes( ) > 9 ? now.getMinutes( ) : "0" + now.getMinutes( ) ); 
					}
				}
			}
			
			return result;
							
		}else
		{
			return "";
		}
	}
	
	public String getDespoitMessage( )
	{
		if( Globel.ivrNotifyTemplates != null && Globel.ivrNotifyTemplates.size( ) > 0 )
		{
			String content = "";
			
			// Every pass overwrites content, so the text comes from the last template in the list.
			for( IVRTemplate t : Globel.ivrNotifyTemplates )
			{
				content = t.getContent( );
			}
			
			content = content.replace( "{company}" , PrefUtil.read(getContext(), "userCompany" , "快递公司" ) );
			content = content.replace( "{courier}" , "" );
			content = content.replace( "{phone}" , Globel.courier != null ? Globel.courier.mphone : "" );
			content = content.replace( "{place}" , "[地点]" );
			content = content.replace( "{time}" , "[时间]" );
			content = content.replace( "{what}" , "" );
			content = content.replace( "{people}" , "" );
			
			return content;
			
		}else
		{
			return "";
		}
	}
	
	/**
	 * Same format as getFailMessageParams, but with no type match: it uses the first notify
	 * template.
	 */
	public String getDespoitMessageParams( )
	{
		if( Globel.ivrNotifyTemplates != null && Globel.ivrNotifyTemplates.size( ) > 0 )
		{
			IVRTemplate ivrTemplate = null;
			
			for( IVRTemplate t : Globel.ivrNotifyTemplates )
			{
				ivrTemplate = t;
				break;
			}
			
			if( ivrTemplate == null )
				return "";
			
			String params[] = ivrTemplate.getParams( );
			
			String result = ivrTemplate.getId( );
			
			for( int i = 0 ; i < params.length ; i++ )
			{
				String param = params[i];
				
				if( !StringUtil.isNullorEmpty( param ) )
				{
					if( "what".equals( param ) )
					{
					}else if( "place".equals( param ) )
					{
						result += "," + placeEdit.getText( ).toString( );
					}else if( "time".equals( param ) )
					{
						result += "," + timeEdit.getText( ).toString( );
					}else if( "people".equals( param ) )
					{
					}else if( "city".equals( param ) )
					{
						result += "," + fromCityEdit.getText( ).toString( );
					}else if( "goods".equals( param ) )
					{
						result += "," + goodsEdit.getText( ).toString( );
					}else if( "number".equals( param ) )
					{
						result += "," + numberEdit.getText( ).toString( );
					}else if( "receiver".equals( param ) )
					{
						result += "," + receiverEdit.getText( ).toString( );
					}else if( "phone".equals( param ) )
					{
						result +=  "," + (Globel.courier != null ? Globel.courier.mphone : "");
					}else if( "company".equals( param ) || "company2".equals( param ) )
					{
						result += "," + PrefUtil.read(getContext(), "userCompany" , "快递公司" );
					}else if( "courier".equals( param ) )
					{
						result += "," ;
					}else if( "flag".equals( param ) )
					{
						Date now = new Date( );
						
						result += "," + now.getHours( ) + ":" + ( now.getMinutes( ) > 9 ? now.getMinutes( ) : "0" + now.getMinutes( ) ); 
					}
				}
			}
			
			return result;
							
		}else
		{
			return "";
		}
	}
	
	/**
	 * Copies one input's text into the template's values array at the index of the param named by
	 * the field's tag, then renders again.
	 */
	private void updateParamValue( EditText field )
	{
		// Bails out when the field has no tag or no template is loaded, or when params and values
		// differ in length, so the index-based writes below stay in bounds.
		if( field.getTag( ) == null || template == null || template.getParams( ) == null || template.getValues( ) == null ||  ( template.getParams( ).length != template.getValues( ).length ) )
		{
			return ;
		}
		
		String text = field.getText().toString();
		
		for( int i = 0 ; i < template.getParams( ).length ; i++ )
		{	
			// Only the first param matching the tag is updated, because the method returns right
			// after handling it.
			if( ((String)field.getTag( )).equals( template.getParams()[i] )  )
			{
				if( field.getText( ).toString( ).equals( template.getValues( )[i] ) == false )
				{
					if( "time".equals( template.getParams( )[i] ) )
					{
						
						if( 1 == template.getType( ) )
							template.getValues()[i] = "预计在" + text + "为您送达";
						else
							template.getValues()[i] = "请在" + text + "来取件" ;
					}else if( "place".equals( template.getParams( )[i] ) )
					{	
					}					
				}
				
				// A place value is stored as "text|flag" when a flag exists, which is the same
				// form renderTemplate splits on "|".
				if( "place".equals( template.getParams( )[i] ) )
				{
					if( !StringUtil.isNullorEmpty( hiddenFlag.getText().toString() ) )
					{
						template.getValues()[i] = field.getText( ).toString( ) + "|" +  hiddenFlag.getText( ).toString( );
						// setChecked fires the deposit listener, which fills and shows the inner
						// row; the grandparent container is shown here as well.
						despoitCheckBox.setChecked( true );
						
						((View)despoitMessageView.getParent( ).getParent( )).setVisibility( View.VISIBLE );
						despoitMessageView.setText( getDespoitMessage( ) );
					}else
					{
						template.getValues()[i] = field.getText( ).toString( );
						despoitCheckBox.setChecked( false );
						
						((View)despoitMessageView.getParent( ).getParent( )).setVisibility( View.GONE );
						despoitMessageView.setText( "" );
					}
				}else
				{
					template.getValues()[i] = field.getText( ).toString( );
				}
				
				
				// Re-rendering refreshes the preview; the equal-text checks in renderTemplate keep
				// it from starting another write-back here.
				renderTemplate( );
				
				return;				
			}
		}
		
	}
	
	@Override
	public void onClick(View v) 
	{
		switch( v.getId( ) )
		{
			
		}
	}
	
	/**
	 * 更新公司信息
	 */
	public void updateCompany( )
	{
		// Works on getTemplateHeader, a separate text from the body. If it is empty, headerView
		// keeps its previous text.
		String header = template.getTemplateHeader( );
		
		if( ! StringUtil.isNullorEmpty( header ) )
		{
			if( template.getParams( ) != null )
			{
				for( int i = 0 ; i < template.getParams().length ; i++ )
				{
					String param = template.getParams()[i];
					
					if( !StringUtil.isNullorEmpty( param ) )
					{
						if( "what".equals( param ) )
						{
						}else if( "people".equals( param ) )
						{
						}else if( "place".equals( param ) )
						{
						}else if( "time".equals( param ) )
						{
						}else if( "company".equals( param ) || "company2".equals( param ) )
						{
							header = header.replace( "{" + param + "}" , PrefUtil.read(getContext(), "userCompany" , "快递公司" ) );
							
							// Stores the resolved company so the values array matches what the
							// header shows.
							template.getValues( )[i ] = PrefUtil.read(getContext(), "userCompany" , "快递公司" );
						}else if( "courier".equals( param ) )
						{
							header = header.replace( "{" + param + "}" , Globel.courier != null ? Globel.courier.getUname( ) : "" );
							
							template.getValues( )[i ] = Globel.courier != null ? Globel.courier.getUname( ) : "" ;
						}
						
					}
				}
			}
			
			headerView.setText( header );
		}
		
		// Follows the checkbox: when checked, the follow-up text is rebuilt for the current
		// template type; when unchecked, the row is cleared and hidden.
		if( failMessageCheckBox.isChecked( ) )
		{
			failMessageView.setText( getFailMessage( ) );
			
			((View)failMessageView.getParent( )).setVisibility( View.VISIBLE );
		}else
		{
			failMessageView.setText( null );
			failMessageView.setTag( null );
			
			((View)failMessageView.getParent( )).setVisibility( View.GONE );
		}
		
		// The deposit preview needs both a checked box and a non-empty flag; otherwise its outer
		// container is hidden, even when the box is checked.
		if( despoitCheckBox.isChecked( ) &&  !StringUtil.isNullorEmpty( hiddenFlag.getText().toString() ) )
		{
			despoitMessageView.setText( getDespoitMessage( ) );
			
			((View)despoitMessageView.getParent( )).setVisibility( View.VISIBLE );
			((View)despoitMessageView.getParent( ).getParent( )).setVisibility( View.VISIBLE );
		}else
		{
			despoitMessageView.setText( null );
			despoitMessageView.setTag( null );
			
			((View)despoitMessageView.getParent( ).getParent( )).setVisibility( View.GONE );
		}
	}
}
