/*
 * Maps each kind of attachment owner to four names: the parent table, the attachment table, the
 * attachment table's column that references the parent, and a directory name.
 */
package com.lanrevo.vorsorgemedizin;

import java.lang.reflect.Field;

enum AttachmentTo {

	ATTACHMENT_TO_EXAMINATION("exset_age_range", "user_exset_attachment", "exset_age_range_coverage_id", "attachments"),
	ATTACHMENT_TO_DISEASE("user_disease", "user_disease_attachment", "user_disease_id", "disease_attachments"),
	ATTACHMENT_TO_OFF_LIST_EX("user_exset_recurring", "user_exset_recurring_attachment", "user_exset_recurring_id", "rec_ex_attachments"),
	ATTACHMENT_TO_NOTE("user_note", "user_note_attachment", "user_note_id", "note_attachments"),
	VACC_CERTIF_PAGE("user", "user_vacc_certificate", "user_id", "vacc_certif_page");

	final String parentTableName;
	final String attachTableName;
	final String parentKeyColumn;
	final String directory;

	private AttachmentTo(String parentTableName, String attachTableName, String parentKeyColumn, String directory) {
		this.parentTableName = parentTableName;
		this.attachTableName = attachTableName;
		this.parentKeyColumn = parentKeyColumn;
		this.directory = directory;
	}

	/**
	 * Finds, by reflection, the first constant whose field fieldName equals fieldValue and returns
	 * that constant's name, or null if none matches. For example, ("attachTableName",
	 * "user_note_attachment") returns "ATTACHMENT_TO_NOTE". A name that is not a declared field
	 * throws NoSuchFieldException.
	 */
	static String getAttachTypeByField(String fieldName, String fieldValue)
			throws IllegalAccessException, NoSuchFieldException {

		Field field = AttachmentTo.class.getDeclaredField(fieldName);
		String retAttachType = null;

		for (AttachmentTo at : AttachmentTo.values())
			if (fieldValue.equals(field.get(at))) {
				retAttachType = at.name();
				break;
			}

		return retAttachType;
	}
}
