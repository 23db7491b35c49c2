/*
 * Shows the options for one media-store audio entry, named by the "id" and "path" extras. It reads
 * that row's title and four category flags into the screen. The user can then set the entry as the
 * default alarm, notification or ringtone, toggle each flag, rename or delete the file, or pass
 * the entry to player, contacts and editor screens by action string. The row URI built in onCreate
 * is shared by every handler, and the file path is kept for the rename dialog. Delete and rename
 * change the file on disk before the row, and close the screen only when exactly one row changed.
 */
package younger.lee.newringtone2012;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class RingtoneOptionsActivity extends Activity {
	/**
	 * Request code passed to showDialog by the rename button and matched in onCreateDialog; any
	 * other id falls through to the default handling.
	 */
	private static final int DIALOG_RENAME = 1001;
	/**
	 * Full path from the "path" extra; the rename dialog splits it into folder, base name and
	 * extension.
	 */
	private String filePath = "";
	/**
	 * URI of this entry's media-store row, set once in onCreate and used by every query, update,
	 * delete and default-sound call below.
	 */
	private Uri ringtoneUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ringtone_options);

		// Get ringtone info from the intent
		Intent intent = this.getIntent();
		// A missing "id" extra reads as 0, which still builds a URI but is unlikely to match a
		// row.
		final int ringtoneId = intent.getIntExtra("id", 0);
		final String ringtonePath = intent.getStringExtra("path");
		this.filePath = ringtonePath;
		// The path picks the internal or external audio table, and the id is appended to address
		// one row; for example, id 42 gives that table's URI ending in /42.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtonePath);
		this.ringtoneUri = ContentUris.withAppendedId(uri, ringtoneId);

		// Show ringtone name and checkbox setting
		Cursor cursor = this.getContentResolver().query(this.ringtoneUri, null, null, null, null);
		// With no matching row, the title and checkboxes keep their layout defaults. The
		// checkboxes are set here, before their listeners are attached further down, so loading
		// the row's flags fires no update and no toast.
		if (cursor.moveToFirst()) {
			((TextView) this.findViewById(R.id.tv_title)).setText(cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
			((CheckBox) this.findViewById(R.id.cbAlarmList)).setChecked(cursor.getInt(cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM)) == 1);
			((CheckBox) this.findViewById(R.id.cbNotificationList))
					.setChecked(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) == 1);
			((CheckBox) this.findViewById(R.id.cbRingList)).setChecked(cursor.getInt(cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)) == 1);
			((CheckBox) this.findViewById(R.id.cbMusicList)).setChecked(cursor.getInt(cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC)) == 1);
		}
		cursor.close();

		// Set alarm button click event
		((Button) this.findViewById(R.id.btnAlarm)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the system-wide default alarm sound to this row's URI, shows a
				// confirmation, then closes the screen; the notification and ringtone buttons
				// below do the same for their own types.
				RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(),
						RingtoneManager.TYPE_ALARM, ringtoneUri);
				Toast.makeText(
						getApplicationContext(),
						RingtoneOptionsActivity.this.getResources().getText(
								R.string.option_succeed_btnAlarm), Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		// Set notification click event
		((Button) this.findViewById(R.id.btnNotification)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(),
						RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
				Toast.makeText(
						getApplicationContext(),
						RingtoneOptionsActivity.this.getResources().getText(
								R.string.option_succeed_btnNotification), Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		// Set ringtone click event
		((Button) this.findViewById(R.id.btnRing)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(),
						RingtoneManager.TYPE_RINGTONE, ringtoneUri);
				Toast.makeText(
						getApplicationContext(),
						RingtoneOptionsActivity.this.getResources().getText(
								R.string.option_succeed_btnRingtone), Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		// Set listen click event
		((Button) this.findViewById(R.id.btnPlay)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The player screen is reached through a custom action carrying the same id and
				// path; this screen closes so the user does not come back to it.
				final Intent intentPlay = new Intent();
				intentPlay.setAction("younger.lee.newringtone2012.PLAYER");
				intentPlay.putExtra("id", ringtoneId);
				intentPlay.putExtra("path", ringtonePath);
				startActivity(intentPlay);
				finish();
			}
		});

		// Set rename button event
		((Button) this.findViewById(R.id.btnRename)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With managed dialogs, onCreateDialog builds the rename dialog on the first call
				// and the same dialog is reused on later clicks.
				showDialog(DIALOG_RENAME);
			}
		});

		// Set assign to contacts button event
		((Button) this.findViewById(R.id.btnContacts)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the player and editor buttons, this one does not call finish, so the user
				// comes back to these options afterwards. The title is read from the screen, not
				// from the row.
				final Intent intentContacts = new Intent();
				intentContacts.setAction("younger.lee.newringtone2012.CONTACTS");
				intentContacts.putExtra("id", ringtoneId);
				intentContacts.putExtra("path", ringtonePath);
				intentContacts.putExtra("title",
						((TextView) RingtoneOptionsActivity.this.findViewById(R.id.tv_title))
								.getText());
				startActivity(intentContacts);
			}
		});

		// Set edit button event
		((Button) this.findViewById(R.id.btnEdit)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor gets the id, path and displayed title, and this screen closes.
				final Intent intentEditor = new Intent();
				intentEditor.setAction("younger.lee.newringtone2012.RINGTONEEDITOR");
				intentEditor.putExtra("id", ringtoneId);
				intentEditor.putExtra("path", ringtonePath);
				intentEditor.putExtra("title",
						((TextView) RingtoneOptionsActivity.this.findViewById(R.id.tv_title))
								.getText());
				startActivity(intentEditor);
				finish();
			}
		});

		// Set delete button event
		((Button) this.findViewById(R.id.btnDelete)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete file from sdcard and remove meta data from database.
				new AlertDialog.Builder(RingtoneOptionsActivity.this)
						.setTitle(R.string.delete_alert_title)
						.setMessage(R.string.delete_alert_message)
						.setPositiveButton(R.string.delete_alert_yes,
								new DialogInterface.OnClickListener() {
									// Runs only on the confirm button; the negative button has no
									// listener and just dismisses the dialog.
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Look up the meta data record
										Cursor c = RingtoneOptionsActivity.this
												.getContentResolver().query(
														RingtoneOptionsActivity.this.ringtoneUri,
														null, null, null, null);
										// The row is read again at confirm time; if it is gone,
										// nothing on disk is touched.
										if (!c.moveToFirst()) {
											Toast.makeText(
													RingtoneOptionsActivity.this
															.getApplicationContext(),
													R.string.delete_failed, Toast.LENGTH_SHORT)
													.show();
										} else {
											// Remove file
											String filename = c.getString(c
													.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
											// The DATA column holds the file's path on storage, so
											// the file that is deleted is the one the row points
											// to.
											File file = new File(filename);
											// The file is removed before the database row, and a file
											// that stays keeps its row. The screen closes only when
											// exactly one row was deleted; otherwise a failure toast
											// is shown.
											if (!file.delete() && file.exists()) {
												Toast.makeText(
														RingtoneOptionsActivity.this
																.getApplicationContext(),
														R.string.delete_failed, Toast.LENGTH_SHORT)
														.show();
											} else if (RingtoneOptionsActivity.this.getContentResolver()
													.delete(RingtoneOptionsActivity.this.ringtoneUri,
															null, null) == 1) {
												Toast.makeText(
														RingtoneOptionsActivity.this
																.getApplicationContext(),
														R.string.delete_succeed, Toast.LENGTH_SHORT)
														.show();
												// Finish options activity.
												finish();
											} else {
												Toast.makeText(
														RingtoneOptionsActivity.this
																.getApplicationContext(),
														R.string.delete_failed, Toast.LENGTH_SHORT)
														.show();
											}
										}
										// Reached on every branch, so the cursor is closed whether
										// or not the delete went ahead.
										c.close();
									}
								}).setNegativeButton(R.string.delete_alert_no, null).show();
			}
		});

		// Set alarm/notification/ringtone/music list checkbox status change
		// event
		((CheckBox) this.findViewById(R.id.cbAlarmList))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Each checkbox listener writes only its own flag to this row and picks a
						// toast for the direction of the change. The update's row count is not
						// checked, so the toast appears even if no row changed.
						ContentValues values = new ContentValues();
						String strTmp = "";
						if (isChecked == true) {
							values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
							strTmp = (String) getResources().getText(
									R.string.option_succeed_multiAddAlarms);
						} else {
							values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
							strTmp = (String) getResources().getText(
									R.string.option_succeed_multiRemoveAlarms);
						}
						getContentResolver().update(ringtoneUri, values, null, null);
						Toast.makeText(getApplicationContext(), strTmp, Toast.LENGTH_SHORT).show();
					}
				});
		((CheckBox) this.findViewById(R.id.cbNotificationList))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ContentValues values = new ContentValues();
						String strTmp = "";
						if (isChecked == true) {
							values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
							strTmp = (String) getResources().getText(
									R.string.option_succeed_multiAddNotifications);
						} else {
							values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
							strTmp = (String) getResources().getText(
									R.string.option_succeed_multiRemoveNotifications);
						}
						getContentResolver().update(ringtoneUri, values, null, null);
						Toast.makeText(getApplicationContext(), strTmp, Toast.LENGTH_SHORT).show();
					}
				});
		((CheckBox) this.findViewById(R.id.cbRingList))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ContentValues values = new ContentValues();
						String strTmp = "";
						if (isChecked == true) {
							values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
							strTmp = (String) getResources().getText(
									R.string.option_succeed_multiAddRingtones);
						} else {
							values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
							strTmp = (String) getResources().getText(
									R.string.option_succeed_multiRemoveRingtones);
						}
						getContentResolver().update(ringtoneUri, values, null, null);
						Toast.makeText(getApplicationContext(), strTmp, Toast.LENGTH_SHORT).show();
					}
				});
		((CheckBox) this.findViewById(R.id.cbMusicList))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ContentValues values = new ContentValues();
						String strTmp = "";
						if (isChecked == true) {
							values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
							strTmp = (String) getResources().getText(
									R.string.option_succeed_multiAddMusics);
						} else {
							values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
							strTmp = (String) getResources().getText(
									R.string.option_succeed_multiRemoveMusics);
						}
						getContentResolver().update(ringtoneUri, values, null, null);
						Toast.makeText(getApplicationContext(), strTmp, Toast.LENGTH_SHORT).show();
					}
				});

		// Rate this app
		try {
			// The rating prompt is shown only when the caller passed "rate" as true. Any exception
			// from it is swallowed, so the rest of the screen still works.
			boolean rate = intent.getBooleanExtra("rate", false);
			if (rate) {
				AppRater.app_launched(this, getResources().getString(R.string.app_name),
						this.getPackageName());
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_RENAME:
				// Ringtone rename dialog
				final String fileFolder = this.filePath.substring(0, this.filePath
						.lastIndexOf("/") + 1);
				final String fileMainName = this.filePath.substring(
						this.filePath.lastIndexOf("/") + 1, this.filePath.lastIndexOf("."));
				final String fileExteName = this.filePath.substring(this.filePath.lastIndexOf("."));
				final EditText et = new EditText(this);
				// The field starts with the current file name and extension, "song.mp3" in the
				// example above.
				et.setText(fileMainName + fileExteName);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.rename_name_label)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(et)
						.setNegativeButton(R.string.rename_name_cancel, null)
						.setPositiveButton(R.string.rename_name_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Click ok
										String newFilePath = et.getText().toString();
										File newFile = null;
										// An empty name does nothing, and the dialog simply
										// closes.
										if (!newFilePath.equals("")) {
											// Set file new path
											if (newFilePath.endsWith(fileExteName)) {
												newFilePath = fileFolder + newFilePath;
												newFile = new File(newFilePath);
											} else {
												newFilePath = fileFolder + newFilePath + fileExteName;
												newFile = new File(newFilePath);
											}

											// Continue check if file exist
											if (newFile.exists()) {
												// Any existing file blocks the rename, including
												// when the original name is left unchanged.
												Toast.makeText(getBaseContext(),
														R.string.name_duplicated,
														Toast.LENGTH_SHORT).show();
											} else {
												File curFile = new File(filePath);
												// The new title is the text between the last slash
												// and the last dot of the new path;
												// "/sdcard/r/tune.mp3" gives "tune".
												final String newfileMainName = newFilePath
														.substring(newFilePath.lastIndexOf("/") + 1,
																newFilePath.lastIndexOf("."));
												// The file is moved first; only if it moved are TITLE
												// and DATA updated together so the row points at the
												// new path.
												if (!curFile.renameTo(newFile)) {
													Toast.makeText(getBaseContext(),
															R.string.failed_rename_file,
															Toast.LENGTH_SHORT).show();
													// On a failed move, the row is left as it was and
													// the dialog closes with only the toast.
													return;
												}
												ContentValues values = new ContentValues();
												values.put(MediaStore.Audio.AudioColumns.TITLE,
														newfileMainName);
												values.put(MediaStore.Audio.AudioColumns.DATA,
														newFilePath);

												// Success requires exactly one row updated. On any
												// other count, the file has already moved but the
												// screen stays open with a database-failure toast.
												if (getContentResolver().update(ringtoneUri, values,
														null, null) == 1) {
													Toast.makeText(getBaseContext(),
															R.string.succeed_rename,
															Toast.LENGTH_SHORT).show();
													finish();
												} else {
													Toast.makeText(getBaseContext(),
															R.string.failed_rename_db,
															Toast.LENGTH_SHORT).show();
												}
											}
										}
									}
								}).show();
				break;
			default:
				// Ids other than the rename code get the default handling, which supplies no
				// dialog of this screen's own.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
}
