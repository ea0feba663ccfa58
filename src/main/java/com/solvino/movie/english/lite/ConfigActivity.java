/*
 * Builds the settings screen from R.xml.setting and wires behaviour onto its items, all backed by
 * the default SharedPreferences. Each list preference shows its chosen entry as its summary and
 * updates that summary on change. The font-size and recording-time items open seek-bar dialogs
 * that save only when OK is pressed. The recording time is also kept in the static Comm.rec_time.
 * Other items open the store page, the dictionary-app picker, the purchase flow or the license
 * list. Orientation comes from the launching intent, and back navigation depends on whether the
 * screen was opened from playback.
 */
package com.solvino.movie.english.lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

public class ConfigActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Intent로 받은 Orientation을 세팅한다.
		Intent intent = getIntent();
		if (intent != null) {
			// Falls back to SCREEN_ORIENTATION_SENSOR when the caller sends no SCREEN_ORIENTATION
			// extra, so the screen then follows the device sensor.
			int orientation  = intent.getIntExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			setRequestedOrientation(orientation);
		}
		// Must run before the findPreference calls below. They look up keys declared in this
		// resource and get null until it is loaded.
		addPreferencesFromResource(R.xml.setting);

		final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		PackageManager pm = getPackageManager();
		try {
			// The installed version name becomes the APP_VER summary, and tapping the item opens
			// the store page built from the package name. If NameNotFoundException is thrown, the
			// item keeps its XML summary and gets no click handler.
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			String mVer = pi.versionName;
			Preference versionPref = findPreference("APP_VER");
			versionPref.setSummary(mVer);
			versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
					startActivity(intent);
					return true;
				}
			});
		} catch (PackageManager.NameNotFoundException e) { }

		ListPreference listPlayNext = (ListPreference)findPreference("LIST_PLAY_NEXT");
		// getEntry gives the display text for the stored value, or null when no stored value
		// matches an entry.
		listPlayNext.setSummary(listPlayNext.getEntry());
		
		listPlayNext.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final ListPreference listPref = (ListPreference) preference;
					// The value is set by hand before getEntry is read so the summary shows
					// newValue at once. Returning true still lets the framework persist the value.
					listPref.setValue(newValue.toString());
					preference.setSummary(listPref.getEntry());
					return true;
				}
			});

		ListPreference listDictKind = (ListPreference)findPreference("DIC_KIND");
		listDictKind.setSummary(listDictKind.getEntry());
		listDictKind.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final ListPreference listPref = (ListPreference) preference;
					listPref.setValue(newValue.toString());
					preference.setSummary(listPref.getEntry());

					// newValue is checked against both language labels, so the picker opens only
					// when the list's stored values are these display strings.
					if (newValue.toString().equalsIgnoreCase("내 폰에 설치된 사전") ||
					newValue.toString().equalsIgnoreCase("My dictionary App")) {
						// 내 폰에 설치된 사전(myDictionary)을 사용
						// My phone installed dictionary (myDictionary) use
						AppSelectDialog dialog = new AppSelectDialog(ConfigActivity.this);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// When mInfo is null nothing is written and the earlier
									// DICT_PACKAGE and DICT_CLASS stay as they were. Otherwise the
									// package and class are committed together from the chosen
									// activity.
									AppSelectDialog dlg = (AppSelectDialog)dialog;
									if (dlg.mInfo != null) {
										SharedPreferences.Editor editor = defaultPrefs.edit();
										editor.putString("DICT_PACKAGE", dlg.mInfo.activityInfo.packageName);
										editor.putString("DICT_CLASS", dlg.mInfo.activityInfo.name);
										editor.commit();
									}
								}
							});
						dialog.show();
					}
					return true;
				}
			}
		);
		
		// 가로 모드일때 자막 폰트 사이즈 변경
		// Landscape mode caption font size change
		final Preference fontSize = findPreference("FONT_SIZE");

		if (fontSize != null) {
			// FONT_SIZE is stored as text and parsed with Integer.parseInt, with 20 as the default
			// when the key is absent.
			fontSize.setSummary("Font Size " + Integer.parseInt(defaultPrefs.getString("FONT_SIZE", "20")));
			fontSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.progress_fontsize_dlg, null);
						final SeekBar progress = (SeekBar) layout.findViewById(R.id.progress);
						// The seek bar runs from 0 to 50, and 10 is added to get sizes 10 to 60.
						// For example, the default size 20 sits at progress 10.
						progress.setMax(50);

						// 디폴트 값은 20
						// default Font size 20
						progress.setProgress(Integer.parseInt(defaultPrefs.getString("FONT_SIZE", "20")) - 10);
						final TextView textView = (TextView) layout.findViewById(R.id.text);
						textView.setText("size " + (progress.getProgress()+10));
						// The preview text is drawn at the chosen size in sp, so the user sees the
						// result while dragging.
						textView.setTextSize((progress.getProgress() + 10));
						progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
									textView.setText("size " + (seekBar.getProgress()+10));					
								}

								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
									textView.setText("size " + (seekBar.getProgress()+10));
									textView.setTextSize((seekBar.getProgress() + 10));
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {}
							}
						);
					
						AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this)
							.setTitle(R.string.landscape_textsize)
							.setView(layout)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only the OK button persists the size. Closing the dialog
										// any other way leaves FONT_SIZE unchanged.
										final int size = progress.getProgress() + 10;
										final SharedPreferences.Editor editor = defaultPrefs.edit();
										editor.putString("FONT_SIZE", String.valueOf(size));
										editor.commit();
										fontSize.setSummary("Font Size " + size);
									}
								}
							);

						AlertDialog alertDlg = builder.create();
						alertDlg.show();
					
						// Returns false, so the click is reported as not consumed.
						return false;
					}
				}
			);
		}

		// 세로 모드일때 자막 폰트 사이즈 변경
		// Portrait mode caption font size change
		final Preference font_port = findPreference("FONT_SIZE_PORT");
		// Uses the same scheme as the landscape item, but stores under FONT_SIZE_PORT with a
		// default of 18.
		font_port.setSummary("Font Size " + Integer.parseInt(defaultPrefs.getString("FONT_SIZE_PORT", "18")));
		font_port.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.progress_fontsize_dlg, null);
					final SeekBar progress = (SeekBar) layout.findViewById(R.id.progress);
					progress.setMax(50);

					// 디폴트 값은 18
					// default Font size 18
					progress.setProgress(Integer.parseInt(defaultPrefs.getString("FONT_SIZE_PORT", "18"))-10);
					final TextView textView = (TextView) layout.findViewById(R.id.text);
					textView.setText("size " + (progress.getProgress()+10));
					textView.setTextSize((progress.getProgress() + 10));
					progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								textView.setText("size " + (seekBar.getProgress() + 10));
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								textView.setText("size " + (seekBar.getProgress() + 10));
								textView.setTextSize((seekBar.getProgress() + 10));
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {}
						}
					);
				
					AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this)
						.setTitle(R.string.portrait_textsize)
						.setView(layout)
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    				// Saves the shown size, which is progress plus 10. For example,
		    				// progress 8 is saved as "18".
		    				final int fontSize = progress.getProgress() + 10;
		    				final SharedPreferences.Editor editor = defaultPrefs.edit();
		    				editor.putString("FONT_SIZE_PORT", String.valueOf(fontSize));
		    				editor.commit();
		    				font_port.setSummary("Font Size " + fontSize);
		    				}
		    			}
					);

					AlertDialog alertDlg = builder.create();
						alertDlg.show();
					
						return false;
					}
				}
			);

		Preference buyLite = findPreference("BUY");
		buyLite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// The purchase flow is handed to CommLite.buy, with this activity as the
					// context.
					CommLite.buy(ConfigActivity.this);
					return true;
				}
			}
		);

		ListPreference listRepeatCount = (ListPreference)findPreference("REPEAT_COUNT");
		listRepeatCount.setSummary(listRepeatCount.getEntry());
		listRepeatCount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final ListPreference listPref = (ListPreference) preference;
					listPref.setValue(newValue.toString());
					preference.setSummary(listPref.getEntry());
					return true;
				}
			}
		);

		final ListPreference listHideWord = (ListPreference)findPreference("HIDE_WORD");
		listHideWord.setSummary(listHideWord.getEntry());
		listHideWord.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final ListPreference listPref = (ListPreference) preference;					
					listPref.setValue(newValue.toString());
					preference.setSummary(listPref.getEntry());

					// The value "0" disables CHECKBTN_SHOW and any other value enables it. The
					// same rule is applied once at startup further down.
					if (newValue.equals("0"))
						findPreference("CHECKBTN_SHOW").setEnabled(false);
					else
						findPreference("CHECKBTN_SHOW").setEnabled(true);
					return true;
				}
			}
		);

		Preference cafe = findPreference("CAFE");
		if (cafe != null) {
			cafe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/board"));
						startActivity(intent);
						return false;
					}
				}
			);
		}
	
		CheckBoxPreference checkbtnShow = (CheckBoxPreference) findPreference("CHECKBTN_SHOW");
		// The initial enabled state must be set here, because the HIDE_WORD listener only fires on
		// later changes.
		if (!listHideWord.getValue().equals("0"))
			checkbtnShow.setEnabled(true);
		else
			checkbtnShow.setEnabled(false);

		// 오디오 녹음 볼륨 선택
		// Select audio Recording volume
		ListPreference listRecVolume = (ListPreference)findPreference("RECORD_VOLUME");
		listRecVolume.setSummary(listRecVolume.getEntry());
		listRecVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final ListPreference listPref = (ListPreference) preference;					
					listPref.setValue(newValue.toString());
					preference.setSummary(listPref.getEntry());
					return true;
				}
			}
		);

		// AB 반복
		// AB REPEAT
		ListPreference listABRepeatHow = (ListPreference)findPreference("ABRepeatHow");
		listABRepeatHow.setSummary(listABRepeatHow.getEntry());
		listABRepeatHow.setOnPreferenceChangeListener(
		new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final ListPreference listPref = (ListPreference) preference;					
				listPref.setValue(newValue.toString());
				preference.setSummary(listPref.getEntry());
				return true;
			}
		}
		);

		// Recording start Time
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Unlike the string-backed keys above, REC_TIME is an int read with getInt, with a default
		// of 120. It is cached in the static Comm.rec_time.
		Comm.rec_time = pref.getInt("REC_TIME", 120);

		final Preference rec = findPreference("REC_TIME");
		rec.setSummary(Comm.rec_time + "%");

		if (rec != null) {
			rec.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.progress_dlg, null);
						final SeekBar progress = (SeekBar) layout.findViewById(R.id.progress);
						// The bar runs from 0 to 120, and 80 is added to get 80% to 200%. For
						// example, the default 120% sits at progress 40.
						progress.setMax(120);
						progress.setProgress(Comm.rec_time - 80);
						final TextView textView = (TextView) layout.findViewById(R.id.timerate);
						textView.setText((progress.getProgress() + 80) + "%");
						progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
									textView.setText((seekBar.getProgress() + 80) + "%");					
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
									textView.setText((seekBar.getProgress() + 80) + "%");
								}
							}
						);
			
						AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this)
							.setTitle(R.string.rec_time_title) 
							.setMessage(R.string.rec_time_desc)
							.setView(layout)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences.Editor editor = pref.edit();
										editor.putInt("REC_TIME", progress.getProgress() + 80);
										editor.commit();
										// The preference and Comm.rec_time are updated together so
										// the static copy matches the saved value without a
										// reload.
										Comm.rec_time = progress.getProgress() + 80;
										rec.setSummary(Comm.rec_time + "%");
					
									}
								}
							);
				
						AlertDialog alertDlg = builder.create();
						alertDlg.show();
						return false;
					}
				}
			);
		}

		Preference licenses = findPreference("LICENSES");
		if (licenses != null) {
			licenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Opens the license list screen from the Play Services OSS licenses
						// library.
						startActivity(new Intent(ConfigActivity.this, OssLicensesMenuActivity.class));
						return true;
					}
				}
			);
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		if (intent != null) {
			// A FROM_PLAY extra of 1 means the screen was opened from playback, so back simply
			// finishes it.
			int ret = intent.getIntExtra("FROM_PLAY", 0);
			if (ret == 1) {
				super.onBackPressed();
				return;
			}
		}
		// When the screen is hosted in TabRoot's tabs, back switches to the first tab instead of
		// leaving. With no tab host, the default back behaviour applies.
		if (TabRoot.tabHost != null) {
			TabRoot.tabHost.setCurrentTab(0);
		} else {
			super.onBackPressed();
		}
	}
}
