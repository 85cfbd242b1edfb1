/*
 * Starts the converter as a child process for each test and drives its window and file dialog with
 * xdotool. It writes MS932 input files in the shape the program reads and checks what appears
 * beside them. Setup launches the program and blocks until its window exists, and teardown kills
 * it. The tests cover the window title, two conversions in a row, cancel, a failed write and
 * quitting.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the program as its own process on the display in DISPLAY and drives its window and the GTK
 * file dialog with xdotool.
 */
public class File24_ConversionTest {

	private static final Charset MS932 = Charset.forName("MS932");
	private Path dir;
	private File console;
	private Process app;

	@Before
	public void start() throws Exception {
		dir = Files.createTempDirectory("d24");
		console = dir.resolve("console.txt").toFile();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "File24_Conversion");
		// Fixes the child's locale so its console text should come out as UTF-8, which
		// Files.readString decodes by default.
		pb.environment().put("LC_ALL", "C.UTF-8");
		app = pb.redirectOutput(console).redirectError(dir.resolve("err.txt").toFile()).start();
		// The --sync flag blocks until a window titled file24 exists, so no test clicks before the
		// window is up.
		xdotool("search", "--sync", "--name", "file24");
	}

	@After
	public void stop() throws Exception {
		// Waiting for the process to end keeps the next test's window search from finding this
		// window.
		app.destroyForcibly().waitFor();
	}

	private static void xdotool(String... args) throws Exception {
		String[] command = Stream.concat(Stream.of("xdotool"), Stream.of(args)).toArray(String[]::new);
		// Waits at most 30 seconds and ignores the exit status, so a failed xdotool call only
		// shows up in later assertions.
		new ProcessBuilder(command).inheritIO().start().waitFor(30, TimeUnit.SECONDS);
	}

	private static boolean waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 200 ms for up to 15 seconds and returns false on timeout, so the caller's
		// assertTrue fails.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** Clicks #24の選択 and waits for the file dialog. */
	private void openDialog() throws Exception {
		xdotool("mousemove", "55", "37", "click", "1");
		Thread.sleep(2000);
		xdotool("mousemove", "400", "400");
	}

	private void choose(Path file) throws Exception {
		openDialog();
		// Ctrl+L opens the dialog's location field so the full path can be typed, and the sleeps
		// give the dialog time to react.
		xdotool("key", "ctrl+l");
		Thread.sleep(700);
		xdotool("type", "--delay", "30", file.toString());
		Thread.sleep(700);
		xdotool("key", "Return");
	}

	private Path input(String folder, String... numbers) throws Exception {
		Path file = Files.createDirectory(dir.resolve(folder)).resolve("test.24");
		StringBuilder data = new StringBuilder("    2.0 加速度\r\nsecond line\r\n");
		// Numbers are taken in pairs, one pair per CRLF line, each right-aligned in 15 columns, so
		// an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < numbers.length; i += 2) {
			data.append(String.format("%15s%15s\r\n", numbers[i], numbers[i + 1]));
		}
		Files.write(file, data.toString().getBytes(MS932));
		return file;
	}

	@Test
	public void startOpensTheWindow() throws Exception {
		assertTrue(app.isAlive());
		Process name = new ProcessBuilder("xdotool", "search", "--name", "file24", "getwindowname").start();
		assertEquals("file24をVer.730未満に変換", new String(name.getInputStream().readAllBytes(), "UTF-8").trim());
	}

	@Test
	public void convertsEachChosenFileBesideIt() throws Exception {
		// Separate folders give each input its own ff24.acc next to it.
		Path[] outputs = { input("a", "1.5", "-2.0", "123.456", "0.00125").resolveSibling("ff24.acc"),
				input("b", "1e3", "-7.5", "0", "9.87654E-5").resolveSibling("ff24.acc") };
		for (Path output : outputs) {
			choose(output.resolveSibling("test.24"));
			// Waits for this output before choosing the next file.
			assertTrue(waitFor(() -> output.toFile().length() > 0));
		}
		// Expected values are four-decimal E notation, for example 123.456 becomes 1.2346E+02 and
		// 0.00125 becomes 1.2500E-03.
		assertEquals(List.of("    2.0 加速度", "second line", "  1.5000E+00 -2.0000E+00", "  1.2346E+02  1.2500E-03"),
				Files.readAllLines(outputs[0], MS932));
		assertEquals(List.of("    2.0 加速度", "second line", "  1.0000E+03 -7.5000E+00", "  0.0000E+00  9.8765E-05"),
				Files.readAllLines(outputs[1], MS932));
	}

	@Test
	public void cancelDoesNothing() throws Exception {
		openDialog();
		xdotool("key", "Escape");
		Thread.sleep(2000);
		assertTrue(app.isAlive());
		assertFalse(Files.exists(dir.resolve("ff24.acc")));
	}

	@Test
	public void unwritableOutputIsReportedAndTheProgramGoesOn() throws Exception {
		Path file = input("c", "1", "2", "3", "4");
		// A directory in place of ff24.acc makes the output file impossible to write.
		Files.createDirectory(file.resolveSibling("ff24.acc"));
		choose(file);
		assertTrue(waitFor(() -> console.length() > 0));
		assertEquals("ファイルがありません", Files.readString(console.toPath()).trim());
		Process fds = new ProcessBuilder("ls", "-l", "/proc/" + app.pid() + "/fd").start();
		// The input path must not appear among the process's open file descriptors after the
		// failure.
		assertFalse(new String(fds.getInputStream().readAllBytes()).contains(file.toString()));
		assertTrue(app.isAlive());
	}

	@Test
	public void quitEndsWithStatusZero() throws Exception {
		xdotool("mousemove", "315", "140", "click", "1");
		assertTrue(app.waitFor(15, TimeUnit.SECONDS));
		assertEquals(0, app.exitValue());
	}
}
