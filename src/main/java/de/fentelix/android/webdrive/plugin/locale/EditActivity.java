/*
 * Edits one on/off setting and hands it back as the activity result to the host app that started
 * it with intent extras. onCreate puts the host's breadcrumb in the title and, on a first start,
 * loads the toggle from the bundle the host passed in. The options menu offers help, Don't Save
 * and Save. Don't Save sets isCancelled before calling finish, and finish turns either that flag
 * or the toggle state into the result.
 */
package de.fentelix.android.webdrive.plugin.locale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.twofortyfouram.SharedResources;

import de.fentelix.android.webdrive.R;

public final class EditActivity extends Activity {

	private static final int MENU_SAVE = 1;
	private static final int MENU_DONT_SAVE = 2;
	
	/**
	 * Stays false unless Don't Save was chosen; finish reads it to pick between a cancelled result
	 * and a saved one.
	 */
	private boolean isCancelled = false;
	
	/**
	 * Called when the activity is starting.
	 * This is where most initialization should go.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.locale);

		final String blurb = getIntent().getStringExtra(
				"com.twofortyfouram.locale.intent.extra.BREADCRUMB");
		// Without a breadcrumb the default title is kept. With a breadcrumb such as "Settings",
		// the title becomes "Settings > " followed by the app name.
		if (blurb != null) {
			setTitle(String.format("%s%s%s", blurb, " > ",
					getString(R.string.app_name)));
		}

		LinearLayout frame = (LinearLayout) findViewById(R.id.frame);
		frame.setBackgroundDrawable(SharedResources.getDrawableResource(
				getPackageManager(), "locale_border"));

		// The incoming bundle is read only on first creation, not when the activity is recreated
		// with saved state.
		if (null == savedInstanceState) {
			/*
			 * If this Activity was started by Locale, load the previous state for
			 * this plug-in.
			 */
			final Bundle b = getIntent().getBundleExtra(
					"com.twofortyfouram.locale.intent.extra.BUNDLE");
			if (b != null) {
				/*
				 * Show the saved state in the UI.
				 */
				boolean state = b.getBoolean(Constants.INTENT_EXTRA_STATE,false); 
				((ToggleButton) findViewById(R.id.LocaleToggleButton)).setChecked(state);
			} 
		} 
		
	}

	public void finish() {
		// Every call made without Don't Save returns RESULT_OK with the current toggle state, so
		// any other route that calls finish also saves.
		if (isCancelled) {
			setResult(RESULT_CANCELED);
		} else {
			String text;
			
			final ToggleButton toggle = (ToggleButton) findViewById(R.id.LocaleToggleButton);
			if (toggle.isChecked()) {
				text = (String) getText(R.string.locale_on);
			} else {
				text = (String) getText(R.string.locale_off);
			}
			
			final Intent resultIntent = new Intent();
						
			{
				final Bundle resultBundle = new Bundle();
				// This bundle carries the same key that onCreate reads from the incoming bundle
				// extra.
				resultBundle.putBoolean(Constants.INTENT_EXTRA_STATE, toggle.isChecked());
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",resultBundle);
			}
			// The blurb is cut to 40 characters, so a 45-character label keeps only characters 0
			// to 39.
			if (text.length() > 40) {
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",text.substring(0,40));
			} else {
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", text);
			}
			setResult(RESULT_OK, resultIntent);			
		}
		super.finish();
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        
        final PackageManager pm = getPackageManager();
        
        {
            final Intent helpIntent = new Intent("com.twofortyfouram.locale.intent.action.HELP");
            helpIntent.putExtra("com.twofortyfouram.locale.intent.extra.HELP_URL", getString(R.string.locale_help_url));
            helpIntent.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", getTitle().toString());
            
            // The help item has no id; it fires helpIntent directly, passing the help address and
            // the current title as the breadcrumb.
            menu.add(SharedResources.getTextResource(pm,  "help")).setIcon(SharedResources.getDrawableResource(pm, "icon_help")).setIntent(helpIntent);
        }
        
        {
            // Don't Save and Save get ids so onMenuItemSelected can tell them apart. Their labels
            // and icons come from shared resources looked up through the package manager.
            menu.add(Menu.NONE, MENU_DONT_SAVE, Menu.NONE,SharedResources.getTextResource(pm,"dontsave")).setIcon(
                    SharedResources.getDrawableResource(pm, "icon_dontsave"));
        }
        
        {
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE,SharedResources.getTextResource(pm,"save")).setIcon(SharedResources.getDrawableResource(pm,
                    "icon_save"));
        }
        
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, final MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_DONT_SAVE: {
            	// Setting the flag before finish makes the result RESULT_CANCELED instead of the
            	// toggle state.
            	isCancelled = true;
                finish();
                return true;
            }
            case MENU_SAVE:
            {
                finish();
                return true;
            }
        }
        
        return super.onOptionsItemSelected(item);
    }
}
