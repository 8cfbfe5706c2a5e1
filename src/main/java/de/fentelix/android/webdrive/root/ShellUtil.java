package de.fentelix.android.webdrive.root;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs shell commands, as root through su when asked. The commands are handed to the shell as
 * one script, while the process's stdin and stdout stay free for the caller (cat reads and writes
 * file contents through them).
 */
public class ShellUtil {
	public static final String SU_BIN = "su";

	/**
	 * True when an executable of that name lies in a folder of the PATH.
	 */
	public boolean isCommandAvailable(String name) {
		String path = System.getenv("PATH");
		if (path == null) {
			return false;
		}
		for (String dir : path.split(File.pathSeparator)) {
			File file = new File(dir, name);
			if (file.isFile() && file.canExecute()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Closing the returned process's stdin waits for the commands to end, so a file written
	 * through "cat >" is complete once its stream is closed.
	 */
	public Process execShell(String[] commands, boolean asRoot) {
		return new ShellProcess(start(commands, asRoot));
	}

	private Process start(String[] commands, boolean asRoot) {
		StringBuilder script = new StringBuilder();
		for (String command : commands) {
			script.append(command).append('\n');
		}
		ProcessBuilder pb = new ProcessBuilder(asRoot ? SU_BIN : "sh", "-c", script.toString());
		pb.redirectError(ProcessBuilder.Redirect.to(new File("/dev/null")));
		try {
			return pb.start();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to run shell", e);
		}
	}

	/**
	 * Runs the commands with no input and returns what they print.
	 */
	public String execShellToString(String[] commands, boolean asRoot) throws IOException, InterruptedException {
		Process proc = start(commands, asRoot);
		proc.getOutputStream().close();
		InputStream in = proc.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int read;
		while ((read = in.read(buf)) != -1) {
			out.write(buf, 0, read);
		}
		in.close();
		proc.waitFor();
		return out.toString("UTF-8");
	}

	private static class ShellProcess extends Process {
		private final Process proc;
		private final OutputStream stdin;

		ShellProcess(final Process proc) {
			this.proc = proc;
			stdin = new FilterOutputStream(proc.getOutputStream()) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					super.close();
					try {
						proc.waitFor();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			};
		}

		@Override
		public OutputStream getOutputStream() {
			return stdin;
		}

		@Override
		public InputStream getInputStream() {
			return proc.getInputStream();
		}

		@Override
		public InputStream getErrorStream() {
			return proc.getErrorStream();
		}

		@Override
		public int waitFor() throws InterruptedException {
			return proc.waitFor();
		}

		@Override
		public int exitValue() {
			return proc.exitValue();
		}

		@Override
		public void destroy() {
			proc.destroy();
		}
	}
}
