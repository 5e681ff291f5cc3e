/*
 * Represents one file or directory seen through a shell, filling its name, type, permission bits,
 * size, date and link target lazily by running "ls -l -a" and parsing the output. Each getter that
 * needs metadata calls init() once: init() lists the parent directory and copies fields from the
 * line whose name matches, using the static init() parser for each line. listFiles() uses the same
 * parser on the directory's own listing to build child wrappers. File operations try java.io.File
 * first and fall back to a shell command on getShellPath(). Static state is shared by all
 * instances: a wrapper for the external storage directory, used to map paths onto its real shell
 * location, and a date cached once and used to infer missing years.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.draravel.fm.core.ShellHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShellWrapper extends BaseFileWrapper {

    /**
     * The path as given by the caller; instances built by the static parser get parent + "/" +
     * name instead.
     */
    private String path;

    /**
     * Parent wrapper, built and cached by getParentFile() from path.
     */
    private IFileWrapper parent;
    /**
     * Starts as new File(path); init() may replace it with the File of the matching listing entry.
     */
    private File file;

    /**
     * Set only by listFiles() and read by checkExist(); null until the first listing.
     */
    private List<IFileWrapper> children;

    /**
     * Defaults to true, so a wrapper whose listing fails or has no matching entry still reports a
     * directory.
     */
    private boolean isDirectory = true;
    private String name;
    private long length;

    private String permission;
    /**
     * Stays -1 until a listing line with a parseable date is matched.
     */
    private long lastModified = -1;

    /**
     * Real location used for shell commands when set; filled by parsePossibleLink(),
     * parseNestedLink(), listFiles() or setLink(), and returned by getShellPath() in place of
     * path.
     */
    private String link;

    /**
     * null means not computed yet; -1 means the directory was not readable or File.list() returned
     * null.
     */
    private Integer childrenSize = null;

    /**
     * Created on first use and shared by all instances.
     */
    private static ShellWrapper externalStorage = null;
    /**
     * Fixed at the first call to getCurrentDate(), so year inference keeps using that moment for
     * the life of the process.
     */
    private static Date currentDate = null;

    /**
     * Used for entries parsed from ls output; the static init() sets path and file.
     */
    private ShellWrapper() {

    }

    public ShellWrapper(String path) {
        super();
        this.path = path;
        file = new File(path);
    }

    /**
     * Set by either init(); each lazy getter checks it so the shell listing runs only once per
     * instance.
     */
    private boolean initialized = false;

    // Quotes a value as a single double-quoted shell argument
    private static String quote(String value) {
        // Inside double quotes the shell still treats backslash, quote, dollar and backtick
        // specially, so each is escaped; a"b becomes "a\"b". A null value becomes the text null.
        String s = String.valueOf(value);
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`") + "\"";
    }

    /**
     * Fills this instance's metadata from the parent's listing rather than from ls on the path
     * itself, because ls on a directory prints its contents instead of its own line.
     */
    private void init() {

        // The root has no parent to list, so it is marked a directory without running ls.
        if ("/".equals(path)) {
            isDirectory = true;
            name = "/";
        } else {

            // A link set earlier (by setLink or listFiles) is kept; otherwise the path may be
            // mapped onto the external storage's real location.
            if (link == null)
                link = parsePossibleLink(path);

            String subject;
            if (link == null)
                subject = path;
            else
                subject = link;

            // For "/sdcard/a.txt" the name is "a.txt" and the parent "/sdcard"; for "/a" the
            // parent is empty and becomes "/".
            int index = subject.lastIndexOf("/");
            name = subject.substring(index + 1);

            String parent = subject.substring(0, index);
            if (parent.length() == 0) {
                parent = "/";
            }

            ShellHelper.CommandResult result = ShellHelper.INSTANCE.runWaitForWithResult("ls -l -a " + quote(parent));
            if (result.success() && result.stdout != null) {
                String[] descs = result.stdout.split("\n");

                try {
                    for (int i = 0; i < descs.length; i++) {
                        String desc = descs[i];

                        // Blank lines and a leading "total N" header carry no entry.
                        if (desc == null || desc.trim().length() == 0)
                            continue;

                        if (i == 0 && desc.startsWith("total"))
                            continue;

                        ShellWrapper wrapper = new ShellWrapper();

                        // deal with broken line.
                        if (i < descs.length - 1) {
                            String tryDesc = descs[i + 1];
                            try {
                                ShellWrapper.init(parent, tryDesc, new ShellWrapper());
                            } catch (IllegalArgumentException e) {
                                desc += tryDesc;
                                i++;
                            }
                        }

                        // Parse failures here are not skipped as in listFiles(); they reach the
                        // catch below and become IllegalStateException.
                        ShellWrapper.init(parent, desc, wrapper);

                        // Match by name, or by the target of a link
                        if (name.equals(wrapper.name) ||
                                (wrapper.link != null && wrapper.link.endsWith(name))) {
                            this.permission = wrapper.permission;
                            this.isDirectory = wrapper.isDirectory;
                            this.lastModified = wrapper.lastModified;
                            this.length = wrapper.length;
                            if (wrapper.link != null) {
                                this.link = wrapper.link;
                            }
                            this.file = wrapper.file;
                            break;
                        }
                    }
                } catch (Throwable e) {// Prevent from anything wrong to parsing result
                    throw new IllegalStateException("Error when parse shell output: \n" + result.stdout, e);
                }
            }
        }

        // Guarantees a File for the java.io paths of the other methods.
        if (file == null)
            file = new File(path);

        // Marked initialized even when ls failed or no line matched, so the defaults stay and the
        // listing is not retried.
        initialized = true;
    }

    /**
     * Parses one "ls -l" line into the given wrapper; throws IllegalArgumentException when the
     * line does not have the expected shape, which callers use to detect broken lines.
     */
    private static void init(String parent, String desc, ShellWrapper wrapper)
            throws IllegalArgumentException {

        // Dropping a trailing slash keeps parent + "/" + name from producing a double slash.
        if (parent.endsWith("/")) {
            parent = parent.substring(0, parent.length() - 1);
        }

        // The first token is the permission string, such as "drwxr-xr-x".
        int index = desc.indexOf(' ');

        if (index == -1)
            throw new IllegalArgumentException("Unsupported permission format in desc: " + desc);
        wrapper.permission = desc.substring(0, index);

        char type = wrapper.permission.charAt(0);

        // Only a leading 'd' yields a directory; every other type letter, links included, starts
        // as not a directory.
        switch (type) {
            case 'd':
                wrapper.isDirectory = true;
                break;
            case 'b':
                wrapper.isDirectory = false;
                break;
            case 's':
                wrapper.isDirectory = false;
                break;
            case '-':
                wrapper.isDirectory = false;
                break;
            default:
                wrapper.isDirectory = false;
        }

        String subDesc = desc.substring(index + 1);
        // Gives the name (text after the date), the offset of the date within subDesc and the
        // parsed time.
        DateTimeDesc dateTimeDesc = parseDateTimeDesc(subDesc);
        String dateTime = dateTimeDesc.dateTimeDesc;
        wrapper.lastModified = dateTimeDesc.lastModified;
        String name = dateTimeDesc.name;
        index = dateTimeDesc.index;

        String symbolicLink = null;

        // A link line reads "name -> target"; a relative target is resolved against the parent,
        // then followed through further links by parseNestedLink().
        if (name.contains("->")) {
            String names[] = name.split("->");
            wrapper.name = names[0].trim();
            symbolicLink = names[1].trim();

            if (!symbolicLink.startsWith("/")) {
                symbolicLink = parent + "/" + symbolicLink;
            }

            wrapper.link = parseNestedLink(symbolicLink);
        } else {
            wrapper.name = name;
        }

        wrapper.path = parent + "/" + wrapper.name;
        wrapper.file = new File(wrapper.path);

        // A link's type comes from java.io.File when the path is visible to it; when it is not,
        // the link is assumed to be a directory.
        if (symbolicLink != null) {
            if (wrapper.file.exists()) {
                wrapper.isDirectory = wrapper.file.isDirectory();
            } else {
                wrapper.isDirectory = true;
            }
        }

        if (!wrapper.isDirectory) {
            // Size is read only for regular entries: links and sockets ('s') keep length 0.
            if (symbolicLink == null && type != 's') {

                try {
                    // Size is the last token before the date. For "root root 1024 2020-01-02 03:04
                    // a.txt", index points at "2020", beforeDate is "root root 1024" and size is "1024".
                    // If beforeDate has no space, substring(-1) throws, and this is reported as
                    // IllegalArgumentException.
                    String beforeDate = subDesc.substring(0, index).trim();
                    String size = beforeDate.substring(beforeDate.lastIndexOf(" ")).trim();
                    try {
                        wrapper.length = Long.parseLong(size);
                    } catch (NumberFormatException e) {
                        Log.e("com.draravel.fm", "Error when parsing file description: [" + desc + "] under folder [" + parent + "]");
                        wrapper.length = 0;
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("Error when parsing size, index:" + index
                            + " date: " + dateTime + " desc: " + desc);

                }

            }
        }

        wrapper.initialized = true;
    }

    /**
     * Maps a path under the external storage directory onto that directory's shell path when the
     * two differ, so "X/Music" becomes "Y/Music" when the storage directory X resolves to Y;
     * returns null otherwise.
     */
    private static String parsePossibleLink(String path) {
        String externalPath = Environment.getExternalStorageDirectory()
                .getPath();

        String resultPath = null;
        // Skipping the storage path itself stops recursion, since getShellPath() on the shared
        // wrapper runs its init(), which calls back here with exactly that path.
        if (path != null && !path.equals(externalPath)) {
            if (externalStorage == null) {
                externalStorage = new ShellWrapper(externalPath);
            }
            if (externalStorage != null
                    && !externalStorage.getPath().equals(
                    externalStorage.getShellPath())) {
                if (path.startsWith(externalStorage.getPath())) {
                    resultPath = path.replaceFirst(externalStorage.getPath(),
                            externalStorage.getShellPath());
                }
            }
        }
        return resultPath;
    }

    /**
     * Follows a chain of links: ls on a link prints a single "l... name -> target" line, so while
     * that holds and the left side ends with the link's name, it recurses on the target. The last
     * path that does not list as such a line is returned; errors are logged and the path reached
     * so far is returned.
     */
    private static String parseNestedLink(String orignLink) {
        String symbolicLink = orignLink;
        ShellHelper.CommandResult result = ShellHelper.INSTANCE
                .runWaitForWithResult("ls -l -a " + quote(symbolicLink));
        if (result.success() && result.stdout != null) {
            try {
                String[] descs = result.stdout.split("\n");
                // A directory target lists its contents, giving many lines, which stops the chase.
                if (descs.length == 1) {
                    String desc = descs[0];
                    if (desc.startsWith("l") && desc.contains("->")) {
                        int index = symbolicLink.lastIndexOf("/");
                        String name = symbolicLink.substring(index + 1);
                        String links[] = desc.split("->");
                        if (links[0].trim().endsWith(name)) {
                            symbolicLink = ShellWrapper.parseNestedLink(links[1].trim());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("com.draravel.fm", "Error when parse nested shell link: ", e);
            }
        }
        return symbolicLink;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Created on first call and reused afterwards.
     */
    public static Date getCurrentDate() {
        if (currentDate == null)
            currentDate = new Date();
        return currentDate;
    }

    /**
     * Result of parseDateTimeDesc(): time in milliseconds, the text after the date, the date's
     * offset in the input and the matched date text.
     */
    private static class DateTimeDesc {
        long lastModified;
        String name;
        int index;
        String dateTimeDesc;
    }

    /**
     * Parses the date part of an "ls -l" line. Supported formats:
     * "yyyy-MM-dd HH:mm", "MMM dd HH:mm" (no year) and "MMM dd yyyy".
     */
    private static DateTimeDesc parseDateTimeDesc(String desc)
            throws IllegalArgumentException {
        DateTimeDesc result = new DateTimeDesc();

        // For "root root 1024 2020-01-02 03:04 a.txt" the match is "2020-01-02 03:04", index is 15
        // and name is "a.txt".
        Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}");
        Matcher matcher = pattern.matcher(desc);
        if (matcher.find()) {
            String dateTime = matcher.group(0);

            result.dateTimeDesc = dateTime;
            int index = desc.indexOf(dateTime);
            desc = desc.substring(index + dateTime.length()).trim();

            result.name = desc;
            result.index = index;

            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

            try {
                result.lastModified = dateParser.parse(dateTime).getTime();
            } catch (ParseException e) {
                throw new IllegalArgumentException(
                        "Unsupported time format: " + dateTime);
            }

        } else {
            // Fallback for the month-name forms; the first abbreviation found marks the date
            // start.
            pattern = Pattern
                    .compile("Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec");
            matcher = pattern.matcher(desc);
            if (!matcher.find()) {
                throw new IllegalArgumentException(
                        "No matched date descrition found in desc: " + desc);
            }

            boolean hasTime = false;

            try {
                String month = matcher.group(0);
                int index = desc.indexOf(month);
                result.index = index;
                String subString = desc.substring(index + month.length()).trim();

                // After the month come two tokens: day, then time or year; for "Jan 5 10:30 notes"
                // they are "5" and "10:30" and the name is "notes". Too few tokens make indexOf
                // return -1 and substring throw, reported as IllegalArgumentException.
                index = subString.indexOf(' ');
                String date = subString.substring(0, index);
                subString = subString.substring(index).trim();

                index = subString.indexOf(' ');
                String time = subString.substring(0, index);
                subString = subString.substring(index).trim();

                result.name = subString;

                String dateTime = month + " " + date + " " + time;
                result.dateTimeDesc = dateTime;

                // A colon means a time of day with no year; "Mar 3 2019 x" has none and is parsed
                // as a year instead.
                hasTime = time.contains(":");
            } catch (Exception e) {
                throw new IllegalArgumentException(
                        "Error when iterate time format: " + desc, e);
            }

            SimpleDateFormat dateParser;

            if (hasTime) {
				/*
				 * No year given: take last year if the month is after the
				 * current month, otherwise this year.
				 */
                dateParser = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
                try {
                    // Parsing without a year yields 1970, so the year is replaced. With the
                    // current month March (2) and a December (11) entry, 11 > 2 picks last year;
                    // setYear and getYear both count years from 1900.
                    Date date = dateParser.parse(result.dateTimeDesc);
                    int month = date.getMonth();
                    int year = getCurrentDate().getYear();

                    if (month > getCurrentDate().getMonth())
                        year--;
                    date.setYear(year);

                    result.lastModified = date.getTime();
                } catch (ParseException e) {
                    throw new IllegalArgumentException(
                            "Unsupported time format: " + result.dateTimeDesc);
                }

            } else {
				/*
				 * Date with year and without time.
				 */
                dateParser = new SimpleDateFormat("MMM dd yyyy", Locale.US);

                try {
                    result.lastModified = dateParser.parse(result.dateTimeDesc)
                            .getTime();
                } catch (ParseException e) {
                    throw new IllegalArgumentException(
                            "Unsupported time format: " + result.dateTimeDesc);
                }
            }
        }

        return result;
    }

    @Override
    public boolean canRead() {
        // Always reports readable and writable without checking; actual failures surface from the
        // operations.
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean createNewFile() {
        // java.io is tried first; an IOException falls through to the shell.
        try {
            if (file != null && file.createNewFile())
                return true;
        } catch (IOException e) {
            // ignore
        }

        // echo "" writes a newline, so the file made this way holds one byte instead of being
        // empty.
        return ShellHelper.INSTANCE.runWaitFor("echo \"\" > " + quote(getShellPath()));
    }

    @Override
    public boolean delete() {
        // The shell fallback chooses rmdir or rm by the parsed type; rmdir only removes empty
        // directories.
        if (file != null && file.delete())
            return true;

        if (isDirectory) {
            return ShellHelper.INSTANCE.runWaitFor("rmdir " + quote(getShellPath()));
        } else {
            return ShellHelper.INSTANCE.runWaitFor("rm " + quote(getShellPath()));
        }
    }

    @Override
    public boolean exists() {
        if (file != null && file.exists())
            return true;

        // Falls back to ls's exit status on the shell path.
        return ShellHelper.INSTANCE.runWaitFor("ls " + quote(getShellPath()));
    }

    @Override
    public Object getContent() {
        // renameTo() uses this to decide whether a direct java.io rename is possible.
        return file;
    }

    @Override
    public String getName() {
        if (!initialized)
            init();

        return name;
    }

    @Override
    public IFileWrapper getParentFile() {

        // Returns null for the root; otherwise builds the parent from path (not the link) once and
        // caches it, e.g. "/a" gives "/".
        IFileWrapper parent = null;

        if (hasParent()) {
            if (this.parent == null) {
                int index = path.lastIndexOf("/");
                String parentPath = path.substring(0, index);
                if (parentPath.length() == 0)
                    parentPath = "/";
                this.parent = new ShellWrapper(parentPath);
            }
            parent = this.parent;
        }

        return parent;
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * The path shell commands should use: the resolved link when one is known, else the plain
     * path.
     */
    public String getShellPath() {
        if (!initialized)
            init();
        return this.link == null ? getPath() : this.link;
    }

    @Override
    public boolean isDirectory() {
        if (!initialized)
            init();
        return isDirectory;
    }

    @Override
    public boolean isHidden() {
        if (!initialized)
            init();
        // Hidden means the parsed name begins with a dot; null before a name is known.
        return name != null && name.startsWith(".");

    }

    @Override
    public long lastModified() {
        if (!initialized)
            init();

        return lastModified;
    }

    @Override
    public void setLastModified(long time) {

        // Only java.io is tried; there is no shell fallback and failures are ignored.
        try {
            if (file != null)
                file.setLastModified(time);
        } catch (Throwable e) {
            // ignore
        }
    }

    @Override
    public long length() {
        if (!initialized)
            init();
        return length;
    }

    /**
     * Lists the real location via getShellPath() but builds each child's path from path, so
     * children keep the logical path while shell commands still reach the real one.
     */
    @Override
    public IFileWrapper[] listFiles() {
        if (!initialized)
            init();

        ShellHelper.CommandResult result = ShellHelper.INSTANCE
                .runWaitForWithResult("ls -l -a " + quote(getShellPath()));
        // The children list is replaced on every call, so checkExist() sees only the latest
        // listing.
        children = new ArrayList<>();

        if (result.success() && result.stdout != null) {
            String[] descs = result.stdout.split("\n");

            try {
                for (int i = 0; i < descs.length; i++) {
                    String desc = descs[i];

                    if (desc == null || desc.trim().length() == 0)
                        continue;

                    if (i == 0 && desc.startsWith("total"))
                        continue;

                    ShellWrapper wrapper = new ShellWrapper();

                    // deal with broken line.
                    if (i < descs.length - 1) {
                        String tryDesc = descs[i + 1];
                        try {
                            ShellWrapper.init(path, tryDesc, new ShellWrapper());
                        } catch (IllegalArgumentException e) {
                            desc += tryDesc;
                            i++;
                        }
                    }


                    try {
                        // Unlike init(), a line that cannot be parsed is logged and skipped here.
                        ShellWrapper.init(path, desc, wrapper);
                    } catch (IllegalArgumentException e) {
                        Log.e("com.draravel.fm", "Error when parsing file description: " + desc, e);
                        continue;
                    }
                    if (!".".equals(wrapper.getName())
                            && !"..".equals(wrapper.getName())) {
                        if (wrapper.isDirectory()) {
                            // Computing the count now lets asyncLoad() answer for each child
                            // directory without another lookup.
                            wrapper.getChildrenSize();
                        }

                        // Children of a linked directory inherit the link prefix, so their shell
                        // paths point inside the real location.
                        if ((wrapper.link == null) && (link != null)) {
                            wrapper.link = link + "/" + wrapper.name;
                        }

                        children.add(wrapper);
                    }
                }
            } catch (Throwable e) {// Prevent from anything wrong to parsing result
                throw new IllegalStateException("Error when parse shell output: \n" + result.stdout, e);
            }
        }

        // Returns an empty array when ls fails.
        return children.toArray(new ShellWrapper[children.size()]);
    }

    @Override
    public boolean checkExist(Context context, String name) {

        // Checks only the names from the last listFiles() call; without one it returns false.
        if (children != null) {
            for (IFileWrapper file : children) {

                if (name.equals(file.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mkdir() {
        if (file != null && file.mkdir())
            return true;

        // Shell fallbacks run on getShellPath(), which may differ from path.
        return ShellHelper.INSTANCE.runWaitFor("mkdir " + quote(getShellPath()));
    }

    @Override
    public boolean mkdirs() {
        if (file != null && file.mkdirs())
            return true;

        return ShellHelper.INSTANCE.runWaitFor("mkdir -p " + quote(getShellPath()));
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Streams open the plain path through java.io with no shell fallback.
        return new FileInputStream(path);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(path);
    }

    @Override
    public boolean renameTo(IFileWrapper file) {

        boolean result = false;
        // A direct rename is tried only when the target exposes a java.io File; otherwise, or when
        // it fails, mv is used with the target's shell path if it is a ShellWrapper.
        if (file.getContent() instanceof File) {
            if (this.file != null) {
                File dest = (File) file.getContent();
                result = this.file.renameTo(dest);
            }
        }

        if (!result) {
            String target;
            if (file instanceof ShellWrapper) {
                target = ((ShellWrapper) file).getShellPath();
            } else {
                target = file.getPath();
            }
            result = ShellHelper.INSTANCE
                    .runWaitFor("mv " + quote(getShellPath()) + " " + quote(target));
        }
        return result;
    }

    @Override
    public void toLocalFile(Context context, IFileWrapper.CallBack callBack) {
        // No copy is made; the callback receives a file URI for the plain path.
        File file = new File(path);
        callBack.callBack(Uri.fromFile(file), file);
    }

    @Override
    public boolean hasParent() {
        // Only the root has no parent.
        return !"/".equals(path);
    }

    @Override
    public int getChildrenSize() {
        // Counted through File.list() only when the "others" read bit is set; the result,
        // including -1 for unreadable, is cached for later calls.
        if (childrenSize == null) {
            if (isReadable()) {
                String[] list = file.list();
                if (list != null) {
                    childrenSize = list.length;
                }
            }

            if (childrenSize == null)
                childrenSize = -1;
        }
        return childrenSize;
    }

    /**
     * Index 7 of a permission string like "drwxr-xr-x" is the others read bit (0 type, 1-3 owner,
     * 4-6 group, 7-9 others). Links and any exception, such as a missing permission, give false.
     */
    private boolean isReadable() {
        boolean result = false;
        try {
            if (file == null || file.exists()) {
                if (!getPermission().startsWith("l")) {
                    char readChar = getPermission().charAt(7);
                    switch (readChar) {
                        case 'r':
                            result = true;
                            break;
                        default:
                            result = false;
                    }
                }
            }
        } catch (Throwable e) {
        }
        return result;
    }

    @Override
    public boolean asyncLoad() {
        // Asks for asynchronous loading only for directories known to hold more than 200 entries;
        // unknown or -1 counts give false.
        if (childrenSize == null)
            return false;
        return childrenSize > 200;
    }

    @Override
    public String getPermission() {
        if (!initialized)
            init();
        return permission;
    }

    @Override
    public boolean validateIntegrity() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers are equal when their plain paths are equal, whatever their links.
        if (this == obj)
            return true;

        if (obj instanceof ShellWrapper) {
            return path.equals(((ShellWrapper) obj).getPath());
        }
        return false;
    }

    @Override
    public String toString() {
        return path;
    }

}
