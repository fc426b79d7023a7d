/*
 * Settings screen that builds an HTML page from the settings.html asset, shows it in a WebView,
 * and turns clicks on the page's links into changes to DataManager state. onCreate loads the
 * settings, wires up the views, and asks DataManager for the installed apps, passing RefreshList
 * as the callback. RefreshList fills in the template on a background thread and loads the result
 * on the UI thread, while a wait overlay blocks input. shouldOverrideUrlLoading intercepts each
 * click on a fixed action address, changes and saves a setting, and sometimes rebuilds the page; a
 * picked background image comes back through onActivityResult.
 */
package com.galneno.topboxlite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.ArrayList;

public class SettingsActivity extends Activity {
	//region Final variables
	private static final int SELECT_PICTURE = 1;
	//endregion

	//region Protected methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A failure to inflate the layout is swallowed here, so the findViewById calls in
			// ManageViews may then fail and be logged there.
			setContentView(R.layout.activity_settings);
		} catch ( Exception err) {}

		//region Load settings
		DataManager.LoadSettings();
		//endregion

		//Manage views
		ManageViews();

		//Read installed apps
		DataManager.GetInstalledApps(new Runnable() {
			// Runs once the installed app list is ready, so the first page is built with the apps
			// already included.
			@Override
			public void run() {
				//Refresh list
				RefreshList();
			}
		});
	}

	@Override
	protected void onPause() {
		// Saves the settings each time the screen leaves the foreground, in addition to the save
		// after each single change.
		super.onPause();
		//Save settings
		DataManager.SaveSettings();
	}
	//endregion

	//region View management
	@SuppressWarnings("deprecation")
	private void ManageViews() {
		try {
			//Prevent touches for view wait
			findViewById(R.id.view_wait).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return true;
				}
			});

			//Get web view
			final WebView view_web = findViewById(R.id.view_web);

			//Enable JS
			view_web.getSettings().setJavaScriptEnabled(true);

			//Set web view client
			view_web.setWebViewClient(new WebViewClient() {
				// Every link on the page is routed here: the address picks the action, and any
				// trailing path segments carry its arguments. Every path returns true, so the
				// WebView never navigates away from the generated page, even for addresses that
				// match no action. The password action opens the dialog in SET mode when no
				// password is stored, and in CHANGE mode otherwise.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					//Change pass
					if (url.equalsIgnoreCase("http://topboxlite.com/change_pass")) {
						//Open password dialogue
						try {
							//Open dialog
							new PassDialog(SettingsActivity.this, (DataManager.settings_pass == null || DataManager.settings_pass.equals("") ? PassDialog.MODE.SET : PassDialog.MODE.CHANGE), null);
						} catch ( Exception err ) {}
					} else if (url.equalsIgnoreCase("http://topboxlite.com/set_background")) {
						//Set background
						try {
							// Opens a system chooser for any image; the pick returns to
							// onActivityResult with SELECT_PICTURE.
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(intent,getString(R.string.settings_select_image)), SettingsActivity.SELECT_PICTURE);
						} catch ( Exception err ) {
							Log.e("ERROR", err.toString());
							err.printStackTrace();
						}
					} else if (url.equalsIgnoreCase("http://topboxlite.com/clear_background")) {
						//Clear background URI
						try {
							// An empty path makes RefreshList fall back to the bundled default
							// background image.
							DataManager.background_image_path = "";
							DataManager.SaveSettings();
							RefreshList();
						} catch ( Exception err ) {}
					} else if ( url.equalsIgnoreCase("http://topboxlite.com/refresh_list") ) {
						//Refresh list
						RefreshList();
					} else if ( url.toLowerCase().startsWith("http://topboxlite.com/set_dim/") ) {
						//Set dim delay
						try {
							// After lowercasing and stripping the prefix, the rest must be a plain
							// integer index into screen_dim_entries; for example, a trailing "2"
							// selects the third entry. Anything else throws, the exception is
							// swallowed, and the index stays as it was.
							DataManager.screen_dim_index = Integer.parseInt(url.toLowerCase().replace("http://topboxlite.com/set_dim/", ""));

							DataManager.SaveSettings();
						} catch ( Exception err ) {}
					} else if ( url.toLowerCase().startsWith("http://topboxlite.com/set_autostart/") ) {
						//Set autostart
						try {
							//Get values
							String[] values = url.substring("http://topboxlite.com/set_autostart/".length()).split("#!#");
							// Arguments arrive as "package#!#flag", and anything that does not
							// split into exactly two parts is ignored. A flag of "1" means on; any
							// other value means off.
							if (values.length != 2)
								return true;

							//Get package
							String package_name = values[0];
							if ( package_name == null || package_name.equals("") )
								return true;

							//Get status
							boolean status = values[1].equals("1");

							//Find app
							for ( final InstalledApp app : DataManager.installed_apps )
								if ( app.package_name.equals(package_name) ) {
									//Update status
									app.autostart = status;

									// Turning autostart on also asks for a start delay in seconds.
									// The change is saved below before the dialog is answered, and
									// saved again with the new delay on OK.
									if ( app.autostart ) {
										//Show dialog to set delay
										View child = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.start_delay_dialog, null, false);
										AlertDialog.Builder alert_builder = new AlertDialog.Builder(SettingsActivity.this);
										alert_builder.setView(child);

										//Set views
										final EditText viewDelay = child.findViewById(R.id.dialog_delay_value);
										// The field is prefilled with the current delay, so
										// pressing OK without editing keeps it.
										viewDelay.setText("" + app.delay);

										//Add buttons
										alert_builder
												.setCancelable(false)
												.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
													// Non-digits are stripped before parsing, so "15 s"
													// becomes 15. An empty result fails to parse and the
													// previous delay is kept, but the settings are still
													// saved.
													public void onClick(DialogInterface dialog, int id) {
														//Update app delay
														try {
															//Get value
															String value = viewDelay.getText().toString().replaceAll("[^\\d]", "");

															//new min delay
															app.delay = Integer.parseInt(value);
														} catch ( Exception err ) {}

														//Log
														Log.e("Settings", "Setting app " + app.package_name + " delay to " + app.delay + " seconds");

														//Save settings
														DataManager.SaveAppSettings();

														//Close it
														dialog.dismiss();
													}
												})

												.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
													// Cancel leaves the autostart flag set with the
													// existing delay, since both were already saved.
													public void onClick(DialogInterface dialog, int id) {
														//Close it
														dialog.cancel();
													}
												});

										//Create dialog
										AlertDialog dialog = alert_builder.create();
										dialog.show();
									}

									//Save settings
									DataManager.SaveAppSettings();
									// Only the first app with a matching package name is updated.
									break;
								}
						} catch ( Exception err ) {}
					} else if ( url.toLowerCase().startsWith("http://topboxlite.com/set_visible/") ) {
						//Set visible
						try {
							//Get values
							String[] values = url.substring("http://topboxlite.com/set_visible/".length()).split("#!#");
							// Uses the same "package#!#flag" format as autostart; the flag is
							// stored in the app's hidden field, which the table then shows as a
							// check mark.
							if (values.length != 2)
								return true;

							//Get package
							String package_name = values[0];
							if ( package_name == null || package_name.equals("") )
								return true;

							//Get status
							boolean status = values[1].equals("1");

							//Find app
							for ( final InstalledApp app : DataManager.installed_apps )
								if ( app.package_name.equals(package_name) ) {
									//Update status
									app.hidden = status;

									//Save settings
									DataManager.SaveAppSettings();
									break;
								}
						} catch ( Exception err ) {}
					} else if ( url.toLowerCase().startsWith("http://topboxlite.com/set_position/") ) {
						//Set position
						try {
							//Get values
							String[] values = url.substring("http://topboxlite.com/set_position/".length()).split("#!#");
							// Here the second argument is a move offset. -1 and 1 move one place,
							// 0 keeps the place, and any value below -1 or above 1 jumps to the
							// top or bottom; the page sends -10000 and 10000 for those. A
							// non-integer offset throws and the exception is swallowed.
							if (values.length != 2)
								return true;

							//Get package
							String package_name = values[0];
							if ( package_name == null || package_name.equals("") )
								return true;

							//Get move offset
							int move = Integer.parseInt(values[1]);

							//Find app
							InstalledApp app = null;
							for ( final InstalledApp entry : DataManager.installed_apps ) {
								if ( entry.package_name.equals(package_name) ) {

									app = entry;
									break;
								}
							}

							//Check
							if ( app != null ) {
								//Reordered list
								ArrayList<InstalledApp> temp_list = new ArrayList<>();

								//Get new position
								int new_position = 0;
								// The target index starts from the app's stored position. For
								// example, position 3 with move -1 gives 2, and move 10000 with 5
								// apps gives 4, the list size before the app is removed.
								if ( move < -1 )
									new_position = 0;
								else if ( move > 1 )
									new_position = DataManager.installed_apps.size() - 1;
								else
									new_position = move + app.position;

								//Keep the first app in the list when moved up
								if ( new_position < 0 )
									new_position = 0;

								//Set position
								app.position = new_position;

								//Update position
								DataManager.installed_apps.remove(app);

								//Reorder app
								int applications_count = DataManager.installed_apps.size();

								// After removal the list is one shorter. A target inside it
								// inserts the app just before the entry now at that index; any
								// other target appends it. For example, [A,B,C,D] with C at 2
								// moved by -1 gives target 1: the list becomes [A,B,D] and the
								// loop builds [A,C,B,D]. Positions are then renumbered from 0 so
								// they match list indexes.
								if (new_position < applications_count) {
									//Get position
									for (int iter = 0; iter < applications_count; iter++) {
										if (iter == new_position)
											//Add application
											temp_list.add(app);

										//Add application
										temp_list.add(DataManager.installed_apps.get(iter));
									}
								} else {
									//Add the others
									temp_list.addAll(DataManager.installed_apps);

									//Add current app
									temp_list.add(app);
								}

								//Update data list
								DataManager.installed_apps.clear();

								//Set temp positions
								for ( int iter=0; iter<temp_list.size(); iter++ )
									temp_list.get(iter).position = iter;

								//All new order
								DataManager.installed_apps.addAll(temp_list);

								//Save settings
								DataManager.SaveAppSettings();
							}
						} catch ( Exception err ) {}
					} else if ( url.toLowerCase().startsWith("http://topboxlite.com/start/") ) {
						//Start application
						try {
							// The rest of the address is taken as the package name and started
							// with a zero delay.
							DataManager.StartApplication(SettingsActivity.this, url.substring("http://topboxlite.com/start/".length()), 0L);
						} catch (Exception err) { err.printStackTrace(); }
					}

					return true;
				}
			});

			//Disable zoom
			view_web.getSettings().setSupportZoom(false);
			view_web.getSettings().setBuiltInZoomControls(false);
			view_web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			//Set focus
			view_web.requestFocus();
		} catch ( Exception err ) {
			Log.e("onCreate", err.toString());
			err.printStackTrace();
		}
	}
	//endregion

	//region Activity result methods
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled picks and results for other request codes are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == SettingsActivity.SELECT_PICTURE) {
				try {
					//Convert URI to path
					Uri uri = data.getData();
					if ( uri == null)
						return;

					//Query content
					String result;
					// For a content address, the file path is read from the media store's DATA
					// column; if the query returns no cursor, the address's own path is used
					// instead. The stored value later becomes the page's background image source.
					Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					if (cursor != null) {
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						// If the cursor has no rows, getString throws; the exception is caught and
						// logged below and the background stays unchanged.
						cursor.moveToFirst();
						result = cursor.getString(column_index);

						//Close the cursor
						cursor.close();
					} else
						result = uri.getPath();

					//Update background image
					DataManager.background_image_path = result;

					//Save settings
					DataManager.SaveSettings();

					//Refresh list
					RefreshList();
				} catch ( Exception err ) {
					Log.e("ERROR", err.toString());
					err.printStackTrace();
				}
			}
		}
	}
	//endregion

	//region Application events methods
	private void RefreshList() {
		// Rebuilds the whole page: it shows the overlay first, does the template work off the UI
		// thread, then posts the result back. Each call starts its own background run, so
		// overlapping calls each load a page in turn.
		try {
			//Show progress view
			final View viewWait = findViewById(R.id.view_wait);
			Application.RunOnUIThread(new Runnable() {
				@Override
				public void run() {
					try {
						viewWait.setVisibility(View.VISIBLE);
					} catch ( Exception err ) {}
				}
			});

			//background thread
			Application.RunOnBackgroundThread(new Runnable() {
				@Override
				public void run() {
					// Settings are reloaded first so the page reflects the last saved action. Each
					// #NAME# placeholder in the asset is then replaced with a localized string or
					// a current value, and the background falls back to images/default_bg.png when
					// no path is set.
					try {
						//Load settings
						DataManager.LoadSettings();

						//Read html file
						String html_final = DataManager.ReplaceMetrics(DataManager.ReadAssetFile("settings.html"))
												.replace("#STRINGS_SETTINGS_TITLE#", getString(R.string.settings_title))

												.replace("#STRINGS_SETTINGS_PASS_CAPTION#", getString(R.string.settings_pass_caption))
												.replace("#SETTINGS_PASS_VALUE#", PasswordCaption())
												.replace("#STRINGS_SETTINGS_CHANGE_PASS#", getString(R.string.settings_change_pass))

												.replace("#STRINGS_SETTINGS_SET_BACKGROUND#", getString(R.string.settings_set_background))
												.replace("#STRINGS_SETTINGS_BACKGROUND_CLEAR#", getString(R.string.settings_background_clear))
												.replace("#STRINGS_SETTINGS_SELECT_IMAGE#", getString(R.string.settings_select_image))

												.replace("#STRINGS_SETTINGS_SET_DIM_DELAY#", getString(R.string.settings_dim_delay))

												.replace("#STRINGS_SETTINGS_APP_TITLE#", getString(R.string.settings_app_title))
												.replace("#STRINGS_SETTINGS_APP_AUTOSTART#", getString(R.string.settings_app_autostart))
												.replace("#STRINGS_SETTINGS_APP_VISIBLE#", getString(R.string.settings_app_visible))
												.replace("#STRINGS_SETTINGS_APP_POSITION#", getString(R.string.settings_app_position))

												.replace("#BACKGROUND_IMAGE#", (DataManager.background_image_path == null || DataManager.background_image_path.equals("") ? "images/default_bg.png" : DataManager.background_image_path));
						//Building dim delay options
						StringBuilder dimOptions = new StringBuilder();
						// Builds one option per entry of screen_dim_entries, using its index as
						// the value, and marks the one equal to screen_dim_index as selected;
						// set_dim sends this index back.
						String[] dim_caption = getResources().getStringArray(R.array.screen_dim_entries);
						for ( int iter=0; iter<dim_caption.length; iter++ ) {
							dimOptions.append("<option value=\"" + iter + "\" " + (DataManager.screen_dim_index == iter ? " SELECTED " : "") + ">" + dim_caption[iter] + "</option>");
						}

						//Replace it
						html_final = html_final.replace("#DIM_OPTIONS#", dimOptions.toString());

						//Build app table content
						StringBuilder app_content = new StringBuilder();
						// One table row per app, in list order, so the table follows the order the
						// position action produces. The check marks show the autostart and hidden
						// flags.
						for ( InstalledApp ap : DataManager.installed_apps ) {
							//Add row
							app_content.append("<tr>\n");

							//Add content
							app_content.append("	<td><img width=\"" + DataManager.CLICK_SIZE + "\" height=\"" + DataManager.CLICK_SIZE + "\" src=\"file:///" + ap.icon_file + "\" /></td>\n");
							// fromHtml turns markup and entities into plain text, and htmlEncode
							// escapes it again, e.g. "A &amp; B" becomes "A & B", then "A &amp;
							// B".
							app_content.append("	<td>" + TextUtils.htmlEncode(Html.fromHtml(ap.title).toString()) + "</td>\n");
							// &#10004; is a check mark, shown only when the flag is set.
							app_content.append("	<td><a class=\"button\" href=\"javascript:\" onclick=\"SetAutostart(this, '" + ap.package_name + "');\">" + (ap.autostart ? "&#10004;" : "") + "</a></td>\n");
							app_content.append("	<td><a class=\"button\" href=\"javascript:\" onclick=\"SetVisible(this, '" + ap.package_name + "');\">" + (ap.hidden ? "&#10004;" : "") + "</a></td>\n");

							//Reorder options
							app_content.append("	<td style=\"white-space: nowrap;\">");
							// The four arrows call SetPosition with -10000, -1, 1 and 10000, which
							// the position action maps to top, up, down and bottom.
							app_content.append("<a href=\"javascript:\" onclick=\"SetPosition(this, '" + ap.package_name + "', -10000);\" style=\"width: " + DataManager.CLICK_SIZE + "px; height: " + DataManager.CLICK_SIZE + "px;\"><img width=\"" + DataManager.CLICK_SIZE + "\" height=\"" + DataManager.CLICK_SIZE + "\" src=\"images/move_top.png\" /></a>");
							app_content.append("<a href=\"javascript:\" onclick=\"SetPosition(this, '" + ap.package_name + "', -1);\" style=\"width: " + DataManager.CLICK_SIZE + "px; height: " + DataManager.CLICK_SIZE + "px;\"><img width=\"" + DataManager.CLICK_SIZE + "\" height=\"" + DataManager.CLICK_SIZE + "\" src=\"images/move_up.png\" /></a>");
							app_content.append("<a href=\"javascript:\" onclick=\"SetPosition(this, '" + ap.package_name + "', 1);\" style=\"width: " + DataManager.CLICK_SIZE + "px; height: " + DataManager.CLICK_SIZE + "px;\"><img width=\"" + DataManager.CLICK_SIZE + "\" height=\"" + DataManager.CLICK_SIZE + "\" src=\"images/move_down.png\" /></a>");
							app_content.append("<a href=\"javascript:\" onclick=\"SetPosition(this, '" + ap.package_name + "', 10000);\" style=\"width: " + DataManager.CLICK_SIZE + "px; height: " + DataManager.CLICK_SIZE + "px;\"><img width=\"" + DataManager.CLICK_SIZE + "\" height=\"" + DataManager.CLICK_SIZE + "\" src=\"images/move_bottom.png\" /></a>");
							app_content.append("</td>\n");

							//Adding launch button
							app_content.append("	<td><a class=\"button\" href=\"http://topboxlite.com/start/" + ap.package_name + "\" ><img width=\"" + DataManager.CLICK_SIZE + "\" height=\"" + DataManager.CLICK_SIZE + "\" src=\"images/launch.png\" /></a></td>\n");
							app_content.append("</tr>\n");
						}

						//Replace it
						html_final = html_final.replace("#APP_TABLE_CONTENT#", app_content.toString());

						//Save layout
						DataManager.SaveSettings();

						//Update UI
						final String final_html = html_final;
						// The finished page is loaded on the UI thread with the assets folder as
						// its base, so relative sources such as images/launch.png resolve to
						// bundled assets.
						Application.RunOnUIThread(new Runnable() {
							@Override
							public void run() {
								try {
									viewWait.setVisibility(View.GONE);
								} catch ( Exception err ) {}

								try {
									((WebView)findViewById(R.id.view_web)).loadDataWithBaseURL("file:///android_asset/", final_html, "text/html", "utf-8", null);
								} catch ( Exception err ) {}
							}
						});
					}	catch ( Exception err ) {
						Log.e("RefreshList", err.toString());
						err.printStackTrace();
					}
				}
			});
		} catch ( Exception err ) {}
	}

	/**
	 * Masks the stored password with one asterisk per character, so "abcd" shows as "****"; with
	 * no password, the not-set string is shown instead.
	 */
	private String PasswordCaption() {
		//Check password
		if ( DataManager.settings_pass == null || DataManager.settings_pass.equals("") )
			return getString(R.string.settings_pass_not_set);

		//Build pass
		StringBuilder pass = new StringBuilder();
		for ( int iter=1; iter<=DataManager.settings_pass.length(); iter++ )
			pass.append("*");

		//Return pass
		return pass.toString();
	}
	//endregion
}
