/*
 * File-backed storage that keeps every slot in a single AES-encrypted file on external storage.
 * The slot maps are Java-serialized one after another in slot order. Writing a slot reads the
 * other slots back and rewrites the whole file. Reading decrypts the file, deserializes under a
 * class filter and skips the objects of earlier slots. refresh does no I/O and reports success
 * asynchronously on the GL thread.
 */
package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ZFileStorage extends ZCloudStorage {

	private String TAG = "ZFileStorage";

	/**
	 * The same key encrypts in writeToSlot and decrypts in readFromSlot. A file written under
	 * another key fails to decrypt, and readFromSlot then returns null.
	 */
	byte[] key = new byte[32];

	public ZFileStorage(GLSurfaceView view, ZCloudStorageDelegate delegate) {
		super(view, delegate);
		
		// 32-byte AES key (placeholder)
		key = new byte[32];
	}

	/**
	 * Returns "1;" or "0;" followed by the path, depending on whether the file exists. Returns
	 * null when external storage is not mounted.
	 */
	@Override
	public String getMetaData() {
		File f = remoteSave();
		if (f != null) {
			return (f.exists() ? "1" : "0") + ";" + f.toString();
		} else
			return null;
	}

	/**
	 * Returns null unless external storage is MEDIA_MOUNTED. Creates the directory as a side
	 * effect, and blockNumber is ignored, so every call yields the same file.
	 */
	public File remoteSave() {
		boolean externalExist = false;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			externalExist = true;
		}
		if (!externalExist) {
			return null;
		}

		class RemoteFile {
			public File getFile(int blockNumber) {

				File saveLocation = new File(
						Environment.getExternalStorageDirectory(), "CATS");
				saveLocation.mkdirs();

				return new File(saveLocation, "CATS.zsf");
			}

		}

		RemoteFile save = new RemoteFile();
		return save.getFile(0);
	}

	/**
	 * With SLOTS = 2, writing slot 1 reads slot 0 back and writes [slot0, data]. A slot that reads
	 * back null, for example before the first save, becomes an empty TreeMap. A null data argument
	 * is stored as an empty TreeMap as well. Any exception returns false.
	 */
	@Override
	protected boolean writeToSlot(int slot, Map<String, Object> data) {
		File file = remoteSave();
		if (file == null)
			return false;
		try {
			// all slots are stored together in one file
			Object[] dataToSave = new Object[ZCloudStorageMigrationProxy.SLOTS];
			dataToSave[slot] = data;
			for (int i = 0; i < ZCloudStorageMigrationProxy.SLOTS; ++i) {
				if (i != slot)
					dataToSave[i] = readFromSlot(i);
				if (dataToSave[i] == null) {
					dataToSave[i] = new TreeMap<String, Object>();
				}
			}

			ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
			ObjectOutputStream output = new ObjectOutputStream(outputBuffer);
			
			// Slot order here is what readFromSlot relies on when it skips earlier objects.
			for (Object o : dataToSave)
				output.writeObject(o);

			ByteArrayInputStream inputEncryptBuffer = new ByteArrayInputStream(outputBuffer.toByteArray());

			BufferedOutputStream o = new BufferedOutputStream(new FileOutputStream(file));
			try {
				Cipher encryptCipher = Cipher.getInstance("AES");
				encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key,
						"AES"));

				ZFileStorage.crypt(inputEncryptBuffer, o, encryptCipher);
			} finally {
				// Closing in finally releases the file even when encryption throws.
				o.close();
			}

			output.close();
			inputEncryptBuffer.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected Map<String, Object> readFromSlot(int slot) {
		Map<String, Object> result = null;

		File remoteFile = remoteSave();

		if (remoteFile == null)
			return null;

		try {
			// Input
			BufferedInputStream inputBuffer = new BufferedInputStream(new FileInputStream(remoteFile));
			ByteArrayOutputStream outputDecipherBuffer = new ByteArrayOutputStream();
			try {
				Cipher plainCipher = Cipher.getInstance("AES");
				plainCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
				ZFileStorage.crypt(inputBuffer, outputDecipherBuffer, plainCipher);
			} finally {
				inputBuffer.close();
			}

			// the file is shared storage: read back only the classes a save holds, the engine's
			// maps of strings, boxed numbers and java.util collections
			ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(outputDecipherBuffer.toByteArray())) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> c = super.resolveClass(desc);
					Class<?> element = c;
					while (element.isArray())
						element = element.getComponentType();
					String name = element.getName();
					String pkg = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
					if (!element.isPrimitive() && !pkg.equals("java.lang") && !pkg.equals("java.util"))
						throw new InvalidClassException(name, "not a save's class");
					return c;
				}
			};
			outputDecipherBuffer.close();

			// skip the objects of preceding slots
			while (slot != 0) {
				--slot;
				input.readObject();
			}
			// A stored object that is not a Map fails this cast with ClassCastException, which is
			// caught, so null is returned.
			result = (Map<String, Object>) input.readObject();

			input.close();

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * Full block-sized reads go through update. The first shorter read ends the loop, and its
	 * bytes go to doFinal, which applies the cipher's padding. For example, with 16-byte blocks
	 * and 40 input bytes, two updates cover 32 bytes and doFinal takes the last 8. A read of -1 or
	 * 0 calls doFinal with no input.
	 */
	public static void crypt(InputStream is, OutputStream os, Cipher cipher)
			throws IOException, GeneralSecurityException {
		int blockSize = cipher.getBlockSize();
		byte[] iBuffer = new byte[blockSize];
		byte[] oBuffer = new byte[cipher.getOutputSize(blockSize)];
		int ibLength = 0;
		boolean more = true;

		while (more) {
			ibLength = is.read(iBuffer);
			if (ibLength == blockSize) {
				int obLength = cipher.update(iBuffer, 0, blockSize, oBuffer);
				os.write(oBuffer, 0, obLength);
			} else {
				more = false;
			}
		}
		if (ibLength > 0) {
			oBuffer = cipher.doFinal(iBuffer, 0, ibLength);
		} else {
			oBuffer = cipher.doFinal();
		}
		os.write(oBuffer);
	}

	/**
	 * Nothing is reloaded here, since readFromSlot reads the file on each call; success is always
	 * reported.
	 */
	@Override
	public void refresh(final int index) {
		view.queueEvent(new Runnable() {
			public void run() {
				delegate.onRefreshed(index, true);
			}
		});
	}

	@Override
	public void setup() {
		File f = remoteSave();
		if (f != null && f.exists()) {
			view.queueEvent(new Runnable() {
				public void run() {
					delegate.cloudDataChanged();
				}
			});
		}
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
}
