package de.fentelix.android.webdrive.root;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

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

	public Process execShell(String[] commands, boolean asRoot) {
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
		Process proc = execShell(commands, asRoot);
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
}
