/*
 * Defines the PdfService calls and their Binder transport. asInterface returns the local Stub
 * itself within the same process, and otherwise a Proxy. The Proxy writes each argument into a
 * Parcel, sends it with its transaction code and reads the reply. Stub.onTransact reads the same
 * arguments in the same order and calls the service's implementation. Proxy and Stub must stay in
 * step on codes, argument order and types, or the receiving side reads wrong values.
 */
package com.obnomex.pdf.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of PdfService, in the form the AIDL compiler gives it.
 */
public interface IPdfServiceInterface extends IInterface {

	String setup(String pdfDirPath, int pdfId, String pdfPassword, boolean singlePdfPerPage) throws RemoteException;

	boolean release(String socketId) throws RemoteException;

	String getPagesMap(String socketId) throws RemoteException;

	int requestRender(String socketId, int rawPageIdx, boolean selectPageHint, int renderedPageWidth, int renderedPageHeight,
			int left, int top, int right, int bottom, int priority) throws RemoteException;

	void killOnUnbind(boolean kill) throws RemoteException;

	int requestRenderAllThumbsToCache(String socketId, int size, int pdfId, int force) throws RemoteException;

	int status() throws RemoteException;

	abstract class Stub extends Binder implements IPdfServiceInterface {

		/**
		 * Written at the start of every call and checked by enforceInterface, so it must be
		 * identical in both processes.
		 */
		private static final String DESCRIPTOR = "com.obnomex.pdf.service.IPdfServiceInterface";

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in declaration order, and both sides must use
		 * the same numbers.
		 */
		static final int TRANSACTION_setup = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getPagesMap = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_requestRender = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_killOnUnbind = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_requestRenderAllThumbsToCache = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_status = IBinder.FIRST_CALL_TRANSACTION + 6;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface finds it within
			// the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IPdfServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In-process callers get the Stub directly and skip parceling; any other binder is
			// wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPdfServiceInterface) {
				return (IPdfServiceInterface) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// The framework's descriptor query is answered without enforceInterface.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_setup: {
					// Throws when the Parcel's interface token is not DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);
					// Java evaluates arguments left to right, so the reads follow the order in
					// which the Proxy wrote them.
					String result = setup(data.readString(), data.readInt(), data.readString(), data.readInt() != 0);
					// Written before the result; the Proxy's readException consumes it.
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case TRANSACTION_release: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = release(data.readString());
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_getPagesMap: {
					data.enforceInterface(DESCRIPTOR);
					String result = getPagesMap(data.readString());
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case TRANSACTION_requestRender: {
					data.enforceInterface(DESCRIPTOR);
					// Read into locals one by one, in the Proxy's write order.
					String socketId = data.readString();
					int rawPageIdx = data.readInt();
					// Booleans travel as ints, and any non-zero value is true.
					boolean selectPageHint = data.readInt() != 0;
					int renderedPageWidth = data.readInt();
					int renderedPageHeight = data.readInt();
					int left = data.readInt();
					int top = data.readInt();
					int right = data.readInt();
					int bottom = data.readInt();
					int priority = data.readInt();
					int result = requestRender(socketId, rawPageIdx, selectPageHint, renderedPageWidth, renderedPageHeight, left, top,
							right, bottom, priority);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_killOnUnbind: {
					data.enforceInterface(DESCRIPTOR);
					killOnUnbind(data.readInt() != 0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_requestRenderAllThumbsToCache: {
					data.enforceInterface(DESCRIPTOR);
					int result = requestRenderAllThumbsToCache(data.readString(), data.readInt(), data.readInt(), data.readInt());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_status: {
					data.enforceInterface(DESCRIPTOR);
					int result = status();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				default:
					// Unknown codes fall back to Binder's default handling.
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IPdfServiceInterface {

			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Sends data and returns the reply ready to read. data is always recycled here. The
			 * reply is recycled here only when the call throws; otherwise the caller must recycle
			 * it.
			 */
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					// Rethrows an exception that the remote side wrote into the reply.
					reply.readException();
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
				return reply;
			}

			/**
			 * Every call's Parcel begins with the interface token that Stub checks.
			 */
			private static Parcel start() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			@Override
			public String setup(String pdfDirPath, int pdfId, String pdfPassword, boolean singlePdfPerPage) throws RemoteException {
				Parcel data = start();
				data.writeString(pdfDirPath);
				data.writeInt(pdfId);
				data.writeString(pdfPassword);
				data.writeInt(singlePdfPerPage ? 1 : 0);
				Parcel reply = call(TRANSACTION_setup, data);
				// The reply is recycled in finally, even when reading it fails.
				try {
					return reply.readString();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public boolean release(String socketId) throws RemoteException {
				Parcel data = start();
				data.writeString(socketId);
				Parcel reply = call(TRANSACTION_release, data);
				try {
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
				}
			}

			@Override
			public String getPagesMap(String socketId) throws RemoteException {
				Parcel data = start();
				data.writeString(socketId);
				Parcel reply = call(TRANSACTION_getPagesMap, data);
				try {
					return reply.readString();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public int requestRender(String socketId, int rawPageIdx, boolean selectPageHint, int renderedPageWidth,
					int renderedPageHeight, int left, int top, int right, int bottom, int priority) throws RemoteException {
				Parcel data = start();
				data.writeString(socketId);
				data.writeInt(rawPageIdx);
				data.writeInt(selectPageHint ? 1 : 0);
				data.writeInt(renderedPageWidth);
				data.writeInt(renderedPageHeight);
				data.writeInt(left);
				data.writeInt(top);
				data.writeInt(right);
				data.writeInt(bottom);
				data.writeInt(priority);
				Parcel reply = call(TRANSACTION_requestRender, data);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void killOnUnbind(boolean kill) throws RemoteException {
				Parcel data = start();
				data.writeInt(kill ? 1 : 0);
				// There is no result to read, so the reply is recycled at once.
				call(TRANSACTION_killOnUnbind, data).recycle();
			}

			@Override
			public int requestRenderAllThumbsToCache(String socketId, int size, int pdfId, int force) throws RemoteException {
				Parcel data = start();
				data.writeString(socketId);
				data.writeInt(size);
				data.writeInt(pdfId);
				data.writeInt(force);
				Parcel reply = call(TRANSACTION_requestRenderAllThumbsToCache, data);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public int status() throws RemoteException {
				// Only the interface token is sent.
				Parcel data = start();
				Parcel reply = call(TRANSACTION_status, data);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}
		}
	}
}
