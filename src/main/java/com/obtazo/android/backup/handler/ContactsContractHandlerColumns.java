/*
 * Lists the column names that are restored and verified for each contacts provider table. Each
 * table's list is built by passing small Columns groups to ColumnsHelper.append and wrapping the
 * result in a CollectedColumns. getColumns returns these lists keyed by content URI for
 * ContactsContractHandler. The class also supplies the sync column lists that the handler strips
 * from rows whose account is missing, and the name of the row ID column.
 */
package com.obtazo.android.backup.handler;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.backup.util.BaseColumns;
import com.obtazo.android.backup.util.CollectedColumns;
import com.obtazo.android.backup.util.Columns;
import com.obtazo.android.backup.util.ColumnsHelper;

import java.util.HashMap;
import java.util.Map;

public class ContactsContractHandlerColumns {
	/**
	 * Builds new column lists on each call; ContactsContractHandler uses this map as mColumns,
	 * both to build its restorers and verifiers and to pass to DatabasesHandlerUtils.restore.
	 */
	public Map<Uri, String[]> getColumns() {
		Map<Uri, String[]> uris = new HashMap<Uri, String[]>();
		uris.put(ContactsContract.RawContacts.CONTENT_URI, new RestoredRawContactsColumns().getNativeColumns());
		uris.put(ContactsContract.Contacts.CONTENT_URI, new RestoredContactsColumns().getNativeColumns());
		uris.put(ContactsContract.Groups.CONTENT_URI, new RestoredGroupsColumns().getNativeColumns());
		uris.put(ContactsContract.Data.CONTENT_URI, new RestoredDataColumns().getNativeColumns());
		uris.put(ContactsContract.Settings.CONTENT_URI, new RestoredSettingsColumns().getNativeColumns());
		uris.put(ContactsContract.StatusUpdates.CONTENT_URI, new RestoredStatusUpdatesColumns().getNativeColumns());
		uris.put(ContactsContract.SyncState.CONTENT_URI, new RestoredSyncStatesColumns().getNativeColumns());
		return uris;
	}

	/**
	 * Each Restored…Columns class combines its groups in the listed order into one
	 * CollectedColumns, and getNativeColumns on it gives the list put into the map.
	 */
	private class RestoredRawContactsColumns extends CollectedColumns {
		public RestoredRawContactsColumns() {
			super(ColumnsHelper.append(null, new Columns[] { new RawContactsColumns(), new ContactOptionsColumns(),
					new BaseColumns() }));
		}
	}

	private class RestoredContactsColumns extends CollectedColumns {
		public RestoredContactsColumns() {
			super(ColumnsHelper.append(null, new Columns[] { new ContactsColumns(), new ContactOptionsColumns(),
					new ContactStatusColumns(), new BaseColumns() }));
		}
	}

	private class RestoredGroupsColumns extends CollectedColumns {
		public RestoredGroupsColumns() {
			super(ColumnsHelper.append(null, new Columns[] { new GroupsColumns(), new BaseColumns() }));
		}
	}

	/**
	 * The Data list is built only from DataColumns; unlike the other tables, BaseColumns is not
	 * appended.
	 */
	private class RestoredDataColumns extends CollectedColumns {
		public RestoredDataColumns() {
			super(ColumnsHelper.append(null, new Columns[] { new DataColumns() }));
		}
	}

	private class RestoredSettingsColumns extends CollectedColumns {
		public RestoredSettingsColumns() {
			super(ColumnsHelper.append(null, new Columns[] { new SettingsColumns(), new BaseColumns() }));
		}
	}

	private class RestoredStatusUpdatesColumns extends CollectedColumns {
		public RestoredStatusUpdatesColumns() {
			super(ColumnsHelper.append(null, new Columns[] { new StatusUpdatesColumns(), new StatusColumns(),
					new BaseColumns() }));
		}
	}

	private class RestoredSyncStatesColumns extends CollectedColumns {
		public RestoredSyncStatesColumns() {
			super(ColumnsHelper.append(null, new Columns[] { new SyncStateColumns(), new BaseColumns() }));
		}
	}

	public class RawContactsColumns implements Columns {

		@Override
		public String[] getNativeColumns() {
			return new String[] { "aggregation_mode", "contact_id", "deleted" };
		}
	}

	public class ContactsColumns implements Columns {

		@Override
		public String[] getNativeColumns() {
			return new String[] { "display_name", "has_phone_number", "in_visible_group", "lookup", "photo_id" };
		}
	}

	public class ContactOptionsColumns implements Columns {

		@Override
		public String[] getNativeColumns() {
			return new String[] { "custom_ringtone", "last_time_contacted", "send_to_voicemail", "starred",
					"times_contacted" };
		}
	}

	/**
	 * raw_contact_id is the reference column that ContactsContractHandler rewrites to new raw
	 * contact IDs. For group membership rows, data1 holds a group ID and is remapped as well.
	 */
	public class DataColumns implements Columns {

		@Override
		public String[] getNativeColumns() {
			return new String[] { "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9",
					"data10", "data11", "data12", "data13", "data14", "data15", "data_version", "is_primary",
					"is_super_primary", "mimetype", "raw_contact_id" };
		}
	}

	public class PresenceColumns implements Columns {

		@Override
		public String[] getNativeColumns() {
			return new String[] { "custom_protocol", "presence_data_id", "im_account", "im_handle", "protocol" };
		}
	}

	public class StatusColumns implements Columns {

		@Override
		public String[] getNativeColumns() {
			return new String[] { "mode", "status", "status_icon", "status_label", "status_res_package", "status_ts" };
		}
	}

	public class ContactStatusColumns implements Columns {

		@Override
		public String[] getNativeColumns() {
			return new String[] { "contact_presence", "contact_status", "contact_status_icon", "contact_status_label",
					"contact_status_res_package", "contact_status_ts" };
		}
	}

	public class SyncStateColumns implements Columns {

		@Override
		public String[] getNativeColumns() {
			return new String[] { "account_name", "account_type", "data" };
		}
	}

	/**
	 * Together with BaseSyncColumns, these are the columns removed from RawContacts and Groups
	 * rows whose account is missing on this device.
	 */
	public class SyncColumns implements Columns {

		@Override
		public String[] getNativeColumns() {
			return new String[] { "account_name", "account_type", "dirty", "sourceid", "version" };
		}
	}

	public class BaseSyncColumns implements Columns {

		@Override
		public String[] getNativeColumns() {
			return new String[] { "sync1", "sync2", "sync3", "sync4" };
		}
	}

	public class SettingsColumns implements Columns {

		@Override
		public String[] getNativeColumns() {
			return new String[] { "account_name", "account_type", "any_unsynced", "should_sync", "summ_count",
					"ungrouped_visible", "summ_phones" };
		}
	}

	public class GroupsColumns implements Columns {
		@Override
		public String[] getNativeColumns() {
			return new String[] { "deleted", "group_visible", "notes", "should_sync", "summ_count", "summ_phones",
					"system_id", "title" };
		}
	}

	/**
	 * Combines the Data, RawContacts, Contacts, status and option groups with BaseColumns into one
	 * list.
	 */
	public class DataColumnsWithJoinsColumns extends CollectedColumns {
		public DataColumnsWithJoinsColumns() {
			super(ColumnsHelper.append(null, new Columns[] { new StatusColumns(), new RawContactsColumns(),
					new DataColumns(), new ContactsColumns(), new ContactStatusColumns(), new ContactOptionsColumns(),
					new BaseColumns() }));
		}
	}

	/**
	 * presence_data_id refers to a Data row; ContactsContractHandler maps it to the new Data ID on
	 * restore.
	 */
	public class StatusUpdatesColumns implements Columns {
		@Override
		public String[] getNativeColumns() {
			return new String[] { "presence_data_id", "protocol", "custom_protocol", "im_handle", "im_account" };
		}
	}

	public String[] getSyncColumns() {
		return new SyncColumns().getNativeColumns();
	}

	public String[] getBaseSyncColumns() {
		return new BaseSyncColumns().getNativeColumns();
	}

	/**
	 * Ignores uri and returns "_id" for every table; the handler removes this column before insert
	 * and uses its value as the key in the ID map.
	 */
	public String getIndexColumn(Uri uri) {
		return "_id";
	}
}
