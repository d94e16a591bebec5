/*
 * Keeps the in-app message list in memory and persists it to one crypted file. The constructor
 * loads the file; add and update change only memory, so a caller must call save() to persist. All
 * list access locks mMessages, and readers get copies, so later changes don't affect a caller's
 * iteration.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FilesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The received in-app messages, kept crypted in the data dir ("imm"). Only the newest maxMessages
 * messages are kept.
 */
class InappMessageStorage {

	private static final String FILE_NAME = "imm";
	private static final int FORMAT_VERSION = 1;

	private final int mMaxMessages;
	private final List<InappMessage> mMessages = new ArrayList<InappMessage>();

	/**
	 * Loads at once, so App must already provide the storage policy and the app constants.
	 */
	InappMessageStorage(int maxMessages) {
		mMaxMessages = maxMessages;
		load();
	}

	private File getFile() {
		return new File(App.get().getStoragePolicy().getBaseDataDir(), FILE_NAME);
	}

	private String password() {
		return App.get().getAppConsts().GENERAL_MODEL_PASSWORD();
	}

	private void load() {
		File f = getFile();
		// A missing file leaves the list empty, as on a first start.
		if (!f.exists()) {
			return;
		}
		try {
			InputStream raw = FilesUtil.openCryptedFileInputStream(f, password());
			if (raw == null) {
				return;
			}
			DataInputStream in = new DataInputStream(raw);
			try {
				// Skips the format version int written first by save().
				in.readInt(); // version
				int count = in.readInt();
				// Messages are read into a separate list and swapped in only when all have been
				// read, so a read failure leaves the current list untouched.
				List<InappMessage> loaded = new ArrayList<InappMessage>(count);
				for (int i = 0; i < count; i++) {
					loaded.add(new InappMessage(in));
				}
				synchronized (mMessages) {
					mMessages.clear();
					mMessages.addAll(loaded);
				}
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			// Any failure while opening or reading is logged and swallowed, never thrown to the
			// constructor's caller.
			App.logf("InappMessageStorage", "loading the messages failed", t);
		}
	}

	/**
	 * Same layout as InappMessage(DataInput) reads: the text slot carries the message JSON.
	 */
	void save() {
		List<InappMessage> messages;
		// Copies under the lock and writes outside it, so file I/O does not block other list
		// access.
		synchronized (mMessages) {
			messages = new ArrayList<InappMessage>(mMessages);
		}
		try {
			DataOutputStream out = new DataOutputStream(FilesUtil.openCryptedFileOutputStream(getFile(), password()));
			try {
				out.writeInt(FORMAT_VERSION);
				out.writeInt(messages.size());
				for (InappMessage m : messages) {
					out.writeInt(m.getId());
					out.writeUTF(m.toJSONObject().toString());
					out.writeUTF(m.getFormat());
					out.writeUTF(m.getType());
					out.writeBoolean(m.isConfirmed());
					out.writeBoolean(m.isSync());
				}
				out.flush();
			} finally {
				out.close();
			}
		} catch (Throwable t) {
			App.logf("InappMessageStorage", "saving the messages failed", t);
		}
	}

	List<InappMessage> getAll() {
		synchronized (mMessages) {
			return new ArrayList<InappMessage>(mMessages);
		}
	}

	/**
	 * Not yet confirmed by the user.
	 */
	List<InappMessage> getPending() {
		List<InappMessage> ret = new ArrayList<InappMessage>();
		synchronized (mMessages) {
			for (InappMessage m : mMessages) {
				if (!m.isConfirmed()) {
					ret.add(m);
				}
			}
		}
		return ret;
	}

	/**
	 * Confirmed by the user but not yet reported to the server.
	 */
	List<InappMessage> getConfirmed() {
		List<InappMessage> ret = new ArrayList<InappMessage>();
		synchronized (mMessages) {
			for (InappMessage m : mMessages) {
				if (m.isConfirmed() && !m.isSync()) {
					ret.add(m);
				}
			}
		}
		return ret;
	}

	boolean contains(InappMessage message) {
		synchronized (mMessages) {
			// Membership is decided by InappMessage.equals.
			return mMessages.contains(message);
		}
	}

	/**
	 * Drops the oldest messages beyond the limit.
	 */
	void add(InappMessage message) {
		synchronized (mMessages) {
			mMessages.add(message);
			// Messages are appended, so index 0 is the oldest; with a limit of 3 and 3 stored,
			// adding a fourth removes the first. A limit of zero or less keeps all messages.
			while (mMaxMessages > 0 && mMessages.size() > mMaxMessages) {
				mMessages.remove(0);
			}
		}
	}

	/**
	 * Replaces the stored message with the same id, keeping its confirmation.
	 */
	void update(InappMessage message) {
		synchronized (mMessages) {
			// The match is found with InappMessage.equals; a message that is not stored is
			// ignored, not added.
			int idx = mMessages.indexOf(message);
			if (idx < 0) {
				return;
			}
			InappMessage old = mMessages.get(idx);
			// The incoming message takes the stored confirmed and sync flags, so replacing a
			// message never resets them.
			message.setConfirmed(old.isConfirmed());
			message.setSync(old.isSync());
			mMessages.set(idx, message);
		}
	}
}
