/*
 * Helpers that turn raw list-item attributes into display text and that run the shortcut actions
 * on an item. Attribute values are read from the item's map under "ows_" plus a field's internal
 * name. The Field records in the shared fields_todisplay map give that internal name and the field
 * type. doImageAction maps a shortcut position to a call, mail, calendar, map, contact, link or
 * attachment action, and uses per-list preferences to choose the source field.
 * getFormattedFieldValue picks a formatting path by field type, using the static token, number and
 * date helpers below. initializePrefsIfNeeded fills in the default shortcut and displayed-field
 * preferences for a list, or for each of its content types.
 */
package com.veltario.solutions.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.dao.ContentTypesProviderManager;
import com.veltario.solutions.dao.FieldsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.FieldTypeEnum;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListContentType;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.AddToCalendar;
import com.veltario.solutions.ihm.AddToContacts;
import com.veltario.solutions.ihm.BPAMap;
import com.veltario.solutions.ihm.DocumentActivity;
import com.veltario.solutions.ihm.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ListItemUtils {

	/**
	 * Parallel resource arrays: entry i of iconsTitle is the title of the drawable at entry i of
	 * icons, and both title lookups depend on this shared order.
	 */
	private TypedArray icons, iconsTitle;
	
	static final String TAG = "ListItemUtils";
	/**
	 * In getFormattedFieldValue, a value longer than this many characters that reaches the last
	 * type branch is passed through formatFloatIfPossible.
	 */
	public final static int MIN_LENGTH_TOGO = 20;
	public static final String DEFAULT_START_CALL_FIELD = "WorkPhone";
	public static final String DEFAULT_COMPOSE_MAIL_FIELD = "Email";
	public static final String DEFAULT_DISPLAY_PICTURE_FIELD = "Picture";
	/**
	 * Set by the constructor and overwritten by each doImageAction call; the dialogs and activity
	 * launches use it, and the launchers cast it to Activity.
	 */
	private Context context;
	
	/**
	 * Maps a display key to its Field, whose getName() is the attribute suffix that follows "ows_"
	 * in the item's attribute map.
	 */
	private LinkedHashMap<String, Field> fields_todisplay;
	
	/**
	 * Both typed arrays are read from resources once here and then reused by
	 * getIconPositionByTitle and getIconByTitle.
	 */
	public ListItemUtils(Context ctx, LinkedHashMap<String, Field> fields_todisplay) {
		this.context = ctx;
		this.icons = ctx.getResources().obtainTypedArray(
		        R.array.shortcut_icons);
		this.iconsTitle = ctx.getResources().obtainTypedArray(R.array.shortcut_icons_array);
		this.fields_todisplay = fields_todisplay;
	}
	
	public void setFields_todisplay(LinkedHashMap<String, Field> fields_todisplay) {
		this.fields_todisplay = fields_todisplay;
	}
	
	
	
	/**
	 * prefPos picks the action: 0 call, 1 mail, 2 calendar, 3 map, 4 contact, 6 open URL, 7
	 * attachment. Position 5 and any other value do nothing. prefId is computed first because the
	 * call and mail field preferences are stored per list or per list plus content type.
	 */
	public void doImageAction(Context ctx, int prefPos, ListItem item) {
		context = ctx;
		String numberTel = null;
		String prefId = formatPrefID(ctx, item, fields_todisplay);
		String shortcutField = null;
		String[] values=null;
		switch (prefPos) {
		case 0:
			// A null preference gives a null lookup key, so getAttributeValue returns null and the
			// call warning is shown.
			shortcutField = BPAPrefsManager.getInstance(ctx).getShortcutFieldPref(prefId, ctx.getString(R.string.start_call_field));
			numberTel = getAttributeValue(item, shortcutField, fields_todisplay);
			if(numberTel != null)
			{
				// Lookup values have the form "id;#value". For example, "3;#0123" splits into
				// ["3","0123"] and the number becomes "0123". A plain value has no separator and
				// is kept as it is. A value such as "3;#" yields a single token but still contains
				// the separator, so it counts as missing.
				values=getTokens(numberTel, ";#");
				if(values.length>1)
				numberTel=values[1];
				else if(numberTel.contains(";#") && values.length<=1)
					numberTel=null;
			}
			if (numberTel != null) 
				showRequestCallDialog(ctx, numberTel);
			else
				showWarningDialog(R.string.warning_call);
			break;
		case 1:
			shortcutField = BPAPrefsManager.getInstance(ctx).getShortcutFieldPref(prefId, ctx.getString(R.string.compose_email_field));
			// If no mail field is stored yet, the first attribute whose value is a valid email is
			// found, saved as the preference and used.
			if (shortcutField == null) {
				shortcutField = initShortcutMail(ctx, prefId, item);
			}
			String mailAdress = getAttributeValue(item, shortcutField, fields_todisplay);
			if(mailAdress != null)
			{
				values=getTokens(mailAdress, ";#");
				if(values.length>1)
					mailAdress=values[1];
				else if(mailAdress.contains(";#") && values.length<=1)
					mailAdress=null;
			}
			if (mailAdress != null) 
				showMail(ctx,mailAdress);
			else
				showWarningDialog(R.string.warning_mail);
			break;
		case 2:
			AddToCalendar(item);
			break;  
		case 3:
			gotoMap(item);  
			break;
		case 4:
			AddToContact(item);
			break;  
		case 6:
			String link = getAttributeValue(item, "URL", fields_todisplay);
			if(link != null)
			{
				values=getTokens(link, ";#");
				if(values.length>1)
					link=values[1];
				else if(link.contains(";#") && values.length<=1)
					link=null;
			}
			if (link != null) {
				String[] separated = link.split(",");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(separated[0]));
				ctx.startActivity(browserIntent);
			}
			else
				showWarningDialog(R.string.warning_link); 
			break;
		case 7:
			openAttachement(item);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Walks the item's attributes in map order, reduces each value with formatValue, and stops at
	 * the first valid email. That attribute key, minus its first four characters (the "ows_"
	 * prefix), is stored as the mail field preference under prefId and returned. The result is
	 * null when no value matches, and every key must be at least four characters long.
	 */
	public static String initShortcutMail(Context context,String prefId, ListItem item)
	{
		String shortcut = null;
		String value, key_corrected, key;

		Iterator<String> keys = item.getAttributes().keySet().iterator();
		while (keys.hasNext()) {
			key = keys.next();
			value = ListItemUtils.formatValue(item.getAttributes().get(key));
			if(value!= null)
			{
				if(isValidEmail(value)) {
					key_corrected = key.substring(4, key.length());
					Log.d(TAG,">>> value for key '" + key_corrected + "' is valid EMAIL !");
					BPAPrefsManager.getInstance(context).setShortcutFieldPref(prefId, context.getString(R.string.compose_email_field), key_corrected);
					
					shortcut = key_corrected;
                    break;
				}
			}
		}
		
		return shortcut;
	}
	
	/**
	 * Linear scan over the titles; returns the index of the first exact match, or -1.
	 */
	public int getIconPositionByTitle(String title) {
		for (int i = 0; i < iconsTitle.length(); i++) {
			if (iconsTitle.getString(i).equals(title))
				return i;
		}
		return -1;
	}

	/**
	 * Same scan as getIconPositionByTitle, but returns the drawable at the matching index, or null
	 * when no title matches.
	 */
	public Drawable getIconByTitle(String title) {
		for (int i = 0; i < iconsTitle.length(); i++) {
			if (iconsTitle.getString(i).equals(title))
				return icons.getDrawable(i);
		}
		return null;
	}

	/**
	 * Compares the bare extension (no dot), ignoring case, against each group; anything unknown
	 * gets the generic icon. The extension must not be null.
	 */
	public int getDocIcon(String extension) {
		if (extension.equalsIgnoreCase("GIF")
				|| extension.equalsIgnoreCase("JPG")
				|| extension.equalsIgnoreCase("PNG"))
			return R.drawable.list_icon_picture;
		else if (extension.equalsIgnoreCase("PDF"))
			return R.drawable.list_icon_adobe;
		else if (extension.equalsIgnoreCase("ASPX"))
			return R.drawable.list_icon_sharepoint;
		else if (extension.equalsIgnoreCase("XLSX")
				|| extension.equalsIgnoreCase("XLS")
				|| extension.equalsIgnoreCase("CSV"))
			return R.drawable.list_icon_xls;
		else if (extension.equalsIgnoreCase("DOCX")
				|| extension.equalsIgnoreCase("DOC"))
			return R.drawable.list_icon_word;
		else if (extension.equalsIgnoreCase("PPTX")
				|| extension.equalsIgnoreCase("PPT"))
			return R.drawable.list_icon_ppt;
		else if (extension.equalsIgnoreCase("MSG"))
			return R.drawable.list_icon_outlook;
		else if (extension.equalsIgnoreCase("VSD")
				|| extension.equalsIgnoreCase("VSM"))
			return R.drawable.list_icon_visio;
		else if (extension.equalsIgnoreCase("PUB"))
			return R.drawable.list_icon_publisher;
		else
			return R.drawable.list_icon_other;
	}

	/**
	 * Uses endsWith, so a full file name works too. Only all-lowercase or all-uppercase endings
	 * match, and "jpeg" only in lowercase: "a.Png" returns false.
	 */
	public static boolean isPicture(String extension) {
		return (extension.endsWith("GIF") || extension.endsWith("gif")
				|| extension.endsWith("JPG") || extension.endsWith("jpg")
				|| extension.endsWith("jpeg") || extension.endsWith("PNG") || extension.endsWith("png"));
	}

	
	/**
	 * Two-step lookup: the display key gives a Field, and "ows_" plus the Field's name gives the
	 * item attribute. Returns null when the key is unknown, the name is null or the attribute is
	 * absent. Any exception, such as a null map, is printed and also gives null.
	 */
	public static String getAttributeValue(ListItem item, String field, LinkedHashMap<String, Field> fields_todisplay) {
		String val = null;
		try {
			Field f = fields_todisplay.get(field);
			
			if(f!=null) {
				val = f.getName();
				if (val != null) {
					val = item.getAttributes().get("ows_" + val);
				} 
			}
		} catch (Exception e) { 
			e.printStackTrace();
			val = null;
		}
		return val;
	}

	
	/**
	 * Returns the Field stored under the key, or null; an exception is logged and leaves the
	 * result null.
	 */
	public static Field getAttributeField(ListItem item, String field, LinkedHashMap<String, Field> fields_todisplay) {
		Field val=null;
		try {
			val=fields_todisplay.get(field);
		} catch (Exception e) { 
			Log.e("getAttribut error ",e.getMessage()+"");
			e.printStackTrace();
		}
		return val;
	}
	
	/**
	 * ACTION_CALL dials at once rather than opening the dialer. The intent starts only if
	 * CALL_PHONE is already granted; otherwise nothing happens and no permission request is made.
	 */
	public static void makeCall(Context ctx, String numberTel) {
		Uri number = Uri.parse("tel:" + numberTel);
		Intent dial = new Intent(Intent.ACTION_CALL, number);
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            ctx.startActivity(dial);
        }
	}
	
	/**
	 * The recipient goes into EXTRA_EMAIL as a one-element array, and the chooser lets the user
	 * pick the sending app.
	 */
	public static void showMail(Context ctx, String mailAdress) {
		Intent sendMailIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendMailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mailAdress});
		sendMailIntent.setType("text/plain");
		ctx.startActivity(Intent.createChooser(sendMailIntent, "Send mail"));
	}
	
	/**
	 * Passes the whole item as the "item" extra. The context must be an Activity, or the cast for
	 * the slide transition throws a ClassCastException.
	 */
	public void AddToCalendar(ListItem item) {
		Intent intent=new Intent(context,AddToCalendar.class);
		intent.putExtra("item", item);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.left_in,R.anim.left_out);	
	}
	
	public void AddToContact(ListItem item) {
		Intent intent=new Intent(context,AddToContacts.class);
		intent.putExtra("item", item);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.left_in,R.anim.left_out);	
	}
	
	public void gotoMap(ListItem item) {
		Intent intent=new Intent(context,BPAMap.class);
		intent.putExtra("item", item);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.left_in,R.anim.left_out);	
	}
	
	public void openAttachement(ListItem item) {
		ListsProviderManager listPM = new ListsProviderManager(context);
		ListObject listObj = listPM.getListById(item.getListID());
		listPM.close();
		String subUrl = listObj.getSite_url();
		String url = subUrl+"/"+listObj.getTitle()+"/"+getAttachementUrl(item, "FileLeafRef");
		url = url.replaceAll(" ", "%20");
		Intent intent=new Intent(context,DocumentActivity.class);
		intent.putExtra("item", item);
		intent.putExtra("url", url);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.left_in,R.anim.left_out);	
	}
	
	
	/**
	 * Formats the raw value with the field's type rules. A missing value becomes "", so the URL
	 * then ends with "/".
	 */
	private String getAttachementUrl(ListItem item, String key) {
        String title = getAttributeValue(item, key, fields_todisplay);
        Field f = fields_todisplay.get(key);
		title = ListItemUtils.getFormattedFieldValue(f, title);
        	if(title==null)
        		title="";
	        return title;
	}
	
	/**
	 * The dialog cannot be cancelled by tapping outside it; only the positive button leads to
	 * makeCall, and the negative button just closes it.
	 */
	public static void showRequestCallDialog(final Context ctx, final String numberTel) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
		alertDialogBuilder.setMessage(numberTel).setCancelable(false).setPositiveButton(ctx.getResources().getString(R.string.call),new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) {
				makeCall(ctx, numberTel);
			}
		})
		.setNegativeButton(ctx.getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {       
				// no Action
			}
		});
		alertDialogBuilder.show();
	}
	
	/**
	 * message is a string resource id. The dialog uses the context field, so it shows on whatever
	 * context doImageAction or the constructor last set.
	 */
	public void showWarningDialog(int message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(context.getResources().getString(R.string.warning)).setMessage(context.getResources().getString(message)).setCancelable(false)
		.setPositiveButton(context.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// no Action
			}
		});
		alertDialogBuilder.show();
	}
	
	public void showRequestDeleteDialog(Context ctx, final ListItem item) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
		alertDialogBuilder.setMessage(R.string.request_delete_item).setCancelable(false)
		.setPositiveButton(ctx.getResources().getString(R.string.yes),new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) {
			}
		})
		.setNegativeButton(ctx.getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {       
				// no Action
			}
		});
		alertDialogBuilder.show();
	}
	
	/**
	 * Returns null when there is no value, except that a Boolean field with no value counts as "1"
	 * and so shows "Yes". Otherwise the value is reduced by formatValue, and the first matching
	 * case wins in this order: Lookup, phone or fax, Number/Currency/Calculated, DateTime,
	 * Boolean, Choice/ModStat, Url, then Note or a long value. A non-null value requires a
	 * non-null field.
	 */
	public static String getFormattedFieldValue(Field field, String val) {
			String formatted_value;
			if(field!=null && field.getType()!=null && field.getType().equals(FieldTypeEnum.Boolean.toString())) {
				if(val==null) {
					val="1";
				}
			}
			if(val==null)
				return val;
			else {
			String displayName = field.getDisplayName();
			val=formatValue(val);
			formatted_value=val;
			// Lookup values are formatted as floats when they parse: "12" becomes "12.00". The
			// underline span is not carried by toString, so plain text is returned.
			if(field.getType().equals(FieldTypeEnum.Lookup.toString())) {
				val=ListItemUtils.formatFloatIfPossible(val);
				Spannable textToSpan = new SpannableString(val);
				textToSpan.setSpan(new UnderlineSpan(), 0, textToSpan.length(), 0);
				formatted_value=textToSpan.toString();
			} else if(isPhoneOrFax(displayName, val)) {
				Spannable textToSpan = new SpannableString(val);
				textToSpan.setSpan(new UnderlineSpan(), 0, textToSpan.length(), 0);
				formatted_value = textToSpan.toString();
			} else if(field.getType().equals(FieldTypeEnum.Number.toString()) || field.getType().equals(FieldTypeEnum.Currency.toString()) || field.getType().equals(FieldTypeEnum.Calculated.toString())) {
				// The value is first tried as a date: parsing returns "" for anything that is not
				// a date, and that selects the number path.
				String formatted_date=formateDateFromstring("yyyy-MM-dd'T'HH:mm:ssZ", "dd-MMMM-yyyy", val);
				if(formatted_date.equals("")) {
					// Only the last separator-delimited token is used as the number. Values with
					// no "." and fields displayed as "Address" keep the text from formatValue.
					String[] tokens=ListItemUtils.getTokens(val, ";#");
					if(tokens.length>0)
					{
						String lastPart=tokens[tokens.length-1];
						if(!lastPart.equals("") && !displayName.equals("Address"))
						{
							// Splits on "." and keeps at most two decimals: "0.500000" gives
							// ["0","50"].
							String[] numberParts=ListItemUtils.getTokens(lastPart, ".");
							if(numberParts.length>1)
							{
								if(numberParts[1]!=null && numberParts[1].length()>2) {
									numberParts[1]=numberParts[1].substring(0, 2);
								}
								
								// A whole number (".00") uses only its integer part. A field
								// displayed as "Probability" with no percentage flag gets the flag
								// set to "TRUE" on the shared Field object, and then integer × 100
								// plus "%" is shown: "1.000" becomes "100%". Otherwise the value
								// goes through formatCurrency.
								if(numberParts[1]!=null && numberParts[1].equals("00")) {
									if(field.getPercentage()==null && !displayName.equalsIgnoreCase("Probability")) {
										val=ListItemUtils.formatCurrency(numberParts[0]);
									} else {
										if(field.getPercentage()==null) 
											field.setPercentage("TRUE");
										
										if(field.getPercentage().equals("TRUE")) {
											int v=Integer.parseInt(numberParts[0]);
											v*=100;
											val=String.valueOf(v)+"%";
										} else {
											val=ListItemUtils.formatCurrency(numberParts[0]);
										}
									}
								} else {
									// A non-zero decimal part uses the full last token. The
									// percentage path multiplies by 100 and formats with "%.2f" in
									// the default locale: "0.5000" becomes "50.00%".
									if(field.getPercentage()==null && !displayName.equalsIgnoreCase("Probability")) {
										val=ListItemUtils.formatCurrency(lastPart);
									} else {
										if(field.getPercentage()==null) 
											field.setPercentage("TRUE");
										
										if(field.getPercentage().equals("TRUE")) {
											float v=Float.parseFloat(lastPart);
											v*=100;
											val=String.format("%.2f", v)+"%";
										} else {
											val=ListItemUtils.formatCurrency(lastPart);
										}
									}
								}
							}
						}
					}
				} else {
					val=formatted_date;
				}
				formatted_value = val ;
			} else if(field.getType().equals(FieldTypeEnum.DateTime.toString())) {
				// DateTime values that cannot be parsed display as "".
				formatted_value=formateDateFromstring("yyyy-MM-dd'T'HH:mm:ssZ", "dd-MMMM-yyyy", val);
			} else if(field.getType().equals(FieldTypeEnum.Boolean.toString())) {
				// Only the exact text "0" shows "No"; any other value, including the default "1",
				// shows "Yes".
				formatted_value=(val.equals("0"))?"No":"Yes";
			} else if(field.getType().equals(FieldTypeEnum.Choice.toString()) || field.getType().equals(FieldTypeEnum.ModStat.toString())) {
				//choice id resolution
				formatted_value=val;
				// Replaces a choice id with its title. The raw value stays when nothing matches or
				// when the choices cannot be read, since the exception is caught.
				try {
					for(IBPAItem choice: field.getChoices())
					{
						if(choice.getID().equals(val)) {
							formatted_value = choice.getTitle();
							break;
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			} else if(field.getType().equals(FieldTypeEnum.Url.toString())) {
					// Shows the description after the first comma of "address, description",
					// keeping its leading space; with no comma, the whole value is shown.
					String[] separated = val.split(",");
					if(separated.length>1){
						formatted_value=separated[1];
					} else {
						formatted_value=separated[0];
					}
			} else if(field.getType().equals(FieldTypeEnum.Note.toString()) || val.length()>MIN_LENGTH_TOGO) {
				//format float
					val=formatFloatIfPossible(val);
				// Note fields hold HTML, and Html.fromHtml turns it into plain text for display.
				if(field.getType().equals(FieldTypeEnum.Note.toString())) {
					formatted_value=Html.fromHtml(val).toString();
				}
			} 
			return formatted_value;
			}
	}

	
	/**
	 * Two decimals in the default locale: "3.14159" becomes "3.14". Text that does not parse is
	 * returned unchanged after a log line.
	 */
	public static String formatFloatIfPossible(String fl) {
		String output=fl;
		try {
			float v=Float.parseFloat(fl);
			output= String.format("%.2f", v);
		} catch(Exception e){
			Log.e(TAG, "Exception - formatFloatIfPossible");
		}
		return output;
	}
	
	
	/**
	 * Formats as a French euro amount and removes the last two characters, which are the space and
	 * the currency sign. For example, 1234.5 gives "1 234,50 €" and then "1 234,50", with
	 * non-breaking group spaces. Text that does not parse is returned unchanged.
	 */
	public static String formatCurrency(String val) {
		String output="";
		try {
			double amount=Double.parseDouble(val);
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("fr", "FR"));
			String res = currencyFormat.format(amount);
			output = res.substring(0, res.length()-2);
		}catch(Exception e) {
			e.printStackTrace();
			output = val;
		}

		return output;
	}
	
	/**
	 * StringTokenizer treats ";#" as a set of two single delimiter characters, so every ';' and
	 * '#' splits and empty tokens are skipped. The odd-indexed tokens are joined with commas:
	 * "1;#Paris;#2;#Lyon" becomes "Paris,Lyon", and "3;#" becomes "". Values containing "<" are
	 * treated as HTML and left as they are.
	 */
	public static String formatValue(String val) {
		String res=val;
		if(val!=null && val.contains(";#") && !val.contains("<")) {
			StringTokenizer st=new StringTokenizer(val,";#");
			int counter=0;
			if(st.hasMoreElements())
			{
				res="";
				do{	
				String v=(String)st.nextElement();
				if(counter % 2!=0)
				{
				if(!res.equals("")) 
					v=",".concat(v);
				res=res.concat(v);
				}					
				counter+=1;
				}
				while(st.hasMoreElements()==true);
			}
		}
		return res;
	}
	
	
	/**
	 * Same token rule as formatValue, but the odd-indexed values are returned as a list:
	 * "1;#A;#2;#B" gives ["A","B"]. Input without the separator gives an empty list.
	 */
	public static ArrayList<String> formatValueTable(String val) {
		ArrayList<String> values = new ArrayList<String>();
		if(val!=null && val.contains(";#")) {
			StringTokenizer st=new StringTokenizer(val,";#");
			int counter=0;
			if(st.hasMoreElements())
			{
				do{	
				String v=(String)st.nextElement();
				if(counter % 2!=0)
				{
					values.add(v);
				}					
				counter+=1;
				}
				while(st.hasMoreElements()==true);
			}
		}
		
		if (values.size() > 0)
			Log.v(TAG, values.get(0));
		return values;
	}
	
	
	/**
	 * Rebuilds "id;#value" pairs: "1;#A;#2;#B" gives ["1;#A","2;#B"]. An odd token count, or input
	 * without the separator, gives an empty list.
	 */
	public static ArrayList<String> formatValueLookupMulti(String val) {
		ArrayList<String> tokens = new ArrayList<String>();
		ArrayList<String> lookupValues = new ArrayList<String>();
		String sep = ";#";
		if(val!=null && val.contains(sep)) {
			StringTokenizer st=new StringTokenizer(val,";#");
			if(st.hasMoreElements())
			{
				do{	
					String v=(String)st.nextElement();
						tokens.add(v);
				}
				while(st.hasMoreElements()==true);
			}
			
            if( (tokens.size() % 2) == 0){
                    for ( int i = 0; i < tokens.size() ; i += 2){
                    	lookupValues.add(tokens.get(i) + sep + tokens.get(i+1));
                    	Log.v(TAG, tokens.get(i) + sep + tokens.get(i+1));
                    }
            }
		}
		
		return lookupValues;
	}
	
	/**
	 * sep is also a set of delimiter characters. For example, ("3.75", ".") gives ["3","75"].
	 * Without sep, or with a null val, the result is the one-element array {val}. The same happens
	 * when val holds only separator characters, since no tokens remain.
	 */
	public static String[] getTokens(String val, String sep) {
		String[] resTab={val};
		
		if(val!=null && val.contains(sep)) {
			StringTokenizer st=new StringTokenizer(val,sep);
			if(st.hasMoreElements())
			{
				resTab=new String[st.countTokens()];
				int count=0;
				do{	
				String v=(String)st.nextElement();
				resTab[count]=v;
				count+=1;
				}
				while(st.hasMoreElements()==true);
			}
		}
		return resTab;
	}
	
		/**
		 * The phone pattern is checked only when the display name contains "Fax" or "Phone"
		 * (case-sensitive); otherwise the result is false. displayName must not be null.
		 */
		public static boolean isPhoneOrFax(String displayName,String val) {
			return (!displayName.contains("Fax") && !displayName.contains("Phone"))?false:isValidPhone(val);

	}
	
	/**
	 * Every 'Z' becomes "+00:00". The character at index 22, which is the colon in the offset
	 * after the 19-character date and time, is then removed, giving "+0000" for the Z pattern to
	 * accept. A short input throws IndexOutOfBounds and an unparseable one throws ParseException;
	 * both are logged and give "". A null input throws.
	 */
	public static String formateDateFromstring(String inputFormat, String outputFormat, String inputDate){

		Date parsed = null;
		String outputDate = "";
		
		SimpleDateFormat df_input = new SimpleDateFormat(inputFormat, java.util.Locale.ENGLISH);
		SimpleDateFormat df_output = new SimpleDateFormat(outputFormat, java.util.Locale.ENGLISH);
		inputDate=inputDate.replace("Z", "+00:00");

		try {
			inputDate=inputDate.substring(0,22)+inputDate.substring(23);
			parsed = df_input.parse(inputDate);
			outputDate = df_output.format(parsed);
		} 
		catch (ParseException e){ 
			Log.e(TAG, "ParseException - formateDateFromstring");
		}
		catch(IndexOutOfBoundsException e) {
			Log.e(TAG, "IndexOutOfBoundsException - formateDateFromstring");
		}

		return outputDate;
	}

	/**
	 * Uses the same offset normalization as formateDateFromstring, but returns the Date, or null
	 * when the text is too short or does not parse.
	 */
	public static Date getDateFromString(String inputFormat, String inputDate){
		Date parsed = null;
		
		SimpleDateFormat df_input = new SimpleDateFormat(inputFormat, java.util.Locale.ENGLISH);
		inputDate=inputDate.replace("Z", "+00:00");

		try {
			inputDate=inputDate.substring(0,22)+inputDate.substring(23);
			parsed = df_input.parse(inputDate);
		} 
		catch (ParseException e){ 
			Log.e(TAG, "ParseException - getDateFromString");
		}
		catch(IndexOutOfBoundsException e) {
			Log.e(TAG, "IndexOutOfBoundsException - getDateFromString");
		}
		return parsed;
	}
    
	/**
	 * Null or empty input is rejected; otherwise the whole text must match the platform email
	 * pattern.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
	/**
	 * Null or empty input is rejected; otherwise the whole text must match the platform phone
	 * pattern.
	 */
	public final static boolean isValidPhone(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return android.util.Patterns.PHONE.matcher(target).matches();
		}
	}
	
	/**
	 * The key is the list id, with the content type id appended when the item's ContentType value
	 * resolves to a known type. For example, list "L1" with type id "C7" gives "L1C7"; an
	 * unresolved type gives "L1".
	 */
	public static String formatPrefID(Context context, ListItem item, LinkedHashMap<String, Field> fields_todisplay) {
		ContentTypesProviderManager contentTypePM = new ContentTypesProviderManager(context);
		String prefId = item.getListID();
		String contentType = getAttributeValue(item, "ContentType", fields_todisplay);
		
		if(contentType != null) {
			String contentId = contentTypePM.getContentTypeByName(item.getListID(), contentType);
			if(contentId != null)
				prefId = prefId.concat(contentId);
		}
		
		return prefId;
	}
	
	
	/**
	 * Runs in this order: check whether the list supports content types; read them from the local
	 * store; if none are stored and the app is online, fetch them from the server, then store each
	 * one and link its fields. Next, defaults are seeded per content type, or per list when there
	 * are no content types. Only preferences that are still null are written, so existing choices
	 * are left untouched.
	 */
	public static void initializePrefsIfNeeded(Context ctx, String list_id, LinkedList<IBPAItem> list_items) {
		BPAPrefsManager prefsManager  = BPAPrefsManager.getInstance(ctx);
		ListsProviderManager listsPM = ListsProviderManager.getInstance(ctx);
		boolean isContentSupported = listsPM.isListContentSupport(list_id);
		Log.i(TAG, "initializePrefsIfNeeded in Utils........isContentSupported? "+isContentSupported);
		HashMap<String,ArrayList<Field>> contentHashFields = new HashMap<String, ArrayList<Field>>();
		ArrayList<IBPAItem> content_types = new ArrayList<IBPAItem>();
		FieldsProviderManager fieldsPM;
		ContentTypesProviderManager contentPM;
		
		//resolve content types if needed
		if(isContentSupported) {
			fieldsPM = new FieldsProviderManager(ctx);
			contentPM = new ContentTypesProviderManager(ctx);
			content_types = contentPM.getListContentTypes(list_id);
			// contentHashFields is filled only on this server path and stays empty when the types
			// come from the local store.
			if(content_types.size() == 0 && prefsManager.isOnline()) {
				Log.i(TAG, "content types emty in db, not yet loaded..........get contenttypes from server");
				content_types = SoapHelper.GetListContentTypes((Site)BPAManager.getInstance().getSelectedItem(), list_id);
				//update or insert content types
				for(IBPAItem content_type : content_types) {
					contentPM.insertOrUpdateContentType((ListContentType) content_type);
					HashMap<String, Field> hashFields = SoapHelper.GetListContentType(ctx, (Site)BPAManager.getInstance().getSelectedItem(), list_id, content_type.getID());
					//link the fields to their content type
					for (Field field : hashFields.values()) {
		    			fieldsPM.setContentTypeID(field.getID(), list_id, content_type.getID());
					}
					contentHashFields.put(content_type.getID(), new ArrayList<Field>(hashFields.values()));
				}
			}
		}
		Log.i(TAG, "content size.........."+content_types.size());
		// If content types are supported but none could be loaded, for example when offline, the
		// list-level branch below is used instead.
		if(isContentSupported && content_types.size() > 0) {
			for(IBPAItem content_type : content_types) {
				// The default shortcut pair is call then mail, in that order.
				if(prefsManager.getContentShortcutIconPref(list_id, content_type.getID()) == null) {
					LinkedList<String> icons = new LinkedList<String>();
	    			icons.offer(ctx.getString(R.string.start_call));
	    			icons.offer(ctx.getString(R.string.compose_email));
	    			prefsManager.setContentShortcutIconPref(list_id, content_type.getID(), icons); 
				}
	    		if(prefsManager.getDisplayedContentFieldsPref(list_id, content_type.getID()) == null) {
	    			initializeContentPrefs(ctx, (ListContentType)content_type, list_id, list_items, contentHashFields);
	    		}
			}
		} else {
			if(prefsManager.getShortcutIconPref(list_id) == null) {
				LinkedList<String> icons = new LinkedList<String>();
    			icons.offer(ctx.getString(R.string.start_call));
    			icons.offer(ctx.getString(R.string.compose_email));
    			prefsManager.setShortcutIconPref(list_id, icons); 
			}
    		// Needs at least one item; the default displayed fields come from the first item.
    		if(prefsManager.getDisplayedFieldsPref(list_id) == null && list_items.size() > 0) {
    			LinkedList<String> fields = getToDisplayFields((ListItem)list_items.get(0));
        	    prefsManager.setDisplayedFieldsPref(list_id, fields);
    		}
		}
	}
	
	/**
	 * The first item whose ows_ContentType equals the type's name supplies the displayed fields
	 * for that type; if none matches, nothing is stored. Every item checked before a match must
	 * have an ows_ContentType attribute.
	 */
	public static void initializeContentPrefs(Context ctx, ListContentType content_type, String list_id, LinkedList<IBPAItem> list_items, HashMap<String,ArrayList<Field>> contentHashFields) {
		ListItem item;
		LinkedList<String> fields;
		String content_name = content_type.getName();
		Iterator<IBPAItem> iter_item = list_items.iterator();
		while (iter_item.hasNext()) {
    		item = (ListItem)iter_item.next();
    		if(item.getAttributes().get("ows_ContentType").equals(content_name)) {
    			fields = getToDisplayFields(item);
    			BPAPrefsManager.getInstance(ctx).setDisplayedContentFieldsPref(list_id, content_type.getID(), fields);
    			break;
    		}
		}
	}
	
	/**
	 * Picks up to three field names, each the first present in its priority group: a name, then a
	 * phone or account, then an email, status, document type or city. For example, an item with
	 * only ows_Title and ows_Status gives ["Title","Status"].
	 */
	public static LinkedList<String> getToDisplayFields(ListItem item) {
		LinkedList<String> toDisplay = new LinkedList<String>();
		
		if (item.getAttributes().get("ows_FullName") != null) {
			toDisplay.offer("FullName");
		} else if (item.getAttributes().get("ows_NomComplet") != null) {
			toDisplay.offer("NomComplet");
		} else if (item.getAttributes().get("ows_Name") != null) {
			toDisplay.offer("Name");
		} else if (item.getAttributes().get("ows_Title") != null) {
			toDisplay.offer("Title");
		}
		
		if (item.getAttributes().get("ows_WorkPhone") != null) {
			toDisplay.offer("WorkPhone");
		} else if (item.getAttributes().get("ows_BusinessPhone") != null) {
			toDisplay.offer("BusinessPhone");
		} else if (item.getAttributes().get("ows_Account") != null) {
			toDisplay.offer("Account");
		}  
		
		if (item.getAttributes().get("ows_E-MailAddress") != null) {
			toDisplay.offer("E-MailAddress");
		} else if (item.getAttributes().get("ows_Status") != null) {
			toDisplay.offer("Status");
		} else if (item.getAttributes().get("ows_DocumentType") != null) {
			toDisplay.offer("DocumentType");
		} else if (item.getAttributes().get("ows_WorkCity") != null) {
			toDisplay.offer("WorkCity");
		}
		
		return toDisplay;
	}
	
	
	/**
	 * Parses the HTML and reads the src of the first img inside any div; attr returns "" when
	 * there is none. The URL is returned only if it ends in lowercase jpeg, jpg, png or bmp;
	 * otherwise, or on a parse exception, the result is null.
	 */
	public static String getCustomFieldImageUrl(String html) {
		Document doc;
		try {
			doc = Jsoup.parse(html);
			org.jsoup.select.Elements divs = doc.select("div");
			org.jsoup.select.Elements img = divs.select("img");
			String url = img.attr("src");
			if(url.endsWith("jpeg") || url.endsWith("jpg") ||url.endsWith("png")) {
				return url;
			} else if(url.endsWith("bmp")) {
				return url;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}
