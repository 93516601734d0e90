/*
 * Decides on start-up whether to run the locally installed program or download a new one, then
 * launches it and exits. It fetches the server's version descriptor through GlobalVars and
 * compares it with the version saved locally. If they match, the saved jar runs. Otherwise the
 * archive is downloaded with a progress dialog, unpacked, and its jar name and version are saved
 * before launch. Failures fall back to running whatever local copy exists. If that fails too, the
 * local state files are cleared and the whole sequence is retried once, ending the process with
 * status 1 if it fails again.
 */
package com.beldavel.laucher;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;

public class Negocio implements Observer {
	/**
	 * Keeps the StatusDownload polling loop running; closeLoader and closing the dialog clear it.
	 */
	boolean key = true;
	/**
	 * tmpFile and extFileSize are set by getJar and read by the StatusDownload thread to compute
	 * progress.
	 */
	File tmpFile;
	long extFileSize;
	Loading dialog;
	/**
	 * A single counter for all waits in getVersao and getJar. It is never reset, so their combined
	 * waits share one limit of 100.
	 */
	int esperas = 0;
	/**
	 * Records that abrirResiliente has already cleared local files once, so a second failure exits
	 * instead of looping.
	 */
	boolean limpou = false;

	public Negocio() {
		GlobalVars.getInstance().addObserver(this);
		iniciar();
	}

	private void iniciar() {
		// OBJ holds the locally saved version and obj the server's.
		OBJVersao OBJ = null, obj = null;

		try {
			obj = getVersao();
			try {
				// Missing or unreadable saved files raise IOException or ClassNotFoundException
				// and lead to a fresh install below.
				OBJ = lerOBJVerSalvo();

				if (OBJ.getVersao().equalsIgnoreCase(obj.getVersao())) {
					System.out.println("São Iguais");
					System.out.println("Mantive os arquivos antigos");
					OBJData data = lerOBJDataSalvo();
					executar(OBJ, data);
				} else {
					try {
						OBJ = novosArquivos(obj);
					} catch (IOException ex1) {
						System.out.println("Não foi possivel atualizar!");
						closeLoader();
						abrirResiliente();
					}
				}

			} catch (IOException | ClassNotFoundException ex) {
				try {
					OBJ = novosArquivos(obj);
				} catch (IOException ex1) {
					System.out.println("Não foi possivel instalar!");
					ex1.printStackTrace();
					closeLoader();
					abrirResiliente();
				}
			}

		} catch (MalformedURLException ex) {
			System.out.println("O caminho para a versão do sistema no servidor é invalido.");
			abrirResiliente();
			ex.printStackTrace();
		} catch (FileNotFoundException ex) {
			System.out.println("Não foi possivel localizar o servidor.");
			abrirResiliente();
			ex.printStackTrace();
		} catch (InterruptedException ex) {
			System.out.println("Houve um erro ao executar o sistema. " + ex.getMessage());
			abrirResiliente();
			ex.printStackTrace();
		} catch (JAXBException ex) {
			System.out.println("Não foi possivel converter o arquivo de versão.");
			abrirResiliente();
			ex.printStackTrace();
		} catch (IOException ex) {
			System.out.println("Erro ao ler arquivo versao.");
			abrirResiliente();
			ex.printStackTrace();
		}

	}

	/**
	 * Opens the loader before getJar so the progress thread can watch tmp.zip grow. Both records
	 * are saved before launch, so the next start finds a matching version. In iniciar an
	 * IOException from here leads to closeLoader and then abrirResiliente.
	 */
	private OBJVersao novosArquivos(OBJVersao obj) throws IOException, InterruptedException {
		openLoader();
		OBJData data = getJar(obj.getCaminho());
		salvarOBJVer(obj);
		salvarOBJData(data);
		closeLoader();
		executar(obj, data);

		System.out.println("Salvei novos arquivos!");
		return obj;
	}

	private void abrirResiliente() {
		try {
			OBJVersao OBJ = lerOBJVerSalvo();
			OBJData data = lerOBJDataSalvo();
			executar(OBJ, data);
		} catch (IOException | ClassNotFoundException | InterruptedException ex) {
			System.out.println("O sistema não conseguiu iniciar!");
			limpar();
			// The first failure clears local files, sets limpou and retries iniciar. A second
			// arrival here exits with status 1.
			if (limpou) {
				System.exit(1);
			}
			limpou = true;
			iniciar();
		}
	}

	/**
	 * The dialog is shown from its own thread while a second thread updates its progress.
	 */
	private void openLoader() {
		dialog = new Loading(new JFrame(), true);

		Thread th = new Thread(new OpenLoader(dialog), "Loader");
		th.start();

		Thread th1 = new Thread(new StatusDownload(dialog), "StatusDownLoad");
		th1.start();
	}

	private void closeLoader() {
		key = false;
		dialog.setVisible(false);
		dialog.dispose();
	}

	private class OpenLoader implements Runnable {

		Loading dialog;

		public OpenLoader(Loading dialog) {
			this.dialog = dialog;
		}

		@Override
		public void run() {
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					key = false;
					System.exit(0);
				}
			});
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		}
	}

	private class StatusDownload implements Runnable {

		Loading dialog;

		public StatusDownload(Loading dialog) {
			this.dialog = dialog;
		}

		public void run() {
			while (key) {
				try {
					// For example, 5 MB downloaded of 20 MB gives 25, shown as 25 on the bar and
					// "25%". FileUtils throws while tmpFile is still null or not yet created, and
					// the caught exceptions just skip that update.
					double x = (double) FileUtils.sizeOf(tmpFile) / extFileSize * 100;
					dialog.getProgressBar().setValue((int) x);
					dialog.getJL_Percentual().setText(String.valueOf((int) x) + "%");
				} catch (NullPointerException | IllegalArgumentException e) {
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					Logger.getLogger(Negocio.class.getName()).log(Level.SEVERE, null, ex);

				}
			}
		}
	}

	/**
	 * Runs dist<version>/<jar> under the working directory. For version 1.2 and app.jar that is
	 * dist1.2/app.jar. It then exits without waiting for the child process.
	 */
	public void executar(OBJVersao ver, OBJData data) throws IOException, InterruptedException {
		// Seta caminho do java
		File binDir = new File(new File(new File(System.getProperty("user.dir")), "jre"), "bin");
		File file = new File(new File(new File(System.getProperty("user.dir")), "dist" + ver.getVersao()), data.getCaminho());

		if (file.exists()) {

			// Runs through cmd.exe with jre/bin as working directory, so the bundled java.exe is
			// the one started.
			ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c", "java.exe -jar \"" + file.getPath() + "\"");

			builder.directory(binDir);
			builder.redirectErrorStream(false);
			builder.start();
			System.out.println("Exited!");
			System.exit(0);

		} else {
			// A missing jar clears the saved state and starts over, which leads to a fresh
			// download.
			limpar();
			iniciar();
		}
	}

	/**
	 * When connected, it downloads versao.xml, joins its lines without separators, unmarshals it
	 * with JAXB and deletes the file. Otherwise it waits 100 ms and calls itself again. Once
	 * esperas passes 100 (about ten seconds of waiting), it throws FileNotFoundException, which
	 * iniciar reports as server not found.
	 */
	public OBJVersao getVersao() throws MalformedURLException, FileNotFoundException, IOException, JAXBException {
		if (GlobalVars.getInstance().isConnected()) {
			File file = new File(new File(System.getProperty("user.dir")), "versao.xml");
			URL url = new URL(GlobalVars.getInstance().getHost()+"/versao.xml");

			FileUtils.copyURLToFile(url, file);
			Scanner myReader = new Scanner(file);
			OBJVersao obj;
			StringBuilder data = new StringBuilder();
			while (myReader.hasNextLine()) {
				data.append(myReader.nextLine());
			}
			myReader.close();
			obj = ParserJAXB.unmarshall(OBJVersao.class, data.toString());
			file.delete();
			return obj;
		}else {
			if (++esperas > 100) {
				throw new FileNotFoundException(GlobalVars.getInstance().getHost());
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			return getVersao();
		}
	}

	/**
	 * Sends a HEAD request so only the headers come back. getInputStream forces the request to be
	 * sent, and the result is -1 when there is no Content-Length.
	 */
	private static long getFileSize(URL url) throws IOException {
		URLConnection conn = null;
		try {
			conn = url.openConnection();
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).setRequestMethod("HEAD");
			}
			conn.getInputStream();
			return conn.getContentLengthLong();
		} finally {
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		}
	}

	public OBJData getJar(String url) throws MalformedURLException, IOException {
		if (GlobalVars.getInstance().isConnected()) {
			// The fixed prefix from the descriptor's path is dropped and replaced by the current
			// host, so the file comes from whichever host GlobalVars selected.
			url = url.replace("http://www.launcher.example", "");
			url = GlobalVars.getInstance().getHost()+url;
			URL fileUrl = new URL(url);
			OBJData OBJ = new OBJData();
			extFileSize = getFileSize(fileUrl);
			tmpFile = new File(new File(System.getProperty("user.dir")), "tmp.zip");

			FileUtils.copyURLToFile(fileUrl, tmpFile);

			List<File> files = GzipUtils.UnZipFiles(System.getProperty("user.dir"), tmpFile);

			// Each unpacked name containing .jar overwrites the previous one, so the last such
			// file in the list is recorded.
			files.stream().filter((f) -> (f.getName().contains(".jar"))).forEachOrdered((f) -> {
				OBJ.setCaminho(f.getName());
			});

			tmpFile.delete();
			return OBJ;

		}else {
			// Shares the esperas limit with getVersao; on exceeding it, iniciar reports the server
			// as not found.
			if (++esperas > 100) {
				throw new FileNotFoundException(url);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		return getJar(url);
	}

	public void salvarOBJData(OBJData OBJ) throws IOException {
		// Serialized version records go to data.sjm and dataVer.sjm in the working directory, and
		// the two lerOBJ methods read them back.
		GzipUtils.Byte_to_File(GzipUtils.ObjectToByte(OBJ), new File(System.getProperty("user.dir")), "data.sjm");
	}

	public OBJData lerOBJDataSalvo() throws IOException, ClassNotFoundException {
		File file = new File(new File(System.getProperty("user.dir")), "data.sjm");
		return (OBJData) GzipUtils.ByteToObject(GzipUtils.FileToByte(file));
	}

	public void salvarOBJVer(OBJVersao OBJ) throws IOException {
		GzipUtils.Byte_to_File(GzipUtils.ObjectToByte(OBJ), new File(System.getProperty("user.dir")), "dataVer.sjm");
	}

	public OBJVersao lerOBJVerSalvo() throws IOException, ClassNotFoundException {
		File file = new File(new File(System.getProperty("user.dir")), "dataVer.sjm");
		return (OBJVersao) GzipUtils.ByteToObject(GzipUtils.FileToByte(file));
	}

	/**
	 * Deletes the four state and temporary files; unpacked dist folders stay in place.
	 */
	public void limpar() {
		File file1 = new File(new File(System.getProperty("user.dir")), "versao.xml");
		if (file1.exists()) {
			file1.delete();
		}

		File file2 = new File(new File(System.getProperty("user.dir")), "tmp.zip");
		if (file2.exists()) {
			file2.delete();
		}

		File file3 = new File(new File(System.getProperty("user.dir")), "dataVer.sjm");
		if (file3.exists()) {
			file3.delete();
		}

		File file4 = new File(new File(System.getProperty("user.dir")), "data.sjm");
		if (file4.exists()) {
			file4.delete();
		}
	}

	public void update(Observable GlobalVarsInfSubject, Object m) {
		if (GlobalVarsInfSubject instanceof GlobalVars) {
			if (GlobalVars.getInstance().isConnected() == true) {

			}
		}
	}
}
