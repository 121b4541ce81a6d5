/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.obtazo.android.webdavbrowser;
/**
 * Binder contract for ten calls on the connection service. Stub receives calls on the service side
 * and Proxy packs them into Parcels on the client side; both sides must use the same method order
 * and argument order.
 */
public interface IConnectionService extends android.os.IInterface
{
  /** Default implementation for IConnectionService. */
  public static class Default implements com.obtazo.android.webdavbrowser.IConnectionService
  {
    /**
     * Every method of Default does nothing and returns 0 or null. It serves as the fallback that a
     * Proxy calls once it is registered through setDefaultImpl.
     */
    @Override public void start() throws android.os.RemoteException
    {
    }
    @Override public void stop() throws android.os.RemoteException
    {
    }
    @Override public int getStatus() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public java.lang.String getMediaStreamerProxyUrl(java.lang.String realUrl) throws android.os.RemoteException
    {
      return null;
    }
    @Override public void refreshDeviceList() throws android.os.RemoteException
    {
    }
    @Override public com.obtazo.android.webdavbrowser.parcelables.NCDeviceInfo getDeviceInfo(java.lang.String deviceId) throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getCloudServerWebDavUrl() throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getNickname() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void triggerWebDavInfo(java.lang.String deviceId, long maxAge) throws android.os.RemoteException
    {
    }
    @Override public void triggerWebDavRecentChangesUpdate(java.lang.String deviceId, long newChangesTimeframe) throws android.os.RemoteException
    {
    }
    /**
     * Default has no Binder behind it, so asBinder returns null.
     */
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.obtazo.android.webdavbrowser.IConnectionService
  {
    /**
     * This token is written first into every request and checked by enforceInterface on arrival.
     * queryLocalInterface also looks up the local object under this same string.
     */
    private static final java.lang.String DESCRIPTOR = "com.obtazo.android.webdavbrowser.IConnectionService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering this object under DESCRIPTOR lets queryLocalInterface return it directly when
      // the caller lives in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.obtazo.android.webdavbrowser.IConnectionService interface,
     * generating a proxy if needed.
     */
    public static com.obtazo.android.webdavbrowser.IConnectionService asInterface(android.os.IBinder obj)
    {
      // A null binder, for example from a service that is not bound, yields null rather than a
      // Proxy.
      if ((obj==null)) {
        return null;
      }
      // In the same process the Stub itself is found, and calls then run directly without any
      // parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.obtazo.android.webdavbrowser.IConnectionService))) {
        return ((com.obtazo.android.webdavbrowser.IConnectionService)iin);
      }
      // For a remote binder, every call is routed through a new Proxy that parcels its arguments.
      return new com.obtazo.android.webdavbrowser.IConnectionService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      // Each request must begin with this descriptor, otherwise enforceInterface rejects it with a
      // SecurityException.
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // The interface query is answered with the descriptor alone and is not checked with
        // enforceInterface.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_start:
        {
          data.enforceInterface(descriptor);
          this.start();
          // The no-exception marker is written before any result, because the Proxy calls
          // readException before it reads the value.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stop:
        {
          data.enforceInterface(descriptor);
          this.stop();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getStatus:
        {
          data.enforceInterface(descriptor);
          // Default.getStatus returns 0, so a Proxy that falls back to it reports status 0.
          int _result = this.getStatus();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getMediaStreamerProxyUrl:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          // Arguments are read in the order the Proxy wrote them; changing one side without the
          // other shifts every later read.
          _arg0 = data.readString();
          java.lang.String _result = this.getMediaStreamerProxyUrl(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_refreshDeviceList:
        {
          data.enforceInterface(descriptor);
          this.refreshDeviceList();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getDeviceInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.obtazo.android.webdavbrowser.parcelables.NCDeviceInfo _result = this.getDeviceInfo(_arg0);
          reply.writeNoException();
          // An int flag of 1 or 0 comes before the object, so a null NCDeviceInfo can cross the
          // boundary. The Proxy reads the flag and calls CREATOR only when it is nonzero.
          if ((_result!=null)) {
            reply.writeInt(1);
            // PARCELABLE_WRITE_RETURN_VALUE tells the object that it is being written as a return
            // value.
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getCloudServerWebDavUrl:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getCloudServerWebDavUrl();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getNickname:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getNickname();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_triggerWebDavInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          long _arg1;
          // The device id string is read first and the long second, matching the Proxy's write
          // order; triggerWebDavRecentChangesUpdate reads its arguments the same way.
          _arg1 = data.readLong();
          this.triggerWebDavInfo(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_triggerWebDavRecentChangesUpdate:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          long _arg1;
          _arg1 = data.readLong();
          this.triggerWebDavRecentChangesUpdate(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Any code not listed here goes to Binder.onTransact.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.obtazo.android.webdavbrowser.IConnectionService
    {
      /**
       * mRemote is the binder of the other process, and each call on this proxy is sent through
       * it.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void start() throws android.os.RemoteException
      {
        // Both Parcels come from the pool and go back with recycle in the finally block, even when
        // transact or readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make a blocking call that waits for the reply Parcel to be filled.
          boolean _status = mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
          // transact returns false when the remote side does not handle the code. The call then
          // goes to the default implementation if one is registered; otherwise it continues to
          // readException.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().start();
            return;
          }
          // readException rethrows any exception that the service side wrote into the reply; on
          // success it only consumes the marker.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stop() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stop();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int getStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getStatus();
          }
          _reply.readException();
          // The int is read only after the exception marker, the same order in which onTransact
          // wrote them.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        // _result is returned after the finally block, so the Parcels are already recycled; the
        // value is a plain int copied out of the reply.
        return _result;
      }
      @Override public java.lang.String getMediaStreamerProxyUrl(java.lang.String realUrl) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(realUrl);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getMediaStreamerProxyUrl, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getMediaStreamerProxyUrl(realUrl);
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void refreshDeviceList() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_refreshDeviceList, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().refreshDeviceList();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public com.obtazo.android.webdavbrowser.parcelables.NCDeviceInfo getDeviceInfo(java.lang.String deviceId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.obtazo.android.webdavbrowser.parcelables.NCDeviceInfo _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(deviceId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getDeviceInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getDeviceInfo(deviceId);
          }
          _reply.readException();
          // A zero flag means the service returned null, so no NCDeviceInfo is built from the
          // reply.
          if ((0!=_reply.readInt())) {
            _result = com.obtazo.android.webdavbrowser.parcelables.NCDeviceInfo.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getCloudServerWebDavUrl() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCloudServerWebDavUrl, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getCloudServerWebDavUrl();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getNickname() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getNickname, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getNickname();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void triggerWebDavInfo(java.lang.String deviceId, long maxAge) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(deviceId);
          // The string is written before the long because onTransact reads them in that order.
          _data.writeLong(maxAge);
          boolean _status = mRemote.transact(Stub.TRANSACTION_triggerWebDavInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().triggerWebDavInfo(deviceId, maxAge);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void triggerWebDavRecentChangesUpdate(java.lang.String deviceId, long newChangesTimeframe) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(deviceId);
          _data.writeLong(newChangesTimeframe);
          boolean _status = mRemote.transact(Stub.TRANSACTION_triggerWebDavRecentChangesUpdate, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().triggerWebDavRecentChangesUpdate(deviceId, newChangesTimeframe);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * One default implementation is shared by every Proxy in the process, and it stays null
       * until setDefaultImpl succeeds.
       */
      public static com.obtazo.android.webdavbrowser.IConnectionService sDefaultImpl;
    }
    /**
     * Codes are FIRST_CALL_TRANSACTION plus the method's index in declaration order;
     * getDeviceInfo, for example, is FIRST_CALL_TRANSACTION + 5. Inserting or reordering a method
     * shifts every later code on both sides.
     */
    static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getMediaStreamerProxyUrl = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_refreshDeviceList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_getDeviceInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_getCloudServerWebDavUrl = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_getNickname = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_triggerWebDavInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_triggerWebDavRecentChangesUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    /**
     * The default can be set only once. A second call, or a call with null, leaves the first value
     * in place and returns false.
     */
    public static boolean setDefaultImpl(com.obtazo.android.webdavbrowser.IConnectionService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    /**
     * Returns null until setDefaultImpl has succeeded; each Proxy checks it after a transact that
     * returns false.
     */
    public static com.obtazo.android.webdavbrowser.IConnectionService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * Through a Proxy, each of these methods can throw RemoteException when the call cannot reach
   * the service.
   */
  public void start() throws android.os.RemoteException;
  public void stop() throws android.os.RemoteException;
  public int getStatus() throws android.os.RemoteException;
  public java.lang.String getMediaStreamerProxyUrl(java.lang.String realUrl) throws android.os.RemoteException;
  public void refreshDeviceList() throws android.os.RemoteException;
  public com.obtazo.android.webdavbrowser.parcelables.NCDeviceInfo getDeviceInfo(java.lang.String deviceId) throws android.os.RemoteException;
  public java.lang.String getCloudServerWebDavUrl() throws android.os.RemoteException;
  public java.lang.String getNickname() throws android.os.RemoteException;
  public void triggerWebDavInfo(java.lang.String deviceId, long maxAge) throws android.os.RemoteException;
  public void triggerWebDavRecentChangesUpdate(java.lang.String deviceId, long newChangesTimeframe) throws android.os.RemoteException;
}
