/*
 * Declares the bookmark operations offered across processes and implements the binder plumbing for
 * them. A service extends Stub and implements the methods, and clients turn the IBinder they
 * receive into this interface with asInterface. Proxy marshals each call into a Parcel headed by
 * the interface token and sends it as one transaction code. onTransact unpacks it in exactly the
 * same field order, so both sides must change together.
 */
package com.obnomex.p4p.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of CloudBookmarksService (what the AIDL compiler would generate for it), so
 * other processes (the PDF reader) use the cloud bookmarks of the main process.
 */
public interface ICloudBookmarksServiceInterface extends IInterface {

	/**
	 * Although nothing is returned, the call still waits for the reply, since transact is called
	 * with flags 0 and so is not one-way.
	 */
	void synchronize() throws RemoteException;

	boolean hasBookmark(int issueId, int rawPageIdx) throws RemoteException;

	void unsetBookmark(int issueId, int rawPageIdx) throws RemoteException;

	void setBookmark(int issueId, int rawPageIdx, long creationTimestamp, int idx) throws RemoteException;

	String addCustomBookmark(String bookmarkJson) throws RemoteException;

	void setLastReadPage(int issueId, int rawPageIdx) throws RemoteException;

	int getLastReadRawPageIdx(int issueId) throws RemoteException;

	boolean hasAvBookmark(int issueId, int rawPageIdx, String avId) throws RemoteException;

	void setAvBookmark(int issueId, int rawPageIdx, String avId) throws RemoteException;

	void unsetAvBookmark(int issueId, int rawPageIdx, String avId) throws RemoteException;

	abstract class Stub extends Binder implements ICloudBookmarksServiceInterface {

		/**
		 * Every proxy call writes this as the interface token and enforceInterface checks it; it
		 * must match on both sides, and it is also the answer to INTERFACE_TRANSACTION.
		 */
		private static final String DESCRIPTOR = "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface";

		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION, and onTransact uses the first and
		 * last as its range check, so a new method needs a code inside that range and its own
		 * case.
		 */
		static final int TRANSACTION_synchronize = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_hasBookmark = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_unsetBookmark = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_setBookmark = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_addCustomBookmark = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_setLastReadPage = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getLastReadRawPageIdx = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_hasAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_setAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_unsetAvBookmark = IBinder.FIRST_CALL_TRANSACTION + 9;

		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface find it, which
			// asInterface relies on to skip parcels within the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, else a proxy.
		 */
		public static ICloudBookmarksServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process the stub itself is returned, so calls run directly on the
			// caller's thread without parcels.
			if (local instanceof ICloudBookmarksServiceInterface) {
				return (ICloudBookmarksServiceInterface) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside this interface's range go to Binder's default handling.
			if (code < TRANSACTION_synchronize || code > TRANSACTION_unsetAvBookmark) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException when the caller's token differs, before any argument is
			// read.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
				case TRANSACTION_synchronize:
					synchronize();
					// writeNoException must come before any result, because the proxy first reads
					// the exception header with readException.
					reply.writeNoException();
					return true;
				case TRANSACTION_hasBookmark: {
					boolean r = hasBookmark(data.readInt(), data.readInt());
					reply.writeNoException();
					// Booleans travel as the int 1 or 0, and the proxy treats any non-zero int as
					// true.
					reply.writeInt(r ? 1 : 0);
					return true;
				}
				case TRANSACTION_unsetBookmark:
					unsetBookmark(data.readInt(), data.readInt());
					reply.writeNoException();
					return true;
				case TRANSACTION_setBookmark: {
					int issueId = data.readInt();
					int rawPageIdx = data.readInt();
					long creationTimestamp = data.readLong();
					// Reading into locals fixes the order as two ints, then the long, then idx,
					// matching the proxy's writes.
					setBookmark(issueId, rawPageIdx, creationTimestamp, data.readInt());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_addCustomBookmark: {
					String r = addCustomBookmark(data.readString());
					reply.writeNoException();
					reply.writeString(r);
					return true;
				}
				case TRANSACTION_setLastReadPage:
					setLastReadPage(data.readInt(), data.readInt());
					reply.writeNoException();
					return true;
				case TRANSACTION_getLastReadRawPageIdx: {
					int r = getLastReadRawPageIdx(data.readInt());
					reply.writeNoException();
					reply.writeInt(r);
					return true;
				}
				case TRANSACTION_hasAvBookmark: {
					int issueId = data.readInt();
					int rawPageIdx = data.readInt();
					// The avId string is read last, after both ints, just as the proxy writes it.
					boolean r = hasAvBookmark(issueId, rawPageIdx, data.readString());
					reply.writeNoException();
					reply.writeInt(r ? 1 : 0);
					return true;
				}
				case TRANSACTION_setAvBookmark: {
					int issueId = data.readInt();
					int rawPageIdx = data.readInt();
					setAvBookmark(issueId, rawPageIdx, data.readString());
					reply.writeNoException();
					return true;
				}
				// Only unsetAvBookmark can reach default, because the range check let through only
				// the ten known codes and the other nine have their own case.
				default: {
					int issueId = data.readInt();
					int rawPageIdx = data.readInt();
					unsetAvBookmark(issueId, rawPageIdx, data.readString());
					reply.writeNoException();
					return true;
				}
			}
		}

		private static class Proxy implements ICloudBookmarksServiceInterface {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Returns the reply for the caller to read and recycle. The data parcel is always
			 * recycled here, and the reply too when the call fails, so callers recycle only a
			 * returned reply.
			 */
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					// Rethrows an exception the service side wrote into the reply, so remote
					// failures surface at the caller.
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private static Parcel args() {
				Parcel data = Parcel.obtain();
				// Every request starts with the token that enforceInterface checks on the service
				// side.
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			@Override
			public void synchronize() throws RemoteException {
				// Nothing is read from the reply, but it is still recycled to return the parcel to
				// the pool.
				call(TRANSACTION_synchronize, args()).recycle();
			}

			@Override
			public boolean hasBookmark(int issueId, int rawPageIdx) throws RemoteException {
				Parcel data = args();
				data.writeInt(issueId);
				data.writeInt(rawPageIdx);
				Parcel reply = call(TRANSACTION_hasBookmark, data);
				// The result is read before recycle, because the reply's contents are gone once it
				// is returned to the pool.
				boolean r = reply.readInt() != 0;
				reply.recycle();
				return r;
			}

			@Override
			public void unsetBookmark(int issueId, int rawPageIdx) throws RemoteException {
				Parcel data = args();
				data.writeInt(issueId);
				data.writeInt(rawPageIdx);
				call(TRANSACTION_unsetBookmark, data).recycle();
			}

			@Override
			public void setBookmark(int issueId, int rawPageIdx, long creationTimestamp, int idx) throws RemoteException {
				Parcel data = args();
				data.writeInt(issueId);
				data.writeInt(rawPageIdx);
				data.writeLong(creationTimestamp);
				data.writeInt(idx);
				call(TRANSACTION_setBookmark, data).recycle();
			}

			@Override
			public String addCustomBookmark(String bookmarkJson) throws RemoteException {
				Parcel data = args();
				data.writeString(bookmarkJson);
				Parcel reply = call(TRANSACTION_addCustomBookmark, data);
				// A null string passes through as null in both directions, since the stub writes
				// the result with writeString.
				String r = reply.readString();
				reply.recycle();
				return r;
			}

			@Override
			public void setLastReadPage(int issueId, int rawPageIdx) throws RemoteException {
				Parcel data = args();
				data.writeInt(issueId);
				data.writeInt(rawPageIdx);
				call(TRANSACTION_setLastReadPage, data).recycle();
			}

			@Override
			public int getLastReadRawPageIdx(int issueId) throws RemoteException {
				Parcel data = args();
				data.writeInt(issueId);
				Parcel reply = call(TRANSACTION_getLastReadRawPageIdx, data);
				int r = reply.readInt();
				reply.recycle();
				return r;
			}

			@Override
			public boolean hasAvBookmark(int issueId, int rawPageIdx, String avId) throws RemoteException {
				Parcel data = args();
				data.writeInt(issueId);
				data.writeInt(rawPageIdx);
				data.writeString(avId);
				Parcel reply = call(TRANSACTION_hasAvBookmark, data);
				boolean r = reply.readInt() != 0;
				reply.recycle();
				return r;
			}

			@Override
			public void setAvBookmark(int issueId, int rawPageIdx, String avId) throws RemoteException {
				Parcel data = args();
				data.writeInt(issueId);
				data.writeInt(rawPageIdx);
				data.writeString(avId);
				call(TRANSACTION_setAvBookmark, data).recycle();
			}

			@Override
			public void unsetAvBookmark(int issueId, int rawPageIdx, String avId) throws RemoteException {
				Parcel data = args();
				data.writeInt(issueId);
				data.writeInt(rawPageIdx);
				data.writeString(avId);
				call(TRANSACTION_unsetAvBookmark, data).recycle();
			}
		}
	}
}
