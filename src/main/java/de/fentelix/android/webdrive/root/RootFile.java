/*
 * Wraps a path and performs file operations on it by running shell commands through ShellUtil, as
 * root while asRoot is true. Success checks run the command followed by "echo $?" and compare the
 * printed exit code with "0". Existence, directory status and the raw "stat -t" line are each
 * fetched once per object and cached. The setters do not reset these caches, so a fresh object is
 * needed to see changes. Streams come straight from a cat process, and transferTo and transferFrom
 * copy through them in 32 KB chunks bounded by a known length.
 */
package de.fentelix.android.webdrive.root;

import android.util.Log;

import de.fentelix.android.webdrive.util.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RootFile implements Comparable<RootFile> {

	/**
	 * Read on every shell call. Objects created by listFiles and getParentFile start with the
	 * default true.
	 */
	public boolean asRoot = true;

	/**
	 * Null means the shell has not been asked yet; listFiles fills it for the children it creates,
	 * so they need no shell call of their own.
	 */
	private Boolean isDirectory = null;
	
	private Boolean exists	= null;
	
	private File file;

	private ShellUtil shellUtil;

	/**
	 * One trimmed "stat -t" line shared by length, getModificationTime and getAccessTime;
	 * whichever runs first fills it.
	 */
	private String statOutput = null;
	
	final private String TOUCH_DATE_FORMAT = "yyyyMMddHHmm.ss";
	
	public RootFile(File file) {
		this.file = file;
		shellUtil = new ShellUtil();
	}

	public RootFile(String path) {
		this(new File(path));
	}

	public boolean exists() {
		if(exists==null) {
			try {
				String res = shellUtil
				.execShellToString(
								new String[] {
										"ls -ld " + shellQuote(getAbsolutePath()) + " 1>/dev/null",
										"echo $?" }, asRoot);
				// An ls exit code of 0 means the path exists; any exception also caches false.
				exists = res.trim().equals("0");
			} catch (Exception e) {
				e.printStackTrace();
				exists = false;
			}
		}
		return exists;
	}

	public RootFile getParentFile() throws IOException, InterruptedException {
		String res = shellUtil.execShellToString(
				new String[] { "dirname " + shellQuote(getAbsolutePath()) },
				asRoot);
		return new RootFile(res.trim());
	}

	public boolean isDirectory() throws IOException, InterruptedException {
		if (isDirectory == null) {
			String res = shellUtil
					.execShellToString(new String[] {
							"[ -d " +
									shellQuote(file.getAbsolutePath()) + 
									" ] && echo 1" },
							asRoot);

			// Only a directory prints "1". A missing path also yields false here, so isFile is
			// true for paths that do not exist.
			isDirectory = res.trim().equals("1");
		}
		return isDirectory;
	}

	public boolean isFile() throws IOException, InterruptedException {
		return !isDirectory();
	}

	// Size is read from the "stat -t" output, counted from the end of the name
	public long length() throws IOException, InterruptedException {
		if (statOutput == null) {
			statOutput = shellUtil.execShellToString(new String[] {
					"stat -t " +
							shellQuote(getAbsolutePath()) }, asRoot).trim();
		}
		String res[] = statFields();
		long size;
		try {
			// Fields are counted after the name, which stat prints as given and which may hold
			// spaces: size is the first, access time the 11th and modification time the 12th.
			// Toybox, busybox and GNU stat agree on these; only GNU adds the birth time after the
			// change time. Any parse failure yields 0.
			size = Long.parseLong(res[0]);
		} catch(Exception e) {
			Log.e(Constants.TAG, e.getMessage());
			size = 0; 
		}
		return size;
	}

	public String getName() {
		return file.getName();
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public RootFile[] listFiles() {
		List<RootFile> list = new ArrayList<RootFile>();
		try {
			if (isDirectory()) {
				// Each output line is prefixed with "D-" for directories and "F-" for files
				String res = shellUtil
						.execShellToString(
								new String[] {
										"IFS=$(echo -en \"\n\b\")",
										"cd " + shellQuote(file.getAbsolutePath()),
										"for i in `ls`; do [ -d " + shellQuote(file.getAbsolutePath()) + "/\"$i\" ] && echo -n D- || echo -n  F-; echo $i; done"},
								asRoot);
				// Output lines look like "D-music" or "F-a b.txt". The IFS set above to newline
				// and backspace keeps names with spaces whole in the for loop.
				for (String entry : res.trim().split("\n")) {
					// An empty directory prints nothing, which splits into one empty entry
					if (entry.length() == 0) continue;
					boolean isDir = entry.startsWith("D-");
					// Removes the two-character tag, leaving the bare name.
					entry = entry.replaceAll("^.-", "");
					String absPath = file.getAbsolutePath();
					if(!absPath.endsWith("/")) {
						absPath += "/";
					}
					RootFile rf = new RootFile(absPath + entry);
					rf.isDirectory = isDir;
					list.add(rf);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Callers get null, never an empty array, for an empty directory, a non-directory or a
		// failed listing.
		return list.size() > 0 ? list.toArray(new RootFile[list.size()]) : null;
	}

	public boolean delete() {
		try {
			String cmd;
			if (isDirectory()) {
				// rmdir removes only empty directories, so deleting a non-empty one returns false.
				cmd = "rmdir";
			} else {
				cmd = "rm";
			}

			String res = shellUtil
					.execShellToString(
							new String[] {
									cmd +" " +
											shellQuote(getAbsolutePath()), "echo $?" }, asRoot);

			return res.trim().equals("0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean renameTo(RootFile dest) {
		boolean success = false;

		try {
			String res = shellUtil.execShellToString(new String[] {
					"mv " + shellQuote(getAbsolutePath()) + " " +
					shellQuote(dest.getAbsolutePath()),
					"echo $?" }, asRoot);
			success = res.trim().equals("0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public boolean mkdir() {
		boolean success = false;

		try {
			String res = shellUtil.execShellToString(new String[] {
					"mkdir " + shellQuote(getAbsolutePath()), "echo $?" }, asRoot);
			success = res.trim().equals("0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public boolean mkdirs() {
		boolean success = false;
		
		try {
			String res = shellUtil.execShellToString(new String[] {
					"mkdir -p " + shellQuote(getAbsolutePath()), "echo $?" }, asRoot);
			success = res.trim().equals("0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public InputStream getInputStream() {
		Process proc = shellUtil.execShell(new String[] {
				"cat " + shellQuote(getAbsolutePath()) }, asRoot);
		// The caller owns this stream, which is the standard output of cat.
		return proc.getInputStream();
	}

	public OutputStream getOutputStream() {
		Process proc = shellUtil.execShell(new String[] {
				"cat > " + shellQuote(getAbsolutePath()) }, asRoot);
		// Writes go to cat's standard input; closing the stream ends that input.
		return proc.getOutputStream();
	}
	
	public void transferTo(OutputStream out) throws IOException, InterruptedException {		
		if(isFile()) {
		    ReadableByteChannel inChannel = Channels.newChannel(getInputStream());
		    WritableByteChannel outChannel = Channels.newChannel(out);
		    		    
		    long position = 0;
		    // The copy stops after length() bytes or at end of stream, whichever comes first. For
		    // a 40000-byte file whose first read returns 32768 bytes, the next read uses a
		    // 7233-byte buffer for the remaining 7232 bytes.
		    long rangeEnd = length();
		    int buffsize = 32768;

		    ByteBuffer buf = ByteBuffer.allocate(buffsize);
	        while (position < rangeEnd) {
	        	// Allow for one byte diff
	        	if(rangeEnd-position < buffsize) {
	        		buf = ByteBuffer.allocate((int)(rangeEnd-position+1));
	        	}
	        	int count = inChannel.read(buf);
	        	if(count==-1) {
	        		break;
	        	}
	            position += count;
       		    buf.flip();
       		    outChannel.write(buf);
       		    buf.clear();
	        }                    		    
		    // Only the input side is closed; out stays open for the caller.
		    inChannel.close();
		}
	}

	public void transferFrom(InputStream in, long length) throws IOException, InterruptedException {		
		// Because isFile is true for a missing path, this also creates new files.
		if(isFile()) {
		    ReadableByteChannel inChannel = Channels.newChannel(in);
		    WritableByteChannel outChannel = Channels.newChannel(getOutputStream());
		    		    
		    long position = 0;
		    long rangeEnd = length;
		    int buffsize = 32768;

		    ByteBuffer buf = ByteBuffer.allocate(buffsize);
	        while (position < rangeEnd) {
	        	// Allow for one byte diff
	        	if(rangeEnd-position < buffsize) {
	        		buf = ByteBuffer.allocate((int)(rangeEnd-position+1));
	        	}
	        	int count = inChannel.read(buf);
	        	if(count==-1) {
	        		break;
	        	}
	            position += count;
       		    buf.flip();
       		    outChannel.write(buf);
       		    buf.clear();
	        }                    		    
		    // Closing the output ends cat's input; the caller's stream stays open.
		    outChannel.close();
		}
	}

	public Date getModificationTime() throws IOException, InterruptedException {
		if (statOutput == null) {
			statOutput = shellUtil.execShellToString(new String[] {
					"stat -t " +
							shellQuote(getAbsolutePath()) }, asRoot).trim();
		}
		String res[] = statFields();
		Date mod;
		try {
			// The field holds seconds since the epoch and is scaled to milliseconds for Date; any
			// failure returns Date(0).
			mod = new Date(Long.parseLong(res[11]) * 1000);
		} catch(Exception e) {
			Log.e(Constants.TAG, e.getMessage());
			mod = new Date(0); 
		}
		return mod;
	}

	public Date getAccessTime() throws IOException, InterruptedException {
		if (statOutput == null) {
			statOutput = shellUtil.execShellToString(new String[] {
					"stat -t " +
							shellQuote(getAbsolutePath()) }, asRoot).trim();
		}
		String res[] = statFields();
		Date mod;
		try {
			mod = new Date(Long.parseLong(res[10]) * 1000);
		} catch(Exception e) {
			Log.e(Constants.TAG, e.getMessage());
			mod = new Date(0); 
		}
		return mod;
	}

	public boolean setModificationTime(Date date) {
		boolean success = false;
		
		// touch -t takes a stamp in the shape yyyyMMddHHmm.ss, formatted here in the default time
		// zone.
		SimpleDateFormat df = new SimpleDateFormat(TOUCH_DATE_FORMAT);

		try {
			String res = shellUtil.execShellToString(new String[] {
					"touch -m -t " + df.format(date) +" " + 
							shellQuote(getAbsolutePath()), "echo $?" }, asRoot);
			success = res.trim().equals("0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public boolean setAccessTime(Date date) {
		boolean success = false;
		
		SimpleDateFormat df = new SimpleDateFormat(TOUCH_DATE_FORMAT);

		try {
			String res = shellUtil.execShellToString(new String[] {
					"touch -a -t " + df.format(date) +" " + 
							shellQuote(getAbsolutePath()), "echo $?" }, asRoot);
			success = res.trim().equals("0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	// The fields of the stat output that follow the name
	private String[] statFields() {
		// The name comes first and may contain spaces, so the fields start after as many
		// characters as the absolute path has. Math.min keeps substring in range when the output
		// is shorter than the path, as with an empty result. For example, "/data/a b 1234 8 ..."
		// becomes "1234", "8" and so on.
		return statOutput.substring(Math.min(getAbsolutePath().length(), statOutput.length())).trim().split("\\s");
	}

	// Wraps a path in single quotes so the shell takes it literally
	private static String shellQuote(String path) {
		// Each embedded single quote becomes '\'' (close the quote, add an escaped quote, reopen),
		// so it's becomes 'it'\''s'.
		return "'" + path.replace("'", "'\\''") + "'";
	}
	
	
	@Override
	public int compareTo(RootFile another) {

		// Orders by name alone, so same-named files in different directories compare equal.
		return this.getName().compareTo(another.getName());
	}

}
