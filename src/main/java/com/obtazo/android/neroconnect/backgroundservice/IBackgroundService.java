/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.obtazo.android.neroconnect.backgroundservice;
/**
 * Binder interface of the background service. A caller holds either the local Stub object or a
 * Proxy, the service implements Stub, and each method below crosses processes as one numbered
 * transaction. Any call can throw RemoteException, for example when the service process has died.
 */
public interface IBackgroundService extends android.os.IInterface
{
  /** Default implementation for IBackgroundService. */
  public static class Default implements com.obtazo.android.neroconnect.backgroundservice.IBackgroundService
  {
    /**
     * Every query of this fallback answers false, and every int getter answers 0; a proxy uses it
     * only after it is installed through setDefaultImpl and the remote side returns false from
     * transact.
     */
    @Override public boolean isBluetoothSupported() throws android.os.RemoteException
    {
      return false;
    }
    /**
     * The void methods of this fallback do nothing, so a call answered by it changes nothing in
     * the service.
     */
    @Override public void reconnectWiFi() throws android.os.RemoteException
    {
    }
    /**
     * The type argument is accepted and ignored.
     */
    @Override public void startRestServer(int type) throws android.os.RemoteException
    {
    }
    @Override public void stopRestServer() throws android.os.RemoteException
    {
    }
    /**
     * Int getters of this fallback all return 0, which callers cannot tell apart from a real 0
     * sent back by the service.
     */
    @Override public int getCurrentInterfaceMask() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public boolean isUsbSupported() throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean isUsbAvailable() throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean isWifiSupported() throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean isWifiAvailable() throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean isNeroConnectEnabled() throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean isNeroConnectSupported() throws android.os.RemoteException
    {
      return false;
    }
    @Override public void abortSsdpScan() throws android.os.RemoteException
    {
    }
    @Override public int getRestServerStatus() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public boolean isUsingSsdp() throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean isScanningSsdp() throws android.os.RemoteException
    {
      return false;
    }
    @Override public int getSsdpScanTime() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getNetworkLostTime() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getServerIncativeTime() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getWaitForNetworkTime() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getSsdpScanTimeout() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getWaitForNetworkTimeout() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getNetworkLostTimeout() throws android.os.RemoteException
    {
      return 0;
    }
    /**
     * Answers false for every connectivity value.
     */
    @Override public boolean hasAvailableHardware(int connectivity) throws android.os.RemoteException
    {
      return false;
    }
    /**
     * Ignores both arguments; nothing is switched.
     */
    @Override public void enableHardware(int connectivity, boolean enable) throws android.os.RemoteException
    {
    }
    @Override public boolean isHardwareEnabled(int connectivity) throws android.os.RemoteException
    {
      return false;
    }
    /**
     * Ignores the mode.
     */
    @Override public void enableScan(int mode) throws android.os.RemoteException
    {
    }
    @Override public int getLastServerFailureCode() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public boolean isUsbAutostartMode() throws android.os.RemoteException
    {
      return false;
    }
    /**
     * No binder stands behind this object, so asBinder returns null.
     */
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.obtazo.android.neroconnect.backgroundservice.IBackgroundService
  {
    /**
     * Interface token: written first by every proxy call, checked by enforceInterface in every
     * transaction case, and the key for queryLocalInterface, so both processes must use the same
     * string.
     */
    private static final java.lang.String DESCRIPTOR = "com.obtazo.android.neroconnect.backgroundservice.IBackgroundService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // attachInterface registers this object under the token, so queryLocalInterface in the same
      // process returns it directly.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.obtazo.android.neroconnect.backgroundservice.IBackgroundService interface,
     * generating a proxy if needed.
     */
    public static com.obtazo.android.neroconnect.backgroundservice.IBackgroundService asInterface(android.os.IBinder obj)
    {
      // A null binder gives a null interface, as when the service is not connected.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // Same process: the binder is the Stub itself and is returned with no marshalling; the
      // instanceof test keeps another interface registered under the token from being cast.
      if (((iin!=null)&&(iin instanceof com.obtazo.android.neroconnect.backgroundservice.IBackgroundService))) {
        return ((com.obtazo.android.neroconnect.backgroundservice.IBackgroundService)iin);
      }
      // Other process: a new Proxy wraps the binder, and each call to asInterface makes a fresh
      // one.
      return new com.obtazo.android.neroconnect.backgroundservice.IBackgroundService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      // The Stub is its own binder, so handing it out lets other processes reach onTransact.
      return this;
    }
    /**
     * Runs in the service's process, on a binder thread for calls from another process. Each case
     * checks the token, reads arguments in the order the proxy wrote them, calls the
     * implementation, and writes the no-exception header before any result.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers an interface query with the token alone, without enforceInterface.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_isBluetoothSupported:
        {
          // enforceInterface throws when the token differs, so data meant for another interface is
          // rejected before the method runs.
          data.enforceInterface(descriptor);
          boolean _result = this.isBluetoothSupported();
          reply.writeNoException();
          // Booleans travel as int 1 or 0; the proxy reads any nonzero value as true.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_reconnectWiFi:
        {
          data.enforceInterface(descriptor);
          // Void calls write only the no-exception header, which the proxy still waits for.
          this.reconnectWiFi();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_startRestServer:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // Read as an int, matching the proxy's writeInt(type) after the token.
          _arg0 = data.readInt();
          this.startRestServer(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopRestServer:
        {
          data.enforceInterface(descriptor);
          this.stopRestServer();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getCurrentInterfaceMask:
        {
          data.enforceInterface(descriptor);
          int _result = this.getCurrentInterfaceMask();
          reply.writeNoException();
          // Int results are written as they are, with no conversion.
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_isUsbSupported:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isUsbSupported();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_isUsbAvailable:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isUsbAvailable();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_isWifiSupported:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isWifiSupported();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_isWifiAvailable:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isWifiAvailable();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_isNeroConnectEnabled:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isNeroConnectEnabled();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_isNeroConnectSupported:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isNeroConnectSupported();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_abortSsdpScan:
        {
          data.enforceInterface(descriptor);
          this.abortSsdpScan();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getRestServerStatus:
        {
          data.enforceInterface(descriptor);
          int _result = this.getRestServerStatus();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_isUsingSsdp:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isUsingSsdp();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_isScanningSsdp:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isScanningSsdp();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getSsdpScanTime:
        {
          data.enforceInterface(descriptor);
          int _result = this.getSsdpScanTime();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getNetworkLostTime:
        {
          data.enforceInterface(descriptor);
          int _result = this.getNetworkLostTime();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getServerIncativeTime:
        {
          data.enforceInterface(descriptor);
          int _result = this.getServerIncativeTime();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getWaitForNetworkTime:
        {
          data.enforceInterface(descriptor);
          int _result = this.getWaitForNetworkTime();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getSsdpScanTimeout:
        {
          data.enforceInterface(descriptor);
          int _result = this.getSsdpScanTimeout();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getWaitForNetworkTimeout:
        {
          data.enforceInterface(descriptor);
          int _result = this.getWaitForNetworkTimeout();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getNetworkLostTimeout:
        {
          data.enforceInterface(descriptor);
          int _result = this.getNetworkLostTimeout();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_hasAvailableHardware:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // connectivity is read first and is the only argument here.
          _arg0 = data.readInt();
          boolean _result = this.hasAvailableHardware(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_enableHardware:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // Arguments are read in write order: connectivity first, then enable.
          _arg0 = data.readInt();
          boolean _arg1;
          // enable arrives as an int, and any nonzero value counts as true.
          _arg1 = (0!=data.readInt());
          this.enableHardware(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isHardwareEnabled:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // connectivity is read as an int, as the proxy wrote it.
          _arg0 = data.readInt();
          boolean _result = this.isHardwareEnabled(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_enableScan:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // mode is read as an int and passed on unchanged.
          _arg0 = data.readInt();
          this.enableScan(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getLastServerFailureCode:
        {
          data.enforceInterface(descriptor);
          // Returns the implementation's int as it is; its values are left to the implementation.
          int _result = this.getLastServerFailureCode();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_isUsbAutostartMode:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isUsbAutostartMode();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        default:
        {
          // Codes not listed here go to Binder's own handling; a false result from there is what
          // makes the proxy try the default implementation.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Client side for another process: each method packs the token and arguments into a Parcel,
     * sends it through the remote binder with flags 0, and unpacks the reply.
     */
    private static class Proxy implements com.obtazo.android.neroconnect.backgroundservice.IBackgroundService
    {
      /**
       * Binder of the remote Stub; every call goes through it.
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
      /**
       * Not part of the interface; reports the token this proxy writes.
       */
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public boolean isBluetoothSupported() throws android.os.RemoteException
      {
        // Both parcels come from a shared pool and must be recycled, which the finally block does
        // even when transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          // Token first, to pass the Stub's enforceInterface.
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make a two-way call that blocks until the service answers; a false status
          // means the remote did not handle the code.
          boolean _status = mRemote.transact(Stub.TRANSACTION_isBluetoothSupported, _data, _reply, 0);
          // Only then, and only if a default was set, is the call answered locally by the default
          // implementation instead of the reply.
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isBluetoothSupported();
          }
          // readException throws an exception that the service wrote in place of the no-exception
          // header, so a remote failure surfaces here before any result is read.
          _reply.readException();
          // A nonzero int means true.
          _result = (0!=_reply.readInt());
        }
        finally {
          // Both parcels go back to the pool here, after the result was copied into a local, so
          // neither may be touched afterwards.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * A void call still waits for the reply, so a remote exception is rethrown to the caller.
       */
      @Override public void reconnectWiFi() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_reconnectWiFi, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            // The default answers instead, and the early return skips reading the empty reply.
            getDefaultImpl().reconnectWiFi();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void startRestServer(int type) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Arguments follow the token, in the order the Stub reads them.
          _data.writeInt(type);
          boolean _status = mRemote.transact(Stub.TRANSACTION_startRestServer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().startRestServer(type);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stopRestServer() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stopRestServer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stopRestServer();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int getCurrentInterfaceMask() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCurrentInterfaceMask, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getCurrentInterfaceMask();
          }
          _reply.readException();
          // The int result is the first value after the exception header.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isUsbSupported() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isUsbSupported, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isUsbSupported();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isUsbAvailable() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isUsbAvailable, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isUsbAvailable();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isWifiSupported() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isWifiSupported, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isWifiSupported();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isWifiAvailable() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isWifiAvailable, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isWifiAvailable();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isNeroConnectEnabled() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isNeroConnectEnabled, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isNeroConnectEnabled();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isNeroConnectSupported() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isNeroConnectSupported, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isNeroConnectSupported();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Sent like every other call, as a two-way transaction that blocks until the service
       * replies.
       */
      @Override public void abortSsdpScan() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_abortSsdpScan, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().abortSsdpScan();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int getRestServerStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getRestServerStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getRestServerStatus();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isUsingSsdp() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isUsingSsdp, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isUsingSsdp();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isScanningSsdp() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isScanningSsdp, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isScanningSsdp();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getSsdpScanTime() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getSsdpScanTime, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getSsdpScanTime();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getNetworkLostTime() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getNetworkLostTime, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getNetworkLostTime();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getServerIncativeTime() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getServerIncativeTime, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getServerIncativeTime();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getWaitForNetworkTime() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getWaitForNetworkTime, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getWaitForNetworkTime();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getSsdpScanTimeout() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getSsdpScanTimeout, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getSsdpScanTimeout();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getWaitForNetworkTimeout() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getWaitForNetworkTimeout, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getWaitForNetworkTimeout();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getNetworkLostTimeout() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getNetworkLostTimeout, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getNetworkLostTimeout();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean hasAvailableHardware(int connectivity) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // connectivity follows the token as the only argument.
          _data.writeInt(connectivity);
          boolean _status = mRemote.transact(Stub.TRANSACTION_hasAvailableHardware, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            // The same connectivity value is handed on to the default implementation.
            return getDefaultImpl().hasAvailableHardware(connectivity);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void enableHardware(int connectivity, boolean enable) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(connectivity);
          // The boolean is sent as 1 or 0 after connectivity, matching the Stub's read order.
          _data.writeInt(((enable)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_enableHardware, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            // The same two arguments are handed on to the default implementation.
            getDefaultImpl().enableHardware(connectivity, enable);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isHardwareEnabled(int connectivity) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(connectivity);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isHardwareEnabled, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isHardwareEnabled(connectivity);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void enableScan(int mode) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // mode is sent as an int after the token.
          _data.writeInt(mode);
          boolean _status = mRemote.transact(Stub.TRANSACTION_enableScan, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().enableScan(mode);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int getLastServerFailureCode() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getLastServerFailureCode, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getLastServerFailureCode();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isUsbAutostartMode() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isUsbAutostartMode, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isUsbAutostartMode();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Process-wide fallback shared by every proxy; it is set at most once, through
       * Stub.setDefaultImpl.
       */
      public static com.obtazo.android.neroconnect.backgroundservice.IBackgroundService sDefaultImpl;
    }
    /**
     * Transaction codes are consecutive offsets from FIRST_CALL_TRANSACTION in declaration order;
     * proxy and stub must agree on them, so adding or moving a method changes the codes of all
     * methods after it.
     */
    static final int TRANSACTION_isBluetoothSupported = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_reconnectWiFi = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_startRestServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_stopRestServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getCurrentInterfaceMask = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_isUsbSupported = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_isUsbAvailable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_isWifiSupported = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_isWifiAvailable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_isNeroConnectEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_isNeroConnectSupported = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_abortSsdpScan = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_getRestServerStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_isUsingSsdp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_isScanningSsdp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_getSsdpScanTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_getNetworkLostTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
    static final int TRANSACTION_getServerIncativeTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
    static final int TRANSACTION_getWaitForNetworkTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
    static final int TRANSACTION_getSsdpScanTimeout = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
    static final int TRANSACTION_getWaitForNetworkTimeout = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
    static final int TRANSACTION_getNetworkLostTimeout = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
    static final int TRANSACTION_hasAvailableHardware = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
    static final int TRANSACTION_enableHardware = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
    static final int TRANSACTION_isHardwareEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
    static final int TRANSACTION_enableScan = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
    static final int TRANSACTION_getLastServerFailureCode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
    /**
     * Highest offset, 27, so 28 methods in all, matching the interface's declarations.
     */
    static final int TRANSACTION_isUsbAutostartMode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
    public static boolean setDefaultImpl(com.obtazo.android.neroconnect.backgroundservice.IBackgroundService impl) {
      // Succeeds only the first time and only with a non-null implementation; later calls return
      // false and keep the first one.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    /**
     * Returns null until setDefaultImpl has succeeded, which is when proxies read the remote reply
     * instead.
     */
    public static com.obtazo.android.neroconnect.backgroundservice.IBackgroundService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * Client methods; each maps to the transaction code of the same name, and a call through a proxy
   * blocks until the service answers.
   */
  public boolean isBluetoothSupported() throws android.os.RemoteException;
  public void reconnectWiFi() throws android.os.RemoteException;
  public void startRestServer(int type) throws android.os.RemoteException;
  public void stopRestServer() throws android.os.RemoteException;
  public int getCurrentInterfaceMask() throws android.os.RemoteException;
  public boolean isUsbSupported() throws android.os.RemoteException;
  public boolean isUsbAvailable() throws android.os.RemoteException;
  public boolean isWifiSupported() throws android.os.RemoteException;
  public boolean isWifiAvailable() throws android.os.RemoteException;
  public boolean isNeroConnectEnabled() throws android.os.RemoteException;
  public boolean isNeroConnectSupported() throws android.os.RemoteException;
  public void abortSsdpScan() throws android.os.RemoteException;
  public int getRestServerStatus() throws android.os.RemoteException;
  public boolean isUsingSsdp() throws android.os.RemoteException;
  public boolean isScanningSsdp() throws android.os.RemoteException;
  public int getSsdpScanTime() throws android.os.RemoteException;
  public int getNetworkLostTime() throws android.os.RemoteException;
  public int getServerIncativeTime() throws android.os.RemoteException;
  public int getWaitForNetworkTime() throws android.os.RemoteException;
  public int getSsdpScanTimeout() throws android.os.RemoteException;
  public int getWaitForNetworkTimeout() throws android.os.RemoteException;
  public int getNetworkLostTimeout() throws android.os.RemoteException;
  public boolean hasAvailableHardware(int connectivity) throws android.os.RemoteException;
  /**
   * Two arguments, sent in this order as two ints.
   */
  public void enableHardware(int connectivity, boolean enable) throws android.os.RemoteException;
  public boolean isHardwareEnabled(int connectivity) throws android.os.RemoteException;
  public void enableScan(int mode) throws android.os.RemoteException;
  public int getLastServerFailureCode() throws android.os.RemoteException;
  public boolean isUsbAutostartMode() throws android.os.RemoteException;
}
