/*
 * End-to-end launcher tests: a Python server serves a folder shared by all tests, release
 * publishes versions into it, and iniciar reports which installed jar the app ran from. Tests
 * change the server contents between starts to check that the launcher installs, keeps, repairs or
 * fails as expected.
 */
package com.beldavel.laucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each start runs NewMain in a child JVM against stubs/release.sh served on 127.0.0.1:80. */
class NegocioTest {
	static final Path STUBS = Path.of("stubs").toAbsolutePath();

	/**
	 * Static, so it is shared across the class, and releases from one test stay served in later
	 * ones.
	 */
	@TempDir
	static Path servidor;
	static Process http;

	/**
	 * New for each test, so each test starts from an empty folder.
	 */
	@TempDir
	Path pasta;

	@BeforeAll
	static void iniciarServidor() throws Exception {
		http = new ProcessBuilder("python3", "-m", "http.server", "80", "--bind", "127.0.0.1", "--directory", servidor.toString())
				.redirectErrorStream(true).redirectOutput(servidor.resolve("http.log").toFile()).start();
		// Tries 101 times, 100 ms apart, about ten seconds, and then rethrows the last connection
		// error.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", 80)) {
				return;
			} catch (IOException ex) {
				if (i == 100) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void pararServidor() {
		http.destroy();
	}

	static void release(String versao) throws Exception {
		Process p = new ProcessBuilder(STUBS.resolve("release.sh").toString(), servidor.toString(), versao).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/**
	 * Starts the launcher in pasta with the given hosts, 127.0.0.1 for the rest, and returns the jar that the
	 * application ran from, relative to pasta, or null if the launcher ended in failure.
	 */
	String iniciar(String... hosts) throws Exception {
		StringBuilder propriedades = new StringBuilder();
		// Always writes host0 to host3, so iniciar("x") gives x and then three local hosts.
		for (int i = 0; i < 4; i++) {
			propriedades.append("host" + i + "=" + (i < hosts.length ? hosts[i] : "127.0.0.1") + "\n");
		}
		Files.writeString(pasta.resolve("launcher.properties"), propriedades);
		Files.createDirectories(pasta.resolve("jre/bin"));
		// COPY_ATTRIBUTES keeps the execute permission of the copied java.exe.
		Files.copy(STUBS.resolve("jre/bin/java.exe"), pasta.resolve("jre/bin/java.exe"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		Path registro = pasta.resolve("jre/bin/app.txt");
		// Removes app.txt from an earlier start so it cannot pass as this start's result.
		Files.deleteIfExists(registro);
		ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), NewMain.class.getName())
				.directory(pasta.toFile()).redirectErrorStream(true).redirectOutput(pasta.resolve("launcher.log").toFile());
		builder.environment().put("PATH", STUBS + ":" + System.getenv("PATH"));
		Process launcher = builder.start();
		try {
			// A launcher still running after 20 seconds fails the test; the finally always kills
			// it.
			assertTrue(launcher.waitFor(20, TimeUnit.SECONDS), "o launcher não terminou");
			if (launcher.exitValue() != 0) {
				return null;
			}
		} finally {
			launcher.destroyForcibly();
		}
		// app.txt may appear after the launcher exits, so this waits up to ten seconds; if the
		// file is still missing, readString throws.
		for (int i = 0; i < 100 && !(Files.exists(registro) && Files.size(registro) > 0); i++) {
			Thread.sleep(100);
		}
		return pasta.toRealPath().relativize(Path.of(Files.readString(registro))).toString();
	}

	@Test
	void primeiraInstalacao() throws Exception {
		release("1.0");
		assertEquals("dist1.0/App.jar", iniciar("127.0.0.1"));
		// After a first install, both data files remain, and the zip and XML have been removed.
		assertTrue(Files.exists(pasta.resolve("dataVer.sjm")));
		assertTrue(Files.exists(pasta.resolve("data.sjm")));
		assertFalse(Files.exists(pasta.resolve("tmp.zip")));
		assertFalse(Files.exists(pasta.resolve("versao.xml")));
	}

	@Test
	void versaoIgualNaoBaixa() throws Exception {
		release("1.0");
		iniciar("127.0.0.1");
		// With the archive gone, the second start can succeed only without downloading.
		Files.delete(servidor.resolve("launcher/app1.0.zip"));
		assertEquals("dist1.0/App.jar", iniciar("127.0.0.1"));
	}

	@Test
	void atualizacao() throws Exception {
		release("1.0");
		iniciar("127.0.0.1");
		release("2.0");
		Path zip = servidor.resolve("launcher/app2.0.zip"), fora = servidor.resolve("app2.0.zip");
		// With the 2.0 archive hidden, the launcher must keep running 1.0, and then install 2.0
		// once the archive is back.
		Files.move(zip, fora);
		assertEquals("dist1.0/App.jar", iniciar("127.0.0.1"));
		Files.move(fora, zip);
		assertEquals("dist2.0/App.jar", iniciar("127.0.0.1"));
	}

	@Test
	void reparaJarApagado() throws Exception {
		release("1.0");
		iniciar("127.0.0.1");
		Files.delete(pasta.resolve("dist1.0/App.jar"));
		assertEquals("dist1.0/App.jar", iniciar("127.0.0.1"));
	}

	@Test
	void semVersaoUtilizavelAbreASalva() throws Exception {
		Files.createDirectories(servidor.resolve("launcher"));
		// A malformed versao.xml with nothing installed leaves nothing to run, so the launcher
		// exits nonzero.
		Files.writeString(servidor.resolve("launcher/versao.xml"), "<versao>");
		assertNull(iniciar("127.0.0.1"));
		release("1.0");
		iniciar("127.0.0.1");
		// Once 1.0 is installed, a missing or malformed versao.xml must fall back to it.
		Files.delete(servidor.resolve("launcher/versao.xml"));
		assertEquals("dist1.0/App.jar", iniciar("127.0.0.1"));
		Files.writeString(servidor.resolve("launcher/versao.xml"), "<versao><versao>2.0");
		assertEquals("dist1.0/App.jar", iniciar("127.0.0.1"));
	}

	@Test
	void failoverParaOutroHost() throws Exception {
		release("1.0");
		assertEquals("dist1.0/App.jar", iniciar("nohost.invalid"));
		// With no host reachable, the launcher runs the version installed by the previous start.
		assertEquals("dist1.0/App.jar", iniciar("nohost.invalid", "nohost.invalid", "nohost.invalid", "nohost.invalid"));
	}
}
