/*
 * Shows a three-tab help screen: two tabs load localized HTML pages from the app's assets into a
 * WebView, and the third shows a list of actions over it. The three button listeners set
 * whoWasPressed before calling a display method, and enableDisableButtons reads that field to
 * highlight and disable the active tab. The action list is built once into moreList on the first
 * visit to the third tab; later visits only attach a fresh adapter. Tapping a list row picks an
 * action by its icon resource, which starts share, email or browser intents.
 */
package com.valvodex.generic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

public class GenHelpActivity extends GenericDialog {

	final int SHARE_THIS_APP = 0;
	final int EMAIL_FEEDBACK = 1;
	final int RATE_AND_REVIEW = 2;
	final int MORE_GAMES = 3;
	final int VISIT_OUR_WEBSITE = 4;

	/**
	 * Row kinds returned by Item.itemType; getView picks a layout for each kind.
	 */
	final int MORE_HELP_ITEM = 1;
	final int MORE_HELP_SECTION = 2;
	final int MORE_HELP_COPYRIGHT = 3;
	
	/**
	 * Values of whoWasPressed, the tab that is currently active.
	 */
	final int WHO_WAS_HOWTO = 1;
	final int WHO_WAS_TECHNIQ = 2;
	final int WHO_WAS_MORE = 3;

	protected Button howToButton;
	protected Button techniquesButton;
	protected Button helpMoreButton;
	private ListView helpMoreList;
	protected WebView webView;
    /**
     * Starts at 1 in onCreate and becomes 2 after the first visit to the third tab, so moreList is
     * filled only once and its rows are not added twice.
     */
    private int helpMoreFirst;
    int whoWasPressed;

	/**
	 * Backs both the adapter and getView's lookup by position; it stays empty until the third tab
	 * is first opened.
	 */
	private ArrayList<Item> moreList = new ArrayList<Item>();


    public interface Item {
        public int itemType();
    }

    public class MoreHelpSection implements Item {
    	private int header;

    	public MoreHelpSection (int header){
    		this.header = header;
    	}

		public int getHeader() {
			return header;
		}


		public int itemType() { return MORE_HELP_SECTION; }
    }

    public class MoreHelpItem implements Item {

        private int moreOption;
		private int iconId;

		public MoreHelpItem(int moreOption, int iconId) {
            super();
            this.moreOption = moreOption;
            this.iconId = iconId;
        }

        public int getMoreOption() {
			return moreOption;
		}

		public void setMoreOption(int moreOption) {
			this.moreOption = moreOption;
		}

		public int getIconId() {
			return iconId;
		}

		public void setIconId(int iconId) {
			this.iconId = iconId;
		}

		public int itemType() { return MORE_HELP_ITEM; }
    }

    /**
     * More list item showing the app name and version.
     */
    public class MoreHelpCopyright implements Item {
    	
        public MoreHelpCopyright() {
        	super();
        }

		public int itemType() { return MORE_HELP_COPYRIGHT; }
    }
    
	/**
	 * Builds each row from scratch by its item type; convertView is returned only when the item at
	 * that position is null.
	 */
	private class MoreHelpListAdapter extends ArrayAdapter<Item> {

		private LayoutInflater inflater;

		public MoreHelpListAdapter(Context context, ArrayList<Item> items) {
			super(context, 0, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reads the outer moreList directly, which is the same list the adapter was built
			// with.
			Item item = moreList.get(position);

			if (item == null) {
				return convertView;
			}

            View rowView;
			if (item.itemType() == MORE_HELP_SECTION) {

				MoreHelpSection section = (MoreHelpSection)item;

	            rowView = inflater.inflate(R.layout.activity_help_more_section_item, parent, false);
				// Setting a click listener, even a null one, makes the row clickable, so the row
				// takes its own taps and the list's item-click listener, which casts every item to
				// MoreHelpItem, is not reached for header rows.
				rowView.setOnClickListener(null);
				rowView.setOnLongClickListener(null);
				rowView.setLongClickable(false);

				TextView sectionText = (TextView) rowView.findViewById(R.id.helpMoreSectionTextView);
				sectionText.setText(section.getHeader());

				// Hides the divider line when a header is the first row, so no line appears above
				// the top of the list.
				if (position == 0){
					View line = rowView.findViewById(R.id.helpMoreSectionLine);
					line.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.transparent, null));
				}


			}else if (item.itemType() == MORE_HELP_COPYRIGHT) {

	            rowView = inflater.inflate(R.layout.activity_help_more_copyright_item, parent, false);
				rowView.setOnClickListener(null);
				rowView.setOnLongClickListener(null);
				rowView.setLongClickable(false);

				String copyright = getString(R.string.GenHelpMoreLabelAppNameFmt, GenAppUtils.getLocalizedFamilyName());
				TextView textView = (TextView) rowView.findViewById(R.id.helpMoreNameTextView);
				textView.setText(copyright);

				String version = getString(R.string.GenHelpMoreLabelAppVersionFmt, GenAppUtils.getAppVersionName());
				TextView textVersion = (TextView) rowView.findViewById(R.id.helpMoreVersionTextView);
				textVersion.setText(version);
				
			} else {

				MoreHelpItem moreItem = (MoreHelpItem)item;

	            rowView = inflater.inflate(R.layout.activity_help_more_list_item, parent, false);

				ImageView imageView = (ImageView) rowView
						.findViewById(R.id.moreHelpItemImageView);
				imageView.setImageResource(moreItem.getIconId());

				TextView textView = (TextView) rowView
						.findViewById(R.id.moreHelpItemTextView);
				textView.setText(moreItem.getMoreOption());
			}
			return rowView;
		}
	}



	private View.OnClickListener howToListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// helpMoreList is assigned only in helpMoreProcess, and whoWasPressed becomes
			// WHO_WAS_MORE only on that path, so the field is set whenever this branch runs.
			if (whoWasPressed == WHO_WAS_MORE) {
				helpMoreList.setVisibility(View.INVISIBLE);				
			}	
			// Must be set before the display call, because enableDisableButtons reads it to choose
			// which button to disable.
			whoWasPressed = WHO_WAS_HOWTO;
			webView.bringToFront();
			howToHelpDisplay();
		}
	};

	private View.OnClickListener techniquesListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (whoWasPressed == WHO_WAS_MORE) {
				helpMoreList.setVisibility(View.INVISIBLE);				
			}	
			whoWasPressed = WHO_WAS_TECHNIQ;
			webView.bringToFront();
			techniquesHelpDisplay();
		}
	};

	private View.OnClickListener helpMoreListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			whoWasPressed = WHO_WAS_MORE;
			// Clears the page behind the list so the previous help page does not remain loaded
			// under it.
			webView.loadUrl("about:blank");
			helpMoreProcess ();
		}
	};

	private AdapterView.OnItemClickListener helpMoreListListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MoreHelpItem listItem = (MoreHelpItem)parent.getItemAtPosition(position);

			// The action is chosen by icon resource rather than by position, because rows are
			// added conditionally and their positions vary.
			if (listItem.getIconId() == R.drawable.morebutton_sharethisapp) {
				shareThisApp();

			} else if (listItem.getIconId() == R.drawable.morebutton_feedback) {
				sendFeedbackEmail();

			} else if (listItem.getIconId() == R.drawable.morebutton_rate) {
				rateReviewMore(position);

			} else if (listItem.getIconId() == R.drawable.morebutton_moregames) {
				rateReviewMore(position);

			} else if (listItem.getIconId() == R.drawable.morebutton_visitsite) {
				visitOurWebSite();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate (savedInstanceState);
	    setContentView (R.layout.activity_help_view);
        setCustomTitleDrawable(R.drawable.title_help);

		howToButton = (Button) findViewById(R.id.howToButton);
		howToButton.setOnClickListener(howToListener);
		techniquesButton = (Button) findViewById(R.id.techniquesButton);
		techniquesButton.setOnClickListener(techniquesListener);
		helpMoreButton = (Button) findViewById(R.id.moreButton);
		helpMoreButton.setOnClickListener(helpMoreListener);

		webView = (WebView)findViewById(R.id.helpWebView);
		// Alpha 1 out of 255 makes the WebView background almost fully transparent, so the layout
		// behind it shows through the HTML pages.
		webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		// Sets the starting tab before howToHelpDisplay, which then disables the first button and
		// loads the rules page.
		whoWasPressed = WHO_WAS_HOWTO;
		helpMoreFirst = 1;

		howToHelpDisplay();
	}


	/**
	 * The pressed tab's button gets the full family colour and is disabled so it cannot be pressed
	 * again; the other two get the mid colour and are enabled. An unknown value falls into the
	 * first tab's case.
	 */
	protected void enableDisableButtons() {

		Button onButton;
		Button offButton1;
		Button offButton2;

		switch (whoWasPressed) { 
		case WHO_WAS_HOWTO: 
		default:
			onButton = howToButton;
			offButton1 = techniquesButton;
			offButton2 = helpMoreButton;
			break;
		case WHO_WAS_TECHNIQ: 
			onButton = techniquesButton;
			offButton1 = howToButton;
			offButton2 = helpMoreButton;
			break;
		case WHO_WAS_MORE: 
			onButton = helpMoreButton;
			offButton1 = techniquesButton;
			offButton2 = howToButton;
			break;
		} 

		offButton1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.family_color_mid, null));
		offButton2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.family_color_mid, null));
		onButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.family_color, null));

		onButton.setEnabled (false);
		offButton1.setEnabled (true);
		offButton2.setEnabled (true);
	}

	protected void howToHelpDisplay() {

		enableDisableButtons ();

		// The localized asset path is prefixed with the WebView asset URL scheme so the page loads
		// from the APK's assets folder.
		String path = GenAppUtils.getLocalizedAssetPath("help/html/rules.html");
		path = "file:///android_asset/" + path;
		webView.loadUrl(path);
	}

	protected void techniquesHelpDisplay() {

		enableDisableButtons ();

		String path = GenAppUtils.getLocalizedAssetPath("help/html/techniques.html");
		path = "file:///android_asset/" + path;
		webView.loadUrl(path);

	}

	/**
	 * Reuses the shared dialog menu and renames its done item to the close label.
	 */
	public boolean onCreateOptionsMenu (Menu menu) {

	    getMenuInflater ().inflate (R.menu.dlg_menu, menu);
	    MenuItem item = menu.findItem (R.id.button_done);
	    item.setTitle (R.string.GenButtonTitleClose);

	    return true;
	}

	/**
	 * Every menu item closes the screen; the slide-down exit animation matches the one used for
	 * Back.
	 */
	public boolean onOptionsItemSelected (MenuItem item) {

		finish ();
	    overridePendingTransition (R.anim.slide_none, R.anim.slide_out_down);
	    return true;
	}

	public void onBackPressed () {

	    // The transition override is applied after super.onBackPressed, once the activity has
	    // started finishing.
	    super.onBackPressed();
	    overridePendingTransition (R.anim.slide_none, R.anim.slide_out_down);
	}

	/**
	 * The ListView lookup and item-click setup happen only on the first visit, together with
	 * filling moreList; later visits just rebuild the adapter and show the list again.
	 */
	private void helpMoreProcess () {
		
		enableDisableButtons ();

		if (helpMoreFirst == 1) {
			helpMoreFirst = 2;
			populateMoreHelpList();
			helpMoreList = (ListView)findViewById(R.id.helpMoreListView);
			helpMoreList.setOnItemClickListener(helpMoreListListener);
		}
		populateMoreHelpListView();
	}

	private void populateMoreHelpList() {
		
		if (getShareUrl() != null) {
			moreList.add(new MoreHelpItem(R.string.GenHelpMoreLabelShareThisApp, R.drawable.morebutton_sharethisapp));
		}
		
		moreList.add(new MoreHelpItem(R.string.GenHelpMoreLabelEmailFeedback, R.drawable.morebutton_feedback));

		if (isRateReviewURLAvailable()) {
			moreList.add(new MoreHelpItem(R.string.GenHelpMoreLabelRateAndReview, R.drawable.morebutton_rate));
		}

		//More Games and Visit our website only if not standalone
		if (!GenericApplication.getIsStandalone()) {
			moreList.add(new MoreHelpItem(R.string.GenHelpMoreLabelMoreGames, R.drawable.morebutton_moregames));
			moreList.add(new MoreHelpItem(R.string.GenHelpMoreLabelVisitOurWebsite, R.drawable.morebutton_visitsite));
		}

		moreList.add(new MoreHelpCopyright());
	}

	private void populateMoreHelpListView() {

        MoreHelpListAdapter adapter  = new MoreHelpListAdapter(this, moreList);
        // A new adapter is attached on every visit, so the rows are rebuilt from the current
        // moreList.
        helpMoreList.setAdapter(adapter);

		helpMoreList.setVisibility(View.VISIBLE);
		// Putting the list on top of the WebView lets it cover the blank page; the other two tabs
		// hide it again.
		helpMoreList.bringToFront();
    }

    private String getGoogleUrl() throws PackageManager.NameNotFoundException {
        PackageManager manager = getPackageManager();
        PackageInfo info = manager.getPackageInfo(
                getPackageName(), 0);
        String packageName = info.packageName;
        // The doubled percent sign in the format string produces a literal %3D in the referrer
        // parameter.
        return String.format("https://play.google.com/store/apps/details?id=%s&referrer=utm_source%%3Dsharethisapp", packageName);
    }

    private String getAmazonUrl() throws PackageManager.NameNotFoundException {
        PackageManager manager = getPackageManager();
        PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
        String packageName = info.packageName;
        return String.format("http://www.amazon.com/gp/mas/dl/android?p=%s", packageName);
    }

    /**
     * Returns with no intent when there is no share URL; otherwise it sends a plain-text subject
     * and message through an app chooser.
     */
    private void shareThisApp() {
        Resources res = getResources();
    	String subject = null;
    	String message = null;

    	String shareUrl = getShareUrl();
    	if (shareUrl == null) {
    		return;
    	}

    	subject = res.getString(R.string.GenHelpMoreTitleShareOnEmail,
    				GenAppUtils.getLocalizedFamilyName());    	
		message = res.getString(R.string.GenHelpMoreMessageShareFmt,
					GenAppUtils.getLocalizedFamilyName(),
					shareUrl);

    	if ((subject != null) && (message != null)) {		
    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
    		shareIntent.setType("text/plain");

    		String chooserTitle = getString(R.string.GenHelpMoreChooserShareTitle);
    		startActivity(Intent.createChooser(shareIntent, chooserTitle));
    	}
	}

	private void sendFeedbackEmail() {
		
		String feedbackEmailSubject = getString(R.string.GenHelpMoreTitleFeedbackEmail, 
				GenAppUtils.getLocalizedFamilyName(),
				GenAppUtils.getAppVersionName());		
		String feedbackEmailRecipient = getString(R.string.GenHelpMoreFeedbackEmailRecipient);
		
		Intent email = new Intent(Intent.ACTION_SEND);
		// EXTRA_EMAIL takes a String array, even when there is only one recipient.
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{ feedbackEmailRecipient});
		email.putExtra(Intent.EXTRA_SUBJECT, feedbackEmailSubject);
		// The message/rfc822 type limits the chooser to apps that handle email.
		email.setType("message/rfc822");

		String chooserTitle = getString(R.string.GenHelpMoreChooserEmailTitle);
		startActivity(Intent.createChooser(email, chooserTitle));
	}
	
	private boolean isRateReviewURLAvailable() {
	    try {
            getGoogleUrl();

        } catch (PackageManager.NameNotFoundException ignored) {
        }

	    return false;
	}

	private void rateReviewMore(int index) {

		try {
            getGoogleUrl();

        }catch (PackageManager.NameNotFoundException ignored) {
        }
	}

	private void visitOurWebSite() {
		
	    String visitOurWebSite = "http://www.gamestudio.example/index.aspx?url=home&src=androidapps";

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(visitOurWebSite));
		startActivity(intent);		
	}

    private String getShareUrl() {
        return null;
    }
}
