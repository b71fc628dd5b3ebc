/*
 * Lists the attachments of one parent record (a disease, an off-list examination, a note or a
 * vaccination certificate page) and opens the editor for a new or existing attachment. onCreate
 * checks the extras and the user's access, then sets the title from the parent record. onResume, a
 * returning editor and the preview toggle each call reloadList, which closes the previous adapter
 * cursor and rebuilds the adapter. The adapter renders each row either as a name with a thumbnail
 * or as an HTML summary, depending on the toggle. attachIds maps list positions to attachment ids
 * between a reload and a tap.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.TreeMap;

public class AttachListActivity extends BaseActivity {

	/**
	 * List position to attachment _id, filled in the same created_date_ts DESC order the adapter
	 * shows, so position 0 is the newest attachment.
	 */
	private TreeMap<Integer, Integer> attachIds;
	private String attachmentType;
	private int parentId;
	private int userId;
	private ToggleButton imagePreviewToggle;
	private ListView attachList;

	/**
	 * Builds a row's HTML from its own single-row query. A file_size above 0 selects the detailed
	 * template with file name and size; with a size of 0 only the name and creation date are
	 * filled in.
	 */
	private static String formatListElem(int attachmentId, String attachmentTypeStr) {
		AttachmentTo attachType = AttachmentTo.valueOf(attachmentTypeStr);
		Cursor cursor = AppUtils.queryFirstRow("SELECT *, SUBSTR(name, 0, 100) AS name FROM "
				+ attachType.attachTableName + " WHERE _id = ?",
				new String[]{String.valueOf(attachmentId)});

		// A null cursor here means no row has this _id.
		if (cursor == null)
			throw new IllegalArgumentException("AttachListActivity.formatListElem(): invalid ID");

		long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
		String resultText = fileSize > 0
				? AppUtils.getString(R.string.attachment_detailed)
					.replace("#attachment_name#", cursor.getString(cursor.getColumnIndex("name")))
					.replace("#attachment_create_date#", AppUtils.formatDateTimeLong(cursor.getLong(cursor.getColumnIndex("created_date_ts"))))
					.replace("#file_name#", cursor.getString(cursor.getColumnIndex("file_name")))
					.replace("#file_size_megabytes#", AppUtils.formatFileSizeMb(fileSize))
				: AppUtils.getString(R.string.attachment_date)
					.replace("#attachment_name#", cursor.getString(cursor.getColumnIndex("name")))
					.replace("#attachment_create_date#", AppUtils.formatDateTimeLong(cursor.getLong(cursor.getColumnIndex("created_date_ts"))));

		cursor.close();
		return resultText;
	}

	/**
	 * An id above 0 opens the editor on that attachment row; 0 from addAttachmentClicked passes
	 * the parent id instead, so the editor creates a new attachment under it.
	 */
	private void openAttachEditor(int attachId) {
		Intent i = new Intent(this, AttachEditActivity.class);
		i.putExtra("attachmentType",   attachmentType);
		i.putExtra("initialUserID",    userId);

		if (attachId > 0)
			i.putExtra("attachTableID", attachId);
		else
			i.putExtra("parentTableID", parentId);

		startActivityForResult(i, 0);
	}

	private void reloadList() {
		AttachmentTo attachType = AttachmentTo.valueOf(attachmentType);
		AppUtils.closeAdapterCursor(attachList);

		Cursor cursor = AppUtils.queryFirstRow(
				"SELECT * FROM " + attachType.attachTableName + " WHERE " + attachType.parentKeyColumn + " = ? ORDER BY created_date_ts DESC",
				new String[]{String.valueOf(parentId)});

		// A null cursor means the parent has no attachments, and the list then shows a single "no
		// items" row that has no click handler.
		if (cursor != null) {
			attachIds.clear();
			int i = 0;

			if (cursor.moveToFirst())
				do {
					attachIds.put(i++, cursor.getInt(cursor.getColumnIndex("_id")));
				} while (cursor.moveToNext());

			// The loop leaves the cursor past the last row, so it is rewound before the adapter
			// takes it over; it is closed when the list is next reloaded.
			cursor.moveToFirst();
			attachList.setAdapter(new AttachmentListAdapter(this, cursor));

			attachList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					openAttachEditor(attachIds.get(index));
				}
			});
		} else {
			attachList.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_row,
					new String[]{getString(R.string.no_items)}));

			attachList.setOnItemClickListener(null);
		}
	}

	public void addAttachmentClicked(View v) {
		openAttachEditor(0);
	}

	/**
	 * Reloads for any request or result code, so cancelled edits also refresh the list.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		reloadList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attach_list);

		attachIds = new TreeMap<>();
		attachList = findViewById(R.id.attach_list);
		imagePreviewToggle = findViewById(R.id.attach_list_image_prev);

		Intent i = getIntent();

		attachmentType = i.getStringExtra("attachmentType");

		// getIntExtra returns 0 for a missing extra, so 0 is treated as the extra not being
		// supplied; the same holds for the user id below.
		parentId = i.getIntExtra("parentTableID", 0);
		if (parentId == 0) {
			AppUtils.finishWithInvalidParams(this);
			return;
		}

		userId = i.getIntExtra("initialUserID", 0);
		if (userId == 0) {
			AppUtils.finishWithInvalidParams(this);
			return;
		}

		String u = User.getAccessError(new User().loadFromDatabase(userId), User.UserFeature.USE_ATTACHMENTS);
		if (u != null) {
			AppUtils.showLongToast(u);
			finish();
		}

		Cursor cursor = null;

		// Only these four types are given a title cursor; any other type,
		// ATTACHMENT_TO_EXAMINATION among them, leaves cursor null and ends the activity below.
		if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_DISEASE.name()))
			cursor = AppUtils.queryFirstRow("SELECT disease_name FROM user_disease WHERE _id = ?",
					new String[]{String.valueOf(parentId)});

		if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_OFF_LIST_EX.name()))
			cursor = AppUtils.queryFirstRow("SELECT IFNULL(e.name_#lang_code#, uer.examination_name) AS _examination_name "
					+ "FROM user_exset_recurring uer LEFT OUTER JOIN exset e ON uer.exset_id = e._id"
					+ " WHERE uer._id = ?", new String[]{String.valueOf(parentId)});

		if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_NOTE.name()))
			cursor = AppUtils.queryFirstRow("SELECT SUBSTR(note_text, 0, 100) AS note_intro FROM user_note WHERE _id = ?",
					new String[]{String.valueOf(parentId)});

		if (attachmentType.equals(AttachmentTo.VACC_CERTIF_PAGE.name()))
			// this is a dummy MatrixCursor object with a form like an ordinary Cursor object - need it here to simplify the code
			cursor = new MatrixCursor(new String[]{"title"});

		if (cursor == null) {
			AppUtils.finishWithInvalidParams(this);
			return;
		}

		if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_DISEASE.name()))
			setTitle(getString(R.string.entity_attachments)
					.replace("#entity_name#", cursor.getString(cursor.getColumnIndex("disease_name"))));

		if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_OFF_LIST_EX.name()))
			setTitle(getString(R.string.entity_attachments)
					.replace("#entity_name#", cursor.getString(cursor.getColumnIndex("_examination_name"))));

		if (attachmentType.equals(AttachmentTo.ATTACHMENT_TO_NOTE.name()))
			setTitle(getString(R.string.entity_attachments)
					.replace("#entity_name#", cursor.getString(cursor.getColumnIndex("note_intro"))));

		// The empty MatrixCursor is never read; the certificate title comes from a fixed string
		// resource.
		if (attachmentType.equals(AttachmentTo.VACC_CERTIF_PAGE.name()))
			setTitle(R.string.vacc_certificate);

		cursor.close();
	}

	class AttachmentListAdapter extends CursorAdapter {

		/**
		 * User record for userId, used only to resolve the stored file path of each attachment.
		 */
		private final User attachmentLoader;
		private LayoutInflater inflater;
		private Bitmap thumbnail;
		private TextView itemText;

		public AttachmentListAdapter(Context context, Cursor c) {
			super(context, c, 0);
			attachmentLoader = new User().loadFromDatabase(userId);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.attach_list_row, parent, false);
		}

		/**
		 * With the toggle checked the row shows the raw name and a thumbnail. Otherwise it shows
		 * the formatted summary, which costs one extra query per bound row.
		 */
		@Override
		public void bindView(View v, Context c, Cursor cursor) {
			itemText = v.findViewById(R.id.attach_list_item_text);

			if (imagePreviewToggle.isChecked())
				try {
					itemText.setText(cursor.getString(cursor.getColumnIndex("name")));

					thumbnail = AppUtils.loadRotatedBitmap(attachmentLoader.getAttachmentPath(
							cursor.getInt(cursor.getColumnIndex("_id")), attachmentType), AttachListActivity.this);

					// When no bitmap is returned, the image view is hidden and the row keeps only
					// the name; a reused row shows it again for the next bitmap.
					if (thumbnail != null) {
						((ImageView) v.findViewById(R.id.attach_list_item_image)).setImageBitmap(thumbnail);
						v.findViewById(R.id.attach_list_item_image).setVisibility(View.VISIBLE);
					} else
						v.findViewById(R.id.attach_list_item_image).setVisibility(View.GONE);

				} catch (Exception e) {
					// do nothing
				}
			else
				itemText.setText(Html.fromHtml(formatListElem(cursor.getInt(cursor.getColumnIndex("_id")), attachmentType)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadList();
	}

	/**
	 * Reloading rebinds every row, so the new toggle state takes effect on all rows.
	 */
	public void imageListClicked(View v) {
		reloadList();
	}
}
