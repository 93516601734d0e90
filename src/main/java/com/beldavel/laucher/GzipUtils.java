/*
 * Converts objects to and from gzip-compressed Java serialization bytes, reads and writes whole
 * files, and extracts zip archives into a folder. ObjectToByte and ByteToObject are inverses,
 * since both stack object streams on gzip streams.
 */
package com.beldavel.laucher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GzipUtils {

	public static byte[] ObjectToByte(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The try must close the stream before toByteArray runs, because closing finishes the gzip
		// trailer; reading the buffer earlier gives truncated data.
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
			out.writeObject(obj);
		}
		return bytes.toByteArray();
	}

	public static Object ByteToObject(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
			return in.readObject();
		}
	}

	public static byte[] FileToByte(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void Byte_to_File(byte[] bytes, File pasta, String nome) throws IOException {
		Files.write(new File(pasta, nome).toPath(), bytes);
	}

	/**
	 * Returns only the regular files, in archive order; directory entries are created but not
	 * listed, and files already present are overwritten.
	 */
	public static List<File> UnZipFiles(String pasta, File zip) throws IOException {
		List<File> arquivos = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(pasta, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// An entry may come without its directory entry, so its parent folder is made
					// first.
					file.getParentFile().mkdirs();
					// The copy stops at the end of the current entry, because ZipInputStream
					// reports end of stream there.
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					arquivos.add(file);
				}
			}
		}
		return arquivos;
	}
}
