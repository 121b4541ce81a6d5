/*
 * Defines the Binder contract between clients and the backup and restore service, in the standard
 * AIDL Stub and Proxy shape. A client calls a Proxy method, which writes the descriptor token and
 * the arguments into a Parcel and sends it under one transaction code. The Stub's onTransact
 * checks the token, reads the arguments in the same order, calls the service's implementation and
 * writes the result back. Both sides rely on the same DESCRIPTOR, the TRANSACTION_ numbers and the
 * exact order of reads and writes, so a change to one side must be mirrored in the other.
 * asInterface picks either the local object or a Proxy.
 */
package com.obtazo.android.backup.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.obtazo.android.backup.service.parcelables.BackupAppInfo;
import com.obtazo.android.backup.service.parcelables.BackupInfo;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;

/**
 * Binder interface of the backup and restore service, in the form the AIDL compiler generates.
 */
public interface IBackupRestoreService extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IBackupRestoreService {
		/**
		 * Identifies this interface on both sides. Every proxy call writes it as the interface
		 * token, every handled call checks it with enforceInterface, and INTERFACE_TRANSACTION
		 * returns it, so it must be identical in client and service.
		 */
		private static final String DESCRIPTOR = "com.obtazo.android.backup.service.IBackupRestoreService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
			// find it when client and service share a process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IBackupRestoreService interface, generating a proxy if
		 * needed.
		 */
		public static IBackupRestoreService asInterface(IBinder obj) {
			// A null binder, for example before the service is connected, gives a null interface
			// rather than a Proxy around nothing.
			if (obj == null) {
				return null;
			}
			// In the service's own process this returns the Stub itself, so calls become plain
			// Java calls with no parcelling and no RemoteException from transport.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IBackupRestoreService) {
				return (IBackupRestoreService) iin;
			}
			// Any other binder, normally one from another process, is wrapped so that each call
			// goes through transact.
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case must read the request in exactly the order the matching Proxy method wrote
			// it, because a Parcel has no field names and a misordered read silently yields wrong
			// values.
			switch (code) {
			// Answers the framework's descriptor query without a token check, since the request
			// carries no token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getStatus: {
				// Throws when the token written by the caller differs from DESCRIPTOR, so a Parcel
				// meant for another interface never reaches getStatus.
				data.enforceInterface(DESCRIPTOR);
				BackupRestoreTaskStatus _result = this.getStatus();
				// The "no exception" marker must come before the result, because the Proxy calls
				// readException before it reads anything else.
				reply.writeNoException();
				// A nullable Parcelable goes out as a flag int, 1 followed by its fields or 0
				// alone. The Proxy reads the flag first and returns null for 0.
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_startBackup: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				boolean _result = this.startBackup(_arg0, _arg1);
				reply.writeNoException();
				// A boolean is carried as int 1 or 0, and the Proxy turns any non-zero value back
				// into true.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_cancelBackupRestore: {
				data.enforceInterface(DESCRIPTOR);
				this.cancelBackupRestore();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startRestore: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// Paired with writeStringArray in the Proxy's startRestore, which also carries the
				// array length.
				String[] _arg1 = data.createStringArray();
				boolean _result = this.startRestore(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getBackupList: {
				data.enforceInterface(DESCRIPTOR);
				String[] _result = this.getBackupList();
				reply.writeNoException();
				reply.writeStringArray(_result);
				return true;
			}
			case TRANSACTION_getBackupDetails: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				BackupInfo _result = this.getBackupDetails(_arg0);
				reply.writeNoException();
				if (_result != null) {
					reply.writeInt(1);
					_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_isActivated: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isActivated();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_removeBackup: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = this.removeBackup(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getSupportedHandlers: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				String[] _result = this.getSupportedHandlers(_arg0);
				reply.writeNoException();
				reply.writeStringArray(_result);
				return true;
			}
			case TRANSACTION_getLocalizedHandlerName: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _result = this.getLocalizedHandlerName(_arg0);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getApplicationInfos: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				BackupAppInfo[] _result = this.getApplicationInfos(_arg0);
				reply.writeNoException();
				// Written as a typed array of BackupAppInfo; the Proxy rebuilds it with
				// createTypedArray and BackupAppInfo.CREATOR.
				reply.writeTypedArray(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_startAppRestore: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				boolean _result = this.startAppRestore(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			}
			// Codes that no case handles fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side implementation: each method marshals its arguments into a Parcel, sends it
		 * through mRemote and unmarshals the reply in the order onTransact wrote it.
		 */
		private static class Proxy implements IBackupRestoreService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public BackupRestoreTaskStatus getStatus() throws RemoteException {
				// Both Parcels come from a shared pool, and the finally block returns them even
				// when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				BackupRestoreTaskStatus _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make this a two-way call that blocks until the service has written
					// the reply.
					mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
					// Rethrows an exception the service wrote into the reply, which skips reading
					// the result.
					_reply.readException();
					// Reads the presence flag written by onTransact: 0 means the service returned
					// null.
					if (0 != _reply.readInt()) {
						_result = BackupRestoreTaskStatus.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean startBackup(String title, String filename) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// title comes before filename, matching _arg0 and _arg1 in the startBackup
					// case.
					_data.writeString(title);
					_data.writeString(filename);
					mRemote.transact(Stub.TRANSACTION_startBackup, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void cancelBackupRestore() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_cancelBackupRestore, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean startRestore(String filename, String[] handlerNames) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(filename);
					// Written after filename, because onTransact reads the string first and then
					// the array.
					_data.writeStringArray(handlerNames);
					mRemote.transact(Stub.TRANSACTION_startRestore, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String[] getBackupList() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getBackupList, _data, _reply, 0);
					_reply.readException();
					// Reads the array that onTransact wrote with writeStringArray.
					_result = _reply.createStringArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public BackupInfo getBackupDetails(String filename) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				BackupInfo _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(filename);
					mRemote.transact(Stub.TRANSACTION_getBackupDetails, _data, _reply, 0);
					_reply.readException();
					// Uses the same presence flag as getStatus, so a null BackupInfo is returned
					// as null.
					if (0 != _reply.readInt()) {
						_result = BackupInfo.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isActivated() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isActivated, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean removeBackup(String filename) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(filename);
					mRemote.transact(Stub.TRANSACTION_removeBackup, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String[] getSupportedHandlers(int handlerFunc) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// handlerFunc goes out as a plain int and is passed unchanged to the service's
					// getSupportedHandlers.
					_data.writeInt(handlerFunc);
					mRemote.transact(Stub.TRANSACTION_getSupportedHandlers, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createStringArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getLocalizedHandlerName(String handlerName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(handlerName);
					mRemote.transact(Stub.TRANSACTION_getLocalizedHandlerName, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public BackupAppInfo[] getApplicationInfos(String filename) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				BackupAppInfo[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(filename);
					mRemote.transact(Stub.TRANSACTION_getApplicationInfos, _data, _reply, 0);
					_reply.readException();
					// The CREATOR builds each BackupAppInfo element of the typed array.
					_result = _reply.createTypedArray(BackupAppInfo.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean startAppRestore(String filename, int appId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(filename);
					// appId follows filename, matching the readString then readInt order in the
					// startAppRestore case.
					_data.writeInt(appId);
					mRemote.transact(Stub.TRANSACTION_startAppRestore, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Codes start at FIRST_CALL_TRANSACTION and follow the declaration order. Client and
		 * service must use the same numbers, because a call sent under another number reaches a
		 * different method.
		 */
		static final int TRANSACTION_getStatus = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_startBackup = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_cancelBackupRestore = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_startRestore = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getBackupList = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getBackupDetails = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_isActivated = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_removeBackup = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_getSupportedHandlers = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_getLocalizedHandlerName = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_getApplicationInfos = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_startAppRestore = (IBinder.FIRST_CALL_TRANSACTION + 11);
	}

	public BackupRestoreTaskStatus getStatus() throws RemoteException;

	public boolean startBackup(String title, String filename) throws RemoteException;

	public void cancelBackupRestore() throws RemoteException;

	public boolean startRestore(String filename, String[] handlerNames) throws RemoteException;

	public String[] getBackupList() throws RemoteException;

	public BackupInfo getBackupDetails(String filename) throws RemoteException;

	public boolean isActivated() throws RemoteException;

	public boolean removeBackup(String filename) throws RemoteException;

	public String[] getSupportedHandlers(int handlerFunc) throws RemoteException;

	public String getLocalizedHandlerName(String handlerName) throws RemoteException;

	public BackupAppInfo[] getApplicationInfos(String filename) throws RemoteException;

	public boolean startAppRestore(String filename, int appId) throws RemoteException;
}
